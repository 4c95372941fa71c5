/*
 * One fetched or pending resource, keyed by its URL and linked to every Article whose content uses
 * it. A record with only url set is pending and is fetched when the app starts. mimeType and
 * encoding are what the offline WebView response replays.
 */
package uk.co.telletor.EHReader.models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class URLDownloaded extends RealmObject {

    private String url;
    private RealmList<Article> articles;
    private String mimeType;
    private String encoding;
    /**
     * Stays false when a fetch fails, so the record exists without a file.
     */
    private boolean downloaded;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RealmList<Article> getArticles() {
        return articles;
    }

    public void setArticles(RealmList<Article> articles) {
        this.articles = articles;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
