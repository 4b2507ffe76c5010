/*
 * Declares the date operations that version saves rely on. These are a data status derived from a
 * start and end date, and a check of draft ranges grouped by boid. It also covers a check for gaps
 * between ranges and a date lookup by entity number.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Effective-date rules of history versions.
 */
public interface IHisEffDateCommonService {

    String calcDataStatus(Date effStartDate, Date effEndDate);

    Date getDate2999(SimpleDateFormat sdf);

    EffStartEndDateBo getAllEffVersionDateSection(List<EffStartEndDateBo> effStartEndDateBoList);

    /**
     * Returns a list of HisValidateRespBo, so one call can hand back several responses.
     */
    List<HisValidateRespBo> validateTempVersionDateSection(HRBaseServiceHelper serviceHelper,
                                                           Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData,
                                                           boolean checkOldTempData, List<Long> idList);

    HisValidateRespBo validateVersionDisconnect(EffStartEndDateBo[] effStartEndDateBos,
                                                List<EffStartEndDateBo> effStartEndDateBoList, Long boId);

    Date getNowMaskDate(String entityNumber);
}
