package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryTreenodeHelper {

    public static List<Map<String,String>> getallnode(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Map<String,String>> getallnodeAndCopy(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<String> queryAllChildNodeSet(String arg0, List<Map<String,String>> arg1, Set<String> arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<String> queryAllChildNodeSet(String arg0, Collection<Map<String,String>> arg1, HashSet<String> arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<String> queryAllChildNodeSet(String arg0, List<Map<String,String>> arg1, HashSet<String> arg2) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends String> queryChildNodeCopy(String arg0, Map<String,Map<String,String>> arg1, HashSet<String> arg2) {
        // TODO behaviour
        return null;
    }
}
