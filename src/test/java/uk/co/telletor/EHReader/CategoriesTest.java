/*
 * Drives the app's categories dropdown under Robolectric against the news-site server set up by
 * SiteTestBase. It checks the entries the dropdown lists, how the menu is parsed, how long the
 * category list and a category's articles stay in Realm, and the toasts shown for site errors. The
 * helpers here open the dropdown, pick an entry and wait for the new list, fetch the categories
 * directly through a CategoriesDataSource, and age the stored timestamp. Each helper waits through
 * SiteTestBase.waitUntil. Tests change what the site serves by rewriting menu.tsv, which the base
 * class restores before every test.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.co.telletor.EHReader.categories.CategoriesDataSource;
import uk.co.telletor.EHReader.categories.CategoryViewItem;
import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.utils.SuccessErrorCallback;
import uk.co.telletor.EHReader.utils.SuccessErrorCallbackWithResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static uk.co.telletor.EHReader.ArticlesListTest.footer;
import static uk.co.telletor.EHReader.ArticlesListTest.launchAndLoad;
import static uk.co.telletor.EHReader.ArticlesListTest.row;
import static uk.co.telletor.EHReader.ArticlesListTest.setNetwork;

/**
 * The categories menu: the dropdown, the menu's parser, its 60 s cache, dropped categories, and a
 * category's 24 h article cache.
 */
public class CategoriesTest extends SiteTestBase {

    /**
     * Clicks the trigger, then waits for the popup's adapter to fill, because the categories
     * arrive from background work. The adapter is read again from the latest popup, so a second
     * call sees the popup it has just opened.
     */
    static ListAdapter openDropdown(ArticlesListViewActivity activity) {
        activity.findViewById(R.id.categories_dropdown_trigger).performClick();
        waitUntil(() -> dropdown().getListView().getAdapter().getCount() > 0);
        return dropdown().getListView().getAdapter();
    }

    /**
     * Keeps the ListView that shows now, so that the wait ends only when a different ListView is
     * found in the container and is visible. Waiting on visibility alone would pass at once on the
     * old list.
     */
    static void pick(ArticlesListViewActivity activity, int position) {
        ListView before = list(activity);
        openDropdown(activity);
        dropdown().performItemClick(position);
        waitUntil(() -> list(activity) != before && list(activity).getVisibility() == View.VISIBLE);
    }

    /**
     * Gives the categories' toString on success or the exception's toString on error, so a failure
     * shows up as a mismatched assertion and not as a hang.
     */
    static String fetchCategories() {
        AtomicReference<String> labels = new AtomicReference<>();
        fetch(labels);
        return labels.get();
    }

    /**
     * labels must be null on entry, or the wait ends at once. Whichever callback runs first sets
     * it. The source is returned so that a test can reach its inner CategoryParser.
     */
    static CategoriesDataSource fetch(AtomicReference<String> labels) {
        CategoriesDataSource source = new CategoriesDataSource(RuntimeEnvironment.getApplication(), new SuccessErrorCallbackWithResult<ArrayList<CategoryViewItem>>() {
            public void onSuccess(ArrayList<CategoryViewItem> result) {
                labels.set(result.toString());
            }

            public void onError(Exception ex) {
                labels.set(ex.toString());
            }
        });
        waitUntil(() -> labels.get() != null);
        return source;
    }

    /**
     * Sets the stored timestamp 61 s in the past, just beyond the 60 s the stored list is kept
     * for, so the next fetch goes to the site when online. commit() writes synchronously, so the
     * next read sees the new value.
     */
    static void expireCategories() {
        RuntimeEnvironment.getApplication().getSharedPreferences("LastUpdated", Context.MODE_PRIVATE).edit()
                .putLong("categoryTimeStamp", System.currentTimeMillis() - 61000).commit();
    }

