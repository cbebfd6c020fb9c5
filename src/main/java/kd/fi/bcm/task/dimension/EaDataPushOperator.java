/*
 * Scheduled step that pushes data through a data-push scheme. It reads the scheme id from the
 * step's exec parameters and the app id from the call parameters, falling back to the CM
 * application number when no app id is given. The step adds the push result's message to the
 * warnings and reports success whatever that message says.
 */
package kd.fi.bcm.task.dimension;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.api.EADataPushApi;
import kd.fi.bcm.task.Operator;

public class EaDataPushOperator extends Operator{

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        Long userId = LongUtil.toLong(paramMap.get("executor"));
        DynamicObject paramEntity = getExecParams(operator);
        //推送方案id
        long id = paramEntity.getLong("datapushscheme_id");
        String appId = null==paramMap.get("appId") ? ApplicationTypeEnum.CM.appnum : (String) paramMap.get("appId") ;
        Map<String,Object> result =	EADataPushApi.sendOlapDataToDb(id,userId,appId);
        // The result map must contain a msg entry, because toString is called on it directly.
        getWarningMsg().add(result.get("msg").toString());
        return Boolean.TRUE;
    }

}
