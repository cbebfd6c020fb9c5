/*
 * Shows the guide menus (bcm_guidemenu records) of the model picked in the model F7 as a tree grid
 * that expands on demand, and runs the toolbar actions on it. loadEntitymember loads only root
 * menus (parent 0) up front; a node's children are inserted under it when it is expanded, through
 * addChildRows, insertTreeEntry and doInsertTreeEntry. New, view and distribution open modal forms
 * whose close callbacks reload the tree, while delete and move write to the database in a
 * transaction of their own. Refresh, delete and closing the menu form save the ids of expanded
 * nodes first, then re-expand them with extendChilds and reselect the row index kept in the page
 * cache. The page cache carries state between requests: the model id, the last selected row and a
 * seq|name snapshot taken before a move.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.Base39Coder;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Listens to toolbar clicks, row and hyperlink clicks, tree node expansion and model changes, and
 * keeps the tree grid in step with the stored menus of the current model.
 */
public class GuideMenuListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener, TreeNodeClickListener {
    /**
     * Key of the tree entry grid control and of its entry in the data model; both uses must name
     * the same entry.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Used as the F7 field key, as the custom parameter name passed to child forms and as the
     * field name in every bcm_guidemenu filter.
     */
    private static final String MODEL = "model";
    /**
     * Serves two roles: as nameType it marks the root load in loadEntitymember, and as upOrDown it
     * means "move up", since moveEntry only tests for this value.
     */
    private static final int FIREST = 1;
    /**
     * As nameType it makes doInsertTreeEntry fill rows from entry-level fields (entry id, template
     * name); as upOrDown any value other than FIREST means "move down".
     */
    private static final int ENTRYTYPE = 2;
    /**
     * nameType for child menu rows inserted by addChildRows; treated like FIREST when deciding the
     * group node flag.
     */
    private static final int MENUTYPE = 3;
    /**
     * Menu-level fields read from bcm_guidemenu for both root and child queries; doInsertTreeEntry
     * maps grid columns onto these names.
     */
    private static final String SELECTSTR = "id, name, number, menu.name, parent, modifier, modifytime, creator, createtime,serial,description";
    /**
     * Entry-level fields of the menu's entryentity (template reference, business type, entry id
     * and order), read alongside SELECTSTR when a row needs entry data.
     */
    private static final String WITHENTRY = ", entryentity.open,entryentity.businesstype, entryentity.id, entryentity.seq";
    /**
     * Page cache key for the last selected row index, kept as a string. Row clicks, moves and
     * hyperlink clicks write it, delete and closing the menu form remove it, and extendChilds
     * reads it to reselect the row after a reload.
     */
    private static final String KEY_ROWINDEX = "rowIndex";
    //删除
    private String getOperationDel(){
        // Loaded on each call so the text follows the current language; these getters give the
        // operation name and status passed to writeOperationLog.
        return ResManager.loadKDString("删除", "GuideMenuListPlugin_0", "fi-bcm-formplugin");
    }
    //分配
    private String getOperationDistribution(){
        return  ResManager.loadKDString("分配", "GuideMenuListPlugin_2", "fi-bcm-formplugin");
    }
    //查看
    private String getOperationView(){
        return  ResManager.loadKDString("查看", "GuideMenuListPlugin_4", "fi-bcm-formplugin");
    }
    //成功
    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功", "GuideMenuListPlugin_5", "fi-bcm-formplugin");
    }
    //失败
    private String getOperationStstusFail(){
        return  ResManager.loadKDString("失败", "GuideMenuListPlugin_6", "fi-bcm-formplugin");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Called with an empty list and TRUE before the model id is read, so the F7 holds the
        // user's saved selection when getF7SelectId runs below.
        refreshBillByUserSelect(new ArrayList<>(), Boolean.TRUE);
        String model = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        // Cached even when null, because propertyChanged reads this value back to restore the
        // previous model when the field is cleared.
        this.getPlugin().getPageCache().put("KEY_MODEL_ID",model);
        // With no model selected, no tree is loaded and the grid stays empty.
        if (Objects.isNull(model)) {
            return;
        }
        // Passing true collapses the root rows and selects the first one.
        loadEntitymember(true);
        GuidePageUtils.resetGuideMenuBaseInfos();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows added to the model during afterCreateNewData are only drawn once the grid is pushed
        // to the client here.
        this.getView().updateView(TREEENTRYENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Registers the name column and the grid for clicks, and below the grid for hyperlinks so
        // that hyperLinkClick opens the menu form.
        this.addClickListeners("name",TREEENTRYENTITY);
        TreeEntryGrid control = getControl(TREEENTRYENTITY);
        control.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");

        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        treeEntry.addCellClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // Events with a negative row leave the cached index as it was, so a click outside
                // the rows does not erase the last selection.
                if (evt.getRow() >= 0) {
                    getPageCache().put(KEY_ROWINDEX, String.valueOf(evt.getRow()));
                }
            }
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("del".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // Deletion and reload run in their own new transaction, so a failure rolls back the
            // deletes without touching any outer transaction.
            TXHandle h = TX.requiresNew();
            try {
                TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
                List<String> exids = new ArrayList<>();
                // Expanded node ids are captured before the reload clears the grid; extendChilds
                // needs them afterwards to reopen the same nodes.
                if (treeEntry.getExpandNodes() != null) {
                    exids.addAll(treeEntry.getExpandNodes());
                }
                // btn_delete refused to open the confirm without a selection, so a row index is
                // expected here; Integer.parseInt would throw on null.
                String row = getSelectRow();
                DynamicObject rowDy = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(row));
                Long entryid = rowDy.getLong("entryid");
                // A zero entryid marks a row built from a menu record rather than from one of its
                // entry lines. In that case the menu and all of its descendants, as gathered by
                // GuidePageUtils.getAllChildMenus, are removed from bcm_guidemenuperm by id.
                if (entryid.longValue() == 0) {
                    Long menuid = rowDy.getLong("menuid_id");
                    Set<Object> primaryKeys = new HashSet<>();
                    GuidePageUtils.getAllChildMenus(Collections.singletonList(menuid), primaryKeys);
                    DeleteServiceHelper.delete("bcm_guidemenuperm", new QFilter("id", "in", primaryKeys).toArray());
                } else {
                    // For an entry line, only that line is deleted, using the row type of the
                    // menu's entryentity collection and the line's id.
                    DynamicObject dy = rowDy.getDynamicObject("menuid");
                    DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
                    DeleteServiceHelper.delete(coll.getDynamicObjectType(), new Object[]{entryid});
                }
                // beginInit/endInit around the reload keep the model from raising change events
                // while rows are removed and recreated.
                getModel().beginInit();
                loadEntitymember(true);
                getModel().endInit();
                getView().updateView(TREEENTRYENTITY);
                // The cached index is dropped so extendChilds does not reselect a row that now
                // points elsewhere after the deletion.
                this.getPageCache().remove(KEY_ROWINDEX);
                extendChilds(exids, treeEntry);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "GuideMenuListPlugin_7", "fi-bcm-formplugin"));
                writeOperationLog(getOperationDel(), getOperationStstusSuccess());
            } catch (Exception e1) {
                h.markRollback();
                writeOperationLog(getOperationDel(), getOperationStstusFail());
                throw new KDBizException(e1.getMessage());
            } finally {
                if (h != null) {
                    h.close();
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Runs before the grid moves the row. It snapshots the selected row as "seq|name",
            // e.g. "3|Reports", so itemClick can check after the move whether the same row reached
            // the expected position.
            case "btn_moveup":
            case "btn_movedown":
                String selectRow = getSelectRow();
                if (selectRow != null) {
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(selectRow));
                    getPageCache().put("moveRow", entryRowEntity.getString("seq") + "|" + entryRowEntity.getString("name"));
                } else {
                    // Without a selection the old snapshot is removed, so itemClick writes no log
                    // for this click.
                    getPageCache().remove("moveRow");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_new".equals(itemKey)) {
            Long model = getModelId();
            // When no model is chosen the tip is shown and the form does not open.
            if (model.longValue() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
                        "GuideMenuListPlugin_8", "fi-bcm-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_guidemenu");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_guidemenu"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The child form receives the model id, the parent id (the selected row's menu, when
            // one is selected) and id 0; closing it reaches closedCallBack under the
            // "bcm_guidemenu" action.
            showParameter.setCustomParam(MODEL, getModelId());
            String row = getSelectRow();
            if (!StringUtil.isEmptyString(row)) {
                DynamicObject rowDy = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(row));
                if (rowDy !=null) {
                    showParameter.setCustomParam("pid", rowDy.getLong("menuid_id"));
                }
            }
            showParameter.setCustomParam("id", Long.valueOf(0));
            this.getView().showForm(showParameter);
        }
       else if ("btn_refresh".equals(itemKey)) {
            refreshTreeBill();
        }
       else if ("btn_delete".equals(itemKey)) {
            String row = getSelectRow();
            // Only a selection check happens here; the actual delete waits for the "del"
            // confirmation handled in confirmCallBack.
            if (row == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "GuideMenuListPlugin_9", "fi-bcm-formplugin"));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("确认要删除选中的数据吗？",
                    "GuideMenuListPlugin_10", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
        }
       else if ("btn_distribution".equals(itemKey)) {
            // Only the first selected row is used. With no selection entryid stays 0, no pkId is
            // set, and the permission form still opens.
            TreeEntryGrid source = getControl(TREEENTRYENTITY);
            int[] selectRows = source.getSelectRows();
            Long entryid = 0L;
            BaseShowParameter showParameter = new BaseShowParameter();
            if (selectRows.length >= 1) {
                DynamicObject dy = getModel().getEntryRowEntity(TREEENTRYENTITY, selectRows[0]);
                entryid = dy.getLong("menuid_id");
                // Rows whose menu id is null or 0 are refused before any database lookups run.
                if (entryid == null || entryid == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。",
                            "GuideMenuListPlugin_11", "fi-bcm-formplugin"));
                    return;
                }
                // The id must exist as a bcm_guidemenu record, and the current user must hold
                // allocation rights on it through GuidePageUtils.hasMenuPerm; either failure shows
                // a tip and stops.
                if (!QueryServiceHelper.exists("bcm_guidemenu",entryid)){
                    this.getView().showTipNotification(ResManager.loadKDString("只可选择非报表/工作底稿节点执行分配。",
                            "GuideMenuListPlugin_12", "fi-bcm-formplugin"));
                    return ;
                }

                if (!GuidePageUtils.hasMenuPerm(entryid)) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有当前菜单的分配权限。",
                            "GuideMenuListPlugin_13", "fi-bcm-formplugin"));
                    return ;
                }
                // Unlike btn_new, a missing model here throws instead of showing a tip.
                if (getModelId() == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系",
                            "GuideMenuListPlugin_8", "fi-bcm-formplugin"));
                }
                // The permission form opens on the bcm_guidemenuperm record whose primary key is
                // the menu id, which matches how doInsertTreeEntry loads that record by menu id.
                showParameter.setPkId(entryid);
            }
            showParameter.setFormId("bcm_guidemenuperm");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_guidemenuperm"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(MODEL, getModelId());
            showParameter.setCustomParam("entryid", entryid);
            this.getView().showForm(showParameter);
        }
      else if ("btn_moveup".equals(itemKey)) {
            String moveRow = getPageCache().get("moveRow");
            if (moveRow != null) {
                // A name containing "|" splits into more than two parts, so no log is written for
                // it.
                String[] split = moveRow.split("\\|");
                if (split.length == 2) {
                    String rowIdx = split[0];
                    String name = split[1];
                    // Success means the selected row still has the snapshot's name and its seq
                    // dropped by one, e.g. "3|Reports" followed by seq 2 and name Reports.
                    // Anything else is logged as a failed move up.
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(getSelectRow()));
                    String opDesc = name.equals( entryRowEntity.getString("name"))
                            && Integer.parseInt(rowIdx) -1 == (entryRowEntity.getInt("seq"))
                            ? ResManager.loadKDString("“%1$s”上移成功。", "GuideMenuListPlugin_14", "fi-bcm-formplugin")
                            : ResManager.loadKDString("“%1$s”上移失败。", "GuideMenuListPlugin_15", "fi-bcm-formplugin");
                    super.writeLog(ResManager.loadKDString("上移", "GuideMenuListPlugin_1", "fi-bcm-formplugin"), String.format(opDesc, name));
                }
            }
        }
      else if ("btn_movedown".equals(itemKey)) {
            String moveRow = getPageCache().get("moveRow");
            if (moveRow != null) {
                String[] split = moveRow.split("\\|");
                if (split.length == 2) {
                    String rowIdx = split[0];
                    String name = split[1];
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREEENTRYENTITY, Integer.parseInt(getSelectRow()));
                    // Mirror of move up: success needs the same name and seq raised by one, e.g.
                    // "3|Reports" becoming seq 4.
                    String opDesc = name.equals(entryRowEntity.getString("name"))
                            && (Integer.parseInt(rowIdx) + 1) == (entryRowEntity.getInt("seq"))
                            ? ResManager.loadKDString("“%1$s”下移成功。", "GuideMenuListPlugin_16", "fi-bcm-formplugin")
                            : ResManager.loadKDString("“%1$s”下移失败。", "GuideMenuListPlugin_17", "fi-bcm-formplugin");
                    super.writeLog(ResManager.loadKDString("下移", "GuideMenuListPlugin_3", "fi-bcm-formplugin"), String.format(opDesc, name));
                }
            }
        }
    }

    /**
     * Returns the first selected row index as a string, or null when nothing is selected; callers
     * turn it back into an int with Integer.parseInt.
     */
    private String getSelectRow() {
        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        int[] selectRows = treeEntry.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            return null;
        }
        return String.valueOf(treeEntry.getSelectRows()[0]);
    }

    /**
     * Reloads the root rows and then reopens the nodes that were expanded before, so a refresh
     * keeps the user's view of the tree.
     */
    private void refreshTreeBill() {
        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        List<String> exids = new ArrayList<>();
        if (treeEntry.getExpandNodes() != null) {
            exids.addAll(treeEntry.getExpandNodes());
        }
        getModel().beginInit();
        loadEntitymember(true);
        getModel().endInit();
        getView().updateView(TREEENTRYENTITY);
        extendChilds(exids, treeEntry);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // After the menu form closes, the tree is rebuilt and afterAddChild opens the branch
        // holding the saved menu. The cached row index is removed only after refreshTreeBill has
        // used it to reselect.
        if ("bcm_guidemenu".equals(actionId)) {
            refreshTreeBill();
            afterAddChild(evt);
            this.getPageCache().remove(KEY_ROWINDEX);
        }
        else if ("bcm_guidemenuperm".equals(actionId)) {
            // The grid is emptied first, and success is reported only when the permission form
            // returned data; closing it without returning data just reloads the tree.
            getModel().deleteEntryData(TREEENTRYENTITY);
            refreshTreeBill();
            if (evt.getReturnData()!=null){
                writeOperationLog(getOperationDistribution(),getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("分配成功。",
                        "GuideMenuListPlugin_18", "fi-bcm-formplugin"));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void afterAddChild(ClosedCallBackEvent evt) {
        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        List<String> exids = new ArrayList<>();
        if (treeEntry.getExpandNodes() != null) {
            exids.addAll(treeEntry.getExpandNodes());
        }
        List<Long> returnData = (List<Long>) evt.getReturnData();
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        long targetId = returnData.get(0);
        long pid = 0;
        // Looks up the saved menu's parent within the current model; if the record is not found,
        // pid stays 0.
        DynamicObjectCollection childs = QueryServiceHelper.query("bcm_guidemenu", SELECTSTR,
                new QFilter("id", "=", targetId).and(MODEL, "=", getModelId()).toArray(), "serial");
        if (!childs.isEmpty()) {
            pid = childs.get(0).getLong("parent");
        }
        DynamicObjectCollection objs = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = 0; i < objs.size(); i++) {
            long Id = objs.get(i).getDynamicObject("menuid").getLong("id");
            // The first row that is either the saved menu or its parent, and is not already
            // expanded, gets its children loaded, and the scan stops. For example, a new menu 101
            // under menu 100 at row 4 leads to addChildRows(4).
            if (((Id == targetId) && !exids.contains(String.valueOf(targetId))) || (Id == pid && !exids.contains(String.valueOf(pid)))) {
                getModel().beginInit();
                int[] re = addChildRows(i);
                getModel().endInit();
                getView().updateView(TREEENTRYENTITY);
                if (re == null) {
                    return;
                }
                break;
            }
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        // ENTRYTYPE stands in for "down" here; moveEntry only tests whether the value equals
        // FIREST.
        moveEntry(ENTRYTYPE, e);
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        moveEntry(FIREST, e);
    }

    /**
     * Persists a move the grid has already made by swapping the order values of the moved row and
     * its neighbour (one row above for up, one below for down), then saves both records in one
     * call inside a new transaction.
     */
    private void moveEntry(int upOrDown, AfterMoveEntryEventArgs e) {
        TXHandle h = TX.requiresNew();
        try {
            int[] rowIndexs = e.getRowIndexs();
            FormDataModel model = (FormDataModel) this.getModel();
            DynamicObject rowDy = model.getEntryEntity(TREEENTRYENTITY, rowIndexs[0]);
            String seqKey = "entryseq";
            int seq = rowDy.getInt(seqKey);
            // Rows built from menu records carry 0 in entryseq, so their order lives in billseq,
            // which is mapped to the menu's serial field.
            if (seq == 0) {
                seqKey = "billseq";
                seq = rowDy.getInt(seqKey);
            } // 分录行序号为0，则说明移动的是组织节点，不是分录节点，则用组织节点的billseq
            DynamicObject menuBase = rowDy.getDynamicObject("menuid");
            Long entryId = rowDy.getLong("entryid");
            DynamicObject menuDy = BusinessDataServiceHelper.loadSingle(menuBase.getLong("id"), "bcm_guidemenu");
            DynamicObject sourceRow = this.getModel().getEntryRowEntity(TREEENTRYENTITY,
                    upOrDown == FIREST ? rowIndexs[0] - 1 : rowIndexs[0] + 1);
            int sourceSeq = sourceRow.getInt(seqKey);
            DynamicObject sourceMeun = sourceRow.getDynamicObject("menuid");
            Long sourceEntryId = sourceRow.getLong("entryid");
            DynamicObject sourceMenuDy = BusinessDataServiceHelper.loadSingle(sourceMeun.getLong("id"),
                    "bcm_guidemenu");
            // Menu case: billseq is swapped on both grid rows and serial on both loaded menu
            // records. For example, moving up a row with billseq 3 under a neighbour with 2 gives
            // the row 2 and the neighbour 3.
            if ("billseq".equals(seqKey)) {
                rowDy.set("billseq", sourceSeq);
                sourceRow.set("billseq", seq);
                menuDy.set("serial", sourceSeq);
                sourceMenuDy.set("serial", seq);
            } else {
                // Entry case: both menu variables are replaced by the entry lines themselves,
                // loaded by entry id with the entryentity row type, and their seq values are
                // swapped.
                DynamicObjectCollection dynamicObjectCollection = menuDy.getDynamicObjectCollection("entryentity");
                menuDy = BusinessDataServiceHelper.loadSingle(entryId, dynamicObjectCollection.getDynamicObjectType());
                sourceMenuDy = BusinessDataServiceHelper.loadSingle(sourceEntryId,
                        dynamicObjectCollection.getDynamicObjectType());
                menuDy.set("seq", sourceSeq);
                sourceMenuDy.set("seq", seq);
            }
            SaveServiceHelper.save(new DynamicObject[] { menuDy, sourceMenuDy });
            this.getView().updateView(TREEENTRYENTITY);
            TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
            int rowIndex = rowIndexs[0];
            // The selection follows the moved row to its new position and is cached, so a later
            // reload reselects it.
            int newIndex = upOrDown == FIREST ? rowIndex - 1 : rowIndex + 1;
            treeEntry.selectRows(newIndex);
            this.getPageCache().put(KEY_ROWINDEX, String.valueOf(newIndex));
        } catch (Exception e2) {
            h.markRollback();
            throw new KDBizException(e2.getMessage());
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // The node's rowKey is used as a grid row index; keys beyond the last row are ignored.
        if (this.getModel().getEntryEntity(TREEENTRYENTITY).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        getModel().beginInit();
        int[] re = addChildRows(evt.getRowKey());
        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
        // The expanded node is selected only when children were actually inserted under it.
        if (re == null) {
            return;
        }
        treeEntry.selectRows(evt.getRowKey());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only changes to the model field are handled; any other property change stops after the
        // base class call.
        if (MODEL.equals(propName)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            String modelId;
            // Clearing the field puts the previously cached model id back. A new model id is
            // cached so it can be restored the same way later.
            if (model == null) {
                modelId = this.getView().getPageCache().get("KEY_MODEL_ID");
                this.getModel().setValue(MODEL,modelId);
            }
            else {
                modelId = model.getString("id");
                this.getView().getPageCache().put("KEY_MODEL_ID", modelId);
            }
            // The choice is saved as the user's selection, and the tree is rebuilt for the new
            // model; expanded nodes are not carried over here.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.getModel().beginInit();
            this.loadEntitymember(true);
            this.getModel().endInit();
            this.getView().updateView(TREEENTRYENTITY);
        }

    }

    /**
     * Each pass scans the grid from the top for the first row whose id is still in exids, removes
     * that id, and loads its children. The scan then starts again because the insertion shifted
     * the rows. It stops when exids is empty or no row matches. Rows are matched on their id
     * value, which doInsertTreeEntry copies from the source menu record. Note that exids is
     * emptied in place.
     */
    private void extendChilds(List<String> exids, TreeEntryGrid treeEntry) {
        List<Integer> collRowIndexs = new ArrayList<>();
        if (exids != null) {
            List<Integer> allRows = new ArrayList<>();
            while (exids.size() > 0) {
                List<Integer> rows = new ArrayList<>();
                DynamicObjectCollection objs = getModel().getEntryEntity(TREEENTRYENTITY);
                for (int i = 0; i < objs.size(); i++) {
                    if (exids.contains(objs.get(i).getString("id"))) {
                        rows.add(Integer.valueOf(i));
                        allRows.add(Integer.valueOf(i));
                        exids.remove(objs.get(i).getString("id"));
                        break;
                    }
                }
                if (rows.size() == 0) {
                    break;
                }

                getModel().beginInit();
                for (Integer rid : rows) {
                    if (addChildRows(rid.intValue()) != null) {
                        collRowIndexs.add(rid);
                    }
                }
                getModel().endInit();
                getView().updateView(TREEENTRYENTITY);
            }

            // Every recorded row is expanded and every other row is collapsed, so nodes that were
            // closed before the reload stay closed.
            int[] arr = new int[allRows.size()];
            for (int i = 0; i < allRows.size(); i++) {
                arr[i] = allRows.get(i).intValue();
            }
            int entryRowCount = getModel().getEntryRowCount(TREEENTRYENTITY);
            int[] arr2 = new int[entryRowCount - allRows.size()];
            int index = 0;
            for (int i = 0; i < entryRowCount; i++) {
                if (!allRows.contains(Integer.valueOf(i))) {
                    arr2[index] = i;
                    index++;
                }
            }
            treeEntry.expand(arr);
            treeEntry.collapse(arr2);

            getView().updateView(TREEENTRYENTITY);
        }
        // Whatever index was cached is reselected, even when nothing was expanded.
        String rowStr = getPageCache().get(KEY_ROWINDEX);
        if (rowStr != null) {
            int rowIndex = Integer.parseInt(rowStr);
            treeEntry.selectRows(rowIndex);
        }
    }

    /**
     * Inserts the child menus of the menu in row rowKey, in serial order, directly under that row.
     * Returns the inserted row indexes, or null when the row or the model is missing or the menu
     * has no children in the current model.
     */
    private int[] addChildRows(int rowKey) {
        DynamicObject obj = getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey);
        if (obj == null) {
            return null;
        }
        String model = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        if(model==null)
        {
            return null;
        }
        DynamicObject menuDy = obj.getDynamicObject("menuid");
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // The menu's own record with entry-level fields is read first; when children exist this
        // collection is cleared and replaced by them.
        coll.addAll(QueryServiceHelper.query(this.getClass().getName(), "bcm_guidemenu",
                "id, name, number, menu.name, parent, modifier, modifytime, creator, createtime,serial,description, entryentity.open,entryentity.businesstype, entryentity.id, entryentity.seq",
                new QFilter("id", "=", menuDy.getLong("id")).and(MODEL,"=",ConvertUtil.convertStrToLong(modelId)).toArray(), "entryentity.seq"));

        List<String> properties = new ArrayList<>();
        properties.add("id");
        properties.add("menuid");
        properties.add("modifier");
        properties.add("modifytime");
        properties.add("creator");
        properties.add("createtime");
        properties.add("biztype");
        properties.add("description");
        properties.add("open");
        properties.add("name");
        properties.add("number");
        properties.add("entryid");
        properties.add("entryseq");
        properties.add("billseq");
        properties.add("distribution");

        DynamicObjectCollection childs = QueryServiceHelper.query("bcm_guidemenu", SELECTSTR,
                 new QFilter("parent", "=", menuDy.getLong("id")).and(MODEL,"=", ConvertUtil.convertStrToLong(modelId)).toArray(), "serial");
        if (childs.size() > 0) {
            coll.clear();
            coll.addAll(childs);
            // The child query reads only SELECTSTR, so the columns mapped to entry fields are
            // dropped from the property list.
            properties.remove("open");
            properties.remove("entryid");
            properties.remove("entryseq");
            // isDel is false, so no row is removed before inserting; MENUTYPE marks the rows as
            // child menus, and init false inserts them under rowKey instead of at the top.
            return insertTreeEntry(this.getView(), coll, properties,
                    rowKey, false, true, MENUTYPE, false);
        }
        return null;
    }

    private void loadEntitymember(boolean isClearCache) {
        String model = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        // Without a model the grid keeps its current rows.
        if (Objects.isNull(model)) {
            return;
        }

        this.getModel().deleteEntryData(TREEENTRYENTITY);
        QFilter qcf = new QFilter(MODEL, "=", ConvertUtil.convertStrToLong(model));
        DynamicObjectCollection menuTree = new DynamicObjectCollection();
        qcf.and("parent", "=", 0);
        QFilter[] filters = new QFilter[]{qcf};

        // Each root row is created at index 0 (init is true), so querying serial in descending
        // order shows the rows ascending: serials 3, 2, 1 become grid rows 1, 2, 3.
        menuTree.addAll(QueryServiceHelper.query(this.getClass().getName(), "bcm_guidemenu", SELECTSTR, filters, "serial desc"));
        if (menuTree.size() > 0) {
            TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
            List<String> properties = new ArrayList<>(12);
            properties.add("id");
            properties.add("menuid");
            properties.add("modifier");
            properties.add("modifytime");
            properties.add("creator");
            properties.add("createtime");
            properties.add("description");
            properties.add("name");
            properties.add("number");
            properties.add("billseq");
            properties.add("biztype");
            properties.add("distribution");
            int[] re = createTreeEntry(this.getView(), menuTree, properties, false, FIREST, true);
            // re covers the root rows only when the model is initialized; collapse plus
            // selectRows(0) gives a closed tree with the first root selected.
            if (isClearCache) {
                treeEntry.setCollapse(false);
                treeEntry.collapse(re);
                treeEntry.selectRows(0);
            }
        }
    }


    /**
     * @描述 生成树形实体
     * @param view
     * @param menuColl
     * @param propertyList
     * @param updateView
     * @return
     */
    public int[] createTreeEntry(IFormView view, DynamicObjectCollection menuColl, List<String> propertyList,
                                 boolean updateView, int nameType, boolean init) {
        DynamicObject root = null;
        for (int i = 0; i < menuColl.size(); i++) {
            DynamicObject obj = menuColl.get(i);
            if (obj.getLong("id") == 0L) {
                root = obj;
                break;
            }
        }
        // Inserts the rows starting at row 0, with no deletion.
        return insertTreeEntry(view, menuColl, propertyList, 0, false, updateView, nameType, init);
    }

    /**
     * @描述 生成树结构
     * @param view
     * @param menuColl
     * @param propertyList
     * @param row
     * @param isDel
     * @param updateView
     */
    public int[] insertTreeEntry(IFormView view, DynamicObjectCollection menuColl, List<String> propertyList, int row, boolean isDel, boolean updateView, int nameType, boolean init) {
        IDataModel model = view.getModel();
        // An empty collection returns null, which addChildRows passes on to mean "nothing
        // inserted".
        if (menuColl.size() == 0) {
            return null;
        }
        int index = row + 1;
        // With isDel set and a row other than 0, the row just below row is removed before the new
        // rows are inserted.
        if (isDel && row != 0) {
            model.deleteEntryRow(TREEENTRYENTITY, index);
        }
        Map<Integer, DynamicObject> returnMap = doInsertTreeEntry(model, menuColl, propertyList, row, nameType, init);
        int[] list = new int[returnMap.size()];
        int i = 0;
        // The returned indexes run from 0 up to the number of rows inserted (three rows give {0,
        // 1, 2}), whatever row was. If the model is not initialized, the array keeps its size but
        // holds only zeros.
        if (model.isInitialized()) {
            int count = 0;
            for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
                list[i++] = count++;
            }
        }
        return list;
    }

    /**
     * @描述 实际执行生成树结构
     * @param model
     * @param menuColl
     * @param propertyList
     * @param row
     * @param nameType
     * @param init
     * @return
     */
    private Map<Integer, DynamicObject> doInsertTreeEntry(IDataModel model, DynamicObjectCollection menuColl,
                                                          List<String> propertyList, int row, int nameType, boolean init) {
        // Creates one grid row per record in menuColl and fills its columns from that record.
        // Returns the new rows keyed 1, 2, 3… in creation order.
        Map<Integer, DynamicObject> returnMap = new HashMap<>();
        try {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
            // All menus of the model are read once so isEntryOrChild can tell, for each new row,
            // whether its menu has children.
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_guidemenu", SELECTSTR,
                    new QFilter(MODEL,"=",ConvertUtil.convertStrToLong(modelId)).toArray());
            DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) model.getDataEntity(true)
                    .get(TREEENTRYENTITY);
            EntryProp entryProp = (EntryProp) model.getProperty(TREEENTRYENTITY);
            DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
            DynamicObject activeRow = new DynamicObject();
            Object pkVal = "";
            // The row at index row becomes the parent: it is flagged as a group node, and its key
            // is stored as pid on inserted children. On an empty grid, pid gets "".
            if (!treeEntryRows.isEmpty()) {
                activeRow = treeEntryRows.get(row);
                activeRow.set("isGroupNode", Boolean.valueOf(true));
                pkVal = activeRow.getPkValue();
            }

            // All records are assumed to share the first record's type; an empty menuColl never
            // reaches here because insertTreeEntry returns first.
            DynamicObjectType objEntityType = menuColl.get(0).getDynamicObjectType();
            DataEntityPropertyCollection objAllProps = objEntityType.getProperties();
            Map<String, DynamicProperty> objnotShowdpProps = new HashMap<>(16);

            List<DynamicProperty> treeEntryProperties = new ArrayList<>(propertyList.size());
            DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
            for (int k = 0; k < propertyList.size(); k++) {
                String propertyName = propertyList.get(k);
                treeEntryProperties.add(dt.getProperty(propertyName));
                // Maps each grid column to the source field that feeds it; for example, menuid
                // takes the record's id and billseq takes serial. distribution gets a placeholder
                // because its value is built from permission records.
                if ("menuid".equals(propertyName)) {
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("id"));
                }
                else if ("biztype".equals(propertyName)) {
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("menu.name"));
                }
                else if ("open".equals(propertyName)){
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("entryentity.open"));
                }
                else if ("entryid".equals(propertyName)) {
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("entryentity.id"));
                }
                else if ("entryseq".equals(propertyName)) {
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("entryentity.seq"));
                }
                else if ("billseq".equals(propertyName)){
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get("serial"));
                }
                else if ("distribution".equals(propertyName)){
                    objnotShowdpProps.put(propertyName, new DynamicSimpleProperty());
                }
                else {
                    objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get(propertyName));
                }
            }
            int curindex = 1;
            int r = 0;
            int index = row;
            long[] ids = GlobalIdUtil.genGlobalLongIds(menuColl.size());
            for (DynamicObject obj : menuColl) {
                DynamicObject newInsertObj;
                if (init) {
                    newInsertObj = new DynamicObject(dt);
                    // In init mode each row is created at index 0; otherwise an empty row is
                    // inserted at row and then fetched by index, which moves down by one per
                    // record.
                    model.createNewEntryRow(TREEENTRYENTITY, 0, newInsertObj);
                }
                else {
                    model.insertEntryRow(TREEENTRYENTITY, row);
                    DynamicObject[] entryEntity = model.getEntryEntity(TREEENTRYENTITY, index + 1, index + 2);
                    newInsertObj = entryEntity[0];
                    newInsertObj.set("pid", pkVal);
                }
                IDataEntityProperty entryIdProp = dt.getPrimaryKey();
                // A key is assigned first: Base39Coder text for a varchar key or a fresh global id
                // for a long key. The property loop below then overwrites it with the source
                // record's id when id is in the property list.
                if (entryIdProp instanceof VarcharProp ) {
                    newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, Base39Coder.toString(0l));
                } else if (entryIdProp instanceof LongProp){
                    newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, ids[r++]);
                }
                for (DynamicProperty property : treeEntryProperties) {
                    // Columns missing from the grid entry type give null properties and are
                    // skipped.
                    if (property != null) {
                        // The menu id is turned into the full bcm_guidemenu record, which is what
                        // later lookups such as getDynamicObject("menuid") read.
                        if ("menuid".equals(property.getName())) {
                            Object valueFast = objnotShowdpProps.get(property.getName()).getValueFast(obj);
                            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(valueFast,"bcm_guidemenu");
                            property.setValueFast(newInsertObj, loadSingle);
                        } else if ("creator".equals(property.getName()) ||
                                "modifier".equals(property.getName())) {
                            Object valueFast = objnotShowdpProps.get(property.getName()).getValueFast(obj);
                            // Non-zero user ids are replaced by bos_user records; null or 0 is
                            // stored as it is.
                            if (valueFast != null && ((Long) valueFast).longValue() != 0L) {
                                valueFast = BusinessDataServiceHelper.loadSingle(valueFast , "bos_user");
                            }
                            property.setValueFast(newInsertObj, valueFast);
                        } else if ("biztype".equals(property.getName())) {
                            // With no menu.name mapping, the business type comes straight from the
                            // record's entryentity.businesstype; outside ENTRYTYPE an empty menu
                            // name is not written.
                            if (objnotShowdpProps.get(property.getName())==null) {
                                property.setValueFast(newInsertObj, obj.get("entryentity.businesstype"));
                            } else if (nameType == ENTRYTYPE) {
                                String valueFast = (String) objnotShowdpProps.get(property.getName()).getValueFast(obj);
                                property.setValueFast(newInsertObj, valueFast);
                            }else {
                                String valueFast = (String) objnotShowdpProps.get("biztype").getValueFast(obj);
                                if (valueFast != null && !"".equals(valueFast))
                                    property.setValueFast(newInsertObj, valueFast);
                            }
                        }
                        else if ("name".equals(property.getName())){
                            // For entry rows the name is built as the referenced
                            // bcm_templateentity's number and name joined by a space; a null or 0
                            // reference leaves the name unset.
                            if(nameType == ENTRYTYPE) {
                                Long valueFast =(Long)objnotShowdpProps.get("open").getValueFast(obj);
                                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(valueFast, "bcm_templateentity");
                                if (valueFast != null && valueFast.longValue() != 0L)
                                    property.setValueFast(newInsertObj, loadSingle.getString("number")+" "+loadSingle.getString("name"));
                            }else{
                                Object name = objnotShowdpProps.get(property.getName()).getValueFast(obj);
                                property.setValueFast(newInsertObj, name);
                            }
                        }
                        else if (nameType == ENTRYTYPE && "id".equals(property.getName())){
                            property.setValueFast(newInsertObj, objnotShowdpProps.get("entryid").getValueFast(obj));
                        }
                        // 将分配信息值添加到树列表中
                        else if ("distribution".equals(property.getName())) {
                            // Lists the names of all users on the menu's bcm_guidemenuperm record
                            // (same id as the menu), joined by a full-width comma, e.g.
                            // "Alice，Bob"; lines with no user are skipped.
                            long menuId = obj.getLong("id");
                            DynamicObject permObj = BusinessDataServiceHelper.loadSingle(menuId,
                                    "bcm_guidemenuperm");
                            DynamicObjectCollection permColl = permObj.getDynamicObjectCollection("guidepermentry");
                            StringBuilder sb = new StringBuilder();
                            int count = 0;
                            for (DynamicObject dy : permColl) {
                                DynamicObject eusers = dy.getDynamicObject("eusers");
                                if (eusers != null) {
                                    if (count == 0)
                                        sb.append(eusers.getString("name"));
                                    else
                                        sb.append('，').append(eusers.getString("name"));
                                    count++;
                                }
                            }
                            property.setValueFast(newInsertObj, sb.toString());
                        } else {
                            property.setValueFast(newInsertObj,
                                    objnotShowdpProps.get(property.getName()).getValueFast(obj));
                        }
                    }
                }
                // Root and child menu rows are flagged as group nodes when their menu is the
                // parent of some other menu in the model, so only those rows show an expander.
                if (nameType == FIREST ||nameType == MENUTYPE) {
                    DynamicObject menu = newInsertObj.getDynamicObject("menuid");
                    boolean isEmpty = true;
                    int flag = isEntryOrChild(data, menu.getLong("id"));
                    isEmpty = flag!=0;
                    isgroupnodeProp.setValueFast(newInsertObj, isEmpty);
                }
                index++;
                returnMap.put(curindex++, newInsertObj);
            }
            return returnMap;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 判断当前树实体是组织节点还是分录节点
     * @param data
     * @param menuId
     * @return 0 分录节点 ；2 组织节点
     */
    private int isEntryOrChild(DynamicObjectCollection data, long menuId) {
        // Returns ENTRYTYPE when any menu of the model has menuId as its non-zero parent, and 0
        // otherwise. For example, with a record whose parent is 100, menu 100 gives 2 and a leaf
        // menu 101 gives 0.
        int entryCount = 0;
        int flag = 0;
        Set<Long> pidSet = new HashSet<>();
        for (DynamicObject dy : data) {
            if (dy.getLong("parent")!=0L)
                pidSet.add(dy.getLong("parent"));
        }
        if (pidSet.contains(menuId)) {
            flag = ENTRYTYPE;
        }else {
            for (DynamicObject dy : data) {
                long id = dy.getLong("id");
                if (id == menuId) {
                    entryCount++;
                }
                flag = 0;
            }
        }
        return flag;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        TreeEntryGrid source = (TreeEntryGrid) evt.getSource();
        int[] selectRows = source.getSelectRows();
        getPageCache().put(KEY_ROWINDEX, String.valueOf(selectRows[0]));
        DynamicObject dy = getModel().getEntryRowEntity(TREEENTRYENTITY, selectRows[0]);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bcm_guidemenu");
        Long entryid = dy.getLong("menuid_id");
        // pkId is passed as text through the parameter map, while id is passed again as a custom
        // parameter holding the Long value.
        openParameter.put("pkId", entryid+"");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_guidemenu"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, getModelId());
        showParameter.setCustomParam("id",entryid);
        getView().showForm(showParameter);
        // The view is logged as successful as soon as the form is requested.
        writeOperationLog(getOperationView(),getOperationStstusSuccess());
    }
}
