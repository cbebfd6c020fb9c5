package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 报表调整录入插件
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * Returns true only when every base amount, rate and pre-conversion cell in the row is null.
	 * In multi-currency mode, each currency's own amount and rate cells must be null as well.
	 * Every key read here must exist in the index map, otherwise unboxing the null Integer throws.
	 */
	protected boolean isEmpty4Value(int rowIndex) {
		Boolean isCheck = true;
		Sheet effectiveSheet = getEffectiveSheet();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexDebit = indexmap.get("debit");
		int indexCredit = indexmap.get("credit");
		int indexSummoney = indexmap.get("summoney");
		int indexRate = indexmap.get("rate");

		int indexbeforeDebit = indexmap.get("cvtbeforedebit");
		int indexbeforeCredit = indexmap.get("cvtbeforecredit");
		int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");

		Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
		Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
		Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
		Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

		Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
		Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
		Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

		if (isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
				&& beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
				&& summeryCell.getValue() == null && rateCell.getValue() == null) {
			isCheck = true;
		} else {
			isCheck = false;
		}

		if (isMultiCurrencySave()) {
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String key = "summoney_" + dimMember.getNumber();
				// If a currency has a summoney_ column, the map must also hold its credit_, debit_
				// and rate_ columns, or unboxing at the lookups below throws.
				if(!indexmap.containsKey(key))continue;// 提交上来的表格数据中没有原币信息,跳过当前币别
				int colIndex = indexmap.get("summoney_" + dimMember.getNumber());
				Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("credit_" + dimMember.getNumber());
				Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("debit_" + dimMember.getNumber());
				Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("rate_" + dimMember.getNumber());
				Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				// isCheck is part of the condition, so once one currency finds a value the result
				// stays false for the remaining currencies.
				if (isCheck && credit4MulCur.getValue() == null && debit4MulCur.getValue() == null &&
						summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null &&
						beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null &&
						beforeSummoneyCell.getValue() == null && debit.getValue() == null &&
						credit.getValue() == null && summeryCell.getValue() == null && rateCell.getValue() == null) {
					isCheck = true;
				} else {
					isCheck = false;
				}
			}
		}
		return isCheck;
	}

	/**
	 * Saves the header and rows without validating them. Old rows are deleted and new ones
	 * inserted, so an earlier temp save is replaced, not merged.
	 */
	public void actionTempSave(String spreadJson) {
		AdjustModel model = getAdjustModel();
		// An id of 0 means a new adjustment. The id is created now so the data rows can reference
		// it before the header is stored.
		if (model.getId() == 0) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);
		String opentype = (String) getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			// Any common dimension without a member stops the save before database work starts.
			// The merge-node message is shown only when entity is empty and the type is not RPT.
			if (com.getMember() == null) {
				if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60",
							"fi-bcm-formplugin"));
				} else {
					getErrorCatcher().collectMsg(-1, String.format(
							ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin"),
							com.getDimension().getName()));

				}
				afterCollectError();
				return;
			}
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set((com.getDimension().getNumber()).toLowerCase(Locale.ENGLISH), com.getMember().getId());
			} else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
				datetmp.set(field, com.getMember().getId());
			} else {
				datetmp.set((com.getDimension().getNumber()).toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
		}

		// These form values must be non-null, because toString is called on them. balancetype and
		// journaltype must also be integer text.
		model.setNumber(getModel().getValue("number").toString());
		model.setName(getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
		model.setInputMode(getModel().getValue("inputmode").toString());
		model.setDescription(getModel().getValue("description").toString());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());// 状态 默认保存 为 未提交
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");// 暂不用，所以置空
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) getModel().getValue("entrysource"));
		// Entry ids are reset because the header is deleted and saved again below, so the entries
		// are written as new rows.
		model.getSpreadDimensionEntries().forEach(p -> {
			p.setId(0L);
		});
		model.getCommDimensionEntries().forEach(p -> {
			p.setId(0L);
		});
		model.setMultiplecurrency("0");
		// The spread snapshot is kept only for single-currency saves, and only when
		// isNoKeepAdjustSpreadJson is off for the model.
		if (!this.isMultiCurrencySave() && !ConfigServiceHelper
				.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		} else {
			model.setData(null);
			model.setSpreadJson(null);
		}
		// The rows below read the model through getAdjustModel(), so the updated model is cached
		// first.
		cacheAdjustModel(model);
		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

		DynamicObject t = model.genDynamicObject();
		// The stored header is loaded before the transaction. Fields not shown on the form, and
		// the share entries, are copied into the new header that replaces it.
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
		try (TXHandle tx = TX.required()) {
			try {
				if (adjust != null) {// 更新录入界面上没有的，保存一起保存进库里
					dealCheckRecordEntryList();
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					// Share entries are rebuilt from the ids of the referenced org and adjustment.
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				// The link page replaces only rows with entrysource 2, 4 or 6. Other pages replace
				// the sources from EntrySourceEnum, so rows of any other source survive the
				// delete.
				if (isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[] { "2", "4", "6" });
				} else {
					// A sourcetype copied from the stored header is kept; MANUAL is set only when
					// none was copied.
					if(t.get("sourcetype") == null) { // sourcetype 已有值时不覆盖
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// Delete and insert run in one transaction. Any exception marks it for rollback,
				// so the old header and rows are not lost part way, and the error is rethrown as
				// KDBizException.
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] { adjustid });
				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
				setModifyStatus(false);
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] { t });
				// The permission class is set after the header save and stored through the
				// perm-class helper, which also writes the log.
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(),
						DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
				// With no usable rows, only the header is stored.
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				removeCache("showNumber");
			} catch (final Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}

		setModifyStatus(false);
		getView().showSuccessNotification(ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin"));

	}

	/**
	 * Builds one bcm_rptadjustdata object per filled sheet row. Each object starts from the
	 * header-level dimension values in datetmp.
	 */
	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq");
		int indexEntryRowType = indexmap.get("entryrowtype");
		int indexEntrySource = indexmap.get("entrysource");

		List<DynamicObject> datalist = new ArrayList<>();
		DynamicObject newDy;

		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		boolean isUse;
		Cell cell = null;
		AdjustModel model = getAdjustModel();
		// Rows run from 1 to maxRow inclusive; row 0 is never read.
		for (int row = 1; row <= maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row)) {
				continue;
			}

			// An empty entrysource or entryrowtype cell is treated as "0".
			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
			// On the link page, rows whose dseq has no "-" are kept only when entryrowtype is 2
			// and entrysource is 4. Rows with an empty dseq, or with "-" in it, always pass this
			// filter.
			if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")) {
				if (!("2".equals(entryRowType) && "4".equals(entrySource))) {
					continue;
				}
			}
			newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			copyDyObject(datetmp, newDy);
			isUse = true;
			List<SpreadDimensionEntry> spreadDimensionEntries = getAdjustModel().getSpreadDimensionEntries();
			for (SpreadDimensionEntry sp : spreadDimensionEntries) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber());
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell holding "=" or "--" drops the whole row, not just that
				// dimension.
				if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				// A cell without a member object leaves that dimension's field at the value copied
				// from datetmp.
				if (cell.getMemberFromUserObject() == null) {
					continue;
				}
				// Only the first member in the cell's user object is used. The stored id is the
				// cell's "membid", not the member's own id.
				IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				if ("bcm_userdefinedmembertree".equals(sign)) {
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				} else if ("bcm_entitymembertree".equals(sign)) {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					// The merge node comes from the row's bcm_mergenode column when that column
					// exists, otherwise from the model's merge id.
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if (mergeNode != null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					} else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
				} else {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
				}
				if ("bcm_processmembertree".equals(sign)) {
					if (StringUtils.isEmpty(model.getProcess())) {
						model.setProcess(mem.getNumber());
					} else {
						// The check is a substring test on the joined text. With "P12" already
						// present, a new "P1" is not appended.
						if (!model.getProcess().contains(mem.getNumber())) {
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
						}
					}
				}
			}

			if (isUse) {
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				// An empty resolved currency falls back to the id of the row's default currency.
				String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				newDy.set("isdefaultcurrency", "1");

				// 存储原币 ，折算前数据
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
				// Empty pre-conversion amounts are stored as 0, not null.
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());

				// 默认币别行的 金额与币别值
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description"));
				newDy.set("description", cell.getValue());

				cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
				// When the group-number cell holds a stored data id, the row keeps that id. 0
				// means a new id is assigned on save.
				Map<String, Object> adjustDataFromGroupDVal = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
				if (adjustDataFromGroupDVal != null) {
					long id = (long) adjustDataFromGroupDVal.getOrDefault("id", 0L);
					if (id != 0) {
						newDy.set("id", id);
					}
				}

				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
				newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());// 数据源为空时按页面类型取默认值
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
				newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
				newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(), newDy);
				AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);

				datalist.add(newDy);
			}
		}
		return datalist;
	}


	public void setVisible() {
	}

}
