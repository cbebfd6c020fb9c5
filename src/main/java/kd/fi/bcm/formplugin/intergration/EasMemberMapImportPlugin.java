/*
 * Checks and imports rows that map an external name to a member of a dimension in a consolidation
 * model, stored as bcm_easmembermap records. beforeImportData finds the model by its shownumber
 * and checks that the dimension, the parent and member, and the template exist. On the way it
 * stores the model id in the modelId field, which the import methods later read for their filters
 * and for the saved record, so it must run before importData for each row. importData then takes
 * one of three paths from the importtype option: new refuses a row whose key already exists,
 * override replaces an existing row and keeps its creator data, and overridenew does either. Each
 * path saves inside a transaction and then writes an operation log.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class EasMemberMapImportPlugin extends AbstractBaseFormPlugin implements IImportPlugin {
    /**
     * Set by invalidate once the model is found; until then it is 0, so filters built from it
     * match model id 0.
     */
    private Long modelId = 0L;
    /**
     * Assigned only in deleteRepeatData, with null when nothing matched; when set, buildDyn fills
     * this loaded object instead of a new one.
     */
    private DynamicObject createData;

    public EasMemberMapImportPlugin() {
    }

    /**
     * The result is invalidate's verdict; each failed check appends one message to importlogs.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return this.invalidate(data, importlogs);
    }

    /**
     * Runs the checks in order: model, dimension, members, template. The first failure logs one
     * message and returns false, so a row never gets more than one message. Once the model is
     * found, modelId and the thread cache entry are set even if a later check fails.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject)data.get("model");
        // A missing or empty model object falls through to the final else with the "cannot be
        // empty" message.
        if (modelJson != null && !modelJson.isEmpty()) {
            String modelNumber = (String)modelJson.get("shownumber");
            // queryOne returns null when no model has this shownumber.
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", (new QFilter("shownumber", "=", modelNumber)).toArray());
            if (model == null) {
                String msg = ResManager.loadKDString("体系不存在。", "EasMemberMapImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLog(msg));
                return false;
            } else {
                this.modelId = model.getLong("id");
                ThreadCache.put("getModelId", this.modelId);
                QFilter modelQfilter = new QFilter("model", "=", this.modelId);
                QFilter dimNumQfilter = new QFilter("number", "=", data.get("dimensionnumber"));
                // The dimension is searched only inside the model, and its membermodel field names
                // the entity that holds its members, which the member query below loads from.
                DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,membermodel", new QFilter[]{modelQfilter, dimNumQfilter});
                if (dimensionDyn == null) {
                    String msg = ResManager.loadKDString("维度不存在。", "EasMemberMapImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
                    importlogs.add(new ImportLog(msg));
                    return false;
                } else {
                    // Both numbers are trimmed before matching, and toString is called on each, so
                    // a null parentnumber or membernumber throws here.
                    QFilter memberNumQfilter = new QFilter("number", "in", new String[]{data.get("parentnumber").toString().trim(), data.get("membernumber").toString().trim()});
                    DynamicObject[] memberDyn = BusinessDataServiceHelper.load(dimensionDyn.getString("membermodel"), "id,number", new QFilter[]{modelQfilter, memberNumQfilter});
                    // Besides the count, both the parent number and the member number must be
                    // among the returned rows. When parent and member share a number, one match
                    // is below two, so the row fails.
                    if (memberDyn != null && memberDyn.length >= 2 && this.hasNumber(memberDyn, data.get("parentnumber").toString().trim()) && this.hasNumber(memberDyn, data.get("membernumber").toString().trim())) {
                        // Any template with this number in the model passes, whatever its version;
                        // getTmlpid picks the version when the record is built.
                        QFilter tmplNumQfilter = new QFilter("number", "=", data.get("tmpnumber"));
                        DynamicObject[] tmplDyn = BusinessDataServiceHelper.load("bcm_templateentity", "id", new QFilter[]{modelQfilter, tmplNumQfilter});
                        if (tmplDyn != null && tmplDyn.length != 0) {
                            return true;
                        } else {
                            String msg = ResManager.loadKDString("模板编码不存在。", "EasMemberMapImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                            importlogs.add(new ImportLog(msg));
                            return false;
                        }
                    } else {
                        String msg = ResManager.loadKDString("成员不存在。", "EasMemberMapImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                        importlogs.add(new ImportLog(msg));
                        return false;
                    }
                }
            }
        } else {
            String msg = ResManager.loadKDString("体系不能为空。", "EasMemberMapImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
    }

    /**
     * importtype selects the path; an unknown value returns an empty list and writes nothing, and
     * a null value makes the String switch throw NullPointerException.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String action = (String)option.get("importtype");
        switch(action) {
            case "new":
                return this.addNew(data, option, importlogs);
            case "override":
                return this.override(data, option, importlogs);
            case "overridenew":
                return this.overridenew(data, option, importlogs);
            default:
                return new ArrayList();
        }
    }

    /**
     * Looks up the key before the transaction opens; when a match exists it logs a message and
     * returns an empty list, otherwise it returns a list holding the saved record's id.
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList();
        DynamicObjectCollection temp = QueryServiceHelper.query("bcm_easmembermap", "id", this.getUniqueFilters(data));

        try {
            // The inner try/finally closes the handle on every path; an error thrown by close is
            // attached as suppressed to an error already in flight rather than hiding it.
            TXHandle tx = TX.required();
            Throwable primaryError = null;

            try {
                if (temp != null && !temp.isEmpty()) {
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增。", "EasMemberMapImportPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    importlogs.add(new ImportLog(msg));
                } else {
                    // isModify is false, so buildDyn stamps createtime and creator with the
                    // current time and user.
                    DynamicObject newDyn = this.buildDyn(data, option, importlogs, false);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                }
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        } catch (Exception ex) {
            // Any Exception from the block, raised after the transaction has closed, becomes one
            // import message instead of reaching the caller.
            importlogs.add(new ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 20)));
        }

        // The log is written on every path, including a rejected or failed row.
        this.writeLogWithEntityNumber("bcm_easmembermap", ResManager.loadKDString("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
        return success;
    }

    /**
     * Unlike addNew, delete and save run in one transaction, and a caught exception marks it for
     * rollback so a delete is not kept without its save. Returns the saved id, or an empty list
     * when no existing row matched or the save failed.
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList();
        TXHandle tx = TX.required();
        Throwable primaryError = null;

        try {
            try {
                // deleteRepeatData loads the old record into createData and deletes it; false
                // means no row had this key, so nothing is written.
                if (this.deleteRepeatData(data)) {
                    // isModify is true, so the creator and createtime read from the old record are
                    // left as they were.
                    DynamicObject newDyn = this.buildDyn(data, option, importlogs, true);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败。", "EasMemberMapImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
                    importlogs.add(new ImportLog(msg));
                }
            } catch (Exception ex) {
                importlogs.add(new ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 20)));
                tx.markRollback();
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

        this.writeLogWithEntityNumber("bcm_easmembermap", ResManager.loadKDString("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
        return success;
    }

    /**
     * Loads one match of the key with id, creator and createtime into createData, then deletes
     * every record matching the same filters. Returns true when a match existed.
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = this.getUniqueFilters(data);
        this.createData = BusinessDataServiceHelper.loadSingle("bcm_easmembermap", "id,creator,createtime", filters);
        if (this.createData != null) {
            DeleteServiceHelper.delete("bcm_easmembermap", filters);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Insert-or-replace: the outcome of deleteRepeatData tells buildDyn whether this is a
     * replacement, so creator fields are stamped only for a new row.
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList();
        TXHandle tx = TX.required();
        Throwable primaryError = null;

        try {
            try {
                boolean isModify = this.deleteRepeatData(data);
                // When nothing was deleted, createData is null only if no earlier deleteRepeatData
                // call on this instance found a row.
                DynamicObject newDyn = this.buildDyn(data, option, importlogs, isModify);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success.add(sucessIds[0].get("id"));
            } catch (Exception ex) {
                importlogs.add(new ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 20)));
                tx.markRollback();
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

        this.writeLogWithEntityNumber("bcm_easmembermap", ResManager.loadKDString("导入", "EasMemberMapImportPlugin_7", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("体系", "EasMemberMapImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
        return success;
    }

    /**
     * Fills the record from the row, resolving names and ids through the dimension and member
     * caches of modelId. Both the member number and the parent number are registered on the member
     * cache, with id and name selected, ahead of the lookups below.
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs, boolean isModify) {
        String dimnum = data.get("dimensionnumber").toString().trim();
        DimensionMsgCache dim = new DimensionMsgCache(this.modelId);
        MemberMsgCache members = new MemberMsgCache(this.modelId);
        members.setSelectfiled(dimnum, "id,name");
        members.setFilter(dimnum, "number", data.get("membernumber"));
        members.setFilter(dimnum, "number", data.get("parentnumber"));
        // A non-null createData is the record found by deleteRepeatData.
        DynamicObject dyn = this.createData == null ? BusinessDataServiceHelper.newDynamicObject("bcm_easmembermap") : this.createData;
        dyn.set("model", this.modelId);
        dyn.set("easname", data.get("easname").toString().trim());
        dyn.set("membernumber", data.get("membernumber"));
        dyn.set("dimensionnumber", data.get("dimensionnumber"));
        dyn.set("parentnumber", data.get("parentnumber"));
        dyn.set("tmpnumber", data.get("tmpnumber"));
        dyn.set("tmpname", data.get("tmpname"));
        dyn.set("dimensionname", dim.getName(data.get("dimensionnumber").toString()));
        dyn.set("membername", members.getMsg(dimnum, data.get("membernumber").toString(), "name"));
        dyn.set("dimension", dim.getDimId(dimnum));
        dyn.set("floatarea", data.get("floatarea"));
        // Parent id and name are set only when the row has a parentnumber.
        if (data.get("parentnumber") != null) {
            dyn.set("parentid", members.getMsg(dimnum, data.get("parentnumber").toString(), "id"));
            dyn.set("parentname", members.getMsg(dimnum, data.get("parentnumber").toString(), "name"));
        }

        // A tmplid given in the row wins when it points at an existing template; otherwise the
        // latest version with this number is used.
        dyn.set("tmplid", this.getTmlpid(data.get("tmpnumber").toString(), data.get("tmplid")));
        dyn.set("memberid", members.getMsg(dimnum, data.get("membernumber").toString(), "id"));
        dyn.set("modifytime", TimeServiceHelper.now());
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        // Only new records get createtime and creator; modifytime and modifier are set on every
        // build.
        if (!isModify) {
            dyn.set("createtime", TimeServiceHelper.now());
            dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        }

        return dyn;
    }

    /**
     * Uses tmpid when it parses to a non-zero long and that template exists. Otherwise loads the
     * model's templates with this number ordered by versionnumber descending and takes the first.
     * Example: tmpid "0" with versions 1 and 3 on record gives the id of version 3. A non-numeric
     * tmpid makes parseLong throw NumberFormatException.
     */
    private Long getTmlpid(String tmplnumber, Object tmpid) {
        if (tmpid != null && Long.parseLong(tmpid.toString()) != 0L && QueryServiceHelper.exists("bcm_templateentity", tmpid)) {
            return Long.parseLong(tmpid.toString());
        } else {
            // fall back to the latest version of the template with this number
            DynamicObject[] tmps = BusinessDataServiceHelper.load("bcm_templateentity", "id,number,versionnumber", new QFilter[]{QFilter.of("model=?", new Object[]{this.modelId}), new QFilter("number", "=", tmplnumber)}, "versionnumber desc");
            return tmps[0].getLong("id");
        }
    }

    /**
     * Builds the key of a mapping: model plus trimmed easname, dimensionnumber, tmpnumber and
     * parentnumber, all ANDed. membernumber is not part of it, so two rows that differ only in
     * member share a key: new rejects the second, override replaces the first.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter modelFilter = new QFilter("model", "=", this.modelId);
        String easname = data.get("easname").toString().trim();
        String dimensionnumber = data.get("dimensionnumber").toString().trim();
        String tmpnumber = data.get("tmpnumber").toString().trim();
        String parentnumber = data.get("parentnumber").toString().trim();
        QFilter nameQf = (new QFilter("easname", "=", easname)).and("dimensionnumber", "=", dimensionnumber).and("tmpnumber", "=", tmpnumber).and("parentnumber", "=", parentnumber);
        return new QFilter[]{modelFilter, nameQf};
    }

    /**
     * Linear scan with case-sensitive equals on each number field.
     */
    private boolean hasNumber(DynamicObject[] dyns, String number) {
        for (DynamicObject dyn : dyns) {
            if (number.equals(dyn.getString("number"))) {
                return true;
            }
        }

        return false;
    }
}
