package kd.fi.bcm.business.papertemplate;

public class PaperTmplImportInfo {
    private String number;
    private Object version;
    private Object failMsg;
    private Object name;

    public Object getFailMsg() {
        return failMsg;
    }

    public Object getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getVersion() {
        return version;
    }
}
