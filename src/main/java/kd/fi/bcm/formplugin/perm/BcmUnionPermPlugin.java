/*
 * Lets a user assign union permission tree nodes to the user permission records of one business
 * model. The entry grid lists the model's bcm_auth_info records, and the tree shows the permission
 * nodes of the current application. Clicking rows loads their stored check states into the tree.
 * Checking nodes marks the page as edited by prefixing the cached row indices with a flag. Saving
 * writes the tree's leaf states into every cached row and records a function permission log for
 * each change. Row clicks, model changes, saves and closing all read that cache entry and ask
 * before discarding edits.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 整合与合并
 */
public class BcmUnionPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, TreeNodeCheckListener {
    /**
     * 业务模型
     */
    private static final String MODEL_FIELD = "model";

    /**
     * Toolbar item key; clicking it only asks for confirmation, and the actual save runs in the
     * confirmation callback.
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * Resource key under which the nested constant classes load the message thrown from their
     * private constructors.
     */
    private static final String STATIC_CLASS_DESCRIPTION_CODE = "FormPluginConstant_0";

    /**
     * 工具条Ap
     */
    private static final String TOOLBAR_AP = "toolbarap";

    /**
     * 树形视图ap
     */
    private static final String TREE_VIEW_AP = "treeviewap";

    /**
     * Key of the entry grid that shows one row per permission record of the current model; the row
     * click listener is registered on it.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Callback id for the prompt raised by a row click while edits are pending; the answer decides
     * whether to save before the tree reloads for the new rows.
     */
    private static final String SAVE_CHANGE_CONFIRM = "update_tree_confirm";

    /**
     * Callback id for the prompt raised when the model field changes while edits are pending.
     */
    private static final String F7_CHANGED_CONFIRM = "f7_changed_confirm";

    /**
     * Callback id for the toolbar save prompt; only a Yes answer saves.
     */
    private static final String BAR_SAVE_CONFIRM = "bar_save_confirm";

    /**
     * Callback id for the prompt raised when the form is closed while edits are pending.
     */
    private static final String BAR_EXIT_CONFIRM = "bar_exit_confirm";

    /**
     * Custom parameter of the form show parameter that carries the model id when the form opens.
     */
    public static final String FORM_SHOW_MODEL_ID = "model_id";

    /**
     * Page cache key holding the comma-joined grid row indices the tree currently shows,
     * optionally prefixed by edit flags; an empty string means no rows.
     */
    private static final String ROW_SELECT_CACHE = "rowEditing";

    /**
     * Prefix added to the cached row indices on each tree check; isEditing tests for it, and
     * selectRowInCache keeps only the text after the last '@'.
     */
    private static final String EDITING_FLAG = "true@";

    private static final String CM = "cm";

    /**
     * Table of union permission tree rows, queried for node names and their group nodes.
     */
    private static final String BCM_UNIONPERMTREE = "bcm_unionpermtree";

