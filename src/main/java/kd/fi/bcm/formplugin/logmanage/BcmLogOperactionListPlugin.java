/*
 * Limits the inherited operation-log list to records whose bizapp number is cm, and adds a
 * bar_next button that opens the bcm_log_operation_web_inh list. The button is shown only when
 * both bos_log_operation_web and bcm_log_operation_web_inh are defined as form metadata.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * bcm系统审计日志中间页插件
 *
 */
public class BcmLogOperactionListPlugin extends LogOperactionListPlugin {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmLogOperactionListPlugin.class);
    public static final String BCM_LOG_OPERATION_WEB_INH = "bcm_log_operation_web_inh";
    public static final String BOS_LOG_OPERATION_WEB = "bos_log_operation_web";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter q = new QFilter("bizapp.number", "=", "cm");
        // Added after the superclass filters, so the cm condition narrows them further.
        e.getQFilters().add(q);
    }

    public void afterCreateNewData(EventObject e) {
        // The button stays hidden unless both form numbers are found in the metadata store.
        this.getView().setVisible(checkClassification(), "bar_next");
    }

    /**
     * 校验元数据是否都存在
     */
    private boolean checkClassification() {
        return BcmLogOperateUtil.checkClassification(BOS_LOG_OPERATION_WEB, BCM_LOG_OPERATION_WEB_INH);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("bar_next");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_next":
                // Opens the inherited list in a new main tab and leaves this page open.
                oppenNewLog();
                break;
            default:
                break;
        }
    }

    /**
     * 打开新日志列表
     */
    private void oppenNewLog() {
        BcmLogOperateUtil.oppenNewLog(BCM_LOG_OPERATION_WEB_INH, getView());
    }

}
