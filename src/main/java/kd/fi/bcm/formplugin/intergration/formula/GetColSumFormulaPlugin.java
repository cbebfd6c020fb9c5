/*
 * Backs a dialog that builds an XGETCOLSUM formula over an extension data model: on open it parses
 * an incoming formula back into the extension model and field, seven context dimension members,
 * per-dimension member scopes and extension-field condition rows. When the extension model is
 * picked or restored, its field lists go into the page cache and the dimension panel is rebuilt
 * from them. Confirm is validated in beforeClick, and getReturnFormulaData writes the formula text
 * back in the same argument order the parser reads. The extension model must be set first, because
 * the field lists, the F7 filter and every operation depend on it.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.ParamConstant.MethodEnum;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.checkupchk.CheckExtendsFormulaFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Extends the shared extension-formula form plugin, supplying the dimension fields (getMDFields),
 * the extension-field filter (getQFilter) and the final formula text (getReturnFormulaData) that
 * the inherited flow uses.
 */
public class GetColSumFormulaPlugin extends CheckExtendsFormulaFormPlugin {

    public static final String EXTENDS_MODEL = "extendsmodel";
    public static final String EXTENDS_FIELD = "extendsfield";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String ENTITY = "entity";
    public static final String CURRENCY = "currency";
    public static final String PROCESS = "process";
    public static final String AUDIT_TRAIL = "audittrail";
    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * Fields reset when a new extension model is chosen; the model field itself is not listed, so
     * the new choice survives the reset.
     */
    public static final List<String> CLEAR_FILED = Arrays
            .asList(EXTENDS_FIELD, "scenario", "year", "period", "entity", "currency", "process", "audittrail");

