package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;

public class IntrReportHelper {

    /**
     * The model dimension a dimension field of an inner-trade template refers to. Dimension fields
     * are numbered after their dimension, so this is the field number itself.
     */
    public static String getDimNumber(String fieldNumber) {
        return fieldNumber;
    }

    /**
     * The currency the data of an org is kept in: for the relative currencies EC and DC the org's
     * own currency, otherwise the given one; as (currency id, currency number).
     */
    public static kd.fi.bcm.common.Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long yearId, Long periodId, Long currencyId) {
        DynamicObject cur = getCurrencyDyn(modelId, currencyId);
        String number = cur == null ? null : cur.getString("number");
        if ("EC".equalsIgnoreCase(number) || "DC".equalsIgnoreCase(number)) {
            kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, entityId);
            String own = org == null ? null : org.getCurrency();
            if (own != null) {
                DynamicObject real = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                                new kd.bos.orm.query.QFilter("number", "=", own)});
                if (real != null) {
                    return kd.fi.bcm.common.Pair.onePair(real.getLong("id"), real.getString("number"));
                }
            }
        }
        return kd.fi.bcm.common.Pair.onePair(currencyId, number);
    }

    /** The currency member (bcm_currencymembertree: id, number, name) with the id. */
    public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", currencyId)});
    }

    public static DynamicObject getReportInfo(Long value, Long value2, Long value3, Long value4, Long value5, Long value6, Long value7) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1250
        return null;
    }

    public static Long saveReport(IntrReportData intrReportData) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1638
        return null;
    }

    public static void resetTable(IntrMergeParam intrMergeParam) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:2110
    }

    public static DynamicObjectCollection getFillReocrd(long id, Long value, HashSet<Long> hashSet, HashSet<Long> hashSet2, Set<Long> set, Set<Long> set2) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:2313
        return null;
    }

    public static void updateStatus(long id, Long reportId, String status) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:929
    }

    public static List<IDNumberTreeNode> getSellerBuyerEntity(long id, Tuple<Long,String,String> tuple, SimpleItem simpleItem, SimpleItem simpleItem2, SimpleItem simpleItem3, String text) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1587
        return null;
    }

    public static boolean validataDimScope(Map<String,IntrTplDimScope> dimScopeMap, String text, IDNumberTreeNode node) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1700; formplugin/innertrade/report/AbstractIntrReportPlugin.java:1707
        return false;
    }

    public static DynamicObject getExtReport(long id, long id2, Long value, long id3, long id4, long id5) {
        // PENDING formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:318; formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:336
        return null;
    }

    public static Object getGroupNumByModelNum(long id, String extModelNum) {
        // PENDING formplugin/innertrade/report/IntrHistoryPlugin.java:164
        return null;
    }

    public static void copyRptData(long id, long id2, Long value, Long value2, Long value3, Long value4, Long value5, Multimap<Pair<Long,Long>,IDNumberTreeNode> multimap) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:902
    }

    public static DynamicObject getReportBaseInfo(long id, Long value, Long value2, Long value3, Long value4, Long value5, Long value6) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:977
        return null;
    }

    public static DynamicObject getReport(Long value, Long value2, long id, long id2, long id3, long id4, long id5, String text) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:506
        return null;
    }

    /** A member as shown in a cell: its number, its name, or "number name" (the default). */
    public static String getDisplayName(String number, String name, kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum mode) {
        if (mode == kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum.NUMBER) {
            return number;
        }
        if (mode == kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum.NAME) {
            return name;
        }
        return number + " " + name;
    }

}
