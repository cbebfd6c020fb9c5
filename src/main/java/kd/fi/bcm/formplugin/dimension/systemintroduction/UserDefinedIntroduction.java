/*
 * Synchronises members of the user-defined dimension tree, loading bcm_userdefinedmembertree
 * members with only their number, name and source fields.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度成员信息同步
 *
 */
public  class UserDefinedIntroduction extends AbstractIntroduction {

    protected String syncField = "number,name,source";

    public UserDefinedIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    @Override
    DynamicObject[] getNeedDimensionMembers() {
        String entityName = "bcm_userdefinedmembertree";
        return BusinessDataServiceHelper.load(entityName, syncField, getSystemTypeOfBcmTreeMember().toArray());
    }


    /**
     * Both overrides only delegate to the base class, so the platform lookup and the update behave
     * exactly as inherited.
     */
    @Override
    public Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        return super.getSystemBasisInfo(dys);
    }

    @Override
    protected int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        return super.compareAndUpdate(dys, routeNumber);
    }
}
