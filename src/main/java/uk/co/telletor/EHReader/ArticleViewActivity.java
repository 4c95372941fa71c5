/*
 * Shows one stored article in a web view, with a custom toolbar, a text-size spinner, share
 * buttons and a download toggle. onCreate finds the article in Realm by the "post_id" intent extra
 * and builds an HTML page from its content plus up to five related-article links. It loads that
 * page with the app assets as base. The share and download handlers read the same intent extras
 * ("url", "title", "post_id") and report each action to the analytics tracker. The download toggle
 * adds the download category to the article, or removes it, and keeps the button's look in step.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

import uk.co.telletor.EHReader.categories.CategoriesDataSource;
import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.utils.FontCache;
import uk.co.telletor.EHReader.utils.RelatedArticlesProvider;

public class ArticleViewActivity extends ActionBarActivity {

    /**
     * Custom action bar view inflated in onCreate; initializeTextSizeSpinner looks the spinner up
     * inside it, so it must be set before that call.
     */
    private View toolbarView;
    private ArticleWebView articleView;
    /**
     * Stays false until the spinner's first, automatic selection has been swallowed; only later
     * selections change the page.
     */
    private boolean spinnerInitialized = false;
    /**
     * Set on the first onCreateView call, so the screen hit goes out once per activity instance.
     */
    private boolean screenViewSent = false;

    /**
     * The inflater calls this for every view; it returns the superclass result unchanged and only
     * uses the call as a hook for the one-time screen hit.
     */
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(parent, name, context, attrs);

        // Runs for each inflated view; the screen hit goes once per screen.
        if(!screenViewSent) {
            screenViewSent = true;
            Tracker t = ((EHApplication)getApplication()).getTracker();
            t.setScreenName("Article view");
            t.send(new HitBuilders.AppViewBuilder().build());
        }

        return v;
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_view);

        // setContentView has to run first, because the toolbar is looked up in that layout.
        setSupportActionBar((Toolbar)findViewById(R.id.article_toolbar));

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, because setCustomView below attaches it to the action bar.
        toolbarView = inflater.inflate(R.layout.article_view_toolbar, null);

        getSupportActionBar().setCustomView(toolbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must follow the inflation of toolbarView, since the spinner is found inside it.
        initializeTextSizeSpinner();

        // Expects the intent extras to hold the id of an article already stored; every later use
        // of item assumes it was found.
        Article item = getArticleById(getIntent().getExtras().getInt("post_id"));

        List<Article> relatedArticles = RelatedArticlesProvider.getRelatedArticles(getApplicationContext(), item.getId(), item.getCategories());
        String related = "<h2>Related Articles</h2><ul>";
        String urlFormat = "<li><a href='article_webview://%d'>%s</a></li>";
        int count = 0;
        for(Article art : relatedArticles) {
            // Caps the list at five: with eight related articles, counts 0 to 4 add links and the
            // loop stops when count reaches 5.
            if(count > 4) {
                break;
            }
            related += String.format(urlFormat, art.getId(), art.getTitle());
            count++;
        }
        related += "</ul>";
        // With no related articles the heading and empty list are dropped entirely.
        if(count == 0) {
            related = "";
        }

        articleView = (ArticleWebView)findViewById(R.id.webview);


        // The first %s takes the article HTML and the second takes the related-links block; the
        // stylesheet is referenced by a relative path.
        String format = "<html><head></head><meta charset='UTF-8'><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'><link rel='stylesheet' type='text/css' href='css/article.css'><body>%s%s</body></html>";
        // Passes the date as milliseconds, so the article needs a date set.
        articleView.setHeaderData(getApplicationContext(), item.getTitle(), item.getAuthor(), item.getDate().getTime(), item.getImage());
        articleView.setWebViewClient(new ArticleWebViewClient(ArticleViewActivity.this));
        articleView.getSettings().setJavaScriptEnabled(true);
        articleView.getSettings().setLoadsImagesAutomatically(true);
        articleView.loadDataWithBaseURL("file:///android_asset/", String.format(format, item.getContent(), related), "text/html", "utf-8", null);


        TextView tv = (TextView)findViewById(R.id.titleText);
        Typeface face = FontCache.get("fonts/Roboto-Black.ttf", getApplicationContext());
        tv.setTypeface(face);


        // The analytics hit is sent before either branch. With the Facebook app installed (a
        // launch intent exists), the URL goes to it as plain text through ACTION_SEND. Otherwise
        // the web sharer opens with the URL as its "u" parameter.
        findViewById(R.id.facebookFrame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                Tracker t = ((EHApplication)getApplication()).getTracker();
                t.send(new HitBuilders.SocialBuilder()
                                .setNetwork("Facebook")
                                .setAction("Share")
                                .setTarget(getIntent().getExtras().getString("url"))
                                .build()
                );
                if(intent != null){
                    Intent shareIntent = new Intent();
                    shareIntent.setType("text/plain");
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getExtras().getString("url"));
                    startActivity(shareIntent);
                } else {
                    String shareUrl = Uri.parse( "https://www.facebook.com/sharer/sharer.php").buildUpon()
                            .appendQueryParameter("u", getIntent().getExtras().getString("url")).build()
                            .toString();
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
                    startActivity(shareIntent);
                }

            }
        });

        // Same pattern as the Facebook button, but the app path targets the composer activity by
        // class name and sends "title url" as one text. The web fallback passes url and text as
        // separate query parameters.
        findViewById(R.id.twitterFrame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.twitter.android");
                Tracker t = ((EHApplication)getApplication()).getTracker();
                t.send(new HitBuilders.SocialBuilder()
                                .setNetwork("Twitter")
                                .setAction("Tweet")
                                .setTarget(getIntent().getExtras().getString("url"))
                                .build()
                );
                if(intent != null){
                    Intent shareIntent = new Intent();
                    shareIntent.setType("text/plain");
                    shareIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.twitter.android");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getExtras().getString("title") + " " + getIntent().getExtras().getString("url"));
                    startActivity(shareIntent);
                } else {
                    String shareUrl = Uri.parse( "http://www.twitter.com/intent/tweet").buildUpon()
                            .appendQueryParameter("url", getIntent().getExtras().getString("url"))
                            .appendQueryParameter("text", getIntent().getExtras().getString("title"))
                            .build()
                            .toString();
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
                    startActivity(shareIntent);
                }
            }
        });

        // Reloads the article instead of reusing item and toggles its membership in the download
        // category. Adding it fetches images and greys the button; removing it deletes them and
        // restores the button. Either way an "offline" event is sent with the post id as value.
        findViewById(R.id.downloadFrame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Article currentArticle = getArticleById(getIntent().getExtras().getInt("post_id"));
                Category downloadCategory = CategoriesDataSource.getDownloadCategory();
                String event;
                // Changing a managed Realm list needs a write transaction, so each add or remove
                // sits between begin and commit.
                Realm r = Realm.getInstance(getApplicationContext());
                if(!currentArticle.getCategories().contains(downloadCategory)) {
                    r.beginTransaction();
                    currentArticle.getCategories().add(downloadCategory);
                    r.commitTransaction();
                    event = "download";
                    DownloadController controller = new DownloadController(getApplicationContext());
                    controller.getImagesFor(currentArticle);
                    setDownloadButtonInactive();
                } else {
                    r.beginTransaction();
                    currentArticle.getCategories().remove(downloadCategory);
                    r.commitTransaction();
                    event = "remove";
                    DownloadController controller = new DownloadController(getApplicationContext());
                    controller.removeImagesFor(currentArticle);
                    setDownloadButtonActive();
                }

                Tracker t = ((EHApplication)getApplication()).getTracker();

                t.send(new HitBuilders.EventBuilder()
                                .setCategory("offline")
                                .setAction(event)
                                .setValue(getIntent().getExtras().getInt("post_id"))
                                .build()
                );
            }
        });
        
        // Starting state: the button is switched to inactive only when the article is already in
        // the download category.
        Article currentArticle = getArticleById(getIntent().getExtras().getInt("post_id"));
        Category downloadCategory = CategoriesDataSource.getDownloadCategory();
        if(currentArticle.getCategories().contains(downloadCategory)) {
            setDownloadButtonInactive();
        }

    }

    /**
     * Background and label together show that the article is stored offline; the toggle above
     * keeps them in step with category membership.
     */
    public void setDownloadButtonInactive() {
        findViewById(R.id.downloadFrame).setBackgroundResource(R.drawable.inactive_button);
        ((TextView)findViewById(R.id.downloadButtonText)).setText("Downloaded");
    }

    public void setDownloadButtonActive() {
        findViewById(R.id.downloadFrame).setBackgroundResource(R.drawable.download_button);
        ((TextView)findViewById(R.id.downloadButtonText)).setText("Download");
    }

    /**
     * Returns true for every item, so all menu selections are consumed here; the up arrow behaves
     * like Back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;

        }

        return true;
    }

    /**
     * Each user selection sets the page body's class to the item text with spaces removed and
     * lower-cased; for example, "Extra Large" becomes "extralarge".
     */
    private void initializeTextSizeSpinner() {
        Spinner textSizeSpinner = (Spinner)toolbarView.findViewById(R.id.text_size_spinner);
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The first call comes from the spinner's initial layout, not from the user
                if(spinnerInitialized) {
                    // The item text is put inside single quotes in the script, and the empty
                    // callback discards the result.
                    articleView.evaluateJavascript("document.body.className = '" + adapterView.getItemAtPosition(i).toString().replace(" ", "").toLowerCase() + "';", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String o) {

                        }
                    });
                } else {
                    spinnerInitialized = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Gets a Realm instance for the application context and returns the first article with a
     * matching id, or null when none is stored.
     */
    private Article getArticleById(int id) {
        Realm realm = Realm.getInstance(getApplicationContext());
        RealmQuery<Article> query = realm.where(Article.class).equalTo("id", id);
        return query.findFirst();
    }

}
