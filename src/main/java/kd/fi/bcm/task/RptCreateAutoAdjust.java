/*
 * Creates automatic adjustment entries through the remote adjustment service. It resolves the
 * period and company from the dispatch parameters. It collects the chosen working paper and
 * invested templates, the effective range, and one flag for each module code in the
 * comma-separated "mergeset" value. All of this goes into one service call. The returned counts
 * decide whether a completion message or the cleaned error text is added to the warnings, and the
 * run reports true either way.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class RptCreateAutoAdjust extends Operator {

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);
        calYearAndPeriod(param);
        // 公司
        Long orgId = AdjustmentServiceHelper.transformDimid(param,"mergeentity");
        Map<String,Object> parameters = new HashMap<>(16);
        parameters.put("model",getModelId());
        parameters.put("scenario",getScenarioId());
        parameters.put("year",getYearId());
        parameters.put("period",getPeriodId());
        parameters.put("org",orgId);

        // mergeset holds comma-separated module codes. Each flag below is true only when its code
        // appears exactly as an element of this list.
        List<String> mergeSet=  Arrays.asList(param.getString("mergeset").split(","));
        //底稿模版
        Set<Long> commonPaperIds = (Set) param.getDynamicObjectCollection("commonpapers").stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        parameters.put("commonpapers",commonPaperIds);
        //被投模版
        Set<Long> investedTemplateIds=(Set) param.getDynamicObjectCollection("investedtemplates").stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        parameters.put("investedtemplates",investedTemplateIds);

        parameters.put("scope", param.getInt("effectiverange"));
        //合并节点
        parameters.put("isCreateAdjust",mergeSet.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        //抵消分录
        parameters.put("isCreateElim",mergeSet.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        //底稿模版
        parameters.put("isCommonPaperSelected",mergeSet.contains("4"));
        //被投模版
        parameters.put("isInvestTempSelected",mergeSet.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        //动态表
        parameters.put("isInvSheetPaperSelected",mergeSet.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
        // 调服务
        Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "createAutoAdjust",
                new Object[]{parameters});
        // 处理结果
        int successCount = Optional .ofNullable (res.get("successCount") ) .map(Integer.class::cast) .orElseGet( () -> 0);
        int billCount = (int)res.get("billCount");
        // As with continued entries, zero bills, or fewer successes than bills, leads to the error
        // branch.
        if(billCount!=0&&successCount == billCount){
            getWarningMsg().add(ResManager.loadKDString("生成自动分录完成。", "RptCreateAutoAdjust_1", "fi-bcm-formplugin",new Object[0]));
        }else{
            String errorMsg ;
            if((errorMsg = (String) res.get("errorMsg"))!=null){
                // Strips the service implementation's class name and the error marker from the
                // text shown to the user.
                getWarningMsg().add(errorMsg.replace("kd.fi.bcm.service.AdjustMsServiceImpl", "").replace("/**ERROR**/","")) ;
            }
        }
        return true;
    }

}
