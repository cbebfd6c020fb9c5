package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Set;

public class EffectCombChecker {
    /** Audit-trail members of working-paper adjustments: CWP, AutoCWP and their children. */
    private List<Object> atCWPNums;
    /** Audit-trail members whose data source includes report entry ("1"). */
    private Set<String> atInputNums;
    /** Process members whose data source includes report entry ("1"). */
    private Set<String> bpInputNums;

    /** Reads the model's audit-trail and process members with their data sources. */
    public EffectCombChecker(long modelId) {
        atCWPNums = new java.util.ArrayList<>();
        atInputNums = new java.util.LinkedHashSet<>();
        bpInputNums = new java.util.LinkedHashSet<>();
        String input = kd.fi.bcm.common.enums.DataSourceEnum.REPORTENTRY.getOIndex();
        for (kd.bos.dataentity.entity.DynamicObject at : kd.bos.servicehelper.QueryServiceHelper.query("bcm_audittrialmembertree",
                "number,parent.number,datasource", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            String number = at.getString("number");
            String ds = at.getString("datasource");
            if (ds != null && ds.contains(input)) {
                atInputNums.add(number);
            }
            if (isCWP(number) || isCWP(at.getString("parent.number"))) {
                atCWPNums.add(number);
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject bp : kd.bos.servicehelper.QueryServiceHelper.query("bcm_processmembertree",
                "number,datasource", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            String ds = bp.getString("datasource");
            if (ds != null && ds.contains(input)) {
                bpInputNums.add(bp.getString("number"));
            }
        }
    }

    private static boolean isCWP(String number) {
        return "CWP".equals(number) || "AutoCWP".equals(number);
    }

    /** Whether the combination is a working-paper adjustment (process ERAdj, a CWP audit trail), which is writable. */
    public boolean checkCWP(String bpNum, String atNum) {
        return "ERAdj".equals(bpNum) && atCWPNums.contains(atNum);
    }

    /** In the report application: whether it is a working-paper adjustment on an adjustment process (RAdj, ERAdj). */
    public boolean checkWPforRpt(String bpNum, String atNum) {
        return ("RAdj".equals(bpNum) || "ERAdj".equals(bpNum)) && atCWPNums.contains(atNum);
    }

    public List<Object> getAtCWPNums() {
        return atCWPNums;
    }

    /** Whether data may be entered on the process member: report-entry sourced; consolidation input (CSTE) only on non-leaf orgs. */
    public boolean checkBpCanWrite(boolean isLeaf, String bpNum) {
        if (bpNum == null || !bpInputNums.contains(bpNum)) {
            return false;
        }
        return !"CSTE".equals(bpNum) || !isLeaf;
    }

    /** Whether data may be entered on the audit-trail member (report-entry sourced). */
    public boolean checkAtCanWrite(String atNum) {
        return atNum != null && atInputNums.contains(atNum);
    }

    public Set<String> getAtInputNums() {
        return atInputNums;
    }

}
