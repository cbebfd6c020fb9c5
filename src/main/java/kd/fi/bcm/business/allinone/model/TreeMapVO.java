package kd.fi.bcm.business.allinone.model;

public class TreeMapVO {
    private Object number;

    public TreeMapVO(String arg0, String arg1, String arg2, long arg3, long arg4, long arg5) {
    }

    public Object getNumber() {
        return number;
    }

    public void setSourceOrgField(String arg0, String arg1, long arg2) {
        // TODO behaviour
    }
}
