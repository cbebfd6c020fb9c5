/*
 * Drives a settings dialog that chooses and configures the column fields of an extended-data area
 * in a report template, and hands the result back to the calling form as a PositionInfo. initData
 * reads the extend model's dimension fields and extension fields into page-cache maps. Every later
 * handler rebuilds its state from the page cache: the selected-column list, the serialized
 * PositionInfo under ps, the Top tuple under exttopsetting, and per-field member ranges and enum
 * ranges. Buttons for unselected fields add grid rows, and toolbar actions delete or reorder them.
 * Saving validates the grid, writes an ExtendInfo into the PositionInfo and returns it to the
 * parent.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.ButtonElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 拓展数据区域列设置插件
 */
public class NewExtendDataAreaRankSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {
	/**
	 * Key of the panel area where initOptionalcols draws one button for each field that is not yet
	 * a column.
	 */
	private static final String OPTIONALCOLSPANEL = "optionalcolspanel";
	/**
	 * Key of the grid whose rows are the chosen column fields; the row order is the column order
	 * that saveDataToParent stores.
	 */
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * 字段名
	 */
	private static final String FIELDNAME = "fieldname";
	/**
	 * 预置维度名
	 */
	private static final String DIM = "dim";
	/**
	 * 预置维度编码 || 多维字段
	 */
	private static final String DIMNUMBER = "dimnumber";
	/**
	 * 字段类型
	 */
	private static final String TYPE = "type";
	/**
	 * 是否非浮动
	 */
	private static final String ISUNFLOAT = "isunfloat";
	/**
	 * 非浮动成员
	 */
	private static final String UNFLOATMEM = "unfloatmem";
	/**
	 * 成员范围
	 */
	private static final String MEMBERRANGE = "memrange";
	/**
	 * 拓展枚举值成员设置
	 */
	private static final String EXTENUMVALUERANGE = "extenumvaluerange";
	/**
	 * 成员展示形式
	 */
	private static final String MEMSHOWTYPE = "memshowtype";
	/**
	 * 排序方式
	 */
	private static final String SORTORDER = "sortorder";
	/**
	 * 排序优先级
	 */
	private static final String SORTPRIORITY = "sortpriority";
	/**
	 * 增加数据来源组织列
	 */
	private static final String SHOWORGCOL = "showorgcol";
	/**
	 * 浮动方向
	 */
	private static final String FLOATTYPE = "floattype";
	/**
	 * 不显示全零行
	 */
	private static final String NOTSHOWZERO = "notshowzero";
	/**
	 * 设置top
	 */
	private static final String TOP = "top";
	/**
	 * 字段代码-成员
	 */
	private static final String CODEMAPPINGMEMBER = "codemappingmember";
	/**
	 * 字段代码-控件
	 */
	private static final String CODEMAPPINGCONTROL = "codemappingcontrol";
	/**
	 * 可选字段
	 */
	private static final String SELECT_FIELDS = "select_fields";
	/**
	 * Registers this plugin for the non-floating member field's before-F7 event, so beforeF7Select
	 * can replace the default picker with a single-member F7 or narrow its lookup list.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 非浮动成员F7
		BasedataEdit unfloatmem = (BasedataEdit)this.getControl(UNFLOATMEM);
		unfloatmem.addBeforeF7SelectListener(this);
	}
	
	/**
	 * 非浮动成员F7选择前事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// 点击时弹出单选F7，下拉或更多时按维度过滤
		BasedataEdit bs = (BasedataEdit) event.getSource();
		// The operation name separates a direct click from typing in the field (getLookupList) or
		// the show-more link; any other operation leaves the event unchanged.
		String methodName = PlatUtil.getOpMethod();
		if ("click".equalsIgnoreCase(methodName)){
			// 单选
			event.setCancel(true);  // 取消默认弹窗，改为单选F7
			// LEAF is passed as the F7 type, so the single-member picker opens in leaf mode for
			// the selected row's dimension.
			showSingleF7(bs.getKey(), SingleF7TypeEnum.LEAF);
		}else if ("getLookupList".equalsIgnoreCase(methodName)
				|| "showMore".equalsIgnoreCase(methodName)){
			// 多选
			EntryGrid eg = this.getControl(ENTRYENTITY);
			// Reads the first selected grid row, so a row must be selected when the F7 fires; its
			// dimnumber cell holds the field code that names the dimension.
			DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY,eg.getSelectRows()[0]);
			QFilter filter = null;
			// Looks up the dimension record whose number equals that field code, combined with the
			// base class's model filter in loadSingle.
			QFilter numberFilter = new QFilter("number", "=", obj.get(DIMNUMBER));
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] {
					getQFilterByModelID(),numberFilter });
			if (filter == null) {
				// The lookup list offers only members whose dimension id matches the loaded
				// dimension.
				filter = new QFilter("dimension", "=", dimObj.get("id"));
			}
			// Reuses the framework's own list form parameter and replaces its filter list with
			// this single dimension filter.
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = new ArrayList(10);
			qFilters.add(filter);
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String)null));
		}
	}

	/**
	 * 单选
	 * @param key
	 */
	private void showSingleF7(String key,SingleF7TypeEnum typeEnum) {
		// Opens the single-member picker for the dimension of the first selected row, and passes
		// the control key so the chosen member belongs to that field.
		EntryGrid eg = this.getControl(ENTRYENTITY);
		DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY,eg.getSelectRows()[0]);

			QFilter numberFilter = new QFilter("number", "=", obj.get(DIMNUMBER));

