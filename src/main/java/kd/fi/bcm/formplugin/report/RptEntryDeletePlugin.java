/*
 * Drives a dialog where the user picks fiscal years and periods for a report model and confirms
 * resetting their report preparation status. The model id comes from the KEY_MODEL_ID custom
 * parameter and scopes both F7 pickers through beforeF7Select. The reset-process flag is shown
 * only to users with root permission on the model, and only when the lock measure check is false.
 * OK validates that both pickers are filled, then shows one of two confirmations depending on the
 * flag. A Yes answer hands the selected ids and the flag back to the parent form and closes the
 * dialog.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 报表模型-打回重制
 */
public class RptEntryDeletePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * These keys name the form fields and are reused as the keys of the map returned to the
     * parent.
     */
    private static final String PERIOD = "period";
    private static final String IS_RESET_REPORT_PROCESS = "isresetreportprocess";
    public static final String YEAR = "year";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
        // Both multi-select fields send their F7 event to this plugin, and beforeF7Select tells
        // them apart by property name.
        MulBasedataEdit year = (MulBasedataEdit)this.getControl(YEAR);
        MulBasedataEdit period = (MulBasedataEdit)this.getControl(PERIOD);
        year.addBeforeF7SelectListener(this);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String userId = RequestContext.get().getUserId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), modelId);
        if (!isAdmin) {
            // The next statement sets this visibility again for every user, so the combined
            // condition there decides the final state.
            this.getView().setVisible(false, "isresetreportprocess");
        }
        boolean isDataLockOpen = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
        // Visible only when the user is an admin and the lock measure check returns false.
        this.getView().setVisible(isAdmin && !isDataLockOpen, IS_RESET_REPORT_PROCESS);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_ok".equals(key)){
            DynamicObjectCollection yearColl=(DynamicObjectCollection) getModel().getValue(YEAR);
            DynamicObjectCollection periodColl=(DynamicObjectCollection) getModel().getValue(PERIOD);
            // Both a year and a period must be chosen; otherwise a tip is shown and no
            // confirmation opens.
            if(yearColl.isEmpty() || periodColl.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择财年期间。",
                        "RptEntryDeletePlugin_1", "fi-bcm-formplugin"));
                return;
            }
            // An unset flag counts as false; confirmCallBack reads it the same way.
            boolean isResetReportProcess = (getModel().getValue(IS_RESET_REPORT_PROCESS) == null) ? false : (boolean)getModel().getValue(IS_RESET_REPORT_PROCESS);
            if(isResetReportProcess) {
                // Both confirmations use callback id "del", so confirmCallBack treats them alike
                // and only the wording differs.
                this.getView().showConfirm(ResManager.loadKDString("确定重置所选报表模板、财年、期间的编制状态，且取消编制完成并打回已上报的报表？",
                        "RptEntryDeletePlugin_3", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "del", this ));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？",
                        "RptEntryDeletePlugin_0", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "del", this ));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if("del".equals(evt.getCallBackId())) {
            // Any other result, such as Cancel, leaves the dialog open with its selections.
            if(evt.getResult() == MessageBoxResult.Yes) {

                // Values are read again here, when the user confirms, rather than carried over
                // from click.
                DynamicObjectCollection yearColl=(DynamicObjectCollection) getModel().getValue(YEAR);
                DynamicObjectCollection periodColl=(DynamicObjectCollection) getModel().getValue(PERIOD);
                boolean isResetReportProcess = (getModel().getValue(IS_RESET_REPORT_PROCESS) == null) ? false : (boolean)getModel().getValue(IS_RESET_REPORT_PROCESS);

                // The map holds year as a list of ids, period as a list of ids, and the flag as a
                // boolean.
                Map<String,Object> map=new HashMap<>();
                map.put(YEAR, getPKArray(yearColl));
                map.put(PERIOD, getPKArray(periodColl));
                map.put(IS_RESET_REPORT_PROCESS, isResetReportProcess);
                getView().setReturnData(map);
                getView().returnDataToParent(map);
                getView().close();
            }

        }
    }

    /**
     * Each row of a multi-basedata collection holds the chosen record under fbasedataid, and its
     * id is collected in row order. An empty collection gives an empty list.
     */
    private List<Object> getPKArray(DynamicObjectCollection coll){
        List<Object> list = new ArrayList<>();
        coll.forEach(n ->
                list.add(n.getDynamicObject("fbasedataid").get("id"))
        );
        return list;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        ListShowParameter showParameter=(ListShowParameter) evt.getFormShowParameter();

        //剔除公共的期间、财年成员
        List<String> specificPeOrFY = Arrays.asList("LastPeriod","CurrentPeriod", "LastYear", "CurrentYear", "AllYear");
        QFilter adjustFilter = null;
        // For the period picker with a year value, normal periods exclude isadjust '1', and
        // adjustment periods of the model are ORed back in. Every selected year must appear in
        // useyear, because each like is joined with and; for years FY1 and FY2, useyear must
        // contain both.
        if(PERIOD.equals(evt.getProperty().getName())){
            if(getModel().getValue(YEAR) != null) {
                DynamicObjectCollection fyDCollection = (DynamicObjectCollection) getModel().getValue(YEAR);
                adjustFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
                adjustFilter.and("isadjust","=", "1");
                for (DynamicObject fy : fyDCollection) {
                    adjustFilter.and("useyear", "like", "%" + fy.getString("fbasedataid.number") + "%");
                }
                qFilter.and(QFilter.of("isadjust !='1' or isadjust is null"));
            }
        }
        // These two conditions go only into qFilter, so the adjustment side of the OR is not
        // restricted by parent or number.
        qFilter.and("parent", "!=", 0);
        qFilter.and("number", "not in", specificPeOrFY);
        showParameter.getListFilterParameter().setFilter(adjustFilter != null ? qFilter.or(adjustFilter) : qFilter);
    }
}
