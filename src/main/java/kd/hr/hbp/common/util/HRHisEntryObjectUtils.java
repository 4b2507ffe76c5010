package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/**
 * Entry rows of history data. An entry row is followed across versions by its entry boid: the
 * first BigInt field whose name starts with "entryboid".
 */
public class HRHisEntryObjectUtils {

    private static final String ENTRY_BOID = "entryboid";

    private HRHisEntryObjectUtils() {
    }

    /**
     * Gives every entry row (and sub-entry row) without an entry boid one: its own id, drawn first
     * when the row has none.
     */
    public static void initEntryBoId(DynamicObject[] dynamicObjects, String entityNumber) {
        if (dynamicObjects == null) {
            return;
        }
        ORM orm = ORM.create();
        for (DynamicObject dynamicObject : dynamicObjects) {
            initEntryBoId(dynamicObject, orm);
        }
    }

    private static void initEntryBoId(DynamicObject dynamicObject, ORM orm) {
        List<ICollectionProperty> collectionProperties = dynamicObject.getDataEntityType().getProperties()
                .getCollectionProperties(false);
        for (ICollectionProperty property : collectionProperties) {
            if (!(property.getItemType() instanceof EntryType)) {
                continue;
            }
            DynamicObjectCollection entry = (DynamicObjectCollection) property.getValueFast(dynamicObject);
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            String entryBoIdName = findEntryBoIdName(entry);
            for (DynamicObject row : entry) {
                if (entryBoIdName != null && row.getLong(entryBoIdName) == 0L) {
                    Object pk = row.getPkValue();
                    if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
                        pk = orm.genLongId(row.getDataEntityType().getName());
                        row.setPkValue(pk);
                    }
                    row.set(entryBoIdName, pk);
                }
                initEntryBoId(row, orm);
            }
        }
    }

    /**
     * An entry of history data must carry an entry boid field.
     */
    public static void validateEntry(DynamicObjectCollection entry) {
        if (entry != null && findEntryBoIdName(entry) == null) {
            throw new KDBizException(ResManager.loadKDString("单据体缺少“entryboid”字段。",
                    "HRHisEntryObjectUtils_1", "hrmp-hbp-common", new Object[0]));
        }
    }

    /**
     * The name of the entry boid field of the entry, or "entryboid" when it has none.
     */
    public static String getEntryBoIdFiledName(DynamicObjectCollection entry) {
        String name = findEntryBoIdName(entry);
        return name == null ? ENTRY_BOID : name;
    }

    private static String findEntryBoIdName(DynamicObjectCollection entry) {
        for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith(ENTRY_BOID) && property instanceof BigIntProp) {
                return property.getName();
            }
        }
        return null;
    }
}
