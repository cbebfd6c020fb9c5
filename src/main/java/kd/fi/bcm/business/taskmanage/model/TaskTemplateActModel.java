/*
 * Maps task template activities to and from bcm_tasktplactivity rows. The package-level
 * constructor reads a row, including its template and notice-user entries; genDynamicObject writes
 * a new row back. That row's seq comes from a counter that the caller can share across activities.
 * Coded fields (kind, tied operation, receiver mode) go through setters that turn stored codes
 * into enums, and some of these keep or substitute a default for unknown codes. getDefaultModel
 * builds preset activities from TaskActivityEnum, and getMsguserId filters the named receivers by
 * type.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

/**
 * One activity of a task template (bcm_tasktplactivity): name, description, kind, whether it
 * applies to detail and/or merge orgs, whether it depends on the previous one, the operation it is
 * tied to, the locked parameters, its notice settings (switch, receiver mode, channels, content,
 * named receivers in entry "entryentity_msg") and, for report activities, the report templates it
 * covers (entry "entryentity_tpl").
 */
public class TaskTemplateActModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_tasktplactivity";
    public static final String TPL_ENTRY = "entryentity_tpl";
    public static final String MSG_ENTRY = "entryentity_msg";
    /**
     * Lists the header fields the row constructor reads, plus seq and the fields of both entries.
     */
    static final String SELECT = "id,tasktemplate,seq,actname,description,acttype,isapplydetail,isapplymerge,isdependlast,"
            + "relevantop,paramlock,isnotice,noticedismode,messagechannel,noticecontent,"
            + TPL_ENTRY + ".templateid," + TPL_ENTRY + ".templatenumber," + TPL_ENTRY + ".iscycletable," + TPL_ENTRY + ".seq,"
            + MSG_ENTRY + ".usertype," + MSG_ENTRY + ".user";

    private long id;
    private long taskTemplateId;
    private OrmLocaleValue actName;
    private String description;
    /**
     * A new activity is a report activity that applies to detail and merge orgs, is tied to no
     * operation (NULL) and uses the DEFAULT receiver mode.
     */
    private TaskActivityTypeEnum actType = TaskActivityTypeEnum.Report;
    private boolean applydetail = true;
    private boolean applymerge = true;
    private boolean isdependlast;
    private TaskRelaOperEnum relevantop = TaskRelaOperEnum.NULL;
    private String paramlock;
    private boolean notice;
    private TaskTemplateModel.DismodeEnum noticedismode = TaskTemplateModel.DismodeEnum.DEFAULT;
    private String messagechannel;
    private OrmLocaleValue noticecontent;
    private List<TaskTemplateActTplEntry> taskTemplateActTpl = new ArrayList<>();
    private List<TaskTemplateActMsgEntry> taskTemplateActMsg = new ArrayList<>();

    /** A new activity of the template (a new id, a report activity until its kind is set). */
    public TaskTemplateActModel(TaskTemplateModel taskTemplateModel) {
        this.id = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
        // A null template leaves taskTemplateId at 0 until setTaskTemplateId is called.
        this.taskTemplateId = taskTemplateModel == null ? 0L : taskTemplateModel.getId();
    }

    TaskTemplateActModel(TaskTemplateModel taskTemplateModel, DynamicObject dy) {
        this.id = dy.getLong("id");
        // When a template is passed, its id takes precedence over the row's tasktemplate value.
        this.taskTemplateId = taskTemplateModel == null ? TaskModelValues.toLong(dy.get("tasktemplate")) : taskTemplateModel.getId();
        this.actName = TaskModelValues.toLocale(dy.get("actname"));
        this.description = TaskModelValues.toStr(dy.get("description"));
        // The string setter keeps the Report default when the code is unknown.
        setActType(dy.getString("acttype"));
        this.applydetail = TaskModelValues.toBool(dy.get("isapplydetail"));
        this.applymerge = TaskModelValues.toBool(dy.get("isapplymerge"));
        this.isdependlast = TaskModelValues.toBool(dy.get("isdependlast"));
        // The setter maps an unknown or missing code to NULL.
        setRelevantop(dy.get("relevantop"));
        this.paramlock = TaskModelValues.toStr(dy.get("paramlock"));
        this.notice = TaskModelValues.toBool(dy.get("isnotice"));
        // The mode comes straight from DismodeEnum.getEnumByCode, with no fallback applied here.
        setNoticedismode(TaskModelValues.toStr(dy.get("noticedismode")));
        this.messagechannel = TaskModelValues.toStr(dy.get("messagechannel"));
        this.noticecontent = TaskModelValues.toLocale(dy.get("noticecontent"));
        if (TaskModelValues.has(dy, TPL_ENTRY)) {
            for (DynamicObject row : dy.getDynamicObjectCollection(TPL_ENTRY)) {
                taskTemplateActTpl.add(new TaskTemplateActTplEntry(row));
            }
        }
        if (TaskModelValues.has(dy, MSG_ENTRY)) {
            for (DynamicObject row : dy.getDynamicObjectCollection(MSG_ENTRY)) {
                taskTemplateActMsg.add(new TaskTemplateActMsgEntry(row));
            }
        }
    }

    /** The preset activity of the kind: its name, type and tied operation, applying to detail and merge orgs. */
    public static TaskTemplateActModel getDefaultModel(TaskActivityEnum e) {
        // Built with no template, so its template id is 0; applydetail and applymerge keep their
        // true defaults.
        TaskTemplateActModel m = new TaskTemplateActModel(null);
        m.actName = new OrmLocaleValue(e.getName());
        m.actType = e.getActType();
        m.relevantop = e.getRelevantop();
        return m;
    }

    /** The activity row to save; its seq is taken from the counter, which is then advanced. */
    public DynamicObject genDynamicObject(AtomicInteger incrementer) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", id);
        dy.set("tasktemplate", taskTemplateId);
        // getAndIncrement returns the current value and then advances it. For example, a counter
        // at 5 gives this row seq 5 and leaves 6 for the next activity.
        dy.set("seq", incrementer.getAndIncrement());
        dy.set("actname", actName);
        dy.set("description", description);
        dy.set("acttype", actType.getType());
        dy.set("isapplydetail", applydetail);
        dy.set("isapplymerge", applymerge);
        dy.set("isdependlast", isdependlast);
        dy.set("relevantop", relevantop.getCode());
        dy.set("paramlock", paramlock);
        dy.set("isnotice", notice);
        dy.set("noticedismode", noticedismode.getCode());
        dy.set("messagechannel", messagechannel);
        dy.set("noticecontent", noticecontent);
        if (TaskModelValues.has(dy, TPL_ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(TPL_ENTRY);
            // Template entry seq starts again at 1 for each activity and follows list order.
            int seq = 1;
            for (TaskTemplateActTplEntry e : taskTemplateActTpl) {
                DynamicObject row = rows.addNew();
                row.set("seq", seq++);
                row.set("templateid", e.getTemplateid());
                row.set("templatenumber", e.getTemplatenumber());
                row.set("iscycletable", e.isCycletable());
            }
        }
        if (TaskModelValues.has(dy, MSG_ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(MSG_ENTRY);
            for (TaskTemplateActMsgEntry e : taskTemplateActMsg) {
                DynamicObject row = rows.addNew();
                row.set("usertype", e.getUsertype().getCode());
                row.set("user", e.getUser());
            }
        }
        return dy;
    }

    public long getId() {
        return id;
    }

    public void setId(long activityId) {
        this.id = activityId;
    }

    public long getTaskTemplateId() {
        return taskTemplateId;
    }

    public void setTaskTemplateId(long taskTemplateId) {
        this.taskTemplateId = taskTemplateId;
    }

    public OrmLocaleValue getActName() {
        return actName;
    }

    /** The name in the current language ("" when none). */
    public String getActNameString() {
        // Returns "" both when there is no name and when no value exists for the current language.
        return actName == null || actName.getLocaleValue() == null ? "" : actName.getLocaleValue();
    }

    public void setActName(Object value) {
        this.actName = TaskModelValues.toLocale(value);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(Object value) {
        this.description = TaskModelValues.toStr(value);
    }

    public TaskActivityTypeEnum getActType() {
        return actType;
    }

    public void setActType(TaskActivityTypeEnum actType) {
        this.actType = actType;
    }

    /** Takes the kind's type code; an unknown code keeps the current kind. */
    public void setActType(String type) {
        // A null result from the lookup leaves the kind unchanged.
        TaskActivityTypeEnum e = TaskActivityTypeEnum.getEnumByType(type);
        if (e != null) {
            this.actType = e;
        }
    }

    /** Whether this is a report activity (the only kind that lists report templates). */
    public boolean isReport() {
        return actType == TaskActivityTypeEnum.Report;
    }

    /** Whether the activity's templates are cycle tables (decided by its first template). */
    public boolean isCycletable() {
        // Only the first template is checked; an empty list gives false.
        return !taskTemplateActTpl.isEmpty() && taskTemplateActTpl.get(0).isCycletable();
    }

    public boolean isApplydetail() {
        return applydetail;
    }

    public void setIsApplydetail(Object value) {
        this.applydetail = TaskModelValues.toBool(value);
    }

    public boolean isApplymerge() {
        return applymerge;
    }

    public void setIsApplymerge(Object value) {
        this.applymerge = TaskModelValues.toBool(value);
    }

    public boolean getIsdependlast() {
        return isdependlast;
    }

    public void setIsdependlast(Object value) {
        this.isdependlast = TaskModelValues.toBool(value);
    }

    public TaskRelaOperEnum getRelevantop() {
        return relevantop;
    }

    /** Takes the operation or its code; unknown codes give NULL. */
    public void setRelevantop(Object value) {
        // Accepts an enum instance directly. Any other value is turned into text with
        // String.valueOf, so numeric codes also match.
        TaskRelaOperEnum e = value instanceof TaskRelaOperEnum ? (TaskRelaOperEnum) value
                : TaskRelaOperEnum.getEnumByCode(value == null ? null : String.valueOf(value));
        this.relevantop = e == null ? TaskRelaOperEnum.NULL : e;
    }

    public String getParamlock() {
        return paramlock;
    }

    public void setParamlock(Object value) {
        this.paramlock = TaskModelValues.toStr(value);
    }

    public boolean isNotice() {
        return notice;
    }

    public void setIsNotice(Object value) {
        this.notice = TaskModelValues.toBool(value);
    }

    public TaskTemplateModel.DismodeEnum getNoticedismode() {
        return noticedismode;
    }

    /** Takes the receiver mode's code. */
    public void setNoticedismode(String code) {
        // There is no fallback here, so the result is whatever getEnumByCode returns.
        this.noticedismode = TaskTemplateModel.DismodeEnum.getEnumByCode(code);
    }

    public String getMessagechannel() {
        return messagechannel;
    }

    public void setMessagechannel(Object value) {
        this.messagechannel = TaskModelValues.toStr(value);
    }

    public OrmLocaleValue getNoticecontent() {
        return noticecontent;
    }

    public void setNoticecontent(Object value) {
        this.noticecontent = TaskModelValues.toLocale(value);
    }

    /**
     * The live list is returned; genDynamicObject saves whatever it holds.
     */
    public List<TaskTemplateActTplEntry> getTaskTemplateActTpl() {
        return taskTemplateActTpl;
    }

    public List<TaskTemplateActMsgEntry> getTaskTemplateActMsg() {
        return taskTemplateActMsg;
    }

    /** The ids of the named notice receivers of the type. */
    public List<Long> getMsguserId(TaskTemplateModel.UserTypeEnum type) {
        // Receivers are kept in entry order, and duplicates are kept too. Entries with a null user
        // are skipped.
        List<Long> ids = new ArrayList<>();
        for (TaskTemplateActMsgEntry e : taskTemplateActMsg) {
            if (e.getUsertype() == type && e.getUser() != null) {
                ids.add(e.getUser());
            }
        }
        return ids;
    }
}
