/*
 * Drives a role list page and records an operation log entry for each row a user views, copies,
 * deletes, enables, disables or exports. Before any role form opens from the list, preOpenForm
 * fills its show parameter with the shared permission settings: admin flag, hidden tabs, button
 * captions and model scope. Subclasses supply the admin check, extra show parameters and the
 * entity number used for queries and logs. Deleted rows can no longer be queried afterwards, so
 * beforeDoOperation snapshots their number and name into logMessageMap. afterDoOperation then
 * reads that snapshot, while the other operations re-query the current selection.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 角色数据列表界面插件
 */
public abstract class CommonRoleManagementListPlugin extends AbstractListPlugin implements IOperationLog {

    protected static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";

    protected static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";

    // 不显示【字段权限】页签
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    // 不显示【数据权限】页签
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    // 正向【分配操作】按钮标题
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    // 反向【分配操作】按钮标题
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    // 不显示【包含下级】复选框
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    // 角色类型是必录字段
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    //隐藏按钮
    private static final String BUTTON_ORG_USRGRP = "bar_org_usrgrp";
    
    private static final String BUTTON_BATCH_ASSIGN_PERM = "bar_batchassignperm";

    private static final String ID = "id";

    /**
     * Holds the id -> [number, name] snapshot taken before a delete, so afterDoOperation can still
     * name rows that no longer exist. It belongs to this plugin instance, and it is never cleared
     * after use.
     */
    private Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * Static, so one logger is shared by every instance; it receives the exceptions that the
     * logging paths catch instead of rethrowing.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(RoleManagementListPlugin.class);

    private static String getFSP_DIMBUTTON_CAPTION() {
        return ResManager.loadKDString("分配体系用户", "RoleManagementListPlugin_0", "fi-bcm-formplugin");
    }

