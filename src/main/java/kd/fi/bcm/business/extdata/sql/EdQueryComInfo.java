package kd.fi.bcm.business.extdata.sql;

import kd.bos.orm.query.QFilter;


public class EdQueryComInfo {
    private Object modelNum;
    private Object extGroup;
    private Object dimFilter;
    private boolean parentOrg;
    private Object grouptype;
    private boolean needSum;
    private String[] extselects;
    private String[] dimselects;

    public EdQueryComInfo(String modelSNumber, String text, String text2) {
        // modelSNumber
        // text
        // text2
    }

    public Object getModelNum() {
        return modelNum;
    }

    public Object getExtGroup() {
        return extGroup;
    }

    public Object getDimFilter() {
        return dimFilter;
    }

    public boolean getParentOrg() {
        return parentOrg;
    }

    public Object getGrouptype() {
        return grouptype;
    }

    public void setParentOrg(boolean parentNum) {
        this.parentOrg = parentNum;
    }

    public void setNeedSum(boolean flag) {
        this.needSum = flag;
    }

    public void setExtselects(String[] strings) {
        this.extselects = strings;
    }

    public void setDimselects(String[] strings) {
        this.dimselects = strings;
    }

    public void setCustomFilter(QFilter commonFilter) {
        // PENDING formplugin/analytics/ExtendDataRptListDataPlugin.java:83
    }

    public void addDimFilter(String text, String[] strings) {
        // PENDING formplugin/intergration/pusheasrpt/PushRpt2EasService.java:1486; formplugin/intergration/pusheasrpt/PushRpt2EasService.java:1488
    }

    public void addDimFilter(String number, String entityNum) {
        // PENDING formplugin/analytics/ExtendDataRptListDataPlugin.java:154; formplugin/analytics/ExtendDataRptListDataPlugin.java:155
    }

}
