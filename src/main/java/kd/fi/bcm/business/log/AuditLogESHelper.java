/*
 * Lists a model's audit-log records from the write history of the amount measure that the model's
 * cube keeps between the query's start and end time. The Long-id search reads that history, keeps
 * each write that the query's Builder accepts, and turns the requested page into AuditLogBill rows
 * through toBill. toBill resolves each dimension member through a map that lasts for one search
 * call. The map-returning search wraps that page and can add a message asking to narrow the query.
 * Callers build conditions with AuditLogQueryParam.Builder, whose build result is passed to search
 * as an Object.
 */
package kd.fi.bcm.business.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Audit logs of cube cell changes: on the platform a search index holds them; here they are the
 * writes of the amount measure that the model's cube keeps, filtered by the query's conditions.
 */
public class AuditLogESHelper {

    /** The relative currencies (organisation, parent and book currency), which need one organisation and a process. */
    public static Collection<String> getSpecialCurrency() {
        return SysMembConstant.CurrencyVariable;
    }

    /**
     * The query must be an AuditLogQueryParam from Builder.build; any other object fails the cast
     * with a ClassCastException.
     */
    public static Page<AuditLogBill> search(Long modelId, Object query, int page, int pageSize) {
        AuditLogQueryParam param = (AuditLogQueryParam) query;
        String cube = MemberReader.findModelNumberById(modelId);
        List<OlapCube.HistoryEntry> found = new ArrayList<>();
        // The cube is found by the model's number and read for the amount measure's field, inside
        // the builder's start and end time.
        for (OlapCube.HistoryEntry entry : OlapCube.get(cube).getHistory(FacTabFieldDefEnum.FIELD_MONEY.getField(),
                param.conditions.startTime, param.conditions.endTime)) {
            if (param.conditions.accepts(entry)) {
                found.add(entry);
            }
        }
        // Pages count from 1, and a page of 0 or less is read as page 1. For example, page 3 with
        // pageSize 20 gives from = 40, so writes 40 to 59 are converted.
        int from = Math.max(page - 1, 0) * pageSize;
        List<AuditLogBill> records = new ArrayList<>();
        // Shared by every row of this page, so a given dimension and member number is looked up
        // once per search when it is found.
        Map<String, DynamicObject> members = new HashMap<>(16);
        // Stops at the end of the matches or at pageSize rows. A start past the end gives an empty
        // page, but the total is still the full match count.
        for (int i = from; i < found.size() && records.size() < pageSize; i++) {
            records.add(toBill(modelId, found.get(i), members));
        }
        return new Page<>(records, found.size());
    }

    public static Map<String,Object> search(long modelId, Object query, int page, int pageSize, boolean dimensionChosen) {
        // Without a member chosen for any dimension, a result longer than one page tells the user to narrow it.
        Page<AuditLogBill> result = search(Long.valueOf(modelId), query, page, pageSize);
        Map<String, Object> answer = new HashMap<>(2);
        answer.put("pageResult", result);
        // The message needs both conditions: no dimension chosen, and a total larger than the
        // page's size as Page reports it.
        if (!dimensionChosen && result.getTotal() > result.getSize()) {
            // The first placeholder takes the total and the second the page size.
            answer.put("message", String.format(ResManager.loadKDString("共%1$s条, 列出%2$s条，请指定维度成员缩小查询范围。", "AuditLogESHelper_0",
                    "fi-bcm-business", new Object[0]), result.getTotal(), result.getSize()));
        }
        return answer;
    }

