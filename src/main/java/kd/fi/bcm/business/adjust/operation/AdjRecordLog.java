package kd.fi.bcm.business.adjust.operation;

public class AdjRecordLog {

    public void endLog() {
        // TODO behaviour
    }

    public void loadRecord(Object arg0) {
        // TODO behaviour
    }
}
