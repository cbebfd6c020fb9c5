/*
 * Prepares consolidation data for pushing into a staging table on the bcm route. It turns a
 * scheme's member entries into F7 selections grouped by dimension, and it puts dimensions in a
 * fixed order. It also rewrites the filters of an SQLBuilder in place. dealWithDataByProcess maps
 * EIRpt and ERAdj to IRpt and RAdj. transformSqlByECOrDC expands EC and DC into concrete
 * currencies, using maps such as those built by getDCCurrency and addNodeCurrency. The table
 * helpers drop, create and fill the staging table: insertData puts the fid column first, and
 * pollAndInsertData flushes a buffered list of row arrays through it. buildLogOfDimension renders
 * the F7 map as a capped text summary.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EADataPushUtil {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EADataPushUtil.class);
    private static final String COMMEN_ENTRY = "commembentry";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SCOPE = "scope";

    /**
     * This column name gets the wider VARCHAR(2048) type in createTable, and addFToFieId leaves it
     * without the f prefix.
     */
    private static final String FMONEY = "FMONEY";

    /**
     * Fixed display order of preset dimensions, used by sortDims. Entries are lowercase because
     * they are compared with lowercased dimension numbers. A preset dimension whose number is not
     * listed here is left out of the sorted result.
     */
    private static final List<String> sortDims = Arrays.asList(new String[]{"entity","account","scenario","year","period","process","changetype","audittrail","internalcompany","currency","multigaap","mycompany","datasort"});

    /**
     * Groups the scheme's member entries into lists of F7 rows, keyed by lowercased dimension
     * number. Entries of the same dimension keep their entry order, so two entries for Entity give
     * key entity with two maps. A null lookup result raises a business exception that names the
     * dimension.
     */
    public static Map<String, List<Map<String, String>>> buildDefaultF7Data(DynamicObject scheDy, long modelId) {
        LOG.info("param is " + scheDy);
        Map<String, List<Map<String, String>>> f7datas = new HashMap<>(16);
        DynamicObjectCollection entryDys = scheDy.getDynamicObjectCollection(COMMEN_ENTRY);
        for (DynamicObject entry : entryDys) {
            DynamicObject dimension = entry.getDynamicObject("comdimension");
            String dimNumber = dimension.getString(FIELD_NUMBER);
            String memberModel = dimension.getString("membermodel");
            long pid = entry.getLong("pid");
            Long mid = entry.getLong("commembid");
            int range = entry.getInt("range");
            // pid decides the source: zero reads the member from the member cache of memberModel,
            // and any other value looks mid up as a defined property value.
            DynamicObject memOrPro = queryMemberById(memberModel, mid, pid, modelId);
            if (memOrPro == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("方案中的%s维度有成员已被删除，请重新设置方案！", "EADataPushBillPlugin_14", "fi-bcm-formplugin", new Object[0]), dimNumber));
            }
            buildF7SaveData(dimNumber.toLowerCase(Locale.ENGLISH), memOrPro, f7datas, String.valueOf(range), pid);
        }
        LOG.info("return data is " + String.join(",", f7datas.keySet()));
        return f7datas;
    }

    /**
     * Appends one row with id, scope, number, name, pid and dimKey to the list for key, creating
     * the list on first use. A pid of 0 is stored as an empty string rather than "0".
     */
    private static void buildF7SaveData(String key, DynamicObject member, Map<String, List<Map<String, String>>> f7datas, String range, long pid) {
        Map<String, String> map = new HashMap<>(16);
        map.put("id", member.getString("id"));
        map.put(FIELD_SCOPE, range);
        map.put(FIELD_NUMBER, member.getString("number"));
        map.put("name", member.getString("name"));
        map.put("pid", pid == 0 ? "" : String.valueOf(pid));
        map.put("dimKey", key);
        List<Map<String, String>> datas = f7datas.get(key);
        if (datas == null) {
            datas = new ArrayList<>(10);
            datas.add(map);
            f7datas.put(key, datas);
        } else {
            datas.add(map);
        }
    }


    /**
     * With pid 0, the id is read as a member of entityName from the model's cache. With any other
     * pid, the id is queried in bcm_definedpropertyvalue, and entityName and modelId are not used.
     * Only id, number and name are filled in either way.
     */
    public static DynamicObject queryMemberById(String entityName, Object id, long pid, long modelId) {
        if (pid == 0) {
            return getMemberByCache(entityName, id, modelId);
        }
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{filter});
    }

    /**
     * 从成员缓存读取成员并构造动态对象
     */
    private static DynamicObject getMemberByCache(String entityName, Object id, long modelId) {
        // String.valueOf followed by parseLong accepts the id as a Long or as a numeric string.
        // The result is a new object of entityName that carries only id, number and name.
        IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityName, Long.parseLong(String.valueOf(id)));
        DynamicObject memDy = BusinessDataServiceHelper.newDynamicObject(entityName);
        memDy.set("id", memberById.getId());
        memDy.set("number", memberById.getNumber());
        memDy.set("name", memberById.getName());
        return memDy;
    }

    /**
     * 维度排序
     */
    public static List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        // Splits rows on issysdimension: false goes to the custom list and true to the preset
        // list. The flag is cast to Boolean, so each row must carry it.
        List<DynamicObject> undifineDims = dyObject.stream().filter(x -> !(Boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> presetDims = dyObject.stream().filter(x -> (Boolean) x.get("issysdimension")).collect(Collectors.toList());

        List<DynamicObject> sortedDims = new ArrayList<>(16);

        // The outer loop runs over the fixed order and the inner loop over the presets, so presets
        // come out in sortDims order whatever the input order. For example, input Period, Entity,
        // Account yields Entity, Account, Period.
        for (int i = 0; i < sortDims.size(); i++) {
            for (int j = 0; j < presetDims.size(); j++) {
                String number = (String) presetDims.get(j).get(FIELD_NUMBER);
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        // Custom dimensions come after the presets, sorted by shortnumber ignoring case.
        List<DynamicObject> sortedUndifineDims = undifineDims.stream().sorted((dim1, dim2) -> dim1.get("shortnumber").toString().compareToIgnoreCase(dim2.get("shortnumber").toString())).collect(Collectors.toList());
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }

    /**
     * Returns the member numbers to query for one dimension. These are the values of the first
     * builder filter whose key matches dime ignoring case. When no such filter exists, they are
     * the numbers of all members of memberTree in the model. Duplicates are removed, keeping
     * first-seen order.
     */
    public static List<String> queryDataByDime(SQLBuilder sql, long modelId, String dime, String memberTree) {
        List<String> numberList = new ArrayList<>(16);
        List<Pair<String, String[]>> pairs = sql.getFilters().stream().filter(pair -> dime.equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pairs)) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObject[] list = BusinessDataServiceHelper.load(memberTree, FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : list) {
                numberList.add(entity.getString(FIELD_NUMBER));
            }
        } else {
            numberList = Arrays.asList(pairs.get(0).p2);
        }
        return numberList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Maps each entity number to the set of DC currencies resolved for it under each given
     * process. The set drops repeats, so two processes that both resolve to CNY leave one entry.
     */
    public static Map<String, Set<String>> getDCCurrency(long modelId, List<Long> entityIdList, List<String> processNumNodeList) {
        Map<String, Set<String>> DCDataMap = new HashMap<>();
        entityIdList.forEach(orgId -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            Set<String> DCSet = new HashSet<>(16);
            for (String bpNum : processNumNodeList) {
                Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "DC");
                DCSet.add(DCPair.p2);
            }
            DCDataMap.put(numberTreeNode.getNumber(), DCSet);
        });
        return DCDataMap;
    }

    /**
     * Maps each entity number to the currency stored on its entity node in cubecatalog.
     */
    public static Map<String, String> addNodeCurrency(String cubecatalog, List<Long> entityIdList) {
        Map<String, String> nodeCurrMap = new HashMap<>(16);
        for (Long orgId : entityIdList) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(cubecatalog, orgId);
            nodeCurrMap.put(node.getNumber(), node.getCurrency());
        }

        return nodeCurrMap;
    }

    /**
     * Drops the table on the bcm route only when it exists, so a call for a missing table does
     * nothing.
     */
    public static void dropTable(String table) {
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if (flag) {
            String dropSql = "drop table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            LOG.info("全量数据清除表成功! DBRoute:bcm table:" + table);
        }
    }

    /**
     * Builds one statement that creates the table only if it is not listed in KSQL_USERTABLES. The
     * table gets a fid bigint column, then one column per name: VARCHAR(50) for most, but
     * VARCHAR(2048) for FMONEY in any case. For names FACCOUNT and FMONEY the columns are fid,
     * FACCOUNT VARCHAR(50) and FMONEY VARCHAR(2048).
     */
    public static boolean createTable(List<String> tableFieIdList, String table) {
        String cont = "VARCHAR(50) DEFAULT '' NOT NULL";
        String fMoneyCont = "VARCHAR(2048) DEFAULT '' NOT NULL";
        StringBuilder sbDDL = new StringBuilder();
        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table)
                .append("')    CREATE TABLE ").append(table).append(" (");
        sbDDL.append("fid bigint default 0 not null,");
        int count = tableFieIdList.size();
        for (int i = 0; i < count; i++) {
            String fileId = tableFieIdList.get(i);
            String fileIdCont = FMONEY.equalsIgnoreCase(fileId) ? fMoneyCont : cont;
            String commaCont = i == count - 1 ? "" : ",";
            sbDDL.append(fileId).append(" ").append(fileIdCont).append(commaCont);
        }
        sbDDL.append(");");
        boolean result = DB.execute(new DBRoute("bcm"), sbDDL.toString());
        // Adds primary key PK_<table> on FID unless an index with that name exists, so repeated
        // calls leave an existing table as it is. The returned value reflects the create statement
        // only.
        DB.execute(
                new DBRoute("bcm"),
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_"
                        + table
                        + "') ALTER  TABLE "
                        + table
                        + " ADD CONSTRAINT PK_"
                        + table
                        + " PRIMARY KEY( FID );");
        return result;
    }

    /**
     * Prefixes each name with f and uppercases it, so account becomes FACCOUNT. Only the exact
     * string FMONEY is left unprefixed; because the check is case-sensitive, fmoney becomes
     * FFMONEY.
     */
    public static List<String> addFToFieId(List<String> fieIdList) {
        List<String> list = new ArrayList<>(10);
        fieIdList.forEach(fieId -> {
            String str = FMONEY.equals(fieId) ? fieId : "f" + fieId;
            list.add(str.toUpperCase(Locale.ENGLISH));
        });
        return list;
    }

    /**
     * Normalizes the Process filter: EIRpt and ERAdj are replaced by IRpt and RAdj, and their
     * presence is reported through the flags isContainsEIRpt and isContainsERAdj set to 1. The
     * builder's filter is rewritten only when a Process filter existed. When it was absent, the
     * list comes from all process members of the model and only sets the flags.
     */
    public static Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(pair -> "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (processPairs == null || processPairs.size() == 0) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("bcm_processmembertree", FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString(FIELD_NUMBER));
            }
        } else {
            processList = Arrays.asList(processPairs.get(0).p2);
        }
        processList = processList.stream().distinct().collect(Collectors.toList());
        if (processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }
        if (processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }
        // Example: filter values EIRpt, IRpt, ERAdj become IRpt, IRpt, RAdj, then IRpt, RAdj after
        // the second distinct. The old Process filter is removed and the new one is added at the
        // end of the filter list.
        if (processPairs != null && processPairs.size() > 0) {
            processList = processList.stream().distinct().collect(Collectors.toList());
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair("Process", processList.toArray(new String[0])));
        }
        LOG.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        return dataMap;
    }

    /**
     * When the Currency filter holds EC or DC, adds the concrete currencies for entity. EC takes
     * the node currency from nodeCurrMap, and DC takes the list from DCCurrencyMap, which must
     * then contain entity. EC and DC themselves stay in the list: EC, DC with node currency CNY
     * and DC list USD, CNY becomes EC, DC, CNY, USD. Without a Currency filter, or without EC or
     * DC in it, the builder is untouched.
     */
    public static void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap, String entity) {

        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream().filter(pair -> "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        List<String> currencyData = currencyPairs.size() == 0 ? new ArrayList<>() : Arrays.asList(currencyPairs.get(0).p2);
        // The values are copied into an ArrayList because the Arrays.asList view cannot grow.
        List<String> currencyList = new ArrayList<>(currencyData);
        if (currencyList.size() != 0 && (currencyList.contains("EC") || currencyList.contains("DC"))) {
            if (currencyList.contains("EC")) {
                currencyList.add(nodeCurrMap.get(entity));
                LOG.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
            }
            if (currencyList.contains("DC")) {
                List<String> setDCData = DCCurrencyMap.get(entity);
                currencyList.addAll(setDCData);
                LOG.info("组织:" + entity + "解析出DC:" + setDCData);
            }
            List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());
            sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair("Currency", dupCyList.toArray(new String[0])));
        }
    }

    /**
     * Returns the position of the last entry equal to field ignoring case, or 0 when none matches,
     * which is the same value as a match at the first position.
     */
    public static int getSelectFieldIndex(List<String> selectFieldList, String field) {
        int index = 0;
        for (int i = 0; i < selectFieldList.size(); i++) {
            String value = selectFieldList.get(i);
            if (field.equalsIgnoreCase(value)) {
                index = i;
            }
        }
        return index;
    }

    public static void insertData(List<Object[] > obParams, List<String >selectFieldList,String table ) {
        // Mutates the caller's list by putting fid first unless it is already there; each parameter
        // array must start with the fid value.
        if (selectFieldList.isEmpty() || !"fid".equalsIgnoreCase(selectFieldList.get(0))) {
            selectFieldList.add(0, "fid");
        }
        // After the fid step, the number of placeholders equals the column count. With fields
        // FACCOUNT, FMONEY and table T, the statement is insert into T(fid,FACCOUNT,FMONEY) values
        // (?,?,?), and each parameter array needs that many values in that order.
        String sbInsertFile = StringUtils.join(selectFieldList.toArray(), ",");
        StringBuilder sbInsertValueIndex = new StringBuilder();
        int size = selectFieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            sbInsertValueIndex.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + sbInsertFile + ") values (" + sbInsertValueIndex + ")";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
    }

    /**
     * Flushes the buffered rows, adds their count to the running total and clears the list so the
     * caller can refill it. An empty buffer runs no insert and returns the total unchanged.
     */
    public static int pollAndInsertData(List<Object[]> resultList, int totalCount, List<String> selectFieldList, String table) {
        if (resultList.size() > 0) {
            insertData(resultList, selectFieldList, table);
            totalCount += resultList.size();
            resultList.clear();
        }
        return totalCount;
    }
    /**
     * Renders each key's selections as key name：number name,number name followed by a semicolon
     * and a space. Keys with no rows, or whose dimension has no name in the model, are skipped.
     */
    public static String buildLogOfDimension(Map<String, List<Map<String, String>>> f7data, String modelNum) {
        // Each value is split on ; into number and name. Numbers are lowercased, and on duplicates
        // the first name wins.
        Map<String, String> dimNum2Names = MemberReader.getDimensionNumber2nameMap(modelNum).values().stream().map(x -> x.split(";")).collect(Collectors.toMap(k -> k[0].toLowerCase(Locale.ENGLISH), v -> v[1], (v1, v2) -> v1));
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = next.getKey();
            List<Map<String, String>> value = next.getValue();
            if (value.size() == 0) {
                continue;
            }
            String dimName = dimNum2Names.get(key.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(dimName)) {
                continue;
            }
            sb.append(key).append(" ").append(dimName).append('：');
            for (int i = 0; i < value.size(); i++) {
                Map<String, String> data = value.get(i);
                if (i == value.size() - 1) {
                    sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name"));
                } else {
                    sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name")).append(",");
                }
            }
            // The cap is checked only after a whole dimension is written. The text can therefore
            // exceed 490 characters by up to one dimension's entry before ... is appended and the
            // loop stops.
            if (sb.length() >= 490) {
                return sb.append("...").toString();
            }
            sb.append(";").append(" ");
        }

        return sb.toString();
    }
}