			// Unlike beforeF7Select, this builds the model filter directly from the template
			// model's id.
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { new QFilter("model", "=", getTemplateModel().getModelId()), numberFilter });

			// Arguments are the view, model, model id, dimension id, control key and F7 type; the
			// title, callback class and edit status are set before click opens the picker.
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getTemplateModel().getModelId(), dimObj.getLong("id"), key, null, true,
					typeEnum);
			f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin"));
			// The callback class is this plugin's class, so the picker reports back to this
			// plugin.
			f7.setCallBackClassName(getClass().getName());
			f7.setStatus(OperationStatus.EDIT);
			f7.click();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Static click targets are the confirm button, the member-range and non-floating-member
		// cells, the grid, the Top field and two panels. Buttons for individual fields are
		// registered separately because their keys come from the page cache.
		this.addClickListeners("btn-confirm", MEMBERRANGE, UNFLOATMEM, ENTRYENTITY,TOP,"flexpanelap2", OPTIONALCOLSPANEL);
		// 功能按钮栏点击事件 注册
		this.addItemClickListeners("advcontoolbarap");
		// Dynamic field buttons get their listeners from the control map that initData caches;
		// when that map is not cached yet, none are added.
		addDyClickListeners();
	}

	private void addDyClickListeners() {
		// Keys are lower-cased field codes used as button keys; values are the codes as stored in
		// the model.
		Map<String, String> controlSignMap = getControlSignMap();
		if (controlSignMap.isEmpty()) {
			return;
		}
		List<String> selectFields = getSelectFields();
		controlSignMap.entrySet().forEach(entry -> {
			// Compares each button key with the selected-field list and adds a listener when the
			// key is not found there; click() maps the key back to a field code.
			if (!selectFields.contains(entry.getKey())) {
				this.addClickListeners(entry.getKey());
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Without both the extend model id and the area address there is nothing to configure, so
		// the form stays empty.
		if (this.getFormCustomParam("extenddatamodel") == null || this.getFormCustomParam("area") == null)
			return;
		this.initData();
		this.getView().setVisible(false, new String[] { FLOATTYPE });// 只做列浮动,隐藏浮动方向
		// The Top field stays visible only when TemplateExtendModelRefUtil.isOnlyReadOrQueryTm
		// returns true for the template model.
		if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
			this.getView().setVisible(false, new String[] { "top" });
		}
		
	}
	
	/**
	 * Loads the model's fields, caches the code maps that the rest of the plugin reads, restores
	 * saved settings and builds the grid. For a new area every model field starts out selected.
	 * For an existing area the saved ExtendInfo decides the columns, and initOptionalcols replaces
	 * the list built here.
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		if (getFormCustomParam("extenddatamodel") == null) {
			return;
		}
		ExtendsModel extendsModel = getExtendsModel();
		if (extendsModel == null) {
			return;
		}
		// 初始化标识
		boolean isNotExitData = getFormCustomParam("ps") == null ? true : false;
		// 预置下拉框赋值
		List<String> selectFields = getSelectFields();
		// The entity (organization) column always heads the initial list. Dimension and extension
		// fields join it only when no ps custom parameter was passed, which means the area is
		// being created.
		selectFields.add(DimTypesEnum.ENTITY.getNumber());
		List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
		List<String> dataCols = new ArrayList<>(16);
		// Insertion-ordered map from field code to its model entry, with dimension fields first
		// and then extension fields; its serialized copy is what getNumberMap returns later.
		Map<String, DynaEntityObject> map = new LinkedHashMap<>(16);
		// Maps the code, lower-cased with Locale.ENGLISH so the result does not depend on the
		// server locale, back to the original code; the lower-case form serves as a button key.
		// Example: Dept becomes key dept with value Dept.
		Map<String,String> codeMap = new HashMap<>(16);
		// 多维字段
		if (dimFieldEntryList != null && !dimFieldEntryList.isEmpty()) {
			dimFieldEntryList.forEach(dimFieldEntry -> {
				String number = dimFieldEntry.getDimension().getNumber();
				map.put(number, dimFieldEntry);
				codeMap.put(number.toLowerCase(Locale.ENGLISH), number);
				if (isNotExitData) {
					selectFields.add(number);
				}
			});
		}
		List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
		// 拓展字段
		if (extFieldEntrys != null && !extFieldEntrys.isEmpty()) {
			extFieldEntrys.forEach(extFieldEntry -> {
				String number = extFieldEntry.getExtField().getNumber();
				// Extension fields whose mapped column name contains numext and whose type is not
				// enum count as data columns; adjustTopSetting allows a Top setting only on these.
				if (extFieldEntry.getExtField().getMapped().contains("numext")
						&& !extFieldEntry.getExtField().getDataType().equals(DataTypeEnum.ENUMTP.index)) {
					dataCols.add(number);
				}
				map.put(number, extFieldEntry);
				codeMap.put(number.toLowerCase(Locale.ENGLISH), number);
				if (isNotExitData) {
					selectFields.add(number);
				}
			});
		}
		// 缓存编码
		updateNumberCache(CODEMAPPINGMEMBER, map);
		updateNumberCache(CODEMAPPINGCONTROL, codeMap);
		// 源数据赋值
		ExtendInfo extendInfo = this.getPositionInfo().getExtendInfo();
		if (extendInfo == null) {
			// New area: the pre-selected list becomes the cached selection, and no buttons are
			// drawn because every field is already selected.
			updateSelectFields(selectFields);
		} else {
			this.getModel().setValue(SHOWORGCOL, extendInfo.isShowDataSourceOrg());
			this.getModel().setValue(NOTSHOWZERO, extendInfo.isShowWholeRowZero());
			this.getModel().setValue(FLOATTYPE, extendInfo.getDirect());
			// Prunes invalid Top data first, so setTopSetting below shows and caches only what
			// remains.
			adjustTopSetting(extendInfo, dataCols);
			if (extendInfo.hasTopSetting()) {
				this.setTopSetting(Tuple.create(extendInfo.getTopField(), extendInfo.getTopCount(), extendInfo.getCustomColName()));
			}
			this.getView().updateView("flexpanelap2");
			// getCols(true) gives the saved column order; it replaces the list built above, and
			// fields outside it get buttons.
			this.initOptionalcols(extendInfo.getCols(true));
		}
		// Runs for both new and existing areas; a null ExtendInfo gives rows with default
		// settings.
		this.initFieldEntryEntity(extendInfo);
	}

	/**
	 * 校验top设置字段
	 */
	private void adjustTopSetting(ExtendInfo extendInfo,List<String> dataCols) {
		// Drops the whole Top setting when its field is no longer a data column. Otherwise, for
		// each column from getColsWithoutUnflooatMember, the custom total name is removed from the
		// map returned by getCustomColName when the column has none or is a data column. Example:
		// data column amt and non-data column dept named Others leave only dept. Only the
		// ExtendInfo passed in changes; the ps copy in the page cache is not rewritten here.
		if (extendInfo.hasTopSetting()) {
			String topField = extendInfo.getTopField();
			Map<String, String> customColName = extendInfo.getCustomColName();
			if (!dataCols.contains(topField)) {
				extendInfo.clearTopSetting();
				return;
			}

			List<String> cols = extendInfo.getColsWithoutUnflooatMember();
			cols.forEach(col -> {
				// 没有显示设置或者显示设置字段是数据类
				if (customColName.get(col) == null || (customColName.get(col) != null && dataCols.contains(col))) {
					customColName.remove(col);
				}
			});
		}
	}

	/**
	 * Caches the tuple (Top field, Top count, custom total names) under exttopsetting, which save
	 * and change detection read, and writes a readable summary into the Top field. The field name
	 * is appended only when the code maps to an extension field, and the names part only when the
	 * map is not empty. Example: (amt, 5, {}) with field name Amount gives Top：amt|Amount；, then
	 * the localized count label, 5 and ；.
	 */
	private void setTopSetting(Tuple<String, Integer, Map<String, String>> tuple) {
		StringBuilder sb = new StringBuilder();
		Map<String, DynaEntityObject> numberMap = getNumberMap();
		// Top字段
		DynaEntityObject dynaEntityObject = numberMap.get(tuple.p1);
		if (dynaEntityObject instanceof ExtFieldEntry) {
			sb.append("Top：").append(tuple.p1).append("|").append(((ExtFieldEntry) dynaEntityObject).getExtField().getName());
		}
		sb.append("；").append(ResManager.loadKDString("Top数：", "NewExtendDataAreaRankSettingPlugin_0", "fi-bcm-formplugin")).append(tuple.p2).append("；");
		if(!tuple.p3.isEmpty()) {
			sb.append(ResManager.loadKDString("其他合计显示设置：", "NewExtendDataAreaRankSettingPlugin_1", "fi-bcm-formplugin")).append(tuple.p3);
		}
		this.getPageCache().put("exttopsetting", ObjectSerialUtil.toByteSerialized(tuple));
		this.getModel().setValue(TOP, sb);
	}

	/**
	 * Turns the show-org checkbox off without setValue, so propertyChanged is not raised and
	 * dealSingleRowForEntry does not run again for the entity row that deleteEntryRows is
	 * removing. The model's changed flag is reset and the cell refreshed.
	 */
	private void closeShowOrgCol() {
		// 执行清除组织列的相关操作
		this.getModel().beginInit();
		this.getModel().setDataChanged(false);
		this.getModel().getDataEntity().set(SHOWORGCOL, false);
		this.getView().updateView(SHOWORGCOL);
		this.getModel().endInit();
	}

	/**
	 * 校验字段
	 */
	private boolean checkColField(String number,Map<String,DynaEntityObject> numberMap) {
		// 非工作流、查询模型的控制
		boolean isShowTips = false;
		// Returns true, after showing a tip, when the field must stay a column. For templates
		// where isOnlyReadOrQueryTm returns false, a dimension or extension field flagged
		// necessary or unique-check must stay; the entity column and unknown codes are never held
		// by this rule.
		if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
			DynaEntityObject dynaEntityObject = numberMap.get(number);
			StringBuilder sb = new StringBuilder();
			String fieldNumber = "";
			String fieldName = "";
			if (dynaEntityObject instanceof DimFieldEntry) {
				isShowTips = ((DimFieldEntry) dynaEntityObject).getIsNecessary() || ((DimFieldEntry) dynaEntityObject).getUniqueCheck();
				fieldName = ((DimFieldEntry) dynaEntityObject).getDimension().getName();
			}else if (dynaEntityObject instanceof ExtFieldEntry) {
				isShowTips = ((ExtFieldEntry) dynaEntityObject).getIsNecessary() || ((ExtFieldEntry) dynaEntityObject).getUniqueCheck();
				fieldName = ((ExtFieldEntry) dynaEntityObject).getExtField().getName();
			}
			if (isShowTips) {
				sb.append(number).append('|').append(fieldName);
				// The message receives code|name built in sb, for example dept|Department.
				getView().showTipNotification(String.format(ResManager.loadKDString("字段编码为%s字段成员是唯一性校验字段或必录字段，必须包含在列字段中。", "NewExtendDataAreaRankSettingPlugin_2", "fi-bcm-formplugin"), sb));
			}
		}
		// The formula check runs only when no tip was shown yet, so at most one tip appears per
		// field; it applies to every template type.
		if (!isShowTips && checkCalculateInfo(number)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("字段编码为%s字段成员已经被公式列引用，不能从列字段中删除。", "NewExtendDataAreaRankSettingPlugin_3", "fi-bcm-formplugin"), number));
			isShowTips = true;
		}
		return isShowTips;
	}
	
	/**
	 * 校验列字段是否存在计算列中
	 *
	 * @param colNumber
	 * @return
	 */
	private boolean checkCalculateInfo(String colNumber) {
		// Reads the saved ExtendInfo, so only formulas that are already saved count; a new area,
		// or one without calculated columns, returns false. Each formula is checked for the column
		// code with a new FormulaCheckModel.
		ExtendInfo extendInfo = this.getPositionInfo().getExtendInfo();
		if (extendInfo == null || extendInfo.getCalculateInfos().isEmpty())
			return false;
		return extendInfo.getCalculateInfos().stream()
				.anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(), colNumber));
	}
	
	/**
	 * 删除表体行
	 * @param rows
	 * @return
	 */
	private int[] deleteEntryRows(int[] rows) {
		// Decides which selected rows may be removed and clears their cached state. itemClick
		// removes the model rows with the returned indexes, and removes nothing when this returns
		// null. Example: rows 0 and 2 are selected and row 2 holds a required field, so a tip is
		// shown for it and [0] is returned.
		List<String> selectFields = getSelectFields();
		Map<String,DynaEntityObject> numberMap = getNumberMap();
		// Set when a non-entity field is removed, because its button must be drawn again in the
		// optional panel.
		boolean flag = false;
		List<Integer> list = new ArrayList<>(16);
		// Codes of removed non-entity fields, passed to updateTopSetting so a Top setting that
		// refers to them is cleared or trimmed.
		List<String> cols = new ArrayList<>(16);
		for (int i : rows) {
			// 取得一行
			DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
			// 多维字段编码
			String number = obj.getString(DIMNUMBER);
			// 校验字段成员
			if (!this.checkColField(number,numberMap)) {
				list.add(i);
				// 去掉已选择的列数
				selectFields.remove(number);
				// The entity column has no button, so removing it only clears the show-org
				// checkbox.
				if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
					// 取消数据来源组织列
					this.closeShowOrgCol();
				} else {
					cols.add(number); // 只有可添加的控件才需要判断是否有控件被删
					flag = true;
					// 删除拓展字段成员设置
					getPageCache().remove(number);

					//拓展枚举支持删除
					this.updateEnumValueRange(number, null);
				}
			}
		}
		if (!list.isEmpty()) {
			// 更新可选择的列字段
			if (flag) {
				// Redraws the buttons and caches the list; when only the entity column was
				// removed, just the cached list needs updating.
				this.initOptionalcols(selectFields);
			} else {
				updateSelectFields(selectFields);
			}
			// Copies the accepted indexes, in the order they were selected, into the array form
			// that the model's deleteEntryRows takes.
			int[] removedIndexes = new int[list.size()];
			for (int i = 0; i < removedIndexes.length; i++) {
				removedIndexes[i] = list.get(i);
			}
			// 列字段删除后,需要判断已存在的TOP是否删除
			updateTopSetting(cols);
			return removedIndexes;
		}
		return null;
	}

	/**
	 *  初始化可选的行列
	 */
	private void initOptionalcols(List<String> selectFields) {
		// 更新可选择的列字段
		this.updateSelectFields(selectFields);
		// After the selection is cached, the page is rebuilt from scratch: the page stored for
		// this view, or a new one, loses all its areas and gets one optional-column area.
		// commomAction then stores the page and redraws it.
		Page page = getPage(getView());
		if (page == null) {
			page = new Page();
		}
		page.getAreaList().clear();
		Area optionalcolsArea = new Area(OPTIONALCOLSPANEL);
		this.drawOptionalcols(optionalcolsArea, selectFields);
		page.addArea(optionalcolsArea);
		commomAction(page);
	}
	
	/**
	 * Adds a button for each field whose original code is not selected. The button key is the
	 * lower-case code, which click() turns back into the code through the same map. Buttons follow
	 * the iteration order of the deserialized control map, and the entity column never gets one
	 * because initData leaves it out of that map.
	 */
	private void drawOptionalcols(Area optionalcolsArea, List<String> selectFields) {
		Map<String, String> controlSignMap = this.getControlSignMap();
		controlSignMap.forEach((k,v) -> {
			// 跳过已选择的列字段
			if (selectFields.contains(v)) {
				return;
			}
			optionalcolsArea.addElement(fillValueElememt(v, k));
		});
	}

	/**
	 * Labels a button with the dimension name or extension field name found by code, or an empty
	 * label for an unknown code; the sign argument becomes the button's control key.
	 */
	private ButtonElement fillValueElememt(String number, String sign) {
		DynaEntityObject value = getNumberMap().get(number);
		String name = "";
		if(value instanceof DimFieldEntry) {
			name = ((DimFieldEntry)value).getDimension().getName();
		}else if(value instanceof ExtFieldEntry) {
			name = ((ExtFieldEntry)value).getExtField().getName();
		}
		ButtonElement element = new ButtonElement(sign,name);
		element.setShowLabel(false);
		element.setTextAlign("center");
		element.setFieldTextAlign("center");
		return element;
	}


	/**
	 * 初始化可选列字段和多维字段表体
	 *
	 * @param extendInfo
	 */
	private void initFieldEntryEntity(ExtendInfo extendInfo) {
		// Creates one grid row for each selected field, at the same index as in the selected list,
		// and fills it from the saved settings when an ExtendInfo exists. Defaults are type PRE,
		// floating, display NAMEANDNUMBER, no sort and priority 0.
		List<FloatDimInfo> floatdims = new ArrayList<>(16);
		List<SortInfo> sortInfos = new ArrayList<>(16);
		List<String> selectFields = getSelectFields();
		Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(16);
		if (extendInfo != null) {
			floatdims = extendInfo.getFloatdims();
			sortInfos = extendInfo.getSortInfos();
			// Saved enum ranges go through updateEnumValues first; each enum field row then reads
			// its own entry from the map.
			enumValueRangeMap = extendInfo.getEnumValueRangeMap();
			// 更新拓展枚举字段的成员范围
			updateEnumValues(enumValueRangeMap);
		}
		Map<String, DynaEntityObject> dynaEntityObjectMap = getNumberMap();
		// All rows are created in one batch, so the setValue calls below address them by the loop
		// index.
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, selectFields.size());
		for (int i = 0; i < selectFields.size(); i++) {
			String number = selectFields.get(i);
			String fieldName = "";
			// 类型
			FieldTypeEnum fieldTypeEnum = FieldTypeEnum.PRE;
			// 是否非浮动
			boolean isUnFloat = false;
			DynaEntityObject entityObject = dynaEntityObjectMap.get(number);
			PositionInfo.FloatMemDisplayPattern displayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
			if (entityObject instanceof ExtFieldEntry) {
				// 拓展字段
				ExtField extField = ((ExtFieldEntry) entityObject).getExtField();
				fieldName = extField.getName();
				// Enum-type extension fields become ENUM rows and any other extension field
				// becomes EXT; both use no member display pattern.
				fieldTypeEnum = DataTypeEnum.ENUMTP.index.equalsIgnoreCase(extField.getDataType()) ? FieldTypeEnum.ENUM : FieldTypeEnum.EXT;
				displayPattern = PositionInfo.FloatMemDisplayPattern.NO;
			} else if (entityObject instanceof DimFieldEntry) {
				// 多维字段
				Dimension dimension = ((DimFieldEntry) entityObject).getDimension();
				fieldName = dimension.getName();
				fieldTypeEnum = FieldTypeEnum.DIM;
				// The dim cell receives the dimension's member entity number, which
				// saveDataToParent uses to build the spread-model dimension.
				getModel().setValue(DIM, dimension.getMemberEntityNumber(), i);
				// Saved floating settings are matched by dimension code, and the first match wins.
				for (FloatDimInfo floatdim : floatdims) {
					if (floatdim.getDimension().getNumber().equals(number)) {
						displayPattern = floatdim.getFloatMemDisplayPattern();
						isUnFloat = floatdim.isFixMember(); //是否为非浮动
						if (isUnFloat) { // 是非浮动
							getModel().setValue(UNFLOATMEM, floatdim.getMember().getId(), i);
						} else {
							List<DynaMembScopeInfo> dynaMembScopes = floatdim.getDynaMembScopes();
							MultiF7Results multiF7Results = buildParam(dynaMembScopes);
							if (multiF7Results != null) {
								// 显示文本
								this.getModel().setValue(MEMBERRANGE, multiF7Results.getShowText(), i);
								// Caches the member range as JSON under the dimension code, in the
								// form getFloatMember reads back at save and during change
								// detection.
								this.getPageCache().put(floatdim.getDimension().getNumber(), SerializationUtils.toJsonString(multiF7Results.toList()));
							}
						}
						break;
					}
				}
			} else if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
				// The entity column takes the template model's entity dimension name and the
				// entity member tree as its dim value; a saved organization display pattern
				// replaces the default.
				fieldName = TemplateUtil.getDimName(getTemplateModel().getModelId(), DimTypesEnum.ENTITY.getNumber());
				if (extendInfo != null && extendInfo.getOrgDisplayPattern() != null) {
					displayPattern = extendInfo.getOrgDisplayPattern();
				}
				getModel().setValue(DIM, "bcm_entitymembertree", i);
			}
			this.getModel().setValue(FIELDNAME, fieldName, i);
			this.getModel().setValue(TYPE, fieldTypeEnum.getIndex(), i);
			this.getModel().setValue(ISUNFLOAT, isUnFloat, i);
			this.getModel().setValue(DIMNUMBER, number, i);
			this.getModel().setValue(MEMSHOWTYPE, displayPattern.getIndex(), i);
			// 设置排序方式和优先级
			SortInfo.SortType sortType = SortInfo.SortType.NO;
			int sortpriority = 0;
			// Legacy branch example: two saved sorts A and B, both with priority 0, give A
			// priority 1 and B priority 2 from their list positions; a single saved sort keeps 0.
			for (SortInfo sortInfo : sortInfos) {
				if (sortInfo.getSortField().equals(number)) {
					sortType = sortInfo.getSortType();
					sortpriority = sortInfo.getSortpriority();
					// 处理旧数据没有优先级的情况
					if(sortpriority == 0 && sortInfos.size() > 1){
						sortpriority = sortInfos.indexOf(sortInfo) + 1;
					}
					break;
				}
			}
				// Every row gets a sort order, which is none (NO) when no saved sort matches.
				this.getModel().setValue(SORTORDER, sortType.getIndex(), i);
				this.getModel().setValue(SORTPRIORITY, sortpriority, i);

			// Locks the cells that do not apply to this row type.
			setUnEnableCol(fieldTypeEnum, i);

			if(fieldTypeEnum == FieldTypeEnum.ENUM) {
				// Enum rows show their saved enum values, joined with commas, in the member range
				// cell and cache them again.
				dealExtEnumRange(number, enumValueRangeMap.get(number), i);
			}
		}
		// When the thread cache holds a customnotfind entry, a tip about dimension member ranges
		// is shown for 7000 ms after the grid is built.
		if(ThreadCache.get("customnotfind") != null){
			this.getView().showTipNotification(ResManager.loadKDString("多维字段行的成员范围设置存在问题，请重新设置。", "NewExtendDataAreaRankSettingPlugin_10", "fi-bcm-formplugin"), 7000);
		}
	}

	/**
	 * 获取已选择的列
	 *
	 * @return
	 */
	private List<String> getSelectFields() {
		// Returns a new list parsed from JSON on each call, or an empty list when nothing is
		// cached, so callers may change it freely; changes persist only through updateSelectFields
		// or initOptionalcols.
		if (this.getPageCache().get(SELECT_FIELDS) == null) {
			return new ArrayList<>(16);
		}
		return SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get(SELECT_FIELDS)).orElse("[]"), List.class);
	}

	/**
	 * 更新已选择的列
	 *
	 * @param list
	 */
	private void updateSelectFields(List<String> list) {
		// Replaces the cached selection; its order is the column order that isDataChange compares
		// and adjustAreaRange counts.
		this.getPageCache().put(SELECT_FIELDS, SerializationUtils.toJsonString(list));
	}

	/**
	 * 获取ps
	 *
	 * @return
	 */
	private PositionInfo getPositionInfo() {
		// Each call deserializes a new copy from the base64 ps entry, so changes made to the
		// result are lost unless written back, as adjustAreaRange does.
		if (this.getPageCache().get("ps") != null) {
			return (PositionInfo) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ps"));
		}
		PositionInfo positionInfo;
		// Without a ps parameter a new area is derived from the area parameter. The start cell
		// before the colon moves down one row, the end column is the start column plus the
		// selected count minus 1 (at least 0), and the end row is ten rows below the original
		// start. Example: column x, row y with 3 fields gives (x, y+1) to (x+2, y+10). When
		// initData calls this for a new area the selection is not cached yet, so the end column
		// starts at x-1 (at least 0) until adjustAreaRange sets it at save.
		if (getFormCustomParam("ps") == null) {
			String area = getFormCustomParam("area");
			String startPosition = area.split(":")[0];
			Point point = ExcelUtils.pos2Point(startPosition);
			startPosition = ExcelUtils.xy2Pos(point.x, point.y + 1);
			int endCol = point.x + getSelectFields().size() - 1;
			if (endCol < 0) {
				endCol = 0;
			}
			String endPosition = ExcelUtils.xy2Pos(endCol, point.y + 10);
			positionInfo = new PositionInfo(startPosition, startPosition + ':' + endPosition);
		} else {
			// Otherwise the caller's serialized PositionInfo is restored with the base class's
			// byte deserializer.
			positionInfo = (PositionInfo) deSerializedBytes((String) getFormCustomParam("ps"));
		}
		// Caches the result, so later calls restore this state instead of deriving it again.
		this.getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));
		return positionInfo;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Handles edits of the settings. Show-org and Top are checked first because they are not
		// grid cells; every other branch acts on the first selected row and returns early when no
		// row is selected.
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// 表体控件
		EntryGrid eg = this.getControl(ENTRYENTITY);
		// Checking show-org adds the entity row at the top of the grid, and unchecking removes it.
		if (SHOWORGCOL.equals(key)) {
			// 数据来源组织列监听
			dealSingleRowForEntry(DimTypesEnum.ENTITY.getNumber(), (boolean) e.getChangeSet()[0].getNewValue());
			return;
		}
		// Clearing the Top text, by hand or through updateTopSetting, also drops the cached Top
		// tuple, so save and change detection no longer see it.
		if (TOP.equals(key) && (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals(""))) {
			getPageCache().remove("exttopsetting");
		}
		if (eg.getSelectRows().length <= 0) {
			return;
		}
		// 取得一行
		DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
		switch (key) {
			case ISUNFLOAT:
				if ((Boolean) e.getChangeSet()[0].getNewValue()) { // 勾选
					this.getPageCache().remove(obj.getString(DIMNUMBER)); // 移出非浮动维度的浮动设置
					// Fixing a member passes this row's number, so its custom total name is
					// pruned from the Top setting. A fixed dimension also loses its sort, below.
					updateTopSetting(Collections.singletonList(obj.getString(DIMNUMBER)));
				}
				// Runs on both checking and unchecking, so a row whose non-floating state changes
				// always loses its sort order and priority.
				getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(), eg.getSelectRows()[0]);
				getModel().setValue(SORTPRIORITY, 0, eg.getSelectRows()[0]);
				break;
			case MEMBERRANGE:
				//  成员范围为空的时候
				if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals("")) {
					this.getPageCache().remove(obj.getString(DIMNUMBER));
					updateEnumValueRange(obj.getString(DIMNUMBER), null);
				}
				break;
			case SORTORDER:
				// A string value is parsed, and an empty string counts as no sort.
				if (e.getChangeSet()[0].getNewValue() instanceof String) {
					int sortOrder = SortInfo.SortType.NO.getIndex();
					if (StringUtils.isNotEmpty((String) e.getChangeSet()[0].getNewValue()))
						sortOrder = Integer.parseInt((String) e.getChangeSet()[0].getNewValue());
					// Choosing no sort also clears the priority, so checkBeforeSave does not count
					// the row.
					if (SortInfo.SortType.NO.getIndex() == sortOrder) { // 置为无排序
						getModel().setValue(SORTPRIORITY, 0, eg.getSelectRows()[0]);
					} else if (showThresholdTipsForSortOrder(eg.getSelectRows()[0])) {
						// Reached when nine other rows already sort: the order goes back to none
						// and a tip states the limit of nine. Example: nine sorted rows exist and
						// a tenth is chosen, so the choice is reverted.
						getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(), eg.getSelectRows()[0]);
						getView().showTipNotification(ResManager.loadKDString("最多只能设置9个排序字段。", "NewExtendDataAreaRankSettingPlugin_16", "fi-bcm-formplugin"));
						return;
					}
					// An extension row set to member-order sort keeps the value and only gets a
					// tip; checkBeforeSave rejects it at save.
					if (FieldTypeEnum.EXT.getIndex() == obj.getInt(TYPE) && SortInfo.SortType.MEMB.getIndex() == sortOrder) {
						getView().showTipNotification(ResManager.loadKDString("拓展字段成员不支持按成员顺序排序。", "NewExtendDataAreaRankSettingPlugin_4", "fi-bcm-formplugin"));
						return;
					}
				}
				break;

			case MEMSHOWTYPE:
				// An empty value counts as display pattern NO; on rows other than EXT this only
				// shows a tip here, and checkBeforeSave rejects it.
				int memshowtype = FloatMemDisplayPattern.NO.getIndex();
				if (StringUtils.isNotEmpty((String) e.getChangeSet()[0].getNewValue()))
					memshowtype = Integer.parseInt((String) e.getChangeSet()[0].getNewValue());
				if (FloatMemDisplayPattern.NO.getIndex() == memshowtype) {
					FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(obj.getInt(TYPE));
					if (FieldTypeEnum.EXT != fieldTypeEnum) {
						this.getView().showTipNotification(ResManager.loadKDString("多维和预置字段成员显示方式必须设置为有效的值。", "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin"));
					}
				}
				break;
		}
	}

	/**
	 * 是否有对超过阈值给出提示
	 * @param row
	 * @return
	 */
	private boolean showThresholdTipsForSortOrder(int row) {
		// Counts rows other than the given one whose sort order is not none; a count of 9 or more
		// means the limit of nine sorted fields is already reached.
		DynamicObjectCollection objects = this.getModel().getEntryEntity(ENTRYENTITY);
		if(!objects.isEmpty()) {
			int count = 0;
			for(DynamicObject e: objects) {
				if(row != objects.indexOf(e) && SortInfo.SortType.NO.getIndex() != e.getInt(SORTORDER)) {
					count = count + 1;
				}
			}
			if (count >= 9) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Locks cells by row index. EXT rows lock the non-floating flag, member, range and display;
	 * PRE (entity) rows lock flag, member and range; ENUM rows lock flag, member and display but
	 * leave the range cell open for enum values. DIM rows and a null type lock nothing, and
	 * setColController applies the locks again after rows are inserted or deleted.
	 */
	private void setUnEnableCol(FieldTypeEnum fieldTypeEnum, int index) {
		if (FieldTypeEnum.EXT == fieldTypeEnum) {
			this.getView().setEnable(false, index, new String[]{ISUNFLOAT, UNFLOATMEM, MEMBERRANGE, MEMSHOWTYPE});
		} else if (FieldTypeEnum.PRE == fieldTypeEnum) {
			this.getView().setEnable(false, index, new String[]{ISUNFLOAT, UNFLOATMEM, MEMBERRANGE});
		}else if (FieldTypeEnum.ENUM == fieldTypeEnum) {
			this.getView().setEnable(false, index,  new String[]{ISUNFLOAT, UNFLOATMEM,MEMSHOWTYPE});
		}
	}

	/**
	 * 新增或删除单个列字段行
	 * @param number 多维字段编码
	 * @param isAdd 新增or删除
	 */
	private void dealSingleRowForEntry(String number,boolean isAdd) {
		// Adds or removes the grid row for one field code and keeps the cached selection and the
		// optional buttons consistent with the grid. Adding does nothing when a row with that code
		// already exists.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		List<String> selectFields = getSelectFields();
		// 可选列字段是否发生变化
		boolean flag = false;
		if (isAdd && !entryEntity.stream().anyMatch(dyo -> dyo.getString(DIMNUMBER).equals(number))){
			// addEntryRow inserts the entity row at index 0, so its locks go to row 0; other
			// fields are appended after the last row.
			boolean isEntity = DimTypesEnum.ENTITY.getNumber().equals(number);
			int size = entryEntity.size();
			FieldTypeEnum fieldTypeEnum = this.addEntryRow(number,size);
			if(!isEntity) {
				flag = true;
			} else {
				size = 0;
			}
			this.setUnEnableCol(fieldTypeEnum, size);
			selectFields.add(number);
			this.getView().updateView(ENTRYENTITY);
		} else if (!isAdd) {
			boolean isEntity = DimTypesEnum.ENTITY.getNumber().equals(number);
			for (int i = 0;i < entryEntity.size();i++) {
				// Only the first row with that code is deleted, and its cached member range is
				// removed with it.
				if (entryEntity.get(i).getString(DIMNUMBER).equals(number)) {
					// 清除数据缓存
					getPageCache().remove(number);
					// 按字段编码扫表决定删除的行
					getModel().deleteEntryRow(ENTRYENTITY, i);
					selectFields.remove(number);
					// Removing a non-entity field brings its button back and prunes the Top
					// setting; the entity column has no button.
					if (!isEntity) {
						flag = true;
						updateTopSetting(Collections.singletonList(number));
					}
					break;
				}
			}
			getView().updateView(ENTRYENTITY);
		}
		// Redraws the buttons when a non-entity field changed; otherwise only the list is cached
		// again.
		if (flag) {
			initOptionalcols(selectFields);
		} else {
			updateSelectFields(selectFields);
		}
		// Row indexes may have shifted, so the locks are applied to every row again.
		this.setColController();
	}

	/**
	 * 清理删除字段的 Top 设置
	 */
	private void updateTopSetting(List<String> cols) {
		// Keeps the cached Top tuple valid after columns are removed. If the Top field is among
		// them, the whole setting goes and the Top text is cleared. Otherwise only their custom
		// total names are removed, and the text is rewritten only if any were. Example: (amt, 5,
		// {dept: Others}) with cols [dept] becomes (amt, 5, {}); with cols [amt] it is cleared.
		if (cols.isEmpty() || getPageCache().get("exttopsetting") == null) {
			return;
		}
		Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("exttopsetting"));
		if (cols.contains(tuple.p1)) {
			getPageCache().remove("exttopsetting");
			getModel().setValue(TOP, null);
		} else {
			Map<String, String> customColNames = tuple.p3;
			AtomicBoolean flag = new AtomicBoolean(false);
			cols.forEach(e -> {
				if (customColNames.remove(e) != null) {
					flag.set(true);
				}
			});
			if (flag.get()) {
				this.setTopSetting(tuple);
			}
		}
	}

	/**
	 * 新增行
	 * @param number 字段编码
	 * @return
	 */
	private FieldTypeEnum addEntryRow(String number,int i) {
		// Inserts a row for the code at index i with default settings and returns its type so the
		// caller can lock its cells. A code that is neither a dimension nor an extension field is
		// treated as the entity column: it gets the entity dimension's name, stays PRE and is
		// always inserted at index 0.
		DynaEntityObject dynaEntityObject = getNumberMap().get(number);
		FieldTypeEnum fieldTypeEnum = FieldTypeEnum.PRE;
		PositionInfo.FloatMemDisplayPattern displayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
		String name = "";//维度名称;
		Dimension dimension = null ;
		// 预置维度
		if (dynaEntityObject instanceof DimFieldEntry) {
			dimension = ((DimFieldEntry)dynaEntityObject).getDimension();
			fieldTypeEnum = FieldTypeEnum.DIM;
			name = dimension.getName();
		}else if(dynaEntityObject instanceof ExtFieldEntry) {  //拓展字段
			name = ((ExtFieldEntry)dynaEntityObject).getExtField().getName(); // 拓展字段名称
			ExtField extField = ((ExtFieldEntry)dynaEntityObject).getExtField();
			fieldTypeEnum = DataTypeEnum.ENUMTP.index.equalsIgnoreCase(extField.getDataType()) ? FieldTypeEnum.ENUM : FieldTypeEnum.EXT;
			displayPattern = PositionInfo.FloatMemDisplayPattern.NO;
		}else {
			name = TemplateUtil.getDimName(getTemplateModel().getModelId(), DimTypesEnum.ENTITY.getNumber());
			i = 0;
		}
		getModel().beginInit();
		getModel().insertEntryRow(ENTRYENTITY, i);
		getModel().endInit();
		if(dimension != null) {
			getModel().setValue(DIM, dimension.getMemberEntityNumber(),i);
		}
		getModel().setValue(DIMNUMBER, number,i);
		getModel().setValue(FIELDNAME, name,i);
		getModel().setValue(TYPE, fieldTypeEnum.getIndex(),i);
		getModel().setValue(ISUNFLOAT, false,i);
		getModel().setValue(MEMSHOWTYPE, displayPattern.getIndex(),i);
		getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(),i);
		getModel().setValue(SORTPRIORITY,0, i);
		return fieldTypeEnum;
	}

	/**
	 * Handles the grid toolbar: delete removes the rows that pass deleteEntryRows' checks, and
	 * moveup or movedown reads the row order again.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "delete":
				EntryGrid entry = this.getControl(ENTRYENTITY);
				int[] selectRows = entry.getSelectRows();
				if (selectRows.length <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据后操作。", "NewExtendDataAreaRankSettingPlugin_5", "fi-bcm-formplugin"));
					break;
				}
				// Returns null when every selected row must stay, and then no row is deleted.
				int[] deleteEntryRows = deleteEntryRows(selectRows);
				if (deleteEntryRows != null) {
					getModel().deleteEntryRows(ENTRYENTITY, deleteEntryRows);
					this.getView().updateView(ENTRYENTITY);
					// Locks are applied again because the rows after the deleted ones shift up.
					this.setColController();
				}
				break;
			case "moveup":
			case "movedown":
				// Rebuilds the cached selection from the current row order and reorders the Top
				// names to match it.
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
				if (!entryEntity.isEmpty()) {
					List<String> cols = new ArrayList<>(16);
					entryEntity.forEach(e -> cols.add(e.getString(DIMNUMBER)));
					updateSelectFields(cols);
					adjsutTopSetting(cols);
				}
				break;
		}
	}

	/**
	 * 对 Top 的其他合计设置的顺序做调整
	 * @param cols 当前最新column 顺序
	 */
	private void adjsutTopSetting(List<String> cols) {
		// Rebuilds the custom total names in column order, keeping only columns that have a name,
		// and caches the tuple again through setTopSetting. Example: names {b: X, a: Y} with
		// columns [a, b] become {a: Y, b: X}.
		if (getPageCache().get("exttopsetting") != null) {
			Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("exttopsetting"));
			Map<String, String> oldMap = tuple.p3;
			Map<String, String> map = new LinkedHashMap<>(16);
			cols.forEach(e -> {
				if (oldMap.get(e) != null)
					map.put(e, oldMap.get(e));
			});
			this.setTopSetting(Tuple.create(tuple.p1, tuple.p2, map));
		}
	}

	/**
	 * Applies the cell locks to every row again from its stored type index.
	 */
	private void setColController() {
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
		if (!dynamicObjects.isEmpty()) {
			for (int i = 0;i < dynamicObjects.size();i++) {
				setUnEnableCol(FieldTypeEnum.getFieldTypeEnum(dynamicObjects.get(i).getInt(TYPE)),i);
			}
		}
	}

	/**
	 * Asks whether to save when the settings differ from the saved ExtendInfo, and cancels this
	 * close. The isFromSave flag, set after saving or declining, lets the next close through and
	 * is then cleared.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		if(getPageCache().get("isFromSave") == null && isDataChange()) {
			this.getView().showConfirm(ResManager.loadKDString("拓展数据区域行列设置发生了变化，是否进行保存？", "NewExtendDataAreaRankSettingPlugin_15", "fi-bcm-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
			e.setCancel(true);
		} else {
			getPageCache().remove("isFromSave");
		}
	}

	/**
	 * A new area with no saved ExtendInfo always counts as changed. Otherwise direction, show-org
	 * flag, zero-row flag, column order, Top setting and per-row settings are compared in that
	 * order, stopping at the first difference.
	 */
	private boolean isDataChange() {
		ExtendInfo extendInfo = getPositionInfo().getExtendInfo();
		if (extendInfo == null) {
			return true;
		}
		// FLOATTYPE holds a combo value, so it is compared through its string form parsed as an
		// int.
		if (extendInfo.getDirect() != Integer.parseInt(getModel().getValue(FLOATTYPE).toString())){
			return true;
		}
		if(extendInfo.isShowDataSourceOrg() != (Boolean) getModel().getValue(SHOWORGCOL)){
			return true;
		}
		if (extendInfo.isShowWholeRowZero() != (Boolean) getModel().getValue(NOTSHOWZERO)){
			return true;
		}
		List<String> cols = extendInfo.getCols(true);
		if (TemplateExtDataAreaUtil.isChangeForColSeq(cols,getSelectFields())) {
			return true;
		}
		if(isChangeForTopSetting(extendInfo)) {
			return true;
		}
		if (this.isChangeForFieldEntry(extendInfo)) {
			return true;
		}
		return false;
	}

	/**
	 * Indexes saved sorts and floating dimensions by field code, then checks each grid row: the
	 * entity row against the saved organization display pattern, every row's sort, and DIM rows'
	 * floating settings.
	 */
	private boolean isChangeForFieldEntry(ExtendInfo extendInfo){
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
		Map<String,SortInfo> sortInfoMap = new HashMap<>(16);
		List<SortInfo> sortInfos = extendInfo.getSortInfos();
		if (!sortInfos.isEmpty()){
			sortInfos.forEach(sortInfoItem-> sortInfoMap.put(sortInfoItem.getSortField(),sortInfoItem));
		}
		Map<String,FloatDimInfo> floatDimInfoMap = new HashMap<>(16);
		List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
		if (!floatdims.isEmpty()){
			floatdims.forEach(floatDimInfoItem -> floatDimInfoMap.put(floatDimInfoItem.getDimension().getNumber(),floatDimInfoItem));
		}
		for (DynamicObject dynamicObject:dynamicObjects){
			String number = dynamicObject.getString(DIMNUMBER);
			SortInfo sortInfo = sortInfoMap.get(number);
			FloatDimInfo floatDimInfo = floatDimInfoMap.get(number);
			if (DimTypesEnum.ENTITY.getNumber().equals(number) && extendInfo.getOrgDisplayPattern().getIndex() != dynamicObject.getInt(MEMSHOWTYPE)) {
				return true;
			}
			if (isChangeForSortInfo(sortInfo,dynamicObject))
				return true;
			if (dynamicObject.getInt(TYPE) == FieldTypeEnum.DIM.getIndex() && isChangeForFloatDimInfo(floatDimInfo,dynamicObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A field with no saved sort counts as none with priority 0. Example: legacy sorts A and B
	 * saved with priority 0 show priorities 1 and 2 after initFieldEntryEntity, so they count as
	 * changed until saved.
	 */
	private boolean isChangeForSortInfo(SortInfo sortInfo, DynamicObject dynamicObject) {
		int sortpriority = 0;
		int sortType = SortInfo.SortType.NO.getIndex();
		if (sortInfo != null) {
			sortpriority = sortInfo.getSortpriority();
			sortType = sortInfo.getSortType().getIndex();
		}
		return sortpriority != dynamicObject.getInt(SORTPRIORITY) || sortType != dynamicObject.getInt(SORTORDER);
	}

	/**
	 * A dimension with no saved entry counts as floating with NAMEANDNUMBER display. A row counts
	 * as changed when its non-floating flag or display differs, when its non-floating member
	 * number differs, or, for a saved floating dimension, when the cached range's text differs
	 * from the saved range's text.
	 */
	private boolean isChangeForFloatDimInfo(FloatDimInfo floatDimInfo, DynamicObject dynamicObject) {
		boolean isUnFloat = false;
		List<DynaMembScopeInfo> dynaMembScopes = null;
		IDimMember member = null;
		FloatMemDisplayPattern displayPattern = FloatMemDisplayPattern.NAMEANDNUMBER;
		if (floatDimInfo != null) {
			isUnFloat = floatDimInfo.isFixMember();
			displayPattern = floatDimInfo.getFloatMemDisplayPattern();
			if (!isUnFloat)
				dynaMembScopes = floatDimInfo.getDynaMembScopes();
			else
				member = floatDimInfo.getMember();
		}
		if (isUnFloat != dynamicObject.getBoolean(ISUNFLOAT) || displayPattern.getIndex() != dynamicObject.getInt(MEMSHOWTYPE)) {
			return true;
		}
		String cNumber = "";
		if (dynamicObject.getDynamicObject(UNFLOATMEM) != null) {
			cNumber = dynamicObject.getDynamicObject(UNFLOATMEM).getString("number");
		}
		if (isUnFloat && member != null && !member.getNumber().equals(cNumber)) {
			return true;
		}
		//浮动 取出 界面 浮动维度成员，并与保存之前的进行比较
		String floatText = "";
		// With no cached range the current text stays empty, so a saved range with non-empty text
		// counts as changed.
		if(getPageCache().get(dynamicObject.getString(DIMNUMBER)) != null){
			kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(dynamicObject.getString(FIELDNAME),dynamicObject.getString(DIMNUMBER),dynamicObject.getString(DIM));
			floatText = buildParam(getFloatMember(dynamicObject.getString(DIMNUMBER),dimension)).getShowText();
		}
		if (!isUnFloat && dynaMembScopes != null ) {
			if(!buildParam(dynaMembScopes).getShowText().equals(floatText)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the cached JSON range for a field code back into scope objects. Each entry needs name,
	 * number, id and scope, and a non-empty pid selects the constructor that takes true as a third
	 * argument. No cached value gives an empty list.
	 */
	private List<DynaMembScopeInfo> getFloatMember(String number, kd.fi.bcm.spread.model.Dimension dimension) {
		if(StringUtils.isEmpty(getPageCache().get(number))){
			return new ArrayList<>(16);
		}
		List<Map<String,String>> list = SerializationUtils.fromJsonString(getPageCache().get(number), List.class);
		List<DynaMembScopeInfo> ds = new ArrayList<>(list.size());
		//从缓存里将成员取出
		if(!list.isEmpty()){
			for (Map<String,String> map : list){
				DimMember member = new DimMember(map.get("name"),map.get("number"),null,dimension);
				member.setId(Long.parseLong(map.get("id")));
				String scope = map.get("scope");
				DynaMembScopeInfo ms;
				if(StringUtils.isEmpty(map.get("pid"))){
					ms = new DynaMembScopeInfo(member,Integer.parseInt(scope));
				}else{
					ms = new DynaMembScopeInfo(member,Integer.parseInt(scope),true);
				}
				ds.add(ms);
			}
		}
		return ds;
	}

	/**
	 * 当前设置和模型比较
	 * @return
	 */
	private boolean isChangeForTopSetting(ExtendInfo extendInfo) {
		// Compares the saved Top setting with the cached tuple. Both absent means unchanged and
		// only one present means changed; otherwise field, count and custom names are compared,
		// the names by key and value with order ignored.
		Tuple<String, Integer, Map<String,String>> oldTopSetting = this.getOldTopSetting(extendInfo);
		String topSettingStr = getPageCache().get("exttopsetting");
		if(oldTopSetting == null && topSettingStr == null) {
			return false;
		}else if(oldTopSetting != null && topSettingStr == null){
			return true;
		}else if(oldTopSetting == null && topSettingStr != null){
			return true;
		}
		Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(topSettingStr);
		if(!oldTopSetting.p1.equals(tuple.p1)){
			return true;
		}
		if(!oldTopSetting.p2.equals(tuple.p2)){
			return true;
		}
		Map<String, String> cusMap = tuple.p3;
		if(oldTopSetting.p3.isEmpty() && cusMap.isEmpty()){
			return false;
		}
		if(oldTopSetting.p3.size() != cusMap.size()){
			return true;
		}
		AtomicBoolean flag = new AtomicBoolean(false);
		oldTopSetting.p3.forEach((k,v)-> {
			if(!v.equals(cusMap.get(k))){
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**
	 * 获取模型上的top设置
	 * @return
	 */
	private Tuple<String, Integer, Map<String,String>> getOldTopSetting(ExtendInfo extendInfo) {
		// Returns null when the saved ExtendInfo has no Top setting.
		if(extendInfo.hasTopSetting()){
			return Tuple.create(extendInfo.getTopField(),extendInfo.getTopCount(),extendInfo.getCustomColName());
		}
		return null;
	}

	/**
	 * Yes saves, and if checkBeforeSave throws, the close below is not reached and the form stays
	 * open. No sets isFromSave, so the second close passes beforeClosed.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		if ("close_save_comfirm".equals(key)){
			if (MessageBoxResult.Yes == e.getResult()) {
				this.save();
			}else{
				this.getPageCache().put("isFromSave","true");
			}
			this.getView().close();
		}
	}

	/**
	 * Validation runs first and throws KDBizException to stop before anything is returned to the
	 * parent; the flag then lets the following close skip the save prompt.
	 */
	private void save() {
		// 首先确认一下没有错误
		checkBeforeSave();
		// 存数到上级界面
		saveDataToParent();
		getPageCache().put("isFromSave","true");
	}

	/**
	 * Applies the results of dialogs opened by this plugin, using the action id given to each
	 * CloseCallBack; a null return means the dialog closed without a result and nothing changes.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case MEMBERRANGE:
				if (closedCallBackEvent.getReturnData() == null) {
					break;
				}
				DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
				EntryGrid eg = this.getControl(ENTRYENTITY);
				// The multi-member result supplies both the range text for the selected row and
				// the JSON list cached under the row's code, which getFloatMember reads at save.
				MultiF7Results mps = MultiF7Results.buildParam(doc);
				// 显示文本
				this.getModel().setValue(MEMBERRANGE, mps.getShowText(),eg.getSelectRows()[0]);
				DynamicObject selobj = this.getModel().getEntryRowEntity(ENTRYENTITY,eg.getSelectRows()[0]);
				this.getPageCache().put(selobj.getString(DIMNUMBER), SerializationUtils.toJsonString(mps.toList()));
				break;
			case UNFLOATMEM:// 非浮动成员，赋值
				if (closedCallBackEvent.getReturnData() == null) {
					break;
				}
				DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
				EntryGrid eg2 = this.getControl(ENTRYENTITY);
				// The non-floating member cell of the selected row receives the returned record's
				// id.
				this.getModel().setValue(UNFLOATMEM, result.getLong("id"),eg2.getSelectRows()[0]);
				break;
			case "bcm_extarea_topsetting":
				if (closedCallBackEvent.getReturnData() == null) {
					break;
				}
				// The Top dialog returns the tuple directly; setTopSetting caches it and refreshes
				// the Top text.
				setTopSetting((Tuple<String, Integer, Map<String, String>>) closedCallBackEvent.getReturnData());
				break;
			case EXTENUMVALUERANGE:
				if (closedCallBackEvent.getReturnData() == null) {
					break;
				}
				EntryGrid eg3 = this.getControl(ENTRYENTITY);
				DynamicObject selobj3 = this.getModel().getEntryRowEntity(ENTRYENTITY,eg3.getSelectRows()[0]);
				List<Pair<Long,String>> values = new ArrayList<>(16);
				// Selected enum values become (id, name) pairs; a result that is not a list leaves
				// the list empty, which clears the row's enum range.
				if(closedCallBackEvent.getReturnData() instanceof List){
					ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
					if (CollectionUtils.isNotEmpty(listSelectedRows)) {
						listSelectedRows.forEach(l -> {
							values.add(Pair.onePair(LongUtil.toLong(l.getPrimaryKeyValue()),l.getName()));
						});
					}
				}
				dealExtEnumRange(selobj3.getString(DIMNUMBER),values, eg3.getSelectRows()[0]);
			default:
				break;
		}
	}

	/**
	 * Caches the enum values for the code and shows their names, joined with commas, in the range
	 * cell of the row. Example: [(1, A), (2, B)] shows A,B; an empty or null list shows nothing
	 * and removes the cache entry.
	 */
	private void dealExtEnumRange(String number,List<Pair<Long,String>> data, int row) {
		String value = "";
		if(CollectionUtils.isNotEmpty(data)){
			List<String> values = new ArrayList<>(16);
			data.forEach(s -> values.add(s.p2));
			value = String.join(",", values);
		}
		updateEnumValueRange(number, data);
		this.getModel().setValue(MEMBERRANGE, value,row);
	}
	
	/**
	 * Routes clicks: member range opens a picker, Top opens the Top dialog, confirm saves and
	 * closes, and any other key is looked up as an optional-field button.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case MEMBERRANGE:
				EntryGrid eg = this.getControl(ENTRYENTITY);
				// Enum rows open the enum value list instead and return; other rows open the
				// multi-member picker for the row's dimension.
				DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY,eg.getSelectRows()[0]);
				// 拓展枚举字段
				if(showExtEnumValueRange(obj)) return;


				// 多维维度部分
				DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getTemplateModel().getModelId(),
						obj.getString(DIMNUMBER));
				FormShowParameter para = new FormShowParameter();
				// The intercompany dimension uses its own picker form.
				if(dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())){
					para.setFormId("bcm_mulmemberf7_tem_ic");
				} else {
					para.setFormId("bcm_mulmemberf7base_tem");
				}
				para.getOpenStyle().setShowType(ShowType.Modal);
				// Puts the model id in this page's cache under KEY_MODEL_ID before the picker
				// opens.
				this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));
				Map<String, Object> params = new HashMap<>(16);
				// The picker receives the dimension's dseq as a string, the row's field code as
				// sign, and a fixed range combo value.
				params.put("dimension", dim.getInt("dseq") + "");
				// 取数标识
				params.put("sign", obj.getString(DIMNUMBER));
				params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());
				para.setCustomParams(params);
				para.setCaption(
						String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin"), dim.getString("name")));
				CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERRANGE);
				para.setCloseCallBack(closeCallBack);
				this.getView().showForm(para);
				break;
			case TOP:
				Map<String, Object> paramMap = new HashMap<>(16);
				// Top needs at least one data column among the filtered columns, which leave out
				// the entity column and non-floating dimensions; otherwise a tip is shown and
				// nothing opens.
				List<String> dataCols = TemplateExtendModelRefUtil.getCurDataCols(getNumberMap(), filterCols(), true);
				List<String> cols = filterCols();
				if (cols.isEmpty() || dataCols.isEmpty() || !(dataCols.stream().anyMatch(e->cols.contains(e)))) {
					this.getView().showTipNotification(ResManager.loadKDString("无数据类字段，不支持设置Top。", "NewExtendDataAreaRankSettingPlugin_13", "fi-bcm-formplugin"));
					return;
				}
				paramMap.put("cols", ObjectSerialUtil.toByteSerialized(cols));
				
				ExtendsModel extendsModel = this.getExtendsModel();
				if (extendsModel != null) {
					paramMap.put("ExtendsGroupNumber", extendsModel.getExtendsGroupNumber());
				}

				// The model id comes from the modelid custom parameter, or 0 when it is absent;
				// the field map and any existing tuple are passed in serialized form.
				paramMap.put("modelid", this.getFormCustomParam("modelid", 0L));
				paramMap.put("extfieldmap", ObjectSerialUtil.toByteSerialized(getNumberMap()));
				if(getPageCache().get("exttopsetting") != null) {
					paramMap.put("exttopsetting", getPageCache().get("exttopsetting"));
				}
				this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_extarea_topsetting", ShowType.Modal, null,
						new CloseCallBack(this, "bcm_extarea_topsetting"), null, paramMap));
				break;
			case "btn-confirm":
				// If save throws, close is not reached and the form stays open with the error.
				this.save();
				this.getView().close();
				break;
			default:
				// Button keys are lower-case codes; the control map turns them back into the field
				// code for the new row.
				Map<String, String> controlSignMap = getControlSignMap();
				// 点击可选列字段按钮，添加对应的行
				if (controlSignMap.containsKey(key)){
					dealSingleRowForEntry(controlSignMap.get(key),true);
					return;
				}
				break;
		}
	}

	/**
	 * 过滤列字段的非浮动成员
	 * @return
	 */
	private List<String> filterCols() {
		// Returns the cached selection without the entity column and without DIM rows marked
		// non-floating; the list is a new copy, so removing entries leaves the cache unchanged.
		List<String> selectFields = getSelectFields();
		selectFields.remove(DimTypesEnum.ENTITY.getNumber());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		if (!entryEntity.isEmpty()) {
			entryEntity.forEach(e ->{
				String colNum = e.getString(DIMNUMBER);
				FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(e.getInt(TYPE));
				if (FieldTypeEnum.DIM == fieldTypeEnum && e.getBoolean(ISUNFLOAT)) {
					selectFields.remove(colNum);
				}
			});
		}
		return selectFields;
	}

	/**
	 * 根据界面中的列字段自适应拓展数据区域的范围
	 */
	private void adjustAreaRange() {
		// Sets the area's end column to the start column plus the number of selected columns minus
		// 1, and writes the PositionInfo back because getPositionInfo returns copies. Example:
		// start column 2 with 4 columns gives end column 5.
		PositionInfo positionInfo = getPositionInfo();
		//调整为当前ps的区域
		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		String startPosition = positionInfo.getStartPosition();
		Point point = ExcelUtils.pos2Point(startPosition);
		rangeModel.setX_end(point.x + getSelectFields().size() - 1);
		positionInfo.setAreaRange(rangeModel.toString());
		this.getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));
	}

	/**
	 * 存数到上级界面
	 */
	private void saveDataToParent() {
		// Adjusts the range first, so the copy read next already has its final width when
		// checkAreaForExt checks it against the other areas of the spread model.
		this.adjustAreaRange();
		PositionInfo positionInfo = this.getPositionInfo();
		TemplateFloatUtil.checkAreaForExt(positionInfo, "", this.getSpreadModel().getAreaManager().getPostionInfoSet());
		ExtendsModel extendsModel = this.getExtendsModel();
		if (positionInfo == null || extendsModel == null) {
			return;
		}

		ExtendInfo extendInfo = positionInfo.getExtendInfo();

		List<String> selectCols = new ArrayList<>(16);
		// A new area gets a new ExtendInfo built from the model's number and group number, with an
		// empty column-name map.
		if (extendInfo == null) {
			extendInfo = new ExtendInfo(extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
			positionInfo.setExtendInfos(extendInfo);
			extendInfo.setColNumberToName(new HashMap<>(16));
		} else {
			// Keeps the previous column order to set the colChange flag below.
			selectCols = extendInfo.getCols(true);
		}
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
		extendInfo.setShowDataSourceOrg((boolean) this.getModel().getValue(SHOWORGCOL));
		extendInfo.setShowWholeRowZero((boolean) this.getModel().getValue(NOTSHOWZERO));
		extendInfo.setDirect(Integer.parseInt(this.getModel().getValue(FLOATTYPE).toString()));
		List<String> cols = new ArrayList<>(16);
		List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
		// Clears the saved floating dimensions and sorts, then refills them from the grid in one
		// pass in row order.
		floatdims.clear();
		List<SortInfo> sortInfos = extendInfo.getSortInfos();
		sortInfos.clear();
		Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(16);
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject dyo = dynamicObjectCollection.get(i);
			// 字段名
			String number = dyo.getString(DIMNUMBER);
			cols.add(number);
			FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(dyo.getInt(TYPE));
			FloatMemDisplayPattern floatMemDisplayPattern = FloatMemDisplayPattern.getPattern(dyo.getInt(MEMSHOWTYPE));
			if (FieldTypeEnum.DIM == fieldTypeEnum) {
				// 封装浮动维度
				kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(dyo.getString(FIELDNAME),number, dyo.getString(DIM));
				FloatDimInfo floatDimInfo = new FloatDimInfo(dimension, floatMemDisplayPattern);
				// A non-floating row stores its member (name, number, simplename when the member
				// type has that property, and id) and no scopes; a floating row stores the scopes
				// cached for its code and no member.
				if (dyo.getBoolean(ISUNFLOAT)) { // 是否为非浮动维度
					DynamicObject object = dyo.getDynamicObject(UNFLOATMEM);
					DimMember dimMember = new DimMember(object.getString("name"), object.getString("number"),
							object.getDataEntityType().getProperties().containsKey("simplename") ? object.getString("simplename") : null, dimension);
					dimMember.setId(object.getLong("id"));
					floatDimInfo.setMember(dimMember);
					floatDimInfo.setDynaMembScopes(new ArrayList<>(0));
				} else {
					floatDimInfo.setDynaMembScopes(getFloatMember(number,dimension));
					floatDimInfo.setMember(null);
				}
				floatdims.add(floatDimInfo);
			} else if (FieldTypeEnum.PRE == fieldTypeEnum) { // 数据来源组织列
				// The entity row contributes only its display pattern.
				extendInfo.setOrgDisplayPattern(floatMemDisplayPattern);
			} else if (FieldTypeEnum.ENUM == fieldTypeEnum) {
				// Enum rows with no cached values are left out of the map.
				List<Pair<Long, String>> values = this.getEnumValueRangeMap(number);
				if(CollectionUtils.isNotEmpty(values)){
					enumValueRangeMap.put(number,values);
				}
			}
			// 设置排序方式和优先级
			SortInfo.SortType sortType = SortInfo.SortType.getSortType(dyo.getInt(SORTORDER));
			// Only rows whose sort order is not none produce a SortInfo, which carries the row's
			// priority.
			if (SortInfo.SortType.NO != sortType){
				SortInfo sortInfo = new SortInfo(number, sortType);
				sortInfo.setSortpriority(dyo.getInt(SORTPRIORITY));
				sortInfos.add(sortInfo);
			}
		}
		extendInfo.setEnumValueRangeMap(enumValueRangeMap);
		// colChange is true when the new column order differs from the saved one.
		extendInfo.setColChange(TemplateExtDataAreaUtil.isChangeForColSeq(cols,selectCols));
		// 设置可选择的列
		extendInfo.setCols(cols);
		this.updateSelectFields(cols);
		extendInfo.setFloatdims(floatdims);
		extendInfo.setSortInfos(sortInfos);
		// The Top setting comes only from the cached tuple; without one, the ExtendInfo's Top
		// setting is cleared.
		if(getPageCache().get("exttopsetting") != null) {
			Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("exttopsetting"));
			extendInfo.setTopField(tuple.p1);
			extendInfo.setTopCount(tuple.p2);
			extendInfo.setCustomColName(tuple.p3);
		} else {
			extendInfo.clearTopSetting();
		}
		List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
		// Drops calculated columns whose result column is no longer among the columns.
		if(!calculateInfos.isEmpty()) {
			//根据列数字段更新计算列列表 删除不存在的列字段的计算列
			calculateInfos = calculateInfos.stream().filter(calculateInfo -> cols.contains(calculateInfo.getCalcol()))
					.collect(Collectors.toList());
			extendInfo.setCalculateInfos(calculateInfos);
		}
		// 返回给上级界面
		this.getView().returnDataToParent(positionInfo);
	}

	/**
	 * 验证是否可以保存
	 */
	private void checkBeforeSave() {
		// Validates in order and throws KDBizException at the first failure: at least one column,
		// at least one extension field, the model's minimum columns and then, for templates where
		// isOnlyReadOrQueryTm returns false, every unique-check or necessary field.
		List<String> selectFields = getSelectFields();
		if (selectFields.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择列字段后再操作。", "NewExtendDataAreaRankSettingPlugin_6", "fi-bcm-formplugin"));
		}
		Map<String,DynaEntityObject> map = getNumberMap();
		if(!selectFields.stream().anyMatch(field-> map.get(field) instanceof ExtFieldEntry)){
			throw new KDBizException(ResManager.loadKDString("拓展字段至少选择一个。", "NewExtendDataAreaRankSettingPlugin_7", "fi-bcm-formplugin"));
		}
		// 根据编码判断 选择的项是否符合模型限制
		TemplateExtendModelRefUtil.checkMinCols(map,selectFields);

		// 按照模型二次限制进行校验
		boolean isOnlyReadOrQueryTm = TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel());
		if(!isOnlyReadOrQueryTm){ //非工作流
			List<String> mustInputFields = new ArrayList<>(16);
			Map<String,String> tempMap = new HashMap<>(16);
			map.forEach((k,v) -> {
				if (v instanceof DimFieldEntry && (((DimFieldEntry) v).getUniqueCheck() || ((DimFieldEntry) v).getIsNecessary())) {
					mustInputFields.add(k);
					tempMap.put(((DimFieldEntry) v).getDimension().getNumber(),((DimFieldEntry) v).getDimension().getName());
				} else if (v instanceof ExtFieldEntry && (((ExtFieldEntry) v).getUniqueCheck() || ((ExtFieldEntry) v).getIsNecessary())) {
					mustInputFields.add(k);
					tempMap.put(((ExtFieldEntry) v).getExtField().getNumber(),((ExtFieldEntry) v).getExtField().getName());
				}
			});
			// What remains are required fields missing from the columns; the message lists them as
			// code|name.
			mustInputFields.removeAll(selectFields);
			if (!mustInputFields.isEmpty()) {
				throw new KDBizException(String.format(ResManager.loadKDString("字段成员（编码|名称）%s是唯一性校验字段或必录字段，必须包含在列字段中。", "NewExtendDataAreaRankSettingPlugin_8","fi-bcm-formplugin"),
						TemplateExtendModelRefUtil.showNumberAndNameFromMap(tempMap,mustInputFields)));
			}
		}

		// 判断排序设置是否满足要求
		DynamicObjectCollection doc = getModel().getEntryEntity(ENTRYENTITY);
		if (!doc.isEmpty()){
			Set<Integer> sortprioritySet = new HashSet<>(16);
			List<Integer> sortOrderList = new ArrayList<>(16);
			// Set when two floating rows share a non-zero sort priority.
			AtomicBoolean flag = new AtomicBoolean(false);
			doc.forEach(dyo -> {
				FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(dyo.getInt(TYPE));
				boolean isUnFloat = false;
				if (FieldTypeEnum.DIM == fieldTypeEnum) {
					if (dyo.getBoolean(ISUNFLOAT)) {
						isUnFloat = true;
						// Removes non-floating dimensions from this local list, so the Top names
						// check below sees only floating columns.
						selectFields.remove(dyo.getString(DIMNUMBER));
					}

					if(dyo.getBoolean(ISUNFLOAT)){  //校验是否正确选择固定成员
						if(dyo.get(UNFLOATMEM) == null || dyo.get(UNFLOATMEM) == ""){
							throw new KDBizException(ResManager.loadKDString("浮动维度设置出现问题，勾选固定成员时，请补充好固定成员。", "NewExtendDataAreaRankSettingPlugin_9", "fi-bcm-formplugin"));
						}
					}
				} else if (FieldTypeEnum.EXT == fieldTypeEnum || FieldTypeEnum.ENUM == fieldTypeEnum) {
					// Member-order sort is rejected for extension and enum rows.
					if (dyo.getInt(SORTORDER) == SortInfo.SortType.MEMB.getIndex())
						throw new KDBizException(ResManager.loadKDString("排序设置出现问题，仅多维字段允许选择成员顺序排序方式。", "NewExtendDataAreaRankSettingPlugin_11", "fi-bcm-formplugin"));
				}
				if (FieldTypeEnum.EXT != fieldTypeEnum && FieldTypeEnum.ENUM != fieldTypeEnum && FloatMemDisplayPattern.NO.getIndex() == dyo.getInt(MEMSHOWTYPE)) {
					throw new KDBizException(ResManager.loadKDString("多维和预置字段成员显示方式必须设置为有效的值。", "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin"));
				}
				// Priority 0 is not recorded, so a missing priority shows up below as fewer
				// priorities than sorted rows.
				if (!isUnFloat && 0 != dyo.getInt(SORTPRIORITY)) { //非浮动以外的排序优先级
					if (!sortprioritySet.add(dyo.getInt(SORTPRIORITY))){
						flag.set(true);
					}
				}
				if (!isUnFloat && SortInfo.SortType.NO.getIndex() != dyo.getInt(SORTORDER)) {
					sortOrderList.add(dyo.getInt(SORTORDER));
				}
			});
			// Example: rows A and B sorted with priorities 1 and 0 give two sorted rows but one
			// priority, so saving fails; a single sorted row with priority 0 passes.
			if (flag.get() || (sortOrderList.size() >= 2 && sortOrderList.size() != sortprioritySet.size()))
				throw new KDBizException(ResManager.loadKDString("缺失排序优先级或排序优先级设置重复。", "NewExtendDataAreaRankSettingPlugin_12", "fi-bcm-formplugin"));
			if(getPageCache().get("exttopsetting") != null) {
				Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("exttopsetting"));
				// 校验Top的其他合计显示设置
				TemplateExtendModelRefUtil.checkOtherShowSetting(getNumberMap(), selectFields, tuple.p3);
			}

			// For templates where isOnlyReadOrQueryTm returns false, the repeat check gets a new
			// selection that again includes non-floating dimensions, together with the cached ps.
			if (!isOnlyReadOrQueryTm){
				//校验重复数据模型和重复行字段
				List<String> cols = getSelectFields();
				PositionInfo ps = null;
				if (getPageCache().get("ps") != null) {
					ps = (PositionInfo) ObjectSerialUtil.deSerializedBytes(getPageCache().get("ps"));
				}
				ExtendsModel extendsModel = this.getExtendsModel();
				String extNum = "";
				if (extendsModel != null) {
					extNum = extendsModel.getNumber();
				}

				TemplateExtendModelRefUtil.checkRepeatExtDataModel(getSpreadModel(), ps, cols, extNum);// 重复校验
			}
		}
	}
	
	/**
	 * Loads the extend model for the id in the extenddatamodel parameter on every call, or returns
	 * null when the parameter is absent.
	 */
	private ExtendsModel getExtendsModel() {
		if (getFormCustomParam("extenddatamodel") == null) {
			return null;
		}
		Long extId = (Long) getFormCustomParam("extenddatamodel");
		return new ExtendsModel().getExtendsModel(extId);
	}

	/**
	 * 获取多维字段映射
	 * @return
	 */
	private Map<String, DynaEntityObject> getNumberMap() {
		// Returns a new deserialized copy of the code-to-entry map cached by initData, or an empty
		// map before that.
		if(this.getPageCache().get(CODEMAPPINGMEMBER) != null) {
			return (Map<String, DynaEntityObject>) ObjectSerialUtil
					.deSerializedBytes(getPageCache().get(CODEMAPPINGMEMBER));
		} 
		return new LinkedHashMap<>(16);
	}

	/**
	 * 获取控件名称
	 * @return
	 */
	private Map<String, String> getControlSignMap() {
		// Returns the lower-case button key to field code map cached by initData, or an empty map.
		if(this.getPageCache().get(CODEMAPPINGCONTROL) != null) {
			return (Map<String, String>) ObjectSerialUtil
					.deSerializedBytes(getPageCache().get(CODEMAPPINGCONTROL));
		} 
		return new HashMap<>(16);
	}

	/**
	 * 存储字段的映射map
	 */
	private void updateNumberCache(String type,Object obj) {
		// Stores any serializable object as a byte string under the given cache key.
		this.getPageCache().put(type, ObjectSerialUtil.toByteSerialized(obj));
	}
	
	private void commomAction(Page page) {
		// Stores the page for this view, then redraws it.
		setPage(getView(),page,true);
		page.updatePage(getView());
	}
	
	private MultiF7Results buildParam(List<DynaMembScopeInfo> dynaMembScopeInfoList) {
		// Builds the range text and list for the given scope objects in the current model.
		return MultiF7Results.buildParam(getModelId(),dynaMembScopeInfoList);
	}

	/**
	 * Row types, stored as their index in the type column: PRE for the entity column, DIM for
	 * dimension fields, EXT for extension fields and ENUM for enum-type extension fields.
	 */
	public enum FieldTypeEnum {
		PRE(0), DIM(1), EXT(2), ENUM(3);

		private int index;

		FieldTypeEnum(int idx) {
			index = idx;
		}

		/**
		 * Returns null for an unknown index; setUnEnableCol then locks nothing and
		 * saveDataToParent skips the type-specific branches.
		 */
		public static FieldTypeEnum getFieldTypeEnum(int index) {
			for (FieldTypeEnum typeEnum : values()) {
				if (typeEnum.getIndex() == index) {
					return typeEnum;
				}
			}
			return null;
		}

		public int getIndex() {
			return index;
		}
	}



	/**
	 * Returns true for every ENUM row, so the caller skips the dimension picker, but opens the
	 * enum value list only when the code maps to an extension field. The list is filtered by model
	 * and by the field's enum item id, allows multiple selection and pre-selects the cached value
	 * ids.
	 */
	private boolean showExtEnumValueRange(DynamicObject obj) {
		if(FieldTypeEnum.ENUM.getIndex() == obj.getInt(TYPE)) {
			DynaEntityObject object = getNumberMap().get(obj.getString(DIMNUMBER));
			if(object instanceof ExtFieldEntry){
				ListShowParameter para = new ListShowParameter();
				List<Pair<Long,String>> rangeMap = this.getEnumValueRangeMap(obj.getString(DIMNUMBER));
				// 标题
				para.setCaption(
						String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin"), obj.getString(FIELDNAME)));
				para.getOpenStyle().setShowType(ShowType.Modal);

				para.setCloseCallBack(new CloseCallBack(this, EXTENUMVALUERANGE));
				// 传基础资料标识
				para.setFormId("bos_listf7");
				para.setBillFormId("bcm_enumvalue");
				ListFilterParameter listFilter = new ListFilterParameter();
				listFilter.setFilter(new QFilter("model", "=", getModelId())
						.and("enumitemid","in", ((ExtFieldEntry) object).getExtField().getEnumItemId()));
				para.setListFilterParameter(listFilter);
				// 是否多选
				para.setLookUp(true);
				para.setMultiSelect(true);
				para.setShowTitle(false);
				List<Long> ids = new ArrayList<>(16);
				rangeMap.forEach(p -> ids.add(p.p1));
				if (CollectionUtils.isNotEmpty(ids)) {
					para.setSelectedRows(ids.toArray());
				}
				para.setShowUsed(true);
				StyleCss css = new StyleCss();
				css.setWidth("1000px");
				css.setHeight("580px");
				para.getOpenStyle().setInlineStyleCss(css);
				// 打开界面
				this.getView().showForm(para);
			}
			return true;
		}
		return false;
	}

	/**
	 * 更新拓展数据枚举类型的字段
	 * @param number
	 * @param data
	 */
	private void updateEnumValueRange(String number, List<Pair<Long,String>> data) {
		// Caches non-empty values under the field's key and removes the entry for an empty or null
		// list, so an absent entry means no range.
		String cacheKey = getEnumValueRangeCacheKey(number);
		if (CollectionUtils.isNotEmpty(data)) {
			getPageCache().put(cacheKey, ObjectSerialUtil.toByteSerialized(data));
		} else {
			getPageCache().remove(cacheKey);
		}
	}

	/**
	 * 缓存key
	 * @param number
	 * @return
	 */
	private String getEnumValueRangeCacheKey(String number){
		// Example: code color gives getEnumValueRangeMap|color, which keeps it apart from the
		// plain code key used for dimension ranges.
		return String.join("|", "getEnumValueRangeMap", number);
	}

	/**
	 * 取值
	 * @return
	 */
	private List<Pair<Long,String>> getEnumValueRangeMap(String number){
		// Returns a new list, or an empty one when nothing is cached.
		List<Pair<Long,String>> enumValues = new ArrayList<>(16);
		String s = this.getPageCache().get(getEnumValueRangeCacheKey(number));
		if(StringUtils.isNotEmpty(s)) {
			enumValues.addAll((Collection<? extends Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(s));
		}
		return enumValues;
	}

	/**
	 * 更新拓展数据枚举字段
	 * @param enumValueRangeMap
	 */
	private void updateEnumValues(Map<String, List<Pair<Long,String>>> enumValueRangeMap){
		// Passes on only the non-empty saved ranges of enum-type extension fields, with each field
		// code mapped to its enum item id.
		if(MapUtils.isNotEmpty(enumValueRangeMap)){
			Map<String,Long> map = new HashMap<>(16);
			this.getNumberMap().forEach((k,v) ->{
				if (CollectionUtils.isNotEmpty(enumValueRangeMap.get(k))){
					if ( v instanceof ExtFieldEntry) {
						ExtField extField = ((ExtFieldEntry) v).getExtField();
						if (DataTypeEnum.ENUMTP.index.equals(extField.getDataType())) {
							map.put(extField.getNumber(), extField.getEnumItemId());
						}
					}
				}
			});
			TemplateExtendModelRefUtil.updateEnumMemRange(this.getTemplateModel().getModelId(),enumValueRangeMap,map,false);
		}
	}
}
