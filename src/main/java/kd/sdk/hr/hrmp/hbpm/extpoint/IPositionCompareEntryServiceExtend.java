package kd.sdk.hr.hrmp.hbpm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPlugin;

/**
 * Compares one entry row of the source bill with the stored row for the given entity number and
 * returns the field differences.
 */
@SdkPlugin(name = "岗位分录比对SDK服务")
public interface IPositionCompareEntryServiceExtend {

    /**
     * @method 获取分录字段比对差异
     * @param sourceRowObj    源单据
     * @param targetRowObj    目标数据库
     * @param entityNumber    实体编码
     * @return PositionCompareEntryResult
     */
    PositionCompareEntryResult getEntryComparentResult(DynamicObject sourceRowObj, DynamicObject targetRowObj, String entityNumber);
}
