// Stand-in for the host platform: the options of an upload dialog.
package kd.bos.upload;

public class UploadOption {
    private boolean multiple;
    private String title;
    private String suffix;

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String toString() {
        return "upload(" + title + ", " + suffix + (multiple ? ", multiple" : "") + ")";
    }
}
