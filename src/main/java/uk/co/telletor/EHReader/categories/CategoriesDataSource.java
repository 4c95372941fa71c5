/*
 * Supplies the menu categories from a local Realm store, refreshing them from a JSON menu feed
 * when none are stored, or when the stored copy is older than one minute and the device is online.
 * The constructor drives it: it seeds four fixed categories into an empty store, then either
 * reports the stored ones at once or starts a CategoryFetcher. The fetcher downloads and parses
 * the feed with CategoryParser, updates or creates matching rows, removes stored categories the
 * feed no longer lists, records the fetch time and reports success. Each success path runs
 * getMenuCategories, then getJsonCategories, then returnSuccess.
 */
package uk.co.telletor.EHReader.categories;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.utils.ApplicationConstants;
import uk.co.telletor.EHReader.utils.SuccessErrorCallbackWithResult;
import uk.co.telletor.EHReader.utils.Utils;

/**
 * A data source that provides the menu categories. Categories are kept in the
 * local database and refreshed from the server when the cache has expired.
 * The stored categories are mapped into CategoryViewItem objects and passed
 * to the externalCallback.
 */
public class CategoriesDataSource {
    /**
     * Key, inside the LastUpdated preferences file, under which the time of the last successful
     * fetch is stored in milliseconds.
     */
    private static final String PREFFERENCES_CATEGORY_TIMESTAMP = "categoryTimeStamp";
    /**
     * Cache lifetime in milliseconds, i.e. one minute.
     */
    private static final int CACHE_EXPIRATION_TIME = 60000;

    /**
     * Static and shared by every instance; each constructor call replaces it, and the static
     * getters below need a constructor to have run first or they get a null context.
     */
    static Context context;

