// Stand-in for LitePal's LitePal entry point (not served by any registry here): a small working
// replacement that keeps one open SQLite database per name and switches between them.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LitePal {

    private static Context sContext;
    // use() 之前用的默认库
    private static String sDbName = "litepal_default";
    private static final Map<String, SQLiteDatabase> sDatabases = new HashMap<>();

    public static void initialize(Context context) {
        synchronized (LitePal.class) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // 应用启动时从默认库开始
            for (SQLiteDatabase db : sDatabases.values()) {
                db.close();
            }
            sDatabases.clear();
            sDbName = "litepal_default";
        }
    }

    /** 切换之后所有读写使用的数据库 */
    public static void use(LitePalDB db) {
        synchronized (LitePal.class) {
            sDbName = db.name;
        }
    }

    /** 当前数据库（按需打开，一直保持打开）；DataSupport 在 LitePal.class 锁内调用 */
    public static SQLiteDatabase getDatabase() {
        synchronized (LitePal.class) {
            SQLiteDatabase db = sDatabases.get(sDbName);
            if (db == null || !db.isOpen()) {
                if (sContext == null) {
                    throw new IllegalStateException("LitePal.initialize(Context) was not called");
                }
                File file = sContext.getDatabasePath(sDbName + ".db");
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                sDatabases.put(sDbName, db);
            }
            return db;
        }
    }
}
