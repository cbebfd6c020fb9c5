// Stand-in for the host platform: a web API service of a bill, called with a map of parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    default ApiResult doCustomService(WebApiContext ctx) {
        return null;
    }
}
