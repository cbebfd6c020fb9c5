// Stand-in for the host platform: one step of a wizard.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private LocaleString title;
    private LocaleString description;
    private String status;

    public StepsOption(LocaleString title, LocaleString description) {
        this.title = title;
        this.description = description;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return title + "(" + status + ")";
    }
}
