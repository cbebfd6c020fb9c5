package kd.fi.bcm.business.log;

import java.util.Date;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;

public class TransactionLogESHelper {

    public static Page<TransactionLogBill> search(long arg0, TransactionLogQueryParam arg1, int arg2, int arg3) {
        // Not done: transaction logs are searched in a search index (Elasticsearch), which is not in this repo.
        return null;
    }

    public static class TransactionLogQueryParam {

        /* What to search the transaction log for: model, time span, and optionally type and user. */
        private long modelId;
        private Date startTime;
        private Date endTime;
        private String transactionType;
        private Long userId;

        public long getModelId() {
            return modelId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public Long getUserId() {
            return userId;
        }

        public static class Builder {
            private final TransactionLogQueryParam param = new TransactionLogQueryParam();

            public Builder(long modelId, Date startTime, Date endTime) {
                param.modelId = modelId;
                param.startTime = startTime;
                param.endTime = endTime;
            }

            public Builder setTransactionType(String transactionType) {
                param.transactionType = transactionType;
                return this;
            }

            public Builder setUserId(long userId) {
                param.userId = userId;
                return this;
            }

            public TransactionLogQueryParam build() {
                return param;
            }
        }
    }
}
