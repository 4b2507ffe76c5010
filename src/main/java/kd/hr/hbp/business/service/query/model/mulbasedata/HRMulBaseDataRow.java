/*
 * Bundles a current and an original MulBasedataProp with an array of keys and a DynamicObject. All
 * fields are final and set only in the constructor. The array is kept and returned as the same
 * reference, so its contents are shared with whoever supplied or reads it.
 */
package kd.hr.hbp.business.service.query.model.mulbasedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;

public class HRMulBaseDataRow {
    private final Object[] pkList;
    private final DynamicObject dynamicObject;
    private final MulBasedataProp mulBasedataProp;
    private final MulBasedataProp originalMulProp;

    public HRMulBaseDataRow(MulBasedataProp mulBasedataProp, Object[] pkList, DynamicObject dynamicObject,
        MulBasedataProp originalMulProp) {
        this.mulBasedataProp = mulBasedataProp;
        this.pkList = pkList;
        this.dynamicObject = dynamicObject;
        this.originalMulProp = originalMulProp;
    }

    public MulBasedataProp getMulBaseDataProp() {
        return mulBasedataProp;
    }

    public Object[] getPkList() {
        return pkList;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public MulBasedataProp getOriginalMulProp() {
        return originalMulProp;
    }

}
