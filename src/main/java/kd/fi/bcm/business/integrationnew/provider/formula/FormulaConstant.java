package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Collections;
import java.util.List;

public class FormulaConstant {
    // Functions without a field page: none here, as every registered function opens its guide page or bcm_formulaparam (ShowFormulaUtil).
    public static final List<Object> IGNORFORMULAS = Collections.emptyList();

}
