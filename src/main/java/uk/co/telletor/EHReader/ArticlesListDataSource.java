/*
 * Keeps a Realm cache of each category's articles in step with a remote JSON feed, paged 20 at a
 * time. The constructor clears a stale category and builds the base query URL for the category
 * type. start reports fresh cached data at once and then fetches page one. load adds the page
 * number and runs ArticlesFetcher off the main thread; parse writes a page in one transaction, and
 * onPostExecute reports to the callback. The flags shared between the entry points and the fetcher
 * decide the page number and whether stored articles are cleared.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.utils.ApplicationConstants;
import uk.co.telletor.EHReader.utils.SuccessErrorCallback;
import uk.co.telletor.EHReader.utils.Utils;

public class ArticlesListDataSource {

    /**
     * Used both as the requested count and as the divisor when working out the next page.
     */
    public static final int COUNT_PER_PAGE = 20;

    /**
     * 86,400,000 ms is 24 hours.
     */
    private static final int CACHE_EXPIRATION_TIME = 86400000; // 24 hours

    private ArticlesFetcher articlesFetcher;
    private SuccessErrorCallback dataSourceCallback;

    private boolean isLoading = false;
    private boolean isReload = false;
    /**
     * Becomes false when a page is empty or shorter than COUNT_PER_PAGE; only a reload sets it
     * back to true.
     */
    private boolean itemsToLoad = true;
    private boolean isLoadMore = false;
    /**
     * Lets repeated offline loads report the failure once, while a reload always reports it.
     */
    private boolean hasInformedError = false;
    private int categoryId;
    private Context context;
    private Uri.Builder urlBuilder;

    public ArticlesListDataSource(Context context, int categoryId, String searchQuery, SuccessErrorCallback callback) {
        this.categoryId = categoryId;
        this.context = context;
        this.dataSourceCallback = callback;

        // Downloaded is kept locally only, so it never expires.
        if(categoryId != ApplicationConstants.CATEGORY_DOWNLOAD_ID && !isCacheValid()) {
            emptyCurrentCategory();

            Realm r = Realm.getInstance(context);
            r.beginTransaction();
            Category currentCategory = r.where(Category.class).equalTo("id", categoryId).findFirst();
            // Stamping the time right after clearing makes isCacheValid true again, even before
            // any fetch succeeds; the category row must already exist.
            currentCategory.setLastUpdated(Calendar.getInstance().getTimeInMillis());
            r.commitTransaction();
        }

        // Built once and never given a page, so load can copy it and add a different page each
        // time.
        urlBuilder = Uri.parse( "http://www.reader-site.example/").buildUpon();
        urlBuilder.appendQueryParameter("count", Integer.toString(COUNT_PER_PAGE));

        // Built-in categories are special lists: recent, search and popular posts; Downloaded is only
        // stored locally
        if(categoryId == ApplicationConstants.CATEGORY_LATEST_ID) {
            urlBuilder.appendQueryParameter("json", "get_recent_posts");
        } else if(categoryId == ApplicationConstants.CATEGORY_SEARCH_ID) {
            urlBuilder.appendQueryParameter("json", "get_search_results").appendQueryParameter("search", searchQuery);
        } else if(categoryId == ApplicationConstants.CATEGORY_TRENDING_ID) {
            urlBuilder.appendQueryParameter("json", "popular_posts/query_posts");
        } else if(categoryId != ApplicationConstants.CATEGORY_DOWNLOAD_ID) {
            urlBuilder.appendQueryParameter("json", "get_category_posts").appendQueryParameter("id", Integer.toString(categoryId));
        }
    }

    public boolean canLoadMore() {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && !isCategoryFinished();
    }

    public boolean isReload() {
        return isReload;
    }

    /**
     * For a fetched category onSuccess can fire twice: once from a fresh, non-empty cache and
     * again when firstLoad completes.
     */
    public void start() {
        if(categoryId == ApplicationConstants.CATEGORY_DOWNLOAD_ID || (!isCurrentCategoryEmpty() && isCacheValid())) {
            dataSourceCallback.onSuccess();
        }
        if(categoryId != ApplicationConstants.CATEGORY_DOWNLOAD_ID) {
            firstLoad();
        }
    }

    public RealmQuery<Article> getCurrentCategoryArticles() {
        Realm realm = Realm.getInstance(context);
        return realm.where(Article.class).equalTo("categories.id", categoryId);
    }

    /**
     * A zero timestamp means the category was never stamped, so it is invalid. Stamped 23 hours
     * ago it is valid; 25 hours ago it is not.
     */
    public boolean isCacheValid() {
        boolean cacheValid = false;
        Realm r = Realm.getInstance(context);
        Category currentCategory = r.where(Category.class).equalTo("id", categoryId).findFirst();
        long timestamp = currentCategory.getLastUpdated();
        if(timestamp != 0) {
            Calendar now = Calendar.getInstance();
            long nowMillis = now.getTimeInMillis();

            cacheValid = (nowMillis - timestamp) < CACHE_EXPIRATION_TIME;
        }
        return cacheValid;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isCurrentCategoryEmpty() {
        return getCurrentCategoryArticles().count() == 0;
    }

    public boolean isCategoryFinished() {
        return !itemsToLoad || categoryId == ApplicationConstants.CATEGORY_DOWNLOAD_ID;
    }

    /**
     * The result is 1 unless this is a load-more with articles stored. Then integer division gives
     * the next page: 40 stored gives 40/20+1 = 3, and 45 stored also gives 3.
     */
    public int getPageToLoad() {
        if(isReload || !isReload && !isLoadMore || isCurrentCategoryEmpty()) {
            return 1;
        } else {
            return ((int)getCurrentCategoryArticles().count() / COUNT_PER_PAGE) + 1;
        }
    }

    /**
     * Articles in no other category are deleted; shared ones only lose their link to this
     * category. The deletions stay inside one transaction.
     */
    private void emptyCurrentCategory() {

        Realm r = Realm.getInstance(context);
        Category currentCategory = r.where(Category.class).equalTo("id", categoryId).findFirst();

        r.beginTransaction();
        RealmResults<Article> articles = getCurrentCategoryArticles().findAll();

        for(int i = 0; i < articles.size(); i++) {
            if(articles.get(i).getCategories().size() == 1) {
                articles.get(i).removeFromRealm();
            } else {
                articles.get(i).getCategories().remove(currentCategory);
            }
            // Either way the article leaves the live results, so the next one moves to i.
            i--;
        }
        r.commitTransaction();
    }


    public void loadMore() {
        // The flags belong to the load in flight, which a later call would otherwise change.
        if(isLoading) {
            return;
        }
        isLoadMore = true;
        isReload = false;
        load();
    }

    public void firstLoad() {
        isReload = false;
        isLoadMore = false;
        load();
    }

    public void reloadData() {
        // As in loadMore, the load in flight keeps its flags.
        if(isLoading) {
            return;
        }
        isReload = true;
        isLoadMore = false;
        load();
    }

    /**
     * Returns quietly while a fetch runs or once the category is finished, unless this is a
     * reload. Offline, the first attempt (or any reload) raises an IOException that the catch
     * below reports; later offline attempts do nothing.
     */
    private void load() {
        if(isLoading || (isCategoryFinished() && !isReload)) {
            return;
        }

        try {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if(networkInfo == null || !networkInfo.isConnected()) {
                if(!hasInformedError || isReload) {
                    hasInformedError = true;
                    throw new IOException("Could not connect to network");
                }

            } else {
                hasInformedError = false;
                isLoading = true;
                articlesFetcher = new ArticlesFetcher();

                // Copies the base builder, so the stored one never gathers page parameters.
                Uri.Builder pagedUrlBuilder = Uri.parse(urlBuilder.build().toString()).buildUpon();
                pagedUrlBuilder.appendQueryParameter("page", Integer.toString(getPageToLoad()));

                articlesFetcher.setUrl(pagedUrlBuilder.build().toString());
                articlesFetcher.execute();
            }

        } catch (Exception e) {
            // Also catches a MalformedURLException from setUrl, so every failure reaches onError
            // with isLoading cleared.
            isLoading = false;
            dataSourceCallback.onError(e);
        }



    }

    private Article getItemById(int id) {
        Realm realm = Realm.getInstance(context);
        RealmQuery<Article> query = realm.where(Article.class).equalTo("id", id);
        return query.findFirst();
    }


    /**
     * Returns the caught exception from doInBackground, or null on success. Parsing runs on the
     * worker thread, so it uses Realm instances obtained on that thread.
     */
    private class ArticlesFetcher extends AsyncTask<Void, Void, Object> {

        private URL url;

        protected Object doInBackground(Void... dummy) {
            Exception e = null;
            try {
                String feed = Utils.getUrlContentsAsString(url);
                parse(feed);
            } catch (Exception exc) {
                e = exc;
            }
            return e;
        }

        private void parse(String feed) throws JSONException {

            Realm r = Realm.getInstance(context);

            JSONObject json = new JSONObject(feed);

            // "count" is taken as the number of posts in this page and must be a JSON integer.
            int count = (Integer)json.get("count");
            JSONArray jsonPosts = (JSONArray)json.get("posts");


            r.beginTransaction();
            Category cat = r.where(Category.class).equalTo("id", categoryId).findFirst();

            // A reload, or the first page of a search, clears the stored list first, so one
            // query's results don't mix with the next.
            if(isReload || (!isLoadMore && categoryId == ApplicationConstants.CATEGORY_SEARCH_ID)) {

                RealmResults<Article> articles = getCurrentCategoryArticles().findAll();

                // Each pass removes the first entry from the live results, which shrink until
                // empty.
                while(articles.size() > 0) {
                    if(articles.get(0).getCategories().size() == 1) {
                        articles.get(0).removeFromRealm();
                    } else {
                        articles.get(0).getCategories().remove(cat);
                    }
                }

            }

            // A reload stamps the cache as fresh and lets paging continue.
            if(isReload) {
                cat.setLastUpdated(Calendar.getInstance().getTimeInMillis());
                itemsToLoad = true;
            }

            try {

                // Gives each page a running order offset: page 3 starts at 40, so its posts get 40
                // to 59.
                int articlesCount = (getPageToLoad() - 1) * COUNT_PER_PAGE;
                if(jsonPosts != null) {
                    if(jsonPosts.length() == 0) {
                        itemsToLoad = false;
                    } else {
                        for (int i = 0; i < jsonPosts.length(); i++) {
                            JSONObject item = new JSONObject(jsonPosts.get(i).toString());
                            Article existingArticle = getItemById(item.getInt("id"));
                            // A known article is only linked to this category and reordered; its
                            // stored content is not refreshed.
                            if(existingArticle != null) {
                                if(!existingArticle.getCategories().contains(cat)) {
                                    existingArticle.getCategories().add(cat);
                                }
                                existingArticle.setPostOrder(articlesCount + i);
                                continue;
                            }

                            final Article article = r.createObject(Article.class);
                            article.setId(item.getInt("id"));
                            article.setTitle(Html.fromHtml(item.getString("title")).toString());
                            article.setContent(item.getString("content"));
                            article.setAuthor(Html.fromHtml(((JSONObject) item.get("author")).getString("name")).toString());
                            article.getCategories().add(cat);
                            article.setPostOrder(articlesCount + i);
                            // Optional fields are skipped when missing or unparsable, leaving them
                            // unset on the article.
                            try {
                                article.setDescription(Html.fromHtml(item.getString("excerpt")).toString());
                            } catch (JSONException e) {}
                            try {
                                article.setThumbnail(item.getJSONObject("thumbnail_images").getJSONObject("large").getString("url"));
                            } catch (JSONException e) {}
                            try {
                                article.setImage(item.getJSONObject("thumbnail_images").getJSONObject("medium").getString("url"));
                            } catch (JSONException e) {}
                            try {
                                article.setUrl(item.getString("url"));
                            } catch (JSONException e) {}
                            try {
                                article.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(item.getString("date")));
                            } catch (ParseException e) {}
                        }
                    }
                }

                // Any failure in the page cancels the whole transaction, so no partial page is
                // kept; the rethrow lets doInBackground hand it to onPostExecute.
                r.commitTransaction();
            } catch (Exception e) {
                r.cancelTransaction();
                throw e;
            }

            // A page shorter than COUNT_PER_PAGE is the last one; for example, 13 posts stop
            // further loads.
            if(count < COUNT_PER_PAGE) {
                itemsToLoad = false;
            }
        }

        /**
         * Runs on the main thread and clears isLoading before the callback, so the callback can
         * start another load.
         */
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                isLoading = false;
                dataSourceCallback.onError((Exception) result);
            } else {
                isLoading = false;
                dataSourceCallback.onSuccess();
            }
        }

        /**
         * A malformed address throws here, inside load's try block.
         */
        public void setUrl(String url) throws MalformedURLException {
            this.url = new URL(url);
        }
    }
}
