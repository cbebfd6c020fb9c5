/*
 * Runs a member-picking dialog: the user moves entries from a source pane into the
 * selected-members grid entryentity1, and OK hands that grid back to the parent view. Radio value
 * "10" shows a filtered list of account member rows, and "20" shows a tree of defined property
 * values. The tree is built once and kept in the page cache, together with a flat list of those
 * values. Preselected members arrive through the parent's page cache, and the kind of the first
 * selected row decides which pane is shown. A tree search keeps a serialized cursor in the page
 * cache so the up and down images can step through the hits. Moving rows of a different kind than
 * those already selected first asks for confirmation, and the pending rows wait in the page cache
 * until the answer arrives.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.TreeSearchResult;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 校验模板 科目成员选择弹框
 */
public class CheckTmplAccountF7Plugin extends AbstractBaseFormPlugin implements SetFilterListener, SearchEnterListener {

    /**
     * Keys of controls and fields on the form; the switch statements in click and
     * memberMoveOperation match on these keys.
     */
    private static final String MEMBERLISTFLEX = "memberlistflex",
            MEMBERTREEFLEX = "membertreeflex",
            BILLLISTAP = "billlistap",
            MEMBERTREEAP = "membertreeap",
            RADIO = "radio",
            MEMRADIO = "memradio",
            LOCALRADIO = "localradio",
            ENTRYENTITY1 = "entryentity1",
            DEFAULTSCOPE = "defaultscope",
            SEARCHAP = "searchap",
            IMAGEUP = "imageup",
            IMAGEDOWN = "imagedown",
            right_move = "addoneb", // 向右移动按钮
            right_move_all = "addallb",    // 全部右移
            left_move = "deloneb", // 向左移动
            left_move_all = "delallb", // 全部左移
            up_move = "mup",    // 向上
            down_move = "mdown",// 向下
            BTN_OK = "btnok", // 按钮确定
            BTN_CLOSE = "btnclose", // 按钮关闭
            SCOPE = "scope"; // 范围

    /**
     * Together with the cached root node, ensures switchCustom builds the tree only once.
     */
    private boolean isFirstSwitchCustom = true;

