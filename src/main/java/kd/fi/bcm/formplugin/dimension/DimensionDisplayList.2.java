package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    protected static String dimensionCacheKey = "select";

    protected static String memberformCacheKey = "memberformCache";

    /**
     * Swaps the selected dimension's dseq with the entry just before it in dimDys, so the array
     * must be ordered by dseq ascending. The page cache under dimensionCacheKey must hold the
     * selected dimension id as a decimal string, or parseLong throws.
     */
    private void moveUpDim(DynamicObject[] dimDys){
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        List<DynamicObject> waitDys = new ArrayList<>(2);
        for(int i=0;i<dimDys.length;i++){
            DynamicObject dimDy = dimDys[i];
            if(dimId != dimDy.getLong("id")){
                continue;
            }
            selectedDimSeq = dimDy.getInt("dseq");
            // The neighbour above decides the rule: the swap only goes ahead when it is a
            // user-defined member tree. Otherwise a tip is shown and nothing is saved.
            DynamicObject preDim = dimDys[i-1];
            String entityName = preDim.getString("membermodel");
            if(!"bcm_userdefinedmembertree".equals(entityName)){
                getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序", "DimensionDisplayList_215",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // For example, selected dseq 5 and previous dseq 4 become 4 and 5. Both rows are saved
            // together so no two dimensions end up sharing a dseq.
            int preDseq = preDim.getInt("dseq");
            preDim.set("dseq",selectedDimSeq);
            dimDy.set("dseq",preDseq);
            waitDys.add(preDim);
            waitDys.add(dimDy);
            break;
        }

        // The list stays empty when the selected id is not in dimDys, and then nothing is saved.
        if(waitDys.size()>0){
            SaveServiceHelper.save(waitDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 下移维度
     * @param dimDys
     */
    private void moveDownDim(DynamicObject[] dimDys){
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        Optional<DynamicObject> selectedDyOp = Arrays.stream(dimDys).filter(x->dimId==x.getLong("id")).findFirst();
        // If the selected id is not in dimDys, the method does nothing and shows no message.
        if(selectedDyOp.isPresent()){
            List<DynamicObject> waitDys = new ArrayList<>(2);
            DynamicObject selectedDy = selectedDyOp.get();
            selectedDimSeq = selectedDy.getInt("dseq");
            for(DynamicObject dimDy:dimDys){
                int nextDseq = dimDy.getInt("dseq");
                if(selectedDimSeq>=dimDy.getInt("dseq")){
                    continue;
                }
                // For example, selected dseq 3 and next dseq 4 become 4 and 3.
                dimDy.set("dseq",selectedDimSeq);
                selectedDy.set("dseq",nextDseq);
                waitDys.add(dimDy);
                waitDys.add(selectedDy);
                break;
            }

            if(waitDys.size()>0){
                SaveServiceHelper.save(waitDys.toArray(new DynamicObject[0]));
            }else{
                getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序", "DimensionDisplayList_215",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 确认新增
     * @param confirmCallBack
     */
    private void addNewDimConfirm(String confirmCallBack) {
        String detailMsg = ResManager.loadKDString("维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。",
                "DimensionDisplayList_11", "fi-bcm-formplugin");
        this.getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
                "DimensionDisplayList_12", "fi-bcm-formplugin"), detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(confirmCallBack, this));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // A missing model id and the value "0" both mean no model is chosen, and no toolbar action
        // runs.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        } else {
            // Import, cut and paste are first checked against the consolidation scheme clicked in
            // the tree. This happens before the member-selection check below.
            if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste").contains(key)) {
                String entityNumber = getPageCache().get(memberformCacheKey);
                String cslSchemeId = this.getPageCache().get("csltreenodeclick");
                if (!this.checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
                    return;
                }
            }
            List<Long> selectMembers = this.getSelectMembers();
            // Keys outside noControlButtons need a valid member selection. checkSelectMember
            // returning true stops the action.
            if (!noControlButtons.contains(key) && this.checkSelectMember(selectMembers)) {
                return;
            }
            Boolean isLG = false;
            Boolean isFin = false;
            String dimensionNum = null;
            String errMsg = null;
            Map<String, Object> param = new HashMap<>();
            // syncmember gathers its inputs here and runs in the switch below. The model type sets
            // isLG/isFin, and the tree's focus node supplies the dimension whose number goes into
            // param.
            if ("syncmember".equals(key)) {
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                String modelType = HWModelParamUtil.getModelType(model.getLong("id"));

                isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
                isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());

                TreeView tv = this.getControl("treeviewap");
                String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
                QFilter qf = new QFilter("id", "=", dimensionKeyID);
                DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", qf.toArray());

                dimensionNum = dimension.getString("number");
                param.put("model",((DynamicObject)getModel().getValue("model")).getString("shownumber"));
                param.put("dimension",dimensionNum);
            } else if ("dimensionmodifylog".equals(key)) {// 维度修改日志表
                ListShowParameter parameter = new ListShowParameter();
                // 表单标识
                parameter.setFormId("bos_list");
                parameter.setBillFormId("bcm_dimensionmodifylog");
                // 设置操作权限
                parameter.setHasRight(true);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置过滤条件
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // 模型过滤
                qFilters.add(new QFilter("model", "=", this.getModelId()));
                parameter.setListFilterParameter(listFilterParameter);
                // 打开列表布局
                this.getView().showForm(parameter);
            } else if ("setmapping".equals(key)) {
                ListShowParameter parameter = new ListShowParameter();
                // 表单标识
                parameter.setBillFormId("bcm_bdmapping");
                // 生成页面标识
                parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
            switch (key) {
                case "baritemaddsub":
                case "baritemaddlevel":
                    addNew(key);
                    break;
                case "baritemdel":
                    deleteMember();
                    break;
                case "baritemaddscheme":
                    addScheme();
                    break;
                case "baritemrefresh":
                    baritemrefresh();
                    break;
                case "definedproperty":
                    definedproperty();
                    break;
                case "baritemsysimp":
                    //组织/变动汇率视图 系统导入时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    systemImport();
                    break;

                case "newenumtype":
                    // 新建枚举类型
                    enumEvent();
                    break;

                case "newenum":
                    newEnum();
                    break;

                case "baritemcut":
                case "baritempaste":
                    memberCutAndPaste(key);
                    break;

                case "baritemdowm":
                case "baritemup":
                    downAndUpMember(key);
                    break;

                case "baritemaddshare":
                    addShare();
                    break;

                case "datapermission":
                    showMemberPermView();
                    break;

                case "barimportcc":
                    //组织/变动汇率视图 导入时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    barimportcc();
                    break;
                case "barsycn":
                    sychDimMember();
                    break;
                case "barexportcc":
                    //组织/变动汇率视图 导出时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    barexportcc();
                    break;

                case "barorgview":
                    dimensionOrgView();
                    break;
                case "baraccview":
                    dimensionAccView();
                    break;
                case "barsycnbymember":
                    DynamicObject dim = this.getDimension();
                    if (dim == null) {
                        return;
                    }
                    String entityName = dim.getString("membermodel");
                    String clickKey = "barsycnbymember";
                    DynamicObject selectObj = null;
                    //内部单位维度右键同步动态计算需要展示当前选中的节点，而不展示formid下的id，因为formid显示的是集团内部公司的父结点
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
                        BillList billList = this.getControl("billlistap");
                        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                        if (selectedRows.size() != 1) {
                            getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18",
                                    "fi-bcm-formplugin", new Object[0]));
                            return;
                        }

                        selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number", new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()).toArray());
                    } else {
                        DynamicObject member = this.getSelectMember();
                        if (member == null) {
                            return;
                        }
                        selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
                                new QFilter("id", "=", member.getLong("id")).toArray());
                    }
                    // Leaf and non-leaf members get different callback ids, so the confirm handler
                    // can treat them differently. When no row is found the id stays
                    // "barsycnbymember".
                    if (selectObj != null) {
                        if (selectObj.getBoolean("isleaf")) {
                            clickKey = "barsycnbymemberleaf";
                        } else {
                            clickKey = "barsycnbymember";
                        }
                    }
                    String msg = String.format(ResManager.loadKDString("是否同步“%1$s”的动态计算？", "DimensionDisplayList_19",
                                    "fi-bcm-formplugin", new Object[0]),
                            (selectObj != null ? selectObj.getString("number") : null) + "|"
                                    + (selectObj != null ? selectObj.getString("name") : null));

                    // The Wait confirm type applies to this confirm only; the other confirms in
                    // this method use OKCancel.
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait,
                            new ConfirmCallBackListener(clickKey, this));

                    break;
                case "syncmember":
                    // Only LG and FIN model types support member synchronisation; any other type
                    // aborts with a business exception.
                    if (!isLG && !isFin) {
                        throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20",
                                "fi-bcm-formplugin", new Object[0]));
                    }
                    errMsg = sysMainMember(isFin, isLG, param);
                    String log;
                    // A non-empty errMsg means a partial failure. Only the log is written here;
                    // the details are shown in a popup after the refresh.
                    if (StringUtils.isNotEmpty(errMsg)) {
                        log = ResManager.loadKDString("同步成员部分失败。", "DimensionDisplayList_21",
                                "fi-bcm-formplugin", new Object[0]);
                        OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateandmodify(), log, getModelId());
                    } else {
                        getView().showMessage(
                                ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin", new Object[0]));
                        log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin", new Object[0]);
                        OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateandmodify(), log, getModelId());
                    }
                    // Members are refreshed in both outcomes, and before the popup opens, so the
                    // tree already shows whatever was synchronised.
                    refreshMembers();
                    if (StringUtils.isNotEmpty(errMsg)) {
                        // 弹窗展示同步失败的原因，过长时截断
                        if (errMsg.length() > 10000) {
                            errMsg = errMsg.substring(0, 10000);
                        }
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("bcm_popup_windows");
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setCustomParam("info", errMsg);
                        getView().showForm(parameter);
                    }
                    break;
                case "introducesynchro":
                    // The key is kept in the page cache so the "introduceSynchro" confirm callback
                    // can tell what started it.
                    this.getPageCache().put("introducesynchro", key);
                    getView().showConfirm(
                            ResManager.loadKDString("引入同步将会全量按照引入数据源去同步名称，确认是否执行？", "DimensionDisplayList_213",
                                    "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("introduceSynchro", this));
                    break;
                case "lastImportView":
                    this.showLastImportView();
                    break;
                case "showconfig":
                    this.openShowConfig();
                    break;
                case "adddifprocess":
                    PreDimensionUtil.createDifProcess(this.getView(), this.getModelId());
                    writeLog(OpItemEnum.ADD.getName(), ResManager.loadKDString("合并差额成员生成成功。", "DimensionDisplayList_214",
                            "fi-bcm-formplugin", new Object[0]));
                    this.refreshMembers();
                    break;
                case "addadjust":
                    this.addAdjustPeriod();
                    break;
                case "memreferreport":
                    this.showRrportOfMemberRefer();
                    break;
                case "customprotmp":
                    this.downloadCusProTmp();
                    break;
                case "customproimp":
                    this.downloadCusProImp();
                    break;
            }
        }
    }

    /**
     * Opens the last-import comparison list in a new main tab. The selected dimension id, model id
     * and member entity go in as string parameters, and the parent form and page ids let the new
     * page reach this view.
     */
    private void showLastImportView() {
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", this.getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
        parameter.setCustomParam("entityName", this.getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
        // The success log is written right after showForm, without waiting for any result from the
        // opened page.
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(),
                OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

}