    private static String getFSP_USERBUTTON_CAPTION() {
        return ResManager.loadKDString("分配用户体系", "RoleManagementListPlugin_1", "fi-bcm-formplugin");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the two toolbar buttons are hidden again each time the
        // list is rebound.
        this.getView().setVisible(false, new String[] {BUTTON_ORG_USRGRP, BUTTON_BATCH_ASSIGN_PERM});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The subclass decides admin status from the app id. A non-admin gets the "not a system
        // admin" tip as unableInfo and "false" as the flag, while an admin gets a null tip and
        // "true".
        boolean bSYS = isAdmin(e.getFormShowParameter().getAppId());
        String tip = (bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作！", "RoleManagementListPlugin_2", "fi-bcm-formplugin"));
        String sSYS = bSYS ? "true" : "false";

        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
        e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);

        // 隐藏字段权限和数据权限
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");

        // 分配按钮标题；隐藏【包含下级】复选框，并且角色类型是必录字段
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER, getFSP_DIMBUTTON_CAPTION());
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM, getFSP_USERBUTTON_CAPTION());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, "true");

        String entity = e.getFormShowParameter().getFormId();
        // The model scope is derived from the app id and this form's id, and is passed on as the
        // dimension object ids.
        String modelScop = ModelPermCommon.getModelScop(e.getFormShowParameter().getAppId(), entity);
        // Called after the shared parameters are set and before the model scope is set, so the
        // subclass sees the common settings already in place, while FormShowParam_dimensionObjIds
        // is written after the subclass hook runs.
        buildFormShowParameter(e.getFormShowParameter());

        e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", modelScop);

        super.preOpenForm(e);
    }

    /** 由子类控制功能，及子类的特别参数设置 */
    protected abstract boolean isAdmin(String appId);

    /** 由子类控制功能，及子类的特别参数设置 */
    protected abstract void buildFormShowParameter(FormShowParameter formShowParam);

    /**
     * 列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HashMap<String, ArrayList<Object>> map = null;
        try {
            BillList billlistap = this.getView().getControl("billlistap");
            ListSelectedRow clickedRow = billlistap.getCurrentSelectedRowInfo();
            // Looks up only the clicked row in the entity named by getPageNumber(). If no record
            // matches, dy is null, and the NullPointerException that follows is caught below, so
            // no log is written.
            DynamicObject dy = QueryServiceHelper.queryOne(getPageNumber(), "id,name,number", new QFilter[] {new QFilter(ID, "=", clickedRow.getPrimaryKeyValue())});
            map = new HashMap<>();
            ArrayList<Object> rowInfo = new ArrayList<>(10);
            rowInfo.add(dy.getString("number"));
            rowInfo.add(dy.getString("name"));
            map.put(dy.getString(ID), rowInfo);
            // The map holds exactly one entry, so one "view" log is written. For number "R01" and
            // name "Admin" the message argument is "R01 Admin,".
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                // 记录操作日志
                writeLog(ResManager.loadKDString("查看", "RoleManagementListPlugin_3", "fi-bcm-formplugin"),
                        String.format(ResManager.loadKDString("%s查看成功", "RoleManagementListPlugin_4", "fi-bcm-formplugin"), number + " " + name + ","));
            }
        } catch (Exception e) {
            // Any failure while looking up or logging is only recorded here and never interrupts
            // the hyperlink click.
            logger.error(e);
        }
    }

    /**
     * Collects the primary keys of the currently selected rows and queries their id, name and
     * number in one "in" query. It returns a map keyed by the id string, whose value list holds
     * number at index 0 and name at index 1. Rows that no longer exist in the database are absent
     * from the result.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList<Object> selectIdList = new ArrayList<>();
        BillList billlistap = this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObjectCollection dys = QueryServiceHelper.query(getPageNumber(), "id,name,number", new QFilter[] {new QFilter(ID, "in", selectIdList)});
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : dys) {
            ArrayList<Object> list = new ArrayList<>(10);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getString(ID), list);
        }
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A delete is detected by its operation type. The snapshot must be taken here, before the
        // rows are removed, because afterDoOperation could no longer query them.
        if (args.getSource() instanceof Delete) {
            try {
                logMessageMap = getlogMessageMap();
            } catch (Exception e) {
                // If the snapshot query fails, logMessageMap keeps its previous value, which is
                // null on a first delete.
                logger.error(e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Gathers only the ids whose enable or disable passed. They are handed to
        // RoleStatusChangeHandler after the per-row logs are written.
        Set<Object> successIds = Sets.newHashSetWithExpectedSize(16);
        if ("copy".equals(afterDoOperationEventArgs.getOperateKey())) { // 复制
            HashMap<String, ArrayList<Object>> map = null;
            try {
                // After a copy the selection still exists, so the rows are re-queried and each
                // selected row gets one "copy succeeded" entry. Failures are caught and logged.
                map = getlogMessageMap();
                Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    ArrayList<Object> value = iterator.next().getValue();
                    String number = (String) value.get(0);
                    String name = (String) value.get(1);
                    // 记录操作日志
                    writeLog(ResManager.loadKDString("复制", "RoleManagementListPlugin_5", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("“%s”复制成功。", "RoleManagementListPlugin_6", "fi-bcm-formplugin"), number + " " + name + ","));
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>();
            List<Object> selectIds = new ArrayList<>();
            // The ids that failed validation are converted to strings so they compare equal to the
            // map's string keys. For example, a key 1001L becomes "1001" and matches the map key
            // "1001".
            Set<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for (Object next : errorPkIds) {
                errIds.add(next.toString());
            }
            // If no snapshot was taken, no delete log is written. Every id in the snapshot is
            // logged as deleted unless it appears among the error ids, in which case it is logged
            // as a failed deletion.
            if (logMessageMap != null) {
                for (Map.Entry<String, ArrayList<Object>> entry : logMessageMap.entrySet()) {
                    selectIds.add(entry.getKey());
                }
                for (Object selectId : selectIds) {
                    Object number = logMessageMap.get(selectId.toString()).get(0);
                    Object name = logMessageMap.get(selectId.toString()).get(1);
                    if (!errIds.contains(selectId.toString())) {
                        writeLog(ResManager.loadKDString("删除", "RoleManagementListPlugin_7", "fi-bcm-formplugin"),
                                String.format(ResManager.loadKDString("%s删除成功", "RoleManagementListPlugin_8", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                    } else {
                        writeLog(ResManager.loadKDString("删除", "RoleManagementListPlugin_7", "fi-bcm-formplugin"),
                                String.format(ResManager.loadKDString("%s删除失败", "RoleManagementListPlugin_9", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                    }
                }
            }
        }
        if ("enable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>(16);
            List<Object> selectIds = new ArrayList<>(16);
            Set<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for (Object next : errorPkIds) {
                errIds.add(next.toString());
            }
            // Enable leaves the rows in place, so the current selection is re-queried rather than
            // using the delete snapshot. Exceptions from this query are not caught here.
            HashMap<String, ArrayList<Object>> map = getlogMessageMap();
            for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
                selectIds.add(entry.getKey());
            }

            for (Object selectId : selectIds) {
                Object number = map.get(selectId.toString()).get(0);
                Object name = map.get(selectId.toString()).get(1);

                if (!errIds.contains(selectId.toString())) {
                    // Only rows that passed are added to successIds. Failed rows get a "failed"
                    // log and are excluded from the status change handler.
                    successIds.add(selectId);
                    writeLog(ResManager.loadKDString("启用", "RoleManagementListPlugin_10", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("“%s”启用成功。", "RoleManagementListPlugin_11", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                } else {
                    writeLog(ResManager.loadKDString("启用", "RoleManagementListPlugin_10", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("“%s”启用失败。", "RoleManagementListPlugin_12", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                }
            }

            // Boolean.TRUE marks the enable path. The disable path below passes Boolean.FALSE with
            // the same app id.
            RoleStatusChangeHandler.logHandler(successIds, Boolean.TRUE, this.getView().getFormShowParameter().getAppId());
        }
        if ("disable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List<String> errIds = new ArrayList<>(16);
            List<Object> selectIds = new ArrayList<>(16);
            Set<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for (Object next : errorPkIds) {
                errIds.add(next.toString());
            }
            HashMap<String, ArrayList<Object>> map = getlogMessageMap();
            for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
                selectIds.add(entry.getKey());
            }

            for (Object selectId : selectIds) {
                Object number = map.get(selectId.toString()).get(0);
                Object name = map.get(selectId.toString()).get(1);

                if (!errIds.contains(selectId.toString())) {
                    successIds.add(selectId);
                    writeLog(ResManager.loadKDString("禁用", "RoleManagementListPlugin_13", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("“%s”禁用成功。", "RoleManagementListPlugin_14", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                } else {
                    writeLog(ResManager.loadKDString("禁用", "RoleManagementListPlugin_13", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("“%s”禁用失败。", "RoleManagementListPlugin_15", "fi-bcm-formplugin"), number.toString() + " " + name.toString() + ","));
                }
            }

            RoleStatusChangeHandler.logHandler(successIds, Boolean.FALSE, this.getView().getFormShowParameter().getAppId());
        }
        if ("exportlist".equals(afterDoOperationEventArgs.getOperateKey())) { // 引出数据
            // Export logs one "exported" entry per row that is currently selected. Unlike copy, a
            // query failure here is not caught.
            HashMap<String, ArrayList<Object>> map = getlogMessageMap();
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String number = (String) value.get(0);
                String name = (String) value.get(1);

                // 记录操作日志
                writeLog(ResManager.loadKDString("引出数据", "RoleManagementListPlugin_16", "fi-bcm-formplugin"),
                        String.format(ResManager.loadKDString("“%s”引出数据成功。", "RoleManagementListPlugin_17", "fi-bcm-formplugin"), number + " " + name + ","));
            }
        }
        if ("importdata".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Import writes a single fixed click-success entry with no row names.
            writeLog(OpItemEnum.CLICK_IMPORTDATA.getName(), OpItemEnum.CLICK.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public String getBizEntityNumber() {
        return null;
    }

    /**
     * The entity number that subclasses must return. It is queried for row number and name and is
     * also stored as the business object id on every log entry.
     */
    protected abstract String getPageNumber();

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Each call fetches the log service, builds the entry from the operation name and
        // description, and tags it with getPageNumber() before adding it.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
        logInfo.setBizObjID(getPageNumber());
        logService.addLog(logInfo);
    }

}
