/*
 * Expands a member plus a range code into the list of members it covers, reading the model's whole
 * member tree from the entity on first use. match() keeps the expansion in matched, and
 * setSchemeId clears it. matchItems, matchItem4UnmodifiableSet and buildFilterByScope all read
 * through that cache. expand uses the range value to decide whether to include the member itself
 * and whether to add its children, all descendants or only leaf descendants. Custom-property
 * ranges throw instead of expanding.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member and a range (RangeEnum: itself, children, descendants, base members ...) in one
 * member entity of a model, expanded to the members it covers. The member tree is read from the
 * entity (fields id, number, parent, isleaf).
 */
public class MembRangeItem {

    private final String entityName;
    private final Long memberId;
    private final String memberNumber;
    private final String longNumber;
    private final int range;
    private final boolean customProp;
    private final Long modelId;
    /**
     * Only ever added to genKey, yet setting it still drops the cached expansion.
     */
    private Long schemeId;
    /**
     * Null until match() first runs, and again after setSchemeId.
     */
    private List<SimpleItem> matched;

    public MembRangeItem(String entityName, Long memberId, String memberNumber, int range, boolean customProp, Object modelId) {
        this(entityName, memberId, null, memberNumber, range, customProp, modelId);
    }

    public MembRangeItem(String entityName, Long memberId, String memberNumber, RangeEnum range, boolean customProp, Object modelId) {
        this(entityName, memberId, null, memberNumber, range.getValue(), customProp, modelId);
    }

    /** @param modelId the model id (a number or its text) */
    public MembRangeItem(String entityName, Long memberId, String longNumber, String memberNumber, int range, boolean customProp, Object modelId) {
        this.entityName = entityName;
        this.memberId = memberId;
        this.longNumber = longNumber;
        this.memberNumber = memberNumber;
        this.range = range;
        this.customProp = customProp;
        // Any value whose text is a long is accepted, e.g. 1001L and "1001" both give 1001; other
        // text throws NumberFormatException.
        this.modelId = modelId == null ? null : Long.valueOf(String.valueOf(modelId));
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
        this.matched = null;
    }

    /** A key that is equal for items covering the same members. */
    public String genKey(String prefix) {
        // longNumber is not part of the key, and schemeId is appended only when set, e.g. prefix
        // p, member 5 numbered A, range 30, no custom property, model 7 gives
        // p<entity>|5|A|30|false|7.
        return prefix + entityName + "|" + memberId + "|" + memberNumber + "|" + range + "|" + customProp + "|" + modelId
                + (schemeId == null ? "" : "|" + schemeId);
    }

    /** Hands every covered member (id and number) to the consumer. */
    public void matchItems(Consumer<SimpleItem> consumer) {
        for (SimpleItem item : match()) {
            consumer.accept(item);
        }
    }

    /** The numbers of the covered members. */
    public Set<String> matchItem4UnmodifiableSet() {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (SimpleItem item : match()) {
            numbers.add(item.getNumber());
        }
        // Order follows the expansion (the member first, then tree order), and repeated numbers
        // collapse into one entry.
        return Collections.unmodifiableSet(numbers);
    }

    /** A filter on the member entity ("id in" the covered members). */
    public QFilter buildFilterByScope() {
        List<Long> ids = new ArrayList<>(16);
        for (SimpleItem item : match()) {
            ids.add(item.getId());
        }
        // An empty expansion gives an in-filter over an empty list.
        return new QFilter("id", "in", ids);
    }

    private List<SimpleItem> match() {
        if (matched == null) {
            matched = expand();
        }
        return matched;
    }

    private static final class Node {
        final long id;
        final String number;
        final boolean leaf;
        final List<Node> children = new ArrayList<>(8);

        Node(long id, String number, boolean leaf) {
            this.id = id;
            this.number = number;
            this.leaf = leaf;
        }
    }

    private List<SimpleItem> expand() {
        List<SimpleItem> result = new ArrayList<>(16);
        if (customProp) {
            // Ranges on a custom property value are not expanded: the model keeps no link from
            // members to property values that this class could read.
            throw new UnsupportedOperationException("member ranges on custom property values are not supported: " + genKey(""));
        }
        // Each expansion reloads the model's full tree; match() keeps this to once per item until
        // setSchemeId.
        Node self = loadTree();
        // A member found by neither its id nor its number covers nothing.
        if (self == null) {
            return result;
        }
        // Ranges 10, 30, 50, 70, 110 and 310 include the member itself; 10 and 310 add nothing
        // more, and any value not listed in the branches below yields only what this step adds.
        boolean withSelf = range == RangeEnum.VALUE_10.getValue() || range == RangeEnum.VALUE_30.getValue()
                || range == RangeEnum.VALUE_50.getValue() || range == RangeEnum.VALUE_70.getValue()
                || range == RangeEnum.VALUE_110.getValue() || range == RangeEnum.VALUE_310.getValue();
        if (withSelf) {
            result.add(SimpleItem.newOne(self.id, self.number));
        }
        // e.g. range 30 on A with children B and C gives A, B, C, while range 20 gives B, C.
        if (range == RangeEnum.VALUE_20.getValue() || range == RangeEnum.VALUE_30.getValue()) {
            for (Node c : self.children) {
                result.add(SimpleItem.newOne(c.id, c.number));
            }
        } else if (range == RangeEnum.VALUE_40.getValue() || range == RangeEnum.VALUE_50.getValue()
                || range == RangeEnum.VALUE_300.getValue()) {
            // Ranges 40, 50 and 300 take every descendant in depth-first pre-order.
            descendants(self, result, false);
        } else if (range == RangeEnum.VALUE_60.getValue() || range == RangeEnum.VALUE_70.getValue()
                || range == RangeEnum.VALUE_90.getValue() || range == RangeEnum.VALUE_110.getValue()) {
            // Ranges 60, 70, 90 and 110 take only leaf descendants, still searching below
            // non-leaves.
            descendants(self, result, true);
        }
        return result;
    }

    private void descendants(Node node, List<SimpleItem> out, boolean leavesOnly) {
        for (Node c : node.children) {
            // A node counts as a leaf when flagged isleaf or when no loaded row names it as
            // parent.
            if (!leavesOnly || c.leaf || c.children.isEmpty()) {
                out.add(SimpleItem.newOne(c.id, c.number));
            }
            descendants(c, out, leavesOnly);
        }
    }

    private Node loadTree() {
        QFilter filter = new QFilter("model", "=", modelId);
        Map<Long, Node> nodes = new LinkedHashMap<>(64);
        Map<Long, Long> parents = new LinkedHashMap<>(64);
        // Rows arrive ordered by dseq, and the LinkedHashMaps keep that order, so children lists
        // follow it too.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,number,parent,isleaf", new QFilter[]{filter}, "dseq")) {
            long id = row.getLong("id");
            nodes.put(id, new Node(id, row.getString("number"), row.getBoolean("isleaf")));
            parents.put(id, row.getLong("parent"));
        }
        // Links are made only after every row is read, so a child may come before its parent; a
        // parent id with no row, such as the root's, leaves the node unlinked.
        parents.forEach((id, parent) -> {
            Node p = nodes.get(parent);
            if (p != null) {
                p.children.add(nodes.get(id));
            }
        });
        // The id wins; the number is a fallback that matches the first node in dseq order.
        Node self = memberId == null ? null : nodes.get(memberId);
        if (self == null && memberNumber != null) {
            for (Node n : nodes.values()) {
                if (memberNumber.equals(n.number)) {
                    return n;
                }
            }
        }
        return self;
    }
}
