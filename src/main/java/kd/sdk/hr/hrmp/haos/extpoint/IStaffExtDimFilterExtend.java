package kd.sdk.hr.hrmp.haos.extpoint;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPlugin;

/**
 * Supplies the query filter for one custom staffing extension dimension, chosen by its code and
 * the current data model.
 */
@SdkPlugin(name = "编制扩展维度过滤条件服务")
public interface IStaffExtDimFilterExtend {
    /**
     * 扩展编制扩展维度查询条件
     * @param extDimCode  扩展维度code
     * @param dataModel   数据模型
     * @return QFilter
     */
    QFilter getCustomExtDimQfilter(String extDimCode, IDataModel dataModel);
}
