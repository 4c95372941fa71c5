/*
 * SwipeRefreshLayout whose scroll-up check is handed to a listener set after construction.
 */
package uk.co.telletor.EHReader.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class EHSwipeRefreshLayout extends SwipeRefreshLayout {

    public EHSwipeRefreshLayout(Context context) {
        super(context);
    }

    public EHSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private IOnChildScrollUpListener scrollListener = null;

    public void setOnChildScrollUpListener(IOnChildScrollUpListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no listener it reports that the child cannot scroll up, so the layout treats the
        // content as at its top.
        return scrollListener == null ? false : scrollListener.canChildScrollUp();
    }
}
