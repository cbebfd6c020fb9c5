/*
 * Edits, for one scheme, which report template each spreadsheet sheet maps to, with the page
 * dimension and the float-area mapping for each row. On a new form, the sheet names passed in by
 * the caller are merged with the scheme's saved mappings into grid rows marked new, removed or
 * kept. Changing a row's template refreshes its float-area mapping from the scheme's first XML
 * attachment and its page dimension from any saved mapping of that template. OK checks the rows
 * and rewrites every mapping of the scheme in one transaction. The scheme id is cached in
 * initialize, and every later step reads it through getScheme.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 表格映射
 * 表格-报表模板 1v1 / 1v0
 */
public class ISSchemeSheetMappingEditPlugin extends AbstractBaseFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String PAGE_DIM = "pagedim";
	private static final String FLOADMAPPING = "floatmapping";
	private static final String SHEETMAPPING = "sheetmapping";
	private static final String DM_VAL_STR = "dm_valstr";
	private static final String TEMPLATE = "template";
	private static final String SHEETNAME = "sheetname";
	/**
	 * Custom-parameter name under which the serialized subtable codes are handed to the float-area
	 * dialog.
	 */
	private static final String cacheKey_subTableCds = "subTableCds";
	private static String HAS_XML_ATTACHMENT = "hasXmlAttachment";
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "ISSchemeSheetMappingEditPlugin_1", "fi-bcm-formplugin",
				new Object[0]);
	}

	private String getOperationMapping() {
		return ResManager.loadKDString("表格映射", "ISSchemeSheetMappingEditPlugin_2", "fi-bcm-formplugin",
				new Object[0]);
	}


	@Override
	public void initialize() {
		super.initialize();
		// Cached as a string; getScheme parses it with Long.parseLong, so the caller must pass a
		// numeric scheme id.
		this.getPageCache().put("scheme", (String) this.getView().getFormShowParameter().getCustomParam("scheme"));
		BasedataEdit template = (BasedataEdit) this.getControl(TEMPLATE);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		// The template picker offers only templates of the current model whose type is 0 or 1, one
		// at a time.
		qFilter.and("templatetype", "in", new String[]{"0", "1"});
		template.setQFilter(qFilter);
		template.setF7MultipleSelect(false);
		template.setF7BatchFill(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these two keys reach click; hyperlinks in the mapping grid reach
		// hyperLinkClick.
		ISSchemeSheetMappingEditPlugin.this.addClickListeners(BTN_OK, PAGE_DIM);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(SHEETMAPPING);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initData();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			DynamicObjectCollection sheetmapping = this.getModel().getEntryEntity(SHEETMAPPING);
			int rowIndex = this.saveMapping(sheetmapping);
			// saveMapping returns the 1-based row that still needs a page dimension, so the form
			// stays open; 0 means everything was saved.
			if (rowIndex != 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("第 %s 行需维护页面维。", "ISSchemeSheetMappingEditPlugin_3",
								"fi-bcm-formplugin", new Object[]{rowIndex}));
				return;
			}
			// Nothing is returned to the parent; closing only tells it the mappings were saved.
			getView().returnDataToParent(null);
			getView().close();
		} else if (PAGE_DIM.equals(key)) {
			showDimSelect();
		}
	}

	/**
	 * 浮动区域映射
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		super.hyperLinkClick(event);
		int rowIndex = event.getRowIndex();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SHEETMAPPING);
		String floatMapping = entryEntity.get(rowIndex).getString(FLOADMAPPING);
		FormShowParameter parm = new FormShowParameter();
		parm.setFormId("bcm_isfloatareamapping");
		parm.getOpenStyle().setShowType(ShowType.Modal);
		parm.setCloseCallBack(new CloseCallBack(this, "bcm_isfloatareamapping"));
		parm.setCustomParam("floatmapping", floatMapping);
		// Read from the XML attachment before the template check, so a failed parse raises an
		// error even for a row without a template.
		ArrayList<String> subtableCds = getXmlSubTableCds(entryEntity.get(rowIndex).getString(SHEETNAME));	
		// The subtable codes are serialized to bytes because a custom parameter carries them to
		// the dialog.
		parm.setCustomParam(cacheKey_subTableCds, ObjectSerialUtil.toByteSerialized(subtableCds));
		// A row without a template shows a tip instead of opening the dialog.
		DynamicObject rowTemplate = entryEntity.get(rowIndex).getDynamicObject("template");
		if (rowTemplate == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择报表。", "ISSchemeSheetMappingEditPlugin_4",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The dialog's result comes back through closedCallBack under the same action id.
		parm.setCustomParam("templateid", rowTemplate.getPkValue());
		getView().showForm(parm);
	}

	/**
	 * 增加表格行事件
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// 复制上一行 名字、状态。
		int rowIndex = e.getInsertRow();
		// The first row has no row above it, so it keeps empty values.
		if (rowIndex >= 1) {
			getModel().setValue(SHEETNAME, this.getModel().getValue(SHEETNAME, rowIndex - 1), rowIndex);
			getModel().setValue("status", this.getModel().getValue("status", rowIndex - 1), rowIndex);
		}
	}

	/**
	 * 页面下钻维
	 */
	private void showDimSelect() {
		IDataModel model = this.getModel();
		int currentRowIndex = model.getEntryCurrentRowIndex(SHEETMAPPING);
		// Works on the grid's current row; the picked members come back through closedCallBack.
		DynamicObject templateDyn = (DynamicObject) model.getValue(TEMPLATE, currentRowIndex);
		if (templateDyn == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择报表。", "ISSchemeSheetMappingEditPlugin_4",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		String templateId = templateDyn.getString("id");
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", "bcm_isspagememberselect");
		openParameter.put("templateId", templateId);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);

		showParameter.setCustomParam("modelId", this.getModelId());
		showParameter.setCustomParam("schemeId", this.getScheme());

		showParameter.setCaption(
				ResManager.loadKDString("模板成员选择", "DataCollectedNewPlugin_20", "fi-bcm-formplugin", new Object[0]));

		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_isspagememberselect");
		showParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(showParameter);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Unboxed directly, so the caller must always pass isExcelImport.
		boolean isExcelImport = (Boolean) this.getView().getFormShowParameter().getCustomParam("isExcelImport");
		List<String> sheetNames = (List<String>) this.getView().getFormShowParameter().getCustomParam("sheetNameList");

		List<DynamicObject> tableMappingList = getNameMapping();
		// Rows arrive in the order new sheets, then removed sheets, then kept sheets.
		List<MappigStatus> dataMaps = this.collectSheetStatus(sheetNames, tableMappingList);

		// Creates one row fewer than there are mappings, because the loop below also writes row 0,
		// which the new form is expected to have already. For example, 3 mappings create 2 rows,
		// and rows 0 to 2 are filled. With no mappings nothing is created.
		if (dataMaps.size() - 1 > 0) {
			getModel().batchCreateNewEntryRow(SHEETMAPPING, dataMaps.size() - 1);
		}

		int i = 0;
		for (MappigStatus entry : dataMaps) {
			// Id 0 or null marks a row that saveMapping will insert as new; otherwise the saved
			// record is overwritten.
			getModel().setValue("id", entry.getMappingId(), i);
			getModel().setValue(SHEETNAME, entry.getSheetName(), i);
			getModel().setValue("status", entry.getStatus(), i);
			getModel().setValue(TEMPLATE, entry.getTemplate(), i);
			getModel().setValue("tempversion", entry.getTempVersion(), i);
			getModel().setValue("mappingstatus", entry.getMappingstatus(), i);
			getModel().setValue(PAGE_DIM, entry.getPagedim(), i);
			getModel().setValue("isexcelimport", isExcelImport, i);
			getModel().setValue(FLOADMAPPING, entry.getFloatmapping(), i);
			i++;
		}
		if (!isExcelImport)
			this.getView().setVisible(false, PAGE_DIM); // 非Excel导入不需要页面维
	}

	/**
	 * 保存
	 * 
	 * @param mapping 表格映射分录
	 * @return 需维护页面维的行号，0 表示已保存
	 */
	private int saveMapping(DynamicObjectCollection mapping) {
		// Every saved mapping of this scheme matches this filter; it is used both for the
		// existence check and for the bulk delete.
		QFilter[] qFilters = new QFilter[]{getFilter()};

		List<DynamicObject> saveInfos = new ArrayList<>(mapping.size());
		// True when the scheme has no saved mappings yet; then nothing is deleted and no disable
		// reason is written.
		boolean isFirst = !QueryServiceHelper.exists("bcm_issheetmapping", qFilters);

		// Maps each saved mapping id to the template it pointed to, so changed templates can be
		// detected per row.
		Map<Long, Long> mapping2tmpl = QueryServiceHelper
				.query("bcm_issheetmapping", "id,scheme.name,template.id",
						new QFilter[]{new QFilter("id", "in",
								mapping.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()))})
				.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("template.id")));
		// 保存的时候，如果某个表格映射的报表变了，映射的数值需要全部删除
		Set<Long> needDelCellMappings = new HashSet<>(16);
		HashSet<Long> tmpids = new HashSet<>(10);

		/**
		 * 一个报表模板只能映射一个表格
		 */
		for (int i = 0; i < mapping.size(); i++) {
			DynamicObject row = mapping.get(i);
			// Rows that were never saved have id 0.
			boolean isNewRow = row.getLong("id") == 0;
			// Every row becomes a fresh object, because all of the scheme's saved mappings are
			// deleted and the rows are saved again.
			DynamicObject sheetMapping = BusinessDataServiceHelper.newDynamicObject("bcm_issheetmapping");
			if (!isNewRow) {
				sheetMapping.set("id", row.getLong("id"));
			}
			// seqnum stores the grid position, 1-based, which getNameMapping sorts by when the
			// form opens again.
			sheetMapping.set("seqnum", i + 1);
			sheetMapping.set("scheme", this.getScheme());
			sheetMapping.set(SHEETNAME, row.getString(SHEETNAME));
			boolean saveByDim = false;
			if (row.get(TEMPLATE) != null) {
				DynamicObject template = (DynamicObject) row.get(TEMPLATE);
				saveByDim = template.getBoolean("issavebydim");
				// Two rows with the same template stop the whole save. The message shows the
				// template name and its version, formatted as in "V1.0".
				if (tmpids.contains(template.getLong("id"))) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString(
											"一个报表模板只能映射一个表格，%1$s-%2$s存在多次映射，请检查。",
											"ISSchemeSheetMappingEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
									template.getString("name"),
									String.format("V%.1f", template.getBigDecimal("versionnumber"))));
				}
				tmpids.add(template.getLong("id"));
				sheetMapping.set(TEMPLATE, template);
				// A template of type "1" marks the mapping as float; type "0" and anything else
				// give "0".
				sheetMapping.set("isfloat", "1".equals(((DynamicObject) row.get(TEMPLATE)).getString("templatetype"))
						? "1"
						: "0");
				sheetMapping.set("mappingstatus", row.getString("mappingstatus"));
				// A saved row whose template changed loses all of its cell mapping data in the
				// transaction below.
				if (!isNewRow && mapping2tmpl.get(row.getLong("id")) != template.getLong("id")) {
					needDelCellMappings.add(row.getLong("id"));
				}
			} else {
				if (!isNewRow) {// 修改后,模板为空，需要删除映射单元
					needDelCellMappings.add(row.getLong("id"));
				}
			}
			sheetMapping.set("effectstatus", "0");
			// Creator and create time are reset on every save, because the rows are rewritten.
			sheetMapping.set("creator", RequestContext.get().getUserId());
			sheetMapping.set("createtime", TimeServiceHelper.now());
			sheetMapping.set("modifier", RequestContext.get().getUserId());
			sheetMapping.set("modifiedtime", TimeServiceHelper.now());
			// A row whose template saves by dimension needs a page dimension, but only for Excel
			// import. The method returns before the transaction, so nothing at all is saved.
			if (saveByDim && (row.getString(PAGE_DIM) == null || row.getString(PAGE_DIM).length() == 0)
					&& row.get(TEMPLATE) != null) {
				if (row.getBoolean("isexcelimport"))
					return i + 1;
			}
			sheetMapping.set(PAGE_DIM, row.getString(PAGE_DIM));
			sheetMapping.set(FLOADMAPPING, row.getString(FLOADMAPPING));
			// Every rewrite of an existing scheme records why the effect status was reset to "0".
			if (!isFirst)
				sheetMapping.set("disablereason", ResManager.loadKDString("重新映射重置生效状态。",
						"ISSchemeSheetMappingEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
			saveInfos.add(sheetMapping);
		}
		try (TXHandle tx = TX.required()) {
			try {
				// The old mappings and the orphaned cell data are deleted in the same transaction
				// as the new save, so a failure leaves the previous state.
				if (!isFirst) {
					DeleteServiceHelper.delete("bcm_issheetmapping", qFilters);
					if (needDelCellMappings.size() > 0) {
						DeleteServiceHelper.delete("bcm_iscellmappingdata", new QFilter[]{
								new QFilter("sheetmappingid", "in", needDelCellMappings)});
					}
				}
				SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[]{}));
				for (DynamicObject dyn : saveInfos) {
					this.writeOperationLog(this.getOperationMapping(), "",
							String.format(
									ResManager.loadKDString("表格%1$s 映射至 模板%2$s",
											"ISSchemeSheetMappingEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
									dyn.getString(SHEETNAME), dyn.getString(TEMPLATE + ".name")),
							getOperationStstusSuccess());
				}
			} catch (Exception e) {
				// Any failure rolls back all the deletes and saves and is rethrown as a business
				// error carrying the exception text.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		return 0;
	}

	private Long getScheme() {
		return Long.parseLong(this.getPageCache().get("scheme"));
	}

	private QFilter getFilter() {
		return new QFilter("scheme", "=", this.getScheme());
	}

	/**
	 * 获取当前方案的表格映射
	 * @return List<DynamicObject> [id, sheetname, template, template.versionnumber, mappingstatus, pagedim, floatmapping]
	 */
	private List<DynamicObject> getNameMapping() {
		// Sorted by seqnum, so the grid shows rows in the order they were last saved.
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_issheetmapping",
				"id,sheetname,template,template.versionnumber, mappingstatus, pagedim, floatmapping",
				new QFilter[]{new QFilter("scheme", "=", this.getScheme())}, "seqnum");
		return mappings.stream().collect(Collectors.toList());
	}

	/**
	 * Keeps a saved mapping (status "2") when its sheet name is among the incoming names, and
	 * marks it "1" otherwise. Incoming names without a kept mapping become new rows, "0". For
	 * example, saved A and B with incoming B and C give C "0", A "1", B "2".
	 */
	private List<MappigStatus> collectSheetStatus(List<String> newSheetNms, List<DynamicObject> oldSheetTableMappings) {
		List<MappigStatus> newMap = new ArrayList<>(16);
		List<MappigStatus> deletedMap = new ArrayList<>(16);
		List<MappigStatus> oldMap = new ArrayList<>(16);
		// 区分本次删除、增加、不变的表格
		if (oldSheetTableMappings != null && !oldSheetTableMappings.isEmpty()) {
			oldSheetTableMappings.forEach(v -> {
				String sheetName = v.getString(SHEETNAME);
				// Formats the version with one decimal, so 1 gives "V1.0"; "V0.0" is treated as no
				// version.
				String version = String.format("V%.1f", v.getBigDecimal("template.versionnumber").floatValue());
				if (version.equals("V0.0")) {
					version = null;
				}
				if (newSheetNms != null && newSheetNms.size() > 0 && newSheetNms.contains(sheetName)) {
					oldMap.add(new MappigStatus(v.getLong("id"), "2", sheetName, v.getLong(TEMPLATE), version,
							v.getString("mappingstatus"), v.getString(PAGE_DIM), v.getString(FLOADMAPPING)));
				} else {
					deletedMap.add(new MappigStatus(v.getLong("id"), "1", sheetName, v.getLong(TEMPLATE), version,
							v.getString("mappingstatus"), v.getString(PAGE_DIM), v.getString(FLOADMAPPING)));
				}
			});
		}
		// A null name list gives no new rows; all saved mappings then count as removed.
		if (newSheetNms != null) {
			List<String> editedSheetNames = oldMap.stream().map(x -> x.getSheetName())
					.collect(Collectors.toList());
			newSheetNms.stream().filter(x -> !editedSheetNames.contains(x))
					.forEach(x -> newMap.add(new MappigStatus(null, "0", x, null, null, null, null, null)));
		}
		newMap.addAll(deletedMap);
		newMap.addAll(oldMap);
		return newMap;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Both dialogs return plain strings, which are written into the entry field without a row
		// index; a null result leaves the row unchanged.
		if ("bcm_isspagememberselect".equals(actionId) && evt.getReturnData() != null) {
			String returnData = evt.getReturnData().toString();
			this.getModel().setValue(PAGE_DIM, returnData);
		} else if ("bcm_isfloatareamapping".equals(actionId) && evt.getReturnData() != null) {
			String returnData = evt.getReturnData().toString();
			this.getModel().setValue(FLOADMAPPING, returnData);
		}
	}

	/**
	 * 属性值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Reads the current row, which is expected to be the row whose template just changed.
		int index = this.getModel().getEntryCurrentRowIndex(SHEETMAPPING);
		DynamicObject templateDy = (DynamicObject) this.getModel().getValue(TEMPLATE, index);
		if (TEMPLATE.equals(key)) {
			if (templateDy != null) {
				// Column-floating templates are rejected and cleared. Clearing fires this handler
				// again with a null template, which clears the float mapping.
				if (isColFloatTmp(templateDy)) {
					this.getModel().setValue(TEMPLATE, null, index);
					this.getView().showTipNotification(ResManager.loadKDString("暂不支持列浮动表",
							"ISSchemeSheetMappingEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// Without an XML attachment there are no subtable codes, so any float mapping is
				// removed.
				if(hasXmlAttachment()) {
					// 设置浮动区域mapping 
					String floatAreaMapping = floatAreaMapping(templateDy, this.getModel().getValue(SHEETNAME, index).toString());
					this.getModel().setValue(FLOADMAPPING, floatAreaMapping, index);
				} else {
					this.getModel().setValue(FLOADMAPPING, null, index);
				}
				long templateId = templateDy.getLong("id");
				QFilter schemeQF = new QFilter("scheme", "=", this.getScheme());
				QFilter templateQF = new QFilter("template", "=", templateId);
				// Reuses the page dimension of a saved mapping of this template in the same
				// scheme, so switching back to a template restores its page dimension.
				DynamicObject dynamicObject = BusinessDataServiceHelper
						.loadSingle("bcm_issheetmapping", "id, pagedim", new QFilter[]{schemeQF, templateQF});
				if (dynamicObject != null) {
					this.getModel().setValue(PAGE_DIM, dynamicObject.getString(PAGE_DIM), index);
				} else {
					this.getModel().setValue(PAGE_DIM, null, index);
				}
				String version = String.format("V%.1f", templateDy.getBigDecimal("versionnumber").floatValue());
				this.getModel().setValue("tempversion", version, index);
			} else {
				if(this.getModel().getValue(FLOADMAPPING) != null) {
					this.getModel().setValue(FLOADMAPPING, null);
				}
			}
		}
	}

	private boolean isColFloatTmp(DynamicObject dynamic) {
		// Only dynamic (floating) templates can float by column; every other type returns false
		// without loading the template.
		if (TemplateTypeEnum.DYNA.getType() != dynamic.getInt("templatetype")) {
			return false;
		}
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templateentity", "data",
				new QFilter[]{new QFilter("id", "=", dynamic.getLong("id"))});
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(dyn.getString("data"));		
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		for (PositionInfo position : postionInfoSet) {
			for (BasePointInfo basePointInfo : position.getBasePoints()) {
				// Any base point with direction 1 is treated as column floating.
				if (basePointInfo.getDirect() == 1)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断附件是否包含xml
	 */
	private boolean hasXmlAttachment() {
		// Only the extension is checked, case-insensitively, as in "REPORT.XML".
		List<String> urls = CellMappingHandle.getTempUrls(getScheme(), false);
		for(String url : urls) {
			if(url.toLowerCase(Locale.ENGLISH).endsWith(".xml"))
				return true;
				
		}
		return false;
	}

	/**
	 * Builds "range：code" pairs, with a full-width colon, joined by ";". Areas come from each base
	 * point's dynamic range and from each position that has extend info, sorted by FloatAreaInfo's
	 * ordering, and the j-th area gets the j-th subtable code. For example, areas R1 and R2 with
	 * codes [S1] give "R1：S1;R2：".
	 */
	private String floatAreaMapping(DynamicObject dynamic, String reportCode) {

		// 获取xml子表代码
		ArrayList<String> subtableCds = getXmlSubTableCds(reportCode);

		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templateentity", "data",
				new QFilter[]{new QFilter("id", "=", dynamic.getLong("id"))});
		SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(dyn.getString("data"));	
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		ArrayList<String> floatmappings = new ArrayList<>(10);
		ArrayList<FloatAreaInfo> floatAreaInfos = new ArrayList<>(10);
		int i = 0;
		for (PositionInfo position : postionInfoSet) {
			for (BasePointInfo basePointInfo : position.getBasePoints()) {
				floatAreaInfos.add(new FloatAreaInfo(basePointInfo.getDynaRange(), basePointInfo.getOriginalDynaRange()));
				i++;
			}
			// 当前位置有扩展区域
			ExtendInfo extendInfo = position.getExtendInfo();
			if (extendInfo != null) {
				floatAreaInfos.add(new FloatAreaInfo(position.getAreaRange(), position.getOriginalAreaRange()));
				i++;
			}
		}
		Collections.sort(floatAreaInfos);
		for(int j=0; j<floatAreaInfos.size(); j++)
		{
			floatmappings.add(floatAreaInfos.get(j).getDynRange() +"：" + (subtableCds != null && subtableCds.size() > j ? subtableCds.get(j) : ""));
		}
		return String.join(";", floatmappings);
	}

	/**
	 * Parses only the first attachment ending in ".xml" and returns null when there is none.
	 * Report and unitcat elements are keyed by their lowercased code attribute, each mapped to its
	 * subtable codes in document order. Unitcat entries are stored after reports, so a unitcat
	 * with the same code replaces the report's list.
	 */
	private Map<String, ArrayList<String>> getXmlreportCd2SubTableCds() {
		List<String> fileUrls = CellMappingHandle.getTempUrls(getScheme(), false);
		String fileUrl = null;
		for(String url : fileUrls) {
			if(url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
				fileUrl = url;
				break;
			}				
		}
		if(fileUrl == null) return null;
		FileService fs = FileServiceFactory.getAttachmentFileService();
		SAXReader reader = new SAXReader();
		try (InputStream in = fs.getInputStream(fileUrl);) {
			Map<String, ArrayList<String>> report2SubTableMap = new HashMap<>(16);
			if (fileUrl.toLowerCase(Locale.ENGLISH).endsWith("xml")) {
				// 不加载外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(in);
				Element root = doc.getRootElement();
				Iterator<Element> reportIterator = root.elementIterator("report");

				while (reportIterator.hasNext()) {
					Element report = reportIterator.next();
					String reportCode = report.attributeValue("code");
					ArrayList<String> subTableCodes = new ArrayList<>(4);
					Iterator<Element> subtableIterator = report.elementIterator("subtable");

					while (subtableIterator.hasNext()) {
						Element subtable = subtableIterator.next();
						subTableCodes.add(subtable.attributeValue("code"));
					}
					report2SubTableMap.put(reportCode.toLowerCase(Locale.ENGLISH), subTableCodes);
				}

				Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
				while (unitcatIterator.hasNext()) {
					Element unitcat = unitcatIterator.next();
					String unitcatCode = unitcat.attributeValue("code");
					ArrayList<String> subTableCodes = new ArrayList<>(4);
					Iterator<Element> subtableIterator = unitcat.elementIterator("subtable");
					while (subtableIterator.hasNext()) {
						Element subtable = subtableIterator.next();
						subTableCodes.add(subtable.attributeValue("code"));
					}
					report2SubTableMap.put(unitcatCode.toLowerCase(Locale.ENGLISH), subTableCodes);
				}
			}
			return report2SubTableMap;
		} catch (Exception e) {
			log.error("SheetMapping XML parse error:", e);
			throw new KDBizException(e.getMessage());
		}

	}
	
	/**
	 * Lookup is case-insensitive. The result is null when there is no XML attachment or no report
	 * or unitcat with this code.
	 */
	private ArrayList<String> getXmlSubTableCds(String reportCode) {
		Map<String, ArrayList<String>> xmlreportCd2SubTableCds = getXmlreportCd2SubTableCds();
		return xmlreportCd2SubTableCds == null ? null : xmlreportCd2SubTableCds.get(reportCode.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Holds one grid row while initData fills the form. status is "0" for a new sheet, "1" for a
	 * saved sheet no longer among the incoming names, and "2" for a kept one. mappingId and
	 * template are null for new sheets.
	 */
	static class MappigStatus {
		Long mappingId;
		String status;
		Long template;
		String mappingstatus;
		String pagedim;
		String floatmapping;
		String tempVersion;
		String sheetName;

		public MappigStatus(Long mappingId, String status, String sheetName, Long template, String tempVersion,
				String mappingstatus, String pagedim, String floatmapping) {
			super();
			this.mappingId = mappingId;
			this.status = status;
			this.template = template;
			this.mappingstatus = mappingstatus;
			this.pagedim = pagedim;
			this.floatmapping = floatmapping;
			this.tempVersion = tempVersion;
			this.sheetName = sheetName;
		}

		public Long getMappingId() {
			return mappingId;
		}

		public void setMappingId(Long mappingId) {
			this.mappingId = mappingId;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Long getTemplate() {
			return template;
		}

		public void setTemplate(Long template) {
			this.template = template;
		}

		public String getMappingstatus() {
			return mappingstatus;
		}

		public void setMappingstatus(String mappingstatus) {
			this.mappingstatus = mappingstatus;
		}

		public String getPagedim() {
			return pagedim;
		}

		public void setPagedim(String pagedim) {
			this.pagedim = pagedim;
		}

		public String getFloatmapping() {
			return floatmapping;
		}

		public void setFloatmapping(String floatmapping) {
			this.floatmapping = floatmapping;
		}

		/**
		 * be like V0.1
		 */
		public String getTempVersion() {
			return tempVersion;
		}

		public void setTempVersion(String tempVersion) {
			this.tempVersion = tempVersion;
		}

		public String getSheetName() {
			return sheetName;
		}

		public void setSheetName(String sheetName) {
			this.sheetName = sheetName;
		}

	}

}
