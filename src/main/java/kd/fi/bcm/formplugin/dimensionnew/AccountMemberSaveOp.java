package kd.fi.bcm.formplugin.dimensionnew;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;

/**
 * Save of bcm_accountmembertree: what the common cache keeps of the model (keys starting with its number, such as the
 * account tree of the single-member picker, SingleMemberF7Plugin.getAccountFromCache) is forgotten, as the dimension
 * manager forgets it after moving a member, so a picker opened after the save offers the saved member.
 */
public class AccountMemberSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Set<String> modelNumbers = new HashSet<>();
        for (DynamicObject account : e.getDataEntities()) {
            Object modelId = account.get("model") instanceof DynamicObject ? account.getDynamicObject("model").getPkValue() : account.get("model");
            modelNumbers.add(MemberReader.findModelNumberById(modelId));
        }
        for (String modelNumber : modelNumbers) {
            if (modelNumber != null) {
                CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
                MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNumber, "bcm_accountmembertree");
            }
        }
    }
}
