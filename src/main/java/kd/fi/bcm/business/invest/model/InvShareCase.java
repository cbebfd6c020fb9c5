package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A share case (bcm_invsharecase): a named set of shareholding data of a model, visible to all
 * users (scope ALL) or governed by a permission class (scope PERM_CLASS).
 */
public class InvShareCase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Who may use a share case. */
    public enum ScopeEnum {
        ALL("1"), PERM_CLASS("2");

        private final String value;

        ScopeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private Long id;
    private String number;
    private String name;
    private long modelId;
    private String scope;

    /** The case of a share case row (id, number, name, model, scope); null for null. */
    public static InvShareCase genEntityBy(DynamicObject dy) {
        if (dy == null) {
            return null;
        }
        InvShareCase c = new InvShareCase();
        c.id = dy.getLong("id");
        c.number = dy.getString("number");
        c.name = dy.getString("name");
        if (dy.getDataEntityType().getProperty("model") != null) {
            Object m = dy.get("model");
            c.modelId = m instanceof DynamicObject ? ((DynamicObject) m).getLong("id") : m == null ? 0L : Long.parseLong(m.toString());
        }
        if (dy.getDataEntityType().getProperty("scope") != null) {
            Object s = dy.get("scope");
            c.scope = s == null ? null : s.toString();
        }
        return c;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getModelId() {
        return modelId;
    }

    public String getScope() {
        return scope;
    }

    public boolean isPermClassScope() {
        return ScopeEnum.PERM_CLASS.getValue().equals(scope);
    }
}
