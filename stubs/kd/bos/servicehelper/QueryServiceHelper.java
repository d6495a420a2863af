// Stand-in for the host platform's QueryServiceHelper: queries over the in-memory entity store. A
// row holds the selected fields under their own names; a field holding a reference gives its id.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> found = EntityStore.find(entityName, filters);
        if (orderBy != null) {
            // The order here is a single property, sorted ascending. A clause such as "billno
            // desc", or a list of fields, which the platform's query accepts, is looked up here as
            // one property name.
            found = found.sorted(Comparator.comparing(obj -> (Comparable) obj.get(orderBy.trim())));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        found.forEach(obj -> {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = obj.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
        });
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.find(entityName, filters).findAny().isPresent();
    }
}
