/*
 * Gathers what one history version save needs for a single entity: the rows to save, the operation
 * type, and flags for immediate effect, date checks, attachment handling and an atomic
 * transaction. It also carries an event id, a main boid, first version ids and customized field
 * values. It is a mutable serializable bean whose arrays, lists and maps are kept by reference.
 * Several of these are combined in HisVersionParamListBo for a batch under one event.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * Parameters of a history version save: the rows, their entity and how to save them.
 */
public class HisVersionParamBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /**
     * The DynamicObject rows are kept as the same array, so changes to its elements after setting
     * reach this parameter.
     */
    private DynamicObject[] hisDyns;

    private String operateType;

    private boolean effImmediately;

    /**
     * The only field with a non-default starting value: date validation is on unless a caller
     * turns it off.
     */
    private boolean needValidateDate = true;

    private boolean needProcessAttachment;

    /**
     * Attachment lists keyed by a Long id; needProcessAttachment is a separate flag and is not
     * derived from whether this map is empty.
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    private String personalDataType;

    private Long mainBoId;

    private Long eventId;

    private boolean atomicTrans;

    /**
     * A primitive long array, so it cannot hold null entries, though the array itself is null
     * until set.
     */
    private long[] firstVersionIds;

    /**
     * Each entry is a String-keyed map of values; the accessor names keep the spelling
     * customizedFiledValue.
     */
    private List<Map<String, Object>> customizedFiledValue;

    /**
     * The accessors are isCancel_notSupported and setCancel_notSupported, underscore included, so
     * bean tools that map properties by name see the property as cancel_notSupported.
     */
    private boolean cancel_notSupported;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public boolean isNeedValidateDate() {
        return needValidateDate;
    }

    public void setNeedValidateDate(boolean needValidateDate) {
        this.needValidateDate = needValidateDate;
    }

    public boolean isNeedProcessAttachment() {
        return needProcessAttachment;
    }

    public void setNeedProcessAttachment(boolean needProcessAttachment) {
        this.needProcessAttachment = needProcessAttachment;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    public String getPersonalDataType() {
        return personalDataType;
    }

    public void setPersonalDataType(String personalDataType) {
        this.personalDataType = personalDataType;
    }

    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public long[] getFirstVersionIds() {
        return firstVersionIds;
    }

    public void setFirstVersionIds(long[] firstVersionIds) {
        this.firstVersionIds = firstVersionIds;
    }

    public List<Map<String, Object>> getCustomizedFiledValue() {
        return customizedFiledValue;
    }

    public void setCustomizedFiledValue(List<Map<String, Object>> customizedFiledValue) {
        this.customizedFiledValue = customizedFiledValue;
    }

    public boolean isCancel_notSupported() {
        return cancel_notSupported;
    }

    public void setCancel_notSupported(boolean cancel_notSupported) {
        this.cancel_notSupported = cancel_notSupported;
    }
}
