package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

public class OperationRunable {

    public OperationRunable() {
    }

    public int getCount() {
        return 0; // TODO
    }

    public void run(Map<String,Object> f7Map, AdjRecordLog log) {
    }
}