    /**
     * Hides the id column and copies the model id from the show parameter into both the model
     * field and the page cache, then builds the grid and tree. The cache copy is the value
     * initPage falls back on when the model field reads back as null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"id"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取模型id
        Object modelIdObj = formShowParameter.getCustomParam(FORM_SHOW_MODEL_ID);
        this.getModel().setValue(MODEL_FIELD, modelIdObj.toString());
        this.getPageCache().put(MODEL_FIELD, modelIdObj.toString());
        initPage();
    }

    /**
     * All three listeners are served by this class: toolbar item clicks, grid row clicks and tree
     * node checks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR_AP);

        EntryGrid control = this.getView().getControl(ENTRY_ENTITY);
        control.addRowClickListener(this);

        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        tree.addTreeNodeCheckListener(this);
    }

    /**
     * With pending edits, reloading is deferred to the SAVE_CHANGE_CONFIRM callback, which saves
     * or discards and then reloads; without edits the tree is reloaded at once for the grid's new
     * selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (isEditing()) {
            getView().showConfirm(
                    ResManager.loadKDString("数据发生了变化，是否保存“%s”。", "BcmUnionPermPlugin_1", "fi-bcm-formplugin", new Object[]{getTip()}),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(SAVE_CHANGE_CONFIRM, this));
        } else {
            updateTreeView();
        }
    }

    /**
     * Marks the page as edited. Each check adds another prefix, so cache "0,2" becomes "true@0,2"
     * and then "true@true@0,2"; selectRowInCache still yields rows 0 and 2.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        IPageCache pageCache = this.getPageCache();

        String rowSelectCache = pageCache.get(ROW_SELECT_CACHE);
        // 为rowIndexes添加标签<true@>表示当前数据经过有效的编辑后，即发生了变化
        rowSelectCache = EDITING_FLAG + rowSelectCache;
        pageCache.put(ROW_SELECT_CACHE, rowSelectCache);
    }

    /**
     * Only a change of the model field is handled. With pending edits the user is asked first and
     * the callback saves or discards before rebuilding; otherwise the page is rebuilt for the new
     * model at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (MODEL_FIELD.equals(name)) {
            if (isEditing()) {
                getView().showConfirm(
                        ResManager.loadKDString("数据发生了变化，是否保存“%s”。", "BcmUnionPermPlugin_1", "fi-bcm-formplugin", new Object[]{getTip()}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(F7_CHANGED_CONFIRM, this));
            } else {
                initPage();
            }
        }
    }

    /**
     * The prompt names the cached rows through getTip; the save itself happens in confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_SAVE.equals(itemKey)) {
            getView().showConfirm(
                    ResManager.loadKDString("是否保存%s", "BcmUnionPermPlugin_2", "fi-bcm-formplugin", new Object[]{getTip()}),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(BAR_SAVE_CONFIRM, this));
        }
    }

    /**
     * Cancels the close while the cached rows carry the edit flag and asks the user instead;
     * without edits the close goes ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isEditing()) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否退出。", "BcmUnionPermPlugin_3",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BAR_EXIT_CONFIRM, this));

        }
    }

    /**
     * Dispatches on callback id. A confirmed toolbar save writes the cached rows and then rebuilds
     * the page, which also clears the edit state.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtil.equals(BAR_SAVE_CONFIRM, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            saveUnionPerm();
            initPage();
        }

        // The cache is emptied before closing, so beforeClosed no longer sees the edit flag and
        // lets this close through.
        if (StringUtil.equals(BAR_EXIT_CONFIRM, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getPageCache().put(ROW_SELECT_CACHE, "");
            this.getView().close();
        }

        // The save uses the rows still held in the cache, the rows edited before the click.
        // updateTreeView then reads the grid's new selection and replaces the cache, whether or
        // not the user saved.
        if (StringUtil.equals(SAVE_CHANGE_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                saveUnionPerm();
            }
            updateTreeView();
        }

        // Saves the previous model's cached rows if confirmed, then rebuilds the grid and tree for
        // the newly chosen model.
        if (StringUtil.equals(F7_CHANGED_CONFIRM, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                saveUnionPerm();
            }
            initPage();
        }
    }

    /**
     * 常量类不能被继承和实例化时的提示信息
     *
     * @return 错误信息
     */
    private static String getMsgClassStatic() {
        // Serves as the message text that the nested constant classes throw, with their class name
        // filling the placeholder.
        return ResManager.loadKDString("“%s”类为常量类，无法继承和实例化。", "BcmUnionPermPlugin_6",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Loads the grid's current selection into the tree. With no selection the tree is set to
     * single select and the cache cleared, and the nodes are left as they are.
     */
    private void updateTreeView() {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        TreeView treeview = (TreeView) this.getView().getControl(TREE_VIEW_AP);

        if (selectRows.length == 0) {
            treeview.setMulti(false);
            this.getPageCache().put(ROW_SELECT_CACHE, "");
            return;
        }

        // Records the selected indices, e.g. rows 0 and 2 give "0,2". This overwrites any flagged
        // value, so the page counts as unedited right after a reload.
        StringJoiner rowIndexes = new StringJoiner(",");
        for (int selectRow : selectRows) {
            rowIndexes.add(String.valueOf(selectRow));
        }
        this.getPageCache().put(ROW_SELECT_CACHE, rowIndexes.toString());
        // The tree is rebuilt and its root checked before the nodes unchecked for every selected
        // record are cleared below.
        TreeNode root = initTree();
        treeview.checkNode(root);

        treeview.setMulti(true);
        // Ids of the selected records; its size is the count a node must reach to be shown
        // unchecked.
        Set<Long> idSet = idCollectionByRowIndexes(entryGrid, selectRows);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_auth_info");
        DynamicObject[] load = BusinessDataServiceHelper.load(idSet.toArray(), entityType);
        // Counts, per tree node id, how many loaded records hold an unchecked entry for that node.
        Map<String, Integer> uncheckMap = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection entryEntities = (DynamicObjectCollection) dynamicObject.get(BcmAuthInfo.ENTRY_ENTITY);
            for (DynamicObject entryEntity : entryEntities) {
                boolean check = (Boolean) entryEntity.get(BcmAuthEntry.CHECK_PERM);
                if (!check) {
                    String unionPermId = String.valueOf(entryEntity.get(BcmAuthEntry.UNION_PERM_ID));
                    uncheckMap.putIfAbsent(unionPermId, 0);
                    // putIfAbsent seeds 0 and computeIfPresent adds one, so the first unchecked
                    // entry gives 1 and the second gives 2.
                    uncheckMap.computeIfPresent(unionPermId, (k, v) -> ++v);
                }
            }
        }

        List<String> uncheckNodes = new ArrayList<>();
        uncheckMap.forEach((unionPermId, unionPermIdCount) -> {
            // A node is unchecked only when every selected record has it unchecked. With three
            // records and a node unchecked in two, 2 - 3 is not 0 and the node is left checked.
            // Nodes a record has no entry for are not counted as unchecked.
            if ((unionPermIdCount - idSet.size() == 0)) {
                uncheckNodes.add(unionPermId);
            }
        });

        treeview.uncheckNodes(uncheckNodes);
    }

    /**
     * Edits are pending when the cached row text carries the edit flag. Reloads, saves and page
     * rebuilds replace it with a value that has no flag.
     */
    private boolean isEditing() {
        String rowSelectCache = this.getPageCache().get(ROW_SELECT_CACHE);
        // The cache key may not be set yet while the form opens; that counts as not editing.
        return rowSelectCache != null && rowSelectCache.contains(EDITING_FLAG);
    }

    /**
     * Maps grid row indices to the ids of the records shown in them. The id column holds the
     * record id as text, which is parsed to a long, and duplicate ids collapse in the set.
     */
    @NotNull
    private Set<Long> idCollectionByRowIndexes(EntryGrid entryGrid, int[] selectRows) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        for (int selectRow : selectRows) {
            DynamicObject dataEntity = dataEntities[selectRow];
            String id = (String) dataEntity.get(EntryEntity.ID);
            idSet.add(Long.valueOf(id));
        }
        return idSet;
    }

