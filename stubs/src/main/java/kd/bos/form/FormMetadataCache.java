// Stand-in for the platform: runtime form layouts, built from the form metadata (MetadataDao).
package kd.bos.form;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.AttachmentPanelAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The root control of the form: one control per control of its metadata. */
    public static FormRoot getRootControl(String formId) {
        FormMetadata meta = (FormMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        FormRoot root = new FormRoot();
        root.setKey(formId);
        for (ControlAp ap : meta.getItems()) {
            Control control = ap instanceof AttachmentPanelAp ? new AttachmentPanel() : new Control();
            control.setKey(ap.getKey());
            root.getItems().add(control);
        }
        return root;
    }
}
