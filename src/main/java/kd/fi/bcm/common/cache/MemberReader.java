/*
 * Turns model, dimension and member rows into values, maps and IDNumberTreeNode objects, reading
 * through QueryServiceHelper and BusinessDataServiceHelper on every call with no cache of its own.
 * Model numbers are first turned into ids by findModelIdByNum, and dimension numbers into ids or
 * member entities. Member queries then go through queryNodes, which selects only the NODE_FIELDS
 * columns the entity has, orders rows by dseq and builds nodes with toNode. Nodes carry their
 * entity and model so they can later call the package-private readMemberProperty, findChildren and
 * findShareNodes. Member lookups that find no row answer NotFoundTreeNode rather than null.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Reads models, dimensions and dimension members (as {@link IDNumberTreeNode}s) from the store.
 * Models are "bcm_model" (number, shownumber), dimensions "bcm_dimension" (model, number, name,
 * shortnumber, membermodel = the member entity), members the "*membertree" entities named by the
 * dimension's membermodel. Each call reads the current data.
 */
public class MemberReader {

    public static final String MODEL = "bcm_model";
    public static final String DIMENSION = "bcm_dimension";

    private static final String ENTITY_TREE = "bcm_entitymembertree";
    private static final String FY_TREE = "bcm_fymembertree";
    private static final String PERIOD_TREE = "bcm_periodmembertree";
    private static final String SCENE_TREE = "bcm_scenemembertree";
    private static final String CURRENCY_TREE = "bcm_currencymembertree";
    private static final String PROCESS_TREE = "bcm_processmembertree";

    /**
     * Candidate columns for a member node; fieldsOf drops those the entity lacks, so one list
     * serves every member tree.
     */
    private static final String[] NODE_FIELDS = {"id", "number", "name", "parent", "longnumber", "level", "dseq",
        "isleaf", "storagetype", "copyfrom", "aggoprt", "dimension", "model", "currency"};

    private MemberReader() {
    }

    // ---------------------------------------------------------------- models

