// Stand-in for the host platform's OperationServiceHelper: the "save" operation stores the objects
// in the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class OperationServiceHelper {

    /**
     * This stub runs only save and returns nothing; the platform runs other operations and returns
     * an OperationResult.
     */
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        for (DynamicObject obj : objects) {
            EntityStore.save(entityName, obj);
        }
    }
}
