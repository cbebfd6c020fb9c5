// Stand-in for the host platform: the multidimensional store: an in-memory cube that writes, reads and sums cells by their members.
package kd.bos.olap.dataSources;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One cube per name, kept for the life of the process. A cell is identified by its members (dimension
 * to member) and holds one value per measure. Every save is a transaction with an id, and each value
 * written is kept in the cell's history with the transaction, the request's trace id and the time.
 */
public final class OlapCube {
    private static final Map<String, OlapCube> CUBES = new ConcurrentHashMap<>();
    private static final AtomicLong TRANSACTIONS = new AtomicLong();

    private final String name;
    /** Cell members (sorted by dimension) to measure values. */
    private final Map<Map<String, String>, Map<String, Object>> cells = new HashMap<>();
    /** Cell members to the history of writes, oldest first. */
    private final Map<Map<String, String>, List<HistoryEntry>> history = new HashMap<>();
    private final Map<Long, String> transactionCommands = new LinkedHashMap<>();
    /** "dimension|member" of members whose values are computed, not stored. */
    private final Map<String, MemberStorageTypes> storageTypes = new HashMap<>();
    /** "dimension|member" to the parent it was created under and to its aggregation operator (1 adds, 2 subtracts, others add nothing). */
    private final Map<String, String> parents = new HashMap<>();
    private final Map<String, Integer> operators = new HashMap<>();

    /** Kept beside the cells as plain data: linked cubes, aggregation factors ("dimension|parent" to member to factor), locked measures, caption, settings. */
    private final Set<String> partitions = new LinkedHashSet<>();
    private final Map<String, Map<String, Double>> aggFactors = new HashMap<>();
    private final Set<String> lockedMeasures = new HashSet<>();
    private final Map<String, String> settings = new HashMap<>();
    private String caption;

    /** One write of a measure of a cell. */
    public static final class HistoryEntry {
        public final long transactionId;
        public final Long traceId;
        public final Date time;
        public final String measure;
        public final Object value;
        /** The cell's members and the writing user. */
        public Map<String, String> cell;
        public long userId;

        HistoryEntry(long transactionId, Long traceId, Date time, String measure, Object value) {
            this.transactionId = transactionId;
            this.traceId = traceId;
            this.time = time;
            this.measure = measure;
            this.value = value;
        }
    }

    private OlapCube(String name) {
        this.name = name;
    }

    public static OlapCube get(String name) {
        return CUBES.computeIfAbsent(name, OlapCube::new);
    }

    /** Forgets the cube: its cells, members, factors and history. */
    public static void drop(String name) {
        CUBES.remove(name);
    }

    public String getName() {
        return name;
    }

    public synchronized void addPartition(String cube) {
        partitions.add(cube);
    }

    public synchronized Set<String> getPartitions() {
        return new LinkedHashSet<>(partitions);
    }

    /** Sets how the member adds into the parent; a null factor drops it. */
    public synchronized void setAggFactor(String dimension, String parent, String member, Double factor) {
        Map<String, Double> factors = aggFactors.computeIfAbsent(dimension + "|" + parent, k -> new LinkedHashMap<>());
        if (factor == null) {
            factors.remove(member);
        } else {
            factors.put(member, factor);
        }
    }

    public synchronized Map<String, Double> getAggFactors(String dimension, String parent) {
        return new LinkedHashMap<>(aggFactors.getOrDefault(dimension + "|" + parent, new HashMap<>()));
    }

    public synchronized void setMeasureLocked(String measure, boolean locked) {
        if (locked) {
            lockedMeasures.add(measure);
        } else {
            lockedMeasures.remove(measure);
        }
    }

    public synchronized boolean isMeasureLocked(String measure) {
        return lockedMeasures.contains(measure);
    }

    public synchronized void setCaption(String caption) {
        this.caption = caption;
    }

    public synchronized String getCaption() {
        return caption;
    }

