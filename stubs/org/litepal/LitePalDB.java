// Stand-in for LitePal's LitePalDB (not served by any registry here): a small working replacement
// naming one SQLite database file (<name>.db in the app's database folder).
package org.litepal;

public class LitePalDB {

    final String name;

    private LitePalDB(String name) {
        this.name = name;
    }

    public static LitePalDB fromDefault(String name) {
        return new LitePalDB(name);
    }
}
