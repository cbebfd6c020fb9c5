package kd.fi.bcm.business.integration.util;


public class DimMappingHelper {

    /**
     * Signs the user (phone number and password) in to the remote system at the address, in its data
     * centre (account id), and answers the access token of the session; a refused or unreadable sign-in
     * throws with the system's reason. The remote system is a stand-in of the host (kd.bos.launcher.SourceSystem).
     */
    public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>(4);
        request.put("user", phoneNumber);
        request.put("password", password);
        request.put("accountId", dataSource);
        request.put("usertype", "Mobile");
        String reply = kd.bos.launcher.SourceSystem.login(userUrl, com.alibaba.fastjson.JSON.toJSONString(request));
        com.alibaba.fastjson.JSONObject answer = reply == null ? null : com.alibaba.fastjson.JSON.parseObject(reply);
        com.alibaba.fastjson.JSONObject data = answer == null ? null : answer.getJSONObject("data");
        if (answer == null || !"success".equals(answer.getString("state")) || data == null || data.getString("access_token") == null) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("登录%s失败：%s", "DimMappingHelper_0", "fi-bcm-business"), userUrl, answer == null ? reply : answer.getString("errorMsg")));
        }
        return data.getString("access_token");
    }

    /**
     * Keeps a dimension of the source system among the scheme's source base data (bcm_srcdimbasedata, by
     * number, source system and adapter), unless it is kept already: its number and name, the entity of its
     * members, its trace number (the source object id) and its source type.
     */
    public static void synchSrcdimBasedata(String dimNumber, String dimName, String entityNumber, String traceNumber, Long srcSysId, int sourceType, int adapter) {
        kd.bos.orm.query.QFilter[] same = new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", dimNumber),
                new kd.bos.orm.query.QFilter("syssource", "=", srcSysId), new kd.bos.orm.query.QFilter("adapter", "=", adapter)};
        if (kd.bos.servicehelper.QueryServiceHelper.exists("bcm_srcdimbasedata", same)) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject baseData = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_srcdimbasedata");
        baseData.set("number", dimNumber);
        baseData.set("name", dimName);
        baseData.set("entitynumber", entityNumber);
        baseData.set("tracenumber", traceNumber);
        baseData.set("syssource", srcSysId);
        baseData.set("adapter", adapter);
        // No caller reads the source type back: "sourcetype" is chosen in the style of the fields above.
        baseData.set("sourcetype", sourceType);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{baseData});
    }

}
