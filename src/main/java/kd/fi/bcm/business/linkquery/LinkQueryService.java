package kd.fi.bcm.business.linkquery;

import java.util.HashMap;
import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.json.JacksonUtils;

/** Links a report cell to where its value came from: the link page (bcm_formulalist) lists the cell's source rows. */
public class LinkQueryService {

    private final long modelId;
    private final IFormView view;

    public LinkQueryService(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    /**
     * Opens the link page of the traced cell (its members, the organisation, year and period of the cell, the
     * report's common parameters); an error message when the trace holds no source row, else null.
     */
    public String link(DataTraceFrom dtf, Map<String,String> memberMap, boolean isEntityTab, Map<String,Object> commParam) {
        if (dtf == null || dtf.getDf().isEmpty()) {
            return kd.bos.dataentity.resource.ResManager.loadKDString("当前单元格没有可联查的数据来源。", "LinkQueryService_0", "fi-bcm-business");
        }
        Map<String, Object> commonParam = new HashMap<>(commParam == null ? new HashMap<>(0) : commParam);
        commonParam.putIfAbsent("model", modelId);
        commonParam.putIfAbsent("memberMap", memberMap);
        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"),
                memberMap.get("Year"), memberMap.get("Period"), commonParam);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        view.showForm(parameter);
        return null;
    }

    /** Opens the link page of a cell that data integration wrote (its source rows), from the data trace page. */
    public void linkDiByDataTrace(DataTraceFrom dtf, Map<String,String> memberMap) {
        String error = link(dtf, memberMap, true, null);
        if (error != null) {
            view.showTipNotification(error);
        }
    }
}
