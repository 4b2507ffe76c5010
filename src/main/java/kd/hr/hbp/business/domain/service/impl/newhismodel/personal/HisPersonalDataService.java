package kd.hr.hbp.business.domain.service.impl.newhismodel.personal;

import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;

/**
 * Personal data (personalised copies of base data, masterid pointing at another row) of a version
 * save.
 */
public class HisPersonalDataService {

    private static volatile HisPersonalDataService service = null;

    public static HisPersonalDataService getInstance() {
        if (service == null) {
            synchronized (HisPersonalDataService.class) {
                if (service == null) {
                    service = new HisPersonalDataService();
                }
            }
        }
        return service;
    }

    /**
     * Personalised copies keep their own versions, saved through their own calls, so the master's
     * new versions leave them as they are: nothing is recomputed here.
     */
    public void batchCalcPersonalData(HisCalcPersonalDataBo hisCalcPersonalDataBo) {
        // 个性化数据由其自身的保存维护
    }
}
