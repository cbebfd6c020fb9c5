/*
 * Interface for plugins that record operation logs. Its default method turns pairs of operation
 * key and message into log entries for one model and sends them to the log service in a single
 * batch.
 */
package kd.fi.bcm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * 日志功能项特性接口
 * 凡是实现该接口的，代表可以记录增删改查的操作日志信息
 */
public interface IOperationLog {

    /**
     * 单据编号
     */
    String getBizEntityNumber();

    /**
     * 应用ID
     */
    String getBizAppId();

    /**
     * 写入log到日志服务中
     * @param subOpKey key
     * @param msg msg
     */
    void writeLog(String subOpKey, String msg);


    default void writeBatchLogs(PairList<String, String> logs, Long modelId) {
        // Null or empty input sends nothing. Otherwise each pair's p1 and p2 go to
        // OperationLogUtil.buildLogInfo together with the model id and the business entity number.
        if(logs!=null && logs.size()>0) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            List<AppLogInfo> paramList = new ArrayList<>(logs.size());
            for (Pair<String, String> log : logs) {
                paramList.add(OperationLogUtil.buildLogInfo(log.p1, log.p2, modelId, getBizEntityNumber()));
            }
            logService.addBatchLog(paramList);
        }
    }

}
