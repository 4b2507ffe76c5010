/*
 * Builds the fixed data set that the org data permission tests read. reset clears the ORM and the
 * request context, registers the remote services the tested code calls, and saves field permission
 * settings, org structure, user dimension permissions, job level and grade schemes, jobs, level
 * and grade ranges, and positions. user sets whose rights apply. It must run after reset, because
 * it writes into the context that reset creates.
 */
package kd.hr.hbp.business.domain.odc;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.remote.HaosAdminOrgService;
import kd.bos.servicehelper.remote.HbjmJobService;
import kd.bos.servicehelper.remote.HbpmPositionService;
import kd.bos.servicehelper.remote.HrcsDataPermissionService;

/**
 * Data the org data permission tests put into the stand-in. Org tree (view 25): 100 > 101 > 102,
 * 100 > 103. User 1 sees every org, user 2 sees org 200 and org 101 with its subordinates, user 3
 * sees none. Jobs 51 (class 61, family 62, scheme 63) and 52 (family 62); standard positions 71
 * (org 101, job 51) and 72 (org 102, job 52); position 81 (org 100, job 52).
 */
public final class OdcTestData {

    public static final String ENTITY = "hrtest_odcjob";

    private OdcTestData() {
    }

    public static void reset() {
        ORM.clear();
        // A fresh context on each reset, so a user id set by an earlier test does not carry over.
        RequestContext.set(new RequestContext());
        HrcsDataPermissionService.register();
        HbpmPositionService.register();
        HbjmJobService.register();
        HaosAdminOrgService.register();
        // Maps each permission dimension to the name of its field on ENTITY.
        save("hrcs_odc_field_perm", 1L, "entitynum", ENTITY, "adminorgfieldname", "adminorg", "jobfieldname", "job",
            "jobgradescmfieldname", "jobgradescm", "joblevelscmfieldname", "joblevelscm",
            "positionfieldname", "position", "positiontypefieldname", "positiontype",
            "stdpositionfieldname", "stdposition");
        // Org 100 is the root of view 25, so only its children get structure rows.
        save("bos_org_structure", 2L, "view", "25", "org", 101L, "parent", 100L, "enable", true);
        save("bos_org_structure", 3L, "view", "25", "org", 102L, "parent", 101L, "enable", true);
        save("bos_org_structure", 4L, "view", "25", "org", 103L, "parent", 100L, "enable", true);
        // isall grants every org. containsub on row 7 extends org 101 to its subordinate 102.
        save("hrcs_userdimperm", 5L, "user", 1L, "dimension", "orgdesign", "isall", true);
        save("hrcs_userdimperm", 6L, "user", 2L, "dimension", "orgdesign", "value", 200L);
        save("hrcs_userdimperm", 7L, "user", 2L, "dimension", "orgdesign", "value", 101L, "containsub", true);
        save("hrcs_userdimperm", 8L, "user", 1L, "dimension", "adminorg", "isall", true);
        // User 2's admin org permissions name admin org rows 91 and 93 with teamtype 1 and 2. Rows
        // 91 and 92 both have boid 101, and row 93 has boid 102.
        save("hrcs_userdimperm", 9L, "user", 2L, "dimension", "adminorg", "value", 91L, "teamtype", "1");
        save("hrcs_userdimperm", 10L, "user", 2L, "dimension", "adminorg", "value", 93L, "teamtype", "2");
        save("haos_adminorghr", 91L, "boid", 101L);
        save("haos_adminorghr", 92L, "boid", 101L);
        save("haos_adminorghr", 93L, "boid", 102L);
        // Level and grade schemes keyed by use org; org 300 lies outside the view 25 tree.
        save("hbjm_joblevelscm", 11L, "useorg", 100L);
        save("hbjm_joblevelscm", 12L, "useorg", 102L);
        save("hbjm_joblevelscm", 13L, "useorg", 300L);
        save("hbjm_jobgradescm", 21L, "useorg", 101L);
        save("hbjm_jobgradescm", 22L, "useorg", 300L);
        save("hbjm_joblevelhr", 31L, "joblevelscm", 11L);
        save("hbjm_joblevelhr", 32L, "joblevelscm", 12L);
        save("hbjm_joblevelhr", 33L, "joblevelscm", 13L);
        save("hbjm_jobgradehr", 41L, "jobgradescm", 21L);
        save("hbjm_jobgradehr", 42L, "jobgradescm", 22L);
        save("hbjm_jobhr", 51L, "number", "J51", "jobclass", 61L, "jobfamily", 62L, "jobscm", 63L, "useorg", 100L);
        save("hbjm_jobhr", 52L, "number", "J52", "jobfamily", 62L, "jobscm", 63L, "useorg", 300L);
        // After the owner come level scheme, level, grade scheme and grade. A 0 grade adds no
        // grade reference, so the range for job 51 has levels only.
        range(1L, "job", 51L, 11L, 31L, 0L, 0L);
        range(2L, "jobclass", 61L, 12L, 32L, 21L, 41L);
        range(3L, "jobfamily", 62L, 13L, 33L, 22L, 42L);
        range(4L, "jobscm", 63L, 11L, 31L, 21L, 41L);
        // Standard position 71 gets job level 32 through joblevels, and position 81 gets grade 42
        // through jobgrades.
        refs(save("hbpm_stposition", 71L, "adminorg", 101L, "job", 51L, "joblevelscm", 12L), "joblevels", 32L);
        save("hbpm_stposition", 72L, "adminorg", 102L, "job", 52L);
        refs(save("hbpm_positionhr", 81L, "adminorg", 100L, "job", 52L, "highjoblevel", 31L), "jobgrades", 42L);
    }

    public static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    private static void range(long id, String owner, long ownerId, long levelScm, long level, long gradeScm,
        long grade) {
        DynamicObject row = save("hbjm_joblevelgraderange", id, "ownertype", owner, "ownerid", ownerId,
            "joblevelscm", levelScm, "jobgradescm", gradeScm);
        refs(row, "levelranges", level);
        refs(row, "graderanges", grade);
    }

    private static void refs(DynamicObject obj, String mulBasedata, long refId) {
        // A refId of 0 adds nothing. Any other value adds one multi-select entry pointing at refId
        // and saves the row again.
        if (refId != 0L) {
            obj.getDynamicObjectCollection(mulBasedata).addNew().set("fbasedataid", refId);
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }
}
