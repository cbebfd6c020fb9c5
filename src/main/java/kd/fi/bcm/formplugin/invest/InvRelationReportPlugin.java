/*
 * Drives a form that shows equity investment reports for a consolidation node chosen in the left
 * org tree: an organization table of holdings, an organization chart, and year, month or
 * all-period share-change tables. Form creation, property changes, tree clicks, toolbar clicks and
 * closed dialogs all end in refreshBillList, which checks the selected node's entity permission
 * and then rebuilds the view matching the "reporttype" value. Query parameters come from a lazily
 * built InvStructureContext held in ctx; itemClick and closedCallBack set it to null so the next
 * getCtx call rereads the form. The page cache carries state between requests: the focused node
 * ("nodeSelected"), the ordered history of clicked nodes ("selectorgs"), the name display type and
 * the chart toggles. Generating a table or chart report opens a recalculation dialog whose
 * callback runs InvStructureTableService, while change-type reports rewrite their records
 * directly.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.InvStructureTableService;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.orgchart.ChartDataConst;
import kd.fi.bcm.business.invest.orgchart.NodeModel;
import kd.fi.bcm.business.invest.orgchart.OrganizationChartData;
import kd.fi.bcm.business.invest.orgchart.OrganizationChartService;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.tree.invest.InvDynRelationRatioTreeBuilder;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.compress.utils.Sets;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class InvRelationReportPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Dimension fields restored from the user's saved selection in afterCreateNewData;
     * propertyChanged saves the user selection only when the changed field is one of these three.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    private static final String MODEL = "model";
    private static final String SCENARIO = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    /**
     * Page-cache key for an org id supplied by a parent page; getParentPageOrg reads it once and
     * removes it, so it decides the focused tree node only on the first tree build after it is
     * set.
     */
    private static final String PARENT_ORG = "parentOrg";
    /**
     * These shared SimpleDateFormat instances are not thread-safe, so every use is synchronized on
     * the instance.
     */
    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat DF_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String SHARE_CASE = "sharecase";
    public static final String TREE_ENTRY_ENTITY = "treeentryentity";

    /**
     * Page-cache key holding the chart's min-shareholding show/hide state as the enum's string
     * form; refreshBillList, reSetGraphData and switchBillStap read it back through
     * getMinShareHoldingByName, and organizationChart writes it.
     */
    private static String MIN_SHARE_HOLDING_STATUS = "minShareHoldingStatus";
    /**
     * Page-cache key for the chart's init type, converted with getInitTypeByName whenever chart
     * data is sent to the custom control.
     */
    private String ORG_CHART_TYPE = "orgChartType";

    /**
     * Built in initialize and used for the share case F7: its filter, its default value, and the
     * current share case id that getCtx, createInvChangeReport and getIsolationQFilter read.
     */
    private InvShareCaseF7Com invShareCaseF7Com;

    /**
     * Cached query context for the current request; null means the next getCtx call rebuilds it
     * from the form.
     */
    private InvStructureContext ctx;
    /**
     * Number of shareholder/indirectscale column pairs currently made visible;
     * setShareholderVisible acts only on pairs numbered above it, e.g. with 2 shown and a request
     * for 4, only pairs 3 and 4 are touched.
     */
    private int currentCol;

    /**
     * Export layout for the change table: each pair holds an entry field key and its header
     * caption, and index i is column i in both the header row and every data row of
     * exportRptReport.
     */
    List<Pair<String, MultiLangEnumBridge>> RPT_COLS = Lists.newArrayList(
            Pair.onePair("investdate", new MultiLangEnumBridge("投资日期分组", "InvRelationReportPlugin_13", "fi-bcm-formplugin")),
            Pair.onePair("investeecompanynumber", new MultiLangEnumBridge("被投资单位编码", "InvRelationReportPlugin_14", "fi-bcm-formplugin")),
            Pair.onePair("investeecompanyname", new MultiLangEnumBridge("被投资单位名称", "InvRelationReportPlugin_15", "fi-bcm-formplugin")),
            Pair.onePair("shareholdernumber", new MultiLangEnumBridge("投资单位编码", "InvRelationReportPlugin_16", "fi-bcm-formplugin")),
            Pair.onePair("shareholdername", new MultiLangEnumBridge("投资单位名称", "InvRelationReportPlugin_17", "fi-bcm-formplugin")),
            Pair.onePair("invchangetypename", new MultiLangEnumBridge("变更类型", "InvRelationReportPlugin_18", "fi-bcm-formplugin")),
            Pair.onePair("openscale", new MultiLangEnumBridge("期初持股比例（%）", "InvRelationReportPlugin_19", "fi-bcm-formplugin")),
            Pair.onePair("changescale", new MultiLangEnumBridge("变动持股比例（%）", "InvRelationReportPlugin_20", "fi-bcm-formplugin")),
            Pair.onePair("sharescale", new MultiLangEnumBridge("期末持股比例（%)", "InvRelationReportPlugin_21", "fi-bcm-formplugin")),
            Pair.onePair("confirmopenscale", new MultiLangEnumBridge("确认期初持股比例（%）", "InvRelationReportPlugin_22", "fi-bcm-formplugin")),
            Pair.onePair("confirmchangescale", new MultiLangEnumBridge("确认变动持股比例（%）", "InvRelationReportPlugin_23", "fi-bcm-formplugin")),
            Pair.onePair("confirmsharescale", new MultiLangEnumBridge("确认期末持股比例（%)", "InvRelationReportPlugin_24", "fi-bcm-formplugin")),
            Pair.onePair("modifytime", new MultiLangEnumBridge("修改时间", "InvRelationReportPlugin_25", "fi-bcm-formplugin")),
            Pair.onePair("modifier", new MultiLangEnumBridge("修改人", "InvRelationReportPlugin_26", "fi-bcm-formplugin")));

    /**
     * Builds the context once from the current form values and keeps it for the request (a toolbar
     * click or a closed page starts a new one, as a new plug-in of each request would): the scenario,
     * year, period, scheme, merge node and share case are read on its first call.
     */
    private InvStructureContext getCtx() {
        if (ctx == null) {
            // Each id is read from the "_id" property of its F7 field, so the context holds plain
            // longs; checkMustInputIsAccess treats a zero in any of them as missing input.
            long cslScheme = LongUtil.toLong(getModel().getValue("cslscheme_id"));
            long scene = LongUtil.toLong(getModel().getValue("scenario_id"));
            long year = LongUtil.toLong(getModel().getValue("year_id"));
            long period = LongUtil.toLong(getModel().getValue("period_id"));
            ctx = new InvStructureContext(getModelId(), scene, year, period);
            ctx.setCslschemeId(cslScheme);
            // The merge org is the node id last stored under "nodeSelected" by treeNodeClick or
            // initTree, not a form field.
            ctx.setMergeOrgId(LongUtil.toLong(getPageCache().get("nodeSelected")));
            ctx.setShareCaseId(invShareCaseF7Com.getShareCaseId());
        }
        return ctx;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar search buttons get click listeners here; the hyperlink listener below routes
        // grid link clicks to hyperLinkClick.
        addClickListeners("searchbefore", "searchnext");
        // The model id is resolved before registering the share case F7 filter so the selectable
        // share cases are limited to that model.
        long modelId = loadModelId();
        invShareCaseF7Com.registerF7Filter(modelId);
        invShareCaseF7Com.registerActionAfterModelChange(MODEL);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Scenario and year F7s accept leaf members only, while the period F7 accepts any member;
        // the create-report button later rejects a non-leaf period.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Lists.newArrayList(SCENARIO,YEAR), SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Lists.newArrayList(PERIOD), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        // registerListener calls methods on this component, so it must be created here before
        // listeners are registered.
        invShareCaseF7Com = new InvShareCaseF7Com(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id and consolidation scheme arrive as custom parameters from the page that
        // opened this form.
        String modelId = (String) getFormCustomParam("KEY_MODEL_ID");
        Long cslScheme = (Long) getFormCustomParam("cslscheme");
        this.getModel().setValue(MODEL, modelId);
        // The model id is also kept in the page cache under "KEY_MODEL_ID" so later requests can
        // read it without the opening parameters.
        getPageCache().put("KEY_MODEL_ID",modelId);
        this.getModel().setValue("cslscheme",cslScheme);
        // Loads the user's last saved scenario, year and period for this model; the result drives
        // the default query values below.
        Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId,
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                getApplicationType(), dimKeys);

        // 设置查询区域的值
        this.getModel().beginInit();
        // Values are set inside a beginInit/endInit block so the model does not run
        // propertyChanged for each default. With no saved selection every dimension is cleared; a
        // saved "0" also means no member and becomes null.
        for (String key : dimKeys) {
            if (!(userselectMap.size() > 0)) {
                this.getModel().setValue(key, null);
                continue;
            }
            this.getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
        }
        this.getModel().endInit();

        // Pushes the defaults to the client before the tree and grid are built from them.
        getView().updateView();

        // The tree is built only when a model id was passed; without one the tree stays empty.
        if (!StringUtils.isEmpty(modelId)) {
            refreshTree(modelId);
        }
        // 初始化表体
        switchBillStap(ReportTypeEnum.ORGTABLE);

        // 默认方案
        invShareCaseF7Com.resetDefaultShareCase(MODEL);

        // Runs after the layout switch and the default share case so the first load uses the
        // organization-table view and a share case value.
        refreshBillList();
    }

    private void refreshTree(String modelid) {
        // A null model id clears the tree and drops the cached permission list instead of
        // building.
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    private void buildLeftTree(Long modelid) {
        // getTreeListORM returns null when model, year, scenario or period is empty, which leads
        // to the clearing branch.
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        if (rootNodecollection != null && !rootNodecollection.isEmpty()) {
            // The numbers of the permitted non-leaf orgs are cached in serialized form under
            // "delOrgMenberPerm".
            this.getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(this.toList(rootNodecollection)));
            // The cached display type decides how TreeBuilder formats node labels (name, number or
            // both).
            String showType = this.getPageCache().get("showorgtype");
            AbstractTreeNode<Object> root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, true);
            // Nodes are marked open and the root itself opened before the tree model is built.
            root = TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            this.initTree(root);
        } else {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The permission check runs first; the rest builds the parameter map for the target page
        // from the form and the clicked row.
        String fieldName = event.getFieldName();
        checkPerm(fieldName);
        DynamicObject row = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, event.getRowIndex());
        Map<String, Object> param = new HashMap<>(16);
        param.put("model", getModelId());
        DynamicObject cslSchemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
        param.put("cslscheme", cslSchemeDyn.getLong("id"));
        DynamicObject sceneDyn = (DynamicObject)this.getModel().getValue(SCENARIO);
        param.put(SCENARIO, sceneDyn.getLong("id"));
        // Year and period come from the clicked row rather than the form, because rows of a change
        // table can belong to different periods (initTreeRowData stores yearid and periodid on
        // each row).
        param.put(YEAR, row.getLong("yearid"));
        param.put(PERIOD, row.getLong("periodid"));
        //查询单据列表
        if ("investeecompanyname".equals(fieldName)) {
            // Clicking the investee name opens its report list. If the member is gone from the
            // model cache, a tip asks the user to refresh and nothing opens.
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(row.getLong("investeecompanyid")));
            if(IDNumberTreeNode.NotFoundTreeNode == entity){
                this.getView().showTipNotification(ResManager.loadKDString("跳转失败，请刷新数据后重新操作。", "InvRelationReportPlugin_31", "fi-bcm-formplugin"));
                return;
            }
            // Prefers the copy of the investee under the form's scheme; otherwise the base
            // member's own scheme and id replace the form's scheme in the parameters.
            IDNumberTreeNode cslSchemeEntity = this.getCslSchemeEntityNode(cslSchemeDyn.getLong("id"),entity);
            if(IDNumberTreeNode.NotFoundTreeNode != cslSchemeEntity){
                param.put("entity", cslSchemeEntity.getId());
            }else{
                param.put("cslscheme", entity.getProperty("cslscheme.id"));
                param.put("entity", entity.getId());
            }
            param.put("lefttreetype", ReportLeftTreeTabEnum.ENTITY);
            // The report list opens on the DC currency member of the current model.
            IDNumberTreeNode currencyDc = MemberReader.findCurrencyMemberByNum(getCurModelNumber(), CurrencyEnum.DC.getNumber());
            param.put("currency", currencyDc.getId());
            OpenReportListHelper.openReportList(param,this.getView());
        }else if ("invchangetypename".equals(fieldName)) {
            // Clicking the change type opens the change list for the org focused in the left tree,
            // under the form's scheme.
            TreeView tree = this.getControl("tree_org");
            Map<String, Object> orgid = tree.getTreeState().getFocusNode();
            param.put("entity", LongUtil.toLong(orgid.get("id")));
            param.put("cslscheme", cslSchemeDyn.getLong("id"));
            this.openForm("bcm_invlimsheetlist",param);
        }
    }

    /**
     * Resolves the copy of an entity member that belongs to the given scheme: the base node is
     * checked first, then each share node in order, and the first match wins. For example a base
     * under scheme 10 with share nodes under 20 and 30, asked for 30, returns the second share
     * node; asked for 40, returns NotFoundTreeNode.
     */
    private IDNumberTreeNode getCslSchemeEntityNode(long cslSchemeId, IDNumberTreeNode entity) {
        if(IDNumberTreeNode.NotFoundTreeNode == entity){
            return entity;
        }
        IDNumberTreeNode baseTreeNode = entity.getBaseTreeNode();
        if(LongUtil.toLong(baseTreeNode.getProperty("cslscheme.id")) == cslSchemeId){
            return baseTreeNode;
        }
        if(!CollectionUtils.isEmpty(baseTreeNode.getShareNodes())){
            for(IDNumberTreeNode shareNode : baseTreeNode.getShareNodes()){
                if( LongUtil.toLong(shareNode.getProperty("cslscheme.id")) == cslSchemeId){
                    return shareNode;
                }
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    @SuppressWarnings("unchecked")
    private void openForm(String formId, Map<String, Object> param) {
        // The page id is built from this page id and the text form of the parameter map, so a
        // second click with the same parameters activates the already open tab and sends it the
        // form action instead of opening another.
        String pageId = getView().getPageId() + "openInvList" + param.toString();
        IFormView mainPageView = getView().getMainView();
        if(mainPageView != null && mainPageView.getView(pageId) != null){
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            getView().sendFormAction(pageView);
        }else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setPageId(pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            // The parameters reach the target form serialized under the custom parameter
            // "condition".
            formShowParameter.setCustomParam("condition", ObjectSerialUtil.toByteSerialized(param));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Model, scenario, year, period and scheme changes all refresh the tree and grid; the
        // other branches handle display type, report type and share case.
        if (MODEL.equals(propertyName) || SCENARIO.equals(propertyName)
                || YEAR.equals(propertyName) || PERIOD.equals(propertyName)
                || "cslscheme".equals(propertyName)) {
            DynamicObject newValue =(DynamicObject) e.getChangeSet()[0].getNewValue();
            // A period whose "effmonth" or "expmonth" property is "0" has no start or end month,
            // so the old value is put back with a tip and no refresh happens.
            if(PERIOD.equals(propertyName) && newValue != null){
                IDNumberTreeNode node = MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), newValue.getLong("id"));
                if("0".equals(node.getProperty("effmonth")) || "0".equals(node.getProperty("expmonth"))){
                    this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有起始日期的期间。", "InvRelationReportPlugin_12", "fi-bcm-formplugin"));
                    return;
                }
            }
            // Only scenario, year and period are saved as the user's selection; a scheme change is
            // saved by saveUserChangedCslscheme instead.
            if(dimKeys.contains(propertyName)){
                savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
            }
            if("cslscheme".equals(propertyName)){
                saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }
            // After a model change the dimension values are reloaded for the new model inside an
            // init block so those writes do not re-enter this handler.
            if(MODEL.equals(propertyName)){
                this.getModel().beginInit();
                propertyChangedModelUse(dimKeys);
                this.getModel().endInit();
            }
            // doDimChange rebuilds the left tree before refreshBillList reads the focused node
            // from it.
            doDimChange(propertyName);
            refreshBillList();
        } else if ("showorgtype".equals(propertyName)) {
            this.getPageCache().put("showorgtype", (String) this.getModel().getValue("showorgtype"));
            this.refreshTree(Long.toString(getModelId()));
            refreshBillList();
        } else if("reporttype".equals(propertyName)){
            // An empty report type is not allowed: the old value is restored; a non-empty value
            // switches the visible panels and then reloads data.
            if(e.getChangeSet()[0].getNewValue() != null && !StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())){
                switchBillStap(ReportTypeEnum.getReportTypeEnum(this.getModel().getValue("reporttype").toString()));
                refreshBillList();
            }else{
                this.getModel().setValue("reporttype",e.getChangeSet()[0].getOldValue());
            }
        } else if (SHARE_CASE.equals(propertyName)) {
            // Share case changes are handled by the F7 component, which is given refreshBillList
            // to run afterwards.
            invShareCaseF7Com.propertyChanged(e, value -> refreshBillList());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Without a model no org member can be resolved, so clicking the tree fails with a
        // business exception.
        if(this.getModelId() == 0){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
        }
        String selectedId = evt.getNodeId().toString();
        List<String> selectnodes = new ArrayList<>(10);
        // "selectorgs" keeps clicked node ids in click order with no duplicates: a re-clicked id
        // is removed and appended, e.g. [A, B, C] then clicking B gives [A, C, B]. The last
        // element is the most recent click, which findCacheNode uses to refocus after a tree
        // rebuild.
        if(this.getPageCache().get("selectorgs") != null){
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            selectnodes.remove(selectedId);
        }
        selectnodes.add(selectedId);
        this.getPageCache().put("nodeSelected", selectedId);
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The context is dropped before any check so the checks and the chosen action read the
        // current form values.
        ctx = null;
        String itemKey = evt.getItemKey();
        // Actions other than refresh and exit require entity permission on the selected node;
        // checkSelectNode throws when it is missing.
        if (!checkSelectNode(itemKey)) {
            return;
        }
        String reporttype = (String) this.getModel().getValue("reporttype");
        // Every action except exit needs model, scheme, scenario, year and period; a missing value
        // raises a business exception.
        if(!"btn_exit".equals(evt.getItemKey()) && !checkMustInputIsAccess()){
            throw new KDBizException(ResManager.loadKDString("请选择体系，财年，期间，组织视图。", "InvRelationReportPlugin_2", "fi-bcm-formplugin"));
        }
        switch (evt.getItemKey()){
            case "btn_report":
                // "selectorgs" is only written by treeNodeClick, so its absence means no node has
                // been clicked in this page.
                if (this.getPageCache().get("selectorgs") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左树合并节点。", "InvRelationReportPlugin_32", "fi-bcm-formplugin"));
                    return;
                }
                // The period F7 allows non-leaf members, so report creation rejects them here with
                // an error notification.
                IDNumberTreeNode node = MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), LongUtil.toLong(this.getModel().getValue("period_id")));
                if (!node.isLeaf()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("期间请选择明细成员。", "InvRelationReportPlugin_11", "fi-bcm-formplugin"));
                    return;
                }
                createReport(reporttype);
                writeOperationLog(OpItemEnum.CREATEREPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_refresh":
                this.refreshBillList();
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            // Each toggle sends the new min-shareholding state to the chart, then switchBillStap
            // reads the cached state and shows the opposite toggle button.
            case "min_share_holding_show":
                organizationChart(ChartDataConst.MinShareHolding.show);
                switchBillStap(ReportTypeEnum.ORGCHART);
                break;
            case "min_share_holding_hide":
                organizationChart(ChartDataConst.MinShareHolding.hide);
                switchBillStap(ReportTypeEnum.ORGCHART);
                break;
            // A download action is sent only when a file url comes back; exportRptReport returns
            // null for an empty table, which skips the download and the log.
            case "btn_rpt_export":
                try {
                    String fileUrl = exportRptReport();
                    if(StringUtils.isNotBlank(fileUrl)) {
                        getClientViewProxy().addAction("download", fileUrl);
                        writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"), ResManager.loadKDString("导出股权报告股权变动表成功。", "InvRelationReportPlugin_28", "fi-bcm-formplugin"));
                    }
                } catch (IOException e) {
                    // A write failure is logged and recorded as a failed export in the operation
                    // log; no exception reaches the user.
                    log.error("导出股权报告股权变动表失败。",e);
                    writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"), ResManager.loadKDString("导出股权报告股权变动表失败。", "InvRelationReportPlugin_29", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    private boolean checkSelectNode(String itemKey){
        // Refresh and exit skip the permission check. For other keys the supplier throws on
        // missing permission, so this method returns true or throws.
        if(Sets.newHashSet("btn_refresh","btn_exit").contains(itemKey)){
            return true;
        }
        return this.isSelectNodeHavePerm(() -> {
            throw new KDBizException(ResManager.loadKDString("您没有当前操作对应的组织成员权限。", "InvRelationReportPlugin_33", "fi-bcm-formplugin"));
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the grid export operation (ExportEntry) is logged here; the change-table export
        // writes its own log in itemClick.
        if(e.getSource() instanceof ExportEntry) {
            writeLog(ResManager.loadKDString("导出", "InvRelationReportPlugin_34", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("导出股权报告股权架构成功。", "InvRelationReportPlugin_35", "fi-bcm-formplugin")));
        }
    }

    /**
     * Variant that reports missing permission as false, used by refreshBillList to blank the views
     * instead of throwing.
     */
    private boolean isSelectNodeHavePerm(){
        return isSelectNodeHavePerm(() -> false);
    }

    @SuppressWarnings("unchecked")
    private boolean isSelectNodeHavePerm(Supplier<Boolean> noPermReturnFun){
        // Resolves the entity member for the cached selected node id. When the member exists and
        // the user lacks permission on it in the Entity dimension, the supplier's result is
        // returned; a member not found counts as permitted.
        String selectedId = this.getPageCache().get("nodeSelected");
        long modelId = this.getModelId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), ConvertUtil.convertStrToLong(selectedId));
        Long selectNode = orgNode.getId();
        if(orgNode != IDNumberTreeNode.NotFoundTreeNode && PermissionServiceImpl.getInstance(modelId).hasNoPerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), selectNode)){
            return noPermReturnFun.get();
        }
        return true;
    }

    private String exportRptReport() throws IOException {
        // Exports the rows currently in the change-table grid, not a fresh query.
        DynamicObjectCollection treeEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        if(treeEntity.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "InvRelationReportPlugin_30", "fi-bcm-formplugin"));
            return null;
        }
        String fileName = ResManager.loadKDString("股权报告_股权变动表", "InvRelationReportPlugin_27", "fi-bcm-formplugin");
        // A streaming workbook keeping up to 50000 rows in memory before flushing older rows to
        // disk.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        // With CREATE_NULL_AS_BLANK, row.getCell(i) on a newly created row returns a new blank
        // cell instead of null, which the header and data loops depend on.
        wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        SXSSFSheet sheet = wb.createSheet(fileName);
        // Freezes the header row so it stays visible while scrolling.
        sheet.createFreezePane(0, 1, 0, 1);
        SXSSFRow row = sheet.createRow(0);
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Header row: one grey solid-fill cell per RPT_COLS entry with its localized caption; each
        // column is 5*1024 units wide, which is 20 characters since widths are in 1/256 of a
        // character.
        for (int i = 0; i < RPT_COLS.size(); i++) {
            Pair<String, MultiLangEnumBridge> column = RPT_COLS.get(i);
            Cell cell = row.getCell(i);
            cell.setCellStyle(headStyle);
            cell.setCellValue(column.p2.loadKDString());
            sheet.setColumnWidth(i,5*1024);
        }
        int rowIndex = 1;
        for (DynamicObject dyn : treeEntity) {
            SXSSFRow row1 = sheet.createRow(rowIndex);
            for (int i = 0; i < RPT_COLS.size(); i++) {
                Pair<String, MultiLangEnumBridge> column = RPT_COLS.get(i);
                String value = dyn.getString(column.p1);
                // Modify time is reformatted from the row's date value with the shared date-time
                // formatter; blank values stay blank. Other fields are written as their string
                // form.
                if(StringUtils.isNotBlank(value) && "modifytime".equals(column.p1)) {
                    value = formatDate(DF_TIME, dyn.getDate(column.p1));
                }
                row1.getCell(i).setCellValue(value);
            }
            rowIndex++;
        }
        // Writes the workbook under the localized file name with ".xlsx" and returns the download
        // url.
        return ExportUtil.writeFile(wb,fileName + ".xlsx");
    }

    @SuppressWarnings("unchecked")
    private void organizationChart(ChartDataConst.MinShareHolding minShareHolding) {
        // Sends only the toggle flag to the chart control, without rebuilding chart nodes.
        CustomControl custom = this.getView().getControl("customcontrolap");
        OrganizationChartData data = new OrganizationChartData();
        data.setShowMinShareHolding(minShareHolding);
        custom.setData(data);
        // The state is cached so later chart rebuilds and empty-chart resets keep the same toggle.
        this.getPageCache().put(MIN_SHARE_HOLDING_STATUS, minShareHolding.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Grid export is cancelled when any required input is missing, since the exported data
        // would be empty.
        if(args.getSource() instanceof ExportEntry && !checkMustInputIsAccess()) {
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The context is dropped so the recalculation below uses the form values at the time the
        // dialog closed.
        ctx = null;
        Object returnData = evt.getReturnData();
        switch (evt.getActionId()){
            case "bcm_recalculatereport":
                // No return data means the dialog was closed without confirming, so nothing is
                // generated.
                if(returnData == null){
                    return;
                }
                // The dialog returns its "calcRange" choice, which is passed with the context to
                // the structure-table generator.
                InvStructureTableService structureTableService = new InvStructureTableService(getCtx(), ((Map)returnData).get("calcRange").toString());
                BusinessResult result = structureTableService.generate();
                String reportType = (String) this.getModel().getValue("reporttype");
                // Only the visible view is reloaded: the chart for the chart type, otherwise the
                // grid through refreshBillList.
                if(ReportTypeEnum.getReportTypeEnum(reportType) == ReportTypeEnum.ORGCHART){
                    reSetGraphData();
                }else{
                    refreshBillList();
                }
                // The generator's result is given a success headline before it is shown on this
                // view.
                result.replace2HighLevelMsg(BusinessResult.NotificationEnum.SUCCESS, ResManager.loadKDString("生成报告成功。", "InvRelationReportPlugin_1", "fi-bcm-formplugin"));
                result.notification(this.getView());
                break;
            default:
                break;
        }
    }

    private void createReport(String reporttype) {
        // Table and chart reports are generated through the recalculation dialog and its callback.
        // Change reports are rebuilt at once: existing change-report records for the model and
        // share case are deleted, new ones are created and saved, then the grid is reloaded.
        switch (ReportTypeEnum.getReportTypeEnum(reporttype)) {
            case ORGTABLE:
                calculateReport();
                break;
            case ORGCHART:
                calculateReport();
                break;
            case YEAR:
            case MONTH:
            case ALL:
                QFBuilder qfBuilder = this.getIsolationQFilter();
                DeleteServiceHelper.delete("bcm_invsharerela_report", qfBuilder.toArray());
                createInvChangeReport();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    private void calculateReport(){
        // The dialog's close callback id "bcm_recalculatereport" must match the case handled in
        // closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_recalculatereport");
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculatereport"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        FormShowUtil.openDynamicPage(this.getView(),"bcm_recalculatereport",null,new CloseCallBack(this, "bcm_recalculatereport"));
    }

    private void refreshBillList() {
        // Without permission on the selected node both grids are cleared and the chart gets an
        // empty root node, keeping the cached chart type and toggle so the chart layout stays the
        // same.
        if(!this.isSelectNodeHavePerm()){
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
            CustomControl custom = this.getView().getControl("customcontrolap");
            OrganizationChartData data = new OrganizationChartData();
            data.setRootNode(new NodeModel());
            data.setType(ChartDataConst.InitType.getInitTypeByName(getPageCache().get(ORG_CHART_TYPE)));
            data.setShowMinShareHolding(ChartDataConst.MinShareHolding.getMinShareHoldingByName(getPageCache().get(MIN_SHARE_HOLDING_STATUS)));
            custom.setData(data);
            return;
        }
        // Dispatches on the report type to reload the grid, the chart or the change table.
        String reporttype = (String) this.getModel().getValue("reporttype");
        switch (ReportTypeEnum.getReportTypeEnum(reporttype)) {
            case ORGTABLE:
                rebuildOrgTable();
                break;
            case ORGCHART:
                reSetGraphData();
                break;
            case YEAR:
            case MONTH:
            case ALL:
                rebuildRelaChangeTable(reporttype);
                break;
            default:
                break;
        }
    }

    private void queryDataBeforeDoAction(BiConsumer<DynamicObject, Map<String, List<DynamicObject>>> action) {
        // Default arguments passed to the action when the merge org is unknown or inputs are
        // missing: no control org and an empty map, so callers render nothing.
        DynamicObject ctrlorg = null;
        Map<String, List<DynamicObject>> holder = Collections.EMPTY_MAP;
        // Resolves the merge org through the context, which also fixes the scenario, year, period,
        // scheme and share case used below.
        IDNumberTreeNode org = getCtx().queryMergeOrg();
        if(!(IDNumberTreeNode.NotFoundTreeNode).equals(org) && checkMustInputIsAccess()) {
            // Selects the merge org and all its descendants in the scheme by long number: a node
            // "A!B" matches "A!B" itself and "A!B!C" through the "A!B!" prefix, but not a sibling
            // such as "A!BC".
            List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper
                    .loadFromCache("bcm_entitymembertree", "id,number,parent.number", new QFilter[]{
                            new QFilter(MODEL, "=", getModelId())
                            , new QFilter("longnumber", "like", org.getLongNumber() + "!%").or("longnumber", "=", org.getLongNumber())
                            , new QFilter("cslscheme.id", "=", getCtx().getCslschemeId())
                    }).values());
            // Reads ctx directly, which is set because getCtx ran above; the member list is then
            // narrowed to orgs in the merge structure for that scenario, year and period.
            FilterOrgStructParam orgParam = new FilterOrgStructParam(ctx.getModelId(),  ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, coll);
            // The remaining org numbers bound which structure-table rows are loaded.
            Set<String> orgRange = coll.parallelStream().map(p->p.getString("number")).collect(Collectors.toSet());
            // Structure-table rows are filtered by scheme, scenario, year, period, model and share
            // case, and by entity within the org range.
            QFBuilder qfBuilder = new QFBuilder("cslscheme", "=",getCtx().getCslschemeId());
            qfBuilder.add("scenario", "=", getCtx().getScenarioId());
            qfBuilder.add("year", "=", getCtx().getFyId());
            qfBuilder.add("period", "=", getCtx().getPeriodId());
            qfBuilder.add("entity.number", "in", orgRange);
            qfBuilder.add(MODEL, "=", getModelId());
            qfBuilder.add(SHARE_CASE, "=", getCtx().getShareCaseId());
            // Each loaded row describes one entity with its direct scale and an entry list of
            // other shareholders with indirect scales.
            Map<Object, DynamicObject> relas = BusinessDataServiceHelper.loadFromCache("bcm_invstructuretable",
                    "entity.id,entryentity.shareholder,entryentity.indirectscale,entity.name,entity.number,pentity.number,directscale",
                    qfBuilder.toArray());
            // Rows are grouped by parent entity number so callers can walk from a parent to its
            // subsidiaries; a missing parent maps to "" because groupingBy does not accept a null
            // key.
            holder = relas.values().parallelStream().collect(Collectors.groupingBy(dy-> dy.get("pentity.number") == null ? "" : dy.getString("pentity.number")));
            // The control org of the merge node becomes the root of the table and chart.
            ctrlorg = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.number,ctrlorg.name", new QFBuilder("id", "=", ctx.getMergeOrgId()).toArray());
        }
        // The action runs in both cases, so callers always redraw even with no data.
        action.accept(ctrlorg, holder);
    }

    private void reSetGraphData() {
        // Builds chart nodes from the parent-to-children map starting at the control org, then
        // applies the cached chart type and toggle before sending.
        queryDataBeforeDoAction((ctrlOrg, holder)-> {
            CustomControl custom = this.getView().getControl("customcontrolap");
            OrganizationChartData data = new OrganizationChartService(holder).buildData(ctrlOrg);
            data.setType(ChartDataConst.InitType.getInitTypeByName(getPageCache().get(ORG_CHART_TYPE)));
            data.setShowMinShareHolding(ChartDataConst.MinShareHolding.getMinShareHoldingByName(getPageCache().get(MIN_SHARE_HOLDING_STATUS)));
            custom.setData(data);
        });
    }

    private void rebuildRelaChangeTable(String reporttype) {
        // The grid is cleared first, so any failed check below leaves it empty with a tip.
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue(SCENARIO);
        DynamicObject yearobj = (DynamicObject) this.getModel().getValue(YEAR);
        DynamicObject periodobj = (DynamicObject) this.getModel().getValue(PERIOD);
        if (scenarioDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "InvRelationReportPlugin_6", "fi-bcm-formplugin"));
            return;
        } else if (yearobj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择财年。", "InvRelationReportPlugin_7", "fi-bcm-formplugin"));
            return;
        } else if (periodobj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "InvRelationReportPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        // The change query uses the focused tree node as the merge org, not the cached
        // "nodeSelected" value.
        TreeView tree = this.getControl("tree_org");
        Map<String, Object> orgid = tree.getTreeState().getFocusNode();
        if (orgid == null || orgid.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选合并节点。", "InvRelationReportPlugin_9", "fi-bcm-formplugin"));
            return;
        }else{
            // The non-throwing lookup returns null for an unknown report type, which is reported
            // as a tip.
            ReportTypeEnum reportType = ReportTypeEnum.getReportTypeEnumNotThrowEx(reporttype);
            if(reportType == null){
                this.getView().showTipNotification(ResManager.loadKDString("请报告类型。", "InvRelationReportPlugin_10", "fi-bcm-formplugin"));
                return;
            }
            Long mergeId = Long.valueOf((String) orgid.get("id"));
            // Queries share relations of the chosen type (year, month or all) for the merge node
            // in the chosen scenario, year and period.
            DynamicObjectCollection doc = InvestServiceHelper.queryDynamicShareRelation(getModelId(), reportType, mergeId , scenarioDy.getLong("id"), yearobj.getLong("id"), periodobj.getLong("id"));
            if (doc == null || doc.isEmpty()) {
                return;
            }
            this.getModel().beginInit();
            // All rows are created up front inside an init block; initTreeRowData then fills them
            // by index.
            this.getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, doc.size());
            this.getModel().endInit();
            // Builds the ordered parent-child tree whose depth-first order matches the pre-created
            // rows.
            List<ITreeNode<DynamicObject>> trees = InvDynRelationRatioTreeBuilder.bulidTreeWithOrder(doc);
            // A mutable counter shared across the recursion gives each visited node the next row
            // index.
            AtomicInteger rowIndex = new AtomicInteger(0);
            initTreeRowData(trees, rowIndex);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            // The tree grid starts collapsed, with only top-level rows showing.
            treeEntry.setCollapse(true);
            getView().updateView(TREE_ENTRY_ENTITY);
        }
    }

    @SuppressWarnings("unchecked")
    private void initTreeRowData(List<ITreeNode<DynamicObject>> trees, AtomicInteger rowIndex) {
        for(ITreeNode<DynamicObject> node : trees){
            DynamicObject row = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowIndex.get());
            row.set("id", node.getId());
            row.set("isgroupnode", !CollectionUtils.isEmpty(node.getChildren()));
            row.set("pid", node.getParent() != null ? node.getParent().getId() : null);
            // Level-2 nodes show a "year name-period name" group label; other nodes show their
            // investment date as yyyy-MM-dd, or an empty string when it is null.
            String date = node.getData().getInt("level") == 2  ? node.getData().getString("year.name") + '-' + node.getData().getString("period.name")
                    : node.getData().getDate("investdate") == null ? "" : formatDate(DF, node.getData().getDate("investdate"));
            row.set("investdate", date);
            // Year, period and investee ids are stored on the row for hyperLinkClick to read.
            row.set("yearid", node.getData().get("year"));
            row.set("periodid", node.getData().get("period"));
            row.set("investeecompanyid", node.getData().get("investeecompany.id"));
            row.set("modifytime", node.getData().getDate("modifytime"));
            // Change values are shown signed through formateValue.
            row.set("changescale", formateValue(node.getData().getBigDecimal("changescale")));
            row.set("confirmchangescale", formateValue(node.getData().getBigDecimal("confirmchangescale")));
            // The remaining fields are copied as they are, except that decimals drop trailing
            // zeros, e.g. 25.500 becomes "25.5".
            for(String field : FIELDS){
                Object value = node.getData().get(field);
                if(value instanceof BigDecimal){
                    value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
                }
                row.set(field, value);
            }
            rowIndex.incrementAndGet();
            if(!CollectionUtils.isEmpty(node.getChildren())){
                initTreeRowData(node.getChildren(), rowIndex);
            }
        }
    }

    private String formateValue(BigDecimal value){
        // Null shows as "0"; positive values get a leading "+". For example 5.00 becomes "+5",
        // -3.10 becomes "-3.1" and 0.00 becomes "0".
        if(value == null){
            return "0";
        }
        return (value.compareTo(BigDecimal.ZERO) > 0 ? "+" : "") + value.stripTrailingZeros().toPlainString();
    }

    /**
     * Fields copied unchanged into each change-table row by initTreeRowData; a set, so copy order
     * does not matter.
     */
    private static final Set<String> FIELDS = Sets.newHashSet("investeecompanynumber", "investeecompanyname", "shareholdernumber", "shareholdername", "invchangetypename", "openscale", "sharescale",
            "confirmopenscale", "confirmsharescale", "modifier");

    private void createInvChangeReport() {
        // Collects new report records for all investees and saves them in one call at the end.
        List<DynamicObject> batchCeateReportList = new ArrayList<>(10);
        DynamicObjectCollection invRela = InvestServiceHelper.queryInvShareRelaByModelID(getModelId(), invShareCaseF7Com.getShareCaseId());
        // Relations are grouped per investee company; each group produces its own report date
        // groups.
        Map<Long, List<DynamicObject>> orgInvRela = invRela.stream().collect(Collectors.groupingBy(dy->dy.getLong("investeecompany")));
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : orgInvRela.entrySet()) {
            // Builds one group date per run of same-month records, in the order the query returns
            // them: a record in the same month as the last date replaces it, otherwise it adds a
            // new date. Dates on the 5th and 20th of March and the 1st of May give two dates, the
            // 20th of March and the 1st of May.
            List<Date> reportDate = new ArrayList<>(10);
            for(DynamicObject temprela:longListEntry.getValue()) {
                if (reportDate.isEmpty()){
                    reportDate.add(temprela.getDate("investdate"));
                }else if(checkDateSameMonth(temprela.getDate("investdate"),reportDate.get(reportDate.size() - 1))){
                    reportDate.remove(reportDate.size()-1);
                    reportDate.add(temprela.getDate("investdate"));
                }else{
                    reportDate.add(temprela.getDate("investdate"));
                }
            }
            // 倒序处理
            List<DynamicObject> tempRelaList = longListEntry.getValue();
            // Reversed so the walk below meets the records in reverse of query order.
            Collections.reverse(tempRelaList);
            // For each group date, the first record met per shareholder with investment date on or
            // before that date is kept, so each shareholder gives at most one record per group.
            // The first kept record is flagged isFirst, and records in the group's month are
            // flagged isSame.
            for(Date date:reportDate){
                List<DynamicObject> createRelaList = new ArrayList<>(10);
                Set<Long> groupOrg = new HashSet<>(10);
                for(DynamicObject temprela:tempRelaList){
                    if(temprela.getDate("investdate").compareTo(date) <= 0 && !groupOrg.contains(temprela.getLong("shareholder"))){
                        Boolean isFirst = Boolean.FALSE;
                        Boolean isSame = Boolean.FALSE;
                        if(createRelaList.isEmpty()){
                            isFirst = Boolean.TRUE;
                        }
                        if(checkDateSameMonth(temprela.getDate("investdate"),date)){
                            isSame = Boolean.TRUE;
                        }
                        createRelaList.add(getNewReport(temprela,isFirst,isSame,date));
                        groupOrg.add(temprela.getLong("shareholder"));
                    }
                }
                // 变更类型全部为BD001时不生成该分组
                List<Long> cyIds = createRelaList.stream().map(r -> r.getLong("invchangetype")).collect(Collectors.toList());
                // Loads the change types used by the group. When every loaded type has number
                // "BD001", the group is dropped; if no types load, the group is kept.
                QFilter cyFilter = new QFilter("id", "in", cyIds);
                DynamicObject[] cyDynamicObjecs = BusinessDataServiceHelper.load("bcm_invchangetype", "id,name,number", cyFilter.toArray());
                if(cyDynamicObjecs != null && cyDynamicObjecs.length > 0){
                    Set<String> cyNumber = Arrays.stream(cyDynamicObjecs).filter(cy->!"BD001".equals(cy.getString("number"))).map(cy->cy.getString("number")).collect(Collectors.toSet());
                    if(CollectionUtils.isEmpty(cyNumber)){
                        createRelaList.clear();
                    }
                }
                if(!createRelaList.isEmpty()){
                    copyReport(batchCeateReportList,createRelaList);
                }
            }
        }
        // Saves only when at least one group produced records.
        if(!batchCeateReportList.isEmpty()){
            SaveServiceHelper.save(batchCeateReportList.toArray(new DynamicObject[0]));
        }
        // The success notification is shown even when no records were created.
        this.getView().showSuccessNotification(ResManager.loadKDString("生成股权变动表成功。", "InvRelationReportPlugin_0", "fi-bcm-formplugin"));
    }

    private DynamicObject getNewReport(DynamicObject temprela,Boolean isFirst,Boolean isSame,Date date) {
        // Fields copied from the share relation into the new report record; the scale fields are
        // then overwritten with rounded values.
        final String[] fields = ("id,shareholder,investeecompany,changescale,sharescale,investdate,isout,investamount,holderec," +
                "invcompanycurrency,remark,creatorid,createtime,modifierid,modifytime,model,sharecase,changetype,iscontrol,invchangetype").split(",");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela_report");
        for(String field : fields){
            report.set(field,temprela.get(field));
        }
        // Records the group date and the isFirst and isSame flags set by createInvChangeReport.
        report.set("investdategroup", date);
        report.set("isfirst", isFirst);
        report.set("issamemon", isSame);
        // Scales are rounded to 2 decimals, half up.
        report.set("sharescale", temprela.getBigDecimal("sharescale").setScale(2,RoundingMode.HALF_UP));
        report.set("changescale", temprela.getBigDecimal("changescale").setScale(2,RoundingMode.HALF_UP));
        // For a record in the group's month, the opening scale is end scale minus change: end
        // 60.125 becomes 60.13 and change 10.004 becomes 10.00, giving an opening 50.13. Otherwise
        // the record carries no change in that month, so the opening equals the end scale and the
        // change is set to zero.
        if(isSame){
            report.set("bopscale", temprela.getBigDecimal("sharescale").setScale(2,RoundingMode.HALF_UP).subtract(temprela.getBigDecimal("changescale").setScale(2,RoundingMode.HALF_UP)));
        }else{
            report.set("bopscale", temprela.getBigDecimal("sharescale").setScale(2,RoundingMode.HALF_UP));
            report.set("changescale", BigDecimal.ZERO);
        }
        return report;
    }

    private void copyReport(List<DynamicObject> batchCeateReportList,List<DynamicObject> createRelaList) {
        batchCeateReportList.addAll(createRelaList);
    }

    private boolean checkDateSameMonth(Date date1,Date date2){
        // Two dates are in the same month when their "yyyy-MM" texts match, using the default time
        // zone; a new formatter per call keeps it off the shared instances.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM");
        return dataFormat.format(date1).equals(dataFormat.format(date2));
    }

    private static String formatDate(DateFormat format, Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // Returns null, not an empty collection, when a required form value is missing.
        DynamicObjectCollection doc = null;
        if (this.checkValue()) {
            QFBuilder builder = new QFBuilder();
            // Only non-leaf orgs are loaded, since the left tree offers merge nodes.
            builder.add("isleaf", "!=", true);
            doc = this.getCustomOrgDynamicObjectCollection(modelid, builder);
            if (!doc.isEmpty()) {
                // Removes orgs the user has no permission on, before the numbers are cached and
                // the tree is built.
                this.delOrgMenberPerm(doc, modelid);
            }
        }
        return doc;
    }

    private boolean checkValue() {
        // Unlike checkMustInputIsAccess, checks the form's F7 values directly and does not require
        // a scheme.
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue(MODEL) == null
                || dataModel.getValue(YEAR) == null
                || dataModel.getValue(SCENARIO) == null
                || dataModel.getValue(PERIOD) == null) {
            return false;
        }
        return true;
    }

    private List<String> toList(DynamicObjectCollection docs) {
        // Collects org numbers for the serialized permission cache.
        List<String> temp = new ArrayList<String>();
        for (DynamicObject doc : docs) {
            temp.add(doc.getString("number"));
        }
        return temp;
    }

    private void initTree(AbstractTreeNode<Object> root) {
        // The root node is hidden, so the user sees its children as top-level nodes.
        TreeView tree = this.getControl("tree_org");
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
            treemodel.buildEntryTree(tree);
            // A root without children leaves the tree empty and skips focusing.
            if (root.getChildren() == null) {
                return;
            }
            // The focused node is written back as "nodeSelected" so later refreshes and the
            // permission check use it.
            TreeNode selectnode = this.findCacheNode(root);
            tree.focusNode(selectnode);
            this.getPageCache().put("nodeSelected", selectnode.getId());
            // Expands the ancestors of the focused and previously clicked nodes, then caches the
            // tree model in the page under "cache_treeentity".
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(this.getPageCache(), "cache_treeentity");
        }
    }

    @SuppressWarnings("unchecked")
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // Expands every node that was clicked or is focused, so each stays visible after a
        // rebuild.
        List<String> selects = new ArrayList<>(10);
        if(this.getPageCache().get("selectorgs") != null){
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }
        // The current focus is added after the click history, so it is expanded even if it was
        // never clicked.
        if(!StringUtil.isEmptyString(this.getPageCache().get("nodeSelected"))){
            selects.add(this.getPageCache().get("nodeSelected"));
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        // For each id found in the new tree, walks up from its parent and expands each ancestor
        // until the root; with root > A > B > C, selecting C expands B and then A. Ids missing
        // from the tree and the root itself are skipped.
        for(String nodeid : selects){
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            if(node != null && node.getId() != null && !node.getId().equals(root.getId())){
                String parentid = node.getParent().getId();
                while(!parentid.equals(root.getId())){
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                    parentid = node.getParent().getId();
                }
            }
        }
    }

    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // Picks the node to focus: a parent-supplied org first (used once), then the most recently
        // clicked node, then the user's saved org; the chosen id is found by breadth-first search,
        // and the root is returned when it is missing or equals the root.
        List<String> selects = new ArrayList<>(16);
        // A parent-supplied org is returned without checking that it is in this tree.
        DynamicObject org = getParentPageOrg();
        if (org != null) {
            return new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
        }
        // The user's saved org for this model is the fallback when no node has been clicked.
        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), true,false);
        // The last entry of the click history overrides the saved org.
        if (this.getPageCache().get("selectorgs") != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        if (selectnode != null && !selectnode.equals(root.getId())) {
            // Breadth-first search from the root; the returned TreeNode carries the found node's
            // parent id and id, without a name.
            Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectnode)) {
                    return new TreeNode(node.getParent().getId(), node.getId(), "");
                } else {
                    List<ITreeNode<Object>> children = node.getChildren();
                    if (children.size() == 0) {
                        continue;
                    }
                    queue.addAll(children);
                }
            }
            // Focus falls back to the root with parent id "0" when the id is not in the tree.
            return new TreeNode("0", root.getId(), root.getName());
        }
        return new TreeNode("0", root.getId(), root.getName());
    }

    private DynamicObject getParentPageOrg() {
        // Reads the one-shot parent org id; removing it means later tree rebuilds fall back to the
        // click history.
        String orgid = this.getPageCache().get(PARENT_ORG);
        if (orgid == null) {
            return null;
        } else {
            this.getPageCache().remove(PARENT_ORG);
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
        }
    }

    private void switchBillStap(ReportTypeEnum reportType) {
        // Every switchable panel and button is hidden first, and each report type then shows its
        // own set, so no control from the previous type stays visible.
        this.getView().setVisible(false,"flexpanelap","flexpanelap2","flexpanelap3","min_share_holding_hide",
                "min_share_holding_show","btn_export","sharecase","btn_report","btn_rpt_export");
        switch (reportType) {
            case ORGTABLE:
                this.getView().setVisible(true, "flexpanelap","btn_export","sharecase","btn_report");
                break;
            case ORGCHART:
                this.getView().setVisible(true, "flexpanelap3","sharecase","btn_report");
                // The chart shows the button that flips the cached toggle: the show button when
                // hidden, otherwise the hide button.
                if (ChartDataConst.MinShareHolding.getMinShareHoldingByName(getPageCache().get(MIN_SHARE_HOLDING_STATUS)) == ChartDataConst.MinShareHolding.hide) {
                    this.getView().setVisible(true, "flexpanelap3","min_share_holding_show");
                } else {
                    this.getView().setVisible(true, "flexpanelap3","min_share_holding_hide");
                }
                break;
            case YEAR:
            case MONTH:
            case ALL:
                this.getView().setVisible(true, "flexpanelap2","btn_rpt_export");
                break;
            default:
                break;
        }
    }

    private void doDimChange(String propertyName) {
        // On a model change, the new model id is cached and the scheme reset for it; a cleared
        // model stores null in the cache.
        String modelId = null;
        if (MODEL.equals(propertyName)) {
            Object value = this.getModel().getValue(MODEL);
            if (value != null) {
                modelId = ((DynamicObject) value).getString("id");
                getPageCache().put("KEY_MODEL_ID", modelId);
                initCslschemeValue(modelId, false);
            }else{
                getPageCache().put("KEY_MODEL_ID", null);
            }
        }
        // For any dimension change, the left tree is rebuilt when a model is set.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
        if (modelObj != null) {
            modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);
            }
        }
    }

    private void rebuildOrgTable() {
        // Clears the grid and hides shareholder column pairs numbered above currentCol up to the
        // maximum, before rows are rebuilt.
        this.getModel().deleteEntryData("entryentity");
        this.setShareholderVisible(false, InvStructureTableService.getMaxShareholderLevel());
        queryDataBeforeDoAction((ctrlOrg,  holder) -> {
            String rootOrgNumber;
            // The root row is written only when the control org has subsidiaries in the loaded
            // data: its name goes in "companylevel1" on a new row, and the descendants follow from
            // level 2.
            if (ctrlOrg != null && holder.containsKey(rootOrgNumber = ctrlOrg.getString("ctrlorg.number"))) {
                getModel().setValue("companylevel1", packShowName(ctrlOrg.getString("ctrlorg.name"), rootOrgNumber), getModel().createNewEntryRow("entryentity"));
                buildOrgTableByRootNum(rootOrgNumber, holder, 2);
            }
        });
    }

    private void setShareholderVisible(boolean isVisible, int maxCol) {
        // Acts only on pairs numbered currentCol+1 to maxCol. Showing advances currentCol, so with
        // 0 shown, showing 3 makes pairs 1 to 3 visible, and a later request for 2 changes
        // nothing.
        if(maxCol > this.currentCol){
            // Each pair adds a shareholder column and an indirect scale column with the same
            // number.
            List<String> props = new ArrayList<>(maxCol * 2);
            for (int i = currentCol; i < maxCol; i++) {
                props.add("shareholder" + (i+1));
                props.add("indirectscale" + (i+1));
            }
            // Hiding leaves currentCol unchanged, so hidden pairs are not counted as shown.
            if (isVisible) {
                currentCol = maxCol;
            }
            getView().setVisible(isVisible, props.toArray(new String[0]));
        }
    }

    private boolean checkMustInputIsAccess() {
        // All five context ids must be non-zero; a zero in any of them counts as missing input.
        if(getCtx().getFyId() == 0 || getCtx().getScenarioId() == 0 || getCtx().getPeriodId() == 0
                || getCtx().getModelId() == 0 || getCtx().getCslschemeId() == 0){
            return false;
        }
        return true;
    }

    private void buildOrgTableByRootNum(String rootNum, Map<String, List<DynamicObject>> holders, int level) {
        // Recursion stops past the maximum company level, which also bounds the number of
        // companylevel columns used.
        if (level > InvStructureTableService.getMaxCompanyLevel()) {
            return;
        }
        // Depth-first: each subsidiary row is written, then its own subsidiaries at the next
        // level, so rows come in pre-order with the level giving the column used.
        if (holders.containsKey(rootNum)) {
            // Siblings are ordered by their entity members' position in the model's entity tree
            // through levelCompareReOrg.
            holders.get(rootNum).stream().sorted((org1, org2) -> {
                if (org1 == null || org2 == null) {
                    return 0;
                }
                IDNumberTreeNode tree1 = MemberReader.findEntityMemberById(getCtx().getModelNum(), org1.getLong("entity.id"));
                IDNumberTreeNode tree2 = MemberReader.findEntityMemberById(getCtx().getModelNum(), org2.getLong("entity.id"));
                return levelCompareReOrg(tree1, tree2);
            }).forEach(holder -> {
                createOrgTableNewRow(holder, level);
                buildOrgTableByRootNum(holder.getString("entity.number"), holders, level + 1);
            });
        }
    }

    private int levelCompareReOrg(IDNumberTreeNode tree1, IDNumberTreeNode tree2) {
        // Orders two entity members by tree position. At the same level, members with the same
        // parent compare by their sequence, and otherwise their parents' sequences are compared.
        int levelCompareRe = 0;
        if (tree1.getLevel() == tree2.getLevel()) {
            if (tree1.getParent() == tree2.getParent()) {
                levelCompareRe = tree1.getdSeq() - tree2.getdSeq();
            } else {
                levelCompareRe = tree1.getParent().getdSeq() - tree2.getParent().getdSeq();
            }
        } else {
            // At different levels, the deeper member climbs to the shallower one's level, then the
            // same-level rule applies; e.g. levels 3 and 2 compare the first member's parent with
            // the second.
            levelCompareRe = Math.min(tree1.getLevel(), tree2.getLevel());
            do {
                if (levelCompareRe != tree1.getLevel()) {
                    tree1 = tree1.getParent();
                }
                if (levelCompareRe != tree2.getLevel()) {
                    tree2 = tree2.getParent();
                }
            }while (tree1.getLevel() != tree2.getLevel());
            levelCompareRe = levelCompareReOrg(tree1, tree2);
        }
        return levelCompareRe;
    }

    private void createOrgTableNewRow(DynamicObject holder, int level) {
        // One row per subsidiary, with its name in the column for its level and its direct scale.
        int row = getModel().createNewEntryRow("entryentity");
        getModel().setValue("companylevel"+level, packShowName(holder.getString("entity.name"), holder.getString("entity.number")), row);
        getModel().setValue("directscale", holder.getBigDecimal("directscale"), row);
        // Other shareholders sorted by indirect scale, largest first; only the first N are shown,
        // where N is the smaller of the maximum shareholder count and the number of shareholders.
        List<DynamicObject> otherHolders = holder.getDynamicObjectCollection("entryentity").parallelStream().sorted((c1,c2)-> c2.getBigDecimal("indirectscale").compareTo(c1.getBigDecimal("indirectscale"))).collect(Collectors.toList());
        // With 5 shareholders and a maximum of 3, columns 1 to 3 are filled with the three
        // largest.
        int shareholderNum = Math.min(InvStructureTableService.getMaxShareholderLevel(), otherHolders.size());
        for (int i = 1; i <= shareholderNum; i++) {
            DynamicObject otherHolder = otherHolders.get(i - 1);
            // Makes columns up to the current shareholder count visible; this is a no-op when they
            // are already shown.
            setShareholderVisible(true, shareholderNum);
            getModel().setValue("shareholder" + i, this.packShowName(otherHolder.getString("shareholder.name"), otherHolder.getString("shareholder.number")), row);
            getModel().setValue("indirectscale" + i, otherHolder.getBigDecimal("indirectscale").stripTrailingZeros().toPlainString(), row);
        }
    }

    private String packShowName(String name, String number) {
        // Formats an org label according to the display type field, as the tree labels are
        // formatted.
        return TreeBuilder.formatDisplayName(getModel().getValue("showorgtype").toString(), name, number, "");
    }

    public static Date getYearFirst(Long yearid) {
        // Parses the year number from the year member; a non-numeric value would raise
        // NumberFormatException.
        int year = Integer.parseInt(PeriodUtils.getYear(yearid));
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar first zeroes all fields, so the result is January 1 at
        // 00:00:00.000 of that year in the default time zone.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    private QFBuilder getIsolationQFilter(){
        // Scopes change-report deletion in createReport to the current model and share case.
        long shareCaseId = invShareCaseF7Com.getShareCaseId();
        long modelId = getModelId();
        return InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
    }

}
