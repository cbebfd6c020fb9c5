/*
 * Drives the list page for consolidation schemes ("organization views") of one model: a category
 * tree on the left and a bill list on the right that shows only the schemes under the focused
 * category. Toolbar items act on the list selection (new, view, move, enable, disable, delete),
 * and the category buttons add, edit or delete tree nodes. Most handlers rebuild the tree before
 * refreshing the list, because the list filter reads the tree's focus node, falling back to the
 * root id cached by buildLefttree. Enabling runs in two phases: batchEnableScheme sorts the
 * selection and stores it in the page cache, then closedCallBack reads it back once the
 * effective-date dialog returns. When the page is opened as an F7 selector, most handlers return
 * early and the base behaviour applies.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 组织视图列表插件
 */
public class CslSchemeListPlugin extends AbstractBaseListPlugin
        implements TreeNodeClickListener, MainPage {

    // 控件定义
    protected static final String ctl_model = "model";
    /**
     * Control keys used with getControl. The tree's focus node decides which category subtree the
     * list shows, and the list's selected rows feed every toolbar action.
     */
    protected static final String ctl_tree = "templatecatalog";
    protected static final String ctl_list = "billlistap";

    // Action定义
    protected static final String action_add = "btn_addgroup";
    /**
     * Category button keys, hooked up in registerListener and dispatched in click. Editing a
     * category reuses action_add as its close-callback id, so closing either dialog with data
     * rebuilds the tree.
     */
    protected static final String action_edit = "btn_editgroup";
    protected static final String action_del = "btn_delgroup";

    // 按钮定义
    protected static final String btn_new = "btn_new";
    /**
     * Only btn_new, btn_refresh and btn_delete are compared through these constants in itemClick;
     * the other toolbar keys are compared as string literals there.
     */
    protected static final String btn_refresh = "btn_refresh";
    protected static final String btn_delete = "btn_del";
    protected static final String btn_view = "btn_view";
    protected static final String btn_delete_share = "btn_delete_share";

    /**
     * Field key of the enabled flag. It is used when loading a scheme before a move and in the
     * delete check that compares it with "1".
     */
    private static final String ISENABLECONST = "isenable";

    // 缓存根节点id
    private static final String cache_root = "cache_root";
    /**
     * Operation codes passed to permCheck. getOperation turns them into the localized word that is
     * inserted into the read-only warning.
     */
    private static final String delete = "delete";
    private static final String enable = "enable";
    private static final String disable = "disable";

    /**
     * These localized labels build every operation-log line with the pattern "%s %s,%s%s", which
     * gives "<number> <name>,<operation><status>".
     */
    private String getOperationDisable() {
        return ResManager.loadKDString("禁用", "CslSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationEnable() {
        return ResManager.loadKDString("启用", "CslSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "CslSchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationDel() {
        return ResManager.loadKDString("删除", "CslSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "CslSchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "CslSchemeListPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationDelClass() {
        return ResManager.loadKDString("删除组织视图分类", "CslSchemeListPlugin_39", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * In F7 mode neither the category buttons nor the tree click are hooked up, so the selector
     * page has no tree-driven refresh.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (isFromF7()) {
            return;
        }
        this.addClickListeners(action_add, action_edit, action_del);

        TreeView treeView = (TreeView) this.getControl(CslSchemeListPlugin.ctl_tree);
        treeView.addTreeNodeClickListener(this);
    }


    // 刷新视图
    @Override
    public void dealMsg(CommandParam com) {
        // The tree is rebuilt before the list is refreshed because setFilter reads the tree focus,
        // or the cached root id, to pick the category subtree.
        if ("refresh".equals(com.getOperation())) {

            // 重建左侧树
            buildLefttree();
            // 刷新列表
            refreshList();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 点击时刷新数据
        Object nodeId = evt.getNodeId();
        // A click without a node id changes nothing. Otherwise refreshList re-runs setFilter,
        // which picks up the newly focused category.
        if (Objects.nonNull(nodeId)) {
            refreshList();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On first load the tree is built before the list so that cache_root already holds the
        // root id when setFilter falls back to it. The model field is then made mandatory.
        super.afterCreateNewData(e);
        if (isFromF7()) {
            return;
        }
        refreshBillByUserSelect(Lists.newArrayList(), false);
        // 初始化左侧树
        // 显示加载页面
        buildLefttree();
        // 重设查询列表
        refreshList();
        BasedataEdit model = (BasedataEdit) this.getControl(CslSchemeListPlugin.ctl_model);
        model.setMustInput(true);
    }

    /**
     * True when the form id is bos_listf7, meaning this list is shown as a selector. Handlers that
     * check this return early so the selector keeps the base list behaviour.
     */
    private boolean isFromF7() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return "bos_listf7".equals(formShowParameter.getFormId());
    }


    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        if (isFromF7()) {
            return;
        }
        super.listRowDoubleClick(evt);
    }


    /**
     * Dispatches on the toolbar item key. Each branch reads the current list selection or the tree
     * focus itself, so no state is passed between branches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (CslSchemeListPlugin.btn_new.equals(itemKey)) {
            newScheme();
        } else if (CslSchemeListPlugin.btn_refresh.equals(itemKey)) {
            // 重建左侧树
            buildLefttree();
            refreshList();
        } else if (CslSchemeListPlugin.btn_delete.equals(itemKey)) {
            batchDeleteScheme();
        } else if ("btn_view".equals(itemKey)) {
            viewScheme();
        } else if ("btn_enable".equals(itemKey)) {
            batchEnableScheme();
        } else if ("btn_disable".equals(itemKey)) {
            batchDisableScheme();
        } else if ("btn_move".equals(itemKey)) {
            moveScheme();
        } else if ("btn_close".equals(itemKey)) {
            // hasdisableflag is written by queryListData on the last list query. When it is
            // "true", closing asks for confirmation under the id "exitTip", which confirmCallBack
            // handles. In every other case the page closes at once.
            String hasdisableflag = getPageCache().get("hasdisableflag");
            if ("true".equals(hasdisableflag)) {
                getView().showConfirm(ResManager.loadKDString("存在没有启用的组织视图，是否继续退出。", "CslSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            } else {
                this.getView().close();
            }

        }

    }

    // 移动组织视图
    private void moveScheme() {
        // Only the first selected row is moved. getSelectId has already shown a tip and returned
        // null when nothing is selected.
        Long selectId = this.getSelectId(ResManager.loadKDString("移动", "CslSchemeListPlugin_10", "fi-bcm-formplugin", new Object[0]));
        if (selectId == null) {
            return;
        }
        // Only the enabled flag is loaded, from cache. A disabled scheme is rejected before the
        // move dialog opens.
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingleFromCache(selectId, "bcm_cslscheme",
                CslSchemeListPlugin.ISENABLECONST);
        boolean isenable = cslscheme.getBoolean(CslSchemeListPlugin.ISENABLECONST);
        if (!isenable) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未启用的组织不允许移动。", "CslSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschememove");
        // The move dialog gets the model and scheme id. Its close callback "callback_moveScheme"
        // only refreshes the list.
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("cslschemeId", selectId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_moveScheme");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
        // After the dialog is shown, the first selected row's name and number are stored in the
        // page cache under the keys "name" and "number".
        this.getPageCache().put("name", this.getSelectInfo().get(0).getName());
        this.getPageCache().put("number", this.getSelectInfo().get(0).getNumber());
    }

    /**
     * 选择id
     *
     * @return
     */
    private Long getSelectId(String op) {
        // Returns the primary key of the first selected row as a Long, so with several rows
        // selected only the first one counts. op fills the placeholder of the "please select" tip
        // shown when nothing is selected.
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请选择需要“%s”的数据。", "CslSchemeListPlugin_11", "fi-bcm-formplugin", new Object[0]),
                            op));
            return null;
        }
        return Long.valueOf(selectedRows.getPrimaryKeyValues()[0].toString());
    }

    /**
     * 选择行
     *
     * @return
     */
    private ListSelectedRowCollection getSelectInfo() {
        // Returns the live selection of the list. Callers index into it, so it must not be empty
        // when they do.
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        return billList.getSelectedRows();
    }

    // 批量启用组织视图
    private void batchEnableScheme() {
        // Sorts the selected schemes into two groups. Schemes that are legal and already have an
        // audited member tree are enabled directly. All others need an effective date first.
        // Either path runs only after every selected row passes the state and permission checks.
        String op = ResManager.loadKDString("启用", "CslSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]);
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请选择需要“%s”的数据。", "CslSchemeListPlugin_11", "fi-bcm-formplugin", new Object[0]),
                            op));
            return;
        }
        // Both lists are kept in one map so the whole split can be serialized into the page cache
        // as a single value for closedCallBack.
        Map<String, List<DynamicObject>> map = new HashMap<>();
        // 需设置生效日期后启用的组织视图
        List<DynamicObject> firstList = new ArrayList<>();
        map.put("firstList", firstList);
        // 合法且已有审核组织树的组织视图，可直接启用
        List<DynamicObject> dyList = new ArrayList<>();
        map.put("noFirstDys", dyList);
        Set<Long> set = new HashSet<>();
        // The ids are collected into a set, and the query also filters on the current model, so
        // selected rows belonging to another model are left out of the batch.
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue())).forEach(set::add);
        QFilter qFilter = new QFilter("id", QCP.in, set).and("model", QCP.equals, getModelId());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_cslscheme",
                "id,isenable, islegalorgview,number,name", qFilter.toArray());

        // The array is copied into an ArrayList because the Arrays.asList view is fixed-size and
        // would reject the remove and removeAll calls below.
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(load));
        for (DynamicObject dy : load) {
            // If any loaded row is already enabled, the whole batch stops before any status
            // change, with a tip and a list refresh.
            if (dy.getBoolean("isenable")) {
                list.remove(dy);
                this.getView().showTipNotification(ResManager.loadKDString("存在已经禁用的组织视图。", "CslSchemeListPlugin_36", "fi-bcm-formplugin", new Object[0]));
                refreshList();
                return;
            }
            // 合法的组织视图
            getNoFirstEnable(dy, map);
        }
        // Permission is checked over every loaded scheme at once. A single read-only scheme blocks
        // the whole batch.
        List<Long> entityIds = Arrays.stream(load).map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!permCheck(entityIds, enable)) {
            return;
        }

        // The same object instances sit in both lists, so this leaves exactly the rows that
        // getNoFirstEnable did not classify as direct. Example: with A legal and audited and B not
        // legal, noFirstDys is [A] and firstList becomes [B].
        list.removeAll(map.get("noFirstDys"));
        map.get("firstList").addAll(list);

        // The map is cached before branching. On the dialog path, closedCallBack deserializes it
        // after the date is chosen.
        this.getView().getPageCache().put("firstEnableId", SerializationUtils.serializeToBase64(map));
        // When every row qualifies for direct enabling, no date dialog is needed and each row is
        // enabled and logged right away.
        if (list.isEmpty()) {
            // 直接启用
            List<DynamicObject> noFirstDys = map.get("noFirstDys");
            noFirstDys.forEach(this::enableCsls);
            this.refreshList();
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CslSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        } else {
            // The dialog text about the effective date of organization changes is set only when
            // the first scheme that needs a date already has an audited member tree. The other
            // schemes in the list do not affect the dialog.
            Long selectId = list.get(0).getLong("id");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("操作确认", "CslSchemeListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslschemesetdate");
            if (QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", QCP.equals, selectId)
                    .add("status", QCP.equals, OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
                parameter.setCustomParam("text",
                        ResManager.loadKDString("请确认组织变更的生效日期", "CslSchemeListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
            // The chosen date comes back through "callback_setEnableDate" in closedCallBack, which
            // enables both groups.
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setEnableDate");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }

    }

    /**
     * @param cslscheme
     * @Description : 启用合法的情况
     */
    private void enableCsls(DynamicObject cslscheme) {
        // Enables the scheme without an effective date, passing null for the other two arguments,
        // then writes a success log line built from its number and name.
        Long selectId = cslscheme.getLong("id");
        CslSchemeUtils.updateCslSchemeStatus(selectId, true, null, null);
        //记录操作日志
        String number = cslscheme.getString("number");
        String name = cslscheme.getString("name");
        String log = String.format("%s %s,%s%s", number, name, this.getOperationEnable(),
                this.getOperationStatusSuccess());
        OperationLogUtil.writeOperationLog(this.getOperationEnable(), log, this.getModelId(),
                "bcm_cslscheme");
    }

    /**
     * @param cslscheme
     * @param map
     * @Description : 未启用的处理
     */
    private void getNoFirstEnable(DynamicObject cslscheme, Map<String, List<DynamicObject>> map) {
        // Adds the scheme to "noFirstDys" only when it is flagged legal and a member tree row in
        // audited status exists for it. Any other scheme is left for the caller to put into
        // "firstList".
        Long selectId = cslscheme.getLong("id");
        boolean exists = QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", QCP.equals, selectId)
                .add("status", QCP.equals, OrgStoreStatusEnum.AUDIT.getValue()).toArray());
        boolean bol = cslscheme.getBoolean("islegalorgview") && exists;
        if (bol) {
            map.get("noFirstDys").add(cslscheme);
        }
    }

    // 批量禁用组织视图
    private void batchDisableScheme() {
        // Disables the selected schemes of the current model. Nothing is changed unless every
        // loaded row is currently enabled and none is read-only for the user.
        String op = ResManager.loadKDString("禁用", "CslSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请选择需要“%s”的数据。", "CslSchemeListPlugin_11", "fi-bcm-formplugin", new Object[0]),
                            op));
            return;
        }
        Set<Long> set = new HashSet<>();
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue())).forEach(set::add);

        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("id", QCP.in, set);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_cslscheme",
                "id,isenable,number,name", qFilter.toArray());
        // The first pass over the rows only validates. Updates run in a second pass, so a bad row
        // aborts the batch before any scheme changes.
        Set<Map.Entry<Object, DynamicObject>> entries = dynamicObjectMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entity : entries) {
            DynamicObject value = entity.getValue();
            boolean bol = value.getBoolean("isenable");
            if (!bol) {
                this.getView().showTipNotification(ResManager.loadKDString("存在已经禁用的组织视图。", "CslSchemeListPlugin_37", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        List<Long> entityIds = dynamicObjectMap.values().stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!permCheck(entityIds, disable)) {
            return;
        }

        // Each scheme is updated and logged one by one. The success notice and the list refresh
        // come once, after the loop.
        for (Map.Entry<Object, DynamicObject> entity : entries) {
            DynamicObject value = entity.getValue();
            long selectId = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            // 更新组织视图状态
            CslSchemeUtils.updateCslSchemeStatus(selectId, false, null, null);
            // 记录操作日志
            String log = String.format("%s %s,%s%s", number, name, this.getOperationDisable(),
                    this.getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(this.getOperationDisable(), log, this.getModelId(),
                    "bcm_cslscheme");
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "CslSchemeListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        this.refreshList();
    }

    /**
     * Enables one scheme with the chosen effective date through handleEnable. booleanList gets
     * true when the returned text is null or empty. The success branch, which logs success,
     * updates the status and refreshes the list, runs only when the text is null. Any non-null
     * text is logged as a failure.
     */
    private void enableScheme(DynamicObject dynamicObject, Date enableDate, List<Boolean> booleanList) {
        long cslschemeId = dynamicObject.getLong("id");
        // 启用组织视图
        String result = CslSchemeUtils.handleEnable(cslschemeId, this.getClass().getName(), enableDate);
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        billList.getSelectedRows();
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String log = null;
        boolean notEmpty = StringUtils.isEmpty(result);
        booleanList.add(notEmpty);
        if (result != null) {
            log = String.format("%s %s,%s%s", number, name, this.getOperationEnable(),
                    this.getOperationStatusFail());
            OperationLogUtil.writeOperationLog(this.getOperationEnable(), log, this.getModelId(),
                    "bcm_cslscheme");
        } else {
            log = String.format("%s %s,%s%s", number, name, this.getOperationEnable(),
                    this.getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(this.getOperationEnable(), log, this.getModelId(),
                    "bcm_cslscheme");
            // 更新组织视图状态
            CslSchemeUtils.updateCslSchemeStatus(cslschemeId, true, null, null);
            this.refreshList();
        }

    }

    // 查看组织视图
    private void viewScheme() {
        // Opens the read-only view of one scheme in a main-window tab. More than one selected row
        // is rejected, and an empty selection is rejected through getSelectId.
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager
                    .loadKDString("该操作暂不支持多行。", "CslSchemeListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long selectId = this.getSelectId(getOperationView());
        if (selectId == null) {
            return;
        }
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();

        IFormView parentView = view.getParentView();
        // The tab page id joins the current page id, the scheme id and "view". For example, page
        // "p1" and scheme 42 give "p142view". Viewing the same scheme again therefore finds the
        // existing tab and activates it instead of opening a second one.
        String pageId = view.getPageId() + selectId + "view";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_cslschemeview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("cslschemeId", selectId);
            showParameter.setPageId(pageId);
            // When a parent view exists, the tab is opened through it and its queued actions are
            // sent. Otherwise the tab opens from this view.
            if (parentView != null) {
                parentView.showForm(showParameter);
                view.sendFormAction(parentView);
            } else {
                view.showForm(showParameter);
            }
        }

        //记录操作日志
        String log = null;
        // The log line always uses the first selected row, which is the only row once the
        // multi-row check has passed.
        log = String.format("%s %s,%s%s", selectedRows.get(0).getNumber(), selectedRows.get(0).getName(), this.getOperationView(),
                this.getOperationStatusSuccess());

        OperationLogUtil.writeOperationLog(this.getOperationView(), log, this.getModelId(),
                "bcm_cslscheme");

    }

    // 批量删除组织视图
    private void batchDeleteScheme() {
        // Every selected row is checked first, and the first failing row stops the whole batch
        // with nothing deleted. Preset schemes (compared ignoring case), schemes referenced by any
        // member tree row in any status, and enabled schemes are all refused.
        String op = ResManager.loadKDString("删除", "CslSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请选择需要“%s”的数据。", "CslSchemeListPlugin_11", "fi-bcm-formplugin", new Object[0]),
                            op));
            return;
        }
        for (ListSelectedRow row : selectedRows) {
            // 不允许删除默认组织视图
            if ("DefaultScheme".equalsIgnoreCase(row.getNumber())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("系统预置默认组织视图不可删除。", "CslSchemeListPlugin_38", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if ("DefaultRateScheme".equalsIgnoreCase(row.getNumber())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不可删除。", "CslSchemeListPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (QueryServiceHelper.exists("bcm_entitymembertree",
                    new QFilter("cslscheme", QCP.equals, row.getPrimaryKeyValue()).toArray())) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前视图下存在组织成员，删除失败。", "CslSchemeListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 启用不允许删除
            QFilter filter = new QFilter("id", QCP.equals, row.getPrimaryKeyValue());
            filter.and(new QFilter(ISENABLECONST, QCP.equals, "1"));
            if (QueryServiceHelper.exists("bcm_cslscheme", filter.toArray())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("组织视图启用状态无法删除。", "CslSchemeListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        // Ids are read as text and converted, then checked for read-only permission together
        // before the forced delete.
        List<Long> selectedIds = new ArrayList<>(10);
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue().toString()))
                .forEach(selectedIds::add);
        if (!permCheck(selectedIds, delete)) {
            return;
        }
        // The forced delete covers every selected id, but the single log line names only the first
        // selected row.
        CslSchemeServiceHelper.forceDeleteScheme(selectedIds);
        //记录操作日志
        OperationLogUtil.writeOperationLog(this.getOperationDel(), String.format("%s %s,%s%s", selectedRows.get(0).getNumber(),
                        selectedRows.get(0).getName(), this.getOperationDel(), this.getOperationStatusSuccess()),
                this.getModelId(), "bcm_cslscheme");

        // 刷新列表
        this.refreshList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslSchemeListPlugin_28", "fi-bcm-formplugin", new Object[0]));
    }

    // 操作权限校验
    private boolean permCheck(List<Long> entityIds, String Operation) {
        // 用户角色对这些实体是否为只读权限
        if (PermClassEntityHelper.isHasReadPerm("bcm_cslscheme", this.getModelId(), entityIds)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("存在为“只读”权限的组织视图，不允许“%s”。", "CslSchemeListPlugin_33", "fi-bcm-formplugin", new Object[0]),
                    this.getOperation(Operation)));
            return false;
        }
        return true;
    }

    /**
     * Maps the operation codes to their localized words. Any other code yields an empty string,
     * which leaves the placeholder in the warning blank.
     */
    private String getOperation(String operation) {
        switch (operation) {
            case delete:
                return this.getOperationDel();
            case enable:
                return this.getOperationEnable();
            case disable:
                return this.getOperationDisable();
            default:
                return "";
        }

    }

    /**
     * 弹出新增页签
     */
    public void newScheme() {
        // 获取选择体系Id
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(CslSchemeListPlugin.ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "CslSchemeListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 获取分类
        TreeView treeView = this.getControl(CslSchemeListPlugin.ctl_tree);
        // 当前选中的节点
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "CslSchemeListPlugin_21",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 弹出页签
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "CslSchemeListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("isScheme", true);
        parameter.setStatus(OperationStatus.ADDNEW);
        // The close callback id btn_new only refreshes the list, since adding a scheme does not
        // change the category tree.
        parameter.setCloseCallBack(new CloseCallBack(this, CslSchemeListPlugin.btn_new));
        this.getView().showForm(parameter);
    }

    /**
     * 重载属性变化 主要是体系变化时，更新树信息
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the model invalidates both the tree and the list. The new model id is also
        // saved, as text, as the user's selection.
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if (CslSchemeListPlugin.ctl_model.equals(name)) {
            // 重建左侧树
            buildLefttree();
            refreshList();
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), String.valueOf(getModelId()));
        }
    }

    /**
     * 列表点击禁用
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Opening a bill from the list is always cancelled. Editing goes through
        // billListHyperLinkClick instead.
        super.beforeShowBill(e);
        e.setCancel(true);
    }

    /**
     * The selection is cleared first so no ids from the old rows stay selected. The refresh then
     * reloads the rows through setFilter, under the current tree focus.
     */
    protected void refreshList() {
        BillList billList = this.getControl(CslSchemeListPlugin.ctl_list);
        billList.clearSelection();
        // 重设视图
        billList.refresh();
    }

    // 固定显示列（上级、名称、编码、创建人、修改时间）
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Runs only when the custom parameter "source" is present. In that case it relabels the
        // parent-name column and hides every column whose field key is not one of the five listed.
        super.beforeCreateListColumns(args);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isEmpty(source)) { // 非分组嵌入场景，则不处理
            return;
        }
        // 将标准列表中的上级修改为上级组织名称
        for (IListColumn listColumn : args.getListColumns()) {
            String fieldKey = listColumn.getListFieldKey();
            if ("parent.name".equals(fieldKey)) {
                listColumn.setCaption(new LocaleString(ResManager.loadKDString("上级",
                        "CslSchemeMovePlugin_32", "fi-bcm-formplugin", new Object[0])));
            }
            List<String> groupDisplayFields = Arrays.asList("number", "name", "parent.name", "modifytime",
                    "creater.number");
            if (!groupDisplayFields.contains(fieldKey)) {
                listColumn.setVisible(0);
            }
        }
    }

    // 重建左侧树
    protected void buildLefttree() {
        // A model id of 0 means no model is chosen, and the tree is left as it is. On success the
        // root is focused and its id cached, and getFocusNodeId and deleteTreeNode rely on that
        // cached id.
        TreeView treeView = this.getControl(CslSchemeListPlugin.ctl_tree);

        long modelId = this.getModelId();
        if (modelId == 0) {
            return;
        }
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, false, treeView);
            treeView.focusNode(root);
            getPageCache().put(cache_root, root.getId());
        } catch (KDBizException ex){
            getView().setEnable(false, "flexpanelap3");
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 分类按钮点击
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches the category buttons by control key. The list is refreshed after a delete
        // because the tree rebuild inside deleteTreeNode does not reload the list.
        super.click(evt);

        Control source = (Control) evt.getSource();

        String key = source.getKey();
        if (CslSchemeListPlugin.action_del.equals(key)) {
            this.deleteTreeNode(evt);
            // 刷新列表
            this.refreshList();
        } else if (CslSchemeListPlugin.action_edit.equals(key)) {
            this.modifyTreeNode(evt);
        } else if (CslSchemeListPlugin.action_add.equals(key)) {
            this.newTreeNode(evt);
        }
    }

    // 创建分组
    protected void newTreeNode(EventObject evt) {
        // 获取选择体系Id
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(CslSchemeListPlugin.ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系", "CslSchemeListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 获取分类
        String focusNodeId = this.getFocusNodeId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类", "CslSchemeListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("350px");
        parameter.getOpenStyle().setInlineStyleCss(stylecss);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("isSchemeClass", true);
        parameter.setStatus(OperationStatus.ADDNEW);
        // closedCallBack rebuilds the tree under this id only when the dialog returns data, so
        // cancelling leaves the tree untouched.
        parameter.setCloseCallBack(new CloseCallBack(this, CslSchemeListPlugin.action_add));
        this.getView().showForm(parameter);
    }

    // 修改分组
    protected void modifyTreeNode(EventObject evt) {
        // 获取分类
        TreeView treeView = this.getControl(CslSchemeListPlugin.ctl_tree);
        // 当前选中的节点
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图分类。", "CslSchemeListPlugin_24",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setCaption(
                ResManager.loadKDString("组织视图分类", "CslSchemeListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("300px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(stylecss);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, CslSchemeListPlugin.action_add));
        this.getView().showForm(baseShowParameter);
    }

    // 删除分组
    protected void deleteTreeNode(EventObject evt) {
        // 获取分类
        TreeView treeView = this.getControl(CslSchemeListPlugin.ctl_tree);
        // 当前选中的节点
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的组织视图分类。", "CslSchemeListPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 根节点
        if (focusNodeId.equalsIgnoreCase(getPageCache().get(cache_root))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("组织视图分类根节点不允许删除。", "CslSchemeListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 判断是否有组织视图存在
        if (CslSchemeServiceHelper.existScheme(Long.valueOf(focusNodeId))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("分类下存在组织视图，不允许删除。", "CslSchemeListPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 删除记录
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_cslscheme",
                "id, longnumber,number,name",
                QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray());
        // Deletes, within the current model, the node itself and every row whose long number
        // starts with its own plus a dot. For example, "A.B" removes "A.B.C" and "A.B.C.D" but not
        // "A.BX".
        if (queryOne != null) {
            // 删除自身和下层所有节点
            DeleteServiceHelper.delete("bcm_cslscheme",
                    QFilter.of("model = ?", this.getModelId()).
                            and(new QFilter("longnumber", QCP.like, queryOne.getString("longnumber") + ".%")
                                    .or(QFilter.of("id = ?", Long.valueOf(queryOne.getLong("id"))))).toArray());
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslSchemeListPlugin_28",
                    "fi-bcm-formplugin", new Object[0]));
            // 记录操作日志
            String log = String.format("%s %s,%s%s", queryOne.getString("number"), queryOne.getString("name"),
                    this.getOperationDel(), this.getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(this.getOperationDelClass(), log, this.getModelId(),
                    "bcm_cslscheme");
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("组织视图分类已被删除。", "CslSchemeListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        // The tree is rebuilt both after a delete and after the "already deleted" case, so the
        // view catches up either way.
        this.buildLefttree();
    }

    /**
     * 从新增界面关闭
     * 关闭返回后需刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes dialog results by action id. Category dialogs rebuild the tree only when they
        // return data, while the scheme-creation and move dialogs only refresh the list.
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (action_add.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // 刷新左侧树
            buildLefttree();
            refreshList();
        } else if (CslSchemeListPlugin.btn_new.equals(actionId) || "callback_moveScheme".equals(actionId)) {
            refreshList();
        } else if ("callback_setEnableDate".equals(actionId)) {
            // A null date means the dialog was cancelled. Nothing is enabled and the cached split
            // is left in place, but the list is still refreshed.
            Date enableDate = (Date) closedCallBackEvent.getReturnData();
            if (enableDate != null) {
                String firstEnableId = getView().getPageCache().get("firstEnableId");
                if (StringUtils.isNotEmpty(firstEnableId)) {
                    // The cached value is the map written by batchEnableScheme, with the keys
                    // "firstList" and "noFirstDys".
                    Map<String, List<DynamicObject>> map = (Map<String, List<DynamicObject>>) SerializationUtils
                            .deSerializeFromBase64(firstEnableId);
                    List<DynamicObject> list = map.get("firstList");
                    List<Boolean> booleanList = new ArrayList<>();
                    if (!list.isEmpty()) {
                        list.forEach(firstDy -> enableScheme(firstDy, enableDate, booleanList));
                        // A success notice is shown if at least one dated enable returned empty
                        // text. The directly enabled schemes below add no notice of their own.
                        if (booleanList.contains(true)) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CslSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("启用失败。", "CslSchemeListPlugin_14", "fi-bcm-formplugin", new Object[0]));
                        }

                    }
                    List<DynamicObject> dyList = map.get("noFirstDys");
                    if (!dyList.isEmpty()) {
                        // 直接启用
                        dyList.forEach(this::enableCsls);
                    }

                }
                // The cached split is removed after use so it is not enabled a second time.
                getView().getPageCache().remove("firstEnableId");
            }
            refreshList();

        }
    }

    @Override
    public long getModelId() {
        // Returns 0 when the model control is absent or no model is chosen. buildLefttree relies
        // on 0 to skip building the tree.
        if (this.getControl(CslSchemeListPlugin.ctl_model) == null) {
            return 0L;
        }
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(CslSchemeListPlugin.ctl_model);
        if (modelDyn == null) {
            return 0;
        }
        return modelDyn.getLong("id");
    }

    // 获取所选分类下的组织视图
    @Override
    public void setFilter(SetFilterEvent e) {
        // Narrows the list to the scheme rows of the focused category subtree that pass the
        // permission filter, keeping one id per number. In F7 mode the base filter is kept
        // unchanged.
        if (isFromF7()) {
            return;
        }
        QFilter filters = QFilter.of("nodetype = ?", "1");
        DynamicObjectCollection queryDatas = this.queryListData(filters);
        CslSchemeServiceHelper.filterByPerm(queryDatas, getModelId());
        Collection<Long> needQueryId = filterVersionData(queryDatas);
        filters = new QFilter("id", QCP.in, needQueryId);
        e.addCustomQFilter(filters);
    }

    /**
     * Builds the subtree query: the rows of the current model whose long number starts with the
     * focused node's long number plus a dot, which is descendants only. When the focus id is empty
     * or "0", the literal "aaa@aaa" is used as the prefix instead.
     */
    private DynamicObjectCollection queryListData(QFilter filters) {
        String focusNodeId = this.getFocusNodeId();
        String longNumber = "aaa@aaa";
        long modelId = this.getModelId();
        filters = filters.and(QFilter.of("model = ?", modelId));
        if (this.isFocusNodeIdNotEmpty(focusNodeId)) {
            longNumber = getNodeLongNumber(focusNodeId);
        }
        filters = filters.and(new QFilter("longnumber", QCP.like, longNumber + ".%"));
        //  获取所有子节点及数据
        this.getPageCache().remove("hasdisableflag");
        // Rows are ordered by version with -1 as the row limit. filterVersionData depends on this
        // order to decide which row of each number it keeps.
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("bcm_cslscheme", "id, number, isenable",
                filters.toArray(), "version", -1);
        // The flag is reset to "false" and becomes "true" when the text of the whole collection
        // contains "false", for example a row whose isenable prints as false. itemClick reads it
        // when the page is being closed.
        this.getPageCache().put("hasdisableflag", "false");
        String s = queryDatas.toString();
        if (s.contains("false")) {
            this.getPageCache().put("hasdisableflag", "true");
        }

        return queryDatas;
    }

    /**
     * Falls back to the root id cached by buildLefttree when the tree has no focus, so the list
     * still shows the whole category tree.
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getControl(CslSchemeListPlugin.ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            focusNodeId = getPageCache().get(cache_root);
        }
        return focusNodeId;
    }

    /**
     * Both an empty id and "0" count as "no node".
     */
    private boolean isFocusNodeIdNotEmpty(String focusNodeId) {
        return !StringUtils.isEmpty(focusNodeId) && !StringUtils.equals("0", focusNodeId);
    }

    /**
     * Reads at most one row for the node's long number and closes the DataSet through
     * try-with-resources. An unknown id returns "", which makes queryListData match long numbers
     * that start with ".".
     */
    private String getNodeLongNumber(String focusNodeId) {
        String longNumber = "";
        try (DataSet queryDataSet = QueryServiceHelper
                .queryDataSet(
                        "kd.fi.bcm.formplugin.cslscheme.CslSchemeListPlugin.refreshList()",
                        "bcm_cslscheme",
                        "id, number, longnumber",
                        QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray(),
                        null, 1)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            longNumber = iterator.hasNext() ? iterator.next().getString("longnumber") : longNumber;
        }
        return longNumber;
    }

    // 每个编码只保留按version排序后的第一条数据
    private Collection<Long> filterVersionData(DynamicObjectCollection queryDatas) {
        Map<String, Long> needQueryNumber2IdMapping = Maps.newHashMap();
        queryDatas.forEach(q -> {
            String number = q.getString("number");
            if (needQueryNumber2IdMapping.containsKey(number)) {
                return;
            }
            needQueryNumber2IdMapping.put(number, q.getLong("id"));
        });
        return needQueryNumber2IdMapping.values();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled and the scheme edit form is opened for the
        // focused row, using the current model id and false as the last argument.
        if (isFromF7()) {
            return;
        }
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        CslSchemeUtils.showCslSchemeEditForm(getView(), list.getFocusRowPkId().toString(), getModelId(), false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the "exitTip" confirmation from btn_close is handled, and the page closes only when
        // the result is Yes.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("exitTip".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getView().close();
            }
        }

    }
}
