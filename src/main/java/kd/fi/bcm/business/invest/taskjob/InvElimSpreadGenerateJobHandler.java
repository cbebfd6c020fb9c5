package kd.fi.bcm.business.invest.taskjob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The sheet list's "generate entries" job: the elimination entries of the chosen sheets (id, template.id, data) of the
 * organisation, scenario, year and period (InvElimSpreadGenerateService.generate); a saved sheet whose template made
 * entries becomes hand-maintained, as the sheet page marks it; its result goes back to the list as
 * {success: [template ids], dealCount: entries made, message: [errors]}.
 */
public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        FixedItem fixedItem = ObjectSerialUtil.deSerializedBytes((String) params.get("spreadGenerateParam"));
        List<DynamicObject> sheetList = ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        Long orgId = ((SimpleItem) fixedItem.getOrg()).getId();
        Tuple<Integer, Set<Long>, String> result = new InvElimSpreadGenerateService(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), orgId, sheetList).generate();
        List<DynamicObject> handMade = new ArrayList<>(sheetList.size());
        for (DynamicObject listed : sheetList) {
            DynamicObject sheet = result.p2.contains(listed.getLong("template.id"))
                    ? BusinessDataServiceHelper.loadSingle(listed.getLong("id"), "bcm_invlimsheetentity") : null;
            if (sheet != null && SheetStatusEnum.STORAGE.status().equals(sheet.getString("from"))) {
                sheet.set("from", SheetStatusEnum.HAND.status());
                handMade.add(sheet);
            }
        }
        if (!handMade.isEmpty()) {
            SaveServiceHelper.save(handMade.toArray(new DynamicObject[0]));
        }
        List<String> messages = new ArrayList<>(4);
        for (String line : result.p3.split("\n")) {
            if (!line.trim().isEmpty()) {
                messages.add(line);
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", new ArrayList<>(result.p2));
        data.put("dealCount", result.p1);
        data.put("message", messages);
        feedbackCustomdata(data);
    }
}
