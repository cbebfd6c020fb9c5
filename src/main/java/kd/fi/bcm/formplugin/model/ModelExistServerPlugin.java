/*
 * Web API that looks up models by show number, name and report type and returns their ids.
 * Parameters are checked first, and the first missing or invalid one returns a failure with code
 * 000001. Each matching row adds its id unless the permission check for appUrl is on and the user
 * lacks rights to that model, which ends the call with the ids gathered so far and the not-found
 * message. An empty result also reports success, carrying the same message.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.OpenApiUtil;

/**
 * @description 判断当前体系是否存在的接口
 */
public class ModelExistServerPlugin extends AbstractBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(ModelExistServerPlugin.class);
    /**
     * Path passed to OpenApiUtil.getAuthStatus to decide whether per-model permission is enforced.
     */
    private static final String appUrl = "/app/cm/modelInfo";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOG.info("model_exist_server:" + JacksonUtils.toJson(params));
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent())
            return ApiResult.fail(paraValidator.get(), "000001");

        String reportType = (String) params.get("reportType"); // 类型CM或者RPT
        String modelNumber =  (String) params.get("number");
        String modelName =  (String) params.get("name");
        QFilter numberFilter = new QFilter("shownumber", "=", modelNumber);
        QFilter nameFilter = new QFilter("name", "=", modelName);
        QFilter reporttypeFilter = new QFilter("reporttype", "=", reportType);
        // All three filters must match; reporttype is compared with the raw string, which
        // validateParam limits to the CM or RPT index.
        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_model", "id",new QFilter[]{numberFilter,nameFilter,reporttypeFilter} );
        List<Map<String, Object>> resList = new ArrayList<>();
        Map<String, Object> resMap = null;
        String info = ResManager.loadKDString("当前体系不存在或用户无当前体系使用权。", "ModelExistServerPlugin_1", "fi-bcm-formplugin");
        if (data != null && data.length > 0) {
            for (DynamicObject dynamicObject : data) {
                // With the permission check on, the first model without rights stops the loop, and
                // ids added earlier stay in the result.
                if (OpenApiUtil.getAuthStatus(appUrl) && !ModelPermHelper.hasModelPerm(dynamicObject.getLong("id"))) {
                    ApiResult res = ApiResult.success(resList);
                    res.setMessage(info);
                    return res;
                }
                resMap = new HashMap<>();
                resMap.put("id",dynamicObject.getLong("id"));
                resList.add(resMap);
            }
        }
        ApiResult res = ApiResult.success(resList);
        // An empty list still comes back as success with the message, so callers must read the
        // list to learn whether the model exists.
        if (resList.size() == 0) {
            res.setMessage(info);
        }
        return res;
    }

    /**
     * Checks number, then name, then reportType, then that reportType equals the CM or RPT index,
     * and returns the first failure's text.
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        if(Objects.isNull(params.get("number")))
            return Optional.of("param modelNumber is required.");
        if(Objects.isNull(params.get("name")))
            return Optional.of("param modelName is required.");
        String reportType = (String) params.get("reportType");
        if(Objects.isNull(reportType))
            return Optional.of("param reportType is required.");
        if (!ApplicationTypeEnum.CM.getOIndex().equals(reportType) && !ApplicationTypeEnum.RPT.getOIndex().equals(reportType))
            return Optional.of("CM or RPT.");
        return Optional.empty();
    }
}
