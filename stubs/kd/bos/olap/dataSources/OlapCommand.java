// Stand-in for the host platform: a save, a query or a function call sent to a cube.
package kd.bos.olap.dataSources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;

public class OlapCommand {
    private final OlapConnection connection;
    private final Object command;

    public OlapCommand(OlapConnection connection, FunctionCommandInfo function) {
        this.connection = connection;
        this.command = function;
    }

    public OlapCommand(OlapConnection connection, SaveCommandInfo save) {
        this.connection = connection;
        this.command = save;
    }

    public OlapCommand(OlapConnection connection, SelectCommandInfo select) {
        this.connection = connection;
        this.command = select;
    }

    /** Writes the cells; returns the transaction id. */
    public long executeSave(CellSet cellSet) {
        return connection.getCube().save((SaveCommandInfo) command, cellSet);
    }

    public CellSet executeSelect() {
        return connection.getCube().select((SelectCommandInfo) command);
    }

    /**
     * Functions: "queryTransactionCommandInfo" (parameter transactionIds, a JSON array; result commands,
     * a JSON array of the transactions' commands) and "queryTransactionTraceInfo" (parameters cellKey, a
     * JSON object of dimension to member, measureName, deadlineTime "yyyy-MM-dd HH:mm:ss" or empty for
     * all, limit, nextToken; result history, a JSON array of {transactionId, traceId, time, value}, and
     * nextToken, empty when there is no more); "getFactors" (parameters dimension, member; result factors,
     * a JSON object of each member that adds into it to its factor).
     */
    public PropertyBag executeFunction() {
        FunctionCommandInfo f = (FunctionCommandInfo) command;
        PropertyBag in = f.getParameters();
        PropertyBag out = new PropertyBag();
        OlapCube cube = connection.getCube();
        if ("queryTransactionCommandInfo".equals(f.getFunctionName())) {
            List<String> commands = new ArrayList<>();
            for (Object id : JSON.parseArray(in.get("transactionIds"))) {
                String cmd = cube.getTransactionCommand(Long.parseLong(id.toString()));
                if (cmd != null) {
                    commands.add(cmd);
                }
            }
            out.set("commands", JSON.toJSONString(commands));
        } else if ("queryTransactionTraceInfo".equals(f.getFunctionName())) {
            Map<String, String> members = new LinkedHashMap<>();
            JSONObject key = JSON.parseObject(in.get("cellKey"));
            for (String dim : key.keySet()) {
                members.put(dim, key.getString(dim));
            }
            Date from = parseTime(in.get("deadlineTime"));
            List<OlapCube.HistoryEntry> all = cube.getHistory(members, in.get("measureName"), from);
            int offset = isBlank(in.get("nextToken")) ? 0 : Integer.parseInt(in.get("nextToken").trim());
            int limit = isBlank(in.get("limit")) ? all.size() : Integer.parseInt(in.get("limit").trim());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = offset; i < all.size() && rows.size() < limit; i++) {
                OlapCube.HistoryEntry h = all.get(i);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("transactionId", h.transactionId);
                row.put("traceId", h.traceId);
                row.put("time", OlapCube.format(h.time));
                row.put("value", h.value == null ? null : h.value.toString());
                rows.add(row);
            }
            int next = offset + rows.size();
            out.set("history", JSON.toJSONString(rows));
            out.set("nextToken", next < all.size() ? String.valueOf(next) : "");
        } else if ("getFactors".equals(f.getFunctionName())) {
            out.set("factors", JSON.toJSONString(cube.getAggFactors(in.get("dimension"), in.get("member"))));
        } else {
            throw new IllegalArgumentException("unknown store function " + f.getFunctionName());
        }
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Date parseTime(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + text, e);
        }
    }
}
