// Stand-in for the host platform: how access to an entity is checked (the apps it is published to).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class PermissionControlType {
    private final List<String> publishApps = new ArrayList<>();

    public PermissionControlType(String appId) {
        if (appId != null) {
            publishApps.add(appId);
        }
    }

    public List<String> getPublishApps() {
        return publishApps;
    }
}