    /** A named setting of the cube (e.g. a rule text); null drops it. */
    public synchronized void setSetting(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    public synchronized String getSetting(String key) {
        return settings.get(key);
    }

    /** Writes the cube's cells to the file. */
    public synchronized void backup(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
            out.writeObject(new HashMap<>(cells));
        }
    }

    /** Replaces the cube's cells with those written to the file by backup. */
    @SuppressWarnings("unchecked")
    public synchronized void restore(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
            Map<Map<String, String>, Map<String, Object>> read = (Map<Map<String, String>, Map<String, Object>>) in.readObject();
            cells.clear();
            for (Map.Entry<Map<String, String>, Map<String, Object>> e : read.entrySet()) {
                cells.put(new TreeMap<>(e.getKey()), new HashMap<>(e.getValue()));
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public synchronized void setMemberStorageType(String dimension, String member, MemberStorageTypes type) {
        storageTypes.put(dimension + "|" + member, type);
    }

    /** Creates the member under the parent (null: at the top) with its aggregation operator, or moves it there. */
    public synchronized void setMember(String dimension, String member, String parent, int aggOprt) {
        parents.put(dimension + "|" + member, parent);
        operators.put(dimension + "|" + member, aggOprt);
    }

    private boolean isDynamic(String dimension, String member) {
        return storageTypes.get(dimension + "|" + member) == MemberStorageTypes.DynamicCalc;
    }

    /**
     * Writes the cell set: each row's members plus the fixed members form a cell; a null value clears
     * the measure, a value written carries the fixed measure values. Cells of dynamically computed members are not stored. A
     * dimension of the cube's model that a cell leaves out takes its default member; a cell still without a member of each is
     * refused. Returns the transaction id.
     */
    public synchronized long save(SaveCommandInfo info, CellSet cellSet) {
        long txn = TRANSACTIONS.incrementAndGet();
        Long traceId = currentTraceId();
        Date now = new Date();
        String[] dims = cellSet.getDimensions();
        Map<String, DynamicObject> cubeDimensions = new HashMap<>();
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, membermodel",
                new QFilter[]{new QFilter("model.number", "=", name)})) {
            cubeDimensions.put(dimension.getString("number"), dimension);
        }
        Map<String, String> defaults = new HashMap<>();
        int written = 0;
        rows:
        for (String[] members : cellSet.getRows()) {
            Map<String, String> key = new TreeMap<>(info.getFixedDimensions());
            for (int i = 0; i < dims.length; i++) {
                key.put(dims[i], members[i]);
            }
            for (Map.Entry<String, DynamicObject> dimension : cubeDimensions.entrySet()) {
                if (!key.containsKey(dimension.getKey())) {
                    key.put(dimension.getKey(), defaults.computeIfAbsent(dimension.getKey(), number -> defaultMember(dimension.getValue())));
                }
            }
            if (key.containsValue(null)) {
                Set<String> missing = new TreeSet<>();
                key.forEach((dimension, member) -> {
                    if (member == null) {
                        missing.add(dimension);
                    }
                });
                throw new IllegalStateException("The cube " + name + " refuses a cell that names no member of " + missing + ": " + key);
            }
            for (Map.Entry<String, String> e : key.entrySet()) {
                if (isDynamic(e.getKey(), e.getValue())) {
                    continue rows;
                }
            }
            for (String measure : cellSet.getMeasures()) {
                Object value = cellSet.get(members, measure);
                Map<String, Object> values = cells.computeIfAbsent(key, k -> new HashMap<>());
                if (value == null) {
                    values.remove(measure);
                    if (values.isEmpty()) {
                        cells.remove(key);
                    }
                } else {
                    values.put(measure, value);
                    values.putAll(info.getFixedMeasures());
                }
                HistoryEntry entry = new HistoryEntry(txn, traceId, now, measure, value);
                entry.cell = key;
                entry.userId = RequestContext.getOrCreate().getCurrUserId();
                history.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
                written++;
            }
        }
        com.alibaba.fastjson.JSONObject command = new com.alibaba.fastjson.JSONObject(true); // a JSON object, as the cube service reports a command
        command.put("type", "SAVE");
        command.put("cube", name);
        command.put("command", String.valueOf(info));
        command.put("dimensions", dims);
        command.put("values", written);
        command.put("user", RequestContext.getOrCreate().getUserId());
        transactionCommands.put(txn, command.toJSONString());
        return txn;
    }

