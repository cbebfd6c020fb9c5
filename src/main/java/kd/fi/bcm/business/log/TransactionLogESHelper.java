/*
 * Searches the finished transaction records of one model within a time span, newest first, and
 * returns one page of them as TransactionLogBill objects together with the total match count.
 * Callers build the criteria with TransactionLogQueryParam.Builder, which takes the model and span
 * up front and the type and user as options. search turns these into one filter, loads every
 * matching row and does the paging in memory.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.mq.MQCommonPublisher;

/**
 * Key transaction logs: on the platform a search index holds them; here they are the finished
 * operation records that MQCommonPublisher keeps (entity MQCommonPublisher.TRANSACTION_LOG).
 */
public class TransactionLogESHelper {

    public static Page<TransactionLogBill> search(long modelId, TransactionLogQueryParam query, int page, int pageSize) {
        // The model is matched by its number, looked up from the id through MemberReader; both
        // ends of the time span are inclusive.
        QFilter filter = new QFilter("modelnumber", "=", MemberReader.findModelNumberById(modelId))
                .and(new QFilter("begintime", ">=", query.getStartTime())).and(new QFilter("begintime", "<=", query.getEndTime()));
        if (query.getTransactionType() != null) {
            // The type is kept as a string and parsed here, so a type that is not a whole number
            // throws NumberFormatException.
            filter.and(new QFilter("opcategory", "=", Integer.valueOf(query.getTransactionType())));
        }
        if (query.getUserId() != null) {
            filter.and(new QFilter("userid", "=", query.getUserId()));
        }
        // All matching rows are fetched at once; paging happens below, which lets the page report
        // the full match count.
        DynamicObjectCollection rows = QueryServiceHelper.query(MQCommonPublisher.TRANSACTION_LOG,
                "userid,ip,opcategory,subsourcekey,status,begintime,endtime,costtime", filter.toArray(), "begintime desc");
        List<TransactionLogBill> records = new ArrayList<>();
        // Pages count from 1, and page 0 or below reads as page 1; page 3 with pageSize 20 starts
        // at index 40 and stops at index 59 or at the last row, and a start past the end gives an
        // empty page.
        for (int i = Math.max(page - 1, 0) * pageSize; i < rows.size() && records.size() < pageSize; i++) {
            DynamicObject row = rows.get(i);
            TransactionLogBill bill = new TransactionLogBill();
            // Each row's user is loaded from the cache by its id.
            bill.setUser(BusinessDataServiceHelper.loadSingleFromCache(row.getLong("userid"), "bos_user"));
            bill.setIp(row.getString("ip"));
            bill.setOperateType(row.getString("opcategory"));
            bill.setOperate(row.getString("subsourcekey"));
            bill.setStatus(row.getString("status"));
            bill.setOperateBeginTime(row.getDate("begintime"));
            bill.setOperateEndTime(row.getDate("endtime"));
            bill.setCosttime(row.getLong("costtime"));
            records.add(bill);
        }
        // The total is the size of the whole result, not of this page.
        return new Page<>(records, rows.size());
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

            /**
             * A type left null adds no type condition to the search.
             */
            public Builder setTransactionType(String transactionType) {
                param.transactionType = transactionType;
                return this;
            }

            /**
             * The parameter is a primitive long, so a user once set is never null; left unset,
             * userId stays null and no user condition applies.
             */
            public Builder setUserId(long userId) {
                param.userId = userId;
                return this;
            }

            /**
             * Returns the same instance each time, so setter calls made after build still change
             * the object already returned.
             */
            public TransactionLogQueryParam build() {
                return param;
            }
        }
    }
}
