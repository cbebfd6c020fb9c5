/*
 * Drives a page for maintaining the user-defined properties of one dimension. A left tree lists
 * the dimension's properties, and a tree-shaped entry grid shows the hierarchical values of
 * whichever property has focus. The page cache carries the shared state: the dimension id and
 * name, the model id and the focused property id. The tree click listener writes that state, and
 * every button, toolbar and callback handler reads it. Adding or editing opens modal child forms
 * whose close callbacks rebuild the tree and reload the grid through refreshMembers, while deletes
 * check references, ask for confirmation, delete, publish a member-cache clear and write an
 * operation log.
 */
package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.export.strategy.UserDefinedPropertyExportStrategy;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/***
 * 自定义属性- 树形分录
 *
 */
public class DefinedPropertyList extends AbstractBaseFormPlugin implements ClickListener, HyperLinkClickListener {
    private String dimensionKey = "dimensionID";// 参数构建key
    private String dimensionNameKey = "dimensionName";// 参数构建key
    /**
     * Page-cache key for the id of the focused property. The tree click listener and
     * searchProperty write it, and it is removed when the dimension has no properties. The delete,
     * edit, add-value and refresh handlers all read it, so null there means no property has focus.
     */
    private String definedpropertyKey = "definedpropertyID";// 自定义属性主键
    /**
     * Rows of this entity are found by their propertyid and linked to their parent value through
     * parentid, as the queries below select them.
     */
    private String propertyValueEntityName = "bcm_definedpropertyvalue";// 自定义属性值实体
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ID = "id";
    /**
     * Used in this class only to record the IOException that an export can raise.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DefinedPropertyList.class);

    @Override
    public void initialize() {
        super.initialize();
        // This hyperlink listener is what routes clicks on grid links to hyperLinkClick, which
        // opens the value edit form.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addHyperClickListener(this);
        // Captured here so the anonymous listener writes the focused property id into the same
        // page cache that the other handlers read later.
        IPageCache pg = getPageCache();
        final TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();
                if (state != null) {
                    // With no focused node the cached id stays as it was, so treeonClick reloads
                    // the previously cached property, or clears the grid if none was ever cached.
                    if (state.getFocusNode() != null) {
                        String definedpropertyKeyID = state.getFocusNode().get(ID).toString();
                        pg.put(definedpropertyKey, definedpropertyKeyID);
                    }
                    treeonClick();
                }
            }
        });
        //添加各按钮事件监听
        this.addClickListeners("btnedit", "btndel", "btnadd", "output", "input");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //缓存维度及体系参数
        getPageCache().put(dimensionNameKey, String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("dimensionName")));
        if (this.getView().getFormShowParameter().getCustomParams().get("dimensionID") != null) {
            getPageCache().put(dimensionKey, String.valueOf(this.getView().getFormShowParameter().getCustomParams().get(dimensionKey)));
        }
        // The model id is cast to String, so the caller must pass it as a String. Every child
        // form, the export and the import reuse this cached value.
        getPageCache().put("KEY_MODEL_ID", (String) this.getView().getFormShowParameter().getCustomParam(
                "KEY_MODEL_ID"));

        // On the first load getTimer returns "A", so the first property gets focus and its values
        // fill the grid.
        searchProperty(getTimer(), 0L);
    }

    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button)
            if ("btnadd".equals(((Button) evt.getSource()).getKey())) {//新增自定义属性
                BaseShowParameter showparameter = new BaseShowParameter();
                showparameter.setFormId("bcm_definedproperty");
                showparameter.setCustomParam(dimensionKey, getPageCache().get(dimensionKey));
                showparameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                showparameter.setStatus(OperationStatus.ADDNEW);
                showparameter.getOpenStyle().setShowType(ShowType.Modal);
                showparameter.setCaption(ResManager.loadKDString("自定义属性-新增",
                        "DefinedPropertyList_0", "fi-bcm-formplugin"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "research");
                showparameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showparameter);
            } else if ("btndel".equals(((Button) evt.getSource()).getKey())) {//删除自定义属性
                // The property to delete is whichever node last had focus, read from the page
                // cache rather than from the tree control.
                String definedpropertyKeyID = getPageCache().get(definedpropertyKey);
                if (definedpropertyKeyID == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择要删除的自定义属性。", "DefinedPropertyList_1", "fi-bcm-formplugin"));
                    return;
                }
                QFilter qf = new QFilter("propertyid", "=", LongUtil.toLong(definedpropertyKeyID));
                QFilter[] qfs = new QFilter[]{qf};
                // The values of the property are counted. With more than one value the delete is
                // refused. With exactly one, that value's id is kept so confirmCallBack can delete
                // it together with the property.
                DynamicObjectCollection dcs = QueryServiceHelper.query(propertyValueEntityName, "id,name", qfs);
                if (dcs != null && dcs.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "自定义属性中存在属性值，删除失败。", "DefinedPropertyList_2", "fi-bcm-formplugin"));
                    return;
                } else if (dcs != null && dcs.size() == 1) {
                    // The page cache stores only strings, so the id array is serialized to JSON
                    // here and read back under "pks0" in confirmCallBack.
                    Object[] pks0 = new Object[]{dcs.get(0).getString("id")};//需要删除的自定义属性值ID
                    getPageCache().put("pks0", SerializationUtils.toJsonString(pks0));

                    this.getView().showConfirm(ResManager.loadKDString(
                            "是否删除自定义属性？", "DefinedPropertyList_3", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteproperty"));
                }
            } else if ("btnedit".equals(((Button) evt.getSource()).getKey())) { //修改自定义属性
                //选中树形节点 弹出树形节点对应自定义属性的编辑界面
                String definedpropertyKeyID = getPageCache().get(definedpropertyKey);
                if (definedpropertyKeyID == null) { //提示请选择要修改的自定义属性
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择要修改的自定义属性。", "DefinedPropertyList_4", "fi-bcm-formplugin"));
                } else {
                    // The edit form is opened by primary key through createFormShowParameter, and
                    // the property id is also passed as a custom parameter.
                    Map<String, Object> openParameter = new HashMap<>(16);
                    openParameter.put("pkId", definedpropertyKeyID);
                    openParameter.put("formId", "bcm_definedproperty");
                    FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);

                    // In closedCallBack, "editresearch" rebuilds the tree in mode "C", keeping
                    // focus on the same property instead of moving it to the first or last node.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "editresearch");
                    showparameter.setCloseCallBack(closeCallBack);

                    showparameter.setCustomParam(dimensionKey, getPageCache().get(dimensionKey));
                    showparameter.setCustomParam("definedpropertyKeyID", definedpropertyKeyID);
                    showparameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                    showparameter.setStatus(OperationStatus.EDIT);
                    showparameter.setCaption(ResManager.loadKDString("自定义属性-编辑",
                            "DefinedPropertyList_5", "fi-bcm-formplugin"));
                    showparameter.getOpenStyle().setShowType(ShowType.Modal);
                    showparameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(showparameter);
                }
            } else if ("output".equals(((Button) evt.getSource()).getKey())) {
                outputData();
            } else if ("input".equals(((Button) evt.getSource()).getKey())) {
                String msg = ResManager.loadKDString(
                        "维度成员自定义属性", "DefinedPropertyList_6", "fi-bcm-formplugin");
                // The cached model id is parsed to a Long and put into ThreadCache for the current
                // thread before the import form opens. Long.valueOf throws NumberFormatException
                // if the cache holds no model id.
                String modelId = getPageCache().get("KEY_MODEL_ID");
                ThreadCache.put("getModelId", Long.valueOf(modelId));
                // Hands off to invokeOperation with the import plugin class name. "IMPORT_CLOSE"
                // is the close-callback action id given to the import form.
                invokeOperation("bcm_dimension_userdefined",
                        "kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.UserDefinedPropertyImport", msg, "IMPORT_CLOSE");
            }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The two add keys fall to the final else branch; every other toolbar key is matched
        // inside this branch.
        if ((!"baritemaddlevel".equals(key)) && (!"baritemaddsub".equals(key))) {
            if ("baritemdel".equals(key)) {//删除
                DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
                TreeEntryGrid treeEntry = this.getControl("treeentryentity");
                int[] selectIndexs = treeEntry.getSelectRows();
                if ((selectIndexs.length == 0) || (dyc.size() == 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择要删除的自定义属性值。", "DefinedPropertyList_11", "fi-bcm-formplugin"));
                    return;
                } else {
                    // When several rows are selected, only the last index in the selection array
                    // counts. With rows 2 and 5 selected, the value at row 5 is the one checked
                    // and deleted.
                    int selectIndex = selectIndexs[(selectIndexs.length - 1)];//获取当前选中行
                    String subid = dyc.get(selectIndex).getString("pkid");//获取当前选中节点ID
                    String parentID = String.valueOf(dyc.get(selectIndex).get("parent"));
                    // A value without a parent shows parent "0" in the grid, because treeonClick
                    // aliases parentid as parent. That marks the root value of the property.
                    if ("0".equals(parentID)) { //根节点 不能删除
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "根节点不可删除。", "DefinedPropertyList_12", "fi-bcm-formplugin"));
                        return;
                    } else {
                        DynamicObject dynamicObject = dyc.get(selectIndex);
                        // Three reference checks run in turn, and each stops the delete with its
                        // own tip. The first is use by dimension members, the second is use in
                        // template page properties (both over the node and its descendants), and
                        // the third is use in linked-dimension filters.
                        if (checkIsQuotedByDimMembers(dynamicObject)) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("节点“%s” 或下级已被该维度的成员引用，不可删除。",
                                            "DefinedPropertyList_21", "fi-bcm-formplugin"), dynamicObject.getString("name")));
                            return;
                        }
                        String msg = checkIsQuotedBytemplate(dynamicObject);
                        if (StringUtils.isNotEmpty(msg)) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("节点“%s”已被模板引用，不可删除。",
                                            "DefinedPropertyList_19", "fi-bcm-formplugin"), msg));
                            return;
                        } else {
                            // This linked-dimension filter matches the selected node's id alone.
                            QFilter qf1 = new QFilter("filtermembentry.filtermembid", "=", Long.parseLong(subid));
                            if (QueryServiceHelper.exists("bcm_templateentity", qf1.toArray())) {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("该属性被报表模板联动维引用，删除失败。",
                                                "DefinedPropertyList_22", "fi-bcm-formplugin"));
                                return;
                            }
                        }
                        // The selected id is parked in the page cache because confirmCallBack runs
                        // in a later request and reads it back under "subid".
                        getPageCache().put("subid", subid);
                        this.getView().showConfirm(ResManager.loadKDString(
                                        "将同时删除所有下级自定义属性值，是否继续删除？", "DefinedPropertyList_13", "fi-bcm-formplugin"),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletepropertyvalue"));
                    }
                }
            } else if ("bresearch".equals(key)) {//刷新
                refreshMembers();
            } else if ("baritemexit".equals(key)) {//关闭
                this.getView().close();
            }
        } else {//新增同级/下级
            // Adding a sibling or child needs both a focused property and a selected value row.
            // The tip shown tells the user which of the two is missing.
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            int[] selectIndexs = treeEntry.getSelectRows();
            String definedpropertyKeyID = getPageCache().get(definedpropertyKey);
            if ((selectIndexs.length == 0) || (dyc.size() == 0)) {
                if (definedpropertyKeyID == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先新增自定义属性。", "DefinedPropertyList_7", "fi-bcm-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请点击要新增的自定义属性值。", "DefinedPropertyList_8", "fi-bcm-formplugin"));
                }
                return;
            }
            // As with delete, the last selected row is the anchor. Its id, its parent and the
            // pressed button key are all passed to the value form.
            int selectIndex = selectIndexs[(selectIndexs.length - 1)];
            String parentID = String.valueOf(dyc.get(selectIndex).get("parent"));
            String subid = dyc.get(selectIndex).getString("pkid");
            // A sibling of the root would have no parent, so adding at the same level is refused
            // when the anchor's parent is "0". Adding a child under the root is still allowed.
            if (("baritemaddlevel".equals(key)) && ("0".equals(parentID))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "不可创建与根成员平级的成员。", "DefinedPropertyList_9", "fi-bcm-formplugin"));
                return;
            }
            BaseShowParameter parameter = new BaseShowParameter();
            // In closedCallBack, "valueresearch" reloads the grid whatever the child form returns.
            CloseCallBack closeCallBack = new CloseCallBack(this, "valueresearch");
            parameter.setCloseCallBack(closeCallBack);
            parameter.setFormId("bcm_definedpropertyvalue");
            parameter.setCustomParam(definedpropertyKey, definedpropertyKeyID);
            parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            parameter.setCustomParam("subid", subid);
            parameter.setCustomParam("buttonKey", key);
            parameter.setCustomParam("parentID", parentID);
            parameter.setCustomParam(dimensionKey, getPageCache().get(dimensionKey));
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCaption(ResManager.loadKDString("自定义属性值-新增",
                    "DefinedPropertyList_10", "fi-bcm-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // Uses the last selected row, the same rule the toolbar handlers follow.
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int[] selectIndexs = treeEntry.getSelectRows();
        int selectIndex = selectIndexs[(selectIndexs.length - 1)];
        String parentID = String.valueOf(dyc.get(selectIndex).get("parent"));
        String subid = dyc.get(selectIndex).getString("pkid");

        // The root value cannot be edited, matching the rules that it cannot be deleted or given
        // siblings.
        if ("0".equals(parentID)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "根节点不可编辑。", "DefinedPropertyList_14", "fi-bcm-formplugin"));
            return;
        } else {
            String definedpropertyKeyID = getPageCache().get(definedpropertyKey);
            Map<String, Object> openParameter = new HashMap();
            openParameter.put("pkId", subid);
            openParameter.put("formId", "bcm_definedpropertyvalue");
            FormShowParameter showparameter = BaseShowParameter.createFormShowParameter(openParameter);
            // In closedCallBack, "valueEditResearch" reloads the grid only when the child form
            // returns "ValueEditSuccess", compared ignoring case.
            CloseCallBack closeCallBack = new CloseCallBack(this, "valueEditResearch");
            showparameter.setCloseCallBack(closeCallBack);
            showparameter.setCustomParam("definedpropertyvalueID", subid);
            showparameter.setCustomParam("definedpropertyID", definedpropertyKeyID);
            showparameter.setCustomParam(dimensionKey, getPageCache().get(dimensionKey));
            showparameter.setStatus(OperationStatus.EDIT);
            showparameter.setCaption(ResManager.loadKDString("自定义属性值-编辑",
                    "DefinedPropertyList_15", "fi-bcm-formplugin"));
            showparameter.getOpenStyle().setShowType(ShowType.Modal);
            showparameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showparameter);
        }
    }

    /**
     * 获取自定义属性结构
     *
     * @param time        记录是否初始化
     * @param dimensionID 维度主键
     */
    private void searchProperty(String time, long dimensionID) {
        // A dimensionID of 0 means the cached dimension is used. If the cache holds nothing or the
        // text "null", the query runs with dimension 0.
        if (dimensionID == 0L) {
            String dimkey = getPageCache().get(dimensionKey);
            if ((dimkey != null) && (!"null".equals(dimkey))) {
                dimensionID = Long.parseLong(dimkey);
            }
        }
        String selectFields = "id,name";
        QFilter fmodelid = new QFilter("dimension", "=", Long.valueOf(dimensionID));
        QFilter[] filters = new QFilter[]{fmodelid};
        // No sort is applied, so "first" and "last" below are positions in the order the query
        // returns.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_definedproperty",
                selectFields, filters, null);
        if ((dcs != null) && (dcs.size() > 0)) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            // One synthetic node with id "root" parents every property node, and the treeNodeClick
            // calls below name it as the parent.
            TreeNode root = new TreeNode();
            root.setId("root");
            for (DynamicObject task : dcs) {
                TreeNode definedpropertyNode = new TreeNode();
                definedpropertyNode.setId(task.getString("id"));
                definedpropertyNode.setText((String) task.get("name"));
                definedpropertyNode.setData(task);
                root.addChild(definedpropertyNode);
            }
            tree.addNode(root);
            tree.expand("root");
            // Mode "A" focuses the first property, "B" the last, and "C" restores the cached
            // focus. Only A and B also click the node and so reload the grid. For example, with
            // three properties returned, mode "B" caches, focuses and clicks the third.
            if ("A".equals(time)) {
                tree.focusNode(root.getChildren().get(0));
                getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());
                tree.treeNodeClick("root", root.getChildren().get(0).getId());
            }
            if ("B".equals(time)) {
                tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                getPageCache().put(definedpropertyKey,
                        root.getChildren().get(root.getChildren().size() - 1).getId());
                tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
            }
            // Mode "C" leaves the grid untouched, which is why closedCallBack follows it with
            // refreshMembers in the success branches.
            if ("C".equals(time)) {
                tree.focusNode(searchTreeNode(root, getPageCache().get(definedpropertyKey)));
            }
        } else {
            // With no properties nothing can keep focus, so the cached id is dropped and later
            // handlers see null.
            getPageCache().remove(definedpropertyKey);
        }
    }

    /**
     * 回调事件
     *
     * @param closedCallBackEvent
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The add and edit callbacks rebuild the tree and, when the child form returns its success
        // marker, reload the members. Otherwise the focus is put back on the cached property. The
        // markers are compared ignoring case.
        if ("research".equalsIgnoreCase(closedCallBackEvent.getActionId())) {//自定义属性新增成功
            if ("addSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                // searchProperty adds a new root node on every call, so the existing nodes are
                // cleared first each time the tree is rebuilt.
                tree.deleteAllNodes();//清空树形节点
                searchProperty("B", 0L);//打开最后一个
                refreshMembers();
            } else {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                // A cancelled or unsuccessful add still rebuilds the tree with the cached focus,
                // but the grid is not reloaded.
                searchProperty("C",
                        0L);
            }
        } else if ("valueresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {//自定义属性值新增成功
            refreshMembers();
        } else if ("editresearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {//自定义属性编辑回调
            if ("editSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchProperty("C", 0L);
                refreshMembers();
            } else {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchProperty("C",
                        0L);
            }
        } else if ("valueEditResearch".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if ("ValueEditSuccess".equalsIgnoreCase(String.valueOf(closedCallBackEvent.getReturnData()))) {
                refreshMembers();
            }
        }
    }

    /**
     * 选中某个属性
     */
    private void treeonClick() {
        // The grid is cleared before the null check, so with no focused property it ends up empty
        // rather than still showing another property's values.
        String definedpropertyId = getPageCache().get(definedpropertyKey);
        this.getModel().deleteEntryData("treeentryentity");
        if (definedpropertyId == null) {
            return;
        }
        QFilter qcd = new QFilter("propertyid", "=", LongUtil.toLong(definedpropertyId));
        QFilter[] memberFilters = new QFilter[]{qcd};
        // The aliases give the grid the pkid and parent fields that the toolbar and hyperlink
        // handlers read back, and the original id and parentid are selected as well.
        String selectMemberFields = "id,id as pkid,number,name,parentid,parentid as parent,dseq";
        DynamicObjectCollection members = QueryServiceHelper.query(propertyValueEntityName, selectMemberFields,
                memberFilters);
        if ((members != null) && (members.size() > 0)) {
            List<String> properties = new ArrayList();
            properties.add(NUMBER);
            properties.add(NAME);
            properties.add("pkid");
            properties.add("parent");
            this.getView().getControl("treeentryentity");
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            // Only number, name, pkid and parent from the list above are passed to the utility,
            // together with the queried value rows and the page model.
            TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), members, properties, false);
            this.getView().updateView();
            // All levels are expanded and the first row is selected, so the add and delete
            // handlers have an anchor row right after a load.
            treeEntry.setCollapse(false);
            treeEntry.selectRows(0);
        }
    }

    /**
     * The first call on a page sets "isAlreadyInit" and returns "A". Every later call returns "B".
     * It is called only from afterCreateNewData.
     */
    private String getTimer() {
        if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
            return "B";
        } else {
            getPageCache().put("isAlreadyInit", "1");
            return "A";
        }
    }

    /**
     * 搜索树形节点
     *
     * @param root
     * @param nodeId
     * @return
     */
    private TreeNode searchTreeNode(TreeNode root, String nodeId) {
        // Only the direct children of root are searched. If the id is not among them, the first
        // property node is returned, while the cached id itself is left unchanged.
        for (TreeNode node : root.getChildren()) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return root.getChildren().get(0);
    }

    /**
     * 查找指定节点下的所有节点ID
     *
     * @param nodeId
     * @return
     */
    private List<String> getpks(String nodeId) {

        // Every value row of every property is loaded without a filter and walked in memory. Ids
        // and parent ids are compared as strings made by String.valueOf.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), propertyValueEntityName,
                "id,parentid", null, null);

        List<Map<String, String>> treeList = new ArrayList();
        for (DynamicObject row : dcs) {
            Map<String, String> map = new HashMap();
            map.put("id", String.valueOf(row.get(0)));
            map.put("parentid", String.valueOf(row.get(1)));
            treeList.add(map);
        }
        List<String> allnodelist = new ArrayList();
        // The start node is put in first, so the result always contains it even when it has no
        // children.
        allnodelist.add(nodeId);

        return queryAllChildNodeList(nodeId, treeList, allnodelist);
    }

    /**
     * 遍历树形数据
     *
     * @param nodeid
     * @param treeList
     * @param allnodelist
     * @return
     */
    private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList,
                                               List<String> allnodelist) {

        // Depth-first walk. For node 10 with children 11 and 12, where 11 has child 13 and rows
        // come in that order, the list becomes [10, 11, 13, 12].
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 确认回调
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();

        // Deletes the value id saved under "pks0" first, then the property itself. The property
        // row is loaded before its delete so its number and name can still be logged afterwards.
        if (("deleteproperty".equals(callBackId)) && ("Yes".equals(result))) { //删除自定义属性
            //删除属性值
            Object[] pk = SerializationUtils.fromJsonString(getPageCache().get("pks0"), Object[].class);
            IDataEntityType valueType = EntityMetadataCache.getDataEntityType("bcm_definedpropertyvalue");
            DeleteServiceHelper.delete(valueType, pk);
            //删除属性
            Object[] propertyPks = new Object[]{getPageCache().get(definedpropertyKey)};
            Map<Object, DynamicObject> delDy = BusinessDataServiceHelper.loadFromCache(propertyPks, "bcm_definedproperty");
            IDataEntityType propertyType = EntityMetadataCache.getDataEntityType("bcm_definedproperty");
            DeleteServiceHelper.delete(propertyType, propertyPks);
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");

            getView().showSuccessNotification(ResManager.loadKDString(
                    "自定义属性删除成功。", "DefinedPropertyList_16", "fi-bcm-formplugin"));
            // The tree is rebuilt in mode "A", which focuses and clicks the first remaining
            // property. If none remain, the cached id is removed and refreshMembers ends in
            // treeonClick, which clears the grid.
            tree.deleteAllNodes();
            searchProperty("A", 0L);
            refreshMembers();
            // Publishes a cache-clear message for dimension members of this model, keyed by its
            // model number and the value entity, after the values changed.
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(getModelId()),
                    propertyValueEntityName);

            for (Object pk1 : propertyPks) {
                // The loaded map is keyed by Long while the cached pk is a String, hence the
                // parse. A missing entry only skips the log line.
                DynamicObject dynamicObject = delDy.get(Long.parseLong((String) pk1));
                if (dynamicObject != null) {
                    String fnumber = dynamicObject.getString("number");
                    String fname = dynamicObject.getString("name");
                    this.writeOpLog(fnumber, fname, OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
                }
            }
        } else if (("deletepropertyvalue".equals(callBackId)) && ("Yes".equals(result))) { //删除自定义属性值
            String subid = getPageCache().get("subid");

            // The value row is read before deletion so its number and name are still available for
            // the log.
            DynamicObject subEntity = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,name,propertyid", new QFilter[]{
                    new QFilter("id", "=", Long.parseLong(subid))
            });

            IDataEntityType valueType = EntityMetadataCache.getDataEntityType("bcm_definedpropertyvalue");
            // getpks returns the selected value and all its descendants, so the whole subtree goes
            // in one delete call.
            DeleteServiceHelper.delete(valueType, getpks(subid).toArray());
            String definedpropertyID = getPageCache().get(definedpropertyKey);
            /* 记录删除自定义属性日志*/
            if (StringUtils.isNotEmpty(definedpropertyID) && subEntity != null) {
                DynamicObject definedProperty = QueryServiceHelper.queryOne("bcm_definedproperty", "number,name", new QFilter[]{new QFilter("id", "=", Long.parseLong(definedpropertyID))});
                if (definedProperty != null) {
                    // The title joins the value item name, the dimension name from the show
                    // parameters and the delete item name with hyphens. The detail lists the
                    // property's number and name, then the value's number and name, then the
                    // result.
                    this.writeLog(OpItemEnum.DEFINEDPROPERTYVALUE.getName() + "-" + this.getView().getFormShowParameter().getCustomParam(dimensionNameKey) + "-" + OpItemEnum.DELETE.getName()
                            , OpItemEnum.DEFINEDPROPERTY.getName() + definedProperty.getString("number") + " " + definedProperty.getString("name") + ","
                                    + OpItemEnum.DEFINEDPROPERTYVALUE.getName() + subEntity.getString("number") + " " + subEntity.getString("name") + "," + OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName());
                }
            }
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(getModelId()), propertyValueEntityName);
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "自定义属性值删除成功。", "DefinedPropertyList_17", "fi-bcm-formplugin"));
            refreshMembers();
        }
    }

    /**
     * Example: number "P01", name "Size", op "Delete" and status "Success" give the detail "P01
     * Size,DeleteSuccess". The title joins the property item name, the dimension name and op with
     * hyphens. The model id is parsed from the show parameter, so it must be a numeric string
     * there.
     */
    private void writeOpLog(String fnumber, String fname, String op, String status) {

        String dimensionName = (String) this.getView().getFormShowParameter().getCustomParams().get(dimensionNameKey);

        Long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String opName = String.format("%s-%s-%s", OpItemEnum.DEFINEDPROPERTY.getName(), dimensionName, op);
        String logs = String.format("%s %s,%s%s", fnumber, fname, op, status);

        OperationLogUtil.writeOperationLog(this.getView(), opName, logs, modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        // Selects the first grid row after every data bind, so a selection exists before any
        // toolbar action.
        treeEntry.selectRows(0);
    }

    /**
     * 刷新成员
     */
    private void refreshMembers() {
        // With a cached property, the reload goes through the tree's node click under the "root"
        // parent and reaches treeonClick via the listener set in initialize. Without one,
        // treeonClick runs directly and clears the grid.
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        // 判断之前是否有选中的根节点
        String nodeID = getPageCache().get(definedpropertyKey);
        if (nodeID != null) {
            tree.treeNodeClick("root", nodeID);
        } else {
            treeonClick();
        }
    }

    public IClientViewProxy getClientViewProxy() {
        // Used by outputData to send the download action to the client.
        return this.getView().getService(IClientViewProxy.class);
    }

    private void outputData() {
        String dimensionId = getPageCache().get(dimensionKey);
        String dimensionName = getPageCache().get(dimensionNameKey);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String preEntityNameImp = "bcm_dimension_userdefined_IMPT_S";
        String entityName = "bcm_dimension_userdefined";
        // Export needs an import/export template with this number in bos_importtemplate. Without
        // one the user is told to configure it and nothing is exported; with several matches the
        // first key is used.
        QFBuilder qb = new QFBuilder("number", "=", preEntityNameImp);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先在“配置工具>引入引出中心”配置导出模板。", "DefinedPropertyList_18", "fi-bcm-formplugin"));
            return;
        }
        FormView formView = (FormView) this.getView();
        // 获取当前应用 appId
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        Map<String, Object> outputParams = new HashMap<>();
        outputParams.put("modelId", modelId);
        outputParams.put("dimensionId", dimensionId);
        outputParams.put("dimensionName", dimensionName);

        try {
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new UserDefinedPropertyExportStrategy());
            // The export strategy returns a download URL. An empty URL skips the download action,
            // but the success log is still written.
            String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityName, entityName,
                    outputParams);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
            this.writeOpLog("", OpItemEnum.DEFINEDPROPERTY.getName(), OpItemEnum.EXPORT.getName(),
                    ResultStatusEnum.SUCCESS.getName());
        } catch (IOException e) {
            // On an IOException a failure log is written and the error is logged, and no
            // notification is shown to the user.
            this.writeOpLog("", OpItemEnum.DEFINEDPROPERTY.getName(), OpItemEnum.EXPORT.getName(),
                    ResultStatusEnum.FAIL.getName());
            logger.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>(16);
        List<Object> plugins = new ArrayList<>(10);
        // A LinkedHashMap keeps the plugin descriptor's keys in insertion order. It names the
        // import plugin class and carries the model and dimension ids for it.
        Map<String, Object> plugin = new LinkedHashMap<>(16);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugin.put("dimensionId", getPageCache().get(dimensionKey));
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // getCustomParam2Import is merged after "plugins", so any key it returns overwrites the
        // one put above, including "plugins".
        parameter.putAll(getCustomParam2Import());
        // setCustomParams replaces the whole parameter map, so the single parameters below must be
        // set after this call or they would be lost.
        showParameter.setCustomParams(parameter);
        // 导入的列表单据标识
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("OperateKey", "donothing");
        // 是否为自定义引入引出
        showParameter.setCustomParam("fromUserDefinedPropertyImport", "userDefinedPropertyImport");
        showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", getModelId());

        showParameter.setCustomParam("dimensionId", getPageCache().get(dimensionKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        getView().showForm(showParameter);
    }

    /**
     * 校验当前节点是否被模板引用
     *
     * @param dynamicObject
     * @return
     */
    private String checkIsQuotedBytemplate(DynamicObject dynamicObject) {
        /*校验自定义属性树形节点值是否被模板引用*/
        QFilter qf = new QFilter("id", "=", dynamicObject.getLong("id"));
        DynamicObject dyPro = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid", qf.toArray());

        QFilter qf1 = new QFilter("propertyid", "=", dyPro.getLong("propertyid"));
        QueryServiceHelper.query("bcm_definedpropertyvalue",
                "id, number, parentid.id", qf1.toArray());
        // 当前节点下的所有的子节点和当前节点。
        List<DynamicObject> allChildren = getAllChildren(dynamicObject);

        // The ids cover the node and every descendant. Any template whose page-property entry
        // points at one of them blocks the delete, and their names are joined with commas for the
        // tip. An empty string means no reference was found.
        Set<Long> ids = allChildren.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("pagepropentry.membprop", "in", ids);
        DynamicObjectCollection exists = QueryServiceHelper.query("bcm_templateentity",
                "pagepropentry.membprop.name,pagepropentry.membprop.number", qFilter.toArray());
        if (exists == null || exists.size() == 0) {
            return "";
        }

        return exists.stream().map(t -> t.getString("pagepropentry.membprop.name")).collect(Collectors.joining(","));
    }

    /**
     * Descendants are matched by long-number prefix. For a node with longnumber "A!B" the pattern
     * "A!B!%" matches "A!B!C" and "A!B!C!D", but not "A!BC" or the node itself. Rows are limited
     * to the cached dimension, and the node is appended last.
     */
    private List<DynamicObject> getAllChildren(DynamicObject dynamicObject) {
        String dimId = getPageCache().get(dimensionKey);

        QFilter qf = new QFilter("id", "=", dynamicObject.getLong("id"));
        // propertyid.propertyn is selected here because checkIsQuotedByDimMembers uses it as the
        // member field bound to the property.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                "id, longnumber, propertyid.propertyn", qf.toArray());

        QFilter qf1 = new QFilter("longnumber", "like", dy.getString("longnumber") + "!" + "%");
        qf1.and("dimension", "=", Long.parseLong(dimId));
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_definedpropertyvalue",
                "id, longnumber, propertyid.propertyn", qf1.toArray());

        dys.add(dy);
        return dys;
    }

    /**
     * 校验当前节点（自定义属性）下级是否被本维度下的成员引用
     * @param dy
     * @return
     */
    private boolean checkIsQuotedByDimMembers(DynamicObject dy){
        String dimId = getPageCache().get(dimensionKey);

        List<DynamicObject> allChildren = getAllChildren(dy);

        // All rows belong to the same property, so the first row's propertyn serves for all of
        // them. The node itself is always appended, so the list is never empty here.
        String propertyn = allChildren.get(0).getString("propertyid.propertyn");
        // Without a bound field name there is no member column to search, so a business exception
        // stops the delete.
        if (StringUtils.isEmpty(propertyn)) {
            throw new KDBizException(ResManager.loadKDString(
                    "自定义属性没有绑定自定义字段，请联系管理员。", "", "fi-bcm-formplugin"));
        }

        Set<Long> ids = allChildren.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(dimId));
        // If the dimension id exists in bcm_dimension_ext, members are searched in
        // bcm_structofextend. Otherwise they are searched in the entity named by the dimension's
        // membermodel.
        String membermodel = "";
        if (QueryServiceHelper.exists("bcm_dimension_ext", Long.parseLong(dimId))) {
            membermodel = "bcm_structofextend";
        } else {
            membermodel = dimDy.getString("membermodel");
        }
        // Any member whose bound property field holds one of the collected ids counts as a
        // reference and blocks the delete.
        QFilter qf = new QFilter(propertyn, "in", ids);
        if (QueryServiceHelper.exists(membermodel, qf.toArray())) {
            return true;
        }
        return false;
    }
}
