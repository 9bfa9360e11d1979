// Stand-in for the Kingdee Cosmic platform: the current request's user, org, account and language.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * Every field starts at a fixed value here. The platform's context instead carries the
     * signed-in user, org, account and tenant of the actual request.
     */
    private long currUserId = 1L;
    private long orgId = 100000L;
    private String accountId = "standin";
    private String tenantId = "standin";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    private String loginIP = "127.0.0.1";
    private String client = "console";

    /** The context of the current thread; a thread without one gets the run's administrator context. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = source.copy();
        CURRENT.set(copy);
        return copy;
    }

    RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.lang = lang;
        c.traceId = traceId;
        c.loginIP = loginIP;
        c.client = client;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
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

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }
}
