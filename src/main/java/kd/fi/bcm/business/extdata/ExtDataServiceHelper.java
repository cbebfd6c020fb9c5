package kd.fi.bcm.business.extdata;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class ExtDataServiceHelper {

    public static DataSet queryDataset(EdQueryComInfo eqi) {
        // PENDING formplugin/intergration/pusheasrpt/PushRpt2EasService.java:1462; formplugin/analytics/ExtendDataRptListDataPlugin.java:88
        return null;
    }

    public static void saveData(EDSaveComInfo edSaveComInfo) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:98
    }

    public static void deleteDataBySaveInfo(EDSaveComInfo edclearComInfo) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:227
    }

    /** The value as a number: numbers and numeric text converted, anything else (or blank) null. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String t = value.toString().trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isExistDataOfInvestExtMem(String shownumber, String text, List<String> list) {
        // PENDING formplugin/dimension/batchimp/validators/extend/ExtendsCommonValidator.java:225; formplugin/dimension/ExtDimDisplayList.java:1453
        return false;
    }

    /** The storage columns of one kind: prefix + 1 ... prefix + max (e.g. textext1..textext20). */
    public static List<String> getSQLFieldArray(String prefix, Integer max) {
        List<String> list = new java.util.ArrayList<>(max == null ? 0 : max);
        for (int i = 1; max != null && i <= max; i++) {
            list.add(prefix + i);
        }
        return list;
    }

    public static boolean isExistQuoteOfExtModel(List<Long> fieldIds) {
        // PENDING formplugin/dimension/ExtDimDisplayList.java:1434; formplugin/dimension/action/ExtendsAction.java:110
        return false;
    }

    /** The text as a number; null when it is not one. */
    public static BigDecimal getBigDecimal(String exepr) {
        return getBigDecimal((Object) exepr);
    }

    public static boolean isExtModelExistData(String modelShowNumber, List<String> selectRowNums) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelListPlugin.java:232
        return false;
    }

    public static boolean isExistDataOfInvestExtModel(String modelShowNumber, List<String> selectRowNums) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelListPlugin.java:233
        return false;
    }

    public static Boolean isExtModelUsed(long modelId, List<Long> selectRowIds) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelListPlugin.java:234
        return null;
    }

    public static boolean isExistDataOfExtMemSpecific(String modelShowNumber, String number, List<Long> oriExtFieldId, String grouptype) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelImportPlugin.java:531
        return false;
    }

    public static boolean isExistDataOfDimMemSpecific(String modelShowNumber, String number, List<String> oriDimFieldNum, String grouptype) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelImportPlugin.java:538
        return false;
    }

    public static boolean isExtModelUsed(long modelId, ArrayList<Long> arrayList) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelImportPlugin.java:554
        return false;
    }

    public static boolean isExistDataOfExt(String text, List<Long> list, DynamicObject dynamicObject) {
        // PENDING formplugin/dimension/batchimp/validators/extend/ExtendsCommonValidator.java:222; formplugin/dimension/ExtDimDisplayList.java:1440
        return false;
    }

    public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject groupDy, String newFieldMapped) {
        // PENDING formplugin/dimensionnew/ExtDimMemberEdit.java:1233
        return null;
    }

}
