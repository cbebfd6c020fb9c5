/*
 * Shows report adjustment entries summed per adjustment, currency, year and period, with the
 * debit-minus-credit difference, and opens the adjustment behind a clicked row. A "query" command
 * reaching dealMsg carries a QFBuilder, and resetDiffEntry uses it to query, group and sum the
 * adjustment data. refreshAdjustDiffEntry then rewrites the entryentity grid. A hyperlink click
 * finds the matching bcm_rptadjust key and hands it to openAdjustPage, which opens the entry form
 * in a new main tab. afterCreateNewData caches the model id from the KEY_MODEL_ID custom parameter
 * and starts the grid empty.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

public class ReportAdjustDiffQueryPlugin extends AbstractAdjustBaseListPlugin implements MainPage {

    public static final String FILTER_CONDITION="query_condition";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        // The click listener is only attached when the page actually has the entryentity grid.
        if(grid!=null){
            grid.addHyperClickListener(new HyperLinkClickListener() {
                @Override
                public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                    // The clicked cell's text is taken as the adjustment number, whichever
                    // hyperlink column was clicked.
                    String adjustNumber =getModel().getValue(hyperLinkClickEvent.getFieldName(),hyperLinkClickEvent.getRowIndex()).toString();
                    QFilter qf = new QFilter("number","=",adjustNumber).and(new QFilter("model", QCP.equals,getModelId()));
                    // Year and period of the clicked row narrow the match only for the
                    // adjustnumber column; other hyperlink columns match on number and model
                    // alone. The filter is extended through and() without keeping its result, so
                    // this relies on and() changing qf itself.
                    if ("adjustnumber".equals(hyperLinkClickEvent.getFieldName())) {
                        qf.and(new QFilter("year", QCP.equals,((DynamicObject)getModel().getValue("year",hyperLinkClickEvent.getRowIndex())).getLong("id")))
                                .and(new QFilter("period", QCP.equals,((DynamicObject)getModel().getValue("period",hyperLinkClickEvent.getRowIndex())).getLong("id")));
                    }
                    //查询并打开新页面
                    List<Object> hyId = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qf.toArray(), null, 1);
                    // With a limit of 1, at most one key comes back; when none is found the user
                    // gets a tip and nothing opens.
                    if(hyId.isEmpty()){
                        getView().showTipNotification(ResManager.loadKDString("分录已不存在，请检查数据。", "ReportAdjustDiffQueryPlugin_0", "fi-bcm-formplugin",new Object[0]));
                    }else{
                        openAdjustPage((Long) hyId.get(0));
                    }
                }
            });
        }
    }

    /**
     * 打开分录
     *
     * @param pkId
     */
    protected void openAdjustPage(Object pkId) {
        // Only the entity, multiplecurrency and process fields are loaded, which are all the
        // fields this method reads.
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", "entity,multiplecurrency,process", new QFilter("id",QCP.equals,pkId).toArray());
        String sProcess = adjustDy.getString("process");
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", getModelId());
        param.setCustomParam("OpenSource", "offsetSearchHyperLink");
        // The entity id is passed as selectedNodeId, so the opened form gets the adjustment's
        // organization as its node.
        param.setCustomParam("selectedNodeId", adjustDy.getString("entity.id"));
        param.setCustomParam("multiplecurrency", adjustDy.getString("multiplecurrency"));
        param.setCustomParam("process", sProcess);
        AdjustModel am = getAdjustModel(pkId);
        AdjustModel adjust;
        // When no AdjustModel exists for the key, a default one is used. Otherwise check-record
        // details are filled in only when checkrecordId is non-zero.
        if (am == null) {
            adjust = buildDefaultAdjustModel();
        } else {
            if (am.getCheckrecordId() != 0L) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // The largest group index of the chosen model is sent along as maxgroup.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        // The model travels as a byte-serialized custom parameter, so the opened form must read it
        // back with the matching deserialization.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        // This plugin is notified under the action id "openPage" when the opened tab closes.
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        this.getView().showForm(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置模型到缓存中
        Long modelId = (Long)getFormCustomParam("KEY_MODEL_ID");
        // The cast and toString require the opener to have supplied a Long KEY_MODEL_ID.
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        //清空表体
        resetDiffEntry(null);
    }

    /**
     * A null builder only clears the grid; otherwise the grid is rebuilt from a fresh query.
     */
    private void resetDiffEntry(QFBuilder qfBuilder){
        if(qfBuilder != null) {
            //后台查询分录数据
            DataSet rows = QueryServiceHelper.queryDataSet(
                "bcm_adjustdatadiff",
                "bcm_rptadjustdata",
                "adjust,adjust.number as number,adjust.journaltype as journaltype,adjust.belongorg as belongorg,year,period," +
                    "adjust.bussnesstype as bussnesstype,adjust.extendfrom as extendfrom,adjust.sourcetype as sourcetype," +
                    "adjust.name as name,currency,adjust.status as status" +
                    ",debit,credit",
                qfBuilder.toArray(), null)
                //根据分录汇总
                .groupBy(new String[]{"adjust", "currency", "year", "period", "number", "name", "journaltype", "belongorg", "bussnesstype", "extendfrom", "sourcetype", "status"})
                .sum("credit").sum("debit").finish();
            //同步到表体
            try {
                // Data rows sharing adjustment, currency, year and period collapse into one row.
                // For example, debits 100 and 30 with credits 0 and 130 become debit 130 and
                // credit 130.
                refreshAdjustDiffEntry(rows);
            } finally {
                // The DataSet is closed even if filling the grid throws.
                rows.close();
            }
        }else{
            getModel().deleteEntryData("entryentity");
        }

    }

    private void refreshAdjustDiffEntry( DataSet result ){

        // The business-type combo is rebuilt from BusinessTypeEnum on every refresh, with each
        // enum's text as label and its name as value. Stored bussnesstype values therefore display
        // only if they match an enum name.
        ComboEdit ce =  (ComboEdit)getControl("adjustbussnesstype");
        List<ComboItem> items =new ArrayList<>(10);
        Arrays.stream(BusinessTypeEnum.values()).forEach(p-> items.add(new ComboItem(new LocaleString(p.getText() ), p.getName())) );
        ce.setComboItems(items);
        // Old rows are removed first, so repeated queries replace the grid rather than appending
        // to it.
        getModel().deleteEntryData("entryentity");
        result.forEachRemaining(e->{

            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("adjustnumber", e.get("number"), row);
            getModel().setValue("adjustjournaltype", e.get("journaltype"), row);
            getModel().setValue("adjustbelongorg", e.get("belongorg"), row);
            getModel().setValue("year", e.get("year"), row);
            getModel().setValue("period", e.get("period"), row);
            getModel().setValue("adjustbussnesstype", e.get("bussnesstype"), row);
            getModel().setValue("extend", e.get("extendfrom"), row);
            getModel().setValue("adjustsourcetype", e.get("sourcetype"), row);
            getModel().setValue("adjustname", e.get("name"), row);
            getModel().setValue("currency", e.get("currency"), row);
            getModel().setValue("debit", e.get("debit"), row);
            getModel().setValue("adjuststatus", e.get("status"), row);
            // The summed credit is written to the field keyed "crebit".
            getModel().setValue("crebit", e.get("credit"), row);
            // The difference is debit minus credit; for example, debit 500 and credit 200 give
            // 300.
            getModel().setValue("diff", e.getBigDecimal("debit").subtract(e.getBigDecimal("credit")), row);

        });
        // Entry rows that hold no data are dropped after filling.
        getModel().clearNoDataRow();

    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the "query" operation is handled, and its first parameter must be a QFBuilder.
        if ("query".equals(com.getOperation())) {
            QFBuilder qfBuilder = (QFBuilder) com.getParam().get(0);
            resetDiffEntry(qfBuilder);
        }
    }
}
