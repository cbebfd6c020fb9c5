package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An equity change type (bcm_invchangetype row): number, name, whether it is a preset type, its
 * change mode ("change"; "0" means it changes nothing) and the org change type it stands for.
 */
public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final boolean isdefault;
    private final String change;
    private final String realChangeType;

    public ChangeTypeModel(DynamicObject dy) {
        this.id = has(dy, "id") ? dy.getLong("id") : 0L;
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        this.isdefault = has(dy, "isdefault") && dy.getBoolean("isdefault");
        Object c = has(dy, "change") ? dy.get("change") : null;
        this.change = c == null ? null : c.toString();
        String related = null;
        if (has(dy, "relatedchangetype")) {
            Object r = dy.get("relatedchangetype");
            if (r instanceof DynamicObject) {
                related = ((DynamicObject) r).getString("number");
            }
        }
        this.realChangeType = related == null || related.isEmpty() ? number : related;
    }

    private static boolean has(DynamicObject dy, String field) {
        return dy.getDataEntityType().getProperty(field) != null;
    }

    public long getId() {
        return id;
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    public boolean isdefault() {
        return isdefault;
    }

    /** Same as isdefault(). */
    public boolean GetIsdefault() {
        return isdefault;
    }

    public String change() {
        return change;
    }

    /** The number of the related org change type, or this type's own number when none is set. */
    public String getRealChangeType() {
        return realChangeType;
    }
}
