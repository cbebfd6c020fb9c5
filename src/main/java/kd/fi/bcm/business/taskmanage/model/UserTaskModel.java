package kd.fi.bcm.business.taskmanage.model;


public class UserTaskModel extends kd.fi.bcm.business.template.model.DynaEntityObject {

    private static final long serialVersionUID = 1L;
    private long dimension;
    private Long member;
    private int totalnum;
    private Object taskrecord;
    private Object dimensiontype;
    private String memberName;
    private String status;
    private Object memberNumber;

    public static UserTaskModel dynToModel(Long usertaskId) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:284; formplugin/taskmanage/helper/TaskOperateHelper.java:153
        return null;
    }

    public void setDimension(long dimensionId) {
        this.dimension = dimensionId;
    }

    public void setMember(Long orgId) {
        this.member = orgId;
    }

    public void setTotalnum(int index) {
        this.totalnum = index;
    }

    public Object genDynamicObject() {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:913
        return null;
    }

    public Object getTaskrecord() {
        return taskrecord;
    }

    public long getDimension() {
        return dimension;
    }

    public Object getDimensiontype() {
        return dimensiontype;
    }

    public Long getMember() {
        return member;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getStatus() {
        return status;
    }

    public Object getMemberNumber() {
        return memberNumber;
    }

    public Long getActivity() {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:284
        return null;
    }

    public void setTaskrecord(Object id) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:878
    }

    public void setDimensiontype(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:880
    }

    public void setActivity(long id) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:899
    }

    public void setStatus(String code) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:882; formplugin/taskmanage/TaskRecordCreatePlugin.java:900
    }

}
