/*
 * Serves a web API call that lists the dimensions of a model identified by its show number and
 * report type. validateParam first checks the parameters, and any problem is returned as a failure
 * with code 000001. Matching bcm_dimension rows are then loaded. When authorization is switched on
 * for the app URL, the caller's permission on the model is checked. Each row is returned as a map
 * of id, membermodel, number, name and shortnumber. When nothing matches, the result is a success
 * with an empty list.
 */
package kd.fi.bcm.formplugin.dimension;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.OpenApiUtil;

public class GetDimensionServerPlugin extends AbstractBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(GetDimensionServerPlugin.class);

    /**
     * Passed to OpenApiUtil.getAuthStatus to decide whether the model permission check runs at
     * all.
     */
    private final static String appUrl = "/app/cm/dimensionInfo";

    public ApiResult doCustomService(Map<String, Object> params) {
        log.info("into GetDimensionServerPlugin " + JacksonUtils.toJson(params));
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent()) {
            return ApiResult.fail(paraValidator.get(), "000001");
        }
        String reportType = (String) params.get("reportType");
        String modelNumber = (String) params.get("number");
        QFilter numberFilter = new QFilter("model.shownumber", QCP.equals, modelNumber);
        QFilter reporttypeFilter =new QFilter("model.reporttype", QCP.equals, reportType);
        // The two filters are combined, so a row must match both the model show number and the
        // report type.
        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_dimension", "id,membermodel,number,name,shortnumber,model", new QFilter[] { numberFilter,reporttypeFilter });
        List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
        Map<String, Object> resMap = null;
        if (data != null && data.length>0  ) {
            boolean AuthStatusFlag = OpenApiUtil.getAuthStatus(appUrl);
            // Permission is checked only against the model of the first loaded row.
            if (AuthStatusFlag && ! ModelPermHelper.hasModelPerm(data[0].getLong("model.id"))) {
                String info = String.format(ResManager.loadKDString("用户无当前体系使用权限。", "AbstractMsService_1", "fi-bcm-formplugin"));
                return ApiResult.fail(info, "000001");
            }
            for (DynamicObject dynamicObject : data) {
                // A fresh map for each dimension; the loaded model field is not copied into the
                // response.
                resMap = new HashMap<>();
                resMap.put("id", dynamicObject.getLong("id"));
                resMap.put("membermodel", dynamicObject.getString("membermodel"));
                resMap.put("number", dynamicObject.getString("number"));
                resMap.put("name", dynamicObject.getString("name"));
                resMap.put("shortnumber", dynamicObject.getString("shortnumber"));
                resList.add(resMap);
            }
        }
        return ApiResult.success(resList);
    }

    private Optional<String> validateParam(Map<String, Object> params) {
        // Only null is rejected here, so an empty number passes and simply finds no rows.
        if (Objects.isNull(params.get("number")))
            return Optional.of("param modelNumber is required.");
        String reportType = (String) params.get("reportType");
        // reportType must be a String equal to the CM or RPT index; any other value gets the short
        // "CM or RPT." message.
        if (Objects.isNull(reportType)){
            return Optional.of("param reportType is required.");
        }else if (!ApplicationTypeEnum.CM.getOIndex().equals(reportType) && !ApplicationTypeEnum.RPT.getOIndex().equals(reportType)){
            return Optional.of("CM or RPT.");
        }
        return Optional.empty();
    }
}
