/*
 * Seeds an HR cloud with its apps and entities, permission items, and forbid and
 * related-permission rules into both the entity store and the platform tables. It then checks what
 * FunctionEntityService lists and reads back. seed calls clear first, and clear also runs after
 * each test. The first test checks the entity dataset and its columns; the second reads the forbid
 * rules, the independent and related permissions, and the entities without function control.
 */
package kd.hr.hbp.business.service.funcentity;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.service.funcentity.model.ControlPermNotAuthorize;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two HR apps and a blacklisted one in the HR cloud "hrc", apps of another cloud, and the stored
 * permission rules; the same facts are seeded in the entity store and in the platform tables.
 */
class FunctionEntityServiceTest {

    private static final String[] TABLES = {"T_HRCS_HRCLOUD", "T_PERM_FUNCTIONPERM", "T_PERM_PERMITEM", "T_META_ENTITY",
        "T_META_MAINENTITYINFO", "T_META_BIZAPP", "T_META_APPRUNTIME", "T_META_APPRUNTIME_L", "T_META_BIZCLOUD",
        "T_META_BIZCLOUD_L"};

    private static void sql(DBRoute route, String sql, Object... params) {
        DB.execute(route, sql, params);
    }

    /**
     * The cloud goes into the HR cloud table on route hmp and the store with its index, and into
     * the meta cloud tables with a zh_CN name.
     */
    private static void cloud(String id, String name, int index) {
        sql(new DBRoute("hmp"), "insert into T_HRCS_HRCLOUD (FID, FINDEX) values (?, ?)", id, index);
        save("hrcs_hrcloud", id, "index", index);
        save("bos_devportal_bizcloud", id, "name", name);
        sql(DBRoute.meta, "insert into T_META_BIZCLOUD (FID, FSEQ) values (?, ?)", id, index);
        sql(DBRoute.meta, "insert into T_META_BIZCLOUD_L (FID, FLOCALEID, FNAME) values (?, 'zh_CN', ?)", id, name);
    }

    /**
     * Registers the app in the store and the meta tables with a zh_CN runtime name; masterId names
     * the app it extends, and a null industryId shows as a null industry name.
     */
    private static void app(String id, String name, String cloudId, String industryId, String masterId) {
        save("bos_devportal_bizapp", id, "name", name, "bizcloud_id", cloudId, "masterid", masterId);
        sql(DBRoute.meta, "insert into T_META_BIZAPP (FID, FBIZCLOUDID, FINDUSTRY) values (?, ?, ?)", id, cloudId, industryId);
        sql(DBRoute.meta, "insert into T_META_APPRUNTIME (FID, FAPPID, FCLOUDID, FALLUSERAPP, FDEPLOYSTATUS) values (?, ?, ?, '0', '2')",
                id, id, cloudId);
        sql(DBRoute.meta, "insert into T_META_APPRUNTIME_L (FAPPID, FLOCALEID, FNAME) values (?, 'zh_CN', ?)", id, name);
    }

    /** An entity of the app whose type offers the permission items; controlFunction as stored in CtrlType. */
    private static void entity(String number, String appId, boolean controlFunction, String... permItemIds) {
        // The entity's type id is its number prefixed with d_, the id the function permission rows
        // and the listed entity_id use.
        save("bos_entityobject", number, "number", number, "name", number + " name", "dentityid", "d_" + number,
                "istemplate", false, "bizappid_id", appId);
        // Each permission item becomes one function permission row of the type; an entity given
        // none, like hr_noperm, has no rows.
        for (String permItemId : permItemIds) {
            sql(DBRoute.permission, "insert into T_PERM_FUNCTIONPERM (FDENTITYTYPEID, FPERMITEMID) values (?, ?)",
                    "d_" + number, permItemId);
        }
        sql(DBRoute.meta, "insert into T_META_MAINENTITYINFO (FID, FBIZAPPID) values (?, ?)", number, appId);
        // CtrlType is stored as JSON carrying the boolean as written, for example
        // {"controlFunction":false}.
        sql(DBRoute.meta, "insert into T_META_ENTITY (FNUMBER, FKEY, FTYPE, FDATA) values (?, 'CtrlType', '24', ?)",
                number, "{\"controlFunction\":" + controlFunction + "}");
    }

