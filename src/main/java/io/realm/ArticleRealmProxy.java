/*
 * Backs the Article model with a row of the class_Article table, so every getter and setter reads
 * or writes storage directly through column positions kept in static fields. initTable builds the
 * table, plus the class_Category table its categories link list points to, and validateTable
 * checks an existing table's eleven columns before filling columnIndices and the INDEX_ fields.
 * Accessors need validateTable to have run first, since until then every INDEX_ field holds the
 * default 0. The static factories build new rows from a JSONObject, from a streaming JsonReader,
 * or by copying another Article, and hand each nested category to CategoryRealmProxy. equals and
 * hashCode identify an object by realm path, table name and row index, never by field values.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;

/**
 * Accessors read and write the backing row. The column indexes are set by validateTable.
 */
public class ArticleRealmProxy extends Article {

    /**
     * Maps each field name to its column index. It is null until validateTable first runs and is
     * exposed through getColumnIndices.
     */
    private static Map<String, Long> columnIndices;
    /**
     * These positions are static, so every Article proxy assumes one table layout at a time; each
     * validateTable call overwrites them for all instances.
     */
    private static long INDEX_ID;
    private static long INDEX_TITLE;
    private static long INDEX_CONTENT;
    private static long INDEX_AUTHOR;
    private static long INDEX_DESCRIPTION;
    private static long INDEX_THUMBNAIL;
    private static long INDEX_IMAGE;
    private static long INDEX_URL;
    private static long INDEX_DATE;
    private static long INDEX_POSTORDER;
    private static long INDEX_CATEGORIES;

    @Override
    public int getId() {
        // Every scalar accessor runs this validity check on the owning Realm before touching the
        // row.
        realm.checkIfValid();
        // The column holds a long; the cast keeps only the low 32 bits, so a stored value outside
        // int range comes back wrapped.
        return (int) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        // The int is widened to the long column type without loss.
        row.setLong(INDEX_ID, value);
    }

    @Override
    public String getTitle() {
        realm.checkIfValid();
        return row.getString(INDEX_TITLE);
    }

