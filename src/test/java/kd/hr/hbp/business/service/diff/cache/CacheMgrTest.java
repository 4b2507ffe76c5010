/*
 * Checks that CacheMgr entries are kept apart by the request's account id and by cache type. The
 * same key holds separate values under the handler and implement types. An entry put under one
 * account is not seen from another, and removal under acct-a empties that entry. An empty account
 * id makes reads throw.
 */
package kd.hr.hbp.business.service.diff.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.context.RequestContext;
import org.junit.jupiter.api.Test;

class CacheMgrTest {

    @Test
    void cachesPerAccountAndType() {
        RequestContext.getOrCreate().setAccountId("acct-a");
        CacheMgr.putCache(CacheMgr.getType4DiffHandler(), "k", "handler");
        CacheMgr.putCache(CacheMgr.getType4DiffImplement(), "k", "impl");
        assertEquals("handler", CacheMgr.getCache(CacheMgr.getType4DiffHandler(), "k"));
        assertEquals("impl", CacheMgr.getCache(CacheMgr.getType4DiffImplement(), "k"));

        // Only the account changes; the type and key are the ones just filled under acct-a.
        RequestContext.getOrCreate().setAccountId("acct-b");
        assertNull(CacheMgr.getCache(CacheMgr.getType4DiffHandler(), "k"));

        RequestContext.getOrCreate().setAccountId("acct-a");
        CacheMgr.removeCache(CacheMgr.getType4DiffHandler(), "k");
        assertNull(CacheMgr.getCache(CacheMgr.getType4DiffHandler(), "k"));

        RequestContext.getOrCreate().setAccountId("");
        assertThrows(RuntimeException.class, () -> CacheMgr.getCache(CacheMgr.getType4DiffHandler(), "k"));
    }
}
