/*
 * Edits the basic information of a linkage mapping: its code, name and description, the scenarios
 * it applies to, the entities it applies to, and an entry grid of effective year and period rows.
 * afterCreateNewData fills the form from custom parameters, either a serialized baseInfo map or a
 * default scenario, and keeps the serialized scenario and apply-entity selections in the page
 * cache. Clicking either of those fields opens a modal picker, and the picker's close callback
 * replaces both the displayed text and the cached selection. On OK the code, name, code uniqueness
 * within the model and a scenario selection are checked before the collected map is returned to
 * the parent view.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

/**
 * 
 * @ClassName: LinkageBaseInfoSet
 * @Description:联动映射-基础信息界面；比如编码/名称/描述/适用情景等
 */
public class LinkageBaseInfoSet extends AbstractBaseFormPlugin {
    /**
     * Keys of the year, period and year-scope columns in the effective-period entry grid, used by
     * beforeF7Select and propertyChanged.
     */
    private static final String YEAR = "yearcol";
    private static final String PERIOD = "periodcol";
    private static final String YEAR_SCOPE = "yearscopecol";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	private static final String DESCRIPTION = "description";
	/** 已选场景 */
    public static final String SCENARIOSET = "scenarioset";
    /** 应用对象 */
    public static final String APPLYENTITY = "applyentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys given here are the ones click() dispatches on: the OK button and the two
        // selection fields.
        addClickListeners("btnok", SCENARIOSET, APPLYENTITY);
        addItemClickListeners("advcontoolbarap");
        // Both columns route their F7 lookups to beforeF7Select below, which hands filtering to
        // EffectiveYearPeriodUtil.
        BasedataEdit yearcol = this.getControl("yearcol");
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = this.getControl("periodcol");
        periodCol.addBeforeF7SelectListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        // The caller must pass KEY_MODEL_ID as a Long, because it is cast and turned into a string
        // here without a null check.
        Long modelId = (Long) fsp.getCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        
        String viewId = (String) fsp.getCustomParam("viewId");
        String number = (String) fsp.getCustomParam("number");
        // A plain number parameter only pre-fills the code, and a baseInfo parameter below
        // overwrites it.
        if (number != null) {
            getModel().setValue(NUMBER, number);
        }
        
        // 具体的方案基础信息
        String baseInfoStr = (String) fsp.getCustomParam("baseInfo");
        boolean hasScenarios = false;  // 是否有选择的场景数据
        
