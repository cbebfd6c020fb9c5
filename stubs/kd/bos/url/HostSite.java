// Stand-in for the host platform: its own web site, which answers the addresses under the context path in this process.
package kd.bos.url;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.session.SessionManager;

/**
 * The site's services that the code calls over HTTP: the attachment preview (attachment/preview.do?path=...) answers, as JSON,
 * the address the stored file is shown at ({"url": its download address}). A call without the session's ticket (kd_cs_ticket)
 * is refused (HTTP 403), a file the attachment store does not hold is not found (HTTP 404), as is any other address.
 * As a target environment of another one, the site lists its data centres (auth/getAllDatacenters.do: its one account, the
 * signed-in one) and grants an app token (api/getAppToken.do, a JSON post) to a third-party app registered on the site: a row
 * of host_thirdapp (entered on its plain page: number the app id, secret its secret); any other app or secret is refused.
 */
public final class HostSite {

    private HostSite() {
    }

    /** Whether the address is one of the site's own (under the signed-in context's path). */
    public static boolean serves(String url) {
        return url != null && url.startsWith(UrlService.getDomainContextUrl() + "/");
    }

    /** The site's answer to a GET of the address. */
    public static String get(String url) throws IOException {
        int query = url.indexOf('?');
        String service = url.substring(UrlService.getDomainContextUrl().length() + 1, query < 0 ? url.length() : query);
        String path = null;
        List<String> tickets = new ArrayList<>();
        for (String pair : query < 0 ? new String[0] : url.substring(query + 1).split("&")) {
            String name = pair.substring(0, Math.max(pair.indexOf('='), 0));
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8.name());
            if ("path".equals(name)) {
                path = value;
            } else if ("kd_cs_ticket".equals(name)) {
                tickets.add(value);
            }
        }
        if ("auth/getAllDatacenters.do".equals(service)) {
            java.util.Map<String, Object> account = new java.util.LinkedHashMap<>();
            account.put("accountId", RequestContext.get().getAccountId());
            account.put("accountName", RequestContext.get().getTenantId());
            account.put("default", true);
            return com.alibaba.fastjson.JSON.toJSONString(java.util.Collections.singletonList(account));
        }
        if (!"attachment/preview.do".equals(service) || path == null) {
            throw new IOException("HTTP 404 from " + service);
        }
        if (!tickets.contains(SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId()))) {
            throw new IOException("HTTP 403 from " + service + ": no ticket of the session");
        }
        if (!FileServiceFactory.getAttachmentFileService().exists(path)) {
            throw new IOException("HTTP 404 from " + service + ": no file " + path);
        }
        return com.alibaba.fastjson.JSON.toJSONString(java.util.Collections.singletonMap("url", UrlService.getAttachmentFullUrl(path)));
    }

    /** The site's answer to a JSON post to the address. */
    public static String post(String url, String json) throws IOException {
        String service = url.substring(UrlService.getDomainContextUrl().length() + 1);
        if (!"api/getAppToken.do".equals(service)) {
            throw new IOException("HTTP 404 from " + service);
        }
        com.alibaba.fastjson.JSONObject request = com.alibaba.fastjson.JSON.parseObject(json);
        java.util.Map<String, Object> answer = new java.util.LinkedHashMap<>();
        boolean registered = RequestContext.get().getAccountId().equals(request.getString("accountId"))
                && kd.bos.servicehelper.QueryServiceHelper.exists("host_thirdapp", new kd.bos.orm.query.QFilter[] {
                        new kd.bos.orm.query.QFilter("number", "=", request.getString("appId")),
                        new kd.bos.orm.query.QFilter("secret", "=", request.getString("appSecuret")) });
        if (registered) {
            answer.put("state", "success");
            answer.put("data", java.util.Collections.singletonMap("app_token", java.util.UUID.randomUUID().toString()));
        } else {
            answer.put("state", "error");
            answer.put("errorMsg", "app " + request.getString("appId") + " is not registered with this secret");
        }
        return com.alibaba.fastjson.JSON.toJSONString(answer);
    }
}
