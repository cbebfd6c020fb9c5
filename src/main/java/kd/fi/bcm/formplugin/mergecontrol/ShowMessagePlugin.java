/*
 * Shows a merge task message in the textmessage field. Stack-trace noise is stripped unless the
 * form was opened from bcm_mergeoperationlog while WatchLoggerUtil reports debug mode, in which
 * case the full text is kept.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 合并任务进度执行内容
 *
 */
public class ShowMessagePlugin extends AbstractBaseListPlugin {
    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String message = (String)getView().getFormShowParameter().getCustomParam("message");
        // Debug display needs all four conditions: a non-empty message, a parent view, a parent
        // entity of bcm_mergeoperationlog, and debug mode on.
        boolean isDebug = StringUtils.isNotEmpty(message) && getView().getParentView() != null &&
                getView().getParentView().getEntityId().equals("bcm_mergeoperationlog") &&  WatchLoggerUtil.isDebug();

        if (!isDebug && StringUtils.isNotEmpty(message)){
            // Removes stack frames such as " at pkg.Cls.run(Cls.java:12)" that follow a whitespace
            // or tab, together with an optional trailing CRLF.
            message = message.replaceAll("[\\s\\t]at\\s[a-zA-Z0-9\\.\\_\\$]+\\(([a-zA-Z0-9一-龥\\.\\_\n#:\\s<>])+\\)(\\r\\n){0,1}", "");
            // Drops exception class prefixes of the listed kinds, with an optional "Caused by: "
            // in front.
            message = message.replaceAll("(Caused\\sby:\\s){0,1}[a-zA-Z0-2\\.]*(BcmCslConvert|KD|KDBiz)Exception[:]*", "");
            message = message.replaceAll("\\.\\.\\.\\s[0-9]+\\smore", "");
            // Runs of two or more CRLF pairs are removed entirely; afterwards, repeated bare line
            // feeds collapse to one.
            message = message.replaceAll("(\\r\\n){2,}", "");
            message = message.replaceAll("(\\n){2,}", "\n");
        }
        // A null or empty message is stored unchanged.
        getModel().setValue("textmessage",message);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("close");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "close":
                getView().close();
                break;
        }
    }
}
