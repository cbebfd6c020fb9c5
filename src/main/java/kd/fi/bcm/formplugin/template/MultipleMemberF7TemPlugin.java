/*
 * Drives a multi-member picker dialog that keeps the chosen dimension members in an entry grid,
 * with one scope per row, and switches between a member tree and an intercompany member list. On
 * creation, afterCreateNewData fills the grid from a JSON member list, or from a parent-selected
 * parameter string. That JSON list comes from the caller's parameters or from the parent view's
 * page cache. It also sets the scope choices and which panels are visible. For intercompany signs,
 * a bill-list filter listener and billListFilter narrow the list by model, read/write permission,
 * and either the chosen IC type or the clicked left-tree node. Clicks add members from that list
 * or reorder grid rows. The modelId field is filled by initModelId before the list filters are
 * built.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.Close;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Description 成员多选框插件
 *
 */
public class MultipleMemberF7TemPlugin extends MultipleMemberF7BasePlugin {

    private static final String TREELEFT = "treeleft";

    /**
     * Page-cache key holding a serialized id of the clicked left-tree node, read by the bill-list
     * filter listener to narrow the list to that node's subtree.
     */
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String LONG_NUMBER = "longnumber";
    private static final String CSLSCHEME = "cslscheme";
    private static final String SCOPE = "scope";
    private static final String RADIO = "radio";
    private static final String MEMBER_TREE_AP = "membertreeap";
    private static final String ENTRY_ENTITY1 = "entryentity1";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IS_FIRST = "isFirst";
    /**
     * Model id used by the intercompany list filters; it stays 0 until initModelId finds a value,
     * and keeps its last value if a later call finds none.
     */
    private long modelId = 0L;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // Intercompany signs get a filter listener that rebuilds the query on each list load. Any
        // other sign, where the list control exists, pins the list to the model plus id = 0.
        if (isICBoolean(sign)) {
            billList.addSetFilterListener(event -> {
                String serial = this.getPageCache().get(TREELEFTNODECLICK);
                initModelId();
                // Id of the intercompany dimension in this model, needed for the read/write
                // permission filter added below.
                long dimId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.INTERCOMPANY.getNumber());
                QFilter qFilter = new QFilter(MODEL, "=", modelId);
                if (StringUtils.isNotEmpty(serial)) {
                    // The cached value is the serialized long id of a tree node; loading its
                    // number lets the filter match by member number instead of by id.
                    long id = (long) ObjectSerialUtil.deSerializedBytes(serial);
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bcm_icmembertree", NUMBER);
                    String number = dy == null ? "" : dy.getString(NUMBER);
                    // Matches members whose long number contains the clicked number followed by
                    // '!'; e.g. clicked number G1 matches long number R!G1!C1.
                    qFilter.and(new QFilter(LONG_NUMBER, "like", "%" + number + '!' + "%"));
                    // Also admits the clicked member itself, matched by exact number within the
                    // same model.
                    qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", modelId)));
                } else {
                    // With no tree node clicked, the list falls back to the IC type chosen in the
                    // combo, defaulting to InternalCompany when none is chosen.
                    String icType = (String) getModel().getValue("ictype");
                    if (StringUtils.isEmpty(icType)) {

                        icType = "InternalCompany";
                    }
                    // Looks up the IC type member in the model's intercompany dimension; only its
                    // direct children and the type member itself pass the filter.
                    long id = MemberReader
                            .findMemberByNumber(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.INTERCOMPANY.getNumber(), icType).getId();
                    qFilter.and(new QFilter("parent", "=", id).or(new QFilter(NUMBER, "=", icType)));
                }
                qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, "bcm_icmembertree", "id"));
                event.getQFilters().add(qFilter);
                // Ordering by long number keeps each parent listed ahead of its descendants.
                event.setOrderBy(LONG_NUMBER);
                return;
            });
        } else if (billList != null) {
            billList.addSetFilterListener(event -> {
                initModelId();
                QFilter qFilter = new QFilter(MODEL, "=", modelId);
                event.getQFilters().add(qFilter);
                // For non-intercompany signs the list gets a filter requiring id = 0 on top of the
                // model filter.
                event.getQFilters().add(new QFilter(ID, "=", Long.valueOf(0L)));
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four move buttons are handled in click, which reorders rows of the selected-member
        // grid.
        this.addClickListeners("btntop", "btnup", "btndown", "btnbottom");
        BasedataEdit basedataEdit = (BasedataEdit) getControl(CSLSCHEME);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(evt -> {
                // When the caller passes disableRateCls as true, the consolidation-scheme F7 hides
                // the scheme numbered DefaultRateScheme; a missing parameter counts as false.
                Object disObj = this.getFormCustomParam("disableRateCls");
                boolean disableRateCls = disObj == null ? false : Boolean.parseBoolean(disObj.toString());
                if (disableRateCls) {
                    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qf = new QFilter(NUMBER, "!=", "DefaultRateScheme");
                    lsp.getListFilterParameter().setFilter(qf);
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // A consolidation scheme passed by the caller is preset. When the parent is one of the two
        // multi-export forms, the field is also locked so the user cannot change it.
        if (this.getView().getFormShowParameter().getCustomParam(CSLSCHEME) != null) {
            this.getModel().setValue(CSLSCHEME, this.getView().getFormShowParameter().getCustomParam(CSLSCHEME));
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            if ("bcm_reportlistmultiexport".equals(parentFormId) || "bcm_intrmutilexport".equals(parentFormId)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {CSLSCHEME});
            }
        }
        // Order matters here: scope choices and modelId are settled before the grid is filled and
        // before the radio handlers run below.
        setScope();
        initModelId();
        setICEntityVisual(sign);
        // The caller passes the previously chosen members as a JSON list under a custom parameter
        // whose key is the sign itself.
        String filtervalue = (String) getFormCustomParam(sign);
        if (isBcm()) {
            // In the bcm app the parent view's page cache serves as a per-sign memory: an empty
            // parameter is restored from it, and a non-empty one is stored for the next opening.
            IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
            if (StringUtils.isEmpty(filtervalue)) {
                filtervalue = pageCache.get(sign);
            } else {
                pageCache.put(sign, filtervalue);
            }
        }

        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        // The page cache must already hold a numeric "dimension" entry, otherwise parseLong fails;
        // it resolves the member entity used for name lookups below.
        String dimNum = MemberReader.getDimensionNumById(Long.parseLong(this.getPageCache().get("dimension")));
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, dimNum);
        if (StringUtils.isNotEmpty(filtervalue)) {
            List<Map<String, String>> membColl = SerializationUtils.fromJsonString(filtervalue, List.class);

            // When opened from the check main page, the customData parameter must be present. If
            // period, scene and year ids are all set, names of members that are not consolidated
            // are replaced by the display names OrgServiceHelper returns, matched by string id.
            if ("bcm_checkmainpage".equals(this.getView().getFormShowParameter().getParentFormId())) {
                List<Long> idList = new ArrayList<>(membColl.size());
                for (Map<String, String> map : membColl) {
                    idList.add(Long.parseLong(map.get("id")));
                }
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter(ID, "in", idList));
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,name,number,copyfrom,longnumber", qfBuilder.toArray());
                // 不合并的组织成员使用处理后的显示名称
                Map<String, Object> customData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
                Long periodId = (Long) customData.get("periodId");
                Long sceneId = (Long) customData.get("sceneId");
                Long yearId = (Long) customData.get("yearId");
                if (periodId != null && sceneId != null && yearId != null) {
                    DynamicObjectCollection noMerge = OrgServiceHelper
                            .dealNoMergeOrgList(doc, getModelId(), sceneId, yearId, periodId);
                    if (noMerge != null && !noMerge.isEmpty()) {
                        for (DynamicObject dy : noMerge) {
                            for (Map<String, String> map : membColl) {
                                if (dy.getString("id").equals(map.get("id"))) {
                                    map.put("name", dy.getString("name"));
                                }
                            }
                        }
                    }
                }
            }
            IDataModel model = this.getModel();
            int index = 0;
            for (Map<String, String> map : membColl) {
                Object tempScope = map.get("scope");
                // Scopes below 10000 are single-member rows; e.g. scope 50 adds a grid row. A
                // scope of 10000 or more instead selects that value in the range combo, shows the
                // member panel, resets the entry and stops the loop, so later entries are ignored.
                if (Integer.parseInt(tempScope.toString()) < 10000) {
                    index = model.createNewEntryRow(entryentity);
                    model.setValue(mid, map.get("id"), index);
                    model.setValue(mnum, map.get("number"), index);
                    // Prefers the name from the member cache, so a renamed member shows its
                    // current name; the name passed in is used only when the id is not found.
                    IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entityName, LongUtil.toLong(map.get("id")));
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                        model.setValue(mname, node.getName(), index);
                    } else {
                        model.setValue(mname, map.get("name"), index);
                    }
                    model.setValue(filltypevalue, tempScope, index);
                    model.setValue(pid, map.get("pid"), index);
                    // Rows carrying a pid that exists in bcm_definedproperty get their scope cell
                    // locked, unless showRange allows range editing.
                    if (StringUtils.isNotEmpty(map.get("pid"))
                            && !showRange()
                            && QueryServiceHelper.exists("bcm_definedproperty", map.get("pid"))) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[] {filltypevalue});
                    }
                } else {
                    this.setValue("memrangdecombo", tempScope);
                    this.getView().setVisible(true, new String[] {"memberpanel"});
                    this.getView().setVisible(false, new String[] {"flexpanelap2"});
                    this.initEntryEntity();
                    break;
                }
            }

            // Only the first entry decides the radio. A dimension system variable id selects radio
            // 40, while a non-blank pid selects radio 20. Both cases refresh the member tree,
            // restore the normal layout and reset the range combo to "10".
            if (!membColl.isEmpty() && SystemVarsEnum.isDimVars(membColl.get(0).get("id"))) {
                this.getModel().setValue(RADIO, 40);
                refrushMember();
                this.getPageCache().remove("membername");
                setICEntityVisual("");
                this.getModel().setValue("memrangdecombo", "10");
            } else {
                if (!membColl.isEmpty() && membColl.get(0).get("pid") != null
                        && StringUtils.isNotEmpty(membColl.get(0).get("pid").trim())) {
                    this.getModel().setValue(RADIO, 20);
                    this.refrushMember();
                    this.getPageCache().remove("membername");
                    setICEntityVisual("");
                    this.getModel().setValue("memrangdecombo", "10");
                }
            }
        }

        // Working-paper and RPA-scheme callers hide the local radio; bcm extend/column-sum formula
        // parents hide both local radios.
        if (isWorkPaper() || isRpaScheme()) {
            this.getView().setVisible(false, new String[] {"localradio"});
        }
        if (isBcm() && isExtForm()) {
            this.getView().setVisible(false, new String[] {"localradio"});
            this.getView().setVisible(false, new String[] {"localradio1"});
        }

        if (isBcm()) {
            IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
            // Row signs with nothing cached for that sign are filled from the parent's
            // "parentSelectedParam" string instead. Each row's scope comes from that string, keyed
            // by member id, and pid is set to 1.
            if (sign != null && pageCache.get(sign) == null && sign.startsWith("row")
                    && !StringUtil.isEmptyString(pageCache.get("parentSelectedParam"))) {
                String entity = fromFieldKeyToFormIdentity(sign);
                String parentSelectedParam = pageCache.get("parentSelectedParam");
                if (!StringUtil.isEmptyString(parentSelectedParam)) {
                    Map<String, Object> temp = getSelected(parentSelectedParam, entity);
                    DynamicObjectCollection membColl = (DynamicObjectCollection) temp.get("dimensions");
                    Map<String, String> scope = (Map<String, String>) temp.get("scope");
                    IDataModel model = this.getModel();
                    int index = 0;
                    for (DynamicObject map : membColl) {
                        index = model.createNewEntryRow(entryentity);
                        model.setValue(mid, map.get("id"), index);
                        model.setValue(mnum, map.get("number"), index);
                        IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entityName, LongUtil.toLong(map.get("id")));
                        if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                            model.setValue(mname, node.getName(), index);
                        } else {
                            model.setValue(mname, map.get("name"), index);
                        }
                        model.setValue(filltypevalue, scope.get(map.get("id") + ""), index);
                        model.setValue(pid, 1, index);
                    }
                }
            }
        }
        // Marks in the page cache that the initial load has finished.
        this.getView().getPageCache().put(IS_FIRST, "no");
    }

    private boolean isExtForm() {
        // True only when a parent view exists and its form is the extend-formula or
        // column-sum-formula form.
        return getView().getParentView() == null ? false :
                getView().getParentView().getFormShowParameter().getFormId().equals("bcm_extendsformula")
                        ||
                        getView().getParentView().getFormShowParameter().getFormId().equals("bcm_getcolsumformula");
    }

    @Override
    protected void setCslscheme(DynamicObject dim) {
        // Only the entity dimension gets a default scheme. It is the enabled scheme of node type 1
        // numbered DefaultScheme in this model, left unset when none exists.
        String dimensionNumber = getView().getFormShowParameter().getCustomParam("sign").toString();
        if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
            QFilter qFilter = new QFilter(MODEL, "=", getModelId());
            qFilter.and(NUMBER,"=", "DefaultScheme");
            qFilter.and("nodetype","=","1");
            qFilter.and("isenable","=","1");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
            if (dynamicObject != null) {
                getModel().setValue(CSLSCHEME, dynamicObject.getLong("id"));
            }
        }
    }

    private void setScope() {
        // 范围
        String showScope = (String) this.getView().getFormShowParameter().getCustomParam("showScope");
        // With showScope "1" both range combos offer just two choices: "10" (self only) and "50"
        // (all descendants including self).
        if (showScope != null && "1".equals(showScope)) {
            ComboEdit comboEdit = (ComboEdit) getControl("memrangdecombo");
            List<ComboItem> data = new ArrayList<>(4);
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7TemPlugin_0", "fi-bcm-formplugin", new Object[0])), "10"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7TemPlugin_1", "fi-bcm-formplugin", new Object[0])), "50"));
            comboEdit.setComboItems(data);
            ComboEdit comboEdit2 = (ComboEdit) getControl("filltypevalue1");
            comboEdit2.setComboItems(data);
        }
        // 范围
        String showScopesStr = (String) this.getView().getFormShowParameter().getCustomParam("showScopes");
        // showScopes is a serialized int array of range values, each mapped to its RangeEnum
        // label. This block runs after the one above, so its items replace the two-item list when
        // both parameters are given, and the first item becomes the default range.
        if (showScopesStr != null) {
            int[] showScopes = (int[]) ObjectSerialUtil.deSerializedBytes(showScopesStr);
            List<ComboItem> data = new ArrayList<>(showScopes.length);
            for (int scope : showScopes) {
                RangeEnum range = RangeEnum.getRangeByVal(scope);
                data.add(new ComboItem(new LocaleString(range.getName()), range.getValue()+""));
            }
            ComboEdit comboEdit = (ComboEdit) getControl("memrangdecombo");
            comboEdit.setComboItems(data);
            ComboEdit comboEdit2 = (ComboEdit) getControl("filltypevalue1");
            comboEdit2.setComboItems(data);
            if (!data.isEmpty()) {
                this.getModel().setValue("memrangdecombo", data.get(0).getValue());
            }
        }
    }

    /**
     * 加载父节点传过来的已选的数据
     *
     * @param parentSelectedParam 父节点传过来选择了的值
     * @param entity              当前数据表的表单标识
     * @return 返回选择了的类维度
     */
    private Map<String, Object> getSelected(String parentSelectedParam, String entity) {
        // The string is split on the full-width comma, and each part must hold an id and a scope
        // joined by "_". For example, "101_10，102_50" gives scope {101=10, 102=50} and ids [101,
        // 102]. A part without "_" throws an index error.
        String[] cacheParam = parentSelectedParam.split("，");
        List<String> ids = new ArrayList<>(cacheParam.length);
        // id，scope
        Map<String, String> scope = new HashMap<>(cacheParam.length);
        for (String id : cacheParam) {
            String[] params = id.split("_");
            scope.put(params[0], params[1]);
            ids.add(params[0]);
        }
        DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name",
                new QFilter[] {new QFilter(ID, "in", ids)});
        Map<String, Object> result = new HashMap<>(16);
        result.put("scope", scope);
        result.put("dimensions", dimensions);
        return result;
    }

    /**
     * The first matching substring wins, so a key containing both "accountbefore" and "dim" maps
     * to the account tree. Keys matching none return null.
     */
    private String fromFieldKeyToFormIdentity(String fieldKey) {
        if (fieldKey.contains("accountbefore")) {
            return "bcm_accountmembertree";
        } else if (fieldKey.contains("changetypebefore")) {
            return "bcm_changetypemembertree";
        } else if (fieldKey.contains("multigaap")) {
            return "bcm_rulemembertree";
        } else if (fieldKey.contains("dim")){
            return "bcm_userdefinedmembertree";
        }
        return null;
    }

    private void setICEntityVisual(String sign) {
        // The intercompany layout shows the split container with the list and the IC type combo
        // and hides the member tree. Every other sign, including the empty string, gets the
        // reverse.
        if (isICBoolean(sign)) {
            this.getView().setVisible(false, new String[] {MEMBER_TREE_AP});
            this.getView().setVisible(true, new String[] {"splitcontainerap1"});
            this.getView().setVisible(false, new String[] {"flexpanelap31"});
            this.getView().setVisible(true, new String[] {"ictype"});
        } else {
            this.getView().setVisible(true, new String[] {MEMBER_TREE_AP});
            this.getView().setVisible(false, new String[] {"splitcontainerap1"});
            this.getView().setVisible(true, new String[] {"flexpanelap31"});
            this.getView().setVisible(false, new String[] {"ictype"});
        }
    }

    private boolean isICBoolean(String sign) {
        // A sign counts as intercompany if it starts with bcm_icmembertree or contains the
        // intercompany dimension number, "mapdiminternalcompany" or "company". Any sign containing
        // "mycompany" is excluded, so "mycompany" itself is false.
        return (sign != null
                && (sign.startsWith("bcm_icmembertree") || sign.contains(DimTypesEnum.INTERCOMPANY.getNumber()) || sign.contains("mapdiminternalcompany") || sign.contains("company"))
                && !sign.contains("mycompany"));
    }

    private void initModelId() {
        // Outside the bcm app nothing is read. Inside it, the parent page cache takes precedence
        // over the KEY_MODEL_ID form parameter.
        if (isBcm()) {
            IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
            String str = pageCache.get("KEY_MODEL_ID");
            if (kd.bos.util.StringUtils.isEmpty(str)) {
                str = (String) getFormCustomParam("KEY_MODEL_ID");
            }
            if (kd.bos.util.StringUtils.isNotEmpty(str)) {
                modelId = Long.parseLong(str);
            }
        }
    }

    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(MODEL, "=", getModelId()));
        // Loads the non-leaf members plus the ICOEntity and ICNone members, ordered by level then
        // dseq, so parents come before children when ICEntityTreeBuilder builds the tree.
        qfBuilder.add(new QFilter("isleaf", "=", "0")).or(new QFilter(NUMBER, "in", new String[] {"ICOEntity", "ICNone"}));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree",
                "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");

        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = (TreeView) this.getControl(TREELEFT);
            // Existing nodes are removed first, so repeated calls do not stack duplicate trees.
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    protected void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView) this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Every node is first marked closed, then the depth-0 pass reopens the top, so the
            // tree starts collapsed below the root.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            if (root.getChildren() == null) {
                return;
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        switch (key) {
            case RADIO:
                // Radio "10" restores the layout chosen by the sign. Any other value forces the
                // member-tree layout and drops the "rootid" parameter, so the tree is not limited
                // to an earlier root.
                String val = (String) this.getModel().getValue(RADIO);
                if (val.equals("10")) {
                    setICEntityVisual(sign);
                } else {
                    this.getView().getFormShowParameter().getCustomParams().remove("rootid");
                    this.getView().setVisible(true, new String[] {MEMBER_TREE_AP});
                    this.getView().setVisible(false, new String[] {"splitcontainerap1"});
                    this.getView().setVisible(true, new String[] {"flexpanelap31"});
                    this.getView().setVisible(false, new String[] {"ictype"});
                }
                break;
            case "ictype":
                // Changing the IC type rebuilds the list filter immediately; the superclass
                // handler still runs after the switch.
                String icType = (String) this.getModel().getValue("ictype");
                billListFilter(icType);
            default:
                break;
        }
        super.propertyChanged(e);
    }

    private void billListFilter(String icType) {
        initModelId();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.INTERCOMPANY.getNumber());
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Filters are cleared before rebuilding. With an IC type, the list shows children of that
        // type member and the member itself, within model, permission and any custom filter. With
        // an empty type, only the model and permission filters apply.
        billList.getFilterParameter().getQFilters().clear();
        if (StringUtils.isNotEmpty(icType)) {
            QFilter modelQf = new QFilter(MODEL, "=", modelId);
            QFilter qFilter = modelQf.copy();
            qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, "bcm_icmembertree", "id"));
            long id = MemberReader
                    .findMemberByNumber(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), icType).getId();
            QFilter parentFilter = new QFilter("parent", "=", id);
            parentFilter.or(new QFilter(NUMBER, "=", icType));
            qFilter.and(parentFilter);
            QFilter customFilter = getCustomFilter();
            if (customFilter != null) {
                qFilter.and(customFilter);
            }
            // The filter replaces the list's earlier filters.
            billList.getFilterParameter().getQFilters().add(qFilter);
        } else {
            QFilter qFilter = new QFilter(MODEL, "=", modelId);
            qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, "bcm_icmembertree", "id"));
            billList.getFilterParameter().getQFilters().add(qFilter);
        }
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        // 设置切换后tab的当前页
        setCurrentTabPage();
        String key = ((Control) evt.getSource()).getKey();
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        String val = (String) this.getModel().getValue(RADIO);
        if (key.equals("addoneb") || key.equals("addallb")) {
            String showScope = (String) this.getView().getFormShowParameter().getCustomParam("showScope");
            // For entity or opposite-unit signs with showScope "1", adding is refused while a
            // selected tree node's text, taken before the first blank line, equals "entity" in any
            // case.
            if (showScope != null && "1".equals(showScope) && ("entity".equals(sign) || "oppunit".equals(sign))) {
                TreeView tree = (TreeView) this.getControl(MEMBER_TREE_AP);
                List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
                for (Map<String, Object> node : selectedNodes) {
                    String[] text = node.get("text").toString().split("\n\n");
                    if ("entity".equalsIgnoreCase(text[0])) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织，不要选择根组织", "MultipleMemberF7TemPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            this.getPageCache().put("key", key);

            // With an intercompany sign and radio "10", members come from the bill list rather
            // than the tree. The add is checked against the first existing grid row, then moved in
            // by MoveMember, and the superclass click is skipped.
            if (isICBoolean(sign) && val.equals("10")) {
                IDataModel model = this.getModel();
                DynamicObjectCollection doc = model.getEntryEntity(entryentity);
                String mlist = this.getPageCache().get("memberlist");
                getSelectMembers(mlist, key);
                if (!doc.isEmpty() && !isAllowMove(doc.get(0), val)) {
                    return;
                }
                MoveMember(mlist, key, model, doc, val);
                return;
            }
        } else if (key.equals("btntop")) {
            moveTop();
        } else if (key.equals("btnup")) {
            moveUp();
        } else if (key.equals("btndown")) {
            moveDown();
        } else if (key.equals("btnbottom")) {
            moveBottom();
        } else if(key.equals("btnok")){
            String resourceKey = (String) this.getView().getFormShowParameter().getCustomParam("resourceKey");
                DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                // Audit-trail resources accept only one member: OK with more than one grid row
                // throws a business exception and the dialog stays open.
                if(("audittrail".equals(resourceKey) || "elimaudittrail".equals(resourceKey))  && entry.size() > 1){
                    throw new KDBizException(ResManager.loadKDString("只能选择一条数据。",
                            "MultipleMemberF7TemPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
        }
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Close) {
            // Flags closing in the thread cache so code running later in the same thread can tell
            // that the dialog is being closed.
            ThreadCache.put("close", true);
        }
    }

    @Override
    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        String val = (String) this.getModel().getValue(RADIO);
        // The "membermodel" page-cache entry must be present, since startsWith is called on it. In
        // intercompany list mode an empty selection throws instead of falling back to the
        // superclass.
        if (this.getPageCache().get("membermodel").startsWith("bcm_icmembertree") && val.equals("10")) {
            List<Map<String, String>> selectMemList = getMemberList(key);
            if (selectMemList != null && !selectMemList.isEmpty()) {
                return selectMemList;
            } else {
                throw new KDBizException(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7TemPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return super.getSelectMembers(mlist, key);
    }

    protected List<Map<String, String>> getMemberList(String key) {
        String val = (String) this.getModel().getValue(RADIO);
        if (this.getPageCache().get("membermodel").startsWith("bcm_icmembertree") && val.equals("10")) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            // Every row currently in the list is queried, so that "addallb" can return them all;
            // "addoneb" then queries again using only the selected rows.
            ListSelectedRowCollection lc = billList.getCurrentListAllRowCollection();
            Set<Long> ids = new HashSet<>();
            for (ListSelectedRow selectedRow : lc) {
                ids.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter(ID, "in", ids));
            String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq";
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_icmembertree", selectFields,
                    qfBuilder.toArray());
            List<Map<String, String>> billMemList = getMemberList(dcs, "id", "number", "name", "parent", "storagetype",
                    null);
            List<Map<String, String>> selectmemberlist = new ArrayList<>();
            if ("addoneb".equals(key)) {
                ListSelectedRowCollection lc2 = billList.getSelectedRows();
                Set<Long> selectIds = new HashSet<>();
                for (ListSelectedRow selectedRow : lc2) {
                    selectIds.add((Long) selectedRow.getPrimaryKeyValue());
                }
                qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter(ID, "in", selectIds));
                dcs = QueryServiceHelper.query("bcm_icmembertree", selectFields, qfBuilder.toArray());
                selectmemberlist = getMemberList(dcs, "id", "number", "name", "parent", "storagetype", null);
            } else {
                selectmemberlist = billMemList;
            }
            return selectmemberlist;
        }
        // Returns null when not in intercompany list mode, which getSelectMembers treats like an
        // empty selection.
        return null;
    }

    protected void moveTop() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY1);
        if (entry != null) {
            // A focus row of 0 (already at the top) or -1 (no focus) does nothing. For example,
            // focus row 3 is detached, deleted and reinserted at index 0, and the focus follows
            // it.
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex > 0) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null) {
                    DynamicObject obj = objs.remove(rowIndex);
                    if (obj != null) {
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1, 0, obj);
                        entry.selectRows(0);
                    }
                }
            }
        }
    }

    protected void moveUp() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY1);
        if (entry != null) {
            // Moves the focused row one step up; e.g. row 2 is reinserted at index 1 and selected
            // there. The top row and no focus are ignored.
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex > 0) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null) {
                    DynamicObject obj = objs.remove(rowIndex);
                    if (obj != null) {
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1, rowIndex - 1, obj);
                        entry.selectRows(rowIndex - 1);
                    }
                }
            }
        }
    }

    protected void moveDown() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY1);
        if (entry != null) {
            int rowIndex = entry.getEntryState().getFocusRow();
            // The last row cannot move down. With four rows, focus row 1 is reinserted at index 2
            // and selected there.
            if (rowIndex >= 0) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null && rowIndex < objs.size() - 1) {
                    DynamicObject obj = objs.remove(rowIndex);
                    if (obj != null) {
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1, rowIndex + 1, obj);
                        entry.selectRows(rowIndex + 1);
                    }
                }
            }
        }
    }

    protected void moveBottom() {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY1);
        if (entry != null) {
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null && rowIndex < objs.size() - 1) {
                    // The row entity is read before deletion, then appended at the end. With four
                    // rows, focus row 1 ends at index 3, the index selected from the collection
                    // size.
                    DynamicObject obj = this.getModel().getEntryRowEntity(ENTRY_ENTITY1, rowIndex);
                    if (obj != null) {
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1, rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1, obj);
                        entry.selectRows(objs.size() - 1);
                    }
                }
            }
        }
    }
}
