/*
 * Shows the articles of one category, or of a search, reading category_id and query from its
 * arguments and starting an ArticlesListDataSource with them. The source reports through
 * callbacks. Success and error both hide the progress bar, stop the swipe refresh and set the
 * footer row text. A scroll listener asks for more pages when the end is near and enables
 * swipe-to-refresh only while the list sits at its very top; the Downloaded category skips both.
 * The progress bar and swipe container belong to the activity layout, so each new fragment
 * reconfigures the same views.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.utils.ApplicationConstants;
import uk.co.telletor.EHReader.utils.EHSwipeRefreshLayout;
import uk.co.telletor.EHReader.utils.SuccessErrorCallback;

public class ArticlesListViewFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ArticlesListViewAdapter listAdapter;
    private EHSwipeRefreshLayout swipeContainer;
    private int categoryId;
    private String searchQuery;
    private View footerView;
    /**
     * Mirrors whether footerView is attached to the list, so show and hide calls can repeat
     * without adding or removing it twice.
     */
    private boolean footerTextVisible = false;
    private TextView footerText;
    private ArticlesListDataSource dataSource;

    @Override
    public void onResume() {
        super.onResume();
        // Resets swipe and footer state each time the fragment returns; onActivityCreated runs
        // before the first onResume, so dataSource already exists here.
        setupList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before footerView is inflated and only works because footerTextVisible starts
        // false, so removeFooterView is not reached.
        hideFooterText();
        // The list stays hidden and the progress bar shown until the first callback;
        // hideProgressBar reverses both.
        getListView().setVisibility(View.GONE);
        getListView().setFooterDividersEnabled(false);
        getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        if (this.getArguments() == null) {
            categoryId = ApplicationConstants.CATEGORY_LATEST_ID;
            searchQuery = "";
        } else {
            // Defaults to Latest and "" when missing, matching the activity's default list.
            categoryId = this.getArguments().getInt("category_id", ApplicationConstants.CATEGORY_LATEST_ID);
            // A search fragment gets its query here; category fragments get "" since they pass
            // none.
            searchQuery = this.getArguments().getString("query", "");
        }

        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.articles_footer_load_view, null);

        listAdapter = new ArticlesListViewAdapter(getActivity(), categoryId);
        setListAdapter(listAdapter);

        // The activity's swipe container is shared, so this listener replaces the one set by any
        // earlier fragment.
        swipeContainer = (EHSwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        swipeContainer.setColorScheme(
                android.R.color.holo_orange_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark
        );
        swipeContainer.setOnRefreshListener(this);

        footerText = (TextView) footerView.findViewById(R.id.footer_loading_more);

        // callbacks is an instance field set at construction, so it is already non-null when
        // handed over here.
        dataSource = new ArticlesListDataSource(getActivity(), categoryId, searchQuery, callbacks);
        dataSource.start();

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // The next page is requested once the last visible row is within ten rows of the end.
            int bufferItemCount = 10;
            int previousTotalItemCount = 0;
            boolean isLoading = false;
            boolean hasExitedBuffer = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For Downloaded this listener does nothing: no paging, no footer changes and no
                // swipe toggling.
                if (categoryId != ApplicationConstants.CATEGORY_DOWNLOAD_ID && totalItemCount > 0) {
                    // If the total shrinks, the baseline drops with it so later growth is measured
                    // from the new size.
                    if (totalItemCount < previousTotalItemCount) {
                        previousTotalItemCount = totalItemCount;
                    }
                    // A pending load counts as done once the total reaches the baseline; e.g.
                    // baseline 20 and a callback with 40 rows clears isLoading and makes 40 the
                    // baseline; because the test is >=, an unchanged 20 also clears it.
                    if (isLoading && (totalItemCount >= previousTotalItemCount)) {
                        isLoading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                    // With no more pages the footer is removed, except for an empty category,
                    // where it stays to carry the no-articles text set by setupList.
                    if (!dataSource.canLoadMore()) {
                        if (!dataSource.isCurrentCategoryEmpty()) {
                            hideFooterText();
                        }
                    } else {
                        showFooterText();
                        // e.g. first visible 25, 8 visible, buffer 10: 25 + 8 + 10 = 43 >= 40
                        // total rows, so one loadMore is issued and isLoading blocks further calls
                        // until the total grows.
                        if (!isLoading && (firstVisibleItem + visibleItemCount + bufferItemCount) >= (totalItemCount)) {
                            isLoading = true;
                            dataSource.loadMore();
                        }
                    }

                    // Pull-to-refresh is allowed only when row 0 is shown with its top exactly at
                    // the list's top, so a swipe down mid-list scrolls instead of refreshing.
                    boolean enable = false;
                    ListView listView = getListView();

                    if (listView != null && listView.getChildCount() > 0) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = (listView.getFirstVisiblePosition() == 0);
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = (listView.getChildAt(0).getTop() == 0);

                        if (firstItemVisible && topOfFirstItemVisible) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                    }
                    swipeContainer.setEnabled(enable);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until a success or error callback reaches setupSwipeContainer.
        swipeContainer.setRefreshing(true);
        dataSource.reloadData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Passes the article's id, URL and title to ArticleViewActivity as extras.
            Article item = listAdapter.getItem(position);
            Intent itemView = new Intent(getActivity(), ArticleViewActivity.class);
            Bundle b = new Bundle();
            b.putInt("post_id", item.getId());
            b.putString("url", item.getUrl());
            b.putString("title", item.getTitle());
            itemView.putExtras(b);
            startActivity(itemView);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only category_id is written; onActivityCreated reads the id from the arguments, not from
        // this bundle.
        savedInstanceState.putInt("category_id", categoryId);
    }

    /**
     * Adds footerView at most once; a second addFooterView would add a duplicate row.
     */
    public void showFooterText() {
        if (!footerTextVisible) {
            footerTextVisible = true;
            getListView().addFooterView(footerView);
        }
    }

    public void hideFooterText() {
        if (footerTextVisible) {
            footerTextVisible = false;
            getListView().removeFooterView(footerView);
        }
    }

    private void hideProgressBar() {
        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    private void setupSwipeContainer() {
        swipeContainer.setRefreshing(false);
        // Stops the refresh spinner and keeps pull-to-refresh off for the Downloaded category.
        swipeContainer.setEnabled(categoryId != ApplicationConstants.CATEGORY_DOWNLOAD_ID);
    }

    /**
     * Footer priority: an empty category shows the no-articles text, an unfinished one shows the
     * loading text, and a finished non-empty one has no footer.
     */
    private void setupList() {
        setupSwipeContainer();

        if (dataSource.isCurrentCategoryEmpty()) {
            footerText.setText(R.string.no_articles);
            showFooterText();
        } else if (!dataSource.isCategoryFinished()) {
            footerText.setText(R.string.loading_more_articles);
            showFooterText();
        } else {
            hideFooterText();
        }
    }

    private void setupListForSuccess() {
        hideProgressBar();
        setupList();
    }

    /**
     * On error the footer text changes only when nothing has loaded, so a failed later page leaves
     * the existing rows and footer as they were.
     */
    private void setupListForError() {
        hideProgressBar();
        setupSwipeContainer();

        if (dataSource.isCurrentCategoryEmpty()) {
            footerText.setText(R.string.could_not_load_articles);
            showFooterText();
        }
    }

    /**
     * Callbacks can arrive after the view is gone, and the getView check skips all UI work then.
     */
    private SuccessErrorCallback callbacks = new SuccessErrorCallback() {
        @Override
        public void onSuccess() {
            if (getView() != null) {
                setupListForSuccess();
            }
        }

        @Override
        public void onError(Exception ex) {
            if (getView() != null) {
                setupListForError();
                String message;
                // An IOException is reported as a connection problem; any other exception gets the
                // generic message.
                if (ex instanceof IOException) {
                    message = getString(R.string.error_no_posts_connection);
                } else {
                    message = getString(R.string.error_no_posts_unknown);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    };
}
