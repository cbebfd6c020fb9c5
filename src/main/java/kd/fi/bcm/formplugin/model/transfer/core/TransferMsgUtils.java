/*
 * Builds the localized, user-facing messages shown during model transfer: failures (system error,
 * remote login, file upload or download, remote import, existing model, version mismatch, OLAP
 * backup, missing base data or metadata) and successes (copy, export, transfer). Each method loads
 * a template from ResManager by a fixed key under one app id. Methods that take arguments fill
 * them in with String.format. The class holds no state and cannot be instantiated.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

public class TransferMsgUtils {

    /**
     * App id under which every template key, TransferMsgUtils_1 to TransferMsgUtils_14, is looked
     * up.
     */
    private static final String CUR_APP = "fi-bcm-formplugin";

    /**
     * Private so the class is used only through its static methods.
     */
    private TransferMsgUtils() {
    }

    public static String systemError(String errMsg) {
        // The template has one %s slot that receives errMsg as given, so a null errMsg prints as
        // "null".
        return String.format(ResManager
                .loadKDString("体系迁移失败：“%s”。",
                        "TransferMsgUtils_1", CUR_APP, new Object[0]), errMsg);
    }

    public static String loginRemoteFailed() {
        return ResManager.loadKDString("登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。",
                "TransferMsgUtils_2", CUR_APP, new Object[0]);
    }

    public static String uploadFileFailed(String causeMsg) {
        return String.format(ResManager
                .loadKDString("上传体系文件到目标文件服务器失败：%s。",
                        "TransferMsgUtils_3", CUR_APP, new Object[0]), causeMsg);
    }

    public static String remoteImportModelFailed(String causeMsg) {
        return String.format(
                ResManager.loadKDString("远程导入体系失败：%s。", "TransferMsgUtils_4",
                        CUR_APP, new Object[0]),
                causeMsg);
    }

    public static String downloadFileFailed(String fileUrl) {
        // The slot receives the file URL rather than a cause text.
        return String.format(ResManager
                .loadKDString("下载体系文件到目标服务器失败： %s。",
                        "TransferMsgUtils_5", CUR_APP, new Object[0]), fileUrl);
    }

    public static String existModel(String modelNum) {
        return String.format(
                ResManager.loadKDString("编码为“%1$s”的体系已经存在。",
                        "TransferMsgUtils_6", CUR_APP, new Object[0]),
                modelNum);
    }

    public static String versionGap(double sourceVersion, double targetVersion) {
        // Both versions are doubles filled into %s slots, so 1.0 and 1.1 print as "1.0" and "1.1".
        return String.format(ResManager
                .loadKDString("体系导入(%1$s)与导出(%2$s)端版本不一致，请升级补丁。",
                        "TransferMsgUtils_7", CUR_APP, new Object[0]), 
                sourceVersion, targetVersion);
    }

    public static String noOlapData() {
        return ResManager.loadKDString("源体系的OLAP数据备份失败。",
                "TransferMsgUtils_8", CUR_APP, new Object[0]);
    }

    /**
     * 复制体系成功
     */
    public static String copyModelSuccess() {
        return ResManager.loadKDString("复制体系成功。", "TransferMsgUtils_9",
                CUR_APP, new Object[0]);
    }

    public static String exportModelSuccess() {
        return ResManager.loadKDString("导出体系成功，请检查浏览器下载目录。",
                "TransferMsgUtils_10", CUR_APP, new Object[0]);
    }

    public static String transferModelSuccess() {
        return ResManager.loadKDString("迁移体系成功，请在目标环境中检查数据。",
                "TransferMsgUtils_11", CUR_APP, new Object[0]);
    }

    public static String missCurrency(String currencyNumber) {
        return String.format(ResManager
                .loadKDString("目标环境中缺少基础数据：币别“%s”。", "TransferMsgUtils_12",
                        CUR_APP, new Object[0]), currencyNumber);
    }

    public static String missingEntityNames(Collection<String> entities) {
        // Names are joined with a comma and a line break, so [a, b] prints as "a," then "b" on the
        // next line. An empty collection leaves the slot blank.
        return String.format(ResManager
                .loadKDString("体系导入目标环境中缺失部分元数据， 请联系运维更新环境: %s。",
                        "TransferMsgUtils_13", CUR_APP, new Object[0]), 
                String.join(",\n", entities));
    }

    public static String missingEntityProp(String entityName, String propName) {
        // Positional slots keep entityName first and propName second even if a translated template
        // reorders them.
        return String.format(ResManager
                .loadKDString("体系导入目标环境中未定义元数据“ %1$s” 的属性：“%2$s”， 请联系运维人员更新环境。",
                        "TransferMsgUtils_14", CUR_APP, new Object[0]), entityName,
                propName);
    }

}
