/*
 * Exports OLAP data for a list of organizations into one delimited text file, uploads it and
 * reports the outcome as a scheduled task. execute calls downloadData, which reads the task
 * parameters and builds the header text. It then hands off to runInThread, which runs one Callable
 * per organization. Each Callable parses its own copy of the query, narrows it to its organization
 * and rewrites its Currency and Process filters. It then streams the rows and appends them as one
 * block to a shared temp file through the synchronized saveTempFile. After all threads finish,
 * uploadFile sends the file to the attachment service and deletes it, and execute reports the
 * resulting map through feedbackCustomdata. A shared Counter drives progress reports, counted by
 * organization when there are several and by row when there is one.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 按组织多线程调用OLAP导出数据并上传文件
 */
public class EADataPushDownloadFile extends AbstractTask {

    private final static Log log = LogFactory.getLog(EADataPushDownloadFile.class);

    /**
     * Line terminator appended after every header line and every data row, so the file always uses
     * CRLF.
     */
    private final static String enter = "\r\n";

    /**
     * Marker at the start of the first header line, followed by the separator and whether the
     * dimension line is present.
     */
    private final static String TIP_DATA = "!DATA";

    /**
     * Turns the export map into the success, message and totalnum fields. Because of the finally
     * block, feedbackCustomdata is called on the success path and on the failure path alike.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        StringBuilder message = new StringBuilder();
        Map<String, Object> result = null;
        try {
            result = downloadData(paramsMap);
            // uploadFile returns an empty string when the temp file is absent at upload time, so
            // an empty url is reported as a failure with zero rows.
            if (result.get("url") == null || StringUtils.isEmpty(result.get("url").toString())) {
                // 运行失败
                message.append(ResManager.loadKDString("系统繁忙，请稍后再试！", "EADataPushDownloadFile_1", "fi-bcm-formplugin", new Object[0]));
                result.put("success", "false");
                result.put("totalnum", 0);
            } else {
                // totalData is the summed row count from runInThread, and totalTime is added by
                // downloadData.
                message.append(String.format(ResManager.loadKDString("数据导出成功,总数据：%1$s，总共耗时：%2$s毫秒。", "EADataPushDownloadFile_0", "fi-bcm-formplugin", new Object[0]), result.get("totalData"), result.get("totalTime")));
                result.put("success", "true");
                result.put("totalnum", result.get("totalData")); // 总数据
            }

            result.put("message", message.toString());
        } catch (Exception e) {
            log.error("EADataPushDownloadFile执行任务报错:" + e);
            // 运行失败
            if (result == null) {
                // result is still null when downloadData threw before returning, so a new map is
                // created to keep the feedback call supplied.
                result = new HashMap<>();
            }
            result.put("success", "false");
            result.put("message", e.getMessage());
            result.put("totalnum", 0); // 总数据
        } finally {
            feedbackCustomdata(result);
        }
    }

    /**
     * Each of sql, containTitle, table, filename, separator, DCCurrencyMap, nodeCurrMap, modelId
     * and orgEntityList is read with toString, so a missing key raises NullPointerException and
     * ends in the failure branch of execute.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> downloadData(Map<String, Object> paramsMap) {
        Gson gson = new Gson();
        String SQL = paramsMap.get("sql").toString();
        // This parsed copy only feeds the header. Each thread parses the JSON string again to get
        // its own builder.
        SQLBuilder sql = gson.fromJson(SQL, SQLBuilder.class);
        List<String> selectFieldList = (List<String>) paramsMap.get("selectFieldList");
        String containTitle = paramsMap.get("containTitle").toString();
        String table = paramsMap.get("table").toString();
        String filename = paramsMap.get("filename").toString();
        String separator = paramsMap.get("separator").toString();
        Map<String, List<String>> DCCurrencyMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(paramsMap.get("DCCurrencyMap").toString(), Map.class);
        Map<String, String> nodeCurrMap = (Map<String, String>) SerializationUtils.fromJsonString(paramsMap.get("nodeCurrMap").toString(), Map.class);
        // The name is "Data" followed by the table and today's date as yyyy-MM-dd. It is used only
        // when no filename was passed.
        String defaultFileName = "Data" + table + DateTimeUtils.format(new Date(), "yyyy-MM-dd");
        String mergeFileName = StringUtils.isEmpty(filename) ? defaultFileName : filename;
        Long modelId = Long.valueOf(paramsMap.get("modelId").toString());
        List<String> orgEntityList = (List<String>) SerializationUtils.fromJsonString(paramsMap.get("orgEntityList").toString(), List.class);
        long startTime = System.currentTimeMillis();
        StringBuilder topNameSb = new StringBuilder();

        // With containTitle "0" the header has two lines, "!DATA!<separator>!true" and a "#!" line
        // listing Scenario, Year and Period. Any other value gives only "!DATA!<separator>!false",
        // for example "!DATA!,!false" with a comma separator.
        if ("0".equals(containTitle)) {
            dealWithFileTop(topNameSb, sql, separator);
        } else {
            String tips = TIP_DATA + "!" + separator + '!' + Boolean.FALSE;
            dealWithSb(topNameSb, Lists.newArrayList(new String[] {tips}));
        }
        // The header is passed as a string and written once, by whichever thread creates the temp
        // file.
        Map<String, Object> resultMap = runInThread(SQL, orgEntityList, selectFieldList, separator, mergeFileName, topNameSb.toString(), modelId, DCCurrencyMap, nodeCurrMap, containTitle);
        // The measured time covers header building, all organization threads and the upload.
        long totalTime = System.currentTimeMillis() - startTime;
        resultMap.put("totalTime", totalTime);
        log.info("EA数据导出获取到的组织数: " + orgEntityList);
        log.info("EA数据提取导出文件总共耗时:" + totalTime);
        return resultMap;
    }

    /**
     * 多线程方式执行
     */
    private Map<String, Object> runInThread(String sql, List<String> entities, List<String> selectFieldList,
            String separator, String mergeFileName, String topName, Long modelId, Map<String, List<String>> DCCurrencyMap,
            Map<String, String> nodeCurrMap, String containTitle) {
        // 组织是否全部成功
        Map<String, String> allExported = new ConcurrentHashMap<>(16);
        // 临时导出文件及批量运行计数
        File dataFile = makeFileDir(mergeFileName);
        // Builds one Callable per organization. The temp file, the Counter, the locks and the
        // allExported map are shared by all of them, while each Callable returns the number of
        // rows it wrote.
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        Counter counter = new Counter();
        // With several organizations, progress counts finished organizations out of the list size.
        // With a single one, countType 1 switches to row counting and the thread fills in total
        // itself.
        if (entities.size() > 1) {
            counter.total = entities.size();
        } else {
            counter.countType = 1;
        }
        // The write lock guards the organization counter increment and the read lock guards the
        // progress report, both inside reckonCounter.
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
        ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
        Map<String, Object> resultMap = new HashMap<>();
        // 每个组织的线程任务。
        for (String entity : entities) {
            runners.add(() -> {
                Gson gson = new Gson();
                // Re-parsing the JSON per thread keeps the filter edits below from leaking between
                // organizations.
                String SQL = sql;
                SQLBuilder sql1 = gson.fromJson(SQL, SQLBuilder.class);
                // Any incoming Entity filter is dropped and replaced by one holding only this
                // thread's organization.
                sql1.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql1.getFilters().add(new Pair<>("Entity", new String[] {entity}));
                // The Currency rewrite runs before the Process rewrite, and both change only this
                // thread's builder.
                transformSqlByECOrDC(sql1, DCCurrencyMap, nodeCurrMap, entity);
                Map<String, String> dataMap = dealWithDataByProcess(sql1, modelId);
                // The flags mean EIRpt or ERAdj was requested and then replaced by IRpt or RAdj in
                // the query, so matching rows are relabelled below.
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");

                // In row mode the query runs twice: once in full to learn the row count for the
                // progress total, then again as a streaming reader.
                if (counter.countType == 1) {
                    MDResultSet result = OlapServiceHelper.queryData(sql1);
                    counter.total = result.getCount();
                    result = null;
                }
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql1);
                // Counts only rows appended to the output. Rows skipped by the currency checks
                // below are not counted.
                int cutCount = 0;
                try {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder dataSb = new StringBuilder();
                    while (resultSet.next()) {
                        // The builder is reused for each row and cleared before use.
                        dataSb.setLength(0);

                        Row row = resultSet.getRow();
                        for (int i = 0; i < selectFieldList.size(); i++) {
                            String selectField = selectFieldList.get(i);
                            // Fields are joined with the separator and nothing follows the last
                            // one; fields A, B, C with "|" give "a|b|c".
                            String value = i == (selectFieldList.size() - 1) ? "" : separator;
                            dataSb.append(row.getString(selectField)).append(value);
                        }

                        String currency = row.getString("Currency");
                        String process = row.getString("Process");
                        // While the EIRpt flag is set, every IRpt row is checked. It is kept only
                        // if its currency matches the organization's EC from nodeCurrMap, and then
                        // relabelled; "E1|IRpt|CNY" becomes "E1|EIRpt|CNY". IRpt rows in other
                        // currencies are dropped. The replace needs a separator on both sides, so
                        // Process must sit neither first nor last in the field list.
                        if (isContainsEIRpt && "IRpt".equals(process)) {
                            if (currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                String EIRptStr = dataSb.toString().replace(separator + "IRpt" + separator, separator + "EIRpt" + separator);
                                sb.append(EIRptStr).append(enter);
                            } else {
                                continue;
                            }
                        } else if (isContainsERAdj && "RAdj".equals(process)) {
                            if (currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                                String RAdjStr = dataSb.toString().replace(separator + "RAdj" + separator, separator + "ERAdj" + separator);
                                sb.append(RAdjStr).append(enter);
                            } else {
                                continue;
                            }
                        } else {
                            sb.append(dataSb).append(enter);
                        }

                        cutCount++;
                        // Only row mode counts rows here. That mode has a single organization and
                        // so a single thread, and it reports progress every 5000 kept rows.
                        if (counter.countType == 1 && ++counter.completedCount % 5000 == 0) {
                            feedBack(counter);
                        }

                    }
                    // The organization's whole block is built in memory and written in one call.
                    // saveTempFile is synchronized on this task, so blocks from different
                    // organizations never interleave.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    saveTempFile(out, dataFile, sb.toString(), topName);
                    // 导出成功，则标志成功，否则标志失败
                    allExported.put(entity, "true");
                    // Reports progress once this organization's block is on disk.
                    reckonCounter(counter, r, w);
                } catch (Exception e) {
                    // Only these two stream errors mark the organization as failed in allExported.
                    // Every exception is still rethrown to the thread pool.
                    if ("Stream is corrupted".equals(e.getMessage()) || "Premature EOF".equals(e.getMessage())) {
                        allExported.put(entity, "false");
                    }
                    log.error("EA导出平面文件出错:" + e);
                    throw new RuntimeException(e);
                } finally {
                    // The reader is closed whether the export succeeded or threw.
                    resultSet.close();
                }
                return cutCount;
            });
        }

