package kd.fi.bcm.business.tree;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Builds the application's trees: organisation trees (from the member cache or from query rows),
 * template catalog trees with their templates, and dimension member trees.
 */
public class TreeBuilder {

    private static final String TEMPLATE_ENTITY = "bcm_templateentity";

    private static final String TEMPLATE_FIELDS = "id,number,name,templatecatalog,versionnumber,sequence";

    /**
     * Display text of a member by show type: "2" (the default) name and currency, "3" number and
     * name, "4" number, name and currency (the name alone when there is no currency), anything else
     * the name.
     */
    public static String formatDisplayName(String showType, String name, String number, String currencyName) {
        String type = showType == null || showType.isEmpty() ? "2" : showType;
        boolean hasCurrency = currencyName != null && !currencyName.isEmpty();
        switch (type) {
            case "2":
                return hasCurrency ? name + " " + currencyName : name;
            case "3":
                return number + " " + name;
            case "4":
                return hasCurrency ? number + " " + name + " " + currencyName : name;
            default:
                return name;
        }
    }

    /** Marks the node open in the tree view and returns it. */
    public static <N extends ITreeNode<?>> N setOpen(N node) {
        if (node instanceof AbstractTreeNode) {
            ((AbstractTreeNode<?>) node).SetIsOpened(true);
        }
        return node;
    }

    // ---------------------------------------------------------------- organisation trees

    /**
     * Organisation tree from the cached member tree under root. Children listed for a parent id in
     * need2RemoveNodes are left out with their subtrees; a merge tree (isCsl) holds only the
     * members that have children.
     */
    public static OrgTreeNode createOrgTreeNode(long modelId, boolean showNoMergeOrg,
            Map<String, List<Long>> need2RemoveNodes, IDNumberTreeNode root, String showType, Long cslSchemeId,
            boolean isCsl, boolean isOpened) {
        if (root == null) {
            return null;
        }
        OrgTreeNode node = toOrgNode(root, showType, isOpened);
        addOrgChildren(node, root, need2RemoveNodes == null ? Collections.emptyMap() : need2RemoveNodes, showType,
                isCsl, isOpened);
        return node;
    }

    /** Each organisation of a tree made keeps its own name by its number for the request (thread cache "orgrealnames"), as the lists read it. */
    private static OrgTreeNode toOrgNode(IDNumberTreeNode member, String showType, boolean isOpened) {
        String id = String.valueOf(member.getId());
        String name = member.getName();
        kd.bos.cache.ThreadCache.<Map<String, String>>get("orgrealnames", java.util.HashMap::new).put(member.getNumber(), name);
        OrgTreeNode node = new OrgTreeNode(id, formatDisplayName(showType, name, member.getNumber(),
                member.getCurrency()), member.getNumber(), name,
                member.getStorageType() == null ? null : String.valueOf(member.getStorageType().index));
        node.setCurrency(member.getCurrency());
        node.SetIsOpened(isOpened);
        return node;
    }

    private static void addOrgChildren(OrgTreeNode node, IDNumberTreeNode member,
            Map<String, List<Long>> need2RemoveNodes, String showType, boolean isCsl, boolean isOpened) {
        List<IDNumberTreeNode> children = member.getChildren();
        if (children == null) {
            return;
        }
        List<Long> removed = need2RemoveNodes.get(String.valueOf(member.getId()));
        for (IDNumberTreeNode child : children) {
            if (removed != null && removed.contains(child.getId())) {
                continue;
            }
            if (isCsl && child.isLeaf()) {
                continue;
            }
            OrgTreeNode childNode = toOrgNode(child, showType, isOpened);
            childNode.setParent(node);
            node.addChild(childNode);
            addOrgChildren(childNode, child, need2RemoveNodes, showType, isCsl, isOpened);
        }
    }

