/*
 * Shows a tree of one model's report templates and returns the IDs the user selects to the calling
 * form. On opening, the tree's branches are the template catalogs the user may see. The templates
 * in it are those that are enabled, have usage 1 and are not of the excluded types. They must also
 * be distributed to a selected org, not be denied by permission class, be mapped to the version
 * valid for the given year and period, and lie in the scenario's range. Confirm returns the
 * selected node IDs as Longs and close only closes. The inputs modelid, yearId, periodId,
 * scenarioId and selectorg are read from the form's custom params.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.ArrayListMultimap;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * @Description Integration的模板选择界面
 */
public class ISSchemeTemplateSelectPlugin extends AbstractFormPlugin implements BCMBaseFunction {
    private static final String treeview = "treeview";
    private static final String btn_confirm = "btn_confirm";
    private static final String btn_close = "btn_close";
    private static final String SELECT_ORG = "selectorg";


    @Override
    public AbstractFormPlugin getPlugin() {
        return null;
    }

    @Override
    public long getModelId() {
        // The modelid param must be present, since the cast result is unboxed to long.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_confirm,btn_close);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.buildLeftTree();
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (btn_confirm.equals(key)) {
            this.actionConfirm();
        } else if (btn_close.equals(key)){
            this.getView().close();
        }
    }

    private void buildLeftTree() {
        AbstractTreeNode<Object> root = this.buildTreeCache();
        // buildTreeCache returns null when there are no catalogs; by then it has already cleared
        // the tree, so nothing is left to build.
        if (root != null) {
            this.initTree(root);
        }

    }

    private AbstractTreeNode<Object> buildTreeCache() {
        long modelId = this.getModelId();
        DynamicObjectCollection rootNodecollection = this.getTreeListORM(Long.valueOf(modelId));
        // With no visible catalogs the tree is emptied and null is returned.
        if (rootNodecollection != null && rootNodecollection.size() != 0) {
            String showType = "2";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", getModelId());
            qfBuilder.add("usage", "=", "1");
            // Message, other-workpaper and dynamic report types are excluded by their numeric type
            // codes, compared as strings.
            qfBuilder.add("templatetype", "not in", new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()), Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
            qfBuilder.add("status", "=", "1");
            DynamicObjectCollection templateColls = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
            //有权限的模板
            Set<Long> havePermIds = new HashSet(16);
            this.dealHavePermTemplates(templateColls, getModelId(), havePermIds);

            // With no permitted templates, the versioning and scenario steps are skipped, and the
            // tree filter below matches no template IDs.
            if (havePermIds.size() > 0) {
                // Each permitted source template is replaced by its versioned counterpart, the
                // map's values; a missing or "0" year or period is passed as 0.
                Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), this.getCommonParam("yearId"), this.getCommonParam("periodId"), havePermIds);
                havePermIds.clear();
                havePermIds.addAll(source2Right.values());

                // 过滤不在当前场景范围内的报表
                Long scenarioId = this.getCommonParam("scenarioId");
                List<TemplateModel> templateModels = TemplateRangeService.getTemplateModels(havePermIds, modelId, false, true);
                for (TemplateModel t : templateModels) {
                    // Templates outside the scenario's member range are removed from the set after
                    // the version mapping.
                    if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
                        havePermIds.remove(t.getId());
                    }
                }
            }

            TemplateTreeNode root = new TemplateTreeNode("0", ResManager.loadKDString("全部", "RptAdjustOffsetTemplatePlugin_16", "fi-bcm-formplugin", new Object[0]));
            // The filter is supplied lazily and reads havePermIds at call time, so it sees the set
            // after all removals above.
            root = TreeBuilder.getTemplateTreeNew(rootNodecollection, root, () -> {
                return new QFilter[]{new QFilter("id", "in", havePermIds)};
            }, showType, null);
            root.SetIsOpened(true);
            // The root always has ID "0", which is also what a selected root returns in
            // actionConfirm.
            root.setId("0");
            return (AbstractTreeNode) root;
        } else {
            TreeView tree = (TreeView) this.getControl("treeview");
            tree.deleteAllNodes();
            return null;
        }
    }

    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView)this.getControl("treeview");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            treemodel.buildEntryTree(tree);
        }

    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        QFilter filterModel = new QFilter("model", "=", modelid);
        QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
        // Users without root permission on the model get a fresh permission-class cache, and
        // catalogs marked with no permission are excluded.
        if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelid))) {
            this.getPageCache().remove("permClass");
            PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(modelid));
            List<Long> noPerms = PermClassCache.getPermissionMap(this.getPageCache(), DataTypeEnum.NO.getIndex());
            filterType.and("id", "not in", noPerms);
        }
        return ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel, filterType}, "sequence");
    }


    /**
     * A template is added when at least one selected org is among the orgs it is distributed to,
     * unless its ID is in the "1" entry of the permission map; templates with no distribution
     * entry are never added.
     */
    private void dealHavePermTemplates(DynamicObjectCollection allTemplates, Long modelId, Set<Long> havePermIds) {
        Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        Set<Long> selectOrgs = getSelectOrgs();
        for (DynamicObject template : allTemplates) {
            Set<Long> entityIdSet = distributeMap.get(template.getLong("id"));
            if (entityIdSet != null) {
                selectOrgs.forEach((e) -> {
                    if (entityIdSet.contains(e)) {
                        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(template.getLong("id"))) {
                            // This return only skips the current org in the forEach, and the same
                            // template is skipped again for every other matching org.
                            return;
                        }
                        havePermIds.add(template.getLong("id"));
                    }

                });
            }
        }
    }
    private void actionConfirm() {
        TreeView treeView = (TreeView) this.getControl(treeview);
        // Each selected node ID is trimmed and parsed as a long, e.g. " 1024" becomes 1024L; an ID
        // that is not a number throws NumberFormatException.
        List<String> selectId = treeView.getTreeState().getSelectedNodeId();
        List<Long> ids = selectId.stream().map(s -> {
            return Long.parseLong(s.trim());
        }).collect(Collectors.toList());
        this.getView().returnDataToParent(ids);
        this.getView().close();
    }

    private Long getCommonParam(String param) {
        // Returns 0 when the param is absent or equal to "0", and otherwise parses its string form
        // as a long.
        return this.getView().getFormShowParameter().getCustomParam(param) != null && !"0".equals(this.getView().getFormShowParameter().getCustomParam(param).toString()) ? Long.parseLong(this.getView().getFormShowParameter().getCustomParam(param).toString()) : 0L;
    }

    private Set<Long> getSelectOrgs() {
        // The selectorg param is a serialized string that is parsed into the set of org IDs that
        // dealHavePermTemplates matches against.
        return (Set<Long>) ObjectSerialUtil.parseObject((String) this.getView().getFormShowParameter().getCustomParam(SELECT_ORG), Set.class);
    }
}