    /**
     * Takes the model id from the model field when it holds a value, or else from the copy cached
     * when the form opened. It then rebuilds the grid and tree and clears the row cache, which
     * also drops any edit flag.
     */
    private void initPage() {
        Object modelValue = this.getModel().getValue(MODEL_FIELD);
        String modelId;

        if (Objects.nonNull(modelValue)) {
            DynamicObject modelDy = (DynamicObject) modelValue;
            modelId = modelDy.getString("id");
        } else {
            modelId = this.getPageCache().get(MODEL_FIELD);
        }

        initEntity(modelId);
        initTree();
        this.getPageCache().put(ROW_SELECT_CACHE, "");
    }

    /**
     * Writes the tree's current leaf check states into every record of the cached rows, saves them
     * and logs the changes. The rows come from the cache, not from the grid's selection, so a row
     * click or model change that led to the save does not change which records are written.
     */
    private void saveUnionPerm() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_auth_info");
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = selectRowInCache();

        // No cached rows means there is nothing to save, and the user is told to pick a row.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一个操作内容。", "BcmUnionPermPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Set<Long> idSet = idCollectionByRowIndexes(entryGrid, selectRows);
        // Records are loaded through the cache; an empty result ends the save without a message.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                idSet.toArray(), entityType);

        if (objectDynamicObjectMap.size() == 0) {
            return;
        }

        // 保存前的分录快照，用于记录权限变更日志
        HashMap<String, List<String>> idForMap = new HashMap<>();
        // Each entry is stored as its toString text, keyed by the record id as a string, so the
        // edits below leave this snapshot unchanged; getOldMap parses the text back.
        objectDynamicObjectMap.forEach((k, v) -> {
            DynamicObjectCollection entryEntity = v.getDynamicObjectCollection(BcmAuthInfo.ENTRY_ENTITY);
            List<String> dynamicObjects = new ArrayList<>();
            for (DynamicObject dy : entryEntity) {
                String s = dy.toString();
                dynamicObjects.add(s);
            }
            idForMap.put(k + "", dynamicObjects);
        });

        // The leaf ids of the cached tree decide which entries are written; the checked leaves
        // come from the tree control's state.
        Set<String> allLeafNode = getAllNode();
        HashSet<String> checkLeafNode = getCheckNode();

        // 构建叶子节点

        List<DynamicObject> mainDataList = new ArrayList<>(objectDynamicObjectMap.size());

        // Every selected record gets the same states. For each leaf an existing entry is reused or
        // a new one is added, set to "0", then to "1" if the leaf is checked. Example: leaves A
        // and B with B checked, and a record holding only A: A becomes "0" and a new B entry "1".
        // Entries for ids outside the tree are left as they are.
        objectDynamicObjectMap.forEach((k, v) -> {

            DynamicObjectCollection entryEntity = v.getDynamicObjectCollection(BcmAuthInfo.ENTRY_ENTITY);
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            Map<String, DynamicObject> sub = new HashMap<>();

            for (DynamicObject dynamicObject : entryEntity) {
                // 存储原来节点的选择的值
                sub.put(String.valueOf(dynamicObject.get(BcmAuthEntry.UNION_PERM_ID)), dynamicObject);
            }
            allLeafNode.forEach(key -> {

                DynamicObject entryObject = sub.get(key);
                if (entryObject == null) {
                    entryObject = new DynamicObject(dynamicObjectType);
                    entryObject.set(BcmAuthEntry.UNION_PERM_ID, key);
                    entryEntity.add(entryObject);
                }
                entryObject.set(BcmAuthEntry.CHECK_PERM, "0");

                if (checkLeafNode.contains(key)) {
                    entryObject.set(BcmAuthEntry.CHECK_PERM, "1");
                }
            });
            mainDataList.add(v);
        });

