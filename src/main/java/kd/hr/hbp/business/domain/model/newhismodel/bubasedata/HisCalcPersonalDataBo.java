/*
 * Carries the input of one personal-data calculation. The constructor fixes the service helper,
 * entity number, personal-data type and the boid-grouped new versions. After that, only the
 * transaction can be changed. The map is stored as passed, without a copy, so the caller and every
 * reader share the same lists.
 */
package kd.hr.hbp.business.domain.model.newhismodel.bubasedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Input of the personal-data calculation: the entity, the kind of personal data and the new
 * versions grouped by boid, with the transaction they belong to.
 */
public class HisCalcPersonalDataBo {

    private final HRBaseServiceHelper serviceHelper;

    private final String entityNumber;

    private final String personalDataType;

    private final Map<Long, List<DynamicObject>> mapBoIdGroupData;

    /**
     * The only mutable field. It stays null until setHisTransBo is called, so readers must allow
     * for a missing transaction.
     */
    private HisTransBo hisTransBo;

    public HisCalcPersonalDataBo(HRBaseServiceHelper serviceHelper, String entityNumber, String personalDataType,
                                 Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        this.serviceHelper = serviceHelper;
        this.entityNumber = entityNumber;
        this.personalDataType = personalDataType;
        this.mapBoIdGroupData = mapBoIdGroupData;
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPersonalDataType() {
        return personalDataType;
    }

    public Map<Long, List<DynamicObject>> getMapBoIdGroupData() {
        return mapBoIdGroupData;
    }

    public HisTransBo getHisTransBo() {
        return hisTransBo;
    }

    public void setHisTransBo(HisTransBo hisTransBo) {
        this.hisTransBo = hisTransBo;
    }
}
