/*
 * Base for the deletion validators. Each validator holds the shared DelMembContext and its own
 * reference to the id-to-name map, and subclasses supply validate(). Callers go through
 * doValidate, which returns the result and records a SHOW_FORM answer on the context. getWeight
 * orders validators, with higher weights running first.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * 删除成员校验
 *
 */
public abstract class AbstractDeleteMemberValidator {

    DelMembContext ctx;

    public static String SYSTEM_TYPE = "fi-bcm-formplugin";

    Map<Long,String> idNameMap;

    public AbstractDeleteMemberValidator(DelMembContext ctx) {
        this.ctx = ctx;
        // Takes the context's map at construction. Later setIdNameMap calls change only this
        // validator, not the context.
        this.idNameMap = ctx.getIdNameMap();
    }

    public Map<Long, String> getIdNameMap() {
        return idNameMap;
    }

    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

    /**
     * 如果报错，返回报错信息。
     * 如果不报错，则返回空。
     */
    public Optional<String> doValidate(){
        Optional<String> result = validate();
        if(result.isPresent()){
            //如果报错需要进入二级页面，在此统一处理show form操作
            if(MemberDelete.SHOW_FORM.equals(result.get())){
                ctx.setResultShowType(MemberDelete.SHOW_FORM);
            }
        }
        return result;
    }

    /**
     * 设置校验器执行顺序权重。
     * 权重值大的优先执行。
     */
    public int getWeight(){
        // Default weight. When every validator returns 20 they run in insertion order, and an
        // override returning more moves a validator earlier.
        return 20;
    }

    abstract Optional<String> validate();

    /**
     * 获取用户自定义维度number列表
     */
    protected List<String> getUserDimNums(){
        // Goes through ThreadCache with a key that includes the model id, using the
        // DimensionServiceHelper lookup as the loader.
        return ThreadCache.get("DeleteMemberValidator_getUserDimNums_"+ctx.getModelId(),
                ()->DimensionServiceHelper.getUserDefineDimensionNumListByModel(ctx.getModelId()));
    }
}
