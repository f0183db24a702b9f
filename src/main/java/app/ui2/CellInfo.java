/*
 * Measured size and alignments of one AlignedLayout cell, recorded during measuring.
 */
package app.ui2;

import app.model.Alignment;
import app.model.VerticalAlignment;

public final class CellInfo {
    public int width, height;
    public VerticalAlignment verticalAlignment;
    public Alignment horizontalAlignment;
}
