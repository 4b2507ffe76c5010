package kd.hr.hbp.business.domain.service.impl.newhismodel;

/**
 * The standard save of history versions: the whole behaviour of {@link AbstractHisSaveVersion}.
 */
public class HisSaveVersion extends AbstractHisSaveVersion {

    private static volatile HisSaveVersion hisSaveVersion = null;

    public static HisSaveVersion getInstance() {
        if (hisSaveVersion == null) {
            synchronized (HisSaveVersion.class) {
                if (hisSaveVersion == null) {
                    hisSaveVersion = new HisSaveVersion();
                }
            }
        }
        return hisSaveVersion;
    }
}
