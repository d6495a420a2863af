// Stand-in for the tax base module's SpreadUtils: reads a template's content JSON.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.LinkedHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;

public class SpreadUtils {

    /** The template content as an ordered map sheet name -> cells. */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        return SerializationUtils.fromJsonString(json, LinkedHashMap.class);
    }
}
