package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
	String excelfiletype;
	//默认的导出报表类型
	protected String reportDataType = "ERpt#ATTotal";

	private void initShowFiledControl() {
		DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
		int count = this.getModel().getEntryRowCount("orgentry");
		// beginInit keeps the setValue calls below from raising property-changed events.
		// updateView then refreshes the grid once at the end.
		this.getModel().beginInit();

		Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);
		if (count > 0) {
			Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
			if (pid1 != null) {
				// Property ids are gathered from every row that has definedprop_number, not only
				// the first. The first row only decides whether the query runs at all.
				List<Long> pids = doc.stream().filter(d -> d.getDynamicObject("definedprop_number") != null)
						.map(d -> d.getDynamicObject("definedprop_number").getLong("propertyid_id"))
						.collect(Collectors.toList());
				QFBuilder qfBuilder = new QFBuilder("id", "in", pids);

				DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
						qfBuilder.toArray());
				for (DynamicObject custom : customs) {
					id2PropDys.put(custom.getLong("id"), custom);
				}
			}
		}

		// A row with org_number is treated as an organisation; any other row is read as a defined
		// property value. A row with neither is left untouched.
		for (int i = 0; i < count; i++) {
			if (doc.get(i).get("org_number") != null) {
				Object org_number = this.getModel().getValue("org_number", i);
				if (org_number != null) {
					this.getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
					this.getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
					this.getModel().setValue("basetype", "0", i);
					this.getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
					this.getView().setEnable(Boolean.valueOf(true), i, new String[] { "membrange" });
				}
			} else {
				Object definedprop_number = this.getModel().getValue("definedprop_number", i);
				if (definedprop_number != null) {
					DynamicObject definedpropDy = (DynamicObject) definedprop_number;
					DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
					// If the property cannot be found, the prefix is empty, so the number shows as
					// ":" followed by the value number.
					String propNumber = propertyidId != null ? propertyidId.getString("number") : "";
					String propName = propertyidId != null ? propertyidId.getString("name") : "";
					this.getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
					this.getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
					this.getModel().setValue("basetype", "1", i);
					this.getModel().setValue("cynumber", "-", i);
					this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "membrange" });
				}
			}
		}

		this.getModel().endInit();
		this.getView().updateView("orgentry");
	}

	private void fillBackOrgProp(DynamicObjectCollection newdoc) {
		List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
		// Collectors.toMap throws on a duplicate mid1, so each id may appear only once in newdoc.
		// A null filltypevalue1 also throws, because toMap does not accept null values.
		Map<Long, String> id2Ranges = newdoc.stream()
				.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));

		QFBuilder qf = new QFBuilder("id", "in", ids);
		Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				"number,name,isleaf,currency.number", qf.toArray());

		int newSize = ids.size();
		// The entry is cleared before the load result is checked. When nothing loads, the grid is
		// left empty instead of keeping its old rows.
		this.getModel().deleteEntryData("orgentry");
		if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
			// One row is created per id, but i only advances for ids that loaded. If 3 ids are
			// given and 2 load, the last row stays blank.
			int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
			this.getModel().beginInit();
			int i = 0;
			for (Long id : ids) {
				DynamicObject object = id2newDys.get(id);
				if (object != null) {
					this.getModel().setValue("org_number", object, rows[i]);
					this.getModel().setValue("org_number_id", Long.valueOf(object.getLong("id")), rows[i]);
					this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
					this.getModel().setValue("cynumber", object.getString("currency.number"), rows[i]);
					i++;
				}
			}
			this.getModel().endInit();
			this.getView().updateView("orgentry");
		}
	}

	private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
		List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
		// The same rules apply here: mid1 must be unique within newdoc and filltypevalue1 must be
		// non-null, or toMap throws.
		Map<Long, String> id2Ranges = newdoc.stream()
				.collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
		QFBuilder qf = new QFBuilder("id", "in", ids);
		Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
				"id,number,name,propertyid.number,propertyid.name", qf.toArray());

		int newSize = ids.size();

		this.getModel().deleteEntryData("orgentry");
		if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
			// As with organisations, ids missing from the cache still get a row. Unmatched rows
			// collect at the end and stay empty.
			int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
			this.getModel().beginInit();
			int i = 0;
			for (Long id : ids) {
				DynamicObject object = id2newDys.get(id);
				if (object != null) {
					this.getModel().setValue("definedprop_number", object, rows[i]);
					this.getModel().setValue("definedprop_number_id", Long.valueOf(object.getLong("id")), rows[i]);
					this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
					i++;
				}
			}
			this.getModel().endInit();
			this.getView().updateView("orgentry");
		}
	}

	int viewDataunit = 0;
	BigDecimal divisor = BigDecimal.ONE;
	String scaleStr = "";
	int scale = 2;
	private static final String JOIN_STR = "&";

	private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
		if (e.getReturnData() == null) {
			return;
		}
		if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {// sheet和文件规则组合设置
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			String joiner = (String) returnData.get("joiner");
			List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
			List<String> ruleNames = (List<String>) returnData.get("ruleNames");
			String fixvalue = (String) returnData.get("txt");
			// The cache holds the rule numbers joined with the chosen joiner. For example, rule
			// numbers a and b with "_" become "a_b".
			getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
			if ("sheetclick".equals(ctrlKey)) {
				getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
				getPageCache().put("sheetconectstr", joiner);
			} else if ("fileclick".equals(ctrlKey)) {
				getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
				getPageCache().put("connectstr", joiner);
			}

			getPageCache().put(cacheKey + "txt", fixvalue);
			Label label = (Label) getView().getControl(ctrlKey);
			label.setText(String.join(joiner, ruleNames));

			getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
			saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
		} else if ("iniclick".equals(ctrlKey)) {
			@SuppressWarnings("unchecked")
			List<String> returnData = (List<String>) e.getReturnData();
			// The INI rule is saved before the null check, so a null list is still passed through.
			IntegrationUtil.saveIniRule(returnData, this.getIsSchemeId());
			if (returnData != null) {
				// Codes are always joined with "&" here, whatever joiner the file and sheet rules
				// use.
				String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining("&"));
				String ruleNumbers = returnData.stream().collect(Collectors.joining("&"));
				Label iniclickLabel = (Label) getView().getControl("iniclick");
				iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin", new Object[0]) : ruleNames);
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
			}
		}
	}

	private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue,
			String clickName) {
		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		QFilter filter = new QFilter("user.id", "=", userId);

		String planDetailId = getPageCache().get("planDetailId");
		String ruleId = getPageCache().get("ruleId");
		DynamicObject ruleDy = null;
		if (planDetailId != null) {
			filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
		} else {
			// -1 stands for "no plan", so users without a plan still find their own rule record.
			filter.and(new QFilter("plan", "=", Integer.valueOf(-1)));
		}

		if (ruleId == null) {
			ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan,plan.id", new QFilter[] { filter });
		} else {
			ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
		}
		// An existing rule is replaced by a new one when it belongs to a different plan than the
		// current planDetailId. With no planDetailId, the plan on the new rule is set from a null
		// id.
		if (ruleDy == null || ((planDetailId != null)
				&& (ruleDy.get("plan") != null && !planDetailId.equals(ruleDy.getString("plan.id"))))) {
			ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
			ruleDy.set("user", userId);
			ruleDy.set("plan", LongUtil.toLong(planDetailId));
		}
		ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
		// Only the half named by cacheKey (file or sheet) is overwritten; the other half keeps its
		// stored values. Both halves therefore survive separate edits.
		ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers)
				: ruleDy.get("filerule"));
		ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers)
				: ruleDy.get("sheetrule"));
		ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
		ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
		ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
		ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
		ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
		ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));

		DynamicObject[] save = (DynamicObject[]) (DynamicObject[]) SaveServiceHelper
				.save(new DynamicObject[] { ruleDy });
		// The saved id is cached so later saves in this page load by id, not by user and plan.
		getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));

	}

	/**
	 * 添加和替换多选基础资料字段
	 *
	 * @param e
	 * @param entryGridKey 字段分录Key：orgentry组织，reportentry报表
	 * @param entityForm   分录对应基础资料实体ID
	 * @param baseDataKey          分录基础资料控件
	 */
	private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm,String entryFiled) {
		if (e.getReturnData() != null) {
			ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
			DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);

			EntryGrid reportentry = (EntryGrid) getView().getControl(entryGridKey);
			Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc,
					"orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
			// 所选多选基础资料List过滤key比对已存在实体数据，得相对应的新增List
			Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
			// Only selections whose primary key is not already in the entry survive, so picking a
			// record twice never duplicates a row. If nothing is left, the method returns before
			// any rows are created.
			lsc.removeIf(iscontain);
			// 批量插入分录行
			int size = lsc.size();
			if (size == 0) {
				return;
			}
			int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
			//获取加载了所选数据的Map
			Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm,entryFiled);
			//加载Model
			initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);


			if (entryGridKey.equals("orgentry")) {
				getView().setVisible(Boolean.FALSE, new String[] { "cynumber" });
				getView().setVisible(Boolean.TRUE, new String[] { "org_ec" });

				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryGridKey);
				for (DynamicObject value : doc) {
					// Every row in the entry is revisited, old ones included, so each needs a
					// non-null org_number with a currency. A row whose currency is unset fails at
					// this point.
					String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency")
							.getString("number");
					value.set("cynumber", cyNumber);
				}
			}
		}
	}

	/**
	 * 加载Model
	 *
	 * @param baseDataKey          分录基础资料控件
	 *
	 * @param reportentry  分录表格
	 * @param size         新增行数
	 * @param tempMap      Map加载了所选数据
	 *
	 * @param newRowIndex  新增行索引
	 */
	private void initEntryModel(String baseDataKey,EntryGrid reportentry,int size,Map<Object, DynamicObject> tempMap,int[] newRowIndex) {
		if (newRowIndex != null) {
			// Rows are filled in the map's iteration order, so a new row holds whichever selected
			// record the map yields next. Records the cache load does not return leave their
			// pre-created rows empty.
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
				getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(),newRowIndex[i]);
				i++;
			}
		} else {
			int i = 0;
			for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
				if (i < size) {
					reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
					i++;
				}
			}
		}
	}

	/**
	 * 获取所选后的情况
	 *
	 * @param lsc
	 * @param entityForm
	 * @param entryFiled
	 * @return
	 */
	private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc,String entityForm,String entryFiled) {
		// 按所选行的id过滤，加载对应的实体数据
		List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
		QFBuilder qf = new QFBuilder("id", "in", ids);
		// 加载相对应的实体数据
		return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("excelfiletype".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			// The check reads the model value rather than the new value from the change set. Type
			// "3" makes scheme, flow status and file address required.
			if ("3".equals(this.getModel().getValue("excelfiletype"))) {
				ComboEdit schemeNm = (ComboEdit) this.getControl("schemename");
				ComboEdit entityFlowStatus = (ComboEdit) this.getControl("entityflowstatus");
				TextEdit fileAdrs = (TextEdit) this.getControl("fileaddress");

				schemeNm.setMustInput(true);
				entityFlowStatus.setMustInput(true);
				fileAdrs.setMustInput(true);

				setSchemeComboItem();
			} else {
				getModel().setValue("schemename", null);
			}
			setLabelName(excelfiletype);
			loadFileTypeCombo(excelfiletype);
			setControlVisible();

		} else if ("filetype".equals(propertyName)) {
			setControlVisible();
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName)
				|| "box_complete".equals(propertyName) || "box_commit".equals(propertyName)
				|| "box_back".equals(propertyName)) {
			// box_all is checked only when all five status boxes are checked. Running inside
			// beginInit stops this from triggering the box_all branch again.
			boolean value = ((boolean) getModel().getValue("box_unweave")) && ((boolean) getModel().getValue("box_weaving"))
					&& ((boolean) getModel().getValue("box_complete")) && ((boolean) getModel().getValue("box_commit"))
					&& ((boolean) getModel().getValue("box_back"));

			getModel().beginInit();
			setCheckbox("box_all", value);
			getModel().endInit();
		} else if ("box_all".equals(propertyName)) {
			boolean value = (boolean) getModel().getValue("box_all");

			// Turning box_all on or off drives every status box. Init mode keeps each individual
			// change from recomputing box_all.
			getModel().beginInit();
			setAllCheckbox(value);
			getModel().endInit();
		} else if ("isdealscalegroup".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			// Here the new value is isdealscalegroup's value, not a file type, despite the
			// variable name. The scale control is disabled when that value is "2".
			getView().setEnable(!"2".equals(excelfiletype), new String[] { "scale" });
		} else if ("pack_download".equals(propertyName)) {
			boolean value = ((boolean) e.getChangeSet()[0].getNewValue());
			setCheckbox("pack_download", value);
		} else if ("schemename".equals(propertyName)) {
			String scheme = (String) e.getChangeSet()[0].getNewValue();
			String fileType = (String) getModel().getValue("filetype");
			getPageCache().put("isschemeid", scheme);
			if (StringUtils.isNotEmpty(scheme)) {
				// File type "4" shows only the INI encoding rule controls and hides the create and
				// merge options.
				if ("4".equals(fileType)) {
					getView().setVisible(true, "inientitycoderule", "iniclick");
					getView().setVisible(false, "createinifile", "mergeinifile");
				} else {
					getView().setVisible(true, "createinifile", "mergeinifile","inientitycoderule", "iniclick");
				}

				QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
				DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[] { qf });

				String ruleNames = values.stream().map(v -> v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r))
						.collect(Collectors.joining("&"));
				String ruleNumbers = values.stream().map(v -> v.getString("value")).collect(Collectors.joining("&"));
				Label iniclickLabel = (Label) getView().getControl("iniclick");
				ruleNames = StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32", "fi-bcm-formplugin", new Object[0]) : ruleNames;
				// When the scheme has no stored INI rules, the default is enterprise code and
				// report type code joined with "&".
				ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
				iniclickLabel.setText(ruleNames);
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));

				DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number", new QFilter[] {
						new QFilter("scheme", "=", Long.parseLong(scheme)),
						new QFilter("mappingstatus", "=", "1"),
						new QFilter("effectstatus", "=", "1")}, "seqnum");
				List<Object> templateIds = new ArrayList<>(sheetMappings.size());
				// Templates are kept in seqnum order, and only the first mapping for each template
				// number is used.
				Set<String> numbers = new HashSet<>(16);
				sheetMappings.forEach(dyn -> {
					if (numbers.contains(dyn.getString("template.number"))) {
						return;
					} else {
						numbers.add(dyn.getString("template.number"));
						templateIds.add(dyn.get("template"));
					}
				});

				refreshTempWithJQ(templateIds);
			}
		} else if ("reportdata".equals(propertyName)) {
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
				getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
				getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		} else if ("filterdim".equals(propertyName)) {
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty(newValue)) {
				int[] selectIndexs = ((EntryGrid) getView().getControl("reportentry")).getSelectRows();
				getModel().beginInit();
				// The filter dimension data is cleared only on the first selected report row. This
				// fails if no row is selected.
				getModel().setValue("filterdimdata", null, selectIndexs[0]);
				getModel().endInit();
				this.getView().updateView("filterdimdata",selectIndexs[0]);
			}
		} else if ("createinifile".equals(propertyName) ) {
			Boolean createIniFileStatus = (Boolean)getModel().getValue("createinifile");
			// When INI file creation is turned off, merging is switched off and hidden, so merging
			// is never set without creating.
			if (!createIniFileStatus) {
				getModel().setValue("mergeinifile", Boolean.FALSE);
				getView().setVisible(Boolean.FALSE,new String[]{"mergeinifile"});
			} else {
				getView().setVisible(Boolean.TRUE,new String[]{"mergeinifile"});
			}
		}
	}

}
