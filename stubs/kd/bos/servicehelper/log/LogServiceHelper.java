// Stand-in for the host platform: writes the operation log.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class LogServiceHelper {

    public static void addLog(AppLogInfo logInfo) {
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
