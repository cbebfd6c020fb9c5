package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Runs the formula collection of one organisation: for each template of the context, the formulas of
 * the report sheet's cells outside the data areas are calculated for the organisation, year, period,
 * scenario and currency, their values kept in the cells of the report spread; failed formulas are
 * logged (bcm_datacollectlog) and the collection record (bcm_datacollect) is marked running, then
 * executed.
 */
public class OrgDataCollectService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The currency a template collects in when its members name none: the organisation's own. */
    private static final String ENTITY_CURRENCY = "EC";

    private final OrgDCContext context;

    public OrgDataCollectService(kd.fi.bcm.spread.datacollect.OrgDCContext context) {
        this.context = context;
    }

    public OrgDataCollectService() {
        this(null);
    }

    /** Collects every template of the context; the context then holds the counts (and the report spread of the last template). */
    public Object excute() {
        for (Long templateId : context.getAllExcuteTempIds()) {
            collect(templateId);
        }
        return context;
    }

    private void collect(Long templateId) {
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        setStatus(DataCollectRecordEnum.EXCUTING, templateId);
        SpreadManager spread = context.getSpreadManager();
        if (spread == null || context.getAllExcuteTempIds().size() > 1) {
            spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
            context.setSpreadManager(spread);
        }
        Map<String, String> members = context.getComMemMaps().getOrDefault(templateId, Collections.emptyMap());
        Map<DimTypesEnum, Object> numbers = new EnumMap<>(DimTypesEnum.class);
        numbers.put(DimTypesEnum.ENTITY, context.getOrg().getNumber());
        numbers.put(DimTypesEnum.YEAR, context.getFy().getNumber());
        numbers.put(DimTypesEnum.PERIOD, context.getPeriod().getNumber());
        numbers.put(DimTypesEnum.SCENARIO, context.getScenario().getNumber());
        numbers.put(DimTypesEnum.CURRENCY, members.getOrDefault(DimTypesEnum.CURRENCY.getNumber(), ENTITY_CURRENCY));
        DataCollectModel msg = logModel(context.getModelId(), context.getScenario().getId(), context.getFy().getId(), context.getPeriod().getId());
        kd.fi.bcm.formplugin.report.util.DataCollectUtil.calculateSheet(context.getModelNumber(), template, spread.getBook().getSheet(0), numbers,
            context.getOrg().getId(), msg);
        // msg holds "success!fail!tip" of the sheet
        String[] counts = msg.getMsg().split("!");
        context.addSuccessacct(Integer.parseInt(counts[0]));
        context.addFailacct(Integer.parseInt(counts[1]));
        context.addTipLog(Integer.parseInt(counts[2]));
        setStatus(DataCollectRecordEnum.EXECUTED, templateId);
    }

    /** What the logs of a run are kept under: model, scenario, year and period ids, by the log's field names. */
    static DataCollectModel logModel(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("model", modelId);
        result.put("scenario", scenarioId);
        result.put("fy", fyId);
        result.put("period", periodId);
        DataCollectModel msg = new DataCollectModel();
        msg.setResult(result);
        return msg;
    }

    private void setStatus(DataCollectRecordEnum status, Long templateId) {
        kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(status.index, context.getModelId(), context.getScenarioId(),
            context.getFyId(), context.getPeriodId(), context.getBaseOrgId(), templateId, context.getGroup());
    }
}
