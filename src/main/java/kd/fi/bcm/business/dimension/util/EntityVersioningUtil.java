package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class EntityVersioningUtil {

    public static String checkChangetype(Object arg0, Object arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean checkChildrenIsLiquidation(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static String checkModelDate(String arg0, Date arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean checkParentIsLiquidation(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static Map<Long,String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam arg0, List<?> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static void filterOrgsByMergeStruct(FilterOrgStructParam arg0, List<DynamicObject> arg1) {
        // TODO behaviour
    }

    public static void filterOrgsByMergeStruct(FilterOrgStructParam arg0, DynamicObjectCollection arg1) {
        // TODO behaviour
    }

    public static DynamicObjectCollection filterOrgsByVersion(DynamicObjectCollection arg0, FilterOrgStructParam arg1) {
        // TODO behaviour
        return null;
    }

    public static void filterVersionOrgTree(DynamicObjectCollection arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
    }

    public static void filterVersionOrgTree(List<DynamicObject> arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
    }

    public static List<Long> filterVersionOrgTreeNodes(Map<Long,IDNumberTreeNode> arg0, long arg1, Object arg2, Object arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static String getEffOrgName(DynamicObject arg0, long arg1, long arg2, long arg3) {
        // TODO behaviour
        return null;
    }

    public static String getEffOrgNameByOrgId(Long arg0, long arg1, Long arg2, Long arg3) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> arg0, ArrayList<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Date getFilterDay(boolean arg0, DynamicObject arg1, String arg2, DynamicObject arg3) {
        // TODO behaviour
        return null;
    }

    public static Date getModelBeginDate(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getModelFilter(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getModelFilter(String arg0) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> getOrgChangeRecords(List<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String arg0, List<String> arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String arg0, ArrayList<String> arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> getOrgNameByFYAndPeriodById(String arg0, long arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getOrgsByVersion(long arg0, long arg1, String arg2, long arg3, List<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getPeriodFilter(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> mapIdPeriod2Entity(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryFYFirstDay(long arg0) {
        // TODO behaviour
        return null;
    }
}
