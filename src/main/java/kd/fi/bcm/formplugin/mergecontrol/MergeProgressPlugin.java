/*
 * Shows the progress of one-key merge tasks for one model and year, with optional scenario and
 * period. The list is filtered by those fields, the user's entity permissions and the status
 * checkboxes. Clicking a row, or each progress-bar tick through onProgress, reads one progress
 * record, works out a percent and fills the bar and the detail labels. The stop button asks for
 * confirmation, then marks the selected records as terminating and sets their abort flag. The
 * model and year must be set before any list refresh, and the application cache keeps the highest
 * percent shown for each record so the bar never moves backwards.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;

/**
 * 模型:进度显示
 */
public class MergeProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener {


    /**
     * The three fields that initialize sets up as single-member F7 pickers limited to leaf
     * members.
     */
    private List<String> dimKeys = Lists.newArrayList("scenario","year","period");
    /**
     * Page cache key under which setF7CacheKey stores a JSON map from field name to the selected
     * member id.
     */
    private static final String f7CACHEKEY = "f7Cache";
    private static final String BILL_LIST_AP = "billlistap";

    /**
     * Subscribes this plugin to the progress bar so its ticks reach onProgress, and makes the
     * scenario, year and period pickers leaf-only through the inherited F7 helpers.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("mergeprogressbar");
        ProgressBar progbar = this.getControl("progressbarap");
        progbar.addProgressListener(this);

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

   
    /**
     * Copies the model, scenario, year and period passed by the caller into the form. This must
     * happen before refreshBillList, because getModelId throws on an empty model and the refresh
     * stops with a tip when year is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
        this.getModel().setValue("model",modelId);
        this.getModel().setValue("scenario",
                this.getView().getFormShowParameter().getCustomParam("scenario"));
        this.getModel().setValue("year",this.getView().getFormShowParameter().getCustomParam("year"));
        this.getModel().setValue("period",this.getView().getFormShowParameter().getCustomParam("period"));
        // Runs after the fields are filled, so the cached map holds the ids just set.
        setF7CacheKey();
        refreshBillList();
        // refreshBillList tries to select row 0. If the filtered list is empty no row is selected,
        // so the progress record passed in as mergeProgressId is shown instead.
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // 列表未选中记录时，显示传入的合并进度
        if (billList.getSelectedRows().isEmpty()) {

            Long mergeProgressId = (Long) this.getFormCustomParam("mergeProgressId");
            if (mergeProgressId != null) {
                this.dealProgressInfo(mergeProgressId, true, null);
            }
        }
    }
    
    /**
     * Every list refresh and the row data provider go through this method, so an empty model field
     * stops them with a business exception instead of filtering on a missing id.
     */
    @Override
    public long getModelId() {
    	DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
    	if(modelObj == null)throw new KDBizException(ResManager.loadKDString("体系不能为空！","MergeProgressPlugin_2","fi-bcm-formplugin", new Object[0]));
        return modelObj.getLong("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("progclose", "progrefresh","progstop");
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
        billList.addAfterBindDataListener(this::afterBindData);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    /**
     * Year and period are read once, when the provider is built, and the anonymous provider reuses
     * them for every page it loads.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        DynamicObject year = (DynamicObject)this.getValue("year");
        DynamicObject period = (DynamicObject)this.getValue("period");
        
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Organisation names are rewritten for the captured year and period. A missing
                // year or period is passed as 0, and an empty page skips the conversion.
                DynamicObjectCollection cols = super.getData(start, limit);
                if(!cols.isEmpty()) {
                    // 按年、期间转换组织名称
                    OrgUtils.changeOrgName2Dy(
                            MergeProgressPlugin.this.getModelId(),
                            year == null ? 0 : year.getLong("id"),
                            period == null ? 0 : period.getLong("id"),
                            cols, "orgid", false);
                }
                return cols;
           }
        });
    }

	/**
	 * Selects the first row after every data bind, so the detail panel and the progress ticks
	 * always have a record to show when the list has rows.
	 */
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.selectRows(0);
    }

    /**
     * Only the first selected row is shown. isClick is true, so a failed record opens its error
     * dialog and the list is not narrowed to that record.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList =  (BillList) this.getView().getControl(BILL_LIST_AP);
        if(!billList.getSelectedRows().isEmpty()){
            long progressId = (Long) (billList).getSelectedRows().get(0).getPrimaryKeyValue();
            dealProgressInfo(progressId,true,null);
        }
    }
    /**
     * Handles the close, refresh and stop buttons. The stop button only asks for confirmation
     * here, and the work is done in confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        BillList billList =  (BillList)this.getView().getControl(BILL_LIST_AP);
        switch (key) {
            case "progclose":
                this.getView().close();
                break;
            case "progrefresh" :
                refreshBillList();
                // 列表未选中记录时，显示传入的合并进度
                if (billList.getSelectedRows().isEmpty()) {
                    Long mergeProgressId = (Long) this.getFormCustomParam("mergeProgressId");
                    if (mergeProgressId != null) {
                        this.dealProgressInfo(mergeProgressId, true, null);
                    }
                }
                break;

            // The permission check is the first step of the stop branch, before the selection is
            // looked at.
            case "progstop" :
                doCheckPermission("bcm_mergeoperationlog", "3=RYT098KPS9");      
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if(selectedRows.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。","MergeProgressPlugin_3","fi-bcm-formplugin", new Object[0]));
                    break;
                }
                // 只能终止正在运行的
                List<Long> ids = getRunRecorderIds(selectedRows);
                if (ids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择运行中状态的记录。","MergeProgressPlugin_4","fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The callback id "action_taskstop" is what confirmCallBack matches to carry out
                // the stop.
                this.getView().showConfirm(ResManager.loadKDString("确定要终止运行中的智能合并进程吗?","MergeProgressPlugin_5","fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("action_taskstop", this));
                break;
            default:;
        }
    }

    /**
     * 获取运行中状态的id
     * @param selectedRows
     * @return
     */
    protected List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        // 所有选择的记录
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(
				Collectors.toList());

        // 只获取运行中的记录
        DynamicObjectCollection progresses = MergeProgressHelper.queryProgress("id,fstatus",
				new QFBuilder().add("id", "in",ids).add("fstatus","=", "1"));
        // Returns the ids of selected records whose fstatus is "1". The list is empty when none
        // match, and its order follows the query result, not the selection.
        return progresses.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }


    /**
     * Changing scenario clears period, and changing model clears scenario, year and period. Both
     * cases only redraw the view, because refreshing would act on a partly cleared filter. Any
     * other field, such as year or a status checkbox, reloads the list. A year change does not
     * clear period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        boolean willReflesh = true;
        if("scenario".equals(propertyName)){
            this.getModel().getDataEntity().set("period",null);
            willReflesh = false;
        } else if ("model".equals(propertyName)) {
            this.getModel().getDataEntity().set("scenario",null);
            this.getModel().getDataEntity().set("year",null);
            this.getModel().getDataEntity().set("period",null);
            willReflesh = false;
        }
        if(willReflesh){
            refreshBillList();
        } else {
            this.getView().updateView();
        }
    }


    /**
     * Only fields that have a value are stored. For example, with model and year set and scenario
     * and period empty, the cached JSON holds two entries.
     */
    private void setF7CacheKey(){
        Map<String, Object> f7KeyMap = new HashMap<>(16);
        setSingleF7CacheKey(f7KeyMap, "model");
        setSingleF7CacheKey(f7KeyMap, "year");
        setSingleF7CacheKey(f7KeyMap, "scenario");
        setSingleF7CacheKey(f7KeyMap, "period");

        this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
    }

    private void setSingleF7CacheKey(Map<String, Object> f7KeyMap, String key){
        if(this.getModel().getValue(key) != null){
            DynamicObject valueObj = (DynamicObject) this.getModel().getValue(key);
            f7KeyMap.put(key, valueObj.getLong("id"));
        }
    }