    private static void permItem(String id, String number) {
        save("perm_permitem", id, "number", number);
        sql(DBRoute.permission, "insert into T_PERM_PERMITEM (FID, FNUMBER) values (?, ?)", id, number);
    }

    /**
     * A forbid row names its type and entity, app or permission item, with the unused ones passed
     * as null.
     */
    private static void forbid(String type, String entity, String app, String permItem) {
        save("hrcs_entityforbid", null, "forbidtype", type, "entitytypeid_id", entity, "app_id", app, "permitem_id", permItem);
    }

    @AfterEach
    void clear() {
        ORM.clear();
        for (String table : TABLES) {
            sql(DBRoute.meta, "delete from " + table);
        }
        RunModeServiceHelper.setBlacklist(List.of(), List.of());
    }

    @BeforeEach
    void seed() {
        clear();
        RequestContext.getOrCreate().setLang(Lang.zh_CN);
        // app_black goes on the first blacklist list; the second list stays empty.
        RunModeServiceHelper.setBlacklist(List.of("app_black"), List.of());
        save("bos_devp_industry", "ind_hr", "name", "Human resources");
        cloud("hrc", "HR cloud", 1);
        save("bos_devportal_bizcloud", "other", "name", "Other cloud");
        permItem("pi_view", "view");
        permItem("pi_edit", "edit");
        app("app_a", "App A", "hrc", "ind_hr", null);
        app("app_b", "App B", "hrc", null, null);
        app("app_b_ext", "App B extension", "hrc", null, "app_b");
        app("app_black", "Hidden app", "hrc", null, null);
        app("app_other", "Other app", "other", null, null);
        entity("hr_person", "app_a", true, "pi_view", "pi_edit");
        entity("hr_forbidden", "app_a", true, "pi_view");
        entity("hr_nofunc", "app_a", false, "pi_view");
        entity("hr_related", "app_a", true, "pi_edit");
        entity("hr_noperm", "app_a", true);
        entity("hr_ext", "app_b_ext", true, "pi_view");
        entity("hr_hidden", "app_black", true, "pi_view");
        entity("other_entity", "app_other", true, "pi_view");
        // Links hr_person, an entity of app_a, to app_b as well.
        save("perm_bizobjapp", null, "bizapp_id", "app_b", "bizobj_id", "hr_person");
        // Type 1 names only an entity, and type 4 names an entity with one permission item.
        forbid("1", "hr_forbidden", null, null);
        forbid("4", "hr_person", null, "pi_edit");
        // The related-permission entry lists edit and view for hr_related in app_a by permission
        // number, not id.
        DynamicObject relat = BusinessDataServiceHelper.newDynamicObject("hrcs_permrelat");
        DynamicObject entry = relat.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entitytypeid_id", "hr_related");
        entry.set("app_id", "app_a");
        entry.set("permitemid", "edit,view");
        SaveServiceHelper.save(new DynamicObject[]{relat});
        // Of the two assignment settings, only the isassign true one, pi_view on hr_related, shows
        // in queryAllIndependentPerm.
        save("hrcs_permrelatcfg", null, "isassign", true, "app_id", "app_a", "entitytype_id", "hr_related", "permitem_id", "pi_view");
        save("hrcs_permrelatcfg", null, "isassign", false, "app_id", "app_a", "entitytype_id", "hr_person", "permitem_id", "pi_edit");
    }

