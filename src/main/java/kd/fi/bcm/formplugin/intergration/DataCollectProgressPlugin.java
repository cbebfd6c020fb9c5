/*
 * Lists data-collection records (bcm_collectrecord) for one model, scenario, year and period, and
 * shows the progress of the selected record. afterCreateNewData copies the show parameters into
 * the filter fields and calls refreshBill, which builds the list filter. Clicking a row, toggling
 * showsuccess, or a progress-bar tick calls dealProgressInfo for the first selected row.
 * dealProgressInfo counts the group's bcm_datacollect rows that are not yet executed and turns
 * that count into a percent. When no such rows are left, it writes remainder 0 and an end time
 * back to the record.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 取数记录 列表插件
 */
public class DataCollectProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener {

	/**
	 * These names serve three purposes: model field keys, custom show-parameter keys and QFilter
	 * field names. Renaming one affects all three uses.
	 */
	private static final String model = "model";
	private static final String scenario = "scenario";
	private static final String year = "year";
	private static final String period = "period";

	/**
	 * These dimensions get single-select member F7 controls limited to leaf members in initialize.
	 */
	private List<String> dimKeys = Lists.newArrayList(scenario, year, period);
	private static final String BILL_LIST_AP = "billlistap";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String REMAINDER = "remainder";

	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners("datacollectbar");

