package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * 可被继承的多组织报表
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Handles every message-box reply for this report page, choosing the branch by callback id;
	 * ids that match no branch are ignored.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Computed once before branching; the branches that save on Yes stop with a tip when the
		// period is closed or not opened.
		boolean periodCanNotSave = this.checkPeriodCanNotSave();
		String callBackId = e.getCallBackId();
		// Both ids share the Yes path; only plain "change_confirm" also sets the notrefresh flag
		// in the page cache.
		if ("change_confirm".equals(callBackId) || "change_confirm_refresh".equals(callBackId)) {
			boolean isClearChangeStatus = false;
			if (MessageBoxResult.Yes == e.getResult()) {
				callBackChangeConfrim(periodCanNotSave);
				if ("change_confirm".equals(callBackId)) {
					this.getPageCache().put("notrefresh", "true");
				}
				isClearChangeStatus = true;
			} else if ("change_confirm_refresh".equals(callBackId)) {
				this.loadReport();
			} else {
				this.afterSwitchChangeValue(true);
			}
			// isClearChangeStatus is true only after a Yes, so the page closes here on the other
			// answers, and only while a close confirmation is pending.
			if (this.isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
				// 清空变动数据状态
				this.updateCellValIsNotChangedState();
				this.getView().close();
			}
		} else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// 手动触发保存事件
				invokeSaveEvent();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
			}
			// Reached on both answers, after the save on Yes or the ignore flag on No; an early
			// return for a closed period leaves the flag as it was.
			this.setModified(false); // 清空changed标记
			// 按用户选择回填F7值
			String serStr = this.getPageCache().get("f7closeValue");
			// Cached pair is field key -> (value for Yes, value for No); it is removed after use
			// so a later reply cannot apply it again.
			if (serStr != null && !serStr.isEmpty()) {
				Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
				if (MessageBoxResult.Yes == e.getResult()) {
					this.getModel().setValue(old2NewV.p1, old2NewV.p2.p1);
				} else {
					this.getModel().setValue(old2NewV.p1, old2NewV.p2.p2);
				}
				this.getPageCache().remove("f7closeValue");
			}
		}else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {//切换成员关闭tab弹框
			// Id format is "beforeChangeMember_confirmSave_closeTab,<tabKey>"; an id with no comma
			// would throw here.
			String key = callBackId.split(",")[1];
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// On Yes the tab is not closed here; the flag and tab key are cached instead,
				// before the save runs.
				this.getPageCache().put("is_confirmsave_closetab","true");
				this.getPageCache().put("confirmsave_tabkey",key);
				// 手动触发保存事件
				invokeSaveEvent();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
				this.setModified(false); // 清空changed标记
				this.closeTab(key);
			}

		} else if ("confirm_allcompletereport".equals(callBackId)) {
			// Names of reports not yet saved: each is created in WEAVING state and gets one
			// error-level notice, then reports in UNWEAVE, WEAVING or BACK are moved to COMPLETE.
			List<String> notSaveTabName = (List)SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
			List<Long> unsavereports = new ArrayList();
			this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
			OperationResult operationResult = new OperationResult();
			for (String notsave : notSaveTabName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
				operationResult.addErrorInfo(operateErrorInfo);
			}
			this.allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
			this.setOperationLog(operationResult);
			this.setReportStausBar(null);
			this.controlSpreadStyle(null);
		}else if("confirm_alltaskcompleted".equals(callBackId)) {
			// Same flow as above, but source states here are WEAVING, BACK and COMPLETE.
			List<String> notSaveTabName = (List)SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
			String savereports = this.getPageCache().get("saveReportIdsTaskCompleted");
			List<Long> saveReportIds = null;
			if (savereports != null) {
				saveReportIds = (List)SerializationUtils.fromJsonString(savereports, List.class);
			}
			List<Long> unsavereports = new ArrayList();
			this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
			OperationResult operationResult = new OperationResult();
			for (String notsave : notSaveTabName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
				operationResult.addErrorInfo(operateErrorInfo);
			}
			this.allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
			// Task completion covers both the newly created reports and the previously saved ids.
			if (saveReportIds != null) {
				unsavereports.addAll(saveReportIds);
			}
			// Proceeds only if the status update added no errors beyond the one notice per created
			// report; e.g. 2 names give 2 notices, and a third error stops task completion.
			if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
				//设置任务状态实体进行任务完成
				try (TXHandle tx = TX.required()) {
					try {
						MyTaskStatusHelper.completeOrUndo4Report("itemmark",
								unsavereports.toArray(new Long[unsavereports.size()]), false);
					} catch (Throwable throwable) {
						tx.markRollback();
						throw new KDBizException(throwable.getMessage());
					}
				}
				this.deleteAndNotRefreshTree();
				updatetaskButton("btn_alltaskcompleted");
				this.initBtnState();
				// 写入操作日志
				if (CollectionUtils.isNotEmpty(saveReportIds)) {
					for (Long l : saveReportIds) {
						super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]), String.valueOf(l));
					}
				}
			}
		} else if ("dataCollect_comfirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				actionDataCollect();
			}
		} else if ("datacollectlog".equals(callBackId)) {// 查看执行日志
			if (MessageBoxResult.CUSTOM == e.getResult() && "clickthis".equals(e.getCustomVaule())) {
				// 获取主页面
				IFormView mainPageView = this.getView().getMainView();
				// Page id is tied to the main view, so a second click finds the open log tab
				// instead of opening another.
				String pageId = "datacollectlog" + mainPageView.getPageId();
				IFormView childView = mainPageView.getView(pageId);
				if (childView != null) { // 已经打开过，激活并刷新
					childView.activate();
					childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
					// 刷新页面
					IDataModel imodel = childView.getModel();
					// Recreating the data between beginInit and endInit reloads the list with the
					// updated year, period and scenario params.
					imodel.beginInit();
					imodel.createNewData();
					childView.updateView();
					imodel.endInit();
					this.getView().sendFormAction(childView);
				} else {
					ListShowParameter parameter = new ListShowParameter();
					parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
					parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
					parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
					parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
					parameter.setBillFormId("bcm_datacollectlog");
					parameter.setPageId(pageId);
					// 以主页新页签方式打开
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					parameter.getOpenStyle().setTargetKey("_submaintab_");
					parameter.setStatus(OperationStatus.EDIT);
					parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
					IFormView appPageView = this.getView().getParentView();
					appPageView.showForm(parameter);
					this.getView().sendFormAction(appPageView);
				}
			}
		} else if ("datacollect_redirect".equals(callBackId)) {// 打开取数页面
			if (MessageBoxResult.CUSTOM == e.getResult() && "clickthis".equals(e.getCustomVaule())) {
				// 获取主页面
				IFormView mainPageView = this.getView().getMainView();
				String pageId = "datacollect_redirect" + mainPageView.getPageId();
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
				parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
				parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
				parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
				parameter.setFormId("bcm_datacollection");
				parameter.setPageId(pageId);
				// 以主页新页签方式打开
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.setStatus(OperationStatus.EDIT);
				IFormView appPageView = this.getView().getParentView();
				appPageView.showForm(parameter);
				this.getView().sendFormAction(appPageView);
			}
		} else if ("allClean".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				this.callBackAllClean();
			}
		}else if ("before_convert_change_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// 手动触发保存事件
				this.cacheTrueOrFalseFlag("before_convert_change_confirm", true);
				invokeSaveEvent();
			} else {
				doConvert();
			}
		}else if ("datacollect_callback".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				OrgDCContext msg=doDataCollect();
				// A null context means the data collection timed out.
				if (msg == null) {
					this.getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// Dimension-saved templates run refresh rules and reload before values are pushed
				// to the client.
				if (this.getTemplateModel().isSaveByDim()) {
					execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(),false);
					this.refreshReport();
				}
				this.updateClientSpreadValues();
				// Tip text is "success!failure!tipLog", e.g. 5!1!0.
				showCalculateTips(msg.getSuccessacctSum()+ "!"+ msg.getFailacctSum()+ "!"+msg.getTipLogSum());
				setRefreshListFlag();
				this.invokeSaveSpreadJsonAfterCalculate();
			}
		}else if("shortcutchgcallback".equals(callBackId)){
			String values = this.getPageCache().get("shortcutchangevalue");
			// Cached value is ";"-separated; only the first segment is used, and only on No.
			String[] value = values.split(";");
			if (MessageBoxResult.Yes == e.getResult()) {
				invokeSaveEvent();
			} else {
				this.loadReportDataSelectScheme(value[0],true);
				// 清空修改标记
				this.setModified(false);
				this.getPageCache().remove("shortcutchangevalue");
			}
		}else if("defaultMember_deleted".equals(callBackId)) {
			// Closes the page whatever the answer.
			this.getView().close();
		}else if("confirm_continuebizrule".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				// The cached context is removed only on Yes; on No it stays in the cache.
				ExecuteContext ctx=(ExecuteContext) ObjectSerialUtil.deSerializedBytes(this.getPageCache().getBigObject("covertctx"));
				ReportMergeTaskHelper.createTask(this,ctx,"3");
				this.getPageCache().removeBigObject("covertctx");
			}
		}else if("chkcheck_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				this.actionCheckUpChk(true);
				setRefreshListFlag();
			}
		}
	}


}
