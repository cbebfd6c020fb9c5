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
        // The catalog kind of a paper-template catalog: its top catalog under "root" (e.g. "root.InnerTrade.X").
        if (arg0 == null || arg0.isEmpty()) {
            return null;
        }
        String[] parts = arg0.split("\\.");
        if (parts.length == 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return TemplateCatalogEnum.ROOT;
        }
        String kind = parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0]) ? parts[1] : parts[0];
        for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
            if (e == TemplateCatalogEnum.ROOT) {
                continue;
            }
            String eKind = e.getLongnumber().substring(e.getLongnumber().lastIndexOf('.') + 1);
            if (kind.equalsIgnoreCase(e.getNumber()) || kind.equalsIgnoreCase(eKind)
                    || kind.replace("_", "").equalsIgnoreCase(e.getNumber().replace("_", ""))) {
                return e;
            }
        }
        return null;
    }

    private static final String PAPER_CATALOG = "bcm_papertemplatecatalog";

    private static String catalogLongnumber(String catalogId) {
        if (catalogId == null || !catalogId.trim().matches("-?\\d+")) {
            return null;
        }
        DynamicObject catalog = kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER_CATALOG, "id,longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(catalogId.trim()))});
        return catalog == null ? null : catalog.getString("longnumber");
    }

    public static String getCatalogPrefixByLongnumber(String arg0) {
        // The longnumber of the catalog kind's top catalog ("root.InnerTrade" for "root.InnerTrade.A.B").
        if (arg0 == null) {
            return null;
        }
        String[] parts = arg0.split("\\.");
        if (parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return parts[0] + "." + parts[1];
        }
        return parts[0];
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
        // The longnumber of the catalog with the given id (text), or null.
        return catalogLongnumber(arg0);
    }

    public static Map<Long,DynamicObject> getTemplateStatus(Object[] arg0) {
        // Template id -> its id, number, name and status (bcm_papertemplate).
        Map<Long, DynamicObject> result = new java.util.LinkedHashMap<>(16);
        if (arg0 == null || arg0.length == 0) {
            return result;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,number,name,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg0)})) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    public static TreeNode getTemplateTree(DynamicObject arg0, Long arg1, DynamicObject[] arg2, ArrayList<Object> arg3, String arg4, TreeNode arg5, List<Long> arg6) {
        // TODO behaviour
        return null;
    }

    public static String getTemplateType(String arg0) {
        // The template type code of the catalog (by id) from its kind, or null.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(arg0));
        return kind == null ? null : kind.getTemplatetype();
    }

    public static Object getTemplateTypeByLongnumber(String arg0) {
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(arg0);
        return kind == null ? null : kind.getTemplatetype();
    }

    public static DynamicObjectCollection getTemplatecatalogList(Long arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static void initPresetCatalog(String arg0) {
        // TODO behaviour
    }

    public static boolean isTemplateType(String arg0, String arg1) {
        // Whether the catalog (by id) is of the catalog kind with the given number.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(arg0));
        return kind != null && kind.getNumber().equals(arg1);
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
