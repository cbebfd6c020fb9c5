package kd.fi.bcm.business.integration;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IntegrationServiceHelper {

    /** Keeps one call of the report OpenAPI: the caller's parameters (as JSON), who called and when; answers the kept log's id. */
    public static Object writeLog(Map<String,Object> params) {
        // No caller names the log entity or its fields: bcm_isopenapilog (user, calltime, params) is chosen in the style of the scheme logs.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_isopenapilog");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("calltime", new Date());
        log.set("params", JSON.toJSONString(params));
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }

    public static void syncBaseData(Map<String,Object> syncParam) {
        // Missing: the base-data sync service of the source systems is not in this repo.
    }

}
