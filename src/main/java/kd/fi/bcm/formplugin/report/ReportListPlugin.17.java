package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	private static Map<String, ArrayList<Object>> logMessageMap = null;

	/**
	 * For each (org, cycle table) pair, p1 holds the checked report ids that passed and p2 those
	 * that failed. Each pair goes to one of five buckets, depending on that outcome and on whether
	 * a cycle-table report record already exists. An empty or null result returns at once, so
	 * neither the refresh nor the clearing of logMessageMap happens.
	 */
	private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
		if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty()) {
			return;
		}
		// 处理周期表有效数据
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
		List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
		List<DynamicObject> notSaveCt = new ArrayList<>(16);
		List<Long> saveCtFail = new ArrayList<>(16);
		List<Long> saveCtFailAll = new ArrayList<>(16);
		List<Long> saveCt = new ArrayList<>(16);
		Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
		List<String> failCtNumberList = new ArrayList<>(16);
		orgCtCheckTemplateResult.entrySet().forEach(entry -> {
			Pair<Object, Object> pair = entry.getKey();
			List<Long> failList = entry.getValue().p2;
			List<Long> successList = entry.getValue().p1;
			// Pairs with no checked reports are left untouched and produce no log line.
			if (failList.isEmpty() && successList.isEmpty()) {
				return;
			}
			DynamicObject dynamicObject = orgCtReportMap.get(pair);
			// An id of 0 means no cycle-table report record has been saved yet, so one is created
			// instead of updated.
			boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
			// Only pairs where every report passed get an orgCtReportList entry, so the record
			// writes below see report entities for those pairs alone.
			if (failList.isEmpty()) {
				if (!orgCtReportList.containsKey(pair)) {
					orgCtReportList.put(pair, new ArrayList<>(16));
				}
				successList.forEach((id) -> {
					orgCtReportList.get(pair).add(objectMap.get(id));
				});
				if (isNotExitCtreport) {
					notSaveCt.add(dynamicObject);
				} else {
					saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else if (successList.isEmpty()) {
				failCtNumberList.add(dynamicObject.getString("cycletable.number"));
				if (isNotExitCtreport) {
					notSaveCtFail.add(dynamicObject);
				} else {
					saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else {

				failCtNumberList.add(dynamicObject.getString("cycletable.number"));
				if (isNotExitCtreport) {
					notSaveCtFail.add(dynamicObject);
				} else {
					saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			}

		});
		// New records are saved as WEAVING when anything failed, and as COMPLETE only when
		// everything passed.
		if(!saveCtFailAll.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
		}
		if (!notSaveCtFail.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
		}
		if (!notSaveCt.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
		}
		if (!saveCtFail.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
		}
		if (!saveCt.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
		}
		if (logMessageMap != null) {
			List selectIds = new ArrayList<>(16);
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
			for (Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator(); it.hasNext();) {
				selectIds.add(it.next().getKey());
			}
			for (Object selectId : selectIds) {
				// Only entries with exactly five values are logged here. Index 0 is the org, 2 the
				// number and 3 the name. A number is logged as failed if any of its pairs had a
				// failure.
				boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
				if (isCt) {
					Object org = logMessageMap.get(selectId.toString()).get(0);
					Object number = logMessageMap.get(selectId.toString()).get(2);
					Object name = logMessageMap.get(selectId.toString()).get(3);
					if ("baritemap_cancel".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_ok".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_submit".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报成功", "ReportListPlugin_139", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报失败", "ReportListPlugin_140", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_return".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
				}
			}
		}
		// The map is static, so it is cleared here to keep a later action from logging these
		// entries again.
		logMessageMap = null;
		// Only existing records updated as SUCCESS trigger the org process commit; newly created
		// COMPLETE records do not.
		if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
			// 周期表上报完成后自动提交组织流程
			autoCommitOrgProcess(orgSet);
		}
		refreshList();
	}

	/**
	 * Returns the copyfrom entity id when it is non-zero, otherwise the template's own entity id.
	 */
	public Long entityStoredOrShared(DynamicObject template) {
		if (template.getLong("entity.copyfrom") != 0) {
			// 共享维度
			return template.getLong("entity.copyfrom");
		} else {
			return template.getLong("entity.id");
		}
	}
}
