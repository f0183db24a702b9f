/*
 * Horizontal scroll container that, on each scroll change, redraws the grid's header and data
 * views through the GridScrollController set as its listener. With no listener set it only
 * scrolls.
 */
package e.client.g2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.grid.GridScrollController;
import app.grid.GridView2;

import app.ui2.GridHeaderBinder;

public class ClassicGridHorizontalScrollView extends HorizontalScrollView {

        public GridHeaderBinder scrollListener = null;

        public ClassicGridHorizontalScrollView(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        @Override
        public final void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);

                if (scrollListener != null) {
                        // The listener is declared as GridHeaderBinder but used as a
                        // GridScrollController, so any other implementation makes this cast throw.
                        GridScrollController controller = (GridScrollController) scrollListener;
                        int kind = controller.kind;
                        GridView2 grid = controller.grid;
                        // Both branches invalidate the same two views, so the redraw does not
                        // depend on kind.
                        switch (kind) {
                                case 3:
                                        grid.headerDataView.invalidate();
                                        grid.dataView.invalidate();
                                        break;
                                default:
                                        grid.headerDataView.invalidate();
                                        grid.dataView.invalidate();
                                        break;
                        }
                }
        }

        public void setScrollViewListener(GridHeaderBinder scrollViewListener) {
                this.scrollListener = scrollViewListener;
        }

}
