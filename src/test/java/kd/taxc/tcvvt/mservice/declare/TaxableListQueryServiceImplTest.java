/*
 * Exercises the taxable-list query service against an entity store loaded from JSON. BASE holds
 * two taxpayers, 1001 with monthly and 1002 with quarterly financial reports, one FR0001 template,
 * and a declaration by 1002 for Q1 2026. Each test loads BASE or a variant of it, asks for the
 * cwbbfnd and cwbbnd categories on a given date and compares the rows it gets. By the expected
 * rows, cwbbfnd covers the month or quarter just ended and cwbbnd the prior year. A matching
 * declaration supplies billno, paystatus and declarestatus; without one these are null, wjk and
 * wbz.
 */
package kd.taxc.tcvvt.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.EntityStore;
import kd.taxc.bdtaxr.common.taxdeclare.taxrange.TaxableListQueryService;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

class TaxableListQueryServiceImplTest {

    // 1001 monthly, 1002 quarterly; 1002 already declared Q1 2026
    private static final String BASE = """
            {"tctb_tax_main": [
              {"id": 1, "orgid": 1001, "status": "C", "istaxpayer": true, "taxorg": {"id": 1001}, "taxoffice": {"id": 501},
               "registertime": "2020-01-01", "accountingstandards": 9001,
               "categoryentryentity": [{"taxtype": "cwbb", "declareperiod": "1"}]},
              {"id": 2, "orgid": 1002, "status": "C", "istaxpayer": true, "taxorg": {"id": 1002}, "taxoffice": {"id": 502},
               "registertime": "2020-01-01", "accountingstandards": 9001,
               "categoryentryentity": [{"taxtype": "cwbb", "declareperiod": "2"}]}],
             "bdtaxr_template_main": [{"id": 2001, "type": {"id": 3001, "number": "FR0001"},
               "accountingstandards": 9001, "startdate": "2019-01-01"}],
             "tcvat_nsrxx": [{"id": 4001, "billno": "CWBB001", "org": {"id": 1002}, "skssqq": "2026-01-01",
               "skssqz": "2026-03-31", "templateid": 2001, "paystatus": "yjk", "declarestatus": "ysb"}]}""";

    /**
     * Fetched once by its registered name. Every call below loads the store first, so the tests do
     * not depend on each other's data.
     */
    private static final TaxableListQueryService SERVICE =
            (TaxableListQueryService) ServiceFactory.getService("TaxableListQueryService");

    private static List<Map<String, Object>> query(String json, List<Long> orgs, String date) {
        EntityStore.load(json);
        // The categories are fixed: cwbbfnd gives the month or quarter rows and cwbbnd the
        // prior-year rows.
        return SERVICE.queryDeclareTaxableList(orgs, List.of("cwbbfnd", "cwbbnd"), Date.valueOf(date));
    }

    // org, category and period start of each row
    private static List<String> keys(String json, String date) {
        // Sorting makes the comparison independent of the service's row order. The space-joined
        // key sorts by org first, then by category.
        return query(json, List.of(1001L, 1002L), date).stream()
                .map(r -> r.get("org") + " " + r.get("sbbcategory") + " " + day(r.get("skssqq"))).sorted().toList();
    }

