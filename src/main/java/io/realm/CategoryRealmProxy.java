/*
 * Backs the Category model with a row of the class_Category table, so id, label, menuOrder and
 * lastUpdated are read and written through column positions kept in static fields. initTable
 * creates the four-column table, and validateTable checks an existing one before setting
 * columnIndices and the INDEX_ fields, so it must run before any accessor is used. The JSON and
 * copy factories always create a new row; ArticleRealmProxy calls them for each category an
 * article links to, passing along its update flag and its shared cache. equals and hashCode
 * identify an object by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.telletor.EHReader.models.Category;

/**
 * Accessors read and write the backing row. The column indexes are set by validateTable.
 */
public class CategoryRealmProxy extends Category {

    /**
     * Null until validateTable first runs; each run installs a new map, and the INDEX_ fields
     * below are shared by every Category proxy.
     */
    private static Map<String, Long> columnIndices;
    private static long INDEX_ID;
    private static long INDEX_LABEL;
    private static long INDEX_MENUORDER;
    private static long INDEX_LASTUPDATED;

    @Override
    public int getId() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
    }

    @Override
    public String getLabel() {
        realm.checkIfValid();
        return row.getString(INDEX_LABEL);
    }

    @Override
    public void setLabel(String value) {
        realm.checkIfValid();
        row.setString(INDEX_LABEL, value);
    }

    @Override
    public int getMenuOrder() {
        realm.checkIfValid();
        // The column holds a long; the cast keeps only its low 32 bits.
        return (int) row.getLong(INDEX_MENUORDER);
    }

    @Override
    public void setMenuOrder(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_MENUORDER, value);
    }

    @Override
    public long getLastUpdated() {
        realm.checkIfValid();
        // lastUpdated is the one field returned at full long width, with no narrowing.
        return row.getLong(INDEX_LASTUPDATED);
    }

    @Override
    public void setLastUpdated(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_LASTUPDATED, value);
    }

    /**
     * Columns are added in field order: id, label, menuOrder, lastUpdated.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // An existing table is returned without any check of its columns.
        // ArticleRealmProxy.initTable also calls this, but only when class_Category is missing.
        if (!transaction.hasTable("class_Category")) {
            Table table = transaction.getTable("class_Category");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "label");
            table.addColumn(ColumnType.INTEGER, "menuOrder");
            table.addColumn(ColumnType.INTEGER, "lastUpdated");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Category");
    }

    /**
     * Throws RealmMigrationNeededException when the table or a field is missing, and
     * IllegalStateException when the column count, a name or a type differs. The indexes are
     * assigned only after every check passes.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Category")) {
            throw new RealmMigrationNeededException("The Category class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Category");
        // Exactly four columns are required, so any added column fails validation.
        if (table.getColumnCount() != 4) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Columns 0 to 3 are read by position into a name-to-type map, so the checks hold for any
        // column order.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("id")) {
            throw new IllegalStateException("Missing column 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'id'");
        }
        if (!columnTypes.containsKey("label")) {
            throw new IllegalStateException("Missing column 'label'");
        }
        if (columnTypes.get("label") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'label'");
        }
        if (!columnTypes.containsKey("menuOrder")) {
            throw new IllegalStateException("Missing column 'menuOrder'");
        }
        if (columnTypes.get("menuOrder") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'menuOrder'");
        }
        if (!columnTypes.containsKey("lastUpdated")) {
            throw new IllegalStateException("Missing column 'lastUpdated'");
        }
        // lastUpdated is a long in the model but is stored with the same INTEGER column type as
        // the int fields.
        if (columnTypes.get("lastUpdated") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'long' for column 'lastUpdated'");
        }

        // A new map is built each time, so a map returned earlier by getColumnIndices is not
        // updated.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long columnIndex = table.getColumnIndex(fieldName);
            if (columnIndex == -1) {
                throw new RealmMigrationNeededException("Field '" + fieldName + "' not found for type Category");
            }
            columnIndices.put(fieldName, columnIndex);
        }

        INDEX_ID = table.getColumnIndex("id");
        INDEX_LABEL = table.getColumnIndex("label");
        INDEX_MENUORDER = table.getColumnIndex("menuOrder");
        INDEX_LASTUPDATED = table.getColumnIndex("lastUpdated");
    }

    /**
     * Lists the fields in the same order as initTable's columns. It is unmodifiable because
     * getFieldNames returns this list itself.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("label");
        fieldNames.add("menuOrder");
        fieldNames.add("lastUpdated");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * A new object is always created; the update flag is unused here.
     */
    public static Category createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        final Category obj = realm.createObject(Category.class);
        // isNull covers both a missing key and an explicit JSON null, so such fields keep the new
        // row's defaults.
        if (!json.isNull("id")) {
            obj.setId(json.getInt("id"));
        }
        if (!json.isNull("label")) {
            obj.setLabel(json.getString("label"));
        }
        if (!json.isNull("menuOrder")) {
            obj.setMenuOrder(json.getInt("menuOrder"));
        }
        if (!json.isNull("lastUpdated")) {
            // getLong reads the full 64-bit value, so lastUpdated values beyond int range are kept
            // intact.
            obj.setLastUpdated(json.getLong("lastUpdated"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the reader's current position and leaves the reader after its
     * closing brace; ArticleRealmProxy calls it once for each element of a categories array.
     */
    public static Category createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        final Category obj = realm.createObject(Category.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null value fails the branch test and is consumed by skipValue, the same way as any
            // unknown name.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("label") && reader.peek() != JsonToken.NULL) {
                obj.setLabel(reader.nextString());
            } else if (name.equals("menuOrder") && reader.peek() != JsonToken.NULL) {
                obj.setMenuOrder(reader.nextInt());
            } else if (name.equals("lastUpdated") && reader.peek() != JsonToken.NULL) {
                obj.setLastUpdated(reader.nextLong());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object unchanged when its realm has the same id as the target. Otherwise,
     * including for an object with no realm, a new row is copied. The update flag is passed on
     * without effect.
     */
    public static Category copyOrUpdate(Realm realm, Category object, boolean update, Map<RealmObject, RealmObject> cache) {
        if (object.realm != null && object.realm.getId() == realm.getId()) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static Category copy(Realm realm, Category newObject, boolean update, Map<RealmObject, RealmObject> cache) {
        Category realmObject = realm.createObject(Category.class);
        // The source is mapped to its target here, and ArticleRealmProxy.copy looks categories up
        // in this cache so that a repeated category links to the same row.
        cache.put(newObject, realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setLabel(newObject.getLabel() != null ? newObject.getLabel() : "");
        realmObject.setMenuOrder(newObject.getMenuOrder());
        realmObject.setLastUpdated(newObject.getLastUpdated());
        return realmObject;
    }

    /**
     * Uses the same 17/31 combination of realm path, table name and row index as Article, so the
     * hash depends only on which row is referenced.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XORs the two 32-bit halves of the row index before the cast, so indexes above int range
        // still affect the hash.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a plain Category is never equal, even with equal
        // fields.
        if (o == null || getClass() != o.getClass()) return false;

        CategoryRealmProxy aCategory = (CategoryRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aCategory.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aCategory.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Field values are never compared: two proxies are equal exactly when they point at the
        // same row index of the same table under the same realm path.
        if (row.getIndex() != aCategory.row.getIndex()) return false;

        return true;
    }

}
