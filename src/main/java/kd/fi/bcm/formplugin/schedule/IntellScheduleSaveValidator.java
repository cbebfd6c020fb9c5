/*
 * Checks each record in the operation and attaches a fatal error message to any record whose lock
 * check returns text. For every entity, validate reads the record's number and id and hands them
 * to dealValidate, which only passes on the result of isMutexLocked. isMutexLocked asks
 * IntellSchedulePlugin.requestMutex about the id as a string and returns the pair's p2 when it is
 * non-null. A record with an empty number skips the check and gets no error.
 */
package kd.fi.bcm.formplugin.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;

/**
 * bcm 校验器
 */
public class IntellScheduleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject d = dataEntity.getDataEntity();
            String error = dealValidate(d.getString("number"), d.getLong("id"));
            if (StringUtils.isNotEmpty(error)) {
                addFatalErrorMessage(dataEntity, error);
            }
        }
    }

    /**
     * 业务处理
     *
     * @param number
     * @param id
     */
    private String dealValidate(String number, Long id) {
        String mutexLocked = isMutexLocked(number, id);
        if (StringUtils.isNotEmpty(mutexLocked)) {
            return mutexLocked;
        }
        return null;
    }

    /**
     * 检查数据锁
     *
     * @param number
     * @param id
     * @return 不为空时锁定需要编辑警告，为空未被锁定
     */
    private String isMutexLocked(String number, Long id) {
        if (StringUtils.isNotEmpty(number)) {
            Pair<String, String> mutexPair = IntellSchedulePlugin.requestMutex(String.valueOf(id));
            if (mutexPair.p2 != null) {
                return mutexPair.p2;
            }
        }
        return null;
    }
}
