/*
 * Name sync for inter-company members, using the base class's source-based platform lookup.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内部公司导入系统差异处理
 */
public class ICCompanyIntroduction extends AbstractIntroduction {
    /**
     * source is loaded because the inherited getSystemBasisInfo reads it to pick the platform
     * entity for each member.
     */
    protected String syncField = "number,name,source";

    public ICCompanyIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    @Override
    DynamicObject[] getNeedDimensionMembers() {
        String entityName = "bcm_icmembertree";
        return BusinessDataServiceHelper.load(entityName, this.syncField, this.getSystemTypeOfBcmTreeMember().toArray());
    }


    /**
     * Keeps the base lookup; members without a resolvable source are not renamed.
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
