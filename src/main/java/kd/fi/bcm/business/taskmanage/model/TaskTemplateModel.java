/*
 * Maps a stored task template and its activity rows to an in-memory model and back. dynToModel
 * loads the template object and reads its base fields, the scene and filterdim multi-base-data
 * fields and the entryentity_disdim rows. It then loads the activities by tasktemplate in seq
 * order and links each one to this model. genDynamicObject writes the same fields to a fresh
 * object, and genActDynamicObject builds the activity rows after re-pointing each activity at the
 * template id. copyAsNew makes a deep copy with new ids whose comeFrom records the source
 * template.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A task template (bcm_tasktemplate) with its activities (bcm_tasktplactivity): number, name,
 * model, type (report or merge task), enable status, the template it was copied from, the
 * distribution dimension (member tree entity) with its distribution rows, the filter dimensions
 * and scenarios.
 */
public class TaskTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The entity name is used both to load template rows and to create new ones.
     */
    public static final String ENTITY = "bcm_tasktemplate";

    /** Task kind: report compiling or consolidation. */
    public enum TypeEnum {
        /**
         * These codes are the values stored in the template's type field.
         */
        REPORT("1"), MERGE("2");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Enable status of a template. */
    public enum EnableEnum {
        /**
         * These codes are the text values stored in the enable field and compared in dynToModel.
         */
        ENABLE("1"), DISABLE("0");

        private final String statusValue;

        EnableEnum(String statusValue) {
            this.statusValue = statusValue;
        }

        public String getStatusValue() {
            return statusValue;
        }
    }

    /** Who a notice goes to: a user or a user group. */
    public enum UserTypeEnum {
        USER("user"), GROUP("usergroup");

        private final String code;

        UserTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The constant with the code; USER when unknown. */
        public static UserTypeEnum getEnumByCode(String code) {
            // Linear lookup over the two constants; comparing with e.code.equals means a null
            // argument causes no exception, and a null or unknown code falls back to USER.
            for (UserTypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return USER;
        }
    }

    /** How notice receivers are chosen: by the task's permissions (DEFAULT) or named (ASSIGN). */
    public enum DismodeEnum {
        DEFAULT("0"), ASSIGN("1");

        private final String code;

        DismodeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The constant with the code; DEFAULT when unknown. */
        public static DismodeEnum getEnumByCode(String code) {
            // Same lookup pattern: a null or unknown code falls back to DEFAULT, the mode that
            // sends to the current user.
            for (DismodeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return DEFAULT;
        }
    }

    private long id;
    private String number;
    private String name;
    private long modelId;
    /**
     * Defaults to MERGE; dynToModel also maps any type code it does not recognise to MERGE.
     */
    private TypeEnum type = TypeEnum.MERGE;
    private boolean enable;
    /**
     * Null means the template was not copied; dynToModel turns a stored 0 into null.
     */
    private Long comeFrom;
    private String disdimensionentity;
    private long modifierId;
    private Date modifyTime;
    /**
     * The four lists start empty, so loading and generating can append to them or iterate over
     * them without null checks.
     */
    private List<TaskTemplateActModel> taskTemplateAct = new ArrayList<>();
    private List<TaskTemplateFilterdim> taskTemplateScene = new ArrayList<>();
    private List<TaskTemplateFilterdim> taskTemplateFilterdim = new ArrayList<>();
    private List<TaskTemplateDisdimEntry> taskTemplateDisdim = new ArrayList<>();

    /** The stored template with its activities (in seq order); null when there is none. */
    public static TaskTemplateModel dynToModel(Long templateId) {
        // Both null and 0 mean no template, so no load is attempted.
        if (templateId == null || templateId == 0L) {
            return null;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateId, ENTITY);
        if (dy == null) {
            return null;
        }
        TaskTemplateModel m = new TaskTemplateModel();
        m.id = dy.getLong("id");
        m.number = dy.getString("number");
        m.name = dy.getString("name");
        m.modelId = TaskModelValues.toLong(dy.get("model"));
        // Only the code "1" gives REPORT; "2", an empty string or null all give MERGE.
        m.type = TypeEnum.REPORT.getCode().equals(dy.getString("type")) ? TypeEnum.REPORT : TypeEnum.MERGE;
        // enable is true only when the converted value equals "1"; "0" or any other value means
        // disabled.
        m.enable = EnableEnum.ENABLE.getStatusValue().equals(TaskModelValues.toStr(dy.get("enable")));
        // comefrom is optional on the entity; a stored 0 means no source and becomes null, while
        // for example 1234 stays 1234.
        long comeFrom = TaskModelValues.has(dy, "comefrom") ? TaskModelValues.toLong(dy.get("comefrom")) : 0L;
        m.comeFrom = comeFrom == 0L ? null : comeFrom;
        m.disdimensionentity = dy.getString("disdimensionentity");
        m.taskTemplateScene = readMulti(dy, "scene");
        m.taskTemplateFilterdim = readMulti(dy, "filterdim");
        // Distribution rows are read only when the entity declares entryentity_disdim; otherwise
        // the list stays empty.
        if (TaskModelValues.has(dy, "entryentity_disdim")) {
            for (DynamicObject row : dy.getDynamicObjectCollection("entryentity_disdim")) {
                m.taskTemplateDisdim.add(new TaskTemplateDisdimEntry(row));
            }
        }
        // Activities are stored separately and found through their tasktemplate reference, sorted
        // by seq, so taskTemplateAct keeps the stored order.
        DynamicObject[] acts = BusinessDataServiceHelper.load(TaskTemplateActModel.ENTITY,
                TaskTemplateActModel.SELECT, new QFilter[]{new QFilter("tasktemplate", "=", templateId)}, "seq");
        for (DynamicObject act : acts) {
            // Each activity receives this model as its parent, so the activity can reach its
            // template.
            m.taskTemplateAct.add(new TaskTemplateActModel(m, act));
        }
        return m;
    }

    private static List<TaskTemplateFilterdim> readMulti(DynamicObject dy, String field) {
        List<TaskTemplateFilterdim> list = new ArrayList<>();
        if (!TaskModelValues.has(dy, field)) {
            return list;
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection(field);
        if (coll == null) {
            return list;
        }
        for (DynamicObject row : coll) {
            Object v = row.get("fbasedataid");
            // fbasedataid may come back as a loaded object, whose id is used. Otherwise the id is
            // taken from fbasedataid_id when the row type declares it, or from the raw fbasedataid
            // value.
            long id = v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : TaskModelValues.toLong(
                    row.getDataEntityType().getProperty("fbasedataid_id") != null ? row.get("fbasedataid_id") : v);
            list.add(new TaskTemplateFilterdim(id));
        }
        return list;
    }

    /**
     * A copy of the template for a task record: a new id, comeFrom set to this template, and its
     * activities copied with new ids (their settings and templates kept).
     */
    public TaskTemplateModel copyAsNew() {
        // The copy's comeFrom points back at this template's id and it gets a fresh global id. Ids
        // are reassigned only on the copy's activity list, and each copied activity is re-pointed
        // at the copy.
        TaskTemplateModel c = (TaskTemplateModel) kd.fi.bcm.common.util.ObjectSerialUtil.deepCopy(this);
        c.comeFrom = this.id;
        c.id = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
        for (TaskTemplateActModel act : c.taskTemplateAct) {
            act.setId(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            act.setTaskTemplateId(c.id);
        }
        return c;
    }

    /** The template row to save: base fields, scenarios, filter dimensions and distribution rows. */
    public DynamicObject genDynamicObject() {
        // Starts from an empty bcm_tasktemplate object and copies every model field into it; id is
        // set explicitly, so the row carries this model's id.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", name);
        dy.set("model", modelId);
        dy.set("type", type.getCode());
        // enable is written back as "1" or "0", the same codes dynToModel reads.
        dy.set("enable", enable ? EnableEnum.ENABLE.getStatusValue() : EnableEnum.DISABLE.getStatusValue());
        // comefrom, modifier and modifytime are written only when the entity declares them; a null
        // comeFrom is written as null.
        setIfHas(dy, "comefrom", comeFrom);
        dy.set("disdimensionentity", disdimensionentity);
        setIfHas(dy, "modifier", modifierId);
        setIfHas(dy, "modifytime", modifyTime);
        writeMulti(dy, "scene", taskTemplateScene);
        writeMulti(dy, "filterdim", taskTemplateFilterdim);
        // One entryentity_disdim row is appended per entry, in list order; nothing is written when
        // the entity lacks the collection.
        if (TaskModelValues.has(dy, "entryentity_disdim")) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity_disdim");
            for (TaskTemplateDisdimEntry e : taskTemplateDisdim) {
                DynamicObject row = rows.addNew();
                row.set("disdimensionid", e.getDisdimensionid());
                row.set("memberid", e.getMemberid());
                row.set("propertyvalue", e.getPropertyvalue());
                // range is stored as text, mirroring the constructor that parses it back; for
                // example, 10 becomes "10".
                row.set("range", String.valueOf(e.getRange()));
            }
        }
        return dy;
    }

    private static void setIfHas(DynamicObject dy, String field, Object value) {
        if (TaskModelValues.has(dy, field)) {
            dy.set(field, value);
        }
    }

    /**
     * Scenarios and filter dimensions are skipped when the entity lacks the field, so the values
     * are dropped without error.
     */
    private static void writeMulti(DynamicObject dy, String field, List<TaskTemplateFilterdim> values) {
        if (!TaskModelValues.has(dy, field)) {
            return;
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection(field);
        for (TaskTemplateFilterdim v : values) {
            // Only fbasedataid_id is set on each new row, which matches the fallback path
            // readMulti uses when reading.
            coll.addNew().set("fbasedataid_id", v.getBasedataid());
        }
    }

    /** The activity rows to save, numbered 1, 2, ... in list order. */
    public List<DynamicObject> genActDynamicObject() {
        List<DynamicObject> list = new ArrayList<>(taskTemplateAct.size());
        // A single counter starting at 1 is handed to every activity; how rows are numbered
        // depends on how TaskTemplateActModel.genDynamicObject uses it.
        AtomicInteger seq = new AtomicInteger(1);
        for (TaskTemplateActModel act : taskTemplateAct) {
            // Each activity is re-pointed at the template's current id before its row is built, so
            // the rows stay linked after setId changes the id.
            act.setTaskTemplateId(id);
            list.add(act.genDynamicObject(seq));
        }
        return list;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public TypeEnum getType() {
        return type;
    }

    public boolean isReportTask() {
        return type == TypeEnum.REPORT;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getComeFrom() {
        return comeFrom;
    }

    /** The distribution dimension's member tree entity (e.g. bcm_entitymembertree). */
    public String getDisdimensionentity() {
        return disdimensionentity;
    }

    public void setDisdimensionentity(String disdimensionentity) {
        this.disdimensionentity = disdimensionentity;
    }

    public List<TaskTemplateActModel> getTaskTemplateAct() {
        return taskTemplateAct;
    }

    public void setTaskTemplateAct(List<TaskTemplateActModel> actCache) {
        // A null list is replaced by an empty one, so genActDynamicObject and copyAsNew can
        // iterate safely. A non-null list is kept by reference, so later changes to it show
        // through.
        this.taskTemplateAct = actCache == null ? new ArrayList<>() : actCache;
    }

    public List<TaskTemplateFilterdim> getTaskTemplateScene() {
        return taskTemplateScene;
    }

    public List<TaskTemplateFilterdim> getTaskTemplateFilterdim() {
        return taskTemplateFilterdim;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return taskTemplateDisdim;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long userId) {
        this.modifierId = userId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date date) {
        this.modifyTime = date;
    }
}
