// Stand-in for the host platform: a user's saved setting of a form.
package kd.bos.entity.userconfig;

public class UserConfig {
    private String setting;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
