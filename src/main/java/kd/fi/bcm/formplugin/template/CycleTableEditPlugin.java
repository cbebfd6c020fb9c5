/*
 * Edits one record of the bcm_cycletable entity in a form opened with custom parameters: model,
 * parent, scenario and, optionally, type. When data is created or bound, it fills the model,
 * parent and scenario fields and computes the next sequence number among siblings of the same
 * parent. Before a Save, it rejects a number already used in the same model. After a successful
 * Save, it stores the permission class, returns the saved ids to the parent view, closes the view
 * and writes an operation log. Every query and field default relies on getModelId, so the form
 * cannot work without the "model" parameter.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

import org.apache.commons.collections.CollectionUtils;

public class CycleTableEditPlugin extends AbstractBaseFormPlugin implements IOperationLog {
	private static final String MODEL = "model";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String PARENT = "parent";
	private static final String SEQUENCE = "sequence";
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The permclass lookup is filtered by the helper using the current model id.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"), this.getModelId());
		BasedataEdit multitemplate = (BasedataEdit) this.getControl("scenario");
		// Only the scenario control registers this plugin as its F7 listener, so the filter in
		// beforeF7Select is added to that lookup.
		multitemplate.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Limits the scenario choices to leaf members of the current model.
		beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", this.getModelId()).and(new QFilter("isleaf", "=", true)));
	}

	/**
	 * Locks the scenario field for a saved record when the helper returns true for this model and
	 * record id; new records keep it editable.
	 */
	private void setBtnEnable() {
		long modelId = this.getModelId();
		Long id = (Long)this.getModel().getValue("id");
		// An unsaved record has id 0, so the service check is skipped until the record exists.
		if (id != 0L) {
			boolean exitTmplDisCycleTables = CycleTablesServiceHelper.isExitTmplDisCycleTables(modelId, id);
			this.getView().setEnable(!exitTmplDisCycleTables, new String[]{"scenario"});
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.dealIsRPT();
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object parent = map.get(PARENT);
		Object scene = map.get("scenario");
		this.getModel().setValue(MODEL,this.getModelId());
		if (!ObjectUtils.isEmpty(scene)) {
			this.getModel().setValue("scenario", scene);
		}
		this.getModel().setValue(PARENT, parent);
		// The sequence is recalculated only when the caller passes type "add"; an existing record
		// keeps its stored sequence.
		if ("add".equals(map.get("type"))) {
			int seq = this.getCurNodeSequence(map.get(PARENT).toString());
			this.getModel().setValue(SEQUENCE,seq);
		}
		// The values above are set by code, so the dirty flag is cleared to stop them from
		// counting as user edits when the view is closed.
		this.getModel().setDataChanged(false);
		this.setBtnEnable();
	}

	/**
	 * In the report-task case (isRPT, inherited), the belongtask combo is reduced to two items
	 * with values "0" and "1", and its tips are hidden.
	 */
	private void dealIsRPT(){
		if(isRPT()){
			ComboEdit belongtask = (ComboEdit)this.getControl("belongtask");
			belongtask.hideTips();
			List<ComboItem> items = new ArrayList<>(10);
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("无","CycleTableEditPlugin_3","fi-bcm-formplugin",new Object[0])), "0"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表任务","CycleTableEditPlugin_4","fi-bcm-formplugin",new Object[0])), "1"));
			belongtask.setComboItems(items);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object parent = map.get(PARENT);
		Object scene = map.get("scenario");
		this.getModel().setValue(MODEL, this.getModelId());
		if (!ObjectUtils.isEmpty(scene)) {
			this.getModel().setValue("scenario", scene);
		}
		this.getModel().setValue(PARENT, parent);
		// Unlike afterBindData, a new record always gets the next sequence under its parent.
		int seq = this.getCurNodeSequence(map.get(PARENT).toString());
		this.getModel().setValue(SEQUENCE, seq);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Save runs the uniqueness check; other operations pass straight through.
		if (args.getSource() instanceof Save) {
			String number = this.getModel().getValue(NUMBER).toString();
			QFilter mqFilter = new QFilter(MODEL, "=", LongUtil.toLong(this.getModelId()));
			QFilter nqFilter = new QFilter(NUMBER, "=", number);
			Long id = (Long)this.getModel().getValue("id");
			// When editing, the record's own id is excluded. Otherwise, saving a record with an
			// unchanged number, say "A01", would find itself and be rejected.
			if (id != 0L) {
				nqFilter.and("id", "!=", id);
			}
			boolean exists = QueryServiceHelper.exists("bcm_cycletable", new QFilter[]{mqFilter, nqFilter});
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("编码已存在。","CycleTableEditPlugin_1","fi-bcm-formplugin",new Object[0]));
				// Cancelling stops the Save, so afterDoOperation does not return data or close the
				// view.
				args.setCancel(true);
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The view is closed and logged only when the operation is a Save and validation
		// succeeded; a failed Save leaves the form open.
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		Object number = this.getModel().getValue(NUMBER);
		Object name = this.getModel().getValue(NAME);
		if (e.getSource() instanceof Save && issuccess) {
			PermClassEntityHelper.savePermClass(this.getModel().getDataEntity(), ConvertUtil.convertObjToLong(this.getModelId()));
			// The parent view gets the list of saved primary keys before this view closes.
			this.getView().returnDataToParent(ids);
			this.getView().close();
			OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("新增套表分类","CycleTableEditPlugin_2","fi-bcm-formplugin",new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s,新增成功","CycleTableEditPlugin_5","fi-bcm-formplugin",new Object[0]),number.toString(),name.toString()),ConvertUtil.convertObjToLong(this.getModelId()));
		}
	}
	/**
	 * Queries siblings with the same model and parent, sorted by sequence descending, so the first
	 * row holds the maximum. The result is that maximum plus one. For example, siblings 1, 2 and 5
	 * give 6. No siblings give 1, and an empty sequence string counts as 0, giving 1.
	 */
	private int getCurNodeSequence(String parentId) {
		QFilter model = new QFilter("model", "=", this.getModelId());
		// parentId must be a numeric string; Long.valueOf throws for anything else.
		QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
		QFilter[] filters = new QFilter[]{model, parent};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getBizEntityNumber(), SEQUENCE, filters, "sequence desc");
		if (CollectionUtils.isNotEmpty(dcs)) {
			DynamicObject dyMaxSeq = dcs.iterator().next();
			String strSeq = dyMaxSeq.getString(SEQUENCE);
			return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
		} else {
			return 1;
		}
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_cycletable";
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.getModelId(), this.getBizEntityNumber());
		logInfo.setBizObjID("bcm_cycletable");
		logService.addLog(logInfo);
	}

	@Override
	public long getModelId() {
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		return LongUtil.toLong(map.get(MODEL));
	}
}