    /** The number of the model; callers pass the id as a long, a Long or its text (e.g. from the page cache). */
    public static String findModelNumberById(Object modelId) {
        // Null, empty or blank input gives null before any parsing.
        if (modelId == null || String.valueOf(modelId).trim().isEmpty()) {
            return null;
        }
        // Text is parsed as a long, so "123 " becomes 123; text that is not a number throws
        // NumberFormatException.
        long id = modelId instanceof Number ? ((Number) modelId).longValue() : Long.parseLong(String.valueOf(modelId).trim());
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "number", new QFilter("id", "=", id).toArray());
        return model == null ? null : model.getString("number");
    }

    /** The show number of the model. */
    public static String findModelSNumberById(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "shownumber", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("shownumber");
    }

    /** The model's id; 0 when no model has the number. */
    public static Long findModelIdByNum(String modelNum) {
        // A null number and an unknown number both give 0, and downstream queries then filter on
        // model 0.
        if (modelNum == null) {
            return 0L;
        }
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "id", new QFilter("number", "=", modelNum).toArray());
        return model == null ? 0L : model.getLong("id");
    }

    public static Long findModelIdByShowNum(String showNum) {
        // Like findModelIdByNum, an unknown show number gives 0, but a null one is passed to the
        // query.
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "id", new QFilter("shownumber", "=", showNum).toArray());
        return model == null ? 0L : model.getLong("id");
    }

    public static String findModelNumberByShowNum(String showNum) {
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "number", new QFilter("shownumber", "=", showNum).toArray());
        return model == null ? null : model.getString("number");
    }

    // ---------------------------------------------------------------- dimensions

    private static DynamicObjectCollection queryDimensions(long modelId, String fields) {
        // Sorted by dseq, so every LinkedHashMap built from this keeps dimension order.
        return QueryServiceHelper.query(DIMENSION, fields, new QFilter("model", "=", modelId).toArray(), "dseq");
    }

    private static DynamicObject queryDimension(long modelId, String dimNum, String fields) {
        return QueryServiceHelper.queryOne(DIMENSION, fields,
            new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNum)).toArray());
    }

    public static Long getDimensionIdByNum(long modelId, String dimNum) {
        DynamicObject dim = queryDimension(modelId, dimNum, "id");
        // Null, not 0, when the model has no dimension of that number; the isExist methods rely on
        // this.
        return dim == null ? null : dim.getLong("id");
    }

    public static DynamicObject getDimensionDynById(long dimId) {
        // the id of the model's extended dimension answers that dimension (the dimension manager reads its number, short
        // number and data permission flag by its tree node's id as by any other dimension's)
        DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, DIMENSION);
        // The extended-dimension entity is only read when the regular dimension load returns null.
        return dim != null ? dim : BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension_ext");
    }

    public static String getDimensionNumById(long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "number", new QFilter("id", "=", dimId).toArray());
        return dim == null ? null : dim.getString("number");
    }

    public static String getDimensionNameById(long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "name", new QFilter("id", "=", dimId).toArray());
        return dim == null ? null : dim.getString("name");
    }

    /** Dimension number to dimension name, in dimension order. */
    public static Map<String, String> getDimNumberMapNameById(long modelId) {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject dim : queryDimensions(modelId, "number,name")) {
            result.put(dim.getString("number"), dim.getString("name"));
        }
        return result;
    }

    /** Dimension number to name of the dimensions the user defined (not system dimensions). */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject dim : queryDimensions(modelId, "number,name,issysdimension")) {
            if (!dim.getBoolean("issysdimension")) {
                result.put(dim.getString("number"), dim.getString("name"));
            }
        }
        return result;
    }

    /** Dimension number to "<number>;<name>", as its readers split it. */
    public static Map<String, String> getDimensionNumber2nameMap(String modelNum) {
        Map<String, String> result = new LinkedHashMap<>();
        // Example: dimension Entity named Organisation becomes Entity mapped to
        // "Entity;Organisation".
        getDimNumberMapNameById(findModelIdByNum(modelNum)).forEach((number, name) -> result.put(number, number + ";" + name));
        return result;
    }

    /** Dimension short number to dimension number. */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject dim : queryDimensions(findModelIdByNum(modelNum), "number,shortnumber")) {
            // If two dimensions share a short number, the later one in dseq order overwrites the
            // earlier.
            result.put(dim.getString("shortnumber"), dim.getString("number"));
        }
        return result;
    }

    /** Dimension number to the dimension's data entity. */
    public static Map<String, DynamicObject> getDimDyoByModelId(long modelId) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        // fieldsOf keeps only columns the dimension entity has, so loading does not fail on an
        // absent field.
        DynamicObject[] dims = BusinessDataServiceHelper.load(DIMENSION, fieldsOf(DIMENSION,
            new String[] {"id", "number", "name", "shortnumber", "membermodel", "issysdimension", "dseq", "model"}),
            new QFilter("model", "=", modelId).toArray());
        for (DynamicObject dim : dims) {
            result.put(dim.getString("number"), dim);
        }
        return result;
    }

    /** Dimension id to number (p1) and number to id (p2). */
    public static Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(long modelId) {
        Map<Long, String> id2Num = new LinkedHashMap<>();
        Map<String, Long> num2Id = new LinkedHashMap<>();
        // Both maps are filled from the same rows, so each is the inverse of the other as long as
        // ids and numbers are unique.
        for (DynamicObject dim : queryDimensions(modelId, "id,number")) {
            id2Num.put(dim.getLong("id"), dim.getString("number"));
            num2Id.put(dim.getString("number"), dim.getLong("id"));
        }
        return Pair.onePair(id2Num, num2Id);
    }

    public static boolean isExistDimension(String modelNum, String dimNum) {
        return getDimensionIdByNum(findModelIdByNum(modelNum), dimNum) != null;
    }

    public static boolean isExistChangeTypeDimension(String modelNum) {
        return isExistDimension(modelNum, "ChangeType");
    }

    public static boolean isExistChangeTypeDimension(long modelId) {
        return getDimensionIdByNum(modelId, "ChangeType") != null;
    }

    public static boolean isExistAuditTrailDimension(String modelNum) {
        return isExistDimension(modelNum, "AuditTrail");
    }

    public static boolean isExistAuditTrailDimension(long modelId) {
        return getDimensionIdByNum(modelId, "AuditTrail") != null;
    }

    /** The member entity ("membermodel") of the dimension; a model's extended dimension ("bcm_dimension_ext") keeps its fields in bcm_structofextend. */
    public static String getEntityNumberByDim(String modelNum, String dimNum) {
        long modelId = findModelIdByNum(modelNum);
        DynamicObject dim = queryDimension(modelId, dimNum, "membermodel");
        // Only when no regular dimension matches is the extended-dimension table checked; a match
        // there returns the fixed extends entity number.
        if (dim == null && QueryServiceHelper.exists("bcm_dimension_ext",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNum)).toArray())) {
            return DimEntityNumEnum.EXTENDS.getEntityNum();
        }
        // Null when the dimension exists in neither table.
        return dim == null ? null : dim.getString("membermodel");
    }

    /** Numbers of the custom properties ("bcm_definedproperty") defined on the dimension. */
    public static Set<String> getDimensionProp(String modelNum, String dimNum) {
        long modelId = findModelIdByNum(modelNum);
        Set<String> result = new LinkedHashSet<>();
        Long dimId = getDimensionIdByNum(modelId, dimNum);
        // An unknown dimension gives an empty set rather than querying with a null id.
        if (dimId == null) {
            return result;
        }
        for (DynamicObject prop : QueryServiceHelper.query("bcm_definedproperty", "number",
                new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimId)).toArray())) {
            result.add(prop.getString("number"));
        }
        return result;
    }

    // ---------------------------------------------------------------- members

    private static boolean hasField(String entityName, String field) {
        // Reads the entity's metadata and checks its property keys.
        try {
            return EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(field);
        } catch (RuntimeException e) {
            // If the metadata can't be read, the field is treated as present and still queried.
            return true;
        }
    }

    private static String fieldsOf(String entityName, String[] candidates) {
        StringBuilder sb = new StringBuilder();
        for (String f : candidates) {
            // id is always kept without a metadata check. Example: {"id","number","currency"} on
            // an entity without currency gives "id,number".
            if ("id".equals(f) || hasField(entityName, f)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(f);
            }
        }
        return sb.toString();
    }

    private static List<IDNumberTreeNode> queryNodes(String entityName, QFilter filter) {
        String fields = fieldsOf(entityName, NODE_FIELDS);
        // The currency reference is only selected when the entity has it; its number is then added
        // so toNode can read the currency code.
        boolean hasCurrency = fields.contains("currency");
        if (hasCurrency) {
            fields = fields + ",currency.number";
        }
        // Ordered by dseq, so first() and the base-over-share loops prefer the lowest sequence.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
        List<IDNumberTreeNode> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            nodes.add(toNode(entityName, row, hasCurrency));
        }
        return nodes;
    }

    private static Object value(DynamicObject row, String field) {
        // Rows only carry the selected columns, so a column absent from the entity reads as null
        // instead of failing.
        return row.getDataEntityType().getProperties().containsKey(field) ? row.get(field) : null;
    }

    private static long longValue(DynamicObject row, String field) {
        Object v = value(row, field);
        // Reference columns may come back as objects; their primary key is used as the id.
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        // Null or empty text counts as 0, which callers treat as no parent, no model or no copy
        // source.
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    private static String stringValue(DynamicObject row, String field) {
        Object v = value(row, field);
        return v == null ? null : v.toString();
    }

    private static int intValue(DynamicObject row, String field) {
        Object v = value(row, field);
        // Null or empty gives 0; non-numeric text throws NumberFormatException.
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    private static StorageTypeEnum storageType(String index) {
        if (index == null) {
            return null;
        }
        for (StorageTypeEnum e : StorageTypeEnum.values()) {
            // Matches the stored code against each enum's index; a code no value has gives null.
            if (index.equals(e.index)) {
                return e;
            }
        }
        return null;
    }

    private static IDNumberTreeNode toNode(String entityName, DynamicObject row, boolean hasCurrency) {
        Object leaf = value(row, "isleaf");
        // The leaf flag may be stored as a Boolean or as text, where only "1" means leaf.
        boolean isLeaf = leaf instanceof Boolean ? (Boolean) leaf : leaf != null && "1".equals(leaf.toString());
        IDNumberTreeNode node = new IDNumberTreeNode(longValue(row, "id"), stringValue(row, "number"),
            stringValue(row, "longnumber"), intValue(row, "level"), intValue(row, "dseq"), null,
            storageType(stringValue(row, "storagetype")), isLeaf,
            hasCurrency ? stringValue(row, "currency.number") : null, longValue(row, "dimension"),
            stringValue(row, "name"));
        long copyfrom = longValue(row, "copyfrom");
        // setSource replaces the null parent given above with the parent id and marks it unloaded,
        // so the parent is fetched on first getParent. A copy source of 0 becomes null, and the
        // dimension number is left null for lazy lookup.
        node.setSource(longValue(row, "model"), entityName, longValue(row, "parent"),
            copyfrom == 0L ? null : copyfrom, stringValue(row, "aggoprt"), null);
        return node;
    }

    /** Reads one field of one member (used by {@link IDNumberTreeNode#getProperty(String)}). */
    static Object readMemberProperty(String entityName, long id, String property) {
        // Example: "cslscheme.id" is checked as "cslscheme", so a property on an absent reference
        // gives null without a query.
        String root = property.contains(".") ? property.substring(0, property.indexOf('.')) : property;
        if (!hasField(entityName, root)) {
            return null;
        }
        // a member's org view is read as its number, as its callers compare it with org view numbers
        String field = "cslscheme".equals(property) ? "cslscheme.number" : property;
        DynamicObject row = QueryServiceHelper.queryOne(entityName, field, new QFilter("id", "=", id).toArray());
        // Null also when the member row no longer exists.
        return row == null ? null : row.get(field);
    }

    static List<IDNumberTreeNode> findChildren(Long modelId, String entityName, IDNumberTreeNode parent) {
        // The filter uses only the parent id; modelId does not narrow the query.
        List<IDNumberTreeNode> children = queryNodes(entityName, new QFilter("parent", "=", parent.getId()));
        for (IDNumberTreeNode child : children) {
            // Children get the asking node as parent so their getParent does not query it again.
            child.setSourceParent(parent);
        }
        return children;
    }

    static List<IDNumberTreeNode> findShareNodes(Long modelId, String entityName, long baseId) {
        // Share rows of the base member, found by copy source and the share storage code.
        return queryNodes(entityName, new QFilter("copyfrom", "=", baseId)
            .and(new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index)));
    }

    private static IDNumberTreeNode first(List<IDNumberTreeNode> nodes) {
        // The lowest-dseq row wins when several match.
        return nodes.isEmpty() ? IDNumberTreeNode.NotFoundTreeNode : nodes.get(0);
    }

    /** The member of the entity with the id; {@link IDNumberTreeNode#NotFoundTreeNode} if there is none. */
    public static IDNumberTreeNode findMemberById(long modelId, String entityName, Long id) {
        // modelId does not enter the query; the id alone selects the row within the entity.
        if (id == null || entityName == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return first(queryNodes(entityName, new QFilter("id", "=", id)));
    }

    public static IDNumberTreeNode findMemberById(String modelNum, String entityName, Long id) {
        return findMemberById(findModelIdByNum(modelNum), entityName, id);
    }

    private static QFilter memberFilter(long modelId, String entityName, String dimNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        // The dimension condition is only added when the entity has a dimension column and the
        // dimension number resolves; otherwise the filter covers the whole model.
        if (dimNum != null && hasField(entityName, "dimension")) {
            Long dimId = getDimensionIdByNum(modelId, dimNum);
            if (dimId != null) {
                filter = filter.and(new QFilter("dimension", "=", dimId));
            }
        }
        return filter;
    }

    /** The member of the dimension with the number; a base member is preferred over its share copies. */
    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        long modelId = findModelIdByNum(modelNum);
        String entityName = getEntityNumberByDim(modelNum, dimNum);
        if (entityName == null || number == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        List<IDNumberTreeNode> nodes = queryNodes(entityName,
            memberFilter(modelId, entityName, dimNum).and(new QFilter("number", "=", number)));
        // Rows come in dseq order, so the first non-share row wins; if every match is a share, the
        // first share is returned.
        for (IDNumberTreeNode node : nodes) {
            if (!node.isShare()) {
                return node;
            }
        }
        return first(nodes);
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        long modelId = findModelIdByNum(modelNum);
        String entityName = getEntityNumberByDim(modelNum, dimNum);
        if (entityName == null || longNumber == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return first(queryNodes(entityName,
            memberFilter(modelId, entityName, dimNum).and(new QFilter("longnumber", "=", longNumber))));
    }

    public static boolean isExistMember(String modelNum, String dimNum, String number) {
        return findMemberByNumber(modelNum, dimNum, number) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /** Whether the member's storage type is dynamic. */
    public static boolean isDynamicStorageType(String modelNum, String dimNum, String number) {
        // A missing member has a null storage type, so the answer is then false.
        return findMemberByNumber(modelNum, dimNum, number).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    private static IDNumberTreeNode findByNum(String entityName, String modelNum, String number) {
        if (number == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Filters by model and number only, with no dimension condition, unlike
        // findMemberByNumber.
        List<IDNumberTreeNode> nodes = queryNodes(entityName,
            new QFilter("model", "=", findModelIdByNum(modelNum)).and(new QFilter("number", "=", number)));
        for (IDNumberTreeNode node : nodes) {
            if (!node.isShare()) {
                return node;
            }
        }
        return first(nodes);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, Long id) {
        // modelNum is not used; the id alone picks the row in the organisation tree.
        return findMemberById(0L, ENTITY_TREE, id);
    }

    public static IDNumberTreeNode findEntityMemberById(long modelId, Long id) {
        return findMemberById(modelId, ENTITY_TREE, id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findByNum(ENTITY_TREE, modelNum, number);
    }

    public static IDNumberTreeNode findFyMemberById(long modelId, Long id) {
        return findMemberById(modelId, FY_TREE, id);
    }

    public static IDNumberTreeNode findFyMemberById(String modelNum, Long id) {
        // modelNum is not used here either; the other String-model overloads below behave the
        // same.
        return findMemberById(0L, FY_TREE, id);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findByNum(FY_TREE, modelNum, number);
    }

    public static IDNumberTreeNode findPeriodMemberById(long modelId, Long id) {
        return findMemberById(modelId, PERIOD_TREE, id);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Long id) {
        return findMemberById(0L, PERIOD_TREE, id);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findByNum(PERIOD_TREE, modelNum, number);
    }

    public static IDNumberTreeNode findScenaMemberById(long modelId, Long id) {
        return findMemberById(modelId, SCENE_TREE, id);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNum, Long id) {
        return findMemberById(0L, SCENE_TREE, id);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findByNum(SCENE_TREE, modelNum, number);
    }

    public static IDNumberTreeNode findCurrencyMemberById(long modelId, Long id) {
        return findMemberById(modelId, CURRENCY_TREE, id);
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Long id) {
        return findMemberById(0L, CURRENCY_TREE, id);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return findByNum(CURRENCY_TREE, modelNum, number);
    }

    public static IDNumberTreeNode findProcessMemberById(long modelId, Long id) {
        return findMemberById(modelId, PROCESS_TREE, id);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNum, Long id) {
        return findMemberById(0L, PROCESS_TREE, id);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return findByNum(PROCESS_TREE, modelNum, number);
    }

    /** All members of the entity in the model, by id, with parents and children linked. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, long modelId) {
        // Two passes: all nodes are indexed first so a parent that comes later in dseq order is
        // still found when linking.
        List<IDNumberTreeNode> nodes = queryNodes(entityName, new QFilter("model", "=", modelId));
        Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>();
        for (IDNumberTreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        for (IDNumberTreeNode node : nodes) {
            // Every node gets a child list, so leaves answer an empty list without querying.
            node.markChildrenLoaded();
            // A parent id of 0 or one outside the loaded set gives null, and linkParent records
            // that as the final parent.
            IDNumberTreeNode parent = byId.get(node.getParentId());
            node.linkParent(parent);
        }
        return byId;
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, String modelNum) {
        return getAllNodeFromCache(entityName, findModelIdByNum(modelNum));
    }

    /**
     * Dimension number to (member number to member) for the entity's members in the model (base
     * members win over share copies). Every dimension kept in the entity has an entry, empty when
     * it has no members.
     */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entityName,
            String modelNum) {
        Map<String, Map<String, IDNumberTreeNode>> result = new HashMap<>();
        String onlyDim = null;
        // onlyDim ends as the last dimension in dseq order whose member entity is this one.
        for (DynamicObject dim : queryDimensions(findModelIdByNum(modelNum), "number,membermodel")) {
            if (entityName.equals(dim.getString("membermodel"))) {
                result.computeIfAbsent(dim.getString("number"), k -> new LinkedHashMap<>());
                onlyDim = dim.getString("number");
            }
        }
        for (IDNumberTreeNode node : getAllNodeFromCache(entityName, modelNum).values()) {
            // Nodes whose dimension number can't be resolved are filed under onlyDim. getDimNumber
            // queries once per node that has a dimension id.
            String dimNum = node.getDimNumber() != null ? node.getDimNumber() : onlyDim;
            Map<String, IDNumberTreeNode> byNumber = result.computeIfAbsent(dimNum, k -> new LinkedHashMap<>());
            IDNumberTreeNode old = byNumber.get(node.getNumber());
            // The first row by dseq wins, except that a base member replaces a share seen earlier.
            // Example: share A then base A keeps the base; base A then share A keeps the base.
            if (old == null || old.isShare() && !node.isShare()) {
                byNumber.put(node.getNumber(), node);
            }
        }
        return result;
    }

    /** Dimension number to (member number to the member's share nodes) for the entity's members. */
    public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(
            String entityName, String modelNum) {
        Map<String, Map<String, List<IDNumberTreeNode>>> result = new HashMap<>();
        String onlyDim = null;
        for (DynamicObject dim : queryDimensions(findModelIdByNum(modelNum), "number,membermodel")) {
            if (entityName.equals(dim.getString("membermodel"))) {
                result.computeIfAbsent(dim.getString("number"), k -> new LinkedHashMap<>());
                onlyDim = dim.getString("number");
            }
        }
        for (IDNumberTreeNode node : getAllNodeFromCache(entityName, modelNum).values()) {
            // Base members are skipped; only share rows are grouped, keyed by their own number.
            if (!node.isShare()) {
                continue;
            }
            String dimNum = node.getDimNumber() != null ? node.getDimNumber() : onlyDim;
            result.computeIfAbsent(dimNum, k -> new LinkedHashMap<>())
                .computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(node);
        }
        return result;
    }

    /** All members of the dimension. */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        String entityName = getEntityNumberByDim(modelNum, dimNum);
        if (entityName == null) {
            return new ArrayList<>(0);
        }
        long modelId = findModelIdByNum(modelNum);
        Map<Long, IDNumberTreeNode> all = getAllNodeFromCache(entityName, modelId);
        // Entities without a dimension column hold one dimension only, so all their members are
        // returned.
        if (!hasField(entityName, "dimension")) {
            return all.values();
        }
        Long dimId = getDimensionIdByNum(modelId, dimNum);
        List<IDNumberTreeNode> result = new ArrayList<>();
        for (IDNumberTreeNode node : all.values()) {
            // An unresolved dimension id keeps every member of the entity.
            if (dimId == null || dimId.equals(node.getDimId())) {
                result.add(node);
            }
        }
        return result;
    }

    /** Member number to member name for the dimension. */
    public static Map<String, String> getMemberNumber2NameMap(long modelId, String dimNum) {
        Map<String, String> result = new LinkedHashMap<>();
        for (IDNumberTreeNode node : getAllNodeByDimNum(dimNum, findModelNumberById(modelId))) {
            // putIfAbsent keeps the first name per number in dseq order when share copies repeat a
            // number.
            result.putIfAbsent(node.getNumber(), node.getName());
        }
        return result;
    }

    /** Member number to the member's short name ("simplename") for the dimension. */
    public static Map<String, String> getMemberNumber2SimpleNameMap(long modelId, String dimNum) {
        Map<String, String> result = new LinkedHashMap<>();
        String entityName = getEntityNumberByDim(findModelNumberById(modelId), dimNum);
        // Entities without a short-name column give an empty map.
        if (entityName == null || !hasField(entityName, "simplename")) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(entityName, "number,simplename",
                memberFilter(modelId, entityName, dimNum).toArray())) {
            result.putIfAbsent(row.getString("number"), row.getString("simplename"));
        }
        return result;
    }

    /** The system variables (e.g. the current member) stored for the member entity, by id. */
    public static Map<Long, IDNumberTreeNode> getDimVariables(String entityName) {
        Map<Long, IDNumberTreeNode> result = new LinkedHashMap<>();
        // System variables are stored under a fixed default model and dimension taken from
        // SystemVarsEnum, not under the caller's model.
        for (IDNumberTreeNode node : queryNodes(entityName,
                new QFilter("model", "=", SystemVarsEnum.getDefaultModelId())
                    .and(new QFilter("dimension", "=", SystemVarsEnum.getDefaultDimension())))) {
            result.put(node.getId(), node);
        }
        return result;
    }

    /** The numbers of the entity's members with the ids. */
    public static Set<String> change2MemberNumsById(long modelId, String entityName, java.util.Collection<Long> ids) {
        Set<String> result = new LinkedHashSet<>();
        // An empty or null id collection returns early, so no query is issued with an empty "in"
        // list.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Duplicate numbers collapse in the set; modelId is not part of the filter.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "number", new QFilter("id", "in", ids).toArray())) {
            result.add(row.getString("number"));
        }
        return result;
    }

    /** The base member's id for a share member of the model's organisation tree; other ids come back unchanged. */
    public static Long change2BaseMember(String modelNum, Long memberId) {
        // modelNum is not used; the id is looked up in the organisation tree directly.
        IDNumberTreeNode node = findMemberById(0L, ENTITY_TREE, memberId);
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return memberId;
        }
        return node.getBaseTreeNode().getId();
    }

    /** The ids of the entity's members, each share member replaced by its base member. */
    public static Set<Long> change2BaseMember(String entityName, Set<Long> memberIds) {
        Set<Long> result = new HashSet<>();
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        for (IDNumberTreeNode node : queryNodes(entityName, new QFilter("id", "in", memberIds))) {
            // A share with a copy source maps to that source, others to their own id; ids with no
            // row in the entity are left out of the result.
            result.add(node.isShare() && node.getCopyfromId() != null ? node.getCopyfromId() : node.getId());
        }
        return result;
    }
}