        if (baseInfoStr != null) {
            // The keys read from baseInfo match the ones click() puts into the map it returns on
            // OK.
            Map<String, Object> baseInfo = (Map<String, Object>) deSerializedBytes(baseInfoStr);
            number = baseInfo.get(NUMBER).toString();
            getModel().setValue(NUMBER, number); // 编码
            getModel().setValue("name", baseInfo.get("name")); // 名称
            getModel().setValue(DESCRIPTION, baseInfo.get(DESCRIPTION)); // 描述
            
            // Effective rows come from baseInfo when it has them; otherwise, when a viewId was
            // passed, they are loaded for that bcm_linkagemapping id; with neither, the grid stays
            // empty.
            if (baseInfo.get("effective") != null) {
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), (Map<String, Set<Long>>) baseInfo.get("effective"));
            } else {
                if (viewId != null) {
                    EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), Long.parseLong(viewId), "bcm_linkagemapping");
                }
            }
            
            // 已选场景
            if (baseInfo.get(SCENARIOSET) != null) {
                // The scenario selection is itself a serialized string nested inside baseInfo, and
                // each item carries id, scope and isexcept.
                List<Map<String, Object>> selecteditems = (List<Map<String, Object>>) deSerializedBytes(baseInfo.get(SCENARIOSET).toString());
                if (selecteditems != null && selecteditems.size() > 0) {
                    hasScenarios = true;
                    // Each scenario is formatted separately and the results are joined with ";",
                    // so two selected scenarios show as two formatted entries separated by one
                    // semicolon.
                    StringJoiner stringJoiner = new StringJoiner(";");
                    selecteditems.forEach(map ->{
                        Long id = LongUtil.toLong(map.get("id"));
                        String scope =  (String) map.get("scope");
                        String isexcept =  (String) map.get("isexcept");
                        // The id must resolve to a scenario member of this model, because the node
                        // is used without a null check.
                        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, id);
                        stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(sceneNode.getNumber(),sceneNode.getName(),scope,isexcept));
                    });
                  getModel().setValue(SCENARIOSET, stringJoiner.toString());
                  // The raw serialized string is cached unchanged so that OK can return it in the
                  // same format it arrived in.
                  getPageCache().put(SCENARIOSET, baseInfo.get(SCENARIOSET).toString());
                    
                }
            }
            
            if (baseInfo.get(APPLYENTITY) != null) {
                List<Map<String, Object>> selecteditems = (List<Map<String, Object>>) deSerializedBytes(baseInfo.get(APPLYENTITY).toString());
                if (selecteditems != null && selecteditems.size() > 0) {
                    
                    // The display text for the apply-to field is built by ApplyEntityHelper from
                    // the model and the deserialized items.
                    DimensionScope applyEntityScope = ApplyEntityHelper.getApplyEntityScope(modelId, selecteditems);
                    getModel().setValue(APPLYENTITY, applyEntityScope.getApplyString());
                    getPageCache().put(APPLYENTITY, baseInfo.get(APPLYENTITY).toString());
                    
                }
            } 
        }
 
        // Records the code at open time; click() compares against it so that the duplicate check
        // runs only when the code was edited.
        getPageCache().put("oldNumber", number);
        
        // 如果有默认的场景，在默认场景基础上填充已选场景中
        if (!hasScenarios && fsp.getCustomParam("KEY_SCENARIO_ID") != null
                && LongUtil.toLong(fsp.getCustomParam("KEY_SCENARIO_ID")) != 0L) {
            getPageCache().put("SCENARIO_ID", fsp.getCustomParam("KEY_SCENARIO_ID").toString());//默认场景放入缓存
            List<Map<String, Object>> selecteditems = new ArrayList<>(16);
            
            IDNumberTreeNode scenario = MemberReader.findScenaMemberById(Long.valueOf(getModelId()), LongUtil.toLong(fsp.getCustomParam("KEY_SCENARIO_ID")));
            // Builds a one-item selection in the same id/scope/isexcept shape that baseInfo and
            // the picker use, with scope "10" and isexcept "0" also passed to the display
            // formatter.
            selecteditems.add(MapInitHelper.ofMap("id", scenario.getId(), "scope",
                    "10", "isexcept", "0"));
            getModel().setValue(SCENARIOSET, PaperTemplateSceneSettingHelper
                    .formateDisplay(scenario.getNumber(), scenario.getName(), "10", "0"));
            // 重新序列化
            getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {// 完成按钮事件；保存数据并关闭页面
            String number = (String) getModel().getValue(NUMBER);
            // 方案编码
            if (StringUtils.isBlank(number)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入编码。", "LinkageBaseInfoSet_0", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // BCMNumberRule decides whether the code's characters and layout are acceptable; a
            // rejected code stops the save with a tip.
            if(!BCMNumberRule.checkNumber(number)) {
            	getView().showTipNotification(
            			ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "LinkageBaseInfoSet_4", FI_BCM_FORMPLUGIN, new Object[0]));
            	return;
            }

            // 方案名称
            String name = (String) getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入名称。", "LinkageBaseInfoSet_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }

            String oldNumber = getPageCache().get("oldNumber");
            Map<String, Object> baseInfo = new HashMap<>();
            // When the code is unchanged, an existing mapping can be saved again under its own
            // code; when it changed, any bcm_linkagemapping row in the same model with that code
            // blocks the save.
            if (!oldNumber.equals(number)) {// 若与原编码不同，需要查重
                FormShowParameter fsp = getView().getFormShowParameter();
                long modelId = (Long) fsp.getCustomParam("KEY_MODEL_ID");
                QFilter[] array = new QFBuilder("model", "=", modelId).add(NUMBER, "=", number).toArray();
                if (QueryServiceHelper.exists("bcm_linkagemapping", array)) {
                    getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("编码“%s”已存在。", "LinkageBaseInfoSet_2", FI_BCM_FORMPLUGIN, new Object[0]),
                                    number));
                    return;
                }
            }
            // The scenario requirement is checked against the cache, not the text field;
            // propertyChanged and closedCallBack remove the cache entry whenever the text is
            // cleared, which keeps the two in step.
            if (getPageCache().get(SCENARIOSET) == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请输入适用情景。", "LinkageBaseInfoSet_5", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            baseInfo.put(SCENARIOSET, getPageCache().get(SCENARIOSET));
            // The apply-entity selection is optional, so this value may be null in the returned
            // map.
            baseInfo.put(APPLYENTITY, getPageCache().get(APPLYENTITY));
            baseInfo.put(NUMBER, number);
            baseInfo.put("name", name);
            baseInfo.put(DESCRIPTION, (String) getModel().getValue(DESCRIPTION));
            // The effective-period setting is collected from the entry grid rows at save time.
            baseInfo.put("effective", EffectiveYearPeriodUtil.saveEffectiveInfo(this.getModel()));
            // Data is handed to the parent before the view closes, so the parent's close callback
            // receives it.
            getView().returnDataToParent(baseInfo);// 返回主界面
            getView().close();// 关闭本界面
        } else if (SCENARIOSET.equals(key)) {// 说明： 已选场景选择事件
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templatemutiscenceset");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            // The current serialized selection is passed in so the picker opens with it
            // preselected, and the callback's action id is the field key, which closedCallBack
            // dispatches on.
            formShowParameter.setCustomParam("selecteditems", getPageCache().get(SCENARIOSET));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        } else if (APPLYENTITY.equals(key)) {// 应用到
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_applyentity_f7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("selecteditems", getPageCache().get(APPLYENTITY));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("addrow")) {// 下面数据表格新增行
            getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (key.equals("deleterow")) {// 下面数据表格删除行
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
            // Removes every selected grid row in one call; an empty selection deletes nothing.
            getModel().deleteEntryRows(ENTRY_ENTITY, entryGrid.getSelectRows());
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (YEAR.equals(key) || PERIOD.equals(key)) {
            // Only the year and period columns get their lookup lists restricted; other F7 fields
            // open unfiltered.
            EffectiveYearPeriodUtil.beforeF7Select(evt, getModelId(), key, this.getModel(), this.getPageCache());
        }
    }

    /**
     * 期间变化时清除当前行缓存的期间数据；年份或年度范围变化时联动调整另一项
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The periodIds cache maps an entry row index to period ids, so a changed period on the
        // current row drops that row's entry and its stale ids cannot be reused.
        if (PERIOD.equals(key)) {
            // 如果期间设置发生变化（或数据被删除），则删除缓存中对应的期间数据
            String periodIdsStr = getPageCache().get("periodIds");
            if (periodIdsStr != null) {
                Map<Integer, Set<Long>> map = (Map<Integer, Set<Long>>) deSerializedBytes(periodIdsStr);
                map.remove(getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                getPageCache().put("periodIds", toByteSerialized(map));
            }
        }

        // All year and scope adjustments below apply to the grid's current row.
        int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (YEAR.equals(key)) {
            // Picking a year on a row that had none sets the scope to this-year, and clearing the
            // year sets it to all-years, so the scope always matches whether a year is present.
            if (e.getChangeSet()[0].getOldValue() == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.THISYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            }
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            }
        }
        if (YEAR_SCOPE.equals(key)) {
            // A scope set on a row without a year is forced back to all-years; choosing all-years
            // on a row that has a year clears that year instead.
            if (getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(YEAR) == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            } else if (YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue(YEAR, null, index);
                getView().updateView(YEAR, index);
            }
        }else if (SCENARIOSET.equals(key)) {
            // Blanking the scenario text also drops the cached selection, so OK then reports a
            // missing scenario.
            if (StringUtils.isBlank((String) getModel().getValue(SCENARIOSET))) {
                getPageCache().remove(SCENARIOSET);
            }
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        if (SCENARIOSET.equals(key)) {
            // The picker returns a map holding display text under "name" and items under "items";
            // a null result leaves the current selection as it was.
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)) {
                String name = (String) returnData.get("name");
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                // Confirming an empty selection clears both the field and the cache, rather than
                // leaving an empty list cached.
                if(CollectionUtil.isEmpty(items)) {
                    getModel().setValue(SCENARIOSET, null);
                    getPageCache().remove(SCENARIOSET);
                    getView().updateView(SCENARIOSET);
                    return;
                }
                getModel().setValue(SCENARIOSET, name);
                // Items are serialized again so the cache keeps the format used everywhere else on
                // this form.
                getPageCache().put(SCENARIOSET, toByteSerialized(items));
            }
        } else if(APPLYENTITY.equals(key)) {
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)) {
                String name = (String) returnData.get("name");
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                // Same handling as for scenarios: an empty apply-entity selection clears both the
                // field and its cache entry.
                if(CollectionUtil.isEmpty(items)) {
                    getModel().setValue(APPLYENTITY, null);
                    getPageCache().remove(APPLYENTITY);
                    getView().updateView(APPLYENTITY);
                    return;
                }
                getModel().setValue(APPLYENTITY, name);
                getPageCache().put(APPLYENTITY, toByteSerialized(items));
            }
        }
    }

}
