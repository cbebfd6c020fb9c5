package kd.fi.bcm.business.scheme;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;

public class DimensionScope {
    private Set<Long> resolveScopeIds;
    private boolean empty;
    private Set<String> resolveScopes;
    private List<AbstractDimensionMember> dimensionMembers;
    private Dimension dimension;
    private Object applyString;

    public DimensionScope(String arg0, Dimension arg1) {
    }

    public DimensionScope(String arg0, Dimension arg1, Map<Long,Integer> arg2) {
    }

    public DimensionScope(String arg0, Dimension arg1, DynamicObjectCollection arg2) {
    }

    public void addDimPreAttribute(String arg0, int arg1) {
        // TODO behaviour
    }

    public void addDimeMemRange(long arg0, int arg1) {
        // TODO behaviour
    }

    public void addDimeMemRange(Long arg0, int arg1, int arg2) {
        // TODO behaviour
    }

    public void clear() {
        // TODO behaviour
    }

    public Object getApplyString() {
        return applyString;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public List<AbstractDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public Set<Long> getResolveScopeIds() {
        return resolveScopeIds;
    }

    public Set<String> getResolveScopes() {
        return resolveScopes;
    }

    public List<Map<String,String>> getdimMembers() {
        // TODO behaviour
        return null;
    }

    public boolean isEmpty() {
        return empty;
    }

    public int size() {
        // TODO behaviour
        return 0;
    }

    public Object toMultiPersonalString(MenuShowTypeEnum arg0) {
        // TODO behaviour
        return null;
    }
}
