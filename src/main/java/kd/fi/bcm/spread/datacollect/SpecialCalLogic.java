// Whole engine (the special formula calculation engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class SpecialCalLogic implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<kd.fi.bcm.spread.domain.Cell> loadMyTemplateFormulasAndLocks(kd.fi.bcm.spread.domain.view.SpreadManager p0, long p1, long p2, long p3, boolean p4) {
        return null;
    }

    public static java.util.List<kd.fi.bcm.spread.domain.Cell> loadMyTemplateFormulasAndLocks(kd.fi.bcm.spread.domain.view.SpreadManager p0, long p1, long p2, Long p3, boolean p4) {
        return null;
    }

    public static java.util.List<kd.fi.bcm.spread.domain.Cell> loadMyTemplateFormulasAndLocks(kd.fi.bcm.spread.domain.view.SpreadManager p0, Long p1, Long p2, long p3, boolean p4) {
        return null;
    }

    public static void fixGetAttrFormulaHandle(kd.fi.bcm.business.formula.calculate.ctx.ICalContext p0, kd.fi.bcm.spread.domain.view.SpreadManager p1, java.util.Map<String,String> p2) {
        
    }

    public static kd.bos.dataentity.entity.DynamicObject getConfigInfo(long p0, String p1) {
        return null;
    }

    public static Object getDim2NumberLowCase(kd.fi.bcm.business.model.DataCollectModel p0, long p1, String p2) {
        return null;
    }

    public static String dealSpreadJson(java.util.List<kd.fi.bcm.spread.domain.Cell> p0, String p1, String p2) {
        return null;
    }

    public static void fixVFormulaHandle(kd.fi.bcm.business.formula.calculate.ctx.ICalContext p0, java.util.Map<String,String> p1, Object p2) {
        
    }
}
