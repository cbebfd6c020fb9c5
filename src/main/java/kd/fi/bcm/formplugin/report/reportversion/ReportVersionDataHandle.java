/*
 * Saves and reads report version snapshots in bcm_reportversion. Each snapshot holds a report's
 * spreadjson and data, keyed by entity, scene, year, period, currency, template number and version
 * number. saveReportVersions copies the current bcm_reportentity content for every woven template
 * in a ReportListContext. In one transaction it deletes the existing rows with that version number
 * and saves the new ones. The read methods build the same equality filter to find one version,
 * list the versions of one report, or resolve a report from a form's custom parameters. Two
 * currency members, DC and EC, are replaced by the organisation's own currency for that year and
 * period before rows are stored or looked up.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.context.ReportListContext;

/**
 * 报表版本数据处理
 */
public class ReportVersionDataHandle {
    //报表版本
    public static final String RPTVERID = "rptverid";
    /**
     * Used only to log the exception in saveReportVersions before it is rethrown.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberReader.class);

    /**
     * 获取报表版本
     */
    public static DynamicObject getRptReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum) {
        DynamicObjectCollection verRpts = getReportVersions(entityId, sceneId, yearId, periodId, viewCyId, tempNum);
        // The rows are sorted by versionnumber, so this is the lowest version number, or null when
        // the report has none.
        return verRpts.stream().findFirst().orElse(null);
    }

    private static DynamicObjectCollection getReportVersions(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum) {
        QFilter filter = new QFilter("entityid", QCP.equals, entityId);
        filter.and(new QFilter("sceneid", QCP.equals, sceneId));
        filter.and(new QFilter("yearid", QCP.equals, yearId));
        filter.and(new QFilter("periodid", QCP.equals, periodId));
        filter.and(new QFilter("currencyid", QCP.equals, viewCyId));
        filter.and(new QFilter("templateid.number", QCP.equals, tempNum));
        // Sorted ascending by versionnumber, which getRptReportVersion relies on to pick its first
        // row.
        return QueryServiceHelper.query("bcm_reportversion", "id,versionnumber,versionname,createrid,createdate,data,spreadjson", new QFilter[]{filter}, "versionnumber");
    }

    /**
     * 删除报表版本
     */
    public static int deleteRptReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum, String versionnumber) {
        QFilter filter = new QFilter("entityid", QCP.equals, entityId);
        filter.and(new QFilter("sceneid", QCP.equals, sceneId));
        filter.and(new QFilter("yearid", QCP.equals, yearId));
        filter.and(new QFilter("periodid", QCP.equals, periodId));
        filter.and(new QFilter("currencyid", QCP.equals, viewCyId));
        filter.and(new QFilter("templateid.number", QCP.equals, tempNum));
        filter.and(new QFilter("versionnumber", QCP.equals, versionnumber));
        // Returns the number of rows deleted, 0 when no version matches.
        return DeleteServiceHelper.delete("bcm_reportversion", new QFilter[]{filter});
    }

    /**
     * 获取报表版本
     */
    public static DynamicObject getReportVersion(long entityId, long sceneId, long yearId, long periodId, long viewCyId, String tempNum, String versionnumber) {
        QFilter filter = new QFilter("entityid", QCP.equals, entityId);
        filter.and(new QFilter("sceneid", QCP.equals, sceneId));
        filter.and(new QFilter("yearid", QCP.equals, yearId));
        filter.and(new QFilter("periodid", QCP.equals, periodId));
        filter.and(new QFilter("currencyid", QCP.equals, viewCyId));
        filter.and(new QFilter("templateid.number", QCP.equals, tempNum));
        filter.and(new QFilter("versionnumber", QCP.equals, versionnumber));
        // Only the id is queried; loadSingle then reads the full entity, so callers can read
        // reference fields such as entityid.id.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportversion", "id", new QFilter[]{filter});
        if (dy == null)
            return null;
        return BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "bcm_reportversion");
    }

    /**
     * 获取报表版本数据
     */
    public static DynamicObjectCollection getReportVersions(Set<Long> entityIds, long sceneId, long yearId, long periodId, long viewCyId, Set<String> tempNums, String versionnumber) {
        QFilter filter = new QFilter("entityid", QCP.in, entityIds);
        filter.and(new QFilter("sceneid", QCP.equals, sceneId));
        filter.and(new QFilter("yearid", QCP.equals, yearId));
        filter.and(new QFilter("periodid", QCP.equals, periodId));
        // A viewCyId of 0 drops the currency condition. saveReportVersions passes 0 so rows in
        // every currency are returned.
        if (viewCyId != 0)
            filter.and(new QFilter("currencyid", QCP.equals, viewCyId));
        filter.and(new QFilter("templateid.number", QCP.in, tempNums));
        filter.and(new QFilter("versionnumber", QCP.equals, versionnumber));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportversion", "id,entityid,currencyid,templateid.id,templateid.number,versionnumber,createrid,createdate", new QFilter[]{filter});
        if (doc == null)
            return null;
        return doc;
    }

    /**
     * Builds one new version row per woven template, reuses the creator and create date of a row
     * already saved under the same key, and then replaces the stored rows. Returns the new rows as
     * saved.
     */
    public static List<DynamicObject> saveReportVersions(ReportListContext context, String verNum, Object verName) {
        // Templates whose reportstatus equals the UNWEAVE status are skipped, so no version is
        // written for them.
        List<DynamicObject> reportlists = Arrays.stream(context.getTemplates()).filter(t -> !ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus"))).collect(Collectors.toList());
        Set<Long> reports = reportlists.stream().map(t -> t.getLong("report.id")).collect(Collectors.toSet());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,spreadjson,data", new QFilter[]{new QFilter("id", QCP.in, reports)});
        // If the query returned one id twice, the later row wins.
        Map<Long, DynamicObject> rptId2Dy = doc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o2));

        Set<Long> entityIds = reportlists.stream().map(t -> t.getLong("entity.id")).collect(Collectors.toSet());
        Set<String> temNums = reportlists.stream().map(t -> t.getString("template.number")).collect(Collectors.toSet());
        // Finds existing rows for this version number across every combination of the listed
        // entities and template numbers, in any currency.
        DynamicObjectCollection rptVerDoc = getReportVersions(entityIds, context.scenceId, context.yearId, context.periodId, 0, temNums, verNum);
        // Keyed by entity id, currency id and template number as strings, matching the key built
        // for each new row in the loop.
        Map<String, DynamicObject> verKey2Dy = rptVerDoc.stream().collect(Collectors.toMap(k -> getVerKey(String.valueOf(k.getLong("entityid")), String.valueOf(k.getLong("currencyid")), k.getString("templateid.number")), v -> v, (o1, o2) -> o2));
        ORM orm = ORM.create();

        List<DynamicObject> verRpts = new ArrayList<>(16);
        for (DynamicObject reportlist : reportlists) {
            DynamicObject dy = orm.newDynamicObject("bcm_reportversion");
            dy.set("modelid", context.modelId);
            dy.set("templateid", reportlist.getLong("template.id"));
            long orgID = reportlist.getLong("entity.id");
            dy.set("entityid", orgID);
            dy.set("sceneid", context.scenceId);
            dy.set("yearid", context.yearId);
            dy.set("periodid", context.periodId);

            // Throws if the organisation has no currency for this year and period, even when the
            // context currency is not DC or EC.
            DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgID, context.yearId, context.periodId);
            IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(context.modelId), context.cyId);
            String cyNumber = cyNode.getNumber();
            // For example, if context.cyId is the member numbered EC, the row stores the
            // organisation's currency id; any other member stores context.cyId itself.
            long realCyId = "DC".equals(cyNumber) || "EC".equals(cyNumber) ? cy.getLong("id") : context.cyId;
            dy.set("currencyid", realCyId);

            // A template whose report row was not found still gets a version, with null spreadjson
            // and data.
            DynamicObject rptDy = rptId2Dy.get(reportlist.getLong("report.id"));
            dy.set("spreadjson", rptDy == null ? null : rptDy.getString("spreadjson"));
            dy.set("data", rptDy == null ? null : rptDy.getString("data"));

            String verKey = getVerKey(String.valueOf(orgID), String.valueOf(realCyId), reportlist.getString("template.number"));
            // A version saved again under the same number keeps its original creator and create
            // date, while the modifier and modify date below are always the current user and time.
            if (verKey2Dy.containsKey(verKey)) {
                dy.set("createrid", verKey2Dy.get(verKey).getLong("createrid"));
                dy.set("createdate", verKey2Dy.get(verKey).getDate("createdate"));
            } else {
                dy.set("createrid", RequestContext.get().getCurrUserId());
                dy.set("createdate", TimeServiceHelper.now());
            }
            dy.set("modifierid", RequestContext.get().getCurrUserId());
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("versionnumber", verNum);
            dy.set("versionname", verName);
            verRpts.add(dy);
        }
        // The delete and the save run in this order so old rows are replaced rather than
        // duplicated. An exception rolls both back and, once logged, is thrown on to the caller.
        TXHandle tx = TX.required();
        try {
            // The ids come from the wide lookup above, so every matched row with this version
            // number is removed, whatever its currency, not just the rows rebuilt here.
            Set<Long> ids = rptVerDoc.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", QCP.in, ids);
            DeleteServiceHelper.delete("bcm_reportversion", new QFilter[]{filter});
            SaveServiceHelper.save(verRpts.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            tx.markRollback();
            log.error(e);
            throw e;
        } finally {
            tx.close();
        }
        return verRpts;
    }

    private static String getVerKey(String orgId, String cyID, String tempNum) {
        // The three parts are joined with no separator between them.
        return orgId + cyID + tempNum;
    }


    /**
     * 获取报表版本
     */
    public static DynamicObject getRptReportVersion(FormShowParameter param) {
        DynamicObjectCollection verRpts = getRptReportVersions(param);
        return verRpts.stream().findFirst().orElse(null);
    }

    /**
     * 获取报表版本
     */
    public static DynamicObjectCollection getRptReportVersions(FormShowParameter param) {
        // tmpid arrives as a String and is parsed below; the other parameters are cast straight to
        // Long, so they must be stored as Long values.
        Object tmpid = param.getCustomParam("tmpid");
        Object modelId = param.getCustomParam("KEY_MODEL_ID");
        Object cyId = param.getCustomParam("cyId");
        Object yearId = param.getCustomParam("yearId");
        Object periodId = param.getCustomParam("periodId");
        Object reportOrgId = param.getCustomParam("reportOrgId");
        Object sceneId = param.getCustomParam("sceneId");
        DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
        IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(modelId), (Long) cyId);
        String cyNumber = cyNode.getNumber();
        // Same DC/EC rule as in saveReportVersions, so a lookup here uses the currency id that
        // saving stored.
        long viewCyId = "DC".equals(cyNumber) || "EC".equals(cyNumber) ? cy.getLong("id") : (Long) cyId;

        // Only the template number is needed, because versions are filtered by templateid.number.
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group", new QFilter[]{
                new QFilter("id", QCP.equals, Long.valueOf((String) tmpid))
        });

        // The boxed parameters are unboxed here; a missing parameter fails with a
        // NullPointerException.
        return getReportVersions((long) reportOrgId, (long) sceneId, (long) yearId, (long) periodId, viewCyId, temp.getString("number"));
    }
}
