/*
 * Adds business-consolidation logging to the platform's copy-permission form, running after the
 * inherited confirmation handling. Once the save prompt is answered Yes, and unless the form was
 * opened from the FIDM app, it writes one operation log. It then reads which kinds of permission
 * were chosen for copying and asks, per kind, which models the source user holds entries in. Each
 * affected model gets a description naming the copied kinds, followed by the target users' names.
 * One function-permission log per model is then batch-inserted.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.UserCopyPermPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class BcmCopyPermPlugin extends UserCopyPermPlugin{

    /**
     * Used only to record a failed batch insert of the function-permission logs.
     */
    private static final Log logger = LogFactory.getLog(BcmCopyPermPlugin.class);

    /**
     * Field keys on the form's data model: three copy options, the source user and the target-user
     * collection.
     */
    private static final String COPYROLE = "copyrole";
    private static final String COPYUSERPERM = "copyuserperm";
    private static final String COPYDISFUNPERM = "copydisfunperm";
    private static final String ORIGINUSER = "originuser";
    private static final String TARGETUSER = "targetuser";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    //模型成员组织
    private static final String ORG = "org";

    private String getPermUserPerm() {
        return ResManager.loadKDString("直接授权", "BcmCopyPermPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getPermRole() {
        return ResManager.loadKDString("通用角色", "BcmCopyPermPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getDisFunc() {
        return ResManager.loadKDString("禁用权限", "BcmCopyPermPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取回调标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The inherited handler has already run, so every other callback or answer is left
        // entirely to it.
        if ((!callBackId.equals("confirmcallback_save")) || (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes))) {
            return;
        }
        // Copies made from the FIDM app produce no logs from this plugin.
        if (Objects.equals(ApplicationTypeEnum.FIDM.appnum, this.getView().getFormShowParameter().getAppId())) {
        	return;
        }
        OperationLogUtil.writeOperationLog(getCopyPermOpName(), getCopyPermDesc(), null, "bcm_copyperm");
        // 获取页面控件模型
        IDataModel iDataModel = this.getModel();
        // Each option is turned into a string so getDescription can compare it with "true"; a null
        // value becomes "null" and counts as unselected.
        String isCopyRole = String.valueOf(iDataModel.getValue(COPYROLE));
        String isCopyUserPerm = String.valueOf(iDataModel.getValue(COPYUSERPERM));
        String isDisFunPerm = String.valueOf(iDataModel.getValue(COPYDISFUNPERM));

        DynamicObject sourceUser = (DynamicObject) iDataModel.getValue(ORIGINUSER);
        DynamicObjectCollection targetUsers = (DynamicObjectCollection) iDataModel.getValue(TARGETUSER);
        //获取权限复制数据影响到的全部模型信息
        Set<Long> userIDs = new HashSet<>(1);
        Long userId = sourceUser.getLong(ID);
        userIDs.add(userId);
        String sourceUserName = sourceUser.getString(NAME);
        String sourceUserNumber = sourceUser.getString(NUMBER);
        //获取权限复制发生信息
        Map<Long, String> modelDescription = this.getDescription(userIDs, isCopyUserPerm, isCopyRole, isDisFunPerm);
        String bizappId = this.getView().getFormShowParameter().getAppId();
        StringBuilder userDescription = new StringBuilder();
        // Each target row's property at index 1 is read as a user object for its name, so targets
        // A and B give "A;B;".
        for (DynamicObject targetUser : targetUsers) {
            userDescription.append(targetUser.getDynamicObject(1).getString(NAME)).append(";");
        }
        // 去除userDescription最后的";"
        userDescription.deleteCharAt(userDescription.lastIndexOf(";"));
        List<DynamicObject> logs = new ArrayList<>(modelDescription.size());
        for (Map.Entry<Long, String> modeldes : modelDescription.entrySet()) {
            // The detail text is the model's description followed by the target names, for example
            // "【权限复制】_直接授权:A;B", with the source user's number and name and three empty fields.
            logs.add(FunctionPermLogHelper.newFunctionPermLog(modeldes.getKey(), sourceUserNumber, sourceUserName, "", "", "", modeldes.getValue() + userDescription, bizappId));
        }
        // 日志写入失败不影响主流程
        try {
            // 写入权限日志
            FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        } catch (Exception e) {
            // Only the class name is logged, without the exception, and the copy flow continues.
            logger.error(this.getClass().getName() + ":功能权限日志日添加失败");
        }


    }

    private String getCopyPermOpName() {
        return ResManager.loadKDString("复制权限", "BcmCopyPermPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getCopyPermDesc() {
        return ResManager.loadKDString("复制成功", "BcmCopyPermPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The checks run in a fixed order (direct grants, then roles, then disabled permissions), and
     * that order sets the order of kinds in each model's text. Direct grants are matched with
     * dimension type DIM_BCM_MODEL, the others with bcm_model.
     */
    private Map<Long, String> getDescription(Collection<Long> userId, String isCopyUserPerm, String isCopyRole, String isDisFunPerm) {
        Map<Long, String> descriptionMap = new HashMap<>(16);
        if ("true".equals(isCopyUserPerm)) {
            this.fillDescriprion(userId, "perm_userperm", "DIM_BCM_MODEL", this.getPermUserPerm(), descriptionMap);
        }
        if ("true".equals(isCopyRole)) {
            this.fillDescriprion(userId, "perm_userrole", "bcm_model", this.getPermRole(), descriptionMap);
        }
        if ("true".equals(isDisFunPerm)) {
            this.fillDescriprion(userId, "perm_disfunperm", "bcm_model", this.getDisFunc(), descriptionMap);
        }
        return descriptionMap;
    }

    //描述填充
    private void fillDescriprion(Collection<Long> userId, String entityName, String dimtype, String decription, Map<Long, String> descriptionMap) {
        String desc = ResManager.loadKDString("【权限复制】","BcmCopyPermPlugin_0","fi-bcm-formplugin",new Object[0]);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("user", "in", userId));
        qfBuilder.add(new QFilter("dimtype", "=", dimtype));
        DynamicObjectCollection modelList = QueryServiceHelper.query(entityName, ORG, qfBuilder.toArray());
        Set<Long> modelIds = new HashSet<>(16);
        if (modelList != null) {
            for (DynamicObject model : modelList) {
                modelIds.add(model.getLong(ORG));
            }
        }
        for (Long modelId : modelIds) {
            // The first kind for a model gets the loaded prefix, giving "【权限复制】_直接授权:". A later
            // kind drops the trailing colon and appends itself, giving "【权限复制】_直接授权_通用角色:", so the
            // prefix is never repeated.
            if (descriptionMap.get(modelId) == null) {
                String descriptionBuilder = (desc + "_" + decription + ":");
                descriptionMap.put(modelId, descriptionBuilder);
            } else {
                StringBuilder descriptionBuilder = new StringBuilder(descriptionMap.get(modelId));
                // 去除descriptionBuilder最后的":"
                descriptionBuilder.deleteCharAt(descriptionBuilder.lastIndexOf(":"));
                descriptionBuilder.append("_").append(decription).append(":");
                descriptionMap.replace(modelId, descriptionBuilder.toString());
            }
        }
    }
}
