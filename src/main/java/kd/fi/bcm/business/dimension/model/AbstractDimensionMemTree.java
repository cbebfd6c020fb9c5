package kd.fi.bcm.business.dimension.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractDimensionMemTree {
    private DynamicObject model;
    private DynamicObject dimension;
    private String longnumber;
    private String number;
    private List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> children;
    private int dseq;
    private Long parent;

    public void actionSaveTreeMemAndOlap(boolean arg0, boolean arg1) {
        // Saves this node as a member of the dimension's member entity (model, dimension, number,
        // longnumber, parent, dseq, leaf flag), then (arg0) its children under it in order; with
        // arg1 each member is also created in the model's cube under its parent.
        if (model == null || dimension == null || number == null) {
            return;
        }
        String entity = dimension.getString("membermodel");
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", model.getPkValue());
        member.set("dimension", dimension.getPkValue());
        member.set("number", number);
        member.set("name", number);
        member.set("longnumber", longnumber);
        member.set("parent", parent == null ? 0L : parent);
        member.set("dseq", dseq);
        member.set("isleaf", children == null || children.isEmpty());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{member});
        if (arg1) {
            String parentNumber = null;
            if (parent != null && parent != 0L) {
                DynamicObject p = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "number",
                        new kd.bos.orm.query.QFilter("id", "=", parent).toArray());
                parentNumber = p == null ? null : p.getString("number");
            }
            kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createMember(model.getString("number"), dimension.getString("number"),
                    number, 1, parentNumber);
        }
        if (arg0 && children != null) {
            int seq = 0;
            for (AbstractDimensionMemTree child : children) {
                child.setModel(model);
                child.setDimension(dimension);
                child.setParent(member.getLong("id"));
                child.setDseq(++seq);
                if (child.longnumber == null) {
                    child.setLongnumber((longnumber == null ? number : longnumber) + "!" + child.number);
                }
                child.actionSaveTreeMemAndOlap(true, arg1);
            }
        }
    }

    public List<kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree> getChildren() {
        return children;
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

    public void setParent(Long parent) {
        this.parent = parent;
    }
}
