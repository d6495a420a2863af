// Stand-in for the host platform's licence service. No licence server can be had here, so it
// refuses every org and app: nothing gets past a licence check.
package kd.bos.license;

public class LicenseServiceHelper {

    public static boolean checkOrgLicense(Long orgId, String appId) {
        return false;
    }
}
