/*
 * Runs the edit form of an intelligent schedule record (`bcm_intelschedule`) and its card entry of
 * execution operations. When data is bound, the record id is stored in the page cache and a
 * per-record mutex is requested. If another user holds the mutex, the form switches to view
 * status, and closing or releasing the page frees the lock only when the current user holds it.
 * Buttons open a schedule form (`sch_schedule`) or an operation dialog (`bcm_dispatchparam`), and
 * `closedCallBack` copies their results into the model by action id. Saving is checked first;
 * after a successful save the executor is written to the linked schedule's job and a log entry is
 * written.
 */
package kd.fi.bcm.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * Because the page cache is written in `afterBindData` and read in `beforeClosed` and
 * `pageRelease`, the lock key stays the same across the form's lifecycle.
 */
public class IntellSchedulePlugin extends AbstractBaseListPlugin {
	private static final String ENTITY_TOOL_BARAP = "advcontoolbarap";
	private static final String SAVE = "save";
	private static final String ADD_IMG = "addimg";
	private static final String ADD_CARD = "addcard";
	private static final String ADD_LABEL = "addlabel";
	private static final String EXEC_PLAN = "execplan";
	private static final String DELETE_OPER = "deleteoper";
	private static final String MOVE_ENTRY_UP = "moveentryup";
	private static final String MOVE_ENTRY_DOWN = "moveentrydown";
	private static final String EDIT_OPERATION = "editoperation";
	private static final String INTEL_SCHEDULE_ENTRY = "intelscheduleentry";
	private static final String EXEC_ORDER = "execorder";
	private static final String EXEC_OPERATION_TXT = "execoperationtxt";
	private static final String EXEC_STRATEGY_TXT = "execstrategytxt";
	private static final String OPERATION_NAME = "operationname";
	private static final String EXEC_DESC = "execdesc";
	private static final String MSG_CONDITION = "msgcondition";
	private static final String MSG_TYPE = "msgtype";
	private static final String EXEC_OPERATION = "execoperation";
	private static final String EXEC_PARAM_ID = "execparamid";
	private static final String EXEC_STRATEGY = "execstrategy";
	private static final String MSG_USER = "msguser";
	private static final String SCHEDULE_PLAN_ID = "scheduleplanid";
	private static final String EXECUTOR = "executor";
	private static final String NUMBER = "number";
	private static final String M_MODEL = "model";
	private static final String END_DATE = "enddate";
	private static final String S_SCENARIO = "scenario";
	private static final String IS_ENABLE = "isenable";
	private static final String NEW_SCHEDULE = "newschedule";
	private static final String NEW_OPERATION = "newoperation";
	private static final String MODIFY_OPERATION = "modifyoperation";
	/**
	 * Resource project name passed to `ResManager.loadKDString` for most of the localized messages
	 * in this form.
	 */
	private static final String FORM_PLUGIN = "fi-bcm-formplugin";
	private static final String ID = "id";

	@Override
	public void initialize(){
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		this.addClickListeners(EXEC_PLAN, ADD_CARD,ADD_IMG,ADD_LABEL,DELETE_OPER,EDIT_OPERATION);
		this.addItemClickListeners(ENTITY_TOOL_BARAP);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 获取执行操作分录
		DynamicObjectCollection operationEntityDys = getModel().getEntryEntity(INTEL_SCHEDULE_ENTRY);
		// The id is 0 for a record that has not been saved yet. It then becomes the string "0",
		// which `isMutexLocked` skips, so no lock is requested.
		Long lId = (Long) getPlugin().getView().getModel().getDataEntity().getLong(ID);
		String id = lId+"";
		// Kept in the page cache so that later close and release events use the same lock key
		// without reading the model again.
		getPageCache().put(ID, id);
		// The lock is requested once the record id is known; when another user holds it the form
		// stays open with a tip, for viewing only.
		tryMutexLock(id);
		// Stored entries hold only codes, so each row gets display names looked up from its
		// operation and strategy codes. The zero-based row comes from the one-based `seq`, for
		// example seq 3 maps to row 2 with execution order 3.
		for ( DynamicObject operationEntityDy : operationEntityDys )
		{
			int rowIndex = operationEntityDy.getInt("seq") - 1;
			getModel().setValue(EXEC_OPERATION_TXT, DispatchTypeEnum.getDispatchTypeEnum(operationEntityDy.getString(EXEC_OPERATION)).getName(),rowIndex);
			getModel().setValue(EXEC_STRATEGY_TXT,DispatchStrategyEnum.getDispatchStrategyEnum(operationEntityDy.getString(EXEC_STRATEGY)).getName(),rowIndex);
			getModel().setValue(EXEC_ORDER, rowIndex+1, rowIndex);
		}
		// Filling the display fields above marks the model as changed. Resetting the flag keeps an
		// unedited form from prompting about unsaved changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String id = getPageCache().get(ID);
		/*
		 * 释放互斥锁
		 */
		releaseMutexLock(id);
		// The lock was released only if it belonged to this user. If another user still holds it,
		// this form was view-only, so the unsaved-change check is turned off.
		if (isLockedByOthers(id)) {
			e.setCheckDataChange(false);
		}
	}

