package kd.fi.bcm.business.adjust.link;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class LinkageMappingService {
    /** System dimensions a linkage entry names members of (one entry field per dimension). */
    public static final Set<String> toCheckDimSet = java.util.Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
            "Account", "ChangeType", "AuditTrail", "MyCompany", "InternalCompany")));

    private final long modelId;
    private final long yearId;
    private final long scenarioId;
    private final long periodId;
    private final List<Long> adjustIds;
    private final boolean keepModified;
    private EntrySourceEnum entrySource = EntrySourceEnum.MANUALLINKAGECREATE;

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, List<Long> adjustIds) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, Boolean.FALSE);
    }

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, HashSet<Long> adjustIds, boolean isKeepModified) {
        this(modelId, yearId, scenarioId, periodId, new java.util.ArrayList<>(adjustIds), Boolean.valueOf(isKeepModified));
    }

    /** isKeepModified: linkage rows changed by hand (ischanged "1") stay, and their source rows make no new one. */
    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, List<Long> adjustIds, Boolean isKeepModified) {
        this.modelId = modelId;
        this.yearId = yearId;
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.adjustIds = adjustIds == null ? new java.util.ArrayList<>(0) : new java.util.ArrayList<>(adjustIds);
        this.keepModified = Boolean.TRUE.equals(isKeepModified);
    }

    /** The linkage of an elimination that a check made: its linkage adjustment built from the model's linkage mappings. */
    public void buildAutoElimLinkage() {
        rebuildLinkage();
    }

    public static String findRealFieldKey(Dimension dim) {
        // The linkage entry field that holds the member of the dimension: one field per checked
        // system dimension, the shared "userdefined" field for every other dimension.
        if (dim == null) {
            return null;
        }
        switch (dim.getNumber()) {
            case "Account":
                return "account";
            case "ChangeType":
                return "changetype";
            case "AuditTrail":
                return "audittrial";
            case "MyCompany":
                return "mycompany";
            case "InternalCompany":
                return "intercompany";
            default:
                return "userdefined";
        }
    }

    /** The service over one stored adjustment (its model, year, scenario and period), making linkage rows of the source given. */
    public static kd.fi.bcm.business.adjust.link.LinkageMappingService newObject(DynamicObject adjustObj, EntrySourceEnum entrySourceEnum) {
        LinkageMappingService service = new LinkageMappingService(idOf(adjustObj.get("model")), idOf(adjustObj.get("year")),
                idOf(adjustObj.get("scenario")), idOf(adjustObj.get("period")), java.util.Collections.singletonList(idOf(adjustObj.get("id"))));
        service.entrySource = entrySourceEnum;
        return service;
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || !value.toString().trim().matches("-?\\d+") ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * Makes the linkage rows of the source adjustments again. A linkage mapping (enabled, applying to the scenario
     * and to the adjustment's organisation) has groups of entries; a source row that an entry of one group matches
     * as source (linkagetype source or both: each member the entry names, with its range, covers the row's member)
     * gives, for each target entry (target or both) of every other group, a linkage row: the source row with the
     * target entry's members where it names them, its amounts times the entry's weight (percent) and operator (a
     * factor, 1 or -1), naming the source row (linksource). The rows go to the source's linkage adjustment (made
     * when there are rows and none is there); a source is in the answer (with its linkage adjustment, 0 when it
     * needs none) when each of its linkage rows has an account.
     */
    public LinkageDataCollector rebuildLinkage() {
        Map<Long, Long> complete = new java.util.HashMap<>(8);
        Map<Long, Long> linkages = resetHistoryLinkageAdjustData();
        List<Long> mappingIds = new java.util.ArrayList<>(LinkageMappingServiceHelper.queryEnableIdsByModelid(modelId));
        mappingIds.retainAll(LinkageMappingServiceHelper.queryIds(modelId, scenarioId));
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        for (Map.Entry<Long, Long> pair : linkages.entrySet()) {
            DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pair.getKey(), "bcm_rptadjust");
            List<DynamicObject> mappings = new java.util.ArrayList<>(java.util.Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_linkagemapping", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", mappingIds)})));
            List<Long> applying = LinkageMappingServiceHelper.queryIdsByOrgId(modelId, idOf(source.get("entity")), mappings);
            Map<Long, Map<Integer, List<DynamicObject>>> groups = new java.util.LinkedHashMap<>(4);
            for (DynamicObject entry : LinkageMappingServiceHelper.queryByIds(applying)) {
                groups.computeIfAbsent(entry.getLong("id"), k -> new java.util.TreeMap<>()).computeIfAbsent(entry.getInt("entryentity.groupnum"), k -> new java.util.ArrayList<>(4)).add(entry);
            }
            long linkageId = pair.getValue();
            kd.bos.orm.query.QFilter ofLinkage = new kd.bos.orm.query.QFilter("adjust", "=", linkageId);
            java.util.Set<Long> keptSources = new HashSet<>(8);
            if (keepModified) {
                for (DynamicObject kept : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "linksource", new kd.bos.orm.query.QFilter[]{ofLinkage, new kd.bos.orm.query.QFilter("ischanged", "=", "1")})) {
                    keptSources.add(kept.getLong("linksource"));
                }
                ofLinkage.and(new kd.bos.orm.query.QFilter("ischanged", "!=", "1"));
            }
            if (linkageId != 0L) {
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjustdata", new kd.bos.orm.query.QFilter[]{ofLinkage});
            }
            List<DynamicObject> made = new java.util.ArrayList<>(8);
            for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("adjust", "=", pair.getKey())})) {
                if (keptSources.contains(row.getLong("id"))) {
                    continue;
                }
                for (Map<Integer, List<DynamicObject>> mapping : groups.values()) {
                    for (Map.Entry<Integer, List<DynamicObject>> group : mapping.entrySet()) {
                        if (group.getValue().stream().noneMatch(entry -> !kd.fi.bcm.common.enums.LinkageTypeEnum.TARGET.getIndex().equals(entry.getString("entryentity.linkagetype"))
                                && matches(modelNum, entry, row))) {
                            continue;
                        }
                        for (Map.Entry<Integer, List<DynamicObject>> other : mapping.entrySet()) {
                            if (other.getKey().equals(group.getKey())) {
                                continue;
                            }
                            for (DynamicObject target : other.getValue()) {
                                if (!kd.fi.bcm.common.enums.LinkageTypeEnum.SOURCE.getIndex().equals(target.getString("entryentity.linkagetype"))) {
                                    made.add(linkageRow(row, target));
                                }
                            }
                        }
                    }
                }
            }
            if (!made.isEmpty() && linkageId == 0L) {
                linkageId = newLinkageAdjust(source);
            }
            int seq = 0;
            for (DynamicObject row : made) {
                row.set("adjust", linkageId);
                row.set("dseq", String.valueOf(++seq));
            }
            if (!made.isEmpty()) {
                kd.bos.servicehelper.operation.SaveServiceHelper.save(made.toArray(new DynamicObject[0]));
            }
            if (made.stream().allMatch(row -> idOf(row.get("account")) != 0L)) {
                complete.put(pair.getKey(), linkageId);
            }
        }
        return new LinkageDataCollector(complete);
    }

    /** Whether each member that a mapping entry names (with its range) covers the member of the row in that dimension. */
    private boolean matches(String modelNum, DynamicObject entry, DynamicObject row) {
        String[][] dims = {{"Account", "account", "account"}, {"ChangeType", "changetype", "changetype"}, {"AuditTrail", "audittrial", "audittrail"},
                {"MyCompany", "mycompany", "mycompany"}, {"InternalCompany", "intercompany", "internalcompany"}};
        for (String[] dim : dims) {
            long linkMember = entry.getLong("entryentity." + dim[1] + ".id");
            if (linkMember == 0L) {
                continue;
            }
            long rowMember = row.containsProperty(dim[2]) ? idOf(row.get(dim[2])) : 0L;
            java.util.Set<Long> covered = new HashSet<>(8);
            String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dim[0]);
            int range = entry.getInt("entryentity." + dim[1] + "range");
            new kd.fi.bcm.business.permission.cache.MembRangeItem(entityName, linkMember, null, range == 0 ? kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue() : range,
                    false, modelId).matchItems(item -> covered.add(item.getId()));
            if (!covered.contains(rowMember)) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject linkageRow(DynamicObject sourceRow, DynamicObject target) {
        DynamicObject row = kd.fi.bcm.business.adjust.util.AdjustOperationHelper.copyDynamicObject(sourceRow, false);
        String[][] fields = {{"account", "account"}, {"changetype", "changetype"}, {"audittrial", "audittrail"}, {"mycompany", "mycompany"}, {"intercompany", "internalcompany"}};
        for (String[] field : fields) {
            long member = target.getLong("entryentity." + field[0] + ".id");
            if (member != 0L) {
                row.set(field[1], member);
            }
        }
        java.math.BigDecimal factor = java.math.BigDecimal.valueOf(target.getInt("entryentity.weight")).movePointLeft(2);
        String operator = target.getString("entryentity.operator");
        if (operator != null && operator.trim().matches("-?\\d+")) {
            factor = factor.multiply(new java.math.BigDecimal(operator.trim()));
        }
        for (String amount : new String[]{"debit", "credit", "summoney", "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney"}) {
            if (row.get(amount) != null) {
                row.set(amount, new java.math.BigDecimal(row.get(amount).toString()).multiply(factor));
            }
        }
        row.set("linksource", sourceRow.getLong("id"));
        row.set("entrysource", String.valueOf(entrySource.getValue()));
        row.set("ischanged", "0");
        return row;
    }

    /** A new linkage adjustment of the source: its header copied, marked made by linkage and naming the source (and the source it). */
    private long newLinkageAdjust(DynamicObject source) {
        DynamicObject linkage = kd.fi.bcm.business.adjust.util.AdjustOperationHelper.copyDynamicObject(source, false);
        // No caller names the number of a linkage adjustment: the source's number and "_L" chosen.
        linkage.set("number", source.getString("number") + "_L");
        linkage.set("entrysource", String.valueOf(entrySource.getValue()));
        linkage.set("linkagelinksource", source.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{linkage});
        source.set("linkagelinksource", linkage.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{source});
        return linkage.getLong("id");
    }

    /**
     * Source adjustment id -> its linkage adjustment id (0 when it has none) for each adjustment of the service
     * (a linkage adjustment stands for its source). Linkage rows that still hang under a source (made by linkage,
     * entrysource 2, 4 or 6) are moved into its linkage adjustment, which is made for them when missing.
     */
    public Map<Long,Long> resetHistoryLinkageAdjustData() {
        Map<Long, Long> pairs = new java.util.LinkedHashMap<>(adjustIds.size() * 2);
        for (Long adjustId : adjustIds) {
            DynamicObject adjust = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
            if (adjust == null) {
                continue;
            }
            if (EntrySourceEnum.getLinkListToString().contains(String.valueOf(adjust.get("entrysource"))) && idOf(adjust.get("linkagelinksource")) != 0L) {
                pairs.put(idOf(adjust.get("linkagelinksource")), adjustId);
                continue;
            }
            DynamicObject linkage = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("linkagelinksource", "=", adjustId), new kd.bos.orm.query.QFilter("id", "!=", adjustId)});
            long linkageId = linkage == null ? 0L : linkage.getLong("id");
            DynamicObject[] hanging = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("adjust", "=", adjustId), new kd.bos.orm.query.QFilter("entrysource", "in", EntrySourceEnum.getLinkListToString())});
            if (hanging.length > 0) {
                linkageId = linkageId == 0L ? newLinkageAdjust(adjust) : linkageId;
                for (DynamicObject row : hanging) {
                    row.set("adjust", linkageId);
                }
                kd.bos.servicehelper.operation.SaveServiceHelper.save(hanging);
            }
            pairs.put(adjustId, linkageId);
        }
        return pairs;
    }
}
