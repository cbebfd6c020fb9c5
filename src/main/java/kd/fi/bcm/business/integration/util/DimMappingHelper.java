package kd.fi.bcm.business.integration.util;


public class DimMappingHelper {

    public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
        // Missing: this talks to the remote source system over its web API, which is not in this repo.
        return null;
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
