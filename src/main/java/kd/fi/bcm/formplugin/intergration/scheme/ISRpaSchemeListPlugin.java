/*
 * Runs the list page of RPA schemes for the currently selected model. Toolbar items go through
 * itemClick and row buttons through click, leading to delete, enable or disable, restore, export,
 * start-RPA, download and open-scheme actions; each acts on the first selected row, or on the
 * focused row for row buttons. The model id is kept in the page cache under KEY_MODEL_ID:
 * afterCreateNewData sets it, propertyChanged replaces it, and validate blocks toolbar and
 * property handling until it exists. Export and start-RPA open a modal parameter form. Its close
 * callback either logs an export, or splits organisations across robots, dispatches RPA tasks and
 * saves the task rows and the scheme status in one transaction.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * rpa方案列表
 *
 */
public class ISRpaSchemeListPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the bill list control. Every action reads its selected or focused rows from here, and
     * refresh() reloads it.
     */
    private static final String ctl_billlistap = "billlistap";            // RPA方案管理
    /**
     * Key of the model F7 field. getF7SelectId reads its selected id when forms are opened and
     * task rows are built.
     */
    private static final String ctl_model = "model";          // 模型

    /**
     * Toolbar item keys dispatched in itemClick. btn_exportdata and btn_startrpa share one
     * handler, and the clicked key later decides the actionType passed to the parameter form.
     */
    private static final String btn_addnew = "btn_addnew1";            // 新增
    private static final String btn_refresh = "btn_refresh1";          // 刷新
    private static final String btn_delete = "btn_delete1";            // 删除
    private static final String btn_enable = "btn_enable1";            // 生效
    private static final String btn_disable = "btn_disable1";          // 失效
    private static final String btn_startrpa = "btn_startrpa1";        // 启动RPA
    private static final String btn_exportdata = "btn_exportdata1";    // 导出数据
    private static final String btn_download = "btn_download1";        // 下载
    private static final String btn_restore = "btn_restore1";          // 恢复执行状态

    /**
     * Keys of clickable controls registered in registerListener; click dispatches them against the
     * list's focused row.
     */
    private static final String CLICK_EDIT = "btn_edit";               //查看
    private static final String CLICK_LOG = "btn_log";                 //查看日志
    private static final String toolbarap = "toolbarap";

    /**
     * 操作员名字描述-新增
     */
    private static String getOperationCreateNew() {
        // Each loader returns a localised label from the fi-bcm-formplugin resource bundle. These
        // labels are the operation names passed to writeOperationLog and writeLog.
        return ResManager.loadKDString("新增", "ISRpaSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-删除
     */
    public static String getOperationDel() {
        return ResManager.loadKDString("删除", "ISRpaSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-生效
     */
    private String getOperationEnable() {
        return ResManager.loadKDString("生效", "ISRpaSchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-失效
     */
    private String getOperationDisable() {
        return ResManager.loadKDString("失效", "ISRpaSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-启动RPA
     */
    private String getOperationStartRPA() {
        return ResManager.loadKDString("启动RPA", "ISRpaSchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-导出数据
     */
    public static String getOperationExportData() {
        return ResManager.loadKDString("导出数据", "ISRpaSchemeListPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-下载
     */
    private String getOperationDownload() {
        return ResManager.loadKDString("下载", "ISRpaSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作员名字描述-查看日志
     */
    private String getOperationShowLog() {
        return ResManager.loadKDString("查看日志", "ISRpaSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作状态成功
     */
    public static String getOperationStstusSuccess() {
        // The success and failure labels use keys of the ISSchemeListPlugin_ series rather than
        // this class's own, so their text is shared with every other use of those keys.
        return ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作状态失败
     */
    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //批量控件清单
        this.addItemClickListeners(this.toolbarap + "1");
        addClickListeners(CLICK_EDIT, CLICK_LOG);
        this.addItemClickListeners(this.toolbarap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The caller may pass the model as custom parameter KEY_MODEL_ID. A non-empty value other
        // than "0" is also saved as the user's model choice; otherwise the id is recovered from
        // the user's earlier choice through the model field.
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelId) && !modelId.equals("0")) {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        }
        // The id is cached before branching, so validate() sees exactly the id chosen here. An
        // empty value keeps toolbar and model-change handling disabled for the whole page.
        getPageCache().put("KEY_MODEL_ID", modelId);
        if (StringUtils.isEmpty(modelId) || (modelId.equals("0"))) {
            BillList billList = getView().getControl(ctl_billlistap);
            // With no usable model, the list gets the never-true filter 1!=1, so it opens with no
            // rows at all.
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
        } else {
            //设置自动完成UI上模型字段的默认值
            this.getModel().setValue(ctl_model, modelId);
            // Reloads the list so that setFilter can add its model condition to the query.
            refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Row buttons use the focused row, while toolbar actions use getSelectedRows(). The two
        // can therefore point at different schemes when the focused row is not the checked one.
        BillList billList = getView().getControl(ctl_billlistap);
        // A click with no focused row shows a hint instead of opening anything.
        Object focusRowPkId = billList.getFocusRowPkId();
        if (focusRowPkId == null) {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。",
                    "ISRpaSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        String schemeId = focusRowPkId.toString();
        // Unknown keys fall through without action; the super call has already received the event.
        switch (key) {
            case CLICK_EDIT:
                // 查看
                this.openRpaScheme(schemeId);
                break;
            case CLICK_LOG:
                // 查看日志
                this.openTaskLogView(schemeId);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar item, including refresh and add-new, does nothing while no model id is
        // cached.
        if (!validate()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case btn_refresh:
                refresh();
                break;
            case btn_delete:
                actionDelete();
                break;
            case btn_enable:
            case btn_disable:
                setUsable(key);
                break;
            case btn_exportdata:
            case btn_startrpa:
                openExportCofig(key);
                break;
            case btn_download:
                openDownload();
                break;
            case btn_addnew:
                // A null pkId makes the scheme form open in add-new mode, with a page id ending in
                // "-null".
                openRpaScheme(null);
                break;
            case btn_restore:
                restoreStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 删除按钮操作
     */
    private void actionDelete() {
        // Only the first selected row is deleted. Its key is parked in the page cache because the
        // user's answer arrives in a later event, confirmCallBack with the id delete_confirm.
        BillList billList = getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows != null && rows.size() >= 1) {
            getPageCache().put("schemeID", rows.get(0).getPrimaryKeyValue().toString());
            getView().showConfirm(ResManager.loadKDString("确认删除当前方案？", "ISRpaSchemeListPlugin_17", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_confirm", this));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。",
                    "ISRpaSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]), 1500);
        }
    }

    /**
     * 下载按钮，打开下载列表页面
     */
    private void openDownload() {
        // Opens the export URL list as a 960 by 580 modal with multi-select. Both the custom
        // parameter and the list filter use the current model id, which is parsed as a Long for
        // the filter.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_exporturllist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("modelId", getModelId());
        List<QFilter> qFilters = Lists.newArrayList(new QFilter("model", "=", Long.valueOf(getModelId())));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        getView().showForm(showParameter);
    }

    /**
     * 打开界面，保存或者查看方案
     *
     * @param pkId
     */
    private void openRpaScheme(String pkId) {
        Map<String, Object> map = new HashMap<>();
        map.put("pkId", pkId);
        map.put("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(getView(), ctl_model));
        if (StringUtils.isEmpty(pkId)) {
            map.put("addNew", "add_new");
        }
        // The addNewClose callback id makes closedCallBack refresh this list when the scheme form
        // closes.
        openFormView("bcm_isrpascheme", map, pkId, new CloseCallBack(this, "addNewClose"));
    }

    /**
     * 恢复状态到未执行
     */
    private void restoreStatus() {
        BillList billList = getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows != null && rows.size() >= 1) {
            // Sets the first selected scheme's excstatus to "0", the not-executed state named in
            // getExecStatus. A scheme stuck at "3" (executing) can then be started again, since
            // openExportCofig refuses start-RPA while excstatus is "3".
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bcm_isrpascheme");
            scheme.set("excstatus", "0");
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            refresh();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。",
                    "ISRpaSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]), 1500);
        }
    }
    
    /**
     * 生效/失效
     *
     * @param key
     */
    private void setUsable(String key) {
        BillList billList = getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Only the first selected row is switched; any other selected rows stay as they are.
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。",
                    "ISRpaSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        // btn_enable writes status "1" and btn_disable writes "0". Both then show a success
        // message and write an operation log with the row's number and name.
        if (StringUtil.equals(btn_enable, key)) {
            updateStatus(true, rows.get(0).getPrimaryKeyValue());
            getView().showSuccessNotification(ResManager.loadKDString("生效成功。",
                    "ISRpaSchemeListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            writeOperationLog(getOperationEnable(), rows.get(0).getNumber(), rows.get(0).getName(), ISRpaSchemeListPlugin.getOperationStstusSuccess());
        } else if (StringUtil.equals(btn_disable, key)) {
            updateStatus(false, rows.get(0).getPrimaryKeyValue());
            getView().showSuccessNotification(ResManager.loadKDString("失效成功。",
                    "ISRpaSchemeListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            writeOperationLog(getOperationDisable(), rows.get(0).getNumber(), rows.get(0).getName(), ISRpaSchemeListPlugin.getOperationStstusSuccess());
        }
        refresh();
    }

    /**
     * 生效/失效
     *
     * @param isUsable
     * @param pKValue
     */
    private void updateStatus(boolean isUsable, Object pKValue) {
        // Loads only the id and status fields, changes status and saves that partial object. If no
        // scheme has this id, nothing is written.
        QFilter filter = new QFilter("id", "=", pKValue);
        DynamicObject dos = BusinessDataServiceHelper.loadSingle(
                "bcm_isrpascheme", "id, status", new QFilter[]{filter});
        if (dos != null) {
            dos.set("status", isUsable ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[]{dos});
        }
    }

    /**
     * 打开配置界面
     *
     * @param itemkey
     */
    private void openExportCofig(String itemkey) {
        BillList billList = getControl(ctl_billlistap);
        ListSelectedRowCollection dy = billList.getSelectedRows();
        if (dy == null || dy.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。",
                    "ISRpaSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        // The primary key is cast straight to Long. The same id is later passed to the parameter
        // form as rpaScheme and read back in closedCallBack.
        Long id = (Long) dy.get(0).getPrimaryKeyValue();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_isrpascheme");
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("方案不存在，或者已被删除。", "ISRpaSchemeListPlugin_26",
                    "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        } else if (!scheme.getBoolean("scheme.status")) {
            getView().showTipNotification(ResManager.loadKDString("所选机器人方案中的集成方案为禁用状态，请检查。", "ISRpaSchemeListPlugin_24",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (btn_startrpa.equals(itemkey)) {
            if ("3".equals(scheme.getString("excstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("当前方案执行状态为执行中，不可启动RPA。", "ISRpaSchemeListPlugin_23",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            } else if (!scheme.getBoolean("status")) {
                getView().showTipNotification(ResManager.loadKDString("所选方案已失效，请检查。", "ISRpaSchemeListPlugin_25",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The parameter form returns its data through the executeParam callback. actionType "man"
        // marks a plain export and "rpa" a robot start, and closedCallBack branches on it.
        CloseCallBack closeCallBack = new CloseCallBack(this, "executeParam");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", btn_exportdata.equals(itemkey) ? "man" : "rpa");
        formShowParameter.setCustomParam("rpaScheme", id);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "delete_confirm":
                // Only the Yes result deletes. The id comes from the page cache that actionDelete
                // filled before showing the dialog.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    String schemeID = getPageCache().get("schemeID");
                    delete(schemeID);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除方案
     *
     * @param schemeID
     */
    private void delete(String schemeID) {
        // Uses a new transaction. Any exception inside marks it for rollback and is rethrown as
        // KDBizException carrying the original message.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                QFilter qFilter = new QFilter("id", "=", Long.valueOf(schemeID));
                DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_isrpascheme", "id, name, number, status", new QFilter[]{qFilter});
                // An enabled scheme is refused before anything is deleted; it must first be
                // switched off with btn_disable.
                if (ratePlan.getBoolean("status")) {
                    getView().showTipNotification(ResManager.loadKDString("当前方案已生效，不可执行该操作。", "ISRpaSchemeListPlugin_18",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The scheme is deleted first, then its rows in bcm_isrpaschemerule filtered by
                // rpascheme. Because both run in one transaction, a failure on the rules also
                // undoes the scheme deletion.
                DeleteServiceHelper.delete("bcm_isrpascheme", new QFilter[]{qFilter});
                QFBuilder qfBuilder = new QFBuilder("rpascheme", "=", Long.valueOf(schemeID));
                DeleteServiceHelper.delete("bcm_isrpaschemerule", qfBuilder.toArray());
                writeOperationLog(getOperationDel(), ratePlan.getString("number"), ratePlan.getString("name"), ISRpaSchemeListPlugin.getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISRpaSchemeListPlugin_15", "fi-bcm-formplugin", new Object[0]));
                refresh();
            } catch (Exception e1) {
                txHandle.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "executeParam":
                // A null return means the parameter form closed without confirming, so nothing is
                // saved or logged.
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData == null) {
                    break;
                }
                String actionType = (String) returnData.get("actionType");
                String noEffOrgs = (String) returnData.get("noEffOrgs");
                // rpaScheme is the id this class passed into the form. The scheme is loaded in
                // full because its rpataskid entry, execparam and excstatus are changed and saved
                // below.
                Long id = (Long) returnData.get("rpaScheme");
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
                if ("rpa".equals(actionType)) {
                    JSONObject fileNm2OrgMap = (JSONObject) returnData.get("fileNm2OrgMap");
                    if (fileNm2OrgMap.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("未导出数据。",
                                "ISRpaSchemeListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    List<DynamicObject> newTaskDy = new ArrayList<>(10);
                    List<DynamicObject> updateTaskDy = new ArrayList<>(10);
                    DynamicObjectCollection rpaTaskIds = scheme.getDynamicObjectCollection("rpataskid");
                    // The rpataskid entries are cleared before rebuilding. After this run they
                    // hold only the task, robot and organisation triples of the current dispatch.
                    rpaTaskIds.clear();
                    // 未配置流程编码不执行或者无需机器人
                    String proccode = scheme.getString("proccode");
                    String unattendedtype = scheme.getString("unattendedtype");
                    String runrobot = scheme.getString("runrobot");
                    boolean runRpa = checkNeedRunRpa(proccode, unattendedtype, runrobot);
                    if (!runRpa) {
                        // 新增、无需执行的日志
                        buildTaskLog(scheme, null, returnData, Long.toString(DBServiceHelper.genGlobalLongId()), null, newTaskDy, updateTaskDy, rpaTaskIds, null, "", "0");
                    } else {
                        String fileList = (String) returnData.get("fileList");
                        String zipName = (String) returnData.get("zipName");
                        // This fallback is reachable only when unattendedtype is not "1", because
                        // checkNeedRunRpa rejects an empty robot list for type "1". In that case
                        // all organisations go to the single robot code deptall.
                        if (StringUtil.isEmptyString(runrobot)) {
                            runrobot = "deptall";
                        }
                        String[] robots = runrobot.split(",");
                        String modelNum = scheme.getString("model.number");
                        // Maps each robot to its share of organisations. Each organisation number
                        // is mapped to the comma-joined file names it should handle.
                        Map<String, Map<String, String>> robotFileMap = getRobotFileMap(modelNum, robots, fileNm2OrgMap, fileList, zipName);
                        String fileaddress = scheme.getString("fileaddress");
                        List<Map<String, String>> isRpaParams = null;
                        try {
                            // 调用getProcessParams接口，获取参数列表
                            log.info("RpaService.getProcessParms: " + proccode);
                            // Fetches the process parameter template once. On failure, failed rows
                            // with status "2" are built for every organisation in entityNumberSet;
                            // isRpaParams stays null, so no task is dispatched.
                            isRpaParams = (List<Map<String, String>>) DispatchServiceHelper
                                    .invokeBizService("rpac", "rpacp",
                                            "RpaService", "getProcessParms",
                                            new Object[]{proccode, null});
                        } catch (Exception e) {
                            log.error("RPA getProcessParms error", e);
                            String notice = ResManager.loadKDString("获取RPA流程参数失败", "ISRpaSchemeListPlugin_20",
                                    "fi-bcm-formplugin", new Object[0]);
                            buildTaskLog(scheme, null, returnData, Long.toString(DBServiceHelper.genGlobalLongId()), null,
                                    newTaskDy, updateTaskDy, rpaTaskIds, null, notice, "2");
                        }
                        if (isRpaParams != null) {
                            // The same parameter list is changed in place for every robot. Each
                            // pass overwrites filenames, save_path and task_id before addTask, so
                            // values from the previous robot never leak into the next call.
                            for (Map.Entry<String, Map<String, String>> entry : robotFileMap.entrySet()) {
                                String robot = entry.getKey();
                                Set<String> orgs = entry.getValue().keySet();
                                String taskId = Long.toString(DBServiceHelper.genGlobalLongId());
                                String notice = "";
                                for (Map<String, String> map : isRpaParams) {
                                    if ("filenames".equals(map.get("Name"))) {
                                        map.put("Value", ObjectSerialUtil.toJson(entry.getValue()));
                                    } else if ("save_path".equals(map.get("Name"))) {
                                        map.put("Value", fileaddress);
                                    } else if ("task_id".equals(map.get("Name"))) {
                                        map.put("Value", taskId);
                                    }
                                }
                                try {
                                    // addTask 接口，同一个流程可能下发到多个机器人
                                    log.info("RpaService.addTask: " + proccode + " | " + robot + " | " + ObjectSerialUtil.toJson(isRpaParams));
                                    // On success, the returned RPA task id is stored with status
                                    // "3". On failure, a null RPA id, status "2" and a notice are
                                    // stored instead, and the loop goes on to the next robot.
                                    String rpaTaskId = (String) DispatchServiceHelper.
                                            invokeBizService("rpac", "rpacp",
                                                    "RpaService", "addTask",
                                                    new Object[]{proccode, robot, null, isRpaParams});
                                    // 入库默认taskid为已下发
                                    buildTaskLog(scheme, orgs, returnData, taskId, rpaTaskId, newTaskDy, updateTaskDy,
                                            rpaTaskIds, robot, notice, "3");
                                } catch (Exception e) {
                                    log.error("RPA auto add Task error", e);
                                    notice = ResManager.loadKDString("任务分发至RPA机器人失败",
                                            "ISRpaSchemeListPlugin_21", "fi-bcm-formplugin", new Object[0]);
                                    buildTaskLog(scheme, orgs, returnData, taskId, null, newTaskDy, updateTaskDy,
                                            rpaTaskIds, robot, notice, "2");
                                }
                            }
                        }
                    }
                    // Only these execstatus values are possible here: "0" when RPA is not needed,
                    // "3" when any task row's status is not "2" (failed), and "2" otherwise.
                    String execstatus = getExecStatus(newTaskDy, updateTaskDy, runRpa);
                    // The scheme status, the new rows and the updated rows are saved in one
                    // transaction. Any Throwable marks rollback and is wrapped in KDBizException
                    // with its full string form as the error message.
                    try (TXHandle tx = TX.required()) {
                        try {
                            // 更新方案的执行状态
                            updateRpaSchemeStatus(scheme, execstatus, returnData);
                            if (CollectionUtils.isNotEmpty(newTaskDy)) {
                                SaveServiceHelper.save(newTaskDy.toArray(new DynamicObject[0]));
                            }
                            if (CollectionUtils.isNotEmpty(updateTaskDy)) {
                                SaveServiceHelper.save(updateTaskDy.toArray(new DynamicObject[0]));
                            }
                        } catch (Throwable t) {
                            tx.markRollback();
                            throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
                        }
                    }
                    // When the return data carries isUnit, break leaves the switch. Refresh, the
                    // start-RPA log and the noEffOrgs message below are then all skipped.
                    if (returnData.get("isUnit") != null) {
                        break;
                    }
                    this.refresh();
                    this.writeLog(getOperationStartRPA(), String.format(ResManager.loadKDString("%s方案启动RPA成功", "ISRpaSchemeListPlugin_16",
                            "fi-bcm-formplugin", new Object[0]), scheme.getString("number")));
                } else {
                    // In export mode nothing is saved here. Only the log entry is written before
                    // the noEffOrgs check.
                    this.writeLog(getOperationExportData(), String.format(ResManager.loadKDString("%s方案导出数据成功", "ISRpaSchemeListPlugin_13",
                            "fi-bcm-formplugin", new Object[0]), scheme.getString("number")));
                }
                // noEffOrgs names the organisations left out of the export. IsRpaSchemeUtil turns
                // it into the detail text of a message box.
                if (StringUtils.isNotEmpty(noEffOrgs)) {
                    String detail = IsRpaSchemeUtil.getMessageDetail(noEffOrgs);
                    getView().showMessage(ResManager.loadKDString("执行完毕，部分组织“未分配集成方案”或者“未在集成方案维度组合映射中维护”未导出。",
                            "ISRpaSchemeListPlugin_14", "fi-bcm-formplugin", new Object[0]), detail, MessageTypes.Default);
                }
                break;
            case "addNewClose":
                // Fired when the scheme form opened by openFormView closes, so new or edited
                // schemes show up at once.
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * RPA runs only when both a process code and an unattended type are set, and type "1" also
     * needs a robot list. Example: proccode "P1", unattendedtype "1" and an empty runrobot give
     * false. With unattendedtype "2", the empty list is allowed and later replaced by deptall.
     */
    private boolean checkNeedRunRpa(String proccode, String unattendedtype, String runrobot) {
        if (StringUtil.isEmptyString(proccode) || StringUtil.isEmptyString(unattendedtype)) {
            return false;
        }
        if ("1".equals(unattendedtype) && StringUtil.isEmptyString(runrobot)) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void buildTaskLog(DynamicObject scheme, Set<String> orgs, Map<String, Object> returnData, String taskId, String rpaTaskId, List<DynamicObject> newTaskDy, List<DynamicObject> updateTaskDy,
                              DynamicObjectCollection rpaTaskIds, String robot, String notice, String status) {
        // Builds or updates one task-log row per organisation for one task id. Organisation
        // numbers come from orgs, or from entityNumberSet when orgs is null, and are resolved to
        // entity member ids in the scheme's model. Rows already saved under this task id and
        // entity are updated; all others are created.
        Long scenario = scheme.getLong("scenario.id");
        Long year = LongUtil.toLong(returnData.get("year"));
        Long period = LongUtil.toLong(returnData.get("period"));
        Long rpascheme = scheme.getLong("id");
        if (orgs == null) {
            orgs = (Set<String>) returnData.get("entityNumberSet");
        }
        if (CollectionUtils.isNotEmpty(orgs)) {
            QFBuilder builder = new QFBuilder("number", "in", orgs);
            builder.add("model", "=", scheme.getLong("model.id"));
            // Shared-storage members are excluded, so only the ids of non-shared members of each
            // number are kept.
            builder.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
            DynamicObjectCollection orgCol = QueryServiceHelper.query("bcm_entitymembertree", "id", builder.toArray());
            Set<Long> orgIds = new HashSet<>(16);
            orgCol.forEach(e -> orgIds.add(e.getLong("id")));
            QFBuilder qf = new QFBuilder("taskid", "=", taskId).and("entity", "in", orgIds);
            DynamicObject[] taskArray = BusinessDataServiceHelper.load("bcm_rpaschemetask",
                    "rpascheme,taskid,entity,status,executiondate,executionrobot,notice,noticedate,modeid,scenario,year,period", qf.toArray());
            // Indexes the loaded rows by entity id. Collectors.toMap throws IllegalStateException
            // if two rows carry the same entity.
            Map<Long, DynamicObject> entityMap = Arrays.stream(taskArray).collect(Collectors.toMap(r -> r.getLong("entity.id"), r -> r));
            // The model stored on each row comes from the list's model field, not from the scheme.
            Long modeid = LongUtil.toLong(UserSelectUtil.getF7SelectId(getView(), ctl_model));
            Date date = TimeServiceHelper.now();
            for (Long orgId : orgIds) {
                // 记录任务、机器人与组织的对应关系
                DynamicObject taskInfo = rpaTaskIds.addNew();
                taskInfo.set("task", taskId);
                taskInfo.set("robot", robot);
                taskInfo.set("orgid", orgId);
                // 更新日志
                if (!MapUtils.isEmpty(entityMap) && entityMap.containsKey(orgId)) {
                    DynamicObject updateTask = entityMap.get(orgId);
                    if (updateTask != null) {
                        updateTask.set("rpascheme", rpascheme);
                        updateTask.set("scenario", scenario);
                        updateTask.set("modeid", modeid);
                        updateTask.set("year", year);
                        updateTask.set("period", period);
                        updateTask.set("executiondate", date);
                        updateTask.set("executionrobot", robot);
                        if (!StringUtil.isEmptyString(notice)) {
                            updateTask.set("notice", notice);
                            updateTask.set("noticedate", date);
                        }
                        updateTaskDy.add(updateTask);
                    }
                } else {
                    // 新增日志
                    DynamicObject schemeTask = BusinessDataServiceHelper.newDynamicObject("bcm_rpaschemetask");
                    schemeTask.set("rpascheme", rpascheme);
                    schemeTask.set("modeid", modeid);
                    schemeTask.set("taskid", taskId);
                    schemeTask.set("rpataskid", rpaTaskId);
                    schemeTask.set("entity", orgId);
                    schemeTask.set("status", status);
                    schemeTask.set("executiondate", date);
                    schemeTask.set("executionrobot", robot);
                    schemeTask.set("notice", notice);
                    schemeTask.set("noticedate", StringUtil.isEmptyString(notice) ? null : date);
                    schemeTask.set("scenario", scenario);
                    schemeTask.set("year", year);
                    schemeTask.set("period", period);
                    schemeTask.set("modeid", modeid);
                    schemeTask.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
                    newTaskDy.add(schemeTask);
                }
            }
        }
    }

    /**
     * taskId为负数时重新生成taskId，否则原样返回
     *
     * @param taskId
     * @return
     */
    private String reGetTaskId(String taskId) {
        // Parses the id as an int. Negative values such as "-1" are replaced by a freshly
        // generated global id, and others are returned unchanged.
        int tempId = Integer.parseInt(taskId);
        if (tempId < 0) {
            // 自定义的taskid，数据库生成
            return Long.toString(DBServiceHelper.genGlobalLongId());
        }
        return taskId;
    }

    /**
     * 根据taskId返回状态，主要针对无需执行的状态
     *
     * @param taskId
     * @return
     */
    private String getRpaStatus(String taskId) {
        // "-1" maps to "2" (failed), "-2" to "0" (not executed), and any other id to "3"
        // (executing).
        switch (taskId) {
            case "-1":
                return "2";
            case "-2":
                return "0";
            default:
                return "3";
        }
    }

    /**
     * 无需执行时为"未执行"状态；存在状态不为失败的任务时为执行中，否则为失败
     *
     * @param newTaskDy
     * @param updateTaskDy
     * @return
     */
    private String getExecStatus(List<DynamicObject> newTaskDy, List<DynamicObject> updateTaskDy, boolean runRpa) {
        // Example: two new rows with status "2" and one updated row still at "3" give "3". All
        // rows at "2", or no rows at all, give "2".
        if (!runRpa) {
            return "0";
        }
        for (DynamicObject e : newTaskDy) {
            if (!"2".equals(e.getString("status"))) {
                return "3";
            }
        }
        for (DynamicObject e : updateTaskDy) {
            if (!"2".equals(e.getString("status"))) {
                return "3";
            }
        }
        return "2";
    }

    /**
     * 更新方案的执行参数和执行状态
     */
    private void updateRpaSchemeStatus(DynamicObject scheme, String execstatus, Map<String, Object> returnData) {
        // Records a readable execution parameter from the scenario name, the fiscal year member
        // name and the period member name joined by "、". For example, scenario S, year Y and
        // period P give "S、Y、P". The year and period ids come from the return data and are looked
        // up in the scheme's model.
        String modelNum = scheme.getString("model.number");
        Long year = LongUtil.toLong(returnData.get("year"));
        Long period = LongUtil.toLong(returnData.get("period"));
        String yearName = MemberReader.findFyMemberById(modelNum, year).getName();
        String periodName = MemberReader.findPeriodMemberById(modelNum, period).getName();
        String execParam = scheme.getString("scenario.name") + "、" + yearName + "、" + periodName;
        scheme.set("execparam", execParam);
        scheme.set("excstatus", execstatus);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * 模型改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Ignored until afterCreateNewData has cached a model id.
        if (!validate()) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case ctl_model:
                String modelId = UserSelectUtil.getF7SelectId(getView(), ctl_model);
                // Clearing the model field puts the cached id back, so the list stays bound to a
                // model. Choosing the model that is already cached does nothing.
                if (modelId == null) {
                    getModel().setValue(ctl_model, getPageCache().get("KEY_MODEL_ID"));
                    break;
                } else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                //更新全局用户选择模型,及下次默认模型
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                // The cache is updated last, after the user's choice is saved and the list
                // reloaded.
                refresh();
                getPageCache().put("KEY_MODEL_ID", modelId);
                break;
            default:
                break;
        }
    }

    /**
     * Only checks that some model id is cached, so any non-empty value passes this check.
     */
    private boolean validate() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            return false;
        }
        return true;
    }

    /**
     * 刷新列表并清空选中行
     */
    private void refresh() {
        // Selection is cleared after each reload, so every later action needs a fresh row
        // selection.
        BillList billList = getControl(ctl_billlistap);
        billList.refresh();
        billList.clearSelection();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is limited to rows whose model field, named by getModelSign, equals the
        // current model id parsed as a Long.
        e.getQFilters().add(new QFilter(getModelSign(), "=", Long.valueOf(getModelId())));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * 单据关闭后刷新列表
     */
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        // Reloads after any bill form opened from this list closes.
        refresh();
    }

    /**
     * 打开任务下发执行日志
     *
     * @param schemeId
     */
    private void openTaskLogView(String schemeId) {
        IFormView iFormView = getView();
        // Opens the execution-log list for one scheme in a main tab. Since the scheme id is part
        // of the tab's page id, each scheme gets its own tab.
        openForm("bcm_rpaschemetasklist", iFormView, getBizAppId(), schemeId);
    }

    private Map<String, Map<String, String>> getRobotFileMap(String modelNum, String[] robots, JSONObject fileNm2OrgMap,
                                                             String fileList, String zipName) {
        // Each key of fileNm2OrgMap starts with an entity id before "@", which is turned into an
        // entity number; the value is that organisation's file key. Organisations are dealt out in
        // blocks: each robot except the last takes orgSize / robots.length (at least 1), and the
        // last takes the rest. Example: 5 organisations and robots A,B give A 2 and B 3. With 1
        // organisation, A gets it and B is absent, because the loop stops once nothing remains.
        String[] files = fileList.split(",");
        Map<String, String> org2fileName = new HashMap<>(16);
        fileNm2OrgMap.forEach((k, v) -> {
            String orgId = k.split("@")[0];
            String orgNum = MemberReader.findEntityMemberById(modelNum, Long.valueOf(Long.parseLong(orgId))).getNumber();
            // Two keys that resolve to the same organisation number leave only the later file key.
            org2fileName.put(orgNum, v.toString());
        });
        int orgSize = org2fileName.size();
        int singleRobotOrg = orgSize / robots.length;
        if (singleRobotOrg == 0) {
            singleRobotOrg = 1;
        }
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (int i = 0; i < robots.length && org2fileName.size() > 0; i++) {
            int execSize = singleRobotOrg;
            if (i == robots.length - 1) {
                execSize = org2fileName.size();
            }
            // HashMap iteration order decides which organisations go to which robot. Entries are
            // removed as they are assigned, so the next robot starts from the remainder.
            Iterator<Map.Entry<String, String>> iterator = org2fileName.entrySet().iterator();
            int num = 0;
            Map<String, String> temp = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                temp.put(entry.getKey(), getFileName(entry.getValue(), files, zipName));
                iterator.remove();
                if (++num == execSize) {
                    break;
                }
            }
            result.put(robots[i], temp);
        }
        return result;
    }

    /**
     * Collects every file whose name starts with the key plus a dot and does not contain ".zip",
     * then always appends zipName plus ".zip". Example: key "F1", files
     * "F1.xlsx,F1.csv,F10.xlsx,pack.zip" and zipName "pack" give "F1.xlsx,F1.csv,pack.zip".
     * F10.xlsx fails the "F1." prefix.
     */
    private String getFileName(String fileKey, String[] files, String zipName) {
        StringBuilder sb = new StringBuilder();
        for (String file : files) {
            if (file.startsWith(fileKey + ".") && !file.contains(".zip")) {
                sb.append(file).append(",");
            }
        }
        sb.append(zipName).append(".zip");
        return sb.toString();
    }

    /**
     * 打开页签
     *
     * @param formId
     */
    public void openForm(String formId, IFormView iFormView, String bizAppId, String schemeId) {
        // Page ids are built, not random. The parent is appId plus the main page id, and the log
        // tab is the main page id plus the scheme id, so opening the same scheme again finds its
        // existing tab and activates it.
        String appId = AppMetadataCache.getAppInfo(bizAppId).getAppId();
        IFormView mainView = iFormView.getMainView();
        if (mainView == null) {
            mainView = iFormView;
        }
        String mainViewPageId = mainView.getPageId();
        String mainPageId = appId + mainViewPageId;
        String billPageId = mainViewPageId + schemeId;

        //打开过就激活
        if (null != mainView.getViewNoPlugin(billPageId)) {
            Map<String, Object> hashMap = new HashMap<>(4);
            hashMap.put("view", iFormView);
            hashMap.put("formnumber", formId);
            hashMap.put("parametertype", "ListShowParameter");
            // The map has no customparameters entry here, so activatePage only clears the old
            // messageId, tabType and openPage parameters.
            activatePage(billPageId, iFormView, hashMap);
        } else {
            //将菜单调起子菜单页面
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setAppId(appId);
            // 任务下发执行日志列表
            formShowParameter.setBillFormId(formId.equals("bcm_rpaschemetasklist") ? "bcm_rpaschemetask" : formId);
            formShowParameter.setCaption(ResManager.loadKDString("执行日志", "ISRpaSchemeListPlugin_19", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setParentPageId(mainPageId);
            formShowParameter.setCustomParam("schemeid", schemeId);
            formShowParameter.setCustomParam("model", UserSelectUtil.getF7SelectId(iFormView, ctl_model));
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            formShowParameter.setPageId(billPageId);
            //新页面父pageID为主视图
            IFormView view = iFormView.getView(mainPageId);
            // If the main page view can't be found, only a timeout hint is shown and no tab opens.
            if (view == null) {
                iFormView.showTipNotification(ResManager.loadKDString("系统已超时，请重新刷新登录。", "ISRpaSchemeListPlugin_27",
                                "fi-bcm-formplugin", new Object[0]));
                return;
            }
            view.showForm(formShowParameter);
            // The new tab is shown by the main page view, and that view's actions are sent through
            // this view's response.
            iFormView.sendFormAction(view);
        }
    }


    /**
     * 激活子页面
     *
     * @param pageId
     * @param view
     * @param map
     */
    public static void activatePage(String pageId, IFormView view, Map<String, Object> map) {
        // The child is looked up without plugins. For views whose service app is bos, it is looked
        // up again with plugins.
        IFormView childView = view.getViewNoPlugin(pageId);
        //for bos service app
        if (childView != null && "bos".equals(childView.getFormShowParameter().getServiceAppId())) {
            childView = view.getView(pageId);
        }

        if (childView != null) {
            // The child is reactivated only when it is not the calling view. Its messageId,
            // tabType and openPage parameters are cleared first, then set again from map's
            // customparameters where present.
            if (!(view.getPageId().equalsIgnoreCase(childView.getPageId()))) {
                Map<String, Object> customParameters = (Map) map.get("customparameters");
                //清除上次传值的参数
                childView.getFormShowParameter().getCustomParams().remove("messageId");
                childView.getFormShowParameter().getCustomParams().remove("tabType");
                childView.getFormShowParameter().getCustomParams().remove("openPage");
                if (customParameters != null) {
                    if (customParameters.get("messageId") != null) {
                        childView.getFormShowParameter().setCustomParam("messageId", customParameters.get("messageId"));
                    }

                    if (customParameters.get("tabType") != null) {
                        childView.getFormShowParameter().setCustomParam("tabType", customParameters.get("tabType"));
                    }

                    if (customParameters.get("openPage") != null) {
                        childView.getFormShowParameter().setCustomParam("openPage", customParameters.get("openPage"));
                    }
                }

                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                //for bos service app
                if ("bos".equals(childView.getFormShowParameter().getServiceAppId())) {
                    // bos views are also redrawn after activation, and the child's actions are
                    // sent through the calling view.
                    childView.updateView();
                }
                view.sendFormAction(childView);
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("系统已超时，请重新刷新登录。",
                    "ISRpaSchemeListPlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public void openFormView(String formId, Map<String, Object> paramMap, String pkId, CloseCallBack closeCallBack) {
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        //获取页面唯一编码
        String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + pkId;
        IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            Map<String, Object> openParameter = new HashMap(2);
            openParameter.put("formId", "bcm_isrpascheme");
            openParameter.put("pkId", pkId);
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            // The default addNewClose callback is replaced whenever a closeCallBack is supplied;
            // openRpaScheme passes one with the same id.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addNewClose"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 新增数据
            if (StringUtils.isEmpty(pkId)) {
                formShowParameter.setCustomParam("addNew", "add_new");
            }
            if (closeCallBack != null) {
                formShowParameter.setCloseCallBack(closeCallBack);
            }
            formShowParameter.setPageId(pageId);
            // 传递参数
            formShowParameter.setCustomParam("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(getView(), ctl_model));
            // When this list has a parent view, the form is shown there and the parent's actions
            // are sent along with this view's response.
            if (parentView == null) {
                this.getView().showForm(formShowParameter);
            } else {
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

}
