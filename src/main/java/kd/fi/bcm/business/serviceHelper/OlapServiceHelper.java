package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Multimap;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Tuple;

public class OlapServiceHelper {

    public static void addPartitions(String cube) {
        // Links the model's cube with the cubes of the other models on its data source (chosen: no caller names what a partition holds).
        DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model", "id,datasource",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", cube)});
        if (model == null) {
            return;
        }
        for (DynamicObject other : kd.bos.servicehelper.QueryServiceHelper.query("bcm_model", "number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("datasource", "=", model.get("datasource")),
                        new kd.bos.orm.query.QFilter("number", "!=", cube)})) {
            OlapCube.get(cube).addPartition(other.getString("number"));
        }
    }

    public static void backupCube(String cube, File file) throws java.io.IOException {
        OlapCube.get(cube).backup(file);
    }

    public static void batchCreateDimensionSchemes(String cube, String number, String shortnumber, List<Tuple<String,Integer,String>> tupleList) {
        // The dimension (with its root member) and its members (number, aggregation operator, parent number).
        createDimensionSchemes(cube, number, shortnumber);
        if (tupleList != null) {
            batchCreateDimensionMembers(cube, number, tupleList);
        }
    }

    public static void batchDropAggFactor(String cube, String dimension, Multimap<String,Pair<String,Integer>> parentToMembers) {
        // Each parent number keeps the members (with their aggregation operator) whose factors are dropped.
        for (Map.Entry<String, Pair<String, Integer>> e : parentToMembers.entries()) {
            OlapCube.get(cube).setAggFactor(dimension, e.getKey(), e.getValue().p1, null);
        }
    }

    public static boolean canAddMeasure(long dataSourceId) {
        // The in-process cube store takes new measures; only the data source must exist.
        return dataSourceId != 0L && kd.bos.servicehelper.QueryServiceHelper.exists("bcm_datasourceedit",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", dataSourceId)});
    }

    public static boolean checkConnection(String modelNum) {
        // The cubes are held in process by the host's store, which is always reachable.
        return modelNum != null;
    }

    public static boolean checkCubeIsEnableDynamic(String number) {
        // The in-process cube store keeps member storage types (dynamic members included) for every cube.
        return number != null && !number.isEmpty();
    }

    public static Boolean checkIsOnline(String connection, String userName, String password) {
        // Online when the connection names the store's server (setting olap.server, "host:port") and a user and password are given.
        String server = kd.bos.context.RequestContext.settings().getProperty("olap.server", "localhost:8090");
        return connection != null && connection.equals("http://" + server + "/bos-olap-webserver/services/httpolap")
                && userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
    }

    public static void clearDimMemberCache(String modelNumber, String dimensionNum) {
        // The member registry here is read directly; there is no separate member cache to clear.
    }

    public static void createAggFactor(String cube, String dimension, String parent, List<AggFactorMetadataItem> items) {
        for (AggFactorMetadataItem item : items) {
            OlapCube.get(cube).setAggFactor(dimension, parent, item.getMemberName(), item.getFactor());
        }
    }

    public static void createAggFactor(String cube, String dimension, String member, int factor, String parent) {
        OlapCube.get(cube).setAggFactor(dimension, parent, member, (double) factor);
    }

    public static void createDimensionSchemes(String modelNum, String number, String shortnumber) {
        // Registers the dimension in the cube with its root member, numbered like the dimension.
        members(modelNum, number).putIfAbsent(number, "");
    }

    public static void dropAggFactor(String cube, String dimension, String parent, List<AggFactorMetadataItem> items) {
        for (AggFactorMetadataItem item : items) {
            OlapCube.get(cube).setAggFactor(dimension, parent, item.getMemberName(), null);
        }
    }

    public static void dropAggFactor(String cube, String dimension, String member, int factor, String parent) {
        OlapCube.get(cube).setAggFactor(dimension, parent, member, null);
    }

    public static String excuteCustomFunction(String cube, String function, String param) {
        // The parameter text is "dimension,member" (chosen: the query form only offers getFactors, of a dimension's member).
        String[] parts = param.split(",", 2);
        kd.bos.olap.common.PropertyBag bag = new kd.bos.olap.common.PropertyBag();
        bag.set("dimension", parts[0].trim());
        bag.set("member", parts.length > 1 ? parts[1].trim() : parts[0].trim());
        kd.bos.olap.common.PropertyBag result = new kd.bos.olap.dataSources.OlapCommand(getOlapConnection(cube),
                new kd.bos.olap.dataSources.FunctionCommandInfo(function, bag)).executeFunction();
        return result.toString();
    }

    public static boolean isSandBoxCube(String cube) {
        // A sandbox cube is one that no model owns (cube names are model numbers).
        return !kd.bos.servicehelper.QueryServiceHelper.exists("bcm_model",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", cube)});
    }

    public static void lockMeasure(String cube, String measure, boolean locked) {
        OlapCube.get(cube).setMeasureLocked(measure, locked);
    }

    public static MDResultSet madeUpData(SQLBuilder sql, List<String> carsdim) {
        // As queryData, plus an empty row (measures null) for every combination of the float
        // dimensions' filter members that has no data, so float members show without data.
        MDResultSet data = queryData(sql);
        List<String> dims = new ArrayList<>(Arrays.asList(sql.getSelectField()));
        List<String> measures = new ArrayList<>(Arrays.asList(sql.getMeasures()));
        if (measures.isEmpty()) {
            // the same amount column that queryData reads when no measure is named
            measures.add(kd.fi.bcm.common.enums.FacTabFieldDefEnum.FIELD_MONEY.getField());
        }
        if (carsdim == null || carsdim.isEmpty() || dims.isEmpty()) {
            return data;
        }
        Map<String, Set<String>> filters = new LinkedHashMap<>(16);
        for (Pair<String, String[]> f : sql.getFilters()) {
            Set<String> values = new LinkedHashSet<>(Arrays.asList(f.p2));
            Set<String> old = filters.get(f.p1);
            if (old != null) {
                old.retainAll(values);
            } else {
                filters.put(f.p1, values);
            }
        }
        List<List<String>> choices = new ArrayList<>(dims.size());
        for (String dim : dims) {
            Set<String> values = filters.get(dim);
            if (values == null || values.isEmpty()) {
                // A selected dimension without filter members cannot be made up.
                return data;
            }
            choices.add(new ArrayList<>(values));
        }
        Set<List<String>> present = new HashSet<>();
        List<Row> rows = new ArrayList<>(Arrays.asList(data.getRows()));
        for (Row row : rows) {
            List<String> key = new ArrayList<>(dims.size());
            for (int i = 0; i < dims.size(); i++) {
                key.add(String.valueOf(row.getValue(i)));
            }
            present.add(key);
        }
        List<List<String>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        for (List<String> values : choices) {
            List<List<String>> next = new ArrayList<>(combos.size() * values.size());
            for (List<String> prefix : combos) {
                for (String v : values) {
                    List<String> c = new ArrayList<>(prefix);
                    c.add(v);
                    next.add(c);
                }
            }
            combos = next;
        }
        MDResultSetMetaData meta = data.getMetaData();
        for (List<String> combo : combos) {
            if (present.add(combo)) {
                Object[] values = new Object[dims.size() + measures.size()];
                for (int i = 0; i < dims.size(); i++) {
                    values[i] = combo.get(i);
                }
                rows.add(new Row(meta, values));
            }
        }
        return new MDResultSet(dims, measures, rows, meta);
    }

    public static void removePointScope(String modelNumber, String number, PairList<String,Object> deleteRateOrgPairList) {
        // Deletes the cube's cells of scenario number on the given members (dimension -> member numbers).
        Map<String, Collection<String>> filter = new HashMap<>(4);
        filter.put("Scenario", Collections.singletonList(number));
        if (deleteRateOrgPairList != null) {
            for (Pair<String, Object> pair : deleteRateOrgPairList) {
                Object members = pair.p2;
                List<String> numbers = new ArrayList<>();
                if (members instanceof Collection) {
                    for (Object m : (Collection<?>) members) {
                        numbers.add(String.valueOf(m));
                    }
                } else if (members instanceof Object[]) {
                    for (Object m : (Object[]) members) {
                        numbers.add(String.valueOf(m));
                    }
                } else if (members != null) {
                    numbers.add(String.valueOf(members));
                }
                filter.put(pair.p1, numbers);
            }
        }
        OlapCube.get(modelNumber).delete(filter);
    }

    public static void restoreCubeFromFile(String cube, long datasourceId, File file) {
        // The store is in process, so every data source reaches the same cubes.
        try {
            OlapCube.get(cube).restore(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        CUBES.add(cube);
    }

    public static long selectDatasource(boolean leastUsed) {
        // The OLAP data source used by the fewest models (first by id on a tie); 0 when none is set up.
        long chosen = 0L;
        int least = Integer.MAX_VALUE;
        kd.bos.dataentity.entity.DynamicObjectCollection sources = kd.bos.servicehelper.QueryServiceHelper.query(
                "bcm_datasourceedit", "id", new kd.bos.orm.query.QFilter[0], "id");
        for (DynamicObject ds : sources) {
            long id = ds.getLong("id");
            int used = kd.bos.servicehelper.QueryServiceHelper.query("bcm_model", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("datasource", "=", id)}).size();
            if (used < least) {
                least = used;
                chosen = id;
            }
        }
        return chosen;
    }

    public static void setProcessShieldRule(String cube) {
        // With dynamic computing on, the process members that are computed on read (EIRpt, ERAdj, ERpt) are shielded from storage.
        OlapCube.get(cube).setSetting("processShieldRule", "Process:" + String.join(",", kd.fi.bcm.common.bizrule.BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC));
    }

    public static void syncDimensionShortNumber2Cube(String cube) {
        // Each dimension of the model's cube keeps its short number.
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model.number", "=", cube)})) {
            OlapCube.get(cube).setSetting("shortnumber." + dim.getString("number"), dim.getString("shortnumber"));
        }
    }

    public static void updateCubeCaption(String cube, String modelName, String modelShowNumber) {
        OlapCube.get(cube).setCaption(modelName + "(" + modelShowNumber + ")");
    }

    /*
     * The cubes live in the host's multidimensional store (OlapCube, one per model number). The
     * store keeps cells only; the dimension members created here are kept in a registry of this
     * class (cube -> dimension -> member -> parent), which answers the member-existence questions.
     */
    private static final Map<String, Map<String, Map<String, String>>> MEMBERS = new ConcurrentHashMap<>(8);
    private static final Set<String> CUBES = Collections.newSetFromMap(new ConcurrentHashMap<>(8));
    private static final Map<String, Set<String>> MEASURES = new ConcurrentHashMap<>(8);

    private static Map<String, String> members(String cube, String dimension) {
        return MEMBERS.computeIfAbsent(cube, c -> new ConcurrentHashMap<>(16)).computeIfAbsent(dimension, d -> new ConcurrentHashMap<>(64));
    }

    public static OlapConnection getOlapConnection(String cube) {
        return new OlapConnection(cube);
    }

    public static void createCubeSchemes(DynamicObject model) {
        CUBES.add(model.getString("number"));
    }

    public static boolean isExistCube(String cube) {
        return CUBES.contains(cube);
    }

    /** Drops the cube with all its cells and members. */
    public static void dropCubeSchemes(String cube) {
        OlapCube.drop(cube);
        CUBES.remove(cube);
        MEMBERS.remove(cube);
        MEASURES.remove(cube);
    }

    public static void createMeasureSchemes(String cube, boolean isDecimal, Object measure) {
        MEASURES.compute(cube, (c, old) -> {
            Set<String> s = old == null ? new LinkedHashSet<>(4) : new LinkedHashSet<>(old);
            s.add(String.valueOf(measure));
            return s;
        });
    }

    public static Set<String> getCubeMeasures(String cube) {
        return new LinkedHashSet<>(MEASURES.getOrDefault(cube, new LinkedHashSet<>(0)));
    }

    public static boolean checkMeasure(String cube, String measure) {
        return MEASURES.getOrDefault(cube, new HashSet<>(0)).contains(measure);
    }

    public static void createMember(String cube, String dimension, String member) {
        members(cube, dimension).put(member, "");
    }

    public static void createMember(String cube, String dimension, String member, int aggOprt, Object parent) {
        members(cube, dimension).put(member, parent == null ? "" : String.valueOf(parent));
        OlapCube.get(cube).setMember(dimension, member, parent == null ? null : String.valueOf(parent), aggOprt);
    }

    public static void batchCreateDimensionMembers(String cube, String dimension, String[] memberList) {
        for (String member : memberList) {
            createMember(cube, dimension, member);
        }
    }

    /** Members given as (number, aggregation operator, parent number). */
    public static void batchCreateDimensionMembers(String cube, String dimension, List<Tuple<String, Integer, String>> memberList) {
        for (Tuple<String, Integer, String> t : memberList) {
            createMember(cube, dimension, t.p1, t.p2 == null ? 1 : t.p2, t.p3);
        }
    }

    public static void dropDimensionMember(String cube, String dimension, String member) {
        members(cube, dimension).remove(member);
    }

    /** Drops the member and deletes the cells that use it. */
    public static void dropDimensionMemberForce(String cube, String dimension, String member) {
        batchDropDimensionMembersForce(cube, dimension, Collections.singletonList(member));
    }

    public static void batchDropDimensionMembers(String cube, String dimension, Collection<String> memberList) {
        members(cube, dimension).keySet().removeAll(memberList);
    }

    public static void batchDropDimensionMembersForce(String cube, String dimension, Collection<String> memberList) {
        Map<String, Collection<String>> filter = new HashMap<>(2);
        filter.put(dimension, new ArrayList<>(memberList));
        OlapCube.get(cube).delete(filter);
        batchDropDimensionMembers(cube, dimension, memberList);
    }

    public static void alterMemberStorageType(String cube, String dimension, String member, MemberStorageTypes type) {
        OlapCube.get(cube).setMemberStorageType(dimension, member, type);
    }

    /** The given members that the cube's dimension has. */
    public static Set<String> batCheckMemberIsExistOlap(String cube, String[] memberList, String dimension) {
        Set<String> exist = new HashSet<>(16);
        Map<String, String> dimMembers = members(cube, dimension);
        for (String m : memberList) {
            if (dimMembers.containsKey(m)) {
                exist.add(m);
            }
        }
        return exist;
    }

    public static Set<String> getMembersOfDimFromOlap(String cube, String dimension) {
        return new HashSet<>(members(cube, dimension).keySet());
    }

    private static boolean hasData(String cube, String dimension, Collection<String> memberList) {
        Map<String, Collection<String>> filter = new HashMap<>(2);
        filter.put(dimension, memberList);
        return OlapCube.get(cube).hasData(filter);
    }

    /** Whether the cube holds data on any of the members of the dimension. */
    public static boolean hasOlapData(String cube, List<String> memberList, String dimension) {
        return hasData(cube, dimension, memberList);
    }

    public static List<String> getHasOlapDataMembers(String cube, List<String> memberList, String dimension) {
        List<String> result = new ArrayList<>(memberList.size());
        for (String m : memberList) {
            if (hasData(cube, dimension, Collections.singletonList(m))) {
                result.add(m);
            }
        }
        return result;
    }

    public static Map<String, Boolean> judgeExistMDDataByMember(String cube, String dimension, Set<String> memberList) {
        Map<String, Boolean> result = new HashMap<>(memberList.size() * 2);
        for (String m : memberList) {
            result.put(m, hasData(cube, dimension, Collections.singletonList(m)));
        }
        return result;
    }

    /** Writes the cell set into the cube of the model. */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSet, String cube) {
        OlapCube.get(cube).save(defaultChangeType(info, cellSet, cube), cellSet);
        return new VerifyResult();
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean verify) {
        OlapCube.get(cube).save(defaultChangeType(info, cellSet, cube), cellSet);
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean verify, boolean log) {
        OlapCube.get(cube).save(defaultChangeType(info, cellSet, cube), cellSet);
    }

    /**
     * Cells that name no change type, of a model whose ChangeType holds its preset members, are those of EndingBalance:
     * the change type the code takes where none is picked (PageDimMemSetPlugin, DataCollectUtil, the rate import).
     */
    private static SaveCommandInfo defaultChangeType(SaveCommandInfo info, CellSet cellSet, String cube) {
        String changeType = kd.fi.bcm.common.enums.DimTypesEnum.CHANGETYPE.getNumber();
        if (!info.getFixedDimensions().containsKey(changeType) && !Arrays.asList(cellSet.getDimensions()).contains(changeType)
                && kd.bos.servicehelper.QueryServiceHelper.exists("bcm_changetypemembertree", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("model.number", "=", cube), new kd.bos.orm.query.QFilter("number", "=", "EndingBalance")})) {
            info.addfixedDimension(changeType, "EndingBalance");
        }
        return info;
    }

    /** Members of each cell joined with "|" in the asked dimension order -> first measure value. */
    public static Map<String, Object> queryData(SelectCommandInfo info, String cube) {
        CellSet cells = OlapCube.get(cube).select(info);
        Map<String, Object> result = new LinkedHashMap<>(cells.getCount() * 2);
        String measure = info.getMeasures().isEmpty() ? null : info.getMeasures().get(0);
        for (String[] members : cells.getRows()) {
            result.put(String.join("|", members), measure == null ? null : cells.get(members, measure));
        }
        return result;
    }

    /**
     * Runs the query on the cube of the model: the selected dimensions and the dimensions with a
     * lazy filter are read, rows failing a lazy filter are dropped, and the measures are summed
     * over the selected dimensions. Several filters on one dimension narrow each other.
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        List<String> dims = new ArrayList<>(Arrays.asList(sql.getSelectField()));
        List<String> measures = new ArrayList<>(Arrays.asList(sql.getMeasures()));
        if (measures.isEmpty()) {
            // a query naming no measure reads the cells' amount (the push to EA builds one and reads FMONEY from its rows)
            measures.add(kd.fi.bcm.common.enums.FacTabFieldDefEnum.FIELD_MONEY.getField());
        }
        List<String> readDims = new ArrayList<>(dims);
        for (String lazyDim : sql.getLazyFilters().keySet()) {
            if (!readDims.contains(lazyDim)) {
                readDims.add(lazyDim);
            }
        }
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(readDims.toArray(new String[0]));
        info.addMeasures(measures.toArray(new String[0]));
        Map<String, Set<String>> filters = new LinkedHashMap<>(16);
        for (Pair<String, String[]> f : sql.getFilters()) {
            Set<String> values = new LinkedHashSet<>(Arrays.asList(f.p2));
            Set<String> old = filters.get(f.p1);
            if (old != null) {
                old.retainAll(values);
            } else {
                filters.put(f.p1, values);
            }
        }
        filters.forEach((dim, values) -> info.addFilter(dim, values.toArray(new String[0])));
        CellSet cells = OlapCube.get(sql.getCubecatalog()).select(info);

        List<String> columns = new ArrayList<>(dims);
        columns.addAll(measures);
        MDResultSetMetaData meta = new MDResultSetMetaData(columns);
        Map<List<String>, Object[]> grouped = new LinkedHashMap<>(cells.getCount() * 2);
        rows:
        for (String[] members : cells.getRows()) {
            for (Map.Entry<String, ISqlLazyFilter> lazy : sql.getLazyFilters().entrySet()) {
                if (!lazy.getValue().test(members[readDims.indexOf(lazy.getKey())])) {
                    continue rows;
                }
            }
            List<String> key = new ArrayList<>(Arrays.asList(members).subList(0, dims.size()));
            Object[] values = grouped.computeIfAbsent(key, k -> new Object[measures.size()]);
            for (int i = 0; i < measures.size(); i++) {
                Object v = cells.get(members, measures.get(i));
                values[i] = values[i] == null ? v : add(values[i], v);
            }
        }
        List<Row> rows = new ArrayList<>(grouped.size());
        for (Map.Entry<List<String>, Object[]> e : grouped.entrySet()) {
            if (sql.isExcludeNullData() && Arrays.stream(e.getValue()).allMatch(v -> v == null)) {
                continue;
            }
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < dims.size(); i++) {
                values[i] = e.getKey().get(i);
            }
            System.arraycopy(e.getValue(), 0, values, dims.size(), measures.size());
            rows.add(new Row(meta, values));
            if (sql.getTop() > 0 && rows.size() >= sql.getTop()) {
                break;
            }
        }
        return new MDResultSet(dims, measures, rows, meta);
    }

    public static MDResultSet queryData(SQLBuilder sql, boolean withMeta) {
        return queryData(sql);
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql) {
        return new MDResultSetReader(queryData(sql));
    }

    private static Object add(Object a, Object b) {
        if (b == null) {
            return a;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).add(new java.math.BigDecimal(b.toString()));
        }
        return b;
    }
}
