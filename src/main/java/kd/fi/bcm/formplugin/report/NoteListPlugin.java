/*
 * Restricts the notelist bill list by a QFilter passed to the form as the custom parameter
 * qfilter. The filter is set on the list before data binding, and again whenever the list raises a
 * set-filter event. getQFilter reads the parameter on each call; when no parameter is present,
 * nothing changes.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * 批注列表过滤，加入QFilter处理
 */
public class NoteListPlugin extends AbstractFormPlugin {

    /**
     * 列表控件名
     */
    protected final static String BILLLIST_AP = "notelist";

    /**
     * 过滤字段名
     */
    protected final static String QFILTER = "qfilter";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getView().getControl(BILLLIST_AP);
        // The custom parameter is read through getQFilter, so both a JSONArray and a
        // serialized-string parameter are accepted here.
        QFilter jsonarrayfilter = getQFilter();
        if(jsonarrayfilter != null){
            billList.getFilterParameter().setFilter(jsonarrayfilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList)this.getView().getControl(BILLLIST_AP);
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                QFilter filter = getQFilter();
                if(filter != null) {
                    billList.getFilterParameter().setFilter(filter);

                }
                // The filter is also appended to the event's own filter list, but only when the
                // event carries one.
                if (filter != null && e.getQFilters() != null) {
                    e.getQFilters().add(filter);
                }
            }
        });
    }

    private QFilter getQFilter() {
        Object filter =  getView().getFormShowParameter().getCustomParam(QFILTER);
        if (filter == null) {
            return null;
        }
        // A JSONArray is converted by ReportListUtil; any other value is read through toString as
        // a serialized QFilter string.
        if(filter instanceof JSONArray) {
            return ReportListUtil.fromJsonArrayToQFilter((JSONArray) getView().getFormShowParameter()
                .getCustomParam(QFILTER));
        }
        return QFilter.fromSerializedString(filter.toString());
    }
}
