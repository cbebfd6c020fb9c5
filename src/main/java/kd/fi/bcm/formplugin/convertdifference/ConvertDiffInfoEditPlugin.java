/*
 * Modal dialog that edits the basic information of a conversion-difference entry and hands the
 * result back to its caller as a JSON string. On open it either reloads a "baseinfo" JSON (edit)
 * or seeds a default scenario (new). While open, the user picks templates, a check-up formula
 * setting, scenarios and effective year/period rows. The page cache carries state between events:
 * "pkid" for duplicate checks, "periodIds" per grid row, and TMPL_SCENE_ITEMS (a serialized list
 * of id/scope/isexcept maps) shared by the scenario dialog, its close callback and the confirm
 * handler. Year/period selection and persistence are delegated to EffectiveYearPeriodUtil.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 折算差基本信息
 *
 */
public class ConvertDiffInfoEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Column keys of the effective year/period entry grid; yearscope is kept consistent with year
     * in propertyChanged.
     */
    private static final String year = "yearcol";
    private static final String period = "periodcol";
    private static final String yearscope = "yearscopecol";
    private static final String entryentity = "entryentity";

    /**
     * Text field whose button opens the scenario dialog; the same key is used as the
     * close-callback action id.
     */
    private static final String SCENARIOSET = "applyscene";
    /**
     * Keys under which scenario items and their display names are read from and written to the
     * baseinfo JSON.
     */
    public static final String SCENARIOS = "scenarios";
    public static final String SCENARIONAMES = "scenarionames";
    /**
     * Page-cache key holding the serialized scenario item list that is passed to the scenario
     * dialog and emitted on confirm.
     */
    public static final String TMPL_SCENE_ITEMS = "tmpl_scene_items";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        addClickListeners("btn_cancel", "btn_confirm");
        addItemClickListeners("advcontoolbarap");

        BasedataEdit multitemplate = (BasedataEdit) this.getControl("multitemplate");
        multitemplate.addBeforeF7SelectListener(this);
        BasedataEdit fromchkup = (BasedataEdit) this.getControl("fromchkup");
        fromchkup.addBeforeF7SelectListener(this);

        BasedataEdit yearcol = (BasedataEdit) this.getControl("yearcol");
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = (BasedataEdit) this.getControl("periodcol");
        periodCol.addBeforeF7SelectListener(this);

        TextEdit edit = this.getControl(SCENARIOSET);
        edit.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String pkid = (String) customParams.get("pkid");
        if (pkid != null) {
            // Cached so checkNameAndNum can exclude the record being edited from its duplicate
            // checks.
            this.getPageCache().put("pkid", pkid);
        }
        String type = (String) customParams.get("type");
        //编辑
        if ("edit".equals(type)) {
            // The source check-up setting cannot be changed once an entry exists.
            this.getView().setEnable(Boolean.FALSE, "fromchkup");
            initBaseInfo(customParams, pkid);
        } else {
            // 新增 配置
            Long sceneId = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
            // LongUtil.toLong yields 0 when no scenario id was passed, in which case no default
            // scenario is set.
            if (sceneId != 0) {
                // 如果有参数值，说明入口已将场景传递进来了
                this.getPageCache().put("SCENARIO_ID", sceneId.toString());
                // p1 is the visible display text; p2 is the serialized item list the confirm
                // handler and the scenario dialog read from TMPL_SCENE_ITEMS.
                Pair<String, String> initScene = initShowScenarios();
                this.getModel().setValue(SCENARIOSET, initScene.p1);
                this.getPageCache().put(TMPL_SCENE_ITEMS, initScene.p2);
            }
        }
        // Appending "" turns a missing template_id into the string "null", so the comparison never
        // throws. When the caller passes this literal, the parameter is reset to "0" and template
        // selection is switched off and locked.
        if (StringUtils.equals(customParams.get("template_id") + "", "NOTEMPLATEID123456")) {
            this.getView().getFormShowParameter().setCustomParam("template_id", "0");
            this.getModel().setValue("untemp", Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, "multitemplate");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String key = event.getProperty().getName();

        // Unchecking clears the chosen templates so stale ids are not returned. The confirm
        // handler only demands templates while this box is checked.
        if ("untemp".equals(key)) {
            ChangeData[] c = event.getChangeSet();
            boolean is = (Boolean) c[0].getNewValue();
            if (is) {
                this.getView().setEnable(Boolean.TRUE, "multitemplate");
            } else {
                this.getModel().setValue("multitemplate", null);
                this.getView().setEnable(Boolean.FALSE, "multitemplate");
            }
        } else if ("fromchkup".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject d = (DynamicObject) model.getValue("fromchkup");
            model.setValue("name", d == null ? null : d.getString("name"));
            model.setValue("number", d == null ? null : d.getString("number"));
        } else if (period.equals(key)) {
            // "periodIds" is a serialized map from grid row index to a set of ids. Changing the
            // period drops the entry for the current row, and the map is re-serialized because the
            // page cache only holds strings.
            String periodIdsStr = this.getPageCache().get("periodIds");
            if (periodIdsStr != null) {
                Map<Integer, Set<Long>> map = (Map<Integer, Set<Long>>) deSerializedBytes(periodIdsStr);
                map.remove(this.getModel().getEntryCurrentRowIndex(entryentity));
                this.getPageCache().put("periodIds", toByteSerialized(map));
            }
        }
        // Computed for every change but only used by the year and yearscope branches below.
        int index = this.getModel().getEntryCurrentRowIndex(entryentity);
        // A first year choice (old value null) defaults the scope to THISYEAR, and clearing the
        // year (new value null) forces ALLYEAR. Example: picking a year on an empty row sets
        // THISYEAR; clearing it later sets ALLYEAR.
        if (year.equals(key)) {
            if (event.getChangeSet()[0].getOldValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            }
            if (event.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            }
        }

        // A row without a year can only have ALLYEAR. Conversely, choosing ALLYEAR on a row that
        // has a year clears that year.
        if (yearscope.equals(key)) {
            if (this.getModel().getEntryRowEntity(entryentity, index).get(year) == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            } else if (YearScopeEnum.ALLYEAR.getValue().equals(event.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue(year, null, index);
                this.getView().updateView(year, index);
            }
        }
    }

    /**
     * Reads the keys the confirm handler writes (name, number, priority, unbizrule, description,
     * multitemplate, scenarios, scenarionames, effective). An empty or missing baseinfo leaves the
     * form untouched.
     */
    private void initBaseInfo(Map<String, Object> customParams, String pkid) {
        String baseinfo = (String) customParams.get("baseinfo");
        if (!StringUtil.isEmptyString(baseinfo)) {
            JSONObject obj = JSON.parseObject(baseinfo);
            String name = obj.getString("name");
            String number = obj.getString("number");
            String priority = obj.getString("priority");
            boolean unbizrule = obj.getBoolean("unbizrule");
            String description = obj.getString("description");
            JSONArray ja = obj.getJSONArray("multitemplate");

            IDataModel model = this.getModel();
            model.setValue("name", name);
            model.setValue("number", number);
            model.setValue("priority", priority);
            model.setValue("unbizrule", unbizrule);
            model.setValue("description", description);
            // An empty template array was saved with template selection off, so the checkbox is
            // unchecked and the template field locked.
            if (ja.isEmpty()) {
                model.setValue("untemp", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "multitemplate");
            } else {
                model.setValue("multitemplate", ja.toArray());
                // 检查所选模板的权限
                Set<Long> noPerms = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", DataTypeEnum.NO, DataTypeEnum.READ);
                if (!noPerms.isEmpty()) {
                    // 只要有一个模板没权限，就把三个控件都锁定
                    if (ja.stream().anyMatch(e -> noPerms.contains(e))) {
                        this.getView().setEnable(Boolean.FALSE, "multitemplate", "untemp", "btn_confirm");
                    }
                }
            }
            String scenename = (String) obj.get(SCENARIONAMES);
            model.setValue(SCENARIOSET, scenename);
            // Rebuilds the cached scenario list in the same id/scope/isexcept shape the scenario
            // dialog and the confirm handler expect.
            getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(getScenelistToMap(obj.getJSONArray(SCENARIOS))));


            // Effective rows embedded in the JSON take precedence. Otherwise, when a pkid is
            // known, they are loaded from the stored bcm_convertdiffentity record.
            Map<String, Set<Long>> effectiveMap = obj.getObject("effective", Map.class);
            if (effectiveMap != null) {
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), effectiveMap);
            } else {
                if (!StringUtil.isEmptyString(pkid)) {
                    EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), Long.parseLong(pkid), "bcm_convertdiffentity");
                }
            }

        }
    }

    /**
     * Keeps only id, scope and isexcept from each element and drops any other keys. Every element
     * must be a JSONObject or the cast throws; an empty array gives an empty list.
     */
    private List<Map<String, Object>> getScenelistToMap(JSONArray jsonArray) {
        List<Map<String, Object>> items = new ArrayList<>();
        jsonArray.stream().forEach(s -> {
            JSONObject js = (JSONObject) s;
            Map<String, Object> data = new HashMap<>();
            data.put("id", js.get("id"));
            data.put("scope", js.get("scope"));
            data.put("isexcept", js.get("isexcept"));
            items.add(data);
        });
        return items;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if (key.equals("addrow")) {
            this.getModel().createNewEntryRow(entryentity);
        } else if (key.equals("deleterow")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
            this.getModel().deleteEntryRows(entryentity, entryGrid.getSelectRows());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btn_confirm".equals(key)) {
            IDataModel model = this.getModel();
            String name = (String) model.getValue("name");
            String number = (String) model.getValue("number");
            String priority = (String) model.getValue("priority");
            Boolean unbizrule = (Boolean) model.getValue("unbizrule");
            DynamicObject fromchkup = (DynamicObject) model.getValue("fromchkup");

            if (!checkNameAndNum(name, number)) {
                return;
            }

            String description = (String) model.getValue("description");
            DynamicObjectCollection dc = (DynamicObjectCollection) model.getValue("multitemplate");

            // A checked "untemp" with no templates chosen is rejected with a tip.
            if (((Boolean) model.getValue("untemp")) && dc.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择模板。",
                        "ConvertDiffInfoEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            JSONObject js = new JSONObject();
            js.put("name", name);
            js.put("number", number);
            js.put("priority", priority);
            js.put("unbizrule", unbizrule);
            js.put("description", description);
            if (fromchkup != null) {
                js.put("fromchkupid", fromchkup.getLong("id"));
                //折算差不允许引用含拓展维取数的公式
                checkCheckUpFormula(fromchkup.getLong("id"));
            }

            JSONArray ja = new JSONArray();
            for (DynamicObject d : dc) {
                // Template ids are read from the multi-basedata rows' fbasedataid_id.
                ja.add(d.getLong("fbasedataid_id"));
            }
            js.put("multitemplate", ja);

            js.put("effective", EffectiveYearPeriodUtil.saveEffectiveInfo(this.getModel()));
            js.put("periodtxt", EffectiveYearPeriodUtil.buildPeriodTxt(this.getModel(), this.getModelId()));

            // The cached string is deserialized so the scenario list is embedded as JSON data
            // rather than as an opaque serialized string.
            js.put(SCENARIOS, deSerializedBytes(getPageCache().get(TMPL_SCENE_ITEMS)));
            js.put(SCENARIONAMES, model.getValue(SCENARIOSET));
            returnDataToParent(js.toJSONString());
            this.getView().close();
        } else if (SCENARIOSET.equals(key)) {
            // Passes the model id and the currently cached selection so the dialog opens with the
            // existing choice. The close callback carries this key so closedCallBack can recognise
            // the result.
            Long modelId = getModelId();
            Map<String, Object> params = new HashMap<>(4);
            params.put("model", modelId);
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("bcm_templatemutiscenceset");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            params.put("selecteditems", getPageCache().get(TMPL_SCENE_ITEMS));
            formParameter.setCustomParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            formParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formParameter);
        }
    }

    // 初始化场景信息
    private Pair<String, String> initShowScenarios() {
        // When SCENARIOS is absent from the page cache, builds a default from the scenario id
        // passed by the caller. The display text and the single item use the same scope "10" and
        // isexcept "0", and the item is added only when the scenario is found. Otherwise it
        // returns an empty display text with the cached string unchanged.
        String str = getPageCache().get(SCENARIOS);
        List<Map<String, Object>> items = new ArrayList<>();
        StringJoiner stringJoiner = new StringJoiner(";");
        if (StringUtils.isEmpty(str)) {
            Long sceneId = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(getModelId(), sceneId);
            stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(sceneNode.getNumber(), sceneNode.getName(), "10", "0"));
            if (sceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                items.add(MapInitHelper
                        .ofMap("id", sceneNode.getId(),
                                "scope", "10",
                                "isexcept", "0"));
            }
            return new Pair(stringJoiner.toString(), toByteSerialized(items));
        }
        return new Pair("", str);
    }

    /**
     * Shows at most one tip and returns false at the first failure. The checks run in this order:
     * number empty, name empty, number rule, forbidden characters in the name, duplicate number,
     * then duplicate name.
     */
    private boolean checkNameAndNum(String name, String number) {
        if (StringUtil.isEmptyString(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写编码。",
                    "ConvertDiffInfoEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (StringUtil.isEmptyString(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写名称。",
                    "ConvertDiffInfoEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else if (!BCMNumberRule.checkNumber(number)) {// 编码校验
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            "编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                            "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Matches any name containing / : * ? ! < > [ ] or a backslash; for example "a/b" is
        // rejected while "a-b" passes.
        String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";
        if (name.matches(regex)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("名称不能含有/\\\\:*?!<>[]等字符。",
                            "TemplateEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Duplicates are searched only within the current model. When editing, the record's own id
        // is excluded, so saving with an unchanged name or number does not count as a clash.
        QFilter mq = new QFilter("model", "=", this.getModelId());
        String pkid = this.getPageCache().get("pkid");
        if (!StringUtil.isEmptyString(pkid)) {
            mq.and(new QFilter("id", "!=", Long.parseLong(pkid)));
        }
        QFilter nq = new QFilter("name", "=", name);
        QFilter nuq = new QFilter("number", "=", number);

        if (QueryServiceHelper.exists("bcm_convertdiffentity", new QFilter[]{mq, nuq})) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("体系下已经存在编码为%1$s的数据",
                            "ConvertDiffInfoEditPlugin_3", "fi-bcm-formplugin", new Object[0]), number));
            return false;
        } else if (QueryServiceHelper.exists("bcm_convertdiffentity", new QFilter[]{mq, nq})) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("体系下已经存在名称为%1$s的数据",
                            "ConvertDiffInfoEditPlugin_4", "fi-bcm-formplugin", new Object[0]), name));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (SCENARIOSET.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) closedCallBackEvent.getReturnData());
            String name = (String) returnData.get("name");
            List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
            this.getModel().setValue(SCENARIOSET, name);
            this.getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(items));
        }
    }

    //判断是否引用折算差中不支持的公式（目前只判断bcm_chkformulasetting 中X拓展维取数公式的使用）
    private void checkCheckUpFormula(Long checkUpId) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(checkUpId, "bcm_chkformulasetting");
        String lformulatemp = d.getString("lformulatemp");
        String rformulatemp = d.getString("rformulatemp");
        if (!StringUtil.isEmptyString(lformulatemp)) {
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(lformulatemp);
            List<IFormula> xFormulaList = poolMng.pull("X");
            if (xFormulaList != null && xFormulaList.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("折算差不支持包含拓展维取数公式，请检查公式。",
                        "ConvertDiffFormulaPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if (!StringUtil.isEmptyString(rformulatemp)) {
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(rformulatemp);
            List<IFormula> xFormulaList = poolMng.pull("X");
            if (xFormulaList != null && xFormulaList.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("折算差不支持包含拓展维取数公式，请检查公式。",
                        "ConvertDiffFormulaPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("multitemplate".equals(name) || "fromchkup".equals(name)) {
            ListShowParameter l = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();

            QFilter qFilter = new QFilter("model", "=", getModelId());
            if ("multitemplate".equals(name)) {
                qFilter.and("usage", "=", "1");
                qFilter.and("status", "=", "1");

                Set<Long> noPermIds = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", DataTypeEnum.NO, DataTypeEnum.READ);
                // The exclusion filter is added only when at least one no-permission id exists.
                if (CollectionUtils.isNotEmpty(noPermIds)) {
                    qFilter.and("id", "not in", noPermIds);
                }

                qFilter.and("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
            }
            lsp.getQFilters().add(qFilter);
        } else if (year.equals(name) || period.equals(name)) {
            EffectiveYearPeriodUtil.beforeF7Select(event, this.getModelId(), name, this.getModel(), this.getPageCache());
        }

    }
}
