/*
 * Lists the continue-execution history records of the adjustment entries whose ids the caller
 * passes in the "asjustIds" custom parameter, and lets the user jump back to one of them. Both
 * refreshBillList and setFilter read that same parameter, so the first load and every later
 * refresh apply the same restriction. packData fills in display text for source columns whose
 * source entry is gone. A hyperlink click on either number column returns the chosen adjustment id
 * to the parent form and closes this one.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 分录继续执行历史插件
 */
public class RptAdjustContinueHisPlugin extends AbstractBaseListPlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustContinueHisPlugin.class);

    private static final String ctl_billlistap = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are attached to the history list control, so every load of the list,
        // whether the first or a later refresh, goes through packData and setFilter.
        BillList billList = this.getControl(ctl_billlistap);
        //注册包数据事件
        billList.addPackageDataListener(evt -> packData(evt));
        //注册过滤值
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the model id from the show parameters into the page cache; the value must be a
        // String or the cast fails.
        getPageCache().put("KEY_MODEL_ID", (String) getFormCustomParam("KEY_MODEL_ID"));
        refreshBillList();
    }

    //刷新billlist
    private void refreshBillList() {
        // The ids of the adjustment entries whose history should be shown; the opening form
        // supplies them.
        List<Long> asjustIds = (List<Long>) this.getFormCustomParam("asjustIds");
        BillList billList = (BillList) super.getView().getControl(ctl_billlistap);
        FilterParameter fp = new FilterParameter();
        // With a null or empty id list the filter is built so that the list shows no rows, rather
        // than showing every history record.
        if (asjustIds != null && asjustIds.size() > 0) {
            fp.setFilter(new QFilter("adjust.id", "in", asjustIds));
        } else {
            // 排查不应该有数据的情况
            fp.setFilter(new QFilter("1", "=", 0));
        }
        billList.setFilterParameter(fp);
        billList.addPackageDataListener(e -> packData(e));
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Applies the same id restriction as refreshBillList whenever the list builds its query,
        // so paging or refreshing cannot widen the result.
        List<Long> asjustIds = (List<Long>) this.getFormCustomParam("asjustIds");
        List<QFilter> qFilters = e.getQFilters();
        if (asjustIds != null && asjustIds.size() > 0) {
            qFilters.add(new QFilter("adjust.id", "in", asjustIds));
        } else {
            qFilters.add(new QFilter("1", "=", 0));
        }
    }

    /**
     * billlist 包数据
     *
     * @param e
     */
    private void packData(PackageDataEvent e) {
        // Only column cells are formatted; package events from other sources pass through
        // unchanged.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("sourceadjust.number".equals(key)
                    || "sourceadjust.year.name".equals(key)
                    || "sourceadjust.period.name".equals(key)) {
                String value = e.getRowData().getString(key);
                // A missing source number, year or period is shown as blank text instead of the
                // raw null value.
                if (value == null) {
                    e.setFormatValue("");
                }
            } else if ("sourceadjust.name".equals(key)) {
                String value = e.getRowData().getString(key);
                // A null source name means the source entry no longer exists, so the localized
                // "entry deleted" text is shown in its place.
                if (value == null) {
                    e.setFormatValue(ResManager.loadKDString("分录已被删除", "RptAdjustContinueHisPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the click stops the default link handling, which would open the bill; the
        // handling below takes its place.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = list.getFocusRowPkId();
        // Reloads the focused history row by its primary key to read the linked adjustment ids.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_adjustcontinuehis", "id,adjust.id,lastadjust.id,sourceadjust.id,createtime", new QFilter[]{new QFilter("id", "=", pkId)});
        if (dynamicObject != null) {
            String fieldName = args.getFieldName();
            // The field names use underscores, not the dotted property paths; a click on any other
            // column does nothing.
            switch (fieldName) {
                case "adjust_number":
                    getView().returnDataToParent(dynamicObject.getLong("adjust.id"));
                    this.getView().close();
                    break;
                case "sourceadjust_number":
                    getView().returnDataToParent(dynamicObject.getLong("sourceadjust.id"));
                    this.getView().close();
                    break;
                default:
            }
        }
    }
}
