package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.model.ResultBox;

public class PaperTemplateService {

    public static Map<Long,List<DynamicObject>> buildTemp2RelationBy(HashSet<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static void checkRelationTypeUsed(Set<Long> arg0, BiConsumer<String,Long> arg1) {
        // TODO behaviour
    }

    public static ResultBox copyTemplate(String arg0, Object[] arg1) {
        // TODO behaviour
        return null;
    }

    public static void deleteDistRecord(Object[] arg0, Long arg1) {
        // TODO behaviour
    }

    public static boolean existsByExtMem(Set<Long> arg0) {
        // TODO behaviour
        return false;
    }

    public static void filterVersionTemplateTree(DynamicObjectCollection arg0) {
        // TODO behaviour
    }

    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String getCatalogPrefixByLongnumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String getDefaultRelationTypeNumber(long arg0) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getSameGroup(List<String> arg0, Long arg1) {
        // TODO behaviour
        return null;
    }

    public static String getTemplateLongnumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getTemplateStatus(Object[] arg0) {
        // TODO behaviour
        return null;
    }

    public static TreeNode getTemplateTree(DynamicObject arg0, Long arg1, DynamicObject[] arg2, ArrayList<Object> arg3, String arg4, TreeNode arg5, List<Long> arg6) {
        // TODO behaviour
        return null;
    }

    public static String getTemplateType(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Object getTemplateTypeByLongnumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getTemplatecatalogList(Long arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static void initPresetCatalog(String arg0) {
        // TODO behaviour
    }

    public static boolean isTemplateType(String arg0, String arg1) {
        // TODO behaviour
        return false;
    }

    public static void moveAllVersion2Catalog(ArrayList<Long> arg0, long arg1, long arg2, Set<Long> arg3, Consumer<Object> arg4) {
        // TODO behaviour
    }

    public static void moveTemplateForCatalog(long arg0, Long arg1, List<Object> arg2) {
        // TODO behaviour
    }

    public static void saveDistributeRecord(List<DynamicObject> arg0, List<Long> arg1, Long arg2, String arg3) {
        // TODO behaviour
    }

    public static Pair<Set<Long>,Set<Long>> updateTemplateStatus(String arg0, Object[] arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }
}