    private static AuditLogBill toBill(long modelId, OlapCube.HistoryEntry entry, Map<String, DynamicObject> members) {
        AuditLogBill bill = new AuditLogBill();
        bill.setEventId(String.valueOf(entry.transactionId));
        bill.setUserDy(BusinessDataServiceHelper.loadSingleFromCache(entry.userId, "bos_user"));
        bill.setOperateTime(entry.time);
        // The value goes through its string form into a BigDecimal; a missing value stays null.
        bill.setNewValue(entry.value == null ? null : new BigDecimal(entry.value.toString()));
        bill.setEntityDy(member(modelId, "Entity", entry, members));
        bill.setAccountDy(member(modelId, "Account", entry, members));
        bill.setScenarioDy(member(modelId, "Scenario", entry, members));
        bill.setYearDy(member(modelId, "Year", entry, members));
        bill.setPeriodDy(member(modelId, "Period", entry, members));
        bill.setProcessDy(member(modelId, "Process", entry, members));
        bill.setCurrencyDy(member(modelId, "Currency", entry, members));
        bill.setAuditTrailDy(member(modelId, "AuditTrail", entry, members));
        bill.setChangeTypeDy(member(modelId, "ChangeType", entry, members));
        bill.setInternalCompanyDy(member(modelId, "InternalCompany", entry, members));
        bill.setDataSortDy(member(modelId, "DataSort", entry, members));
        bill.setMultiGAAPDy(member(modelId, "MultiGAAP", entry, members));
        bill.setMyCompanyDy(member(modelId, "MyCompany", entry, members));
        return bill;
    }

