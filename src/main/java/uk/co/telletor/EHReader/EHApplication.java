/*
 * Starts a download run for any images still pending when the process starts, and lazily creates
 * one analytics tracker that activities share through getTracker.
 */
package uk.co.telletor.EHReader;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class EHApplication extends Application {
    private static final String PROPERTY_ID = "UA-00000000-0";
    Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        new DownloadController(getApplicationContext()).kickOffDownload();
    }

    /**
     * Synchronized so concurrent first calls create only one tracker; later calls return the same
     * instance.
     */
    synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            tracker = analytics.newTracker(PROPERTY_ID);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
}
