/*
 * Fills the listresults entry with one row per non-empty item of the semicolon-separated log
 * passed by the caller. Each row gets a status text, the operation type's name and the cleaned
 * message, with a leading warning tag and the KDException class name stripped. Status code "1"
 * marks every row as not run. Otherwise a row is a failure when its text holds the error marker,
 * which is then removed, and a success when it does not.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class AdjustProgressTipCreatePlugin extends AbstractBaseListPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String log = (String) this.getView().getFormShowParameter().getCustomParam("log");
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        // The log and status parameters must both be present, since trim here and split below are
        // called on them directly.
        String trim = status.trim();
        AdjustOperTypeEnum oper = AdjustOperTypeEnum.getEnumByValue(Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("operationtype").toString()));
        String[] logStrs = log.split(";");
        // Empty pieces are dropped, so "a;;b;" yields two rows and an empty log adds none.
        List<String> lotLost = Arrays.stream(logStrs).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (lotLost.size() > 0) {
            this.getModel().batchCreateNewEntryRow("listresults", lotLost.size());
            this.getModel().beginInit();
            String curLogStr = null;
            String sucess = ResManager.loadKDString("成功", "ISBasedataBatchListPlugin_1", AdjustProgressTipCreatePlugin.FI_BCM_FORMPLUGIN);
            String faild = ResManager.loadKDString("失败", "ISBasedataBatchListPlugin_2", AdjustProgressTipCreatePlugin.FI_BCM_FORMPLUGIN);
            String running = ResManager.loadKDString("未执行", "AdjustProgressTipCreatePlugin_1", AdjustProgressTipCreatePlugin.FI_BCM_FORMPLUGIN);
            String statusMsg = "";
            // The tag is "<Warning>", built from the enum constant name; only a tag at the very
            // start of an item is removed.
            String warning = String.format("<%s>", ErrorLevel.Warning.name());
            for (int i = 0; i < lotLost.size(); i++) {
                curLogStr = lotLost.get(i);
                if (StringUtils.isNotEmpty(curLogStr) && curLogStr.startsWith(warning)) {
                    curLogStr = curLogStr.substring(warning.length());
                }
                if (StringUtils.isNotEmpty(curLogStr)) {
                    curLogStr = curLogStr.replace("kd.bos.exception.KDException", "");
                }
                // The not-run check uses the whole operation's status, so it overrides any error
                // marker in the message text.
                if (trim.equals("1")) {
                    statusMsg = running;
                } else if (curLogStr.contains("/**ERROR**/")) {
                        statusMsg = faild;
                        curLogStr = curLogStr.replace("/**ERROR**/", "");
                    } else {
                        statusMsg = sucess;
                    }
                this.getModel().setValue("status", statusMsg, i);
                this.getModel().setValue("name", oper.getName(), i);
                this.getModel().setValue("detailrunmsg", curLogStr, i);
            }
            this.getModel().endInit();
        }
    }
}
