/*
 * Reaches ArticleViewActivity as a reader does: the list activity is launched and loaded once per
 * test, a row click yields the intent, and that intent starts the article screen. Assertions read
 * the text views, the HTML given to the WebView and how its client handles related links and image
 * requests. Download checks read Realm records and files named by Utils.md5 of each image URL.
 * They wait on the DownloadController thread flag for background fetches to end.
 */
package uk.co.telletor.EHReader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.URLDownloaded;
import uk.co.telletor.EHReader.utils.FontCache;
import uk.co.telletor.EHReader.utils.TimeAgo;
import uk.co.telletor.EHReader.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.telletor.EHReader.ArticlesListTest.launchAndLoad;

/**
 * One article: header, content and related links, text size, sharing, downloading its images and
 * serving them offline, and the analytics screen hit.
 */
public class ArticleViewTest extends SiteTestBase {
    static final String SPORT_IMAGE = "http://www.publisher.example/images/sport-1.png";
    static final String SCIENCE_IMAGE = "http://www.publisher.example/images/science-1.png";
    /**
     * Present only once the download test writes it into the first post's body; its fetch is
     * expected to end with downloaded false.
     */
    static final String GONE_IMAGE = "http://www.publisher.example/images/gone.png";

    /**
     * Null at the start of every test because JUnit makes a new instance per test method; open
     * fills it once and then reuses it.
     */
    ArticlesListViewActivity listActivity;

    /** Taps the Latest list's row, as a reader does, and starts the article it opens. */
    ArticleViewActivity open(int position) throws Exception {
        if (listActivity == null) {
            listActivity = launchAndLoad();
        }
        ListView list = list(listActivity);
        // A freshly built row view is clicked with its position also used as the id, and the
        // list's click handling starts the intent read next.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent next = shadowOf(listActivity).getNextStartedActivity();
        return Robolectric.buildActivity(ArticleViewActivity.class, next).setup().get();
    }

