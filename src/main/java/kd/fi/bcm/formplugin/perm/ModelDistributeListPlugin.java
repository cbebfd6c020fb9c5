/*
 * Backs the list of model permission records (bcm_modelperm) that a user may see, and drives the
 * actions run on a selected model from its toolbar. The list is built in steps: setFilter first
 * deletes orphaned permission rows and then adds permission, application, status and enable
 * filters, and a replaced data provider tags each row as manage or use. Toolbar clicks arrive in
 * itemClick, which opens child forms with close callbacks or, for delete, asks for confirmation;
 * confirmCallBack and closedCallBack finish that work and refresh the list. The upgrade action
 * adds the MyCompany dimension where a model lacks it, adds an AutoCWP audit-trail member where it
 * is missing, and resets some member properties. Most actions read the first selected row of the
 * billlistap control and resolve it from a permission id to a model id before acting.
 */
package kd.fi.bcm.formplugin.perm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExportJsonServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.PermControlEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 模型管理
 */
public class ModelDistributeListPlugin extends AbstractListPlugin implements ClickListener, IOperationLog, BCMBaseFunction {
    /**
     * Shared logger, written to when a delete starts and ends, and when an exception is caught
     * while writing an operation log.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);
    private static final String DOWNLOAD = "download";
    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_OLAPIMPORT = "btn_olapimport";
    private static final String BTN_OLAPEXTRACT = "btn_olapextract";
    private static final String BTN_OLAP_OPELOG = "btn_olapopelog";
    private static final String BTN_OLAPQUERY = "btn_olapquery";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Key of the bill list control whose selected rows most actions read; the selected primary
     * keys are bcm_modelperm ids, not model ids.
     */
    private static final String BILLLISTTAP = "billlistap";
    /**
     * Used both as the toolbar item key and as the close callback id, so closedCallBack can
     * refresh the list after the management form closes.
     */
    private static final String DISTRIBUTE = "distribute";
    /**
     * Used both as the toolbar item key and as the confirm callback id; the delete itself runs
     * only in confirmCallBack.
     */
    private static final String TBLDEL = "tbldel";
    /**
     * Custom parameter key that carries this list's business entity number to each child form
     * opened here.
     */
    private static final String PARENTFORMID="parentFormId";
    /**
     * Item key for soft removal; closedCallBack matches the same text as a literal when the
     * pre-delete list closes.
     */
    private static final String MODEL_REMOVAL = "modelremoval";
    /**
     * Item key that opens the list of models already removed.
     */
    private static final String PRE_DEL_MODEL = "predelmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the click listener of the grid view, so grid item clicks reach
        // itemClick.
        ListGridView list = (ListGridView) getView().getControl("gridview");
        list.addClickListener(this);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        // Acts only on column cells. Row data is left unchanged; only the displayed text may be
        // replaced.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            // 非中文环境下翻译起始期间文本
            if (StringUtil.equals(key, "model.beginperiodtext")) {
                // The cell text is expected to start with a two-character year word that matches a
                // FyEnum name. It throws if the cell is null or shorter than two characters.
                String value = e.getRowData().get(key).toString();
                // Under zh_CN and zh_TW the stored Chinese text is shown as is; every other locale
                // gets a rebuilt text.
                boolean needTranslation = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
                if (needTranslation) {
                    String year = value.substring(0, 2);
                    // Only text whose prefix names the current or previous year, and which holds
                    // both 年 and 月, is rewritten; any other text shows unchanged.
                    if ((FyEnum.CURRENT.getName().equals(year) || FyEnum.PRE.getName().equals(year)) &&
                            value.contains("年") && value.contains("月")) {
                        // The month number lies between the two-character prefix and the final 月.
                        // For example, a five-character value gives substring(2, 4), the two month
                        // digits; text that is not numeric makes parseInt throw.
                        String mouth = value.substring(2, value.length() - 1);
                        // The current-year word maps to FyEnum's current-year string and the
                        // previous-year word to its last-year string.
                        String newyear = FyEnum.CURRENT.getName().equals(year) ? FyEnum.getCurrentYearStr() : FyEnum.getLastYearStr();
                        // The displayed value is the year string followed by the month word that
                        // PeriodLangENEnum returns for that month index.
                        e.setFormatValue(newyear + PeriodLangENEnum.getMouthByIndex(Integer.parseInt(mouth)));
                    }
                }
            }
        }
    }

    /**
     * Each time the list is filtered, permission rows whose model exists neither in T_BCM_Model
     * nor in t_fidm_model are deleted first, so stale rows never reach the grid. Then the model
     * filters are added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ((BillList) e.getSource()).setMainOrgQFilter(null);
        // 清理体系已不存在的体系权限记录
        StringBuilder baseSql = new StringBuilder();
        // A row is an orphan only when both NOT EXISTS checks hold: no consolidation model and no
        // fidm model matches its ids.
        baseSql.append("select fid from t_bcm_modelperm t where not exists(select 1 from T_BCM_Model where fid=t.fmodelid) and not exists(select 1 from t_fidm_model where fid=t.ffidmmodelid);");
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet result = DB.queryDataSet(this.getClass().getName(), BCMConstant.DBROUTE, baseSql.toString(), null)) {
            Iterator<Row> rows = result.iterator();
            while (rows.hasNext()) {
                Row memberRow = rows.next();
                Long id = memberRow.getLong("fid");
                ids.add(id);
            }
        }
        // Skips the delete call when there is nothing to remove.
        if (!ids.isEmpty()) {
            // A zero-length array only tells toArray the element type; the list supplies the
            // contents.
            Long[] idArray = new Long[0];
            // A blank bcm_modelperm object is created only to get its entity type, which the
            // delete helper needs.
            DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
            DeleteServiceHelper.delete(modelPerm.getDataEntityType(), ids.toArray(idArray));
        }
        setModleFilter(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page is post-processed before the grid
        // shows it.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loads the requested page with the standard provider first, so paging and filters
                // stay as the framework builds them.
                DynamicObjectCollection doc = super.getData(start, limit);
                ApplicationTypeEnum application = ModelUtil.queryApp(ModelDistributeListPlugin.this.getView());
                // The set of model ids the user may manage is fetched again for every page
                // request.
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(this.getEntityType().getName(), application);
                for (DynamicObject d : doc) {
                    // A row gets MANAGE only when its model id is in that set; every other row
                    // gets USE, so the column is always filled.
                    if (modelIds.contains(d.getLong("model.id"))) {
                        d.set("model.permcontrol", PermControlEnum.MANAGE.getName());
                    } else {
                        d.set("model.permcontrol", PermControlEnum.USE.getName());
                    }
                }
                return doc;
            }

        });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // eb应用隐藏复制、清除和日志按钮
        String appId = getView().getFormShowParameter().getAppId();
        // The eb application hides the copy, clear and log buttons.
        if ("eb".equals(appId)) {
            getView().setVisible(false, new String[]{ "btn_copy", "btn_clear", "btn_log" });
        }
        // 非合并应用隐藏更新组织视图按钮
        if (!ApplicationTypeEnum.CM.getAppnum().equals(appId)) {
            getView().setVisible(false, new String[]{ "btn_updateorgview" });
        }
        // The upgrade bar is visible only when the global boolean parameter isShowModelUpgrade is
        // true.
        getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowModelUpgrade"), new String[]{ "bar_upgrade" });
        // On the admin page (form bcm_modelperm_manager) most model actions are hidden. A user who
        // does not manage the application also loses the filter, toolbar and grid, and returns
        // before the view log below is written.
        if(isAdminPage()) {
            getView().setVisible(Boolean.FALSE, "btn_preview","tbldel","modeldelmgr","btn_manage","tblupgrade","modelcpandtran","import","bar_upgrade","btn_updateorgview",
                    "btn_updateaccount","btn_updatedim","btn_olapimport_extract","btn_olapquery");
            if (!MemberPermHelper.isManager(getApplicationType())) {
                getView().setVisible(Boolean.FALSE, "filtercontainerap","toolbarap","gridview");
                getView().showErrorNotification(ResManager.loadKDString("该用户非应用管理员，无权限操作。", "ModelDistributeListPlugin_60", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        // The view log is written only for users who get past the admin check. It reuses resource
        // keys from AdjustTemplateList.
        writeLog(ResManager.loadKDString("查看", "AdjustTemplateList_11", FI_BCM_FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("查看成功", "AdjustTemplateList_12", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Adds the filters the grid relies on. A model shows only when the permission filter admits
     * it, its report type suits the application, its status is C and enable is 1; removalModel
     * changes status and enable, so removed models drop out of this list.
     */
    protected void setModleFilter(SetFilterEvent e){
        e.setMainOrgQFilter(null);
        // The current application decides which report types are allowed.
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("model",this.getBizEntityNumber(),sign));
        QFilter qf = null;
        // CM allows only CM models; RPT allows both PUB and RPT models. For any other application
        // qf stays null.
        if(ApplicationTypeEnum.CM == sign) {
            qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
        }else if(ApplicationTypeEnum.RPT == sign){
            qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.PUB.getOIndex())
            .or(new QFilter("model.ReportType", "=", ApplicationTypeEnum.RPT.getOIndex()));
        }
        e.getQFilters().add(qf);
        e.getQFilters().add(new QFilter("model.status","=","C"));
        e.getQFilters().add(new QFilter("model.enable","=","1"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Resolved before the key is checked, so every click loads the first selected row's
        // permission record; with nothing selected this gives 0, which the OLAP forms then
        // receive.
        long modelId = getSelectRowModelId();
        if (DISTRIBUTE.equals(key)) {
            BillList billList = (BillList) getControl(BILLLISTTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Naming an administrator needs exactly one selected row; zero or several rows only
            // show a tip.
            if (selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "ModelDistributeListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            String billId = selectedRow.getPrimaryKeyValue().toString();
            // The selected primary key is a permission id; it is read back to get the model name
            // for messages and the caption.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelperm", "model.name", new QFilter("id", "=", Long.valueOf(billId)).toArray());
            String modelName = dy.getString("model.name");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(billId, "bcm_modelperm", OpItemEnum.BTN_EDIT.getName());
            // A lock held by another user blocks editing; a lock held by the current user lets the
            // form open.
            if (lockInfo != null && !RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。", "ModelDistributeEditPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]),
                                modelName, UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
                return;
            }
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "bcm_modelperm");
            openParameter.put("pkId", billId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParam(PARENTFORMID, getBizEntityNumber());
            // Opens the permission record for editing in a modal; closing it triggers
            // closedCallBack with DISTRIBUTE, which clears the selection and refreshes.
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(String.format(ResManager.loadKDString("体系管理 - %s", "ModelDistributeListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), modelName));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DISTRIBUTE);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if ("btn_copy".equals(key)) {
            // showModelOlapView picks its form from the status: ADDNEW means copy, null means
            // clear, VIEW means the operation log.
            showModelOlapView(OperationStatus.ADDNEW);
        } else if ("btn_clear".equals(key)) {
            showModelOlapView(null);
        } else if ("btn_log".equals(key)) {
            showModelOlapView(OperationStatus.VIEW);
        } else if ("tblupgrade".equals(key)) {
            BillList billList = (BillList) getControl(BILLLISTTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ModelDistributeListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // Upgrades run one row after another on this thread. An exception from an upgrade step
            // stops the loop, and the success notice is never shown.
            upgradeModel(selectedRows);
            getView().showSuccessNotification(ResManager.loadKDString("升级完成。", "ModelDistributeListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if ("import".equals(key)) {
            // When the CMMultiModel feature entry is present, importing is refused if any
            // permission row of this application already has a model with a non-empty show number.
            // The newest such row, by createtime, names the existing model and its administrator
            // in the error.
            if (BlackListUtils.hasFeatureInCm("CMMultiModel")){
                QFBuilder qf = new QFBuilder("model.reporttype", "=", (ApplicationTypeEnum.getEnumByNumber(getBizAppId())).getOIndex());
                qf.and("model.shownumber","!=","");
                DynamicObject[] model = BusinessDataServiceHelper.load("bcm_modelperm","id,username,model",qf.toArray(),"createtime desc");
                if (model.length > 0){
                    String number = model[0].getString("model.shownumber");
                    String name = model[0].getString("username");
                    throw new KDBizException(String.format(ResManager.loadKDString("已经存在编码为“%1$s”的体系，其体系管理员为“%2$s”。当前许可不支持创建多体系。", "ModelList_14", FI_BCM_FORMPLUGIN, new Object[0])
                            ,number,name));
                }
            }
            FormShowParameter formparam = new FormShowParameter();
            formparam.setFormId("bcm_model_upload");
            formparam.getOpenStyle().setShowType(ShowType.Modal);
            formparam.setStatus(OperationStatus.ADDNEW);
            // The close callback id is the item key "import"; closedCallBack reports success only
            // when the upload form returns data.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            formparam.setCloseCallBack(closeCallBack);
            getView().showForm(formparam);
        } else if (TBLDEL.equals(key)) {
            // Selected keys are permission ids; an empty selection only shows a tip.
            Object[] ids = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();
            if (ids.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的体系。", "ModelDistributeListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                // Only the confirmation is shown here; confirmCallBack with TBLDEL runs the delete
                // when the user answers Yes.
                getView().showConfirm(ResManager.loadKDString("删除该体系后，将无法恢复，确定删除？(删除失败请检查该体系数据是否被报表模板引用，需先删除引用数据。)", "ModelDistributeListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TBLDEL, this));
                HashMap<String, String> map = getlogMessageMap();
                // Keeps the selected model's number and name, in string form, in the page cache
                // under logMessageMap.
                getPageCache().put("logMessageMap", map.toString());
            }
        } else if (BTN_PREVIEW.equals(key)) {
            cubePreview();
        } else if ("bar_upgrade".equals(key)) {
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            // The page id joins this list's page id with the form id, so each list page owns at
            // most one upgrade-manage tab; a second click activates that tab instead of opening
            // another.
            String pageId = getView().getPageId() + "bcm_upgrademanage";

            if (mainPageView.getView(pageId) == null) {
                FormShowParameter form = new FormShowParameter();
                form.setCustomParam(PARENTFORMID, getBizEntityNumber());
                form.setFormId("bcm_upgrademanage");
                form.setPageId(pageId);
                form.setStatus(OperationStatus.EDIT);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");
                form.setCustomParam("KEY_MODEL_ID", modelId);
                // The upgrade form opens through the parent view; if there is no parent view,
                // nothing opens.
                if (parentView != null) {
                    parentView.showForm(form);
                    // 激活当前view并发送给父view一个事件
                    getView().sendFormAction(parentView);
                }
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                // 激活子页面
                childFormView.activate();
                // 激活当前view并发送给子view一个事件
                getView().sendFormAction(childFormView);
            }
        } else if ("modelcpandtran".equals(key)) {
            FormShowParameter form = new FormShowParameter();
            form.setCustomParam(PARENTFORMID, getBizEntityNumber());
            form.setFormId("bcm_modelcopyandtransfer");
            BillList billList = (BillList) getControl(BILLLISTTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selected row's primary key, a bcm_modelperm id, goes to modelIdParam only when
            // exactly one row is selected; otherwise the form opens without it.
            if (selectedRows.size() == 1) {
                Long model = (Long) selectedRows.get(0).getPrimaryKeyValue();
                form.setCustomParam("modelIdParam", model);
            }
            form.setHasRight(true);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(form);
        } else if (BTN_OLAPIMPORT.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam(PARENTFORMID, getBizEntityNumber());
            param.setFormId("bcm_dataimport");
            // modelId is the value taken before the branch and may be 0 when no row is selected.
            param.setCustomParam("modelIdCust", modelId);
            param.setHasRight(true);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if (BTN_OLAPEXTRACT.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam(PARENTFORMID, getBizEntityNumber());
            param.setFormId("bcm_ea_datapush_form");
            param.setCustomParam("modelIdCust", modelId);
            param.setHasRight(true);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if (BTN_OLAPQUERY.equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam(PARENTFORMID, getBizEntityNumber());
            param.setFormId("bcm_query_mainpage");
            // Hides SQL in the query page and passes the selected model id under model_id.
            param.setCustomParam("hidesql", "true");
            param.setCustomParam("model_id", modelId);
            param.setHasRight(true);
            param.setCaption(ResManager.loadKDString("查询多维数据", "ModelDistributeListPlugin_53", FI_BCM_FORMPLUGIN, new Object[0]));

            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if(MODEL_REMOVAL.equals(key)) {
            removalModel();
        } else if (PRE_DEL_MODEL.equals(key)) {
            showPreDelModel();
        } else if("refresh".equals(key)) {
            // Refresh repeats the admin-page check from afterCreateNewData, so a user who is not a
            // manager gets the hidden grid and error again.
            if (isAdminPage()&&!MemberPermHelper.isManager(getApplicationType())) {
                getView().setVisible(Boolean.FALSE, "filtercontainerap","toolbarap","gridview");
                getView().showErrorNotification(ResManager.loadKDString("该用户非应用管理员，无权限操作。", "ModelDistributeListPlugin_60", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        } else if(BTN_OLAP_OPELOG.equals(key)) {
            showOlapDataOpeLogView();
        }
    }

    /**
     * Opens the data operation log for exactly one selected model, passing the model id resolved
     * from the permission row.
     */
    private void showOlapDataOpeLogView() {
        BillList billList = (BillList) getControl(BILLLISTTAP);
        ListSelectedRowCollection setectModels = billList.getSelectedRows();
        if(setectModels.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        Object permId = setectModels.get(0).getPrimaryKeyValue();
        // Converts the permission id to its model id; the log form is keyed by model, not by
        // permission row.
        DynamicObject modelPermDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id", new QFilter("id", "=", permId).toArray());
        formShowParameter.setFormId("bcm_olapdata_list");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("数据操作日志", "ModelDistributeListPlugin_61", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.setCustomParam("model", modelPermDy.get("model.id"));
        getView().showForm(formShowParameter);
    }

    /**
     * Gives the model id behind the first selected permission row, or 0 when nothing is selected;
     * with several rows the others are ignored.
     */
    private long getSelectRowModelId() {
        BillList billList = (BillList) getControl(BILLLISTTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return 0L;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Long modelpermId = (Long) listSelectedRow.getPrimaryKeyValue();
        // Loads only the model reference of the permission record, which is enough to read
        // model.id.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelpermId, "bcm_modelperm", "model");
        return model.getLong("model.id");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case TBLDEL:
                // Any answer other than Yes leaves the data unchanged.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Object[] ids = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();
                    // 查找选中数据的模型
                    DynamicObjectCollection modelDy = QueryServiceHelper.query("bcm_modelperm", "model.id,model.name", new QFilter("id", "in", ids).toArray());

                    Set<Long> idSet = new HashSet<>(16);
                    for (DynamicObject dy : modelDy) {
                        idSet.add(dy.getLong("model.id"));
                    }

                    // Reloads the models and rebuilds idSet from those found, so only ids still
                    // present in bcm_model go to the delete operation.
                    QFilter filter = new QFilter("id", "in", idSet);
                    DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model", "id,shownumber",new QFilter[]{filter});
                    idSet.clear();
                    for (DynamicObject dy : models) {
                        idSet.add(dy.getLong("id"));
                    }
                    log.info(String.format("begin delete model[%s],user[%s],queryString[%s].",models[0].getString("shownumber"),RequestContext.get().getUserName(),RequestContext.get().getQueryString()));

                    // 执行删除操作
                    OperateOption op = OperateOption.create();
                    String appId = getView().getFormShowParameter().getAppId();
                    // The application number is passed to the modeldel operation as the variable
                    // appnumber.
                    op.setVariableValue("appnumber", appId);
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("modeldel", "bcm_model", idSet.toArray(), op);
                    // A non-empty result message counts as failure. The first error or validation
                    // entry is shown if there is one, else the message itself; break then skips
                    // clearing the upgrade logs and refreshing.
                    if (executeOperate.getMessage() != null && !executeOperate.getMessage().isEmpty()) {
                        List<IOperateInfo> error = executeOperate.getAllErrorOrValidateInfo();
                        String errorMeg;
                        if (error.isEmpty()) {
                            errorMeg = executeOperate.getMessage();
                        } else {
                            errorMeg = error.get(0).getMessage();
                        }
                        this.getView().showTipNotification(errorMeg);
                        break;
                    }
                    // 删除选择中模型相关的升级日志
                    clearUpdateLog(idSet);
                    log.info("model delete success.");
                    getView().showSuccessNotification(ResManager.loadResFormat("删除成功。", "ModelDistributeListPlugin_57", FI_BCM_FORMPLUGIN, new Object[0]));
                    // 刷新列表
                    IListView listView = (IListView) getView();
                    // Clears the selection before refreshing, so deleted ids are not left
                    // selected.
                    listView.clearSelection();
                    listView.refresh();
                }
                break;
            // Export builds one JSON file per selected model and sends a download action to the
            // client for each URL, so several selections start several downloads.
            case "export":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("正在导出体系，请稍后。", "ModelDistributeListPlugin_29", FI_BCM_FORMPLUGIN, new Object[0])));
                    Object[] ids = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();
                    // 查找选中数据的模型
                    DynamicObjectCollection modelDy = QueryServiceHelper.query("bcm_modelperm", "model.id,model.name", new QFilter("id", "in", ids).toArray());

                    Set<Long> idSet = new HashSet<>();
                    for (DynamicObject dy : modelDy) {
                        idSet.add(dy.getLong("model.id"));
                    }
                    QFilter filter = new QFilter("id", "in", idSet);
                    DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model", "id,shownumber",new QFilter[]{filter});
                    for (DynamicObject model : models){
                        String modelid = model.getString("id");
                        String shownumber = model.getString("shownumber");
                        JSONObject json = ExportJsonServiceHelper.getModel("bcm_model",modelid);
                        String url = ExportJsonServiceHelper.downloadJsonFile(json.toJSONString(), shownumber);
                        IClientViewProxy iclient = getView().getService(IClientViewProxy.class);
                        iclient.addAction(DOWNLOAD, url);
                    }

                    // Loading is hidden after all download actions are queued.
                    getView().hideLoading();
                    HashMap<String, String> map = null;
                    // The log map holds only the first selected row, so one export log entry is
                    // written however many models were exported. A failure while logging is only
                    // logged and does not undo the export.
                    try {
                        map = getlogMessageMap();
                        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()){
                            Map.Entry<String, String> next = iterator.next();
                            String number = next.getKey();
                            String name = next.getValue();
                            this.writeLog(ResManager.loadKDString("导出", "ModelDistributeListPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s %2$s，导出成功。", "ModelDistributeListPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]),number,name));
                        }
                    } catch (Exception e){
                        log.error(e);
                    }
                }
                break;
            default:
                break;
        }

    }

    // 删除体系相关的升级信息
    private void clearUpdateLog(Set<Long> modelIdSet) {
        // Returns at once on an empty set, so no "in" filter is built with no values.
        if(modelIdSet.isEmpty()) {
            return;
        }

        QFilter modelQFilter = new QFilter("entryentity.model.id", "in", modelIdSet);
        // Loads a single upgrade-content record that references any of the models, then drops
        // every entry for those models and saves it back.
        DynamicObject upgradeContent = BusinessDataServiceHelper.loadSingle("bcm_upgradecontent","entryentity.model, entryentity.status", new QFilter[]{modelQFilter});
        if(upgradeContent != null) {
            DynamicObjectCollection entries = upgradeContent.getDynamicObjectCollection("entryentity");
            entries.removeIf(entry -> modelIdSet.contains(entry.getLong("model.id")));
            SaveServiceHelper.save(new DynamicObject[]{upgradeContent});
        }
        // Upgrade status rows are deleted outright by model id.
        QFilter modelQFilterForStatus = new QFilter("model.id", "in", modelIdSet);
        DeleteServiceHelper.delete("bcm_upgradestatus", new QFilter[]{modelQFilterForStatus});
    }

    /**
     * For each selected permission row this resolves the model and runs the upgrade steps in a
     * fixed order: the MyCompany dimension when missing, change-type properties, account
     * properties, the AutoCWP member, then the organisation scheme.
     */
    private void upgradeModel(ListSelectedRowCollection selectedRows) {
        for (ListSelectedRow row : selectedRows) {
            Long billId = (Long) row.getPrimaryKeyValue();
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id", new QFilter("id", "=", billId).toArray());
            Long modelId = dy.getLong("model.id");
            // MyCompany is created only when the model lacks it, so running the upgrade again does
            // not add a second dimension.
            if (!DimensionServiceHelper.existsMyCompanyDim(modelId)){
                upgradeMC(modelId);
            }
            upgradeChangeTypeProperty(modelId);
            upgradeAccountProperty(modelId);
            upgradeAtCwp(modelId);

            // 升级组织方案
            UpgradeServiceHelper.upgradeOrgScheme(modelId, this.getView(), null);
        }
    }

    /**
     * Adds the MyCompany system dimension to a model: a dimension row, a root member, an MCNone
     * member and one member per eligible entity, then the database defaults, a check formula and
     * the OLAP members.
     */
    private void upgradeMC(Long modelId) {
        // 构造我方组织成员
        SysDimensionEnum myCompanyEnum = SysDimensionEnum.MyCompany;
        String number = myCompanyEnum.getNumber();
        // The model number, read from cache, addresses the model in the OLAP calls further down.
        String modelNum = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "number").getString("number");

        // 我方组织维度
        DynamicObject dimension = ORM.create().newDynamicObject("bcm_dimension");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(dimension);
        dimension.set("number", myCompanyEnum.getNumber());
        dimension.set("shortnumber", myCompanyEnum.getShortnumber());
        dimension.set("name", ResManager.loadKDString("我方组织", "ModelDistributeListPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
        dimension.set("storagetype", StorageTypeEnum.UNSHARE.index);
        dimension.set("isuseddataperm", "1");
        dimension.set("issysdimension", "1");

        // The new dimension's dseq is one more than the model's highest dseq, taken from the
        // single top row in descending order. For example, a highest value of 12 gives 13.
        // realignDimSeq later rewrites every dimension's sequence.
        DynamicObjectCollection mcChildren = QueryServiceHelper.query("bcm_dimension","dseq",new QFBuilder("model","=",modelId).toArray(),"dseq desc",1);
        dimension.set("dseq",mcChildren.get(0).getInt("dseq")+1);
        dimension.set("model", modelId);
        dimension.set("membermodel", myCompanyEnum.getMemberTreemodel());
        dimension.set("membertable", myCompanyEnum.getMemberTreetable());
        dimension.set("memberform", myCompanyEnum.getMemberTreefrom());


        // The dimension is saved first so that its generated id exists before members reference
        // it; this save happens before the transaction opens.
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        long dimensionId = dimension.getLong("id");
        // 我方组织默认成员
        List<DynamicObject> memberList = new ArrayList<>();
        List<DynamicObject> memberTreeList = new ArrayList<>();
        // The root uses parentId 0, which makes createMCMember build a level-1, non-leaf node with
        // longnumber MyCompany; it is marked as a system member with dseq 1.
        createMCMember(memberList, memberTreeList, modelId, dimensionId, 0L, number, ResManager.loadKDString("我方组织", "ModelDistributeListPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]), "", 1, 1);

        // The root tree node is always the first list entry, so its id becomes the parent of every
        // later member.
        long parentId = memberTreeList.get(0).getLong("id");
        int dseq = 1;
        // 不区分我方组织
        createMCMember(memberList, memberTreeList, modelId, dimensionId, parentId, "MCNone", ResManager.loadKDString("不区分我方组织", "ModelDistributeListPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]), "", 1, dseq);

        // 参考实体成员
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "number, name, description",
                new QFBuilder("model", "=", modelId).add("number", "!=", "Entity").add("isexchangerate", "=", false).add("storagetype", "!=", StorageTypeEnum.SHARE.index).toArray());
        for (DynamicObject org : orgs) {
            createMCMember(memberList, memberTreeList, modelId, dimensionId, parentId, org.getString("number"), org.getString("name"), org.getString("description"), 0, ++dseq);
        }
        // MCNone was added second, so index 1 always holds its tree node; its id is passed to the
        // default-data and dimension-creation helpers.
        long noneId = memberTreeList.get(1).getLong("id");

        // Member saves, default data, the check formula, the sequence realignment and the OLAP
        // member creation run inside one required transaction. Any exception marks the transaction
        // for rollback and is rethrown as a KDBizException carrying the exception text.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));
                DimensionServiceHelper.afterCreateDim(modelId, dimensionId, noneId, true);

                DimensionServiceHelper.saveDefaultData4RptAdjust(modelId, dimensionId, noneId, "mycompany");
                // 我方组织校验公式
                DimensionServiceHelper.addChkFormula(modelId, myCompanyEnum.getShortnumber(), "MCNone");

                // 重新对齐维度序
                realignDimSeq(modelId);

                OlapServiceHelper.createDimensionSchemes(modelNum, number, myCompanyEnum.getShortnumber());
                OlapServiceHelper.createMember(modelNum, number, number);
                for (DynamicObject org : orgs) {
                    // Each entity becomes an OLAP member under MyCompany, in the same order as the
                    // database members.
                    OlapServiceHelper.createMember(modelNum, "MyCompany", org.getString("number"), 1, "MyCompany");
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * Resets every dimension's dseq for a model. System dimensions without a mapped field take
     * their fixed order from SysDimensionEnum. A mapped dimension gets 20 plus the number after
     * the first three characters of its field name; for example, a suffix of 5 gives 25.
     */
    private void realignDimSeq(long modelId) {
        DynamicObject[] dimensions = BusinessDataServiceHelper.load("bcm_dimension", "number, dseq, fieldmapped", new QFBuilder("model", "=", modelId).toArray());
        for (DynamicObject dim : dimensions) {
            if (StringUtils.isEmpty(dim.getString("fieldmapped"))) {
                dim.set("dseq", SysDimensionEnum.getEnumByNumber(dim.getString("number")).getDesq());
            } else {
                dim.set("dseq", 20 + Integer.parseInt(dim.getString("fieldmapped").substring(3)));
            }
        }

        SaveServiceHelper.save(dimensions);
    }

    /**
     * Builds one member and its tree node and appends them to the two lists in the same order, so
     * list positions match between them. Ids are generated here, so the tree can point to the
     * member before either is saved.
     */
    private void createMCMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId, long parentId, String number, String name, String description, int issysmember, int dseq) {
        DynamicObject member = ORM.create().newDynamicObject("bcm_mycompanymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_mycompanymembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        // parentId 0 marks the root. The root's longnumber is MyCompany and a child's is
        // MyCompany!number; children aggregate with ADD, the root has no operator, and the root is
        // level 1 and not a leaf, children level 2 and leaves.
        memberTree.set("longnumber", parentId == 0L ? "MyCompany" : "MyCompany!" + number);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", parentId == 0L ? "" : AggOprtEnum.ADD.sign);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", issysmember);
        memberTree.set("isleaf", parentId != 0L);
        memberTree.set("level", parentId == 0L ? 1 : 2);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    /**
     * Builds one audit-trail member and its tree node as a system leaf, with the caller giving
     * level, dseq and the aggregation sign. Both lists are appended in matching order, as in
     * createMCMember.
     */
    private void createATMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, long modelId, long dimensionId,
                                long parentId, String number, String name, String aggoprt, String description, int dseq, int level) {
        DynamicObject member = ORM.create().newDynamicObject("bcm_audittrialmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_audittrialmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        // longnumber is set to AuditTrail!ATTotal!number only when isExistAuditTrailDimension()
        // returns true; otherwise it keeps whatever the init helper set.
        if(isExistAuditTrailDimension()){
            memberTree.set("longnumber", "AuditTrail!ATTotal!" + number);
        }
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    /**
     * Runs only for models that have a change-type dimension. The listed change-type members get
     * ismerge false and datafrom NULL; numbers not found are skipped and nothing fails.
     */
    private void upgradeChangeTypeProperty(Long modelId) {
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))){
            QFBuilder qf = new QFBuilder();
            qf.add("model","=",modelId);
            qf.add("number","in", new String[]{"BBOY","BBOY01","BBOY02","BBOY03","BBOY04","BFLY","BOP"});
            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_changetypemembertree", "ismerge, datafrom", qf.toArray());
            for (int i = 0; i < dos.length; ++i) {
                dos[i].set("ismerge", Boolean.FALSE);
                dos[i].set("datafrom", DataFromEnum.NULL.getValue());
            }
            SaveServiceHelper.save(dos);
        }
    }

    /**
     * 多维数据复制、清除、查看操作日志
     * @param operationStatus
     *            OperationStatus.ADDNEW--copy | null--clear | OperationStatus.VIEW--view
     */
    private void showModelOlapView(OperationStatus operationStatus) {
        BillList billList = (BillList) getControl(BILLLISTTAP);
        ListSelectedRowCollection setectModels = billList.getSelectedRows();
        // Exactly one row must be selected; any other count only shows a tip.
        if(setectModels.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String formid = "bcm_model_olap";
        ShowType showType = ShowType.Modal;
        String caption = ResManager.loadKDString("多维数据清除", "ModelDistributeListPlugin_37", FI_BCM_FORMPLUGIN, new Object[0]);
        // Only the log view opens as a tab. Its page id joins the form id, the user id and the
        // permission id, so the same user and model reuse one tab, which is activated instead of
        // reopened.
        if(OperationStatus.VIEW == operationStatus) {
            formid = "bcm_modelolap_recordpage";
            showType = ShowType.MainNewTabPage;
            caption = ResManager.loadKDString("多维数据操作日志", "ModelDistributeListPlugin_38",FI_BCM_FORMPLUGIN, new Object[0]);
            formShowParameter.setPageId(formid + RequestContext.get().getUserId()+ setectModels.getPrimaryKeyValues()[0]);
        } else if(OperationStatus.ADDNEW == operationStatus) {
            caption = ResManager.loadKDString("多维数据复制", "ModelDistributeListPlugin_39", FI_BCM_FORMPLUGIN, new Object[0]);
        }

        IFormView mainView = getView().getMainView();
        // If a page with that id is already open in the main view, it is activated and sent a form
        // action; nothing new opens.
        if(mainView != null && mainView.getView(formShowParameter.getPageId()) != null) {
            IFormView childFormView = mainView.getView(formShowParameter.getPageId());
            // 激活子页面
            childFormView.activate();
            // 激活当前view并发送给子view一个事件
            getView().sendFormAction(childFormView);
        } else {
            IFormView parentView = getView().getParentView();
            Object permId = setectModels.get(0).getPrimaryKeyValue();
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name", new QFilter("id", "=", permId).toArray());
            formShowParameter.setFormId(formid);
            formShowParameter.getOpenStyle().setShowType(showType);
            formShowParameter.setCaption(caption + "-" + modelDy.getString("model.name"));
            formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
            formShowParameter.setCustomParam("model", modelDy.get("model.id"));
            // The form receives true only for copy; both clear and log receive false.
            formShowParameter.setCustomParam("operationStatus",OperationStatus.ADDNEW == operationStatus);
            // The form opens through the parent view when there is one, otherwise from this view.
            if(parentView != null) {
                parentView.showForm(formShowParameter);
                // 激活当前view并发送给父view一个事件
                getView().sendFormAction(parentView);
            } else {
                getView().showForm(formShowParameter);
            }

            // Only the log view writes an operation log entry; a failure while writing it is
            // logged and not shown.
            if(OperationStatus.VIEW == operationStatus){
                try {
                    HashMap<String, String> map = getlogMessageMap();
                    Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, String> next = iterator.next();
                        String number = next.getKey();
                        String name = next.getValue();
                        this.writeLog(ResManager.loadKDString("操作日志查看", "ModelDistributeListPlugin_40", FI_BCM_FORMPLUGIN, new Object[0]),
                                String.format(ResManager.loadKDString("%1$s %2$s，操作日志查看成功。", "ModelDistributeListPlugin_41", FI_BCM_FORMPLUGIN, new Object[0]),number,name));
                    }
                } catch (Exception e){
                    log.error(e);
                }
            }
        }
    }

    /**
     * Sets isparticipmerge true on every account tree member of the model except exchange-rate
     * accounts, and saves them in one batch.
     */
    private void upgradeAccountProperty(Long modelid) {
        QFilter qfilter = new QFilter("model", "=", modelid);
        qfilter.and("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bcm_accountmembertree", "isparticipmerge", new QFilter[]{qfilter});
        for (int i = 0; i < accounts.length; ++i) {
            accounts[i].set("isparticipmerge", Boolean.TRUE);
        }
        SaveServiceHelper.save(accounts);
    }

    /**
     * Adds the AutoCWP audit-trail member when the model lacks it. A second run finds it and does
     * nothing.
     */
    private void upgradeAtCwp(Long modelid) {
        QFilter qfilter = new QFilter("model", "=", modelid);
        qfilter.and(new QFilter("dimension.number", "=", DimTypesEnum.AUDITTRIAL.getNumber()));
        qfilter.and(new QFilter("number", "=", "AutoCWP"));
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", new QFilter[]{qfilter});
        if(obj == null){
            qfilter = new QFilter("model", "=", modelid);
            qfilter.and(new QFilter("dimension.number", "=", DimTypesEnum.AUDITTRIAL.getNumber()));
            qfilter.and(new QFilter("number", "=", "ADJE"));
            // The ADJE node of the audit-trail dimension supplies both the dimension id and the
            // parent id for the new member.
            DynamicObject parent = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id, dimension.id, number, longnumber, dseq", new QFilter[]{qfilter});
            String modelNum = BusinessDataServiceHelper.loadSingleFromCache(modelid, "bcm_model", "number").getString("number");
            List<DynamicObject> memberList = new ArrayList<>();
            List<DynamicObject> memberTreeList = new ArrayList<>();
            // AutoCWP is created as a level-4 system leaf with dseq 6 and ADD aggregation.
            createATMember(memberList, memberTreeList, modelid, parent.getLong("dimension.id"), parent.getLong("id"), "AutoCWP", ResManager.loadKDString("自动底稿式", "ModelDistributeListPlugin_42", FI_BCM_FORMPLUGIN, new Object[0]), AggOprtEnum.ADD.sign, "", 6, 4);
            // The two saves and the OLAP member creation share one transaction. Any exception
            // marks it for rollback and is rethrown as a KDBizException.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));
                    // In OLAP the member is placed under ATTotal, the same parent its longnumber
                    // names.
                    OlapServiceHelper.createMember(modelNum, "AuditTrail", "AutoCWP", 1, "ATTotal");
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.toString());
                }
            }

        }
    }
    
    /**
     * Cancels the default double-click action, so a row opens only through the hyperlink or the
     * toolbar.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 取消双击列表事件
        evt.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IListView listView = (IListView) getView();
        switch (actionId) {
            // The management form has closed: clear the selection and refresh, so the changed
            // administrator shows.
            case DISTRIBUTE:
                listView.clearSelection();
                listView.refresh();
                break;
            case "import":
                // The upload form signals success by returning data; an empty result means cancel
                // and leaves the list as it is.
                if (!ObjectUtils.isEmpty(e.getReturnData())) {
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ModelDistributeListPlugin_47", FI_BCM_FORMPLUGIN, new Object[0]));
                    // One import log entry is written per entry in the selection map, which is at
                    // most one; errors while logging are only logged.
                    try {
                        HashMap<String,String> mp = getlogMessageMap();
                        Iterator<Map.Entry<String, String>> iterator = mp.entrySet().iterator();
                        while (iterator.hasNext()){
                            Map.Entry<String, String> next = iterator.next();
                            this.writeLog(ResManager.loadKDString("导入", "ModelDistributeListPlugin_48", FI_BCM_FORMPLUGIN, new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s %2$s，导入成功。", "ModelDistributeListPlugin_55", FI_BCM_FORMPLUGIN, new Object[0]),next.getKey(),next.getValue()));
                        }
                    } catch (Exception e1){
                        log.error(e1);
                    }
                    listView.clearSelection();
                    listView.refresh();
                }
                break;
            case "edit":
                listView.refresh();
                break;
            case "upgradeorgschemecallback":
                // Upgrade info is shown only when the org-scheme upgrade form returns data.
                if (e.getReturnData() != null) {
                    UpgradeServiceHelper.showUpgradeInfo(e.getReturnData().toString(), getView());
                }
                break;
            case "modelremoval":
                // Refreshes after the removed-models list closes; the case then falls through to
                // default, which only breaks.
                BillList billlistap = (BillList) this.getView().getControl(BILLLISTTAP);
                billlistap.refresh();
            default:
                break;
        }
    }

    /**
     * Maps the first selected model's show number to its name. With no selection the map is empty,
     * so the log loops that use it write nothing.
     */
    private HashMap<String,String> getlogMessageMap(){
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        HashMap<String, String> map = new HashMap<>();
        if(!selectedRows.isEmpty()) {
            Long modelpermId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // Loads the whole permission record so that the model's shownumber and name can be
            // read through it.
            DynamicObject modelperm = BusinessDataServiceHelper.loadSingle(modelpermId, "bcm_modelperm");
            map.put(modelperm.getString("model.shownumber"),modelperm.getString("model.name"));
        }
        return map;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the model number columns are taken over; any other hyperlink keeps its
        // default action.
        if ("model_shownumber".equals(args.getFieldName()) || "model_number".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            Object focusRowPkId = list.getFocusRowPkId();
            // The focused row's key is a permission id, so it is resolved to the model before the
            // model form opens.
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name", new QFilter("id", "=", focusRowPkId).toArray());
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelDy.get("model.id"), "bcm_model");
            BaseShowParameter param = new BaseShowParameter();
            param.setFormId("bcm_model");
            // The model form gets the permission id as pid and the model id as its primary key;
            // closing it uses "edit", which refreshes the list.
            param.setCustomParam("pid", focusRowPkId);
            param.setPkId(model.getLong("id"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setStatus(OperationStatus.EDIT);
            param.setCloseCallBack(new CloseCallBack(this, "edit"));
            getView().showForm(param);
        }
    }

    /**
     * Opens the model overview for the first selected row. EB and BGMD applications use
     * eb_modelview; every other application uses bcm_modelview.
     */
    private void cubePreview() {
        BillList billList = (BillList) getControl(BILLLISTTAP);
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        if(!selectModels.isEmpty()) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            String appNum = ModelUtil.queryApp(getView()).getAppnum();
            param.setFormId("bcm_modelview");
            if(appNum.equals(ApplicationTypeEnum.EB.appnum) || appNum.equals(ApplicationTypeEnum.BGMD.appnum)) {
                param.setFormId("eb_modelview");
            }
            param.setStatus(OperationStatus.VIEW);
            Object permId = selectModels.get(0).getPrimaryKeyValue();
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_modelperm", "model.id,model.name", new QFilter("id", "=", permId).toArray());
            // The overview is keyed by model id, resolved from the selected permission id.
            param.setCustomParam("KEY_MODEL_ID", modelDy.getLong("model.id"));
            getView().showForm(param);
            HashMap<String,String> map = null;
            // The overview log is written after the form is shown; a logging failure is only
            // logged.
            try {
                map = getlogMessageMap();
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, String> next = iterator.next();
                    String number = next.getKey();
                    String name = next.getValue();
                    this.writeLog(ResManager.loadKDString("体系概览", "ModelDistributeListPlugin_49", FI_BCM_FORMPLUGIN, new Object[0]),
                            String.format(ResManager.loadKDString("%1$s %2$s，体系概览成功。", "ModelDistributeListPlugin_50", FI_BCM_FORMPLUGIN, new Object[0]),number,name));
                }
            } catch (Exception e){
                log.error(e);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public String getBizEntityNumber() {
        String name = getModel().getDataEntityType().getName();
        // When the list runs on the generic bos_list model, the bill form id from the show
        // parameters is returned in place of that generic name.
        if ("bos_list".equals(name)) {
            return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        }
        return name;
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * Builds an application log entry from the operation name, its description, getModelId() and
     * the business entity number, and adds it through the log service.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        // Opening is allowed only for a system administrator of the application named by the app
        // id; anyone else is cancelled with a message before the list is built.
        boolean bSYS = ModelPermCommon.isSysAdmin(ApplicationTypeEnum.getEnumByNumber(appId));
        String unableShowInfo = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。", "ModelDistributeListPlugin_52", FI_BCM_FORMPLUGIN, new Object[0]);

        if (!bSYS) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }
    }

    /**
     * Soft-removes the model behind the first selected row and saves it. The record stays in
     * bcm_model; enable becomes "0" and status becomes REMOVAL, so setModleFilter no longer shows
     * it.
     */
    private void removalModel() {
        BillList billList = (BillList) getControl(BILLLISTTAP);
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        if (selectModels.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        Long modelPermId = (Long) selectModels.get(0).getPrimaryKeyValue();
        QFilter qf = new QFilter("id", "=", modelPermId);
        DynamicObject modelPerm = QueryServiceHelper.queryOne("bcm_modelperm", "model.id", qf.toArray());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelPerm.getLong("model.id"), "bcm_model");
        // The permission row can point to a model that no longer loads; that case only shows a
        // tip.
        if(dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("所选体系不存在，请重新选择。", "ModelDistributeListPlugin_58", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        dynamicObject.set("enable", "0");
        dynamicObject.set( "status", ModelStatusEnum.REMOVAL.getValue());
        dynamicObject.set("modifier",RequestContext.get().getCurrUserId());
        // One Date value is used for both the modify time and the removal time, so the two match
        // exactly.
        Date date = new Date();
        dynamicObject.set("modifytime",date);
        dynamicObject.set("removaltime",date);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "ModelDistributeListPlugin_59", FI_BCM_FORMPLUGIN, new Object[0]));
        // Clears the selection before refreshing, so the removed row is not left selected.
        billList.clearSelection();
        billList.refresh();
    }

    private void showPreDelModel() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_modelremoval_list");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the removed-models list sends "modelremoval" to closedCallBack, which refreshes
        // the grid.
        param.setCloseCallBack(new CloseCallBack(this, "modelremoval"));
        getView().showForm(param);
    }

    /**
     * The admin variant is the list whose bill form id is bcm_modelperm_manager; getView() must be
     * a ListView for this cast to work.
     */
    private boolean isAdminPage() {
        return Objects.equals(((ListView) getView()).getBillFormId(), "bcm_modelperm_manager");
    }

}
