/*
 * Pushes OLAP cube data of a model into a database table described by a push scheme.
 * sendOlapDataToDb checks its inputs, the user's model permission and the scheme, then takes a
 * per-table cache lock. exportDataToDB has assemOlapSql turn the scheme's dimension selections
 * into query filters. dealWithApiExp resolves currencies and entities, recreates the table, runs
 * one query-and-insert task per entity in a thread pool and sums their row counts. The caller gets
 * a map with a localized "msg", and an operation log is saved asynchronously on success and on
 * business failure.
 */
package kd.fi.bcm.formplugin.intergration.api;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.model.ModelOlapDataOpeLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members; sendOlapDataToDb is the entry point, and queryOlapDataAndInsert is
 * public and takes an already serialized SQLBuilder.
 */
public class EADataPushApi {

    /**
     * Watch logger for the generated query, per-entity read errors, the row total and the elapsed
     * milliseconds.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EADataPushApi.class);
    /**
     * Key inside each selected-member map that names the lower-case dimension the member belongs
     * to; assemOlapSql skips entries whose value differs from the dimension being processed.
     */
    private static final String DIM_KEY = "dimKey";
    /**
     * Key of a selected member's range code: "10" means the member alone, and any other value is
     * parsed as an int and expanded through QueryMemberDetailsHelper.
     */
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_NUMBER = "number";
    /**
     * Amount column placed after the dimension columns, both in each row's values and in the
     * created table.
     */
    private static final String FIELD_FMONEY = "FMONEY";
    /**
     * Prefix of the cache key that guards one target table; the table name is appended.
     */
    private static final String EA_TABLE_KEY_PREFIX = "EA_TABLE_KEY_PREFIX_";

