// Stand-in for the host platform's BusinessDataServiceHelper: loads whole objects, with their
// references and entries, from the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * The selectProperties argument is ignored here; the platform loads only the listed
     * properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).findFirst().orElse(null);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject();
    }
}