    /** The member of the dimension that the cell names, as stored in the dimension's member entity. */
    private static DynamicObject member(long modelId, String dimension, OlapCube.HistoryEntry entry, Map<String, DynamicObject> members) {
        // The cell maps dimension number to member number; a write without this dimension gets no
        // member.
        String number = entry.cell.get(dimension);
        if (number == null) {
            return null;
        }
        // Cached under "dimension|number". A null result is not stored by computeIfAbsent, so a
        // member that was not found is queried again on its next use.
        return members.computeIfAbsent(dimension + "|" + number, key -> {
            // The dimension row names the entity that holds its members (membermodel); the member
            // is then loaded from that entity by model and number.
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimension)});
            return dim == null || dim.getString("membermodel") == null ? null : BusinessDataServiceHelper.loadSingle(
                    dim.getString("membermodel"), "id,number,name", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        });
    }

    public static class AuditLogQueryParam {
        /**
         * The builder itself, set by build; accepts reads its fields while search runs.
         */
        private Builder conditions;

        public static class Builder {
            private long userId;
            private String transactionTag;
            private Set<String> entityDims;
            private Set<String> accountDims;
            private Set<String> yearDims;
            private Set<String> periodDims;
            private Set<String> scenarioDims;
            private Set<String> processDims;
            private Set<String> currencyDims;
            private Set<String> auditTrailDims;
            private Set<String> changeTypeDims;
            private Set<String> internalCompanyDims;
            private Set<String> dataSortDims;
            private Set<String> multiGAAPDims;
            private Set<String> myCompanyDims;

            private final long modelId;
            private final Date startTime;
            private final Date endTime;
            /**
             * Extra dimensions by number, in the order they were added, each mapped to its chosen
             * member numbers.
             */
            private final Map<String, Set<String>> customDims = new LinkedHashMap<>(8);

            public Builder(long modelId, Date startTime, Date endTime) {
                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            /**
             * Adding a dimension again replaces its earlier member set.
             */
            public void addCustomDims(String dimensionNumber, Set<String> memberNumbers) {
                customDims.put(dimensionNumber, memberNumbers);
            }

            /**
             * Each param returned here shares this builder, so a setter called after build still
             * changes the conditions of earlier params.
             */
            public Object build() {
                AuditLogQueryParam param = new AuditLogQueryParam();
                param.conditions = this;
                return param;
            }

            /** The dimension's chosen members; an empty or missing choice keeps every member. */
            private Map<String, Set<String>> dimensionTerms() {
                // Custom dimensions go in first, so a fixed dimension with the same number
                // overwrites the custom set, even with a null one.
                Map<String, Set<String>> terms = new LinkedHashMap<>(customDims);
                String[] numbers = {"Entity", "Account", "Year", "Period", "Scenario", "Process", "Currency", "AuditTrail",
                        "ChangeType", "InternalCompany", "DataSort", "MultiGAAP", "MyCompany"};
                List<Set<String>> chosen = Arrays.asList(entityDims, accountDims, yearDims, periodDims, scenarioDims, processDims,
                        currencyDims, auditTrailDims, changeTypeDims, internalCompanyDims, dataSortDims, multiGAAPDims, myCompanyDims);
                // The two lists line up by index: numbers[0] "Entity" goes with entityDims, and so
                // on through "MyCompany".
                for (int i = 0; i < numbers.length; i++) {
                    terms.put(numbers[i], chosen.get(i));
                }
                return terms;
            }

            /** Whether the write passes the user, the transaction tag (the cube's writes carry none) and the dimension terms. */
            private boolean accepts(OlapCube.HistoryEntry entry) {
                // The && clauses bind before the ||. A userId of 0 accepts any user, and any
                // non-empty transaction tag rejects every write.
                if (userId != 0L && entry.userId != userId || transactionTag != null && !transactionTag.isEmpty()) {
                    return false;
                }
                // The terms are rebuilt for each write tested.
                for (Map.Entry<String, Set<String>> term : dimensionTerms().entrySet()) {
                    // A null or empty member set lets the write through. Otherwise the cell's
                    // member must be in the set, or the Currency term must match through EC.
                    if (term.getValue() != null && !term.getValue().isEmpty() && !term.getValue().contains(entry.cell.get(term.getKey()))
                            && !isEntityCurrency(term.getKey(), term.getValue(), entry)) {
                        return false;
                    }
                }
                return true;
            }

            /** EC chosen: the write is under the currency of its organisation, which the save puts for EC. */
            private boolean isEntityCurrency(String dimension, Set<String> members, OlapCube.HistoryEntry entry) {
                // Example: Currency terms {"EC"}, cell Entity "E1" and Currency "CNY". The write
                // passes when the organisation-currency lookup for "E1" returns "CNY". Each check
                // creates a new supplier.
                String entity = entry.cell.get("Entity");
                return "Currency".equals(dimension) && members.contains("EC") && entity != null
                        && entry.cell.get(dimension) != null && entry.cell.get(dimension).equals(new OrgECTranSupplier(modelId).access(entity));
            }

            public void setAccountDims(Set<String> accountDims) {
                this.accountDims = accountDims;
            }

            public void setAuditTrailDims(Set<String> auditTrailDims) {
                this.auditTrailDims = auditTrailDims;
            }

            public void setChangeTypeDims(Set<String> changeTypeDims) {
                this.changeTypeDims = changeTypeDims;
            }

            public void setCurrencyDims(Set<String> currencyDims) {
                this.currencyDims = currencyDims;
            }

            public void setDataSortDims(Set<String> dataSortDims) {
                this.dataSortDims = dataSortDims;
            }

            public void setEntityDims(Set<String> entityDims) {
                this.entityDims = entityDims;
            }

            public void setInternalCompanyDims(Set<String> internalCompanyDims) {
                this.internalCompanyDims = internalCompanyDims;
            }

            public void setMultiGAAPDims(Set<String> multiGAAPDims) {
                this.multiGAAPDims = multiGAAPDims;
            }

            public void setMyCompanyDims(Set<String> myCompanyDims) {
                this.myCompanyDims = myCompanyDims;
            }

            public void setPeriodDims(Set<String> periodDims) {
                this.periodDims = periodDims;
            }

            public void setProcessDims(Set<String> processDims) {
                this.processDims = processDims;
            }

            public void setScenarioDims(Set<String> scenarioDims) {
                this.scenarioDims = scenarioDims;
            }

            /**
             * Any non-empty tag makes accepts reject every write.
             */
            public void setTransactionTag(String transactionTag) {
                this.transactionTag = transactionTag;
            }

            /**
             * The default of 0 applies no user filter.
             */
            public void setUserId(long userId) {
                this.userId = userId;
            }

            public void setYearDims(Set<String> yearDims) {
                this.yearDims = yearDims;
            }
        }
    }
}
