/*
 * Data for one About row: AboutAdapter shows its title and summary, hiding the summary when it is
 * empty.
 */
package ui.about;

public final class AboutItem {
    public int position;
    public String summary;
    public String title;
}