    private static String day(Object date) {
        // Cuts a returned date down to its day, so a time part cannot affect the comparison.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void listsMonthQuarterAndYearRowsWithDeclaration() {
        // On 2026-04-15, monthly 1001 gets March, quarterly 1002 gets Q1, and both get 2025. Only
        // the Q1 row of 1002 finds declaration 4001 and takes CWBB001, yjk and ysb. Template id
        // 2001 and its type id 3001 come from the template, and taxauthority 501 or 502 comes from
        // each org's taxoffice.
        List<String> rows = query(BASE, List.of(1001L, 1002L), "2026-04-15").stream()
                .map(r -> r.get("org") + " " + r.get("sbbcategory") + " " + day(r.get("skssqq")) + " "
                        + day(r.get("skssqz")) + " " + r.get("templateid") + " " + r.get("templatetype") + " "
                        + r.get("taxauthority") + " " + r.get("sbbno") + " " + r.get("paystatus") + " "
                        + r.get("declarestatus")).sorted().toList();
        assertEquals(List.of(
                "1001 cwbbfnd 2026-03-01 2026-03-31 2001 3001 501 null wjk wbz",
                "1001 cwbbnd 2025-01-01 2025-12-31 2001 3001 501 null wjk wbz",
                "1002 cwbbfnd 2026-01-01 2026-03-31 2001 3001 502 CWBB001 yjk ysb",
                "1002 cwbbnd 2025-01-01 2025-12-31 2001 3001 502 null wjk wbz"), rows);
    }

    @Test
    void periodRules() {
        // Asking for no orgs gives an empty list, not an error. On May 10, 1001 gets April and
        // 1002 gets no quarter row. On July 10, 1001 gets June and 1002 gets Q2 from April 1, and
        // no 2025 rows remain.
        assertEquals(List.of(), query(BASE, List.of(), "2026-04-15"));
        // May: no quarter row, yearly rows still made
        assertEquals(List.of("1001 cwbbfnd 2026-04-01", "1001 cwbbnd 2025-01-01", "1002 cwbbnd 2025-01-01"),
                keys(BASE, "2026-05-10"));
        // July is past May: no yearly row
        assertEquals(List.of("1001 cwbbfnd 2026-06-01", "1002 cwbbfnd 2026-04-01"), keys(BASE, "2026-07-10"));
    }

    @Test
    void registrationAndTemplateRules() {
        // registered on the last day of March: the March row stays, the 2025 row goes
        String late = BASE.replaceFirst("2020-01-01", "2026-03-31");
        // replaceFirst changes the first 2020-01-01 in BASE, which is the registertime of 1001.
        // The March row ends on the new registration day and stays, while the 2025 row of 1001
        // ends before that day and is dropped. 1002 keeps both of its rows.
        assertEquals(List.of("1001 cwbbfnd 2026-03-01", "1002 cwbbfnd 2026-01-01", "1002 cwbbnd 2025-01-01"),
                keys(late, "2026-04-15"));
        // an FR0003 template gives no yearly rows
        assertEquals(List.of("1001 cwbbfnd 2026-03-01", "1002 cwbbfnd 2026-01-01"),
                keys(BASE.replace("FR0001", "FR0003"), "2026-04-15"));
        // a period code neither monthly nor quarterly gives no monthly row, even after a yearly one
        EntityStore.load(BASE.replace("FR0001", "FR0003").replace("\"declareperiod\": \"1\"", "\"declareperiod\": \"3\""));
        // Only org 1001 is asked here, with the two categories in the reverse order; the result is
        // still empty.
        assertEquals(List.of(), SERVICE.queryDeclareTaxableList(List.of(1001L), List.of("cwbbnd", "cwbbfnd"),
                Date.valueOf("2026-04-15")));
    }

    @Test
    void taxpayerRules() {
        // 1001 not a taxpayer, 1002 not audited
        String json = BASE.replace("1001, \"status\": \"C\", \"istaxpayer\": true", "1001, \"status\": \"C\", \"istaxpayer\": false")
                .replace("1002, \"status\": \"C\"", "1002, \"status\": \"B\"");
        // Either failure on its own removes that org, so with both nothing is listed. The second
        // case changes the taxtype of 1001 to qysds, which leaves it no cwbb category and keeps
        // only the two rows of 1002.
        assertEquals(List.of(), keys(json, "2026-04-15"));
        // 1001 has financial reports closed
        assertEquals(List.of("1002 cwbbfnd 2026-01-01", "1002 cwbbnd 2025-01-01"),
                keys(BASE.replace("\"cwbb\", \"declareperiod\": \"1\"", "\"qysds\", \"declareperiod\": \"1\""), "2026-04-15"));
    }
}
