/*
 * Edits a Getinvact formula on a form. An existing formula's eight arguments are checked and
 * copied into the form fields. On OK the formula text is rebuilt from those fields and returned
 * with the formula name to the parent view, and the form then closes. The currency field stores
 * "1" for the HOLDEREC currency type. Reading and writing convert between that code and the type
 * name, so a formula keeps its currency through an edit.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

public class GetInvActFormulaPlugin extends GetInvPerFormulaPlugin {
    /**
     * Key of the currency field, shared by parsing, getCurrency and formula building.
     */
    private final static String CURRENCY = "cur";

    @Override
    protected void initFetchType() {
        List<ComboItem> comboItems = Lists.newArrayList();
        ComboEdit comboEdit = (ComboEdit) this.getControl("invfetchtype");
        // Only one fetch type is offered here, stored as "4".
        ComboItem item1 = new ComboItem(new LocaleString(InvFetchType.InvestAmount.getDesc()), "4");

        comboItems.add(item1);
        comboEdit.setComboItems(comboItems);

        // Preselects the single option so the field is never empty on a new formula.
        getModel().setValue("invfetchtype", "4");
    }

    @Override
    protected ResultBox checkAndInitParameters(List<String> parameters) {
        ResultBox box = ResultBox.of();
        if (null == parameters) {
            box.addError(ResManager.loadKDString("公式为空。", "VFormulaPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return box;
        }
        // Exactly eight arguments are required; with seven, the error is returned and no field is
        // changed.
        if (parameters.size() != 8) {
            box.addError(ResManager.loadKDString("公式个数不符合规范。", "VFormulaPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return box;
        }

        String planNumber = parameters.get(0);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.and("number", "=", planNumber);
        // The share case is looked up by the current model and the first argument; if none
        // matches, the error is returned and no later argument is applied.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_invsharecase", qfBuilder.toArray());
        if (null == obj) {
            box.addError(String.format(ResManager.loadKDString("%s方案不存在。", "VFormulaPlugin_9", "fi-bcm-formplugin", new Object[0]), planNumber));
            return box;
        } else {
            getModel().setValue("invsharecase", obj);
        }

        String changetype = parameters.get(1);
        reBuildCombo("invchangetype", changetype);
        String fetchtypename = parameters.get(2);
        // The fetch type argument is a name, converted to its stored value before it is set.
        getModel().setValue("invfetchtype", InvFetchType.getTypeByName(fetchtypename));
        String holder = parameters.get(3);
        reBuildCombo("holdorg", holder);
        String invest = parameters.get(4);
        reBuildCombo("investorg", invest);
        String currency = parameters.get(5);
        // The HOLDEREC type name is stored as the code "1"; any other value is stored unchanged.
        getModel().setValue(CURRENCY, InvCurrencyType.HOLDEREC.name().equals(currency) ? "1" : currency);
        String startdatestr = parameters.get(6);
        reBuildCombo("startdate", startdatestr);
        String enddatestr = parameters.get(7);
        reBuildCombo("enddate", enddatestr);
        return box;
    }

    @Override
    public void click(EventObject evt) {
        String opkey = ((Control) evt.getSource()).getKey();
        // Only the OK button builds and returns the formula; other clicks do nothing here.
        if (("btn_ok").equals(opkey)) {
            String formuladetail = buildGentInvActFormula();
            Map<String, String> maps = Maps.newHashMap();
            maps.put("formula", formuladetail);
            maps.put("name", FormulaEnum.Getinvact.getText());
            this.getView().returnDataToParent(maps);
            this.getView().close();
        }
    }

    private String getCurrency() {
        String type = (String) getModel().getValue(CURRENCY);
        // Reverses the mapping made while parsing, so "1" becomes the HOLDEREC type name again.
        if ("1".equals(type)) {
            return InvCurrencyType.HOLDEREC.name();
        }
        return type;
    }

    /**
     * Builds Getinvact("shareCase","changeType","fetchType","holder","invest","currency","startdate","enddate").
     *
     * @return the formula text
     */
    String buildGentInvActFormula() {
        // Reads the number of the share case chosen in the form.
        String shareCaseNumber = getModel().getDataEntity().getString("invsharecase.number");
        String changeTypeNumber = getChangeNumber();
        String fetchType = getFetchType();
        String holderNumber = getHoldNumber();
        String investNumber = getInvestNumber();
        String currency = getCurrency();
        String startdate = getStartDate();
        String enddate = getEndDate();

        // Each argument is wrapped in double quotes and joined by commas, in the same order as the
        // indices 0 to 7 read during parsing.
        StringBuilder sb = new StringBuilder("Getinvact(");
        sb.append("\"").append(shareCaseNumber).append("\"")
                .append(",\"").append(changeTypeNumber).append("\"")
                .append(",\"").append(fetchType).append("\"")
                .append(",\"").append(holderNumber).append("\"")
                .append(",\"").append(investNumber).append("\"")
                .append(",\"").append(currency).append("\"")
                .append(",\"").append(startdate).append("\"")
                .append(",\"").append(enddate).append("\"").append(")");

        return sb.toString();
    }
}
