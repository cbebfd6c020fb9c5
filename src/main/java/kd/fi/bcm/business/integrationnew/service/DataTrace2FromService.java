package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

public class DataTrace2FromService {

    public DataTrace2FromService(long modelId, long id) {
        // modelId
        // id
    }

    public DataTraceFrom queryDataTraceFrom(Map<String,String> memberMap) {
        // Missing: the storage of integration source traces is not in this repo.
        return null;
    }

}
