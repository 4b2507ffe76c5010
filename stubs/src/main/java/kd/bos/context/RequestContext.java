// Stand-in for the platform: the context of the current request (user, org, tenant, account, language), per thread.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * {@link #get()} is null until a context is set on the thread ({@link #set}, {@link #copyAndSet})
 * or created with {@link #getOrCreate()}.
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes the context the current one of this thread (null clears it). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** Sets a copy of the given context as the current one of this thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.currUserId = rc.currUserId;
        copy.orgId = rc.orgId;
        copy.tenantId = rc.tenantId;
        copy.accountId = rc.accountId;
        copy.lang = rc.lang;
        copy.traceId = rc.traceId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
