/*
 * Records each image src found in an article's HTML as a URLDownloaded row linked to the articles
 * that use it. A background AsyncTask downloads each pending row into a file named by the MD5 of
 * its URL under the app's files directory. removeImagesFor unlinks an article and, once no other
 * article is linked, deletes both the row and the file. kickOffDownload starts a Downloader only
 * while the static threadRunning flag, shared by all instances, is false, and onPostExecute clears
 * it again.
 */
package uk.co.telletor.EHReader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.URLDownloaded;
import uk.co.telletor.EHReader.utils.Utils;

/*
 Controls the downloading of article images, so that each URL is stored once even if it is
 shared by several articles.
 */
public class DownloadController {
    /**
     * Used to open Realm instances and to locate the files directory where images are stored.
     */
    Context context;
    private static boolean threadRunning = false;

    DownloadController(Context context) {
        this.context = context;
    }

    /**
     * All rows are created or linked inside one transaction, then a download run is started; an
     * article already linked to a URL is not added again, so repeat calls make no duplicate links.
     */
    public void getImagesFor(Article article) {
        Realm realm = Realm.getInstance(context);
        List<String> imagePaths = getImagePaths(article.getContent());
        realm.beginTransaction();
        for (String path : imagePaths) {
            // A relative path gets the fixed site base prefixed, so the stored URL and file name
            // match what the Downloader fetches.
            Uri uri = Uri.parse(path);
            // For images which are not remote sources
            if (uri.isRelative()) {
                path = "http://www.publisher.example/" + uri.toString();
            }
            URLDownloaded result = Realm.getInstance(context).where(URLDownloaded.class)
                    .equalTo("url", path)
                    .findFirst();
            // A new row starts with downloaded false, which puts it in the Downloader's pending
            // query.
            if (result == null) {
                // If URL is not yet in the database and needs to be downloaded
                result = realm.createObject(URLDownloaded.class);
                result.setUrl(path);
                result.setDownloaded(false);
                result.getArticles().add(article);
            } else if (!result.getArticles().contains(article)) {
                result.getArticles().add(article);
            }
        }
        realm.commitTransaction();
        kickOffDownload();
    }

    /**
     * Finds every URL row linked to this article's id and commits each change in its own
     * transaction.
     */
    public void removeImagesFor(Article article) {
        Realm r = Realm.getInstance(context);
        RealmResults<URLDownloaded> results = Realm.getInstance(context).where(URLDownloaded.class)
                .equalTo("articles.id", article.getId())
                .findAll();
        // Backwards, since each pass drops the result from the live results.
        for (int i = results.size() - 1; i >= 0; i--) {
            URLDownloaded result = results.get(i);
            // A size of 1 means this article is the last one linked, so the file and row go;
            // otherwise only this article's link is removed.
            if (result.getArticles().size() == 1) {
                // The name matches the one the Downloader writes: the MD5 of the stored URL.
                File file = new File(context.getFilesDir(), Utils.md5(result.getUrl()));
                file.delete();
                r.beginTransaction();
                result.removeFromRealm();
                r.commitTransaction();
            } else {
                r.beginTransaction();
                result.getArticles().remove(article);
                r.commitTransaction();
            }
        }
    }

    /**
     * Matches src, optional spaces, =, optional spaces, then a double-quoted value with no quotes
     * inside, e.g. src = "img/a.png" gives img/a.png; single-quoted values are not matched, while
     * names ending in src such as data-src are.
     */
    private List<String> getImagePaths(String content) {
        List<String> allMatches = new ArrayList<>();
        Matcher m = Pattern.compile("src[\\ ]*=[\\ ]*\"([^\"']*)\"")
                .matcher(content);
        while (m.find()) {
            allMatches.add(m.group(1));
        }
        return allMatches;
    }

    /**
     * The flag is static, so a run started by any instance blocks new runs from every other
     * instance until it ends.
     */
    public void kickOffDownload() {
        if (!DownloadController.threadRunning) {
            DownloadController.threadRunning = true;
            new Downloader().execute();
        }
    }

    private class Downloader extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... voids) {
            // The same query object gains one notEqualTo condition per row tried, so in one run
            // each pending row is attempted at most once, whether it succeeds or fails.
            RealmQuery<URLDownloaded> pending = Realm.getInstance(context).where(URLDownloaded.class)
                    .equalTo("downloaded", false);
            URLDownloaded result = pending.findFirst();

            // Tries each record with downloaded == false once, then ends.
            while (result != null) {
                Realm realm = Realm.getInstance(context);
                try {
                    URL url = new URL(result.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connecting gives up after three seconds, which lands in the IOException
                    // catch and leaves the row pending.
                    conn.setConnectTimeout(3 * 1000);
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[1024];
                    // The whole image is read into memory in 1024-byte chunks before anything is
                    // written to disk.
                    while ((nRead = in.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    in.close();
                    conn.disconnect();
                    // Opened only once the whole image is read, so a failed download leaves no file.
                    FileOutputStream out = new FileOutputStream(new File(context.getFilesDir() , Utils.md5(result.getUrl())));
                    out.write(buffer.toByteArray());
                    out.close();
                    realm.beginTransaction();
                    // Marking downloaded takes the row out of the pending query for later runs.
                    result.setDownloaded(true);
                    // Content type and encoding come from the response headers and are stored only
                    // when the server sent them.
                    if (conn.getContentType() != null) {
                        result.setMimeType(conn.getContentType());
                    }
                    if (conn.getContentEncoding() != null) {
                        result.setEncoding(conn.getContentEncoding());
                    }
                    realm.commitTransaction();
                } catch (MalformedURLException | FileNotFoundException e) {
                    // Failed downloads stay marked as not downloaded
                } catch (IOException e) {
                }

                // Find next one to download; a failed one is tried again at the next kickOffDownload
                result = pending.notEqualTo("url", result.getUrl()).findFirst();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the loop ends, allowing the next kickOffDownload to
            // start a new run.
            DownloadController.threadRunning = false;
            super.onPostExecute(o);
        }
    }
}