    /**
     * Running and terminating records are always listed, and each checkbox adds one more status.
     * With only showsuccess ticked, the filter holds three codes: processing, terming and success.
     */
    private void refreshBillList(){
        List<String> showstatus = new ArrayList<>();
        showstatus.add(ProgressStatusEnum.PROCESSING.getCode());
        // 终止中也要显示
        showstatus.add(ProgressStatusEnum.TERMING.getCode());
        
        if((Boolean)this.getModel().getValue("showsuccess"))showstatus.add(ProgressStatusEnum.SUCCESS.getCode());
        if((Boolean)this.getModel().getValue("showfailed"))showstatus.add(ProgressStatusEnum.FAIL.getCode());
        if((Boolean)this.getModel().getValue("showstoped"))showstatus.add(ProgressStatusEnum.TERMINATION.getCode());

        this.refreshBillList(showstatus);
    }

    /**
     * Year is required, while an empty scenario or period means that column is not filtered. The
     * filter replaces any earlier one, including the single-id filter set by refreshById.
     */
    private void refreshBillList(List<String> showstatus) {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        // getModelId runs before the year check, so an empty model throws before the year tip can
        // appear.
        long modelId = getModelId();
        if(this.getModel().getValue("year") == null){
            this.getView().showTipNotification(ResManager.loadKDString("财年不能为空！","MergeProgressPlugin_1","fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        QFilter filter = new QFilter("issueid", "=", modelId);
        filter.and("yearid", "=", yearObj.getLong("id"));
        if(this.getModel().getValue("scenario") != null){
            DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue("scenario");
            filter.and("scenarioid", "=", scenarioObj.getLong("id"));
        }
        if(this.getModel().getValue("period") != null){
            DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
            filter.and("periodid", "=", periodObj.getLong("id"));
        }
        
        
        // 按实体权限过滤
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		QFilter perm = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId,"bcm_entitymembertree", "orgid");
		filter.and(perm);
        
        filter.and("fstatus","in",showstatus);
        filter.and("fstatus","in",showstatus);
        // Only one-key merge tasks are listed. Other task types in the same table stay hidden.
        filter.and("tasktype", "=", MergeTaskTypeEnum.OneKeyMerge.getCode());

        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
        billList.selectRows(0);
    }

    /**
     * Loads one progress record and updates the bar and labels from its status. isClick tells a
     * user click (true) apart from a bar tick (false). A non-null evt means a tick, so the result
     * is written into the event instead of straight onto the bar.
     */
    private void dealProgressInfo(Long progressId, boolean isClick, ProgressEvent evt)  {

        ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        QFilter idFilter = new QFilter("id", "=", progressId);
        QFilter[] memberFilters = new QFilter[]{idFilter};
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "", memberFilters);
        // Converts the organisation name for the record's own model, year and period, not the
        // values currently on the form.
        OrgUtils.changeOrgName2Dy(obj.getLong("issueid.id"),obj.getLong("yearid.id"),obj.getLong("periodid.id"), Collections.singletonList(obj),"orgid",false);
        String status = obj.getString("fstatus");
        int orgleafcount = obj.getInt("orgleafcount");
        int orgsubcount = obj.getInt("orgsubcount");
        String leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %d 家","MergeProgressPlugin_6","fi-bcm-formplugin", new Object[0]),orgleafcount);
        String subText = String.format(ResManager.loadKDString("参与合并的合并节点 %d 个","MergeProgressPlugin_7","fi-bcm-formplugin", new Object[0]),orgsubcount);
        int percent = 0;
        String progressStr = ResManager.loadKDString("无任务","MergeProgressPlugin_10","fi-bcm-formplugin", new Object[0]);

        if (ProgressStatusEnum.PROCESSING.getCode().equals(status)) {
            // p1 and p2 are the processed counts of leaf organisations and merge nodes for this
            // progress record.
            Pair<Integer, Integer> pair = MergeProgressHelper.getFinishedCount(progressId);
            int leafFinishedCount = pair.p1;
            int subFinishedCount = pair.p2;
            // 已处理数为 -1 时按全部处理计，避免进度为负数
            if (pair.p1 == -1) {
                leafFinishedCount = orgleafcount;
                subFinishedCount = orgsubcount;
            }

            leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %1$s 家，已处理 %2$s 家","MergeProgressPlugin_22","fi-bcm-formplugin", new Object[0]),orgleafcount,leafFinishedCount);
            subText = String.format(ResManager.loadKDString("参与合并的合并节点 %1$s 个，已处理 %2$s 个","MergeProgressPlugin_23","fi-bcm-formplugin", new Object[0]),orgsubcount,subFinishedCount);
            int totalCount = orgleafcount + orgsubcount;
            int finishCount = leafFinishedCount + subFinishedCount;
            // Uses integer division. For example, 10 leaves and 2 nodes with 5 and 1 processed
            // give 6 * 100 / 12 = 50. With no organisations at all, one finished unit counts as
            // 100.
            if (totalCount != 0) {
                percent = finishCount * 100 / totalCount;
            } else {
                //没有任务数的时候，按照1个任务来算
                percent = finishCount * 100;
            }

            // 缓存上次的进度，进度不回退
            Integer lastPercent = AppCacheServiceHelper.get("processPercent" + progressId, Integer.class);
            if (lastPercent != null && lastPercent > percent) {
                percent = lastPercent;
            }
            AppCacheServiceHelper.put("processPercent" + progressId, percent);
            progressStr = String.format(ResManager.loadKDString("进度 %s%%","MergeProgressPlugin_11","fi-bcm-formplugin", new Object[0]),percent);
            // The bar keeps ticking while the task is still processing.
            bar.start();
        } else if (ProgressStatusEnum.FAIL.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("合并失败","MergeProgressPlugin_12","fi-bcm-formplugin", new Object[0]);
            // 列表只保留当前记录，并停止进度条
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.SUCCESS.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("完成","MergeProgressPlugin_14","fi-bcm-formplugin", new Object[0]);
            percent = 100;
            // 列表只保留当前记录，并停止进度条
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.TERMING.getCode().equals(status)) {
            // A terminating record does not stop the bar, so ticks go on until the status becomes
            // terminated.
            progressStr = ProgressStatusEnum.TERMING.getText();
        } else if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("已终止","MergeProgressPlugin_16","fi-bcm-formplugin", new Object[0]);
            if (!isClick) {
                refreshById(progressId);
                bar.stop();
            }
        }

        // On a tick the percent travels back through the event. On a click or refresh it is set on
        // the bar directly.
        if (evt != null) {
            evt.setProgress(percent);
            evt.setText(progressStr);
        } else {
            bar.setPercent(percent, progressStr);
        }

        showProgressInfo(obj,leafText,subText);

        // The failure dialog opens only on a click, so repeated bar ticks never reopen it.
        if (isClick && ProgressStatusEnum.FAIL.getCode().equals(status)) {
            showErrorMessage(obj);
        }
    }

