package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;

/** The dimensions fixed to one member for a conversion (entity, year, period, ...). */
public class FixScopeParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, SimpleVo> fixScopes = new LinkedHashMap<>(8);

    public FixScopeParameter() {
    }

    public void addFixScope(DimTypesEnum dim, SimpleVo member) {
        fixScopes.put(dim.getNumber(), member);
    }

    /** dimension number -> fixed member. */
    public Map<String, SimpleVo> getFixScopes() {
        return fixScopes;
    }

    public SimpleVo getFixScope(String dimNumber) {
        return fixScopes.get(dimNumber);
    }
}
