/*
 * Drives a dialog that builds a formula summing one field of an extension data model over a chosen
 * data scope, and hands the formula back to the form that opened it. On new data it copies header
 * values from the caller's custom parameters, adds one text field per requested dimension, and
 * restores earlier member selections and condition rows. Clicking a generated field opens a member
 * picker, whose result is kept in the page cache as JSON under that field's key. Clicking add
 * opens a field list that adds condition rows. The confirm operation is checked in
 * beforeDoOperation and then doConfirm turns the rows, the cached members and the context
 * dimensions into an XDMScope/except scope inside a getColSum call, returns it to the parent and
 * closes the view.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Its page-model accessors (getPage, setPage, findElementBySign) keep the generated dimension
 * panel tied to the view, so later click, control and callback events can resolve a key back to
 * its element.
 */
public class CheckExtendsFormulaFormPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {

    /**
     * Prefix for the generated dimension field keys; buildF7Sign lowercases prefix plus dimension
     * number, so a number "ABC" gives the key "mdfieldpanelabc", used both as model property name
     * and page cache key.
     */
    public static final String MD_FILED_PANEL = "mdfieldpanel";
    /**
     * Method codes that beforeDoOperation rejects for entry fields whose dataType is the text
     * type.
     */
    public static final List<String> TEXT_FIELD_VALUES = Arrays.asList("5", "6", "7", "8");

