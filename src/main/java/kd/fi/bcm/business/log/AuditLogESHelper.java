package kd.fi.bcm.business.log;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogBill;

public class AuditLogESHelper {

    public static Object getSpecialCurrency() {
        // Not done: the special currencies come with the audit-log search index (Elasticsearch), which is not in this repo.
        return null;
    }

    public static Page<AuditLogBill> search(Long arg0, Object arg1, int arg2, int arg3) {
        // Not done: audit logs are searched in a search index (Elasticsearch), which is not in this repo.
        return null;
    }

    public static Map<String,Object> search(long arg0, Object arg1, int arg2, int arg3, boolean arg4) {
        // Not done: audit logs are searched in a search index (Elasticsearch), which is not in this repo.
        return null;
    }

    public static class AuditLogQueryParam {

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

            public Builder(long arg0, Date arg1, Date arg2) {
            }

            public void addCustomDims(String arg0, Set<String> arg1) {
                // Not done: custom-dimension terms only matter to the audit-log search index, which is not in this repo.
            }

            public Object build() {
                // Not done: the query is built for the audit-log search index (Elasticsearch), which is not in this repo.
                return null;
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

            public void setTransactionTag(String transactionTag) {
                this.transactionTag = transactionTag;
            }

            public void setUserId(long userId) {
                this.userId = userId;
            }

            public void setYearDims(Set<String> yearDims) {
                this.yearDims = yearDims;
            }
        }
    }
}