    /**
     * Replaces the whole list filter with a single id, dropping the model, year, permission and
     * status conditions until refreshBillList is called again.
     */
    private void refreshById(Long progressId){
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("id","=",progressId));
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Opens a modal form that shows the record's failedlog text.
     */
    private void showErrorMessage(DynamicObject obj){
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        param.setCaption(ResManager.loadKDString("合并完成，存在异常信息","MergeProgressPlugin_13","fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("message", obj.getString("failedlog"));
        this.getView().showForm(param);
    }

    /**
     * End time and cost time are filled only when endtime is set. Otherwise both labels are
     * cleared, so an earlier record's values do not stay on screen.
     */
    private void showProgressInfo(DynamicObject obj, String leafCount, String subCount){
        Date beginTime = obj.getDate("begintime");
        Date endTime  = obj.getDate("endtime"); 

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((Label)this.getControl("orgnameright")).setText(obj.getString("orgid.name"));
        ((Label)this.getControl("leafcount")).setText(leafCount);
        ((Label)this.getControl("subcount")).setText(subCount);

        Label begin = (Label)this.getControl("begintime");
        begin.setText(String.format(ResManager.loadKDString("开始时间：%s","MergeProgressPlugin_17","fi-bcm-formplugin", new Object[0]),
                sdf.format(beginTime)));

        String costTimeStr = ""; 
        String entTimeStr = ""; 
        if(endTime != null){
            // The cost time text is built by the helper from the begin and end times, with the
            // empty string passed as its third argument.
            costTimeStr = MergeProgressHelper.dealCostTime(beginTime,endTime,costTimeStr);
            entTimeStr = String.format(ResManager.loadKDString("结束时间：%s","MergeProgressPlugin_21","fi-bcm-formplugin", new Object[0]),sdf.format(endTime));
        } else {
        	entTimeStr = "";
        }
        Label end = (Label)this.getControl("endtime");
        end.setText(entTimeStr);

        Label costTime = (Label)this.getControl("costtime");
        costTime.setText(costTimeStr);
    }

    /**
     * A mergeProgressId passed in by the caller always wins over the list selection, so while it
     * is set, clicking rows does not change what the ticks show. Any exception is logged and
     * swallowed, so one failed read does not reach the caller.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        if("progressbarap".equals(control.getKey())){

            try {
                // 有传入的合并进度时优先显示，否则显示列表选中的记录
                Long mergeProgressId = (Long) this.getFormCustomParam("mergeProgressId");
                if (mergeProgressId != null) {
                    this.dealProgressInfo(mergeProgressId, false, progressEvent);
                } else {
                    BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                    if (!billList.getSelectedRows().isEmpty()) {
                        long progressId = (Long) (billList).getSelectedRows().get(0).getPrimaryKeyValue();
                        dealProgressInfo(progressId, false, progressEvent);
                    }
                }
            } catch (Exception e){
                log.error("show process error:", e);
            }
        }
    }

    /**
     * Runs only when the user confirms the stop box. Both record lookups happen before
     * updateStatus changes fstatus, so they see the status the records had when the user
     * confirmed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId())
				&& "Yes".equals(messageBoxClosedEvent.getResultValue())) {

            BillList billList = (BillList) this.getControl(BILL_LIST_AP);
            // 获取选择的记录集合
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObjectCollection selectInfo = getSelectInfo(selectedRows);

            // 只终止运行中的合并进程
            List<Long> ids = getRunRecorderIds(selectedRows);
            if (!ids.isEmpty()) {
                // The status is set to terminating first, and then the abort flag is set for the
                // same ids.
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(),ids);
                AbortThreadHelper.setMergerProcessAbortFlag(ids);

                // 记录日志
                for (DynamicObject dyn : selectInfo) {
                    // Writes one log entry per selected record, made of the organisation number, a
                    // space, the name, and the stop operation name right after it.
                    String opDescription = String.format("%s %s%s", dyn.getString("orgid.number"), dyn.getString("orgid.name"), OpItemEnum.OPERATION_STOP.getName());
                    writeLog(OpItemEnum.OPERATION_STOP.getName(), opDescription);
                }
            }

            // Reloads the list with the normal filters, which also undoes any single-record
            // narrowing done by refreshById.
            this.refreshBillList();
        }
    }

    /**
     * Uses the same id and fstatus "1" filter as getRunRecorderIds, but returns the organisation
     * name and number that confirmCallBack needs for its log entries.
     */
    protected DynamicObjectCollection getSelectInfo(ListSelectedRowCollection selectedRows) {
        // 所有选择的记录
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(
				Collectors.toList());

        // 只获取运行中的记录
        return MergeProgressHelper.queryProgress("id,orgid.name,orgid.number",
                new QFBuilder().add("id", "in", ids).add("fstatus", "=", "1"));
    }

}
