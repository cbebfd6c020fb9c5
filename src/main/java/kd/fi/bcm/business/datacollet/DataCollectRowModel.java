package kd.fi.bcm.business.datacollet;

public class DataCollectRowModel {

    public DataCollectRowModel(Long arg0, Long arg1, String arg2) {
    }
}
