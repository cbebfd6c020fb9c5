/*
 * Keeps one org's user task as a field-to-value map inherited from DynaEntityObject. The map is
 * filled from a stored bcm_usertask object and written back to a new one. FIELDS lists the keys
 * exchanged in both directions. dynToModel also adds the member's number and name under derived
 * keys looked up in the member tree; genDynamicObject leaves these out because they are not in
 * FIELDS. A new instance gets a global id when constructed, and dynToModel then overwrites it with
 * the stored id.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One org's task within a task record (bcm_usertask): the record, the distribution dimension and
 * its member tree entity, the member (org), the current activity, the status and the activity
 * counts (totalnum, finishnum). Held as field -> value.
 */
public class UserTaskModel extends kd.fi.bcm.business.template.model.DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_usertask";
    /**
     * These are the only keys copied between the stored object and the map.
     */
    private static final String[] FIELDS = {"taskrecord", "dimension", "dimensiontype", "member", "activity", "status", "totalnum", "finishnum"};

    public UserTaskModel() {
        setId(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
    }

    /** The stored user task (with its member's number and name); null when there is none. */
    public static UserTaskModel dynToModel(Long usertaskId) {
        if (usertaskId == null || usertaskId == 0L) {
            return null;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(usertaskId, ENTITY);
        if (dy == null) {
            return null;
        }
        UserTaskModel m = new UserTaskModel();
        m.setId(dy.getLong("id"));
        for (String f : FIELDS) {
            // Fields the entity type does not declare are skipped, so the map holds only keys the
            // stored object has.
            if (dy.getDataEntityType().getProperty(f) != null) {
                Object v = dy.get(f);
                // Reference fields are stored as their primary key, so a loaded member object
                // becomes its id and the map holds plain values.
                m.put(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        // The member lookup needs a non-zero member, the member tree entity from dimensiontype and
        // a model field on the entity. If any of these is missing, member.number and member.name
        // stay unset.
        long member = m.getLong("member");
        String entity = m.getDimensiontype();
        if (member != 0L && entity != null && dy.getDataEntityType().getProperty("model") != null) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberById(
                    toLong(dy.get("model")), entity, member);
            // A member that is not found in the tree also leaves member.number and member.name
            // unset.
            if (node != null) {
                m.put("member.number", node.getNumber());
                m.put("member.name", node.getName());
            }
        }
        return m;
    }

    /** The user task row to save. */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", getId());
        for (String f : FIELDS) {
            // Keys that were never put are not written, so those fields keep the new object's
            // defaults; a key put with null is written as null.
            if (containsKey(f)) {
                dy.set(f, get(f));
            }
        }
        return dy;
    }

    public Long getTaskrecord() {
        return getLong("taskrecord");
    }

    public void setTaskrecord(Object id) {
        // Unlike the other setters, which store their argument as given, setTaskrecord accepts any
        // Object and stores it through toLong.
        put("taskrecord", toLong(id));
    }

    public long getDimension() {
        return getLong("dimension");
    }

    public void setDimension(long dimensionId) {
        put("dimension", dimensionId);
    }

    /** The member tree entity of the distribution dimension. */
    public String getDimensiontype() {
        return getString("dimensiontype");
    }

    public void setDimensiontype(String entity) {
        put("dimensiontype", entity);
    }

    public Long getMember() {
        return getLong("member");
    }

    public void setMember(Long orgId) {
        put("member", orgId);
    }

    public String getMemberNumber() {
        return getString("member.number");
    }

    public String getMemberName() {
        return getString("member.name");
    }

    public Long getActivity() {
        return getLong("activity");
    }

    public void setActivity(long id) {
        put("activity", id);
    }

    public String getStatus() {
        return getString("status");
    }

    public void setStatus(String code) {
        put("status", code);
    }

    public int getTotalnum() {
        return getInt("totalnum");
    }

    public void setTotalnum(int count) {
        put("totalnum", count);
    }
}
