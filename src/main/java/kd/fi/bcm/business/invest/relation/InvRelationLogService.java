/*
 * Collects investment relation changes as text lines and writes them as one batch of operation
 * logs. Callers get an instance from one of two factories and call the log and collect methods as
 * changes happen. They then call saveLogs once per operation, which prefixes each line with the
 * context ids, writes the batch against the relation entity and clears the list. The static-change
 * switch gates only the two static collect methods; copy, recalculation and dynamic changes are
 * always recorded.
 */
package kd.fi.bcm.business.invest.relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.util.OperationLogUtil;

/**
 * Collects what an investment relation operation changed (static shareholdings, dynamic stock
 * ratios, copies, recalculations) as log lines and writes them as one operation log, on the
 * investment relation entity, when saveLogs is called.
 */
public class InvRelationLogService {

    /** The operations whose changes are logged, with their log names. */
    public enum OperationEnum {
        /**
         * Each name is both the log's operation name and, when nothing was collected, its only
         * description.
         */
        PAGE_SAVE("保存"),
        IMPORT_STATIC("引入静态持股"),
        IMPORT_DYNAMIC("引入动态持股"),
        CALCULATE("计算"),
        DISPATCH_CALCULATE("调度计算"),
        COPY("复制"),
        DISPATCH_COPY("调度复制"),
        BASE_SETTING("基础设置"),
        SPECIAL_FORMULA("特殊公式"),
        SPECIAL_RATE("特殊比例");

        private final String name;

        OperationEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final String ENTITY = "bcm_invrelation";

    private final InvRelationLogContext context;
    private final boolean withStaticChange;
    /**
     * Accumulates until saveLogs; getLines returns this live list.
     */
    private final List<String> lines = new ArrayList<>();

    private InvRelationLogService(InvRelationLogContext context, boolean withStaticChange) {
        this.context = context;
        this.withStaticChange = withStaticChange;
    }

    /** A log that records only the operation itself (no static shareholding rows). */
    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext logContext) {
        return new InvRelationLogService(logContext, false);
    }

    /** A log that also records each changed or deleted static shareholding row. */
    public static InvRelationLogService logWithStaticChange(InvRelationLogContext logContext) {
        return new InvRelationLogService(logContext, true);
    }

    public InvRelationLogContext getContext() {
        return context;
    }

    public List<String> getLines() {
        return lines;
    }

    public void logCopy(Map<String, Object> returnData) {
        // A null result is written as {}.
        lines.add("copy: " + (returnData == null ? "{}" : returnData.toString()));
    }

    public void logReCalculate(boolean calcStatic, boolean calcDynamic, int calcType, int calcRange, boolean ruleExc) {
        lines.add("recalculate: static=" + calcStatic + ", dynamic=" + calcDynamic + ", type=" + calcType
                + ", range=" + calcRange + ", rule=" + ruleExc);
    }

    public void logDynamicAddNew(DynamicObject newRow, DynamicObject changeType) {
        lines.add("dynamic add: " + describe(newRow) + changeTypeText(changeType));
    }

    public void logDynamicModify(DynamicObject newRow, DynamicObject oldRow, DynamicObject changeType) {
        lines.add("dynamic modify: " + describe(oldRow) + " -> " + describe(newRow) + changeTypeText(changeType));
    }

    public void logDynamicDelete(DynamicObject oldRow) {
        // A null row adds nothing here, while add and modify describe a null row as -.
        if (oldRow != null) {
            lines.add("dynamic delete: " + describe(oldRow));
        }
    }

    /** A static shareholding row saved; oldRows are the rows it replaces (empty for a new one). */
    public void collectStaticChange(DynamicObject newRow, Collection<? extends DynamicObject> oldRows) {
        if (!withStaticChange) {
            return;
        }
        // Without old rows the change is an add; otherwise there is one modify line per replaced
        // row, so a save replacing two rows yields two lines with the same new row.
        if (oldRows == null || oldRows.isEmpty()) {
            lines.add("static add: " + describe(newRow));
        } else {
            for (DynamicObject old : oldRows) {
                lines.add("static modify: " + describe(old) + " -> " + describe(newRow));
            }
        }
    }

    public void collectStaticDelete(DynamicObject oldRow) {
        if (withStaticChange && oldRow != null) {
            lines.add("static delete: " + describe(oldRow));
        }
    }

    /** Writes the collected lines (or just the operation, when none) as operation logs and clears them. */
    public void saveLogs(OperationEnum operation) {
        String prefix = "scenario=" + context.getScenarioId() + ", year=" + context.getYearId() + ", period="
                + context.getPeriodId() + ", org=" + context.getOrgId() + "; ";
        // A capacity of at least 1 covers the single fallback line.
        List<String> descs = new ArrayList<>(Math.max(1, lines.size()));
        // With no collected lines, the log still records that the operation ran.
        if (lines.isEmpty()) {
            descs.add(prefix + operation.getName());
        } else {
            for (String l : lines) {
                descs.add(prefix + l);
            }
        }
        OperationLogUtil.batchWriteOperationLog(operation.getName(), descs, context.getModelId(), ENTITY);
        // Clearing after the write lets the same instance log its next operation without repeating
        // these lines.
        lines.clear();
    }

    private static String changeTypeText(DynamicObject changeType) {
        return changeType == null ? "" : " (" + changeType.getString("number") + ")";
    }

    private static String describe(DynamicObject row) {
        if (row == null) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        // The list covers field names of both static and dynamic rows; a field absent on the row's
        // type is skipped, so describing never asks for an unknown property.
        for (String f : new String[]{"shareholder", "investeecompany", "investor", "investee", "shareradio", "shareholding", "date", "investdate"}) {
            if (row.getDataEntityType().getProperty(f) == null) {
                continue;
            }
            Object v = row.get(f);
            // Base data is shown by number: a row with shareholder A, investeecompany B and
            // shareradio 60 reads shareholder=A, investeecompany=B, shareradio=60.
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getString("number");
            }
            if (v != null) {
                sb.append(sb.length() == 0 ? "" : ", ").append(f).append('=').append(v);
            }
        }
        // A row with none of these values is shown by its primary key.
        return sb.length() == 0 ? String.valueOf(row.getPkValue()) : sb.toString();
    }
}
