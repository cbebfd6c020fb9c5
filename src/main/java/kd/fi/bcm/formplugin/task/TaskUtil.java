package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/**
 * Helpers of the task list forms: dates of task configurations, their tree places (kseq, long
 * numbers), predecessors and templates, and the system task configurations of a task catalog
 * (root, task parameter and task explanation nodes).
 */
public class TaskUtil {

    private static final String TASK_CONFIG = "bcm_taskconfig";
    private static final String LONG_NUMBER = "longnumber";
    private static final String ROOT = "root";
    private static final String ROOT_PARAM = "rootparam";
    private static final String ROOT_DISCRIBE = "rootdiscribe";
    private static final String YEAR_PREFIX = "year";

    private TaskUtil() {
    }

    /** Compares two dates by their calendar day: -1, 0 or 1. */
    public static int compareDate(Date a, Date b) {
        return Integer.signum(Long.compare(getCalendar(a).getTimeInMillis(), getCalendar(b).getTimeInMillis()));
    }

    /** A calendar at the start (00:00:00.000) of the date's day. */
    public static Calendar getCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Today at the given hour, minute, second and millisecond. */
    public static Date getNeedTime(int hour, int minute, int second, int millisecond) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millisecond);
        return c.getTime();
    }

    /** The last day (00:00) of the month; month counts from 1. */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The largest kseq among the children of the node (0 when it has none). */
    public static int getMaxDSeq(long parentId, String entityName, String algoKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(algoKey, entityName, "kseq",
                new QFilter[]{new QFilter("parent", "=", parentId)}, "kseq desc");
        int max = 0;
        for (DynamicObject row : rows) {
            max = Math.max(max, row.getInt("kseq"));
        }
        return max;
    }

    /** The long number of the node; null when there is no such node. */
    public static String queryLongNum(long id, String entityName, String algoKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(algoKey, entityName, LONG_NUMBER,
                new QFilter[]{new QFilter("id", "=", id)}, null);
        return rows.isEmpty() ? null : rows.get(0).getString(LONG_NUMBER);
    }

    /** The long number of the parent: the part before the last dot (the whole number when it has none). */
    public static String getParentLongNumber(String longNumber) {
        int dot = longNumber.lastIndexOf('.');
        return dot < 0 ? longNumber : longNumber.substring(0, dot);
    }

    /** The end time of the task configuration; null when there is none. */
    public static Date queryEndTime(long taskConfigId, String algoKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(algoKey, TASK_CONFIG, "endtime",
                new QFilter[]{new QFilter("id", "=", taskConfigId)}, null);
        return rows.isEmpty() ? null : rows.get(0).getDate("endtime");
    }

    /** Template ids of the task configuration; null when it has none. */
    public static Object[] getTaskTem(long taskConfigId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(TASK_CONFIG, "templates.template",
                new QFilter[]{new QFilter("id", "=", taskConfigId)});
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong("templates.template");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids.isEmpty() ? null : ids.toArray();
    }

    /** Ids of the predecessor tasks of the task configuration; null when it has none. */
    public static Object[] getTaskForPre(long taskConfigId) {
        List<Long> ids = queryPreTaskIds(taskConfigId, TaskUtil.class.getName());
        return ids.isEmpty() ? null : ids.toArray();
    }

    /**
     * True when taking preTaskId as a predecessor of taskConfigId would close a loop: the task
     * itself or one of the predecessors of preTaskId, followed all the way back, is taskConfigId.
     */
    public static boolean isCirclePre(long taskConfigId, long preTaskId, String algoKey) {
        Set<Long> seen = new HashSet<>();
        LinkedList<Long> queue = new LinkedList<>();
        queue.add(preTaskId);
        while (!queue.isEmpty()) {
            long id = queue.removeFirst();
            if (id == taskConfigId) {
                return true;
            }
            if (seen.add(id)) {
                queue.addAll(queryPreTaskIds(id, algoKey));
            }
        }
        return false;
    }

    private static List<Long> queryPreTaskIds(long taskConfigId, String algoKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(algoKey, TASK_CONFIG, "pretasks.taskconf",
                new QFilter[]{new QFilter("id", "=", taskConfigId)}, null);
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong("pretasks.taskconf");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Template ids already used by task configurations of the catalog, leaving out the given configuration. */
    public static List<Long> getTaskTemplate(long taskCatalogId, long exceptTaskConfigId) {
        QFilter filter = new QFilter("taskcatalog", "=", taskCatalogId);
        filter.and(new QFilter("id", "!=", exceptTaskConfigId));
        DynamicObjectCollection rows = QueryServiceHelper.query(TASK_CONFIG, "id,templates.template",
                new QFilter[]{filter});
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong("templates.template");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The number of the period after the given one, by the period numbering of the dimension
     * (M_M01..M_M12, Q_Q1..Q_Q4, HF_HF1..HF_HF2). When the period is the last of its year the
     * next one is prefixed with "year" (e.g. "yearM_M01"). Empty when the number has no such form.
     */
    public static String getNextPeriod(String periodNumber) {
        if (periodNumber == null) {
            return "";
        }
        int us = periodNumber.indexOf('_');
        if (us < 0) {
            return "";
        }
        String kind = periodNumber.substring(0, us);
        String rest = periodNumber.substring(us + 1);
        if (!rest.startsWith(kind)) {
            return "";
        }
        String digits = rest.substring(kind.length());
        int no;
        try {
            no = Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return "";
        }
        int count;
        if ("M".equals(kind)) {
            count = 12;
        } else if ("Q".equals(kind)) {
            count = 4;
        } else if ("HF".equals(kind)) {
            count = 2;
        } else {
            return "";
        }
        String prefix = kind + "_" + kind;
        if (no >= count) {
            return YEAR_PREFIX + prefix + pad(1, digits.length());
        }
        return prefix + pad(no + 1, digits.length());
    }

    private static String pad(int no, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(no));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Id of the member of the given member entity with that number in the model; null when there is none. */
    public static Long getIdByNumAndModel(String number, long modelId, String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
        return row == null ? null : row.getLong("id");
    }

    /**
     * The next serial number of the model's task catalogs: one more than the largest all-digit
     * catalog number, zero-padded to its width (at least 3 digits, "001" for the first).
     */
    public static String getSeriaNextNumber(long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_taskcatalog", "number",
                new QFilter[]{new QFilter("model", "=", modelId)});
        long max = 0L;
        int width = 3;
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            if (number != null && !number.isEmpty() && number.length() < 19 && number.chars().allMatch(Character::isDigit)) {
                max = Math.max(max, Long.parseLong(number));
                width = Math.max(width, number.length());
            }
        }
        StringBuilder sb = new StringBuilder(String.valueOf(max + 1));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Name of a task parameter row: the names of its year, period, scenario and currency. */
    public static String getParamTaskConfName(DynamicObject param) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"year", "period", "scenario", "currency"}) {
            DynamicObject member = param.getDynamicObject(key);
            if (member != null) {
                sb.append(member.getString("name"));
            }
        }
        return sb.toString();
    }

    /** Fills the creator, creation time, modifier and modification time of a task configuration. */
    public static void assembleSysField(DynamicObject taskConfig) {
        DimensionServiceHelper.initDimensionDyObject(taskConfig);
    }

    /**
     * Saves the system task configurations of a new catalog: the root (named after the catalog),
     * the task parameter node under it (named after the parameter's members) and, when
     * withExplain, the task explanation node.
     */
    public static void saveSysTaskConfig(boolean withExplain, DynamicObject catalog, DynamicObject param) {
        long catalogId = catalog.getLong("id");
        DynamicObject root = saveDefaultTaskConf(catalog, catalog.getString("name"), ROOT, 0L, ROOT, 0, 0,
                catalogId, 0, true);
        saveDefaultTaskConf(catalog, getParamTaskConfName(param), ROOT_PARAM, root.getLong("id"),
                ROOT + "." + ROOT_PARAM, 1, 1, catalogId, 1, true);
        if (withExplain) {
            saveDefaultTaskConf(catalog, ResManager.loadKDString("任务说明", "TaskCatalogAllEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
                    ROOT_DISCRIBE, root.getLong("id"), ROOT + "." + ROOT_DISCRIBE, 1, 1, catalogId, 2, true);
        }
    }

    /**
     * Builds one system task configuration of the catalog and returns it, saved when save is true.
     * The task type follows the number: root, rootparam (parameter) or rootdiscribe (explanation).
     *
     * @param isLeaf 1 for a leaf node, 0 otherwise
     * @param kseq place among its siblings
     */
    public static DynamicObject saveDefaultTaskConf(DynamicObject catalog, String name, String number, long parentId,
            String longNumber, int level, int isLeaf, long catalogId, int kseq, boolean save) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(TASK_CONFIG);
        conf.set("number", number);
        conf.set("name", name);
        conf.set(LONG_NUMBER, longNumber);
        conf.set("level", level);
        conf.set("isleaf", isLeaf == 1);
        conf.set("kseq", kseq);
        conf.set("taskcatalog", catalog.getLong("id") == catalogId ? catalog
                : BusinessDataServiceHelper.loadSingle(catalogId, "bcm_taskcatalog"));
        conf.set("model", catalog.get("model"));
        if (parentId != 0L) {
            conf.set("parent", BusinessDataServiceHelper.loadSingle(parentId, TASK_CONFIG));
        }
        int type = ROOT.equals(number) ? TaskTypeEnum.ROOT.getValue()
                : (ROOT_PARAM.equals(number) ? TaskTypeEnum.PARAM.getValue() : TaskTypeEnum.EXPLAIN.getValue());
        conf.set("tasktype", String.valueOf(type));
        assembleSysField(conf);
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{conf});
        }
        return conf;
    }
}
