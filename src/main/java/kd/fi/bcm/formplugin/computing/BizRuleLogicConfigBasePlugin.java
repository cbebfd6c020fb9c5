/*
 * Drives a dialog that edits one business-rule logic: header fields (number, name, log), a
 * condition grid "entryentity" and an execution-scope grid "entryentity1". Clicking a grid cell
 * opens a modal picker, and closedCallBack routes its result. Single-value shapes go to
 * controlClosedCallBack; anything it does not claim goes to multiControlClosedCallBack, which
 * writes display text, a number string and a JSON "_hidden" list into the current row. Page-cache
 * keys ("ismodifer", "isSaved", "isfirstSave", "id", "defaultItem") carry state between events. On
 * save, the rows become condition and scope components, are stored in an entry of a loaded parent
 * rule record, and are saved in a transaction before the parent view is refreshed and saved;
 * closing without a save returns the generated number to the code rule.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base plugin meant to be extended; subclasses hook into saving through customSaveAction and may
 * override the callback helpers, which are protected.
 */
public class BizRuleLogicConfigBasePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cell click listeners let click() open the matching picker for these five columns; the
        // toolbar listener makes beforeItemClick and itemClick fire for btn_save and btn_exit.
        addClickListeners("include", "exclude", "condition_value2", "check_condition", "condition_value1");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Both grids keep their own current row, so each branch below writes to the row of the
        // grid that owns the changed field.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int currentRowScopeIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        String name = e.getProperty().getName();

        // Method codes "3" and "4" switch the row to the multi-value column condition_value2 and
        // empty and lock condition_value1; every other code does the reverse, so only one value
        // column is ever editable per row.
        if ("check_method".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if ("3".equals(newValue) || "4".equals(newValue)) {
                this.getView().setEnable(true, currentRowIndex, "condition_value2");
                this.getModel().setValue("condition_value1", null, currentRowIndex);
                this.getView().setEnable(false, currentRowIndex, "condition_value1");
            } else {
                this.getView().setEnable(false, currentRowIndex, "condition_value2");
                this.getModel().setValue("condition_value2", null, currentRowIndex);
                this.getView().setEnable(true, currentRowIndex, "condition_value1");
            }
        } else if ("main_dimension".equals(name)) {
            this.getModel().setValue("check_condition", null, currentRowIndex);
            this.getModel().setValue("check_condition_number", null, currentRowIndex);
            this.getModel().setValue("check_method", CheckMethodEnum.EQUAL.getValue(), currentRowIndex);
            this.getModel().setValue("condition_value1", null, currentRowIndex);
            this.getModel().setValue("condition_value1_number", null, currentRowIndex);
            this.getModel().setValue("condition_value2", null, currentRowIndex);
            this.getModel().setValue("condition_value2_number", null, currentRowIndex);
        } else if ("dimension".equals(name)) {
            this.getModel().setValue("include", null, currentRowScopeIndex);
            this.getModel().setValue("exclude", null, currentRowScopeIndex);
            this.getModel().setValue("include_number", null, currentRowScopeIndex);
            this.getModel().setValue("exclude_number", null, currentRowScopeIndex);
        }
        // Flag read by btnExit to ask about unsaved changes; it is set for any property, whatever
        // its name.
        this.getPageCache().put("ismodifer", "true");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int currentRowScopeIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        // Only the first change in the set is examined, which matches the single-cell edits these
        // branches react to.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "check_condition":
                // Clearing the visible text also clears the companion number column, so the row
                // does not keep a code for text that is gone.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("check_condition_number", null, currentRowIndex);
                }
                break;
            case "condition_value1":
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("condition_value1_number", null, currentRowIndex);
                }
                break;
            case "condition_value2":
                // For the multi-value and scope columns the JSON "_hidden" list is cleared too, so
                // the next picker opens without a stale preselection.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("condition_value2_number", null, currentRowIndex);
                    this.getModel().setValue("condition_value2_hidden", null, currentRowIndex);
                }
                break;
            case "include":
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("include_number", null, currentRowScopeIndex);
                    this.getModel().setValue("include_hidden", null, currentRowScopeIndex);
                }
                break;
            case "exclude":
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("exclude_number", null, currentRowScopeIndex);
                    this.getModel().setValue("exclude_hidden", null, currentRowScopeIndex);
                }
                break;
            default:
                break;
        }
        this.getPageCache().put("ismodifer", "true");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // After a condition row is added: from the second row on, the link defaults to AND and the
        // priority is copied from the row above (new row 2 takes row 1's priority); a lone first
        // row has link and priority locked.
        if ("newentry".equals(eventArgs.getOperateKey())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (entity.size() > 1) {
                this.getModel().setValue("link", LinkSymbolEnum.AND.getValue());
                if (currentRowIndex > 0) {
                    this.getModel().setValue("priority", this.getModel().getValue("priority", currentRowIndex - 1), currentRowIndex);
                }
            } else {
                this.getView().setEnable(false, 0, "link", "priority");
            }
            this.getView().setEnable(false, currentRowIndex, "condition_value2");
            // Each new condition row starts with the member-number condition, and its code
            // "number" is also cached per row index under "check_condition<row>".
            this.getModel().setValue("check_condition",
                ResManager.loadKDString("成员编码", "BizRuleCheckConditionPlugin_0", "fi-bcm-formplugin"));
            this.getModel().setValue("check_condition_number", "number");
            this.getView().getPageCache().put("check_condition" + currentRowIndex, "number");

        }
        // After a delete, whichever row is now first gets the empty link symbol and priority 1 and
        // is locked, because the first condition has nothing before it to link to.
        if ("deleteentry".equals(eventArgs.getOperateKey())) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (!entity.isEmpty()) {
                this.getModel().setValue("link", LinkSymbolEnum.EMPTY.getValue(), 0);
                this.getModel().setValue("priority", 1, 0);
                this.getView().setEnable(false, 0, "link", "priority");
            }
        }
        // New scope rows are prefilled with the first allowed dimension that initControlByDims
        // cached as "defaultItem".
        if ("newentry1".equals(eventArgs.getOperateKey())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
            if (StringUtils.isNotEmpty(this.getPageCache().get("defaultItem"))) {
                this.getModel().setValue("dimension", this.getPageCache().get("defaultItem"), currentRowIndex);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof NewEntry) {
            NewEntry op = (NewEntry)args.getSource();
            String operateKey = op.getOperateKey();
            if ("newentry".equals(operateKey)) {
                // The count is checked before the row is added, so a grid that already has 10 rows
                // refuses the 11th and never holds more than 10.
                if (this.getModel().getEntryEntity("entryentity").size() >= 10) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("执行条件不允许超过10行", "BizRuleConfigPlugin_15", "fi-bcm-formplugin"));
                }
            } else if ("newentry1".equals(operateKey)) {
                if (this.getModel().getEntryEntity("entryentity1").size() >= 10) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("执行范围不允许超过10行", "BizRuleConfigPlugin_16", "fi-bcm-formplugin"));
                }
            }
        }
    }

    /**
     * Handles multi-member picker results for include, exclude and condition_value2, where the
     * action id is the cell key. Each returned row is read by position: 2 number, 3 name, 4 id, 5
     * range value, 6 parent id.
     */
    protected void multiControlClosedCallBack(ClosedCallBackEvent cb, String actionId) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int currentScopeRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        @SuppressWarnings("unchecked")
        DynamicObjectCollection docs = (DynamicObjectCollection)cb.getReturnData();
        StringBuilder sb = new StringBuilder();
        StringBuilder numbersb = new StringBuilder();
        // One map per picked member, in the shape getHiddenValue also rebuilds, so it can be
        // reloaded as a preselection.
        List<Map<String, String>> list = new ArrayList<>(docs.size());
        for (int i = 0; i < docs.size(); i++) {
            Map<String, String> map = new HashMap<>(16);
            DynamicObject doc = docs.get(i);
            map.put("id", doc.getString(4));
            map.put("scope", doc.getString(5));
            map.put("number", doc.getString(2));
            map.put("name", doc.getString(3));
            map.put("pid", doc.getString(6));

            // Members with range VALUE_10 are written as a plain number. Any other range adds the
            // range name to the text and "@range" to the number, so picking A (VALUE_10) and B
            // with range r gives numbers "A,B@r".
            if (RangeEnum.getRangeByVal(doc.getInt(5)) == RangeEnum.VALUE_10) {
                sb.append(doc.get(2).toString()).append("-").append(doc.get(3).toString()).append(',');
                numbersb.append(doc.get(2).toString()).append(",");
            } else {
                sb.append(doc.get(2).toString()).append("-").append(doc.get(3).toString())
                    .append(ResManager.loadKDString("的", "BizRuleConfigPlugin_22", "fi-bcm-formplugin"))
                    .append(RangeEnum.getRangeByVal(doc.getInt(5)).getName()).append(',');
                numbersb.append(doc.get(2).toString()).append("@").append(doc.getInt(5)).append(',');
            }
            list.add(map);
        }
        if (sb.length() > 0) {
            if (("null").equals(sb.toString()) || ("").equals(sb.toString())) {
                int indexNum;
                // Include and exclude live in the scope grid, while other action ids write to the
                // condition grid's current row.
                if (actionId.equals("include") || actionId.equals("exclude")) {
                    indexNum = currentScopeRowIndex;
                } else {
                    indexNum = currentRowIndex;
                }
                this.getModel().setValue(actionId, null, indexNum);
                this.getModel().setValue(actionId + "_number", null, indexNum);
                this.getModel().setValue(actionId + "_hidden", null, indexNum);
            } else {
                int indexNum;
                if (actionId.equals("include") || actionId.equals("exclude")) {
                    indexNum = currentScopeRowIndex;
                } else {
                    indexNum = currentRowIndex;
                }
                // Each builder ends with a comma, so the last character is cut off; the JSON list
                // goes into "_hidden" and is handed back to the picker on the next click.
                this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1), indexNum);
                this.getModel().setValue(actionId + "_number", numbersb.substring(0, numbersb.length() - 1), indexNum);
                this.getModel().setValue(actionId + "_hidden", SerializationUtils.toJsonString(list), indexNum);
            }
        } else {
            int indexNum;
            if (actionId.equals("include") || actionId.equals("exclude")) {
                indexNum = currentScopeRowIndex;
            } else {
                indexNum = currentRowIndex;
            }
            this.getModel().setValue(actionId, null, indexNum);
            this.getModel().setValue(actionId + "_number", null, indexNum);
            this.getModel().setValue(actionId + "_hidden", null, indexNum);
        }
        // The condition_value2 number column is written again on the condition row, with null when
        // nothing was picked.
        if ("condition_value2".equals(actionId)) {
            this.getModel().setValue("condition_value2_number",
                numbersb.length() > 0 ? numbersb.substring(0, numbersb.length() - 1) : null, currentRowIndex);
        }

    }

    /**
     * Handles pickers that return one map, list or object, keyed by the action id given in
     * click(). Returns false for any other id so closedCallBack passes the event to
     * multiControlClosedCallBack.
     */
    @SuppressWarnings("unchecked")
    protected boolean controlClosedCallBack(ClosedCallBackEvent cb, String actionId) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (actionId) {
            case "bcm_checkcondition":
                // 判断规则
                Map<String, String> map = (Map<String, String>)cb.getReturnData();
                // Only a different condition code resets the row; both value columns are emptied
                // because their values were chosen for the old condition.
                if (!map.get("number").equals(this.getModel().getValue("check_condition_number", currentRowIndex))) {
                    this.getModel().setValue("check_condition", map.get("name"), currentRowIndex);
                    this.getModel().setValue("check_condition_number", map.get("number"), currentRowIndex);
                    this.getModel().setValue("condition_value2_number", null, currentRowIndex);
                    this.getModel().setValue("condition_value2", null, currentRowIndex);
                    this.getModel().setValue("condition_value1_number", null, currentRowIndex);
                    this.getModel().setValue("condition_value1", null, currentRowIndex);
                }
                break;
            case "bcm_checkvalue_multi":
                // 成员编码-判断条件多选
                List<Map<String, String>> list = (List<Map<String, String>>)cb.getReturnData();
                // Names and numbers are joined with commas and the last comma is cut; an empty
                // list leaves the current values untouched.
                StringBuilder names = new StringBuilder();
                StringBuilder numbers = new StringBuilder();
                for (Map<String, String> li : list) {
                    names.append(li.get("name")).append(",");
                    numbers.append(li.get("number")).append(",");
                }
                if (!list.isEmpty()) {
                    this.getModel().setValue("condition_value2", names.substring(0, names.length() - 1), currentRowIndex);
                    this.getModel().setValue("condition_value2_number", numbers.substring(0, numbers.length() - 1),
                        currentRowIndex);
                }
                break;
            case "bcm_checkvalue":
                // 条件值
                map = (Map<String, String>)cb.getReturnData();
                String value = map.get("name");
                // For a custom-property condition the display value is prefixed with its number,
                // giving "number-name".
                if ("properties".equals(this.getModel().getValue("check_condition_number"))) {
                    value = map.get("number") + "-" + value;
                }
                this.getModel().setValue("condition_value1", value, currentRowIndex);
                this.getModel().setValue("condition_value1_number", map.get("number"), currentRowIndex);
                break;
            case "bcm_singlemember":
                // 成员编码-判断条件单选
                DynamicObject dynamicObject = (DynamicObject)cb.getReturnData();
                this.getModel().setValue("condition_value1", dynamicObject.get("number") + "-" + dynamicObject.get("name"),
                    currentRowIndex);
                this.getModel().setValue("condition_value1_number", dynamicObject.get("number"), currentRowIndex);
                break;
            case "bcm_checkresult":
                // 成员编码-是否
                String re = cb.getReturnData().toString();
                if ("2".equals(re)) {
                    this.getModel().setValue("condition_value1",
                        ResManager.loadKDString("是", "BizRuleConfigPlugin_0", "fi-bcm-formplugin"), currentRowIndex);
                } else {
                    this.getModel().setValue("condition_value1",
                        ResManager.loadKDString("否", "BizRuleConfigPlugin_1", "fi-bcm-formplugin"), currentRowIndex);
                }
                this.getModel().setValue("condition_value1_number", re, currentRowIndex);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control)evt.getSource()).getKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int scopeCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        switch (item) {
            case "include":
            case "exclude":
                // The scope row must have a dimension before members can be picked, since the
                // picker's tree is built from it.
                String value = (String)this.getModel().getValue("dimension", scopeCurrentRowIndex);
                if (value == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前行的维度不能为空。", "BizRuleConfigPlugin_19", "fi-bcm-formplugin"));
                    return;
                } else {
                    FormShowParameter para = new FormShowParameter();
                    DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
                    para.setFormId("bcm_mulmemberf7base_tem");

                    // Intercompany members are chosen in their own picker form; all other
                    // dimensions use the generic multi-member form.
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(value)) {
                        para.setFormId("bcm_mulmemberf7_tem_ic");
                    } else {
                        para.setFormId("bcm_mulmemberf7base_tem");
                    }
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                    Map<String, Object> params = new HashMap<>(16);
                    // 动态加载范围(层级、组织)
                    params.put("dimension", String.valueOf(dmc.getSeq(value)));
                    params.put("sign", value);

                    // 定义显示成员标识
                    int[] scopes = {10, 20, 40, 50, 90};
                    params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));

                    // The previous selection is passed through the page cache under the dimension
                    // number. The key is emptied first so a selection from another row with the
                    // same dimension does not leak in.
                    this.getPageCache().put(value, null);
                    if (getModel().getValue(item + "_hidden", scopeCurrentRowIndex, scopeCurrentRowIndex) != null) {
                        this.getPageCache().put(value,
                            getModel().getValue(item + "_hidden", scopeCurrentRowIndex, scopeCurrentRowIndex).toString());
                    }
                    para.setCustomParams(params);
                    para.setCaption(String.format(
                        ResManager.loadKDString("%s - 成员选择", "BizRuleLogicConfigBasePlugin_2", "fi-bcm-formplugin"),
                        dmc.getName(value)));
                    // The cell key is the action id, so the result falls through to
                    // multiControlClosedCallBack.
                    CloseCallBack closeCallBack = new CloseCallBack(this, item);
                    para.setCloseCallBack(closeCallBack);
                    this.getView().showForm(para);
                }
                break;
            case "condition_value2":
                // A check condition is required before values can be picked, since it decides
                // which picker opens.
                String condition = this.getModel().getValue("check_condition_number", currentRowIndex).toString();
                if (StringUtils.isEmpty(condition)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前行的判断条件不能为空。", "BizRuleConfigPlugin_20", "fi-bcm-formplugin"));
                    return;
                }
                // For the member-number condition, members come from the main dimension's member
                // tree, and only range value 10 is offered; the earlier selection is passed
                // through the page cache as with scopes.
                if ("number".equals(condition)) {
                    String dimNumber = SysDimensionEnum
                        .getDimNumberByMemberTreefrom(this.getModel().getValue("main_dimension", currentRowIndex).toString());

                    FormShowParameter para = new FormShowParameter();
                    DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
                    para.setFormId("bcm_mulmemberf7base_tem");
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                    this.getPageCache().put(dimNumber, null);
                    if (getModel().getValue("condition_value2_hidden", currentRowIndex) != null) {
                        this.getPageCache().put(dimNumber, getModel().getValue("condition_value2_hidden", currentRowIndex).toString());
                    }
                    Map<String, Object> params = new HashMap<>(16);
                    // 动态加载范围(层级、组织)
                    params.put("dimension", String.valueOf(dmc.getSeq(dimNumber)));
                    params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));

                    // 定义显示成员标识
                    int[] scopes = {10};
                    params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));
                    params.put("sign", dimNumber);

                    para.setCustomParams(params);
                    para.setCaption(String.format(
                        ResManager.loadKDString("%s - 成员选择", "BizRuleLogicConfigBasePlugin_2", "fi-bcm-formplugin"),
                        dmc.getName(dimNumber)));
                    CloseCallBack closeCallBack = new CloseCallBack(this, item);
                    para.setCloseCallBack(closeCallBack);
                    this.getView().showForm(para);
                    return;
                }
                // These conditions take one value only, so the multi-value column is refused with
                // a hint to change the method.
                if (Arrays.asList("EC", "PC", "isIC", "controlOrg", "isDependent").contains(condition)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前行的判断条件不支持条件值多选，请修改判断方法。",
                        "BizRuleLogicConfigBasePlugin_1", "fi-bcm-formplugin"));
                    return;
                }
                // 成员编码-判断条件多选
                String entityNum = this.getModel().getValue("main_dimension", currentRowIndex).toString();

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_checkvalue_multi");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkvalue_multi"));
                String type;
                switch (condition) {
                    case "storageType":
                        type = "1";
                        break;
                    case "aggOprt":
                        type = "2";
                        break;
                    default:
                        type = "3";
                        formShowParameter.setCustomParam("properties",
                            this.getModel().getValue("check_condition_number", currentRowIndex).toString());
                }
                formShowParameter.setCustomParam("condition", type);
                formShowParameter.setCustomParam("value", this.getModel().getValue("condition_value2_number"));
                formShowParameter.setCustomParam("multi", Boolean.toString(true));
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                // The picker is scoped by the id of the dimension behind the row's main member
                // tree.
                long dimId = MemberReader.getDimensionIdByNum(getModelId(),
                    SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                formShowParameter.setCustomParam("dimId", dimId);
                this.getView().showForm(formShowParameter);
                break;
            case "check_condition":
                // 判断规则
                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_checkcondition");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkcondition"));
                formShowParameter.setCustomParam("dimension", SysDimensionEnum
                    .getDimNumberByMemberTreefrom(this.getModel().getValue("main_dimension", currentRowIndex).toString()));
                formShowParameter.setCustomParam("modelId", getModelId());
                formShowParameter.setCustomParam("check_condition",
                    this.getModel().getValue("check_condition_number", currentRowIndex));
                this.getView().showForm(formShowParameter);
                break;
            case "condition_value1":
                // Same guard as for condition_value2: no condition, no picker.
                condition = this.getModel().getValue("check_condition_number", currentRowIndex).toString();
                if (StringUtils.isEmpty(condition)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前行的判断条件不能为空。", "BizRuleConfigPlugin_20", "fi-bcm-formplugin"));
                    return;
                }
                entityNum = this.getModel().getValue("main_dimension", currentRowIndex).toString();
                // Member-number, EC, PC and controlOrg conditions pick one member from a tree; EC
                // and PC switch the tree to the currency member tree.
                if (Arrays.asList(new String[] {"number", CurrencyEnum.EC.number, CurrencyEnum.PC.number,"controlOrg"})
                    .contains(condition)) {
                    if (CurrencyEnum.EC.number.equals(condition) || CurrencyEnum.PC.number.equals(condition)) {
                        entityNum = "bcm_currencymembertree";
                    }
                    // 成员编码-判断条件单选(结构)
                    formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_singlemember");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_singlemember"));
                    formShowParameter.setCustomParam("entity", entityNum);
                    formShowParameter.setCustomParam("modelId", getModelId());
                    formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                    dimId = MemberReader.getDimensionIdByNum(getModelId(),
                        SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                    formShowParameter.setCustomParam("dimId", dimId);
                    // The dimension record is read from cache to pass its sequence as "f7Value" to
                    // the single-member picker.
                    DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                        "id,number,name,dseq,membermodel", new QFilter[] {new QFilter("id", "=", dimId)});
                    formShowParameter.setCustomParam("f7Value", dimObj.getInt("dseq"));
                    this.getView().showForm(formShowParameter);
                    break;
                }
                // isIC and isDependent are boolean conditions, answered with the yes/no picker.
                if (Arrays.asList(new String[] {"isIC", "isDependent"}).contains(condition)) {
                    // 成员编码-是否
                    formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_checkresult");
                    formShowParameter.setCustomParam("value",
                        this.getModel().getValue("condition_value1_number", currentRowIndex));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkresult"));
                    this.getView().showForm(formShowParameter);
                    break;
                }
                // 条件值
                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_checkvalue");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkvalue"));
                switch (condition) {
                    case "storageType":
                        type = "1";
                        break;
                    case "aggOprt":
                        type = "2";
                        break;
                    default:
                        type = "3";
                        formShowParameter.setCustomParam("properties",
                            this.getModel().getValue("check_condition_number", currentRowIndex).toString());
                }
                formShowParameter.setCustomParam("condition", type);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

                dimId = MemberReader.getDimensionIdByNum(getModelId(),
                    SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                formShowParameter.setCustomParam("dimId", dimId);
                formShowParameter.setCustomParam("value", this.getModel().getValue("condition_value1_number", currentRowIndex));
                formShowParameter.setCustomParam("entity", entityNum);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Save-time required-field check. It stops at the first bad condition row and at the first bad
     * scope row, so up to two hints can appear, and it returns false if either loop failed.
     */
    protected boolean checkNull() {
        // 保存前校验逻辑非空
        boolean res = true;
        DynamicObjectCollection conditions = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : conditions) {
            if (StringUtils.isEmpty(row.get("check_condition").toString())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("规则逻辑配置必录项(判断条件)不能为空。",
                            "BizRuleConfigPlugin_7", "fi-bcm-formplugin"));
                res = false;
                break;
            } else if (checkConditionValueNull(row)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("规则逻辑配置必录项(条件值)不能为空。",
                            "BizRuleConfigPlugin_6", "fi-bcm-formplugin"));
                res = false;
                break;
            }
        }
        DynamicObjectCollection scopes = this.getModel().getEntryEntity("entryentity1");
        for (DynamicObject scope : scopes) {
            if (StringUtils.isEmpty(scope.get("include").toString())
                    && StringUtils.isEmpty(scope.get("exclude").toString())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("规则逻辑配置执行范围的包含和排除成员不能都为空。",
                    "BizRuleConfigPlugin_18", "fi-bcm-formplugin"));
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * A row lacks a value only when its method requires one and both value columns are empty;
     * either column being filled is enough.
     */
    private boolean checkConditionValueNull(DynamicObject row) {
        return !allowConditionValueNull(row)
                && StringUtils.isEmpty(row.get("condition_value1").toString())
                && StringUtils.isEmpty(row.get("condition_value2").toString());
    }

    private boolean allowConditionValueNull(DynamicObject row) {
        // DETAIL and NOT_DETAIL methods need no condition value.
        return CheckMethodEnum.DETAIL.getValue().equals(row.getString("check_method"))
                || CheckMethodEnum.NOT_DETAIL.getValue().equals(row.getString("check_method"));
    }

    /**
     * Rebuilds the scope grid from the stored "logic_scope" text. Row i is written at index i, so
     * the grid must start empty.
     */
    protected void buildScope(JSONObject bizruleconfig){
        List<BizRuleScope> scopes = BizRuleScope.parseScope(bizruleconfig.getString("logic_scope"), getModelId());
        for (int i = 0; i < scopes.size(); i++) {
            BizRuleScope scope = scopes.get(i);
            this.getModel().createNewEntryRow("entryentity1");
            this.getModel().setValue("dimension", scope.getDimension(), i);
            this.getModel().setValue("include", scope.getIncludeName(), i);
            this.getModel().setValue("include_number", scope.getIncludeNumber(), i);
            // Hidden lists are rebuilt from the stored numbers so the picker can preselect what
            // was saved.
            this.getModel().setValue("include_hidden",
                    getHiddenValue(scope.getDimension(), scope.getIncludeNumber()), i);
            this.getModel().setValue("exclude", scope.getExcludeName(), i);
            this.getModel().setValue("exclude_number", scope.getExcludeNumber(), i);
            this.getModel().setValue("exclude_hidden",
                    getHiddenValue(scope.getDimension(), scope.getExcludeNumber()), i);
        }
    }

    /**
     * Turns a comma-separated number string such as "A,B@20" back into the JSON list the member
     * picker returns: two maps with scope "10" and "20". Empty input returns "" rather than an
     * empty list.
     */
    protected String getHiddenValue(String dimNum, String number) {
        if (StringUtils.isEmpty(number)) {
            return "";
        }
        String[] splits = number.trim().split(",");
        List<Map<String, String>> list = new ArrayList<>(splits.length);
        String pId = "";
        String pNumber = "";
        String pName = "";

        for (String split : splits) {
            // Reset for each part so one member's details do not carry into the next map.
            pId = "";
            pNumber = "";
            pName = "";
            Map<String, String> map = new HashMap<>(16);
            // The part before "@" is the member number, and the part after it is the range; no "@"
            // means range "10".
            int index = split.indexOf("@");
            IDNumberTreeNode node;
            if (index < 0) {
                node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNum, split);
            } else {
                node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                        dimNum, split.substring(0, index));
            }
            //单个成员编码
            if (node != IDNumberTreeNode.NotFoundTreeNode && node.getParent() != null) {
                pNumber = node.getNumber();
                pName = node.getName();
            } else if (node == IDNumberTreeNode.NotFoundTreeNode && number.contains(":")) {
                //成员自定义属性
                String [] property = split.split(":");
                Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
                Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", getModelId());
                for (IDNumberTreeNode temp : allNodeFromCache.values()) {
                   if (Objects.equals(temp.getDimId(), dimensionId) && temp.getNumber().equals(property[1])) {
                       node = temp;
                       pId = DimPropList.getDimPropList(dimensionId).getFieldId(property[0]).toString();
                       pNumber = property[0] + ":" + property[1];
                       // The display name joins the property's field name and the value's name,
                       // for example "color:red" giving "<field name>:<value name>".
                       pName = DimPropList.getDimPropList(dimensionId).getFieldName(property[0]) + ":" + node.getName();
                   }
                }
            }
            // The id comes from whatever node the lookup ended on, which is the not-found node
            // when nothing matched.
            map.put("id", String.valueOf(node.getId()));
            map.put("scope", index < 0 ? "10" : split.substring(index + 1));
            map.put("number", pNumber);
            map.put("name", pName);
            map.put("pid", pId);
            list.add(map);

        }
        return SerializationUtils.toJsonString(list);
    }

    /**
     * Checks the header before saving against the loaded parent record. Number, name and log are
     * required; the number must be unique only when creating; the name may not contain "/".
     */
    protected boolean checkBasicInfo(DynamicObject dyo) {
        if (StringUtils.isEmpty(this.getModel().getValue("logic_number").toString()) || StringUtils.isEmpty(
            this.getModel().getValue("logic_name").toString()) || StringUtils.isEmpty(this.getModel().getValue("logic_log").toString())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("规则逻辑配置必录项不能为空。", "BizRuleConfigPlugin_2", "fi-bcm-formplugin"));
            removeCache("isActionSave");
            return false;
        }
        String logicNumber = this.getModel().getValue("logic_number").toString();

        DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
        Object id = getView().getFormShowParameter().getCustomParam("id");
        // With no id in the show parameters or the page cache, this is a new logic, so its number
        // is compared with the parent's entries that are not marked deleted.
        if (null == id && null == getPageCache().get("id")) {
            Set<String> logicNums =
                entries.stream().filter(dy -> !BizRuleHelper.isDelete(dy)).map(e->e.getString("logic_number")).collect(
                    Collectors.toSet());
            if (logicNums.contains(logicNumber)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("逻辑编码已经存在。", "BizRuleConfigPlugin_4", "fi-bcm-formplugin"));
                removeCache("isActionSave");
                return false;
            }

        }


        String logicName = this.getModel().getValue("logic_name").toString();
        if (logicName.contains("/")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("逻辑名称不允许包含特殊符号‘/’。", "BizRuleConfigPlugin_17", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * One condition object per grid row, in grid order, each stamped with the current model id.
     */
    protected List<BizRuleIfCondition> generateCondition() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<BizRuleIfCondition> bizRuleIfConditions = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            BizRuleIfCondition bizRuleIfCondition = BizRuleIfCondition.transferFromDynamicObject(dynamicObject);
            bizRuleIfCondition.setModelId(getModelId());
            bizRuleIfConditions.add(bizRuleIfCondition);
        }
        return bizRuleIfConditions;
    }

    /**
     * One scope object per scope-grid row, in grid order.
     */
    protected List<BizRuleScope> generateScope() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1");
        List<BizRuleScope> bizRuleScopes = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            BizRuleScope bizRuleScope = BizRuleScope.transferFromDynamicObject(dynamicObject, this.getModelId());
            bizRuleScopes.add(bizRuleScope);
        }
        return bizRuleScopes;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        Object objItemKey = evt.getItemKey();
        // The number format is validated before itemClick runs; cancelling here keeps btnSave from
        // running at all.
        if ("btn_save".equals(objItemKey)) {
            String newNumber = this.getModel().getValue("logic_number").toString();
            String msg = BizRuleUtil.validBizRuleNumber(newNumber);
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Fills the scope grid's dimension drop-down from the model's dimensions, leaving out Entity,
     * Scenario, Year, Period, Currency and Process. Items are labelled "name(number)".
     */
    protected void initControlByDims() {
        // 初始化下拉框
        long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        Map<String, String> numberNameMap = MemberReader.getDimNumberMapNameById(modelId);
        List<ComboItem> items = new ArrayList<>(10);
        String defaultItem = null;
        List<String> noIn = Arrays
            .asList(new String[] {SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Scenario.getNumber(),
                SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Currency.getNumber(),
                SysDimensionEnum.Process.getNumber()});
        for (Map.Entry<String, String> entry : numberNameMap.entrySet()) {
            if (!noIn.contains(entry.getKey())) {
                items.add(new ComboItem(new LocaleString(
                    entry.getValue() + "(" + entry.getKey() + ")"), entry.getKey()));
                // The first kept key in the map's iteration order becomes "defaultItem" for new
                // scope rows.
                if (StringUtils.isEmpty(defaultItem)) {
                    defaultItem = entry.getKey();
                    this.getPageCache().put("defaultItem", defaultItem);
                }
            }
        }

        EntryGrid entryGrid = this.getControl("entryentity1");
        List<Control> controls = entryGrid.getItems();
        for (Control control : controls) {
            if (control.getKey().equals("dimension")) {
                ((ComboEdit)control).setComboItems(items);
            }
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        // The first condition row never takes a link or priority, so those cells are locked
        // whenever rows exist.
        if (!entity.isEmpty()) {
            this.getView().setEnable(false, 0, "link", "priority");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initControlByDims();
        // A passed "bizruleconfig" means an existing logic is being edited; otherwise a fresh
        // number is generated.
        JSONObject bizruleconfig = (JSONObject)this.getFormCustomParam("bizruleconfig");
        if (bizruleconfig != null) {
            // Marking the page as saved keeps beforeClosed from recycling a number that already
            // belongs to a stored logic.
            this.getPageCache().put("isSaved", "true");
            this.getModel().setValue("logic_number", bizruleconfig.getString("logic_number"));
            this.getModel().setValue("logic_name", bizruleconfig.get("logic_name"));
            this.getModel().setValue("logic_log", bizruleconfig.getString("logic_log"));
            List<BizRuleIfCondition> conditions =
                BizRuleIfCondition.parseCondition(bizruleconfig.getString("logic_condition"), bizruleconfig.getString("logic_condition_appear"),
                    getModelId());
            // The condition list is used to map each row's condition name back to its code for the
            // per-row cache.
            List<Map<String, String>> checkConditions = BizRuleCheckConditionPlugin.ENTITYLIST;
            if (!checkConditions.isEmpty()) {
                getView().setEnable(false, 0, "link", "priority");
            }
            for (int i = 0; i < conditions.size(); i++) {
                BizRuleIfCondition condition = conditions.get(i);
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("link", condition.getLinkSymbol().getValue(), i);
                this.getModel().setValue("main_dimension", condition.getDimension().getMemberTreemodel(), i);
                this.getModel().setValue("check_condition", condition.getConditionName(), i);
                this.getModel().setValue("check_condition_number", condition.getConditionNumber(), i);
                this.getModel().setValue("check_method", condition.getMethod().getValue(), i);
                // INCLUDE and NOT_INCLUDE rows use the multi-value column and lock the
                // single-value one; other methods do the opposite.
                if (condition.getMethod().getValue().equals(CheckMethodEnum.INCLUDE.getValue())
                    || condition.getMethod().getValue().equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                    this.getModel().setValue("condition_value2", condition.getMultiConditionContentName(), i);
                    this.getModel().setValue("condition_value2_number", condition.getMultiConditionContentNumber(), i);
                    // Only the member-number condition has a member selection to rebuild into the
                    // hidden list.
                    if ("number".equals(condition.getConditionNumber())) {
                        this.getModel().setValue("condition_value2_hidden",
                            getHiddenValue(condition.getDimension().getNumber(), condition.getMultiConditionContentNumber()), i);
                    }
                    this.getView().setEnable(false, i, "condition_value1");
                } else {
                    this.getModel().setValue("condition_value1", condition.getConditionContentName(), i);
                    this.getModel().setValue("condition_value1_number", condition.getConditionContentNumber(), i);
                    this.getView().setEnable(false, i, "condition_value2");

                }
                this.getModel().setValue("priority", condition.getPriority(), i);
                // 按判断条件名称缓存该行对应的条件编码
                String checkConditionNumber = "";
                for (Map<String, String> checkCondition : checkConditions) {
                    if (checkCondition.get("name").equals(condition.getConditionName())) {
                        checkConditionNumber = checkCondition.get("number");
                        break;
                    }
                }
                // Stores an empty string when no condition name matches.
                this.getPageCache().put("check_condition" + i, checkConditionNumber);
            }
            buildScope(bizruleconfig);
        } else {
            String maxLogicNumber = (String)this.getFormCustomParam("max_number");
            String codeRuleNumber = null;
            // If the code rule fails, a hint is shown and the method returns early, so the number
            // stays empty and the lock below is skipped.
            try {
                codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_bizruleentityconfig", "number",
                    (String)this.getFormCustomParam("number"));
            } catch (Exception ex) {
                log.error(ex.getMessage());
                this.getView().showTipNotification(ResManager.loadKDString("编码获取有误，请检查配置类编码规则配置。",
                    "BizRuleConfigPlugin_24", "fi-bcm-formplugin"));
                return;
            }
            if (StringUtils.isNotEmpty(maxLogicNumber) && StringUtils.isNotEmpty(codeRuleNumber)) {
                // Numbers are drawn until one sorts after "max_number" by string comparison. With
                // max "L010" and a draw of "L009", another number is drawn.
                while (maxLogicNumber.compareTo(codeRuleNumber) >= 0) {
                    codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_bizruleentityconfig", "number",
                        (String)this.getFormCustomParam("number"));
                }
            }
            this.getModel().setValue("logic_number", codeRuleNumber);
        }
        // The logic number is never edited by hand.
        this.getView().setEnable(false, "logic_number");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            btnSave();
        }
        if ("btn_exit".equals(itemKey)) {
            btnExit();
        }
    }

    /**
     * Saves only when a "bizRuleId" is passed and its record loads; otherwise it returns true
     * without saving. The logic is written as an entry of that parent record and the whole record
     * is saved.
     */
    protected boolean btnSave()  {
        Object bizRuleId = getView().getFormShowParameter().getCustomParam("bizRuleId");
        if (bizRuleId != null) {
            DynamicObject dyo =
                BusinessDataServiceHelper.loadSingle(LongUtil.toLong(bizRuleId), "bcm_bizruleentityconfig");
            if (dyo != null) {
                if (!checkBasicInfo(dyo)) {
                    return false;
                }

                String logicNumber = this.getModel().getValue("logic_number").toString();
                DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
                Object id = getView().getFormShowParameter().getCustomParam("id");
                String logicName = this.getModel().getValue("logic_name").toString();
                String logicLog = this.getModel().getValue("logic_log").toString();
                String logicType = this.getModel().getValue("logic_type").toString();
                DynamicObject entity = null;
                // After the first save of a new logic its id is in the page cache, so later saves
                // update that entry instead of adding another.
                if (null == id && null != getPageCache().get("id")) {
                    id = this.getPageCache().get("id");
                }
                if (id != null) {
                    for (DynamicObject entry : entries) {
                        String logicId = entry.getString("id");
                        if (logicId.equals(id)) {
                            entity = entry;
                            break;
                        }
                    }
                }

                boolean isNew = false;
                // A new entry gets a global id, NEW status and is appended; its id is cached at
                // once so the next save finds it.
                if (entity == null) {
                    entity =
                        new DynamicObject(dyo.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                    long entityId = GlobalIdUtil.genGlobalLongId();
                    this.getPageCache().put("id", String.valueOf(entityId));
                    entity.set("id", entityId);
                    entity.set("isdelete", BizRuleLogicStatusEnum.NEW.getStatus());
                    entries.add(entity);
                    isNew = true;
                }

                entity.set("logic_number", logicNumber);
                entity.set("logic_name", logicName);
                entity.set("logic_log", logicLog);
                entity.set("logic_type", logicType);

                List<BizRuleIfCondition> bizRuleIfConditions = generateCondition();
                List<BizRuleScope> bizRuleScopes = generateScope();
                BizRuleComponent bizRuleFunctionIfCondition = new BizRuleComponentIfCondition(bizRuleIfConditions);
                BizRuleComponent bizRuleFunctionScope = new BizRuleComponentScope(bizRuleScopes, this.getModelId());
                entity.set("logic_condition", bizRuleFunctionIfCondition.toString());
                entity.set("logic_scope", bizRuleFunctionScope.toString());

                // 自定义保存操作
                boolean save = customSaveAction(entity, bizRuleFunctionIfCondition, bizRuleFunctionScope);
                if (!save) {
                    return false;
                }

                if (isNew) {
                    // Set after appending, so seq is the entry's position counted from 1: with 3
                    // existing entries the new one gets 4.
                    entity.set("seq", entries.size());
                }
                // The record save and the parent view's save share one transaction. A failed
                // parent save is rethrown so the whole save rolls back.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] {dyo});
                        IFormView parentView = getParentView();
                        parentView.invokeOperation("refresh");
                        OperationResult result1 = parentView.invokeOperation("save");
                        if (!result1.isSuccess()) {
                            throw new KDBizException(result1.getMessage());
                        }
                        if (isNew) {
                            // Maps the logic number to this page in the parent's cache;
                            // beforeClosed removes the mapping.
                            parentView.getPageCache().put(logicNumber, getView().getPageId());
                        }
                        this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "BizRuleConfigPlugin_3", "fi-bcm-formplugin"));
                        save = true;
                    } catch (Exception e) {
                        save = false;
                        txHandle.markRollback();
                        log.error(String.format("[%s][%s]save error!", logicNumber, logicName), e);
                        this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("保存失败。%s", "BizRuleConfigPlugin_21", "fi-bcm-formplugin"), e.getMessage()));
                    }
                }

                if (!save) {
                    // Logged as an add only for a form opened in ADDNEW state before any
                    // successful save; later saves are logged as updates.
                    if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) && getPageCache().get("isfirstSave") == null) {
                        writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusFail());
                    } else {
                        writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusFail());
                    }
                    return false;
                } else {
                    if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) && getPageCache().get("isfirstSave") == null) {
                        writeOperationLog(BizRuleConstant.getOperationAddSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusSuccess());
                    } else {
                        writeOperationLog(BizRuleConstant.getOperationUpdateSave(), logicNumber, logicName, BizRuleConstant.getOperationStatusSuccess());
                    }
                    this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("%1$s-%2$s", "BizRuleListPlugin_65", "fi-bcm-formplugin"),
                            this.getModel().getDataEntityType().getDisplayName().getLocaleValue(), this.getModel().getValue("logic_name"))));
                }
                // A successful save clears the modified flag and marks the number as kept, so
                // closing neither prompts nor recycles it.
                this.getPageCache().remove("ismodifer");
                this.getPageCache().put("isSaved", "true");
                this.getPageCache().put("isfirstSave", "false");

                removeCache("isActionSave");
                return true;
            }
        }
        return true;
    }





    protected void btnExit() {
        // With unsaved edits the user is asked first; the answer comes back under action id
        // "closeBeforeSave".
        if (this.getPageCache().get("ismodifer") != null) {
            this.getView().showConfirm(
                ResManager.loadKDString("当前规则未保存，是否保存？", "BizRuleConfigPlugin_10", "fi-bcm-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeBeforeSave", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * 保存操作的扩展点
     */
    protected boolean customSaveAction(DynamicObject entity, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope) {
        // By default a save goes ahead only when checkNull passes; overrides may add checks or
        // fill the entry further before it is saved.
        return this.checkNull();
    }

    @Override
    public IFormView getParentView() {
        // A "pageId" passed by the opener names the parent page; without it the framework parent
        // is used.
        Object pageId = getFormCustomParam("pageId");
        IFormView parentView;
        if (pageId != null) {
            parentView = this.getView().getView(pageId.toString());
        } else {
            parentView = this.getView().getParentView();
        }
        return parentView;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 返回回收编码
        if ("false".equals(getPageCache().get("isSaved")) || getPageCache().get("isSaved") == null) {
            CodeRuleUtil.recycleCodeRuleNumber("bcm_bizruleentityconfig", "number",
                (String)this.getFormCustomParam("number"), this.getModel().getValue("logic_number").toString());
        }
        if (getFormCustomParam("pageId") != null) {
            getView().getFormShowParameter().setParentPageId((String)getFormCustomParam("pageId"));
        }
        // Drops the number-to-page mapping that btnSave put in the parent's cache.
        if (getParentView() != null) {
            getParentView().getPageCache().remove((String)this.getModel().getValue("logic_number"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String actionId = cb.getActionId();
        // A null return means the picker closed without a choice, so nothing changes.
        if (cb.getReturnData() != null && !controlClosedCallBack(cb, actionId)) {
            multiControlClosedCallBack(cb, actionId);
        }
    }

}
