// Stand-in for LitePal's DataSupport (not served by any registry here): a small working
// replacement that stores records in SQLite. One table per record class (lowercase simple class
// name), one column per supported field (lowercase field name); the field named "id" (any case)
// is the row id. As in LitePal, updates skip fields that still hold the value a new instance has.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class DataSupport {

    /**
     * Only these types are stored, and fields of any other type, such as java.util.Date or other
     * model classes, are skipped; LitePal stores Date fields and saves associations.
     */
    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(
            int.class, Integer.class, long.class, Long.class, short.class, Short.class,
            float.class, Float.class, double.class, Double.class, boolean.class, Boolean.class,
            String.class);
    private static final Map<Class<?>, List<Field>> sFields = new HashMap<>();
    // 每个数据库里已建好（或已补齐列）的表
    private static final Map<SQLiteDatabase, Set<Class<?>>> sTables = new HashMap<>();

    /** 插入一行，并把新行号写回 id 字段 */
    public boolean save() {
        synchronized (LitePal.class) {
            SQLiteDatabase db = open(getClass());
            // This always inserts a new row, even for a record that already has an id, whereas
            // LitePal's save() updates a record that was saved before.
            long rowId = db.insert(table(getClass()), "id", values(false));
            if (rowId == -1) {
                return false;
            }
            for (Field f : fields(getClass())) {
                if (isId(f)) {
                    set(f, this, f.getType() == int.class || f.getType() == Integer.class
                            ? (Object) (int) rowId : (Object) rowId);
                }
            }
            return true;
        }
    }

    public int update(long id) {
        return write("id = ?", new String[]{String.valueOf(id)});
    }

    public int updateAll(String... conditions) {
        return write(clause(conditions), args(conditions));
    }

    public static Query where(String... conditions) {
        return new Query(conditions, null);
    }

    public static Query order(String column) {
        return new Query(null, column);
    }

    public static <T> T findFirst(Class<T> cls) {
        List<T> list = query(cls, null, "id asc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int delete(Class<?> cls, long id) {
        synchronized (LitePal.class) {
            return open(cls).delete(table(cls), "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public static int deleteAll(Class<?> cls, String... conditions) {
        synchronized (LitePal.class) {
            return open(cls).delete(table(cls), clause(conditions), args(conditions));
        }
    }

    /** 后台线程里逐条 save，完成后在主线程回调 */
    public static <T extends DataSupport> SaveExecutor saveAllAsync(final Collection<T> records) {
        final SaveExecutor executor = new SaveExecutor();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    synchronized (LitePal.class) {
                        SQLiteDatabase db = LitePal.getDatabase();
                        db.beginTransaction();
                        try {
                            for (T record : records) {
                                success &= record.save();
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (RuntimeException e) {
                    success = false;
                }
                executor.finish(success);
            }
        }).start();
        return executor;
    }

    static <T> List<T> query(Class<T> cls, String[] conditions, String order, String limit) {
        synchronized (LitePal.class) {
            Cursor c = open(cls).query(table(cls), null, clause(conditions), args(conditions),
                    null, null, order, limit);
            List<T> list = new ArrayList<>();
            try {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                while (c.moveToNext()) {
                    T item = constructor.newInstance();
                    for (Field f : fields(cls)) {
                        int i = c.getColumnIndex(column(f));
                        if (i >= 0 && !c.isNull(i)) {
                            set(f, item, read(c, i, f.getType()));
                        }
                    }
                    list.add(item);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            } finally {
                c.close();
            }
            return list;
        }
    }

    private int write(String where, String[] args) {
        synchronized (LitePal.class) {
            SQLiteDatabase db = open(getClass());
            ContentValues values = values(true);
            if (values.size() == 0) {
                return 0;
            }
            return db.update(table(getClass()), values, where, args);
        }
    }

    /** 字段值；skipDefaults 为 true 时（更新）跳过默认值；id 不写 */
    private ContentValues values(boolean skipDefaults) {
        ContentValues values = new ContentValues();
        Object fresh = null;
        for (Field f : fields(getClass())) {
            if (isId(f)) {
                continue;
            }
            Object v;
            try {
                if (skipDefaults && fresh == null) {
                    Constructor<?> constructor = getClass().getDeclaredConstructor();
                    constructor.setAccessible(true);
                    fresh = constructor.newInstance();
                }
                v = f.get(this);
                if (v == null || skipDefaults && v.equals(f.get(fresh))) {
                    continue;
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            String name = column(f);
            if (v instanceof Boolean) {
                values.put(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof Integer) {
                values.put(name, (Integer) v);
            } else if (v instanceof Long) {
                values.put(name, (Long) v);
            } else if (v instanceof Short) {
                values.put(name, (Short) v);
            } else if (v instanceof Float) {
                values.put(name, (Float) v);
            } else if (v instanceof Double) {
                values.put(name, (Double) v);
            } else {
                values.put(name, (String) v);
            }
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) return c.getInt(i);
        if (type == long.class || type == Long.class) return c.getLong(i);
        if (type == short.class || type == Short.class) return c.getShort(i);
        if (type == float.class || type == Float.class) return c.getFloat(i);
        if (type == double.class || type == Double.class) return c.getDouble(i);
        if (type == boolean.class || type == Boolean.class) return c.getInt(i) != 0;
        return c.getString(i);
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** 当前数据库；第一次用到某个类时建表，新字段用 ALTER TABLE 补列 */
    private static SQLiteDatabase open(Class<?> cls) {
        // Tables are made, and missing columns added, the first time a class is used in each open
        // database. LitePal instead builds tables from the classes listed in litepal.xml and
        // alters them only when that file's version is raised.
        SQLiteDatabase db = LitePal.getDatabase();
        Set<Class<?>> done = sTables.get(db);
        if (done == null) {
            done = new HashSet<>();
            sTables.put(db, done);
        }
        if (done.add(cls)) {
            String table = table(cls);
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> existing = new HashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            try {
                while (c.moveToNext()) {
                    existing.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US));
                }
            } finally {
                c.close();
            }
            for (Field f : fields(cls)) {
                if (!existing.contains(column(f))) {
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column(f) + "\" " + sqlType(f.getType()));
                }
            }
        }
        return db;
    }

    /** 本类及父类（到 DataSupport 为止）中要存的字段 */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = sFields.get(cls);
        if (list == null) {
            list = new ArrayList<>();
            Set<String> names = new HashSet<>();
            for (Class<?> k = cls; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    Column col = f.getAnnotation(Column.class);
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || col != null && col.ignore() || !TYPES.contains(f.getType())
                            || !names.add(column(f))) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            sFields.put(cls, list);
        }
        return list;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    private static boolean isId(Field f) {
        // Only a field named id counts here; LitePal also takes a field named _id as the id.
        return "id".equals(column(f));
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.US);
    }

    private static String table(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.US);
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
