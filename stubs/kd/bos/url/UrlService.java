// Stand-in for the host platform: the addresses of the web site and of its attachments.
package kd.bos.url;

import kd.bos.context.RequestContext;

/** The site address is the signed-in context's path (context.path of stub-host.properties). */
public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = RequestContext.get().getClientFullContextPath();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The download address of a stored attachment's path. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    /** The preview address of a stored attachment's path. */
    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