    @Override
    public void setTitle(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TITLE, value);
    }

    @Override
    public String getContent() {
        realm.checkIfValid();
        return row.getString(INDEX_CONTENT);
    }

    @Override
    public void setContent(String value) {
        realm.checkIfValid();
        row.setString(INDEX_CONTENT, value);
    }

    @Override
    public String getAuthor() {
        realm.checkIfValid();
        return row.getString(INDEX_AUTHOR);
    }

    @Override
    public void setAuthor(String value) {
        realm.checkIfValid();
        row.setString(INDEX_AUTHOR, value);
    }

    @Override
    public String getDescription() {
        realm.checkIfValid();
        return row.getString(INDEX_DESCRIPTION);
    }

    @Override
    public void setDescription(String value) {
        realm.checkIfValid();
        row.setString(INDEX_DESCRIPTION, value);
    }

    @Override
    public String getThumbnail() {
        realm.checkIfValid();
        return row.getString(INDEX_THUMBNAIL);
    }

    @Override
    public void setThumbnail(String value) {
        realm.checkIfValid();
        row.setString(INDEX_THUMBNAIL, value);
    }

    @Override
    public String getImage() {
        realm.checkIfValid();
        return row.getString(INDEX_IMAGE);
    }

    @Override
    public void setImage(String value) {
        realm.checkIfValid();
        row.setString(INDEX_IMAGE, value);
    }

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

    @Override
    public Date getDate() {
        realm.checkIfValid();
        return row.getDate(INDEX_DATE);
    }

    @Override
    public void setDate(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_DATE, value);
    }

    @Override
    public int getPostOrder() {
        realm.checkIfValid();
        // The same narrowing as getId: only the low 32 bits of the stored long are returned.
        return (int) row.getLong(INDEX_POSTORDER);
    }

    @Override
    public void setPostOrder(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_POSTORDER, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public RealmList<Category> getCategories() {
        // A new RealmList wrapper around the row's link list is built on every call; the proxy
        // caches nothing for this field.
        RealmList<Category> list = new RealmList<Category>(Category.class,
                row.getLinkList(INDEX_CATEGORIES), realm);
        return list;
    }

    @Override
    public void setCategories(RealmList<Category> value) {
        // The given links replace those already stored; null leaves the list unchanged.
        LinkView links = row.getLinkList(INDEX_CATEGORIES);
        if (value == null) {
            return;
        }
        // Clearing before adding means an empty value empties the list, and an element that
        // appears twice in value is stored as two links.
        links.clear();
        for (RealmObject linkedObject : value) {
            // Only each element's row index is stored, so the elements must be objects backed by
            // rows of the linked table.
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Columns are added in field order. class_Category is created first if missing, for the
     * categories link list.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // Only a missing table is built. An existing one is returned untouched, and its columns
        // are not checked here; validateTable does that.
        if (!transaction.hasTable("class_Article")) {
            Table table = transaction.getTable("class_Article");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "content");
            table.addColumn(ColumnType.STRING, "author");
            table.addColumn(ColumnType.STRING, "description");
            table.addColumn(ColumnType.STRING, "thumbnail");
            table.addColumn(ColumnType.STRING, "image");
            table.addColumn(ColumnType.STRING, "url");
            table.addColumn(ColumnType.DATE, "date");
            table.addColumn(ColumnType.INTEGER, "postOrder");
            if (!transaction.hasTable("class_Category")) {
                CategoryRealmProxy.initTable(transaction);
            }
            // This eleventh column links Article rows to Category rows, matching the count of 11
            // that validateTable expects.
            table.addColumnLink(ColumnType.LINK_LIST, "categories", transaction.getTable("class_Category"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Article");
    }

    /**
     * Compares the stored schema with the Article fields and then caches the column positions. A
     * missing table or field raises RealmMigrationNeededException, while a wrong column count,
     * name or type raises IllegalStateException. The indexes are updated only after every check
     * passes.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Article")) {
            throw new RealmMigrationNeededException("The Article class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Article");
        // The count must match exactly, so a table with an extra column fails here even when all
        // eleven expected columns are present.
        if (table.getColumnCount() != 11) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Reads columns 0 to 10 by position into a name-to-type map, so the checks below do not
        // depend on column order.
        for (long i = 0; i < 11; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Each field is checked for presence and then for type. The first failure throws, so one
        // call reports only one problem.
        if (!columnTypes.containsKey("id")) {
            throw new IllegalStateException("Missing column 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'id'");
        }
        if (!columnTypes.containsKey("title")) {
            throw new IllegalStateException("Missing column 'title'");
        }
        if (columnTypes.get("title") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'title'");
        }
        if (!columnTypes.containsKey("content")) {
            throw new IllegalStateException("Missing column 'content'");
        }
        if (columnTypes.get("content") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'content'");
        }
        if (!columnTypes.containsKey("author")) {
            throw new IllegalStateException("Missing column 'author'");
        }
        if (columnTypes.get("author") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'author'");
        }
        if (!columnTypes.containsKey("description")) {
            throw new IllegalStateException("Missing column 'description'");
        }
        if (columnTypes.get("description") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'description'");
        }
        if (!columnTypes.containsKey("thumbnail")) {
            throw new IllegalStateException("Missing column 'thumbnail'");
        }
        if (columnTypes.get("thumbnail") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'thumbnail'");
        }
        if (!columnTypes.containsKey("image")) {
            throw new IllegalStateException("Missing column 'image'");
        }
        if (columnTypes.get("image") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'image'");
        }
        if (!columnTypes.containsKey("url")) {
            throw new IllegalStateException("Missing column 'url'");
        }
        if (columnTypes.get("url") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'url'");
        }
        if (!columnTypes.containsKey("date")) {
            throw new IllegalStateException("Missing column 'date'");
        }
        if (columnTypes.get("date") != ColumnType.DATE) {
            throw new IllegalStateException("Invalid type 'Date' for column 'date'");
        }
        if (!columnTypes.containsKey("postOrder")) {
            throw new IllegalStateException("Missing column 'postOrder'");
        }
        if (columnTypes.get("postOrder") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'postOrder'");
        }
        if (!columnTypes.containsKey("categories")) {
            throw new IllegalStateException("Missing column 'categories'");
        }
        // LINK_LIST is the only type accepted for categories; the next check also requires the
        // class_Category table to exist.
        if (columnTypes.get("categories") != ColumnType.LINK_LIST) {
            throw new IllegalStateException("Invalid type 'Category' for column 'categories'");
        }
        if (!transaction.hasTable("class_Category")) {
            throw new IllegalStateException("Missing table 'class_Category' for column 'categories'");
        }

        // A new map is installed on each call, so a map returned earlier by getColumnIndices keeps
        // its old contents.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long columnIndex = table.getColumnIndex(fieldName);
            // A -1 result is treated as the field being absent and reported as needing a
            // migration.
            if (columnIndex == -1) {
                throw new RealmMigrationNeededException("Field '" + fieldName + "' not found for type Article");
            }
            columnIndices.put(fieldName, columnIndex);
        }

        // These lookups repeat the ones just stored in columnIndices; the accessors read these
        // static fields, not the map.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_TITLE = table.getColumnIndex("title");
        INDEX_CONTENT = table.getColumnIndex("content");
        INDEX_AUTHOR = table.getColumnIndex("author");
        INDEX_DESCRIPTION = table.getColumnIndex("description");
        INDEX_THUMBNAIL = table.getColumnIndex("thumbnail");
        INDEX_IMAGE = table.getColumnIndex("image");
        INDEX_URL = table.getColumnIndex("url");
        INDEX_DATE = table.getColumnIndex("date");
        INDEX_POSTORDER = table.getColumnIndex("postOrder");
        INDEX_CATEGORIES = table.getColumnIndex("categories");
    }

    /**
     * Lists the eleven fields in the same order that initTable adds the columns. It is wrapped as
     * unmodifiable because getFieldNames hands out this list itself.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("title");
        fieldNames.add("content");
        fieldNames.add("author");
        fieldNames.add("description");
        fieldNames.add("thumbnail");
        fieldNames.add("image");
        fieldNames.add("url");
        fieldNames.add("date");
        fieldNames.add("postOrder");
        fieldNames.add("categories");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Returns the shared map itself rather than a copy, and returns null before the first
     * validateTable.
     */
    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * A new object is always created. The update flag only reaches the nested Category objects.
     * A date is read as milliseconds since the epoch.
     */
    public static Article createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        final Article obj = realm.createObject(Article.class);
        // org.json's isNull is true both for a missing key and for an explicit null, so absent
        // fields keep the new row's defaults instead of throwing.
        if (!json.isNull("id")) {
            // getInt coerces numeric strings and truncates doubles, so 3.9 becomes 3; a value that
            // is not numeric throws JSONException.
            obj.setId(json.getInt("id"));
        }
        if (!json.isNull("title")) {
            obj.setTitle(json.getString("title"));
        }
        if (!json.isNull("content")) {
            obj.setContent(json.getString("content"));
        }
        if (!json.isNull("author")) {
            obj.setAuthor(json.getString("author"));
        }
        if (!json.isNull("description")) {
            obj.setDescription(json.getString("description"));
        }
        if (!json.isNull("thumbnail")) {
            obj.setThumbnail(json.getString("thumbnail"));
        }
        if (!json.isNull("image")) {
            obj.setImage(json.getString("image"));
        }
        if (!json.isNull("url")) {
            obj.setUrl(json.getString("url"));
        }
        if (!json.isNull("date")) {
            obj.setDate(new Date(json.getLong("date")));
        }
        if (!json.isNull("postOrder")) {
            obj.setPostOrder(json.getInt("postOrder"));
        }
        if (!json.isNull("categories")) {
            // The list is cleared before appending, so only the array's entries end up linked, in
            // array order.
            obj.getCategories().clear();
            // getJSONArray throws JSONException when the value is present but is not an array.
            JSONArray array = json.getJSONArray("categories");
            for (int i = 0; i < array.length(); i++) {
                // Each element becomes a separate new Category row, so the same category JSON in
                // two articles yields two distinct rows. The update flag is passed along
                // unchanged.
                Category item = CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                // getCategories builds a fresh wrapper on every call, so each add goes through a
                // new RealmList over the same link list.
                obj.getCategories().add(item);
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object starting at the reader's current position and leaves the reader just
     * past its closing brace. Unknown names are consumed by skipValue and leave the row's defaults
     * in place.
     */
    public static Article createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        final Article obj = realm.createObject(Article.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The null test is part of each branch condition, so a null value falls through to the
            // final else and is skipped rather than read.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle(reader.nextString());
            } else if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                obj.setContent(reader.nextString());
            } else if (name.equals("author") && reader.peek() != JsonToken.NULL) {
                obj.setAuthor(reader.nextString());
            } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
                obj.setDescription(reader.nextString());
            } else if (name.equals("thumbnail") && reader.peek() != JsonToken.NULL) {
                obj.setThumbnail(reader.nextString());
            } else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                obj.setImage(reader.nextString());
            } else if (name.equals("url") && reader.peek() != JsonToken.NULL) {
                obj.setUrl(reader.nextString());
            } else if (name.equals("date") && reader.peek() != JsonToken.NULL) {
                // nextLong throws when the token is neither a number nor a numeric string.
                obj.setDate(new Date(reader.nextLong()));
            } else if (name.equals("postOrder") && reader.peek() != JsonToken.NULL) {
                obj.setPostOrder(reader.nextInt());
            } else if (name.equals("categories") && reader.peek() != JsonToken.NULL) {
                // Each array element must be an object. The Category stream reader consumes that
                // object fully, leaving the reader at the next element or at the array end.
                reader.beginArray();
                while (reader.hasNext()) {
                    Category item = CategoryRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getCategories().add(item);
                }
                reader.endArray();
            } else {
                // skipValue consumes the whole value, including nested arrays or objects, so the
                // loop stays aligned on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object itself when its realm has the same id as the target. Anything else,
     * including an object whose realm is null, is copied into a new row. The update flag is only
     * passed on.
     */
    public static Article copyOrUpdate(Realm realm, Article object, boolean update, Map<RealmObject, RealmObject> cache) {
        if (object.realm != null && object.realm.getId() == realm.getId()) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * The copy is cached before links are followed. Null strings become "", a null date becomes
     * new Date(0).
     */
    public static Article copy(Realm realm, Article newObject, boolean update, Map<RealmObject, RealmObject> cache) {
        Article realmObject = realm.createObject(Article.class);
        // The cache is keyed by the source object, so later lookups depend on how the source
        // objects implement equals and hashCode.
        cache.put(newObject, realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setContent(newObject.getContent() != null ? newObject.getContent() : "");
        realmObject.setAuthor(newObject.getAuthor() != null ? newObject.getAuthor() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setThumbnail(newObject.getThumbnail() != null ? newObject.getThumbnail() : "");
        realmObject.setImage(newObject.getImage() != null ? newObject.getImage() : "");
        realmObject.setUrl(newObject.getUrl() != null ? newObject.getUrl() : "");
        realmObject.setDate(newObject.getDate() != null ? newObject.getDate() : new Date(0));
        realmObject.setPostOrder(newObject.getPostOrder());
        RealmList<Category> categoriesList = newObject.getCategories();
        // When the list is null, no links are copied and the new row's list is left as created.
        if (categoriesList != null) {
            RealmList<Category> categoriesRealmList = realmObject.getCategories();
            for (int i = 0; i < categoriesList.size(); i++) {
                Category categoriesItem = categoriesList.get(i);
                // A hit means this same source Category was already copied during this operation,
                // so its target row is linked again. For example, a category listed twice in one
                // article is copied once and linked twice.
                Category cacheCategory = (Category) cache.get(categoriesItem);
                if (cacheCategory != null) {
                    categoriesRealmList.add(cacheCategory);
                } else {
                    // A category already in this realm is linked as it is; any other is copied,
                    // and that copy registers itself in the cache.
                    categoriesRealmList.add(CategoryRealmProxy.copyOrUpdate(realm, categoriesList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Combines realm path, table name and row index with the 17/31 scheme, so two proxies for the
     * same row hash alike whatever their field values.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XORing its two halves. For index 5 the high
        // half is 0, so 5 is added; for 4294967297 the XOR gives 4294967296, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an ArticleRealmProxy never equals a plain Article,
        // even one with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        ArticleRealmProxy aArticle = (ArticleRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aArticle.realm.getPath();
        // The paths are compared in a null-safe way, and two null paths count as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aArticle.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Field values are never compared: two proxies are equal exactly when they refer to the
        // same row index of the same table in the same realm path.
        if (row.getIndex() != aArticle.row.getIndex()) return false;

        return true;
    }

}
