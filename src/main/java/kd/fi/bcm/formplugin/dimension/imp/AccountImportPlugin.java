/*
 * Fills the left tree of an account-member import form with general-ledger accounts and supplies
 * the account-specific parts that the base import plugin calls. The accounts come from the account
 * table of the one account book that matches the chosen organisation and account-book type. Both
 * choices are kept in the app cache per model and user and restored on new data. Each change to
 * either choice rebuilds the tree. The built tree is cached through cacheLeftRoot, so collapseAll
 * can redraw it without querying again. Saved members get fixed attribute defaults plus a
 * direction, type and exchange code derived from the source account, and are then created in the
 * OLAP cube.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 会计科目导入插件
 **/
public class AccountImportPlugin extends DimensionImportBasePlugin implements ClickListener, TreeNodeQueryListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both base-data fields report their F7 selection to this plugin, whose beforeF7Select
        // only defers to the base class.
        BasedataEdit org = (BasedataEdit) this.getControl("orgunit");
        org.addBeforeF7SelectListener(this);
        BasedataEdit accounttype = (BasedataEdit) this.getControl("accounttype");
        accounttype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(true, "source");
        this.getView().setVisible(true, "orgunit");
        this.getView().setVisible(true, "accounttype");
        this.getView().setVisible(true, "flexpanelap14");
        // Restores the ids that propertyChanged cached for this model and user. They are set
        // before initLeftTree, because that method returns early while either field is empty.
        this.getModel().setValue("orgunit",  this.getUserSelect("orgunit"));
        this.getModel().setValue("accounttype",  this.getUserSelect("accounttype"));
        initLeftTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();

        if ("orgunit".equals(propName)) {
            DynamicObject orgUnit = (DynamicObject) getModel().getValue("orgunit");
            // Only a non-null choice is cached, so clearing the field keeps the previously cached
            // id. The tree is still rebuilt, and initLeftTree then leaves it empty.
            if (orgUnit != null) {
                cacheUserSelect("orgunit", orgUnit.getString("id"));
            }
            initLeftTree();
        }
        if ("accounttype".equals(propName)) {
            DynamicObject accountType = (DynamicObject) getModel().getValue("accounttype");
            if (accountType != null) {
                cacheUserSelect("accounttype", accountType.getString("id"));
            }
            initLeftTree();
        }
    }

    @Override
    protected void collapseAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        // Marks the cached root open and folds its descendants through collapseChild, then
        // replaces the view's nodes with that root. When nothing is cached, the view is just left
        // empty.
        if (leftRoot != null && leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            collapseChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        if (leftRoot == null) {
            return;
        }
        treeleft.addNode(leftRoot);
    }

    /**
     * 构建源数据树
     *
     **/
    @Override
    protected void initLeftTree() {
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        // The view and the page cache are cleared before any check, so a missing selection, book
        // or account table never leaves the tree from an earlier selection on screen.
        treeleft.deleteAllNodes();
        this.getPageCache().remove(leftTree);
        if (this.getModel().getValue("orgunit") == null || this.getModel().getValue("accounttype") == null) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgunit");
        DynamicObject accounttype = (DynamicObject) this.getModel().getValue("accounttype");
        QFilter orgFilter = new QFilter("org.id", "=", org.getLong("id"));
        QFilter bookFilter = new QFilter("bookstype.id", "=", accounttype.getLong("id"));
        // Only the account table id is used from the book. Which book wins if several match both
        // filters is left to queryOne.
        DynamicObject book = QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(), "accounttable,periodType", new QFilter[]{orgFilter, bookFilter});
        if (book == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法获取账簿。", "AccountImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
        } else if (book.getLong("accounttable") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("科目表获取失败。", "AccountImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            TreeNode totalRoot = new TreeNode();
            totalRoot.setId("root");
            totalRoot.setText(ResManager.loadKDString("科目根节点", "AccountImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            totalRoot.setData(new HashMap());
            Long atId = book.getLong("accounttable");
            String selectFields = "id, parent,number,name,dc,accounttype.name,accounttype.accounttype";
            QFilter attreefilter = new QFilter("accounttable", "=", atId);
            // Adds the base-data visibility filter of bd_accountview for the chosen organisation,
            // so only accounts usable by that organisation are read.
            QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
            QFilter[] filters = new QFilter[]{attreefilter, orgFilter1};
            String orderBys = "number";
            // Ordering by number fixes the order of the top-level nodes and the order of child ids
            // in searchChild, and therefore the order of siblings in the tree.
            DynamicObjectCollection accounts = QueryServiceHelper.query(this.getClass().getName(), "bd_accountview", selectFields, filters, orderBys);
            if (accounts.size() > 0) {
                Set<String> accountNums = new HashSet(16);
                Map<String, Map<String, String>> dataInTable = new HashMap(16);
                Map<String, String> searchChild = new HashMap(16);

                // Rows are deduplicated by number, and the first row for a number wins. A later
                // row with the same number is neither stored nor listed as a child. searchChild
                // joins child ids per parent with commas: rows 11 and 12 under parent 10 give "10"
                // -> "11,12".
                for (DynamicObject account : accounts) {
                    if (!accountNums.contains(account.getString("number"))) {
                        accountNums.add(account.getString("number"));
                        String id = account.getString("id");
                        String parentid = account.getString("parent");
                        Map<String, String> data = new HashMap(16);
                        data.put("id", id);
                        data.put("name", account.getString("name"));
                        data.put("number", account.getString("number"));
                        data.put("parentid", parentid);
                        data.put("dc", account.getString("dc"));
                        // Stores the localized base type name rather than the code.
                        // assembleOtherInfo later matches this name against AccountType names.
                        data.put("accounttype", this.getBaseAccountTypeName(account.getString("accounttype.accounttype")));
                        data.put("isNew", "1");
                        dataInTable.put(id, data);
                        if (StringUtils.isNotEmpty(parentid)) {
                            String idstr = searchChild.get(parentid);
                            if (idstr != null) {
                                searchChild.put(parentid, idstr + "," + id);
                            } else {
                                searchChild.put(parentid, id);
                            }
                        }
                    }
                }

                List<DynamicObject> roots = new ArrayList(10);

                // A row is top level when its parent is "0" or when its parent is not among the
                // stored rows, for example because the parent was filtered out. Rows dropped as
                // duplicates also land here.
                for (DynamicObject account : accounts) {
                    String parentid = account.getString("parent");
                    if ("0".equals(parentid)) {
                        roots.add(account);
                    } else if (!dataInTable.containsKey(parentid)) {
                        roots.add(account);
                    }
                }

                for (DynamicObject account : roots) {
                    String rootId = account.getString("id");
                    Map<String, String> nodeData = (Map) dataInTable.get(rootId);
                    TreeNode accountLeft = new TreeNode();
                    accountLeft.setId(rootId);
                    // Duplicate-number rows have no stored data and are skipped here.
                    if (nodeData == null) {
                        continue;
                    }

                    accountLeft.setText(nodeData.get("number") + " " + nodeData.get("name"));
                    accountLeft.setParentid(nodeData.get("parentid"));
                    nodeData.put("isNew", "1");
                    accountLeft.setData(nodeData);
                    // The whole subtree is built before the node is attached. The node's parent id
                    // is then pointed at the synthetic "root" node.
                    this.expandleftNextLevel(dataInTable, searchChild, accountLeft);
                    accountLeft.setIsOpened(true);
                    accountLeft.setExpend(true);
                    totalRoot.addChild(accountLeft);
                    accountLeft.setParentid(totalRoot.getId());
                }
            }

            treeleft.addNode(totalRoot);
            treeleft.expand("root");
            this.cacheLeftRoot(totalRoot);
        }
    }

    /**
     * Builds the subtree depth first from the comma list in searchChild. Every id in that list
     * came from a row stored in dataInTable, so its lookup finds data. Recursion depth equals the
     * depth of the account hierarchy.
     */
    private void expandleftNextLevel(Map<String, Map<String, String>> dataInTable, Map<String, String> searchChild, TreeNode accountLeft) {
        String children = searchChild.get(accountLeft.getId());
        if (StringUtils.isNotEmpty(children)) {
            String[] childIds = children.split(",");

            for (String childId : childIds) {
                Map<String, String> nodeData = dataInTable.get(childId);
                TreeNode childLeft = new TreeNode();
                childLeft.setId(nodeData.get("id"));
                childLeft.setText(nodeData.get("number") + " " + nodeData.get("name"));
                childLeft.setParentid(nodeData.get("parentid"));
                nodeData.put("isNew", "1");
                childLeft.setData(nodeData);
                this.expandleftNextLevel(dataInTable, searchChild, childLeft);
                accountLeft.addChild(childLeft);
                childLeft.setParentid(accountLeft.getId());
            }
        }

    }

    @Override
    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        // Reads the entity name and model id that the page cache holds. The member numbered
        // "Account" with the lowest dseq becomes the right root. At least one such member must
        // exist, because next() throws on an empty result.
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");
        QFilter fnumber = new QFilter("number", "=", "Account");
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters = new QFilter[]{fnumber, fmodel};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), membermodel, this.getRightSelector(), filters, "dseq");
        DynamicObject rightRootDy = dcs.iterator().next();
        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        String number = rightRootDy.getString("number");
        rootRight.setId(rightRootId);
        rootRight.setText(concatText(number, name));
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    protected void setNodeText(DynamicObject task, TreeNode orgRight) {
        orgRight.setText(concatText(task.getString("number"), task.getString("name")));
    }

    private String concatText(String number, String name) {
        // Produces "number name", for example "1001" and "Cash" give "1001 Cash". A null number
        // makes the StringBuffer constructor throw.
        return (new StringBuffer(number)).append(" ").append(name).toString();
    }

    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        // These flags are fixed for every imported account. dc "1" maps to drcrdirect "1", and any
        // other value, null included, maps to "2".
        treeMem.set("aggoprt", "1");
        treeMem.set("accountuse", "1");
        treeMem.set("datatype", "1");
        treeMem.set("isparticipmerge", "1");
        treeMem.set("isrelateorg", "0");
        treeMem.set("isyearendcarried", "0");
        if ("1".equals(data.get("dc"))) {
            treeMem.set("drcrdirect", "1");
        } else {
            treeMem.set("drcrdirect", "2");
        }

        String accountType = data.get("accounttype");
        // Defaults to "1", then takes the code of the first enum constant whose localized name
        // equals the stored name. A source code of "4" becomes the name for profit and loss, which
        // maps to SY and "10". The names for cost, off-balance and common have no constant and
        // keep "1".
        AccountType[] ats = AccountType.values();
        treeMem.set("accounttype", "1");

        for (AccountType t : ats) {
            if (t.getName().equals(accountType)) {
                treeMem.set("accounttype", t.index);
                break;
            }
        }

        // The exchange code is "1" for asset, liability and equity, "2" for profit and loss or
        // cash flow, and "0" for any other name, null included.
        treeMem.set("exchange", "0");
        if (!ResManager.loadKDString("资产", "AccountImportPlugin_3", "fi-bcm-formplugin", new Object[0]).equals(accountType) && !ResManager.loadKDString("负债", "AccountImportPlugin_4", "fi-bcm-formplugin", new Object[0]).equals(accountType) && !ResManager.loadKDString("权益", "AccountImportPlugin_5", "fi-bcm-formplugin", new Object[0]).equals(accountType)) {
            if (ResManager.loadKDString("损益", "AccountImportPlugin_6", "fi-bcm-formplugin", new Object[0]).equals(accountType) || ResManager.loadKDString("现金流量", "AccountImportPlugin_7", "fi-bcm-formplugin", new Object[0]).equals(accountType)) {
                treeMem.set("exchange", "2");
            }
        } else {
            treeMem.set("exchange", "1");
        }

    }

    @Override
    protected String getModelType() {
        // These entity names tell the base class where base members and tree members are stored.
        return "bcm_accountmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_accountmembertree";
    }

    @Override
    protected String getSlipMsg() {
        return ResManager.loadKDString("已跳过已存在科目。", "AccountImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的科目和共享科目。如需清除已保存的科目，请在成员列表中删除；如需清除连带共享科目，请在共享的原节点进行清除。", "AccountImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
        // Creates the member in the Account dimension of the cube named by the cached model
        // number, under the given parent number. The aggregation operator comes from treeMem,
        // which assembleOtherInfo sets to "1". Any failure is rethrown as a KDBizException whose
        // localized message carries the cause's message.
        try {
            OlapServiceHelper.createMember(this.getPageCache().get("modelNum"), "Account", treeMem.getString("number"), treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("OLAP侧处理失败：%s。", "AccountImportPlugin_10", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 科目类型
     *
     **/
    public static enum AccountType {
        /**
         * Maps localized type names to the member's accounttype codes. The codes are not
         * contiguous, and the names load from the same resource keys as the literals in
         * assembleOtherInfo, so comparisons hold in any language.
         */
        ZC(new MultiLangEnumBridge("资产", "AccountImportPlugin_3", "fi-bcm-formplugin"), "1"),
        FZ(new MultiLangEnumBridge("负债", "AccountImportPlugin_4", "fi-bcm-formplugin"), "2"),
        QY(new MultiLangEnumBridge("权益", "AccountImportPlugin_5", "fi-bcm-formplugin"), "3"),
        XJLL(new MultiLangEnumBridge("现金流量", "AccountImportPlugin_7", "fi-bcm-formplugin"), "7"),
        HLL(new MultiLangEnumBridge("汇率类", "AccountImportPlugin_11", "fi-bcm-formplugin"), "8"),
        FCWL(new MultiLangEnumBridge("非财务类", "AccountImportPlugin_12", "fi-bcm-formplugin"), "9"),
        SY(new MultiLangEnumBridge("损益", "AccountImportPlugin_6", "fi-bcm-formplugin"), "10"),
        QT(new MultiLangEnumBridge("其他", "AccountImportPlugin_13", "fi-bcm-formplugin"), "11");

        private MultiLangEnumBridge bridge = null;
        private String index;

        AccountType(MultiLangEnumBridge bridge, String index) {
            this.bridge = bridge;
            this.index = index;
        }

        @Override
        public String toString() {
            return this.bridge.loadKDString();
        }

        public String getIndex() {
            return this.index;
        }

        /**
         * Returns null for a null code or for a code that no constant has.
         */
        public static String getName(String code) {
            if (code == null) {
                return null;
            } else {
                for (AccountType se : values()) {
                    if (code.equals(se.index)) {
                        return se.getName();
                    }
                }

                return null;
            }
        }

        /**
         * A name that matches no constant, null included, falls back to the asset code "1". A null
         * name causes no exception, because it is passed to equals rather than called on.
         */
        public static String getIndexByName(String name) {
            for (AccountType type : values()) {
                if (type.getName().equals(name)) {
                    return type.getIndex();
                }
            }

            return ZC.getIndex();
        }

        public String getName() {
            return this.bridge.loadKDString();
        }
    }

    /**
     * Turns a base account type code "0" to "7" into its localized name, rebuilding the map on
     * each call. An unknown or null code gives null, which then matches no AccountType in
     * assembleOtherInfo.
     */
    public static String getBaseAccountTypeName(String index) {
        Map<String, String> mapping = new HashMap();
        mapping.put("0", ResManager.loadKDString("资产", "AccountImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
        mapping.put("1", ResManager.loadKDString("负债", "AccountImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        mapping.put("2", ResManager.loadKDString("权益", "AccountImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
        mapping.put("3", ResManager.loadKDString("成本", "AccountImportPlugin_14", "fi-bcm-formplugin", new Object[0]));
        mapping.put("4", ResManager.loadKDString("损益", "AccountImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
        mapping.put("5", ResManager.loadKDString("表外", "AccountImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        mapping.put("6", ResManager.loadKDString("共同", "AccountImportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        mapping.put("7", ResManager.loadKDString("其他", "AccountImportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        return mapping.get(index);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        beforeF7SelectEvent.getSource();
    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
    }

    @Override
    protected void afterTxResyncShareNode() throws KDBizException {
        // Resyncs the share-node structure of the account member tree for the model and for the
        // dimension taken from the form's show parameter. Nothing happens when the page cache has
        // no model id.
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");
        String modelId = this.getPageCache().get("modelID");
        if (modelId != null) {
            ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_accountmembertree", LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
        }

    }

    /**
     * The key has the form "<modelId>_<userId>_<field>". Model 5 and user 7 give "5_7_orgunit", so
     * a choice outlives this page but stays separate per model and user.
     */
    private void cacheUserSelect(String key, String value) {
        String cacheKey = cacheKey(key);
        AppCacheServiceHelper.put(cacheKey, value);
    }

    private String getUserSelect(String key) {
        String cacheKey = cacheKey(key);
        Object value = AppCacheServiceHelper.get(cacheKey);
        return value == null ? null : value.toString();
    }

    private String cacheKey(String key) {
        return getModelId() + "_" + RequestContext.get().getCurrUserId() + "_" + key;
    }

    @Override
    protected String getNodePropertyOfSto(TreeNode rightNode) {
        // When the model's boolean parameter CM006 is on and the right node has children, the node
        // gets the dynamic storage type. Otherwise the base class decides.
        return ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM006") && CollectionUtils.isNotEmpty(rightNode.getChildren()) ? StorageTypeEnum.DYNAMIC.getOIndex() : super.getNodePropertyOfSto(rightNode);
    }

}
