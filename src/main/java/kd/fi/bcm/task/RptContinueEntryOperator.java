/*
 * Generates continuing journal entries through the remote adjustment service. It resolves the
 * period and turns the selected organizations into base ids. It sends these with the model,
 * scenario, year, period and company to the service. The service's counts decide whether a
 * completion message or the collected error messages is added to the warnings, and the run reports
 * true either way.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class RptContinueEntryOperator extends Operator {

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);
        calYearAndPeriod(param);
        // 组织
        String entityJson = param.getString("entity");
        // The selected organization members are turned into base tree ids before they are sent as
        // the continuation scope.
        Set<Long> entityIds=new HashSet<>( toBaseId("bcm_entitymembertree", getEntitySet(entityJson)));
        // 公司
        Long orgId = AdjustmentServiceHelper.transformDimid(param,"mergeentity");
        Map<String,Object> parameters = new HashMap<>(16);
        parameters.put("model",getModelId());
        parameters.put("scenario",getScenarioId());
        parameters.put("year",getYearId());
        parameters.put("period",getPeriodId());
        parameters.put("org",orgId);
        parameters.put("continueOrgScope",entityIds);
        // 调服务
        Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "continueEntry",
                new Object[]{parameters});
        // 处理结果
        int successCount = (int)res.get("successCount");
        int billCount = (int)res.get("billCount");
        // Success needs at least one bill and every bill to succeed; zero bills, or 3 of 5
        // succeeding, takes the error branch.
        if(billCount!=0&&successCount == billCount){
            getWarningMsg().add(ResManager.loadKDString("生成延续分录完成。", "GenerateContinueJournalOperator_1", "fi-bcm-formplugin",new Object[0]));
        }else{
            String errorMsg ;
            // detailMsg is JSON for an OperationResult. Its main message and each error or
            // validation message are joined with ";". The error marker and Chinese full stops are
            // then removed.
            if((errorMsg = (String) res.get("detailMsg"))!=null){

                StringJoiner massages=new StringJoiner(";");
                OperationResult result = JSON.toJavaObject(JSON.parseObject(errorMsg),OperationResult.class);
                addMessage(massages,result.getMessage());
                List<IOperateInfo> info = result.getAllErrorOrValidateInfo();
                for(IOperateInfo operateInfo:info) {
                    addMessage(massages,operateInfo.getMessage());
                }
                getWarningMsg().add(massages.toString().replace("/**ERROR**/","").replace("。",""));
            }
        }
        return true;
    }

    /**
     * Skips null messages so the joined text has no "null" entries.
     */
    private void addMessage(StringJoiner massages,String message){
        if(message!=null){
            massages.add(message);
        }
    }
}