    static ShadowWebView web(ArticleViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    static String text(ArticleViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean downloading() throws Exception {
        // threadRunning is a private static field, so it is read by reflection with a null
        // instance.
        Field running = DownloadController.class.getDeclaredField("threadRunning");
        running.setAccessible(true);
        return running.getBoolean(null);
    }

    static void waitForDownloads() {
        waitUntil(() -> {
            try {
                return !downloading();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static File file(String url) {
        // Same naming that Utils.md5 documents for downloaded files, inside the app's files
        // directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), Utils.md5(url));
    }

    @Test
    public void anArticleShowsItsHeaderContentAndRelatedArticles() throws Exception {
        ArticleViewActivity activity = open(0);
        assertEquals(Arrays.asList("Article list view", "Article view"), SiteTestBase.TrackerHits.SCREENS);
        assertEquals("Ski season opens early", text(activity, R.id.titleText));
        // assertSame shows the title uses the very instance FontCache keeps for that asset.
        assertSame(FontCache.get("fonts/Roboto-Black.ttf", activity), ((TextView) activity.findViewById(R.id.titleText)).getTypeface());
        assertEquals("Tom Hale", text(activity, R.id.authorText));
        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.DECEMBER, 12, 9, 0, 0);
        assertEquals(TimeAgo.getNiceDate(date), text(activity, R.id.timestampText));

        String page = web(activity).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href='css/article.css'"));
        assertTrue(page.contains("<img src=\"" + SPORT_IMAGE + "\""));
        // split yields one more piece than there are matches, so 6 pieces means 5 related links.
        // Trailing empty pieces would be dropped, which does not matter while the page does not
        // end with the scheme.
        assertEquals(5, page.split("article_webview://").length - 1);
        assertTrue(page.contains("<a href='article_webview://122'>Poetry prize goes to first-time author</a>"));

        // true means the client handled the link itself by starting the related article instead of
        // letting the WebView load it.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(null, "article_webview://122"));
        Intent related = shadowOf(activity).getNextStartedActivity();
        assertEquals(122, related.getIntExtra("post_id", 0));
        assertEquals("Poetry prize goes to first-time author", related.getStringExtra("title"));
        assertEquals("http://www.reader-site.example/2026/12/poetry-prize/", related.getStringExtra("url"));
        assertEquals("Poetry prize goes to first-time author",
                text(Robolectric.buildActivity(ArticleViewActivity.class, related).setup().get(), R.id.titleText));
    }

    @Test
    public void theTextSizeSpinnerSetsTheBodyClassThatTheStyleSheetSizes() throws Exception {
        ArticleViewActivity activity = open(0);
        ((Spinner) activity.findViewById(R.id.text_size_spinner)).setSelection(3);
        // Polls until a script has been evaluated instead of reading it straight after
        // setSelection.
        waitUntil(() -> web(activity).getLastEvaluatedJavascript() != null);
        // Position 3 selects the 'extralarge' body class, and the stylesheet must hold a rule for
        // it.
        assertEquals("document.body.className = 'extralarge';", web(activity).getLastEvaluatedJavascript());
        try (InputStream css = activity.getAssets().open("css/article.css")) {
            assertTrue(new String(read(css), "UTF-8").contains("body.extralarge {"));
        }
    }

    @Test
    public void shareButtonsSendTheArticleToTheAppWhenInstalledElseToTheWebPage() throws Exception {
        // A MAIN/LAUNCHER filter registered for this package makes that share app count as
        // installed.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, launcher);
        ArticleViewActivity activity = open(0);
        String url = "http://www.reader-site.example/2026/12/ski-season-opens/";

        activity.findViewById(R.id.facebookFrame).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        // No app is registered for the second share button, so it opens a web URL with the
        // article's url and title as query parameters.
        activity.findViewById(R.id.twitterFrame).performClick();
        Uri tweet = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("www.twitter.com", tweet.getHost());
        assertEquals(url, tweet.getQueryParameter("url"));
        assertEquals("Ski season opens early", tweet.getQueryParameter("text"));
    }

    @Test
    public void downloadStoresTheImagesServesThemOfflineAndRemovalKeepsSharedOnes() throws Exception {
        String posts = new String(Files.readAllBytes(new File(DATA, "posts.tsv").toPath()), "UTF-8");
        // Adds one image to the first post's body in the site data before loading, so that article
        // holds an image expected not to download.
        writeData("posts.tsv", posts.replace("Heavy snow let three resorts open a week ahead of plan.</p>",
                "Heavy snow let three resorts open a week ahead of plan.</p><img src=\"" + GONE_IMAGE + "\">"));
        ArticleViewActivity ski = open(0);
        ski.findViewById(R.id.downloadFrame).performClick();
        assertEquals("Downloaded", text(ski, R.id.downloadButtonText));
        ArticleViewActivity sprint = open(7);
        sprint.findViewById(R.id.downloadFrame).performClick();
        // Blocks until the controller's thread flag clears, after both articles' images were
        // fetched in the background.
        waitForDownloads();
        CategoriesTest.pick(listActivity, 2);
        assertEquals(7, list(listActivity).getCount());

        Realm realm = Realm.getInstance(ski);
        // The failed image keeps a record, with downloaded false and no file.
        assertFalse(realm.where(URLDownloaded.class).equalTo("url", GONE_IMAGE).findFirst().getDownloaded());
        assertFalse(file(GONE_IMAGE).exists());
        // Downloading an article links it to category -2, so both articles count here.
        assertEquals(2, realm.where(Article.class).equalTo("categories.id", -2).count());
        URLDownloaded science = realm.where(URLDownloaded.class).equalTo("url", SCIENCE_IMAGE).findFirst();
        assertEquals("image/png", science.getMimeType());
        byte[] png = Files.readAllBytes(new File(DATA, "images/science-1.png").toPath());
        assertArrayEquals(png, Files.readAllBytes(file(SCIENCE_IMAGE).toPath()));
        // A stored image is served with its recorded MIME type and the file's bytes; a URL with no
        // record gives null, so the WebView loads it itself.
        WebResourceResponse served = web(sprint).getWebViewClient().shouldInterceptRequest(null, SCIENCE_IMAGE);
        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(png, read(served.getData()));
        assertNull(web(sprint).getWebViewClient().shouldInterceptRequest(null, "http://www.publisher.example/images/world-1.png"));

        // A second click removes the download: the article leaves category -2, and an image only
        // it used loses its record and file. An image the first article also links keeps its file,
        // with one link left.
        sprint.findViewById(R.id.downloadFrame).performClick();
        assertEquals("Download", text(sprint, R.id.downloadButtonText));
        assertEquals(1, realm.where(Article.class).equalTo("categories.id", -2).count());
        assertNull(realm.where(URLDownloaded.class).equalTo("url", SCIENCE_IMAGE).findFirst());
        assertFalse(file(SCIENCE_IMAGE).exists());
        assertEquals(1, realm.where(URLDownloaded.class).equalTo("url", SPORT_IMAGE).findFirst().getArticles().size());
        assertTrue(file(SPORT_IMAGE).exists());
    }

    @Test
    public void theApplicationRestartsPendingDownloadsWhenItStarts() throws Exception {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        // Lets any fetch thread still running end first, so the wait after onCreate covers only
        // the restarted downloads.
        waitForDownloads();
        realm.beginTransaction();
        // A record with only a url, with downloaded left false, is a pending download.
        realm.createObject(URLDownloaded.class).setUrl(SPORT_IMAGE);
        realm.commitTransaction();
        // Runs the application's start-up again, which must pick up the pending record.
        RuntimeEnvironment.getApplication().onCreate();
        waitForDownloads();
        assertTrue(file(SPORT_IMAGE).exists());
    }

    /**
     * Drains the stream into a byte array without closing it.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
