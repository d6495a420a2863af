/*
 * Checks two parts of MainReportDeclareHandler against an in-memory entity store seeded from JSON.
 * One test fills a DeclareRequestModel for an existing declaration, runs createNsrxxCalcAndSave
 * and reads the record back. The other checks the static mapping from a tax period word to a
 * report type.
 */
package kd.taxc.tcvvt.mservice.impl.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class MainReportDeclareHandlerTest {

    // an existing declaration holding two cells
    private static final String BASE = """
            {"tcvat_nsrxx": [{"id": 5, "billno": "B5", "org": {"id": 1001},
              "cellentity": [{"cellkey": "A1", "cellvalue": "1"}, {"cellkey": "P1", "cellvalue": "0"}]}]}""";

    @Test
    void createNsrxxCalcAndSaveStoresBusinessValues() {
        // Seeds declaration 5 of org 1001 with cells A1 and P1, so the handler finds a record that
        // already holds cells.
        EntityStore.load(BASE);
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(5L);
        model.setOrgId(1001L);
        model.setTemplateId(11L);
        model.setTemplateType("FR0001");
        model.setSkssqq("2025-01-01 00:00:00.000");
        model.setSkssqz("2025-03-31 00:00:00.000");
        // P1 is 0 in BASE and must become 12.50, while A1, absent from this map, must keep 1.
        model.setBusinessMap(Map.of("P1", "12.50"));
        new MainReportDeclareHandler().createNsrxxCalcAndSave(model);

        // Still one record, so the call saved into declaration 5 rather than adding a second.
        assertEquals(1, QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[0]).size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(5L, "tcvat_nsrxx");
        // The model gives the period end as text with a time part; the stored value must equal the
        // date parsed from 2025-03-31.
        assertEquals(DateUtils.stringToDate("2025-03-31"), stored.getDate("skssqz"));
        assertEquals("FR0001", stored.getString("type"));
        Map<String, String> cells = new HashMap<>();
        stored.getDynamicObjectCollection("cellentity")
                .forEach(c -> cells.put(c.getString("cellkey"), c.getString("cellvalue")));
        // business value laid over the stored cells
        assertEquals(Map.of("A1", "1", "P1", "12.50"), cells);
    }

    @Test
    void getReportTypeMapsTaxLimit() {
        assertEquals("aysb", MainReportDeclareHandler.getReportType("month"));
        assertEquals("ajsb", MainReportDeclareHandler.getReportType("season"));
        assertEquals("ansb", MainReportDeclareHandler.getReportType("year"));
        // Any word other than month, season and year gives null, not an exception.
        assertNull(MainReportDeclareHandler.getReportType("week"));
    }
}
