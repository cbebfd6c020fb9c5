package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * These are the page cache keys for the refresh callback, the selected dimension id and the
     * current member form.
     */
    protected static String dimenRefreshKey = "research";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * These are the member tree forms whose import is allowed directly.
     */
    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree", "bcm_accountmembertree", "bcm_changetypemembertree",
            "bcm_userdefinedmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_scenemembertree");


    /**
     * 引入同步
     */
    private void introduceSynchro() {
        DynamicObject dim = this.getDimension();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, this.getModelId());
            int count = introductionContext.doIntroduction();
            // The member cache is cleared and the list reloaded only when at least one record
            // changed. The log entry and the notification below are still written when the count
            // is zero.
            if (count > 0) {
                String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                OlapServiceHelper.clearDimMemberCache(modelNumber, (String)this.getPageCache().get("dimensionNum"));
                this.baritemrefresh();
            }

            String dimName = dim.getString("name");
            String desc = dimName + " " + String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]), count);
            this.writeLog(OpItemEnum.INTRODUCE.getName() + OpItemEnum.SYNC.getName(), desc, entityName);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]), count));
        }

    }
    
    /**
     * The order of the branches decides the service. "Account" goes to addAccountMember whenever
     * isFin is true, even if isLG is also true. It reaches createAndUpdate only when isFin is
     * false. "Entity" and "Currency" ignore both flags. The "dimension" entry and any flag that
     * gets tested must be non-null, or unboxing and equals throw.
     */
    private String sysMainMember(Boolean isFin,Boolean isLG,Map param) {
        String dimensionNum = (String) param.get("dimension");
        String errMsg = null;
        if (dimensionNum.equals("Entity")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[]{param});
        }else if (dimensionNum.equals("Currency")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[]{param});
        }else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[]{param});
        }else if (isLG && Arrays.asList("Account","Custom1").contains(dimensionNum)) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[]{param});
        }else {
            // Any other dimension and flag combination is refused, not ignored.
            throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin", new Object[0]));
        }
        return errMsg;
    }

    /**
     * This returns true only when the cached clicked scheme id equals the model's
     * "DefaultRateScheme" id. That check runs for the Entity dimension and also when no dimension
     * is selected. Any other dimension gives false at once.
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = this.getDimension();
        if(selectDimensionDynamicObject != null && !"Entity".equals(selectDimensionDynamicObject.getString("number"))) {
            return false;
        } else {
            String cslSchemeId = (String)this.getPageCache().get("csltreenodeclick");
            QFilter qf = (new QFilter("number", "=", "DefaultRateScheme")).and("model", "in", this.getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
            return dy != null && cslSchemeId != null ? dy.getString("id").equals(cslSchemeId) : false;
        }
    }

    /**
     * The import operation is the same for the listed forms and for the two extra ones at line
     * 119. Any other form only gets a tip.
     */
    private void barimportcc() {
        String entityName = (String)this.getPageCache().get(memberformCacheKey);
        if (entityName != null && !entityName.isEmpty()) {
            if (importSupportedList.contains(entityName)) {
                this.invokeOperation();
            } else if (entityName.equals("bcm_icmembertree")||entityName.equals("bcm_structofextend")) {
                this.invokeOperation();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin", new Object[0]));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        }
    }


    private void barexportcc() {
        String entityName = (String)this.getPageCache().get(memberformCacheKey);
        if (entityName != null && !entityName.isEmpty()) {
            TreeView treeView = this.getControl("treeviewap");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // "bcm_icmembertree" may export with no focused tree node. Every other member form
            // needs a focus on "treeviewap".
            if (entityName.equals("bcm_icmembertree") || !StringUtils.isEmpty(focusNodeId)) {
                // Only the user-defined dimension passes the focused node on, as "userDimId". For
                // every other form it is cleared before export.
                if (!entityName.equals("bcm_userdefinedmembertree")) {
                    focusNodeId = null;
                }
                exportData(entityName, focusNodeId);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(3000));
            }


        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if("bcm_structofextend".equals(entityName)){
            entityNameImp = "bcm_extmemberimp";
        }else {
            // Every "tree" in the name becomes "imp", so "bcm_accountmembertree" looks up
            // templates for "bcm_accountmemberimp". "bcm_structofextend" has no "tree" in it, so
            // line 154 maps it by hand.
            entityNameImp = entityName.replace("tree", "imp");
        }
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);
        List<Long> selectTreeNode = this.getSelectTreeNodeID(isINCOMBol);
        int entryRowCount = getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId;
        modelId = this.getModelId();
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // A template qualifies when templatetype is "IMPT" or unset.
        qb.add((new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", null)));
        if ("bcm_entitymembertree".equals(entityName)) {
            // The entity dimension is narrowed to one template by number, and that number depends
            // on isRPT.
            String template = this.isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
            qb.add(new QFilter("number", "=", template));
        }

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
        } else {
            String schemeId = null;
            // Only the entity export carries a scheme. In CM mode it comes from the focused scheme
            // node and is required. In RPT mode it is the model's default scheme. Otherwise it
            // stays null.
            if(entityName.equals("bcm_entitymembertree")) {
                if(this.isCM()) {
                    TreeView treeView = this.getControl("cslschemetree");
                    schemeId = treeView.getTreeState().getFocusNodeId();
                    if(Objects.isNull(schemeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } else if(this.isRPT()) {
                    schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
                }
            }

            // With several matching templates the user picks one in a modal form. With exactly
            // one, the export runs at once with that key.
            if (pkIds.size() > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_selectexporttemplate");
                showParameter.setCustomParam("TemplateType", "IMPT");
                showParameter.setCustomParam("billFormId", entityNameImp);
                showParameter.setCustomParam("modelId", modelId);
                showParameter.setCustomParam("schemeId", schemeId);
                if (isINCOMBol){
                    showParameter.setCustomParam("selectData",selectTreeNode);
                }else if (size > 0 && size < entryRowCount){
                    showParameter.setCustomParam("selectData",selectTreeNode);
                }
                // 设置弹窗的打开方式为模态窗口
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);

            } else {
                try {
                    FormView formView = (FormView)this.getView();
                    String routeAppId = formView.getFormShowParameter().getServiceAppId();
                    Map<String, Object> outputParams = new HashMap<String, Object>();
                    outputParams.put("modelId", modelId);
                    outputParams.put("userDimId", focusNodeId);
                    outputParams.put("schemeId", schemeId);
                    if (isINCOMBol){
                        outputParams.put("selectData",selectTreeNode);
                    }else if (size > 0 && size < entryRowCount){
                        outputParams.put("selectData",selectTreeNode);
                    }
                    ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                    exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                    String url = exportExecuteStrategyContext.export(routeAppId, (Long)pkIds.get(0), entityNameImp, entityName, outputParams);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getClientViewProxy().addAction("download", url);
                    }
                    DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                    // The export log is written only when the tree entry has rows.
                    if (datas != null && !datas.isEmpty()) {
                        OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), this.getModelId());
                    }

                } catch (IOException e) {
                    // The checked IOException from the export is rethrown as a business exception.
                    throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
                }
            }

        }
    }

    /**
     * When the flag is true, the ids come from the bill list's selected primary keys. When it is
     * false, they come from the selected tree-entry row indexes, mapped to each row's "id". The
     * list is empty when nothing is selected.
     */
    private List<Long> getSelectTreeNodeID(boolean bol){
        List<Long> dynamicIds = new ArrayList<>(16);
        if (bol) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues;
            primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for(Object o : primaryKeyValues) {
                dynamicIds.add(LongUtil.toLong(o));
            }
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
             int[] selectRows = treeEntryGrid.getSelectRows();
             if (selectRows.length > 0){
                 for (int i : selectRows){
                     DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", i);
                     long id = entryRowEntity.getLong("id");
                     dynamicIds.add(id);
                 }
             }
        }
        return dynamicIds;
    }

    /**
     * This is true only when the focused node on "treeleft" has number "ICOEntity". With no focus
     * it is false. A focused id must parse as a long.
     */
    private boolean checkICOEntity(){
        TreeView treeleft = this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if ("ICOEntity".equals(number)) {
            return true;
        }
        return false;
    }

    private void baritemrefresh() {
        deleteSearchCache();
        String entityName = (String)this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        // The cut-member caches are cleared, so a paste after refresh cannot use members cut
        // before it.
        this.getPageCache().put("cutmember",null);
        this.getPageCache().put("allcutmember",null);
        this.getView().setEnable(true, new String[]{"baritemdel"});
        // The refresh flag lives in the current thread's cache.
        ThreadCache.put("isRefresh", true);
    // The table page for entity, account and user-defined members rebuilds the list. It then
    // disables the structure-editing buttons, including delete, which was enabled just above.
    // Every other case reloads the tree and shows sync-by-member again.
    if ("show_table".equals(this.getPageCache().get("pageItem")) && ("bcm_entitymembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
        this.buildMemberList();
            this.getView().setEnable(false, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
            getView().setVisible(false, "barsycnbymember");
        } else {
            getView().setVisible(true, "barsycnbymember");
            this.refreshMembers();
        }


    }

    private void definedproperty() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelid = getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        // If the cached dimension id matches no record, nothing opens and no tip is shown.
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            // 设置弹窗的打开方式为模态窗口
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]), dimensionName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 新增共享
     */
    private void addShare() {
        // A rate organization view blocks adding shared members before any other check.
        if(this.checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
        } else {
            String modelId = (String)this.getPageCache().get("KEY_MODEL_ID");
            String dimId = (String)this.getPageCache().get(dimensionCacheKey);
            String entityName = (String)this.getPageCache().get(memberformCacheKey);
            if(StringUtils.isNotEmpty(dimId)) {
                String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
                // These dimensions never accept shared members. Every other dimension id in the
                // cache goes on.
                if(!"Process".equals(dimNum) && !"Currency".equals(dimNum) && !"InternalCompany".equals(dimNum) && !"Scenario".equals(dimNum) && !"DataSort".equals(dimNum) && !"DataType".equals(dimNum) && !"Actual".equals(dimNum) && !"MyCompany".equals(dimNum)) {
                    this.deleteSearchCache();
                    FormShowParameter showParameter = new FormShowParameter();
                    if("Entity".equals(dimNum)) {
                        if(this.isCM()) {
                            String focusNodeId = ((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                            if(Objects.isNull(focusNodeId)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }

                            // The focused scheme node must parse as a long. A node with nodetype 0
                            // is refused, per the message, as a view classification.
                            QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
                            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
                            if(scheme.getInt("nodetype") == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("组织视图分类无法新增共享。", "DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }

                            showParameter.setCustomParam("cslscheme", focusNodeId);
                        } else if(this.isRPT()) {
                            // RPT mode needs no scheme focus and always uses the model's default
                            // scheme.
                            String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
                            showParameter.setCustomParam("cslscheme", schemeId);
                        }
                    }

                    showParameter.setCustomParam("opType", "new");
                    showParameter.setFormId("bcm_sharinglist");
                    showParameter.setCustomParam("dimensionId", dimId);
                    showParameter.setCustomParam("KEY_MODEL_ID", modelId);
                    showParameter.setCustomParam("memberentity", entityName);
                    showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
                    showParameter.setCustomParam("dimensionnumber", dimNum);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // When the sharing form closes, it reports back under dimenRefreshKey.
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

}
