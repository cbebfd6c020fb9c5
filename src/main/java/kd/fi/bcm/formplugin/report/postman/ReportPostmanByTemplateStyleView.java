/*
 * Models a template-sorted view that holds only template keys. Each pair joins a template key with
 * a null report, starting with the constructor's template and growing through addTemplate. Every
 * tab key is the constructor's template key as text, so all pairs share it, while
 * querySortPrimaryPK reads curPair.p1 from each pair. Entity and sort-view lookups do not apply
 * here and throw a KDException with a localized message.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.bcm.common.Pair;

/**
 * 此类表达的模型是按模板页签排序
 */
public class ReportPostmanByTemplateStyleView extends AbstractReportPostman {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final long serialVersionUID = 1L;

    private Object templatePK;

    public ReportPostmanByTemplateStyleView(Object templatePK, Object scenarioPK, Object yearPK, Object period,
                                            Object currencyPK, Object modelPK) {

        super(scenarioPK, yearPK, period, currencyPK, modelPK);
        this.templatePK = templatePK;
        this.addPair(templatePK, null);
    }

    public ReportPostmanByTemplateStyleView(Object modelPK, Object templatePK) {
        // Builds the view from only model and template; scenario, year, period, currency and
        // version stay null.
        super(null, null, null, null, modelPK);
        this.templatePK = templatePK;
        this.addPair(templatePK, null);
    }

    public void addTemplate(Object templatePK) {
        this.addPair(templatePK, null);
    }

    @Override
    public String getTabKey(Pair<Object, Object> curPair) {
        // A null templatePK yields the text "null" rather than throwing.
        return (templatePK + "");
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_TEMPLATE;
    }

    @Override
    public String getFormEntityNumber() {
        // Fixed to the template entity number, overriding the inherited choice that follows the
        // sort mode.
        return ITabSort.SortEnum.SORT_TEMPLATE.getEntityNumber();
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        throw new KDException(
                new ErrorCode("fi.bcm.report", ResManager.loadKDString("不适用的参数获取", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])),
                new Object[]{ResManager.loadKDString("不适用的参数获取", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])});

    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return this.templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> curPair) {
        return curPair.p1;
    }

    @Override
    public Object getSortViewPK() {
        throw new KDException(
                new ErrorCode("fi.bcm.report", ResManager.loadKDString("不适用的参数获取", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])),
                new Object[]{ResManager.loadKDString("不适用的参数获取", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])});
    }

}
