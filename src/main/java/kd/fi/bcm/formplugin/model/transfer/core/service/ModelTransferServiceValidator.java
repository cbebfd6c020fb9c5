/*
 * Checks a model transfer request before it runs and collects error messages in a ModelCheckInfo
 * rather than throwing. The constructor rejects a null transfer type and, for any type other than
 * EXPORT, an empty model show number. validate combines the two checks that validateRepeatModel
 * and validateRepeatVersion each do alone. One is an existing model with the same show number for
 * local copy or import. The other is a mismatch in the integer part of the source and current
 * service versions.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;

import org.apache.commons.lang3.StringUtils;

public class ModelTransferServiceValidator {

    private ModelTransferType transferType;

    private String modelShowNumber;

    /**
     * Version of the service that produced the data; null skips every version check.
     */
    private Double sourceServiceVersion;


    public ModelTransferServiceValidator(ModelTransferType transferType, String modelShowNumber,Double sourceServiceVersion) {
        if(Objects.isNull(transferType)){
            throw new IllegalArgumentException("param transferType is empty");
        }
        // EXPORT may pass an empty show number; every other type needs one.
        if(ModelTransferType.EXPORT!=transferType && StringUtils.isEmpty(modelShowNumber)){
            throw new IllegalArgumentException("param modelShowNumber is empty");
        }
        this.transferType = transferType;
        this.modelShowNumber = modelShowNumber;
        this.sourceServiceVersion = sourceServiceVersion;
    }

    public ModelCheckInfo validate() {
        ModelCheckInfo checkInfo = new ModelCheckInfo();

        // A model whose shownumber already exists blocks local copy and import. Other transfer
        // types, or an empty show number, skip the query.
        if((ModelTransferType.LOCAL_COPY == transferType || ModelTransferType.IMPORT==transferType) && StringUtils.isNotEmpty(modelShowNumber)){
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", modelShowNumber).toArray());
            if(Objects.nonNull(modelDy)){
                checkInfo.getErrors().add(TransferMsgUtils.existModel(modelShowNumber));
            }
        }

        if(Objects.nonNull(sourceServiceVersion)){
            double targetServiceVersion = ModelTransferServiceHelper.getCurrentServiceVersion();
            // Only integer parts are compared, because BigDecimal.intValue truncates. So 3.2
            // against 3.9 passes, while 3.9 against 4.0 reports a gap.
            if(BigDecimal.valueOf(sourceServiceVersion).intValue() != BigDecimal.valueOf(targetServiceVersion).intValue()){
                checkInfo.getErrors().add(TransferMsgUtils.versionGap(sourceServiceVersion,targetServiceVersion));
            }
        }

        return checkInfo;
    }

    /**
     * Runs only the model-existence check, with the same rule as in validate.
     */
    public ModelCheckInfo validateRepeatModel() {
        ModelCheckInfo checkInfo = new ModelCheckInfo();

        if((ModelTransferType.LOCAL_COPY == transferType || ModelTransferType.IMPORT==transferType) && StringUtils.isNotEmpty(modelShowNumber)){
            DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", modelShowNumber).toArray());
            if(Objects.nonNull(modelDy)){
                checkInfo.getErrors().add(TransferMsgUtils.existModel(modelShowNumber));
            }
        }


        return checkInfo;
    }

    /**
     * Runs only the version check. A null source version gives an empty result.
     */
    public ModelCheckInfo validateRepeatVersion(){
        ModelCheckInfo checkInfo = new ModelCheckInfo();
        if(Objects.nonNull(sourceServiceVersion)){
            double targetServiceVersion = ModelTransferServiceHelper.getCurrentServiceVersion();
            if(BigDecimal.valueOf(sourceServiceVersion).intValue() != BigDecimal.valueOf(targetServiceVersion).intValue()){
                checkInfo.getErrors().add(TransferMsgUtils.versionGap(sourceServiceVersion,targetServiceVersion));
            }
        }

        return checkInfo;
    }
}
