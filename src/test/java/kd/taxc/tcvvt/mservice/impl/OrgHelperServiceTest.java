package kd.taxc.tcvvt.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.EntityStore;

class OrgHelperServiceTest {

    // a group for taxtype "qysds" holding org 1001 with declaration "D1"
    static boolean check(String status, String invalid) {
        // The default row holds org 1001 with declaration D1, which the check asks for.
        return check(status, invalid, "{\"orgid\": 1001, \"declaration\": \"D1\"}");
    }

    static boolean check(String status, String invalid, String orgrow) {
        // A null invaliddate leaves the key out, so the group has no end.
        EntityStore.load("{\"tctb_org_group_latest\": [{\"id\": 1, \"status\": \"" + status + "\", \"taxtype\": \"qysds\","
                + " \"effectdate\": \"2026-01-01\"" + (invalid == null ? "" : ", \"invaliddate\": \"" + invalid + "\"")
                + ", \"orgrow\": [" + orgrow + "]}]}");
        return new OrgHelperService().checkOrgDeclaration(1001L, Date.valueOf("2026-02-01"),
                Date.valueOf("2026-03-31"), "D1", "qysds");
    }

    @Test
    void checkOrgDeclaration() {
        // An audited group whose invalid date is after the period end passes.
        assertTrue(check("2", "2026-12-31"));
        assertTrue(check("2", null));
        // invalid before the period end, or not audited
        assertFalse(check("2", "2026-03-30"));
        assertFalse(check("1", "2026-12-31"));
        // the org and the declaration must stand in the same row
        assertFalse(check("2", null, "{\"orgid\": 1001, \"declaration\": \"D2\"}, {\"orgid\": 1002, \"declaration\": \"D1\"}"));
    }
}
