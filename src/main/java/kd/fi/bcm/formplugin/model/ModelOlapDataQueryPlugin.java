/*
 * Serves an API request that looks up a consolidation model and returns its OLAP data filtered by
 * dimension members. doCustomService first runs validateParam, which returns the first problem it
 * finds as a message, and a present message ends the call with a failure. It then loads the model
 * by show number and name, plus number when given. If authorization is on for the app URL, it
 * checks the caller's model permission, then lists the model's dimension numbers and passes them
 * with the filter to ModelDataProvider.queryOlap. The response holds the query map and a count of
 * its data rows, and any thrown error becomes a failure result.
 */
package kd.fi.bcm.formplugin.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.provider.standard2my.ModelDataProvider;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.OpenApiUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 多维预置OLAP数据查询接口
 * @Param params.modelShowNumber 体系编码
 * @Param params.modelName 体系名称
 * @Param params.modelNumber 体系number（可选）
 * @Param params.filter 多维体系的维度过滤
 * @Param params.isWithName 是否带名称（可选）
 *
 * @Return Map<String, Object>.dataList 查询结果,
 * @Return Map<String, Object>.total 数据条数
 */

public class ModelOlapDataQueryPlugin extends AbstractBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(ModelOlapDataQueryPlugin.class);
    private static final String ALL = "*";

    /**
     * Route whose authorization status decides whether the per-model permission check runs.
     */
    private static final String appUrl = "/app/cm/olapData";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Logs the full request parameters, filter included, as JSON.
        LOG.info("ModelOlapDataQueryPlugin params :" + JacksonUtils.toJson(params));
        try {
            // 参数校验
            Optional<String> paraValidator = validateParam(params);
            if (paraValidator.isPresent()) {
                return ApiResult.fail(paraValidator.get(),"000001");
            }
            String showNumber = (String) params.get("modelShowNumber");
            String modelName = (String) params.get("modelName");
            String modelNumber = (String) params.get("modelNumber");
            Map<String, Object> filter = (Map<String, Object>) params.get("filter");

            // Show number and name must both match; number narrows the match only when it is
            // non-empty.
            QFBuilder modelFilter = new QFBuilder("shownumber", "=", showNumber);
            modelFilter.add("name", "=", modelName);
            if (!ObjectUtils.isEmpty(modelNumber)) {
                modelFilter.add("number", "=", modelNumber);
            }
            // Loads only id and number; a null result means no model matched and leads to the
            // not-found failure below.
            DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model",
                    "id,number", modelFilter.toArray());
            Map<String, Object> result = new HashMap<>(3);
            if (model != null) {
                // When authorization is off for appUrl, the permission check is skipped and any
                // matched model is queried.
                if (OpenApiUtil.getAuthStatus(appUrl)
                        && !ModelPermHelper.hasModelPerm(model.getLong("id"))) {
                    String info = ResManager.loadKDString("用户无当前体系使用权限。", "ModelOlapDataQueryPlugin_1", "fi-bcm-formplugin", new Object[0]);
                    return ApiResult.fail(info, "000001");
                }
                List<String> allDims = DimensionServiceHelper.getDimensionNumListByModel(model.getLong("id"));
                // isWithName is passed as its string form, or as an empty string when absent.
                Map<String, Object> dataList = ModelDataProvider.queryOlap(model.getString("number"), allDims, filter,Objects.isNull(params.get("isWithName"))?"":params.get("isWithName").toString());
                result.put("dataList", dataList);
                // total is the size of the list under data in the query result, so that entry is
                // read as a list.
                result.put("total", ((List<String>) dataList.get("data")).size());
                return ApiResult.success(result);
            } else {
                String error = String.format(ResManager.loadKDString("没有查询到编码为%s的体系。", "ModelOlapDataQueryPlugin_2", "fi-bcm-formplugin", new Object[0]), showNumber);
                return ApiResult.fail(error, "000001");
            }
        } catch (Throwable e) {
            LOG.error("--ModelOlapDataQueryPlugin--error\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            return ApiResult.fail(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }


    /**
     * 接口参数验证
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        // Checks run in order and stop at the first failure, so only one message is reported per
        // call.
        if (Objects.isNull(params.get("modelShowNumber"))) {
            return Optional.of("param modelShowNumber is required.");
        }
        if (Objects.isNull(params.get("modelName"))) {
            return Optional.of("param modelName is required.");
        }
        if (ObjectUtils.isEmpty(params.get("filter"))) {
            return Optional.of("param filter is required.");
        }
        Map<String, Collection<String>> filter = (Map<String, Collection<String>>) params.get("filter");
        // Any needAllDims entry, whatever its value, skips the member checks below. Without it,
        // entity, scenario, year, period and currency must each be present with exactly one value;
        // for example, an entity list of two members fails.
        if (filter.get("needAllDims") == null) {
            if (ObjectUtils.isEmpty(filter.get(PresetConstant.ENTITY_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.SCENE_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.FY_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.PERIOD_DIM))
                    || ObjectUtils.isEmpty(filter.get(PresetConstant.CURRENCY_DIM))
                    || filter.get(PresetConstant.ENTITY_DIM).size() != 1
                    || filter.get(PresetConstant.SCENE_DIM).size() != 1
                    || filter.get(PresetConstant.FY_DIM).size() != 1
                    || filter.get(PresetConstant.PERIOD_DIM).size() != 1
                    || filter.get(PresetConstant.CURRENCY_DIM).size() != 1) {
                return Optional.of("Entity|Scenario|Year|Period|Currency parameters are required in filter "
                        + "and each item can only pass a unique value.");
            }
        }
        return Optional.empty();
    }
}
