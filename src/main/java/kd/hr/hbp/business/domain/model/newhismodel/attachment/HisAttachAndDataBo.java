/*
 * Returns two results of one grouping pass together: rows keyed by boid and the
 * HisAttachmentSourceIdBo links. Unlike the beans around it, it does not implement Serializable.
 */
package kd.hr.hbp.business.domain.model.newhismodel.attachment;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows grouped by boid together with the attachment links built while grouping them.
 */
public class HisAttachAndDataBo {

    /**
     * Each boid maps to a List of its rows; the map and the lists are stored as given.
     */
    private Map<Long, List<DynamicObject>> mapBoIdGroupData;

    private List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList;

    public Map<Long, List<DynamicObject>> getMapBoIdGroupData() {
        return mapBoIdGroupData;
    }

    public void setMapBoIdGroupData(Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        this.mapBoIdGroupData = mapBoIdGroupData;
    }

    public List<HisAttachmentSourceIdBo> getHisAttachmentSourceIdBoList() {
        return hisAttachmentSourceIdBoList;
    }

    public void setHisAttachmentSourceIdBoList(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        this.hisAttachmentSourceIdBoList = hisAttachmentSourceIdBoList;
    }
}
