/*
 * Builds small H2 databases, runs the registered DeclareMainUpgradeService and checks how it fills
 * blank message rows from declarations. Each test goes through upgrade. That helper rebuilds the
 * declaration, message and tax-main tables on the taxc database and adds the given declarations.
 * It then rebuilds the division table on a separate sys database before calling the service.
 * message then reads one message row back as type, template id and register address joined by
 * bars. Both are named in-memory H2 databases with DB_CLOSE_DELAY=-1, so rows written here can be
 * read over later connections.
 */
package kd.taxc.tcvvt.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

class DeclareMainUpgradeServiceTest {

    /**
     * Runs the statements in the given order on the named in-memory database. A failing statement
     * throws, and the statements after it are not run.
     */
    static void sql(String route, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
             Statement st = c.createStatement()) {
            for (String s : sqls) {
                st.execute(s);
            }
        }
    }

    // message FID -> "type|templateid|address"
    static String message(long fid) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1");
             ResultSet rs = c.createStatement().executeQuery("select FNSRTYPE||'|'||FTEMPLATEID||'|'||FREGISTERADDRESS"
                     + " from T_TCVVT_MESSAGE where FID=" + fid)) {
            // Reads only the first row, which is enough because upgrade gives every message a
            // distinct FID.
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Starts each call from freshly created tables, so tests do not see each other's rows.
     * Messages 11 to 14 hold a single space in type, template and address, and message 15 is
     * already filled. Org 1001 maps to division 140105 and org 1002 to 110105.
     */
    static UpgradeResult upgrade(String declarations) throws Exception {
        sql("taxc", "DROP TABLE IF EXISTS T_TCTB_DECLARE_MAIN", "DROP TABLE IF EXISTS T_TCVVT_MESSAGE",
                "DROP TABLE IF EXISTS T_TCTB_TAX_MAIN",
                "CREATE TABLE T_TCTB_DECLARE_MAIN (FID BIGINT, FORGID BIGINT, FBILLNO VARCHAR(50),"
                        + " FNSRTYPE VARCHAR(50), FTEMPLATEID VARCHAR(50), FSKSSQQ DATE, FSKSSQZ DATE)",
                "CREATE TABLE T_TCVVT_MESSAGE (FID BIGINT, FORGID BIGINT, FSTARTDATE DATE, FENDDATE DATE,"
                        + " FNSRTYPE VARCHAR(50), FTEMPLATEID VARCHAR(50), FREGISTERADDRESS VARCHAR(50))",
                "CREATE TABLE T_TCTB_TAX_MAIN (FORGID BIGINT, FREGISTERADDRESS VARCHAR(50))",
                "INSERT INTO T_TCTB_TAX_MAIN VALUES (1001, '140105'), (1002, '110105')",
                "INSERT INTO T_TCVVT_MESSAGE VALUES (11, 1001, '2026-03-01', '2026-03-31', ' ', ' ', ' '),"
                        + " (12, 1001, '2026-02-01', '2026-02-28', ' ', ' ', ' '),"
                        + " (13, 1001, '2026-02-01', '2026-02-28', ' ', ' ', ' '),"
                        + " (14, 1002, '2026-02-01', '2026-02-28', ' ', ' ', ' '),"
                        + " (15, 1002, '2026-02-01', '2026-02-28', 'FR0001', '9', '9')");
        // An empty string would leave the INSERT with nothing after VALUES, which is not valid
        // SQL, so that insert is skipped.
        if (!declarations.isEmpty()) {
            sql("taxc", "INSERT INTO T_TCTB_DECLARE_MAIN VALUES " + declarations);
        }
        // only the root's name holds the province, so the walk up must reach it
        sql("sys", "DROP TABLE IF EXISTS T_BD_ADMINDIVISION",
                "CREATE TABLE T_BD_ADMINDIVISION (FID BIGINT, FPARENTID BIGINT, FLEVEL VARCHAR(10), FFULLNAME VARCHAR(200))",
                "INSERT INTO T_BD_ADMINDIVISION VALUES (140000, 0, '1', '山西省'), (140100, 140000, '2', '太原市'),"
                        + " (140105, 140100, '3', '小店区'), (110000, 0, '1', '北京市'), (110105, 110000, '2', '朝阳区')");
        // Every table the service reads has to exist before this call, which is why both databases
        // are set up first.
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("DeclareMainUpgradeService");
        return service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    @Test
    void fillsTemplatesAndAddresses() throws Exception {
        // The declarations line up with messages by org and period: declaration 1 with message 11,
        // declaration 2 with 12 and 13, declaration 3 with 14 and 15.
        UpgradeResult result = upgrade("(1, 1001, 'B1', 'FR0001', '2001', '2026-03-01', '2026-03-31'),"
                + " (2, 1001, 'B2', 'FR0002', '2002', '2026-02-01', '2026-02-28'),"
                + " (3, 1002, 'B3', 'FR0002', '2003', '2026-02-01', '2026-02-28')");
        // The log reports 3, matching the three declarations inserted, while four blank messages
        // change below.
        assertEquals("升级成功：3", result.getLog());
        // non-FR0002 keeps its own template
        assertEquals("FR0001|2001|140105", message(11));
        // FR0002 in 山西省 with several messages: fixed template
        assertEquals("FR0002|1493333248951347200|140105", message(12));
        // Message 13 shares org 1001 and February with message 12. Its division 140105 climbs
        // through 140100 to the root 140000, whose full name is the province, so it also gets the
        // fixed id and not the declaration's 2002.
        assertEquals("FR0002|1493333248951347200|140105", message(13));
        // FR0002 elsewhere keeps its own; filled messages stay as they are
        assertEquals("FR0002|2003|110105", message(14));
        // Message 15 matches declaration 3 by org and period, yet it keeps its values because it
        // was not blank.
        assertEquals("FR0001|9|9", message(15));
    }

    @Test
    void noDeclarations() throws Exception {
        // The only declaration is of type zdsybs_yd with a blank template, so nothing qualifies.
        UpgradeResult result = upgrade("(1, 1001, 'B1', 'zdsybs_yd', ' ', '2026-03-01', '2026-03-31')");
        assertEquals("升级成功：未查询到对应数据。", result.getLog());
        // Finding no data still counts as success.
        assertEquals(true, result.isSuccess());
        // Message 11 keeps all three single spaces, including the address, so nothing is filled
        // when no declaration applies.
        assertEquals(" | | ", message(11));
    }
}
