/*
 * Declares the write-back of the version in effect onto the current row. One form returns nothing;
 * the other takes an isSave flag and returns rows. It also declares the ignored field names per
 * entity and the update of old versions by id set.
 */
package kd.hr.hbp.business.domain.service.newhismodel.writeback;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes the version in effect back onto the current row.
 */
public interface IHisWriteBackCurrentService {

    void WriteBackCurrentVersion(HisWriteBackCurrentBo hisWriteBackCurrentBo);

    List<DynamicObject> WriteBackCurrentVersion(HisWriteBackCurrentBo hisWriteBackCurrentBo, boolean isSave);

    Set<String> getAllIgnoreKeys(String entityNumber);

    void updateOldVersion(HRBaseServiceHelper serviceHelper, List<DynamicObject> updateDateVersionList,
                          List<DynamicObject> updateStatusVersionList, Set<Long> oldVersionIdSet);
}