    /**
     * Gives the site's menu as UTF-8 text with tab-separated rows such as
     * "category\t5\tSport\t3\n". Tests edit this copy and write it back with writeData.
     */
    static String menu() throws Exception {
        return new String(Files.readAllBytes(new File(DATA, "menu.tsv").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theDropdownListsTheMenuCategoriesAndPickingOneShowsIt() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask the app starts is kept in held and does not run, so the
        // test decides when each task runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ArticlesListViewActivity activity = launch();
        activity.findViewById(R.id.categories_dropdown_trigger).performClick();
        // The menu fetch ends on its own thread; the open dropdown's list changes on the UI thread.
        Thread menuFetch = new Thread(held.remove(0));
        menuFetch.start();
        menuFetch.join();
        // No main-looper work has run since the fetch thread ended, so the dropdown that was
        // opened before the fetch must still show no entries.
        assertEquals(0, dropdown().getListView().getAdapter().getCount());
        // Puts the real pool back and runs on it the tasks held after the menu fetch, so the
        // article list can load.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitUntil(() -> list(activity).getVisibility() == View.VISIBLE);
        ListAdapter categories = openDropdown(activity);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            labels.add(categories.getItem(i).toString());
        }
        // In this order, position 1 is Trending, 2 is World and 3 is Sport, which the picks in
        // this class rely on.
        assertEquals("[Latest, Trending, World, Sport, Culture, Science, Downloaded]", labels.toString());
        // Closes this popup so that pick opens a fresh one and waits on that popup's adapter.
        dropdown().dismiss();

        pick(activity, 3);
        assertEquals("Sport", ((TextView) activity.findViewById(R.id.categories_dropdown_label)).getText());
        ListView sport = list(activity);
        // The footer goes once the category's posts have loaded. Sport has id 5 in the menu, so
        // the 7 rows must match the 7 stored articles linked to category 5.
        waitUntil(() -> footer(sport) == null);
        assertEquals(7, sport.getCount());
        assertEquals(7, Realm.getInstance(activity).where(Article.class).equalTo("categories.id", 5).count());

        pick(activity, 1);
        assertEquals("Late goal seals the league title", row(list(activity), 0).getTitle());
    }

    @Test
    public void theParserKeepsOnlyCategoriesAndAMenuTheSiteCannotServeShowsTheErrorToast() throws Exception {
        // CategoryParser is an inner class, so it needs an instance of the source, taken here from
        // a finished fetch.
        CategoriesDataSource.CategoryParser parser = fetch(new AtomicReference<>()).new CategoryParser();
        ArrayList<JSONObject> parsed = parser.parse("{\"menu\":["
                + "{\"object_type\":\"page\",\"object_id\":2,\"label\":\"About\",\"menu_order\":1},"
                + "{\"object_type\":\"category\",\"object_id\":3,\"label\":\"World\",\"menu_order\":2}]}");
        // The page entry is dropped. For the category, object_id becomes id and menu_order becomes
        // menuOrder.
        assertEquals("[{\"label\":\"World\",\"id\":3,\"menuOrder\":2}]", parsed.toString());
        try {
            // A reply without a menu array must throw JSONException rather than give an empty
            // list.
            parser.parse("{}");
            fail();
        } catch (JSONException expected) {
        }

        // With the menu file gone and the stored list expired, the app has to ask the site, which
        // cannot serve the menu. This must end in the no-categories toast.
        new File(DATA, "menu.tsv").delete();
        expireCategories();
        ArticlesListViewActivity activity = launchAndLoad();
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.error_no_categories)));
    }

    @Test
    public void categoriesComeFromTheStoreFor60sOrOfflineThenFromTheSite() throws Exception {
        assertEquals("[Latest, Trending, World, Sport, Culture, Science, Downloaded]", fetchCategories());
        // Renames World to Globe on the site only. Inside the 60 s window the stored list is still
        // returned unchanged.
        writeData("menu.tsv", menu().replace("\tWorld\t", "\tGlobe\t"));
        assertEquals("[Latest, Trending, World, Sport, Culture, Science, Downloaded]", fetchCategories());

        expireCategories();
        // setNetwork returns the previous network info, kept here to restore later. Even with the
        // timestamp expired, the stored list is used while offline.
        NetworkInfo online = setNetwork(null);
        assertEquals("[Latest, Trending, World, Sport, Culture, Science, Downloaded]", fetchCategories());

        setNetwork(online);
        // Online again with the timestamp still expired, so the fetch reads the site and World
        // becomes Globe.
        assertEquals("[Latest, Trending, Globe, Sport, Culture, Science, Downloaded]", fetchCategories());
    }

    @Test
    public void droppedCategoriesAreDeletedWithTheArticlesNoOtherCategoryHolds() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        pick(activity, 3);
        waitUntil(() -> list(activity).getCount() == 7);
        Realm realm = Realm.getInstance(activity);
        assertEquals(1, realm.where(Article.class).equalTo("id", 102).count());

        // Removes the Sport (5) and Culture (7) rows from the site's menu. The expired fetch must
        // then delete both categories and article 102, while article 124 keeps only its link to
        // category -1.
        writeData("menu.tsv", menu().replace("category\t5\tSport\t3\ncategory\t7\tCulture\t4\n", ""));
        expireCategories();
        assertEquals("[Latest, Trending, World, Science, Downloaded]", fetchCategories());
        assertEquals(0, realm.where(Category.class).equalTo("id", 5).count());
        assertEquals(0, realm.where(Category.class).equalTo("id", 7).count());
        assertEquals(0, realm.where(Article.class).equalTo("id", 102).count());
        Article kept = realm.where(Article.class).equalTo("id", 124).findFirst();
        assertEquals(1, kept.getCategories().size());
        assertEquals(-1, kept.getCategories().get(0).getId());
    }

    @Test
    public void aCategorysArticlesAreKeptFor24HoursAndEmptiedAfter() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        // Position 2 is World, id 3 in the menu.
        pick(activity, 2);
        waitUntil(() -> list(activity).getCount() == 7);
        Realm realm = Realm.getInstance(activity);
        Category world = realm.where(Category.class).equalTo("id", 3).findFirst();
        // Only the constructor's cache check is tested here, so the callbacks do nothing.
        SuccessErrorCallback ignored = new SuccessErrorCallback() {
            public void onSuccess() {
            }

            public void onError(Exception ex) {
            }
        };

        realm.beginTransaction();
        // At 23 h the category is within its 24 h, so building the source keeps World's 7 articles
        // and reports the category as not empty.
        world.setLastUpdated(System.currentTimeMillis() - 23 * 3600000L);
        realm.commitTransaction();
        assertFalse(new ArticlesListDataSource(activity, 3, "", ignored).isCurrentCategoryEmpty());
        assertEquals(7, realm.where(Article.class).equalTo("categories.id", 3).count());

        realm.beginTransaction();
        // At 25 h, the constructor alone empties World. Article 101 is deleted, while article 121
        // stays in the store without its link to category 3.
        world.setLastUpdated(System.currentTimeMillis() - 25 * 3600000L);
        realm.commitTransaction();
        new ArticlesListDataSource(activity, 3, "", ignored);
        assertEquals(0, realm.where(Article.class).equalTo("categories.id", 3).count());
        assertEquals(0, realm.where(Article.class).equalTo("id", 101).count());
        assertEquals(1, realm.where(Article.class).equalTo("id", 121).count());
    }

    @Test
    public void aSiteErrorShowsTheUnknownErrorToastAndTheCouldNotLoadFooter() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        // The app still lists World from its stored list, but the site no longer knows it. Picking
        // World therefore fails on the site's side, which shows the unknown-error toast and the
        // could-not-load footer.
        writeData("menu.tsv", menu().replace("category\t3\tWorld\t2\n", ""));
        pick(activity, 2);
        waitUntil(() -> activity.getString(R.string.error_no_posts_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.could_not_load_articles), footer(list(activity)).toString());
    }
}
