/*
 * Shared constants: the article placeholder image, the preferences file name, and the id, label
 * and menu order of the four fixed categories.
 */
package uk.co.telletor.EHReader.utils;

import uk.co.telletor.EHReader.R;

public class ApplicationConstants {
    public static final int DEFAULT_ARTICLE_THUMBNAIL = R.drawable.placeholder;
    //Location of shared preferences
    public final static String PREFFERENCES_LAST_UPDATED = "LastUpdated";
    //Default categories ids and labels
    public final static int CATEGORY_LATEST_ID = -1;
    /**
     * Fixed categories are matched by these exact ids throughout CategoriesDataSource.
     */
    public final static String CATEGORY_LATEST_LABEL = "Latest";
    /**
     * Sorted ascending, these orders place Latest (-10000) first, Trending (-999) next, Search
     * (0), and Downloaded (10000) last.
     */
    public final static int CATEGORY_LATEST_MENU_ORDER = -10000;
    public final static int CATEGORY_DOWNLOAD_ID = -2;
    public final static String CATEGORY_DOWNLOAD_LABEL = "Downloaded";
    public final static int CATEGORY_DOWNLOAD_MENU_ORDER = 10000;
    public final static int CATEGORY_TRENDING_ID = -4;
    public final static String CATEGORY_TRENDING_LABEL = "Trending";
    public final static int CATEGORY_TRENDING_MENU_ORDER = -999;
    public final static int CATEGORY_SEARCH_ID = -3;
    public final static String CATEGORY_SEARCH_LABEL = "Search";
    public final static int CATEGORY_SEARCH_MENU_ORDER = 0;

}
