package kd.fi.bcm.formplugin.datatrace;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

import org.apache.commons.lang3.StringUtils;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

	/**
     * 拼装数据
     *
     */
	private List<Row> generateResult(List<Row> effectList, String clickDimNumber, DynamicObjectCollection sonInfo, Cell auditTrailCell, String processnumber, Boolean specialScenes) {
        List<Row> result = new ArrayList<>(10);
        Set<String> child = sonInfo.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        if (clickDimNumber.equals("Process")) {
            //维度unfoldbyauditTrail 展开Process
            effectList.stream().forEach(s -> {
                if (Objects.nonNull(auditTrailCell)) {
                    String cAuditTrail = auditTrailCell.getUserObject("number").toString();
                    // In the special scene, rows are matched against ATTotal instead of the audit
                    // trail in the selected cell. The zero-value fallback below still writes the
                    // cell's own audit trail.
                    if (specialScenes) {
                        // 修改审计轨迹
                        cAuditTrail = "ATTotal";
                    }
                    //所有明细部分以及和所选控件相等的审计轨迹部分
                    if (child.contains(s.getString("Process")) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), cAuditTrail)) {
                        result.add(s);
                    }
                }
            });
            if (result.isEmpty()) {
                //加上0值
                for (Row row : effectList) {
                    int auditTrailIndex = row.getColIndex("AuditTrail");
                    int fmoneyIndex = row.getColIndex("FMONEY");
                    // When nothing matched, the rows of effectList are rewritten in place rather
                    // than copied. The caller's rows end up carrying the selected audit trail and
                    // an FMONEY of zero, so each unfolded column still shows a value.
                    row.replaceColumnValue(auditTrailIndex, auditTrailCell.getUserObject("number"));
                    row.replaceColumnValue(fmoneyIndex, BigDecimal.ZERO);
                    result.add(row);
                }
            }
        } else if (clickDimNumber.equals("AuditTrail")) {
            //维度unfoldbyprocess展开维度auditTrail
            effectList.stream().forEach(s -> {
                if (child.contains(s.getString("AuditTrail")) && Objects.nonNull(processnumber) && Objects.equals(s.getString("Process"), processnumber)) {
                    result.add(s);
                }
            });
            if (result.isEmpty()) {
                for (Row row : effectList) {
                    int processIndex = row.getColIndex("Process");
                    int fmoneyIndex = row.getColIndex("FMONEY");
                    row.replaceColumnValue(processIndex, processnumber);
                    row.replaceColumnValue(fmoneyIndex, BigDecimal.ZERO);
                    result.add(row);
                }
            }
        } else if (clickDimNumber.equals("Currency")) {
            //维度币别
            effectList.stream().forEach(s -> {
                String processnum = processnumber;
                String cAuditTrail = "";
                if (Objects.nonNull(auditTrailCell)) {
                    cAuditTrail = auditTrailCell.getUserObject("number").toString();
                    // In the special scene, both keys are overridden: the audit trail becomes
                    // ATTotal and the process becomes ERpt. This only happens when an audit trail
                    // cell exists.
                    if (specialScenes) {
                        cAuditTrail = "ATTotal";
                        processnum = "ERpt";
                    }
                }
                if (child.contains(s.getString(clickDimNumber)) && Objects.nonNull(processnum) && Objects.equals(s.getString("Process"), processnum) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), cAuditTrail)) {
                    result.add(s);
                }
            });
        } else {
            //其他维度都可以作为横向表头的维度
            effectList.stream().forEach(s -> {
                if (child.contains(s.getString(clickDimNumber)) && Objects.nonNull(processnumber) && Objects.equals(s.getString("Process"), processnumber) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), auditTrailCell.getUserObject("number"))) {
                    result.add(s);
                }
            });
        }
        return result;
    }

    /**
     * 获取横向展开维度map
     */
    private Map<String, Row> getRowMap(boolean isUnfoldDimOrg, List<Row> effectList, String clickDimNumber) {
        Map<String, Row> rowMap = new HashMap<>(16);
        for (Row row : effectList) {
            if (isUnfoldDimOrg) {
                String orgNumber = row.getString("Entity");
                // Only the second underscore segment of the entity is kept, so "HQ_1001_X" becomes
                // "1001". A value without an underscore is used whole.
                if (orgNumber != null && orgNumber.split("_").length > 1) {
                    orgNumber = orgNumber.split("_")[1];
                }
                if (isDifModel()) {
                    String curNumber = row.getString("Currency");
                    // Keys look like "A100_1001_CNY" in difmodel and "A100_1001" otherwise. Rows
                    // with the same key overwrite earlier ones, and a null part is concatenated as
                    // "null".
                    rowMap.put(row.getString(clickDimNumber) + "_" + orgNumber + "_" + curNumber, row);
                } else {
                    rowMap.put(row.getString(clickDimNumber) + "_" + orgNumber, row);
                }
            } else {
                rowMap.put(row.getString(clickDimNumber), row);
            }
        }
        return rowMap;
    }

    /**
     * 是否展开维度为流程(Process)、审计轨迹(auditTrail)
     */
    private boolean isProcessOrAuditTrailUnfold(String clickDimNumber) {
        // The check ignores case, whereas generateResult compares the dimension numbers exactly.
        return "Process".equalsIgnoreCase(clickDimNumber) || "AuditTrail".equalsIgnoreCase(clickDimNumber);
    }

	/**
	 * 取数钻取
	 */
	private void linkData() {
		SpreadSelector selector = getSpreadSelector();
		// Drill-through needs exactly one selected cell, in the fMoney column and below the header
		// row.
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int selectRow = selector.getStartRow();
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				Map<String, String> memberMap = getSelectCellMemberMap(null);
				String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
				DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				// A null result means the selected cell has no trace record.
				if (dtf != null) {
					// DI-output sources go to the DI link query. Every other source opens the
					// formula link form with the trace serialized as JSON.
					if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
						new LinkQueryService(getModelId(), getView()).linkDiByDataTrace(dtf, memberMap);
					} else {
						Map<String, Object> commonParamId = getCommonParamId(modelNum, memberMap);
						FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
								memberMap.get("Entity"),
								memberMap.get("Year"),
								memberMap.get("Period"), commonParamId);
						getView().showForm(parameter);
					}
				} else {
					getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。",
							"DataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("只有追溯数支持联查。", "DataTracePlugin_16", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("只支持单个单元格进行联查", "DataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}

	// 获取当前选取当前单元格的成员对应的map
	private Map<String, String> getSelectCellMemberMap(String linkData) {
		SpreadSelector selector = getSpreadSelector();
		Map<String, String> memberMap = new HashMap<>();
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int rMoneyIndex = columnIndexMap.get("rMoney");
			int selectRow = selector.getStartRow();
			// Row 0 is the header that holds the dimension numbers, so only a data row in the
			// fMoney column is read. Any other selection returns an empty map.
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				// Year, period and scenario come from the form fields. The other dimensions come
				// from the selected row, with the money columns skipped.
				memberMap.put("Year",
						((DynamicObject) getModel().getValue("year")).getString("number"));
				memberMap.put("Period",
						((DynamicObject) getModel().getValue("period")).getString("number"));
				memberMap.put("Scenario",
						((DynamicObject) getModel().getValue("scenario")).getString("number"));
				sheet.iteratorRowRangeCells(selectRow, selectRow, cell -> {
					int col = cell.getCol();
					if (col == fMoneyIndex || col == rMoneyIndex) {
						return;
					}
					String dimNum = sheet.getCell(0, col).getUserObject("number").toString();
					String memberNum = sheet.getCell(selectRow, col).getUserObject("number").toString();
					memberMap.put(dimNum, memberNum);
				});
			}
			/*
			 * 报表分录单元格联查的会计主体成员转成子公司成员
			 */
			if ("extdata".equals(linkData) && LinkExtDataUtil.processByAdj.contains(memberMap.get("Process"))
					&& 0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				sheet.iteratorRowRangeCells(selectRow, selectRow, cell -> {
					int col = cell.getCol();
					if (col == fMoneyIndex || col == rMoneyIndex) {
						return;
					}
					String dimNum = sheet.getCell(0, col).getUserObject("number").toString();
					if ("Entity".equalsIgnoreCase(dimNum)) {
						String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
						Long modelID = MemberReader.findModelIdByNum(modelNum);
						Long memberID = (Long) sheet.getCell(selectRow, col).getUserObject("id");
						memberMap.put(dimNum, LinkExtDataUtil.parent2ChildEntity(modelID, memberID));
					}
				});
			}
		}
		return memberMap;
	}

	/**
	 * 联查拓展数据
	 */
	public void linkExtData() {
		SpreadSelector selector = getSpreadSelector();
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int selectRow = selector.getStartRow();
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				Map<String, String> memberMap = getSelectCellMemberMap("extdata");
				String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
				Long modelID = MemberReader.findModelIdByNum(modelNum);
				// The dimension string built here serves both as the existence check and as the
				// parameter of the list that opens. Both calls must receive the same value.
				String dimStr = LinkExtDataUtil.getTotalDimStr(memberMap, modelID);
				if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
					ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, memberMap, dimStr);
					getView().showForm(parameter);
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("只有追溯数支持联查拓展数据。", "DataTracePlugin_19",
						"fi-bcm-formplugin", new Object[0]));
			}
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 组装联查用的公共维度成员id
	 */
	private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
		Map<String, Object> result = new HashMap<>();
		result.put("model", MemberReader.findModelIdByNum(modelNum));
		// Each lookup dereferences the member it finds. The entity, scenario, year, period and
		// currency numbers must therefore all be present in memberMap.
		result.put(DimTypesEnum.ENTITY.getNumber(),
				MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
		result.put(DimTypesEnum.SCENARIO.getNumber(),
				MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
		result.put(DimTypesEnum.YEAR.getNumber(),
				MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
		result.put(DimTypesEnum.PERIOD.getNumber(),
				MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
		result.put(DimTypesEnum.CURRENCY.getNumber(),
				MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
		result.put("memberMap", memberMap);
		return result;
	}

	/**
	 * 联查集成数据
	 */
	@SuppressWarnings("unchecked")
	private void linkIntegration() {
		Sheet sheet = getEffectiveSheet();
		List<Cell> row = sheet.getRow(getSelectorStartRow());
		// A row with fewer than six cells is treated as having no data.
		if (row == null || row.size() < 6) {
			getView().showTipNotification(ResManager.loadKDString("当前行没有数据", "DataTracePlugin_21",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Cell> indRow = sheet.getRow(0);
		Map<Integer, String> memberLocation = getMemberLocation(indRow);
		// This map is the form's own custom parameter and is filled in place. Values from the
		// selected row overwrite entries with the same dimension number.
		Map<String, Object> commonMemberList = (Map<String, Object>) this.getView().getFormShowParameter()
				.getCustomParam("commonMemberList");
		sheet.iteratorRangeCells(getSelectorStartRow(), getSelectorStartRow(), 0, sheet.getMaxColumnCount(), cell -> {
			String memberNumber = memberLocation.get(cell.getCol());
			if (memberNumber == null) {
				return;
			}
			commonMemberList.put(memberNumber, getCellValue(cell.getValue()));
		});
		Long modelId = getModelId();
		QFilter filter = new QFilter("modelid", "=", modelId);
		Map<String, Object> resultMap = new HashMap<>(16);
		String view = HWModelParamUtil.getFirstCustomDimIsView(modelId);
		// Must run before the filter is built, so that EIRpt is queried as IRpt.
		handleProcess(commonMemberList);
		commonMemberList.keySet().forEach(key -> {
			Object value = commonMemberList.get(key);
			String filedName = getComparisonField(view, key);
			// Keys with no comparison column are left out of both the filter and resultMap.
			if (StringUtils.isNotEmpty(filedName)) {
				filter.and(new QFilter(filedName, "=", value));
				resultMap.put(filedName, value);
			}
		});
		if (!QueryServiceHelper.exists("bcm_datacomparisontable", filter.toArray())) {
			getView().showTipNotification(ResManager.loadKDString("当前数据不是通过数据集成得到的",
					"DataTracePlugin_22", "fi-bcm-formplugin", new Object[0]));
			log.debug("联查集成参数列表 ： " + resultMap.toString());
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_link_integration");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formparam.setCustomParam("modelId", modelId);
		formparam.setCustomParam("view", view);
		formparam.setCustomParam("resultMap", resultMap);
		getView().showForm(formparam);
	}

	/**
	 * 得到成员所在的位置
	 */
	private Map<Integer, String> getMemberLocation(List<Cell> row) {
		Map<Integer, String> map = new HashMap<>(16);
		row.forEach(cell -> {
			// Only header cells that carry both a member number and a dimId count as dimension
			// columns. Other columns are skipped when reading the row.
			if (cell.getUserObject("number") == null || cell.getUserObject("dimId") == null) {
				return;
			}
			map.put(cell.getCol(), cell.getUserObject("number").toString());
		});
		return map;
	}

	/**
	 * 处理流程E过账的问题
	 */
	private void handleProcess(Map<String, Object> map) {
		Object curValue = map.get(DimEntityNumEnum.PROCESS.getNumber());
		if (curValue != null && "EIRpt".equalsIgnoreCase(curValue.toString())) {
			map.put(DimEntityNumEnum.PROCESS.getNumber(), "IRpt");
		}
	}

	private String getComparisonField(String view, String key) {
		String result = null;
		switch (key) {
		case "Year":
			result = "fy";
			break;
		case "Period":
		case "Scenario":
		case "Entity":
		case "Process":
		case "AuditTrail":
		case "Account":
		case "ChangeType":
		case "InternalCompany":
			// The ENGLISH locale keeps the lowercase column names independent of the server
			// locale. Under a Turkish default, for example, "InternalCompany" would not lowercase
			// to "internalcompany".
			result = key == null ? null : key.toLowerCase(Locale.ENGLISH);
			break;
		case "Custom1":
			// When the first custom dimension is a view ("1"), each custom dimension maps one
			// column further on. Custom1 goes to dim2 instead of dim1, and so on up to Custom5
			// going to dim6.
			result = "1".equals(view) ? "dim2" : "dim1";
			break;
		case "Custom2":
			result = "1".equals(view) ? "dim3" : "dim2";
			break;
		case "Custom3":
			result = "1".equals(view) ? "dim4" : "dim3";
			break;
		case "Custom4":
			result = "1".equals(view) ? "dim5" : "dim4";
			break;
		case "Custom5":
			result = "1".equals(view) ? "dim6" : "dim5";
			break;
		default:
			break;
		}
		return result;
	}
	

    /**
     * 获取 单元格的值
     */
    private Object getCellValue(Object value) {
        if (value instanceof String) {
            // Cell text shaped like "1001 | Cash" yields "Cash". With more pipes only the second
            // part is used, so "a|b|c" gives "b". Without a pipe, the whole trimmed text is
            // returned.
            String[] values = value.toString().split("\\|");
            String result = values.length > 1 ? values[1] : values[0];
            return StringUtils.trim(result);
        }
        return value;
    }

    private Boolean isDifModel() {
        // The comparison ignores case. A missing cache entry counts as normal mode.
        if ("difmodel".equalsIgnoreCase((String) getPageCache().get("tracemodel"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void changeModel(String key) {
        // Keys other than difmodel and normalmode change nothing. Switching back to normalmode
        // makes unfoldbyprocess visible again but does not change unfoldbyorg.
        if (key.equalsIgnoreCase("difmodel")) {
            getView().setVisible(Boolean.FALSE, "unfoldbyorg", "unfoldbyprocess", "difmodel");
            getView().setVisible(Boolean.TRUE, "normalmode");
        } else if (key.equalsIgnoreCase("normalmode")) {
            getView().setVisible(Boolean.TRUE, "difmodel");
            getView().setVisible(Boolean.FALSE, "normalmode");
            getView().setVisible(Boolean.TRUE, "unfoldbyprocess");
        }
    }
}
