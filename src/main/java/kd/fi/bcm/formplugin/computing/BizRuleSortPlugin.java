/*
 * Lets the user reorder the rule steps allocated to one process or one execution type. On creation
 * it loads the matching rule-process rows sorted by execsort into the entry grid. Moving rows up
 * or down is logged per selected row, and OK writes the grid order back as execsort values
 * starting at 1. It then returns "OK" to the parent view and closes.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 业务规则分步排序插件
 */
public class BizRuleSortPlugin extends AbstractBaseFormPlugin {

	/**
	 * 分录
	 */
	public static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the OK button, whose click saves the new order.
		this.addClickListeners("bar_ok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 过程id 或者 过程id标识
		final String processid = (String) this.getFormCustomParam("processid");
		final long modelid = (Long) this.getFormCustomParam("model");
		QFilter filter = new QFilter("bizrule.deletestatus", "=", false);
		filter.and("model", "=", modelid);
		List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode)
				.collect(Collectors.toList());
		// 如果是节点挂载 则获取过程id
		if (mountedNode.contains(processid)) {
			filter.and("bizrule.executetype", "=", processid);
		} else {
			filter.and("member", "=", Long.parseLong(processid))
					.and("bizrule.executetype", "not in", mountedNode);
		}
		DynamicObjectCollection result = QueryServiceHelper.query("bcm_bizrulealloprocess",
				"id,bizrule.number,bizrule.name,bizrule.runstatus,bizrule.status",
				filter.toArray(), "execsort");
		if (!result.isEmpty()) {
			getModel().batchCreateNewEntryRow(ENTRYENTITY, result.size());
			for (int i = 0; i < result.size(); i++) {
				getModel().setValue("number", result.get(i).get("bizrule.number"), i);
				getModel().setValue("name", result.get(i).get("bizrule.name"), i);
				getModel().setValue("runstatus", result.get(i).get("bizrule.runstatus"), i);
				getModel().setValue("status", result.get(i).get("bizrule.status"), i);
				// The hidden id is the bcm_bizrulealloprocess row id, which OK uses to reload and
				// update that row.
				getModel().setValue("id", result.get(i).get("id"), i);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		if ("bar_ok".equals(key)) {
			// 修改排序
			DynamicObjectCollection stepColls = getModel().getEntryEntity(ENTRYENTITY);
			List<DynamicObject> updateList = new ArrayList<>(stepColls.size());
			for (int i = 0; i < stepColls.size(); i++) {
				String alloprocessid = stepColls.get(i).getString("id");
				DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(alloprocessid,
						"bcm_bizrulealloprocess");
				// The grid position alone sets the order: with three rows the values become 1, 2
				// and 3, whatever they were before.
				updateObject.set("execsort", i + 1);
				updateList.add(updateObject);
			}
			if (!updateList.isEmpty()) {
				// The view returns "OK" and closes even when the grid is empty and nothing was
				// saved.
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
			}
			this.getView().returnDataToParent("OK");
			this.getView().close();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("moveentryup".equals(operateKey)) {
			writeOpLog(OpItemEnum.UP.getName());
		} else if ("moveentrydown".equals(operateKey)) {
			writeOpLog(OpItemEnum.DOWN.getName());
		}

	}

	/**
	 * 上移下移记录日志
	 *
	 * @param opName
	 */
	private void writeOpLog(String opName) {
		// The model id comes from the same "model" custom parameter read when the form was
		// created.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		// 获取选中的行号
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		int[] entryIds = entryGrid.getSelectRows();
		DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
		// Each selected row writes its own log entry; for example number R01, name Alloc and
		// operation name X give "R01 Alloc,X" followed by the success status name.
		for (int i : entryIds) {
			DynamicObject dynamicObject = entryentity.get(i);
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			String log = String.format("%s %s,%s%s", number, name, opName, ResultStatusEnum.SUCCESS.getName());
			OperationLogUtil.writeOperationLog(this.getView(), opName, log, modelId);
		}
	}

}
