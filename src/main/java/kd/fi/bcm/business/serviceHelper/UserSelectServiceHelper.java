/*
 * Reads and writes the bcm_userselect rows that remember a user's last choices. Most lookups go
 * through userFilter, which keys a row by user, by application when one is given, and by form id,
 * with an empty form id marking the application-wide row. toModel turns a found row into a
 * UserSelectModel, reading each reference as its id in text. saveUserSelect loads or creates the
 * row under the same key and writes the ids back through setId. getEntity and setEntity match by
 * user and model instead.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class UserSelectServiceHelper {

    public static Object getDefaultFileds(String formId) {
        // The fields of a user's last choice that a form (formId) reads back: the same set for every form.
        return "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";
    }

    public static UserSelectModel getDmUserSelectByForm(String userId, String fields, ApplicationTypeEnum application) {
        // The user's application-wide choice, which also holds the disclosure model (dmmodel).
        return getUserSelect(userId, fields, application);
    }

    /*
     * What a user last chose (bcm_userselect rows per user = modifier, application and form:
     * model, entity, scenario, year, period, currency, cslscheme, version, dmmodel, issummury).
     * Rows without a form id hold the application-wide choice.
     */
    private static final String USER_SELECT = "bcm_userselect";
    /**
     * Columns that toModel reads; saveUserSelect loads them together with modifier, modifydate and
     * config.
     */
    private static final String FIELDS = "id,model,entity,scenario,year,period,currency,cslscheme,version,dmmodel,issummury,formid,application";

    /**
     * Key of a stored choice: the user, the application when one is given (null matches any
     * application), and the form id, where null and empty both select the row whose formid is "".
     */
    private static QFilter userFilter(String userId, ApplicationTypeEnum app, String formId) {
        // userId must be numeric text; Long.valueOf throws NumberFormatException otherwise, null
        // included.
        QFilter filter = new QFilter("modifier", "=", Long.valueOf(userId));
        if (app != null) {
            filter.and(new QFilter("application", "=", app.getAppnum()));
        }
        filter.and(formId == null || formId.isEmpty() ? new QFilter("formid", "=", "") : new QFilter("formid", "=", formId));
        return filter;
    }

    private static String text(DynamicObject row, String field) {
        Object v = row.get(field);
        if (v instanceof DynamicObject) {
            // Reference fields come back as DynamicObject and give their primary key, e.g. a model
            // reference with pk 1001 gives "1001"; a null column gives null.
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    private static UserSelectModel toModel(DynamicObject row, String userId, ApplicationTypeEnum app) {
        UserSelectModel m = new UserSelectModel();
        m.setModifier(userId);
        m.setApplication(app);
        // Without a stored row the model carries only the user and the application, with every
        // choice left unset.
        if (row != null) {
            m.setModel(text(row, "model"));
            m.setOrg(text(row, "entity"));
            m.setScene(text(row, "scenario"));
            m.setYear(text(row, "year"));
            m.setPeriod(text(row, "period"));
            m.setCurrency(text(row, "currency"));
            m.setCslScheme(text(row, "cslscheme"));
            m.setVersion(text(row, "version"));
            m.setDmmodel(text(row, "dmmodel"));
            m.setFormid(text(row, "formid"));
            m.setIsSummury(row.getBoolean("issummury"));
        }
        return m;
    }

    /**
     * The application-wide row (empty form id) with the caller's columns, or null when the user
     * has none.
     */
    public static DynamicObject getUserSelectDynamicObject(String userId, String fields, ApplicationTypeEnum app) {
        return QueryServiceHelper.queryOne(USER_SELECT, fields, new QFilter[]{userFilter(userId, app, null)});
    }

    /** The user's application-wide choice when it was made in the model (modelId). */
    public static DynamicObject getUserSelectDynamicObject(String modelId, String userId, String fields, ApplicationTypeEnum app) {
        return QueryServiceHelper.queryOne(USER_SELECT, fields, new QFilter[]{userFilter(userId, app, null), new QFilter("model", "=", Long.valueOf(modelId))});
    }

    /**
     * The row stored for one form; a null or empty formId selects the application-wide row through
     * userFilter.
     */
    private static DynamicObject getUserSelectOfForm(String userId, String fields, String formId, ApplicationTypeEnum app) {
        return QueryServiceHelper.queryOne(USER_SELECT, fields, new QFilter[]{userFilter(userId, app, formId)});
    }

    /** The user's application-wide choice (an empty model when none was saved). */
    public static UserSelectModel getUserSelect(String userId, Object fields, ApplicationTypeEnum app) {
        return toModel(getUserSelectDynamicObject(userId, FIELDS, app), userId, app);
    }

    public static UserSelectModel getUserSelectByForm(String userId, Object fields, ApplicationTypeEnum app, String formId) {
        UserSelectModel m = toModel(getUserSelectOfForm(userId, FIELDS, formId, app), userId, app);
        // The requested form id is set even when no row was found, so saving this model later
        // writes under that form's key.
        m.setFormid(formId);
        return m;
    }

    /** Saves the choice; with onlyModel set, only the model is changed. The keys of its config replace those kept. */
    public static void saveUserSelect(UserSelectModel m) {
        // The same key the readers use, so a save updates the row that getUserSelect or
        // getUserSelectByForm finds later.
        QFilter filter = userFilter(m.getModifier(), m.getApplication(), m.getFormid());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(USER_SELECT, FIELDS + ",modifier,modifydate,config", new QFilter[]{filter});
        // A first save creates the row and fixes its key columns; an existing row keeps the key it
        // has.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            row.set("modifier", Long.valueOf(m.getModifier()));
            row.set("application", m.getApplication() == null ? null : m.getApplication().getAppnum());
            row.set("formid", m.getFormid() == null ? "" : m.getFormid());
        }
        setId(row, "model", m.getModel());
        // With onlyModel set, the other choices and issummury keep their stored values.
        if (!m.isOnlyModel()) {
            setId(row, "entity", m.getOrg());
            setId(row, "scenario", m.getScene());
            setId(row, "year", m.getYear());
            setId(row, "period", m.getPeriod());
            setId(row, "currency", m.getCurrency());
            setId(row, "cslscheme", m.getCslScheme());
            setId(row, "version", m.getVersion());
            setId(row, "dmmodel", m.getDmmodel());
            row.set("issummury", m.isSummury());
        }
        // A null config leaves the stored one untouched; otherwise the new keys are laid over the
        // stored JSON, e.g. stored {"a":1,"b":2} plus {"b":3} saves {"a":1,"b":3}.
        if (m.getConfig() != null) {
            String kept = row.getString("config");
            com.alibaba.fastjson.JSONObject config = kept == null || kept.isEmpty() ? new com.alibaba.fastjson.JSONObject() : com.alibaba.fastjson.JSONObject.parseObject(kept);
            config.putAll(m.getConfig());
            row.set("config", config.toJSONString());
        }
        // modifydate is refreshed on every save, even when only the model changed.
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * A null id leaves the field as stored, an empty id clears it, and any other id must parse as
     * a long, e.g. "" becomes null and "42" becomes 42L.
     */
    private static void setId(DynamicObject row, String field, String id) {
        if (id != null) {
            row.set(field, id.isEmpty() ? null : Long.valueOf(id));
        }
    }

    /** The id (as text, as its callers read it) of the organisation the user last chose in the model. */
    public static Object getEntity(long userId, long modelId) {
        // Rows of any application and form count here, and rows holding entity 0 are skipped; the
        // long is returned as text.
        DynamicObject row = QueryServiceHelper.queryOne(USER_SELECT, "entity",
                new QFilter[]{new QFilter("modifier", "=", userId), new QFilter("model", "=", modelId), new QFilter("entity", "!=", 0L)});
        return row == null ? null : String.valueOf(row.getLong("entity"));
    }

    /** As getEntity; without a saved choice, the fallback gives one from the view. */
    public static Object getEntity(long userId, long modelId, java.util.function.Function<kd.bos.form.IFormView, Object> fallback, kd.bos.form.IFormView view) {
        // The fallback is called only when no stored row has an organisation, and its answer is
        // not saved.
        Object entity = getEntity(userId, modelId);
        return entity != null ? entity : fallback.apply(view);
    }

    /** Remembers the organisation the user chose in the model. */
    public static void setEntity(long userId, long modelId, Object entityId) {
        // Matches by user and model only, so every row the user has in the model gets the
        // organisation, whatever its application or form.
        QFilter filter = new QFilter("modifier", "=", userId);
        filter.and(new QFilter("model", "=", modelId));
        DynamicObject[] rows = BusinessDataServiceHelper.load(USER_SELECT, "entity", new QFilter[]{filter});
        // When there is no row, a new one is made with an empty form id and no application.
        if (rows.length == 0) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(USER_SELECT);
            row.set("modifier", userId);
            row.set("model", modelId);
            row.set("formid", "");
            rows = new DynamicObject[]{row};
        }
        for (DynamicObject row : rows) {
            // entityId may be a Long or numeric text, read through its string form; null clears
            // the organisation.
            row.set("entity", entityId == null ? null : Long.valueOf(String.valueOf(entityId)));
        }
        SaveServiceHelper.save(rows);
    }
}
