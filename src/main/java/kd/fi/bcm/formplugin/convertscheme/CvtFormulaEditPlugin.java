/*
 * Runs a modal page for editing a conversion formula and returns the checked expression to the
 * parent view. The user builds the formula from operator buttons, factor and exchange combos, and
 * nested function panels. Each inserted token gets a random sign. The page cache maps that sign to
 * its encoded expression, and sign plus "name" to its display text, while the custom text control
 * shows only display text. On confirm the control is asked for its text; the resulting getText
 * event turns signs back into expressions, validates them, hands a formula pair to the parent and
 * closes. Function panels report back through closedCallBack, keyed by action id.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Implements DynamicPage so that initialize can bind control mappings from a page object when one
 * is registered for this view.
 */
public class CvtFormulaEditPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Used only in closedCallBack, to log failures when a returned formula cannot be translated to
     * display text.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(CvtFormulaEditPlugin.class);

    /**
     * Prefix for the signs of tokens inserted by addFactor from the factor, exchange and
     * preset-rate combos.
     */
    public final static String CVTFORMULACV = "cvtformulacb";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String FORMULA = "formula";
    private static final String EXCHANGE = "exchange";
    private static final String PRE_EXCHANGE = "preexchange";
    private static final String EXCHANGE_INFO = "exchangeInfo";
    private static final String CVT_FACTOR = "cvtfactor";
    private static final String ISRATE = "israte";

    /**
     * Comma-separated button captions sent as "ishide" with every updateText payload while the
     * page is in rate mode, so the client hides those buttons.
     */
    private static final String HIDEBTNS = "f(x),abs,if,and,or,len,>,<>,<,>=,<=,=";

    @Override
    public void initialize() {
        super.initialize();
        // bindCtrlMapping is called only when a page object exists for this view.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Operator buttons are registered alongside confirm; only confirm gets its own handling in
        // click.
        this.addClickListeners("btn_del", "btn_+", "btn_-", "btn_*", "btn_/", "btn_(", "btn_)", "btn_v");
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: setComboBox caches the exchange map, and customView sets the rate-mode
        // flag that packFormula reads, so both must run before buildEditPage renders an existing
        // formula.
        super.afterCreateNewData(e);
        setComboBox();
        customView();
        buildEditPage();
    }

    /**
     * 根据来源自定义视图
     */
    private void customView() {
        // Custom param "showtype" equal to "1" hides the factor, rights and preset-rate fields.
        String showtype = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
        if ("1".equals(showtype)) {
            // showtype=1 时隐藏折算因子、权益和预置汇率
            this.getView().setVisible(Boolean.FALSE, CVT_FACTOR, "rights", "presetrate");
        }
        // Opening from bcm_rateformulasetting switches on rate mode: presetrate becomes visible
        // even if showtype hid it, and ISRATE="1" is cached for later payloads and error messages.
        if ("bcm_rateformulasetting".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            this.getView().setVisible(Boolean.TRUE, "presetrate");
            this.getPageCache().put(ISRATE, "1");
        } else {
            this.getView().setVisible(Boolean.FALSE, "presetrate");
        }
        // Resets the editor text to empty, with the hide list attached in rate mode.
        CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        if (Objects.equals(this.getPageCache().get(ISRATE), "1")) {
            data.put("ishide", HIDEBTNS);
        }
        data.put("data", "");
        custom.setData(data);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // The value is read back from the model. A null value, such as the one written by the
        // reset at the end, is skipped.
        Object newValue = this.getModel().getValue(key);
        if (newValue == null)
            return;

        String number = String.valueOf(newValue);
        if (key.equals(CVT_FACTOR)) {
            // Maps the picked factor number to its enum name for display; addFactor stores the
            // encoded CVT expression.
            String name = CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number).getName();
            this.addFactor(key, name, number);

        } else if (key.equals(EXCHANGE) || key.equals(PRE_EXCHANGE)) {
            // Exchange names come from the map cached by setComboBox, which is keyed by bare
            // account number. Previous-period combo values carry a "pre" prefix, so "preX" is
            // looked up as "X" and its name is wrapped in the previous-period template.
            Map<String, String> exchangeInfo = (Map<String, String>) ObjectSerialUtil
                    .deSerializedBytes(this.getPageCache().get(EXCHANGE_INFO));
            String name = key.startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN
                    , new Object[0]), exchangeInfo.get(number.replaceFirst("pre", ""))) : exchangeInfo.get(number.replaceFirst("pre", ""));
            this.addFactor(key, name, number);

        } else if (key.equals("rights")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

            // "inv" and "esp" open different modal function panels. Their results come back
            // through closedCallBack under the exact ids invformulacb or espformulacb.
            if ("inv".equals(number)) {
                formShowParameter.setFormId("bcm_invfunctionset");
                CloseCallBack closeCallBack = new CloseCallBack(this, "invformulacb");
                formShowParameter.setCloseCallBack(closeCallBack);
            } else if ("esp".equals(number)) {
                formShowParameter.setFormId("bcm_espfunctionset");
                CloseCallBack closeCallBack = new CloseCallBack(this, "espformulacb");
                formShowParameter.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(formShowParameter);
        } else if ("presetrate".equals(key)) {
            // Any preset rate is shown with the current-year-average-rate name but stored under
            // the exchange key, e.g. CVT("exchange@value").
            String name = CvtFactorEnum.CurYearAvgRate.getName();
            this.addFactor(EXCHANGE, name, number);
        }

        // Clears the field so the combos act as one-shot pickers and the same item can be chosen
        // again.
        this.getModel().setValue(key, null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("confirm")) {
            // Sets the save flag and then asks the client for its text. The client answers with a
            // getText event, and the flag tells customEvent that this event must save rather than
            // only refresh.
            this.getPageCache().put("issave", "true");
            CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
        }
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        switch (eventArgs.getEventName()) {
            // The f(x) event carries the sign of the clicked token, or nothing when a new V
            // formula is wanted.
            case "f(x)":
                String key = eventArgs.getEventArgs();
                if (StringUtils.isEmpty(key)) {
                    // 无key，新建
                    VFormula v = buildDefaultFormula();
                    // A new panel starts from a V formula with default members, and its callback
                    // id becomes "formulacb".
                    showVPanel("formula_fx_", null, v.toString());

                } else if (key.startsWith("formula_fx_")) {
                    // 继续上次的编辑过程
                    showVPanel("formula_fx_", key, this.getPageCache().get(key));

                } else if (key.startsWith("invformulacb")) {
                    showVPanel("invformulacb", key, this.getPageCache().get(key));

                } else if (key.startsWith("espformulacb")) {
                    showVPanel("espformulacb", key, this.getPageCache().get(key));
                }
                break;
            case "getText":
                String text = eventArgs.getEventArgs();
                // Save path. The flag is removed first, so any later getText is treated as a plain
                // refresh.
                if (this.getPageCache().get("issave") != null) {
                    this.getPageCache().remove("issave");
                    boolean startWithEq = false;
                    // Drops newlines and every Unicode control or format character (\p{C}) before
                    // the text is checked.
                    text = text.replaceAll("\n", "");
                    text = text.replaceAll("\\p{C}", "");
                    if (StringUtils.isEmpty(text)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写折算公式", "CvtFormulaEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                        break;
                    }
                    // A leading "=" is removed and remembered, so the parent can show a tip once
                    // saving succeeds.
                    if (text.startsWith("=")) {
                        text = text.replaceFirst("=", "");
                        startWithEq = true;
                    }
                    if (ChkCheckServiceHelper.isChinese(text)) {
                        throw new KDBizException(
                                ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。", "CvtFormulaEditPlugin_2",
                                        FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                    // 保存
                    Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, this.getPageCache());
                    String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
                    FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
                    // Rejects text that yields no pooled function and is not a number. A plain
                    // constant passes, because getBigDecimal returns a BigDecimal for it; a null
                    // result fails instanceof.
                    if (!poolMng.iterator().hasNext() && !(ExtDataServiceHelper.getBigDecimal(exepr) instanceof BigDecimal)) {
                        String msg = ResManager.loadKDString("请检查折算公式。", "CvtFormulaEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
                        if (Objects.equals(this.getPageCache().get(ISRATE), "1")) {
                            msg = ResManager.loadKDString("请检查汇率公式。", "CvtFormulaEditPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
                        }
                        throw new KDBizException(msg);
                    }
                    CheckedFormulaUtil.FormulaBuilder formulas = (CheckedFormulaUtil.FormulaBuilder) resultList[0];
                    CheckedFormulaUtil.checkCanExcecuteDiff((String) resultList[1],formulas.getCompsb().toString(), false);
                    // The pair holds the joined expression and its analysed display text, and is
                    // returned to the parent.
                    Pair<String, String> result = getFormula(formulas);
                    returnDataToParent(result);
                    if (startWithEq) {
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("无需写入=等号。", "CvtFormulaEditPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                    // The page closes only when every check passed; any exception above leaves it
                    // open for correction.
                    this.getView().close();
                    break;
                }
                // Refresh path: signs in the text are rebuilt from the cache, and the result is
                // pushed back with updateText.
                CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
                String newtext = FormulaServiceHelper.rebuildFormula(text, this.getPageCache());
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                if (Objects.equals(this.getPageCache().get(ISRATE), "1")) {
                    data.put("ishide", HIDEBTNS);
                }
                data.put("data", newtext);
                custom.setData(data);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
        Object data = e.getReturnData();
        // Null return data, for example a cancelled panel, leaves the cache and the text
        // untouched.
        if (data != null) {
            String formula = "";
            String sign = "";
            // Re-edit branches send this text request instead of inserting. The getText reply,
            // without the save flag, rebuilds the display from the updated cache.
            Object packGetText = CheckedFormulaUtil.packGetText();
            Map<String, String> dataCache = Maps.newHashMap();
            if ("formulacb".equals(key)) {
                formula = data.toString();
                // A new token gets a fresh sign. If translation throws, the error is logged and no
                // text is inserted, but the formula is still cached under the sign.
                sign = this.getComboSign("formula_fx_");
                dataCache.put(sign, formula);
                try {
                    String returnData = InvestServiceHelper.translateInvformla(formula, this.getModelId());
                    dataCache.put(sign + "name", returnData);
                    custom.setData(FormulaServiceHelper.packAddText(sign, returnData));
                } catch (Exception e1) {
                    log.error("error", e1);
                }
            } else if (key.startsWith("formula_fx_")) {
                formula = data.toString();
                // Re-editing keeps the existing sign so the token in the text stays in place. Only
                // the cached expression and its name change.
                sign = key;
                try {
                    String vFormulaName = InvestServiceHelper.translateInvformla(formula, this.getModelId());
                    dataCache.put(key, formula);
                    dataCache.put(key + "name", vFormulaName);
                } catch (Exception e1) {
                    log.error("error", e1);
                }
                custom.setData(packGetText);
            } else if (key.equals("invformulacb") || key.equals("espformulacb")) {
                sign = this.getComboSign(key);
                // Inv and esp panels return a HashMap that holds both the expression under
                // "formula" and its display text under "name".
                formula = ((HashMap) data).get("formula").toString();
                String invFormulaName = ((HashMap) data).get("name").toString();
                dataCache.put(sign, formula);
                dataCache.put(sign + "name", invFormulaName);
                custom.setData(FormulaServiceHelper.packAddText(sign, invFormulaName));
            } else if (key.startsWith("invformulacb") || key.startsWith("espformulacb")) {
                sign = key;
                formula = ((HashMap) data).get("formula").toString();
                String invFormulaName = ((HashMap) data).get("name").toString();
                dataCache.put(sign, formula);
                dataCache.put(sign + "name", invFormulaName);
                custom.setData(packGetText);
            }
            // Writes the collected entries, then writes sign to formula once more, so the
            // expression is cached even when translation failed.
            this.getPageCache().put(dataCache);
            this.getPageCache().put(sign, formula);
        }
    }

    private Pair<String, String> getFormula(CheckedFormulaUtil.FormulaBuilder formulas) {
        // Joins the left side, the comparison operator and the right side into one expression
        // string.
        String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString() + formulas.getRigntsb().toString();
        // No page cache is passed here, unlike packFormula, so analysis works on the expression
        // alone.
        return new Pair<>(formula, FormulaServiceHelper.analyCvtFullFormula(formula, null, this.getModelId()));

    }

    /**
     * 设置下拉框的值
     */
    private void setComboBox() {
        ComboEdit cvtFactor = (ComboEdit) this.getControl(CVT_FACTOR);
        List<ComboItem> factors = new ArrayList<>(10);
        // Factor items come from the enum's current-usage list; the item value is the factor
        // number.
        for (CvtFactorEnum4Edit factor : CvtFactorEnum4Edit.getCurrentUsage()) {
            factors.add(new ComboItem(new LocaleString(factor.getName()), factor.getNumber()));
        }
        cvtFactor.setComboItems(factors);

        ComboEdit exchange = (ComboEdit) this.getControl(EXCHANGE);
        ComboEdit preExchange = (ComboEdit) this.getControl(PRE_EXCHANGE);

        List<ComboItem> items = new ArrayList<>();
        List<ComboItem> preItems = new ArrayList<>();

        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Exchange items are the model's account members under the parent "ExchangeRate", ordered
        // by dseq. Each gets a previous-period twin whose value is "pre" plus the number.
        qFilter.and("parent.number", "=", "ExchangeRate");

        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "name,number", new QFilter[]{qFilter}, "dseq");
        for (DynamicObject dot : cols) {
            String name = dot.getString("name");
            String number = dot.getString("number");
            items.add(new ComboItem(new LocaleString(name), number));
            preItems.add(new ComboItem(new LocaleString(String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN
                    , new Object[0]), name)), "pre" + number));
        }
        exchange.setComboItems(items);
        preExchange.setComboItems(preItems);

        // The exchange map is loaded separately from the combo query and cached serialized,
        // because propertyChanged and transFormula need it on later requests.
        this.getPageCache().put(EXCHANGE_INFO, ObjectSerialUtil.toByteSerialized(FormulaServiceHelper.getExchangeInfoMap(modelId)));
    }

    private void buildEditPage() {
        // Only a non-null "formula" custom param is rendered; otherwise the text cleared in
        // customView stays empty.
        String formula = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
        if (formula != null) {
            CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
            custom.setData(packFormula(formula));
        }
    }

    private void addFactor(String key, String value, String number) {
        CustomControl custom = (CustomControl) getView().getControl("cvtformulasettingtext");
        // Each insertion gets its own sign, so the same factor can appear several times with
        // separate cache entries.
        String sign = this.getComboSign(CVTFORMULACV);
        // Encodes the token as CVT("key@number"), e.g. key "cvtfactor" and number "X" give
        // CVT("cvtfactor@X").
        number = "CVT(\"" + key + "@" + number + "\")";
        this.getPageCache().put(sign, number);
        // The token is inserted as non-editable text showing the display name, while its sign keys
        // the expression in the cache.
        custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
    }

    private String getComboSign(String type) {
        // Five random alphanumerics are lower-cased with the English locale, so the result does
        // not depend on the server locale.
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 将公式转换成中文公式
     */
    private Pair<String, String> transFormula(String formula) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder chinese = new StringBuilder();
        try {
            Map<String, String> exchangeInfo = (Map<String, String>) ObjectSerialUtil
                    .deSerializedBytes(this.getPageCache().get(EXCHANGE_INFO));
            // Parsing yields an encoded string p1 and a list of functions p2. The loop walks p1,
            // and at each complete factor found at an uppercase letter it appends the translation
            // of the next function in p2.
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    // Uppercase letters that do not complete a factor are neither copied nor
                    // translated; every other character is copied as is.
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        chinese.append(transToChinese(pair.p2.get(flag), exchangeInfo));
                        flag++;
                    }
                } else {
                    chinese.append(pair.p1.charAt(i));
                }
            }
        } catch (Exception e) {
            // Any failure in parsing or translation surfaces as one generic message to check the
            // formula.
            throw new KDBizException(
                    ResManager.loadKDString("请检查折算公式", "CvtFormulaEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        return Pair.onePair(formula, chinese.toString());
    }

    /**
     * 转成中文，公式中的功能项带着编码，如CVT("cvtfactor@...")
     *
     * @param f IFormula对象
     * @return 转换成中文后的字符串
     */
    private String transToChinese(IFormula f, Map<String, String> exchangeInfo) {
        // Translates by function name, and any name not handled below yields an empty string.
        StringBuilder chinaName = new StringBuilder();
        if (f.getName().equals("CVT")) {
            // The first CVT parameter is split on "@" into the combo key and the item number.
            String[] number = (f.getParamList().get(0)).toString().split("@");
            if (number[0].equals(CVT_FACTOR)) {
                chinaName.append(
                        (CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1])).getName());
            } else if (number[0].equals(EXCHANGE) || number[0].equals(PRE_EXCHANGE)) {
                // Previous-period numbers are stripped of "pre" before lookup and wrapped in the
                // template; plain numbers are looked up directly.
                chinaName.append(number[1].startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN
                        , new Object[0]), exchangeInfo.get(number[1].replaceFirst("pre", ""))) : exchangeInfo.get(number[1]));
            } else if (number[0].equals("rights")) {
                chinaName.append(ResManager.loadKDString("等效持股比例", "CvtFormulaEditPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        } else if (f.getName().equals(FormulaEnum.Inv.name())) {
            // Inv parameters 1 and 2 are account and change-type numbers. Their member names in
            // this model are joined with '|'.
            String aNumber = (f.getParamList().get(1)).toString();
            String ctNumber = (f.getParamList().get(2)).toString();
            DynamicObject account = DimensionServiceHelper
                    .queryMemberNameByNumber("bcm_accountmembertree", this.getModelId(), aNumber);
            DynamicObject changeType = DimensionServiceHelper
                    .queryMemberNameByNumber("bcm_changetypemembertree", this.getModelId(), ctNumber);
            chinaName.append(account.getString("name"));
            chinaName.append('|').append(changeType.getString("name"));
        } else if (f.getName().equals(FormulaEnum.Esp.name())) {
            String invType = (f.getParamList().get(0)).toString();
            String numberType = (f.getParamList().get(1)).toString();
            // Esp takes the holder-type name from parameter 1 unless parameter 0 is "4" or "5".
            String name = HolderTypeEnum.getNameByNumber(numberType);
            // 类型为4或5时统一返回UniteScale的名称
            if ("4".equals(invType) || "5".equals(invType)) {
                name = HolderTypeEnum.UniteScale.getName();
            }
            chinaName.append(name);
        } else if (f.getName().equals("V")) {
            String oldValue = f.toString();
            // V formulas are translated by the check service with the account and change-type
            // dimensions.
            chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue, this.getModelId(),
                    1, "account;changetype"));
        }
        return chinaName.toString();
    }

    private VFormula buildDefaultFormula() {
        VFormula v = new VFormula();
        v.initParam(new ParamList());
        QFilter qf = new QFilter("model.id", "=", Long.valueOf(this.getModelId()));
        QFilter[] qfs = {qf};
        String selectFields = "id,name,number,shortnumber,issysdimension";
        // Walks every dimension of the model, in query order, and adds one fixed default member
        // per matching dimension to the V formula.
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs);
        for (DynamicObject dim : dcs) {
            String shortnumber = dim.getString("shortnumber");
            boolean issysdimension = dim.getBoolean("issysdimension");

            // The currency branch has no continue, so a currency dimension also reaches the checks
            // below.
            if (DimTypesEnum.CURRENCY.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + "EC");
                v.getParamList().add(pi);
            }

            // Audit trail gets ATTotal only when that dimension exists; otherwise it falls through
            // to the non-system rule.
            if (isExistAuditTrailDimension() && (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shortnumber))) {
                ParamItem pi = new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATTotal");
                v.getParamList().add(pi);
                continue;
            }

            if (DimTypesEnum.INTERCOMPANY.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone");
                v.getParamList().add(pi);
                continue;
            }

            if (DimTypesEnum.MYCOMPANY.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + "MCNone");
                v.getParamList().add(pi);
                continue;
            }

            if (DimTypesEnum.MULTIGAAP.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + "PRCGAAP");
                v.getParamList().add(pi);
                continue;
            }

            if (DimTypesEnum.DATASORT.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual");
                v.getParamList().add(pi);
                continue;
            }

            // Any other non-system dimension defaults to its own None member, e.g. short number
            // "XX" gives "XX.XXNone".
            if (!issysdimension) {
                ParamItem pi = new ParamItem(shortnumber + "." + shortnumber + "None");
                v.getParamList().add(pi);
            }
        }
        return v;
    }

    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        CloseCallBack closeCallBack;
        // A null key or a formula_fx_ key opens the V formula panel. A null key gets the callback
        // id "formulacb", and an existing key is reused so closedCallBack takes its re-edit
        // branch.
        if (key == null || key.startsWith("formula_fx_")) {
            formShowParameter.setFormId("bcm_vformula");
            if (key != null) {
                // VFormula编辑过程继续，返回时同一套逻辑
                closeCallBack = new CloseCallBack(this, key);
            } else {
                // 首次新建
                closeCallBack = new CloseCallBack(this, "formulacb");
            }
        } else {
            // Inv and esp panels always use the full sign as callback id, which closedCallBack
            // matches by prefix as a re-edit.
            if (key.startsWith("invformulacb")) {
                formShowParameter.setFormId("bcm_invfunctionset");
                closeCallBack = new CloseCallBack(this, key);
            } else {
                formShowParameter.setFormId("bcm_espfunctionset");
                closeCallBack = new CloseCallBack(this, key);
            }
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        // The child panel receives the model id, a serialized ticketer describing the model's
        // dimensions, and the expression to edit.
        FormulaTicketer<DynamicObject> ticketer = buildTicketer();
        formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));

        formShowParameter.setCustomParam(FORMULA, param);
        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);

    }

    private FormulaTicketer buildTicketer() {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
        IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(this.getModelId());
        for (DynamicObject obj : alldims) {
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            // Entity and the period, fiscal-year, scene and process trees are keyed by entity name
            // and have no validator. Every other dimension is keyed by sugarF7Key and checked with
            // the not-null validator.
            if ("bcm_entitymembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<>(entity, name, null, false, false, false));
            } else if ("bcm_periodmembertree".equals(entity)
                    || "bcm_fymembertree".equals(entity)
                    || "bcm_scenemembertree".equals(entity)
                    || "bcm_processmembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<>(entity, name, null, true, true, false));
            } else {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<>(entity, name, notnull, true, true, true));
            }
        }
        return ticketer;
    }

    private Object packFormula(String formula) {
        JSONObject data = new JSONObject();
        // Analysis receives the page cache and the model id, and its output becomes the editor
        // text; rate mode adds the hide list.
        data.put("data", FormulaServiceHelper.analyCvtFullFormula(formula, this.getPageCache(), this.getModelId()));
        data.put("operate", "updateText");
        if (Objects.equals(this.getPageCache().get(ISRATE), "1")) {
            data.put("ishide", HIDEBTNS);
        }
        return data;
    }
}
