/*
 * Static helpers shared by batch import plugins: they supply the accepted date patterns, check
 * that an entity referenced in an import row exists, and resolve the import operation type.
 * doCheckNumberThenGet looks up the "number" of a row's reference field in a caller-built map and
 * reports problems by adding messages to the row's log list rather than throwing. Callers need no
 * instance, since the constructor refuses construction.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;

public class BatchImportHelper {
    public final static String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Built once when the class loads, so the two localized patterns are read at that moment;
     * plain ISO-style patterns come before the localized ones.
     */
    public final static List<String> IMPORT_DATE_FORMATS = Arrays.asList("yyyy-MM-dd", getDateFormat(), "yyyy/MM/dd", "yy-MM-dd", "yy/MM/dd",  getDateFormatShort());

    /**
     * 日期格式
     */
    public static String getDateFormat() {
        // Returns the translation for the current language, or the given default pattern when no
        // translation exists.
        return ResManager.loadKDString("yyyy年MM月dd日", "InvShareRelaImportPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]);
    }
    /**
     * 日期格式（短）
     */
    public static String getDateFormatShort() {
        return ResManager.loadKDString("yy年MM月dd日", "InvShareRelaImportPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0]);
    }

    public static String getFormatTime() {
        return ResManager.loadKDString("yyyy年MM月dd日", "InvShareRelaImportPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]);
    }
    /**
     * 日期格式（短）
     */
    public static String getFormatTimeShort() {
        return ResManager.loadKDString("yy年MM月dd日", "InvShareRelaImportPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0]);
    }
    /**
     * 检查单据编码是否在缓存中，有则继续检验，反馈错误
     *
     * @return 如果编码存在返回实体信息反查，否则为null
     */
    @SuppressWarnings("java:S112")
    public static DynamicObject doCheckNumberThenGet(List<ImportLogger.ImportLog> rowLogs, JSONObject data, String identity, String name, Map<String, DynamicObject> numberMapFromDB, Consumer<DynamicObject> otherCheck) {
        // Stays null when the field is absent or its number is unknown, so a null result means an
        // error has already been logged.
        DynamicObject dynamicObject = null;
        JSONObject object = data.getJSONObject(identity);
        if (object == null) {
            String msg = String.format(ResManager.loadKDString("“%s”不能为空。", "BatchImportHelper_0", FI_BCM_FORM_PLUGIN, new Object[0]), name);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        } else {
            String number = object.getString("number");
            // A null map counts as "not found", so every row gets the "check it" message.
            if (numberMapFromDB != null && numberMapFromDB.containsKey(number)) {
                dynamicObject = numberMapFromDB.get(number);
                // Runs only for a found entity, letting the caller add its own checks on it.
                otherCheck.accept(dynamicObject);
            } else {
                String msg = String.format(ResManager.loadKDString("请核对“%1$s”是否正确。", "BatchImportHelper_1", FI_BCM_FORM_PLUGIN, new Object[0]), name);
                rowLogs.add(new ImportLogger.ImportLog(msg));
            }
        }
        return dynamicObject;
    }

    /**
     * 获取导入操作类型
     */
    public static ImportOperateType getImportOperateType(Map<String, Object> option, ImportContext importContext) {
        // 导入类型
        ImportOperateType importType;
        // With options present, the "importtype" string is decoded; otherwise the type comes from
        // the import context.
        if(option!=null){
            String action = (String) option.get("importtype");
            importType = ImportOperateType.codeOf(action);
        }else {
            importType = ImportHelper.getImportType(importContext);
        }
        return importType;
    }

    private BatchImportHelper() {
        // Throwing here also blocks creation through reflection.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", FI_BCM_FORM_PLUGIN, getClass().getName()));
    }
}
