package kd.hr.hbp.business.domain.service.impl.newhismodel;

/**
 * The standard entry point of history version changes: the whole behaviour of
 * {@link AbstractHisVersionChangeService}.
 */
public class HisVersionChangeService extends AbstractHisVersionChangeService {

    private static volatile HisVersionChangeService hisVersionChangeService = null;

    public static HisVersionChangeService getInstance() {
        if (hisVersionChangeService == null) {
            synchronized (HisVersionChangeService.class) {
                if (hisVersionChangeService == null) {
                    hisVersionChangeService = new HisVersionChangeService();
                }
            }
        }
        return hisVersionChangeService;
    }
}
