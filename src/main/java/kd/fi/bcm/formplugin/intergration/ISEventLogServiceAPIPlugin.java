/*
 * Web API entry that hands its request parameters to IntegrationServiceHelper.writeLog and wraps
 * the outcome in an ApiResult. On success it sets a fixed message and no data. On any exception it
 * reports failure, with the exception message as error code and the full throwable text as
 * message.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 写入接口调用的日志
 *
 */
public class ISEventLogServiceAPIPlugin extends AbstractBillWebApiPlugin {

    public ApiResult doCustomService(Map<String, Object>  params) {
        ApiResult result = new ApiResult();
        try { IntegrationServiceHelper.writeLog(params);
            result.setSuccess(true);
            result.setMessage(ResManager.loadKDString("调用报表OpenAPI,日志追踪记录成功", "ISEventLogServiceAPIPlugin_0", "fi-bcm-formplugin", new Object[0]));
            result.setData(null);
        }catch (Exception e) {
            result.setSuccess(false);
            result.setErrorCode(e.getMessage());
            result.setMessage(ThrowableHelper.toString(e));
        }
        return result;
    }

}
