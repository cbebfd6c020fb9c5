/*
 * Runs the deletion checks for selected dimension members and returns the first message that
 * blocks deletion, or null when every check passes. checkBasic4DeleteMember runs only
 * BasicValidator. checkQuote4DeleteMember runs an organisation batch pass when the tree is the
 * organisation tree, then the reference validators, then the remaining validators, each list
 * sorted by weight from high to low. All validators share one DelMembContext, so the order
 * matters: validators4Org temporarily changes the context's dimension number and sets it to Entity
 * afterwards.
 */
package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.AbstractDeleteMemberValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.BasicValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ConvertDiffRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ConvertQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ExchangeRateValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.HasOlapDataValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvAccountSetValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvChangeDataCaseSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvChangeValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvQueryValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InvRelationSetValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InveLimSheetRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.InveLimTemplateRefValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.LinkMappingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.OrgReffedValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.RecordTmplSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ReportDefaultPageSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.RptAdjustValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.ScenePeriodValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.SceneQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TaskSettingValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.TemplateQuoteValidator;
import kd.fi.bcm.formplugin.dimension.deletemember.validator.UserDefinedValidator;

/**
 * 校验成员是否能被删除
 */
public class MemberDelete {

    /**
     * Result marker meaning failures are shown in a second-level form. doValidate copies it into
     * the context's resultShowType when a validator returns it.
     */
    public static String SHOW_FORM = "SHOW_FORM";

    public static String SHOW_MESSAGE = "SHOW_MESSAGE";

    /**
     * 检查成员是否满足删除的基础条件。
     */
    public static String checkBasic4DeleteMember(DelMembContext ctx){
        // An empty Optional means the basic rules pass, and it is turned into null for the caller.
        Optional<String> result = new BasicValidator(ctx).doValidate();
        if (result.isPresent()) {
            return result.get();
        }
        return null;
    }

    /**
     * 检查成员是否有被引用模型数据
     */
    public static String checkQuote4DeleteMember(DelMembContext ctx){
        //组织批量校验，需要额外进行一次处理，汇总所有报错信息，在一个二级页面进行展示。
        if("bcm_entitymembertree".equals(ctx.getEntityId())){
            // For the organisation tree this batch pass runs first. Any failure returns SHOW_FORM
            // before the other validators run, while a pass falls through to the normal chains.
            String result = validators4Org(ctx);
            if(result != null){
                return result;
            }
        }
        //先执行引用类校验，遇到第一个报错即返回
        List<AbstractDeleteMemberValidator> validatorRefers = getValidatorsOfRefer(ctx);
        for(AbstractDeleteMemberValidator validator : validatorRefers){
            Optional<String> result = validator.doValidate();
            if(result.isPresent()){
                return result.get();
            }
        }
        // Reached only after every reference check has passed. The first non-empty message from
        // this weighted list is returned.
        List<AbstractDeleteMemberValidator> validators = getValidators(ctx);
        for(AbstractDeleteMemberValidator validator : validators){
            Optional<String> result = validator.doValidate();
            if(result.isPresent()){
                return result.get();
            }
        }
        // null tells the caller that no validator objected.
        return null;
    }

    /**
     * 按权重降序排列的校验器列表
     */
    private static List<AbstractDeleteMemberValidator> getValidators(DelMembContext ctx){
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        // The organisation tree skips the two conversion validators here because validators4Org
        // has already run them for it.
        if(!"bcm_entitymembertree".equals(ctx.getEntityId())){
            validators.add(new ConvertQuoteValidator(ctx));
            validators.add(new ConvertDiffRefValidator(ctx));
        }
        validators.add(new ExchangeRateValidator(ctx));
        validators.add(new HasOlapDataValidator(ctx));
        validators.add(new InveLimSheetRefValidator(ctx));
        validators.add(new InveLimTemplateRefValidator(ctx));
        validators.add(new InvRelationSetValidator(ctx));
        validators.add(new InvAccountSetValidator(ctx));
        validators.add(new InvChangeDataCaseSettingValidator(ctx));
        validators.add(new LinkMappingValidator(ctx));
        validators.add(new OrgReffedValidator(ctx));
        validators.add(new RecordTmplSettingValidator(ctx));
        validators.add(new ReportDefaultPageSettingValidator(ctx));
        validators.add(new RptAdjustValidator(ctx));
        validators.add(new ScenePeriodValidator(ctx));
        validators.add(new SceneQuoteValidator(ctx));
        validators.add(new TaskSettingValidator(ctx));
        validators.add(new UserDefinedValidator(ctx));
        // Sorts by descending weight. List.sort is stable, so validators with equal weight, such
        // as the base weight of 20, keep the order in which they were added.
        validators.sort((o1,o2)->o2.getWeight()-o1.getWeight());
        return  validators;
    }

