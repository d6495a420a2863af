/*
 * Runs the registered DeclareBillnoUpgradeService twice against one small H2 table and checks the
 * bill numbers it leaves. The table is built through DeclareMainUpgradeServiceTest.sql on the
 * in-memory database named taxc, and billnos reads it back over a new connection.
 * DB_CLOSE_DELAY=-1 keeps that database alive between connections.
 */
package kd.taxc.tcvvt.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

class DeclareBillnoUpgradeServiceTest {

    /**
     * Joins every FBILLNO in FID order, each followed by one space, so the result ends in a space
     * and the pattern checked below must end in one too.
     */
    static String billnos() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1");
             ResultSet rs = c.createStatement().executeQuery("select FBILLNO from T_TCTB_DECLARE_MAIN order by FID")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    void renumbersOnce() throws Exception {
        DeclareMainUpgradeServiceTest.sql("taxc", "DROP TABLE IF EXISTS T_TCTB_DECLARE_MAIN",
                "CREATE TABLE T_TCTB_DECLARE_MAIN (FID BIGINT, FORGID BIGINT, FBILLNO VARCHAR(50),"
                        + " FNSRTYPE VARCHAR(50), FTEMPLATEID VARCHAR(50), FSKSSQQ DATE, FSKSSQZ DATE)",
                "INSERT INTO T_TCTB_DECLARE_MAIN VALUES (1, 1001, 'ZD1', 'zdsybs_yd', ' ', '2026-01-01', '2026-01-31'),"
                        + " (2, 1001, 'ZD2', 'zdsybs_jd', ' ', '2026-01-01', '2026-03-31'),"
                        + " (3, 1002, 'QH1', 'qhjtydbs', ' ', '2026-02-01', '2026-02-28'),"
                        + " (4, 1001, 'CW1', 'FR0001', '1', '2026-02-01', '2026-02-28')");
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("DeclareBillnoUpgradeService");
        // Three of the four rows are renumbered, and the count follows the colon in the log.
        assertEquals("升级成功：3", service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql").getLog());
        // Row 2 runs from 2026-01-01 to 2026-03-31 and must get 202603, which shows the period
        // end, not the start, supplies the yyyyMM part.
        String first = billnos();
        // prefix + yyyyMM of the period end + running number; other types untouched
        assertTrue(first.matches("LBTA202601\\d{5} LBTA202603\\d{5} NTEG202602\\d{5} CW1 "), first);
        // a second run has nothing left to renumber
        assertEquals("升级成功：0", service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql").getLog());
        // Numbers from the first run stay exactly as they were.
        assertEquals(first, billnos());
    }
}