	/**
	 *用于页面close或refresh 时删除互斥锁
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String id = getPageCache().get(ID);
		releaseMutexLock(id);
		
	}
	/**
	 * 判断当前单据是否被他人锁住
	 */
	private Boolean isLockedByOthers(String id) {
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id, "bcm_intelschedule", "intelschedule");
		if (lockInfo == null) {
			return Boolean.FALSE;
		} else if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
			log.error(String.format(ResManager.loadKDString("%s正在编辑此方案，当前仅为查看。", "IntelligentSchedulePlan_14", FORM_PLUGIN, new Object[0]),
					UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	/**
	 * 释放当前用户持有的互斥锁
	 */
	public void releaseMutexLock(String id) {
		if (StringUtils.isNotEmpty(id)) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id, "bcm_intelschedule", "intelschedule");
			// The holder check means a viewer closing the form does not remove the lock held by
			// the user who is editing.
			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.release(id, "bcm_intelschedule", "intelschedule");
			}
		}
	}
	/**
	 * 判断是否存在互斥锁，如果存在互斥锁提示给用户
	 */
	private void tryMutexLock(String id) {
		String mutexLocked =  isMutexLocked(id);
		if (StringUtils.isNotEmpty(mutexLocked)){
			this.getView().showTipNotification(mutexLocked);
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}
	/**
	 * 判断方案是否已被锁
	 *
	 * @return 被锁时的提示信息，未被锁时为null
	 */
	private String isMutexLocked(String id) {
		String mutexLocked = null;
		// An empty id or "0" marks an unsaved record, so no lock is needed and null is returned.
		if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
			Pair<String, String> mutexPair = requestMutex(id);
			if (mutexPair.p2 != null) {
				mutexLocked = mutexPair.p2;
				return mutexLocked;
			}
		}
		return mutexLocked;
	}

	/**
	 * 申请互斥锁
	 * 返回结构： p.p1=id,p.p2=错误信息
	 */
	public static Pair<String, String> requestMutex(String dataId) {
		String mutexKey = dataId+"";
		String errMsg = null;
		Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_intelschedule", "intelschedule");
		if (lockInfo == null) {
			boolean success = MutexServiceHelper.request(mutexKey, "bcm_intelschedule", "intelschedule");
			if (success) {
				return Pair.onePair(mutexKey,null);
			} else {
				errMsg = ResManager.loadKDString("申请互斥锁失败", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]);
				return Pair.onePair(mutexKey,errMsg);
			}
		} else if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
			errMsg = String.format(ResManager.loadKDString("%s正在编辑此方案，当前仅为查看。", "IntelligentSchedulePlan_14", FORM_PLUGIN, new Object[0]),
					UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
			return Pair.onePair(mutexKey,errMsg);
		}
		return Pair.onePair(mutexKey,null);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The calling list must pass the model as a custom parameter. Without it, creating the new
		// record is stopped with an error.
		Object model = this.getView().getFormShowParameter().getCustomParam(M_MODEL);
		if(Objects.isNull(model)) {
			throw new KDBizException(ResManager.loadKDString("未找到体系，请重试","IntellSchedulePlugin_0", FORM_PLUGIN, new Object[0]));
		}
		setValue(M_MODEL,model);
	}

	@Override
	public void itemClick(ItemClickEvent evt){
		super.itemClick(evt);
		String operationKey = evt.getOperationKey();
		switch(operationKey){
			case MOVE_ENTRY_UP:
			case MOVE_ENTRY_DOWN:
			// The move itself is done by the toolbar operation; this step rewrites the visible
			// execution order to match the new row positions.
			operationReorder();
			break;
		}
	}

	@Override
	public void click(EventObject evt){
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case EXEC_PLAN:
			openExecPlan();
			break;
		case ADD_LABEL:
		case ADD_IMG:
		case ADD_CARD:
			addOperation();
			break;
		case DELETE_OPER:
			deleteSingleOperation();
			break;
		case EDIT_OPERATION:
			editOperation();
			break;
		}

	}

	private void openExecPlan()
	{
		long id = (long) getModel().getValue(ID);
		// An unsaved record has id 0. A new id is generated from the entity's table and set on the
		// data entity, so the schedule can refer to this record before it is saved.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(id) || id == 0)
		{
			String tableName = this.getModel().getDataEntityType().getAlias();// 获取业务模型对应表
			long[] ids = DBServiceHelper.genLongIds(tableName, 1);// 生成一个id
			id = ids[0];
			this.getModel().getDataEntity().set(ID, id);
		}
		BillShowParameter parameter = new BillShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("sch_schedule");
		String scheduleId = (String) this.getView().getModel().getValue(SCHEDULE_PLAN_ID);
		// With no linked schedule yet, a new one is created from task parameters; otherwise the
		// linked schedule is opened for editing by its primary key.
		if (scheduleId == null || scheduleId.trim().length() == 0)
		{
			String name = getModel().getValue("name") == null ? null : getModel().getValue("name").toString();
			// A name is required because it becomes both the task name and the schedule name
			// below.
			if (name == null)
			{
				getView().showTipNotification(ResManager.loadKDString("请先设置名称。", "IntellSchedulePlugin_8", FORM_PLUGIN, new Object[0]));
				return;
			}
			parameter.setStatus(OperationStatus.ADDNEW);
			Lang lang = RequestContext.get().getLang();
			HashMap<String, Object> paramMap = new HashMap(2);
			paramMap.put("intelligentSchedulePlanId",id);
			paramMap.put("lang",lang.getLocale().toString());
			paramMap.put("customizeCheck",this.getCustomizeCheck());
			paramMap.put("appId", getBizAppId());
			log.info("this new plan id:"+id+";lang:"+lang.getLocale().toString());
			// The record id, language, customize check and app id travel to the schedule form as
			// one JSON string.
			String idJson = JSONObject.toJSONString(paramMap);
			parameter.setCustomParam("paramjsonstr", idJson);
			//调度方案任务默认任务类名
			parameter.setCustomParam("taskclassname", "kd.fi.bcm.task.IntelligentScheduleTask");
			parameter.setCustomParam("taskdefineid","20LEULWBO13H");
			//调度方案默认任务名称和调度任务名称
			parameter.setCustomParam("taskname",name);
			parameter.setCustomParam("schedulename",name);
			//系统自动生成后台任务编码
			parameter.setCustomParam("tasknumber","bcm_autocreate"+System.currentTimeMillis());
			//后台任务所属应用
			parameter.setCustomParam("taskappnumber","cm");
			//设置执行用户
			DynamicObject executor = (DynamicObject) getValue(EXECUTOR);
			if(executor != null)
			{
				// Only the executor's id is passed, and only when one is selected.
				parameter.setCustomParam(EXECUTOR,executor.get("id"));
			}

		}
		else
		{
			parameter.setPkId(scheduleId);
			parameter.setStatus(OperationStatus.EDIT);
		}
		parameter.setHasRight(true);
		parameter.setCustomParam("frombiz", "true");
		// The returned schedule is handled under `NEW_SCHEDULE` in `closedCallBack`, which stores
		// its id and description.
		parameter.setCloseCallBack(new CloseCallBack(this, NEW_SCHEDULE));
		StyleCss css = new StyleCss();
		css.setWidth("800");
		css.setHeight("700");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setCaption(ResManager.loadKDString("调度计划","IntellSchedulePlugin_7", FORM_PLUGIN, new Object[0]));
		this.getView().showForm(parameter);
	}

	/** 获取客户化检查类
	 */
	protected String getCustomizeCheck() {
		return null;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if(args.getSource() instanceof AbstractOperate){
			AbstractOperate oper = (AbstractOperate) args.getSource();
			if (oper.getOperateKey().equals(SAVE)){
				// A failed check cancels the save, and `beforeSaveCheck` has already shown the
				// reason.
				if (!beforeSaveCheck()){
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Move operations renumber the rows and stop here, so the save-only steps below never run
		// for them.
		if (MOVE_ENTRY_UP.equals(operateKey) || MOVE_ENTRY_DOWN.equals(operateKey)) {
			operationReorder();
			return;
		}
		// Everything below runs only after a save whose result exists and succeeded.
		if (!SAVE.equals(operateKey) || afterDoOperationEventArgs.getOperationResult() == null
				|| !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		// 回写任务执行人
		Object schedulePlanId = getValue(SCHEDULE_PLAN_ID);
		if (schedulePlanId != null && StringUtils.isNotEmpty(schedulePlanId.toString())) {
			// The executor chosen on this form becomes the job's run-by user. A schedule whose job
			// is gone raises an error after the record itself has already been saved.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schedulePlanId, "sch_schedule");
			DynamicObject job = dynamicObject.getDynamicObject("job");
			if(job == null)
			{
				throw new KDBizException(ResManager.loadKDString("该方案调度被删除，请删除方案重新设置。","IntellScheduleListPlugin_14", FORM_PLUGIN, new Object[0]));
			}
			job.set("runbyuser", getValue(EXECUTOR));
			SaveServiceHelper.update(new DynamicObject[] { job });
		}
		//保存日志
		String number = (String) getModel().getValue(NUMBER);
		String name = getModel().getValue("name").toString();
		writeLog(ResManager.loadKDString("保存","RptAdjustdListPlugin_67", FORM_PLUGIN, new Object[0]), String.format(
				ResManager.loadKDString("%1$s %2$s保存成功", "EntryCvtCurrencySettingPlugin_0", FORM_PLUGIN, new Object[0]),
				number, name));
	}

	/**
	 * Runs four checks in order, and the first failure shows a tip and returns false. The number
	 * must be non-empty. No other record in the same model may use the number. The record as
	 * stored must not be enabled. At least one operation row must exist.
	 */
	private boolean beforeSaveCheck(){
		// getValue returns null before a number is entered, which is treated as empty.
		String number = getValue(NUMBER) == null ? "" : getValue(NUMBER).toString();
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)){
			getView().showTipNotification(ResManager.loadKDString("请按要求填写“方案编码”。","IntellSchedulePlugin_6", FORM_PLUGIN, new Object[0]));
			return false;
		}

		long id = (long) getValue(ID);
		QFilter qFilter = new QFilter(NUMBER,"=",getValue(NUMBER).toString());
		qFilter.and(M_MODEL,"=",this.getModelId());
		DynamicObject intelScheDy = QueryServiceHelper.queryOne("bcm_intelschedule",
				"id,"+IS_ENABLE+",number",qFilter.toArray());
		if (intelScheDy != null){
			// Comparing ids lets a record keep its own number. For example, editing record 123
			// finds itself and passes, while a new record (id 0) using the number of record 123 is
			// rejected.
			if (id != intelScheDy.getLong("id")){
				getView().showTipNotification(ResManager.loadKDString("编码在该体系下已存在","IntellSchedulePlugin_2", FORM_PLUGIN, new Object[0]));
				return false;
			}
		}
		// Reads the stored status, not the form value. An enabled record cannot be saved from this
		// form, and a new record has no stored row, so it passes this check.
		qFilter = new QFilter(ID,"=",id);
		DynamicObject statusDy = QueryServiceHelper.queryOne("bcm_intelschedule",
				"id,"+IS_ENABLE,qFilter.toArray());
		if (statusDy != null){
			if (statusDy.getString(IS_ENABLE).equals("1")){
				getView().showTipNotification(ResManager.loadKDString("当前方案状态为启用，请禁用后再进行操作","IntellSchedulePlugin_5", FORM_PLUGIN, new Object[0]));
				return false;
			}
		}
		int entryRowCount = getModel().getEntryRowCount(INTEL_SCHEDULE_ENTRY);
		if (entryRowCount == 0){
			getView().showTipNotification(ResManager.loadKDString("请填写执行操作","IntellSchedulePlugin_3", FORM_PLUGIN, new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object rtn = e.getReturnData();
		Map<String,Object> resultMap;
		switch (actionId) {
		case NEW_SCHEDULE:
			if (rtn != null) {
				DynamicObject scheduleInfo = (DynamicObject) rtn;
				String schPlanId = (String) scheduleInfo.get(ID);
				getModel().setValue(SCHEDULE_PLAN_ID, schPlanId);
				String txtDesc = (String) scheduleInfo.get("txtdesc");
				Date endTime = scheduleInfo.getDate("endtime");
				// Long descriptions are shortened to at most 153 characters. Text over 153
				// characters first loses its CRLF pairs, and if it still exceeds 150 it is cut to
				// 150 plus "...". For example, 200 characters without line breaks become 153,
				// while a 152-character text is kept as is.
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(txtDesc) && txtDesc.length() > 153) {
					txtDesc = txtDesc.replace("\r\n", "");
					if (txtDesc.length() > 150) {
						txtDesc = txtDesc.substring(0, 150) + "...";
					}
				}
				getModel().setValue(EXEC_PLAN, txtDesc);
				getModel().setValue(END_DATE, endTime);
			}
			break;
		case NEW_OPERATION:
			if (rtn != null) {
				resultMap = (Map<String, Object>) rtn;
				// A new row is appended and its index is used for all the field values.
				int entityCount = getModel().createNewEntryRow(INTEL_SCHEDULE_ENTRY);
				try {
					setOperationEntity(resultMap,entityCount);
				}catch (Exception ex){
					// If filling the row fails, the new row is removed so no half-filled operation
					// remains, and the error is raised again with its message.
					getModel().deleteEntryRow(INTEL_SCHEDULE_ENTRY,entityCount);
					throw new KDBizException(ex.getMessage());
				}
			}
			break;
		case MODIFY_OPERATION:
			if (rtn != null) {
				resultMap = (Map<String, Object>) rtn;
				// Assumes the current row is still the one whose data opened the dialog in
				// `editOperation`.
				int rowIndex = getModel().getEntryCurrentRowIndex(INTEL_SCHEDULE_ENTRY);
				setOperationEntity(resultMap,rowIndex);
			}
			break;
		}
	}

	/**
	 * 属性改变的处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch(propertyName) {
			case NUMBER:
				checkNumber();
				break;
		}
	}

	private void checkNumber(){
		String number = getValue(NUMBER).toString();
		if (number.isEmpty()){
			return;
		}
		// Allows a letter followed by 0 to 50 ASCII letters, digits or underscores, so 1 to 51
		// characters. For example, "A1_b" passes, while "1abc", "a b" or any Chinese character
		// fails.
		boolean matches = number.matches("^[a-zA-Z]\\w{0,50}$");
 		if (!matches){
			getView().showTipNotification(ResManager.loadKDString("方案编码必须以字母开头，不区分大小写，不允许输入空格，不允许输入汉字。","IntellSchedulePlugin_4", FORM_PLUGIN, new Object[0]));
			// Clearing the value triggers `propertyChanged` again, and the empty-string return
			// above ends that second pass.
			setValue(NUMBER,"");
		}
	}

	/**
	 * 给执行操作实体赋值
	 */
	private void setOperationEntity(Map<String, Object> resultMap, int rowIndex) {
		// The scenario is a header field, not a row field, so every operation returned by the
		// dialog can overwrite the record's scenario.
		Object scenario = resultMap.get(S_SCENARIO);
		if (scenario != null)
		{
			setValue(S_SCENARIO, scenario);
		}
		//操作类型名称赋值
		getModel().setValue(EXEC_OPERATION_TXT, DispatchTypeEnum.getDispatchTypeEnum(resultMap.get("dispatchtype").toString()).getName(),rowIndex);
		//失败策略名称赋值
		getModel().setValue(EXEC_STRATEGY_TXT, DispatchStrategyEnum.getDispatchStrategyEnum(resultMap.get("laststatus").toString()).getName(),rowIndex);
		//执行顺序赋值
		getModel().setValue(EXEC_ORDER, rowIndex+1, rowIndex);
		//操作名称、执行说明、执行结果消息赋值
		getModel().setValue(OPERATION_NAME, resultMap.get("name"),rowIndex);
		getModel().setValue(EXEC_DESC, resultMap.get("remark"),rowIndex);
		getModel().setValue(MSG_CONDITION, resultMap.get("resulttype"),rowIndex);
		//发送消息、执行操作、执行方案、执行策略及发送用户赋值
		getModel().setValue(MSG_TYPE, resultMap.get("sendtype"),rowIndex);
		getModel().setValue(EXEC_OPERATION, resultMap.get("dispatchtype"),rowIndex);
		getModel().setValue(EXEC_PARAM_ID, resultMap.get("dispatchparamid"),rowIndex);
		getModel().setValue(EXEC_STRATEGY, resultMap.get("laststatus"),rowIndex);
		getModel().setValue(MSG_USER, resultMap.get("receiver"),rowIndex);
	}


	/**
	 * 增加执行操作
	 */
	private void addOperation(){
		DynamicObjectCollection operationEntry = getModel().getEntryEntity(INTEL_SCHEDULE_ENTRY);
		HashMap<String, Object> customParam = new HashMap<>();
		// The header scenario is passed only when at least one operation exists; for the first
		// operation the dialog receives only the model id.
		if(!operationEntry.isEmpty()){
			customParam.put(S_SCENARIO,getValue(S_SCENARIO));
		}
		customParam.put(M_MODEL,this.getModelId());
		openOperationUI(NEW_OPERATION,customParam,OperationStatus.ADDNEW);

	}

	/**
	 * 编辑执行操作
	 */
	private void editOperation(){
		// Edits the entry's current row. The dialog's result comes back under `MODIFY_OPERATION`
		// and is written to the current row at that time.
		int rowIndex = getModel().getEntryCurrentRowIndex(INTEL_SCHEDULE_ENTRY);
		HashMap<String, Object> customParam = getOperationEntity(rowIndex);
		openOperationUI(MODIFY_OPERATION,customParam,OperationStatus.EDIT);
	}

	/**
	 * 获取当前执行操作下的数据
	 */
	private HashMap<String, Object> getOperationEntity(int rowIndex){
		// Uses the same keys that `setOperationEntity` reads, so data read from a row and returned
		// by the dialog lands in the same fields.
		HashMap<String, Object> customParam = new HashMap<>();
		customParam.put(S_SCENARIO, getModel().getValue("scenario"));
		customParam.put(M_MODEL, this.getModelId());
		customParam.put("name",getModel().getValue(OPERATION_NAME,rowIndex));
		customParam.put("resulttype",getModel().getValue(MSG_CONDITION, rowIndex));
		customParam.put("sendtype",getModel().getValue(MSG_TYPE,rowIndex));
		customParam.put("dispatchtype",getModel().getValue(EXEC_OPERATION,rowIndex));
		customParam.put("dispatchparamid",getModel().getValue(EXEC_PARAM_ID,rowIndex));
		customParam.put("laststatus",getModel().getValue(EXEC_STRATEGY,rowIndex));
		customParam.put("receiver",getModel().getValue(MSG_USER,rowIndex));
		customParam.put("remark",getModel().getValue(EXEC_DESC,rowIndex));
		return customParam;
	}
	/**
	 * 打开执行操作UI
	 */
	private void openOperationUI(String closeActionID, Map<String, Object> customParam, OperationStatus status) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bcm_dispatchparam");
		// Initial data is attached only when present. Both callers in this form always include the
		// model id, so it is always sent from here.
		if(customParam != null && !customParam.isEmpty()){
			parameter.setCustomParam("initdata",customParam);
		}
		parameter.setStatus(status);
		StyleCss css = new StyleCss();
		css.setWidth("1200");
		css.setHeight("800");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
		this.getView().showForm(parameter);
	}

	/**
	 * 删除所选执行操作
	 */
	private void deleteSingleOperation() {
		CardEntry operationEntry = (CardEntry)getControl(INTEL_SCHEDULE_ENTRY);
		// Deletes the row that has focus in the card entry, then renumbers the rest. For example,
		// deleting the second of three rows leaves orders 1 and 2.
		int focusRow = operationEntry.getEntryState().getFocusRow();
		getModel().deleteEntryRow(INTEL_SCHEDULE_ENTRY,focusRow);
		operationReorder();
	}

	/**
	 * 删除或上下移动时重新排序
	 */
	private void operationReorder(){
		// Rewrites the execution order as the one-based position of every row, so the order always
		// follows the current row sequence.
		int entityCount = getModel().getEntryRowCount(INTEL_SCHEDULE_ENTRY);
		for (int i = 0; i < entityCount; i++){
			getModel().setValue(EXEC_ORDER, i+1, i);
		}
	}

}