		// Registering this plugin as the listener routes the bar's ticks to onProgress.
		ProgressBar ap = getControl(PROGRESSBARAP);
		ap.addProgressListener(this);

		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		// packageData formats the remainder column as a status label.
		billList.addPackageDataListener(this::packageData);
		// 初始化非多选成员控件
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The cast expects a Long parameter. If the parameter is missing, the page cache holds
		// "null", and refreshBill later fails in getModelId.
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam(model);
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		getModel().setValue(model, modelId);
		getModel().setValue(scenario, getView().getFormShowParameter().getCustomParam(scenario));
		getModel().setValue(year, getView().getFormShowParameter().getCustomParam(year));
		getModel().setValue(period, getView().getFormShowParameter().getCustomParam(period));
		refreshBill();
	}

	@Override
	public long getModelId() {
		// refreshBill calls this before its other null checks, so an empty model raises an error
		// rather than silently skipping the refresh.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model == null) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "DataCollectProcessPlugin_10", "fi-bcm-formplugin"));
		}
		return model.getLong("id");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("close", "refresh");
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		billList.addListRowClickListener(this);
		billList.addAfterBindDataListener(this::afterBindData);
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only column cells are reformatted. Remainder 0 displays as executed, and any other count
		// displays as executing.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if (REMAINDER.equals(key)) {
				int count = e.getRowData().getInt(REMAINDER);
				if (count == 0) {
					e.setFormatValue(DataCollectRecordEnum.EXECUTED.getValue());
				} else {
					e.setFormatValue(DataCollectRecordEnum.EXCUTING.getValue());
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		// Preselecting the first row after each bind gives the progress panel a record to read.
		billList.selectRows(0);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		if (!billList.getSelectedRows().isEmpty()) {
			// Only the first selected row drives the progress panel.
			long recordId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
			dealProgressInfo(recordId, true, null);

		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "close":
			getView().close();
			break;
		case "refresh":
			refreshBill();
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// A scenario change clears period, and a model change clears scenario, year and period.
		// Both only redraw the view, because the filter would be incomplete. Every other property
		// change requeries the list.
		boolean willReflesh = true;
		if (scenario.equals(propertyName)) {
			getModel().getDataEntity().set(period, null);
			willReflesh = false;

		} else if (model.equals(propertyName)) {
			getModel().getDataEntity().set(scenario, null);
			getModel().getDataEntity().set(year, null);
			getModel().getDataEntity().set(period, null);
			willReflesh = false;

		} else if ("showsuccess".equals(propertyName)) {
			BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
			if (!billList.getSelectedRows().isEmpty()) {
				// When showsuccess flips, the selected row's progress is reloaded before
				// refreshBill replaces the list contents.
				long recordId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
				dealProgressInfo(recordId, true, null);
			}
		}

		if (willReflesh) {
			refreshBill();
		} else {
			getView().updateView();
		}

	}

	private void dealProgressInfo(Long recordId, boolean isClick, ProgressEvent evt) {
		// 计算进度条的百分比
		DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name");
		// The model id and group read here select the detail rows that count toward this record.
		Long mode_Id = record.getLong("model.id");
		int count = record.getInt("count");
		Long group_Id = record.getLong("group");
		QFilter qFilter = new QFilter(model, "=", mode_Id).and("group", "=", group_Id);
		ProgressBar bar = getControl(PROGRESSBARAP);
		// 统计该分组下尚未执行完成的取数记录
		DynamicObjectCollection dataCollects = QueryServiceHelper.query("bcm_datacollect", "collectstatus", qFilter.toArray());
		// A row counts as left whenever its collectstatus string differs from the character of the
		// EXECUTED index.
		int left = (int) dataCollects.stream().filter(e->!Character.toString(DataCollectRecordEnum.EXECUTED.index).equals(e.getString("collectstatus"))).count();
		// Integer arithmetic applies. For example, count 8 with left 3 gives finish 5 and percent
		// 500/8 = 62.
		int finish = count - left;
		int percent;
		String progressStr;
		if( left == 0 ) {
			percent=100;
			progressStr=ResManager.loadKDString("完成", "DataCollectProcessPlugin_1", "fi-bcm-formplugin");
			// The write happens only the first time completion is seen. After that, remainder is
			// already 0, so later polls skip it. refreshById then narrows the list to this record.
			if( record.getInt(REMAINDER) != 0) {
				record.set(REMAINDER, 0);
				record.set("endtime", new Date());
				BusinessDataWriter.update(record.getDataEntityType(), new Object[] {record});
				refreshById(recordId);
			}
			// Stopping the bar once finished ends the ticks that call back into onProgress.
			// Otherwise start keeps them running.
			bar.stop();
		}else {
			percent = ((finish*100)/count);
			progressStr = String.format(ResManager.loadKDString("进度: %s", "DataCollectProcessPlugin_2", "fi-bcm-formplugin"), percent+"%");
			bar.start();
		}
		// 总数量
		String countStr= String.format(ResManager.loadKDString("取数报表:%1d张, 已处理:%2d张", "DataCollectProcessPlugin_3", "fi-bcm-formplugin"), count, finish);
		// During a tick, the values go into the event. A click or toggle sets them on the bar
		// directly.
		if (evt != null) {
			evt.setProgress(percent);
			evt.setText(progressStr);
		} else {
			bar.setPercent(percent, progressStr);
		}
		setProgressInfo(record, countStr);
	}

	private void setProgressInfo(DynamicObject record, String count) {
		Date beginTime = record.getDate("createtime");
		// endtime is null until completion has been written, so the end-time and duration labels
		// stay blank until then.
		Date endTime = record.getDate("endtime");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Label username = getControl("username");
		username.setText(record.getString("creator.name"));

		Label countText = getControl("count");
		countText.setText(count);
		
		Label begintimeText = getControl("begintime");
		begintimeText.setText(String.format(ResManager.loadKDString("开始时间：%s", "DataCollectProcessPlugin_4", "fi-bcm-formplugin"), sdf.format(beginTime)));

		String costTimeStr = "";
		if (endTime != null) {
			// costTimeStr is passed in empty, so the duration text is built from scratch.
			costTimeStr = dealCostTime(beginTime, endTime, sdf, costTimeStr);
		}else {
			Label overtimeText = getControl("overtime");
			overtimeText.setText("");
		}

		Label costTimeText = getControl("costtime");
		costTimeText.setText(costTimeStr);
	}


	private String dealCostTime(Date beginTime, Date endTime, SimpleDateFormat sdf, String costTimeStr) {
		// For example, 3725 seconds gives hours 1, min (3725-3600)/60 = 2 and second 5, producing
		// "1 小时 2 分钟 5 秒". Hours and minutes are left out when zero, but seconds are always shown.
		Long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
		Long hours=costTalTime/3600;
		Long min = (costTalTime - hours * 3600) / 60;
		Long second = costTalTime - hours * 3600 - min * 60;
		if(hours>0) {
			costTimeStr += String.format(ResManager.loadKDString("%s 小时 ","DataCollectProcessPlugin_5", "fi-bcm-formplugin"),hours);
		}
		if(min>0) {
			costTimeStr += String.format(ResManager.loadKDString("%s 分钟 ","DataCollectProcessPlugin_6", "fi-bcm-formplugin"),min);
		}
		costTimeStr += String.format(ResManager.loadKDString("%s 秒", "DataCollectProcessPlugin_7", "fi-bcm-formplugin"),second);

		// Besides returning the duration text, this fills the overtime label.
		Label overtimeText = getControl("overtime");
		overtimeText.setText(String.format(ResManager.loadKDString("结束时间：%s", "DataCollectProcessPlugin_8", "fi-bcm-formplugin"), sdf.format(endTime)));
		return String.format(ResManager.loadKDString("耗时：%s", "DataCollectProcessPlugin_9", "fi-bcm-formplugin"), costTimeStr);
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		Control control = (Control) progressEvent.getSource();
		// Only ticks from the progress bar are handled. Exceptions are logged, so a failed poll
		// does not break the form.
		if (PROGRESSBARAP.equals(control.getKey())) {
			try {
				BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
				if (!billList.getSelectedRows().isEmpty()) {
					long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
					dealProgressInfo(progressId, false, progressEvent);
				}
			}catch (Exception e){
				log.error(e);
			}
		}
	}

	/**
	 * 刷新列表
	 */
	private void refreshBill() {
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		FilterParameter fp = new FilterParameter();

		// An empty model throws here before the missing year, scenario or period can cause an
		// early return.
		long modelId = getModelId();

		if (getModel().getValue(year) == null || getModel().getValue(scenario) == null
				|| getModel().getValue(period) == null) {
			return;
		}

		DynamicObject yearObj = (DynamicObject) getModel().getValue(year);
		QFilter filter = new QFilter(model, "=", modelId);
		filter.and(year, "=", yearObj.getLong("id"));
		DynamicObject scen = (DynamicObject) getModel().getValue(scenario);
		filter.and(scenario, "=", scen.getLong("id"));
		DynamicObject periodObj = (DynamicObject) getModel().getValue(period);
		filter.and(period, "=", periodObj.getLong("id"));

		// Users without root permission on the model see only records they created. The permission
		// check uses getCurrUserId, while the creator filter uses getUserId.
		boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
		if (!isAdmin) {
			//非管理员用户，只能查看到自己创建的记录
			filter.and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
		}

		// With showsuccess on, only completed records (remainder 0) are listed. With it off, only
		// unfinished records are listed.
		if ((Boolean) getModel().getValue("showsuccess")) {
			filter.and(REMAINDER, "=", 0);
		} else {
			filter.and(REMAINDER, "!=", 0);
		}

		fp.setFilter(filter);
		// Sorting newest first means the row selected next is the latest record.
		fp.setOrderBy("createtime desc");

		billList.setFilterParameter(fp);
		billList.refresh();
		billList.selectRows(0);
	}

	/**
	 * 按记录id刷新列表
	 */
	private void refreshById(Long groupId) {
		// The parameter receives a record id despite its name. The id-only filter replaces the
		// dimension filter until refreshBill runs again.
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		FilterParameter fp = new FilterParameter();
		fp.setFilter(new QFilter("id", "=", groupId));
		billList.setFilterParameter(fp);
		billList.refresh();
	}
}
