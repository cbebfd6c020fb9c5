// Stand-in for the host platform: writes permission operations to the operation log.
package kd.bos.permission.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class PermFormCommonUtil {
    /** Logs the operation on the business object (entity number) for the signed-in user. */
    public static void addLog(String opName, String opDescription, String bizObjId) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setBizObjID(bizObjId);
        info.setBizAppID("perm");
        info.setUserID(RequestContext.getOrCreate().getCurrUserId());
        info.setOrgID(RequestContext.getOrCreate().getOrgId());
        info.setClientIP(RequestContext.getOrCreate().getLoginIP());
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
