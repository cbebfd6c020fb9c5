/*
 * Extends ReportCvtContext so the conversion scope comes from the template and from the dimension
 * members actually placed in the report's data-domain cells. The constructor calls super with the
 * model, currency and fixed scope, adds the template's common scope, and then scans the report.
 * Scanning either marks the context as not to convert or adds one scope for each dimension it
 * finds.
 */
package kd.fi.bcm.formplugin.report.convert;

import com.google.common.collect.HashMultimap;

import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportCvtContextExt extends ReportCvtContext {
    public ReportCvtContextExt(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, SpreadManager report, TemplateModel model) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
        this.addCommonScope(model);
        scanReport4Scope(report);
    }


    private void scanReport4Scope(SpreadManager report){

        // Groups member numbers by dimension number; the multimap drops duplicate numbers within a
        // dimension.
        HashMultimap<String, String> set = HashMultimap.create();
        // A Recorder is used because the lambdas cannot reassign a local variable.
        Recorder<Boolean> hasCross = new Recorder<>(false);
        report.getBook().iterator().forEachRemaining(sheet ->{
            sheet.iteratorCells(cell -> {
                // Only data-domain cells count. Members are skipped if their dimension is already
                // scoped or is not an included dimension.
                if(cell.isMdDataDomain()){
                    hasCross.setRecord(true);
                    cell.getMemberFromUserObject().forEach(member->{
                        if(!containsScope(member.getDimension().getNumber())&&isIncludeDim(member.getDimension().getNumber())){
                            set.put(member.getDimension().getNumber(),member.getNumber());
                        }
                    });
                }
            });
        });
        // Conversion is skipped only when no data-domain cell exists. If such cells exist but all
        // of their dimensions were already scoped, the set is empty, no scope is added, and
        // conversion still runs.
        if(set.isEmpty() && !hasCross.getRecord()){//没有使用维度，只有理论民币这些可能没贴数据域的节点，不需要转换
            setWillBeNotConvert();
        }
        else {
            set.asMap().entrySet().forEach(e->{
                // Each dimension gets its distinct numbers; for example, account members A1, A1
                // and A2 give the pair (account, [A1, A2]).
                this.addScope(e.getKey(),Pair.onePair(e.getKey(),e.getValue().toArray(new String[0])));
            });
        }


        // This runs after both branches, so the CHANGETYPE dimension never stays in the scope.
        this.removeScope(DimTypesEnum.CHANGETYPE.getNumber());
    }
}