    /**
     * The member a cell that leaves the dimension (of the model of the cube's number) out takes: the dimension's None member
     * (its short number and None), else its only base member; null where it has neither.
     */
    private static String defaultMember(DynamicObject dimension) {
        QFilter ofDimension = new QFilter("dimension", "=", dimension.getLong("id"));
        String none = dimension.getString("shortnumber") + "None";
        Map<Long, String> leaves = new HashMap<>();
        Set<Long> parents = new HashSet<>();
        for (DynamicObject member : QueryServiceHelper.query(dimension.getString("membermodel"), "id, number, parent", new QFilter[]{ofDimension})) {
            leaves.put(member.getLong("id"), member.getString("number"));
            parents.add(member.getLong("parent"));
        }
        leaves.keySet().removeAll(parents);
        String only = leaves.size() == 1 ? leaves.values().iterator().next() : null;
        return leaves.containsValue(none) ? none : only;
    }

    /**
     * Cells that pass the filters, grouped by the asked dimensions, with each measure summed (numbers)
     * or, for text values, the last one read. A filter's member takes the numbers of its descendants too (a parent, a dynamic
     * member): each adds in with the weight of its way up, the product of the factors set for it under each parent, else of its operator.
     */
    public synchronized CellSet select(SelectCommandInfo info) {
        String[] dims = info.getDims().toArray(new String[0]);
        String[] measures = info.getMeasures().toArray(new String[0]);
        CellSet result = new CellSet(dims, measures);
        Map<String, Collection<String>> filter = new HashMap<>();
        for (DimensionFilterItem item : info.getFilter()) {
            filter.put(item.getName(), item.getValues());
        }
        Map<String, Map<String, BigDecimal>> ancestors = new HashMap<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cells.entrySet()) {
            // the filters' members the cell adds into, one of each filtered dimension, with the weight it adds with
            Map<Map<String, String>, BigDecimal> targets = new HashMap<>();
            targets.put(new HashMap<>(), BigDecimal.ONE);
            for (Map.Entry<String, Collection<String>> f : filter.entrySet()) {
                String member = cell.getKey().get(f.getKey());
                Map<Map<String, String>, BigDecimal> next = new HashMap<>();
                for (Map.Entry<String, BigDecimal> into : member == null ? new HashMap<String, BigDecimal>().entrySet()
                        : ancestors(f.getKey(), member, ancestors).entrySet()) {
                    if (f.getValue().contains(into.getKey())) {
                        for (Map.Entry<Map<String, String>, BigDecimal> target : targets.entrySet()) {
                            Map<String, String> members = new HashMap<>(target.getKey());
                            members.put(f.getKey(), into.getKey());
                            next.put(members, target.getValue().multiply(into.getValue()));
                        }
                    }
                }
                targets = next;
            }
            for (Map.Entry<Map<String, String>, BigDecimal> target : targets.entrySet()) {
                String[] members = new String[dims.length];
                for (int i = 0; i < dims.length; i++) {
                    members[i] = target.getKey().getOrDefault(dims[i], cell.getKey().get(dims[i]));
                }
                boolean own = cell.getKey().entrySet().containsAll(target.getKey().entrySet());
                for (String measure : measures) {
                    Object value = cell.getValue().get(measure);
                    if (own && value != null) {
                        result.set(members, measure, add(result.get(members, measure), value));
                    } else if (toNumber(value) != null) { // a text adds into no other member
                        result.set(members, measure, add(result.get(members, measure), toNumber(value).multiply(target.getValue())));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The member and the members it adds into, each with its weight: up the parent it was created under (its factor under
     * that parent, else its operator) and the parents that set a factor for it. Kept in known for the query's other cells.
     */
    private Map<String, BigDecimal> ancestors(String dimension, String member, Map<String, Map<String, BigDecimal>> known) {
        if (known.containsKey(dimension + "|" + member)) {
            return known.get(dimension + "|" + member);
        }
        Map<String, BigDecimal> found = new HashMap<>();
        known.put(dimension + "|" + member, found); // a member met again on its own way up adds nothing more
        Map<String, BigDecimal> up = new HashMap<>();
        String parent = parents.get(dimension + "|" + member);
        if (parent != null && !parent.isEmpty()) {
            Integer operator = operators.get(dimension + "|" + member);
            up.put(parent, BigDecimal.valueOf(operator == null || operator == 1 ? 1 : operator == 2 ? -1 : 0));
        }
        for (Map.Entry<String, Map<String, Double>> factors : aggFactors.entrySet()) {
            if (factors.getKey().startsWith(dimension + "|") && factors.getValue().containsKey(member)) {
                up.put(factors.getKey().substring(dimension.length() + 1), BigDecimal.valueOf(factors.getValue().get(member)));
            }
        }
        found.put(member, BigDecimal.ONE);
        for (Map.Entry<String, BigDecimal> step : up.entrySet()) {
            if (step.getValue().signum() != 0) {
                ancestors(dimension, step.getKey(), known).forEach((ancestor, weight) -> found.merge(ancestor, weight.multiply(step.getValue()), BigDecimal::add));
            }
        }
        return found;
    }

    /** True when some stored cell passes the filters. */
    public synchronized boolean hasData(Map<String, Collection<String>> filter) {
        for (Map<String, String> key : cells.keySet()) {
            if (matches(key, filter)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the cells that pass the filters and returns how many there were. */
    public synchronized int delete(Map<String, Collection<String>> filter) {
        List<Map<String, String>> gone = new ArrayList<>();
        for (Map<String, String> key : cells.keySet()) {
            if (matches(key, filter)) {
                gone.add(key);
            }
        }
        for (Map<String, String> key : gone) {
            cells.remove(key);
        }
        return gone.size();
    }

    public synchronized String getTransactionCommand(long transactionId) {
        return transactionCommands.get(transactionId);
    }

    /** The writes of the measure of every cell whose members include the given ones, newest first, from the given time on. */
    public synchronized List<HistoryEntry> getHistory(Map<String, String> cellMembers, String measure, Date from) {
        List<HistoryEntry> found = new ArrayList<>();
        for (Map.Entry<Map<String, String>, List<HistoryEntry>> e : history.entrySet()) {
            if (!e.getKey().entrySet().containsAll(cellMembers.entrySet())) {
                continue;
            }
            for (HistoryEntry h : e.getValue()) {
                if (h.measure.equalsIgnoreCase(measure) && (from == null || !h.time.before(from))) {
                    found.add(h);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.transactionId, a.transactionId));
        return found;
    }

    /** Every write of the measure from one time to another (either may be null), newest first. */
    public synchronized List<HistoryEntry> getHistory(String measure, Date from, Date to) {
        List<HistoryEntry> found = new ArrayList<>();
        for (List<HistoryEntry> entries : history.values()) {
            for (HistoryEntry h : entries) {
                if (h.measure.equalsIgnoreCase(measure) && (from == null || !h.time.before(from)) && (to == null || !h.time.after(to))) {
                    found.add(h);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.transactionId, a.transactionId));
        return found;
    }

    private static boolean matches(Map<String, String> key, Map<String, Collection<String>> filter) {
        for (Map.Entry<String, Collection<String>> f : filter.entrySet()) {
            String member = key.get(f.getKey());
            if (member == null || !f.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }

    private static Object add(Object sum, Object value) {
        BigDecimal v = toNumber(value);
        if (v == null) {
            return value;
        }
        BigDecimal s = toNumber(sum);
        return s == null ? v : s.add(v);
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long currentTraceId() {
        String hex = RequestContext.getOrCreate().getTraceId();
        try {
            return hex == null ? null : Long.parseUnsignedLong(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String format(Date time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }
}
