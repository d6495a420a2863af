/*
 * Checks ServiceFactory lookups by registered name and by interface, the error for an unknown
 * name, and replacing the class that a name maps to. The map is set through a static method, so
 * the replacing test puts the original class back afterwards.
 */
package kd.taxc.tcvvt.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.taxdeclare.taxrange.TaxableListQueryService;
import kd.taxc.tcvvt.mservice.upgrade.DeclareBillnoUpgradeService;

class ServiceFactoryTest {

    @Test
    void lookup() {
        // by name and by interface: one shared instance
        Object service = ServiceFactory.getService("TaxableListQueryService");
        assertInstanceOf(TaxableListQueryService.class, service);
        // Looking up by interface returns the very instance the name lookup returned, not a new
        // one.
        assertSame(service, ServiceFactory.getService(TaxableListQueryService.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The message is the requested name followed by a fixed text.
        assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
    }

    @Test
    void setServiceMapReplaces() {
        // The lookup right after this call must already yield the new class.
        ServiceFactory.setServiceMap("DeclareMainUpgradeService", DeclareBillnoUpgradeService.class.getName());
        try {
            assertInstanceOf(DeclareBillnoUpgradeService.class, ServiceFactory.getService("DeclareMainUpgradeService"));
        } finally {
            // Restores the mapping even when the assertion fails, because
            // DeclareMainUpgradeServiceTest looks this name up through the same static map.
            ServiceFactory.setServiceMap("DeclareMainUpgradeService", "kd.taxc.tcvvt.mservice.upgrade.DeclareMainUpgradeService");
        }
    }
}
