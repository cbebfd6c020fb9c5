/*
 * Shows bcm_intrreportentity records for the chosen templates within one model in a bill list.
 * initialize binds the list to that form and registers the provider, filter and package listeners.
 * setFilter limits rows to the model from "KEY_MODEL_ID" and the template ids in "tmplIds", sorted
 * by template number and then entity number. packageData formats the template version column.
 * afterCreateNewData sets and locks the model field, then refreshes the list.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @description 对账模板报表关系表显示类
 */
public class IntrTmplReportRecordPlugin extends  AbstractBaseListPlugin{

    private static String ORDERBY_STR = "papertemplate.number asc,entity.number asc";

    // 面板标识，页面定义中自定义
    private static final String billlistap = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) getControl(billlistap);
        billList.setBillFormId("bcm_intrreportentity");
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                // Forwards to the inherited beforeCreateListDataProvider, so the parent class
                // still supplies the provider.
                beforeCreateListDataProvider(args);
            }
        });
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);

    }


    @Override
    public void packageData(PackageDataEvent e) {
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "papertemplate.versionnumber":
                    BigDecimal versionnumber = e.getRowData().getBigDecimal("papertemplate.versionnumber");
                    // The version is shown with one decimal after a "V": 1.5 becomes "V1.5", 2
                    // becomes "V2.0", and null becomes an empty string.
                    e.setFormatValue(versionnumber == null ? "" : String.format("V%.1f", versionnumber.floatValue()));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = null;
        Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        // The "tmplIds" parameter is passed as-is as the value of the "in" condition.
        qFilter.and("papertemplate.id", "in", this.getView().getFormShowParameter().getCustomParam("tmplIds"));
        e.getQFilters().add(qFilter);
        e.setOrderBy(ORDERBY_STR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            //返回按钮
            case "close":
                this.getView().close();
                break;
            //刷新
            case "refresh":
                refresh();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model",LongUtil.toLong(modelId));
        // The model is shown for context but cannot be edited.
        this.getView().setEnable(false, "model");
        refresh();
    }


    private void refresh() {
        BillList billList = (BillList) getControl(billlistap);
        billList.refresh();
    }
}
