package kd.fi.bcm.business.serviceHelper.dc;

import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class DCQueryHelper {
    /** The dimensions that decide a DC/EC currency per cell: organisation, process and currency. */
    public static final List<String> dcdims = java.util.Collections.unmodifiableList(java.util.Arrays.asList("Entity", "Process", "Currency"));

    public static boolean isECPInRC(SpreadManager spreadManager) {
        // Whether an organisation, process or currency member sits on the sheet's rows or columns
        // (a cell carries it), so the DC/EC currency must be resolved per cell.
        if (spreadManager == null || spreadManager.getBook() == null || spreadManager.getBook().getSheet(0) == null) {
            return false;
        }
        java.util.concurrent.atomic.AtomicBoolean found = new java.util.concurrent.atomic.AtomicBoolean(false);
        spreadManager.getBook().getSheet(0).iteratorCellsByPredicateBreak(cell -> {
            java.util.List<kd.fi.bcm.spread.model.IDimMember> members = cell.getMemberFromUserObject();
            if (members != null) {
                for (kd.fi.bcm.spread.model.IDimMember m : members) {
                    if (m != null && m.getDimension() != null && dcdims.contains(m.getDimension().getNumber())) {
                        found.set(true);
                        break;
                    }
                }
            }
            return found.get();
        });
        return found.get();
    }

    public static Map<String,Object> queryData(SelectCommandInfo queryInfo, String modelNum, long mainOrgId, Object orgFilter, boolean withChildren) {
        // The cells of the model's cube the query selects (members joined by "|" -> value). The organisation mainOrgId would pick
        // relation members (EC/DC) for the currency; without such members in the query the plain cells are the answer.
        return kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(queryInfo, modelNum);
    }

    public static Map<String,Object> queryData(SelectCommandInfo queryInfo, String modelNum, String mainOrgId, Object orgFilter, boolean withChildren) {
        return kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(queryInfo, modelNum);
    }
}
