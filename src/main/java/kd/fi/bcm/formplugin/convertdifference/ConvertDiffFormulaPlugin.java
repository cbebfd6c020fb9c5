/*
 * Drives a form page that edits a convert-difference formula in the custom text control
 * "cvtformulasettingtext". Each formula factor lives in the page cache under a random key that
 * starts with "formula_fx_" or "formula_temp_", and the control shows factors as {"key","display"}
 * pieces. The parent page sends commands through dealMsg. For a save, the check model is stored
 * under SAVEDATA and the control is asked for its text. The reply arrives as the "getText" custom
 * event, which is checked by checkAndBuildSaveFormula and sent back to "bcm_convertdiffmainpage".
 * The "f(x)" event opens a modal factor editor, and closedCallBack writes its result back into the
 * cache. Editing an existing record parses the stored formula and rebuilds those cache entries.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.convert.util.ConvertDiffHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 
 * 折算差额公式配置插件
 *
 */
public class ConvertDiffFormulaPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {

    /**
     * Cache key whose presence makes the next "getText" reply a save request rather than a display
     * refresh; it holds the check model JSON sent by the parent page.
     */
    private static final String SAVEDATA = "savedata";
    /**
     * Cache key for the serialized list of dimension maps (keys "number" and "name") received with
     * "cacheMap"; buildTicketer reads it to add extra tickets.
     */
    private static final String MAPCACHE = "mapcache";

