/*
 * Wraps the OLAP trace functions and the trace operation log in static calls used by the trace
 * forms. queryTransactionTraceInfo sends a cell key, deadline and paging token to the OLAP
 * function of the same name and parses the returned history JSON into TransactionTraceInfo rows.
 * It then fills in usernames from the bcm_traceoplog log, using the unique id taken from each
 * trace id, and wraps the rows in an OlapTraceResult. queryTransactionCommandInfo fetches the
 * first command of one transaction. queryDetailByTraceid turns a hex trace id into readable log
 * lines plus the numbers of matching business rules.
 */
package kd.fi.bcm.formplugin.olap;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logorm.LogORM;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class OlapOpTraceUtil {




    /**
     * Returns the current moment moved back ten days, keeping the time of day. Calendar is lenient
     * by default, so on 5 January the day of year becomes -5 and rolls over to 26 December of the
     * previous year.
     */
    public static Date getDefaultTime() {
        Date nowDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 10);
        nowDate = calendar.getTime();
        return nowDate;
    }

    /**
     * The hex trace id is converted back to its numeric id. That decimal string yields both the
     * unique id used for the log query and the rule id. Up to 100 log rows are read, and each is
     * written as five labelled lines.
     */
    public static String queryDetailByTraceid(long modelid, String traceid) {
        String olaptraceid = String.valueOf(TraceIdUtil.hexToId(traceid));
        long uniqueid = OlapComTraceUtil.subUniqueidFromOlap(olaptraceid);
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("uniqueid", "=", uniqueid);
        DynamicObjectCollection doc = logORM.query("bcm_traceoplog","opname,opdesc,detail,opdate,traceid", new QFilter[] { qFilter },100,0);
        StringBuilder sb = new StringBuilder();
        if (doc != null && !doc.isEmpty()) {
            for(DynamicObject obj : doc) {
                sb.append(ResManager.loadKDString("操作名称：", "OlapOpTraceUtil_1", "fi-bcm-formplugin", new Object[0])).append(obj.getString("opname")).append("\n");
                sb.append(ResManager.loadKDString("上机操作时间：", "OlapOpTraceUtil_4", "fi-bcm-formplugin", new Object[0])).append(obj.getString("opdate")).append("\n");
                sb.append("traceid:").append(obj.getString("traceid")).append("\n");
                sb.append(ResManager.loadKDString("操作描述：", "OlapOpTraceUtil_2", "fi-bcm-formplugin", new Object[0])).append(obj.getString("opdesc")).append("\n");
                sb.append(ResManager.loadKDString("操作细节：", "OlapOpTraceUtil_3", "fi-bcm-formplugin", new Object[0])).append(obj.getString("detail")).append("\n");
            }
        }
        // The rule section is added unless queryRule returns null; an empty rule list still adds
        // the label.
        String rmsg = queryRule(modelid, OlapComTraceUtil.subRuleIdFromOlap(olaptraceid));
        if(rmsg != null) {
            sb.append(ResManager.loadKDString("执行的规则编码：", "OlapOpTraceUtil_5", "fi-bcm-formplugin", new Object[0])).append(rmsg) ;
        }
        return sb.toString();
    }

    /**
     * Compares rid with OlapComTraceUtil.subRuleId of every business rule id in the model and
     * joins the matching numbers with commas. No match gives an empty string, while the early
     * return gives null.
     */
    public static String queryRule(long modelid, String rid) {
        if("00000000".equals(rid)) {
            return null;
        }
        QFilter qf = new QFilter("model", "=", modelid);
        DynamicObjectCollection bizs = QueryServiceHelper.query("bcm_bizruleentity", "id,number", new QFilter[]{qf});
        List<String> nums = new ArrayList<>();
        if(bizs != null) {
            bizs.forEach(biz-> {
                String id = biz.getString("id");
                if(rid.equals(OlapComTraceUtil.subRuleId(id))) {
                    nums.add(biz.getString("number"));
                }
            });
        }
        return Joiner.on(",").join(nums);
    }

    /**
     * Passes the transaction id inside a one-element bracketed list and parses the returned
     * "commands" JSON as a list of strings. Only the first command is returned, and a parse
     * failure or an empty list gives an empty string.
     */
    public static String queryTransactionCommandInfo(String cube, String transactionId) {
        OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cube);
        PropertyBag bag = new PropertyBag();
        bag.set("transactionIds", "[" + transactionId + "]");
        OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo("queryTransactionCommandInfo", bag));
        PropertyBag result = olapCommand.executeFunction();
        String commands = result.get("commands");
        System.out.println("返回的结果：" + commands);
        ObjectMapper mapper = new ObjectMapper();
        JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, String.class);
        List<String> commandList = new ArrayList();
        try {
            commandList = (List) mapper.readValue(commands, javaType);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return commandList.isEmpty() ? "" : commandList.get(0);
    }

    /**
     * All parameters are sent as strings: the cell map as a JSON object, top as the row limit, and
     * the measure fixed to FMONEY. Any exception, including a failed parse of the history JSON,
     * becomes a result that holds only an error message, with no rows or token.
     */
    public static OlapTraceResult queryTransactionTraceInfo(String cube, Map<String, String> comb, String deadlineTime, String nextToken, int top) {
        try {
            PropertyBag bag = new PropertyBag();
             bag.set("cellKey" ,  JSONObject.toJSON(comb).toString());
             bag.set("deadlineTime", deadlineTime);
            bag.set("limit", String.valueOf(top));
             bag.set("nextToken", nextToken);
             bag.set("measureName", "FMONEY");
             OlapCommand olapCommand = new OlapCommand(OlapServiceHelper.getOlapConnection(cube), new FunctionCommandInfo("queryTransactionTraceInfo", bag));
             PropertyBag result = olapCommand.executeFunction();
            String rows = result.get("history");
            ObjectMapper mapper = new ObjectMapper();
            JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
            List<TransactionTraceInfo> infoList = new ArrayList();
            try {
                infoList = (List) mapper.readValue(rows, javaType);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                throw e;
            }
            // Usernames are looked up only after the rows are parsed; a parse failure gives the
            // error result.
            fillTracemsg(infoList);
            // The token for the following page comes from the same function result as the rows.
            nextToken = result.get("nextToken");
            OlapTraceResult otc = new OlapTraceResult();
            otc.setInfoList(infoList);
            otc.setNextToken(nextToken);
            return otc;
        } catch (Exception e) {
            OlapTraceResult otc = new OlapTraceResult();
            otc.setError(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            return otc;
        }
    }
    /**
     * Uses a default page size of 10 rows.
     */
    public static OlapTraceResult queryTransactionTraceInfo(String cube, Map<String, String> comb, String deadlineTime, String nextToken) {
        return queryTransactionTraceInfo(cube, comb, deadlineTime, nextToken, 10);
    }

    /**
     * Maps each trace id to its unique id, reads up to 100 log rows with those ids and sets each
     * row's username from them. If the log returns nothing, the list is left untouched. Otherwise
     * rows with no trace id or no log entry get a null username.
     */
    private static void fillTracemsg(List<TransactionTraceInfo> tis) {
        Map<Long, Long> tidtounid = new HashMap<>();
        tis.forEach(info-> {
            if(info.getTraceId() != null) {
                long uid = OlapComTraceUtil.subUniqueidFromOlap(info.getTraceId().toString());
                tidtounid.put(info.getTraceId(), uid);
            }
        });
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("uniqueid", "in", tidtounid.values());
        DynamicObjectCollection doc = logORM.query("bcm_traceoplog","uniqueid,username", new QFilter[] { qFilter },100,0);
        Map<Long, String> usermap = new HashMap<>();
        if (doc != null && !doc.isEmpty()) {
            for(DynamicObject obj : doc) {
                long uid = obj.getLong("uniqueid");
                String username = obj.getString("username");
                usermap.put(uid, username);
            }
        } else {
            return;
        }
        for(TransactionTraceInfo tti : tis) {
            tti.setUsername(usermap.get(tidtounid.get(tti.getTraceId())));
        }

    }

}
