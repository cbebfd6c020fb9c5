/*
 * Lets the user pick export templates in a dialog and exports each chosen template, queuing one
 * browser download per file produced. On creation, the template bill list is filtered by the
 * billFormId and TemplateType passed in the show parameters. On OK, billFormId selects one of
 * three export routes: dimension mapping, report adjustment, or dimension member export. Each
 * route reads modelId, schemeId, selectData or adjustids from the same custom parameters. After
 * the exports, an operation log line is written for each relevant row of the parent view's tree
 * entry, with a success or failure status.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportExecute;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.adjust.report.AbjustExportUtil;

/**
 * 模板导出
 */
public class ExportTemplatePlugin extends AbstractFormPlugin {

    /**
     * Field keys for the parent's tree entry rows, and the custom parameter key for the model id
     * used when logging.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String MODELID = "modelId";

    /**
     * Localized labels that writeExportLogEntity joins into the operation log text.
     */
    private String getOperationExport(){
        return ResManager.loadKDString("导出","ExportTemplatePlugin_0",  "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","ExportTemplatePlugin_1",  "fi-bcm-formplugin");
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败","ExportTemplatePlugin_2",  "fi-bcm-formplugin");
    }
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExportTemplatePlugin.class);
    
    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a listener, and click() still checks the key before acting.
        this.addClickListeners("btnok");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // With a blank billFormId no filter is set, so the list shows whatever its default query
        // returns.
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
        if (!StringUtils.isBlank(billFormId)) {
            BillList list = this.getControl("billlistap");
            FilterParameter filterParameter = new FilterParameter();
            String templateType = (String) getView().getFormShowParameter().getCustomParam("TemplateType");
            // Keeps templates of the given business object whose type matches TemplateType or is
            // null, so untyped templates appear for every type.
            filterParameter.setFilter(new QFilter("bizobject.number", QCP.equals, billFormId)
                    .and(new QFilter("templatetype", QCP.equals, templateType).or(new QFilter("templatetype", QCP.is_null, null))));
            list.setQueryFilterParameter(filterParameter);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // Read before exporting so that both the success and failure logs can use it;
            // writeExportLog skips logging when it is null.
            DynamicObjectCollection  data = this.getView().getParentView().getModel().getEntryEntity("treeentryentity");
            // Only the dimension member branch assigns this; in the other two branches it stays
            // null, so the log covers every tree row.
            Object selectData = null;
            try {
                String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
                ExportExecute exportor;
                if ("bcm_dimmembermappingimp".equals(billFormId) || "bcm_dimmembwelkin".equals(billFormId)) {
                    FormView formView = (FormView) this.getView();
                    exportor = new ExportExecute();
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    // Primary keys of the selected templates; with nothing selected the loop is
                    // skipped, yet the success log at the end is still written.
                    Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
                        for (Object object : templates) {
                            String routeAppId = formView.getFormShowParameter().getServiceAppId();
                            // modelId and schemeId must be passed as Long here; a missing value
                            // fails on unboxing, and that exception is not caught below.
                            long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
                            long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
                            long template = (Long) object;
                            String url = "";
                            if ("bcm_dimmembwelkin".equals(billFormId)) {
                                // 导出维度映射增强模板
                                url = exportor.exportDimMemberMappingWelkin(routeAppId, billFormId, modelId, schemeId, template, billFormId);
                            } else {
                                // 导出维度映射模板
                                url = exportor.exportDimMemberMapping(routeAppId, billFormId, modelId, schemeId, template, billFormId);
                            }
                            // Each template yields its own URL, so several selections queue
                            // several download actions.
                            this.getClientViewProxy().addAction("download", url);
                        }
                } else if ("bcm_rptadjust".equals(billFormId)) {
                    //调整导出
                    MethodOpProxy.createInstance(getBizAppId(),getCurModelNumber(),this.getClass(),"rptadjust_exportlist").executeWithResult(()->{
                        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
                        BillList billList = (BillList) this.getView().getControl("billlistap");
                        JSONArray pkIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("adjustids");
                        Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
                        Map<Object,String> resultMap = null;
                        try {
                            long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
                            // One call exports every selected template for the given adjustment
                            // ids; the values of the returned map are download URLs.
                            resultMap = AbjustExportUtil.export(modelId,routeAppId,pkIds,templates,true,true, "");
                        } catch (IOException e) {
                            logger.error(e);
                            // The failure log is written here because the outer catch handles only
                            // IOException and never sees the rethrown KDBizException.
                            writeExportLog(data,null,getOperationStstusFail());
                            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
                        }
                        if (resultMap != null) {
                            for (String url : resultMap.values())
                                this.getClientViewProxy().addAction("download", url);
                        }
                        return null;
                    });
                } else {
                    FormView formView = (FormView) this.getView();
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
                    selectData = this.getView().getFormShowParameter().getCustomParam("selectData");

                    for (Object object : templates) {
                        String routeAppId = formView.getFormShowParameter().getServiceAppId();
                        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
                        long template = (Long) object;
                        // This route reads schemeId as a String while the mapping route casts it
                        // to Long, so each caller must pass the matching type.
                        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeId");
                        Map<String, Object> outputParams = new HashMap<>();
                        outputParams.put("modelId", modelId);
                        outputParams.put("schemeId", schemeId);
                        // When present, selectData is an id list that is handed to the export and
                        // that also limits which rows get logged.
                        if (selectData != null) {
                            List<Long> selectIds = (List<Long>) selectData;
                            outputParams.put("selectData", selectIds);
                        }
                        ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                        exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                       // The tree form id is derived from the import form id by replacing every
                       // "imp", so "bcm_dimmembimp" would become "bcm_dimmembtree".
                       String url = exportExecuteStrategyContext.export(routeAppId, template, billFormId, billFormId.replaceAll("imp", "tree"), outputParams);
                        this.getClientViewProxy().addAction("download", url);
                    }
                }
                // Reached only when every export in the chosen branch returns normally.
                writeExportLog(data,selectData,getOperationStstusSuccess());
            } catch (IOException e) {
                writeExportLog(data,selectData,getOperationStstusFail());
                throw new KDBizException(e,new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * Writes nothing when data is null. When selectData is null, every row is logged; otherwise
     * only rows whose id is in the list are logged. For example, rows with ids 1, 2, 3 and
     * selectData [2] produce one entry.
     */
    private void writeExportLog(DynamicObjectCollection data,Object selectData,String status) {
        if (data != null) {
            if (selectData == null) {
                for(int i = 0; i < data.size(); ++i) {
                    writeExportLogEntity(data.get(i),status);
                }
            } else {
                List<Long> selectIds = (List<Long>) selectData;
                for(int i = 0; i < data.size(); ++i) {
                    if ((selectIds.contains(data.get(i).getLong(ID))))
                        writeExportLogEntity(data.get(i),status);
                }
            }
        }
    }

    private void writeExportLogEntity(DynamicObject dy, String status) {
        // The log text is number, a space, name, a comma, then the export label and status; number
        // A01 and name Cash give "A01 Cash," followed by those two labels.
        String log = String.format("%s %s,%s%s",dy.getString(NUMBER),dy.getString(NAME),getOperationExport(),status);
        // The entry is logged against the parent view and the modelId custom parameter, which must
        // be a Long.
        OperationLogUtil.writeOperationLog(getView().getParentView(),getOperationExport(),log,(Long) getView().getFormShowParameter().getCustomParam(MODELID));
    }

    //调用回调方法
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reloads the template list whenever a child form opened from this one closes.
        BillList list = this.getControl("billlistap");
        list.refreshData();
    }

    public IClientViewProxy getClientViewProxy() {
        // Download actions are queued through this client-side proxy service.
        return this.getView().getService(IClientViewProxy.class);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public String getCurModelNumber() {
        // A model id of 0 returns an empty number without querying; a missing model id fails when
        // unboxed for the comparison.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId == 0L)
            return "";
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model","number",new QFilter("id",QCP.equals,modelId).toArray());
        // Returns an empty string when no bcm_model row has that id.
        return  Objects.isNull(modelDy) ? "" : modelDy.getString(NUMBER);
    }
}