    URL url;
    /**
     * Receives either the mapped CategoryViewItem list or the exception; network, parse and
     * database failures all end up in its onError.
     */
    SuccessErrorCallbackWithResult<ArrayList<CategoryViewItem>> externalCallback;
    /**
     * Create a new data source that will pass the gathered categories to the externalCallback
     */
    public CategoriesDataSource(Context context, final SuccessErrorCallbackWithResult<ArrayList<CategoryViewItem>> externalCallback) {
        this.externalCallback = externalCallback;
        this.context = context;
        try {
           this.url = new URL("http://www.news-site.example/?json=menus/get_menu&menu_id=%22Main%20Menu%22");

            Realm realm = Realm.getInstance(context);

            RealmQuery<Category> query = realm.where(Category.class);

            // This count includes the four fixed categories, so it is zero only on a store that
            // has never been seeded.
            RealmResults<Category> categories = query.findAll();


            //Check if we have default categories.
            if(categories.size() == 0){
                addDefaultCategories();
            }

            // If cache has not expired (or we are offline) and we have some categories saved into the db then return those instead of making new requests
            if((isCacheValid() || !Utils.deviceConnectedToInternet(context)) && categories.size() > 0){
                returnSuccess(this.getJsonCategories(getMenuCategories()));
            }
            //Either cache has expired or we have not yet performed a fetch of categories because db is empty. In both cases make a request.
            else{
                // The fetcher's own callback only receives errors here, because on success
                // doInBackground itself calls returnSuccess.
                new CategoryFetcher(this.url,
                new SuccessErrorCallbackWithResult<ArrayList<JSONObject>>() {
                    @Override
                    public void onSuccess(ArrayList<JSONObject> result) {
                        try{
                            returnSuccess(getJsonCategories(getMenuCategories()));
                        }
                        catch (Exception e){
                            externalCallback.onError(e);
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        externalCallback.onError(e);
                    }
                }).execute();
            }

        }catch (Exception ex){
            // Catches failures from building the URL, opening Realm, seeding or reporting the
            // cached rows.
            externalCallback.onError(ex);
        }
    }

    /**
     * These four getters look up one fixed category by its exact id and return null if that row is
     * absent.
     */
    public static Category getLatestCategory() {
        Realm realm = Realm.getInstance(context);
        return realm.where(Category.class).equalTo("id", ApplicationConstants.CATEGORY_LATEST_ID).findFirst();
    }

    public static Category getDownloadCategory() {
        Realm realm = Realm.getInstance(context);
        return realm.where(Category.class).equalTo("id", ApplicationConstants.CATEGORY_DOWNLOAD_ID).findFirst();
    }

    public static Category getTrendingCategory() {
        Realm realm = Realm.getInstance(context);
        return realm.where(Category.class).equalTo("id", ApplicationConstants.CATEGORY_TRENDING_ID).findFirst();
    }

    public static Category getSearchCategory(){
        Realm realm = Realm.getInstance(context);
        return realm.where(Category.class).equalTo("id", ApplicationConstants.CATEGORY_SEARCH_ID).findFirst();
    }

    /**
     * Rows that came from the feed, i.e. all except the four fixed ids; the fetcher uses this to
     * find categories the server has dropped.
     */
    public static RealmResults<Category> getNonDefaultCategories(){
        Realm realm = Realm.getInstance(context);
        return realm.where(Category.class)
                .notEqualTo("id", ApplicationConstants.CATEGORY_SEARCH_ID)
                .notEqualTo("id", ApplicationConstants.CATEGORY_DOWNLOAD_ID)
                .notEqualTo("id", ApplicationConstants.CATEGORY_LATEST_ID)
                .notEqualTo("id", ApplicationConstants.CATEGORY_TRENDING_ID)
                .findAll();
    }

    /**
     * Ascending menuOrder puts Latest (-10000) first, then Trending (-999), Downloaded (10000)
     * last, with feed categories in between by their own order; Search is left out.
     */
    public static RealmResults<Category> getMenuCategories(){
            Realm realm = Realm.getInstance(context);
            return realm.where(Category.class)
                    .notEqualTo("id", ApplicationConstants.CATEGORY_SEARCH_ID)
                    .findAllSorted("menuOrder", true);
    }

    /**
     * A stored value of 0 means no fetch has succeeded yet. Example: stored 1,000,000 and now
     * 1,059,999 gives 59,999 < 60,000, so valid; at 1,060,000 it has expired.
     */
    public boolean isCacheValid(){
        boolean cacheValid = false;
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(ApplicationConstants.PREFFERENCES_LAST_UPDATED, Context.MODE_PRIVATE);

        long lastTimestamp = sharedPreferences.getLong(PREFFERENCES_CATEGORY_TIMESTAMP, 0);
        if(lastTimestamp != 0){
            Calendar now = Calendar.getInstance();
            long nowTimestamp = now.getTimeInMillis();
            if(nowTimestamp - lastTimestamp < CACHE_EXPIRATION_TIME){
                cacheValid = true;
            }
        }
        return cacheValid;
    }


    /**
     * Creates the rows in one transaction without checking for existing ones, so it is meant to
     * run only on an empty table, as the constructor does.
     */
    public void addDefaultCategories(){
        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        Category latestCategory = realm.createObject(Category.class);
        latestCategory.setId(ApplicationConstants.CATEGORY_LATEST_ID);
        latestCategory.setLabel(ApplicationConstants.CATEGORY_LATEST_LABEL);
        latestCategory.setMenuOrder(ApplicationConstants.CATEGORY_LATEST_MENU_ORDER);
        Category downloadCategory = realm.createObject(Category.class);
        downloadCategory.setId(ApplicationConstants.CATEGORY_DOWNLOAD_ID);
        downloadCategory.setLabel(ApplicationConstants.CATEGORY_DOWNLOAD_LABEL);
        downloadCategory.setMenuOrder(ApplicationConstants.CATEGORY_DOWNLOAD_MENU_ORDER);
        Category trendingCategory = realm.createObject(Category.class);
        trendingCategory.setId(ApplicationConstants.CATEGORY_TRENDING_ID);
        trendingCategory.setLabel(ApplicationConstants.CATEGORY_TRENDING_LABEL);
        trendingCategory.setMenuOrder(ApplicationConstants.CATEGORY_TRENDING_MENU_ORDER);
        Category searchCategory = realm.createObject(Category.class);
        searchCategory.setId(ApplicationConstants.CATEGORY_SEARCH_ID);
        searchCategory.setLabel(ApplicationConstants.CATEGORY_SEARCH_LABEL);
        searchCategory.setMenuOrder(ApplicationConstants.CATEGORY_SEARCH_MENU_ORDER);
        realm.commitTransaction();
    }

    /**
     * Output keys are label, id and menu_order; this is the JSON each CategoryViewItem is built
     * from.
     */
    public ArrayList<JSONObject> getJsonCategories(RealmResults<Category> categories) throws JSONException{
        ArrayList<JSONObject> item_list = new ArrayList<JSONObject>();
        //Get json from realm objects
        for(int i=0;i<categories.size();i++){
            JSONObject item = new JSONObject();
            Category cm = categories.get(i);
            if(cm.getId() != ApplicationConstants.CATEGORY_SEARCH_ID){
                item.put("label", cm.getLabel());
                item.put("id", cm.getId());
                item.put("menu_order", cm.getMenuOrder());
                item_list.add(item);
            }
        }
        return item_list;
    }

    /**
     * Converts each JSON object by re-parsing its string form; any failure is sent to onError
     * instead of onSuccess.
     */
    public void returnSuccess(ArrayList<JSONObject> result){
            try{
                ArrayList<CategoryViewItem> categories = new ArrayList<CategoryViewItem>();
                for (JSONObject object : result) {
                    categories.add(new CategoryViewItem(object.toString()));
                }
                this.externalCallback.onSuccess(categories);
            }
            catch(Exception e){
                this.externalCallback.onError(e);
            }
    }


    /**
     * Expects a top-level "menu" array and keeps only entries whose object_type is "category",
     * renaming object_id to id and menu_order to menuOrder so the keys match Category's fields for
     * createObjectFromJson.
     */
    public class CategoryParser {
        public CategoryParser(){};

        public ArrayList<JSONObject> parse(String categoriesJson) throws Exception {
            ArrayList<JSONObject> categories = new ArrayList<JSONObject>();
            JSONObject menuObject = new JSONObject(categoriesJson);
            JSONArray menuItems = menuObject.getJSONArray("menu");

            for(int i=0;i<menuItems.length();i++){
                JSONObject item = (JSONObject) menuItems.get(i);
                if(item.get("object_type").equals("category")){
                    categories.add(new JSONObject().put("label", item.getString("label"))
                                    .put("id", item.getInt("object_id"))
                                    .put("menuOrder", item.getInt("menu_order"))
                    );
                }
            }

            return categories;  
        }
    }

    /**
     * Performs the network fetch and the database sync on the AsyncTask background thread,
     * reporting to the outer externalCallback from there.
     */
    public class CategoryFetcher extends AsyncTask<Void, Void, ArrayList<JSONObject>>{
        URL fetchUrl;
        SuccessErrorCallbackWithResult<ArrayList<JSONObject>> externalCallback;
        public CategoryFetcher(URL url, SuccessErrorCallbackWithResult<ArrayList<JSONObject>> externalCallback){
            this.fetchUrl = url;
            this.externalCallback = externalCallback;
        }
        @Override
        protected ArrayList<JSONObject> doInBackground(Void... voids) {
            Realm realm = Realm.getInstance(context);
            ArrayList<JSONObject> result = null;
            try {
                // The transaction is opened before the download, so any failure in fetching,
                // parsing or syncing rolls back every change made below.
                realm.beginTransaction();
                String categoriesAsString = Utils.getUrlContentsAsString(fetchUrl);
                CategoryParser categoryParser = new CategoryParser();
                result = categoryParser.parse(categoriesAsString);
                for (JSONObject jsonObject : result) {
                    // Upsert by id: an existing row keeps its identity and only label and menu
                    // order change. Example: feed ids 5 and 7, stored 5 and 9: 5 is updated, 7
                    // created, and 9 removed below.
                    Category existingCategory = realm.where(Category.class).equalTo("id",jsonObject.getInt("id")).findFirst();
                    if(existingCategory == null){
                        realm.createObjectFromJson(Category.class, jsonObject);
                    }else{
                        existingCategory.setMenuOrder(jsonObject.getInt("menuOrder"));
                        existingCategory.setLabel(jsonObject.getString("label"));
                    }
                }

                //Get the list of non default categories downloaded by this client
                RealmResults<Category> clientDownloadedCategories = CategoriesDataSource.getNonDefaultCategories();
                // Nested scan, stored feed categories times feed entries, to find rows the feed no
                // longer lists.
                for(int i = 0; i < clientDownloadedCategories.size(); i++){
                    Category clientCategory = clientDownloadedCategories.get(i);
                    boolean categoryFound = false;
                    for(JSONObject jsonObject: result){
                        if(jsonObject.getInt("id") == clientCategory.getId()){
                            categoryFound = true;
                            break;
                        }
                    }
                    if(!categoryFound){
                        //Delete all articles of this category
                        RealmResults<Article> articles = realm.where(Article.class).equalTo("categories.id",clientCategory.getId()).findAll();
                        // Each step makes the first article stop matching the query, either by
                        // deleting it or by unlinking this category, so the live results shrink
                        // and the loop ends.
                        while(articles.size() > 0){
                            Article art = articles.get(0);
                            if(art.getCategories().size() == 1){
                                art.removeFromRealm();
                            }else{
                                art.getCategories().remove(clientCategory);
                            }
                        }
                        //Delete the category
                        clientCategory.removeFromRealm();
                        // It leaves the live results, so the next one moves to i.
                        i--;
                    }
                }

                // Committed before the timestamp is written, so a failed sync leaves the cache
                // marked expired.
                realm.commitTransaction();

                //Save last updated date
                SharedPreferences sharedPreferences = context.
                        getSharedPreferences(ApplicationConstants.PREFFERENCES_LAST_UPDATED, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(PREFFERENCES_CATEGORY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
                editor.commit();
                // Reports the freshly synced rows through the same path as the cached case.
                returnSuccess(getJsonCategories(getMenuCategories()));

            } catch (Exception e) {
                // Discards every uncommitted change, then passes the error to the fetcher's
                // callback.
                realm.cancelTransaction();
                externalCallback.onError(e);
            }
            return result;
        }
    }
}
