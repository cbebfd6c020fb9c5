package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class SearchHelper {

    public static Map<Long,TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection arg0) {
        // TODO behaviour
        return null;
    }

    public static int fillTreeEntryEntityUserSeq(IDataModel arg0, DynamicObjectCollection arg1, List<String> arg2, String arg3, long arg4, Set<Long> arg5) {
        // TODO behaviour
        return 0;
    }

    public static List<String> getOrgParentNodeList(String arg0, String arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static TreeMap<Integer,Long> getSearchItemId(String arg0, DynamicObjectCollection arg1, long arg2) {
        // TODO behaviour
        return null;
    }
}
