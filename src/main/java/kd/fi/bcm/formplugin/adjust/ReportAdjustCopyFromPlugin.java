/*
 * Embeds the adjustment list in its own panel and copies the adjustments picked there. The target
 * model, scenario, year and period come from this form's custom parameters. Both handlers build
 * the same page id from this page and the current user, which is how the click handler finds the
 * embedded list. Plain and loss-scheme copies run AdjustCopyOperation, while skip-org copies run
 * AdjustSkipOrgCopyOperaiton. Each copy is started asynchronously before the copy operation log
 * opens.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSkipOrgCopyOperaiton;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 抵消分录内容复制插件
 */
public class ReportAdjustCopyFromPlugin extends AbstractBaseFormPlugin {

    /**
     * The button whose copy runs with the loss-scheme flag set.
     */
    private static final String BTN_INVANNACC ="btn_invannacc";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = new FormShowParameter();
        // The page id is copyFrom_<this page id>_<user id>, for example copyFrom_p1_42. click
        // rebuilds it to reach the list view, so both formats must stay identical.
        parameter.setPageId(String.format("%s_%s_%s","copyFrom", this.getView().getPageId(), RequestContext.get().getUserId()));
        parameter.setFormId("bcm_rptadjust_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // The list receives this form's custom parameters unchanged.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_INVANNACC,"btn_copy","btn_skiporgcopy");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // True only for btn_invannacc; it is passed to AdjustCopyOperation and not used by the
        // skip-org copy.
        boolean isExcuteLossScheme = StringUtil.equals(BTN_INVANNACC,((Control) evt.getSource()).getKey());
        IFormView parent = this.getView().getView(String.format("%s_%s_%s", "copyFrom", this.getView().getPageId(), RequestContext.get().getUserId()));
        BillList billList = parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] ids = listSelectedRows.getPrimaryKeyValues();
        // Nothing is copied unless at least one list row is selected.
        if(ids==null || ids.length<1){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u884c\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002","ReportAdjustCopyFromPlugin_2","fi-bcm-formplugin"));
            return;
        }
        long model = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // These casts need the year, period and scenario custom parameters to be present as Long
        // values.
        long tarYear = ((Long) this.getView().getFormShowParameter().getCustomParam("bcm_fymembertree"));
        long tarPeriod = ((Long) this.getView().getFormShowParameter().getCustomParam("bcm_periodmembertree"));
        long tarScene = ((Long) this.getView().getFormShowParameter().getCustomParam("bcm_scenemember"));
        List<Long> idList = Arrays.stream(ids).map(LongUtil::toLong).collect(Collectors.toList());

        switch (((Control) evt.getSource()).getKey()) {
            case BTN_INVANNACC:
            case "btn_copy":
            case "btn_skiporgcopy":
                AdjustCopyOperation adjustCopyOperation = null;
                //跳层报表复制
                if ("btn_skiporgcopy".equals((((Control) evt.getSource()).getKey()))){
                    AdjustCopySetParam param = new AdjustCopySetParam();
                    param.setCsl((Long) this.getView().getFormShowParameter().getCustomParam("cslscheme"));
                    param.setTarPeriod(tarPeriod);
                    param.setTarScene(tarScene);
                    param.setTarYear(tarYear);
                    // The new input currency is read from the embedded list's model, not from this
                    // form.
                    param.setNewInputCurrency(LongUtil.toLong(parent.getModel().getValue("currency_id")));
                    param.setTarCalLog(((Long) this.getView().getFormShowParameter().getCustomParam("bcm_templatecatalog")));
                    param.setTarOrg(LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("bcm_entitymembertree")));
                    adjustCopyOperation = new AdjustSkipOrgCopyOperaiton(model,idList,param);
                }else {
                    adjustCopyOperation = new AdjustCopyOperation(model, tarScene,
                            tarYear, tarPeriod, idList, isExcuteLossScheme);
                }
                // The copy runs asynchronously; the log opened next is for the same target model,
                // scenario, year and period.
                adjustCopyOperation.asynexcute();
                Map<String, Object> f7Map = new HashMap<>();
                f7Map.put("model", model);
                f7Map.put("scenario", tarScene);
                f7Map.put("year", tarYear);
                f7Map.put("period", tarPeriod);
                AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), AdjustOperTypeEnum.COPYOPERATION, f7Map, null);
                break;
            default:
                break;
        }
    }
}
