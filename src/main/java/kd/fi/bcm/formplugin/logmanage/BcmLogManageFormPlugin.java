/*
 * Edits a model's log settings: a master audit-log switch, one checkbox per transaction type, and
 * an all box that shows whether every type box is ticked. Choosing a model loads its
 * bcm_logsetting record into the form through changeModel and buildFormData. Ticking boxes keeps
 * the all box in step through propertyChanged and markAll. Saving rebuilds the whole record from
 * the form and replaces the stored record for that model in one transaction. If any switch is on
 * and the log service connection check fails, every switch is turned off before the save. Closing
 * with unsaved changes asks for confirmation first.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.auditlog.ESConnectHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class BcmLogManageFormPlugin extends AbstractBaseFormPlugin {

    private static final String MODEL = "model";
    private static final String all = "all";

    /**
     * Maps each transaction type's number, which is also the field key of its checkbox, to its
     * type code; the static block fills it with six entries. A HashMap has no fixed iteration
     * order, so neither does the order of the saved entry rows.
     */
    private static final Map<String, String> transactionTypeFieldList;

    /**
     * Each constant pairs a localized label with the type code stored on a setting entry and with
     * a number used as both the field key and the entry number.
     */
    public enum TransactionTypeEnum{
        DIMENSIONCREATEORIMPORT(new MultiLangEnumBridge("维度创建/导入", "BcmLogManageFormPlugin_0", "fi-bcm-formplugin"), "1", "dimensioncreate"), // 维度创建/导入
        MERGE(new MultiLangEnumBridge("智能合并", "BcmLogManageFormPlugin_1", "fi-bcm-formplugin"), "2", "merge"), // 智能合并
        REPORTEDIT(new MultiLangEnumBridge("报表编制", "BcmLogManageFormPlugin_2", "fi-bcm-formplugin"), "3", "reportedit"), // 报表编制
        ADJUSTENTRY(new MultiLangEnumBridge("调整抵消分录", "BcmLogManageFormPlugin_3", "fi-bcm-formplugin"), "4", "adjustentry"), // 调整抵消分录
        COLLECT(new MultiLangEnumBridge("业务集成", "BcmLogManageFormPlugin_4", "fi-bcm-formplugin"), "5", "collect"), // 业务集成
        EXECUTERULE(new MultiLangEnumBridge("执行规则", "BcmLogManageFormPlugin_5", "fi-bcm-formplugin"), "6", "executerule");// 执行规则

        MultiLangEnumBridge bridge;
        String type;
        String number;

        TransactionTypeEnum(MultiLangEnumBridge bridge, String type, String number) {
            this.bridge = bridge;
            this.type = type;
            this.number = number;
        }
    }

    static {
        transactionTypeFieldList = new HashMap<>();
        for (TransactionTypeEnum transactionType : TransactionTypeEnum.values()) {
            transactionTypeFieldList.put(transactionType.number, transactionType.type);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts from the model the user last chose; it is dropped when the user's permitted model
        // set does not contain it, which leaves the model field empty.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (StringUtils.isNotEmpty(modelId) && !modelIds.contains(Long.parseLong(modelId))) {
            modelId = null;
        }
        this.getModel().setValue("model",StringUtils.isEmpty(modelId)? null: Long.valueOf(modelId));

        // Loads the chosen model's saved settings; with no model set this ends in reset, which
        // only shows the choose-a-valid-model tip.
        this.changeModel();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "save":
                save();
                break;
            case "reset":
                reset();
                break;
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(getModel().getDataChanged()){
            getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "BcmLogManageFormPlugin_11", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,  new ConfirmCallBackListener("close_Confirm", this));
            // The close is cancelled here and is repeated from confirmCallBack only if the user
            // confirms.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mcEvt) {
        super.confirmCallBack(mcEvt);
        String callBackId = mcEvt.getCallBackId();
        if (StringUtils.equals(callBackId, "close_Confirm") && MessageBoxResult.Yes.equals(mcEvt.getResult())) {
            // Cleared first so that the repeated close passes beforeClosed without asking again.
            getModel().setDataChanged(false);
            getView().close();
        }
    }

    private void changeModel() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        if (modelDy == null) {
            this.reset();
            return;
        }
        //存到userSelect中
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelDy.getString("id"));
        Map<String, Boolean> logSetMap = buildFormData(modelDy);
        // buildFormData returns an empty map only when the model has no setting record, so the
        // boxes are cleared rather than left with the previous model's values.
        if(logSetMap.size() == 0) {
            reset();
        }
        for (Map.Entry<String, Boolean> entry : logSetMap.entrySet()) {
            this.getModel().setValue(entry.getKey(), entry.getValue());
        }
        // 是否全部勾选
        markAll();
    }

    private void markAll() {
        // Counts ticked type boxes, not isopenauditlog; a null value reads as "null" and counts as
        // unticked. With 5 of 6 ticked, cnt is 5 and the all box ends false; only 6 of 6 sets it
        // true.
        int cnt = 0;
        IDataModel model = this.getModel();
        for(String transactionType : transactionTypeFieldList.keySet()){
            if(Boolean.parseBoolean(String.valueOf(model.getValue(transactionType)))) {
                cnt++;
            }
        }

        // The all box is written inside beginInit/endInit so the write is not handled as a user
        // change, which would send it through the all case of propertyChanged and overwrite every
        // type box. The view is then refreshed explicitly.
        model.beginInit();
        model.setValue(all, false);
        if (cnt == transactionTypeFieldList.size()) {
            model.setValue(all, true);
        }
        model.endInit();
        getView().updateView(all);
    }

    private Map<String, Boolean> buildFormData(DynamicObject modelDy) {
        Long modelId = modelDy.getLong("id");
        // Loads at most one setting record for the model, with its master switch and the number
        // and enable flag of each transaction entry.
        DynamicObject logSetting = BusinessDataServiceHelper.loadSingle("bcm_logsetting",
                "isopenauditlog,transactionlogsetting.number,transactionlogsetting.isenable",
                new QFilter("model", "=", modelId).toArray());
        Map<String, Boolean> logSetMap = new HashMap<>();
        if (logSetting == null) {
            return logSetMap;
        }
        logSetMap.put("isopenauditlog", logSetting.getBoolean("isopenauditlog"));
        DynamicObjectCollection transactionLogSet = logSetting.getDynamicObjectCollection("transactionlogsetting");
        transactionLogSet.forEach(x -> {
            // Entries whose number is not one of the enum's numbers are skipped, so they never
            // reach a form field; if a number repeats, the last row wins.
            if(x != null && transactionTypeFieldList.containsKey(x.getString("number"))) {
                logSetMap.put(x.getString("number"), x.getBoolean("isenable"));
            }
        });
        return logSetMap;
    }

    private void reset() {
        IDataModel model = this.getModel();
        DynamicObject modelDy = (DynamicObject) model.getValue("model");
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "BcmLogManageFormPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The writes are grouped inside beginInit/endInit so they are not handled one by one as
        // changes; the whole view is refreshed at the end.
        model.beginInit();
        model.setValue("isopenauditlog", false);
        for(String transactionType : transactionTypeFieldList.keySet()){
            this.getModel().setValue(transactionType, false);
        }
        model.setValue(all, false);
        model.endInit();
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key){
            case all:
                model.beginInit();
                // The new value of the all box is taken from the first change-set entry and copied
                // onto every type box, and each box is refreshed on the view as it is set.
                Boolean flag = Boolean.valueOf(String.valueOf(e.getChangeSet()[0].getNewValue()));
                for(String transactionType : transactionTypeFieldList.keySet()){
                    getModel().setValue(transactionType, flag);
                    getView().updateView(transactionType);
                }
                model.endInit();
                break;
            case MODEL:
                this.changeModel();
                break;
            default:
                // Any other field, including isopenauditlog and each type box, recomputes the all
                // box.
                markAll();
                break;
        }
    }

    private void save() {
        IDataModel model = this.getModel();
        DynamicObject modelDy = (DynamicObject) model.getValue("model");
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "BcmLogManageFormPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean hasOpen = false;
        Boolean isOpenAuditlog = Boolean.valueOf(String.valueOf(model.getValue("isopenauditlog")));
        Long modelId = modelDy.getLong("id");

        // A new record is built instead of editing the stored one; the old record is deleted below
        // and this one is saved in its place.
        DynamicObject logSettingDy = BusinessDataServiceHelper.newDynamicObject("bcm_logsetting");
        logSettingDy.set("model", modelId);
        logSettingDy.set("isopenauditlog", isOpenAuditlog);
        hasOpen = hasOpen || isOpenAuditlog;
        DynamicObjectCollection transactionLogManageEntry = logSettingDy.getDynamicObjectCollection("transactionlogsetting");
        for (Map.Entry<String, String> transactionType : transactionTypeFieldList.entrySet()){
            // One entry row per known type, holding its number, type code and box state; for
            // example, a ticked merge box gives number merge, type 2 and isenable true.
            DynamicObject cur = transactionLogManageEntry.addNew();
            cur.set("number", transactionType.getKey());
            cur.set("type", transactionType.getValue());
            boolean isOpenTranslog = Boolean.parseBoolean(String.valueOf(model.getValue(transactionType.getKey())));
            cur.set("isenable", isOpenTranslog);
            hasOpen = hasOpen || isOpenTranslog;
        }
        // The connection is checked only when at least one switch is on; with everything off,
        // logServiceDown is false and no check is made.
        boolean logServiceDown = hasOpen && !ESConnectHelper.isConnecting();
        try (TXHandle tx = TX.required()) {
            try {
                if (logServiceDown) {
                    // 如果检测到连接异常，则自动关闭所有日志开关
                    logSettingDy.set("isopenauditlog", false);
                    // Both the record about to be saved and the form fields are switched off, so
                    // what is stored matches what the user sees.
                    model.setValue("isopenauditlog", false);
                    transactionLogManageEntry.forEach(logEntry -> {
                        // 关闭该事务日志
                        logEntry.set("isenable", false);
                        model.setValue(logEntry.getString("number"), false);
                    });
                }
                // Delete and save for the same model run inside one transaction, so the model's
                // earlier record is replaced, and a failed save also rolls back the delete.
                DeleteServiceHelper.delete("bcm_logsetting", new QFilter("model", "=", modelId).toArray());
                SaveServiceHelper.save(new DynamicObject[]{logSettingDy});
                getModel().setDataChanged(false);
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and is rethrown, so neither a
                // notification nor any later step runs.
                tx.markRollback();
                throw ex;
            }
        }
        // The same connection result is used here. If it was reported down, the saved all-off state is
        // shown as an error, and the cache, cube flag and operation-log steps are skipped.
        if (logServiceDown) {
            String msg = ResManager.loadKDString("日志服务连接异常，已自动关闭审计日志和关键事务日志。",
                  "BcmLogManageFormPlugin_10",
                  "fi-bcm-formplugin",
                  new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        // Drops the shared cache entry for bcm_logsetting so it no longer holds the old settings.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[]{"bcm_logsetting-OpLogHelper"});
        // Passes the master switch value read from the form to the cube named by the model number.
        OlapEnhancementHelper.updateCubeEnableAudit(modelDy.getString("number"), isOpenAuditlog);//更新模型上审计字段
        writeOplog(modelDy.getString("shownumber"));
    }

    private void writeOplog(String modelShowNumber) {
        // Records the save with the model's show number followed by the localized log-settings
        // label.
        writeSuccessLog(OpItemEnum.SAVE.getName(), modelShowNumber + " " + ResManager.loadKDString("日志设置", "BcmLogManageFormPlugin_9", "fi-bcm-formplugin", new Object[0]));
    }
}
