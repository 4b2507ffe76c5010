/*
 * Copies attachment lists from source versions to linked versions inside one map keyed by version
 * id, changing that map in place.
 */
package kd.hr.hbp.business.domain.service.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * Attachments of history versions.
 */
public class HisAttachmentService {

    private HisAttachmentService() {
    }

    /**
     * Each linked version (id) takes over the attachments of its source version (sourceId), unless
     * it already has its own.
     */
    public static void processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                                         Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos, String entityNumber) {
        // A null link list or null map makes the call do nothing; entityNumber is not read.
        if (hisAttachmentSourceIdBoList == null || mapHisAttachmentBos == null) {
            return;
        }
        for (HisAttachmentSourceIdBo link : hisAttachmentSourceIdBoList) {
            List<HisAttachmentBo> source = mapHisAttachmentBos.get(link.getSourceId());
            // Links are handled in list order, so a version filled by an earlier link can act as a
            // source for a later one. For example, with map {10:[a]} and links (20 from 10), (30
            // from 20), both 20 and 30 get [a]. An existing entry, even an empty list, blocks the
            // copy.
            if (link.getId() == null || source == null || mapHisAttachmentBos.containsKey(link.getId())) {
                continue;
            }
            // Each target gets its own list, so changing one version's attachments does not change
            // its source's.
            mapHisAttachmentBos.put(link.getId(), new ArrayList<>(source));
        }
    }
}
