// Stand-in for the host platform: the schedule form's save plug-in: names the host that runs schedules.
package kd.bos.schedule.formplugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SavePlugin {
    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