    /**
     * Page cache keys: search_result holds the serialized search cursor and cache_rootNode holds
     * the serialized tree, both written in string form through ObjectSerialUtil.
     */
    private static final String
            search_result = "search_result",
            cache_rootNode = "cache_rootNode";


    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap = this.getControl(BILLLISTAP);
        // setFilter runs whenever the list loads or refreshes, so every refresh keeps the model
        // and account filters.
        billlistap.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(right_move, right_move_all, left_move, left_move_all, up_move, down_move, BTN_OK, BTN_CLOSE, IMAGEUP, IMAGEDOWN);
        Search search = this.getControl(SEARCHAP);
        // The search box reports its text when Enter is pressed, routed here to search.
        search.addEnterListener(this::search);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        String radio = (String) this.getModel().getValue(RADIO);
        // In list mode blank text is allowed and clears the filter; in tree mode blank text, or an
        // unknown radio value, only shows the no-input tip.
        if (StringUtil.equals(radio, "10")) {
            searchMemberList(text);
        } else if (StringUtil.equals(radio, "20") && !StringUtils.isBlank(text)) {
            //先取消已选再进行搜索，避免获取搜索结果意外获取已选
            unCheckAllNode();
            searchCustomTree(text);
        } else {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
        }
    }

    private void searchMemberList(String text) {
        BillList billList = this.getControl(BILLLISTAP);
        FilterParameter fp = new FilterParameter();
        if (!StringUtils.isBlank(text)) {
            // Matches number or name anywhere, e.g. text "11" matches number "1101" or any name
            // containing "11". Selection is cleared so rows hidden by the new filter do not stay
            // selected.
            fp.setFilter(new QFilter("number", "like", "%" + text + "%").or("name", "like", "%" + text + "%"));
        }
        billList.setFilterParameter(fp);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 取消所有已选
     */
    private void unCheckAllNode() {
        String rootNodeseri = this.getPageCache().get(cache_rootNode);
        // Before the tree is first built there is nothing to uncheck.
        if (rootNodeseri != null) {
            TreeNode rootNode = deSerializedBytes(rootNodeseri);
            // All nodes below the cached root are unchecked; the root itself is not touched here.
            List<String> nodeIds = new ArrayList<>();
            collectChildIds(rootNode, nodeIds);
            TreeView treeView = this.getControl(MEMBERTREEAP);
            treeView.uncheckNodes(nodeIds);
        }
    }

    /**
     * Depth-first and pre-order; the starting node's own id is not added, and a node with null
     * children ends that branch.
     */
    private void collectChildIds(TreeNode node, List<String> ids) {
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            ids.add(child.getId());
            collectChildIds(child, ids);
        }
    }

    private void searchCustomTree(String text) {
        TreeView treeView = this.getControl(MEMBERTREEAP);
        String rootNodeCache = this.getPageCache().get(cache_rootNode);

        // Without a cached tree the search does nothing and leaves any earlier cursor in place.
        if (rootNodeCache != null) {
            TreeNode root = ObjectSerialUtil.deSerializedBytes(rootNodeCache);

            List<TreeNode> hitNode = new ArrayList<>(10);
            // Fills hitNode with the nodes whose text matches, starting from the cached root
            // rather than from the live control.
            root.getTreeNodeListByText(hitNode, text, 999);

            TreeSearchResult result = null;
            if (hitNode.size() > 0) {
                result = new TreeSearchResult(hitNode);
                // Moves the new cursor forward once and checks the node it returns; the cursor is
                // saved below so the image buttons continue from that hit.
                TreeNode next = result.next(1);
                treeView.checkNode(next);
                this.getView().updateView(MEMBERTREEFLEX);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索", "CheckTmplAccountF7Plugin_0", "fi-bcm-formplugin"));
            }
            // A miss writes null under the key instead of keeping the previous search's cursor.
            this.getPageCache().put(search_result, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 接收 传递过来的选中的数据
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        String s = pageCache.get(sign);

        if (StringUtils.isNotEmpty(s)) {
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(s, List.class);
            if (!CollectionUtils.isEmpty(membColl)) {
                int size = membColl.size();
                IDataModel model = this.getModel();
                // Brackets the bulk writes as model initialization; all rows are created first and
                // then filled by index, so row i holds list element i.
                model.beginInit();
                model.batchCreateNewEntryRow(ENTRYENTITY1, size);
                for (int i = 0; i < size; i++) {
                    Map<String, String> memInfo = membColl.get(i);
                    model.setValue("mid", memInfo.get("id"), i);
                    model.setValue("mnum", memInfo.get("number"), i);
                    model.setValue("mname", memInfo.get("name"), i);
                    model.setValue("scope", memInfo.get("scope"), i);
                    model.setValue("pid", memInfo.get("pid"), i);
                }
                model.endInit();
            }
        }
        String radio = this.getModel().getValue(RADIO).toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        // 自定义维度
        if (entryEntity.size() > 0 && !isCustom(entryEntity.get(0).getLong("mid"))) {
            // Only the first preselected row is tested. If it is a defined property value while
            // the radio still says "10", the radio is forced to "20" and the tree is built for it.
            if ("10".equals(radio)) {
                // 已选为自定义属性值时，将自定义维度radio单选框选上
                this.getModel().setValue(RADIO, "20");
                switchCustom();
            }

        }

    }

    // 判断成员是否为科目成员（否则为自定义属性值）
    private boolean isCustom(Long id) {
        // 根据成员id查询维度类型
        QFilter f1 = new QFilter("model", "=", this.getModelId());
        // Both lookups share the model and id filter, so an id is only recognized within the
        // current model.
        QFilter f2 = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{f1, f2};
        // 分别在科目成员树与自定义属性值中查找
        Map<Object, DynamicObject> id1 = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "id", filters);
        Map<Object, DynamicObject> id2 = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id", filters);
        // True when the id is an account member tree row, false only when it is found solely among
        // defined property values, and true when it is found in neither, so an unknown id is
        // treated as an account member.
        if (id1.size() > 0) {
            // 科目成员
            return true;
        }
        if (id2.size() > 0) {
            // 自定义属性值
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 是否成员类型单选情况分析
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        // 自定义维度
        if (entryEntity.size() > 0 && !isCustom(entryEntity.get(0).getLong("mid"))) {
            // With defined property values selected, the tree and scope fields show while the list
            // and the ordering buttons are hidden; otherwise only the list pane shows.
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERLISTFLEX, up_move, down_move});
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERLISTFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE, up_move, down_move});
        }

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // 取父页面传递过来的参数
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only rows whose account part is flagged as an offset account are offered.
        qFilter.and("accountpart.isaccountoffset", "=", Boolean.TRUE);
        // Signs ending in elimaccounttree restrict the list to leaf members of real storage types;
        // any other sign admits every storage type except shared.
        if (sign.endsWith("elimaccounttree")) {
            qFilter.and("isleaf", "=", Boolean.TRUE);
            qFilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
        } else {
            qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        setFilterEvent.getQFilters().add(qFilter);
        setFilterEvent.setOrderBy("number asc");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered button lands here and is dispatched on its control key.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case right_move://新增成员  向右
            case right_move_all://全部右移
            case left_move_all: // 全部左移
            case left_move: // 向左
            case up_move: // 上移
            case down_move: // 下移
                memberMoveOperation(key);
                break;
            case BTN_OK:
                //点击确定按钮 返回 选中的数据
                DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY1);
                // Returns the whole grid collection in row order with the fields mid, mnum, mname,
                // scope and pid; the parent reads what it needs.
                this.getView().returnDataToParent(doc);
                this.getView().close();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
            case IMAGEUP:
                // IMAGEUP steps the search cursor back by one and IMAGEDOWN steps it forward by
                // one.
                searchNext(-1);
                break;
            case IMAGEDOWN:
                searchNext(1);
                break;
            default:
                break;
        }
    }

    private void searchNext(int i) {
        String radio = (String) this.getModel().getValue(RADIO);
        // List mode has no search cursor, so stepping is ignored there.
        if ("10".equals(radio)) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String searchResultCache = pageCache.get(search_result);

        if (searchResultCache != null) {
            TreeSearchResult result = ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // Moves the cursor by i; a null result means it would pass either end, and then the
            // cursor is not written back, so repeated clicks keep showing the same tip.
            TreeNode next = result.next(i);

            TreeView tree = this.getControl(MEMBERTREEAP);

            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "CheckTmplAccountF7Plugin_1", "fi-bcm-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "CheckTmplAccountF7Plugin_2", "fi-bcm-formplugin"));
                }
            } else {
                tree.checkNode(next);
                // Also raises a click on the node under its parent id, so the tree focuses the hit
                // as well as checking it.
                tree.treeNodeClick(next.getParentid(), next.getId());

                // The cursor was moved on a deserialized copy, so it must be stored again or the
                // next click would repeat this hit.
                pageCache.put(search_result, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            // 提示没有在结果集中查找到
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "CheckTmplAccountF7Plugin_3", "fi-bcm-formplugin"));
        }

    }

    /**
     * 成员选择处理
     */
    private void memberMoveOperation(String opKey) {
        switch (opKey) {
            // A single move checks for a selection first, while moving all skips the check because
            // it takes every available row.
            case right_move://新增成员  向右
                // 校验是否有选择成员
                if (checkMemberSelect()) {
                    // 将选择的值填充到单据体
                    memberRightMove(false);
                }
                break;
            case right_move_all://全部右移
                memberRightMove(true);
                break;
            // After clearing the grid, pane visibility is recomputed from the radio alone, since
            // no selected row remains to decide it.
            case left_move_all: // 全部左移
                // 清空选择
                clearSelectMember();
                isRadio();// 重新判断是哪个radio
                break;
            case left_move: // 向左
                // getMemberSelectedRow returns -1 and shows a tip when no grid row has focus, so
                // nothing is deleted then.
                int row = getMemberSelectedRow();
                if (row >= 0) {
                    this.getModel().deleteEntryRow(ENTRYENTITY1, row);
                }
                break;
            case up_move: // 上移

                break;
            case down_move: // 下移

                break;
            default:
                break;
        }
    }

    // 根据radio判断是成员展示还是树展示
    private void isRadio(){
        // Any value other than "10" is treated as tree mode.
        boolean radio = this.getModel().getValue(RADIO).equals("10");
        if (radio) {
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERLISTFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERLISTFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE});
        }
    }

    /**
     * 获得单据体选择行
     *
     * @return 行号
     */
    private int getMemberSelectedRow() {

        EntryGrid eg = this.getControl(ENTRYENTITY1);
        // getFocusRow gives -1 when no row has focus.
        int row = eg.getEntryState().getFocusRow();
        if (row < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckTmplAccountF7Plugin_4", "fi-bcm-formplugin"));
            return -1;
        }
        // A successful lookup also resyncs the panes with the radio before the row is removed.
        isRadio();
        return row;
    }

    /**
     * 成员右移处理
     */
    private void memberRightMove(boolean isAll) {

        // 数据收集
        List<Map<String, String>> memInfos = memDataCollect(isAll);

        //过滤掉已选维度
        filterMemberByOther(memInfos);

        // 如果 当前列表 和 选中的已选成员类型不相同，提示确认是否移除已选
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);

        // Confirmation is needed only when the grid already has rows, new rows remain after
        // removing duplicates, and the radio's kind differs from the first grid row. For example,
        // with an account member in the grid (isCustom true) and radio "20" (false), the kinds
        // differ and the user is asked; with radio "10" the rows are appended directly.
        if (entryEntity.size() > 0) {
            // 判断是否有值
            if (memInfos.size() > 0) {
                boolean radio = this.getModel().getValue(RADIO).equals("10");
                boolean mid = isCustom(entryEntity.get(0).getLong("mid"));
                if (radio != mid) {
                    // The callback id right_move ties the answer to the branch in confirmCallBack.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(right_move , this);
                    // 弹出提示，并缓存等待选中的内容
                    this.getPageCache().put("memInfos", ObjectSerialUtil.toByteSerialized(memInfos));
                    this.getView().showConfirm(
                            ResManager.loadKDString("只可按成员或按自定义属性其中的一种方式进行成员选择，确定覆盖已选记录？", "CheckTmplAccountF7Plugin_5", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    RightMove(memInfos);
                }
            } else {
                RightMove(memInfos);
            }
        } else {
            RightMove(memInfos);
        }


    }

    /**
     * 提示框的回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 选是，则进行清空已选，转向新的list右移
        if (org.apache.commons.lang3.StringUtils.equals(right_move, messageBoxClosedEvent.getCallBackId())) {
            // Choosing No leaves the grid and the pending rows untouched.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                isRadio();// 判断应该显示哪个单选按钮
                // 清空
                clearSelectMember();
                // The pending rows were deduplicated against the grid that has just been cleared,
                // so all of them are added.
                List<Map<String, String>> memInfos = deSerializedBytes(getPageCache().get("memInfos"));
                // 右移
                RightMove(memInfos);
            }
        }


    }

    /**
     * 收集 成员信息
     */
    private List<Map<String, String>> memDataCollect(boolean isAll) {
        String radio = this.getModel().getValue(RADIO).toString();
        List<Map<String, String>> memInfos = new ArrayList<>();
        // 成员
        if (StringUtil.equals(radio, "10")) {
            BillList billList = this.getControl(BILLLISTAP);
            // Move-all takes every row the list reports as current; a single move takes only the
            // ticked rows.
            ListSelectedRowCollection selectedRows = isAll ? billList.getCurrentListAllRowCollection() : billList.getSelectedRows();// 获取选中的数据
            selectedRows.forEach(r -> {
                Map<String, String> map = new HashMap<>(5);
                map.put("id", r.getPrimaryKeyValue().toString());
                map.put("number", r.getNumber());
                map.put("name", r.getName());
                // List members always get the fixed scope RangeEnum.VALUE_10 and an empty pid.
                map.put("scope", RangeEnum.VALUE_10.getValue() + "");
                map.put("pid", ""); // 成员类型无pid
                memInfos.add(map);
            });
        } else if (StringUtil.equals(radio, "20")) {
            // 自定义维度
            TreeView treeView = this.getControl(MEMBERTREEAP);
            List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();//获取选中数据
            // Tree rows take their scope from the defaultscope field at the moment of the move.
            String defaultScope = this.getModel().getValue(DEFAULTSCOPE).toString();
            // The cached flat list is null before the tree is built; an empty list is used
            // instead, so move-all then adds nothing.
            List<Map<String, String>> cachedList = deSerializedBytes(this.getPageCache().get("customList"));
            List<Map<String, String>> customList = cachedList == null ? new ArrayList<>() : cachedList;
            (isAll ? customList : checkedNodes).forEach(c -> {
                // Skips the synthetic root node, whose id is "0".
                if ("0".equals(String.valueOf(c.get("id")))) {
                    return;
                }
                Map<String, String> map = new HashMap<>(5);
                map.put("id", c.get("id").toString());
                String customNum = this.findCustomFieldValue(customList, "id", (String) c.get("id"), "propertynum");
                String customName = this.findCustomFieldValue(customList, "id", (String) c.get("id"), "propertyname");
                // Labels are stored as number, a blank line, then name. For example,
                // "A01\n\nAlpha" splits into "A01" and "Alpha", and with property number "P1" and
                // name "Prop" the row becomes number "P1:A01" and name "Prop:Alpha".
                String[] numAndName = (isAll ? c.get("name") : c.get("text")).toString().split("\n\n");
                map.put("number", customNum + ":" + numAndName[0]);
                map.put("name", customName + ":" + numAndName[1]);
                map.put("scope", defaultScope);
                map.put("pid", c.get("parentid").toString());
                memInfos.add(map);
            });
        }
        return memInfos;
    }

    /**
     * 在自定义属性值列表中按条件查找字段值
     *
     * @param findField  需要找的列名
     * @return 需要找的字段值
     */
    private String findCustomFieldValue(List<Map<String, String>> customList, String conditionField, String conditionValue, String findField) {
        // Uses the first map whose condition field equals the value; when none matches, or the
        // field is absent, the result is "" instead of null.
        Map<String, String> map = customList.stream().filter(c -> StringUtils.equals(c.get(conditionField), conditionValue)).findFirst().orElse(null);
        return Optional.ofNullable(map).map(m -> m.get(findField)).orElse("");
    }

    /**
     * 成员右移
     */
    private void RightMove(List<Map<String, String>> memInfos) {
        // A null or empty list does nothing, so no init bracket or view refresh happens.
        if (CollectionUtils.isEmpty(memInfos)) {
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();

        // New rows are appended after the existing ones; with 3 rows already present and 2 new
        // members, the new members go into rows 3 and 4.
        int startIdx = model.getEntryEntity(ENTRYENTITY1).size();

        model.batchCreateNewEntryRow(ENTRYENTITY1, memInfos.size());

        for (Map<String, String> memInfo : memInfos) {
            model.setValue("mid", memInfo.get("id"), startIdx);
            model.setValue("mnum", memInfo.get("number"), startIdx);
            model.setValue("mname", memInfo.get("name"), startIdx);
            model.setValue("scope", memInfo.get("scope"), startIdx);
            model.setValue("pid", memInfo.get("pid"), startIdx);
            startIdx++;
        }

        // Values set during init need the explicit grid refresh that follows to appear on screen.
        model.endInit();
        // 加入到单据体后更新当前值
        this.getView().updateView(ENTRYENTITY1);
    }

    /**
     * 过滤已选择的成员
     */
    private void filterMemberByOther(List<Map<String, String>> memInfos) {
        // 已选成员
        DynamicObjectCollection selectedMem = this.getModel().getEntryEntity(ENTRYENTITY1);
        // Ids are compared as Long values; for example, when the grid holds mid 100, an incoming
        // id "100" is removed from the list in place.
        Set<Long> selectedMemId = selectedMem.stream().map(m -> m.getLong("mid")).collect(Collectors.toSet());
        memInfos.removeIf(m -> selectedMemId.contains(Long.valueOf(m.get("id"))));
    }

    /**
     * 校验是否有选择项
     *
     * @return true表示有选择，则继续，否则不执行操作
     */
    private boolean checkMemberSelect() {
        // Any radio value other than "10" or "20" passes without a check.
        String radio = this.getModel().getValue(RADIO).toString();
        if (StringUtil.equals(radio, "10")) {
            BillList billList = this.getControl(BILLLISTAP);
            if (billList.getSelectedRows().size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckTmplAccountF7Plugin_4", "fi-bcm-formplugin"));
                return false;
            }
        } else if (StringUtil.equals(radio, "20")) {
            // 自定义属性 树型结构
            TreeView treeView = this.getControl(MEMBERTREEAP);
            int size = treeView.getTreeState().getCheckedNodeIds().size();
            if (size < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckTmplAccountF7Plugin_4", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The radio and both member radios rerun the pane switch; a RADIO value other than "10" or
        // "20" changes nothing.
        String name = e.getProperty().getName();
        switch (name) {
            case MEMRADIO:
                switchMember();
                break;
            case LOCALRADIO:
                switchCustom();
                break;
            case RADIO:
                String radio = this.getModel().getValue(RADIO).toString();
                if (StringUtil.equals(radio, "10")) {
                    switchMember();
                } else if (StringUtil.equals(radio, "20")) {
                    switchCustom();
                }
            default:
                break;
        }
    }

    private void switchCustom() {
        // 根据已选成员类型，切换列表与树的显示
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        String radio = this.getModel().getValue(RADIO).toString();

        // The list is hidden in both branches. The tree shows without scope fields when the first
        // grid row is an account member, or when the grid is empty and the radio is "10";
        // otherwise it shows with the scope fields.
        if ((entryEntity.size() > 0 && isCustom(entryEntity.get(0).getLong("mid"))) ||
                (entryEntity.size() <= 0 && radio.equals("10"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERLISTFLEX, SCOPE, DEFAULTSCOPE});
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERTREEFLEX});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERLISTFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE});
        }

        // The flag is cleared before loading, so when the query returns nothing below, later
        // switches in this instance do not try again and nothing is cached.
        if (isFirstSwitchCustom && this.getPageCache().get(cache_rootNode) == null) {
            // 只有第一次才进行初始化树
            isFirstSwitchCustom = false;
            // 加载树组件数据
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long modelId = (Long) parameter.getCustomParam("KEY_MODEL_ID");
            Long dimensionId = (Long) parameter.getCustomParam("dimensionId");
            DynamicObjectCollection customValue = getCustomValue(modelId, dimensionId);
            if (CollectionUtils.isEmpty(customValue)) return;
            List<Map<String, String>> customList = new ArrayList<>(customValue.size());
            // The root has id "0" and an empty parent; memDataCollect skips it when collecting.
            TreeNode rootNode = new TreeNode("", "0",
                    ResManager.loadKDString("全部成员", "CheckTmplAccountF7Plugin_6", "fi-bcm-formplugin"));
            customValue.forEach(c -> {
                Map<String, String> map = new HashMap<>(5);
                map.put("id", c.getString("id"));
                map.put("number", c.getString("number"));
                // The number and name are joined by a blank line; memDataCollect splits this label
                // back into its parts.
                map.put("name", c.getString("number") + "\n\n" + c.getString("name"));
                map.put("parentid", c.getString("parentid"));
                map.put("propertyid", c.getString("propertyid"));
                map.put("propertynum", c.getString("propertyid.number"));
                map.put("propertyname", c.getString("propertyid.name"));
                customList.add(map);
            });
            // 设置节点
            BCMTreeUtils.setEntryNode(rootNode, customList, rootNode.getId());
            // 展开节点
            BCMTreeUtils.spreadAllNode(rootNode);
            TreeView treeView = this.getControl(MEMBERTREEAP);
            treeView.addNode(rootNode);
            // 更新外层面板
            this.getView().updateView("memselectflex");
            // 将customList放入缓存
            this.getPageCache().put("customList", toByteSerialized(customList));
            this.getPageCache().put(cache_rootNode, toByteSerialized(rootNode));
        }
    }

    /**
     * 根据模型id和维度id查询自定义值
     */
    private DynamicObjectCollection getCustomValue(Long modelId, Long dimensionId) {
        // Two steps: first the property ids defined for this model and dimension, then all values
        // that belong to any of those properties.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimensionId);
        DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id", qFilter.toArray());
        Set<Long> customIds = customs.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("propertyid", "in", customIds);
        DynamicObjectCollection customValue =
                QueryServiceHelper.query("bcm_definedpropertyvalue",
                        "id,number,name,parentid,propertyid,propertyid.number,propertyid.name", qf.toArray());
        return customValue;
    }

    private void switchMember() {
        // 根据已选成员类型，切换列表与树的显示
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        String radio = this.getModel().getValue(RADIO).toString();

        // Uses the same condition as switchCustom, but here the list shows; the scope fields show
        // only in the second branch.
        if ((entryEntity.size() > 0 && isCustom(entryEntity.get(0).getLong("mid")))
                || (entryEntity.size() <= 0 && radio.equals("10"))
        ) {
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERLISTFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERTREEFLEX, SCOPE, DEFAULTSCOPE});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{MEMBERLISTFLEX, SCOPE, DEFAULTSCOPE});
            this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERTREEFLEX});
        }

        // 刷新可选成员
        BillList billList = this.getControl(BILLLISTAP);
        // The refresh runs setFilter again with the current parameters.
        billList.refresh();
    }


    /**
     * 清空 单据体的数据成员
     */
    private void clearSelectMember() {
        // Removes every row of the selected-members grid in one call.
        this.getModel().deleteEntryData(ENTRYENTITY1);
    }

}
