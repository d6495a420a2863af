/*
 * Checks that TcvvtEngineUtils.execute gathers fetch rows across several engine models, using an
 * in-memory entity store of bdtaxr_fetch_amount rows. Rows whose org or period matches no model
 * must be left out, and the result keeps the order of the models.
 */
package kd.taxc.tcvvt.common.util.datasource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.EntityStore;
import kd.taxc.tcvvt.common.util.engine.EngineModel;

class TcvvtEngineUtilsTest {

    // P1/P3 match the models; P2 is another period, P4 another end date
    private static final String BASE = """
            {"bdtaxr_fetch_amount": [
              {"orgid": 1001, "skssqq": "2025-01-01", "skssqz": "2025-03-31", "formulakey": "P1", "fetchamount": "10.50"},
              {"orgid": 1001, "skssqq": "2025-04-01", "skssqz": "2025-06-30", "formulakey": "P2", "fetchamount": "20"},
              {"orgid": 1002, "skssqq": "2025-01-01", "skssqz": "2025-03-31", "formulakey": "P3", "fetchamount": "30"},
              {"orgid": 1002, "skssqq": "2025-01-01", "skssqz": "2025-01-31", "formulakey": "P4", "fetchamount": "40"}]}""";

    @Test
    void executeReturnsRowsOfEachModelsOrgAndPeriod() {
        EntityStore.load(BASE);
        // The dates are given as text with a time part because EngineModel takes strings. The
        // model for 1002 ends on March 31, so P4, which starts on the same day but ends January
        // 31, is not fetched.
        List<EngineModel> models = List.of(
                new EngineModel("1001", "2025-01-01 00:00:00.000", "2025-03-31 00:00:00.000"),
                new EngineModel("1002", "2025-01-01 00:00:00.000", "2025-03-31 00:00:00.000"));
        List<String> rows = TcvvtEngineUtils.execute(RequestContext.getOrCreate(), models).stream()
                .map(r -> r.getString("formulakey") + "=" + r.getString("fetchamount"))
                .collect(Collectors.toList());
        // Rows of 1001 come before those of 1002, following the model order. P2 drops out because
        // its period starts in April.
        assertEquals(List.of("P1=10.50", "P3=30"), rows);
    }
}
