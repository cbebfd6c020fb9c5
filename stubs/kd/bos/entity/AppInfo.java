// Stand-in for the host platform: an application (id, number, name, home page).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final String name;
    private final String homeNum;

    public AppInfo(String id, String number, String name, String homeNum) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.homeNum = homeNum;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public String getHomeNum() {
        return homeNum;
    }
}
