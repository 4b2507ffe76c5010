// Stand-in for the platform: entity metadata, read on first use from metadata/<number>.json on the classpath.
package kd.bos.entity;

/*
 * Format of metadata/<number>.json (one file per entity; the file name is the entity number):
 *
 * {
 *   "kind": "basedata",               optional: "basedata" gives a BasedataEntityType, else MainEntityType
 *   "alias": "t_hrcs_hrcloud",        optional: the table of the entity (MainEntityType.getAlias())
 *   "dbRoute": "hmp",                 optional: the route key (getDBRouteKey())
 *   "template": "hbp_histimeseqtpl",  optional: an entity whose fields come first; own fields of the
 *                                     same name replace them. Templates may name templates.
 *   "fields": [ field, ... ]          in order; an "id" long primary key is added first when absent
 *   "query": { ... }                  instead of the above: a query entity (see QueryEntityType)
 *   "attachmentPanels": ["key", ...]  optional: the attachment panels of the entity's form (MetadataDao)
 * }
 *
 * field:
 * {
 *   "name": "user",                   the property name
 *   "type": "basedata",               text | varchar | multilang | combo | date | datetime | decimal |
 *                                     integer | long | bigint | boolean | basedata | mulbasedata |
 *                                     entry | subentry
 *   "alias": "fuserid",               optional column (for entries and mulbasedata: their table)
 *   "tableGroup": "a",                optional table group of the column (raw-SQL paths)
 *   "displayName": "User",            optional caption
 *   "pk": true,                       optional: the primary key
 *   "target": "bos_user",             basedata / mulbasedata: the referenced entity number
 *   "items": [{"value": "A", "name": "Draft"}],   combo: the items
 *   "fields": [ field, ... ]          entry / subentry: the row fields (an "id" key is added)
 *   "mask": "yyyy-MM"                 optional: the display mask of the field's form control (MetadataDao)
 * }
 *
 * Default values: long/bigint 0L, integer 0, decimal 0, boolean false, text/varchar/multilang/combo
 * "", others null. A mulbasedata row has "pkid" (key) and "fbasedataid" (the reference).
 */

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> SUB_TYPES = new ConcurrentHashMap<>();

    /** The type of an entity; throws when there is no metadata file for it. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = load(number);
            MainEntityType old = TYPES.putIfAbsent(number, type);
            if (old != null) {
                type = old;
            }
        }
        return type;
    }

    /** A type of the entity with only the named properties (top-level names; the key is kept). */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        String key = number + "|" + new TreeSet<>(properties);
        MainEntityType cached = SUB_TYPES.get(key);
        if (cached == null) {
            cached = subType(number, properties);
            SUB_TYPES.put(key, cached);
        }
        return cached;
    }

    private static MainEntityType subType(String number, Collection<String> properties) {
        MainEntityType full = getDataEntityType(number);
        MainEntityType sub = full instanceof BasedataEntityType ? new BasedataEntityType(number) : new MainEntityType(number);
        sub.setAlias(full.getAlias());
        sub.setDBRouteKey(full.getDBRouteKey());
        List<String> names = new ArrayList<>();
        for (String p : properties) {
            String name = p.trim();
            int dot = name.indexOf('.');
            names.add(dot > 0 ? name.substring(0, dot) : name);
        }
        for (IDataEntityProperty p : full.getProperties()) {
            boolean key = full.getPrimaryKey() == p;
            if (key || names.stream().anyMatch(n -> n.equalsIgnoreCase(p.getName()))) {
                sub.addProperty(SerializationUtils.clone((DynamicProperty) p));
            }
        }
        return sub;
    }

    private static JSONObject read(String number) {
        String path = "metadata/" + number + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException(String.format("No metadata for entity %s", number));
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(String.format("Cannot read metadata of entity %s: %s", number, e.getMessage()));
        }
    }

    /** The fields of a file with those of its templates first, by name. */
    private static Map<String, JSONObject> fieldsOf(String number, JSONObject json, List<String> seen) {
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        String template = json.getString("template");
        if (template != null && !template.isEmpty()) {
            if (seen.contains(template)) {
                throw new KDBizException(String.format("Template cycle at entity %s", number));
            }
            seen.add(template);
            fields.putAll(fieldsOf(template, read(template), seen));
        }
        JSONArray own = json.getJSONArray("fields");
        if (own != null) {
            for (int i = 0; i < own.size(); i++) {
                JSONObject f = own.getJSONObject(i);
                fields.put(f.getString("name"), f);
            }
        }
        return fields;
    }

    private static MainEntityType load(String number) {
        JSONObject json = read(number);
        if (json.containsKey("query")) {
            return QueryEntityType.fromJson(number, json.getJSONObject("query"));
        }
        MainEntityType type = "basedata".equals(json.getString("kind"))
            ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setAlias(json.getString("alias"));
        type.setDBRouteKey(json.getString("dbRoute"));
        List<String> seen = new ArrayList<>();
        seen.add(number);
        addFields(type, new ArrayList<>(fieldsOf(number, json, seen).values()));
        return type;
    }

    private static void addFields(DynamicObjectType type, List<JSONObject> fields) {
        boolean hasKey = fields.stream().anyMatch(f -> "id".equals(f.getString("name")) || f.getBooleanValue("pk"));
        if (!hasKey) {
            JSONObject id = new JSONObject();
            id.put("name", "id");
            id.put("type", "long");
            id.put("alias", "fid");
            fields.add(0, id);
        }
        for (JSONObject f : fields) {
            type.addProperty(property(type, f));
        }
    }

    private static DynamicProperty property(DynamicObjectType owner, JSONObject f) {
        String name = f.getString("name");
        String kind = f.getString("type");
        DynamicProperty p;
        switch (kind == null ? "text" : kind) {
            case "text":
                p = simple(new TextProp(), String.class, "");
                break;
            case "varchar":
                p = simple(new VarcharProp(), String.class, "");
                break;
            case "multilang":
                p = simple(new MuliLangTextProp(), String.class, "");
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                JSONArray items = f.getJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        combo.getComboItems().add(
                            new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("name"))));
                    }
                }
                p = simple(combo, String.class, "");
                break;
            case "date":
                p = simple(new DateProp(), Date.class, null);
                break;
            case "datetime":
                p = simple(new DateTimeProp(), Date.class, null);
                break;
            case "decimal":
                p = simple(new DecimalProp(), BigDecimal.class, BigDecimal.ZERO);
                break;
            case "integer":
                p = simple(new IntegerProp(), Integer.class, 0);
                break;
            case "long":
                p = simple(new LongProp(), Long.class, 0L);
                break;
            case "bigint":
                p = simple(new BigIntProp(), Long.class, 0L);
                break;
            case "boolean":
                p = simple(new BooleanProp(), Boolean.class, Boolean.FALSE);
                break;
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(target(f));
                p = ref;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(target(f));
                // The rows of a multi-basedata field are no entry (no EntryType): only their own table.
                EntityType row = new EntityType(name);
                row.setAlias(f.getString("alias"));
                row.setParent(owner);
                row.setDBRouteKey(owner.getDBRouteKey());
                JSONObject pk = new JSONObject();
                pk.put("name", "pkid");
                pk.put("type", "long");
                pk.put("pk", true);
                JSONObject base = new JSONObject();
                base.put("name", "fbasedataid");
                base.put("type", "basedata");
                base.put("target", target(f));
                List<JSONObject> rowFields = new ArrayList<>();
                rowFields.add(pk);
                rowFields.add(base);
                addFields(row, rowFields);
                mul.setItemType(row);
                p = mul;
                break;
            case "entry":
            case "subentry":
                EntryProp entry = "entry".equals(kind) ? new EntryProp() : new SubEntryProp();
                EntryType entryType = new EntryType(name);
                entryType.setAlias(f.getString("alias"));
                entryType.setParent(owner);
                entryType.setDBRouteKey(owner.getDBRouteKey());
                List<JSONObject> entryFields = new ArrayList<>();
                JSONArray list = f.getJSONArray("fields");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        entryFields.add(list.getJSONObject(i));
                    }
                }
                addFields(entryType, entryFields);
                entry.setItemType(entryType);
                p = entry;
                break;
            default:
                throw new KDBizException(String.format("Unknown field type %s of %s.%s", kind, owner.getName(), name));
        }
        p.setName(name);
        if (!(p instanceof DynamicCollectionProperty)) {
            p.setAlias(f.getString("alias"));
        }
        p.setTableGroup(f.getString("tableGroup"));
        String caption = f.getString("displayName");
        p.setDisplayName(new LocaleString(caption == null ? name : caption));
        if (p instanceof DynamicSimpleProperty && f.getBooleanValue("pk")) {
            ((DynamicSimpleProperty) p).setPrimaryKey(true);
        }
        return p;
    }

    private static DynamicProperty simple(DynamicSimpleProperty p, Class<?> type, Object defaultValue) {
        p.setPropertyType(type);
        p.setDefaultValue(defaultValue);
        return p;
    }

    private static String target(JSONObject f) {
        String target = f.getString("target");
        if (target == null || target.isEmpty()) {
            throw new KDBizException(String.format("Field %s names no target entity", f.getString("name")));
        }
        return target;
    }
}
