package kd.fi.bcm.business.formula.model.excelformula;

import java.util.List;

public interface IFFormula {

    List<Object> getParamList();

    Object toBizRuleFormulaString(String text);

}
