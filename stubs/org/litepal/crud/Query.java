// Stand-in for LitePal's chained query object (not served by any registry here): a small working
// replacement returned by DataSupport.where(...) and DataSupport.order(...).
package org.litepal.crud;

import java.util.List;

public class Query {

    private final String[] conditions;
    private final String order;

    Query(String[] conditions, String order) {
        this.conditions = conditions;
        this.order = order;
    }

    public <T> List<T> find(Class<T> cls) {
        return DataSupport.query(cls, conditions, order, null);
    }

    public <T> T findFirst(Class<T> cls) {
        List<T> list = DataSupport.query(cls, conditions, order != null ? order : "id asc", "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
