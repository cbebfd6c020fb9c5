/*
 * Serves Excel client calls made through the bill Web API: each request is checked for a license,
 * then for permission on the model it targets, then marks the operation context for EPM and is
 * handed to ExcelDispatcher by its parameter map. The dispatcher's result is optionally turned
 * into gzip-compressed JSON. Every outcome is wrapped in an ApiResponseModel inside the ApiResult.
 * A failure sets success to false and puts a message in backData instead of the data.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ExcelPlugin extends AbstractBillWebApiPlugin {

    private static final String PARAM_MODELID = "ModelId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The ApiResult always carries an ApiResponseModel, so callers read success and backData
        // from it rather than from the outer result.
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData = null;
        try {
            // The license and model checks run before the context is set and the call is
            // dispatched. An exception from either skips dispatch and compression and ends in one
            // of the catch blocks.
            checkLicense(params);
            checkModel(params);
            CustOperationContexts.setCustFormIdForEPM();
            backData = ExcelDispatcher.getInstance().invoke(params);
            backData = compress(params, backData);
        } catch (KDBizException bex) {
            // Business exceptions, including the license and model-permission rejections thrown
            // below, return only their message as backData.
            response.setSuccess(false);
            backData = bex.getMessage();
        } catch (Exception e) {
            // Any other failure is returned as the text "errorMessage:" followed by the full
            // throwable rendering from ThrowableHelper.
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.toString(e);
        }
        // backData is filled on both paths: with the (possibly compressed) result on success, or
        // with the error text on failure.
        response.setBackData(backData);
        result.setData(response);
        return result;
    }

    /**
     * A request whose method is checkLicense, in any letter case, skips the check. Other requests
     * check the app given by AppId, or CM's index when AppId is absent. Only an explicit FALSE
     * from getHasLicense rejects the call; a null flag passes.
     */
    private void checkLicense(Map<String, Object> params) {
        String methodName = (String) params.get("method");
        if (methodName.equalsIgnoreCase("checkLicense")) {
            return;
        }
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if (params.containsKey("AppId")) {
            appId = params.get("AppId")
                    .toString();
        }
        ExcelSerivce service = new ExcelSerivce();
        LicenseCheckResult checkResult = service.checkLicense(appId);
        Boolean result = checkResult.getHasLicense();
        if (Boolean.FALSE.equals(result)) {
            throw new KDBizException(checkResult.getMsg());
        }
    }


    /**
     * The permission check applies only when the request has a param entry and the app (AppId,
     * defaulting to CM) is CM or RPT. Requests for other apps pass unchecked.
     */
    private void checkModel(Map<String, Object> params) {
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if (params.containsKey("AppId")) {
            appId = params.get("AppId")
                    .toString();
        }
        Object param = params.get("param");
        if (null == param) {
            return;
        }
         if (ApplicationTypeEnum.CM.getOIndex()
                .equals(appId) || ApplicationTypeEnum.RPT.getOIndex()
                .equals(appId)) {
            checkCMModelPerm(params);
        }
    }

    /**
     * Whitelisted methods pass unchecked. The three methods named below send the model id as param
     * itself. Every other method sends a map, and the first key found is used, in this order:
     * modelId, ModelId, modelid, then the numbers Cubecatalog or modelNumber resolved through
     * MemberReader. For example, {modelid: 5, modelNumber: X} gives 5.
     */
    private void checkCMModelPerm(Map<String, Object> params) {
        String methodName = (String) params.get("method");
        Object param = params.get("param");
        if (ExcelConstant.CHECK_CM_MODEL_WHITELIST.contains(methodName)) {
            return;
        }
        long modelId = 0;
         if (!methodName.equals("getScenePeriodMap") && !methodName.equals("getUserInfo") && !methodName.equals("getDocumentFileEntity")) {
            final Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey("modelId")) {
                modelId = LongUtil.toLong(map.get("modelId"));
            } else if (map.containsKey(PARAM_MODELID)) {
                modelId = LongUtil.toLong(map.get(PARAM_MODELID));
            } else if (map.containsKey("modelid")) {
                modelId = LongUtil.toLong(map.get("modelid"));
            } else if (map.containsKey("Cubecatalog")) {
                modelId = MemberReader.findModelIdByNum(map.get("Cubecatalog")
                        .toString());
            } else if (map.containsKey("modelNumber")) {
                modelId = MemberReader.findModelIdByNum(map.get("modelNumber")
                        .toString());
            }
        } else {
            modelId = LongUtil.toLong(param);
        }
        // A model id of 0 or less, as when none of the keys is present, means no model was
        // identified, and the permission check is skipped.
        if (modelId > 0 && !ModelPermHelper.hasModelPerm(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Compression happens only when isGzip is present and TRUE and there is a result to send. The
     * result is first serialized to JSON with dates as yyyy-MM-dd HH:mm:ss, and that string is
     * gzipped. Otherwise backData is returned unchanged.
     */
    private Object compress(Map<String, Object> params, Object backData){
        if(params.containsKey("isGzip") && null != backData){
            Boolean isGzip =  (Boolean)params.get("isGzip");
            if(Boolean.TRUE.equals(isGzip)){
                String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]);
                backData = ObjectSerialUtil.compress4GZip(jsonData);
            }
        }

        return backData;
    }
}
