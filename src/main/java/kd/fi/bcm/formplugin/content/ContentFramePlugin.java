/*
 * Points the form's "iframeap" frame at the address returned by ContentClientService.getSrc once
 * new data is created. If the lookup or assignment throws, the user sees an error notification
 * carrying the exception message, and the attempted address is logged with the stack trace.
 */
package kd.fi.bcm.formplugin.content;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.content.ContentClientService;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ContentFramePlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ContentFramePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Set before the try so the catch block can log whatever address was obtained, or the
        // empty string if getSrc itself threw.
        String src = "";
        try {
            IFrame iframe = this.getView().getControl("iframeap");
            src = ContentClientService.getSrc();
            iframe.setSrc(src);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("客户端打开内容服务：%s", "ContentFramePlugin_0", "fi-bcm-formplugin", ex.getMessage()));
            logger.error("IFrame.src: {} \n{}", src, ThrowableHelper.toString(ex));
        }
    }
}
