package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

public class DataTrace2FromService {

    public DataTrace2FromService(long modelId, long id) {
        // modelId
        // id
    }

    public DataTraceFrom queryDataTraceFrom(Map<String,String> memberMap) {
        // PENDING formplugin/datatrace/DataTraceHelper.java:693; formplugin/linkdata/LinkDataTracePlugin.java:331
        return null;
    }

}
