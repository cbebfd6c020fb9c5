/*
 * Holds one member of a dimension's member tree in memory (number, name, long number, level,
 * order, parent id, business-rule flag and extra tree-row fields) with its child nodes, and writes
 * the whole subtree to the database. actionSaveTreeMemAndOlap saves a node's member row and tree
 * row, then gives each child the model, dimension, parent id, order, level and long number taken
 * from the saved parent before recursing. Only the root therefore needs its model and dimension
 * set beforehand.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractDimensionMemTree {
    private DynamicObject model;
    private DynamicObject dimension;
    private String longnumber;
    private String number;
    private String name;
    /**
     * Roots are level 1; when a parent saves its children, each child is set to the parent's level
     * plus one, whatever level it had.
     */
    private int level = 1;
    private List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> children;
    private int dseq;
    private Long parent;
    private boolean bizRule;
    /**
     * Insertion order is kept, so extra fields reach the tree row in the order they were set;
     * setting the same name again replaces the earlier value.
     */
    private final java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();

    public void actionSaveTreeMemAndOlap(boolean withChildren, boolean withOlap) {
        // Saves this node as a preset (system) member of the dimension's member entity (its member row, then its tree row: model, dimension,
        // number, name, longnumber, parent, level, dseq, leaf flag, a period's start and end month and day and its previous period), then (withChildren) its children under it
        // in order; withOlap also creates each member in the model's cube under its parent.
        if (model == null || dimension == null || number == null) {
            return;
        }
        String entity = dimension.getString("membermodel");
        // membermodel names the tree entity; dropping its last four characters ("tree") gives the
        // member entity, e.g. bcm_scenemembertree becomes bcm_scenemember.
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity.substring(0, entity.length() - "tree".length()));
        kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.initDimensionDyObjectWithOrg(row);
        row.set("number", number);
        row.set("name", name == null ? number : name);
        row.set("model", model.getPkValue());
        row.set("dimension", dimension.getPkValue());
        // The member row is saved first so the tree row can point at it through its member field.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("member", row);
        member.set("model", model.getPkValue());
        member.set("dimension", dimension.getPkValue());
        member.set("number", number);
        member.set("name", name == null ? number : name);
        member.set("longnumber", longnumber == null ? number : longnumber);
        member.set("parent", parent == null ? 0L : parent);
        member.set("level", level);
        member.set("dseq", dseq);
        // A node counts as a leaf when its child list is null or empty, whether or not the
        // children are saved with it.
        member.set("isleaf", children == null || children.isEmpty());
        member.set("issysmember", 1);
        if (bizRule) {
            member.set("isbizrule", true);
        }
        // Extra fields go in before storagetype and aggoprt, so a field of either name is
        // overwritten by the fixed values below.
        fields.forEach(member::set);
        member.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.UNSHARE.index);
        // A root (parent null or 0) gets no aggregation operator; every other member gets the ADD
        // sign.
        member.set("aggoprt", parent == null || parent == 0L ? "" : kd.fi.bcm.common.enums.AggOprtEnum.ADD.sign);
        kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.initDimensionDyObject(member);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{member});
        if (withOlap) {
            String parentNumber = null;
            if (parent != null && parent != 0L) {
                // The cube needs the parent's number, so it is read by id from the same tree
                // entity; a missing parent row leaves it null.
                DynamicObject p = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "number",
                        new kd.bos.orm.query.QFilter("id", "=", parent).toArray());
                parentNumber = p == null ? null : p.getString("number");
            }
            kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createMember(model.getString("number"), dimension.getString("number"),
                    number, 1, parentNumber);
        }
        if (withChildren && children != null) {
            // Children are numbered from 1 in list order, e.g. the third child gets dseq 3,
            // replacing any dseq it had.
            int seq = 0;
            for (AbstractDimensionMemTree child : children) {
                child.setModel(model);
                child.setDimension(dimension);
                // The child's parent is the id of the tree row just saved, so a child is only
                // saved after its parent.
                child.setParent(member.getLong("id"));
                child.setDseq(++seq);
                child.level = level + 1;
                if (child.longnumber == null) {
                    // A child without its own long number gets the parent's (or the parent's
                    // number) joined with "!", e.g. Scenario and MRpt give Scenario!MRpt.
                    child.setLongnumber((longnumber == null ? number : longnumber) + "!" + child.number);
                }
                // The recursion always saves the whole subtree below and passes withOlap on
                // unchanged.
                child.actionSaveTreeMemAndOlap(true, withOlap);
            }
        }
    }

    public List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> children) {
        this.children = children;
    }

    public void setDimension(DynamicObject dimension) {
        this.dimension = dimension;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBizRule(boolean bizRule) {
        this.bizRule = bizRule;
    }

    /** A field of the member's tree row, as a period's start and end month and day (effmonth, effday, expmonth, expday) and previous period. */
    public void setField(String field, String value) {
        fields.put(field, value);
    }

    /**
     * Returns the live map, so changes made through it reach the saved tree row.
     */
    public java.util.Map<String, String> getFields() {
        return fields;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }
}
