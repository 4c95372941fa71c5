/*
 * Supplies the list rows for one category, each showing an article's thumbnail, title and
 * description. The constructor runs a single query, and getCount, getItem and getView all read
 * from that result object rather than from a copy. The listener registered on the Realm calls
 * notifyDataSetChanged, so the list view asks for its rows again after a change.
 */
package uk.co.telletor.EHReader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.utils.ApplicationConstants;

/**
 * Rows for a category's articles in post order. The results are live, and a Realm change listener
 * refreshes the list after each commit.
 */
public class ArticlesListViewAdapter extends BaseAdapter {
    private Activity activity;
    private RealmResults<Article> articles;

    public ArticlesListViewAdapter(Activity activity, int categoryId) {
        this.activity = activity;
        Realm realm = Realm.getInstance(activity);
        // categories.id follows the link list, so an article matches when any one of its
        // categories has that id; true selects ascending postOrder.
        articles = realm.where(Article.class).equalTo("categories.id", categoryId).findAllSorted("postOrder", true);
        realm.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Article getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so an id names a place in the list rather than a
        // particular article.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one; only otherwise is the layout
        // inflated.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.articles_listview_row, parent, false);
        Article article = getItem(position);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.articleThumbnail);
        // For an empty URL, any load still pending for this reused ImageView is cancelled before
        // the default is set, so an image meant for an earlier article cannot replace it.
        if (article.getThumbnail().isEmpty()) {
            Picasso.with(activity).cancelRequest(thumbnail);
            thumbnail.setImageResource(ApplicationConstants.DEFAULT_ARTICLE_THUMBNAIL);
        } else {
            // The default image serves as the placeholder until the download finishes, and loading
            // into a reused view replaces that view's earlier request.
            Picasso.with(activity).load(article.getThumbnail())
                    .placeholder(ApplicationConstants.DEFAULT_ARTICLE_THUMBNAIL).into(thumbnail);
        }
        ((TextView) row.findViewById(R.id.articleTitle)).setText(article.getTitle());
        ((TextView) row.findViewById(R.id.articleDescription)).setText(article.getDescription());
        return row;
    }
}
