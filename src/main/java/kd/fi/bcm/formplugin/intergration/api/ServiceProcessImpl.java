/*
 * Starts an integration flow by service number through the "isc" business service and blocks the
 * request while polling the flow's state. Parameters come either at the top level or inside a JSON
 * string under "data". It waits 20 seconds, then checks up to ten times at 60-second intervals, so
 * an unfinished flow is reported as failed after about 620 seconds.
 */
package kd.fi.bcm.formplugin.intergration.api;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 启动集成服务流程并轮询其执行状态
 **/
public class ServiceProcessImpl implements IBillWebApiPlugin {

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Object data = params.get("data");
        Object number;
        Object list;
        // When "data" is present, its number and inputs are used and top-level keys are ignored.
        if(data==null){
            number = params.get("number");
            list = params.get("inputs");
        }
        else{
            Map<String, Object> map=(Map<String, Object>) JSON.parseObject(data.toString(), Map.class);
            number = map.get("number");
            list = map.get("inputs");
        }

        if (number == null){
            return ApiResult.fail(ResManager.loadKDString("请传入服务编码","ServiceProcessImpl_0", "fi-bcm-formplugin"));
        }
        String serviceNumber = number.toString();
        List<Object> inputs;
        // inputs is parsed as a JSON array from its string form; an absent value sends an empty
        // list.
        if(list == null){
            inputs =  Collections.emptyList();
        }
        else{
            inputs = JSON.parseArray(list.toString());
        }
        Long sid = 0L;
        try {
            // The start call returns the flow instance id; any exception, including a failed cast
            // to Long, gives a "false" failure.
            sid = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[]{serviceNumber, inputs});
        } catch (Exception e) {
            return ApiResult.fail("false");
        }
        try {
            Thread.sleep(20 * 1000L);
            for (int i = 0; i < 10; i++) {
                Map<String, Object> outputs = getOutputs(sid, i);
                // Terminated or Failed ends with failure, Complete ends with success, and any
                // other state keeps waiting.
                String state = outputs.get("state").toString();
                if (state.equals("Terminated")
                        || state.equals("Failed")){
                    return ApiResult.fail(ResManager.loadKDString("执行失败","ServiceProcessImpl_1", "fi-bcm-formplugin"));
                }
                if (state.equals("Complete")){
                    return ApiResult.success("success");
                }
                Thread.sleep(60 * 1000L);
            }
        } catch (Exception e) {
            return ApiResult.fail("false");
        }
        // Reached only when the flow never reported a final state within ten checks.
        return ApiResult.fail("false");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getOutputs(Long sid, int i) {
        int tmp = i;
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc",
                "iscb", "IscFlowService", "getState", new Object[]{sid});
    }
}
