package kd.fi.bcm.business.content;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

/**
 * The client page of the content service that the content frame shows: the system property
 * "bcm.content.url" names the service, otherwise it is served under the site's own address.
 */
public class ContentClientService {

    public static final String PROPERTY = "bcm.content.url";

    public static String getSrc() {
        String service = System.getProperty(PROPERTY, UrlService.getDomainContextUrl() + "/content");
        // The service opens the content of the signed-in account.
        return service + (service.contains("?") ? "&" : "?") + "accountId=" + RequestContext.get().getAccountId();
    }
}
