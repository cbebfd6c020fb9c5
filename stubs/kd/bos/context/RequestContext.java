// Stand-in for the host platform: the signed-in user's request context, read from stub-host.properties.
package kd.bos.context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * One context per thread. The stand-in user, account, tenant, organisation and language come from the
 * settings file stub-host.properties on the class path, or from the file named by the system property
 * "stub.host.settings".
 */
public class RequestContext implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile Properties settings;

    private String userId;
    private String userName;
    private String accountId;
    private String tenantId;
    private long orgId;
    private Lang lang;
    private String requestId;
    private String traceId;
    private String globalSessionId;
    private String client;
    private String loginIP;
    private String clientFullContextPath;
    private String queryString;

    /** The context of this thread; a thread that has none gets the signed-in stand-in user's. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = fromSettings();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes the given context (a copy of it) the context of this thread. */
    public static void set(RequestContext rc) {
        CURRENT.set(rc == null ? null : rc.copy());
    }

    static RequestContext fromSettings() {
        Properties p = settings();
        RequestContext rc = new RequestContext();
        rc.userId = p.getProperty("user.id", "1");
        rc.userName = p.getProperty("user.name", "administrator");
        rc.accountId = p.getProperty("account.id", "1");
        rc.tenantId = p.getProperty("tenant.id", "local");
        rc.orgId = Long.parseLong(p.getProperty("org.id", "100000").trim());
        rc.lang = Lang.from(p.getProperty("lang", "zh_CN"));
        rc.client = p.getProperty("client", "web");
        rc.loginIP = p.getProperty("login.ip", "127.0.0.1");
        rc.clientFullContextPath = p.getProperty("context.path", "http://127.0.0.1/ierp/");
        rc.requestId = UUID.randomUUID().toString();
        rc.traceId = Long.toHexString(UUID.randomUUID().getMostSignificantBits());
        rc.globalSessionId = p.getProperty("session.id", UUID.randomUUID().toString().replace("-", ""));
        rc.queryString = "";
        return rc;
    }

    /** The settings file, loaded once. */
    public static Properties settings() {
        Properties p = settings;
        if (p == null) {
            synchronized (RequestContext.class) {
                p = settings;
                if (p == null) {
                    p = new Properties();
                    String file = System.getProperty("stub.host.settings");
                    try (InputStream in = file != null ? new FileInputStream(file)
                            : RequestContext.class.getClassLoader().getResourceAsStream("stub-host.properties")) {
                        if (in != null) {
                            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot read the host settings: " + e.getMessage(), e);
                    }
                    settings = p;
                }
            }
        }
        return p;
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.userName = userName;
        rc.accountId = accountId;
        rc.tenantId = tenantId;
        rc.orgId = orgId;
        rc.lang = lang;
        rc.requestId = requestId;
        rc.traceId = traceId;
        rc.globalSessionId = globalSessionId;
        rc.client = client;
        rc.loginIP = loginIP;
        rc.clientFullContextPath = clientFullContextPath;
        rc.queryString = queryString;
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public String getUid() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public String getQueryString() {
        return queryString;
    }
}
