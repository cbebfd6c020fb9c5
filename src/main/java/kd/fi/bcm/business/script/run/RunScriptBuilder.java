package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.computing.BizRuleScript;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Builds a cube script and runs it over the model's cube (BizRuleScript): the expressions "v(cell)=..." (appendV,
 * appendEqualSign, appendStr, ended by endRunExpress) are computed by one runs() over the dimension ranges added, e.g.
 * runs(scope("Entity@E01,Entity@E02"), "v('AuditTrail@EntityInput')=v('AuditTrail@ATTotal')"); a null right side
 * clears the cells; what it writes carries the source set (else R1).
 */
public class RunScriptBuilder {
    private Object sourceEnum;
    private final String modelnumber;
    private final Map<String, String[]> scopes = new LinkedHashMap<>(8);
    private final List<String> expressions = new ArrayList<>(8);
    private StringBuilder express = new StringBuilder();
    private static final kd.bos.threads.ThreadPool RUN_POOL =
            kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-runscript", 1, 4);
    private static final kd.bos.logging.Log LOG = kd.bos.logging.LogFactory.getLog(RunScriptBuilder.class);

    public RunScriptBuilder(String modelnumber) {
        this.modelnumber = modelnumber;
    }

    public void addDimensionScope(String number, String[] memberNumbers) {
        scopes.put(number, memberNumbers);
    }

    public void appendEqualSign() {
        express.append('=');
    }

    /** Appends script text; null (a clear) as null. */
    public void appendStr(Object text) {
        express.append(text == null ? "null" : text.toString());
    }

    /** Appends the cell of the dimension -> member pairs. */
    public void appendV(PairList leftpairList) {
        StringJoiner cell = new StringJoiner(",", "v('", "')");
        for (Object pair : leftpairList) {
            cell.add(((Pair<?, ?>) pair).p1 + "@" + ((Pair<?, ?>) pair).p2);
        }
        express.append(cell);
    }

    public void endRunExpress() {
        expressions.add(express.toString());
        express = new StringBuilder();
    }

    /** The script the builder runs. */
    public String toScript() {
        StringJoiner range = new StringJoiner(", ", "scope(", ")");
        for (Map.Entry<String, String[]> scope : scopes.entrySet()) {
            StringJoiner members = new StringJoiner(",");
            for (String member : scope.getValue()) {
                members.add(scope.getKey() + "@" + member);
            }
            range.add(com.alibaba.fastjson.JSON.toJSONString(members.toString()));
        }
        StringJoiner script = new StringJoiner(", ", "runs(" + range + ", ", ");");
        for (String expression : expressions) {
            script.add(com.alibaba.fastjson.JSON.toJSONString(expression));
        }
        return script.toString();
    }

    public void runScript() {
        runScript(false);
    }

    /** Runs the script now, or (async) on a background thread; a failure of the script is an IllegalArgumentException. */
    public void runScript(boolean async) {
        if (expressions.isEmpty()) {
            return;
        }
        String script = toScript();
        OlapSourceEnum source = sourceEnum instanceof OlapSourceEnum ? (OlapSourceEnum) sourceEnum : OlapSourceEnum.R1;
        Runnable run = () -> BizRuleScript.parse(script).run(modelnumber, new LinkedHashMap<>(), source);
        if (async) {
            RUN_POOL.submit(() -> {
                try {
                    run.run();
                } catch (RuntimeException e) {
                    LOG.error("run script error: " + script, e);
                    throw e;
                }
            });
        } else {
            run.run();
        }
    }

    public void setSourceEnum(Object sourceEnum) {
        this.sourceEnum = sourceEnum;
    }
}
