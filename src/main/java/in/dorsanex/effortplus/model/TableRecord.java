package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseMigrator;

/**
 * Base of the plain row models. Each instance field is a column named in snake_case (id and
 * localId are "_id") and a JSON key of the field's own name; static and transient fields are
 * neither, and a model naming its table() stores only the fields that table has. Booleans are stored as the text 'true'/'false' and dates in DateUtils2's form, as
 * elsewhere in the schema. A column absent from the cursor leaves the field as it was.
 */
public abstract class TableRecord implements Serializable {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private static List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = type; c != TableRecord.class && c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(type, list);
        }
        return list;
    }

    /** The table the record is stored in; toContentValues then writes only the columns it has. */
    protected String table() {
        return null;
    }

    /** The column of a field; subclasses rename where their table differs. */
    protected String column(String field) {
        if ("id".equals(field) || "localId".equals(field)) return "_id";
        StringBuilder b = new StringBuilder();
        for (char ch : field.toCharArray()) {
            if (Character.isUpperCase(ch)) b.append('_').append(Character.toLowerCase(ch));
            else b.append(ch);
        }
        return b.toString();
    }

    public void read(Cursor cursor) {
        for (Field f : fields(getClass())) {
            int i = cursor.getColumnIndex(column(f.getName()));
            if (i < 0) continue;
            Class<?> t = f.getType();
            Object v = null;
            if (!cursor.isNull(i)) {
                if (t == Long.class || t == long.class) v = cursor.getLong(i);
                else if (t == Integer.class || t == int.class) v = cursor.getInt(i);
                else if (t == Double.class || t == double.class) v = cursor.getDouble(i);
                else if (t == Float.class || t == float.class) v = cursor.getFloat(i);
                else if (t == Boolean.class || t == boolean.class) {
                    String s = cursor.getString(i);
                    v = "true".equalsIgnoreCase(s) || "1".equals(s);
                } else if (t == Date.class) v = DateUtils2.parseDate(cursor.getString(i));
                else if (t == String.class) v = cursor.getString(i);
                else continue;
            }
            set(f, v);
        }
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        Set<String> columns = table() == null ? null : DatabaseMigrator.columns(table());
        for (Field f : fields(getClass())) {
            Object v = get(f);
            String col = column(f.getName());
            if (v == null && "_id".equals(col)) continue;
            if (columns != null && !columns.contains(col)) continue;
            if (!isColumnType(f.getType())) continue;
            AppUtils.putValue(values, col, v);
        }
        return values;
    }

    /** The JSON key of a field: the server's "id" is remoteId, and the local id travels as "clientSideId". */
    protected String key(String field) {
        if ("id".equals(field) || "localId".equals(field)) return "clientSideId";
        if ("remoteId".equals(field)) return "id";
        return field;
    }

    /** Every non-null field under its key. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Field f : fields(getClass())) {
            Object v = get(f);
            if (v != null && isColumnType(f.getType())) AppUtils.putValue(json, key(f.getName()), v);
        }
        return json;
    }

    /** Takes each field whose key the object holds; JSON null becomes null. */
    public void readJson(JSONObject json) {
        for (Field f : fields(getClass())) {
            String k = key(f.getName());
            if (!json.has(k)) continue;
            Class<?> t = f.getType();
            Object v;
            if (t == Long.class || t == long.class) v = AppUtils.getLong(json, k);
            else if (t == Integer.class || t == int.class) v = AppUtils.getInteger(json, k);
            else if (t == Double.class || t == double.class) v = AppUtils.getDouble(json, k);
            else if (t == Boolean.class || t == boolean.class) v = AppUtils.getBoolean(json, k);
            else if (t == Date.class) v = AppUtils.getDate(json, k);
            else if (t == String.class) v = AppUtils.getString(json, k);
            else continue;
            set(f, v);
        }
    }

    private static boolean isColumnType(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == Date.class || Number.class.isAssignableFrom(t)
                || t == Boolean.class;
    }

    private Object get(Field f) {
        try {
            return f.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(Field f, Object v) {
        if (v == null && f.getType().isPrimitive()) return;
        try {
            if (v instanceof Number && f.getType() != v.getClass()) {
                Number n = (Number) v;
                Class<?> t = f.getType();
                if (t == Long.class || t == long.class) v = n.longValue();
                else if (t == Integer.class || t == int.class) v = n.intValue();
                else if (t == Double.class || t == double.class) v = n.doubleValue();
                else if (t == Float.class || t == float.class) v = n.floatValue();
            }
            f.set(this, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static boolean isTrue(Boolean b) {
        return b != null && b;
    }
}
