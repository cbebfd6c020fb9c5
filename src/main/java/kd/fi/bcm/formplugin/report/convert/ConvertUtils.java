/*
 * Converts a report's data between year-to-date and current-period form for one entity, year,
 * period, scenario and currency. It fixes the scope to those members and wraps the scope, report
 * and template in a ReportCvtContextExt. It then picks a convertor from the scenario's input
 * change type and runs it.
 */
package kd.fi.bcm.formplugin.report.convert;

import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ConvertUtils {


    /**
     * Returns what the chosen convertor's generate returns. If the change type is neither YTD nor
     * CurrentPeriods, it returns false without converting anything.
     */
    public static boolean generateDataOfCurrPeriodOrYDT4Report(TemplateModel template,SpreadManager report, Pair<Long, String> model, Pair<Long, String> entity
            , Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency,boolean isNeedMonitorDataStatus){

        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY,SimpleVo.newOne(entity.p2,entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR,SimpleVo.newOne(fy.p2,fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD,SimpleVo.newOne(period.p2,period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO,SimpleVo.newOne(scenario.p2,scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY,SimpleVo.newOne(currency.p2,currency.p1));
        // The currency pair is used twice: as the conversion currency and as a fixed scope member.
        ICvtContext ctx = new ReportCvtContextExt(SimpleVo.newOne(model.p2,model.p1), SimpleVo.newOne(currency.p2,currency.p1),scopeParam,report,template);
        // YTD input runs the YDT-to-current-period convertor and CurrentPeriods input runs the
        // reverse one. Both get the same second argument, 1.
        if( DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()){
            return new LossOrCashFlowYDTGenCurrPeriod(ctx,1).generate();
        }
        else if(DChangeTypeEnum.CurrentPeriods ==  ctx.getScenarioInputChangType()){
            return new LossOrCashFlowCurrPeriodGenYDT(ctx,1).generate();
        }
        return false;
    }
}
