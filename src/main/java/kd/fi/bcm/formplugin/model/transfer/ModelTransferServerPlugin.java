/*
 * Handles a web API call that imports a model into a target model. doCustomService logs the raw
 * parameters and checks through validateParam that five required parameters are present. It then
 * runs ModelTransferServiceValidator as an import for the given model number and source version.
 * Next it builds a ModelImportParam and hands it to ModelTransferProcessService.transferOnRemote.
 * Each stage that fails returns ApiResult.fail with its own code, and an empty ApiResult means the
 * transfer call returned without throwing.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;

import org.apache.commons.lang3.StringUtils;

public class ModelTransferServerPlugin extends AbstractBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(ModelTransferServerPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOG.info("model_transfer_service:" + JacksonUtils.toJson(params));

        // Only the first missing parameter is reported: a map lacking both modelName and
        // dataFileId fails with "param modelName is required." and code 000001.
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent()) {
            return ApiResult.fail(paraValidator.get(), "000001");
        }

        // The caller's source service version is read twice. The null branch only applies if it
        // is empty, so a non-numeric value makes Double.valueOf throw here.
        Double sourceServiceVersion = StringUtils.isEmpty((String) params.get("sourceServiceVersion")) ? null : Double.valueOf((String) params.get("sourceServiceVersion"));
        ModelTransferServiceValidator validator = new ModelTransferServiceValidator(ModelTransferType.IMPORT, (String) params.get("modelNumber"), sourceServiceVersion);
        ModelCheckInfo checkInfo = validator.validate();
        LOG.info("model_transfer_import_validate end");
        if (!checkInfo.getErrors().isEmpty()) {
            // Only the first validation error goes back to the caller, with code 000002, and any
            // further errors are not returned.
            return ApiResult.fail(checkInfo.getErrors().get(0), "000002");
        }

        ModelImportParam importParam = new ModelImportParam();
        importParam.setTargetModelNumber((String) params.get("modelNumber"));
        importParam.setTargetModelName((String) params.get("modelName"));
        // The source version passed to the import is the caller's parameter, the same one used
        // for validation above.
        importParam.setSourceServiceVersion((String) params.get("sourceServiceVersion"));
        importParam.setDataURL((String) params.get("dataFileId"));
        importParam.setRequestSerializeID((String) params.get("requestSerializeID"));
        // Both flags are fixed to false for every call through this endpoint, so a caller has no
        // parameter to change them.
        importParam.setIsForceMetaConsistent(false);
        importParam.setUnitTestFlag(false);

        try {
            ModelTransferProcessService.transferOnRemote(importParam, null);
            return new ApiResult();
        } catch (KDBizException e) {
            String errMsg = ModelTransferHelper.buildExceptionMsg(e, 20, true);
            LOG.error("model_transfer_service failed:" + e.getMessage(), e);
            return ApiResult.fail(errMsg, "000200");
        } catch (Exception e) {
            String errMsg = ModelTransferHelper.buildExceptionMsg(e, 20, true);
            LOG.error("model_transfer_service failed:" + e.getMessage(), e);
            return ApiResult.fail(errMsg, "999999");
        }
    }

    /**
     * Checks only for null values, in the order modelNumber, modelName, sourceServiceVersion,
     * dataFileId, requestSerializeID, and returns the message for the first one missing. An empty
     * string passes this check.
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        if (Objects.isNull(params.get("modelNumber"))) {
            return Optional.of("param modelNumber is required.");
        }

        if (Objects.isNull(params.get("modelName"))) {
            return Optional.of("param modelName is required.");
        }

        if (Objects.isNull(params.get("sourceServiceVersion"))) {
            return Optional.of("param sourceServiceVersion is required.");
        }

        if (Objects.isNull(params.get("dataFileId"))) {
            return Optional.of("param dataFileId is required.");
        }

        if (Objects.isNull(params.get("requestSerializeID"))) {
            return Optional.of("param requestSerializeID is required.");
        }

        return Optional.empty();
    }
}