    @Override
    public void initialize() {
        super.initialize();
        // Keys here must match the single-member F7 field keys; year, period, scenario and
        // currency get the LEAF type and entity, process and audittrail the COMMON type before
        // initSingleMemberF7 configures them.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(Arrays.asList("year", "period", "scenario", "currency"), SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Arrays.asList("entity", "process", "audittrail"), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key in these two constant arrays gets this plugin as before-F7 listener, so
        // beforeF7Select can add the model filter to each of them.
        addBeforeF7Listener(ParamConstant.CONTEXT_DIMENSIONS);
        addBeforeF7Listener(ParamConstant.EXTEND_DIMENSIONS);
        addItemClickListeners("advcontoolbarap");
        // The row-level field picker is limited to the fields of the current extension model by
        // giving it the getQFilter filter at registration time.
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        List<FieldEdit> fieldEdits = entryentity.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            if (fieldEdit instanceof BasedataEdit && StringUtils.equals(fieldEdit.getFieldKey(), "entryextendsfield")) {
                BasedataEdit entryExtendsField = (BasedataEdit) fieldEdit;
                entryExtendsField.setQFilter(getQFilter());
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // btn_add opens a modal, multi-select lookup of bcm_structofextend limited to the
        // extension model's fields; the selection comes back to closedCallBack under the action id
        // "addRows".
        if ("btn_add".equals(itemKey)) {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_listf7");
            param.setBillFormId("bcm_structofextend");
            ListFilterParameter listFilter = new ListFilterParameter();
            param.setListFilterParameter(listFilter);
            listFilter.setFilter(getQFilter());
            param.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            param.setShowApproved(true);
            param.setShowUsed(true);
            param.setLookUp(true);
            param.setShowFilter(false);
            param.setShowQuickFilter(false);
            param.setShowTitle(false);
            param.setMultiSelect(true);
            param.getOpenStyle().setInlineStyleCss(css);
            param.setCloseCallBack(new CloseCallBack(this, "addRows"));
            this.getView().showForm(param);
        }
    }


    /**
     * Each key's control is cast to BasedataEdit, so a key bound to any other control type throws
     * ClassCastException here.
     */
    protected void addBeforeF7Listener(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit control = (BasedataEdit) getControl(f7Key);
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Every picker routed through this listener is limited to members of the current model id.
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
        String name = beforeF7SelectEvent.getProperty().getName();
        // The data field picker needs an extension model first; without one it shows a tip and
        // cancels, otherwise it is limited to that model's fields.
        if ("extendsfield".equals(name)) {
            if (Objects.isNull(this.getModel().getValue("extendsmodel"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择拓展数据模型。",
                        "CheckExtendsFormulaFormPlugin_0", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter qFilter = getQFilter();
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
        } else if ("currency".equals(name)) {
            // These three currency numbers are excluded here, and onGetControl adds the same
            // exclusion to the currency control's own custom filter.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number", "not in", new String[]{"EC", "PC", "DC"}));
        }
    }

    /**
     * Builds "id in (...)" over the extfield ids of bcm_extmodelfield rows linked to the selected
     * extension model; an extension model with no linked rows gives an empty in-list.
     */
    protected QFilter getQFilter() {
        Long id = (Long) getPropertyValue("extendsmodel", "id");
        // The filter is memoized in ThreadCache under "getqFilter" plus the model id, so repeated
        // calls in the same thread-cache scope reuse one filter instead of reloading the link
        // rows.
        return ThreadCache.get("getqFilter" + id, () -> {
            Collection<DynamicObject> fields = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                    new QFilter("extmodelid", "=", id).toArray()).values();
            return new QFilter("id", "in",
                    fields.stream().map(dy -> dy.getLong("extfield.id")).collect(Collectors.toList()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores the model id in the page cache; showMulTiF7 stores it again before opening the
        // member picker.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        // the model it is opened on, which the currency picker filters by
        getModel().setValue("model", getModelId());
        // Each header field takes the custom parameter with the same key; extendsmodel is then
        // disabled so the user cannot switch it.
        setValue("extendsmodel");
        this.getView().setEnable(Boolean.FALSE, "extendsmodel");
        setValue("extendsfield");
        setValue("scenario");
        setValue("year");
        setValue("period");
        setValue("currency");
        setValue("process");
        setValue("entity");
        setValue("audittrail");

        // Builds one TextEditElement per dimension of the model whose number is in the
        // extendsmdfield parameter, in the iteration order of the map MemberReader returns.
        Page page = new Page();
        Area area = new Area(MD_FILED_PANEL);
        Collection<String> extendMdFields = getMDFields();
        Map<String, String> dimNumberMapName = MemberReader.getDimNumberMapNameById(getModelId());
        int i = 0;
        for (Map.Entry<String, String> entry : dimNumberMapName.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            if (!extendMdFields.contains(number)) {
                continue;
            }
            Margin margin = new Margin();
            // i counts only added elements, so elements 0, 3 and 6 get a 0px left margin and
            // elements 1, 2, 4 and 5 get 30px.
            if (i % 3 == 0) {
                margin.setLeft("0px");
            } else {
                margin.setLeft("30px");
            }
            margin.setRight("0px");
            margin.setBottom("22px");
            Style style = new Style();
            style.setMargin(margin);
            // The element's sign is the key built by buildF7Sign, and its entity holds the
            // dimension id as a string, which showMulTiF7 passes on as "dimensionid".
            TextEditElement element = new TextEditElement(name, buildF7Sign(MD_FILED_PANEL, number), String.valueOf(MemberReader.getDimensionIdByNum(getModelId(), number)));
            element.setNumber(number);
            element.setStyle(style);
            element.setFontSize(12);
            area.addElement(element);
            i++;
        }
        // updatePage renders the panel, and setPage keeps the page so click, onGetControl and
        // closedCallBack can find elements by sign.
        page.addArea(area);
        page.updatePage(this.getView());
        this.setPage(this.getView(), page);
        // Restores earlier dimension selections: p1 is used as the field key, p3 as the cached
        // selection JSON and p2 as the shown text. The cache entry is written before the value,
        // and if p2 is empty propertyChanged then sets that cache entry back to null.
        List<JSONObject> extendMdFieldValue = getFormCustomParam("extendsmdfieldvalue");
        if (CollectionUtils.isNotEmpty(extendMdFieldValue)) {
            for (JSONObject tuple : extendMdFieldValue) {
                getPageCache().put(tuple.getString("p1"), tuple.getString("p3"));
                getModel().setValue(tuple.getString("p1"), tuple.getString("p2"));
            }
        }

        // Each saved condition is a "field@@method@@value" string as written by doConfirm, e.g.
        // "F1@@m@@v" gives field F1, method m and value v. The field is resolved by number among
        // the fields of the extendsmodel parameter, and nothing is restored if that model has no
        // fields.
        List<String> entryConditions = getFormCustomParam("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryConditions)) {
            QFilter qFilter1 = new QFilter("extmodelid", "=", getFormCustomParam("extendsmodel"));
            DynamicObjectCollection list = QueryServiceHelper.query("bcm_extmodelfield", "extfield.name,extfield.number,extfield.id", qFilter1.toArray());
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            Map<String, DynamicObject> map = new HashMap<>();
            for (DynamicObject dy : list) {
                map.put(dy.getString("extfield.number"), dy);
            }
            // row follows the index of the row just added, which matches the entry only while it
            // starts empty on new data.
            int row = 0;
            for (String entryCondition : entryConditions) {
                DynamicObject dynamicObject = entryEntity.addNew();
                String[] value = entryCondition.split("@@");
                DynamicObject object = map.get(value[0]);
                // The row's field is set from a fresh bcm_structofextend object filled only with
                // id, name and number from the query, not from a loaded record.
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
                newDynamicObject.set("id", object.get("extfield.id"));
                newDynamicObject.set("name", object.get("extfield.name"));
                newDynamicObject.set("number", object.get("extfield.number"));
                dynamicObject.set("entryextendsfield", newDynamicObject);
                // For the empty and not-empty methods the value is blanked and its cell disabled,
                // so value[2] is read only for the other methods.
                boolean isEmptyOrNotEmpty = (value[1].equals(ParamConstant.MethodEnum.IS_EMPTY.getCode()) || value[1].equals(ParamConstant.MethodEnum.IS_NOT_EMPTY.getCode()));
                dynamicObject.set("method", value[1]);
                dynamicObject.set("conditionvalue", isEmptyOrNotEmpty ? "" : value[2]);
                if (isEmptyOrNotEmpty) {
                    this.getView().setEnable(Boolean.FALSE, row, "conditionvalue");
                }
                row++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only keys of generated text elements are handled; an empty field text drops its cached
        // selection first, so the picker does not start from a stale choice.
        String key = ((Control) evt.getSource()).getKey();
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                if (getValue(key) == null || StringUtils.isEmpty(getValue(key).toString())) {
                    getPageCache().remove(key);
                }
                this.showMulTiF7(key, (TextEditElement) c);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作源为单据体
        if (args.getSource() instanceof EntryGridOperate) {
            //单据体操作key
            String operateKey = ((EntryGridOperate) args.getSource()).getOperateKey();
            // 单据体得新增以及删除直接通过
            if ("deleteentry".equals(operateKey) || "newentry".equals(operateKey)) {
                return;
            }
        }
        // Every other operation, confirm included, needs the extension model, the data field and
        // complete condition rows.
        if (this.getModel().getValue("extendsmodel") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("拓展数据模型不允许为空，请重新从模板双击选择。",
                    "CheckExtendsFormulaFormPlugin_2", "fi-bcm-formplugin"));
            args.setCancel(true);
            return;
        }
        if (this.getModel().getValue("extendsfield") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据字段不允许为空。",
                    "CheckExtendsFormulaFormPlugin_3", "fi-bcm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection conditions = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject condition : conditions) {
            // A row is complete when it has a field and a method, and either a non-empty value or
            // the empty or not-empty method; the first incomplete row cancels and stops the check.
            if (condition.get("entryextendsfield") != null && condition.get("method") != null &&
                    (!StringUtils.isEmpty(condition.getString("conditionvalue"))
                            || condition.getString("method").equals(ParamConstant.MethodEnum.IS_EMPTY.getCode())
                            || condition.getString("method").equals(ParamConstant.MethodEnum.IS_NOT_EMPTY.getCode()))) {
                // A text-type field with a TEXT_FIELD_VALUES method cancels the operation, but the
                // loop goes on checking later rows.
                if (((DynamicObject) condition.get("entryextendsfield")).getString("dataType").equals(DataTypeEnum.TXT.getOIndex())
                        && TEXT_FIELD_VALUES.contains(condition.get("method").toString())) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("拓展字段:%s 数据类型为文本，判断方式不能为大于、大于等于、小于、小于等于。",
                                    "CheckExtendsFormulaFormPlugin_4", "fi-bcm-formplugin"),
                                    ((DynamicObject) condition.get("entryextendsfield")).getString("name")));
                    args.setCancel(true);
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("拓展字段成员范围设置每行不允许为空，请检查后填入或者删除行。",
                        "CheckExtendsFormulaFormPlugin_1", "fi-bcm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // doConfirm reads extendsmodel, extendsfield and each row's field without null checks, so
        // it depends on the checks made in beforeDoOperation.
        if ("confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
            doConfirm();
        }
    }

    protected void doConfirm() {
        DynamicObject extendsModel = (DynamicObject) this.getModel().getValue("extendsmodel");
        String extModelNum = extendsModel.getString("number");
        DynamicObject extendsFieldModel = (DynamicObject) this.getModel().getValue("extendsfield");
        String extFieldNum = extendsFieldModel.getString("number");
        DynamicObjectCollection conditions = this.getModel().getEntryEntity("entryentity");
        // inScopeCondition collects terms for XDMScope and exceptScopeCondition collects terms for
        // except; each row is also saved as a "field@@method@@value" string so the dialog can
        // rebuild its rows when reopened.
        StringJoiner inScopeCondition = new StringJoiner(",");
        StringJoiner exceptScopeCondition = new StringJoiner(",");
        List<String> entryConditions = new ArrayList<>();
        conditions.forEach(condition -> {
            String entryExtFieldNum = ((DynamicObject) condition.get("entryextendsfield")).getString("number");
            String method = condition.getString("method");
            String conditionValue = condition.getString("conditionvalue");
            entryConditions.add(String.format("%s@@%s@@%s", entryExtFieldNum, method, conditionValue));
            ParamConstant.MethodEnum methodEnum = ParamConstant.MethodEnum.getByCode(method);
            // A row whose method code matches no MethodEnum is still saved but adds no scope term.
            if (methodEnum != null) {
                generateScopeCondition(entryExtFieldNum, methodEnum, conditionValue, inScopeCondition, exceptScopeCondition);
            }
        });
        Collection<String> extendMdFields = getMDFields();
        // A dimension field with a cached selection adds one term per picked member: "ABC['M1']"
        // for the VALUE_10 scope, otherwise "ABC['M1'].fn", where fn is the function name
        // BizRuleUtil gives for that scope. Cleared fields have their value and cache entry
        // removed instead.
        extendMdFields.forEach(mdField -> {
            String key = buildF7Sign(MD_FILED_PANEL, mdField);
            String json = getPageCache().get(key);
            if (StringUtils.isEmpty(json)) {
                return;
            }
            if (getPage(this.getView()) == null || getValue(key) == null || StringUtils.isEmpty(getValue(key).toString())) {
                this.getModel().setValue(key, null);
                getPageCache().remove(key);
            } else {
                // The JSON is the list of id, scope, number, name and pid maps written by
                // closedCallBack.
                List<Map<String, String>> list = SerializationUtils.fromJsonString(json, List.class);
                list.forEach(map -> {
                    String scope = map.get("scope");
                    String number1 = map.get("number");
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(scope));
                    if (rangeEnum == RangeEnum.VALUE_10) {
                        inScopeCondition.add(String.format("%s['%s']", mdField, number1));
                    } else {
                        inScopeCondition.add(String.format("%s['%s'].%s", mdField, number1, BizRuleUtil
                                .getFunctionNameByScope(rangeEnum.getValue())));
                    }
                });
            }
        });
        // CONTEXT_DIMENSIONS_ENUM and CONTEXT_DIMENSIONS are read by the same index, so their
        // orders must line up. The entity term uses the node's virtual entity when the process is
        // a relation process, and any empty value is printed as the text null inside the quotes.
        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess((String) getPropertyValue("process", "number"));
        for (int i = 0; i < ParamConstant.CONTEXT_DIMENSIONS_ENUM.length; i++) {
            DimTypesEnum dimTypesEnum = ParamConstant.CONTEXT_DIMENSIONS_ENUM[i];
            if (dimTypesEnum == DimTypesEnum.ENTITY && isRelaProcess) {
                Long orgId = (Long) getPropertyValue(ParamConstant.CONTEXT_DIMENSIONS[i], "id");
                IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), node.getVirtualEntity()));
                } else {
                    inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), null));
                }
            } else {
                Object number = getPropertyValue(ParamConstant.CONTEXT_DIMENSIONS[i], "number");
                inScopeCondition.add(String.format("%s['%s']", dimTypesEnum.getNumber(), number));
            }
        }
        // The scope reads as the extension model followed by XDMScope(inScope), with
        // except(exceptScope) added only when at least one except term exists.
        CommonFormulaModel scopeBuilder = new CommonFormulaModel();
        XdmExpressionGenerator.appendXdmModel(scopeBuilder, extModelNum);
        XdmExpressionGenerator.appendMethod(scopeBuilder, "XDMScope", inScopeCondition.toString());
        if (exceptScopeCondition.length() > 0) {
            XdmExpressionGenerator.appendMethod(scopeBuilder, "except", exceptScopeCondition.toString());
        }
        String templateName = (String) this.getFormCustomParam("templatename");
        String templateNumber = (String) this.getFormCustomParam("template");
        CommonFormulaModel scriptBuilder = createXdmScriptBuilder(extModelNum, extFieldNum,
                extendMdFields, scopeBuilder, templateName, templateNumber, entryConditions);
        // The caption joins template name, model name and field name with "!", e.g. "T1!M1!F1";
        // StringJoiner adds the text "null" for a missing template name.
        StringJoiner stringJoiner = new StringJoiner("!");
        String chineseName = stringJoiner.add(templateName).add(extendsModel.getString("name")).add(extendsFieldModel.getString("name")).toString();
        scriptBuilder.addCondition("chinesename", chineseName);
        // The stringBuilder condition is cast to StringBuilder, so the generator calls before this
        // must have stored one there; its text is kept under extendsFormula.
        StringBuilder builder = (StringBuilder) scriptBuilder.getCondition("stringBuilder");
        scriptBuilder.addCondition("extendsFormula", builder.toString());
        // The parent gets the map from getReturnFormulaData before the dialog closes.
        this.getView().returnDataToParent(this.getReturnFormulaData(scriptBuilder));
        this.getView().close();
    }

    /**
     * Returns a map with the single key xdmscriptbuilder, holding the text
     * XdmExpressionGenerator.generateFormulaFunction makes from the builder; protected, so
     * subclasses can change what goes back to the parent.
     */
    protected Object getReturnFormulaData(CommonFormulaModel scriptBuilder) {
        Map<String, String> map = new HashMap<>(16);
        map.put("xdmscriptbuilder", XdmExpressionGenerator.generateFormulaFunction(scriptBuilder));
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A method change enables the value cell of the current row, or clears and disables it for
        // the empty and not-empty methods, matching the rule beforeDoOperation applies.
        String name = e.getProperty().getName();
        //判断方式属性变化事件
        if ("method".equals(name)) {
            //获取值
            Object newValue = e.getChangeSet()[0].getNewValue();
            //获取当前行
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            //根据判断方式设置条件值是否可编辑
            if (!ParamConstant.MethodEnum.IS_EMPTY.getCode().equals(newValue) && !ParamConstant.MethodEnum.IS_NOT_EMPTY.getCode().equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "conditionvalue");
            } else {
                this.getModel().setValue("conditionvalue", null, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "conditionvalue");
            }
        }
        // Clearing a generated dimension field sets its cache entry to null, so doConfirm skips
        // that dimension.
        if (name.startsWith(MD_FILED_PANEL) && StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
            this.getPageCache().put(name, null);
        }
    }

