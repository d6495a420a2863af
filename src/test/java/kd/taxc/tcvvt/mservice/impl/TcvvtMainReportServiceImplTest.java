/*
 * Drives the DeclareService generate call with JSON requests, reads its JSON answers, and checks
 * how it takes and frees the distributed lock for an org and period. The lock key joins
 * financelock, the org id, the start date and the end date. To make generate find the key taken, a
 * test takes the lock on a second thread and later releases it on that same thread. Keeping take
 * and release on one thread matters because the lock is reentrant.
 */
package kd.taxc.tcvvt.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.time.YearMonth;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.servicehelper.EntityStore;
import kd.taxc.tcvvt.mservice.api.TcvvtMainReportService;
import kd.taxc.tcvvt.servicehelper.ServiceFactory;

class TcvvtMainReportServiceImplTest {

    private static final String REQUEST = """
            {"orgId": "1001", "category": "FR0001", "startDate": "2025-01-01", "endDate": "2025-03-31"}""";
    // key initData builds for the org and period
    private static final String KEY = "financelock-1001-2025-01-01-2025-03-31";
    /**
     * A single daemon thread, so it never keeps the JVM alive. Because there is only one thread,
     * every unlock submitted here runs on the thread that took the lock.
     */
    private static final ExecutorService OTHER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    private static JsonNode generate() throws Exception {
        // With an empty store the org has no licence, no tax main and no declaration.
        return generate("{}", REQUEST);
    }

    private static JsonNode generate(String json, String request) throws Exception {
        EntityStore.load(json);
        TcvvtMainReportService service = (TcvvtMainReportService) ServiceFactory.getService("DeclareService");
        // generate takes and returns JSON text, which is parsed here into a tree.
        return new ObjectMapper().readTree(service.generate(request));
    }

    private static boolean onOtherThread(Callable<Boolean> job) throws Exception {
        return OTHER.submit(job).get();
    }

    @Test
    void licenceRefusalIsAnsweredWithThePeriodAndTheLockIsReleased() throws Exception {
        // Nothing is loaded, so the licence check refuses. The answer still echoes the requested
        // period, with a midnight time added.
        JsonNode answer = generate();
        assertFalse(answer.get("success").asBoolean());
        assertEquals("该组织未获得应用tcvvt的许可，请联系管理员。", answer.get("message").asText());
        assertEquals("2025-01-01 00:00:00.000", answer.get("data").get("skssqq").asText());
        assertEquals("2025-03-31 00:00:00.000", answer.get("data").get("skssqz").asText());
        // another thread can take the lock afterwards
        DLock lock = DLock.createReentrant(KEY, "test");
        assertTrue(onOtherThread(() -> lock.tryLock(0)));
        onOtherThread(() -> { lock.unlock(); return true; });
    }

    // the answer to a generate call while another thread holds the lock of the key
    private static JsonNode generateWhileHeld(String key, String json, String request) throws Exception {
        DLock lock = DLock.createReentrant(key, "test");
        // Taken before generate runs and released in finally, so a failed assertion does not leave
        // the key locked for later tests.
        assertTrue(onOtherThread(() -> lock.tryLock(0)));
        try {
            return generate(json, request);
        } finally {
            onOtherThread(() -> { lock.unlock(); return true; });
        }
    }

    @Test
    void lockHeldElsewhereAnswersAlreadyRunning() throws Exception {
        // With an empty store the licence check would fail, yet the busy message comes back
        // instead, so the lock is tried before that check.
        JsonNode answer = generateWhileHeld(KEY, "{}", REQUEST);
        assertFalse(answer.get("success").asBoolean());
        assertEquals("已有任务在执行生成此申报表", answer.get("message").asText());
        // a monthly org without dates takes last month, under the key of a call that names it
        YearMonth month = YearMonth.now().minusMonths(1);
        // Without dates, a monthly org's key uses the first and last day of last month: in March
        // 2026 this gives financelock-1001-2026-02-01-2026-02-28. YearMonth prints ISO dates in
        // exactly that form.
        answer = generateWhileHeld("financelock-1001-" + month.atDay(1) + "-" + month.atEndOfMonth(), """
                {"tctb_tax_main": [{"id": 1, "orgid": 1001, "taxorg": {"id": 1001},
                  "categoryentryentity": [{"taxtype": "cwbb", "declareperiod": "1"}]}]}""",
                "{\"orgId\": \"1001\", \"category\": \"FR0001\"}");
        assertEquals("已有任务在执行生成此申报表", answer.get("message").asText());
    }

    @Test
    void periodThatCannotBeSetIsAnsweredAsMissing() throws Exception {
        // no dates and no monthly or quarterly period, or only one date
        assertEquals("所属期起不存在", generate("{}", "{\"orgId\": \"1001\"}").get("message").asText());
        // With no dates and no monthly or quarterly tax main, the start is reported missing. With
        // only a start date given, the end is reported missing.
        assertEquals("所属期止不存在", generate("{}", "{\"orgId\": \"1001\", \"startDate\": \"2025-01-01\"}")
                .get("message").asText());
    }
}
