/*
 * Converts task records between stored bcm_taskrecord rows and an in-memory model. The static
 * dynObjToTaskRecordModel overloads either load one record by id or map rows that are already
 * loaded, and all of them go through fromRow. genDynamicObject builds a fresh row, with its two
 * entry collections, for saving. Stored enum codes pass through setters that replace unknown
 * values with defaults. The task template model is loaded lazily and cached in a transient field,
 * which setTaskTemplateId clears. getFilterMemberInfo resolves each filter entry's dimension,
 * through the entry's own lookup, and its member, through MemberReader.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A task record (bcm_taskrecord): one run of a task template with its fixed filter members
 * (entry "entryentity_filtermem": dimension, member), the report templates of its activities
 * (entry "entryentity_acttpl": activity, template, iscycletable), start mode and times, forced
 * close, notice settings, permission class, progress counts, schedule and status.
 */
public class TaskRecordModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_taskrecord";
    public static final String FILTER_ENTRY = "entryentity_filtermem";
    public static final String ACTTPL_ENTRY = "entryentity_acttpl";

    /**
     * A model built with new already has a fresh global id before it is saved; fromRow overwrites
     * it with the stored id.
     */
    private long id = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
    private long modelId;
    private Long taskTemplateId;
    /**
     * Transient, so it is not serialized; after deserialization getTaskTemplateModel reloads it
     * from taskTemplateId on first use.
     */
    private transient TaskTemplateModel taskTemplateModel;
    /**
     * These defaults apply to new records and are also the fallbacks the string setters use for
     * unknown codes.
     */
    private TaskReocrdStatusEnum taskRecordStatus = TaskReocrdStatusEnum.SUSPEND;
    private TaskRecordStartModeEnum startMode = TaskRecordStartModeEnum.RIGHT_NOW;
    private TaskSwitchStatusEnum forceClose = TaskSwitchStatusEnum.DISABLE;
    private TaskSwitchStatusEnum notice = TaskSwitchStatusEnum.DISABLE;
    private String messageNoticeMode;
    private OrmLocaleValue noticeContent;
    private Long permClass;
    private Date beginTime;
    private Date endTime;
    private int totalnum;
    private int finishnum;
    private String scheduleId;
    private List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = new ArrayList<>();
    private List<TaskRecordModelActTplEntry> taskRecordModelActTplEntry = new ArrayList<>();

    /** The stored record; null when there is none. */
    public static TaskRecordModel dynObjToTaskRecordModel(Long taskRecordId) {
        // Both null and 0 mean "no record", so no load is attempted for them.
        if (taskRecordId == null || taskRecordId == 0L) {
            return null;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
        return dy == null ? null : fromRow(dy);
    }

    /**
     * Boxes and delegates, so an id of 0 also yields null.
     */
    public static TaskRecordModel dynObjToTaskRecordModel(long taskRecordId) {
        return dynObjToTaskRecordModel(Long.valueOf(taskRecordId));
    }

    /** The records of the rows, in order. */
    public static List<TaskRecordModel> dynObjToTaskRecordModel(DynamicObject[] rows) {
        // A null array gives an empty list, never null.
        List<TaskRecordModel> list = new ArrayList<>(rows == null ? 0 : rows.length);
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(fromRow(row));
            }
        }
        return list;
    }

    /** The records of the rows, in order. */
    public static List<TaskRecordModel> dynObjToTaskRecordModel(Collection<DynamicObject> rows) {
        // Converts to an array so both overloads share one loop; a null collection also gives an
        // empty list.
        return dynObjToTaskRecordModel(rows == null ? null : rows.toArray(new DynamicObject[0]));
    }

    private static TaskRecordModel fromRow(DynamicObject dy) {
        TaskRecordModel m = new TaskRecordModel();
        m.id = dy.getLong("id");
        m.modelId = TaskModelValues.toLong(dy.get("model"));
        long tpl = TaskModelValues.toLong(dy.get("tasktemplate"));
        // A template value of 0 is kept as null, so getTaskTemplateModel does not try to load a
        // template for it.
        m.taskTemplateId = tpl == 0L ? null : tpl;
        TaskReocrdStatusEnum st = TaskReocrdStatusEnum.getEnumByValue(TaskModelValues.toStr(dy.get("status")));
        // An unknown status falls back to SUSPEND here, whereas setTaskRecordStatus keeps the
        // current value instead.
        m.taskRecordStatus = st == null ? TaskReocrdStatusEnum.SUSPEND : st;
        // The string setters are used so that an unknown start mode becomes RIGHT_NOW and an
        // unknown switch value becomes DISABLE.
        m.setStartMode(TaskModelValues.toStr(dy.get("startmode")));
        m.setForceClose(TaskModelValues.toStr(dy.get("isforceclose")));
        m.setNotice(TaskModelValues.toStr(dy.get("notice")));
        m.messageNoticeMode = TaskModelValues.toStr(dy.get("messagenoticemode"));
        m.noticeContent = TaskModelValues.toLocale(dy.get("noticecontent"));
        // The has checks guard properties the loaded row may not carry; a missing property leaves
        // permClass null, the counts 0 and scheduleId null.
        long perm = TaskModelValues.has(dy, "permclass") ? TaskModelValues.toLong(dy.get("permclass")) : 0L;
        m.permClass = perm == 0L ? null : perm;
        m.beginTime = dy.getDate("begintime");
        m.endTime = dy.getDate("endtime");
        m.totalnum = TaskModelValues.has(dy, "totalnum") ? dy.getInt("totalnum") : 0;
        m.finishnum = TaskModelValues.has(dy, "finishnum") ? dy.getInt("finishnum") : 0;
        m.scheduleId = TaskModelValues.has(dy, "scheduleid") ? dy.getString("scheduleid") : null;
        if (TaskModelValues.has(dy, FILTER_ENTRY)) {
            for (DynamicObject row : dy.getDynamicObjectCollection(FILTER_ENTRY)) {
                TaskRecordModelFilterMemEntry e = new TaskRecordModelFilterMemEntry(row);
                // m.id is set above before this loop runs, so each filter entry is stamped with
                // its owning record's id.
                e.setId(m.id);
                m.taskRecordModelFilterMemEntry.add(e);
            }
        }
        if (TaskModelValues.has(dy, ACTTPL_ENTRY)) {
            for (DynamicObject row : dy.getDynamicObjectCollection(ACTTPL_ENTRY)) {
                m.taskRecordModelActTplEntry.add(new TaskRecordModelActTplEntry(row));
            }
        }
        return m;
    }

    /** The record row to save, with its entries. */
    public DynamicObject genDynamicObject() {
        // The id is set explicitly so the saved row keeps the model's id rather than receiving a
        // new one.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", id);
        dy.set("model", modelId);
        dy.set("tasktemplate", taskTemplateId);
        dy.set("status", taskRecordStatus.getValue());
        dy.set("startmode", startMode == null ? null : startMode.getValue());
        dy.set("isforceclose", forceClose.getValue());
        dy.set("notice", notice.getValue());
        dy.set("messagenoticemode", messageNoticeMode);
        dy.set("noticecontent", noticeContent);
        dy.set("permclass", permClass);
        dy.set("begintime", beginTime);
        dy.set("endtime", endTime);
        dy.set("totalnum", totalnum);
        dy.set("finishnum", finishnum);
        dy.set("scheduleid", scheduleId);
        // Only the dimension and member ids are written; the dimension number and member tree
        // entity are looked up again on load. Rows are appended in list order.
        if (TaskModelValues.has(dy, FILTER_ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(FILTER_ENTRY);
            for (TaskRecordModelFilterMemEntry e : taskRecordModelFilterMemEntry) {
                DynamicObject row = rows.addNew();
                row.set("dimension", e.getDimensionId());
                row.set("member", e.getMemberId());
            }
        }
        // The activity-template rows are written only when the entity has this entry, in list
        // order.
        if (TaskModelValues.has(dy, ACTTPL_ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(ACTTPL_ENTRY);
            for (TaskRecordModelActTplEntry e : taskRecordModelActTplEntry) {
                DynamicObject row = rows.addNew();
                row.set("activity", e.getActivityId());
                row.set("template", e.getTemplateId());
                row.set("iscycletable", e.isCycleTable());
            }
        }
        return dy;
    }

    /**
     * Dimension number -> (member id, member number, member name) of the record's fixed filter
     * members. With onlySet, dimensions whose member is not chosen (0) are left out; otherwise
     * they map to (0, null, null).
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean onlySet) {
        // A LinkedHashMap keeps the order of the entries. When two entries share a dimension
        // number, the later entry overwrites the earlier one.
        Map<String, Tuple<Long, String, String>> map = new LinkedHashMap<>(8);
        for (TaskRecordModelFilterMemEntry e : taskRecordModelFilterMemEntry) {
            String dimNumber = e.getDimensionNumber();
            // An entry whose dimension cannot be resolved (id null or 0, or no bcm_dimension row)
            // is skipped, whatever onlySet is.
            if (dimNumber == null) {
                continue;
            }
            Long memberId = e.getMemberId();
            if (memberId == null || memberId == 0L) {
                if (!onlySet) {
                    map.put(dimNumber, new Tuple<>(0L, null, null));
                }
                continue;
            }
            // The first call may run one bcm_dimension query per entry; each entry caches the
            // result.
            kd.fi.bcm.common.cache.IDNumberTreeNode node = MemberReader.findMemberById(modelId, e.getDimensionMembermodel(), memberId);
            // A member missing from the tree keeps its id with a null number and name. For
            // example, member 42 not found gives (42, null, null).
            map.put(dimNumber, node == null ? new Tuple<>(memberId, null, null) : new Tuple<>(memberId, node.getNumber(), node.getName()));
        }
        return map;
    }

    /** The record's task template (loaded once). */
    public TaskTemplateModel getTaskTemplateModel() {
        // The loaded template is cached; if the load returns null, it is tried again on the next
        // call.
        if (taskTemplateModel == null && taskTemplateId != null) {
            taskTemplateModel = TaskTemplateModel.dynToModel(taskTemplateId);
        }
        return taskTemplateModel;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getTaskTemplateId() {
        return taskTemplateId;
    }

    /**
     * Clearing the cache makes the next getTaskTemplateModel load the new template.
     */
    public void setTaskTemplateId(Long value) {
        this.taskTemplateId = value;
        this.taskTemplateModel = null;
    }

    public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
        // The live list is returned, so changes to it are saved by genDynamicObject.
        return taskRecordModelFilterMemEntry;
    }

    public List<TaskRecordModelActTplEntry> getTaskRecordModelActTplEntry() {
        return taskRecordModelActTplEntry;
    }

    public TaskSwitchStatusEnum getNotice() {
        return notice;
    }

    /** Takes the switch's value. */
    public void setNotice(String notice) {
        TaskSwitchStatusEnum e = TaskSwitchStatusEnum.getEnumByValue(notice);
        this.notice = e == null ? TaskSwitchStatusEnum.DISABLE : e;
    }

    public String getMessageNoticeMode() {
        return messageNoticeMode;
    }

    public void setMessageNoticeMode(String messageNoticeMode) {
        this.messageNoticeMode = messageNoticeMode;
    }

    public OrmLocaleValue getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(Object value) {
        // Converted through TaskModelValues.toLocale, as fromRow does for the stored value.
        this.noticeContent = TaskModelValues.toLocale(value);
    }

    public Long getPermClass() {
        return permClass;
    }

    public void setPermClass(Object value) {
        long v = TaskModelValues.toLong(value);
        // A 0 is stored as null, the same as in fromRow.
        this.permClass = v == 0L ? null : v;
    }

    public TaskRecordStartModeEnum getStartMode() {
        return startMode;
    }

    /** Takes the start mode's value. */
    public void setStartMode(String startMode) {
        TaskRecordStartModeEnum e = TaskRecordStartModeEnum.getEnumByValue(startMode);
        // An unknown or empty value gives RIGHT_NOW, never null.
        this.startMode = e == null ? TaskRecordStartModeEnum.RIGHT_NOW : e;
    }

    public TaskSwitchStatusEnum getForceClose() {
        return forceClose;
    }

    /** Takes the switch's value. */
    public void setForceClose(String forceClose) {
        TaskSwitchStatusEnum e = TaskSwitchStatusEnum.getEnumByValue(forceClose);
        this.forceClose = e == null ? TaskSwitchStatusEnum.DISABLE : e;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date begintime) {
        this.beginTime = begintime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endtime) {
        this.endTime = endtime;
    }

    public int getTotalnum() {
        return totalnum;
    }

    public void setTotalnum(int count) {
        this.totalnum = count;
    }

    public int getFinishnum() {
        return finishnum;
    }

    public void setFinishnum(int count) {
        this.finishnum = count;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public TaskReocrdStatusEnum getTaskRecordStatus() {
        return taskRecordStatus;
    }

    /** Takes the status value. */
    public void setTaskRecordStatus(String value) {
        TaskReocrdStatusEnum e = TaskReocrdStatusEnum.getEnumByValue(value);
        // An unknown value is ignored, so the current status stays.
        if (e != null) {
            this.taskRecordStatus = e;
        }
    }
}
