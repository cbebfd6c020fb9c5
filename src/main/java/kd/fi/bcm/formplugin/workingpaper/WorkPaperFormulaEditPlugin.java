/*
 * Edits a working-paper column formula in a custom text control and returns it to the parent page.
 * The page opens with a serialized column list and an optional existing formula. Columns without
 * their own formula fill a combo, and the existing formula is rebuilt as tokens. Picking a column
 * inserts a non-editable token whose random key maps in the page cache to a CVT expression.
 * Confirm asks the control for its text. A "getText" event is cleaned, resolved through the cached
 * keys, and returned to the parent as the formula and its Chinese rendering before the page
 * closes.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 公式编辑
 *
 */
public class WorkPaperFormulaEditPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(WorkPaperFormulaEditPlugin.class);
    /**
     * Prefix of the page-cache keys given to column tokens.
     */
    private final static String WPFORMULACV = "cvtformulacb";
    /**
     * Custom parameter holding the serialized Column4Cache list, deserialized again wherever it is
     * needed.
     */
    private final static String COL_LIST = "collist";
    private final static String FORMULA_SETTING_TEXT = "formulasettingtext";

    @Override
    public void initialize() {
        super.initialize();
        // The mapping is bound only when getPage finds a dynamic page for this view.
        if(getPage(getView()) != null){
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Operator buttons are registered, but click acts only on "confirm".
        addClickListeners("btn_del","btn_+","btn_-","btn_*","btn_/","btn_(","btn_)","btn_v");
        addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo is filled before the formula is rebuilt; both read the same column list.
        setComboBox();
        buildEditPage();
    }

    private void setComboBox() {
        String colList = (String)getView().getFormShowParameter().getCustomParam(COL_LIST);
        List<Column4Cache> columnList = ObjectSerialUtil.deSerializedBytes(colList);
        ComboEdit colfactor = (ComboEdit) this.getControl("colfactor");
        List<ComboItem> factors = new ArrayList<>();
        for(Column4Cache column : columnList){
            // Columns that already carry a formula are not offered as factors, so a formula refers
            // only to plain columns.
            if(StringUtils.isEmpty(column.getFormula())){
                factors.add(new ComboItem(new LocaleString(column.getHeaderName()), column.getNumber()));
            }
        }
        colfactor.setComboItems(factors);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The value is read back from the model; a cleared field (null) does nothing.
        Object newValue = getModel().getValue(key);
        if(newValue == null){
            return;
        }
        String number = String.valueOf(newValue);
        if(key.equals("colfactor")){
            String colList = (String)getView().getFormShowParameter().getCustomParam(COL_LIST);
            List<Column4Cache> columnList = ObjectSerialUtil.deSerializedBytes(colList);
            String name = "";
            // If no column matches, the token is shown with an empty name.
            for(Column4Cache column : columnList){
                if(column.getNumber().equals(number)){
                    name = column.getHeaderName();
                    break;
                }
            }
            addFactor(name, number);
            return;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(key.equals("confirm")){
            // The save flag goes into the page cache before the control is asked for its text.
            this.getPageCache().put("issave","true");
            CustomControl custom = this.getView().getControl(FORMULA_SETTING_TEXT);
            custom.setData(CheckedFormulaUtil.packGetText());
        }

    }

    /**
     * 向自定义控件添加列因子
     */
    private void addFactor(String value, String number) {
        // For example, picking number "A01" caches CVT("A01") under a key such as "cvtformulacb"
        // plus five characters, and the control shows the column name as a token that cannot be
        // edited.
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TEXT);
        String sign = getComboSign(WPFORMULACV);
        number = "CVT(\"" + number + "\")";
        this.getPageCache().put(sign, number);
        custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
    }

    private String getComboSign(String type) {
        // Five random alphanumerics, lowercased, keep each token's cache key distinct.
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {

        switch (eventArgs.getEventName()) {
            case "f(x)":
                // Functions are refused with a tip, and the editor stays open.
                this.getView().showTipNotification(ResManager.loadKDString("不支持函数。","WorkPaperFormulaEditPlugin_1","fi-bcm-formplugin", new Object[0]));
                break;
            case "getText":
                String text = eventArgs.getEventArgs();
                // 替换换行
                text = text.replaceAll("\n", "");
                // 替换不可见字符
                text = text.replaceAll("\\p{C}", "");
                // Text that is empty after cleaning shows a tip and keeps the page open.
                if (StringUtils.isEmpty(text)){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写公式。","WorkPaperFormulaEditPlugin_2","fi-bcm-formplugin", new Object[0]));
                    break;
                }

                CheckedFormulaUtil.FormulaBuilder formulas;
                try{
                    // Tokens in the text are resolved through their page-cache keys; any failure
                    // becomes a KDBizException.
                    formulas = CheckedFormulaUtil.transToFormulaOld(text, getPageCache());
                }catch (Exception exception){
                    throw new KDBizException(ResManager.loadKDString("请检查公式。","WorkPaperFormulaEditPlugin_3","fi-bcm-formplugin", new Object[0]));
                }

                // The result is returned to the parent before the view closes.
                Pair<String,String> result = getFormula(formulas);
                returnDataToParent(result);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private Pair<String,String> getFormula(CheckedFormulaUtil.FormulaBuilder formulas){
        // The formula is the left part, comparison and right part joined without separators.
        String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString() + formulas.getRigntsb().toString();
        return transFormula(formula);
    }

    /**
     * 底稿格式转换
     */
    private Pair<String, String> transFormula(String formula){
        String colList = (String)getView().getFormShowParameter().getCustomParam(COL_LIST);
        List<Column4Cache> columnList = ObjectSerialUtil.deSerializedBytes(colList);
        // p1 is the raw formula; p2 is its display form, with column numbers replaced by header
        // names.
        return Pair.onePair(formula, WpFormulaUtil.transFormula2Chinese(formula, columnList));
    }

    /**
     * 构建编辑页面
     */
    private void buildEditPage(){
        // With no "formula" parameter, packFormula sends empty data, so the editor starts blank.
        String formula = (String) getView().getFormShowParameter().getCustomParam("formula");
        CustomControl custom = this.getView().getControl(FORMULA_SETTING_TEXT);
        custom.setData(packFormula(formula));
    }

    /**
     * 数据打包
     */
    private Object packFormula(String formula) {

        // Builds the editor text: each factor becomes a {"key","name"} token and each operator is
        // copied. For example, two CVT factors joined by "+" give
        // {"cvtformulacbxxxxx","Sales"}+{"cvtformulacbyyyyy","Cost"}.
        StringBuilder sb = new StringBuilder();

        if(StringUtils.isNotEmpty(formula)){
            String colList = (String)getView().getFormShowParameter().getCustomParam(COL_LIST);
            List<Column4Cache> columnList = ObjectSerialUtil.deSerializedBytes(colList);
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            IPageCache pageCache = getPageCache();
            try{
                int flag = 0;
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                for(int i = 0; i < pair.p1.length(); i++){
                    if(pair.p1.charAt(i)>='A' && pair.p1.charAt(i)<='Z'){
                        //遇到公式关键字，判断是否为大写字母开头的维度名
                        if(ExpressionServiceHelper.checkFactorComplete(i, pair.p1)){
                            //如果是维度，则成员转换为维度中文名字
                            IFormula iFormula = pair.p2.get(flag);
                            sb.append("{\"");
                            StringBuffer chinaName = new StringBuffer();
                            // Only CVT factors get a key, a name and a cache entry; any other
                            // factor yields {"",""}.
                            if("CVT".equals(iFormula.getName())){
                                String sign = getComboSign(WPFORMULACV);
                                sb.append(sign);//组装key
                                String number = iFormula.getParamList().get(0).toString();
                                chinaName.append(WpFormulaUtil.getNameByNumber(number, columnList));
                                // Caches the factor's own text under the token key, as addFactor
                                // does for newly picked columns, so transToFormulaOld can resolve
                                // both kinds.
                                pageCache.put(sign,iFormula.toString());//添加缓存
                            }

                            sb.append("\",\"");
                            sb.append(chinaName);//组装中文名
                            sb.append("\"}");
                            flag++;
                        }
                    }else {
                        //遇到运算符，直接拼接
                        String oper = String.valueOf(pair.p1.charAt(i));
                        sb.append(oper);
                    }
                }
            }catch (Exception e){
                // Parse errors are only logged, and whatever text was built so far is still sent.
                log.error("error", e);
            }
        }
        // The payload tells the control to replace its text; ishide is set to "1".
        JSONObject data = new JSONObject();
        data.put("data", sb.toString());
        data.put("operate", "updateText");
        data.put("ishide","1");
        return data;
    }

}
