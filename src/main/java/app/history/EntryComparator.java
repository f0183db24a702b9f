/*
 * Orders history entries: mode 0 sorts by name ignoring case, and any other mode sorts by
 * timestamp with the newest first.
 */
package app.history;

import java.util.Comparator;

public final class EntryComparator implements Comparator {
	/** value determining sort mode */
	public final int mode;
	
	public EntryComparator(int mode) {
		this.mode = mode;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		HistoryEntry e1,e2;
		int ret = 1;

		e1 = (HistoryEntry)o1;
		e2 = (HistoryEntry)o2;
		switch (mode) {
		case 0:
			ret = e1.name.compareToIgnoreCase(e2.name);
			break;
		default:
			// Larger timestamps come first; ret stays 1 when e1 is older, so entries 5 and 3
			// compare as -1.
			if (e1.timestamp > e2.timestamp) {
				ret = -1;
			} else if (e1.timestamp == e2.timestamp) {
				ret = 0;
			}
			break;
		}
		return ret;
	}
}
