/*
 * Maps an SDK level to a foreground-service type: special use from API 34, manifest-declared from
 * API 29, and NONE (0) below that.
 */
package valdalor.rds;

import android.content.pm.ServiceInfo;
import android.os.Build;

final class ForegroundType {

    static final int NONE = 0;

    private ForegroundType() {
    }

    public static int forSdk(int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST;
        }
        return NONE;
    }
}