        // runInWaiting4Thread returns after the Callables complete and yields their results, which
        // are summed into the total row count.
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[] {}));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData = totalData + countList.get(i);
        }
        // allExportedFlag is true when at least one organization was marked "false" by the
        // stream-error check.
        boolean aFalse = allExported.values().stream().anyMatch(x -> x.equals("false"));
        // The upload happens only after all threads have finished writing. uploadFile also deletes
        // the temp file.
        resultMap.put("url", uploadFile(dataFile));
        resultMap.put("totalData", totalData);
        resultMap.put("allExportedFlag", aFalse);
        return resultMap;
    }

    /**
     * Progress state shared by all organization threads. countType 0 counts organizations against
     * the list size, and countType 1 counts rows against the queried row count.
     */
    private static class Counter {
        int total = 0;
        int completedCount = 0;
        int countType = 0; // 0 按组织 1 按表
    }

    /**
     * 创建文件夹
     * @param mergeFileName
     * @throws KDBizException
     */
    private File makeFileDir(String mergeFileName) {
        // All exports share the eaTemp folder under the system temp directory. The folder is
        // created when missing, and a failure becomes a KDBizException.
        File dataFileDir = new File(FileUtils.getTempDirectory() + File.separator + "eaTemp" + File.separator);
        if (!dataFileDir.exists()) {
            try {
                FileUtils.forceMkdir(dataFileDir);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // The file is named after mergeFileName with a .txt suffix. A leftover file of the same
        // name is deleted so the next write recreates it and writes the header first.
        File dataFile = new File(dataFileDir, String.format("%s.%s", mergeFileName, "txt"));
        if (dataFile.exists()) {
            if (!dataFile.delete())
                log.error("file delete failed");
        }
        return dataFile;
    }

    /**
     * forceDelete removes the file. A failure is only logged, so an upload result is not lost to a
     * cleanup error.
     */
    private void clearTempFile(File tempDir) {
        try {
            FileUtils.forceDelete(tempDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the url from getUrl, or an empty string when the file does not exist. The stream is
     * closed and the file deleted in the finally block, whether or not the upload worked.
     */
    public String uploadFile(File dataFile) {
        InputStream is = null;
        String url = "";
        try {
            if (dataFile.exists()) {
                is = new FileInputStream(dataFile);
                url = getUrl(dataFile.getName(), is);
            }
        } catch (Exception e) {
            log.error("mergeFile生成文件报错:" + e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                log.error(e);
            }
            clearTempFile(dataFile);
        }
        return url;
    }

    /**
     * The first caller creates the file and writes the header before its data, and later callers
     * open it in append mode. If createNewFile returns false, the call returns without writing
     * that block. Bytes use the platform default charset.
     */
    private synchronized void saveTempFile(ByteArrayOutputStream out, File dataFile, String data, String topName) {
        FileOutputStream fileOutputStream = null;
        try {
            if (dataFile.exists()) {
                fileOutputStream = new FileOutputStream(dataFile, true);
            } else {
                if (dataFile.createNewFile()) {
                    fileOutputStream = new FileOutputStream(dataFile);
                    fileOutputStream.write(topName.getBytes());
                } else
                    return;
            }
            out.write(data.getBytes());
            fileOutputStream.write(out.toByteArray());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     *    处理多线程获取到的文件第一行相关信息
     */
    private static void dealWithFileTop(StringBuilder sb, SQLBuilder sql, String separator) {

        // Only Scenario, Year and Period filters enter the second header line, in filter order.
        // For example, Scenario [S1] and Year [FY] give "#!Scenario=[S1];Year=[FY]".
        List<String> fileTopList = new ArrayList<>(10);

        Map<String, String> map = Maps.newHashMap();
        map.put("Scenario", "Scenario");
        map.put("Year", "Year");
        map.put("Period", "Period");

        List<Pair<String, String[]>> pairList = sql.getFilters();
        StringBuilder dimFileSb = new StringBuilder();
        pairList.forEach(pair -> {
            if(map.containsKey(pair.p1)){
                dimFileSb.append(pair.p1).append("=").append(Arrays.toString(pair.p2)).append(";");
            }
        });


        // The substring drops the trailing ";", so at least one of the three filters must be
        // present; with none, substring(0, -1) throws.
        String dimFile = "#!" + dimFileSb.substring(0, dimFileSb.length() - 1);
        String tips = TIP_DATA + "!" + separator + '!' + Boolean.TRUE;
        fileTopList.add(tips);
        fileTopList.add(dimFile);
        dealWithSb(sb, fileTopList);

    }

    /**
     * 拼接导出文件第一行的相关信息
     *
     * @param sb
     * @param fileContentList
     */
    public static void dealWithSb(StringBuilder sb, List<String> fileContentList) {
        // Each entry becomes one line ending in CRLF, and nothing is added for an empty list.
        for (String fileContent : fileContentList) {
            sb.append(fileContent).append(enter);
        }
    }

    /**
     *    对process的成员进行处理
     * @param sql
     * @return
     */
    public Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {

        // Returns flags only. As a side effect, it rewrites the Process filter in the given
        // builder when the query has one.
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);
        // 得到的Process的成员dataList
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(pair -> "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // Without a Process filter, the member list comes from every number in
        // bcm_processmembertree for the model. The flags can then be set even though the query
        // itself is not changed.
        if(processPairs == null || processPairs.size() == 0) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObject[] entityList = BusinessDataServiceHelper.load("bcm_processmembertree", "number", new QFilter[] {filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString("number"));
            }
        } else {
            // Only the first Process filter is read. The fixed-size list from Arrays.asList still
            // allows Collections.replaceAll, which only sets elements.
            processList = Arrays.asList(processPairs.get(0).p2);
        }

        // Filter [EIRpt, IRpt, RAdj] sets isContainsEIRpt, becomes [IRpt, IRpt, RAdj] after the
        // replace, and is reduced to [IRpt, RAdj] by the distinct below.
        processList = processList.stream().distinct().collect(Collectors.toList());
        // 如果数据中包含EIRpt,则做标记
        if (processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            // 将数据中的所有的EIRpt，改为IRpt
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }

        // 如果数据中包含ERAdj,则做标记
        if (processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            // 将数据中的所有的ERAdj，改为RAdj
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }

        //  如果选择了过程，则进行去重
        if (processPairs != null && processPairs.size() > 0) {
            processList = processList.stream().distinct().collect(Collectors.toList());

            // 将原本Process的过滤去除
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            // 重新构造
            sql.getFilters().add(new Pair<>("Process", processList.toArray(new String[0])));

        }

        log.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        return dataMap;

    }
    
    /**
     * 转化sql
     * @param sql 归并数据sql
     * @param DCCurrencyMap 不同组织对应的DC
     * @param nodeCurrMap 不同组织对应的EC
     * @param entity 组织
     */
    private void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap,
                                      String entity) {
        /* 从sql对象获取currencyData数据，得到filters里面的币种 */
        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream().filter(pair -> "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // 得到的Currency成员dataList
        List<String> currencyData = currencyPairs.size() == 0 ? new ArrayList<>(): Arrays.asList(currencyPairs.get(0).p2);
        // The filter array is copied into an ArrayList so resolved currencies can be appended.
        List<String> currencyList = new ArrayList<>(currencyData);
        // currencyList为空或不含EC、DC时，不做转化
        if(currencyList.size() == 0 || !(currencyList.contains("EC") || currencyList.contains("DC"))) {
            // A Currency filter without the EC or DC placeholder is left unchanged.
            return;
        }

        // The EC and DC placeholders stay in the filter, and the resolved codes are added beside
        // them.
        if (currencyList.contains("EC")) {
            // 从nodeCurrMap获得组织对应的EC
            currencyList.add(nodeCurrMap.get(entity));
            log.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
        }
        if (currencyList.contains("DC")) {
            // 从DCCurrencyMap获得组织对应的DC
            List<String> setDCData = DCCurrencyMap.get(entity);
            // With DC selected, DCCurrencyMap needs an entry for the organization, because a
            // missing entry makes addAll throw.
            currencyList.addAll(setDCData);
            log.info("组织:" + entity + "解析出DC:" + setDCData);
        }

        // For example, [EC, DC, USD] with EC CNY and DC [HKD, CNY] becomes [EC, DC, USD, CNY, HKD,
        // CNY], then [EC, DC, USD, CNY, HKD].
        List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());

        // 将原本Currency的过滤去除
        sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
        // 重新构造&&合并
        sql.getFilters().add(new Pair<>("Currency", dupCyList.toArray(new String[0])));
    }

    /**
     * Progress is the integer percentage of completedCount over total; 3 of 8 organizations gives
     * 37, and a zero total reports 100.
     */
    private void feedBack(Counter counter) {
        String cont = counter.countType == 0 ?
                ResManager.loadKDString("个组织数据", "EADataPushDBTask_9", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("条数据", "EADataPushDBTask_10", "fi-bcm-formplugin", new Object[0]);
        // 更新反馈进度
        String desc = String.format(ResManager.loadKDString("开始执行导数业务，已导出%1$s%2$s。", "EADataPushDBTask_11", "fi-bcm-formplugin", new Object[0]), counter.completedCount, cont);
        int progress = counter.total == 0 ? 100 : 100 * counter.completedCount / counter.total;
        feedbackProgress(progress, desc, null);
    }

    /**
     * In row mode this is the final report for the single organization. In organization mode the
     * increment runs under the write lock and the report under the read lock, so several threads
     * can report at the same time.
     */
    private void reckonCounter(Counter counter, ReentrantReadWriteLock.ReadLock r, ReentrantReadWriteLock.WriteLock w) {
        if (counter.countType == 1) {
            feedBack(counter);
        } else if (counter.countType == 0) {
            w.lock();
            try {
                counter.completedCount++;
            } finally {
                w.unlock();
            }
            r.lock();
            try {
                feedBack(counter);
            } finally {
                r.unlock();
            }
        }
    }

    /**
     * 上传文件并返回下载地址
     *
     * @param fileName
     *            文件名
     * @param io
     *            文件流
     * @return
     */
    private static String getUrl(String fileName, InputStream io) {
        // The storage path combines tenant, account, "cm", a random UUID and the file name, so
        // repeated exports with the same name get distinct paths. The value returned by upload is
        // used as the download url.
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext rc = RequestContext.getOrCreate();
        String tempFilePath = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "cm", UUID.randomUUID().toString(), fileName);
        return service.upload(new FileItem(fileName, tempFilePath, io));
    }

}
