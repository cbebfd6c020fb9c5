/*
 * Picks the name-sync implementation for a member entity and runs it. The constructor maps five
 * entity names to implementations; any other name leaves introduction null, and doIntroduction
 * then returns 0.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 系统导入差异修正上下文
 */
public class IntroductionContext {
    private long dimensionId;

    private String entityName;

    private long modelId;

    private AbstractIntroduction introduction;

    /**
     * The implementation receives the model and dimension ids given here; later setter calls do
     * not reach it.
     */
    public IntroductionContext(long dimId, String aEntityName, long aModelId) {
        this.dimensionId = dimId;
        this.entityName = aEntityName;
        this.modelId = aModelId;
        if("bcm_userdefinedmembertree".equals(entityName)){
            //自定义维
            this.introduction = new UserDefinedIntroduction(modelId, dimensionId);
        } else if ("bcm_icmembertree".equals(entityName)) {
            //内部公司维
            introduction = new ICCompanyIntroduction(modelId, dimensionId);
        } else if ("bcm_entitymembertree".equals(entityName)) {
            //组织维度
            introduction = new OrgIntroduction(modelId, dimensionId);
        } else if ("bcm_accountmembertree".equals(entityName)) {
            //科目维度
            introduction = new AccountIntroduction(modelId, dimensionId);
        } else if("bcm_currencymembertree".equals(entityName)){
            //币种维度
            introduction = new CurrencyIntroduction(modelId, dimensionId);
        }
    }

    /**
     * Runs the member load, the platform lookup and compareAndUpdate in that order, and returns
     * the number of renamed members. An empty member list returns 0 before compareAndUpdate, which
     * reads the first element.
     */
    public int doIntroduction() {
        if (this.introduction != null) {
            DynamicObject[] dys = this.introduction.getNeedDimensionMembers();
            if(dys.length > 0){
                Map<String, Map<String,String>> routeMap = this.introduction.getSystemBasisInfo(dys);
                return this.introduction.compareAndUpdate(dys, routeMap);
            }
        }
        return 0;
    }

    /**
     * Changes only this context's field, not the id held by the implementation.
     */
    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Replaces the chosen implementation; doIntroduction uses whatever is set when it is called,
     * including null.
     */
    public void setIntroduction(AbstractIntroduction introduction) {
        this.introduction = introduction;
    }

    public AbstractIntroduction getIntroduction() {
        return introduction;
    }
}
