/*
 * Holds the settings of one dimension import: model, dimension, entity name, import type,
 * application id, whether the user is a model manager, and two lookup maps supplied by the caller.
 * ImportContextHolder stores one instance per request id, and its static getters read through it.
 * The application checks compare appId with codes from ApplicationTypeEnum. The batch constants
 * and the dirty-data error code are shared static values used by the batch import code.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * description: 上下文
 */
public class DimensionImportContext {

    /**
     * 批量导入控制处理用开关
     */
    public static final int BATCH_SINGLE = 500;
    public static final int BATCH_THRESHOLD = 2000;

    /**
     * 脏数据错误抛出异常
     */
    public static final ErrorCode ERROR_DIRTY_DATA = new ErrorCode("dirtyDataError", "the same number '%s' occurrence %s times, it should only one. ");
    /**
     * 应用编码
     */
    private String appId;
    /**
     * 是否模型管理员
     */
    protected final boolean isModelManager;
    /**
     * 导入类型
     */
    private final ImportOperateType importType;
    /**
     * 导入模型
     */
    private final DynamicObject importModel;
    /**
     * 导入实体
     */
    private final String entityName;
    /**
     * 导入维度
     */
    private final DynamicObject importDimension;

    /**
     * 新增的成员编号
     */
    private final Map<String, String> newMembNums;
    /**
     * 存在的实体成员信息 <entityname, Set<MemberNumber>>
     */
    private final Map<String, Set<String>> ebMembPermInfo;

    /**
     * Each argument is kept by reference, including both maps. Later changes the caller makes to
     * those maps are therefore seen through the getters.
     */
    public DimensionImportContext(DynamicObject importModel, DynamicObject importDimension, String entityName,
                                  ImportOperateType importType, String appId, boolean isModelManager,
                                  Map<String, String> newMembNums,
                                  Map<String, Set<String>> ebMembPermInfo) {

        this.importModel = importModel;
        this.importDimension = importDimension;
        this.entityName = entityName;
        this.importType = importType;
        this.appId = appId;
        this.isModelManager = isModelManager;
        this.newMembNums = newMembNums;
        this.ebMembPermInfo = ebMembPermInfo;
    }


    public ImportOperateType getImportType() {
        return importType;
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    /**
     * Delegates the whole decision to ApplicationTypeEnum with the stored appId.
     */
    public boolean isEPMapp() {
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
    }

    /**
     * The enum code is the receiver of equals, so a null appId gives false here instead of a call
     * on null. The same holds for isCM and isRpt.
     */
    public boolean isBGMD() {
        return ApplicationTypeEnum.BGMD.appnum.equals(appId);
    }

    public boolean isCM() {
        return ApplicationTypeEnum.CM.appnum.equals(appId);
    }

    public boolean isRpt() {
        return ApplicationTypeEnum.RPT.appnum.equals(appId);
    }

    public boolean isModelManager() {
        return isModelManager;
    }
    /**
     * Returns the stored map itself, not a copy, so additions made through it are visible to every
     * holder of this context.
     */
    public Map<String, String> getNewMembNums() {
        return newMembNums;
    }
    public Map<String, Set<String>> getEbMembPermInfo() {
        return ebMembPermInfo;
    }

    public String getAppId() {
        return appId;
    }
}
