/*
 * Base class for tests that run the app under Robolectric. Before each test it clears the recorded
 * analytics screens, copies the server's default data into target/site-data, and starts one
 * NewsSiteServer on the proxy port. After each test it waits for the AsyncTask pool to drain. Its
 * static helpers are what the tests share: waitUntil runs the main looper against a deadline,
 * launch starts the launcher activity, and dropdown and list find the views the tests inspect.
 */
package uk.co.telletor.EHReader;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import site.NewsSiteServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the news-site stand-in, which the JVM's http.proxyHost
 * and http.proxyPort (surefire's argLine) point the app's host names at. Each test starts from a
 * fresh copy of the stand-in's data in target/site-data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SiteTestBase.TrackerHits.class, instrumentedPackages = "com.google.android.gms.analytics")
public abstract class SiteTestBase {
    /**
     * A path relative to the working directory. The server reads this folder, so writeData changes
     * what the site serves.
     */
    static final File DATA = new File("target/site-data");
    /**
     * Static, so it holds across the tests that share this class loader. A BindException from a
     * server that is already listening also counts as started.
     */
    private static boolean serverStarted;

    /** Keeps the screen name of each hit that the app's tracker sends. */
    @Implements(Tracker.class)
    public static class TrackerHits {
        static final List<String> SCREENS = new ArrayList<>();
        @RealObject
        Tracker tracker;

        @Implementation
        protected void send(Map<String, String> hit) {
            // "&cd" is the screen-name field of a Google Analytics hit. It is read from the real
            // tracker, and since this replaces send, the hit is only recorded.
            SCREENS.add(tracker.get("&cd"));
        }
    }

    @Before
    public void startSite() throws IOException {
        // SCREENS is static, so it would otherwise carry the previous test's hits.
        TrackerHits.SCREENS.clear();
        // REPLACE_EXISTING overwrites files that an earlier test edited, and restores a file that
        // a test deleted, such as menu.tsv. Files that only a test created are left in place.
        copyTree(NewsSiteServer.defaultDataDir().toPath(), DATA.toPath());
        if (!serverStarted) {
            try {
                new NewsSiteServer(DATA).start(Integer.getInteger("http.proxyPort"));
            } catch (BindException alreadyServing) {
                // Another sandbox of this JVM serves the same folder.
            }
            serverStarted = true;
        }
    }

    /** Lets the test's AsyncTasks end here, so that their commits reach no later test's looper. */
    @After
    public void finishBackgroundWork() {
        // The platform's pool is a ThreadPoolExecutor, which exposes the active count and queue
        // needed here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Resolving a string rather than a Path keeps this working when the two paths
                // belong to different file systems.
                Path target = to.resolve(from.relativize(p).toString());
                // Files.walk visits a directory before its contents, so the directory exists
                // before its files are copied.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void writeData(String name, String text) throws IOException {
        Files.write(new File(DATA, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper while background work goes on, until the condition holds; then once
     * more, so that the main thread sees the commits made before it held.
     */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s, checked about every 20 ms after each run of the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, including the notifications that make
            // Realm commits visible there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    static ArticlesListViewActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER. If the manifest has none, get(0)
        // throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Loads whatever class the manifest names. The cast below throws ClassCastException if it
        // is not an ArticlesListViewActivity.
        Class<?> launcher = Class.forName(info.activityInfo.name);
        return (ArticlesListViewActivity) Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), main)
                .setup().get();
    }

    static ListPopupWindow dropdown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
    }

    static ListView list(ArticlesListViewActivity activity) {
        // The fragment in R.id.container must be an ArticlesListViewFragment, or the cast throws.
        return ((ArticlesListViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getListView();
    }
}
