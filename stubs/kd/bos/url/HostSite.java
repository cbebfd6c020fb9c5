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
}
