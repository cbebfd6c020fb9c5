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
        // TODO behaviour
        return null;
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

    public static kd.fi.bcm.business.mergecontrol.MergeControlService getInstance() {
        // TODO behaviour
        return null;
    }

    public DynamicObjectCollection getOrgTree(FixedItem arg0, Long arg1, String arg2, boolean arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public DynamicObjectCollection getOrgTreeSimple(FixedItem arg0, long arg1, boolean arg2, boolean arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public List<String> getProperties(Object arg0) {
        // TODO behaviour
        return null;
    }

    public String getSchemeById(Long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public String getSchemeNameById(long arg0) {
        // TODO behaviour
        return null;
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
