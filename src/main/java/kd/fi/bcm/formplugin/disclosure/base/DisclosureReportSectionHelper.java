/*
 * Builds and saves one report-section module record from a parameter map. When no catalog is
 * given, it picks one from the model's catalogs with status "C". It adds dimension and member
 * names, read through MemberReader, to each report dimension map in place. It then serialises the
 * module's layout and dimensions into a JSON string for the record's properties field and saves
 * the record. Last, it registers the record's permission class when one is set.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 保存报表片段模块
 */
public class DisclosureReportSectionHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureReportSectionHelper.class);

    public static void saveModuleByReportSection(Map<String, Object> moduleMap) {
        // Values are cast straight from the map, so fidmmodelId, catalogId, permclassId and
        // componentId must be Long or absent, and the text keys must be String. componentId and
        // permclassId must also be non-null, because further down one is dereferenced and the
        // other unboxed.
        Long dmmodelId = (Long) moduleMap.get("fidmmodelId");
        String number = (String) moduleMap.get("number");
        String name = (String) moduleMap.get("name");
        String description = (String) moduleMap.get("description");
        Long templateId = 0L;
        Long catalogId = (Long) moduleMap.get("catalogId");
        String scope = (String) moduleMap.get("scope");
        Long permclassId = (Long) moduleMap.get("permclassId");
        Long componentId = (Long) moduleMap.get("componentId");
        List<Map<String, String>> reportDims = (List<Map<String, String>>) moduleMap.get("reportDims");
        // The same generated id goes into the JSON "id" property and the saved record's id, which
        // keeps the two in step.
        Long moduleId = GlobalIdUtil.genGlobalLongId();
        if (Objects.isNull(catalogId)) {
            QFilter filter = new QFilter("model", "=", dmmodelId);
            filter.and("status", "=", "C");
            // The first catalog in level-then-sequence order is used. If the query returns
            // nothing, catalogId stays null and is saved that way.
            DynamicObjectCollection catalogList = QueryServiceHelper.query("fidm_modulecatalog", "id,number,name",
                    new QFilter[]{filter}, "level,sequence");
            if (catalogList != null && catalogList.size() > 0) {
                catalogId = catalogList.get(0).getLong("id");
            }
        }

        // 模块属性
        JSONObject newModule = new JSONObject();
        newModule.put("id", moduleId.toString());
        newModule.put("number", number);
        newModule.put("name", name);
        newModule.put("type", ModuleEnum.REPORT_SECTION.getType());
        newModule.put("alignment", "2");
        newModule.put("width", 15);
        newModule.put("height", 10);

        String modelNumber = MemberReader.findModelNumberById(dmmodelId);
        JSONObject reportSection = new JSONObject();
        // The caller's dimension maps are changed in place. dim_name is added when the dimension
        // id resolves. member_name is added only when member_id is non-empty and that member is
        // found in the dimension's entity for the model.
        if (reportDims != null) {
            for (Map<String, String> reportDim : reportDims) {
                if (reportDim != null) {
                    DynamicObject dimDy = MemberReader.getDimensionDynById(
                            LongUtil.toLong(reportDim.get("dim_id")));
                    if (dimDy != null) {
                        reportDim.put("dim_name", dimDy.getString("name"));
                        // The member lookup needs the entity name, which comes from the model
                        // number and the dimension's number rather than its id.
                        String entityName = MemberReader.getEntityNumberByDim(modelNumber, reportDim.get("dim_number"));
                        if (!StringUtil.isEmptyString(reportDim.get("member_id"))) {
                            IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmmodelId, entityName,
                                    LongUtil.toLong(reportDim.get("member_id")));
                            if (sourceMember != null) {
                                reportDim.put("member_name",
                                        sourceMember.getName());
                            }
                        }
                    }
                }
            }
        }
        reportSection.put("reportDims", reportDims);
        newModule.put("reportSection", reportSection);
        Map<String, Object> specialMap = new HashMap<>();
        specialMap.put("componentId", componentId.toString());
        newModule.put("specialMap", specialMap);

        String type = ModuleEnum.REPORT_SECTION.getType();
        // The JSON is serialised only after reportDims have been enriched, so the stored text
        // includes the added names.
        String properties = newModule.toJSONString();

        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", moduleId);
        module.set("model", dmmodelId);
        module.set("number", number);
        module.set("name", name);
        module.set("type", type);
        module.set("description", description);
        module.set("template", templateId);
        module.set("catalog", catalogId);
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator", RequestContext.get().getCurrUserId());
        // An empty or missing scope falls back to "1".
        module.set("scope", StringUtils.isNotEmpty(scope) ? scope : "1");
        module.set("status", "1");
        module.set("applytype", "1");
        module.set("permclass", permclassId);
        module.set("properties", properties);
        module.set("comefrom", ComeFromEnum.CM.getType());
        SaveServiceHelper.save(new DynamicObject[]{
                module});
        // The permission-class record is written only after the module itself is saved, using the
        // same module object. It is skipped when permclassId is 0 or less.
        if (permclassId > 0L) {
            PermClassEntityHelper.saveDiscPermClass(module, dmmodelId, "fidmmodel",
                    ApplicationTypeEnum.FIDM.getAppnum());
        }
    }


}
