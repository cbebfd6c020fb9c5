/*
 * Provides static helpers for the Excel actions. Each data-domain cell of a spread gets a
 * "dim!member" key, and business-rule parameters are assembled from a request's common dimension
 * values for the open and save events. The helpers also load templates through the app cache,
 * query cell business status, and replace relative year and period members such as CurrentPeriod
 * or LastYear with concrete ones from a PeriodRelaMembSupplier. The key builder and
 * QueryYearAndPeriod resolve relative members the same way, keeping the original name when the
 * supplier returns an empty string.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.model.IDimMember;

public class ExcelActionHelper {

    private ExcelActionHelper(){

    }
    /**
     * 构建数据区单元格的行列号及维度成员组合键
     */
    public static List<Map<String, Object>> buildCrossInfo(SpreadManager sm, TemplateModel templateModel, IRelaMembSupplier<String, String> periodSupplier, boolean noReport) {
        // When noReport is true, the template is first built into sm's spread with
        // doBuildReport(false, false). Otherwise sheet 0 of the existing book is scanned as it is.
        if (noReport) {
            FreeStyleTemplateFinalBuilder templateBuilder = new FreeStyleTemplateFinalBuilder(sm, templateModel);
            templateBuilder.doBuildReport(false, false);
        }
        List<Map<String, Object>> setSets = new ArrayList<>();
        // One builder is shared by all cells. packDimKeyByMember clears it on each call, and its
        // text is copied with toString before the next cell reuses it.
        StringBuilder keys = new StringBuilder();
        Book book = sm.getBook();
        book.getSheet(0).iteratorCells(cell -> {
            // Only multidimensional data-domain cells yield entries: r is the row, c is the
            // column, and v is the member key. For example, a cell at row 3, column 2 whose
            // members are E1 of dimension Entity and A1 of dimension Account gives {r:3, c:2,
            // v:"Entity!E1;Account!A1"}.
            if (cell.isMdDataDomain()) {
                packDimKeyByMember(cell.getMemberFromUserObject(), keys, periodSupplier);
                Map<String, Object> map = new HashMap<>();
                map.put("r", cell.getRow());
                map.put("c", cell.getCol());
                map.put("v", keys.toString());
                setSets.add(map);
            }
        });
        return setSets;
    }

    /**
     * In the save-time variant, process comes from the request's processId and not from a spread
     * filter.
     */
    public static void execBizRuleWhenSave(Object templateId, String modelNum, ApplicationTypeEnum app, Map<String, Object> commonParam){
        BizRuleExecParam param = getBizRuleExecParamSave(modelNum, commonParam);
        BizRuleExecStarter.execBizRuleWhenSave(templateId, param, app);
    }

    /**
     * In the open-time variant, process and audit trail come from the spread's filter.
     */
    public static void execBizRuleWhenOpen(Object templateId, SpreadManager SM, String modelNum, ApplicationTypeEnum app, Map<String, Object>commonParam){
        BizRuleExecParam param = getBizRuleExecParam(SM, modelNum, commonParam);
        BizRuleExecStarter.execBizRuleWhenOpen(templateId, param, app);
    }

    /**
     * Number and id maps are built from the same request map. The request must hold yearNumber and
     * currencyNumber, because toString is called on both.
     */
    private static BizRuleExecParam getBizRuleExecParam(SpreadManager SM, String modelNum, Map<String, Object> param){
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number", param);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id", param);
        Long currencyId = 0L;
        Long orgId = (Long)idMap.get(DimTypesEnum.ENTITY);
        Long periodId = (Long)idMap.get(DimTypesEnum.PERIOD);
        String yearNum = map.get(DimTypesEnum.YEAR).toString();
        String currency = param.get("currencyNumber").toString();
        // For the EC or DC currency codes, the org's actual currency for that entity, year and
        // period replaces the code in both maps. For example, EC for an org whose currency is CNY
        // becomes number CNY with CNY's id.
        if(CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)){
            DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum, periodId);
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
            currency = currencyDynaObj.getString("number");
            currencyId = currencyDynaObj.getLong("id");
        }
        BizRuleExecParam p = new BizRuleExecParam(modelNum);
        // getCurrentReportCommonParam puts every key, even with a null value, so these four pairs
        // are always added with whatever the request held.
        setBizCommonParam(p, DimTypesEnum.ENTITY, map, idMap);
        setBizCommonParam(p, DimTypesEnum.YEAR, map, idMap);
        setBizCommonParam(p, DimTypesEnum.PERIOD, map, idMap);
        setBizCommonParam(p, DimTypesEnum.SCENARIO, map, idMap);
        if(currency != null){
            p.addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, currency);
        }
        String process = null,audittrial = null;
        // Without a filter on the spread, no process or audit trail is added. The process number
        // is turned into its member id through MemberReader. An audit trail is added, as an
        // external parameter, only if the model has that dimension and the filter names a member.
        if(SM.getFilter() != null){
            process = SpreadMemUtil.getMemFromFilter(SM,DimTypesEnum.PROCESS.getNumber());
            if(StringUtils.isNotEmpty(process)){
                p.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(),
                        MemberReader.findProcessMemberByNum(modelNum, process).getId(), process);
            }
            if(MemberReader.isExistAuditTrailDimension(modelNum)){
                audittrial = SpreadMemUtil.getMemFromFilter(SM, DimTypesEnum.AUDITTRIAL.getNumber());
                if(StringUtils.isNotEmpty(audittrial)) {
                    p.addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{audittrial});
                }
            }
        }
        return p;
    }

    /**
     * This works like the open-time builder but reads currency from the number map. A process is
     * added only when processId is present, with its number looked up from the id.
     */
    private static BizRuleExecParam getBizRuleExecParamSave(String modelNum, Map<String, Object> param){
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number", param);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id", param);
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Long currencyId = 0L;
        Long orgId = (Long)idMap.get(DimTypesEnum.ENTITY);
        Long periodId = (Long)idMap.get(DimTypesEnum.PERIOD);
        String yearNum = map.get(DimTypesEnum.YEAR).toString();
        if(CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)){
            DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum, periodId);
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
            currency = currencyDynaObj.getString("number");
            currencyId = currencyDynaObj.getLong("id");
        }
        BizRuleExecParam p = new BizRuleExecParam(modelNum);
        setBizCommonParam(p, DimTypesEnum.ENTITY, map, idMap);
        setBizCommonParam(p, DimTypesEnum.YEAR, map, idMap);
        setBizCommonParam(p, DimTypesEnum.PERIOD, map, idMap);
        setBizCommonParam(p, DimTypesEnum.SCENARIO, map, idMap);
        if(currency != null){
            p.addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, (String)currency);
        }
        if(null != param.get("processId")){
            Long processId = LongUtil.toLong(param.get("processId"));
            p.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), processId, MemberReader.findProcessMemberById(modelNum, processId).getNumber());
        }
        return p;
    }


    /**
     * The pair is added whenever the key exists in numMap. The id must be a Long and the number a
     * String, or the casts fail.
     */
    private static void setBizCommonParam(BizRuleExecParam p, DimTypesEnum dimType, Map<DimTypesEnum, Object> numMap, Map<DimTypesEnum, Object> idMap){
        if(numMap.containsKey(dimType)){
            p.addCommonParamPair(dimType.getNumber(), (Long)idMap.get(dimType), (String)numMap.get(dimType));
        }
    }
    /**
     * "number" and "id" select which five request keys are read. Any other value yields an empty
     * map. Absent keys are still put, with null values.
     */
    private static Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, Map<String, Object> param) {
        Map<DimTypesEnum, Object> commonParam = new HashMap<>();
        if ("number".equals(filtField)) {
            commonParam.put(DimTypesEnum.SCENARIO, param.get("scenarioNmber"));
            commonParam.put(DimTypesEnum.YEAR, param.get("yearNumber"));
            commonParam.put(DimTypesEnum.PERIOD, param.get("periodNumber"));
            commonParam.put(DimTypesEnum.CURRENCY, param.get("currencyNumber"));
            commonParam.put(DimTypesEnum.ENTITY, param.get("entityNumber"));
        }else if("id".equals(filtField)){
            commonParam.put(DimTypesEnum.SCENARIO, param.get("scenarioId"));
            commonParam.put(DimTypesEnum.YEAR, param.get("yearId"));
            commonParam.put(DimTypesEnum.PERIOD, param.get("periodId"));
            commonParam.put(DimTypesEnum.CURRENCY, param.get("currencyId"));
            commonParam.put(DimTypesEnum.ENTITY, param.get("entityId"));
        }
        return commonParam;
    }

    private static void packDimKeyByMember(List<IDimMember> members, StringBuilder keys, IRelaMembSupplier<String, String> periodSupplier) {
        // The builder is cleared here because the caller reuses it for every cell.
        keys.setLength(0);
        members.forEach(e -> {
            String dim = e.getDimension().getNumber(), member = e.getNumber();
            // Only these relative names in the period and fiscal-year dimensions are resolved. If
            // the supplier returns an empty string, the original name stays in the key.
            if (PresetConstant.PERIOD_DIM.equals(dim) && ("CurrentPeriod".equals(member)|| "LastPeriod".equals(member))) {
                String changePeriod = periodSupplier.access(member);
                member = changePeriod.isEmpty() ? member :changePeriod;
            }else if (PresetConstant.FY_DIM.equals(dim) && ("CurrentYear".equals(member)|| "LastYear".equals(member))) {
                String changeYear = periodSupplier.access(member);
                member = changeYear.isEmpty() ? member :changeYear;
            }
            keys.append(dim).append('!').append(member).append(';');
        });
        // Each member appends a trailing ';', and this removes the last one. For example,
        // "Entity!E1;Period!M03;" becomes "Entity!E1;Period!M03".
        keys.deleteCharAt(keys.length() - 1);
    }

    /**
     * 根据模板id获取模板实体，优先从缓存中取
     * @param templateid 模板id
     * @return 模板实体
     */
    public static TemplateModel getTemplateModelById(Long templateid){
        // The cache is keyed by the template id's string. On a miss, the bcm_templateentity record
        // is loaded, converted and stored serialized for later calls. On a hit, the cached form is
        // deserialized instead of being read from the database.
        String templateSerial = AppCacheServiceHelper.get(templateid.toString(), String.class);
        TemplateModel template = new TemplateModel();
        if(StringUtils.isEmpty(templateSerial)){
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateid, "bcm_templateentity");
            template.loadDynaObj2Model(templateDy);
            AppCacheServiceHelper.put(templateid.toString(), ObjectSerialUtil.toByteSerialized(template));
        }
        else {
            template = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return template;
    }

    /**
     * Fixed dimensions, cross dimensions, one member list per cell, query types and the template
     * and report ids are packed into one status query, which BizStatusServer runs.
     */
    public static Map<String, StatusResult> getCellStatus(String cubecatalog, Map<String,String> fixedDimensions , List<String> crossDimensions,
                                                          List<List<String>> cells, List<Integer> types, long templateId, long reprortId ){
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(cubecatalog);

        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(),entry.getValue());
        }

        comm.setCrossDimensions(crossDimensions);

        for (List<String> cell :cells ) {
            comm.addCrossMembers(cell);
        }

        comm.setBizStatusQueryTypes(types);
        comm.setTemplateId(templateId);
        comm.setReportId(reprortId);
        // A cell's key joins its cross-dimension members with "|" in the order of crossDimensions.
        // For example, crossDimensions [Entity, Account] with members {Account:A1, Entity:E1}
        // gives "E1|A1".
        comm.setKeyPacker(membs -> {
            List<String> list = new ArrayList<>();
            comm.getCrossDimensions().forEach(dim -> {
                list.add(membs.get(dim));
            });
            return String.join("|", list);
        });
        BizStatusContext ct = new BizStatusContext(comm);

        return BizStatusServer.queryStatus(ct);
    }

    /**
     * Year and period values are resolved in place, in fixedDimensions or in the cell lists.
     * model.p2 goes to the supplier together with the given year and period numbers.
     */
    public static void HandleYearAndPeriod(Pair<Long, String> model,  String YearNo, String PeriodNo, Map<String,String> fixedDimensions , List<String> crossDimensions,
                                           List<List<String>> cells){

        IRelaMembSupplier<String, String> periodSupplier = (IRelaMembSupplier) new PeriodRelaMembSupplier(model.p2, YearNo, PeriodNo);

        Boolean yearInCross = crossDimensions.contains("Year"),periodInCross = crossDimensions.contains("Period");
        boolean isSomeoneInCross = yearInCross || periodInCross;


        // When Year or Period is a cross dimension, each cell's own value is resolved at its
        // index. The other one is read from and written back to fixedDimensions on every cell, so
        // later cells see the value already resolved. If cells is empty, nothing changes.
        if(isSomeoneInCross){
            int yearIndex = crossDimensions.indexOf("Year"), periodIndex = crossDimensions.indexOf("Period");

            cells.forEach(item->{
                String yearNumber1 = yearIndex == -1 ? fixedDimensions.get("Year") : item.get(yearIndex);
                String periodNumber1 = periodIndex == -1 ? fixedDimensions.get("Period") : item.get(periodIndex);
                Pair<String,String> res1 = QueryYearAndPeriod(yearNumber1,periodNumber1, periodSupplier);
                if(yearIndex == -1){
                    fixedDimensions.put("Year", res1.p1);
                }else{
                    item.set(yearIndex, res1.p1);
                }
                if(periodIndex == -1){
                    fixedDimensions.put("Period", res1.p2);
                }else{
                    item.set(periodIndex, res1.p2);
                }

            });

        }else{

            // When neither is a cross dimension, the single fixed pair is resolved once.
            String yearNumber = fixedDimensions.get("Year"), periodNumber = fixedDimensions.get("Period");
            Pair<String,String> res = QueryYearAndPeriod(yearNumber,periodNumber, periodSupplier);
            fixedDimensions.put("Year", res.p1);
            fixedDimensions.put("Period", res.p2);
        }

    }

    /**
     * Returns (year, period). Only CurrentPeriod, LastPeriod, CurrentYear and LastYear are looked
     * up. Any other value, or one for which the supplier returns an empty string, is returned as
     * given.
     */
    public static Pair<String,String> QueryYearAndPeriod(String YearNumber, String PeriodNumber, IRelaMembSupplier<String, String> periodSupplier ){

        if ("CurrentPeriod".equals(PeriodNumber)|| "LastPeriod".equals(PeriodNumber)) {
            String changePeriod = periodSupplier.access(PeriodNumber);
            PeriodNumber = changePeriod.isEmpty() ? PeriodNumber :changePeriod;
        }
        if ("CurrentYear".equals(YearNumber)|| "LastYear".equals(YearNumber)) {
            String changeYear = periodSupplier.access(YearNumber);
            YearNumber = changeYear.isEmpty()? YearNumber :changeYear;
        }
        return new Pair<>(YearNumber,PeriodNumber);

    }
}
