/*
 * Checks HRAdminService.isHrAdmin against admin schemes, admin groups and user-group links saved
 * in the in-memory store. A user counts as admin through a group of an enabled scheme, or through
 * the special group whatever its scheme.
 */
package kd.hr.hbp.business.service.perm;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;

class HRAdminServiceTest {

    private static final long DOMAIN = 1386267129346523136L;
    private static final long SPECIAL_GROUP = 1393280986623636480L;

    @BeforeEach
    void setUp() {
        ORM.clear();
        RequestContext.set(new RequestContext());
        save("bos_user", 11L);
        save("bos_user", 12L);
    }

    /**
     * isHrAdmin takes no user argument, so the user under test is set on the thread's request
     * context first.
     */
    private static boolean isHrAdmin(long userId) {
        RequestContext.get().setCurrUserId(userId);
        return HRAdminService.isHrAdmin();
    }

    @Test
    void userInAdminGroupOfEnabledSchemeIsAdmin() {
        save("perm_adminscheme", 1L, "enable", false);
        save("perm_adminscheme", 2L, "enable", true);
        save("perm_admingroup", 21L, "adminscheme", 2L, "isdomain", true, "domain", DOMAIN);
        save("perm_admingroup", 22L, "adminscheme", 1L, "isdomain", true, "domain", DOMAIN);
        // User 11 reaches enabled scheme 2 through group 21, while user 12 reaches disabled scheme
        // 1 through group 22.
        save("hrcs_useradmingroup", 31L, "user", 11L, "usergroup", 21L);
        save("hrcs_useradmingroup", 32L, "user", 12L, "usergroup", 22L);

        assertTrue(isHrAdmin(11L));
        assertFalse(isHrAdmin(12L));
    }

    @Test
    void userInSpecialGroupIsAdminWhateverItsScheme() {
        save("perm_adminscheme", 2L, "enable", true);
        // The special group is saved with no scheme at all.
        save("perm_admingroup", SPECIAL_GROUP, "isdomain", false);
        save("hrcs_useradmingroup", 31L, "user", 12L, "usergroup", SPECIAL_GROUP);

        assertTrue(isHrAdmin(12L));
        assertFalse(isHrAdmin(11L));
    }
}
