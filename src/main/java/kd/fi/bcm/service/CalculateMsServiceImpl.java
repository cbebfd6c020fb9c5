package kd.fi.bcm.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The app's formula calculation service (CalculateMsService): calculates formulas in the year and period of a model,
 * each V(...) call read from the model's cube at the members it names.
 */
public class CalculateMsServiceImpl {

    /**
     * formulas: a JSON object of formulas by key; args: a JSON object of the model's show number ("model") and the year
     * ("fy") and period ("period") numbers. Answers a JSON object holding, under each formula's key, its value ("v").
     */
    @SuppressWarnings("unchecked")
    public String calculateFormulas(String formulas, String args) {
        Map<String, String> formulaByKey = ObjectSerialUtil.parseObject(formulas, Map.class);
        Map<String, String> context = ObjectSerialUtil.parseObject(args, Map.class);
        String modelNumber = context.get("model") == null ? null : MemberReader.findModelNumberByShowNum(context.get("model"));
        if (modelNumber == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "CalculateMsServiceImpl_0", "fi-bcm-business"));
        }
        Map<String, String> cell = new LinkedHashMap<>(4);
        if (context.get("fy") != null) {
            cell.put(DimTypesEnum.YEAR.getNumber(), context.get("fy"));
        }
        if (context.get("period") != null) {
            cell.put(DimTypesEnum.PERIOD.getNumber(), context.get("period"));
        }
        Map<String, Map<String, Object>> values = new LinkedHashMap<>(formulaByKey.size() * 2);
        for (Map.Entry<String, String> formula : formulaByKey.entrySet()) {
            Map<String, Object> value = new LinkedHashMap<>(2);
            value.put("v", ChkCheckServiceHelper.calculate(modelNumber, cell, formula.getValue()));
            values.put(formula.getKey(), value);
        }
        return ObjectSerialUtil.toJson(values);
    }
}
