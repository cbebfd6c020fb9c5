/*
 * Maintains, for one model and one mapping tab at a time, the bcm_dimensionmapnew rows that map
 * model dimensions to other dimensions, common assist items or formula parameters, all edited in a
 * single entry grid. The selected tab yields a mapping-type char that drives everything.
 * buildEntry shows that type's columns and reloads the grid from stored rows, and saving deletes
 * every stored row of that model and type before writing the complete grid rows back. Two modal
 * pickers fill the common assist and parameter cells of the current row through closedCallBack.
 * The page cache markers ischange, save and close are set by edits, saves and the exit
 * confirmation, and they decide whether closing the form asks first.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 维度映射
 */
public class DimensionMappingPlugin extends AbstractBaseListPlugin implements TabSelectListener {


	public static final String FLOAT_TAB = "floattab";
	public static final String ENTRYENTITY = "entryentity";
	/**
	 * Serves both as the page cache key that lets a confirmed close go through and as the callback
	 * id of the exit confirmation.
	 */
	private static final String CLOSE = "close";
	private static final String SAVE = "save";
	/**
	 * Key of the common assist cell and the close-callback action id of its picker; it is also the
	 * stored field that holds the parameter text of formula rows.
	 */
	private static final String COMMONASSIST = "commonassist";
	private static final String PARAM = "param";
	private static final String FORMULA = "formula";