    private static List<AbstractDeleteMemberValidator> getValidatorsOfRefer(DelMembContext ctx){
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        // TemplateQuoteValidator is skipped for the organisation tree because validators4Org
        // already runs it.
        if(!"bcm_entitymembertree".equals(ctx.getEntityId())){
            validators.add(new TemplateQuoteValidator(ctx));
        }
        validators.add(new InvChangeValidator(ctx));
        validators.add(new InvQueryValidator(ctx));
        validators.sort((o1,o2)->o2.getWeight()-o1.getWeight());
        return  validators;
    }

    /**
     * Unlike the other chains, this runs every validator and keeps going after a failure, so the
     * messages of all of them are gathered. It returns SHOW_FORM if any run failed and null
     * otherwise.
     */
    private static String validators4Org(DelMembContext ctx){
        List<AbstractDeleteMemberValidator> validators = new ArrayList<>(10);
        validators.add(new ConvertQuoteValidator(ctx));
        validators.add(new TemplateQuoteValidator(ctx));
        validators.add(new ConvertDiffRefValidator(ctx));
        boolean isPass = true;
        // The first pass checks the organisation members themselves, using the context's dimension
        // number and idNameMap as the caller set them.
        for(AbstractDeleteMemberValidator validator : validators){
            Optional<String> result = validator.doValidate();
            if(result.isPresent()){
                isPass = false;
            }
        }
        // Finds members of the same model in the internal-company and my-company trees whose
        // numbers match the members being deleted.
        QFilter qf = new QFilter("number","in",ctx.getMemberNums());
        qf.and("model","=",ctx.getModelId());
        DynamicObjectCollection icEntites = QueryServiceHelper.query("bcm_icmembertree","id,name",new QFilter[]{qf});
        DynamicObjectCollection mcEntites = QueryServiceHelper.query("bcm_mycompanymembertree","id,name",new QFilter[]{qf});
        if(!CollectionUtils.isEmpty(icEntites)){
            Map<Long,String> idNameMap = new HashMap<>(16);
            icEntites.forEach(dy->idNameMap.put(dy.getLong("id"),dy.getString("name")));
            // Switching the shared context's dimension number makes the same validator instances
            // check the InternalCompany dimension, and their idNameMap is swapped for the ids and
            // names found there. After both passes the context is set back to Entity.
            ctx.setDimensionNum("InternalCompany");
            for(AbstractDeleteMemberValidator validator : validators){
                //重新设置一次idNameMap的值
                validator.setIdNameMap(idNameMap);
                Optional<String> result = validator.doValidate();
                if(result.isPresent()){
                    isPass = false;
                }
            }
        }
        // Same pass for the my-company tree. It runs even when the internal-company pass already
        // failed, so all messages are gathered.
        if(!CollectionUtils.isEmpty(mcEntites)){
            Map<Long,String> idNameMap = new HashMap<>(16);
            mcEntites.forEach(dy->idNameMap.put(dy.getLong("id"),dy.getString("name")));
            ctx.setDimensionNum("MyCompany");
            for(AbstractDeleteMemberValidator validator : validators){
                //重新设置一次idNameMap的值
                validator.setIdNameMap(idNameMap);
                Optional<String> result = validator.doValidate();
                if(result.isPresent()){
                    isPass = false;
                }
            }
        }
        //还原成Entity
        ctx.setDimensionNum("Entity");
        // isPass becomes false as soon as any run in any of the three passes returned a message.
        if(!isPass){
            return SHOW_FORM;
        }
        return null;
    }
}
