/*
 * Keeps string values in local in-memory caches, one per current account id and type name, all
 * built from the same config read from system properties. The four getType4 methods give callers
 * the type names. getCache, putCache and removeCache each look up the account first, so every call
 * fails with a RuntimeException when no account id is set.
 */
package kd.hr.hbp.business.service.diff.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CacheMgr {

    private static Log logger = LogFactory.getLog(CacheMgr.class);

    /**
     * Each limit is read once, at class load, from a system property with the default shown; a
     * non-numeric property makes Integer.parseInt throw, and class initialisation fails.
     */
    private static CacheConfigInfo cacheConfig = new CacheConfigInfo() {
        {
            setTimeout(Integer.parseInt(System.getProperty("diff.handler.timeout", "7200")));
            setMaxMemSize(Integer.parseInt(System.getProperty("diff.handler.max-mem-size", "100")));
            setMaxItemSize(Integer.parseInt(System.getProperty("diff.handler.max-item-size", String.valueOf(100 * 1000))));
            setTimeToLive(true);
        }
    };

    private static CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();

    private static final String DIFF_HANDLER = "HBP_DIFF_HANDLER";

    private static final String DIFF_HANDLER_TARGET = "HBP_DIFF_HANDLER_TARGET";

    private static final String DIFF_IMPLEMENT = "HBP_DIFF_IMPLEMENT";

    private static final String DIFF_API_AOP = "HBP_DIFF_API_AOP";

    public static String getType4DiffHandler(){
        return DIFF_HANDLER;
    }

    public static String getType4DiffHandlerTarget(){
        return DIFF_HANDLER_TARGET;
    }

    public static String getType4DiffImplement(){
        return DIFF_IMPLEMENT;
    }

    public static String getType4DiffApiAop(){
        return DIFF_API_AOP;
    }

    public static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        // Null and an empty string are both treated as missing, so no cache is ever keyed by an
        // empty account.
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。","CacheMrg_0", "hrmp-hbp-business", new Object[0]));
        }
        return acctId;
    }

    public static String getCache(String type, String key){
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        // The cast relies on putCache being the only writer here, and putCache stores only
        // strings.
        return (String) cache.get(key);
    }

    public static void putCache(String type, String key, String value){
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        cache.put(key, value);
    }

    public static void removeCache(String type, String key){
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        // The key is wrapped in a one-element array to match the remove signature.
        cache.remove(new String[]{key});
    }

}
