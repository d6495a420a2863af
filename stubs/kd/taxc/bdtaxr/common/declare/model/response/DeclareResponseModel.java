// Stand-in for the tax base module's DeclareResponseModel: a declaration's cell values (cell key ->
// value) and its metadata.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.Map;

public class DeclareResponseModel {

    private final Map<String, String> data;

    private final Map<String, Object> metaDataMap;

    public DeclareResponseModel(Map<String, String> data, Map<String, Object> metaDataMap) {
        this.data = data;
        this.metaDataMap = metaDataMap;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Map<String, Object> getMetaDataMap() {
        return metaDataMap;
    }
}
