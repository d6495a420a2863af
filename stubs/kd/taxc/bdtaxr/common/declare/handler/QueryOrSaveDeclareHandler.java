// Stand-in for the tax base module's declaration engine. The real one lays out and computes the
// template's sheets; this one keeps a declaration (tcvat_nsrxx) with its cell values in the entry
// cellentity (cellkey, cellvalue).
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class QueryOrSaveDeclareHandler {

    private static final String ENTITY = "tcvat_nsrxx";

    /** The stored cell values of the declaration, with the request's business map laid over them. */
    public DeclareResponseModel query(DeclareRequestModel model) {
        Map<String, String> data = new LinkedHashMap<>();
        DynamicObject declaration = BusinessDataServiceHelper.loadSingle(model.getId(), ENTITY);
        if (declaration != null) {
            declaration.getDynamicObjectCollection("cellentity")
                    .forEach(cell -> data.put(cell.getString("cellkey"), cell.getString("cellvalue")));
        }
        if (model.getBusinessMap() != null) {
            data.putAll(model.getBusinessMap());
        }
        return new DeclareResponseModel(data, new LinkedHashMap<>());
    }

    /** Stores the declaration of the request with the given cell values. */
    public void save(DeclareRequestModel model, Map<String, String> data, Map<String, String> oldData, Map<String, Object> metaDataMap) {
        DynamicObject declaration = BusinessDataServiceHelper.loadSingle(model.getId(), ENTITY);
        if (declaration == null) {
            declaration = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            declaration.set("id", model.getId());
            declaration.set("billno", model.getBillNo());
        }
        DynamicObject org = new DynamicObject();
        org.set("id", model.getOrgId());
        declaration.set("org", org);
        declaration.set("skssqq", DateUtils.stringToDate(model.getSkssqq()));
        declaration.set("skssqz", DateUtils.stringToDate(model.getSkssqz()));
        declaration.set("type", model.getTemplateType());
        declaration.set("templateid", model.getTemplateId());
        DynamicObjectCollection cells = declaration.getDynamicObjectCollection("cellentity");
        cells.clear();
        data.forEach((key, value) -> {
            DynamicObject cell = cells.addNew();
            cell.set("cellkey", key);
            cell.set("cellvalue", value);
        });
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{declaration}, OperateOption.create());
    }
}
