/*
 * Runs as a background task that rebuilds a downstream table from OLAP query results and reports
 * how the push went. execute reads the request parameters, claims a per-table cache marker, calls
 * runInThread and always feeds back a map with success, message and totalnum. runInThread drops
 * and recreates the table, then runs one worker per organisation entity. Each worker narrows the
 * serialized query to its entity, rewrites some process values, buffers the rows and inserts them.
 * A shared Counter drives progress: it counts finished organisations when several entities are
 * given and rows read otherwise.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;

/**
 * @Description EA数据推送后台任务， 生成新的下游EA数据源再进行数据推送
 */
public class EADataPushDBTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(EADataPushDBTask.class);

    /**
     * Joined with the table name, so the busy marker is per table rather than global.
     */
    private static final String EA_TABLE_KEY_PREFIX = "EA_TABLE_KEY_PREFIX_";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // Fed back in the finally block; every branch below fills the same three keys.
        HashMap<String, Object> result = new HashMap<>(16);
        List<String> tableFieIdList = (List<String>)params.get("tableFieIdList");
        String sqlStr = params.get("sql").toString();
        List<String> selectFieldList = (List<String>)params.get("selectFieldList");
        String table = params.get("table").toString();
        Long modelId = Long.valueOf(params.get("modelId").toString());
        // nodeCurrMap maps an entity to its node currency; workers compare each row's Currency
        // against it to rewrite the process value.
        Map<String, List<String>> DCCurrencyMap = SerializationUtils.fromJsonString(params.get("DCCurrencyMap").toString(),
                Map.class);
        Map<String, String> nodeCurrMap = SerializationUtils.fromJsonString(params.get("nodeCurrMap").toString(), Map.class);
        List<String> orgEntityList = SerializationUtils.fromJsonString(params.get("orgEntityList").toString(), List.class);
        log.info("EA数据导出执行sql: " + sqlStr);

        StringBuilder message = new StringBuilder();
        boolean marked = false;
        try {
            // Marks this table as busy for 1200 seconds in one step with the check, so a second push
            // of the same scheme is refused until the finally block removes the key or it expires.
            Object key = AppCacheServiceHelper.putIfAbsent(EA_TABLE_KEY_PREFIX + table, "1", 1200);
            // A non-empty value means another run already holds the marker; null or empty means
            // this call stored it.
            if (key != null && !"".equals(key.toString())) {
                message.append(ResManager.loadKDString("该方案数据正在推送中，请稍后再试！", "EADataPushDBTask_2", "fi-bcm-formplugin",
                        new Object[0]));
                result.put("success", "false");
                result.put("message", message.toString());
                result.put("totalnum", 0);
            } else {
                // Records ownership so the finally block removes only a marker this call created.
                marked = true;

                log.info("EA数据导出获取到的组织数: " + orgEntityList.toString());

                long startTime = System.currentTimeMillis();
                int totalData = runInThread(sqlStr, orgEntityList, selectFieldList , table, tableFieIdList, modelId,
                    DCCurrencyMap, nodeCurrMap);
                message.append(String.format(
                        ResManager.loadKDString("数据导出成功,总数据:%s。", "EADataPushDBTask_1", "fi-bcm-formplugin", new Object[0]),
                        totalData));

                // Measures only the push itself, not parameter parsing or the busy check.
                long timeConsuming = System.currentTimeMillis() - startTime;
                log.info("总共耗时:" + timeConsuming);
                message.append(String.format(
                        ResManager.loadKDString("总共耗时:%s毫秒", "EADataPushDBTask_3", "fi-bcm-formplugin", new Object[0]),
                        timeConsuming));

                result.put("success", "true");
                result.put("message", message.toString());
                result.put("totalnum", totalData);
            }
        } catch (Exception e) {
            // The marker is still cleared in finally, and the exception message becomes the
            // fed-back message.
            log.error(e.getMessage(), "EADataPushDBTask执行任务报错:" + e);
            result.put("success", "false");
            result.put("message", e.getMessage());
            result.put("totalnum", 0);
        }finally {
            // Runs on every path; the busy marker is cleared only by the call that set it.
            if (marked) {
                AppCacheServiceHelper.remove(EA_TABLE_KEY_PREFIX + table);
            }
            this.feedbackCustomdata(result);
        }
    }

    private int runInThread(String sqlStr, List<String> entities, List<String> selectFieldList,
                             String table, List<String> tableFieIdList, Long modelId,
                             Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap) {

        // The table is dropped before being recreated, so each run discards earlier rows; its
        // columns come from tableFieIdList after addFToFieId.
        EADataPushUtil.dropTable(table);
        EADataPushUtil.createTable(EADataPushUtil.addFToFieId(tableFieIdList), table);

        List<Callable<Integer>> runners = new ArrayList(entities.size());
        Counter counter = new Counter();
        // With more than one entity, progress counts finished organisations: 3 entities give total
        // 3 and steps of 33, 66, 100. With zero or one entity, countType becomes 1 and each worker
        // sets total from its row count.
        if (entities.size() > 1) {
            counter.total = entities.size();
        } else {
            counter.countType = 1;
        }

        // Only used in organisation mode: the write lock guards the increment and the read lock
        // guards the report.
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
        ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
        for(String entity : entities) {
            runners.add(() -> {
                List<Object[]> resultList = new ArrayList(1024);
                Gson gson = new Gson();
                // Each worker parses its own SQLBuilder from the JSON, so its filter edits do not
                // affect other workers.
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
                // Any existing Entity filter is removed, ignoring case, and replaced with one that
                // holds only this worker's entity.
                sql.getFilters().removeIf( pair-> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair("Entity", new String[]{entity}));

                List<Object> sqlParams = new ArrayList<>(16);
                int totalCount = 0;

                Map<String, String> dataMap = EADataPushUtil.dealWithDataByProcess(sql, modelId);
                // Only whether the two keys are present is used, as flags for the rewrites below.
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");
                EADataPushUtil.transformSqlByECOrDC(sql, DCCurrencyMap, nodeCurrMap, entity);
                // 判断Process在selectList中的下标
                int processIndex = EADataPushUtil.getSelectFieldIndex(selectFieldList, "process") + 1;

                // Row mode runs the query twice: once to learn the row count for the percentage,
                // then again as a reader to stream the rows.
                if (counter.countType == 1) {
                    MDResultSet result = OlapServiceHelper.queryData(sql);
                    counter.total = result.getCount();
                    result = null;
                }
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
                try {
                    while (resultSet.next()) {
                        // The buffer is reused for every row; toArray below copies it, so buffered
                        // rows stay independent.
                        sqlParams.clear();
                        // 加一个长整型 ID
                        sqlParams.add(GlobalIdUtil.genGlobalLongId());
                        Row row = resultSet.getRow();
                        selectFieldList.forEach(e -> {
                            Object value = row.getString(e);
                            sqlParams.add(value);
                        });

                        String currency = row.getString("Currency");
                        String process = row.getString("Process");
                        // 币种为组织节点币种时，更改process下的存储枚举值
                        if (isContainsEIRpt && "IRpt".equals(process)
                                && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            // If nodeCurrMap has no entry for the entity, equalsIgnoreCase gets
                            // null and returns false, so the value is left unchanged.
                            sqlParams.set(processIndex,"EIRpt");
                        } else if (isContainsERAdj && "RAdj".equals(process)
                                && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            sqlParams.set(processIndex,"ERAdj");
                        }
                        resultList.add(sqlParams.toArray());
                        // Row mode reports every 5000 rows: 12000 rows report at 5000 and 10000,
                        // then a final report comes from reckonCounter.
                        if ((counter.countType == 1) && ++counter.completedCount % 5000 == 0) {
                            this.feedBack(counter);
                        }
                    }
                    // Called once per worker after all its rows are read.
                    this.reckonCounter(counter, r, w);
                }catch (Exception e){
                    log.error("异常报错：" + e);
                    // The reader is closed in finally even when a row fails, and the error then
                    // reaches the task's catch through the pool.
                    throw new RuntimeException(e);
                } finally {
                    resultSet.close();
                }
                // Inserts happen only after the reader is closed, so all of an entity's rows are
                // held in memory first; the returned count is this worker's share of the total.
                totalCount = EADataPushUtil.pollAndInsertData(resultList, totalCount,
                        EADataPushUtil.addFToFieId(selectFieldList), table);
                return totalCount;
            });
        }
        // Blocks until every worker returns, then the per-entity counts are summed.
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData += countList.get(i);
        }
        return totalData;
    }

    private void feedBack(Counter counter) {
        // The unit text follows the mode: organisations when countType is 0, rows otherwise.
        String cont = counter.countType == 0 ? ResManager.loadKDString("个组织数据", "EADataPushDBTask_9", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("条数据", "EADataPushDBTask_10", "fi-bcm-formplugin", new Object[0]);
        String desc = String.format(ResManager.loadKDString("开始执行导数业务，已导出%1$s%2$s。", "EADataPushDBTask_11", "fi-bcm-formplugin", new Object[0]), counter.completedCount, cont);
        // 无数据时直接视为完成，避免除零
        int progress = counter.total == 0 ? 100 : 100 * counter.completedCount / counter.total;
        // Integer division floors the percentage, so 2 of 3 organisations reports 66.
        feedbackProgress(progress, desc, (Object)null);
    }

    /**
     * In row mode it only reports; in organisation mode it increments completedCount under the
     * write lock and then reports under the read lock.
     */
    private void reckonCounter(Counter counter, ReentrantReadWriteLock.ReadLock r, ReentrantReadWriteLock.WriteLock w) {
        if (counter.countType == 1) {
            this.feedBack(counter);
        } else if (counter.countType == 0) {
            w.lock();
            try {
                ++counter.completedCount;
            } finally {
                w.unlock();
            }

            r.lock();
            try {
                this.feedBack(counter);
            } finally {
                r.unlock();
            }
        }

    }

    /**
     * One instance is shared by every worker of a run; total is the denominator and completedCount
     * the numerator of the progress percentage.
     */
    private static class Counter {
        int total = 0;
        int completedCount = 0;
        int countType = 0; // 0. organization 1. data
    }
}
