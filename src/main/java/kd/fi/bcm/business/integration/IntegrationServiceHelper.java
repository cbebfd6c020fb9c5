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

    /**
     * Copies base data of a source system (srcsysid, srcsysnumber) into the project: each picked data copy
     * ("schemes", each named after the base data it copies, such as bd_accountview) keeps that base data
     * among the system's source base data (bcm_srcdimbasedata) and records the copy with the number of
     * members the system answered. A system that does not answer fails the sync.
     */
    @SuppressWarnings("unchecked")
    public static void syncBaseData(Map<String,Object> syncParam) {
        Long srcSysId = (Long) syncParam.get("srcsysid");
        String srcSysNumber = (String) syncParam.get("srcsysnumber");
        for (String baseDataNumber : (java.util.List<String>) syncParam.get("schemes")) {
            java.util.List<String> members = kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient.getInstance()
                    .getBaseDataList(srcSysNumber, baseDataNumber);
            kd.fi.bcm.business.integration.util.DimMappingHelper.synchSrcdimBasedata(baseDataNumber, baseDataNumber, baseDataNumber,
                    baseDataNumber, srcSysId, 1, 0);
            // No caller names the record of a copy: bcm_isbasedatasynclog (srcsys, basedata, membercount, user, synctime) is chosen in the style of the open-API log.
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_isbasedatasynclog");
            log.set("srcsys", srcSysId);
            log.set("basedata", baseDataNumber);
            log.set("membercount", members.size());
            log.set("user", RequestContext.get().getCurrUserId());
            log.set("synctime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

}
