/*
 * Both callbacks open Realm.getInstance for the activity on every call. A link in the custom
 * scheme is turned into an article id, and the stored article supplies the url and title extras
 * for the new screen. A request is served locally only when a URLDownloaded record marks it as
 * downloaded; the file is read from the app's files directory under the md5 of the URL.
 */
package uk.co.telletor.EHReader;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.URLDownloaded;
import uk.co.telletor.EHReader.utils.Utils;

/**
 * Opens related-article links (article_webview://ID) in a new ArticleViewActivity, and answers
 * requests for downloaded images from their files.
 */
public class ArticleWebViewClient extends WebViewClient {
    private static final String ARTICLE_SCHEME = "article_webview://";
    private Activity activity;

    public ArticleWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith(ARTICLE_SCHEME)) {
            return false;
        }
        int id = Integer.parseInt(url.substring(ARTICLE_SCHEME.length()));
        Article article = Realm.getInstance(activity).where(Article.class).equalTo("id", id).findFirst();
        Intent itemView = new Intent(activity, ArticleViewActivity.class);
        itemView.putExtra("post_id", id);
        itemView.putExtra("url", article.getUrl());
        itemView.putExtra("title", article.getTitle());
        activity.startActivity(itemView);
        // Returning true tells the WebView that the navigation was handled, so the current page
        // stays loaded.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        URLDownloaded image = Realm.getInstance(activity).where(URLDownloaded.class)
                .equalTo("url", url)
                .equalTo("downloaded", true)
                .findFirst();
        if (image != null) {
            try {
                // The local copy is looked up under the md5 of the full URL, including any query
                // string.
                File file = new File(activity.getFilesDir(), Utils.md5(url));
                return new WebResourceResponse(image.getMimeType(), image.getEncoding(), new FileInputStream(file));
            } catch (FileNotFoundException e) {
            }
        }
        // Reached when there is no downloaded record or its file is missing, so the request falls
        // back to the default load.
        return super.shouldInterceptRequest(view, url);
    }
}
