/*
 * Drives ArticlesListViewActivity from launch against the test site data. Rows are read through
 * the list adapter, whose items are Article records, and the footer view reports paging state.
 * Helpers switch the emulated network, submit searches through the toolbar's search view and wait
 * on list visibility, because loading runs off the main thread.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's article list: start, rows, paging, refresh, search, the Downloaded list and the
 * list's error paths.
 */
public class ArticlesListTest extends SiteTestBase {

    static ArticlesListViewActivity launchAndLoad() throws Exception {
        ArticlesListViewActivity activity = launch();
        // Waits for the list to turn visible, which the tests treat as the first page being in.
        waitUntil(() -> list(activity).getVisibility() == View.VISIBLE);
        return activity;
    }

    static Article row(ListView list, int position) {
        return (Article) list.getAdapter().getItem(position);
    }

    static CharSequence footer(ListView list) {
        // null when no footer is attached, which after a load means there are no more pages to
        // fetch.
        return list.getFooterViewsCount() == 0 ? null
                : ((TextView) list.findViewById(R.id.footer_loading_more)).getText();
    }

    /** Sets the active network (null: offline) and returns the one before. */
    static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // Null makes getActiveNetworkInfo return null, which Utils.deviceConnectedToInternet reads
        // as offline.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    @Test
    public void startSeedsTheBuiltInCategoriesAndShowsLatestRows() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        Realm realm = Realm.getInstance(activity);
        // Each built-in id must exist exactly once, so seeding adds no duplicates.
        for (int id : new int[]{-1, -2, -3, -4}) {
            assertEquals(1, realm.where(Category.class).equalTo("id", id).count());
        }
        ListView list = list(activity);
        // Row counts subtract the footer because the adapter counts it as an item.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Ski season opens early", row(list, 0).getTitle());
        assertEquals("Rail & road links reopen after storm", row(list, 15).getTitle());
        assertEquals("Loading more articles…", footer(list).toString());

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Ski season opens early", ((TextView) first.findViewById(R.id.articleTitle)).getText().toString());
        // Compared after trim, so only the words must match.
        assertEquals("Heavy snow let three resorts open a week ahead of plan.",
                ((TextView) first.findViewById(R.id.articleDescription)).getText().toString().trim());
        int noThumbnail = 0;
        // Finds the first row whose thumbnail is empty; the first page must hold one, or the row
        // lookup runs past the end.
        while (!row(list, noThumbnail).getThumbnail().isEmpty()) {
            noThumbnail++;
        }
        ImageView thumbnail = (ImageView) list.getAdapter().getView(noThumbnail, null, list).findViewById(R.id.articleThumbnail);
        // sameAs compares pixels, so the row must show the placeholder drawable when a post has no
        // thumbnail.
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.placeholder)));
    }

    @Test
    public void scrollingNearTheEndLoadsPagesUntilAShortOne() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        ListView list = list(activity);
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the page 2 load queued by the scroll below stays
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list.setSelection(12);
        // Idling the main looper lets the scroll handling run and queue that load.
        shadowOf(Looper.getMainLooper()).idle();
        // A pull while page 2 is on its way leaves that load as it is.
        ((ArticlesListViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The real executor is restored before the held tasks run, so anything they start
        // afterwards runs too.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Page one has 20 rows and page two only 4, 24 in all. A page shorter than 20 ends paging,
        // so the footer goes away.
        waitUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 24);
        waitUntil(() -> footer(list) == null);
        assertEquals("Harbour talks resume in Lisbon", row(list, 23).getTitle());
    }

    @Test
    public void pullToRefreshStartsAgainAtPageOneAndDropsWhatTheSiteNoLongerLists() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        ListView list = list(activity);
        List<String> posts = Files.readAllLines(DATA.toPath().resolve("posts.tsv"));
        // Drops post 124 from the site data; it is the first row's post, so a refresh must show a
        // different first row.
        writeData("posts.tsv", posts.stream().filter(line -> !line.startsWith("124\t"))
                .collect(Collectors.joining("\n")));
        ArticlesListViewFragment fragment = (ArticlesListViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        fragment.onRefresh();
        waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.articleTitle)).getText()
                .toString().equals("Poetry prize goes to first-time author"));
        // Still 20 rows because page one is fetched again and filled from the next posts, and the
        // dropped post's record is deleted from Realm.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(0, Realm.getInstance(activity).where(Article.class).equalTo("id", 124).count());
    }

    static MenuItem search(ArticlesListViewActivity activity, String query) {
        ListView before = list(activity);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.articles_list_view_toolbar)).getMenu()
                .findItem(R.id.action_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery(query, true);
        // A search builds a new list view, so waiting for a different instance avoids reading the
        // old list.
        waitUntil(() -> list(activity) != before && list(activity).getVisibility() == View.VISIBLE);
        return search;
    }

    @Test
    public void eachSearchShowsOnlyItsOwnResultsAndCollapsingReturnsToTheList() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        search(activity, "talks");
        ListView results = list(activity);
        assertEquals(2, results.getAdapter().getCount() - results.getFooterViewsCount());
        assertEquals("Trade deal signed after long talks", row(results, 0).getTitle());

        search(activity, "nothing like this");
        String loadingMore = activity.getString(R.string.loading_more_articles);
        waitUntil(() -> !loadingMore.equals(String.valueOf(footer(list(activity)))));
        // With no match the footer switches from the loading text to the no-articles text and is
        // the list's only item.
        assertEquals(activity.getString(R.string.no_articles), String.valueOf(footer(list(activity))));
        assertEquals(1, list(activity).getCount());

        MenuItem search = search(activity, "old");
        waitUntil(() -> footer(list(activity)) == null);
        // 7 matches and no footer: the results ended within their first page.
        assertEquals(7, list(activity).getCount());

        MenuItemCompat.collapseActionView(search);
        // Collapsing the search view restores the Latest list with its first row.
        waitUntil(() -> row(list(activity), 0).getTitle().equals("Ski season opens early"));
    }

    @Test
    public void theDownloadedButtonShowsDownloadedArticlesWithoutTheNetwork() throws Exception {
        ArticlesListViewActivity activity = launchAndLoad();
        Realm realm = Realm.getInstance(activity);
        Article article = row(list(activity), 3);
        realm.beginTransaction();
        // Linking category -2 is what puts this article in the Downloaded list.
        article.getCategories().add(realm.where(Category.class).equalTo("id", -2).findFirst());
        realm.commitTransaction();
        // Offline and with toasts cleared, so the last check proves the Downloaded list raises no
        // connection toast.
        setNetwork(null);
        ShadowToast.reset();

        activity.findViewById(R.id.downloaded_button).performClick();
        waitUntil(() -> list(activity).getVisibility() == View.VISIBLE && list(activity).getCount() == 1);
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.categories_dropdown_label)).getText());
        assertEquals(article.getTitle(), row(list(activity), 0).getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsTheConnectionToast() throws Exception {
        setNetwork(null);
        ArticlesListViewActivity activity = launchAndLoad();
        // With no network at launch, the list shows the connection error toast instead of loading
        // posts.
        assertEquals(activity.getString(R.string.error_no_posts_connection), ShadowToast.getTextOfLatestToast());
    }
}
