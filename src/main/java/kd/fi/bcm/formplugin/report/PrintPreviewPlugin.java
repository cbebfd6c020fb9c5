/*
 * Shows a file preview in the form's "iframeap" frame, using the "src" custom parameter. The URL
 * is first given a "kd_cs_ticket" parameter holding the CSRF token of the current session, and the
 * frame is pointed at it. The URL is then requested with the session encrypted. If the JSON reply
 * has a "url" field, the frame is repointed there. Any URL that reaches the log goes through
 * maskTicket first, so the token value is not written out.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class PrintPreviewPlugin extends AbstractFormPlugin {
    /**
     * Both messages logged in this class (the rebuilt URL and the failed fetch) pass the URL
     * through maskTicket before logging.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Object src = this.getView().getFormShowParameter().getCustomParams().get("src");
        IFrame iframeCtrl = (IFrame)this.getView().getControl("iframeap");
        if (src != null) {
            String rebuildSrc = this.rebuildFileUrl(src.toString());
            // The frame gets the ticketed URL straight away, so the preview still has a source if
            // the fetch below fails or the reply has no "url".
            iframeCtrl.setSrc(rebuildSrc);

            try {
                // Starts empty so that, if the GET throws, the error log shows an empty response
                // instead of stale text.
                String response = "";

                try {
                    response = HttpClientUtils.get(EncreptSessionUtils.encryptSession(rebuildSrc));
                    // If the reply is not JSON or has no "url", the frame keeps the rebuilt URL; a
                    // parse failure lands in the catch below.
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    Object url = jsonObject.get("url");
                    if (url != null) {
                        iframeCtrl.setSrc(url.toString());
                    }
                } catch (Exception ex) {
                    // The failure is logged and swallowed, so opening the form does not fail
                    // because of the preview fetch.
                    log.error("PrintPreviewPlugin.HttpClientUtils.getSourceURl:" + maskTicket(rebuildSrc) + ",response JSON is:" + response);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Adds the token only to a non-empty URL that has no kd_cs_ticket yet, so a repeated call does
     * not add it twice. The separator is always '&', for example "p?id=7" becomes
     * "p?id=7&kd_cs_ticket=<token>".
     */
    private String rebuildFileUrl(String attachmentPreviewUrl) {
        if (StringUtils.isNotEmpty(attachmentPreviewUrl) && !attachmentPreviewUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(attachmentPreviewUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            attachmentPreviewUrl = builder.toString();
        }

        log.info("经过处理后的上传图片地址为：" + maskTicket(attachmentPreviewUrl));
        return attachmentPreviewUrl;
    }

    // hides the session ticket value so it does not end up in the logs
    private static String maskTicket(String url) {
        // The pattern stops at the next '&', so "p?a=1&kd_cs_ticket=xyz&b=2" becomes
        // "p?a=1&kd_cs_ticket=***&b=2"; a null URL is returned as null.
        return url == null ? null : url.replaceAll("kd_cs_ticket=[^&]*", "kd_cs_ticket=***");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
}