    @Test
    void listsEachHrEntityWithFunctionPermissionsUnderItsCloudAndApp() {
        // Aliases rename the entity number and app name columns; a null entity id alias keeps the
        // default name entity_id.
        FunctionEntityRowMeta rowMeta = new FunctionEntityRowMeta();
        rowMeta.setEntityNumberAlias("number");
        rowMeta.setAppNameAlias("appname");
        rowMeta.setEntityIdAlias(null);

        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = FunctionEntityService.getFunctionEntityDS(rowMeta)) {
            assertEquals(List.of("cloud_id", "cloud_name", "cloud_index", "app_id", "appname", "app_industry_name",
                    "entity_id", "number", "entity_name"), List.of(dataSet.getRowMeta().getFields()).stream()
                    .map(kd.bos.algo.Field::getAlias).toList());
            for (Row row : dataSet) {
                rows.add(String.join("|", row.getString("cloud_id"), row.getString("cloud_name"), row.getString("cloud_index"),
                        row.getString("app_id"), row.getString("appname"), row.getString("app_industry_name"),
                        row.getString("entity_id"), row.getString("number"), row.getString("entity_name")));
            }
        }

        // Sorted so the check does not depend on dataset order.
        rows.sort(null);
        // hr_person appears under app_a and, through the perm_bizobjapp link, under app_b; hr_ext
        // from the extension app is listed under its master app_b, whose missing industry joins as
        // null. The other entities are seeded with a type 1 forbid, controlFunction false, no
        // permission items, a blacklisted app, a cloud outside the HR cloud table, or, for
        // hr_related, a related-permission entry.
        assertEquals(List.of(
                "hrc|HR cloud|1|app_a|App A|Human resources|d_hr_person|hr_person|hr_person name",
                "hrc|HR cloud|1|app_b|App B|null|d_hr_ext|hr_ext|hr_ext name",
                "hrc|HR cloud|1|app_b|App B|null|d_hr_person|hr_person|hr_person name"), rows);
    }

    @Test
    void readsTheStoredRules() {
        // Adds type 2 (app), type 3 (app and entity) and type 5 (app, entity and item) rows; the
        // second type 3 row has no entity.
        forbid("2", null, "app_other", null);
        forbid("3", "hr_ext", "app_b", null);
        forbid("5", "hr_person", "app_a", "pi_view");
        forbid("3", null, "app_b", null);

        ControlPermNotAuthorize rules = FunctionEntityService.getControlPermNotAuthorize();

        assertEquals(Set.of("hr_forbidden"), rules.getNotAuthEntityNumbers());
        assertEquals(Set.of("app_other"), rules.getNotAuthAppIds());
        // The type 3 row without an entity adds nothing to this map.
        assertEquals(Map.of("app_b", Set.of("hr_ext")), rules.getNotAuthAppEntities());
        // Forbid rules keep permission item ids such as pi_edit, while the independent and related
        // maps hold numbers such as view.
        assertEquals(Map.of("hr_person", Set.of("pi_edit")), rules.getNotAuthEntityPerms());
        assertEquals(Map.of("app_a", Map.of("hr_person", Set.of("pi_view"))), rules.getNotAuthAppEntityPerms());
        assertEquals(Map.of("app_a", Map.of("hr_related", Set.of("view"))), FunctionEntityService.queryAllIndependentPerm());
        // The related entry lists edit,view, yet only edit is expected; view is the item set as
        // independent for the same app and entity.
        assertEquals(Map.of("app_a", Map.of("hr_related", Set.of("edit"))), FunctionEntityService.getAllRelatedPerms());
        // Only entities of the given clouds are returned, so hr_nofunc, stored with
        // controlFunction false in hrc, is absent when asking for cloud other.
        assertEquals(Set.of("hr_nofunc"), FunctionEntityService.queryNoCtrlPermEntitiesHr(Set.of("hrc")));
        assertFalse(FunctionEntityService.queryNoCtrlPermEntitiesHr(Set.of("other")).contains("hr_nofunc"));
    }
}