    private CommonFormulaModel createXdmScriptBuilder(String extModelNum, String extFieldNum,
                                                      Collection<String> extendMdFields, CommonFormulaModel scopeBuilder,
                                                      String templateName, String templateNumber,
                                                      List<String> entryConditions) {

        // The builder gets the context dimensions as numbers, the getColSum call and every value
        // afterCreateNewData needs to rebuild the dialog later.
        CommonFormulaModel xdmFormulaBuilder = new CommonFormulaModel();
        xdmFormulaBuilder.addDim(DimTypesEnum.SCENARIO.getNumber(), (String) getPropertyValue("scenario", "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.YEAR.getNumber(), (String) getPropertyValue("year", "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.PERIOD.getNumber(), (String) getPropertyValue("period", "number"));
        // The entity is added only when one is selected and its node is found under the current
        // model number, and then as the node's virtual entity.
        if (getPropertyValue("entity", "id") != null) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getCurModelNumber(), (Long) getPropertyValue("entity", "id"));
            if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                xdmFormulaBuilder.addDim(DimTypesEnum.ENTITY.getNumber(), entityNode.getVirtualEntity());
            }
        }
        xdmFormulaBuilder.addDim(DimTypesEnum.AUDITTRIAL.getNumber(), (String) getPropertyValue("audittrail", "number"));

        xdmFormulaBuilder.addDim(DimTypesEnum.CURRENCY.getNumber(), (String) getPropertyValue("currency", "number"));
        xdmFormulaBuilder.addDim(DimTypesEnum.PROCESS.getNumber(), (String) getPropertyValue("process", "number"));

        xdmFormulaBuilder.addCondition("extendsmodel", getPropertyValue("extendsmodel", "number"));
        xdmFormulaBuilder.addCondition("extendsfield", getPropertyValue("extendsfield", "number"));
        xdmFormulaBuilder.addCondition("extendsmdfield", extendMdFields);
        xdmFormulaBuilder.addCondition("templatename", templateName);
        xdmFormulaBuilder.addCondition("template", templateNumber);
        XdmExpressionGenerator.appendXdmModel(xdmFormulaBuilder, extModelNum);
        // Gives getColSum('F1', scope), where F1 is the data field number and scope is the text of
        // the scope builder.
        XdmExpressionGenerator.appendMethod(xdmFormulaBuilder, "getColSum", String.format("'%s',%s", extFieldNum,
                XdmExpressionGenerator.generateFormulaExpression(scopeBuilder)));
        for (String extendMdField : extendMdFields) {
            String sign = buildF7Sign(MD_FILED_PANEL, extendMdField);
            // Each tuple holds the field key, its shown text and its cached selection JSON; the
            // list is created on the first dimension, so with no dimension fields
            // extendsmdfieldvalue is never set.
            Tuple<String, String, String> mdFieldTuple = Tuple.create(sign, (String) getModel().getValue(sign), getPageCache().get(sign));
            List<Tuple<String, String, String>> extendsMdFieldsValue = (List<Tuple<String, String, String>>) xdmFormulaBuilder.getCondition("extendsmdfieldvalue");
            if (extendsMdFieldsValue == null) {
                extendsMdFieldsValue = new ArrayList<>();
                xdmFormulaBuilder.addCondition("extendsmdfieldvalue", extendsMdFieldsValue);
            }
            extendsMdFieldsValue.add(mdFieldTuple);
        }
        xdmFormulaBuilder.addCondition("entryconditions", entryConditions);
        return xdmFormulaBuilder;
    }

    /**
     * Returns null when the reference field is empty; the unchecked cast means a type mismatch
     * shows up as a ClassCastException where the caller assigns the result.
     */
    private <T> T getPropertyValue(String property, String key) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(property);
        if (dynamicObject == null) {
            return null;
        }
        return (T) dynamicObject.get(key);
    }

    /**
     * LIKE and NOT_LIKE wrap the value in '% and %', e.g. abc becomes '%abc%', while other methods
     * quote it as 'abc'. LIKE, INCLUDE, GREATER_THAN and LESS_THAN go to the scope; NOT_LIKE,
     * NOT_INCLUDE, GREATER_THAN_EQUAL and LESS_THAN_EQUAL go to except; IS_EMPTY and IS_NOT_EMPTY
     * format only the field number.
     */
    private void generateScopeCondition(String entryExtFieldNum, ParamConstant.MethodEnum methodEnum, String conditionValue,
                                        StringJoiner inScopeCondition, StringJoiner exceptScopeCondition) {
        String expression = formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'", "'");
        switch (methodEnum) {
            case LIKE:
                inScopeCondition.add(formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'%", "%'"));
                break;
            case NOT_LIKE:
                exceptScopeCondition.add(formatMethodExpression(entryExtFieldNum, methodEnum, conditionValue, "'%", "%'"));
                break;
            case INCLUDE:
            case GREATER_THAN:
            case LESS_THAN:
                inScopeCondition.add(expression);
                break;
            case NOT_INCLUDE:
            case GREATER_THAN_EQUAL:
            case LESS_THAN_EQUAL:
                exceptScopeCondition.add(expression);
                break;
            case IS_EMPTY:
            case IS_NOT_EMPTY:
                inScopeCondition.add(String.format(methodEnum.getExpression(), entryExtFieldNum));
                break;
            default:
                break;
        }
    }

    /**
     * The enum's expression is used as a format template whose first slot takes the field number
     * and second the value with prefix and suffix.
     */
    private String formatMethodExpression(String entryExtFieldNum, ParamConstant.MethodEnum methodEnum, String conditionValue, String prefix, String suffix) {
        return String.format(methodEnum.getExpression(), entryExtFieldNum, prefix + conditionValue + suffix);
    }

    private void showMulTiF7(String key, TextEditElement c) {
        FormShowParameter para = new FormShowParameter();
        // The intercompany dimension opens its own picker form; every other dimension uses the
        // base one.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(c.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimensionid", c.getEntity());
        params.put("sign", key);
        // Only these five range scopes are offered, passed as byte-serialized data in showScopes.
        int[] scopes = {RangeEnum.VALUE_10.getValue(), RangeEnum.VALUE_20.getValue(), RangeEnum.VALUE_40.getValue(),
                RangeEnum.VALUE_50.getValue(), RangeEnum.VALUE_90.getValue()};
        params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));
        para.setCustomParams(params);
        para.setCaption(String.format(
                ResManager.loadKDString("%s - 成员选择", "ChechedBasicInfoPlugin_6", "fi-bcm-formplugin"), c.getName()));
        // The callback action id is the field key, so closedCallBack can write the result back to
        // the field that was clicked.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Generated elements have no designed control, so a TextEdit bound to this model and view,
        // with this plugin as click listener, is built on request; without it click() would never
        // fire for them.
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        }
        String ctrlKey = e.getKey();
        // The cached currency control gets the same exclusion of three numbers as beforeF7Select,
        // either as its custom filter or joined to the one it already has.
        if ("currency".equals(ctrlKey)) {
            Control control = cacheControls.get(ctrlKey);
            if(control instanceof BasedataEdit){
                QFilter customFilter = ((BasedataEditSingleMemberF7Ext) control).getCustomFilter();
                QFilter numFilter = new QFilter("number","not in",new String[]{"EC","PC","DC"});
                if(customFilter==null){
                    ((BasedataEditSingleMemberF7Ext) control).setCustomFilter(numFilter);
                }else{
                    ((BasedataEditSingleMemberF7Ext) control).getCustomFilter().and(new QFilter("number","not in",new String[]{"EC","PC","DC"}));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        // All selected ids get rows in one batch call, and the row field is set by position, so
        // the rows keep the order of the selection.
        if ("addRows".equals(key)) {
            if (cb.getReturnData() != null) {
                ListSelectedRowCollection lsc = (ListSelectedRowCollection) cb.getReturnData();
                List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
                if (!ids.isEmpty()) {
                    int[] rows = getModel().batchCreateNewEntryRow("entryentity", ids.size());
                    IntStream.range(0, ids.size()).forEach(index -> getModel().setValue("entryextendsfield", ids.get(index), rows[index]));
                }
            }
        } else {
            // Any other action id is a field key from showMulTiF7, and the page is used here
            // without a null check.
            Element c = this.getPage(this.getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
                if (doc != null) {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    Object[] ids = new Object[doc.size()];
                    // Returned rows are read by column position: 2 is number, 3 name, 4 id, 5
                    // scope and 6 pid.
                    for (int i = 0; i < doc.size(); i++) {
                        ids[i] = doc.get(i).get(4);
                        Map<String, String> map = new HashMap<>();
                        String id = doc.get(i).get(4).toString();
                        String name = doc.get(i).get(3).toString();
                        map.put("id", id);
                        map.put("scope", doc.get(i).get(5).toString());
                        map.put("number", doc.get(i).get(2).toString());
                        map.put("name", name);
                        map.put("pid", doc.get(i).get(6).toString());
                        // The shown text lists the bare name for the VALUE_10 scope and otherwise
                        // the name, a localized connector and the range name, each followed by a
                        // comma, e.g. members A and B give "A,B" plus connector and range name for
                        // B.
                        if(RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10){
                            sb.append(doc.get(i).get(3).toString()).append(',');
                        }else{
                            sb.append(doc.get(i).get(3).toString()).append(
                                            ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin"))
                                    .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                        }
                        list.add(map);
                    }
                    // No returned rows give an empty field and a null cache entry; otherwise the
                    // trailing comma is cut off and the member list is cached as JSON under the
                    // field key.
                    if (StringUtils.isEmpty(sb.toString())) {
                        this.getModel().setValue(key, "");
                        getPageCache().put(key, null);
                    } else {
                        this.setValue(key, sb.substring(0, sb.length() - 1));
                        getPageCache().put(key, SerializationUtils.toJsonString(list));
                    }
                }
            }
        }
    }


    /**
     * Locale.ENGLISH keeps the lowercased key the same whatever the server locale, which matters
     * because the key must match between model, page cache and page elements.
     */
    private String buildF7Sign(String type, String number) {
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Copies the form custom parameter with the same key into the model field of that name.
     */
    private void setValue(String property) {
        this.getModel().setValue(property, getFormCustomParam(property));
    }

    /**
     * Dimension numbers the caller passed in; they drive the generated panel, the scope terms in
     * doConfirm, and are stored again under the same key by createXdmScriptBuilder.
     */
    protected List<String> getMDFields() {
        return getFormCustomParam("extendsmdfield");
    }
}
