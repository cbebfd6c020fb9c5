package kd.fi.bcm.business.allinone.model;

import java.util.List;
import java.util.Map;

public class McStatus {
    private Status flow;
    private Object archive;
    private Object pcFlow;
    private Object calculate;
    private Object convertFlow;
    private Object convert;

    public static Map<Long,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus4Periods(Long arg0, List<Long> arg1, List<Long> arg2, List<Long> arg3, List<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public Object getArchive() {
        return archive;
    }

    public Object getCalculate() {
        return calculate;
    }

    public Object getConvert() {
        return convert;
    }

    public Object getConvertFlow() {
        return convertFlow;
    }

    public Status getFlow() {
        return flow;
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long arg0, long arg1, Object arg2, Object arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(String arg0, String arg1, Object arg2, Object arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long arg0, String arg1, Object arg2, Object arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatusByCurrencyNumber(long arg0, long arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public Object getPcFlow() {
        return pcFlow;
    }

    public static class Status {
        private boolean submit;
        private boolean archive;
        private boolean needed;
        private boolean success;
        private Object status;

        public Object getStatus() {
            return status;
        }

        public boolean isArchive() {
            return archive;
        }

        public boolean isNeeded() {
            return needed;
        }

        public boolean isSubmit() {
            return submit;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
