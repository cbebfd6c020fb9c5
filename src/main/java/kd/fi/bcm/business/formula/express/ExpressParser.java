package kd.fi.bcm.business.formula.express;

import java.util.List;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.Expression;

public class ExpressParser {
    public Pair<String, List<IFormula>> parse(String formula, EncoderService coder) {
        // PENDING formplugin/util/WpFormulaUtil.java:35; formplugin/convertdifference/ConvertDiffImportPlugin.java:590
        return null;
    }

    public List<Expression> parse2(String invFormula, EncoderService encoder) {
        // PENDING formplugin/invest/InvChangeFormulaPlugin.java:309; formplugin/papertemplate/innertrade/IntrFormulaImportPlugin.java:319
        return null;
    }

}