    /**
     * 推送数据到表
     *
     * @param pushScheme 方案或方案ID
     * @return
     */
    public static Map<String, Object> sendOlapDataToDb(Object pushScheme, long executor, String curAppId) {

        // Checks run in a fixed order, and each failure returns at once with only "msg" set: null
        // scheme, executor 0, empty app id, scheme not loadable, unknown app, no model permission,
        // then checkScheDy. The string form of pushScheme must parse as a long, otherwise
        // Long.parseLong throws out of this method instead of returning a message.
        Map<String, Object> result = new HashMap<>(16);

        // Localized success and failure words that fill the first placeholder of the result
        // template.
        String opeSucess = ResManager.loadKDString("成功", "EADataPushApi_8", "fi-bcm-formplugin");
        String opeFail = ResManager.loadKDString("失败", "EADataPushApi_7", "fi-bcm-formplugin");

        // 数据推送前检查条件是否存在合理性
        if (pushScheme == null) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "pushScheme is null"));
            return result;
        }
        // executor is a primitive long, so 0 is the value treated as absent.
        if (executor == 0) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "executor is null"));
            return result;
        }

        // 校验当前应用标识是否存在正确（非空）
        if (StringUtils.isEmpty(curAppId)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "curAppId is null"));
            return result;
        }
        long schemeId;
        if (pushScheme instanceof DynamicObject) {
            schemeId = ((DynamicObject) pushScheme).getLong("id");
        } else {
            schemeId = Long.parseLong(String.valueOf(pushScheme));
        }
        // Loads the whole scheme by id, including the member entry collection that checkScheDy
        // reads later.
        DynamicObject scheDy = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_ea_datapushschemdata");
        if (scheDy == null) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, checkScheDy(scheDy)));
            return result;
        }
        Object model = scheDy.get("model");
        // A model stored as a plain id is cast straight to long; this runs before checkScheDy, so
        // a missing scheme is reported above with the "not found" message.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : (long) model;

        // 校验当前应用标识是否可正确识别
        ApplicationTypeEnum appEnum = getAppById(curAppId);
        // Only the CM and RPT application numbers are recognized; any other id ends the push here.
        if (appEnum == null) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, String.format(ResManager.loadKDString("应用标识无法识别 %s", "EADataPushApi_10", "fi-bcm-formplugin"), curAppId)));
            return result;
        }

        // 校验当前用户是否有该体系权限
        if (!MemberPermHelper.getLimitedModelListByUser(appEnum).contains(modelId)) {
            // getLimitedModelListByUser gives the model ids the user may manage in that
            // application, and the scheme's model must be among them.
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, ResManager.loadKDString("您没有当前体系的管理权，请授权后重试", "EADataPushApi_9", "fi-bcm-formplugin")));
            return result;
        }
        // 提取方案校验
        String msg = checkScheDy(scheDy);
        // checkScheDy returns "" when the scheme is usable, so any non-empty text is a failure
        // reason.
        if (StringUtils.isNotEmpty(msg)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, msg));
            return result;
        }

        // 缓存表名，避免并发推送数据
        String tablename = scheDy.getString("tablename");

        // 获取默认维度
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(scheDy, modelId);
        // The dimension log becomes the detail of the success message, so it is built before the
        // lock is taken and the export runs.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimF7Logs = EADataPushUtil.buildLogOfDimension(f7data,modelNumber);

        // The cache key works as a per-table lock: any non-empty value means another push into the
        // same table is in progress, since each run drops and recreates that table. The check and
        // the put are one step, so of two requests arriving at the same moment only one passes.
        // The lock expires after 1200 seconds even if the finally block never runs, so a crashed
        // run cannot block the table forever; a push longer than that loses its protection.
        Object key = AppCacheServiceHelper.putIfAbsent(EADataPushApi.EA_TABLE_KEY_PREFIX + tablename, "1", 1200);
        if (key != null && !"".equals(key.toString())) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, ResManager.loadKDString("该方案数据正在推送中，请稍后再试！", "EADataPushDBTask_2", "fi-bcm-formplugin")));
            return result;
        }
        // The push runs under the lock, and the finally block releases it on success, on
        // KDBizException and on any other exception, which still propagates to the caller.
        try {
            // 核心导出方法
            Map<String, Object> opeResult = exportDataToDB(modelId, f7data, scheDy);
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeSucess, dimF7Logs));
            // exportDataToDB always puts "totalData", so the row count comes from it; the log is
            // saved with result "true" and an empty reason.
            saveOpeLogOfOlaoData(Boolean.TRUE.toString(), "", opeResult.size() > 0 ? (Integer) opeResult.get("totalData") : 0, scheDy, modelId, f7data, executor);
        } catch (KDBizException e) {
            // On a business exception, its message replaces the templated text and a failure log
            // with zero rows is saved.
            result.put("msg", e.getMessage());
            saveOpeLogOfOlaoData(Boolean.FALSE.toString(), e.getMessage(), 0, scheDy, modelId, f7data, executor);
            return result;
        } finally {
            AppCacheServiceHelper.remove(EADataPushApi.EA_TABLE_KEY_PREFIX + tablename);
        }

        // On success the map holds "msg" filled with the success word and the dimension log.
        return result;
    }

    /**
     * 根据应用标识获取应用对象
     *
     * @param curAppId
     * @return
     */
    private static ApplicationTypeEnum getAppById(String curAppId) {
        // Compares the given id with each enum's application number exactly, letter case included.
        if (ApplicationTypeEnum.CM.getAppnum().equals(curAppId)) {
            return ApplicationTypeEnum.CM;
        } else if (ApplicationTypeEnum.RPT.getAppnum().equals(curAppId)) {
            return ApplicationTypeEnum.RPT;
        }
        return null;
    }

    /**
     * 保存任务操作数据
     *
     * @param opeResult
     * @param reason
     * @param totalnum
     * @param scheDy
     * @param modelId
     * @param f7data
     * @param executor
     */
    private static void saveOpeLogOfOlaoData(String opeResult, String reason, Integer totalnum, DynamicObject scheDy, long modelId, Map<String, List<Map<String, String>>> f7data, long executor) {
        // The log record is built and saved in an asynchronous task, so the caller returns without
        // waiting for the save.
        BatchProcessHelper.handleAsync(() -> {
            DynamicObject dyLog = BusinessDataServiceHelper.newDynamicObject("bcm_olapdata_opelog");
            dyLog.set("model", modelId);
            boolean isSuccess = Boolean.TRUE.toString().equals(opeResult);
            // operesult stores "1" for success and "2" for failure; any opeResult text other than
            // "true" counts as failure.
            dyLog.set("operesult", isSuccess ? "1" : "2");
            dyLog.set("opetype", ModelOlapDataOpeLogEnum.OPE_TASK.getCode());
            dyLog.set("reason", reason);
            dyLog.set("scheme", scheDy.getLong("id"));
            // dimcombs gets the readable member list of each dimension that has selections, built
            // by compDims.
            dyLog.set("dimcombs", compDims(f7data, modelId));
            dyLog.set("tablename", scheDy.getString("tablename"));
            dyLog.set("iscontaindydata", scheDy.getBoolean("iscontaindydata") ? "1" : "0");
            dyLog.set("totalnum", totalnum);
            // The trace id is read from the request context inside the asynchronous task, not on
            // the calling thread.
            dyLog.set("traceid", RequestContext.get().getTraceId());
            dyLog.set("creator",executor);
            dyLog.set("createtime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyLog});
        });
    }

    /**
     * 拼接多选维度信息
     *
     * @param f7data
     * @param modelId
     * @return
     */
    private static String compDims(Map<String, List<Map<String, String>>> f7data, long modelId) {
        // key number value number;name
        Map<String, String> dimNum2Names = MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId)).values().stream()
                .map(x -> x.split(";"))
                .collect(Collectors.toMap(k -> k[0].toLowerCase(Locale.ENGLISH), v -> v[1], (k, v) -> k));
        // dimNum2Names is built from values of the form "number;name" and keyed by the lower-cased
        // number, keeping the first name on duplicate keys; each value needs a ';' for the split
        // to yield a name.
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            List<Map<String, String>> members = next.getValue();
            // Dimensions with an empty member list are left out; for key "entity" with members A
            // (name Alpha) and B (name Beta) the appended text is "entity <dimension name>:A
            // Alpha;B Beta; ".
            if (members.size() > 0) {
                String dimNum = next.getKey();
                // f7data keys are looked up as they are, so a key that is not a lower-case
                // dimension number finds no name and StringBuilder appends "null".
                String dimName = dimNum2Names.get(dimNum);
                sb.append(dimNum).append(" ").append(dimName).append(":");
                members.forEach(x -> sb.append(x.get("number")).append(" ").append(x.get("name")).append(";"));
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * 检查提取方案及其体系、提取类型、表名和方案成员是否有效
     *
     * @param scheDy
     * @return
     */
    private static String checkScheDy(DynamicObject scheDy) {

        // Returns the first problem found as a localized message, or "" when the model, the model
        // record, the export type, the table name and every entry member all check out.
        if (scheDy == null) {
            return ResManager.loadKDString("提取方案未找到，请检查对应方案是否存在", "EADataPushApi_0", "fi-bcm-formplugin");
        }
        Object model = scheDy.get("model");
        if (model == null) {
            return ResManager.loadKDString("提取方案的体系为空，请联系管理员", "EADataPushApi_1", "fi-bcm-formplugin");
        }
        // Here the model is cast to DynamicObject unconditionally, while the caller also accepts a
        // plain id.
        long modelId = ((DynamicObject) model).getLong("id");
        // Confirms that the referenced model still exists in bcm_model.
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", modelId).toArray())) {
            return ResManager.loadKDString("提取方案对应的体系未找到，请检查对应体系是否存在", "EADataPushApi_2", "fi-bcm-formplugin");
        }
        // exprtype must equal the string "0", which the message names as the database export type.
        if (!"0".equals(scheDy.get("exprtype"))) {
            return ResManager.loadKDString("提取类型必须是“数据库”，请检查对应提取方案", "EADataPushApi_3", "fi-bcm-formplugin");
        }
        if (StringUtils.isEmpty(scheDy.getString("tablename"))) {
            return ResManager.loadKDString("表名未找到，请连续管理员", "EADataPushApi_4", "fi-bcm-formplugin");
        }

        // 检查方案成员的pid,id是否有效
        DynamicObjectCollection entryDys = scheDy.getDynamicObjectCollection("commembentry");
        // Each entry's member is resolved against its dimension's member model by member id and
        // pid; the first entry that does not resolve stops the loop and its dimension number is
        // named.
        for (DynamicObject entry : entryDys) {
            DynamicObject dimension = entry.getDynamicObject("comdimension");
            String dimNumber = dimension.getString("number");
            String memberModel = dimension.getString("membermodel");
            long pid = entry.getLong("pid");
            Long mid = entry.getLong("commembid");
            DynamicObject memOrPro = EADataPushUtil.queryMemberById(memberModel, mid, pid, modelId);
            if (memOrPro == null) {
                return String.format(ResManager.loadKDString("方案中的%s维度有成员已被删除，请重新设置方案！", "EADataPushBillPlugin_14", "fi-bcm-formplugin"), dimNumber);
            }
        }

        return "";
    }

    /**
     * 处理数据 api提取
     *
     * @param sql
     * @return
     */
    private static Map<String, Object> dealWithApiExp(SQLBuilder sql, long modelId, DynamicObject scheme, Set<String> entityIdNodeSet, Set<String> processNumNodeSet) {
        // Logs the assembled query as JSON before the select fields are added.
        LOG.info("dealWithApiExp生成动态sql:" + JSON.toJSONString(sql));
        List<String> tableFieIdList = getDims(modelId).get("dimsUpperCase");
        // selectFieldList is the same list object as tableFieIdList, so adding FMONEY below also
        // adds it to the columns later used to create the table; the select fields were already
        // copied into an array, so the cube query's select list does not get FMONEY.
        List<String> selectFieldList = tableFieIdList;
        sql.addSelectField(selectFieldList.toArray(new String[]{}));
        // 排除动态数据
        sql.setExcludeDynaData(!scheme.getBoolean("iscontaindydata"));

        selectFieldList.add(FIELD_FMONEY);
        // Entity ids arrive from assemOlapSql as strings and are trimmed before parsing; a
        // non-numeric id throws NumberFormatException.
        List<Long> entityIdList = entityIdNodeSet.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        // 处理DC的币别 key-dc和ec； value-币别
        Map<String, Set<String>> DCCurrencyMap = EADataPushUtil.getDCCurrency(modelId, entityIdList, Lists.newArrayList(processNumNodeSet.iterator()));
        // Copies each currency set into a list under the same key.
        Map<String, List<String>> DC2CurrencyMap = new HashMap<>(16);
        DCCurrencyMap.forEach((k, v) -> {
            DC2CurrencyMap.put(k, new ArrayList<>(v));
        });
        // 增加节点的主币查询条件 key组织标识，值币别；同一个组织中为区分币别调整数据
        Map<String, String> nodeCurrMap = EADataPushUtil.addNodeCurrency(sql.getCubecatalog(), entityIdList);
        // 动态添加组织的筛选条件　不是所有组织　有数据的节点+所有的父节点
        List<String> orgEntityList = EADataPushUtil.queryDataByDime(sql, modelId, "Entity", "bcm_entitymembertree");
        // 开启多线程执行
        String tableName = scheme.getString("tablename");
        Gson gson = new Gson();
        // The builder travels as a JSON string so that each task can rebuild its own copy and
        // change its filters without affecting the others.
        String sqlStr = gson.toJson(sql);
        long startTime = System.currentTimeMillis();//获取开始时间

        // Recreates the table and returns the summed row count of all entity tasks.
        int totalData = runInThread(sqlStr, orgEntityList, selectFieldList, tableName, tableFieIdList, modelId, DC2CurrencyMap, nodeCurrMap);

        long timeConsuming = System.currentTimeMillis() - startTime; //获取耗时
        LOG.info("数据导出成功,总数据:" + totalData);
        LOG.info("总共耗时:" + timeConsuming);

        // The returned map holds only "totalData".
        Map<String, Object> result = new ConcurrentHashMap<>();
        result.put("totalData", totalData);
        return result;
    }


    /**
     * 开启多线程,对query的数据进行轮询，并入表
     *
     * @param sqlStr           sql语句
     * @param orgEntityList    组织
     * @param selectFieldList  列字段
     * @param tableName        表名
     * @param tableFieIdList   表字段
     * @param modelId          体系id
     * @param DC2CurrencyMap   结节类型数据的币别s
     */
    private static int runInThread(String sqlStr, List<String> orgEntityList, List<String> selectFieldList, String tableName, List<String> tableFieIdList, long modelId, Map<String, List<String>> DC2CurrencyMap, Map<String, String> nodeCurrMap) {
        //每次运行前先删除原始的数据和重新建表
        EADataPushUtil.dropTable(tableName);
        // The target table is dropped and created again before any task inserts, so each push
        // replaces the previous contents; its columns come from addFToFieId applied to the
        // dimension fields, which by now include FMONEY.
        EADataPushUtil.createTable(EADataPushUtil.addFToFieId(tableFieIdList), tableName);
        // 查询并入表
        return queryOlapDataAndInsert(sqlStr, orgEntityList, selectFieldList, tableName, modelId, DC2CurrencyMap, nodeCurrMap);
    }

    /**
     * 按组织多线程查询数据并入表
     *
     * @param sqlStr          sql语句
     * @param entities        组织
     * @param selectFieldList 列字段
     * @param table           表名
     * @param modelId         体系id
     * @param DC2CurrencyMap  结节类型数据的币别
     */
    public static int queryOlapDataAndInsert(String sqlStr, List<String> entities, List<String> selectFieldList, String table, Long modelId,
                                             Map<String, List<String>> DC2CurrencyMap, Map<String, String> nodeCurrMap) {

        // Builds one Callable per entity; all tasks insert into the same table and each returns
        // its own inserted count.
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        for (String entity : entities) {
            runners.add(() -> {
                Gson gson = new Gson();
                // Rebuilding the builder from JSON inside the task gives it a private copy, so the
                // filter edits below affect only this entity.
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);

                // 移除过滤条件里面的组织，替换为运行吗单个的组织
                sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair("Entity", new String[]{entity}));

                List<Object[]> resultList = new ArrayList<>(1024);
                List<Object> sqlParams = new ArrayList<>(16);
                int totalCount = 0;

                //判断调整过程是否包含 不同币调整过程
                Map<String, String> dataMap = EADataPushUtil.dealWithDataByProcess(sql,modelId);
                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");
                // 添加币别移除过程
                EADataPushUtil.transformSqlByECOrDC(sql, DC2CurrencyMap, nodeCurrMap, entity);
                // sqlParams holds a generated id at position 0 before the selected values, so the
                // process column sits one place further on; if process is the fourth select field
                // (index 3), it is written at index 4.
                int processIndex = EADataPushUtil.getSelectFieldIndex(selectFieldList, "process") + 1;
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
                try {
                    // Every row read is buffered in resultList, and the inserts for this entity
                    // start only after the reader is done.
                    while (resultSet.next()) {
                        // 每次读取一行后，清空缓存
                        sqlParams.clear();
                        // Each row gets a fresh global long id as its first value.
                        sqlParams.add(GlobalIdUtil.genGlobalLongId());
                        Row row = resultSet.getRow();
                        selectFieldList.forEach(e -> {
                            Object value = row.getString(e);
                            sqlParams.add(value);
                        });
                        String currency = row.getString("Currency");
                        String process = row.getString("Process");
                        // An IRpt row whose currency equals the entity's main currency, ignoring
                        // case, is stored as EIRpt, and a matching RAdj row as ERAdj, but only
                        // when the matching process flag above is set.
                        if (isContainsEIRpt && "IRpt".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            //相同币别DC取值不调整
                            sqlParams.set(processIndex, "EIRpt");
                        } else if (isContainsERAdj && "RAdj".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            sqlParams.set(processIndex, "ERAdj");
                        }
                        resultList.add(sqlParams.toArray());
                    }

                } catch (Exception e) {
                    // A read failure is logged and rethrown unchecked, which fails this task; the
                    // reader is closed either way.
                    LOG.error("异常报错：" + e);
                    throw new RuntimeException(e);
                } finally {
                    resultSet.close();
                }
                // 入库  多线程数据是落入同一张表的
                totalCount = EADataPushUtil.pollAndInsertData(resultList, totalCount, EADataPushUtil.addFToFieId(selectFieldList), table);

                return totalCount;
            });
        }


        // runInWaiting4Thread runs the tasks and returns their counts, which are summed into the
        // total.
        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData += countList.get(i);
        }
        return totalData;
    }


    /**
     * 导出数据
     *
     * @param modelId
     * @param f7data
     * @param scheme
     */
    private static Map<String, Object> exportDataToDB(long modelId, Map<String, List<Map<String, String>>> f7data, DynamicObject scheme) {
        // 获取模型数据  组装动态的sql
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // assemOlapSql fills the builder's filters and the two node sets, and dealWithApiExp then
        // uses the sets for currency lookups, so these calls must run in this order.
        SQLBuilder sql = new SQLBuilder(modelNumber);
        // 用于后续处理节点ec dc 获取对应的主币
        Set<String> entityIdNodeSet = new HashSet<>(16);
        Set<String> processNumNodeSet = new HashSet<>(16);
        assemOlapSql(modelId, f7data, sql, entityIdNodeSet, processNumNodeSet);
        return dealWithApiExp(sql, modelId, scheme, entityIdNodeSet, processNumNodeSet);
    }


    /**
     * 组装olap的sql
     *
     * @param modelId
     * @param f7data
     * @param sql
     */

    private static void assemOlapSql(long modelId, Map<String, List<Map<String, String>>> f7data, SQLBuilder sql, Set<String> entityIdNodeSet, Set<String> processNumNodeSet) {
        // The three lists from getDims are parallel: index i gives the lower-case key used to look
        // up f7data, the field name used in the filter and the member model.
        Map<String, List<String>> mapData = getDims(modelId);
        // 因为所有的维度成员都需要查询一下，所以这里不能是null
        List<String> dims = mapData.get("dims");
        List<String> tableFieIdList = mapData.get("dimsUpperCase");
        List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");

        for (int i = 0; i < dims.size(); i++) {
            String tableFieId = tableFieIdList.get(i);
            String actionId = dims.get(i);
            String memberModel = dimsMemberModelList.get(i);

            // A dimension with no selection in f7data gets no filter, so the query is not narrowed
            // on it.
            List<Map<String, String>> filterList = f7data.get(actionId);
            List<String> filterValueList = new ArrayList<>(10);
            if (!CollectionUtils.isEmpty(filterList)) {
                //添加 单选处理
                for (Map<String, String> dataMap : filterList) {
                    // Entries whose dimKey differs from the current lower-case dimension are
                    // ignored.
                    if (actionId.equals(dataMap.get(DIM_KEY))) {
                        String range = dataMap.get(FIELD_SCOPE);
                        // Scope "10" adds only the member's number, and also records the member's
                        // id for Entity or its number for Process, for later currency handling.
                        if ("10".equals(range)) {//单选
                            filterValueList.add(dataMap.get(FIELD_NUMBER));
                            if ("Entity".equalsIgnoreCase(actionId)) {
                                entityIdNodeSet.add(dataMap.get("id"));
                            }
                            if ("Process".equalsIgnoreCase(actionId)) {
                                processNumNodeSet.add(dataMap.get(FIELD_NUMBER));
                            }
                            continue;
                        } else {
                            // Other scopes look up the member's number, then expand the member by
                            // the numeric range code; the result map supplies "ids" and "numbers",
                            // and every number becomes a filter value.
                            String member = MemberReader.findMemberById(modelId, memberModel, Long.valueOf(String.valueOf(Long.parseLong(dataMap.get("id"))))).getNumber();
                            Map<String, Set<String>> result = QueryMemberDetailsHelper.getMemberIdsByRange(memberModel, Long.valueOf(String.valueOf(Long.parseLong(dataMap.get("id")))), member, Integer.parseInt(range), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                            if ("Entity".equalsIgnoreCase(actionId)) {
                                entityIdNodeSet.addAll(result.get("ids"));
                            }
                            if ("Process".equalsIgnoreCase(actionId)) {
                                processNumNodeSet.addAll(result.get("numbers"));
                            }
                            result.get("numbers").forEach(data -> filterValueList.add(data));
                        }
                    }
                }

                // The filter is added only when at least one number was collected.
                if (CollectionUtils.isNotEmpty(filterValueList)) {
                    sql.addFilter(tableFieId, filterValueList.toArray(new String[]{}));
                }

                // When Process had selections but no process number was recorded, the process
                // numbers are taken from the data matching the filters added so far.
                if ("Process".equalsIgnoreCase(actionId) && CollectionUtils.isEmpty(processNumNodeSet)) {
                    processNumNodeSet.addAll(EADataPushUtil.queryDataByDime(sql, modelId, "Process", "bcm_processmembertree"));
                }
            }
        }
    }

    /**
     * 获取维度属性 维度编码、小写的维度编码和成员模型
     *
     * @param modelId
     * @return
     */
    private static Map<String, List<String>> getDims(long modelId) {
        // Returns three parallel lists under "dims", "dimsUpperCase" and "dimsMemberModelList", in
        // the order given by sortDims.
        Map<String, List<String>> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        DynamicObjectCollection dyObjectList = getAllDimsInfo(modelId);
        List<DynamicObject> dynamicObjects = EADataPushUtil.sortDims(dyObjectList);
        dynamicObjects.forEach(dyObj -> {
            // Lower-casing uses Locale.ENGLISH so the keys do not depend on the server's default
            // locale; the list under "dimsUpperCase" keeps each number exactly as stored.
            dims.add(dyObj.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString(FIELD_NUMBER));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        // Each call builds new lists, so a caller may add to them without affecting other calls.
        return mapData;
    }

    /**
     * 获取指定体系的所有维度,维度成员源类型
     */
    private static DynamicObjectCollection getAllDimsInfo(long modelId) {
        // Reads every dimension of the model as plain query rows rather than loaded entities.
        QFilter qf = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,issysdimension,membermodel,dseq", qf.toArray());
    }

}
