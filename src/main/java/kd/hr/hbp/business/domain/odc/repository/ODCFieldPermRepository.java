/*
 * A lazily created singleton that loads records of the hrcs_odc_field_perm entity by filter
 * through one shared service helper.
 */
package kd.hr.hbp.business.domain.odc.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 *
 * ODC字段授权获取拓展信息
 */
public class ODCFieldPermRepository {

    // 双重检查锁定+volatile的单例模式
    private static volatile ODCFieldPermRepository instance = null;

    private ODCFieldPermRepository(){}

    public static ODCFieldPermRepository getInstance() {
        if (instance == null){
            // The lock is taken only while instance is null, and the second check stops two
            // threads from each creating one.
            synchronized (ODCFieldPermRepository.class){
                if (instance == null){
                    instance = new ODCFieldPermRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Bound to that entity and shared by every load call.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_odc_field_perm");

    /**
     * 按条件加载ODC字段授权数据
     */
    public DynamicObject[] load(QFilter[] qFilters) {
        return SERVICE_HELPER.loadDynamicObjectArray(qFilters);
    }

}
