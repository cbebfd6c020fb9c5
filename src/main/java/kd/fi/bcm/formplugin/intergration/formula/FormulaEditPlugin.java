/*
 * Builds a dialog whose fields come from one formula's parameter list, fills them from an existing
 * formula text or from defaults, and returns a new formula text such as acct("...", ...) to the
 * parent form. afterCreateNewData loads the formula by the "accttype" custom parameter, builds the
 * dynamic page from it, then parses the incoming text back into field values. Fields with metadata
 * open their own picker forms; the page-cache key "open" blocks a second popup until
 * closedCallBack writes the picked value back. Some parameters keep their raw text under "cache_"
 * page-cache keys, and the confirm click prefers that text over the field value. The confirm click
 * validates required fields, quotes all but integer values and joins them in parameter order.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CommomElememt;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：公式参数编辑页面。
 */
public class FormulaEditPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Formula definition for the "accttype" number; it is set in both initialize and
     * afterCreateNewData so that later event handlers can read its parameter maps.
     */
    private Formula formula;

    /**
     * Prefix of the close-callback action id, "set_" plus the parameter number, which
     * closedCallBack matches to find the field to fill.
     */
    private static final String batch_prefix = "set_";

    /**
     * Page-cache key prefix for raw parameter text, written by reLoadData and closedCallBack and
     * read back on confirm.
     */
    private static final String cache_prefix = "cache_";
    private static final String ZHCN = "zh_CN";

    // 公式reportinfonew 需要变更显示时间格式参数的条件
    private static final List<String> newRptInfoParams = Collections
            .unmodifiableList(Arrays.asList("modifytime", "entity.name", "template.data"));

    /**
     * Order matters here: the page must be built before values are set, because reLoadData and
     * setDefautValue write into the generated fields. A parse failure only shows a tip and leaves
     * the fields partly filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formulaNumber = (String) getFormCustomParam("accttype");
        formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
        buildPageByFormula(formula);
        // 获取公式参数
        String formulaStr = StringUtils.remove((String) getFormCustomParam("formula"), formulaNumber);
        // Parentheses are removed everywhere in the text, so acct("1001","x") becomes "1001","x";
        // a null custom parameter stays null and falls through to the defaults branch.
        formulaStr = StringUtils.remove(formulaStr, '(');
        formulaStr = StringUtils.remove(formulaStr, ')');

        // Each map describes one field, with keys such as number, type, value (entity), items,
        // mustinput, needcache and default.
        List<Map<String, Object>> params = formula.getParam();
        if (StringUtils.isNotEmpty(formulaStr)) {
            // 有公式，解析公式
            try {
                reLoadData(formulaNumber, formulaStr, params);
            } catch (Exception ex) {
                getView().showTipNotification(ResManager.loadKDString("公式不规范，不会生效，请重新选择参数。", "FormulaEditPlugin_0", "fi-bcm-formplugin"));
            }

        } else {
            // 新增才需要设置默认值
            setDefautValue(formula);
        }

        // For newrptinfo the date-format field's visibility is set once from the incoming text,
        // without resetting its value.
        if (formula.getNumber().equalsIgnoreCase("newrptinfo")) {
            changeDateFormatStatus((String) getFormCustomParam("formula"), false);
        }
    }

    /**
     * Only the reportinfonew field triggers work; its change re-evaluates whether dateformat is
     * shown and required.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("reportinfonew".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            boolean isChange = false;
            // A reset is requested only when both values exist, they differ and the new value is
            // modifytime, entity.name or template.data; clearing the field or choosing another
            // value just refreshes visibility.
            if (newValue != null && oldValue != null && !newValue.toString().equals(oldValue.toString()) && newRptInfoParams.contains(newValue)) {
                isChange = true;
            }
            changeDateFormatStatus((String) getFormCustomParam("formula"), isChange);
        }
    }

    /**
     * Shows dateformat and marks it required only when modifytime is the chosen reportinfonew
     * value, or when nothing is chosen and the formula text contains modifytime. The updated
     * formula is then serialized to the "formulacache" page-cache key, which the confirm click
     * prefers over the field, so the required flag set here is what validation sees.
     */
    private void changeDateFormatStatus(String formulaStr, boolean flag) {
        List<Map<String, Object>> params = formula.getParam();
        // By Java precedence this reads (text lacks modifytime and nothing chosen) or (something
        // chosen that is not modifytime); either way dateformat is hidden and optional.
        if (formulaStr != null && !formulaStr.contains("modifytime") && getValue("reportinfonew") == null || !"modifytime".equals(getValue("reportinfonew")) && getValue("reportinfonew") != null) {
            getView().setVisible(false, "dateformat");
            params.forEach(map -> {
                if (map.get("number").toString().equalsIgnoreCase("dateformat")) {
                    map.put("mustinput", false);
                }
            });
        } else {
            getView().setVisible(true, "dateformat");
            params.forEach(map -> {
                if (map.get("number").toString().equalsIgnoreCase("dateformat")) {
                    map.put("mustinput", true);
                }
            });
        }
        // The reset reads the "dateformat" key from the third parameter map and the "prefix" key
        // from the first, so it depends on the parameter order of this formula definition.
        if (flag) {
            //切换后重置显示时间格式和前缀
            setValue("dateformat", params.get(2).get("dateformat"));
            setValue("prefix", params.get(0).get("prefix"));
        }
        getView().getPageCache().put("formulacache", ObjectSerialUtil.toByteSerialized(formula));
    }

    /**
     * Walks the parsed arguments with i over arguments and j over parameter maps; each argument
     * normally advances j by one, so arguments map to parameters by position. Empty arguments set
     * nothing but still advance j.
     */
    private void reLoadData(String formulaNumber, String formulaStr, List<Map<String, Object>> params) {
        // 设置值
        String[] parameters = parseFormulaParams(formulaStr);

        //acct公式的多个科目参数先收集起来，再一次性赋值
        List<String> accounts = Lists.newArrayList();
        int accountIndex = 2;
        int accountSum = 0;
        int j = 0;
        // Any "[" in the formula text switches on the removal of the second collected account
        // number before the query.
        boolean has_MiddleNum = formulaStr.contains("[");
        // Worked example for acct with 8 arguments: the account parameter absorbs arguments until
        // accountSum reaches 8 - 6 = 2, so two account numbers are collected, then j moves on.
        for (int i = 0; i < parameters.length; i++) {
            // 去除引号
            String str = StringUtils.remove(parameters[i].trim(), '"');
            if (StringUtils.isNotEmpty(str)) {
                // The type is read from the map at position j, so the argument count must not
                // exceed the parameter count or get(j) fails; the catch in afterCreateNewData
                // turns that into a tip.
                String type = params.get(j).get("type").toString();
                if ("basedatafield".equals(type) || "mulbasedatafield".equals(type)) {//根据编码带出对应的基础资料实体
                    //根据实体type和编码实体找到对应的实体id
                    if (str.contains("|")) {//去掉 |及后面的内容
                        // Only the part before the first "|" is used as the lookup number, e.g.
                        // "1001|cash" looks up "1001".
                        str = str.split("\\|")[0];
                    }

                    // Account numbers may be wrapped in brackets; these are stripped before the
                    // number is collected.
                    if ("account".equals(params.get(j).get("number")) && "acct".equals(formulaNumber)) {
                        accountSum++;
                        str = StringUtils.remove(str, "[");
                        str = StringUtils.remove(str, "]");
                        accounts.add(str);
                        // The continue skips accounts.clear() and j++ below, so the next argument
                        // is read against the same account parameter and added to the same list.
                        if (accountSum < parameters.length - 6) {
                            continue;
                        }
                    }

                    // Multi-select fields take all collected numbers at once, or split a single
                    // argument on commas when nothing was collected; numbers with no matching
                    // record are dropped by the "in" query.
                    if (getView().getControl((String) params.get(j).get("number")) instanceof MulBasedataEdit) {
                        if (has_MiddleNum) {
                            accounts.remove(1);
                        }
                        DynamicObjectCollection doc = queryEntityIdByNumbers(params.get(j).get("value").toString(), accounts.isEmpty() ? str.split(",") : accounts.toArray(new String[0]));
                        Long[] ids = DynamicObjectCollectionUtil.getPKArray(doc);
                        getModel().setValue(params.get(j).get("number").toString(), ids);
                    } else {
                        // A single number with no match sets the field to id 0.
                        long id = queryEntityIdByNumber(params.get(j).get("value").toString(), str);
                        getModel().setValue(params.get(j).get("number").toString(), id);
                    }
                } else if ("combofield".equals(type)) {//组合字段
                    //按key忽略大小写匹配
                    Map<String, String> comboMap = (Map<String, String>) params.get(j).get("items");
                    // Combo keys are compared ignoring case, and the field gets the key as
                    // defined, e.g. "ytd" sets "YTD".
                    for (String key : comboMap.keySet()) {
                        if (key.equalsIgnoreCase(str)) {
                            getModel().setValue(params.get(j).get("number").toString(), key);
                        }
                    }
                } else {
                    getModel().setValue(params.get(j).get("number").toString(), str);
                }
                // 需要缓存的设置缓存值
                if (params.get(j).get("needcache") != null && (Boolean) params.get(j).get("needcache")) {
                    // The cached text is the argument after quote, "|" and bracket handling, and
                    // the confirm click returns it unchanged.
                    getPageCache().put(cache_prefix + params.get(j).get("number").toString(), str);
                }
            }
            // Clearing after each used argument keeps account numbers from leaking into the next
            // multi-select parameter.
            accounts.clear();
            j++;
        }
        // The dynamic page is refreshed so the set values show in the generated fields.
        Page page = getPage(getView());
        page.updatePage(getView());
    }

    // 解析formula中的参数，按逗号分隔，引号内的逗号保留
    private String[] parseFormulaParams(String paramStr) {
        // Splits on commas outside double quotes and drops the quote characters, e.g. "a,b",c
        // gives [a,b] and [c]. Empty input gives one empty element and a trailing comma adds an
        // empty last element.
        List<String> params = new ArrayList<>(10);
        boolean isQuotationStart = false;
        StringBuilder param = new StringBuilder(10);
        for (char c : paramStr.toCharArray()) {
            // Each quote toggles the in-quote state; the quote itself is never copied into the
            // parameter.
            if (c == '"') {
                isQuotationStart = !isQuotationStart;
            } else if (c == ',') {
                if (isQuotationStart) {
                    param.append(c);
                } else {
                    params.add(param.toString());
                    param.setLength(0);
                }
            } else {
                param.append(c);
            }
        }
        // The text after the last comma is always added, so n commas outside quotes give n + 1
        // elements.
        params.add(param.toString());
        return params.toArray(new String[0]);
    }

    // 根据公式生成页面
    private void buildPageByFormula(Formula formula) {
        // One element per parameter map, all placed in the "flexpanelap" area, in the same order
        // that reLoadData and the confirm click rely on.
        List<Map<String, Object>> params = formula.getParam();
        Page page = new Page();
        Area area = new Area("flexpanelap");
        // For zh_CN no translation query runs and the map stays empty, so names come from
        // ResManager.
        boolean iszh = ZHCN.equals(RequestContext.get().getLang().getLangTag());
        Map<String, String> formulamultilingualMap = new HashMap<>();

        String formulaNumber = formula.getNumber().toLowerCase(Locale.ENGLISH);
        // Translations are loaded by formula number and keyed by paramnumber, e.g.
        // "acct.account.name" for a label or "acct.type.items.ytd" for a combo item.
        if (!iszh) {
            QFilter qFilter = new QFilter("number", "=", formulaNumber);
            DynamicObject[] dys = BusinessDataServiceHelper.load(
                    "bcm_formulamultilingual", "paramnumber,name", qFilter.toArray());

            // Duplicate paramnumbers keep the first record; a missing current-language name falls
            // back to the zh_CN value, then to the paramnumber itself.
            formulamultilingualMap = Arrays.stream(dys).collect(Collectors.toMap(
                    dy -> dy.getString("paramnumber"), dy -> Optional.ofNullable(dy.getLocaleString("name").getLocaleValue() != null ?
                            dy.getLocaleString("name").getLocaleValue() : dy.getLocaleString("name").getLocaleValue_zh_CN()).orElseGet(() -> dy.getString(
                            "paramnumber")), (v1, v2) -> v1));
        }
        // 创建元素
        for (Map<String, Object> param : params) {
            String type = (String) param.get("type");
            String number = (String) param.get("number");
            // A translation, when found, takes precedence over the ResManager lookup keyed
            // "FormulaEditPlugin_" plus the parameter number.
            String reName = formulamultilingualMap.get(String.join(".", formulaNumber, number, "name"));

            // The map's own name is passed to ResManager as the default text for that key.
            String name = reName == null ? ResManager.loadKDString((String) param.get("name"), "FormulaEditPlugin_" + number, "fi-bcm-formplugin") : reName;
            String entity = "";
            if (param.get("value") instanceof String) {
                entity = (String) param.get("value");
            }
            CommomElememt au = new CommomElememt(type, name, number, entity);
            // A parameter with orgFunc turns a single-select base-data field into an orgfield; the
            // local type is unchanged, so quickAdd below is still switched off for it.
            if (param.get("orgFunc") != null) {
                au.setOrgFunc(param.get("orgFunc").toString());
                if ("basedatafield".equals(type)) {//带组织函数的基础资料字段改为orgfield
                    au.setType("orgfield");
                }
            }
            if (param.get("mustinput") != null) {
                au.setMustInput(Boolean.parseBoolean(param.get("mustinput").toString()));
            }
            if (param.get("editStyle") != null) {
                au.setEditStyle(Integer.parseInt(param.get("editStyle").toString()));
            }
            if (param.get("maxLength") != null) {
                au.setLength(Integer.parseInt(param.get("maxLength").toString()));
            }

            if (param.get("items") != null) {
                Map<String, String> comboMap = (Map<String, String>) param.get("items");
                List<ValueMapItem> valueMapItems = new ArrayList<>(comboMap.size());
                for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                    String key = entry.getKey();
                    ValueMapItem item = new ValueMapItem();
                    String resName = formulamultilingualMap.get(String.join(".", formulaNumber, number,
                            "items", key)) == null
                            ? ResManager.loadKDString(entry.getValue(), "FormulaEditPlugin_" + key,
                            "fi-bcm-formplugin")
                            : formulamultilingualMap.get(String.join(".", formulaNumber, number,
                            "items", key));
                    item.setName(new LocaleString(resName));
                    item.setValue(key);
                    valueMapItems.add(item);
                }
                au.setComboItems(valueMapItems.toArray(new ValueMapItem[0]));
            }

            // The wide form variant puts labels above the fields with a 140px label width and a
            // narrower left margin.
            if (this.getView().getFormShowParameter().getFormId().equals("bcm_formulaparam_wide")) {
                au.setLabelDirection("v");
                au.setStyle(getWideStyle());
                au.setLabelWidth(new LocaleString("140px"));
            } else {
                au.setStyle(getStyle());
            }
            // Uses the original type, so every basedatafield parameter, orgfield ones included,
            // has quick add disabled.
            if ("basedatafield".equals(type)) {
                au.setQuickAdd(false);
            }
            area.addElement(au);
        }

        page.addArea(area);
        // The page is stored on the view before updatePage, so getPage in reLoadData finds the
        // same page later.
        setPage(this.getView(), page);
        page.updatePage(getView());
    }

    // 响应formula的默认参数，并设置到页面
    private void setDefautValue(Formula formula) {
        // Only parameters with both a number and a default get a value; others stay empty.
        List<Map<String, Object>> params = formula.getParam();
        for (Map<String, Object> param : params) {
            // 设置默认值
            if (param.get("number") != null && param.get("default") != null) {
                setValue(param.get("number").toString(), param.get("default"));
            }
            // 嵌套控制参数是否显示
            if ("bcm_formulapicker_invest".equals(this.getView().getFormShowParameter().getParentFormId())) {
                // Inside the investment picker, holder and invest are filled with their parameter
                // names and hidden, so the user cannot edit them.
                if (param.get("number").equals("holder") || param.get("number").equals("invest")) {
                    setValue(param.get("number").toString(), param.get("name"));
                    getView().setVisible(false, param.get("number").toString());
                }
            }
        }
    }

    /**
     * Standard field layout with a 100px left margin and 10px top and bottom margins.
     */
    private Style getStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("100px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Wide-form layout with a 30px left margin, matching the vertical labels set in
     * buildPageByFormula.
     */
    private Style getWideStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("30px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Reloads the formula each time the plugin initializes, so handlers such as click,
     * onGetControl and closedCallBack can read formula.
     */
    @Override
    public void initialize() {
        super.initialize();
        String formulaNumber = (String) getFormCustomParam("accttype");
        formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
    }

    /**
     * The four picker fields react to clicks by opening their metadata forms through showView.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加确定按钮的点击事件
        addClickListeners("btn_confirm");
        // 增加科目、现金流量、通用维度和通用辅助字段的点击事件
        addClickListeners("account", "cashflow", "commondimension", "commonassist");
    }

    /**
     * Confirm builds the result text and closes the dialog; picker fields open their own forms
     * instead.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {// 点击确定按钮
            // The cached formula holds the mustinput changes from changeDateFormatStatus; without
            // it the loaded definition is used.
            String serialStr = getView().getPageCache().get("formulacache");
            List<Map<String, Object>> params;
            if (StringUtils.isEmpty(serialStr)) {
                params = formula.getParam();
            } else {
                // 使用缓存中更新过的formula参数
                Formula formulaCache = (Formula) ObjectSerialUtil.deSerializedBytes(serialStr);
                params = formulaCache.getParam();
            }
            List<String> valueList = new ArrayList<>(10);

            // Exactly one value is added per parameter unless a required field is empty, which
            // keeps valueList aligned with params by index.
            for (Map<String, Object> param : params) {
                // 多选和单选基础资料单独处理
                if ("basedatafield".equals(param.get("type")) || "mulbasedatafield".equals(param.get("type"))) {
                    // A true result means a required base-data field was empty and a tip is shown;
                    // returning keeps the dialog open.
                    if (addF7Data2ValueList(valueList, param)) {
                        return;
                    }
                } else {
                    Object obj = getModel().getValue(param.get("number").toString());
                    String value = "";

                    // An empty optional field contributes "" and keeps its position in the result.
                    if (obj == null || StringUtils.isEmpty(obj.toString())) {
                        if (param.get("mustinput") != null && (Boolean) param.get("mustinput")) {
                            getView().showTipNotification(String.format(
                                    ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2",
                                            "fi-bcm-formplugin"), param.get("name").toString()),
                                    3000);

                            return;
                        }
                    } else {
                        value = obj.toString();
                    }
                    // 需要缓存的取缓存值
                    if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                        // Cached raw text, such as a multi-account selection returned from a
                        // picker, overrides the field value when present.
                        value = Optional.ofNullable(getPageCache().get(cache_prefix + param.get("number").toString())).orElse(value);
                    }
                    // Date fields become yyyy-MM-dd and date-time fields yyyy-MM-dd HH:mm:ss,
                    // replacing any cached text.
                    if (obj != null && "datefield".equals(param.get("type"))) {
                        value = DateTimeUtils.format((Date) obj, "yyyy-MM-dd");
                    }
                    if (obj != null && "datetimefield".equals(param.get("type"))) {
                        // 日期时间格式化
                        value = DateTimeUtils.format((Date) obj, "yyyy-MM-dd HH:mm:ss");
                    }
                    valueList.add(value);
                }
            }
            // Example: a text parameter "1001" and an integer parameter 5 give "1001",5.
            StringBuilder stringBuilder = getFormulaParamString(params, valueList);

            String type = (String) getFormCustomParam("accttype");

            // The result has the same shape afterCreateNewData parses, e.g. acct("1001",5).
            String str = type + "(" + stringBuilder + ")";
            this.getView().returnDataToParent(str);
            this.getView().close();
        } else if ("account".equals(key) || "cashflow".equals(key) || "commondimension".equals(key)
                || "commonassist".equals(key)) {
            showView(key);
        }
    }

    /**
     * Opens the picker form named by the parameter's metadata, passing the ids of related fields
     * and the field's current text.
     */
    private void showView(String number) {
        FormShowParameter formShowParameter = new FormShowParameter();
        List<Map<String, Object>> params = formula.getParam();
        for (Map<String, Object> param : params) {
            // A matching parameter without metadata returns without opening anything.
            if (param.get("number").toString().equals(number)) {
                if (param.get("metadata") != null) {
                    Map<String, Object> metadata = (Map<String, Object>) param.get("metadata");
                    formShowParameter.setFormId(metadata.get("number").toString());
                    if (metadata.get("customparam") != null) {// 获取弹窗要传的参数，单独处理账户的带出，其余从对应字段赋值带出
                        List<String> customParams = (List<String>) metadata.get("customparam");
                        for (String customParam : customParams) {
                            // Each listed field must hold a base-data object; an empty field is
                            // sent as "".
                            DynamicObject value = (DynamicObject) getModel().getValue(customParam);
                            formShowParameter.setCustomParam(customParam,
                                    value == null ? "" : value.getString("id"));
                        }
                    }

                    // The field's current text is passed under its own number so the picker can
                    // preselect it.
                    String accountStr = (String) getModel().getValue(number);
                    if (!StringUtils.isEmpty(accountStr)) {
                        formShowParameter.setCustomParam(number, accountStr);
                    }
                } else {
                    return;
                }
            }
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The action id "set_" plus the field number lets closedCallBack find the field to fill.
        CloseCallBack callBack = new CloseCallBack(this, batch_prefix + number);
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
        // Marks a popup as open so beforeF7Select does not open another; closedCallBack clears it.
        getPageCache().put("open", "true");
    }

    /**
     * Joins the values with commas, quoting all but integerfield values; an empty list gives an
     * empty builder.
     */
    private StringBuilder getFormulaParamString(List<Map<String, Object>> params, List<String> valueList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            // 数字类型不加引号
            if ("integerfield".equals(params.get(i).get("type"))) {
                // valueList.get(i) assumes one value per parameter in the same order, as built by
                // the confirm click.
                stringBuilder.append(valueList.get(i)).append(',');
            } else {
                stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
            }
        }
        // Drops the trailing comma left by the loop.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.toString().length() - 1);
        }
        return stringBuilder;
    }

    /**
     * Adds one value for a single- or multi-select base-data parameter; returns true only when a
     * required field is empty and the caller must stop.
     */
    private boolean addF7Data2ValueList(List<String> valueList, Map<String, Object> param) {
        if ("mulbasedatafield".equals(param.get("type"))) {
            DynamicObjectCollection objs = (DynamicObjectCollection) getModel().getValue(param.get("number").toString());
            String value = "";
            if (objs == null || objs.isEmpty()) {
                if (param.get("mustinput") != null && (Boolean) param.get("mustinput")) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2",
                                    "fi-bcm-formplugin"), param.get("name").toString()), 3000);

                    // Returning before adding a value is safe only because the caller abandons the
                    // whole result.
                    return true;
                }
            }
            // Cached text, written by reLoadData or a picker callback, replaces the selected
            // numbers for cached parameters.
            if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                value = getPageCache().get(cache_prefix + param.get("number").toString());
            } else {
                List<String> ls = Lists.newArrayList();
                for (DynamicObject obj : objs) {
                    if (obj != null) {
                        // Multi-select rows hold the record under fbasedataid; the numbers are
                        // joined with commas, e.g. 1001,1002.
                        ls.add(obj.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
                value = String.join(",", ls);
            }
            valueList.add(value);
        } else {
            DynamicObject obj = (DynamicObject) getModel().getValue(param.get("number").toString());
            String value = "";
            if (obj == null) {
                if (param.get("mustinput") != null && (Boolean) param.get("mustinput")) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2",
                                    "fi-bcm-formplugin"), param.get("name").toString()), 3000);

                    // Same required-field rule as the multi-select branch, for a single selection.
                    return true;
                }
            }
            // For a non-cached single selection the value is the record's number, or "" when
            // nothing is selected.
            if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                value = getPageCache().get(cache_prefix + param.get("number").toString());
            } else if (obj != null) {
                value = obj.getString("number");
            }
            valueList.add(value);
        }
        return false;
    }

    /**
     * Clears the "open" flag, then writes the picker's result into the field whose "set_" action
     * id matches.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<Map<String, Object>> params = formula.getParam();
        // Clearing first lets beforeF7Select open pickers again, even when the result is empty and
        // the method returns early.
        getPageCache().put("open", null);
        for (Map<String, Object> param : params) {
            // contains also matches mulbasedatafield, so both single- and multi-select base-data
            // fields and text fields are filled here.
            if (actionId.equals(batch_prefix + param.get("number").toString()) && param.get("type") != null
                    && ((param.get("type").toString()).contains("basedatafield") || (
                    param.get("type").toString()).contains("textfield"))) {
                if (!"commondimension".equals(param.get("number").toString())
                        && !"commonassist".equals(param.get("number").toString())) {
                    // Account-style pickers return a map; an empty returnData leaves the field
                    // unchanged.
                    Map<String, String> returndDataMap = (Map<String, String>) closedCallBackEvent.getReturnData();
                    if (returndDataMap == null) {
                        return;
                    }
                    String returndData = returndDataMap.get("returnData");
                    String endAccount = returndDataMap.get("endaccount");
                    String accounttable = returndDataMap.get("accounttable");
                    String level = returndDataMap.get("level");

                    if (StringUtils.isEmpty(returndData)) {
                        return;
                    }

                    // For cached parameters the picked text and the end account, account table and
                    // level are kept in the page cache.
                    if ((Boolean) param.get("needcache")) {
                        getPageCache().put(cache_prefix + param.get("number").toString(), returndData);
                        getPageCache().put("endAccount", endAccount);
                        getPageCache().put("accounttable", accounttable);
                        getPageCache().put("level", level);
                    }
                    getModel().setValue(param.get("number").toString(), returndData);
                } else {
                    // The common dimension and common assist pickers return a plain string instead
                    // of a map.
                    String returnData = (String) closedCallBackEvent.getReturnData();
                    if (StringUtils.isEmpty(returnData)) {
                        return;
                    }
                    getModel().setValue(param.get("number").toString(), returnData);
                }
            }
        }
    }

    /**
     * Looks up one record's id by number in the given entity; returns 0 when none matches.
     */
    private long queryEntityIdByNumber(String entityNumber, String number) {
        QFilter filter2 = new QFilter("number", "=", number);
        DynamicObject object = QueryServiceHelper.queryOne(entityNumber, "id,number", new QFilter[]{filter2});
        if (object != null) {
            return object.getLong("id");
        }
        // Zero is what reLoadData writes into the field for an unknown number.
        return 0;
    }

    /**
     * Returns id and number for all records whose number is in the list; unknown numbers simply
     * yield no row.
     */
    private DynamicObjectCollection queryEntityIdByNumbers(String entityNumber, String[] numbers) {
        QFilter filter2 = new QFilter("number", "in", numbers);
        DynamicObjectCollection objects = QueryServiceHelper.query(entityNumber, "id,number", new QFilter[]{filter2});

        return objects;
    }

    /**
     * Replaces the standard F7 list with the parameter's metadata form, but only when no picker is
     * open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // An F7 without a close callback is left to the platform unchanged.
        if (beforeF7SelectEvent.getFormShowParameter().getCloseCallBack() == null) {
            return;
        }
        // The "open" flag set in showView and below stops a second popup until closedCallBack
        // clears it.
        if (getPageCache().get("open") == null) {
            String number = beforeF7SelectEvent.getProperty().getName();
            FormShowParameter formShowParameter = new FormShowParameter();
            List<Map<String, Object>> params = formula.getParam();
            for (Map<String, Object> param : params) {
                if (param.get("number").toString().equals(number)) {
                    if (param.get("metadata") != null) {
                        // Cancelling the standard F7 is what lets the custom form open in its
                        // place.
                        beforeF7SelectEvent.setCancel(true);
                        Map<String, Object> metadata = (Map<String, Object>) param.get("metadata");
                        formShowParameter.setFormId(metadata.get("number").toString());
                        if (metadata.get("customparam") != null) {// 获取弹窗要传的参数，从对应字段赋值带出
                            List<String> customParams = (List<String>) metadata.get("customparam");
                            for (String customParam : customParams) {
                                DynamicObject value = (DynamicObject) getModel().getValue(customParam);
                                formShowParameter.setCustomParam(customParam,
                                        value == null ? "" : value.getString("id"));
                            }
                        }
                    } else {
                        // A parameter without metadata keeps the standard F7.
                        return;
                    }
                }
            }

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            // Uses the same "set_" action id as showView, so closedCallBack handles both paths
            // alike.
            CloseCallBack callBack = new CloseCallBack(this, batch_prefix + number);
            formShowParameter.setCloseCallBack(callBack);
            this.getView().showForm(formShowParameter);
            // Set after showForm so the flag reflects the popup just opened.
            getPageCache().put("open", "true");
        }
    }

    /**
     * Every base-data field gets the F7 listener; a field whose parameter has a filter also gets a
     * QFilter built from its SQL and resolved parameters.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (e.getControl() instanceof BasedataEdit) {
            ((BasedataEdit) e.getControl()).addBeforeF7SelectListener(this);
            // Filter parameters are resolved from current field values each time the control is
            // fetched, so they follow the other fields.
            List<Map<String, Object>> params = formula.getParam();
            params.forEach(p -> {
                if (e.getKey().equals(p.get("number")) && p.get("filter") != null) {
                    Map filter = (Map) p.get("filter");
                    String sql = (String) filter.get("sql");
                    List<String> param = (List<String>) filter.get("param");
                    List<Object> realparam = new ArrayList<>(10);
                    for (String ps : param) {
                        // 形如 字段.属性 时取字段值的对应属性
                        int index = ps.lastIndexOf('.');
                        // A name such as "org.number" is split at the last dot into field org and
                        // property number; a name without a dot, or with only a leading dot, is
                        // used whole.
                        String filed = ps;
                        String property = "";
                        if (index > 0) {
                            filed = ps.substring(0, index);
                            property = ps.substring(index + 1);
                        }
                        // Only names that match a control are read from the model; any other name
                        // is passed literally, e.g. "1".
                        if (getControl(filed) != null) {
                            Object value = getModel().getValue(filed);
                            // A base-data value passes the named property, or its id when no
                            // property is given.
                            if (value instanceof DynamicObject) {
                                if (StringUtils.isNotEmpty(property)) {
                                    realparam.add(((DynamicObject) value).get(property));
                                } else {
                                    realparam.add(((DynamicObject) value).get("id"));
                                }
                            } else {
                                // 字段未填时仍占其参数位
                                realparam.add(value);
                            }

                        } else {
                            // The literal string keeps its place in the SQL parameter order.
                            realparam.add(ps);
                        }
                    }

                    // With no parameters the SQL is used as is; otherwise the values fill its
                    // placeholders in order.
                    QFilter qf = CollectionUtils.isEmpty(realparam) ? QFilter.of(sql) : QFilter.of(sql, realparam.toArray());
                    ((BasedataEdit) e.getControl()).setQFilter(qf);
                }
            });
        }
    }

}
