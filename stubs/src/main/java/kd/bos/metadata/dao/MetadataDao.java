// Stand-in for the platform: reads design metadata; a form's metadata comes from metadata/<number>.json.
package kd.bos.metadata.dao;

/*
 * A form has the number of its entity and these controls: one field control (FieldAp) per field of the
 * file and of its templates (key = field name, mask = the field's optional "mask", e.g. "yyyy-MM"),
 * then one attachment panel (AttachmentPanelAp) per key in the file's optional "attachmentPanels" list.
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.form.AttachmentPanelAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The id of the metadata of that number (the number itself here), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && read(number) != null ? number : null;
    }

    /** The runtime metadata of the id: a FormMetadata for MetaCategory.Form. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = id == null ? null : read(id);
        if (json == null || category != MetaCategory.Form) {
            throw new KDBizException(String.format("No %s metadata %s", category, id));
        }
        FormMetadata meta = new FormMetadata();
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        collectFields(json, fields, 0);
        for (JSONObject f : fields.values()) {
            FieldAp ap = new FieldAp();
            ap.setKey(f.getString("name"));
            ap.setMask(f.getString("mask"));
            meta.getItems().add(ap);
        }
        JSONArray panels = json.getJSONArray("attachmentPanels");
        if (panels != null) {
            for (int i = 0; i < panels.size(); i++) {
                AttachmentPanelAp ap = new AttachmentPanelAp();
                ap.setKey(panels.getString(i));
                meta.getItems().add(ap);
            }
        }
        return meta;
    }

    private static void collectFields(JSONObject json, Map<String, JSONObject> fields, int depth) {
        String template = json.getString("template");
        if (template != null && !template.isEmpty() && depth < 16) {
            JSONObject parent = read(template);
            if (parent != null) {
                collectFields(parent, fields, depth + 1);
            }
        }
        JSONArray own = json.getJSONArray("fields");
        if (own != null) {
            for (int i = 0; i < own.size(); i++) {
                JSONObject f = own.getJSONObject(i);
                fields.put(f.getString("name"), f);
            }
        }
    }

    private static JSONObject read(String number) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataDao.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(String.format("Cannot read metadata %s: %s", number, e.getMessage()));
        }
    }
}
