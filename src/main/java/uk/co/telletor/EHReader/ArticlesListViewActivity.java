/*
 * Runs the article list screen: a toolbar with a custom view holding the category label, a popup
 * list of categories filled asynchronously, a Downloaded button and a collapsible search action.
 * Each category choice swaps a fresh ArticlesListViewFragment into the container with a
 * "category_id" argument. It uses no back stack entry and updates the toolbar label. A submitted
 * search instead adds a fragment with the search id and query to the back stack under "search".
 * Collapsing the search action then pops back to the list that was showing. searchListViewFragment
 * being non-null is what tells the collapse handler that there is a search entry to pop.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.categories.CategoriesDataSource;
import uk.co.telletor.EHReader.categories.CategoryViewItem;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.utils.ApplicationConstants;
import uk.co.telletor.EHReader.utils.SuccessErrorCallbackWithResult;

public class ArticlesListViewActivity extends ActionBarActivity {
    /**
     * Latest category fragment pushed, set in onCreate on a fresh start and by each
     * pushNewCategoryFragment; after recreation it stays null until a category is picked.
     */
    private ArticlesListViewFragment articlesListViewFragment;
    /**
     * Set on each search submit and cleared when the search action collapses, so it is non-null
     * only between a submit and the next collapse.
     */
    private ArticlesListViewFragment searchListViewFragment;
    private View toolbarView;
    private ListPopupWindow categoriesDropdown;
    private ArrayList<CategoryViewItem> categoriesList;
    private ArrayAdapter categoriesAdapter;
    private SearchView searchView;
    /**
     * Per-instance guard so the screen hit is sent once per activity, however many views are
     * inflated.
     */
    private boolean screenViewSent = false;

    /**
     * Layout inflation calls this hook for each view it creates; only the first call sends the
     * "Article list view" screen hit through the shared tracker.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attr) {
        View v = super.onCreateView(parent, name, context, attr);

        if (!screenViewSent) {
            // Set before sending so every later inflation call skips this block.
            screenViewSent = true;
            //analytics init
            Tracker t = ((EHApplication) this.getApplication()).getTracker();
            //Send view
            t.setScreenName("Article list view");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles_listview);

        // The toolbar becomes the support action bar, and setDisplayShowCustomEnabled is needed
        // for the custom view set here to be drawn.
        setSupportActionBar((Toolbar) findViewById(R.id.articles_list_view_toolbar));
        // Inflated with no root, so its size comes only from the MATCH_PARENT layout params passed
        // to setCustomView.
        toolbarView = LayoutInflater.from(this).inflate(R.layout.articles_listview_toolbar, null);
        getSupportActionBar().setCustomView(toolbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        initializeCategoriesDropdown();

        // The Downloaded button goes through the same path as a dropdown choice, so it also
        // updates the toolbar label and replaces the list.
        findViewById(R.id.downloaded_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Category downloadCategory = CategoriesDataSource.getDownloadCategory();
                pushNewCategoryFragment(downloadCategory.getId(), downloadCategory.getLabel());
            }
        });

        // On recreation the fragment manager restores the fragment already in the container, so
        // adding one here again would put a second list on top.
        if (savedInstanceState == null) {
            articlesListViewFragment = new ArticlesListViewFragment();
            Bundle args = new Bundle();
            // Latest is also the category the fragment falls back to when "category_id" is missing.
            args.putInt("category_id", ApplicationConstants.CATEGORY_LATEST_ID);
            articlesListViewFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, articlesListViewFragment)
                    .commit();
        }

    }

    /**
     * categoriesList starts empty and only getCategories's success callback fills it, so the popup
     * shows no rows until that fetch succeeds and none after a failure.
     */
    private void initializeCategoriesDropdown() {
        categoriesList = new ArrayList<>();
        // The adapter keeps categoriesList as its backing list and draws each item's toString into
        // the categories_dropdown_text view.
        categoriesAdapter = new ArrayAdapter(
                getApplicationContext(),
                R.layout.categories_dropdown_textview,
                R.id.categories_dropdown_text,
                categoriesList);

        getCategories();

        // Anchored under the toolbar at full width; modal means touches outside close the popup
        // instead of reaching the views below.
        categoriesDropdown = new ListPopupWindow(this);
        categoriesDropdown.setAnchorView(findViewById(R.id.articles_list_view_toolbar));
        categoriesDropdown.setWidth(ListPopupWindow.MATCH_PARENT);
        categoriesDropdown.setDropDownGravity(Gravity.START);
        categoriesDropdown.setModal(true);
        categoriesDropdown.setAdapter(categoriesAdapter);

        // Opening flips the triangle up; the dismiss listener flips it back down, whether the
        // popup closed by a choice or an outside touch.
        findViewById(R.id.categories_dropdown_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoriesDropdown.show();
                ((ImageView) findViewById(R.id.categories_dropdown_triangle)).setImageResource(R.drawable.triangle_up);
            }
        });

        categoriesDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                try {
                    // Each row is read back as a JSONObject with "id" and "label"; if either is
                    // missing, JSONException skips the swap and the label stays as it was.
                    JSONObject item = (JSONObject) parent.getItemAtPosition(i);
                    pushNewCategoryFragment(item.getInt("id"), item.getString("label"));
                } catch (JSONException e) {
                }
                // Dismissed even when the row could not be read, so the triangle is reset either
                // way.
                categoriesDropdown.dismiss();
            }
        });

        categoriesDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ((ImageView) findViewById(R.id.categories_dropdown_triangle)).setImageResource(R.drawable.triangle_down);
            }
        });
    }

    /**
     * Both outcomes are posted with runOnUiThread, so adapter changes and the toast happen on the
     * main thread whatever thread reports them.
     */
    private void getCategories() {
        new CategoriesDataSource(getContext(), new SuccessErrorCallbackWithResult<ArrayList<CategoryViewItem>>() {
            @Override
            public void onSuccess(final ArrayList<CategoryViewItem> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appends to the adapter's own list, then notifyDataSetChanged makes the
                        // popup redraw with the new rows.
                        categoriesList.addAll(result);
                        categoriesAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.error_no_categories, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Returns the activity itself; getCategories passes it to CategoriesDataSource.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Replaces whatever is in the container without a back stack entry, so Back does not return to
     * the previous category; commit is asynchronous, so the new fragment's setup runs after this
     * method returns.
     */
    public void pushNewCategoryFragment(int id, String label) {
        ArticlesListViewFragment newViewFragment = new ArticlesListViewFragment();
        Bundle args = new Bundle();
        args.putInt("category_id", id);
        ((TextView) findViewById(R.id.categories_dropdown_label)).setText(label);
        newViewFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newViewFragment)
                .commit();

        articlesListViewFragment = newViewFragment;
    }

    // Search
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.articles_listview_menu, menu);
        SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        // COLLAPSE_ACTION_VIEW lets the search view expand in the bar and collapse back to an
        // icon, and collapsing is what fires the listener below.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true allows the expansion to go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing without having submitted a query leaves the current category list
                // untouched.
                if (searchListViewFragment != null) {
                    // Inclusive pop by name removes the "search" entries, consecutive ones
                    // included, so several searches in a row all unwind to the category list that
                    // was showing before them.
                    getSupportFragmentManager().popBackStackImmediate("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    searchListViewFragment = null;
                }
                return true;
            }
        });

        searchView = (SearchView) searchItem.getActionView();
        ((SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submit builds a new fragment, so every query starts its own data source
                // rather than refiltering the current list.
                ArticlesListViewFragment newViewFragment = new ArticlesListViewFragment();
                Bundle args = new Bundle();
                // The search id is passed together with the "query" argument, and the fragment reads both.
                args.putInt("category_id", ApplicationConstants.CATEGORY_SEARCH_ID);
                args.putString("query", query);
                newViewFragment.setArguments(args);

                // Unlike category changes, a search is added to the back stack under "search",
                // which is what the collapse handler pops.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, newViewFragment)
                        .addToBackStack("search")
                        .commit();

                searchListViewFragment = newViewFragment;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; searches run
                // only on submit.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

}
