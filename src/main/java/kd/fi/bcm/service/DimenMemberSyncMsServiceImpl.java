package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.eventcenter.BaseDataConfig;
import kd.fi.bcm.formplugin.eventcenter.DimensionMemberHelper;

/**
 * The app's member synchronisation service (DimenMemberSyncMsService): the platform's base data (organisations,
 * currencies, accounts) come into a dimension of a model, each record as the base-data import of the event centre takes
 * it (DimensionMemberHelper: a member made where the model has none of its number, renamed where the name differs), the
 * record kept with its outcome among the base-data imports (bcm_basedataimport). The model's enabled base-data mapping
 * rows of the dimension (bcm_bdmapping) name the base data, parent member and org view; without one, a dimension takes
 * its own base data (organisations under the model's legal org view).
 */
public class DimenMemberSyncMsServiceImpl {

    private static final String IMPORT = "bcm_basedataimport";

    /** Organisations into the Entity dimension; param: model (show number), dimension. The failed records' reasons, one a line. */
    public String syncEntityMember(Map<String, Object> param) {
        return sync((String) param.get("model"), (String) param.get("dimension"), DimensionImportHelper.BOS_ORG);
    }

    /** Currencies into the Currency dimension, as syncEntityMember. */
    public String addCurrencyMember(Map<String, Object> param) {
        return sync((String) param.get("model"), (String) param.get("dimension"), DimensionImportHelper.BD_CURRENCY);
    }

    /** Accounts into the Account dimension of a financial model, as syncEntityMember. */
    public String addAccountMember(Map<String, Object> param) {
        return sync((String) param.get("model"), (String) param.get("dimension"), DimensionImportHelper.BD_ACCOUNT_VIEW);
    }

    /** Accounts or the first custom dimension's base data of a legal model made and renamed, as syncEntityMember. */
    public String createAndUpdate(Map<String, Object> param) {
        String dimension = (String) param.get("dimension");
        return sync((String) param.get("model"), dimension, "Account".equals(dimension) ? DimensionImportHelper.BD_ACCOUNT_VIEW : null);
    }

    /**
     * The dimensions of a model that an integration scheme maps from base data: each takes the records of the platform's
     * base data that the scheme's source dimension names (its entity number); true when every record came in.
     */
    public Boolean syncDimensionMember(String modelNumber, String schemeNumber, Set<String> dimensions) {
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        boolean synced = true;
        for (String dimension : dimensions) {
            QFilter filter = new QFilter("scheme.number", "=", schemeNumber).and(new QFilter("scheme.model", "=", modelId))
                    .and(new QFilter("isdimmaptargentry.tagdimension.number", "=", dimension));
            DynamicObject mapping = QueryServiceHelper.queryOne("bcm_isdimmap", "isdimmapsrcentry.srcdimension.entitynumber", filter.toArray());
            String baseData = mapping == null ? null : mapping.getString("isdimmapsrcentry.srcdimension.entitynumber");
            synced &= baseData != null && sync(modelShowNumber, dimension, baseData).isEmpty();
        }
        return synced;
    }

    private String sync(String modelShowNumber, String dimensionNumber, String defaultBaseData) {
        long modelId = MemberReader.findModelIdByShowNum(modelShowNumber);
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
        List<BaseDataConfig.ConfigEntry> entries = mappedEntries(modelId, dimensionId);
        if (entries.isEmpty() && defaultBaseData != null) {
            entries.add(new BaseDataConfig.ConfigEntry(defaultBaseData, dimensionId, legalOrgView(modelId), null));
        }
        StringBuilder reasons = new StringBuilder();
        if (entries.isEmpty()) {
            reasons.append(String.format(ResManager.loadKDString("%s：没有映射的基础资料。", "DimenMemberSyncMsServiceImpl_0", "fi-bcm-business"),
                    dimensionNumber));
        }
        for (BaseDataConfig.ConfigEntry entry : entries) {
            boolean org = DimensionImportHelper.BOS_ORG.equals(entry.getType());
            for (DynamicObject baseData : QueryServiceHelper.query(entry.getType(), org ? "id,number,name,simplename,status,enable,fisaccounting"
                    : "id,number,name,status,enable", null)) {
                // as the base-data import: organisations only when they are accounting organisations
                if (!isValid(baseData) || org && !baseData.getBoolean("fisaccounting")) {
                    continue;
                }
                DynamicObject record = importRecord(entry.getType(), baseData);
                new DimensionMemberHelper(modelId, entry, record).saveOrUpdateDim();
                record = BusinessDataServiceHelper.loadSingle(record.getPkValue(), IMPORT);
                if (record.getString("errormsg") != null && !record.getString("errormsg").isEmpty()) {
                    reasons.append(record.getString("number")).append(": ").append(record.getString("errormsg")).append('\n');
                } else {
                    record.set("execstatus", 1);
                    SaveServiceHelper.update(record);
                }
            }
        }
        OlapServiceHelper.clearDimMemberCache(MemberReader.findModelNumberById(modelId), dimensionNumber);
        return reasons.toString().trim();
    }

    /** The base data, parent member and org view of the model's enabled base-data mapping rows on the dimension. */
    private static List<BaseDataConfig.ConfigEntry> mappedEntries(long modelId, long dimensionId) {
        List<BaseDataConfig.ConfigEntry> entries = new ArrayList<>(2);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1"))
                .and(new QFilter("entryentity.dimension", "=", dimensionId));
        for (DynamicObject row : QueryServiceHelper.query("bcm_bdmapping",
                "entryentity.dimension,entryentity.config.number,entryentity.cslscheme,entryentity.member", filter.toArray())) {
            if (row.getLong("entryentity.dimension") == dimensionId) {
                entries.add(new BaseDataConfig.ConfigEntry(row.getString("entryentity.config.number"), dimensionId,
                        row.getLong("entryentity.cslscheme"), row.getString("entryentity.member")));
            }
        }
        return entries;
    }

    private static long legalOrgView(long modelId) {
        DynamicObject view = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("islegalorgview", "=", true)});
        return view == null ? 0L : view.getLong("id");
    }

    /** As the base-data import takes a record: audited (or without a status) and enabled (or without the flag). */
    private static boolean isValid(DynamicObject baseData) {
        String status = baseData.getString("status");
        String enable = baseData.getString("enable");
        return (status == null || status.isEmpty() || "C".equals(status)) && (enable == null || enable.isEmpty() || "1".equals(enable));
    }

    /** The base-data import record of the base data, made or taken again, pending (execstatus -1). */
    private static DynamicObject importRecord(String type, DynamicObject baseData) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(IMPORT, "id,type,number,name,simplename,basedataid,execstatus,errormsg,"
                + "isintercompany,source,operation,creator,createtime,modifier,modifytime", new QFilter[]{new QFilter("type", "=", type),
                        new QFilter("basedataid", "=", baseData.getLong("id"))});
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(IMPORT);
            record.set("type", type);
            record.set("basedataid", baseData.getLong("id"));
            record.set("creator", RequestContext.get().getUserId());
            record.set("createtime", TimeServiceHelper.now());
        }
        record.set("number", baseData.getString("number"));
        record.set("name", baseData.getString("name"));
        record.set("simplename", DimensionImportHelper.BOS_ORG.equals(type) ? baseData.getString("simplename") : null);
        record.set("isintercompany", "0");
        record.set("source", "0");
        record.set("operation", "sync");
        record.set("execstatus", -1);
        record.set("errormsg", null);
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