    /**
     * Organisation tree from query rows (id, name, number, parent and, when selected, storagetype,
     * currency.name, isleaf). The root is the row whose parent is not among the rows; a merge tree
     * (isCsl) leaves out rows marked as leaves.
     */
    public static OrgTreeNode getOrgCslTree(DynamicObjectCollection rows, String showType, boolean isCsl) {
        List<DynamicObject> used = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (isCsl && has(row, "isleaf") && row.getBoolean("isleaf")) {
                continue;
            }
            used.add(row);
        }
        Map<String, OrgTreeNode> nodes = buildOrgNodes(used, showType);
        OrgTreeNode root = null;
        for (DynamicObject row : used) {
            OrgTreeNode node = nodes.get(row.getString("id"));
            OrgTreeNode parent = nodes.get(parentId(row));
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }

    /**
     * Organisation tree from query rows hung under the given root. When the rows have a single top
     * member that member is returned (with the root as its parent); otherwise the root is returned.
     */
    public static OrgTreeNode getOrgTree(DynamicObjectCollection rows, OrgTreeNode root, String showType) {
        Map<String, OrgTreeNode> nodes = buildOrgNodes(rows, showType);
        List<OrgTreeNode> tops = new ArrayList<>();
        for (DynamicObject row : rows) {
            OrgTreeNode node = nodes.get(row.getString("id"));
            OrgTreeNode parent = nodes.get(parentId(row));
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.addChild(node);
            } else {
                tops.add(node);
            }
        }
        for (OrgTreeNode top : tops) {
            top.setParent(root);
            root.addChild(top);
        }
        return tops.size() == 1 ? tops.get(0) : root;
    }

    private static Map<String, OrgTreeNode> buildOrgNodes(List<DynamicObject> rows, String showType) {
        Map<String, OrgTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            String name = row.getString("name");
            String number = row.getString("number");
            String currency = has(row, "currency.name") ? row.getString("currency.name") : null;
            String storage = has(row, "storagetype") ? row.getString("storagetype") : null;
            OrgTreeNode node = new OrgTreeNode(id, formatDisplayName(showType, name, number, currency), number, name,
                    storage);
            node.setCurrency(currency);
            nodes.put(id, node);
        }
        return nodes;
    }

    private static String parentId(DynamicObject row) {
        if (has(row, "parent.id")) {
            return row.getString("parent.id");
        }
        Object parent = row.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getString("id");
        }
        return parent == null ? "0" : parent.toString();
    }

    private static boolean has(DynamicObject row, String field) {
        return row.getDynamicObjectType().getProperty(field) != null;
    }

    // ---------------------------------------------------------------- template trees

    /**
     * The templates (id, number, name, templatecatalog, versionnumber, sequence) that the filters
     * select, ordered by number and sequence, after the optional handler has worked on them.
     */
    public static DynamicObjectCollection getTempTreeDynamicObjects(Supplier<QFilter[]> filters,
            Consumer<DynamicObjectCollection> handler) {
        DynamicObjectCollection templates = QueryServiceHelper.query(TreeBuilder.class.getName(), TEMPLATE_ENTITY,
                TEMPLATE_FIELDS, filters == null ? new QFilter[0] : filters.get(), "number,sequence");
        if (handler != null) {
            handler.accept(templates);
        }
        return templates;
    }

    /** Catalog tree under root with the templates of those catalogs. */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root,
            String showType) {
        return getTemplateTreeNew(catalogs, root, null, showType, null);
    }

    /**
     * Catalog tree under root with the templates of those catalogs that the filters select (and the
     * optional handler keeps).
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root,
            Supplier<QFilter[]> filters, String showType, Consumer<DynamicObjectCollection> handler) {
        DynamicObjectCollection templates = queryCatalogTemplates(catalogs, filters, null, handler);
        return getTemplateTree(catalogs, root, templates, showType);
    }

    /**
     * Catalog tree of the cycle tables: as the template tree, but only with the templates in
     * rightTemplateIds (the templates valid for the chosen organisations, year and period).
     */
    public static TemplateTreeNode getCycleTablesTree(DynamicObjectCollection catalogs, TemplateTreeNode root,
            Supplier<QFilter[]> filters, String showType, Consumer<DynamicObjectCollection> handler, long modelId,
            Set<Long> orgRange, QFilter reportFilter, Set<Long> rightTemplateIds, boolean isEcCurrency,
            Map<Long, Pair<Long, String>> orgCurrency, QFilter currencyFilter, boolean isFromReportQuery) {
        QFilter idFilter = new QFilter("id", "in", rightTemplateIds == null ? new HashSet<Long>() : rightTemplateIds);
        DynamicObjectCollection templates = queryCatalogTemplates(catalogs, filters, idFilter, handler);
        return getTemplateTree(catalogs, root, templates, showType);
    }

    private static DynamicObjectCollection queryCatalogTemplates(DynamicObjectCollection catalogs,
            Supplier<QFilter[]> filters, QFilter extra, Consumer<DynamicObjectCollection> handler) {
        Set<Long> catalogIds = new HashSet<>();
        for (DynamicObject catalog : catalogs) {
            catalogIds.add(catalog.getLong("id"));
        }
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("templatecatalog", "in", catalogIds));
        if (filters != null && filters.get() != null) {
            for (QFilter f : filters.get()) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        if (extra != null) {
            all.add(extra);
        }
        return getTempTreeDynamicObjects(() -> all.toArray(new QFilter[0]), handler);
    }

    /**
     * Catalog rows (id, name, number, parent) hung under root, each with its templates first and its
     * sub-catalogs after. Catalogs whose parent is root's id, or that have no parent among the rows,
     * are the top catalogs.
     */
    public static TemplateTreeNode getTemplateTree(DynamicObjectCollection catalogs, TemplateTreeNode root,
            DynamicObjectCollection templates, String showType) {
        Map<String, TemplateTreeNode> catalogNodes = new LinkedHashMap<>();
        for (DynamicObject catalog : catalogs) {
            String id = catalog.getString("id");
            if (id.equals(root.getId())) {
                catalogNodes.put(id, root);
                continue;
            }
            catalogNodes.put(id, new TemplateTreeNode(id, catalog.getString("name"), catalog.getString("number"), false));
        }
        Map<String, List<TemplateTreeNode>> templatesByCatalog = new HashMap<>();
        if (templates != null) {
            for (DynamicObject template : templates) {
                String catalogId = String.valueOf(template.get("templatecatalog") instanceof DynamicObject
                        ? ((DynamicObject) template.get("templatecatalog")).getPkValue()
                        : template.get("templatecatalog"));
                TemplateTreeNode node = new TemplateTreeNode(template.getString("id"),
                        templateName(template, showType), template.getString("number"), true);
                templatesByCatalog.computeIfAbsent(catalogId, k -> new ArrayList<>()).add(node);
            }
        }
        for (Map.Entry<String, TemplateTreeNode> e : catalogNodes.entrySet()) {
            TemplateTreeNode catalogNode = e.getValue();
            for (TemplateTreeNode template : templatesByCatalog.getOrDefault(e.getKey(), Collections.emptyList())) {
                template.setParent(catalogNode);
                catalogNode.addChild(template);
            }
        }
        for (DynamicObject catalog : catalogs) {
            TemplateTreeNode node = catalogNodes.get(catalog.getString("id"));
            if (node == root) {
                continue;
            }
            TemplateTreeNode parent = catalogNodes.get(parentId(catalog));
            if (parent == null || parent == node) {
                parent = root;
            }
            node.setParent(parent);
            parent.addChild(node);
        }
        return root;
    }

    private static String templateName(DynamicObject template, String showType) {
        String number = template.getString("number");
        String name = template.getString("name");
        if ("1".equals(showType)) {
            return name;
        }
        if ("2".equals(showType)) {
            return number + "   " + name;
        }
        Object version = template.get("versionnumber");
        String versionText = version instanceof BigDecimal
                ? String.format("V%.1f", ((BigDecimal) version).floatValue()) : "";
        return number + "   " + name + "   " + versionText;
    }

    /**
     * Marks every catalog below root that has no template anywhere beneath it as invalid; templates
     * stay valid.
     */
    public static void checkInvalidNode(TemplateTreeNode root) {
        markValid(root);
    }

    private static boolean markValid(TemplateTreeNode node) {
        if (node.isIstemplate()) {
            node.setIsvalid(true);
            return true;
        }
        boolean valid = false;
        for (ITreeNode<Object> child : node.getChildren()) {
            if (child instanceof TemplateTreeNode && markValid((TemplateTreeNode) child)) {
                valid = true;
            }
        }
        node.setIsvalid(valid);
        return valid;
    }

    /** A copy of the tree under root that keeps only the valid nodes (root itself is always kept). */
    public static TemplateTreeNode invalidTempTreeNode(TemplateTreeNode root) {
        TemplateTreeNode newRoot = new TemplateTreeNode(root.getId(), root.getName(), root.getNumber(),
                root.isIstemplate());
        newRoot.SetIsOpened(root.isOpened());
        invaildTreeNode(true, newRoot, root);
        return newRoot;
    }

    /**
     * Copies the valid children of oldNode (recursively) under newNode. With isRoot the children
     * are copied whatever oldNode's own mark.
     */
    public static void invaildTreeNode(boolean isRoot, TemplateTreeNode newNode, TemplateTreeNode oldNode) {
        if (!isRoot && !oldNode.isIsvalid()) {
            return;
        }
        for (ITreeNode<Object> child : oldNode.getChildren()) {
            if (!(child instanceof TemplateTreeNode) || !((TemplateTreeNode) child).isIsvalid()) {
                continue;
            }
            TemplateTreeNode old = (TemplateTreeNode) child;
            TemplateTreeNode copy = new TemplateTreeNode(old.getId(), old.getName(), old.getNumber(), old.isIstemplate());
            copy.SetIsOpened(old.isOpened());
            copy.setParent(newNode);
            newNode.addChild(copy);
            invaildTreeNode(false, copy, old);
        }
    }

    // ---------------------------------------------------------------- dimension trees

    /**
     * Member rows (id, name, number, parent, storagetype, level, isleaf, ...) hung under root: rows
     * whose parent is rootParentId (or not among the rows) are the top members. Returns root.
     */
    public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rows, DimensionTreeNode root,
            String rootParentId) {
        Map<String, DimensionTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            nodes.put(row.getString("id"), buildDimensionTreeNode(row, null, false));
        }
        for (DynamicObject row : rows) {
            DimensionTreeNode node = nodes.get(row.getString("id"));
            String parentId = parentId(row);
            DimensionTreeNode parent = parentId.equals(rootParentId) ? null : nodes.get(parentId);
            if (parent == null || parent == node) {
                parent = root;
            }
            node.setParent(parent);
            parent.addChild(node);
        }
        return root;
    }

    /**
     * Tree node of one member row, named "number name" followed by its storage type. The parent
     * node, when given, gets the node as child.
     */
    public static DimensionTreeNode buildDimensionTreeNode(DynamicObject member, DimensionTreeNode parent,
            boolean isOpened) {
        String storagetype = member.getString("storagetype");
        DimensionTreeNode node = new DimensionTreeNode(member.getString("id"), member.getString("name"),
                member.getString("number"), storagetype,
                has(member, "copyfrom") ? member.getString("copyfrom") : "",
                has(member, "share") ? member.getString("share") : "",
                has(member, "dseq") ? member.getInt("dseq") : 0,
                has(member, "level") ? member.getInt("level") : 0, 0,
                has(member, "isleaf") && member.getBoolean("isleaf"), false, false,
                has(member, "longnumber") ? member.getString("longnumber") : "");
        String storage = DimensionTreeNode.getStorage(storagetype);
        node.setName(node.getNumber() + ' ' + node.getName() + (storage == null ? "" : storage));
        node.SetIsOpened(isOpened);
        if (parent != null) {
            node.setParent(parent);
            parent.addChild(node);
        }
        return node;
    }
}
