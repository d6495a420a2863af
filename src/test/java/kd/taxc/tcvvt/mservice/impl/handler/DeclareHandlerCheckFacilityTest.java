/*
 * Tests DeclareHandlerCheckFacility.checkOrgAndDate, which returns null when an org may file for a
 * period and otherwise a result whose message names the rule that failed. BASE is a passing
 * monthly setup. Each case loads it with one text replacement that breaks a single setting, or
 * splices in a declaration built from NSRXX, and then compares the message or null.
 */
package kd.taxc.tcvvt.mservice.impl.handler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.mservice.pojo.DataResultVo;

class DeclareHandlerCheckFacilityTest {

    // a monthly taxpayer with financial reports open and an open-ended FR0001 template
    private static final String BASE = """
            {"tctb_tax_main": [{"id": 1, "orgid": 1001, "status": "C", "istaxpayer": true,
              "accountingstandards": 7, "newrule": "1", "registertime": "2020-01-01",
              "categoryentryentity": [{"taxtype": "cwbb", "declareperiod": "1"}]}],
             "bdtaxr_template_main": [{"id": 11, "number": "T1", "type": {"id": 21, "number": "FR0001"},
              "accountingstandards": 7, "startdate": "2020-01-01"}]}""";
    /**
     * A tcvat_nsrxx fragment with slots for taxlimit and the period, filled by String.formatted.
     * It ends with a comma so it can be spliced in right after BASE's opening brace.
     */
    private static final String NSRXX = """
            "tcvat_nsrxx": [{"id": 5, "org": {"id": 1001}, "type": "FR0001", "taxlimit": "%s",
              "skssqq": "%s", "skssqz": "%s"}],""";

    private static Date d(String text) {
        // Null passes through, so the missing-date cases can hand null to the facility.
        return text == null ? null : DateUtils.stringToDate(text);
    }

    // loads BASE with one replacement, checks with the template looked up by the facility
    private static String check(String from, String to, String org, String type, String start, String end) {
        // replace("", "") leaves BASE as it is. String.replace changes every match, so each from
        // string must occur only where a change is meant.
        EntityStore.load(BASE.replace(from, to));
        return message(DeclareHandlerCheckFacility.checkOrgAndDate(null, org, type, d(start), d(end)));
    }

    private static String check(String type, String start, String end) {
        return check("", "", "1001", type, start, end);
    }

    private static String message(DataResultVo result) {
        return result == null ? null : result.getMessage();
    }

    @Test
    void missingOrgOrDates() {
        // An empty org id string, with otherwise valid monthly dates.
        assertEquals("税务组织不存在", check("", "", "", "aysb", "2025-01-01", "2025-01-31"));
        assertEquals("所属期起不存在", check("aysb", null, "2025-01-31"));
        assertEquals("所属期止不存在", check("aysb", "2025-01-01", null));
    }

    @Test
    void taxMainSettings() {
        // "true" occurs only once in BASE, at istaxpayer, so only that flag is flipped.
        assertEquals("该组织非可用纳税主体，请检查纳税人信息的正确性。",
                check("true", "false", "1001", "aysb", "2025-01-01", "2025-01-31"));
        String rule = "请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报。";
        for (String newrule : new String[] {"\"\"", "\"empty\""}) {
            // With that accountingstandards id, both an empty newrule and the text "empty" are
            // refused. 7 with newrule "1" is the passing case.
            assertEquals(rule, check("\"accountingstandards\": 7, \"newrule\": \"1\"",
                    "\"accountingstandards\": 1072508277482326016, \"newrule\": " + newrule,
                    "1001", "aysb", "2025-01-01", "2025-01-31"));
        }
        // Renaming the taxtype leaves the org without a financial-report category.
        assertEquals("组织财务报表报送未启用，请到纳税主体信息维护。",
                check("cwbb", "qysds", "1001", "aysb", "2025-01-01", "2025-01-31"));
        // 2019 lies before the template's 2020 start, so no template covers that period.
        assertEquals("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。",
                check("aysb", "2019-01-01", "2019-01-31"));
        // The match includes the closing quote and comma, which only registertime has, so the
        // template start stays in 2020. A January 2025 period then lies before registration.
        assertEquals("所属税期不得早于企业登记时间。",
                check("2020-01-01\",", "2025-02-01\",", "1001", "aysb", "2025-01-01", "2025-01-31"));
    }

    @Test
    void periodRules() {
        // The start date is after the end date.
        assertEquals("税款所属期填写错误。", check("aysb", "2025-02-01", "2025-01-31"));
        // A period in 2099 lies after the current date.
        assertEquals("所属税期不得晚于当前时间", check("aysb", "2099-01-01", "2099-01-31"));
        // template valid from 2020 on, period before it
        EntityStore.load(BASE);
        // The template is found for 2025 and then used against 2019, which is before its start.
        DynamicObject template = TcvvtTemplateUtils.getTemplateType("1001", d("2025-01-01"), d("2025-01-31"));
        String outside = "所属税期不在模板有效期范围内。";
        assertEquals(outside, message(DeclareHandlerCheckFacility.checkOrgAndDate(template, "1001", "aysb",
                d("2019-01-01"), d("2019-01-31"))));
        // template ending 2024, period after it
        EntityStore.load(BASE.replace("\"startdate\"", "\"enddate\": \"2024-12-31\", \"startdate\""));
        // The inserted enddate ends the template on 2024-12-31. It is found for January 2024, but
        // a 2025 period lies past its end.
        template = TcvvtTemplateUtils.getTemplateType("1001", d("2024-01-01"), d("2024-01-31"));
        assertEquals(outside, message(DeclareHandlerCheckFacility.checkOrgAndDate(template, "1001", "aysb",
                d("2025-01-01"), d("2025-01-31"))));
    }

    @Test
    void monthSeasonOverlap() {
        String overlap = "按月或季申报时，所属税期不能存在交集，请修改";
        String season = NSRXX.formatted("season", "2025-01-01", "2025-03-31");
        // The Q1 season declaration is placed first in the store's JSON. A February monthly filing
        // overlaps it.
        assertEquals(overlap, check("{", "{" + season, "1001", "aysb", "2025-02-01", "2025-02-28"));
        // a quarterly filing only clashes with month declarations
        assertNull(check("{", "{" + season, "1001", "ajsb", "2025-01-01", "2025-03-31"));
        // A February month declaration clashes with a quarterly Q1 filing, where the season
        // declaration above did not.
        String month = NSRXX.formatted("month", "2025-02-01", "2025-02-28");
        assertEquals(overlap, check("{", "{" + month, "1001", "ajsb", "2025-01-01", "2025-03-31"));
    }

    @Test
    void yearlyFilingAndPass() {
        // FR0003 replaces FR0001 as the template type, and a yearly filing on it is refused.
        assertEquals("暂不支持小企业会计制度按年申报方式",
                check("FR0001", "FR0003", "1001", "ansb", "2025-01-01", "2025-12-31"));
        // A 2025 yearly filing on FR0001 and a January monthly filing both pass with null.
        assertNull(check("ansb", "2025-01-01", "2025-12-31"));
        assertNull(check("aysb", "2025-01-01", "2025-01-31"));
    }
}
