// Stand-in for the host platform: facts about this running instance.
package kd.bos.instance;

import kd.bos.context.RequestContext;

public class Instance {
    /** The application name of this instance (setting "app.name"). */
    public static String getAppName() {
        return RequestContext.settings().getProperty("app.name", "bcm-standin");
    }
}
