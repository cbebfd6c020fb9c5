/*
 * After the base handler processes a closed background task, records function permission changes
 * and, when page control was ticked, grants extra permission items to the selected user under the
 * cached model. This work happens only for a taskcloseback return whose task has ended with a
 * successNotice message, and only when KEY_MODEL_ID is cached.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.BcmFuncPermServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BcmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

    /**
     * Logger shared by all instances, created with the base list plugin class.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        // The return must be a map carrying the task's JSON under taskinfo; anything else is left
        // to the base handler.
        if (StringUtils.equals(actionId, "taskcloseback") && Objects.nonNull(returnData) && returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if(taskInfo.isTaskEnd()){
                    Map dataMap = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                    String dataType = String.valueOf(dataMap.get("msgType"));
                    // The finished task's data is itself JSON whose msgType gives the outcome;
                    // only a success notice continues.
                    if(Objects.equals(dataType, "successNotice")){
                        String modelId = getPageCache().get("KEY_MODEL_ID");
                        // Without a cached model id there is no model to grant under, so both
                        // logging and granting are skipped.
                        if (modelId == null) return;
                        DynamicObject user = (DynamicObject)getModel().getValue("user");
                        // A logging failure is caught and written to the log, so it never blocks
                        // the grant below.
                        try {
                            //把新增，修改权限的操作进行记录
                            BcmFuncPermServiceHelper bcmFuncPermServiceHelper = new BcmFuncPermServiceHelper(getView());
                            bcmFuncPermServiceHelper.writeFunPermLog();
                        } catch (Exception expt) {
                            log.error("FunctionPermLogHelper-itemClick-writeFunPermLog() 执行失败", expt);
                        }
                        //通过是否有勾选页面控制权限，进行新增权限的赋权
                        if (getPageCache().get("isMergeControl") != null) {
                            Map<String, List<String>> entityPermItemMap = new HashMap<>();
                            entityPermItemMap.put("bcm_report_list", Arrays.asList("4730fc9f000026ae", "47337d0afc53c11c"));
                            entityPermItemMap.put("bcm_convertschemelist", Collections.singletonList("47337d0afc53c11c"));
                            BcmFunPermissionHelper.addPermByModel(modelId, entityPermItemMap, user.getString("id"));
                        }
                    }
                }
            }
        }

    }

}
