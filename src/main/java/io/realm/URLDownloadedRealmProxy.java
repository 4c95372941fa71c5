/*
 * Backs the URLDownloaded model with a row in the "class_URLDownloaded" table, where url,
 * mimeType, encoding and downloaded are columns and articles is a list of links to rows in the
 * Article table. initTable creates the table, and validateTable checks it and fills the static
 * column indices that every accessor reads, so validateTable must have run before any accessor is
 * used. The JSON builders and copy/update all create or change rows through the same accessors,
 * and copy/update share a cache so that linked Articles are not stored twice. equals and hashCode
 * identify an object by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.URLDownloaded;

public class URLDownloadedRealmProxy extends URLDownloaded {

    /**
     * Maps each field name to its column index. It is null until validateTable runs and is rebuilt
     * on each run.
     */
    private static Map<String, Long> columnIndices;
    /**
     * These indices are static, so the latest validateTable call sets them for every proxy
     * instance. Before that they are all 0.
     */
    private static long INDEX_URL;
    private static long INDEX_ARTICLES;
    private static long INDEX_MIMETYPE;
    private static long INDEX_ENCODING;
    private static long INDEX_DOWNLOADED;

    @Override
    public String getUrl() {
        realm.checkIfValid();
        return row.getString(INDEX_URL);
    }

    @Override
    public void setUrl(String value) {
        realm.checkIfValid();
        row.setString(INDEX_URL, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public RealmList<Article> getArticles() {
        // A new wrapper is built on each call over the row's stored link list, so changes made
        // through any wrapper reach the same stored links.
        RealmList<Article> list = new RealmList<Article>(Article.class,
                row.getLinkList(INDEX_ARTICLES), realm);
        return list;
    }

    @Override
    public void setArticles(RealmList<Article> value) {
        // The given links replace those already stored, and a null value leaves the list unchanged.
        LinkView links = row.getLinkList(INDEX_ARTICLES);
        if (value == null) {
            return;
        }
        links.clear();
        // Only the row index of each item is stored, so every item must already have a row in the
        // Article table.
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public String getMimeType() {
        realm.checkIfValid();
        return row.getString(INDEX_MIMETYPE);
    }

    @Override
    public void setMimeType(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MIMETYPE, value);
    }

    @Override
    public String getEncoding() {
        realm.checkIfValid();
        return row.getString(INDEX_ENCODING);
    }

    @Override
    public void setEncoding(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ENCODING, value);
    }

    @Override
    public boolean getDownloaded() {
        realm.checkIfValid();
        return row.getBoolean(INDEX_DOWNLOADED);
    }

    @Override
    public void setDownloaded(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_DOWNLOADED, value);
    }

    /**
     * The table is built only when it is absent; an existing table is returned without any check
     * of its columns. Columns are added in the order of FIELD_NAMES, so in a new table url is
     * column 0 and downloaded is column 4.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_URLDownloaded")) {
            Table table = transaction.getTable("class_URLDownloaded");
            table.addColumn(ColumnType.STRING, "url");
            // The Article table must exist before the link-list column is added, because that
            // column is created with the target table.
            if (!transaction.hasTable("class_Article")) {
                ArticleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "articles", transaction.getTable("class_Article"));
            table.addColumn(ColumnType.STRING, "mimeType");
            table.addColumn(ColumnType.STRING, "encoding");
            table.addColumn(ColumnType.BOOLEAN, "downloaded");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_URLDownloaded");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_URLDownloaded")) {
            throw new RealmMigrationNeededException("The URLDownloaded class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_URLDownloaded");
        // Exactly five columns are required. A table that has all five expected columns plus one
        // more still fails here.
        if (table.getColumnCount() != 5) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Reading columns 0 to 4 relies on the count check above.
        for (long i = 0; i < 5; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("url")) {
            throw new IllegalStateException("Missing column 'url'");
        }
        if (columnTypes.get("url") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'url'");
        }
        if (!columnTypes.containsKey("articles")) {
            throw new IllegalStateException("Missing column 'articles'");
        }
        if (columnTypes.get("articles") != ColumnType.LINK_LIST) {
            throw new IllegalStateException("Invalid type 'Article' for column 'articles'");
        }
        // Only the existence of the Article table is checked, not which table the link column
        // points to.
        if (!transaction.hasTable("class_Article")) {
            throw new IllegalStateException("Missing table 'class_Article' for column 'articles'");
        }
        if (!columnTypes.containsKey("mimeType")) {
            throw new IllegalStateException("Missing column 'mimeType'");
        }
        if (columnTypes.get("mimeType") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'mimeType'");
        }
        if (!columnTypes.containsKey("encoding")) {
            throw new IllegalStateException("Missing column 'encoding'");
        }
        if (columnTypes.get("encoding") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'encoding'");
        }
        if (!columnTypes.containsKey("downloaded")) {
            throw new IllegalStateException("Missing column 'downloaded'");
        }
        if (columnTypes.get("downloaded") != ColumnType.BOOLEAN) {
            throw new IllegalStateException("Invalid type 'boolean' for column 'downloaded'");
        }

        // Column positions are looked up by name, so they stay correct even if the table's columns
        // are in another order.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long columnIndex = table.getColumnIndex(fieldName);
            if (columnIndex == -1) {
                throw new RealmMigrationNeededException("Field '" + fieldName + "' not found for type URLDownloaded");
            }
            columnIndices.put(fieldName, columnIndex);
        }

        INDEX_URL = table.getColumnIndex("url");
        INDEX_ARTICLES = table.getColumnIndex("articles");
        INDEX_MIMETYPE = table.getColumnIndex("mimeType");
        INDEX_ENCODING = table.getColumnIndex("encoding");
        INDEX_DOWNLOADED = table.getColumnIndex("downloaded");
    }

    /**
     * The fixed list of persisted field names, in the order initTable creates them. It is
     * unmodifiable and is used by validateTable to resolve indices.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("url");
        fieldNames.add("articles");
        fieldNames.add("mimeType");
        fieldNames.add("encoding");
        fieldNames.add("downloaded");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new row; the update flag is only passed on to the nested Article calls.
     * Keys that are absent or JSON null leave their column at its default, since isNull is true in
     * both cases.
     */
    public static URLDownloaded createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        final URLDownloaded obj = realm.createObject(URLDownloaded.class);
        if (!json.isNull("url")) {
            obj.setUrl(json.getString("url"));
        }
        if (!json.isNull("articles")) {
            obj.getArticles().clear();
            JSONArray array = json.getJSONArray("articles");
            for (int i = 0; i < array.length(); i++) {
                // Each array element becomes its own Article through the Article proxy and is
                // appended in array order. For example, {"url":"u","articles":[{},{}]} gives one
                // URLDownloaded row linked to two new Article rows.
                Article item = ArticleRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getArticles().add(item);
            }
        }
        if (!json.isNull("mimeType")) {
            obj.setMimeType(json.getString("mimeType"));
        }
        if (!json.isNull("encoding")) {
            obj.setEncoding(json.getString("encoding"));
        }
        if (!json.isNull("downloaded")) {
            obj.setDownloaded(json.getBoolean("downloaded"));
        }
        return obj;
    }

    /**
     * The reader must be positioned at the start of a JSON object, and it is left just after that
     * object's closing brace.
     */
    public static URLDownloaded createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        final URLDownloaded obj = realm.createObject(URLDownloaded.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A known key whose value is null fails its check and falls through to skipValue, so
            // the null is consumed and the column keeps its default.
            if (name.equals("url") && reader.peek() != JsonToken.NULL) {
                obj.setUrl(reader.nextString());
            } else if (name.equals("articles") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each array element is read in full by the Article proxy before the next
                    // hasNext check.
                    Article item = ArticleRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getArticles().add(item);
                }
                reader.endArray();
            } else if (name.equals("mimeType") && reader.peek() != JsonToken.NULL) {
                obj.setMimeType(reader.nextString());
            } else if (name.equals("encoding") && reader.peek() != JsonToken.NULL) {
                obj.setEncoding(reader.nextString());
            } else if (name.equals("downloaded") && reader.peek() != JsonToken.NULL) {
                obj.setDownloaded(reader.nextBoolean());
            } else {
                // Unknown keys are skipped together with their values, nested arrays and objects
                // included.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static URLDownloaded copyOrUpdate(Realm realm, URLDownloaded object, boolean update, Map<RealmObject, RealmObject> cache) {
        // An object already stored in this same realm is returned as is. Standalone objects, which
        // have no realm, and objects from another realm are copied.
        if (object.realm != null && object.realm.getId() == realm.getId()) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static URLDownloaded copy(Realm realm, URLDownloaded newObject, boolean update, Map<RealmObject, RealmObject> cache) {
        URLDownloaded realmObject = realm.createObject(URLDownloaded.class);
        // The new row goes into the cache before the links are copied, so any lookup of this
        // source object in the same cache during the copy finds this row.
        cache.put(newObject, realmObject);
        // Null strings are stored as empty strings; a source with a null mimeType ends up with "".
        realmObject.setUrl(newObject.getUrl() != null ? newObject.getUrl() : "");
        RealmList<Article> articlesList = newObject.getArticles();
        if (articlesList != null) {
            RealmList<Article> articlesRealmList = realmObject.getArticles();
            for (int i = 0; i < articlesList.size(); i++) {
                Article articlesItem = articlesList.get(i);
                // Items already in the cache reuse the row stored there. Other items go through
                // ArticleRealmProxy.copyOrUpdate with the same cache and update flag.
                Article cacheArticle = (Article) cache.get(articlesItem);
                if (cacheArticle != null) {
                    articlesRealmList.add(cacheArticle);
                } else {
                    articlesRealmList.add(ArticleRealmProxy.copyOrUpdate(realm, articlesList.get(i), update, cache));
                }
            }
        }
        realmObject.setMimeType(newObject.getMimeType() != null ? newObject.getMimeType() : "");
        realmObject.setEncoding(newObject.getEncoding() != null ? newObject.getEncoding() : "");
        realmObject.setDownloaded(newObject.getDownloaded());
        return realmObject;
    }

    /**
     * Overwrites every field of an existing row with the values of newObject, using the same
     * null-to-empty-string rule as copy.
     */
    static URLDownloaded update(Realm realm, URLDownloaded realmObject, URLDownloaded newObject, Map<RealmObject, RealmObject> cache) {
        realmObject.setUrl(newObject.getUrl() != null ? newObject.getUrl() : "");
        RealmList<Article> articlesList = newObject.getArticles();
        RealmList<Article> articlesRealmList = realmObject.getArticles();
        // The list is cleared before it is refilled, so afterwards it holds exactly newObject's
        // articles; a null list leaves it empty.
        articlesRealmList.clear();
        if (articlesList != null) {
            for (int i = 0; i < articlesList.size(); i++) {
                Article articlesItem = articlesList.get(i);
                Article cacheArticle = (Article) cache.get(articlesItem);
                if (cacheArticle != null) {
                    articlesRealmList.add(cacheArticle);
                } else {
                    // Nested Articles are always handled with update set to true, whatever the
                    // caller used for this object.
                    articlesRealmList.add(ArticleRealmProxy.copyOrUpdate(realm, articlesList.get(i), true, cache));
                }
            }
        }
        realmObject.setMimeType(newObject.getMimeType() != null ? newObject.getMimeType() : "");
        realmObject.setEncoding(newObject.getEncoding() != null ? newObject.getEncoding() : "");
        realmObject.setDownloaded(newObject.getDownloaded());
        return realmObject;
    }

    @Override
    public String toString() {
        // This check comes first because the getters below work only on a valid object. The list
        // is shown as a count, for example {articles:RealmList<Article>[2]}.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("URLDownloaded = [");
        stringBuilder.append("{url:");
        stringBuilder.append(getUrl());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{articles:");
        stringBuilder.append("RealmList<Article>[").append(getArticles().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mimeType:");
        stringBuilder.append(getMimeType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{encoding:");
        stringBuilder.append(getEncoding());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{downloaded:");
        stringBuilder.append(getDownloaded());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the realm path, table name and row index with the usual 17/31 scheme. The 64-bit
     * row index is folded by XOR of its high and low halves, so row index 5 adds 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same runtime class matches, so a plain URLDownloaded instance never
        // equals a proxy. The comparison below uses the same three parts as hashCode, which keeps
        // the two consistent.
        if (o == null || getClass() != o.getClass()) return false;

        URLDownloadedRealmProxy aURLDownloaded = (URLDownloadedRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aURLDownloaded.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aURLDownloaded.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aURLDownloaded.row.getIndex()) return false;

        return true;
    }

}