    @Override
    public void initialize() {
        super.initialize();
        // The control mapping is bound only when getPage returns a page for this view.
        if (getPage(this.getView()) != null) {
            getPage(this.getView()).bindCtrlMapping(this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the control when the page opens in edit mode or from a check formula; a brand-new
        // formula starts with empty text.
        checkAndBuildEditPage();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the two events raised by the formula text control.
        switch (e.getEventName()) {
            case "f(x)":
                // The argument is the cache key of the clicked factor. An empty key opens the
                // editor on a default formula as a new factor. Otherwise the key prefix picks the
                // ticket type, and a key with neither prefix does nothing.
                String key = e.getEventArgs();
                if (StringUtils.isEmpty(key)) {
                    VFormula v = buildDefaultFormula();
                    showVPanel("formula_fx_", null, v.toString());
                } else if (key.startsWith("formula_fx_")) {
                    showVPanel("formula_fx_", key, this.getPageCache().get(key));
                } else if (key.startsWith("formula_temp_")) {
                    showVPanel("formula_temp_", key, this.getPageCache().get(key));
                }
                break;
            case "getText":
                // The control returns its whole text. Each factor is expected as {"key"} with the
                // cache key inside the quotes.
                String text = e.getEventArgs();
                // 去掉换行符和不可见字符
                text = text.replaceAll("\n", "");
                // \p{C} drops Unicode control, format and private-use characters such as
                // zero-width spaces, which would otherwise break the checks below.
                text = text.replaceAll("\\p{C}", "");
                String serial = this.getPageCache().get(SAVEDATA);
                if (StringUtils.isNotEmpty(serial)) {// 保存 关闭层级检查层级
                    try {
                        // The flag is cleared before any check, so a failed save leaves nothing
                        // pending and the next reply is treated as a refresh.
                        this.getPageCache().remove(SAVEDATA);
                        if (StringUtils.isEmpty(text)) {
                            throw new KDBizException(ResManager.loadKDString("请填写公式。", "ConvertDiffFormulaPlugin_0", "fi-bcm-formplugin",
                                    new Object[0]));
                        }
                        JSONObject checkModel = JSON.parseObject(serial);
                        if (ChkCheckServiceHelper.isChinese(text)) {
                            throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。",
                                    "ConvertDiffFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        }

                        // On success the filled check model goes to the main page. On a
                        // KDBizException the message text is sent under the same operation
                        // instead. Exceptions of other types are not caught here.
                        checkAndBuildSaveFormula(text, checkModel);
                        CommandParam com1 = new CommandParam("bcm_convertdiffformula", "bcm_convertdiffmainpage",
                                this.getPageCache().get("operation"), checkModel);
                        sendMsg(this.getView(), com1);
                    } catch (KDBizException kde) {
                        CommandParam com1 = new CommandParam("bcm_convertdiffformula", "bcm_convertdiffmainpage",
                                this.getPageCache().get("operation"), kde.getMessage());
                        sendMsg(this.getView(), com1);
                    }
                    // A save reply does not rewrite the control text.
                    return;
                }
                CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
                // Outside a save, each factor's display text is rebuilt from the cache so the
                // control shows current translations.
                String newtext = rebuildDatabyFormula(text, this.getPageCache(), getModelId());
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                data.put("data", newtext);
                custom.setData(data);
                break;
            default:
                break;
        }

    }

    /**
     * Splits the saved formula at its first '=' and validates each side. The results are written
     * into checkModel under the keys leftformula, leftformulatmp, rightformula, rightformulatmp,
     * isatreplaced and comparetype. resultList[0] is used as the actual formula, [1] as its
     * template form, and [2] as the expression checked for executability.
     */
    private void checkAndBuildSaveFormula(String text, JSONObject checkModel) {

        String[] resultList = CheckedFormulaUtil.getFormulaForDiff(text, getPageCache());
        String actualFormula = resultList[0];
        String actualFormulaTemplate = resultList[1];

        int equalPosition = actualFormula.indexOf('=');
        // 新增校验和关账校验缓存公式
        if (Objects.equals(this.getPageCache().get("operation"), "closingCheck")
                || Objects.equals(this.getPageCache().get("operation"), "addCheck")) {
            // For the closingCheck and addCheck operations the template formula reaches the parent
            // cache before any check runs, so it is stored even if a check below throws.
            this.getView().getParentView().getPageCache().put("curformula", actualFormulaTemplate);
        }
        if (equalPosition > -1) {
            // At least one character must follow the '='. For example, "X=" has length 2 and '='
            // at 1, so it needs length 3 and fails.
            if (actualFormula.length() < equalPosition + 2) {
                throw new KDBizException(ResManager.loadKDString("右公式填写错误。", "ConvertDiffFormulaPlugin_2", "fi-bcm-formplugin",
                        new Object[0]));
            }
            String nextCom = actualFormula.substring(equalPosition + 1, equalPosition + 2);
            // Rejects "==", "=<" and "=>" right after the first '=', so only a plain '='
            // comparison gets through here.
            if ("=".equals(nextCom) || "<".equals(nextCom) || ">".equals(nextCom)) {
                throw new KDBizException(ResManager.loadKDString("公式中必须有等号。", "ConvertDiffFormulaPlugin_3", "fi-bcm-formplugin",
                        new Object[0]));
            }
            String leftFormula = actualFormula.substring(0, equalPosition);
            checkLeftFormula(leftFormula);

            // 校验右边可执行和不可执行校验
            String exepr = resultList[2];
            // Only the part after the first '=' of the executable expression is checked, with '='
            // as the operator.
            CheckedFormulaUtil.checkCanExcecuteDiff(exepr.substring(exepr.indexOf('=') + 1), "=", false);

            // 检查紧张成员是否存在和执行替换
            String lc = ConvertDiffHelper.replaceLeftformulaAT2C(getModelId(), leftFormula);
            String leftFormulaTemp = actualFormulaTemplate.substring(0, actualFormulaTemplate.indexOf('='));
            String lctemp = ConvertDiffHelper.replaceLeftformulaAT2C(getModelId(), leftFormulaTemp);
            boolean isatreplaced = !leftFormula.equals(lc);
            checkModel.put("isatreplaced", isatreplaced);
            // 更新缓存
            if (isatreplaced) {
                // After a replacement, the new audit trail member must exist, and the cached
                // factor is rewritten to match what is saved.
                checkTraDif(lc);
                replaceAtCache(text, this.getPageCache());
            }
            checkModel.put("leftformula", lc);
            checkModel.put("leftformulatmp", lctemp);
            checkModel.put("rightformula", actualFormula.substring(equalPosition + 1));
            checkModel.put("rightformulatmp", actualFormulaTemplate.substring(actualFormulaTemplate.indexOf('=') + 1));
            // Comparison type is always stored as the string index of EQUAL.
            checkModel.put("comparetype", String.valueOf(CHKTypeEnum.EQUAL.getIndex()));
        } else {
            throw new KDBizException(ResManager.loadKDString("公式中必须有等号。", "ConvertDiffFormulaPlugin_3", "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 按缓存中的公式重新生成显示文本
     *
     * @param data
     * @param pageCache
     * @param modelId
     * @return
     */
    private String rebuildDatabyFormula(String data, IPageCache pageCache, long modelId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '{') {
                sb.append(c);
                i++;
                sb.append(data.charAt(i));
                i++;
                // 读取缓存键
                StringBuilder keysb = new StringBuilder();
                for (; i < data.length(); i++) {
                    c = data.charAt(i);
                    sb.append(c);
                    if (c == '\"') {
                        break;
                    } else {
                        keysb.append(c);
                    }
                }
                String key = keysb.toString();
                String text = "";
                // The template-bearing version of the factor is preferred when one is cached, so
                // template factors show their template reference.
                if (pageCache.get(key + "formula_withtemp") != null) {
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key + "formula_withtemp"), modelId, 3);
                } else {
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key), modelId, 3);
                }
                sb.append(",\"");
                sb.append(text);
                sb.append('\"');
                i++;
                sb.append(data.charAt(i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 限制审计追溯
     * 
     * @param leftFormula
     */
    private void checkTraDif(String leftFormula) {
        if (StringUtil.isEmptyString(leftFormula)) {
            return;
        }
        int fin = leftFormula.indexOf("\"AT.");
        int din = 0;
        for (int i = fin + 1; i < leftFormula.length(); i++) {
            if (leftFormula.charAt(i) == '\"') {
                din = i;
                break;
            }
        }
        // fin + 4 skips the four characters of "AT. so only the member number is taken.
        String atMember = leftFormula.substring(fin + 4, din);
        if (!QueryServiceHelper.exists("bcm_audittrialmember", new QFilter("number", "=", atMember).toArray())) {
            throw new KDBizException(
                    ResManager.loadKDString("审计线索缺少预置成员，请先到折算标准设置指定折算差成员。", "ConvertDiffFormulaPlugin_4",
                            "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 替换掉预置AT成员
     *
     * @param text
     * @param pageCache
     */
    private void replaceAtCache(String text, IPageCache pageCache) {
        if (StringUtil.isEmptyString(text)) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                // Skips the '{' and the opening quote so the key starts at i.
                i = i + 2;
                StringBuilder keysb = new StringBuilder();
                for (; i < text.length(); i++) {
                    c = text.charAt(i);
                    if (c == '\"') {
                        break;
                    } else {
                        keysb.append(c);
                    }
                }
                String key = keysb.toString();
                String value = pageCache.get(key);
                if (value != null) {
                    pageCache.put(key, ConvertDiffHelper.replaceAT(getModelId(), value));
                }
                String withTemp = pageCache.get(key + "formula_withtemp");
                if (withTemp != null) {
                    pageCache.put(key + "formula_withtemp",
                            ConvertDiffHelper.replaceAT(getModelId(), withTemp));

                }
                return;
            }
        }
    }

    /**
     * Rules for the left side: it must not be empty, and it may hold at most one V(" which, when
     * present, must start the text. Its first ')' must be its last character. If it names an
     * account with "A., that account must be a leaf in this model. For example, V("A.1001") passes
     * only if 1001 is a leaf, or is not found at all.
     */
    private void checkLeftFormula(String leftformula) {
        if (StringUtil.isEmptyString(leftformula)) {
            throw new KDBizException(ResManager.loadKDString("请检查公式", "ConvertDiffFormulaPlugin_8", "fi-bcm-formplugin",
                    new Object[0]));
        }

        int firstVPos = leftformula.indexOf("V(\"");
        int lastVPos = leftformula.lastIndexOf("V(\"");
        // If there is no V(" both positions are -1, so the check passes. Two occurrences, or one
        // not at index 0, fail.
        if (firstVPos != lastVPos || firstVPos > 0) {
            throw new KDBizException(ResManager.loadKDString("等式左边只能有一个报表项。", "ConvertDiffFormulaPlugin_6", "fi-bcm-formplugin",
                    new Object[0]));
        }

        // A ')' before the end means text follows the item, for example V("A.1")+1.
        if (leftformula.indexOf(')') != leftformula.length() - 1) {
            throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "ConvertDiffFormulaPlugin_5", "fi-bcm-formplugin",
                    new Object[0]));
        }
        int fin = leftformula.indexOf("\"A.");
        if (fin < 0) {
            return;
        }

        int din = 0;
        for (int i = fin + 1; i < leftformula.length(); i++) {
            if (leftformula.charAt(i) == '\"') {
                din = i;
                break;
            }
        }
        // An empty account number, as in "A.", skips the leaf check.
        if (din <= fin + 3) {
            return;
        }
        String acountNum = leftformula.substring(fin + 3, din);
        QFilter q = new QFilter("number", "=", acountNum).and("model", "=", getModelId());
        DynamicObject d = QueryServiceHelper.queryOne("bcm_accountmembertree", "isleaf", q.toArray());
        // A number not found in bcm_accountmembertree for the model is not rejected here.
        if (d != null) {
            if (!d.getBoolean("isleaf")) {
                throw new KDBizException(ResManager.loadKDString("等式左边科目成员必须是明细科目",
                        "ConvertDiffFormulaPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if ("formulacb".equals(key)) {
            if (cb.getReturnData() != null) {
                String formula = cb.getReturnData().toString();
                String sign = getComboSign("formula_fx_");
                getPageCache().put(sign, formula);
                this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
                CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
                custom.setData(CheckedFormulaUtil.packAddText(sign, getChinessFormula(formula)));
            }
        } else if (key.startsWith("formula")) {
            if (cb.getReturnData() != null) {
                String formula = cb.getReturnData().toString();
                getPageCache().put(key, formula);
                String tmpnumber = getPageCache().get(key + "formula_temp");
                if (StringUtils.isNotEmpty(tmpnumber)) {
                    // Every V( gets "@TMP.<number>" as its first argument. For example, V("A.1")
                    // with template number T01 becomes V("@TMP.T01","A.1").
                    String formulatmp = formula.replaceAll("V\\(", "V\\(\"@TMP." + tmpnumber + "\",");
                    getPageCache().put(key + "formula_withtemp", formulatmp);
                }
                CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");

                // Asks the control for its text. Since SAVEDATA is not set, the reply refreshes
                // every display through rebuildDatabyFormula.
                custom.setData(CheckedFormulaUtil.packGetText());
                this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            }
        }
    }

    @Override
    public void dealMsg(CommandParam com1) {
        String operation = com1.getOperation();
        // The parameters are, in order, the formula, the formula with its template reference, and
        // the template number.
        if ("addFormula".equals(operation)) {
            addFormulaCache("formula_temp_", com1.getParam().get(0).toString(),
                    com1.getParam().get(1).toString(), com1.getParam().get(2).toString());
            this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
            String key = getComboSign("formula_temp_");

            // 没有审计线索时补上默认成员
            String f = setDefultAT(com1.getParam().get(0).toString());
            String ftp = setDefultAT(com1.getParam().get(1).toString());
            getPageCache().put(key, f);
            getPageCache().put(key + "formula_withtemp", ftp);
            getPageCache().put(key + "formula_temp", com1.getParam().get(2).toString());

            custom.setData(CheckedFormulaUtil.packAddText(key, getChinessFormula(com1.getParam().get(1).toString())));
        } else if ("saveModel".equals(operation) || "saveModelAndAddLevel".equals(operation)) {
            JSONObject data = (JSONObject) com1.getParam().get(0);
            getPageCache().put(SAVEDATA, data.toJSONString());
            getPageCache().put("operation", operation);
            CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
        } else if ("cacheMap".equals(operation)) {
            List<Map<String, String>> doc = (List) com1.getParam().get(0);
            getPageCache().put(MAPCACHE, toByteSerialized(doc));
        } else if ("addLevel".equals(operation)) {
            CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
            getPageCache().put(SAVEDATA, "{}");
            custom.setData(CheckedFormulaUtil.packGetText());
            getPageCache().put("operation", "addCheck");

        } else if ("sureAddLevel".equals(operation)) {
            addLevel();
        } else if ("loadformchkup".equals(operation)) {
            // The parameter must be a Long record id of bcm_chkformulasetting.
            long fromchkupid = (Long) com1.getParam().get(0);
            CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
            custom.setData(this.packFormulaFromChkup(fromchkupid, this.getPageCache()));
        } else if ("closing".equals(operation)) {
            // Same flow as addLevel, but under the closingCheck operation.
            CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
            getPageCache().put(SAVEDATA, "{}");
            custom.setData(CheckedFormulaUtil.packGetText());
            getPageCache().put("operation", "closingCheck");
        }
    }

    /**
     * 公式中没有审计线索时追加默认的审计线索成员
     * 
     * @param formula
     * @return
     */
    private String setDefultAT(String formula) {
        int fin = formula.indexOf("\"AT.");
        if (fin < 0) {
            return formula.substring(0, formula.length() - 1) + ",\"AT." + "EntityInput" + "\")";
        }
        return formula;
    }

    /**
     * Type "edit" loads the record given by pkid. A "fromchkupid" parameter loads a check formula,
     * and that load runs after the edit load, setting the control data again.
     */
    private void checkAndBuildEditPage() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String type = (String) map.get("type");
        String pkid = (String) map.get("pkid");
        CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
        if (!StringUtil.isEmptyString(type)) {
            if ("edit".equals(type)) {
                custom.setData(this.packFormula(pkid, this.getPageCache()));
            }
        }
        if (map.get("fromchkupid") != null) {
            custom.setData(this.packFormulaFromChkup(map.get("fromchkupid"), this.getPageCache()));
        }

    }

    /**
     * 从检查公式打包
     * 
     * @param pkid
     * @param pageCache
     * @return
     */
    private Object packFormulaFromChkup(Object pkid, IPageCache pageCache) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pkid, "bcm_chkformulasetting");
        String lformulatemp = d.getString("lformulatemp");
        String rformulatemp = d.getString("rformulatemp");
        String formula = "";
        if (!StringUtil.isEmptyString(rformulatemp) && !StringUtil.isEmptyString(lformulatemp)) {
            String left = buildDatabyFormula(lformulatemp, pageCache, getModelId(), true);
            String right = buildDatabyFormula(rformulatemp, pageCache, getModelId(), true);
            formula = left + '=' + right;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", formula);

        // 用于启用差异公式后即马上进行编辑的场景
        String formulaStr = d.getString("lformulatemp") + '=' + d.getString("rformulatemp");
        // The parent keeps the unparsed template formula joined by '=' as the starting formula for
        // later comparison.
        this.getView().getParentView().getPageCache().put("oldformula", formulaStr);

        return data;
    }

    /**
     * The left side is always rebuilt. A right side that isSpecialFormula accepts is split into
     * plain text and V(...) items. Any other right side is rebuilt only when both sides are
     * non-empty.
     */
    private Object packFormula(String pkid, IPageCache pageCache) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pkid, "bcm_convertdiffentity");
        String lformulatemp = d.getString("lformulatemp");
        String rformulatemp = d.getString("rformulatemp");
        String formula = "";
        String left = buildDatabyFormula(lformulatemp, pageCache, getModelId(), false);
        if (ChkCheckServiceHelper.isSpecialFormula(rformulatemp)) {// 是IFELSE
            StringBuffer sb = new StringBuffer(left).append('=');
            String tempData = buildJudgeFormulaDisplay(rformulatemp, sb, pageCache, getModelId());// 获取if标签
            // Each call consumes one piece, either a text run or one V item, until nothing is
            // left.
            while (tempData.length() > 0) {// 假设取到的数据为 if..esleif..else..if..else
                tempData = buildJudgeFormulaDisplay(tempData, sb, pageCache, getModelId());
            }
            formula = sb.toString();
        } else {// 不是
            if (!StringUtil.isEmptyString(rformulatemp) && !StringUtil.isEmptyString(lformulatemp)) {
                String right = buildDatabyFormula(rformulatemp, pageCache, getModelId(), false);
                formula = left + '=' + right;
            }
        }
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", formula);
        String formulaStr = d.getString("lformulatemp") + '=' + d.getString("rformulatemp");
        this.getView().getParentView().getPageCache().put("oldformula", formulaStr);

        return data;
    }

    /**
     * Performs one step. If V( comes later, the text before it is copied and the rest returned
     * from V(. If there is no V(, everything is copied and "" returned. If V( is at 0, the text up
     * to the first ')' is rebuilt as a factor and the remainder returned. For example, IF(V("a")>0
     * gives IF( and then V("a") and >0.
     */
    private String buildJudgeFormulaDisplay(String data, StringBuffer sb, IPageCache pageCache, long modelid) {
        int beginPosition = data.indexOf("V(");
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {
            try {
                String item = data.substring(beginPosition, data.indexOf(')') + 1);
                sb.append(buildDatabyFormula(item, pageCache, modelid, false));
                return data.substring(data.indexOf(')') + 1);
            } catch (Exception e) {
                // Any exception returns "", which ends the caller's loop without appending the
                // rest.
                return "";
            }
        }
    }

    /**
     * Parses the formula into p1, where each character from A to Z marks a factor position and any
     * other character is an operator, and p2, the parsed factors in order. Each factor is cached
     * under a new random key and output as {"key","display"}. A parse failure shows a notification
     * and returns "".
     */
    private String buildDatabyFormula(String formula, IPageCache pageCache, long modelid, boolean isFromChk) {
        StringBuilder sb = new StringBuilder();
        // 使用parser 解析 然后生成
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            getView().showErrorNotification(String.format("%1$s : %2$s", ResManager.loadKDString("请检查公式", "ConvertDiffFormulaPlugin_8",
                    "fi-bcm-formplugin", new Object[0]), formula));
            return sb.toString();
        }
        int flag = 0;
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelid);
        // flag indexes p2 and moves forward only when a factor is emitted, keeping p1 positions
        // and p2 entries in step.
        for (int i = 0; i < pair.p1.length(); i++) {
            if (pair.p1.charAt(i) < 'A' || pair.p1.charAt(i) > 'Z') {// 判断是否操作符
                String oper = String.valueOf(pair.p1.charAt(i));
                sb.append(oper);
                continue;
            }

            // Positions that checkFactorComplete rejects are skipped without output or consuming a
            // factor.
            if (!ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                continue;
            }

            IFormula f = pair.p2.get(flag);
            // 票据格式从检查维护进来，审计追溯维度需要修改成输入上下文
            if (isFromChk && existAuditTrailDimension) {
                for (int j = 0; j < f.getParamList().size(); j++) {
                    ParamItem pi = f.getParamList().get(j);
                    // Only the first parameter whose prefix is the audit trail short number is
                    // changed.
                    if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(pi.toString().split("\\.")[0])) {
                        pi.fixParam(new StringExpr(DimTypesEnum.AUDITTRIAL.getShortNumber() + '.' + "EntityInput"));
                        break;
                    }
                }
            }

            String tmpnum = "";
            // Captured before the @TMP parameter is removed, so it keeps the template reference.
            String withtmp = f.toString();// 带@TMP的公式
            boolean istmp = false;
            for (int j = 0; j < f.getParamList().size(); j++) {// 去除TMP
                ParamItem pi = f.getParamList().get(j);
                String sn = pi.toString().split("\\.")[0];
                String sm = pi.toString().split("\\.")[1];
                if ("@TMP".equals(sn)) {
                    tmpnum = sm;
                    // Only the first @TMP parameter is removed. Its part after the dot becomes the
                    // template number.
                    f.getParamList().remove(pi);
                    istmp = true;
                    break;
                }
            }
            String notmp = f.toString();
            String key = "";
            String text = "";
            // A template factor stores three entries: the formula without @TMP, the formula with
            // @TMP, and the template number, which the editor uses for its template tickets. A
            // plain factor stores only its formula.
            if (istmp) {
                key = "formula_temp_" + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                pageCache.put(key, notmp);// 去除TMP后的数据
                pageCache.put(key + "formula_withtemp", withtmp);
                pageCache.put(key + "formula_temp", tmpnum);
                text = ChkFormulaServiceHelper.translateChkformla(withtmp, modelid, 3);// 活过来时的公式使用带@TMP.0001的数据
            } else {
                key = "formula_fx_" + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                pageCache.put(key, notmp);// 去除TMP后的数据
                text = ChkFormulaServiceHelper.translateChkformla(notmp, modelid, 3);
            }
            sb.append("{\"");
            sb.append(key);
            sb.append("\",\"");
            sb.append(text);
            sb.append("\"}");
            flag++;
        }
        return sb.toString();
    }

    /**
     * Builds an unsaved display setting limited to account and changetype dimensions with type
     * "1". It passes that setting, plus the model's templates of type FIX, DYNA and DYNAMICREPORT,
     * to tranFormulasQuick to produce the display text of a new factor.
     */
    private String getChinessFormula(String formula) {
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject chineseSettring = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
        chineseSettring.set("selectdims", "account;changetype");
        chineseSettring.set("type", "1");
        chineseSettring.set("model", modelId);
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{qFilter});
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name",
                new QFilter[]{qFilter.and("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()),
                        String.valueOf(TemplateTypeEnum.DYNA.getType()),
                        String.valueOf(TemplateTypeEnum.DYNAMICREPORT.getType())

                })});
        return ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, chineseSettring, templates);
    }

    /**
     * Clears the control and resets the parent's starting formula to "", so an added level starts
     * from an empty formula.
     */
    private void addLevel() {// 新增
        CustomControl custom = (CustomControl) this.getView().getControl("cvtformulasettingtext");
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", "");
        // 用于启用差异公式后即马上进行编辑的场景
        this.getPageCache(this.getView().getParentView()).put("oldformula", "");
        custom.setData(data);
    }

    /**
     * Stores the formula, its template form and the template number under one new random key of
     * the given prefix.
     */
    private void addFormulaCache(String type, String formula, String formulawithtmp, String tempnumber) {
        String sign = getComboSign(type);
        getPageCache().put(sign, formula);
        getPageCache().put(sign + "formula_withtemp", formulawithtmp);
        getPageCache().put(sign + "formula_temp", tempnumber);
    }

    /**
     * 获取指定的标志，默认是真实的公式
     * 
     * @param type
     * @return
     */
    private String getComboSign(String type) {
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Opens the modal factor editor bcm_cvtdiffvformula with the model id, the serialized ticketer
     * and the current formula. The callback action id is the factor key, so closedCallBack
     * overwrites that entry. A null key uses "formulacb" and becomes a new factor.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_cvtdiffvformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

        FormulaTicketer<DynamicObject> ticketer = buildTicketer(type, key);
        formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
        formShowParameter.setCustomParam("formula", param);
        CloseCallBack closeCallBack;
        if (key != null) {
            closeCallBack = new CloseCallBack(this, key);
        } else {
            closeCallBack = new CloseCallBack(this, "formulacb");
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 构造维度字段票据，报表字段票据
     * 
     * @param type
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    private FormulaTicketer<DynamicObject> buildTicketer(String type, String key) {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();

        // 是否必填验证
        IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);

        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for (DynamicObject obj : alldims) {
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if ("bcm_entitymembertree".equals(entity) || "bcm_currencymembertree".equals(entity)
                    || "bcm_scenemembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<DynamicObject>(entity, name, null, false, false));
            } else if ("bcm_periodmembertree".equals(entity) || "bcm_fymembertree".equals(entity)
                    || "bcm_mycompanymembertree".equals(entity) || "bcm_processmembertree".equals(entity)) {
                ticketer.addTicket(entity, new FTicket<DynamicObject>(entity, name, null, true, true));
            } else {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket<DynamicObject>(entity, name, notnull, true, true));
            }

        }

        // 制作临时科目票据，维度只从模板中取
        if ("formula_temp_".equals(type)) {
            ticketer.addTicket("bcm_accountmembertree",
                    new FTicket<DynamicObject>("bcm_accountmembertree",
                            ResManager.loadKDString("科目", "ConvertDiffFormulaPlugin_10", "fi-bcm-formplugin", new Object[0]),
                            null, false));

            // The template number was cached by the factor's key; the row and column dimensions of
            // that template define the extra tickets.
            String tempnumber = getPageCache().get(key + "formula_temp");
            List<Dimension> dims = getRowAndColDimBy(tempnumber);
            for (Dimension dim : dims) {
                String sign = DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber());
                if ("bcm_userdefinedmembertree".equals(sign)) {
                    sign = sugarF7Key(sign, dim.getNumber());
                }
                ticketer.addTicket(sign, new FTicket<DynamicObject>(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber())
                        , dim.getName(), null, false));
            }
        }
        // 根据缓存的维度列表补充票据
        String cache = getPageCache().get(MAPCACHE);
        if (cache != null) {
            List<Map<String, String>> doc = (List<Map<String, String>>) deSerializedBytes(cache);
            for (Map<String, String> obj : doc) {
                String number = obj.get("number");
                String name = obj.get("name");
                String sign = DimEntityNumEnum.getEntieyNumByNumber(number);
                if ("bcm_userdefinedmembertree".equals(sign)) {
                    sign = sugarF7Key(sign, number);
                }
                ticketer.addTicket(sign, new FTicket(DimEntityNumEnum.getEntieyNumByNumber(number), name, null, false, false));
            }
        }

        // Runs last so it overrides the earlier flags: only currency, process, period, fiscal year
        // and mycompany tickets are optional, and every other ticket must be filled in.
        ticketer.forEach(t -> {
            String k = t.getKey();
            t.getValue()
                    .setMustInput(
                            !("bcm_currencymembertree".equals(k) || "bcm_processmembertree".equals(k) || "bcm_periodmembertree".equals(k)
                                    || "bcm_fymembertree".equals(k) || "bcm_mycompanymembertree".equals(k)));
        });
        return ticketer;
    }

    /**
     * 根据临时模板取行列维度
     * 
     * @param tmpnumber
     * @return
     */
    private List<Dimension> getRowAndColDimBy(String tmpnumber) {
        List<Dimension> list = new ArrayList<Dimension>(10);
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFilter[]{new QFilter("number", "=", tmpnumber), new QFilter("model", "=", getModelId()),
                        new QFilter("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()),
                                String.valueOf(TemplateTypeEnum.DYNA.getType()),
                                String.valueOf(TemplateTypeEnum.DYNAMICREPORT.getType())})});
        if (null == obj) {
            return list;
        }
        DynamicObject mo = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bcm_templateentity");
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(mo);
        AreaRangeEntry area = model.getAreaRangeEntries().get(0);
        for (RowDimensionEntry r : area.getRowDimEntries()) {
            list.add(r.getDimension());
        }
        for (ColDimensionEntry r : area.getColDimEntries()) {
            list.add(r.getDimension());
        }

        return list;
    }

    /**
     * Builds a V formula with a default member for each of these dimensions: change type YTD (only
     * if that dimension exists), intercompany ICNone, audit trail EntityInput (only if that
     * dimension exists), GAAP PRCGAAP and data sort Actual. A non-system custom dimension with
     * short number C1 gets C1.C1None. Any other system dimension gets no parameter.
     */
    private VFormula buildDefaultFormula() {
        VFormula v = new VFormula();
        v.initParam(new ParamList());
        QFilter qf = new QFilter("model.id", "=", getModelId());
        QFilter[] qfs = {qf};
        String selectFields = "id,name,number,shortnumber,issysdimension";// 查询维护设置的是维度还是自定义维度
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs);
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
        for (DynamicObject dim : dcs) {
            String shortnumber = dim.getString("shortnumber");
            boolean issysdimension = dim.getBoolean("issysdimension");
            if (isExistChangeTypeDimension() && DimTypesEnum.CHANGETYPE.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "YTD");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.INTERCOMPANY.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shortnumber) && existAuditTrailDimension) {// 存在审计追溯时进行设置
                ParamItem pi = new ParamItem(
                        DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "EntityInput");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.MULTIGAAP.getShortNumber().equals(shortnumber)) {// 准则
                ParamItem pi = new ParamItem(
                        DimTypesEnum.MULTIGAAP.getShortNumber() + "." + "PRCGAAP");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.DATASORT.getShortNumber().equals(shortnumber)) {// 数据排序
                ParamItem pi = new ParamItem(
                        DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual");
                v.getParamList().add(pi);
            } else {
                // 只有不是系统维度的自定义维度才会加到参数列表
                if (!issysdimension) {
                    ParamItem pi = new ParamItem(shortnumber + "." + shortnumber + "None");
                    v.getParamList().add(pi);
                }
            }
        }
        return v;
    }
}