        // Save failures are logged and rethrown, so no success message is shown, no log entries
        // are written and the caller does not reload the page.
        try {
            SaveServiceHelper.save(mainDataList.toArray(new DynamicObject[mainDataList.size()]));
            // Logs are built only after the save succeeds, comparing the snapshot with the saved
            // objects.
            writeFunPermLogs(mainDataList, idForMap);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BcmUnionPermPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } catch (KDException e) {
            log.error(e);
            throw e;
        }
    }


    /**
     * 记录功能权限日志
     */
    private void writeFunPermLogs(List<DynamicObject> mainDataList, HashMap<String, List<String>> idForMap) {
        // Builds one log per entry whose check state changed: unchecked to checked logs a
        // distribute operation, checked to unchecked logs a removal. Unchanged entries produce no
        // log.
        ArrayList<DynamicObject> logs = new ArrayList<>();
        // Lookups from node id to node name, and from node id to the name of its group node.
        Map<String, String> allNodeMap = getAllNodeMap();
        String bizAppId = getBizAppId();
        Map<String, String> nodeEntityMap = getNodeItemsParentNodeMap();
        for (DynamicObject dy : mainDataList) {
            String id = dy.getString("id");
            String usernumber = dy.getString("users.number");
            String username = dy.getString("users.name");
            String authPermClassNumber = dy.getString("authclass.number");
            // Saved entries keyed by entry id, so each snapshot entry can find its current state.
            Map<String, DynamicObject> newMap = getNewMap(dy);
            List<String> list = idForMap.get(id);
            // With a snapshot, only entries that existed before the save are compared. Entries
            // created during the save are not in the list and produce no log in this branch.
            if (list.size() > 0) {
                for (String entryentity : list) {
                    Map<String, String> oldMap = getOldMap(entryentity);
                    String permId = oldMap.get("id");
                    DynamicObject newdy = newMap.get(permId);
                    String unionPermId = newdy.getString("unionpermid");
                    String permItemName = allNodeMap.get(newdy.getString("unionpermid"));
                    String nodeEntityName = nodeEntityMap.get(unionPermId);
                    // The old state counts as checked unless its text is "null" or "false" (an
                    // unchecked node), as decided by isCheckPerm.
                    if (!isCheckPerm(oldMap.get("ischeck")) && newdy.getBoolean("ischeck")) {
                        DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName,
                                permItemName, authPermClassNumber,
                                FunctionPermLogMultiLangEnum.UnionPerm_Distribute.getOperateName(), bizAppId);

                        logs.add(log);
                    }
                    if (isCheckPerm(oldMap.get("ischeck")) && !newdy.getBoolean("ischeck")) {
                        DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName,
                                permItemName, authPermClassNumber,
                                FunctionPermLogMultiLangEnum.UnionPerm_DelDistribute.getOperateName(), bizAppId);

                        logs.add(log);
                    }
                }
            } else {
                // 如果不存在就默认是新增的
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) dy.get("entryentity");
                // Each checked entry of a record that had no prior entries is logged as newly
                // distributed.
                for (DynamicObject entryentity : entryentitys) {
                    if (entryentity.getBoolean("ischeck")) {
                        String unionPermId = entryentity.getString("unionpermid");
                        String permItemName = allNodeMap.get(entryentity.getString("unionpermid"));
                        String nodeEntityName = nodeEntityMap.get(unionPermId);
                        DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(getModelId(), usernumber, username, nodeEntityName,
                                permItemName, authPermClassNumber,
                                FunctionPermLogMultiLangEnum.UnionPerm_Distribute.getOperateName(), bizAppId);
                        logs.add(log);
                    }
                }
            }
        }

        // Log insert failures are only logged, so a save that already completed is not reported as
        // failed.
        if (logs.size() > 0) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
            } catch (KDException e) {
                log.error(e);
            }
        }
    }

    /**
     * Maps each tree row id of the current application to the name of the group row that shares
     * its entity number, found through getNodeEntityMap. Rows whose entity number has no group row
     * are left out, so their log lookup returns null.
     */
    private Map<String, String> getNodeItemsParentNodeMap() {
        Map<String, String> nodeEntityMap = getNodeEntityMap();

        String appNumber = getBizAppId();
        QFilter qFilter = new QFilter(BcmUnionPermTree.APP_NUMBER, "=", appNumber);

        HashMap<String, String> map = new HashMap<>(100);

        DynamicObjectCollection query = QueryServiceHelper.query(BCM_UNIONPERMTREE, "id,entitynumber", new QFilter[]{qFilter});

        query.forEach(dy -> {
            String entitynumber = dy.getString(BcmUnionPermTree.ENTITY_NUMBER);
            String id = dy.getString(BcmUnionPermTree.ID);
            String entityName = nodeEntityMap.get(entitynumber);

            if (entityName != null) {
                map.put(id, entityName);
            }
        });

        return map;
    }

    /**
     * Indexes a record's entries by their id string; the initial capacity only sizes the map.
     */
    private Map<String, DynamicObject> getNewMap(DynamicObject dynamicObject) {

        Map<String, DynamicObject> map = new HashMap<>(12);

        DynamicObjectCollection dc = (DynamicObjectCollection) dynamicObject.get("entryentity");
        for (DynamicObject dy : dc) {
            map.put(dy.getString("id"), dy);
        }

        return map;
    }

    /**
     * Parses one snapshot text. It takes the part between the first and any second "entryentity"
     * marker, drops that part's first and last characters and splits it on commas. Position 0 is
     * read as id, 2 as ischeck and 3 as unionpermid, each trimmed. For example, a part "(a,b,c,d)"
     * gives id a, ischeck c and unionpermid d.
     */
    private Map<String, String> getOldMap(String entryentity) {
        String[] entryentities = entryentity.split("entryentity");
        String substring = entryentities[1].substring(1, entryentities[1].length() - 1);

        String[] values = substring.split(",");

        Map<String, String> map = new HashMap<>(4);

        map.put("id", values[0].trim());
        map.put("ischeck", values[2].trim());
        map.put("unionpermid", values[3].trim());
        return map;
    }

    /**
     * Reads a snapshot check value. Null, "null" and "false" mean unchecked; any other text, such
     * as "true", counts as checked.
     */
    private boolean isCheckPerm(String perm) {

        if (perm == null) {
            return false;
        }

        if (StringUtils.equals("null", perm) || StringUtils.equals("false", perm)) {
            return false;
        }

        return true;
    }

    /**
     * Rows of the current application whose permission item id is "0" act as group nodes. This
     * maps their entity number to their node name; a later row with the same entity number
     * overwrites an earlier one.
     */
    private Map<String, String> getNodeEntityMap() {

        String appNumber = getBizAppId();
        QFilter qFilter = new QFilter(BcmUnionPermTree.APP_NUMBER, "=", appNumber);
        QFilter qFilter1 = new QFilter(BcmUnionPermTree.PERM_ITEM_ID, "=", "0");

        HashMap<String, String> map = new HashMap<>(12);

        DynamicObjectCollection dys = QueryServiceHelper.query(BCM_UNIONPERMTREE, "entitynumber,nodename,permitemid",
                new QFilter[]{qFilter, qFilter1});

        dys.forEach(dy -> {
            String entitynumber = dy.getString(BcmUnionPermTree.ENTITY_NUMBER);
            String nodename = dy.getString(BcmUnionPermTree.NODE_NAME);
            map.put(entitynumber, nodename);
        });

        return map;
    }


    @NotNull
    private Map<String, String> getAllNodeMap() {

        Map<String, String> allNode = new HashMap<>();

        TreeNode cacheNode = getTreeNode();

        getLeafKeyValue(allNode, cacheNode);

        return allNode;
    }

    /**
     * Nodes whose data is null or a Boolean are treated as branches and searched recursively. Any
     * other data is taken as a tree row object whose id and name are recorded.
     */
    private void getLeafKeyValue(Map<String, String> allNode, TreeNode treeNode) {
        Object data = treeNode.getData();
        if (data == null || data instanceof Boolean) {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode child : children) {
                getLeafKeyValue(allNode, child);
            }
        } else {
            allNode.put(String.valueOf(((DynamicObject) data).get(BcmUnionPermTree.ID)),
                    String.valueOf(((DynamicObject) data).get(BcmUnionPermTree.NODE_NAME)));
        }
    }

    @NotNull
    private HashSet<String> getCheckNode() {
        HashSet<String> checkNode = new HashSet<>();
        TreeView treeview = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        List<Map<String, Object>> selectedNodes = treeview.getTreeState().getSelectedNodes();

        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            if (isParent != null && !Boolean.parseBoolean(isParent.toString())) {
                String id = selectedNode.get("id").toString();
                checkNode.add(id);
            }
        }

        return checkNode;
    }

    /**
     * Turns the cached row text into indices. An empty value gives none; otherwise the part after
     * the last '@' is split on commas, so "true@0,2" gives [0, 2].
     */
    private int[] selectRowInCache() {
        String rowSelectCache = this.getPageCache().get(ROW_SELECT_CACHE);

        if (StringUtil.equals("", rowSelectCache)) {
            return new int[0];
        }

        String[] cache = rowSelectCache.split("@");
        String rows = cache[cache.length - 1];
        String[] stringRows = rows.split(",");
        int[] intRows = new int[stringRows.length];

        for (int i = 0; i < stringRows.length; i++) {
            intRows[i] = Integer.parseInt(stringRows[i]);
        }

        return intRows;
    }


    @NotNull
    private Set<String> getAllNode() {

        Set<String> allNode = new HashSet<>();

        TreeNode cacheNode = getTreeNode();

        getLeaf(allNode, cacheNode);

        return allNode;
    }

    /**
     * Same branch rule as getLeafKeyValue, but it records only the leaf ids.
     */
    private void getLeaf(Set<String> allNode, TreeNode treeNode) {
        Object data = treeNode.getData();
        if (data == null || data instanceof Boolean) {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode child : children) {
                getLeaf(allNode, child);
            }
        } else {
            allNode.add(String.valueOf(((DynamicObject) data).get(BcmUnionPermTree.ID)));
        }
    }

    /**
     * Replaces the tree's nodes with the cached tree for the current application, expands the root
     * and switches to single select. Callers that need multi select set it afterwards, as
     * updateTreeView does.
     */
    private TreeNode initTree() {

        // 获取相关数据
        TreeNode cacheNode = getTreeNode();

        // 给树控件赋值
        TreeView view = (TreeView) this.getView().getControl(TREE_VIEW_AP);
        view.setMulti(false);
        view.deleteAllNodes();
        view.addNode(cacheNode);
        view.expand(cacheNode.getId());
        return cacheNode;
    }


    /**
     * The tree comes from UnionPermCommon's cache, keyed by this view's application type, so the
     * display, getAllNode and getAllNodeMap all work on the same structure.
     */
    private TreeNode getTreeNode() {

        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        return UnionPermCommon.getTreeNodeForCache(applicationTypeEnum);

    }

    /**
     * 为实体赋值
     *
     * @param modelIdText 模型id
     */
    private void initEntity(String modelIdText) {
        // An empty id returns before the grid is cleared, so the existing rows stay in place.
        if (StringUtils.isEmpty(modelIdText)) {
            return;
        }

        Long modelId = Long.valueOf(modelIdText);

        // This filter on the model field is reused in the permission class member query below.
        QFilter baseFilter = new QFilter(BcmAuthInfo.MODEL, "=", modelId);

        StringJoiner selectFieldJoiner = new StringJoiner(",").add(BcmAuthInfo.ID).add(BcmAuthInfo.USER_NAME).add(
                BcmAuthInfo.USER_TYPE).add(BcmAuthInfo.AUTH_CLASS_ID).add(BcmAuthInfo.AUTH_CLASS_NUMBER);

        // Loads only the listed fields of every permission record of the model.
        List<DynamicObject> dys = Lists.newArrayList(
                BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFieldJoiner.toString(), baseFilter.toArray()).values());

        // The grid is cleared before the empty check, so a model with no records shows an empty
        // grid.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }

        // Permission class ids of all records, used to find the organisation members each class
        // covers.
        Set<Long> set = new HashSet<>(dys.size());
        for (DynamicObject dy : dys) {
            set.add(dy.getLong(BcmAuthInfo.AUTH_CLASS_ID));
        }

        // Member rows of those classes whose entity name is the organisation member tree, within
        // the same model.
        QFilter permEntityFilter = new QFilter(BcmPermClassEntity.PERM_CLASS, "in", set);
        permEntityFilter.and(BcmPermClassEntity.ENTITY_NAME, "=", "bcm_entitymembertree");
        permEntityFilter.and(baseFilter);
        StringJoiner permFieldJoiner = new StringJoiner(",").add(BcmPermClassEntity.ENTITY_ID).add(BcmPermClassEntity.PERM_CLASS);

        DynamicObjectCollection permClassEntityDy = QueryServiceHelper.query("bcm_permclass_entity", permFieldJoiner.toString(),
                permEntityFilter.toArray());

        // Groups member ids by permission class id as text; getOrDefault followed by put builds
        // each set. For example, rows (class 5, member 10) and (class 5, member 11) give 5 → {10,
        // 11}.
        Map<String, Set<Long>> entityIdSetMap = new HashMap<>(permClassEntityDy.size());
        permClassEntityDy.forEach(dy -> {
            Set<Long> permClass = entityIdSetMap.getOrDefault(dy.getString(BcmPermClassEntity.PERM_CLASS), new HashSet<>());
            permClass.add(dy.getLong(BcmPermClassEntity.ENTITY_ID));
            entityIdSetMap.put(dy.getString(BcmPermClassEntity.PERM_CLASS), permClass);
        });

        Set<Long> sets = new HashSet<>();
        entityIdSetMap.values().forEach(sets::addAll);

        // A single query fetches the id and number of every member referenced by any class.
        QFilter orgFilter = new QFilter("id", "in", sets);
        String orgField = "id,number";


        DynamicObjectCollection orgEntityDy = QueryServiceHelper.query("bcm_entitymembertree", orgField, orgFilter.toArray());
        Map<String, String> numbersMap = new HashMap<>(entityIdSetMap.size());
        Set<Map.Entry<String, Set<Long>>> entries = entityIdSetMap.entrySet();

        // For each class, joins the numbers of its members with commas; the members pass through a
        // hash set, so their order is not fixed.
        for (Map.Entry<String, Set<Long>> entry : entries) {

            Set<DynamicObject> collect = orgEntityDy.stream().filter(dy -> entry.getValue().contains(dy.getLong("id"))).collect(
                    Collectors.toSet());

            StringJoiner numberJoiner = new StringJoiner(",");
            collect.forEach(dy -> numberJoiner.add(dy.getString("number")));
            numbersMap.put(entry.getKey(), numberJoiner.toString());
        }

        // Creates one grid row per record and fills them in the order of the loaded list. Row i
        // holds record i, which idCollectionByRowIndexes relies on.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, dys.size());
        for (int i = 0; i < dys.size(); ++i) {
            this.getModel().setValue(EntryEntity.ID, dys.get(i).getString(BcmAuthInfo.ID), i);
            this.getModel().setValue(EntryEntity.USER, dys.get(i).getString(BcmAuthInfo.USER_NAME), i);
            this.getModel().setValue(EntryEntity.AUTH_CLASS, dys.get(i).getString(BcmAuthInfo.AUTH_CLASS_NUMBER), i);

            // Records of type bos_user get the user label; any other type gets the user group
            // label.
            if ("bos_user".equals(dys.get(i).get(BcmAuthInfo.USER_TYPE))) {
                this.getModel().setValue(EntryEntity.USERTYPE, ResManager.loadKDString("用户", "DataAuthMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]),
                        i);
            } else {
                this.getModel().setValue(EntryEntity.USERTYPE, ResManager.loadKDString("用户组", "DataAuthMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]),
                        i);
            }

            //遍历获取用户管理的组织范围
            this.getModel().setValue(EntryEntity.ORG_NUMBER, numbersMap.get(dys.get(i).getString(BcmAuthInfo.AUTH_CLASS_ID)), i);
        }
    }

    /**
     * 获取当前编辑行的提示
     *
     * @return 提示拼装信息
     */
    private String getTip() {
        // Builds the row label used in prompts from the cached rows, turning zero-based indices
        // into row numbers: cache "0,2" gives "1,3". With no cached rows the tip is empty.
        int[] selectRows = selectRowInCache();
        String rowTip = "";
        if (selectRows.length > 0) {
            String selectRowNums = Arrays.stream(selectRows).mapToObj(row -> String.valueOf(row + 1)).collect(Collectors.joining(",", "", ""));
            rowTip = ResManager.loadKDString("第%s行", "BcmUnionPermPlugin_4", "fi-bcm-formplugin", new Object[]{selectRowNums});
        }
        return rowTip;
    }
    /**
     * 分录实体
     */
    static class EntryEntity {

        /**
         * The grid's id column uses the same field name as the record id and holds that id as
         * text.
         */
        public static final String ID = BcmAuthInfo.ID;

        /**
         * 用户名称
         */
        public static final String USER = "user";

        /**
         * 用户类型
         */
        public static final String USERTYPE = "usertype";

        /**
         * 用户权限的类
         */
        public static final String AUTH_CLASS = "auth_class";

        /**
         * Comma-joined numbers of the organisation members covered by the row's permission class.
         */
        public static final String ORG_NUMBER = "orgnumber";

        /**
         * 不允许继承和实例化 分录实体
         */
        private EntryEntity() {
            // Instantiation always throws; the shared message is loaded with the class name as its
            // argument.
            throw new IllegalStateException(
                    ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                            "fi-bcm-formplugin", new Object[]{"EntryEntity"}));
        }
    }

    /**
     * 用户权限关系主表
     */
    public static class BcmAuthInfo {

        /**
         * id
         */
        public static final String ID = "id";

        /**
         * 用户名称
         */
        public static final String USER_NAME = "users.name";

        /**
         * 用户
         */
        public static final String USERS = "users";

        /**
         * 用户类型
         */
        public static final String USER_TYPE = "usertype";

        /**
         * 业务模型
         */
        public static final String MODEL = "model";

        /**
         * 用户权限的类
         */
        public static final String AUTH_CLASS = "authclass";

        /**
         * 用户权限的类id
         */
        public static final String AUTH_CLASS_ID = "authclass.id";

        /**
         * 用户权限的类编码
         */
        public static final String AUTH_CLASS_NUMBER = "authclass.number";
        /**
         * 能控能查
         */
        public static final String DATA_AUTH = "data_auth";

        public static final String LEVEL1 = "level1";

        public static final String LEVEL2 = "level2";

        public static final String LEVEL3 = "level3";

        public static final String LEVEL4 = "level4";

        public static final String LEVEL5 = "level5";

        public static final String LEVEL6 = "level6";

        public static final String LEVEL7 = "level7";

        public static final String LEVEL8 = "level8";

        public static final String LEVEL9 = "level9";

        public static final String LEVEL10 = "level10";

        public static final String LEVEL11 = "level11";

        public static final String LEVEL12 = "level12";

        public static final String LEVEL13 = "level13";

        public static final String LEVEL14 = "level14";

        /**
         * 分录
         */
        public static final String ENTRY_ENTITY = "entryentity";

        /**
         * 不允许继承和实例化
         */
        private BcmAuthInfo() {
            // Instantiation always throws, with this class's name in the message.
            throw new IllegalStateException(
                    ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                            "fi-bcm-formplugin", new Object[]{"BcmAuthInfo"}));
        }

    }

    /**
     * Field names of the union permission tree table queried for node names and group nodes.
     */
    public static class BcmUnionPermTree {
        /**
         * id
         */
        public static final String ID = "id";

        /**
         * 应用编码
         */
        public static final String APP_NUMBER = "appnumber";

        /**
         * 树节点名称
         */
        public static final String NODE_NAME = "nodename";

        /**
         * 实体编码
         */
        public static final String ENTITY_NUMBER = "entitynumber";

        /**
         * 权限项ID
         */
        public static final String PERM_ITEM_ID = "permitemid";

        /**
         * 不允许实例化
         */
        private BcmUnionPermTree() {
            // Instantiation always throws, with this class's name in the message.
            throw new IllegalStateException(
                    ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                            "fi-bcm-formplugin", new Object[]{"BcmUnionPermTree"}));
        }

        /**
         * Returns the table name this plugin uses in its tree queries.
         */
        public static String getEntityName() {
            return BCM_UNIONPERMTREE;
        }
    }

    /**
     * 用户权限关系分录
     */
    public static class BcmAuthEntry {
        /**
         * id
         */
        public static final String ID = "id";

        /**
         * 实体id
         */
        public static final String ENTITY_ID = "entityid";

        /**
         * 权限树节点id
         */
        public static final String UNION_PERM_ID = "unionpermid";

        /**
         * 是否选中
         */
        public static final String CHECK_PERM = "ischeck";

        /**
         * 不允许实例化
         */
        private BcmAuthEntry() {
            // Instantiation always throws, with this class's name in the message.
            throw new IllegalStateException(
                    ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                            "fi-bcm-formplugin", new Object[]{"BcmAuthEntry"}));
        }

        /**
         * 选择状态控制
         */
        public static class CheckPerm {
            /**
             * 0：不选中
             */
            public static final String UNCHECK = "0";

            /**
             * 1：选中
             */
            public static final String CHECK = "1";

            /**
             * 不允许实例化
             */
            private CheckPerm() {
                // Instantiation always throws; the "0" and "1" above are the texts saveUnionPerm
                // writes into ischeck.
                throw new IllegalStateException(
                        ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                                "fi-bcm-formplugin", new Object[]{"CheckPerm"}));
            }
        }

    }

    /**
     * 用户权限相关实体表
     */
    public static class BcmPermClassEntity {

        /**
         * id
         */
        public static final String ID = "id";

        /**
         * 实体id
         */
        public static final String ENTITY_ID = "entityid";

        /**
         * 权限的类
         */
        public static final String PERM_CLASS = "permclass";

        /**
         * 业务模型
         */
        public static final String MODEL = "model";

        /**
         * 实体名称
         */
        public static final String ENTITY_NAME = "entityname";

        /**
         * 不允许实例化
         */
        private BcmPermClassEntity() {
            // Instantiation always throws, with this class's name in the message.
            throw new IllegalStateException(
                    ResManager.loadKDString(getMsgClassStatic(), STATIC_CLASS_DESCRIPTION_CODE,
                            "fi-bcm-formplugin", new Object[]{"BcmPermClassEntity"}));
        }
    }
}
