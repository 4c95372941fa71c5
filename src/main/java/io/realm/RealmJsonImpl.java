/*
 * Routes JSON-based object creation to the proxy class of the requested model type. Both methods
 * compare the requested class against Category, URLDownloaded and Article in turn and pass the
 * realm and the JSON source to the matching proxy. Any other class ends in a RealmException. The
 * proxy's result is cast to the caller's type E.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.models.URLDownloaded;

class RealmJsonImpl implements RealmJson {

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm,
                                                                   JSONObject json, boolean update)
            throws JSONException {
        RealmObject obj;
        // Matching uses exact class equality, so a subclass of a model, such as its proxy class,
        // falls through to the exception.
        if (clazz.equals(Category.class)) {
            obj = CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if (clazz.equals(URLDownloaded.class)) {
            obj = URLDownloadedRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if (clazz.equals(Article.class)) {
            obj = ArticleRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else {
            throw new RealmException("Could not find the generated proxy class for " + clazz);
        }
        // The unchecked cast holds because each branch calls the proxy belonging to the class it
        // just matched.
        return (E) obj;
    }


    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm,
                                                           JsonReader reader)
            throws IOException {
        RealmObject obj;
        if (clazz.equals(Category.class)) {
            // The reader is handed over unconsumed, and the proxy reads exactly one JSON object
            // from it.
            obj = CategoryRealmProxy.createUsingJsonStream(realm, reader);
        } else if (clazz.equals(URLDownloaded.class)) {
            obj = URLDownloadedRealmProxy.createUsingJsonStream(realm, reader);
        } else if (clazz.equals(Article.class)) {
            obj = ArticleRealmProxy.createUsingJsonStream(realm, reader);
        } else {
            throw new RealmException("Could not find the generated proxy class for " + clazz);
        }
        return (E) obj;
    }

}