	private String getOperationDimensionMapping() {
		return ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin");
	}


	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DimensionMappingPlugin_1",
				"fi-bcm-formplugin");
	}

	@Override
	public void initialize() {
		super.initialize();
		// Clicks on the commonassist and param cells open modal pickers handled in click, not
		// plain text editing.
		this.addClickListeners(COMMONASSIST,PARAM);
	}

	@Override
	public void registerListener(java.util.EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_save");
		BasedataEdit basedataEdit = this.getControl("owndim");
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit pagedim = this.getControl("pagedim");
		if (pagedim != null) {
			pagedim.addBeforeF7SelectListener(this);
		}
		// 映射类型TAB
		Tab tab = (Tab)this.getControl("tabap");
		// Switching tabs reloads the grid for the new mapping type through tabSelected.
		tab.addTabSelectListener(this);
	}

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // buildEntry drops the grid rows and loads the stored rows of the newly selected tab, so
        // unsaved edits on the previous tab are lost; the otherdim filter is then rebuilt from the
        // new rows.
        buildEntry();
        refleshFilterIdList();
    }


    private String getTabKey() {
        Tab tab = (Tab)this.getControl("tabap");
        return tab.getCurrentTab();
    }

    private boolean isFloatTab() {
        String key = getTabKey();
        return FLOAT_TAB.equals(key);
    }

	/**
	 * Returns the index of the enum value whose value equals the current tab key, and that char is
	 * also what the isfloat column stores; a key matching no enum value falls back to the FLOAT
	 * index.
	 */
	private char getMappingType() { //获取公共or动态标识
		String tabKey = getTabKey();
		DimmensionMappingEnum[] enums = DimmensionMappingEnum.values();
		for (DimmensionMappingEnum mappingEnum : enums) {
			if (mappingEnum.getValue().equals(tabKey)) {
				return mappingEnum.getIndex();
			}
		}
		return DimmensionMappingEnum.FLOAT.getIndex();
	}

	@Override
	public void click(java.util.EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if (StringUtil.equals(key, "btn_save")) {

			// 先删除本模型下的 维度映射
			String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
			// Saving replaces rather than merges: stored rows of this model and mapping type are
			// deleted before any grid row is checked, so an empty grid leaves no stored rows for
			// that type.
			QFBuilder bd = new QFBuilder("model", "=", LongUtil.toLong(modelId));
			char mappingType = getMappingType();  //获取映射标识：固定维度映射为0，浮动维度映射为1，公共维度映射为2，浮动参数映射为3
			bd.add("isfloat", "=", mappingType);
			DeleteServiceHelper.delete("bcm_dimensionmapnew", bd.toArray());

			// 保存新的维度映射
			DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
			List<DynamicObject> dimMaps = new ArrayList<>();
			
			// These flags choose which cells a row needs; for a type matching none of them every
			// check passes and the row goes through the formula branch below.
			boolean isCommonTab = mappingType == DimmensionMappingEnum.COMMON.getIndex();
			boolean isDimMapTab = mappingType == DimmensionMappingEnum.FLOAT.getIndex() || mappingType == DimmensionMappingEnum.UNFLOAT.getIndex();
			boolean isFormulaTab = mappingType == DimmensionMappingEnum.FORMULA.getIndex();
			for (DynamicObject data : datas) { // 组装参数
			    String ownDim= data.getString("owndim.id");
                String pageDim= data.getString("pagedim.id");
                String otherDim= data.getString("otherdim.id");
                String commonAssist= data.getString("commonassistpojo");
            	String common = data.getString("commonassist");
            	String formula= data.getString("formula");
            	String param = data.getString("param");

             	// Each check is true on tabs it does not govern. The dimension tabs test owndim
             	// and otherdim only for null, while the others use isNotEmpty; for example, a
             	// common row with pagedim and commonassist set but an empty commonassistpojo is
             	// skipped without any message.
             	boolean dimTabCheck = !isDimMapTab || (isDimMapTab && ownDim != null && otherDim != null);
             	boolean commonTabCheck =  !isCommonTab || (isCommonTab && StringUtils.isNotEmpty(pageDim) && StringUtils.isNotEmpty(commonAssist) && StringUtils.isNotEmpty(common));
             	boolean isFormulaTabCheck =  !isFormulaTab || (isFormulaTab && StringUtils.isNotEmpty(ownDim) && StringUtils.isNotEmpty(param) && StringUtils.isNotEmpty(formula));
				if (!dimTabCheck || !commonTabCheck || !isFormulaTabCheck) {
					continue;
				}
				// Single-space default stored in the formula field of every row; only the formula
				// branch replaces it.
				String formulaNum = " ";
				String dimType;
				String mapDimValue;
				String bcmDim;
				// Picks which entity field receives the mapped value (dimensionmap or
				// commonassist) and which cell supplies the model dimension; formula rows reuse
				// the commonassist field to store their "name|number" parameter text.
				if (isDimMapTab) {
					dimType = "dimensionmap";
					mapDimValue = otherDim;
					bcmDim = ownDim;
				} else if (isCommonTab) {
					dimType = "commonassist";
					mapDimValue = commonAssist;
					bcmDim = pageDim;
				} else {
					dimType = "commonassist";
					mapDimValue = param;
					bcmDim = ownDim;
					formulaNum = formula;
				}
             	dimMaps.add(getDimmembMappingDynamicObject(bcmDim, mapDimValue, mappingType, dimType, formulaNum));
			}
			SaveServiceHelper.save(dimMaps.toArray(new DynamicObject[0]));
			// Reloading from storage makes the grid show exactly the rows that passed the checks.
			buildEntry();
			ThreadCache.put("getModelId",LongUtil.toLong(modelId));
			// Chooses the log message by mapping-type char; a char other than '0' to '3' writes no
			// log.
			switch (mappingType){
				case '0': writeLog(getOperationDimensionMapping(), ResManager.loadKDString("固定维度映射保存成功", "DimensionMappingPlugin_14",
						"fi-bcm-formplugin"));
					break;
				case '1': writeLog(getOperationDimensionMapping(), ResManager.loadKDString("浮动维度映射保存成功", "DimensionMappingPlugin_13",
						"fi-bcm-formplugin"));
					break;
				case '2': writeLog(getOperationDimensionMapping(), ResManager.loadKDString("公共维度映射保存成功", "DimensionMappingPlugin_15",
						"fi-bcm-formplugin"));
					break;
				case '3': writeLog(getOperationDimensionMapping(), ResManager.loadKDString("浮动参数映射保存成功", "DimensionMappingPlugin_16",
						"fi-bcm-formplugin"));
			}

			// The "save" marker stops beforeClosed from asking for confirmation until the next
			// edit clears it.
			this.getView().getPageCache().put("save", "save");
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "DimensionMappingPlugin_2", "fi-bcm-formplugin"));
		} else if (StringUtil.equals(key, COMMONASSIST)){
			// The picker's result is applied to the current row in closedCallBack under action id
			// commonassist.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_commonassist");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, COMMONASSIST));
			this.getView().showForm(formShowParameter);
		} else if (StringUtil.equals(key, PARAM)){
			//获取当前公式已选参数
			DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
			// Collects, per formula number, the parameter numbers already chosen in the grid and
			// hands them to the picker as formula2param. For example, a row with formula F1 and
			// param "Rate|R01" adds R01 under F1, while "Rate|" splits into one part and is
			// ignored, as are rows whose param has no separator.
			Map<String, List<String>> formual2param = new HashMap<>(10);
			for (DynamicObject data : datas) { // 组装参数
				String common = data.getString(PARAM);
				if (common != null && common.contains("|")) {
					String formulaNum = data.getString(FORMULA);
					String[] split = common.split("\\|");
					if(split.length != 2){
						continue;
					}
					String param = split[1];
					formual2param.computeIfAbsent(formulaNum, e -> new ArrayList<>(10)).add(param);
				}
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_formula_map");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, PARAM));
			formShowParameter.setCustomParam("model",this.getView().getFormShowParameter().getCustomParam("modelId"));
			formShowParameter.setCustomParam("formula2param",formual2param);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// The row index is read once, so both cells written below go to the row that is current
		// when the picker closes; a picker closed without data changes nothing.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		if (returnData != null) {
			DynamicObject dynamicObject = (DynamicObject) returnData;
			if(COMMONASSIST.equals(actionId)){
				// The JSON stored in commonassistpojo keeps these five keys, and buildEntry reads
				// accountTableName and commonAssistName back from it, so these key names must stay
				// in step with buildEntry.
				Map<String,String> pojo = new HashMap<>();
				pojo.put("commonAssistNumber",dynamicObject.getString("commonAssistNumber"));
				pojo.put("commonAssistName",dynamicObject.getString("commonAssistName"));
				pojo.put("accountTableNumber",dynamicObject.getString("accountTableNumber"));
				pojo.put("accountTableName",dynamicObject.getString("accountTableName"));
				pojo.put("commonAssistKey",dynamicObject.getString("commonAssistKey"));
				this.getModel().setValue("commonassistpojo",JSON.toJSONString(pojo),currentRowIndex) ;
				// Display text is "table name|assist name", the same format buildEntry rebuilds
				// from the stored JSON.
				String value = String.join("|", dynamicObject.getString("accountTableName"), dynamicObject.getString("commonAssistName"));
				this.getModel().setValue(COMMONASSIST,value,currentRowIndex);
		 	}else if (StringUtil.equals(actionId, PARAM)){
				//格式：参数名称|参数标识
				String paramnumber = dynamicObject.getString("paramnumber");
				// The param click handler reads the number back by splitting on this single
				// separator, so the text must keep exactly one "|".
				String name2number = dynamicObject.getString("paramname") + "|" + paramnumber;
				this.getModel().setValue(PARAM,name2number, currentRowIndex);
				this.getModel().setValue(FORMULA,dynamicObject.get("formulanumber"), currentRowIndex);
			}
		}
	}

	/**
	 * Builds one unsaved bcm_dimensionmapnew object. dimType names the field that receives
	 * mapDimValue, and the model is set from the form's modelId custom param.
	 */
	private DynamicObject getDimmembMappingDynamicObject(String ownDim, String mapDimValue,
			 char mappingType, String dimType, String formula) {
		DynamicObject dimmembMappingDynamicObject = BusinessDataServiceHelper
				.newDynamicObject("bcm_dimensionmapnew");
		dimmembMappingDynamicObject.set("model", this.getView().getFormShowParameter().getCustomParam("modelId"));
		dimmembMappingDynamicObject.set("dimension", ownDim);
		dimmembMappingDynamicObject.set(dimType, mapDimValue);
		dimmembMappingDynamicObject.set("isfloat", mappingType);
		dimmembMappingDynamicObject.set(FORMULA,formula);
		return dimmembMappingDynamicObject;
	}

	@Override
	public void afterCreateNewData(java.util.EventObject e) {
		super.afterCreateNewData(e);
		buildEntry();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Deleting grid rows frees their otherdim targets in the lookup and counts as an unsaved
		// change, so the exit prompt applies again.
		if (StringUtil.equals(afterDoOperationEventArgs.getOperateKey(), "deleteentry")) {
			refleshFilterIdList();
			getView().getPageCache().put("ischange", "true");
			getView().getPageCache().remove("save");
		}
	}

	/**
	 * Shows only the columns of the current mapping type and replaces every grid row with the
	 * stored rows of this model and type; callers rely on it discarding whatever the grid held.
	 */
	private void buildEntry() {
		IDataModel model = this.getModel();
		// 构建维度映射
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
		QFBuilder bd = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        char mappingType = getMappingType();
        char commonIndex = DimmensionMappingEnum.COMMON.getIndex();
		char floatIndex = DimmensionMappingEnum.FLOAT.getIndex();
		char unfloatIndex = DimmensionMappingEnum.UNFLOAT.getIndex();
        if (mappingType == commonIndex) {
            this.getView().setVisible(true, "commonassist", "pagedim");
            this.getView().setVisible(false, "otherdim", "owndim","param","formula");
        } else if (mappingType == floatIndex || mappingType == unfloatIndex) {
            this.getView().setVisible(true, "otherdim", "owndim");
            this.getView().setVisible(false, "commonassist", "pagedim","param","formula");
        } else {
            this.getView().setVisible(true, "owndim","param","formula");
            this.getView().setVisible(false, "otherdim", "commonassist", "pagedim");
        }
        bd.add("isfloat", "=", mappingType);
		DynamicObjectCollection dimensionMap = QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension,dimensionmap,commonassist,formula", 
				bd.toArray());
        // The grid is cleared even when nothing is stored, so an empty query result leaves an
        // empty grid.
        model.deleteEntryData(ENTRYENTITY);

		if (dimensionMap != null && dimensionMap.size() > 0) {
			// Rows are created in one batch and filled by position: rows[i] receives the i-th
			// stored record.
			int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, dimensionMap.size());
			char formulaIndex = DimmensionMappingEnum.FORMULA.getIndex();
			for (int i = 0; i< dimensionMap.size(); i++) {
				int rowNum = rows[i];
				DynamicObject dimensionMember = dimensionMap.get(i);
				// Common rows rebuild their display text from the stored JSON, so the stored
				// commonassist value must be the JSON object written by the picker callback.
				if (mappingType == commonIndex) {
					String commonassistStr = dimensionMember.getString("commonassist");
					JSONObject commonAssist = JSON.parseObject(commonassistStr);
					String value = String.join("|", commonAssist.getString("accountTableName"), commonAssist.getString("commonAssistName"));
					model.setValue(COMMONASSIST, value,rowNum);
					model.setValue("commonassistpojo", commonassistStr,rowNum);
					model.setValue("pagedim", dimensionMember.get("dimension"),rowNum);
				}  else if (mappingType == formulaIndex) {
					String paramInfoStr = dimensionMember.getString(COMMONASSIST);
					String formulaNum = dimensionMember.getString(FORMULA);
					model.setValue(PARAM,paramInfoStr, rowNum);
					model.setValue(FORMULA,formulaNum, rowNum);
					model.setValue("owndim", dimensionMember.get("dimension"),rowNum);
				} else {
					model.setValue("owndim", dimensionMember.get("dimension"),rowNum);
					model.setValue("otherdim", dimensionMember.get("dimensionmap"),rowNum);
				}
			}
			// The filter is refreshed here only when rows were loaded; otherwise it keeps its last
			// setting until a caller refreshes it.
			refleshFilterIdList();
		}
		// Removed last so that the freshly loaded grid counts as unchanged, and closing right
		// after a load or save does not prompt.
		this.getView().getPageCache().remove("ischange");
	}

	/**
	 * Keeps otherdim from offering targets that are already used by another row. When the entry is
	 * empty the filter is cleared, because an empty "not in" list is never sent.
	 */
	private void refleshFilterIdList() {
		List<Long> list = new ArrayList<>(10);
		DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject dat : data) {
			list.add(dat.getLong("otherdim.id"));
		}
		if (!list.isEmpty()) {
			ItemClassEdit icd = this.getControl("otherdim");
			QFilter filter = new QFilter("id", "not in", list);
			icd.setQFilter(filter);
		} else {
			((ItemClassEdit) this.getControl("otherdim")).setQFilter(null);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Any field edit marks unsaved changes and drops the save marker, so the exit prompt
		// applies again.
		this.getView().getPageCache().put("ischange", "true");
		this.getView().getPageCache().remove("save");

		// 被映射维度不可为空
		String name = e.getProperty().getName();
		if (StringUtil.equals(name, "otherdim") || StringUtil.equals(name, "owndim")) {
			// Only the first change set entry is examined; clearing owndim or otherdim writes the
			// old value back into that row, so these cells cannot be emptied by hand.
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
			if (newValue == null) {
				this.getModel().setValue(name, oldValue, e.getChangeSet()[0].getRowIndex());
			}
			if (StringUtil.equals(name, "otherdim")) {
				// 并重新设置filter
				refleshFilterIdList();
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
		// Both dimension lookups list only dimensions of this form's model; on the float tab they
		// are further limited to the intercompany dimension or any non-system dimension.
		if (StringUtil.equals(key, "owndim") || StringUtil.equals(key, "pagedim")) {
			List<QFilter> qFilterList = new ArrayList<>();
			qFilterList.add(new QFilter("model", "=",
					LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"))));

			if (isFloatTab()) {
                qFilterList.add(new QFilter("number", "=", DimEntityNumEnum.INTERCOMPANY.getNumber())
                    .or("issysdimension", "=", false));
            }
			((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
					.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	// 离开时提示保存
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Asks only when there are edits (ischange), they have not been saved since (no save
		// marker), and the user has not already confirmed (no close marker); the close is
		// cancelled while the question is open.
		if (this.getView().getPageCache().get("save") == null && this.getView().getPageCache().get(CLOSE) == null
				&& this.getView().getPageCache().get("ischange") != null) {
			this.getView().showConfirm(
					ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
							"DimensionMappingPlugin_3", "fi-bcm-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE, this));
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// On Yes the close marker is set first, so the beforeClosed that close() triggers lets the
		// form shut without asking again.
		if (CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
			this.getView().getPageCache().put(CLOSE, CLOSE);
			this.getView().close();
		}
	}
}
