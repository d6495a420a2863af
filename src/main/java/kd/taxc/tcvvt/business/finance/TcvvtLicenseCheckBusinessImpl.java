package kd.taxc.tcvvt.business.finance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.LicenseServiceHelper;

public class TcvvtLicenseCheckBusinessImpl {

    /**
     * Asks the platform's licence service whether the org may use the app; refuses with a
     * KDBizException when it may not.
     */
    public static void orgLicenseCheck(String orgId, String app) throws KDBizException {
        if (!LicenseServiceHelper.checkOrgLicense(Long.parseLong(orgId), app)) {
            throw new KDBizException(String.format(ResManager.loadKDString("该组织未获得应用%s的许可，请联系管理员。",
                    "TcvvtLicenseCheckBusinessImpl_0", "taxc-tcvvt-mservice"), app));
        }
    }
}
