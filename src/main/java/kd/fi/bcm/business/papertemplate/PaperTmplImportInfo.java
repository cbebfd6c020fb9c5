package kd.fi.bcm.business.papertemplate;

/** One template of an import: its number (after renumbering), version, name and, when it failed, why. */
public class PaperTmplImportInfo {
    private String number;
    private Object version;
    private Object failMsg;
    private Object name;

    public PaperTmplImportInfo(String number, Object version, Object name) {
        this.number = number;
        this.version = version;
        this.name = name;
    }

    public Object getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(Object failMsg) {
        this.failMsg = failMsg;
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
