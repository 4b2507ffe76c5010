/*
 * Checks whether an effective start date may be saved for a business object that still has
 * versions whose initialization is not finished. It returns a localized error message, or null
 * when the save may go ahead. getInstance hands out one shared instance. validInitNoComplete first
 * passes any case that needs no check: no start date, no init-status field, a new record, or no
 * pending versions. It then loads the pending statuses and their earliest effective date from
 * HisLineTimeDao, compares that date with the start date, and picks a message from the set of
 * statuses found.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcNoInitResult;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.springframework.util.CollectionUtils;

/**
 * 初始化完成校验
 * */
public class HisInitValidateService {

    /**
     * Declared volatile so that the double-checked creation in getInstance shows other threads a
     * fully constructed instance.
     */
    private static volatile HisInitValidateService service = null;
    public static HisInitValidateService getInstance() {
        if(service == null){
            synchronized (HisInitValidateService.class) {
                if(service == null){
                    service = new HisInitValidateService();
                }
            }
        }
        return service;
    }

    /**
     * 是否初始化完成
     */
    @ExcludeFromJacocoGeneratedReport
    public String validInitNoComplete(Date startDate, String entityNumber, Long boId, IDataEntityType dataEntityType, String operation){
        // With no start date there is nothing to compare, so the check passes; null means no error
        // throughout this method.
        if (startDate == null){
            return null;
        }
        //当前实体没有初始化状态字段，则直接跳过校验
        boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(dataEntityType, entityNumber);
        if (!hasInitStatus){
            return null;
        }
        //如果是新增，不需要校验初始化完成
        if (boId == null || boId == 0){
            // A null or zero boId is treated as a new record, which has no stored versions that
            // could still be initializing.
            return null;
        }

        //查询boid下初始化状态为（进行中，已验证）的版本数据
        HisVersionCalcNoInitResult hisVersionCalcNoInitResult = HisLineTimeDao.getInstance().getNotInitStatus(entityNumber, boId);
        // If the query finds nothing, or the status set below is empty, no version is in progress
        // or verified, so the save is allowed.
        if (hisVersionCalcNoInitResult == null){
            return null;
        }
        // 为空则没有未初始化完成、初始化中的数据，正常保存
        Set<String> setResult = hisVersionCalcNoInitResult.getSetResult();
        if (CollectionUtils.isEmpty(setResult)){
            return null;
        }
        // 最早生效日期
        Date firstEffDate = hisVersionCalcNoInitResult.getFirstEffDate();
        //如果当前保存的生效日期是小于未初始化完成、初始化中里最早的生效日期，则不允许保存，提示
        if (startDate.getTime() >= firstEffDate.getTime()){
            // The start date passes when it equals or follows the earliest date, and fails only
            // when it is strictly earlier. For example, a start of 1000 ms against an earliest
            // date of 2000 ms falls through to build a message, while a start of 2000 ms returns
            // null here.
            return null;
        }
        // The earliest date is shown in the current user's date format.
        String firstDate = HRDateTimeUtils.getUserSettingFormat().format(firstEffDate);
        String onlyInit_0 = String.format(Locale.ROOT, ResManager.loadKDString("该数据存在“初始化状态”为“进行中”的版本，生效日期不允许早于“最早生效日期”：%s", "HisInitValidateService_1", "hrmp-hbp-business"), firstDate);
        String onlyInit_1 = String.format(Locale.ROOT, ResManager.loadKDString("该数据存在“初始化状态“已验证”的版本，生效日期不允许早于“最早生效日期”：%s", "HisInitValidateService_2", "hrmp-hbp-business"), firstDate);
        String init_0_1 = String.format(Locale.ROOT, ResManager.loadKDString("该数据存在“初始化状态”为“进行中”、“已验证”的版本，生效日期不允许早于“最早生效日期”：%s", "HisInitValidateService_3", "hrmp-hbp-business"), firstDate);

        // A set holding only "0" gives the in-progress message, only "1" gives the verified
        // message, and any two-element set gives the combined one. Any other content falls through
        // to null.
        if (setResult.size() == 1){
            if (setResult.contains("0")){
                return onlyInit_0;
            }else if (setResult.contains("1")){
                return onlyInit_1;
            }
        }else if (setResult.size() == 2){
            return init_0_1;
        }
        return null;
    }
}
