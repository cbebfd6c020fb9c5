/*
 * Provides list, read, save and delete operations on analytics solutions for the Excel ad hoc
 * plugin. Each solution is a bcm_analyticssoluentry record that belongs to one model. Reads copy a
 * record's header fields into an AdHocSolution, and its column, row and page entry rows into
 * AdHocSolutionDimMember objects; totals are read only when a single solution is fetched. Writes
 * first check that the name is unique. For users who are not model managers, they then check
 * either the permission-class write list or creator ownership, save the record and keep its
 * permission-class link in step. Successful saves and deletes write operation log entries.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionTotal;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public final class ExcelAdHocSolutionAction {
    /**
     * Keys read from the incoming request maps. The three dimension keys are read from each entry
     * of the DimMembers list passed to saveSolution.
     */
    private static final String PARAM_MODELID = "modelId";
    private static final String PARAM_DIMENSIONID = "DimensionId";
    private static final String PARAM_DIMENSIONINDEX = "DimensionIndex";
    private static final String PARAM_MEMBER = "Member";

    /**
     * Alias given to the model column in the list query ("model as model_id"), so
     * getSolution(DynamicObject, int) reads the model id under this name. The list filter on this
     * name uses the same alias.
     */
    private static final String FIELD_MODELID = "model_id";
    private static final String MODEL = "model";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_SOLUTIONNAME = "solutionname";
    private static final String FIELD_CREATEUSERID = "createuserid";

    /**
     * Private constructor
     */
    private ExcelAdHocSolutionAction() {
        // Private constructor
    }

    /**
     * Returns the solutions of one model, sorted by name. Each has a 1-based display sequence and
     * a write flag. A model manager sees every solution and may write to all of them. Other users
     * only see solutions whose scope is among the enum's scope values or that they created, minus
     * any id the permission map marks NO.
     */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        final long modelId = LongUtil.toLong(param.get(PARAM_MODELID));
        final String name = StringUtils.getStringValue(param.get("name"));

        final List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter(FIELD_MODELID, "=", modelId));
        // The name filter is a substring match. For example, "cost" becomes like "%cost%". An
        // empty or missing name adds no filter.
        if (StringUtils.isNotEmpty(name)) {
            qFilters.add(new QFilter(FIELD_SOLUTIONNAME, "like", "%" + param.get("name").toString() + "%"));
        }

        // Stays empty for model managers. For them the write flag is set directly and this list is
        // never consulted.
        List<Long> hasWritePermIds = new ArrayList<>(6);
        final long userId = RequestContext.get().getCurrUserId();
        final boolean isAdminModel = MemberPermHelper.isModelManager(modelId);
        if (!isAdminModel) {
            // The permission map groups solution ids by permission level for this model and user.
            // Only the NO and WRITEIN groups are used here.
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_analyticssoluentry", Long.toString(modelId), Long.toString(userId));
            List<Long> noPermissionIds = permissionMap.containsKey(DataTypeEnum.NO.getIndex()) ? permissionMap.get(DataTypeEnum.NO.getIndex()) : new ArrayList<>(6);
            hasWritePermIds = permissionMap.containsKey(DataTypeEnum.WRITEIN.getIndex()) ? permissionMap.get(DataTypeEnum.WRITEIN.getIndex()) : new ArrayList<>(6);
            // A single OR filter: the scope is in the listed values, or the current user created
            // the record. It is ANDed with the model and name filters.
            qFilters.add(new QFilter(FIELD_SCOPE, "in", AnalyticsSolutionScopeEnum.getScopValues()).or(FIELD_CREATEUSERID, "=", userId));
            if (!noPermissionIds.isEmpty()) {
                qFilters.add(new QFilter("id", "not in", noPermissionIds));
            }
        }
        final List<AdHocSolution> solutions = new ArrayList<>(16);
        final DynamicObjectCollection doc = QueryServiceHelper.query("bcm_analyticssoluentry",
                "id,solutionnumber,solutionname,turnstatus,scope,explanation,model as model_id,showmemberstyle,moneyunit,hiderow,hidecol,createuserid",
                qFilters.toArray(new QFilter[0]), "solutionname asc");

        // The sequence follows the query's name order. The first row gets 1, the next 2, and so
        // on.
        int i = 1;
        for (DynamicObject dyObject : doc) {
            AdHocSolution solution = getSolution(dyObject, i++);
            if (isAdminModel) {
                solution.setHasWritePerm(true);
            } else if (AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() == solution.getScope()) {
                solution.setHasWritePerm(hasWritePermIds.contains(solution.getId()));
            } else {
                solution.setHasWritePerm(userId == solution.getCreatorId());
            }

            solutions.add(solution);
        }

        return solutions;
    }

    /**
     * Loads the full solution record by id and returns only its column, row and page members,
     * without totals or header data.
     */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        final Long solutionId = LongUtil.toLong(param.get("solutionId"));
        final DynamicObject dyObject = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");

        return getDimMembers(dyObject);
    }

    /**
     * Creates the solution when Id is 0 and otherwise edits it. The result carries the solution id
     * on success, or a failure with a localized message. Number, Name, Scope and Explanation must
     * be present, because toString is called on each of them. On an edit, DimMembers and Totals
     * replace the stored entries only when DimMembers is non-empty.
     */
    public static ExcelApiOutput saveSolution(Map<String, Object> solution) {
        final long modelId = LongUtil.toLong(solution.get("ModelId"));
        long solutionId = LongUtil.toLong(solution.get("Id"));
        final long permClassId = LongUtil.toLong(solution.get("PermClassId"));
        String solutionNumber = solution.get("Number").toString();
        final String solutionName = solution.get("Name").toString();
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> allDimMembers =  (List<Map<String, Object>>)solution.get("DimMembers");

        OperationStatus status = OperationStatus.ADDNEW;
        final long userId = RequestContext.get().getCurrUserId();
        final Date now = TimeServiceHelper.now();
        DynamicObject solutionDyObj;
        QFilter qf = new QFilter(MODEL, "=", modelId);
        // A new solution's name must not already exist in the same model. The check runs before an
        // id is generated, so nothing is created when it fails.
        if (solutionId == 0) {
            qf.and(FIELD_SOLUTIONNAME, "=", solutionName);

            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
            }

            // A fresh global id is assigned here. The same id is later passed to
            // savePermClassEntity and returned to the caller.
            solutionId = GlobalIdUtil.genGlobalLongId();
            // A blank Number is filled from the entity's code rule. A number supplied by the
            // caller is kept as it is.
            if (StringUtil.isEmptyString(solutionNumber)) {
                solutionNumber = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
            }

            solutionDyObj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
            solutionDyObj.set(FIELD_CREATEUSERID, userId);
            solutionDyObj.set("createtime", now);
            solutionDyObj.set("id", solutionId);
            // Only new records receive turnstatus "2". An edit leaves the stored value unchanged,
            // and getSolution later exposes it as the type.
            solutionDyObj.set("turnstatus", "2");
            solutionDyObj.set(MODEL, modelId);
        } else {
            status = OperationStatus.EDIT;
            // On edit, the uniqueness check excludes the solution's own id, so saving under its
            // current name passes.
            qf.and(FIELD_SOLUTIONNAME, "=", solutionName);
            qf.and("id", "!=", solutionId);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
            }

            solutionDyObj = BusinessDataServiceHelper.loadSingle(solutionId,"bcm_analyticssoluentry");
            String tips;
            // Confirms that the solution belongs to the given model. If it does not, the save
            // fails with the permission-class message.
            if (!QueryServiceHelper.exists("bcm_analyticssoluentry", new QFilter[] {new QFilter(MODEL, "=", modelId), new QFilter("id", "=", solutionId)})) {
                tips = String.format(ResManager.loadKDString("无权限类权限不可修改方案【%1$s】","ExcelAdHocSolutionAction_0",
                        "fi-bcm-formplugin"), solutionDyObj.getString("solutionname"));
                return new ExcelApiOutput(false, tips);
            }
            if(!MemberPermHelper.isModelManager(modelId)) {
                // The scope is stored as one character and parsed back to an int here. For
                // example, '1' becomes 1.
                int scope = Integer.parseInt(solutionDyObj.getString(FIELD_SCOPE));
                ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_analyticssoluentry", Long.toString(modelId), Long.toString(userId));
                // Despite its name, this list holds the ids the user may write to (the WRITEIN
                // group). A permission-class solution may be edited only if its id appears here.
                List<Long> noPermissionIds = permissionMap.containsKey(DataTypeEnum.WRITEIN.getIndex()) ? permissionMap.get(DataTypeEnum.WRITEIN.getIndex()) : new ArrayList<>(6);
                if (AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() == scope) {
                    if (!noPermissionIds.contains(solutionDyObj.getLong("id"))) {
                        tips = String.format(ResManager.loadKDString("无权限类权限不可修改方案【%1$s】","ExcelAdHocSolutionAction_0",
                                "fi-bcm-formplugin"), solutionDyObj.getString("solutionname"));
                        return new ExcelApiOutput(false, tips);
                    }
                } else {
                    // For every other scope, only the user who created the solution may edit it.
                    if (userId != solutionDyObj.getLong(FIELD_CREATEUSERID)) {
                        tips =String.format(ResManager.loadKDString("非方案创建人不可修改方案【%1$s】","ExcelAdHocSolutionAction_1",
                                "fi-bcm-formplugin"), solutionDyObj.getString("solutionname"));
                        return new ExcelApiOutput(false, tips);
                    }
                }
            }
        }

        solutionDyObj.set("solutionnumber", solutionNumber);
        solutionDyObj.set(FIELD_SOLUTIONNAME, solutionName);
        // Only the first character of the Scope value is stored. For example, a Scope of 2 is
        // stored as '2', and getInt reads it back as 2.
        solutionDyObj.set(FIELD_SCOPE, Character.valueOf(String.valueOf(solution.get("Scope").toString()).charAt(0)));
        solutionDyObj.set("explanation", solution.get("Explanation").toString());
        solutionDyObj.set("updateuserid", userId);
        solutionDyObj.set("updatetime", now);
        // The display options are overwritten only when their keys are sent. Absent keys keep the
        // stored values on an edit.
        if (solution.containsKey("MemberName")) {
            solutionDyObj.set("showmemberstyle", solution.get("MemberName"));
        }
        if (solution.containsKey("MetaTable")) {
            solutionDyObj.set("moneyunit", solution.get("MetaTable"));
        }
        if (solution.containsKey("HideRow")) {
            solutionDyObj.set("hiderow", solution.get("HideRow"));
        }
        if (solution.containsKey("HideCol")) {
            solutionDyObj.set("hidecol", solution.get("HideCol"));
        }

        // When DimMembers is null or empty, this whole block is skipped. An edit then keeps its
        // existing entries and ignores Totals.
        if (allDimMembers != null && !allDimMembers.isEmpty()) {
            final DynamicObjectCollection pageDim = solutionDyObj.getDynamicObjectCollection("pagedim");
            final DynamicObjectCollection rowDim = solutionDyObj.getDynamicObjectCollection("rowdim");
            final DynamicObjectCollection colDim = solutionDyObj.getDynamicObjectCollection("coldim");
            final DynamicObjectCollection totalRow = solutionDyObj.getDynamicObjectCollection("totalrow");

            // Clearing before adding makes an edit replace the four entry collections instead of
            // appending duplicates to the stored rows.
            if (status == OperationStatus.EDIT) {
                // 编辑，先清空，然后新增
                pageDim.clear();
                rowDim.clear();
                colDim.clear();
                totalRow.clear();
            }

            // Type 4 members go to the page entries, type 2 to the row entries and type 1 to the
            // column entries. getDimMembers reads them back with the same codes. Members of any
            // other type are dropped.
            List<Map<String, Object>> pageDimMembers = allDimMembers.stream().filter(x->((Integer)x.get("Type")) == 4).collect(Collectors.toList());
            for (Map<String, Object> dimMembers : pageDimMembers) {
                DynamicObject newRow = pageDim.addNew();
                // Both the reference field and its _id column receive the same dimension id.
                newRow.set("dimid", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("dimid_id", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("orderindex_id", dimMembers.get(PARAM_DIMENSIONINDEX));
                newRow.set("menberid", dimMembers.get(PARAM_MEMBER).toString());
            }

            List<Map<String, Object>> rowDimMembers = allDimMembers.stream().filter(x->((Integer)x.get("Type")) == 2).collect(Collectors.toList());
            for (Map<String, Object> dimMembers : rowDimMembers) {
                DynamicObject newRow = rowDim.addNew();
                newRow.set("rowdimid", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("rowdimid_id", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("roworderindex_id", dimMembers.get(PARAM_DIMENSIONINDEX));
                newRow.set("rowmenberid", dimMembers.get(PARAM_MEMBER).toString());
            }

            List<Map<String, Object>> colDimMembers = allDimMembers.stream().filter(x->((Integer)x.get("Type")) == 1).collect(Collectors.toList());
            for (Map<String, Object> dimMembers : colDimMembers) {
                DynamicObject newRow = colDim.addNew();
                newRow.set("columndimid", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("columndimid_id", LongUtil.toLong(dimMembers.get(PARAM_DIMENSIONID)));
                newRow.set("colorderindex_id", dimMembers.get(PARAM_DIMENSIONINDEX));
                newRow.set("columnmenberid", dimMembers.get(PARAM_MEMBER).toString());
            }

            // Totals are rebuilt only inside the dimension block. Each map becomes one totalrow
            // entry with its type, cell position, value and formula.
            if (solution.containsKey("Totals")) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> totals = (List<Map<String, Object>>)solution.get("Totals");
                for (Map<String, Object> total : totals) {
                    DynamicObject newRow = totalRow.addNew();
                    newRow.set("type", total.get("Type"));
                    newRow.set("rowindex", total.get("RowIndex"));
                    newRow.set("colindex", total.get("ColIndex"));
                    newRow.set("value", total.get("Value"));
                    newRow.set("formula", total.get("Formula"));
                }
            }
        }

        // The record is saved before the permission-class link is updated, because the link refers
        // to the saved solution id.
        SaveServiceHelper.save(new DynamicObject[] {solutionDyObj });
        savePermClassEntity(modelId, solutionId, permClassId, status);

        // operate Log
        String opName = ResManager.loadKDString("保存方案", "AnalyticsSolutionService_5", "fi-bcm-formplugin");
        String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionSaveOtherPlugin_8", "fi-bcm-formplugin"), solutionName);
        OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_analyticssoluentry");
        return new ExcelApiOutput(solutionId);
    }

    /**
     * Deletes the listed solutions of a model. The whole request is rejected if the user lacks the
     * right to delete any one of them. Ids not found in the model are ignored, because only the
     * queried rows are checked, deleted and logged.
     */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
        // The model id is cast directly, so it must arrive as a Long object rather than any other
        // number type.
        long modelId = (Long)param.get(PARAM_MODELID);
        List<Long> solutionIds = (List<Long>)param.get("solutionIds");

        QFilter qFilter1 = new QFilter(FIELD_MODELID, "=", modelId);
        QFilter qFilter2 = new QFilter("id", "in", solutionIds);
        DynamicObjectCollection dos = QueryServiceHelper.query("bcm_analyticssoluentry", "id,solutionname,scope,createuserid", new QFilter[] {qFilter1, qFilter2});

        // Model managers skip every check. Other users collect one message per rejected solution,
        // and any message at all stops the deletion.
        if(!MemberPermHelper.isModelManager(modelId)) {
            long userId = RequestContext.get().getCurrUserId();
            StringBuilder sb = new StringBuilder();
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_analyticssoluentry", Long.toString(modelId), Long.toString(userId));
            // As in saveSolution, this list holds the WRITEIN ids. A permission-class solution may
            // be deleted only if its id appears here.
            List<Long> noPermissionIds = permissionMap.containsKey(DataTypeEnum.WRITEIN.getIndex()) ? permissionMap.get(DataTypeEnum.WRITEIN.getIndex()) : new ArrayList<>(6);
            for (DynamicObject d : dos) {
                int scope = Integer.parseInt(d.getString(FIELD_SCOPE));
                if (AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() == scope) {
                    if (!noPermissionIds.contains(d.getLong("id"))) {
                        // Messages are joined with a full-width semicolon. For two rejected
                        // solutions, that gives "A；B。" after the closing mark is appended.
                        if (sb.length() > 0) {
                            sb.append("；");
                        }
                        sb.append(String.format(ResManager.loadKDString("无权限类权限不可删除方案【%1$s】","ExcelAdHocSolutionAction_2",
                                "fi-bcm-formplugin"), d.getString("solutionname")));
                    }
                    // Permission-class solutions are judged only by the write list, so the creator
                    // check below does not apply to them.
                    continue;
                }

                if (userId != d.getLong(FIELD_CREATEUSERID)) {
                    if (sb.length() > 0) {
                        sb.append("；");
                    }
                    sb.append(String.format(ResManager.loadKDString("非方案创建人不可删除方案【%1$s】","ExcelAdHocSolutionAction_3",
                            "fi-bcm-formplugin"), d.getString("solutionname")));
                }
            }

            if (sb.length() > 0) {
                sb.append("。");
                return new ExcelApiOutput(false, sb.toString());
            }
        }

        // Only the ids returned by the query are deleted, so ids from another model cannot be
        // removed through this call.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), dos.stream().map(d -> d.get("id")).toArray());

        // 记录操作日志
        String opName = ResManager.loadKDString("删除方案", "AnalyticsSolutionsListPlugin_3", "fi-bcm-formplugin");
        String description = ResManager.loadKDString("删除成功。", "AnalyticsSolutionsListPlugin_10", "fi-bcm-formplugin");
        // One log entry is written for each deleted solution, with its name prefixed to the
        // localized success text.
        for (DynamicObject dy : dos) {
            String opDescription = String.format("%s%s", dy.getString(FIELD_SOLUTIONNAME), description);
            OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_analyticssoluentry");
        }

        return new ExcelApiOutput(true);
    }

    /**
     * Builds the full solution for a single id: the header fields with sequence 1, then the
     * dimension members, then the totalrow entries converted to AdHocSolutionTotal objects.
     */
    public static AdHocSolution getSolution(Map<String, Object> param) {
        final Long solutionId = LongUtil.toLong(param.get("solutionId"));
        final DynamicObject solutionDyObj = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");

        final AdHocSolution solution = getSolution(solutionDyObj, 1);
        final List<AdHocSolutionDimMember> dimMembers = getDimMembers(solutionDyObj);

        final List<AdHocSolutionTotal> totals = new ArrayList<>(16);
        final DynamicObjectCollection doc = solutionDyObj.getDynamicObjectCollection("totalrow");
        for (DynamicObject dyObject : doc) {
            final AdHocSolutionTotal total = new AdHocSolutionTotal();
            total.setId(dyObject.getLong("id"));
            total.setSolutionId(solutionId);
            total.setType(dyObject.getInt("type"));
            total.setRowIndex(dyObject.getInt("rowindex"));
            total.setColIndex(dyObject.getInt("colindex"));
            total.setValue(dyObject.getString("value"));
            total.setFormula(dyObject.getString("formula"));

            totals.add(total);
        }

        solution.setDimMembers(dimMembers);
        solution.setTotals(totals);

        return solution;
    }

    /**
     * Copies the header fields of a solution record into an AdHocSolution with the given display
     * sequence. The record may be a list-query row or a fully loaded object. Both expose the model
     * as model_id.
     */
    private static AdHocSolution getSolution(DynamicObject dyObject, int dseq) {
        final AdHocSolution solution = new AdHocSolution();
        solution.setModelId(dyObject.getLong(FIELD_MODELID));
        solution.setId(dyObject.getLong("id"));
        solution.setNumber(dyObject.getString("solutionnumber"));
        solution.setName(dyObject.getString(FIELD_SOLUTIONNAME));
        solution.setType(dyObject.getString("turnstatus"));
        solution.setDseq(dseq);
        solution.setScope(dyObject.getInt(FIELD_SCOPE));
        solution.setExplanation(dyObject.getString("explanation"));
        solution.setMemberName(dyObject.getInt("showmemberstyle"));
        solution.setMetaTable(dyObject.getInt("moneyunit"));
        solution.setHiderow(dyObject.getInt("hiderow"));
        solution.setHidecol(dyObject.getInt("hidecol"));
        solution.setCreatorId(dyObject.getLong(FIELD_CREATEUSERID));

        // Only permission-class solutions look up their class link. When no link exists, the class
        // id and number are left unset.
        if (solution.getScope() == AnalyticsSolutionScopeEnum.PERM_CLASS.getKey()) {
            final DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", solution.getId(), solution.getModelId());
            if (permClass != null) {
                solution.setPermClassId(permClass.getLong("permclass.id"));
                solution.setPermClassNumber(permClass.getString("permclass.number"));
            }
        }

        return solution;
    }

    /**
     * Lists the column members first, then the row members, then the page members, tagged with
     * types 1, 2 and 4. These are the codes saveSolution uses to sort incoming members. Each
     * member's id is its entry row id.
     */
    private static List<AdHocSolutionDimMember> getDimMembers(DynamicObject solutionDyObj) {
        final long solutionId = solutionDyObj.getLong("id");
        final List<AdHocSolutionDimMember> dimMembers = new ArrayList<>(16);

        DynamicObjectCollection doc = solutionDyObj.getDynamicObjectCollection("coldim");
        for (DynamicObject dyObject : doc) {
            final AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(1);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            dimMember.setDimensionId(dyObject.getLong("columndimid_id"));
            dimMember.setMember(dyObject.getString("columnmenberid"));
            dimMember.setDimensionIndex(dyObject.getLong("colorderindex_id"));

            dimMembers.add(dimMember);
        }

        doc = solutionDyObj.getDynamicObjectCollection("rowdim");
        for (DynamicObject dyObject : doc) {
            final AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(2);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            dimMember.setDimensionId(dyObject.getLong("rowdimid_id"));
            dimMember.setMember(dyObject.getString("rowmenberid"));
            dimMember.setDimensionIndex(dyObject.getLong("roworderindex_id"));

            dimMembers.add(dimMember);
        }

        doc = solutionDyObj.getDynamicObjectCollection("pagedim");
        for (DynamicObject dyObject : doc) {
            final AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(4);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            dimMember.setDimensionId(dyObject.getLong("dimid_id"));
            dimMember.setMember(dyObject.getString("menberid"));
            dimMember.setDimensionIndex(dyObject.getLong("orderindex_id"));

            dimMembers.add(dimMember);
        }

        return dimMembers;
    }

    /**
     * Keeps at most one permission-class link per solution in step with the request. A positive
     * class id sets or creates the link. Zero or a negative value deletes any existing link.
     */
    private static void savePermClassEntity(long modelId,long entityId,long permClassId,OperationStatus status){
        DynamicObject dyn = PermClassEntityHelper.getDiscPermissionClassEntity("bcm_analyticssoluentry", entityId, modelId, MODEL, "");
        if(permClassId>0){
            // A stored link is reused only on an edit. A new solution always gets a new link
            // record that points at its entity name, model and id.
            if(status!= OperationStatus.EDIT || dyn==null){
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname","bcm_analyticssoluentry");
                dyn.set(MODEL,modelId);
                dyn.set("entityid",entityId);
            }
            dyn.set("permclass",permClassId);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }else{
            // When the request carries no class and no link exists, nothing is saved or deleted.
            if(dyn!=null) {
                DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[] {dyn.getPkValue()});
            }
        }
    }
}