    /**
     * The order here fixes the formula layout: these seven dimensions fill arguments three to nine
     * (split indexes 2 to 8), which afterCreateNewData reads back in the same order.
     */
    public static final List<String> CTX_DIM = Arrays
            .asList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(),
                    SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Process.getNumber(),
                    SysDimensionEnum.AuditTrail.getNumber());


    // 拓展字段
    private static String EXT_FIELDS = "EXT_FIELDS";

    // 成员字段
    private static String DIM_FIELDS = "DIM_FIELDS";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Rebuilds the form from the "formula" custom parameter, if one was passed, then refreshes the
     * dimension panel; with no formula only the refresh runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);  // 分录
        if (StringUtils.isNotEmpty(formula)) { //如果公式中有值，则进行转换，还原界面展示
            List<Tuple<String, String, String>> extScopes = new ArrayList<>(10);
            // All whitespace is removed first, so the prefix test and the quote-comma splitting
            // below do not depend on spacing.
            formula = formula.replaceAll("\\s", "");
            if (formula.startsWith("xgetcolsum(") && formula.endsWith(")")) {  //去掉外层的括号得到内层参数
                // "xgetcolsum(" is 11 characters, so substring(11) strips it, and the last
                // character, the closing bracket, is dropped too.
                String sub = formula.substring(11, formula.length() - 1);

                // Arguments are quoted and separated by quote-comma-quote, so the first piece
                // keeps a leading quote and the last a trailing one; those are stripped in cases
                // 0, 8, 9 and 10.
                String[] splits = sub.split("\",\"");
                // Fewer than nine pieces means model, field and the seven context dimensions are
                // not all present, so nothing is filled in and even the panel refresh is skipped.
                if (splits.length < 9) {
                    return;
                }

                // index tracks the argument position and picks the switch case; it is advanced on
                // every path, including skipped pieces.
                int index = 0;
                String modelNum = MemberReader.findModelNumberById(this.getModelId());

                for (String split : splits) {
                    // Blank arguments are skipped except at index 8, because a trailing
                    // audit-trail argument can be just the closing quote and must still be
                    // handled.
                    if (!StringUtils.isNotEmpty(split.trim()) && index != 8) {
                        index++;
                        continue;
                    }
                    String trimmed = splits[index].trim();
                    // Splits at the first '.' or '@' into at most two parts; the last part is the
                    // member number, so "sc.abc" gives "abc" and a bare "abc" stays "abc".
                    String[] dimSplit = trimmed.split("[.@]", 2);
                    switch (index) {
                        case 0:
                            // 拓展模型编码
                            String extModelNum = splits[0].substring(1);
                            // 查询模型是否存在，通过 number + model验证
                            QFBuilder qfBuilder = new QFBuilder("number", "=", extModelNum)
                                    .add("model.id", "=", this.getModelId());
                            // The extension model is looked up by number within the current model,
                            // so an equal number under another model is not matched.
                            DynamicObjectCollection model = QueryServiceHelper
                                    .query("bcm_extendsmodel", "id,name", qfBuilder.toArray());
                            // A found model is set on the form and its extension and dimension
                            // field lists are cached before the panel is rebuilt, because later
                            // cases and getReturnFormulaData read those caches.
                            if (model.size() != 0) {
                                this.getModel().setValue(EXTENDS_MODEL, model.get(0).getLong("id"));  //拓展模型
                                ExtendsModel extendsModel = new ExtendsModel(model.get(0).getLong("id"));
                                // 拓展字段
                                this.setEXTFIELDS(extendsModel.getExtFieldEntry());
                                // 成员字段
                                this.setDIMFIELDS(extendsModel.getDimFieldEntry());
                                //刷新模型
                                this.refreshArea();
                            } else {
                                this.getView().showErrorNotification(
                                        ResManager.loadKDString("模型编码不存在。", "GetColSumFormulaPlugin_1", "fi-bcm-formplugin"));
                                // An unknown model number ends the whole method, so no later
                                // argument is applied and the panel is not refreshed.
                                return;
                            }
                            break;
                        case 1:
                            // 拓展字段编码
                            IDNumberTreeNode extNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.EXTENDS.getNumber(), trimmed);
                            if (extNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(EXTENDS_FIELD, extNode.getId());
                            } else {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("数据字段不存在。", "GetColSumFormulaPlugin_2", "fi-bcm-formplugin"));
                            }
                            break;
                        case 2:
                            //系统维度取值
                            //1. 场景
                            IDNumberTreeNode scenarioNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (scenarioNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(SCENARIO, scenarioNode.getId());
                            }
                            break;
                        case 3:
                            //2. 年
                            IDNumberTreeNode yearNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (yearNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(YEAR, yearNode.getId());
                            }
                            break;
                        case 4:
                            //3. 期间
                            IDNumberTreeNode periodNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (periodNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(PERIOD, periodNode.getId());
                            }
                            break;
                        case 5:
                            // 4. 组织
                            IDNumberTreeNode entityNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(ENTITY, entityNode.getId());
                            }
                            break;
                        case 6:
                            // 5. 货币
                            IDNumberTreeNode currencyNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(CURRENCY, currencyNode.getId());
                            }
                            break;
                        case 7:
                            // 6. 流程
                            IDNumberTreeNode processNode = MemberReader
                                    .findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(),
                                            dimSplit[dimSplit.length - 1]);
                            if (processNode != IDNumberTreeNode.NotFoundTreeNode) {
                                this.getModel().setValue(PROCESS, processNode.getId());
                            }
                            break;
                        case 8:
                            // 7. 审计追踪
                            String member = dimSplit[dimSplit.length - 1];
                            member = member.replace("\"", "");
                            if (StringUtils.isNotEmpty(member)) {
                                IDNumberTreeNode auditTrialNode = MemberReader
                                        .findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), member);
                                if (auditTrialNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    this.getModel().setValue(AUDIT_TRAIL, auditTrialNode.getId());
                                }
                            }
                            break;
                        case 9:
                            //成员字段
                            String inScopeStr = splits[9];
                            if (inScopeStr.contains("\"")) {
                                inScopeStr = inScopeStr.replace("\"", "");
                            }

                            // Maps dimension short numbers to full numbers, so scopes written with
                            // either form can be resolved.
                            Map<String, String> map = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
                            Map<String, List<Map<String, String>>> dimScopes = new HashMap<>(16);
                            // Commas directly after ")" or "]" end an item, so
                            // "E[abc].f(),XF.m(v)" becomes "E[abc].f()|XF.m(v)" and splits into
                            // two items, leaving any other commas inside an item.
                            inScopeStr = inScopeStr.trim().replace("),", ")|").replace("],", "]|");
                            String[] scopes = inScopeStr.split("\\|");
                            for (String scope : scopes) {
                                // Items with square brackets are dimension member scopes, such as
                                // "E[abc]" or "E[abc].f()"; other items are treated as
                                // extension-field conditions.
                                if (scope.contains("[") && scope.contains("]")) {
                                    int start = scope.indexOf("[");
                                    int end = scope.indexOf("]");
                                    // Range 10 is the default when no range function follows the
                                    // bracket or its name is not a known RangeEnum.
                                    int range = 10;
                                    String dim = scope.substring(0, start).trim();
                                    //成员后带有范围函数
                                    if (end != scope.length() - 1) {
                                        String rangeName = scope.substring(end + 1);
                                        // The range name lies between the first '.' after the
                                        // bracket and "(", so ".f()" yields "f", which is looked
                                        // up in RangeEnum.
                                        rangeName = rangeName.substring(rangeName.indexOf(".") + 1, rangeName.indexOf("("));
                                        RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(rangeName);
                                        if (rangeByNumber != null) {
                                            range = rangeByNumber.getValue();
                                        }
                                    } else {
                                        range = RangeEnum.VALUE_10.getValue();
                                    }

                                    // A dimension is accepted by short number or full number; a
                                    // short number is replaced by its full number, and unknown
                                    // dimensions are dropped silently.
                                    if (map.containsKey(dim) || map.containsValue(dim)) {
                                        if (map.containsKey(dim)) {
                                            dim = map.get(dim);
                                        }
                                        String mem = scope.substring(start + 1, end).trim();
                                        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, mem);
                                        // Members are grouped per full dimension number, keeping
                                        // their order in the formula.
                                        dimScopes.putIfAbsent(dim, new ArrayList<>(10));

                                        // Each scope entry uses the same id, scope, number, name
                                        // and pid keys that getReturnFormulaData reads back from
                                        // the panel values.
                                        Map<String, String> memScope = new HashMap<>(8);
                                        memScope.put("id", node.getId().toString());
                                        memScope.put("scope", String.valueOf(range));
                                        memScope.put("number", node.getNumber());
                                        memScope.put("name", node.getName());
                                        memScope.put("pid", "");
                                        dimScopes.get(dim).add(memScope);

                                    }
                                } else if (scope.contains(".") && scope.contains("(") && scope.contains(")")) {
                                    String[] exts = scope.split("\\.", 2);
                                    String extNum = exts[0].trim();
                                    // Text between the first '.' and "(" is the method input, so
                                    // "XF.m(v)" gives field "XF", input "m" and value "v"; an
                                    // empty bracket leaves the value null.
                                    String input = exts[1].substring(0, exts[1].indexOf("("));
                                    MethodEnum methodEnum = MethodEnum.getInMethodEnumByInput(input);
                                    // An input unknown as an inclusion method ends the whole
                                    // method, so the remaining items, condition rows and panel
                                    // refresh are skipped.
                                    if (methodEnum == null) {
                                        return;
                                    }
                                    String value = null;
                                    String trim = exts[1].substring(exts[1].indexOf("(") + 1, exts[1].indexOf(")")).trim();
                                    if (trim.length() > 0) {
                                        value = trim;
                                    }
                                    extScopes.add(Tuple.create(extNum, methodEnum.getCode(), value));
                                }
                            }
                            if (dimScopes.size() > 0) {
                                for (Map.Entry<String, List<Map<String, String>>> entry : dimScopes.entrySet()) {
                                    // The member list for each dimension is cached as JSON under
                                    // the same lowercased key as its panel field, and the field
                                    // shows the names joined by commas.
                                    this.getPageCache().put(this.buildF7Sign("mdfieldpanel", entry.getKey()),
                                            SerializationUtils.toJsonString(entry.getValue()));
                                    StringBuilder sb = new StringBuilder();

                                    // A plain member shows only its name; a member with a range
                                    // shows the name, the localized "的" and the range name. The
                                    // trailing comma is then cut off; every list here holds at
                                    // least one entry.
                                    for (int i = 0; i < entry.getValue().size(); i++) {
                                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(entry.getValue().get(i).get("scope")));
                                        if (rangeEnum == RangeEnum.VALUE_10) {
                                            sb.append(entry.getValue().get(i).get("name")).append(',');
                                        } else {
                                            sb.append(entry.getValue().get(i).get("name")).append(ResManager
                                                            .loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin"))  //成员编码"的"
                                                    .append(rangeEnum.getName()).append(',');
                                        }
                                    }
                                    this.setValue(this.buildF7Sign("mdfieldpanel", entry.getKey()),
                                            sb.substring(0, sb.length() - 1));
                                }
                            }
                            break;
                        case 10:
                            String noScopeStr = splits[10];
                            if (noScopeStr.contains("\"")) {
                                noScopeStr = noScopeStr.replace("\"", "");
                            }
                            // Exclusion items are split only at ")," because each one ends with a
                            // method bracket.
                            String[] noScopes = noScopeStr.replace("),", ")|").split("\\|");
                            if (splits[index].contains(".") && splits[index].contains("(") && splits[index]
                                    .contains(")")) {
                                for (String scope : noScopes) {
                                    // 排除条件
                                    String[] exts = scope.split("\\.", 2);
                                    String extNum = exts[0].trim();
                                    String input = exts[1].substring(0, exts[1].indexOf("("));
                                    // Exclusion inputs are resolved with the except-method lookup,
                                    // so the same input text can mean a different method here than
                                    // in the inclusion list; an unknown input ends the whole
                                    // method.
                                    MethodEnum methodEnum = MethodEnum.getExceptMethodEnumByInput(input);
                                    if (methodEnum == null) {
                                        return;
                                    }
                                    String value = null;
                                    String trim = exts[1].substring(exts[1].indexOf("(") + 1, exts[1].indexOf(")")).trim();
                                    if (trim.length() > 0) {
                                        value = trim;
                                    }
                                    extScopes.add(Tuple.create(extNum, methodEnum.getCode(), value));
                                }
                            }
                        default:
                            break;
                    }
                    index++;
                }
            }
            // Each parsed condition, inclusion items first and then exclusions, becomes one entry
            // row in formula order.
            if (extScopes.size() > 0) {
                int row = 0;
                // row counts from 0 in step with the rows added here and is the row index handed
                // to setEnable.
                for (Tuple<String, String, String> extScope : extScopes) {
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
                    IDNumberTreeNode extNode = MemberReader
                            .findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), DimEntityNumEnum.EXTENDS.getNumber(), extScope.p1);
                    // The extension field reference is built as a bcm_structofextend object
                    // carrying the id, name and number of the member found by number.
                    newDynamicObject.set("id", extNode.getId());
                    newDynamicObject.set("name", extNode.getName());
                    newDynamicObject.set("number", extNode.getNumber());
                    DynamicObject dynamicObject = entryEntity.addNew();
                    dynamicObject.set("entryextendsfield", newDynamicObject);
                    dynamicObject.set("method", extScope.p2);
                    boolean isEmptyOrNotEmpty = extScope.p2.equals(MethodEnum.IS_EMPTY.getCode()) ||
                            extScope.p2.equals(MethodEnum.IS_NOT_EMPTY.getCode());
                    // Empty and not-empty tests take no operand, so their value is blanked and the
                    // value cell of that row is disabled.
                    dynamicObject.set("conditionvalue", isEmptyOrNotEmpty ? "" : extScope.p3);
                    if (isEmptyOrNotEmpty) {
                        this.getView().setEnable(false, row, "conditionvalue");
                    }
                    row++;
                }
            }
        }
        // 刷新布局
        this.getView().updateView("mdfieldpanel");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button gets a click listener here; validation runs in beforeClick and
        // the formula is produced in click.
        this.addClickListeners("confirm");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // Confirm is refused without an extension model or data field, and the first missing
            // one ends the check.
            if (this.getModel().getValue(EXTENDS_MODEL) == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("拓展数据模型不允许为空。", "GetColSumFormulaPlugin_3", "fi-bcm-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (getModel().getValue(EXTENDS_FIELD) == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("数据字段不允许为空。", "CheckExtendsFormulaFormPlugin_3", "fi-bcm-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Every condition row is checked and each bad row shows its own message. A row needs a
            // field, a method, and a value unless the method is empty or not-empty; text fields
            // may not use the comparison methods in TEXT_FIELD_VALUES.
            DynamicObjectCollection conditions = getModel().getEntryEntity(ENTRY_ENTITY);
            conditions.forEach(condition -> {
                if (condition.get("entryextendsfield") != null && condition.get("method") != null && (!StringUtils.isEmpty(condition.getString("conditionvalue"))
                        || condition.getString("method").equals(MethodEnum.IS_EMPTY.getCode()) || condition.getString("method").equals(MethodEnum.IS_NOT_EMPTY.getCode()))) {
                    if (((DynamicObject) condition.get("entryextendsfield")).getString("dataType").equals(DataTypeEnum.TXT.getOIndex())
                            && TEXT_FIELD_VALUES.contains(condition.get("method").toString())) {
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("拓展字段:%s 数据类型为文本，判断方式不能为大于、大于等于、小于、小于等于。", "CheckExtendsFormulaFormPlugin_4", "fi-bcm-formplugin"),
                                ((DynamicObject) condition.get("entryextendsfield")).getString("name")));
                        evt.setCancel(true);
                    }
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("拓展字段成员范围设置每行不允许为空，请检查后填入或者删除行。", "CheckExtendsFormulaFormPlugin_1", "fi-bcm-formplugin"));
                    evt.setCancel(true);
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // doConfirm is inherited; the checks in beforeClick run before it for this button.
            doConfirm();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        super.beforeF7Select(beforeF7SelectEvent);
        if (EXTENDS_MODEL.equals(name)) {
            // Only enabled extension models are offered in the model picker; other F7 fields keep
            // the inherited filtering.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    /**
     * Reacts only to the extension model field: a cleared value is put back, and a new value
     * resets the dependent fields and rows, then reloads the field lists and the panel.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (EXTENDS_MODEL.equals(key)) {
            ChangeData changeSet = e.getChangeSet()[0];
            Object oldValue = changeSet.getOldValue();
            Object newValue = changeSet.getNewValue();

            // The extension model cannot be left empty; the previous value from the change set is
            // set again.
            if (newValue == null) {  //被清空时恢复旧值
                this.getModel().setValue(EXTENDS_MODEL, oldValue);
            } else {
                // Dependent dimension fields and all condition rows are cleared because their
                // members belong to the previous model.
                for (String fieldKey : CLEAR_FILED) {   //将模型之外的字段值清空
                    this.getModel().setValue(fieldKey, null);
                }
                this.getModel().deleteEntryData(ENTRY_ENTITY);  //分录字段
                ExtendsModel extendsModel = new ExtendsModel(((DynamicObject) newValue).getLong("id"));
                // 拓展字段
                this.setEXTFIELDS(extendsModel.getExtFieldEntry());
                // 成员字段
                this.setDIMFIELDS(extendsModel.getDimFieldEntry());
                // This thread-cache flag makes refreshArea mark the rebuilt page as changeable; it
                // is not set when the panel is rebuilt while parsing a formula on open.
                ThreadCache.put("changeModel", true);
                refreshArea();  //刷新模型
            }
        }

    }

    // 刷新页面
    private void refreshArea() {
        // Rebuilds the mdfieldpanel area with one text element per cached dimension field, keyed
        // by buildF7Sign and tied to the dimension id, so the keys match the page-cache keys used
        // for member scopes.
        Page page = new Page();
        if (ThreadCache.get("changeModel") != null) {
            page.setChangeable(true);
        }

        // 成员字段
        Area area = new Area("mdfieldpanel");

        // 成员字段
        int i = 0;
        // With no dimension fields cached, getDIMFIELDS returns an empty list and the area is
        // rebuilt empty.
        for (DimFieldEntry dimField : this.getDIMFIELDS()) {
            String number = dimField.getDimension().getNumber();
            String name = dimField.getDimension().getName();
            Margin margin = new Margin();
            margin.setLeft("30px");
            margin.setRight("10px");
            margin.setBottom("22px");
            Style style = new Style();
            style.setMargin(margin);

            TextEditElement element = new TextEditElement(name, this.buildF7Sign("mdfieldpanel", number),
                    String.valueOf(MemberReader.getDimensionIdByNum(this.getModelId(), number)));
            element.setNumber(number);
            element.setStyle(style);
            element.setFontSize(12);
            area.addElement(element);
            i++;
        }

        // setPage registers the page with the view and updatePage pushes the new layout to the
        // client; both run on each refresh.
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    @Override
    protected QFilter getQFilter() {
        // Limits the extension-field choices to the current extension model's fields; with nothing
        // cached the id set is empty.
        Set<Long> extIds = this.getEXTFIELDS().stream().map(field -> field.getExtField().getId())
                .collect(Collectors.toSet());
        return new QFilter("id", "in", extIds);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation is stopped with a business exception before the inherited handling when no
        // extension model is chosen.
        this.validExtendModel();
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * Joins type and number and lowercases them with a fixed locale, so ("mdfieldpanel", "Entity")
     * gives "mdfieldpanelentity" on any server locale.
     */
    private String buildF7Sign(String type, String number) {
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    private void validExtendModel() {
        if (Objects.isNull(this.getModel().getValue(EXTENDS_MODEL))) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择拓展数据模型。", "GetColSumFormulaPlugin_0", "fi-bcm-formplugin"));
        }
    }

    /**
     * Returns the full dimension numbers of the cached dimension fields, in their cached order,
     * for the inherited code.
     */
    @Override
    protected List<String> getMDFields() {
        return this.getDIMFIELDS().stream().map(field -> field.getDimension().getNumber()).collect(Collectors.toList());
    }

    /**
     * Writes XGETCOLSUM with quoted arguments: model, field, the seven CTX_DIM members, then an
     * optional inclusion group and an optional exclusion group, matching the positions
     * afterCreateNewData parses.
     */
    @Override
    protected Object getReturnFormulaData(CommonFormulaModel scriptBuilder) {
        StringBuilder stringBuilder = new StringBuilder("XGETCOLSUM(");

        StringJoiner sj = new StringJoiner(",");
        sj.add("\"" + scriptBuilder.getCondition(EXTENDS_MODEL) + "\"");  //拓展模型
        sj.add("\"" + scriptBuilder.getCondition(EXTENDS_FIELD) + "\"");  //拓展字段

        // toShortMap turns a full dimension number into its short number for output; lowerToNumMap
        // recovers the full number from the lowercased form used in panel keys.
        Map<String, String> toShortMap = new HashMap<>(8);
        Map<String, String> lowerToNumMap = new HashMap<>(8);
        MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(this.getModelId()))
                .forEach((key, val) -> {
                    toShortMap.put(val, key);
                    lowerToNumMap.put(val.toLowerCase(), val);
                });
        // Each context dimension is written as "short.member", or as an empty quoted argument when
        // nothing is chosen, so the positions never shift.
        for (String dim : CTX_DIM) {
            String value = scriptBuilder.getDim(dim);
            // An entity value may carry a prefix before "_". Only the text after the first
            // underscore is kept, so "a_b_c" becomes "b_c". No entity picked adds none.
            if (SysDimensionEnum.Entity.getNumber().equals(dim) && value != null && value.contains("_")) {
                value = value.split("_", 2)[1];
            }
            if (StringUtils.isNotEmpty(value)) {
                sj.add("\"" + toShortMap.get(dim) + "." + value + "\"");
            } else {
                sj.add("\"\"");
            }
        }

        StringJoiner scopeSj = new StringJoiner(",");
        StringJoiner noScopeSj = new StringJoiner(",");

        // Panel values come as tuples whose p1 is the panel key and p3 the JSON member list cached
        // when the scopes were set.
        Object mdCondition = scriptBuilder.getCondition("extendsmdfieldvalue");
        if (mdCondition instanceof List) {
            List<Tuple<String, String, String>> list = (List<Tuple<String, String, String>>) mdCondition;
            for (Tuple<String, String, String> tuple : list) {
                // Dimensions with no member list are skipped.
                if (!StringUtils.isNotEmpty(tuple.p3)) {
                    continue;
                }
                // Panel keys start with "mdfieldpanel", which is 12 characters, so substring(12)
                // leaves the lowercased dimension number, for example "entity", which
                // lowerToNumMap maps back to the full number.
                String lowerDimStr = tuple.p1.substring(12);
                String dimStr = lowerToNumMap.get(lowerDimStr);
                if (dimStr == null) {
                    continue;
                }
                String shortNum = toShortMap.get(dimStr);
                // Each member becomes "short[number]", with ".rangeNumber()" added unless its
                // range is VALUE_10, so "E[abc]" or "E[abc].f()".
                List<Map<String, String>> scopes = SerializationUtils.fromJsonString(tuple.p3, List.class);
                for (Map<String, String> scope : scopes) {
                    StringBuilder temp = new StringBuilder(shortNum);
                    temp.append("[");
                    temp.append(scope.get("number"));
                    temp.append("]");
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(scope.get("scope")));
                    if (rangeEnum != null && rangeEnum != RangeEnum.VALUE_10) {
                        temp.append(".").append(rangeEnum.getNumber()).append("()");
                    }
                    scopeSj.add(temp);
                }
            }
        }

        // Condition rows arrive as strings joined by "@@": two parts are field and method, and
        // three parts add a value.
        Object extCondition = scriptBuilder.getCondition("entryconditions");
        if (extCondition instanceof List) {
            List<String> conditions = (List<String>) extCondition;
            for (String condition : conditions) {
                String[] splits = condition.split("@@");
                // Two-part conditions fill only the field into the method expression, as for empty
                // and not-empty tests, and always go to the inclusion group.
                if (splits.length == 2) {
                    String ext = splits[0];
                    MethodEnum method = MethodEnum.getByCode(splits[1]);
                    if (method != null) {
                        //is null not null
                        scopeSj.add(String.format(method.getExpression(), ext));
                    }
                } else if (splits.length == 3) {
                    String ext = splits[0];
                    String val = splits[2];
                    MethodEnum method = MethodEnum.getByCode(splits[1]);
                    if (method != null) {
                        // These four methods go to the exclusion group; every other method with a
                        // value goes to the inclusion group.
                        if (method == MethodEnum.NOT_INCLUDE || method == MethodEnum.GREATER_THAN_EQUAL
                                || method == MethodEnum.LESS_THAN_EQUAL || method == MethodEnum.NOT_LIKE) {
                            noScopeSj.add(String.format(method.getExpression(), ext, val));
                        } else {
                            scopeSj.add(String.format(method.getExpression(), ext, val));
                        }
                    }
                }
            }
        }

        stringBuilder.append(sj);
        // The inclusion group is added as one quoted argument only when it holds something.
        if (scopeSj.length() != 0) {
            stringBuilder.append(",\"").append(scopeSj).append("\"");
        }
        if (noScopeSj.length() > 0) {
            // With exclusions but no inclusions, an empty quoted argument is written first so the
            // exclusions stay at the eleventh position, for example ...,"","exclusions".
            if (StringUtils.isEmpty(scopeSj.toString())) {
                stringBuilder.append(",\"").append(scopeSj).append("\"");
            }
            stringBuilder.append(",\"").append(noScopeSj).append("\"");
        }
        stringBuilder.append(")");
        return stringBuilder;
    }

    /**
     * Extension field entries are kept serialized in the page cache so later events on this page
     * can read them; with none stored an empty list is returned.
     */
    public List<ExtFieldEntry> getEXTFIELDS() {
        if (StringUtils.isEmpty(this.getPageCache().get(EXT_FIELDS))) {
            return Collections.emptyList();
        }
        return (List<ExtFieldEntry>) this.deSerializedBytes(this.getPageCache().get(EXT_FIELDS));
    }

    /**
     * Dimension field entries are read the same way from the page cache; an empty list is returned
     * when none are stored.
     */
    public List<DimFieldEntry> getDIMFIELDS() {
        if (StringUtils.isEmpty(this.getPageCache().get(DIM_FIELDS))) {
            return Collections.emptyList();
        }
        return (List<DimFieldEntry>) this.deSerializedBytes(this.getPageCache().get(DIM_FIELDS));
    }

    /**
     * An empty or null list is not written, so the cached value stays as it was.
     */
    public void setEXTFIELDS(List<ExtFieldEntry> extfields) {
        if (CollectionUtils.isNotEmpty(extfields)) {
            this.getPageCache().put(EXT_FIELDS, this.toByteSerialized(extfields));
        }
    }

    /**
     * As with the extension fields, an empty or null list leaves the cached dimension fields
     * unchanged.
     */
    public void setDIMFIELDS(List<DimFieldEntry> extfields) {
        if (CollectionUtils.isNotEmpty(extfields)) {
            this.getPageCache().put(DIM_FIELDS, this.toByteSerialized(extfields));
        }
    }
}
