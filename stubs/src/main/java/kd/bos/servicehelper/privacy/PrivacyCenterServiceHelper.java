// Stand-in for the platform: the privacy centre; no field is registered as encrypted.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }
}
