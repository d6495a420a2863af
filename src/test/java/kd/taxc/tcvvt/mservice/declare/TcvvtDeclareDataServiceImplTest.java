/*
 * Tests the declare-data service on declaration 4001: the status of each check report of its
 * template, and its attachments read as bytes under a file root. BASE links the declaration
 * through templateid 2001 to the template number CWBB-QY-2019, which is the type of check reports
 * 6001 and 6002. It also links the declaration through org, period, type and template to business
 * record 5001, whose single entry selects 6002.
 */
package kd.taxc.tcvvt.mservice.declare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.servicehelper.EntityStore;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

class TcvvtDeclareDataServiceImplTest {

    // declaration 4001 with two attachments; its business record selects check report 6002
    private static final String BASE = """
            {"bdtaxr_template_main": [{"id": 2001, "number": "CWBB-QY-2019"}],
             "tcvat_nsrxx": [{"id": 4001, "org": {"id": 1002}, "skssqq": "2026-01-01", "skssqz": "2026-03-31",
               "type": "FR0001", "templateid": 2001,
               "attachment": [{"fbasedataid": {"id": 7001, "name": "zcfzb.txt", "url": "/tcvvt/zcfzb.txt"}},
                              {"fbasedataid": {"id": 7002, "name": "lrb.txt", "url": "/tcvvt/lrb.txt"}}]}],
             "tcvvt_message": [{"id": 5001, "orgid": 1002, "startdate": "2026-01-01", "enddate": "2026-03-31",
               "type": "FR0001", "templateid": "2001", "entryentity": [{"selectid": 6002}]}],
             "tcvvt_check_report": [{"id": 6001, "type": "CWBB-QY-2019", "mainname": "资产负债表"},
                                    {"id": 6002, "type": "CWBB-QY-2019", "mainname": "利润表"}]}""";

    private static final TcvvtDeclareDataServiceImpl SERVICE =
            (TcvvtDeclareDataServiceImpl) ServiceFactory.getService("TcvvtDeclareDataMservice");

    @Test
    void checkReportStatus() {
        EntityStore.load(BASE);
        // The data keys are zcfzb and lrb, while the check reports hold only ids and mainname
        // values, so the service has to map each report to a short key. Only 6002, the selected
        // report, reads true.
        assertEquals(Map.of("success", true, "data", Map.of("zcfzb", false, "lrb", true)),
                SERVICE.getDeclareCheckReportStatusBySbbid(4001L));
        // nothing selected: every report false
        EntityStore.load(BASE.replace("{\"selectid\": 6002}", ""));
        // Removing the entry row leaves an empty entry list, and every report then reads false
        // instead of raising an error.
        assertEquals(Map.of("success", true, "data", Map.of("zcfzb", false, "lrb", false)),
                SERVICE.getDeclareCheckReportStatusBySbbid(4001L));
    }

    @Test
    @SuppressWarnings("static-access")
    void attachmentsWithTheirBytes(@TempDir Path root) throws Exception {
        // The files are laid out under the root at the paths named in the attachment urls.
        Files.createDirectories(root.resolve("tcvvt"));
        byte[] zcfzb = {1, 2, 3};
        byte[] lrb = "lrb".getBytes();
        Files.write(root.resolve("tcvvt/zcfzb.txt"), zcfzb);
        Files.write(root.resolve("tcvvt/lrb.txt"), lrb);
        EntityStore.load(BASE);
        String old = System.getProperty("fileservice.root");
        // Points the service at the temporary directory through fileservice.root. The earlier
        // value is saved first and restored in finally, so other tests see it unchanged.
        System.setProperty("fileservice.root", root.toString());
        try {
            // Keys are the attachment names and values their raw bytes. The binary content {1, 2,
            // 3} shows the bytes pass through unchanged.
            Map<String, Object> files = SERVICE.getAttachmentsBySbbid(4001L);
            assertEquals(2, files.size());
            assertArrayEquals(zcfzb, (byte[]) files.get("zcfzb.txt"));
            assertArrayEquals(lrb, (byte[]) files.get("lrb.txt"));
        } finally {
            // The property is cleared when none was set before, because System.setProperty throws
            // on a null value.
            if (old == null) {
                System.clearProperty("fileservice.root");
            } else {
                System.setProperty("fileservice.root", old);
            }
        }
    }
}
