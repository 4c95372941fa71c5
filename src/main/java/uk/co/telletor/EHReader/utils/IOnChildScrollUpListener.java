package uk.co.telletor.EHReader.utils;

/**
 * Return true while the content can still scroll up; this blocks pull-to-refresh.
 */
public interface IOnChildScrollUpListener
{
    /**
     * Called by {@link EHSwipeRefreshLayout} to determine whether the child view can scroll up
     */
    public boolean canChildScrollUp();
}
