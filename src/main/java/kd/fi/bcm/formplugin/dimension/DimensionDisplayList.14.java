package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;

/**
 * Form plugin for the dimension member page. It fills the tree entry grid or the bill list for the
 * selected dimension and for the org scheme tree.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    /**
     * Page cache key that holds the member entity form of the current dimension.
     */
    protected static String memberformCacheKey = "memberformCache";



    //组织架构视图
    private void cslTreeNodeClick(TreeView cslTree) {
        // Search results cached for the previous scheme are cleared before the grid is rebuilt, so
        // they do not apply to the new member set.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();
        //清除缓存中的搜索
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
        // The grid is emptied before anything else. With no focused scheme node it is refreshed
        // empty.
        getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();
        if (state.getFocusNode() == null) {
            this.getView().updateView("treeentryentity");
            return;
        }
        TreeView dimTree = getView().getControl("treeviewap");
        //体系选中ID
        String dimensionID = getSelectDimensionId(dimTree);
        String menberentity = "bcm_entitymembertree";
        //模型ID
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        memberFilters.add(qcd);
        memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        List<Long> cslschemeIds = null;
        // A focus node whose parentid is empty or "0" is the root. It loads levels 1 and 2 across
        // every enabled scheme the user is permitted to see, plus scheme 0. Any other node loads
        // levels 2 and 3 of that one scheme only.
        if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString()) || "0".equals(state.getFocusNode().get("parentid").toString())) {
            memberFilters.add("level", "in", Arrays.asList(1, 2));
            QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            qFilter.and("isenable", "=", "1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
            CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Scheme 0 is always appended, so this list has at least two ids in the root branch.
            // That makes cslId below empty there.
            cslschemeIds.add(0L);
            memberFilters.add("cslscheme", "in", cslschemeIds);

        } else {
            memberFilters.add("level", "in", Arrays.asList(2, 3));
            memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            cslschemeIds = Collections.singletonList(ConvertUtil.convertStrToLong(state.getFocusNodeId()));
        }
        // cslId is set only when a single scheme is focused. For example, with model 12, dimension
        // 34 and scheme 56, the cache key ends in "_12_34_56". At the root it ends in "_12_34_".
        String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(this.getView()
                .getFormShowParameter().getFormId() + "_" + modelId + "_" + dimensionID + "_" + cslId);
        getPageCache().put("csltreenodeclick", state.getFocusNodeId());

        // The add-sub, add-level and add-share buttons are enabled only when the focused scheme is
        // a legal org view.
        if (StringUtils.isNotEmpty(cslId)){
            QFilter qf = new QFilter("id", "=",Long.parseLong(cslId));
            DynamicObject cslScheme =QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
            this.getView().setEnable(cslScheme.getBoolean("islegalorgview"),new String[]{"baritemaddsub","baritemaddlevel","baritemaddshare"});
        }
        String selectMemberFields = getSelectMemberFields(menberentity);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentity, selectMemberFields, memberFilters.toArray(), "dseq");
        // The rate entity is moved to the end before the empty check and before the tree entries
        // are built. This keeps it as the last row.
        setRateEntityLast(members);
        // With no members, the edit, cut, paste and move buttons are disabled. They are re-enabled
        // as soon as a scheme with members is shown.
        if (members.size() == 0) {
            this.getView().setEnable(false,new String[]{"baritemdel", "baritemcut", "baritempaste","baritemup", "baritemdowm"});
            return;
        } else {
            this.getView().setEnable(true,new String[]{"baritemdel", "baritemcut", "baritempaste","baritemup", "baritemdowm"});
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentity, appId);
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        String keepTree = (String) getPageCache().get("keepTree");
        Long parentId = 0L;
        String id = state.getFocusNode().get("parentid").toString();
        if (StringUtils.isEmpty(id) || "0".equals(id)) {
        } else {
            // The parent is taken from the first level-2 member. A result of 0 means the scheme
            // has no root node. The grid was already cleared above, so it stays empty after the
            // tip.
            Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
            parentId = first.orElse(0L);
            if (0L == parentId) {
                log.error(members.toString());
                this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties);

        //只展开第一层
        treeEntry.setCollapse(true);
        // Only the first level is expanded, matching the level 1–3 limits in the queries above.
        treeEntry.expandOne(0);
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        // All property columns are hidden first and then this member form's columns are shown.
        // Reversing the order would hide the columns just shown.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());
        // Remembered expanded ids are dropped unless the tree is being kept, so a new load does
        // not reopen old nodes.
        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        this.getClientViewProxy().addAction("setVisible", visableMap);
        // The first row is selected so the toolbar acts on a row right after loading.
        treeEntry.selectRows(0);

        this.getView().updateView("treeentryentity");
    }

    //弹出新增组织视图窗口
    private void addScheme() {
        // An empty or "0" model id means no model is selected. The form is not opened.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        // A missing scheme or a node of type 1 opens the new scheme form with no parent.
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("isScheme", true);
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        this.getView().showForm(parameter);
    }

    private void dimensionAccView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 汇率表始终放在最后一行
     *
     * @param members
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

    private void openShowConfig() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        // List-mode member models cannot be switched, so only a tip is shown.
        if ("bcm_structofextend".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
            return;
        }
        if ("bcm_icmembertree".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
            return;
        }
        if ("bcm_entitymembertree".equals(membermodel) || "bcm_accountmembertree".equals(membermodel)
                || "bcm_userdefinedmembertree".equals(membermodel)) {
            FormShowParameter showParameter = new FormShowParameter();
            // Falls back to tree mode when no display mode has been cached yet.
            String showconfig = this.getPageCache().get("pageItem") != null ? this.getPageCache().get("pageItem") : "show_tree";
            showParameter.setCustomParam("pageItem", showconfig);
            showParameter.setFormId("bcm_dim_showconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        }
    }

    private void buildMembersData(DynamicObject dimension) {
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = this.getPageCache().get("pageItem");
        // In table mode only entity, account and user-defined tree models are rebuilt. Other
        // models are left unchanged.
        if ("show_table".equals(pageItem)) {
            if ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign)) {
                getPageCache().put(memberformCacheKey, dimMemberSign);
                TreeView tree = (TreeView) getView().getControl("treeviewap");
                treeOnClick(tree);
            }
        } else {
            // Entity in a CM app uses the scheme tree layout with its left panel visible. Every
            // other dimension hides that left panel.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                buildCslTree();
                this.getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                this.getView().setVisible(true, "splitcontainerap2", "flexpanelap3");

                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
                this.getView().setEnable(true,new String[]{"baritemaddsub","baritemaddlevel","baritemaddshare","baritemaddscheme","baritemmove","baritemap"});
            } else {
                TreeView tree = (TreeView) getView().getControl("treeviewap");
                treeOnClick(tree);
                this.getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                this.getView().setVisible(false, "splitcontainerap1");
                this.getView().setVisible(false, "splitcontainerap3");
                this.getView().setVisible(false, "flexpanelap7");
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);
        // Extended dimensions only record their member form here. No members are queried.
        if (("true").equals(getPageCache().get("isExtDim"))) {
            this.getPageCache().put(DimensionDisplayList.memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");
        String menberentityid = membEntityId;
        this.getPageCache().put(DimensionDisplayList.memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong((String) getPageCache().get("KEY_MODEL_ID")));
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        // This runs before qcd is added to the builder, so any condition it adds to qcd is part of
        // the query.
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        //层级视图
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        if (isVirtual) {
            memberFilters.add("level", "in", Arrays.asList(1, 2));
        }
        if ("bcm_entitymembertree".equals(menberentityid)) {
            // Entity members whose business change record has an expiry date are left out.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters.toArray(), "dseq");
        if (members.size() == 0) {
            return;
        }
        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach(dynamicObject -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                // Only dates that start with a digit are converted. For example, effdate "3月15日"
                // splits into month "3" and day "15" and is passed to PeriodLangENEnum. Text
                // already converted is left as is.
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf("月"));
                    String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
                    String expmouth = expdate.substring(0, expdate.indexOf("月"));
                    String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));
                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    // A month of 0 on both dates means no effective range, so both fields are
                    // blanked. The index lookup above still runs with the zero values.
                    if ("0".equals(effmouth) && "0".equals(expmouth)) {
                        dynamicObject.set("effdate", "");
                        dynamicObject.set("expdate", "");
                    } else {
                        dynamicObject.set("effdate", neweffdate);
                        dynamicObject.set("expdate", newexpdate);
                    }
                }
            });
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        String keepTree = (String) getPageCache().get("keepTree");
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties);
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            if (!"true".equals(keepTree)) {
                treeEntry.setCollapse(false);
            }
        }
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());
        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }
        // The cycle column is hidden for every dimension except the data type dimension.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            this.getClientViewProxy().addAction("setVisible", visableMap);
        }
        treeEntry.selectRows(0);

    }


    /**
     * @Description 列表视图Billlist, 查询公共数据
     */
    protected void buildMemberList() {
        BillList billlist = this.getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", getModelId());
        // Shared-storage members are excluded. Rows are ordered by level then dseq, and any
        // previous selection and column filter are cleared before the refresh.
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        billlist.setClearSelection(Boolean.TRUE);
        billlist.getEntryState().setColumnQFilter(null);
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }


    /***
     * 更新重定向映射的成员
     * @param docs 原始成员
     */
    private void updateRedirectMember(DynamicObjectCollection docs,String entityNumber) {
        Set<Long> ids = docs.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter qf=new QFilter("assostoremem","in",ids);
        DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id, assostoremem", qf.toArray());
        if (load == null || load.length == 0) return;
        //取消映射关系
        List<DynamicObject> assostoremem = Arrays.stream(load).map(x -> {
            x.set("assostoremem",0L);
            return x;
        }).collect(Collectors.toList());
        SaveServiceHelper.update(assostoremem.toArray(new DynamicObject[0]));

    }


    /**
     * Page cache key that holds the selected dimension id.
     */
    protected static String dimensionCacheKey = "select";
}
