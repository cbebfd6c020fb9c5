/*
 * Drives a progress list of adjustment operation log records. When the form opens, the model,
 * scenario, year, period and operation type passed by the caller are copied into the filter
 * fields. The bill list is then filtered by them, by the success and failure check boxes and by
 * operation type, and any later field change re-runs that filter. The started progress bar polls
 * onProgress, which reads the log record of the selected row from a cache, or of the first row
 * when none is selected. From it, onProgress computes a percentage, fills the count and timing
 * labels and writes operation logs for back operations. Clicking a row's failed-log link opens the
 * detail log form for that record.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

public class AdjustOperationProgressPlugin extends AbstractBaseListPlugin implements
        ProgresssListener, HyperLinkClickListener, IOperationLog {

    /**
     * These three keys are registered as single-member F7 fields in registerListener; model is not
     * among them but still filters the list through f7Keys.
     */
    private static final String scenario = "scenario", year = "year", period = "period";

    private final List<String> dimKeys = Lists
            .newArrayList(scenario, year, period);

    private static final String BILL_LIST_AP = "billlistap";

    private List<String> f7Keys = Arrays.asList(new String[] {"model", "year", "period", "scenario" });


    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("progrefresh","progclose");
        // 增加监听
        ((BillList) this.getControl(BILL_LIST_AP))
                .addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        ((BillList) this.getControl(BILL_LIST_AP)).addListRowClickListener(this);
        ((BillList) this.getControl(BILL_LIST_AP)).addHyperClickListener(this);
        ((ProgressBar) this.getControl("progressbarap")).addProgressListener(this);
        ((ProgressBar) this.getControl("progressbarap")).start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Each key in dimKeys is mapped to the COMMON F7 type before the single-member F7 controls
        // are set up.
        this.asMapF7toType(dimKeys, SingleF7TypeEnum.COMMON, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getModel().setValue("model", this.getView().getFormShowParameter()
                .getCustomParam("KEY_MODEL_ID"));

        // The model id is kept in the page cache as text right after the model value is set.
        this.getPageCache().put("KEY_MODEL_ID", Long.toString(getModelId()));

        this.getModel().setValue("scenario", this.getView().getFormShowParameter()
                .getCustomParam("scenario"));
        this.getModel().setValue("year", this.getView().getFormShowParameter()
                .getCustomParam("year"));
        this.getModel().setValue("period", this.getView().getFormShowParameter()
                .getCustomParam("period"));
        this.getModel().setValue("operationtype", this.getView().getFormShowParameter()
                .getCustomParam("operationtype"));

        // The list is filtered only once all caller values are in place; refreshPercent then asks
        // the bar for its current percentage.
        refreshBillist();
        refreshPercent();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "progclose": {
                this.getView().close();
                break;
            }
            case "progrefresh": {
                refreshBillist();
                refreshPercent();
                break;
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() > 0) {
            // 获得状态值
            ((ProgressBar) this.getControl("progressbarap")).getPercent();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change, including the F7 filters and the show check boxes, rebuilds the list
        // filter and reloads the list.
        refreshBillist();
        refreshPercent();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // rows中status,failedlog字段
                if (rows.isEmpty()) {
                    return rows;
                }
                // Lists whose row type has no status field are returned as they are; only the
                // first row's type is checked.
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("status")) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // Status is trimmed before display, and every row's failed-log cell is
                    // overwritten with the localized link text that hyperLinkClick reacts to.
                    row.set("status", row.getString("status").trim());
                    row.set("failedlog", ResManager
                            .loadKDString("点击查看详情","AdjustOperationProgressPlugin_12","fi-bcm-formplugin"));
                }
                return rows;
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("failedlog".equals(e.getFieldName())) {
            ListSelectedRow row = ((BillList) this.getView().getControl(BILL_LIST_AP))
                    .getCurrentSelectedRowInfo();
            // The current row's primary key is the log record id passed to the detail form;
            // nothing opens when no row is current.
            if (row != null) {
                AdjustOperationThreadHelper.showDetailLogForm(this.getView(),
                        LongUtil.toLong(row.getPrimaryKeyValue()));
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        Control control = (Control) e.getSource();
        // Ticks are ignored while the list has no rows.
        if ("progressbarap".equals(control.getKey())) {
            try {
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                if (billList.getCurrentListAllRowCollection() != null
                        && !billList.getCurrentListAllRowCollection().isEmpty()) {
                    Pair<Integer, String> result = null;
                    // The selected row takes precedence; otherwise the first row of the current
                    // list is tracked, so the bar reports a single record.
                    if (billList.getCurrentSelectedRowInfo() == null) {
                        result = refreshProcess(
                                billList.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
                    } else {
                        result = refreshProcess(
                                billList
                                        .getCurrentSelectedRowInfo().getPrimaryKeyValue());
                    }
                    // p1 is the percentage and p2 the label text, such as the status name followed
                    // by " : 50%".
                    e.setProgress(result.p1);
                    e.setText(result.p2);
                }
            } catch (Exception e1) {
            }
        }
    }

    private void refreshPercent() {
        ((ProgressBar) this.getControl("progressbarap")).getPercent();
    }

    private void refreshBillist() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);

        Map<String, Object> f7Map = collectF7ValueMap();
        FilterParameter fp = new FilterParameter();

        // The always-true 1 = 1 condition gives a root filter to which every later condition is
        // and-ed, so the result stays valid when no other condition applies.
        QFilter filter = new QFilter("1","=",1);//关联所有

        //设置f7控件
        f7Map.forEach((key, value) -> {
            // Keys come from f7Keys; an empty F7 field contributes id 0, so rows are then matched
            // against 0 rather than left unfiltered.
            filter.and(key, "=", value);
        });

        //设置成功失败
        if (!(Boolean) this.getModel().getValue("showsuccess")) {
            // Unchecking a box removes that status from the list; the in-condition that follows
            // also limits status to the codes defined by the status enum.
            filter.and("status", "!=", Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
        }
        if (!(Boolean) this.getModel().getValue("showfailed")) {
            filter.and("status", "!=", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
        }
        //状态
        filter.and("status","in",Arrays.stream(AdjustOperationStatusEnum.values()).map(integer -> Integer.toString(integer.getStatus())).collect(Collectors.toList()));
        //操作类型
        Object op = this.getValue("operationtype");
        if (!ObjectUtils.isEmpty(op)) {
            // The two CONTINUE operation types are treated as one group: selecting either shows
            // rows of both types, while any other type is matched exactly.
            if(op.toString().equals(Integer.toString(AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue())) || op.toString().equals(Integer.toString(AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue()))) {
                filter.and("operationtype", "in", new String[] {(AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getValue()) + "", ( AdjustOperTypeEnum.YEARCONTINUEOPERATION.getValue()) + "" });
            } else {
                filter.and("operationtype", "=", op.toString());
            }
        }

        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * 收集过滤f7的value值
     *
     */
    private Map<String, Object> collectF7ValueMap() {
        Map<String, Object> f7Map = new HashMap<>();
        f7Keys.forEach(f7Key -> {
            DynamicObject dim = (DynamicObject) this.getModel().getValue(f7Key);
            if (dim == null) {
                f7Map.put(f7Key, 0L);
            } else {
                f7Map.put(f7Key, dim.getLong("id"));
            }
        });

        return f7Map;
    }

    private Pair<Integer, String> refreshProcess(Object progressId) {
        // The counts come from the cached log record for this id, not from the list row data.
        DynamicObject record = AdjustOperationThreadHelper.getAdjLogFromCache((Long) progressId);
        int successcount = record.getInt("successcount");
        int errorcount = record.getInt("errorcount");
        int count = record.getInt("count");
        int status = Integer.parseInt(record.getString("status").trim());
        // Integer arithmetic rounds down: count 8 with 3 successes and 1 error gives (1+3)*100/8 =
        // 50.
        int percent = count == 0 ? 0 : (errorcount + successcount) * 100 / count;
        AdjustOperationStatusEnum statusEnum = AdjustOperationStatusEnum.getStatusByIndex(status);
        // Terminal statuses keep the computed percentage, and one with count 0 shows 100; every
        // other status is capped at 99, so 100 appears only for success, error or completed
        // records, and a running record with count 0 shows 0.
        switch (statusEnum) {
            case SUCCESSSTATUS:
            case ERRORSTATUS:
            case COMPLETEDSTATUS:
                percent = count == 0 ? 100 : percent;
                break;
            default:
                percent = Math.min(99, percent);
                break;
        }
        AdjustOperTypeEnum operType = AdjustOperTypeEnum.getEnumByValue(record.getInt("operationtype"));
        Pair<Integer, String> result = null;
        // These two operation types report organisations and show no failure count, so the error
        // label is cleared; all other types report entries with success and failure counts.
        if (operType == AdjustOperTypeEnum.BATCHCREATEINVESTOPERATION || operType == AdjustOperTypeEnum.CREATEAUTOOPERATION) {
            ((Label) this.getControl("count")).setText(ResManager
                    .loadKDString("总组织数：%s","AdjustOperationProgressPlugin_15","fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager
                    .loadKDString("完成组织数：%s","AdjustOperationProgressPlugin_16","fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText("");
        } else {
            ((Label) this.getControl("count")).setText(ResManager
                    .loadKDString("总分录数：%s","AdjustOperationProgressPlugin_0","fi-bcm-formplugin", count));
            ((Label) this.getControl("successcount")).setText(ResManager
                    .loadKDString("成功分录数：%s","AdjustOperationProgressPlugin_1","fi-bcm-formplugin", successcount));
            ((Label) this.getControl("errorcount")).setText(ResManager
                    .loadKDString("失败分录数：%s","AdjustOperationProgressPlugin_2","fi-bcm-formplugin", errorcount));
        }
        result = Pair.onePair(percent, statusEnum.getText() + " : " + percent + "%");
        Date beginTime = record.getDate("begintime");
        Date endTime = record.getDate("endtime");
        // Timing labels are refreshed on every call together with the counts.
        dealCostTime(beginTime, endTime);
        // For the BACKOPERATION type, status 3 writes the failure operation log and status 5 the
        // success log; the check runs on every refreshProcess call.
        if ("BACKOPERATION".equals(operType.toString())) {
            if (status == 3) {
                this.writeLog(ResManager.loadKDString("打回","AdjustOperationProgressPlugin_3","fi-bcm-formplugin"), ResManager.loadKDString("打回失败","AdjustOperationProgressPlugin_4","fi-bcm-formplugin"));
            }
            if (status == 5) {
                this.writeLog(ResManager.loadKDString("打回","AdjustOperationProgressPlugin_3","fi-bcm-formplugin"), ResManager.loadKDString("打回成功","AdjustOperationProgressPlugin_5","fi-bcm-formplugin"));
            }
        }
        return result;
    }

    private void dealCostTime(Date beginTime, Date endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String costTimeStr = "";
        String endTimeStr = "";
        // beginTime is formatted unconditionally and so must be present; the end time and duration
        // stay empty until endTime is set.
        String beginTimeStr = sdf.format(beginTime);
        if (endTime != null) {
            beginTimeStr = sdf.format(beginTime);
            endTimeStr = sdf.format(endTime);
            // Milliseconds are cut to whole seconds and split into hours, minutes and seconds,
            // e.g. 3725 s gives 1 hour, 2 minutes and 5 seconds.
            long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
            long hours = costTalTime / 3600;
            long min = ((costTalTime - hours * 3600) / 60);
            Long second = costTalTime - hours * 3600 - min * 60;
            if (hours > 0) {
                costTimeStr = costTimeStr + hours + ResManager
                        .loadKDString(" 小时 ","AdjustOperationProgressPlugin_17","fi-bcm-formplugin");
            }
            // Zero hours or minutes are left out, but seconds always appear, so a 5-second run
            // reads 5 followed by the seconds unit.
            if (min > 0) {
                costTimeStr = costTimeStr + min + ResManager
                        .loadKDString(" 分钟 ","AdjustOperationProgressPlugin_18","fi-bcm-formplugin");
            }
            costTimeStr = costTimeStr + second + ResManager
                    .loadKDString(" 秒","AdjustOperationProgressPlugin_19","fi-bcm-formplugin");
        }

        ((Label) this.getControl("begintime")).setText(String
                .format(ResManager.loadKDString("开始时间：%s","AdjustOperationProgressPlugin_6","fi-bcm-formplugin"), beginTimeStr));
        ((Label) this.getControl("endtime")).setText(String
                .format(ResManager.loadKDString("结束时间：%s","AdjustOperationProgressPlugin_7","fi-bcm-formplugin"), endTimeStr));
        ((Label) this.getControl("costtime")).setText(String
                .format(ResManager.loadKDString("耗时：%s","AdjustOperationProgressPlugin_11","fi-bcm-formplugin"), costTimeStr));
    }
}
