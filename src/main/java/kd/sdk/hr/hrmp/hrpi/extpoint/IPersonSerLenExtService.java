/*
 * Plugin contract for the social work age, company work age and company service count
 * calculations, where each method works on the passed PersonSerLenDto and returns nothing.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

/**
 * Description: 人员服务年限扩展
 *
 */
public interface IPersonSerLenExtService {
    /**
     * Extension key that PersonSerLenExtUtil passes to HRPluginProxy.
     */
    String EXT_CODE = "kd.sdk.hr.hrmp.hrpi.extpoint.IPersonSerLenExtService";

    /**
     * 扩展社会工龄
     * @param personSerLenDto
     */
    void empSocialWorkAgeCal(PersonSerLenDto personSerLenDto);

    /**
     *  扩展公司工龄
     * @param personSerLenDto
     */
    void empCompanyWorkAgeCal(PersonSerLenDto personSerLenDto);

    /**
     * 扩展公司服务人数
     * @param personSerLenDto
     */
    void empComSerCountCal(PersonSerLenDto personSerLenDto);

}
