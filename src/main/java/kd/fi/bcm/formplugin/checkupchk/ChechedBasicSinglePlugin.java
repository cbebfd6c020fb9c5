/*
 * Drives a dialog that edits the basic settings of one check formula, whose ChkFormulaModel
 * arrives serialized in the "checkmodel" custom parameter. On new data the page is filled from
 * that model and from the "org" and "temp" parameters, and the effective year/period rows are
 * loaded. Property changes then keep the template field, the organisation-view field and the
 * year/scope columns consistent. Confirming validates the fields, writes them into a freshly
 * deserialized model, returns it to the parent and closes. Any other close recycles the coded
 * number, unless the model is in edit mode or the parent entity is bcm_checkedmainpage; the
 * "needRecycleNumber" page-cache flag links the two paths.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ChechedBasicSinglePlugin extends AbstractBaseFormPlugin {

	
	/**
	 * Keys of the year, period and year-scope columns in the "entryentity" grid, which holds the
	 * effective year/period rows.
	 */
	private static final String year = "yearcol";
	private static final String period = "periodcol";
	private static final String yearscope = "yearscopecol";
	private static final String entryentity = "entryentity";
	
	
	@Override
	public void initialize() {
		super.initialize();
		// Only the "org" field is registered as a single-member F7, of the COMMON type, before the
		// base class builds those F7s.
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		this.asMapF7toType(Lists.newArrayList("org"), SingleF7TypeEnum.COMMON, map);
		initSingleMemberF7(map);
	}
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_cancel", "btn_confirm");
        addItemClickListeners(new String[]{"advcontoolbarap"});
        // Year, period and template selectors all route through beforeF7Select below, which
        // narrows what each one lists.
        BasedataEdit yearcol = getControl(year);
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = getControl(period);
        periodCol.addBeforeF7SelectListener(this);
        
        BasedataEdit multitemplate=this.getControl("multitemplate");
        multitemplate.addBeforeF7SelectListener(this);
    }


	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // setDefautValue must run first: checkAndBuildEditPage reads the "multitemplate" value it
        // fills to decide whether the template field stays enabled.
        setDefautValue();
        checkAndBuildEditPage();
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put("org", DimTypesEnum.ENTITY.getNumber());
        // The org-to-dimension map and the model id are kept in the page cache for use on later
        // requests of this page.
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        getPageCache().put("model", String.valueOf(getModelId()));
        if (isRPT()) {
			getView().setVisible(Boolean.FALSE, new String[] { "isdistcslscheme", "mulcslscheme" });
		}
        
    }

	private void checkAndBuildEditPage() {
		// Number and the other fields are filled independently. A model with a number but no name
		// (for example a newly coded formula) gets only its number; a named model is treated as an
		// existing formula and all fields are filled.
		ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
		if (model != null && StringUtils.isNotEmpty(model.getNumber())) {
			this.getModel().setValue("number", model.getNumber());
		}
		if (model != null && StringUtils.isNotEmpty(model.getName())) {
			this.getModel().setValue("number", model.getNumber());
			this.getModel().setValue("name", model.getMultiLangName());
			this.getModel().setValue("allowamount", model.getAllowamount());
			this.getModel().setValue("chkeffecttype", model.getChkeffecttype());
			this.getModel().setValue("org", model.getOrg());
			this.getModel().setValue("description", model.getDescription());
			if (getModel().getValue("multitemplate") != null
					&& !(((DynamicObjectCollection) getModel().getValue("multitemplate")).isEmpty())) {
				this.getModel().setValue("untemp", Boolean.TRUE);
			} else {
				this.getModel().setValue("untemp", Boolean.FALSE);
				this.getView().setEnable(Boolean.FALSE, new String[] { "multitemplate" });
			}
			// Runs after the check above, so a model saved as single-template always ends with the
			// box cleared and the template field disabled, whatever was filled before.
			if (!model.getUmtemp()) {
				this.getModel().setValue("untemp", Boolean.FALSE);
				this.getModel().setValue("multitemplate", null);
				this.getView().setEnable(Boolean.FALSE, new String[] { "multitemplate" });
			}
		}
		
	}
	
	private void setDefautValue() {
		Object orgid = this.getFormCustomParam("org");
		Object temid = this.getFormCustomParam("temp");
		ChkFormulaModel cmodel = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
		// An empty organisation-view list leaves the field disabled. A non-empty one ticks
		// "isdistcslscheme" and shows the saved views.
		if(CollectionUtils.isEmpty(cmodel.getMulCslscheme())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "mulcslscheme" });
		}
		else {
			this.getModel().setValue("isdistcslscheme", true);
			this.getView().setEnable(Boolean.TRUE, new String[] {"mulcslscheme" });
			getModel().setValue("mulcslscheme",cmodel.getMulCslscheme());
		}
		
		List<MultiTemplateModel> multiTemplate=cmodel.getMultiTemplate();
		// With no saved templates the page opens in multi-template mode with the organisation
		// filled; effective periods are still loaded below.
		if(CollectionUtils.isEmpty(multiTemplate)) {
				this.getModel().setValue("untemp", Boolean.TRUE);
				this.getModel().setValue("org", orgid);
		}
		else if(temid!=null) {
			DynamicObjectCollection doc = new DynamicObjectCollection();
			for (MultiTemplateModel model : multiTemplate) {
				DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
				DynamicObject dynamicObject = new DynamicObject(
						chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
				DynamicObject dybase = new DynamicObject(model.getBasetype(), model.getLastTempId());
				dynamicObject.set("fbasedataid", dybase);
				doc.add(dynamicObject);
			}
			getModel().setValue("multitemplate", doc);
			this.getModel().setValue("untemp", Boolean.TRUE);
		}
		// The organisation from the "org" parameter is applied on every path, overwriting any
		// value set above.
		this.getModel().setValue("org", orgid);
		
		// Effective ranges already carried in the model win. Otherwise they are read from the
		// stored bcm_chkformulasetting record, but only when the model has a non-zero id, so a new
		// formula starts with no rows.
		if(cmodel.get("effectivedata") != null) {
			Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) cmodel.get("effectivedata");
			EffectiveYearPeriodUtil.loadEntitymember(getModel(), getPageCache(), effectiveMap);
		} else {
			if(((Long) cmodel.get("id")).longValue() != 0L) {
				EffectiveYearPeriodUtil.loadEntitymember(getModel(), getPageCache(), cmodel.getId(), "bcm_chkformulasetting");
			}
		}
		
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key))
            getModel().createNewEntryRow("entryentity");
        else if ("deleterow".equals(key)) {
            EntryGrid entryGrid = getControl("entryentity");
            // Deleting needs at least one selected row. Otherwise only a tip is shown and nothing
            // is removed.
            if (entryGrid.getSelectRows().length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "ChechedBasicSinglePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getModel().deleteEntryRows("entryentity", entryGrid.getSelectRows());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        
        if ("btn_confirm".equals(key)) {
			// A new copy of the model is deserialized from the custom parameter on each confirm,
			// so a save that failed earlier leaves no partial values behind.
			ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
			try {
				saveBasic(model);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
				return;
			}
			returnDataToParent(model);
			// Marking the number as used stops beforeClosed from recycling it when the close below
			// runs.
			getPageCache().put("needRecycleNumber", "false");
			this.getView().close();
		} 
       
    }
   
	private void saveBasic(ChkFormulaModel model) {
		// Fields are read in a fixed order, and the first missing one aborts the save with its
		// display name in the message. The number is checked through existsFormula against this
		// formula's id and model before the remaining fields are read.
		String number = checkAndGetValue("number", ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0])).toString();
		String name = checkAndGetValue("name", ResManager.loadKDString("名称", "ChechedBasicSinglePlugin_1", "fi-bcm-formplugin", new Object[0])).toString();
		CheckedFormulaUtil.existsFormula("number", number, ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0]), model.getId(), this.getModelId());
		String allowamount = checkAndGetValue("allowamount", ResManager.loadKDString("容差", "ChechedBasicSinglePlugin_2", "fi-bcm-formplugin", new Object[0])).toString();
		String chkeffecttype = checkAndGetValue("chkeffecttype", ResManager.loadKDString("校验影响", "ChechedBasicSinglePlugin_3", "fi-bcm-formplugin", new Object[0])).toString();
		model.setNumber(number);
		model.setName(name);
		// The tolerance is parsed from the string form of the field value, so "0.5" becomes 0.5.
		model.setAllowamount(Double.parseDouble(allowamount));
		model.setChkeffecttype(chkeffecttype);
		model.setModelId(this.getModelId());
		//	组织
		DynamicObject org =(DynamicObject)checkAndGetValue("org", ResManager.loadKDString("创建组织", "ChechedBasicSinglePlugin_5", "fi-bcm-formplugin", new Object[0]));
		model.setOrg(org.getLong("id"));
		
		boolean untemp = (Boolean) this.getModel().getValue("untemp"); // true代表是多模板

		List<MultiTemplateModel> multitemplate = new ArrayList<>(10);

		if (untemp) {
			DynamicObjectCollection template = (DynamicObjectCollection) checkAndGetValue("multitemplate", ResManager.loadKDString("模板", "ChechedBasicSinglePlugin_6", "fi-bcm-formplugin", new Object[0]));
			Map<Long, Long> groupId2LastTempIdMap = TemplateServiceHelper.getGroupId2LastTempIdMap(getModelId());
			for (DynamicObject dy : template) {
				// Each selected template keeps its own id and number, plus the last template id
				// looked up by its group. A group missing from the map gives a null last id.
				MultiTemplateModel multiTemplateModel = new MultiTemplateModel(dy.getLong("fbasedataid.id"),
						groupId2LastTempIdMap.get(dy.getLong("fbasedataid.group")), dy.getString("fbasedataid.number"));
				multiTemplateModel.setType(dy.getDynamicObjectType());
				multiTemplateModel.setBasetype(dy.getDynamicObject("fbasedataid").getDynamicObjectType());
				multitemplate.add(multiTemplateModel);
			}
			this.getView().getParentView().getFormShowParameter().setCustomParam("aa", 11);
			// The dialog's own "temp" parameter is reset to 0 after templates are collected.
			this.getView().getFormShowParameter().getCustomParams().put("temp", 0L);
			model.setUmtemp(true);

		} else {
			model.setUmtemp(false);
		}
		// Templates are ordered by number ignoring case, so "b01" sorts after "A02". An empty list
		// stays empty when single-template mode is chosen.
		multitemplate.sort((t1, t2) -> t1.getNumber().compareToIgnoreCase(t2.getNumber()));
		model.setMultiTemplate(multitemplate);
		DynamicObjectCollection mulcslscheme;
		boolean isdistcslscheme = (Boolean) this.getModel().getValue("isdistcslscheme"); // true代表是是适用组织视图
		if (isdistcslscheme) {
			model.setIsdistcslscheme(true);
			mulcslscheme = (DynamicObjectCollection) checkAndGetValue("mulcslscheme", ResManager.loadKDString("适用组织视图", "ChechedBasicSinglePlugin_11", "fi-bcm-formplugin", new Object[0]));
			model.setMulCslscheme(mulcslscheme);

		} else {
			// With organisation views turned off an empty collection is stored rather than keeping
			// the old views.
			model.setMulCslscheme(new DynamicObjectCollection());
		}

		model.setDescription(this.getModel().getValue("description").toString());
		model.put("effectivedata", EffectiveYearPeriodUtil.saveEffectiveInfo(getModel()));
		// The serialized effective range is capped at 1000 characters. A longer text aborts the
		// save and asks the user to narrow the range.
		if(model.get("effectivedata") != null && model.get("effectivedata").toString().length() > 1000) {
			throw new KDBizException(ResManager.loadKDString("请总结精简所选范围。", "ChechedBasicSinglePlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
		model.setPeriodTxt(EffectiveYearPeriodUtil.buildPeriodTxt(getModel(), model.getModelId()));

		// The multi-language name is stored with spaces removed from its current-locale text,
		// matching the string returned by checkAndGetValue for "name".
		OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("name");
		ormLocaleValue.setLocaleValue(ormLocaleValue.getLocaleValue().replace(" ", ""));
		model.setMultiLangName(ormLocaleValue);
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		
		ChkFormulaModel cmodel = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
		// Both the start and end number passed for recycling are the page's current number. Edit
		// mode never recycles.
		if (isNeedRecycleNumber() && !cmodel.isEdit()) {
			CodeRuleUtil.recycleCodeRuleNumber("bcm_chkformulasetting", "number",
					this.getModel().getValue("number").toString(), this.getModel().getValue("number").toString());
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("untemp".equals(key)) {
			boolean untemp = (Boolean) e.getChangeSet()[0].getNewValue(); // true代表是多模板
			// Turning multi-template off clears the selected templates as well as disabling the
			// field, so no stale templates reach saveBasic.
			if (!untemp) {
				this.getModel().setValue("multitemplate", null);
				this.getView().setEnable(Boolean.FALSE, new String[] { "multitemplate" });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "multitemplate" });
			}

		} else if ("periodcol".equals(key)) {
			// A period change drops the cached period-id set of the current entry row. The rest of
			// the map, keyed by row index, is written back unchanged.
			String periodIdsStr = getPageCache().get("periodIds");
			if (periodIdsStr != null) {
				Map<Integer, Set<Long>> map = (Map<Integer, Set<Long>>) deSerializedBytes(periodIdsStr);
				map.remove(getModel().getEntryCurrentRowIndex(entryentity));
				getPageCache().put("periodIds", toByteSerialized(map));
			}

		} else if ("isdistcslscheme".equals(key)) {
			boolean isdistcslscheme = (Boolean) e.getChangeSet()[0].getNewValue(); // true代表选中适用组织视图
			if (isdistcslscheme) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "mulcslscheme" });
			} else {
				this.getModel().setValue("mulcslscheme", null);
				this.getView().setEnable(Boolean.FALSE, new String[] { "mulcslscheme" });
			}
		}

		// The year/scope rules below act on the current entry row and run after the branches above
		// for every property change.
		int index = getModel().getEntryCurrentRowIndex(entryentity);
		
		if (year.equals(key)) {
			// Filling the year of an empty row sets the scope to THISYEAR. Clearing the year sets
			// it to ALLYEAR.
			if(e.getChangeSet()[0].getOldValue() == null) {
				this.getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
				this.getView().updateView(yearscope, index);
			}
			if(e.getChangeSet()[0].getNewValue() == null) {
				this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
				this.getView().updateView(yearscope, index);
			}			
		}
		if(yearscope.equals(key)) {
			// A row without a year is always forced back to ALLYEAR. A row with a year that is
			// switched to ALLYEAR has its year cleared, so the year and ALLYEAR never stay
			// together on one row.
			if(this.getModel().getEntryRowEntity(entryentity, index).get(year) == null) {
				this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
				this.getView().updateView(yearscope, index);
			}else if(YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
				this.getModel().setValue(year, null, index);
				this.getView().updateView(year, index);
			}
		}
		
	}

	private Object checkAndGetValue(String sign, String name) {
		// The name is read as a multi-language value. It counts as missing when the map is empty
		// or its current-locale text is empty, and is returned with spaces removed.
		if ("name".equals(sign)) {
			OrmLocaleValue nameValue = (OrmLocaleValue) this.getModel().getValue(sign);
			if (MapUtils.isNotEmpty(nameValue) && StringUtils.isNotEmpty(nameValue.getLocaleValue())) {
				return nameValue.getLocaleValue().replace(" ", ""); 
			}
			
			throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
		} else {
			// Other fields fail when null, when their string form is empty, or when they are an
			// empty collection. Otherwise the raw model value is returned for the caller to cast.
			if (this.getModel().getValue(sign) != null
					&& StringUtils.isNotEmpty(this.getModel().getValue(sign).toString())) {
				if (this.getModel().getValue(sign) instanceof DynamicObjectCollection) {
					if (((DynamicObjectCollection) this.getModel().getValue(sign)).isEmpty()) {
						throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
					}
				}
				return this.getModel().getValue(sign);
			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));				
			}
		}
	}

	private boolean isNeedRecycleNumber() {
		// Opened from a bcm_checkedmainpage parent, numbers are never recycled here. Otherwise an
		// absent flag counts as true, so only a confirmed save turns recycling off.
		if ("bcm_checkedmainpage".equals(this.getView().getParentView().getEntityId())) {
			return false;
		}
		return (getPageCache().get("needRecycleNumber") == null
				|| Boolean.parseBoolean(getPageCache().get("needRecycleNumber")));
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String name = e.getProperty().getName();
		if (year.equals(name) || period.equals(name)) {
			EffectiveYearPeriodUtil.beforeF7Select(e, getModelId(), name, getModel(), getPageCache());
		}
		
		if("multitemplate".equals(name)) {
			// The template picker lists only templates of the current model whose type is FIX or
			// DYNA, with "number" passed for the list's ordering.
			QFilter filter = new QFilter("model", "=", getModelId());
			filter.and("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()),"number"));
		}
		
	}
	
	
	@Override
	protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
		// For the "Entity" F7 the custom data map is created when absent, then the
		// consolidation-scheme display is turned off.
		if("Entity".equals(f7Key)) {
			Map<String, Object> customData = f7.getCustomData();
			if(customData == null) {
				customData = new HashMap<>(16);
				f7.setCustomData(customData);
			}
			customData.put("isShowCslScheme", "false");
		}
	}

}
