package kd.fi.bcm.business.adjust.link;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class LinkageMappingServiceHelper {

    public static boolean checkIsMatch(IDNumberTreeNode arg0, IDNumberTreeNode arg1, boolean arg2) {
        // TODO behaviour
        return false;
    }

    public static String getQuerySelectFields() {
        // TODO behaviour
        return null;
    }

    public static Set<String> getRowColLinkMemNumbers(Object arg0, Map<String,String> arg1, String arg2, String arg3, DynamicObject arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getUserDefinedDim(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryById(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryByIds(List<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static List<Long> queryEnableIdsByModelid(long arg0) {
        // TODO behaviour
        return null;
    }

    public static List<Long> queryIds(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static List<Long> queryIdsByOrgId(Long arg0, long arg1, List<DynamicObject> arg2) {
        // TODO behaviour
        return null;
    }

    public static String validateAll(long arg0, Long arg1, List<Long> arg2) {
        // TODO behaviour
        return null;
    }
}
