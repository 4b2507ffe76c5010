package kd.hr.hbp.business.domain.service.comparediff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * How the duplicate check of one entity picks and compares stored rows.
 */
public interface IHrCommonCompareDiffService {

    /**
     * The field whose value picks the stored rows of an object when the request names none.
     */
    String getDefaultKeyField();

    /**
     * The filters every stored row must pass; a new list the caller may add to.
     */
    List<QFilter> getDefaultQFilters();

    /**
     * The fields never compared; a new set the caller may add to.
     */
    Set<String> getDefaultIgnoreFields();

    /**
     * The stored row an object is compared with, among those with its key, or null for none.
     */
    DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dyListFromDb);
}
