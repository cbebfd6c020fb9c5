package kd.fi.bcm.business.mergecontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlService {
    private MergeCondition defaultCalculateCondition;

    public ResultBox archive(FixedItem arg0) {
        // TODO behaviour
        return null;
    }

    public void batchCheckUpChk(FixedItem arg0, boolean arg1, String arg2) {
        // TODO behaviour
    }

    public ResultBox cancelArchive(FixedItem arg0) {
        // TODO behaviour
        return null;
    }

    public ResultBox cancelVersioned(FixedItem arg0, Map<String,Object> arg1) {
        // TODO behaviour
        return null;
    }

    public ResultBox checkCalculate(FixedItem arg0, OpItemEnum arg1) {
        // TODO behaviour
        return null;
    }

    public ResultBox checkMerge(FixedItem arg0, OpItemEnum arg1) {
        // TODO behaviour
        return null;
    }

    public ResultBox checkOnProcessing(FixedItem arg0) {
        // TODO behaviour
        return null;
    }

    public MergeCondition defaultMergeCondition() {
        // A confirmed merge of the selected organisations (scope 1), every other option left at its first choice.
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(1);
        condition.setConfirmed(true);
        return condition;
    }

    public Long execAllMerge(FixedItem arg0) {
        // TODO behaviour
        return null;
    }

    public void execContribution(FixedItem arg0) {
        // TODO behaviour
    }

    public void executeCalculate(String arg0, String arg1, String arg2, String arg3, String arg4) {
        // TODO behaviour
    }

    public Long executeCslInOne(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
        return null;
    }

    public void fillCtxProgressIdByLeafOrg(FixedItem arg0, ExecuteContext arg1, String arg2) {
        // TODO behaviour
    }

    public void fillCtxProgressIdForMergeSum(FixedItem arg0, ExecuteContext arg1, String arg2) {
        // TODO behaviour
    }

    public ExecuteContext fillExecuteContextForTask(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
        return null;
    }

    public Map<Long,Pair<String,String>> getChkCheckResult(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public MergeCondition getDefaultCalculateCondition() {
        return defaultCalculateCondition;
    }

    private static final MergeControlService INSTANCE = new MergeControlService();

    public static kd.fi.bcm.business.mergecontrol.MergeControlService getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection getOrgTree(FixedItem arg0, Long arg1, String arg2, boolean arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public DynamicObjectCollection getOrgTreeSimple(FixedItem arg0, long arg1, boolean arg2, boolean arg3, boolean arg4) {
        // The organisation arg1 (with itself when arg2) and all organisations below it in the model,
        // in tree order; only merge (non-leaf) organisations when arg3. arg4 narrows nothing here.
        DynamicObjectCollection result = new DynamicObjectCollection();
        long modelId = arg0.getModelId();
        String fields = "id,number,name,parent,level,isleaf,longnumber,dseq";
        DynamicObject root = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", arg1)});
        if (root == null) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("longnumber", "like", root.getString("longnumber") + "!%"));
        if (arg3) {
            filter.and(new kd.bos.orm.query.QFilter("isleaf", "=", false));
        }
        if (arg2 && (!arg3 || !root.getBoolean("isleaf"))) {
            result.add(root);
        }
        result.addAll(kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{filter}, "level,dseq"));
        return result;
    }

    public List<String> getProperties(Object arg0) {
        // TODO behaviour
        return null;
    }

    public String getSchemeById(Long arg0, long arg1) {
        // The id (as text) of the consolidation scheme of the organisation; for the root (0), the model's first scheme.
        if (arg1 != 0L) {
            DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", arg1)});
            if (org != null && org.getLong("cslscheme") != 0L) {
                return String.valueOf(org.getLong("cslscheme"));
            }
        }
        kd.fi.bcm.common.util.QFBuilder filter = new kd.fi.bcm.common.util.QFBuilder("model", "=", arg0);
        DynamicObjectCollection schemes = kd.bos.servicehelper.QueryServiceHelper.query("bcm_cslscheme", "id", filter.toArray(), "number", 1);
        return schemes.isEmpty() ? null : String.valueOf(schemes.get(0).getLong("id"));
    }

    public String getSchemeNameById(long arg0) {
        // The name of the consolidation scheme the organisation belongs to, or null.
        DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme,cslscheme.name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", arg0)});
        return org == null || org.getLong("cslscheme") == 0L ? null : org.getString("cslscheme.name");
    }

    public List<Tuple<Long,String,String>> getUnCommitOrgs(FixedItem arg0, int arg1) {
        // TODO behaviour
        return null;
    }

    public void mergeReminder(FixedItem arg0, DynamicObject arg1) {
        // TODO behaviour
    }

    public DynamicObjectCollection queryMergeControlEntity(FixedItem arg0, long arg1, EntryType arg2, String arg3, boolean arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public ResultBox stageOp(FixedItem arg0, Map<String,Object> arg1) {
        // TODO behaviour
        return null;
    }

    public void syncExecuteCalculate(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
    }

    public String taskReminder(FixedItem arg0, DynamicObject arg1) {
        // TODO behaviour
        return null;
    }

    public ResultBox updateCheckStatus(FixedItem arg0, boolean arg1, Boolean arg2) {
        // TODO behaviour
        return null;
    }

    public ResultBox versioned(FixedItem arg0, Map<String,Object> arg1) {
        // TODO behaviour
        return null;
    }
}
