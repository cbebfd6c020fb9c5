/*
 * Imports merge-structure rows for the model, scenario, year and period selected on the parent
 * page and stores them as bcm_mergestructinfo records. Each row holds a child organization number
 * under a merge-parent number, a merge flag, a merge method and three user-defined values.
 * beforeSave reads those selections and a selected node id from the parent view through
 * reflection, and save depends on them being set. save checks each row, drops duplicates, groups
 * rows by parent number, checks each parent and then each child, and replaces a parent's records
 * only when every row in its group passes. Changed structures pass the parent and its parents to
 * the merge status update, and rejected rows come back by index in the ApiResult data.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.service.InvMergeStructValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.impexport.BillResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MergeStructImportNewPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(MergeStructImportNewPlugin.class);
    /**
     * Resource project name given to every ResManager.loadKDString call here, so all messages
     * resolve from the same bundle.
     */
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Page selections shared between the hooks: intModelAndPermMap fills them in beforeSave, and
     * save, validationF7Data, getF7Id, buildMegerStructInfo and writeOperationLog read them
     * afterwards.
     */
    private DynamicObject model;
    private DynamicObject scenario;
    private DynamicObject year;
    private DynamicObject period;
    /**
     * Id of the node selected on the parent page, parsed from its page cache; beforeSave only
     * checks that it is non-zero.
     */
    private long selectedNodeId;

    /**
     * Returning true asks the base import to run in batches, whose size comes from
     * getBatchImportSize.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        // 50,000 rows per batch; dataIndex and orgUnitMap live inside one save call, so duplicates
        // and grouping are only detected within a batch.
        return 5000 * 10;
    }

    @Override
    public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // The selections are reloaded for every batch.
        intModelAndPermMap();
        // Any missing selection, or a zero node id, rejects the whole batch: its rows are cleared
        // before the base hook runs and the log counts all of them as failed.
        if (Objects.isNull(model) || Objects.isNull(year) || Objects.isNull(scenario) || Objects.isNull(period) || selectedNodeId == 0) {
            int total = billDatas.size();
            billDatas.clear();
            // Example: 300 rows with no period selected are logged as 0 succeeded and 300 failed,
            // prefixed by the missing-dimension message.
            writeOperationLog(ResManager.loadKDString("f7维度信息不足 ", "InvDynamicStockRadioImportPlugin_2", FI_BCM_FORM_PLUGIN), total, 0);
        }
        // The base hook still runs, with an empty list when the batch was rejected.
        super.beforeSave(billDatas, logger);
    }

    private void intModelAndPermMap() {
        try {
            // Reads the import context's private view field by reflection; getDeclaredField
            // searches only the context's own runtime class, so if the field is declared elsewhere
            // the lookup throws and the catch below runs.
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            // The selections come from the page that opened the import form, not from the import
            // rows.
            IFormView parentView = formView.getParentView();
            model = (DynamicObject) parentView.getModel().getValue("model");
            scenario = (DynamicObject) parentView.getModel().getValue("scenario");
            year = (DynamicObject) parentView.getModel().getValue("year");
            period = (DynamicObject) parentView.getModel().getValue("period");
            // This local shadows the field of the same name; the field is set on the next line.
            String selectedNodeId = parentView.getPageCache().get("nodeSelected");
            this.selectedNodeId = LongUtil.toLong(selectedNodeId);
        } catch (Exception e) {
            log.error(e);
        }
    }

    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // Starts as successful and is turned false by a failing parent group or by any rejected
        // row in rowRs.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        long modelId = model.getLong("id");
        long yearId = year.getLong("id");
        long scenarioId = scenario.getLong("id");
        long periodId = period.getLong("id");
        String modelNum = MemberReader.findModelNumberById(modelId);
        // rowRs collects one map per rejected row, orgUnitMap groups passing rows by parent
        // number, and dataIndex maps each row key to its batch position so later messages point at
        // the right row.
        List<Map<String, Object>> rowRs = new ArrayList(16);
        Map<String, List<JSONObject>> orgUnitMap = new HashMap(16);
        Set<String> mergeMethodSet = new HashSet(16);
        Map<String, Integer> dataIndex = new HashMap(16);
        //数据校验
        InvValidateHelper<JSONObject> jsonValidateHelper = jsonObjectValidateHelper();
        // First pass: field and dimension checks, then de-duplication. A row rejected here is
        // never grouped.
        for (int i = 0; i < importBillDataList.size(); i++) {
            List<String> validateRs = new ArrayList(16);
            ImportBillData importBillData = importBillDataList.get(i);
            JSONObject data = importBillData.getData();
            // The not-null messages and any page-selection mismatches are joined with spaces into
            // one row message.
            validateRs = jsonValidateHelper.doValidate(data);
            validateRs.addAll(validationF7Data(data));
            BillResult rs = new BillResult();
            rs.setIndex(i);
            if (CollectionUtils.isNotEmpty(validateRs)) {
                rs.setMessage(String.join(" ", validateRs));
                rs.setSucess(false);
                rowRs.add(rs.toMap());
            } else {
                String orgParentNum = data.getString("orgpnumber");
                String orgNum = data.getString("orgnumber");
                //去重
                if (dataIndex.containsKey(getUniKey(orgParentNum, orgNum))) {
                    rs.setMessage(String.format(ResManager.loadKDString("【%1$s】数据重复。", "MergeStructImportNewPlugin_14", FI_BCM_FORM_PLUGIN), getUniKey(orgParentNum, orgNum)));
                    rs.setSucess(false);
                    rowRs.add(rs.toMap());
                } else {//汇总
                    orgUnitMap.computeIfAbsent(orgParentNum, e -> new ArrayList<>(16)).add(data);
                    // The merge method is optional; a missing object or number gives an empty
                    // string that is not collected for lookup.
                    Optional<String> method = Optional.ofNullable(data.getJSONObject("mergemethod")).map(e -> e.getString("number"));
                    String mergeMethod = method.isPresent() ? method.get() : "";
                    if (!StringUtils.isBlank(mergeMethod)) {
                        mergeMethodSet.add(mergeMethod);
                    }
                    dataIndex.put(getUniKey(orgParentNum, orgNum), i);
                }
            }
        }
        DynamicObjectCollection mergemethodCollection = getMegerMethodCollection(modelId, mergeMethodSet);
        // Keyed by method number; if two records share a number the first is kept instead of
        // throwing.
        Map<String, DynamicObject> mergeMethods = mergemethodCollection.stream().collect(Collectors.toMap(k->k.getString("number"), v->v,(v1,v2)->v1));
        Set<Long> parentIdsTotal = new HashSet<>(16);
        List<DynamicObject> megerStructTotal = new ArrayList<>(16);
        List<String> megerStructOrgUnitTotal = new ArrayList<>(16);
        //去除集团
        orgUnitMap.remove("Entity");
        // Parent ids for the batched permission, period, status and effectiveness lookups below,
        // so each runs once per batch rather than once per group.
        Set<Long> orgUnitIds = orgUnitMap.keySet().stream().map(orgUnit -> MemberReader.findEntityMemberByNum(modelNum, orgUnit).getId()).collect(Collectors.toSet());
        //用户合并节点权限
        Set<Long> havePermMerge = InvRelationSearchService.dealNoPermOrg(orgUnitIds, modelId);
        // 周期状态是否开启
        Set<String> periodOpenNumber = InvRelationSearchService.batchSelectPeriodStatusOpen(modelId, Sets.newHashSet(orgUnitMap.keySet()), scenarioId, yearId, periodId, "datastatus");
        //配置项//合并结构变化检测是否检查提交状态
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isStructNotCheckSubmitStatus");
        //批量查询节点状态
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgUnitIds, scenarioId, yearId, periodId);
        Set<Long> allChildren = new HashSet<>(16);
        // Descendants of all parents are gathered so the effectiveness filter runs once; the key
        // set of its result holds the ids valid for the selected period.
        orgUnitMap.keySet().stream().forEach(orgUnit -> allChildren.addAll(MemberReader.findEntityMemberByNum(modelNum, orgUnit).getAllChildrenIds()));
        //合并结构下组织生效性
        Set<Long> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId, periodId, false, false), allChildren).keySet();
        orgUnitMap.entrySet().stream().forEach(orgUnitEntry -> {
            String orgUnitNumber = orgUnitEntry.getKey();
            List<JSONObject> jsons = orgUnitEntry.getValue();
            //合并节点
            IDNumberTreeNode orgUnitNum = MemberReader.findEntityMemberByNum(modelNum, orgUnitNumber);
            String msg = "";
            // Checks run in order and stop at the first message: node exists, period open, write
            // permission, then, unless the model option isStructNotCheckSubmitStatus is on, flow
            // not submitted. msg keeps that first message, and the null a passing check returns
            // counts as blank.
            if (StringUtils.isNotBlank(msg = validationOrgNode(orgUnitNum, orgUnitNumber)) ||
                    StringUtils.isNotBlank(msg = valiationOrgUnitPeriodStatus(orgUnitNumber, periodOpenNumber)) ||
                    StringUtils.isNotBlank(msg = valiationOrgUnitPerm(orgUnitNum, havePermMerge)) ||
                    (!structNotCheckSubmitStatus &&
                            StringUtils.isNotBlank(msg = valiationOrgUnitMcStatus(orgUnitNum, mcStatusMap)))) {
                result.setSuccess(false);
            }
            List<DynamicObject> list = new ArrayList<>(10);
            // Copied into an effectively final local so the lambda below can read it.
            String finalMsg = msg;
            //标记分组下组织编码是否全部合法
            AtomicBoolean unitOrgIsFull = new AtomicBoolean(true);
            jsons.stream().forEach(json -> {
                String orgnumber = json.getString("orgnumber");
                BillResult rs = new BillResult();
                // dataIndex holds this key for every row here, since each grouped row was put
                // under the same parent and child numbers.
                rs.setIndex(dataIndex.get(getUniKey(orgUnitNumber, orgnumber)));
                // A failed parent marks each of its rows with the parent's message and skips the
                // child checks.
                if (StringUtils.isNotBlank(finalMsg)) {
                    unitOrgIsFull.set(false);
                    rs.setMessage(finalMsg);
                    rs.setSucess(false);
                    rowRs.add(rs.toMap());
                    return;
                }
                List<String> infoRs = new ArrayList(16);
                Optional<String> method = Optional.ofNullable(json.getJSONObject("mergemethod")).map(e -> e.getString("number"));
                String mergeMethod = method.isPresent() ? method.get() : "";
                if (!StringUtils.isBlank(mergeMethod)) {
                    if (!mergeMethods.containsKey(mergeMethod)) {
                        infoRs.add(String.format(ResManager.loadKDString("合并方法【%1$s】不存在！", "MergeStructImportNewPlugin_18", FI_BCM_FORM_PLUGIN), mergeMethod));
                    }
                }
                // Child checks stop at the first of existence, parent link and period
                // effectiveness, while an unknown merge method is reported alongside them, joined
                // with commas.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, orgnumber);
                //下级组织有效性
                if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    infoRs.add(String.format(ResManager.loadKDString("合并节点【%1$s】下组织编码【%2$s】不存在！", "MergeStructImportNewPlugin_11", FI_BCM_FORM_PLUGIN), orgUnitNumber, orgnumber));
                } else if (!orgNode.getParent().getNumber().equals(orgUnitNumber) && (!orgNode.getShareNodes().stream().anyMatch(org -> org.getParent().getNumber().equals(orgUnitNumber)))) {
                    infoRs.add(String.format(ResManager.loadKDString("组织编码【%1$s】与上级组织编码【%2$s】的上下级关系不成立！", "MergeStructImportNewPlugin_12", FI_BCM_FORM_PLUGIN), orgnumber, orgUnitNumber));
                } else if (!effectiveOrg.contains(orgNode.getId()) && (orgNode.getShareNodes().stream().noneMatch(org -> effectiveOrg.contains(org.getId()))) && !ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isMergeInfoStruct")) {
                    String orgNotEffectMsg = ResManager.loadKDString("合并节点【%1$s】下组织编码【%2$s】在当前期间无效！", "MergeStructImportNewPlugin_13", FI_BCM_FORM_PLUGIN);
                    infoRs.add(String.format(orgNotEffectMsg, orgUnitNumber, orgnumber));
                }
                if (CollectionUtils.isNotEmpty(infoRs)) {
                    unitOrgIsFull.set(false);
                    rs.setMessage(String.join(",", infoRs));
                    rs.setSucess(false);
                    rowRs.add(rs.toMap());
                } else {
                    //入库信息
                    DynamicObject megerStructInfo = buildMegerStructInfo(mergeMethods, orgUnitNumber, json, mergeMethod, orgnumber);
                    list.add(megerStructInfo);
                }
            });

            // A fully passing group is queued for replacement and its records for saving.
            if (unitOrgIsFull.get() && CollectionUtils.isNotEmpty(list)) {
                megerStructOrgUnitTotal.add(orgUnitNumber);
                megerStructTotal.addAll(list);
                // 判断合并结构是否有变化
                boolean changed = InvestServiceHelper.checkMergeStructChanged(modelId, scenarioId, yearId, periodId, orgUnitNum.getId(), list);
                if (changed) {
                    // 取上级合并节点
                    DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgUnitNum.getLongNumber(), false);
                    Set<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                    // The parent itself is included along with its parents.
                    parentIds.add(orgUnitNum.getId());
                    parentIdsTotal.addAll(parentIds);
                }
            }
        });

        // Writes happen only after every group is checked; rows from rejected groups reach none of
        // these steps.
        PlatUtil.executeWithTXNew((TXHandle tx)->{
            //清理历史分录
            QFBuilder baseQf = new QFBuilder("model", "=", modelId);
            baseQf.add("scenario", "=", scenarioId);
            baseQf.add("year", "=", yearId);
            baseQf.add("period", "=", periodId);
            // Only parents whose groups fully passed are replaced; stored records of other parents
            // in the same period stay as they were.
            baseQf.add("orgpnumber", "in", megerStructOrgUnitTotal);
            // Stored records are deleted before saving, so re-importing a parent replaces its
            // children rather than adding to them, and a child left out of the file is removed.
            DeleteServiceHelper.delete("bcm_mergestructinfo", baseQf.toArray());
            if (!megerStructTotal.isEmpty()) {
                SaveServiceHelper.save(megerStructTotal.toArray(new DynamicObject[0]));
                //发布（清缓存）
                InvestServiceHelper.clearMergeStructInfoSettingCache(modelId, scenarioId, yearId, periodId);
            }
            if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                // 修改合并状态
                MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, yearId, periodId, parentIdsTotal);
            }
        });

        // Any rejected row marks the result failed, even though passing groups were already
        // written; with no rejections a single success entry without an index is returned.
        if(CollectionUtils.isNotEmpty(rowRs)){
            result.setSuccess(false);
        }else{
            BillResult rs = new BillResult();
            rs.setSucess(true);
            rowRs.add(rs.toMap());
        }
        result.setData(rowRs);
        return result;
    }

    @NotNull
    private String getUniKey(String orgParentNum, String orgNum) {
        // Example: parent G1 with child C1 gives the key C1_G1.
        return orgNum + "_" + orgParentNum;
    }

    private List<String> validationF7Data(JSONObject data) {
        List<String> rs = new ArrayList(16);
        //维度校验
        Object model = getF7Id(data, this.model, "model", "shownumber");
        Object scenario = getF7Id(data, this.scenario, "scenario", "number");
        Object year = getF7Id(data, this.year, "year", "number");
        Object period = getF7Id(data, this.period, "period", "number");
        validationF7Null(model, rs, ResManager.loadKDString("体系", "MergeStructImportNewPlugin_5", FI_BCM_FORM_PLUGIN));
        validationF7Null(scenario, rs, ResManager.loadKDString("情景", "MergeStructImportNewPlugin_6", FI_BCM_FORM_PLUGIN));
        validationF7Null(year, rs, ResManager.loadKDString("财年", "MergeStructImportNewPlugin_7", FI_BCM_FORM_PLUGIN));
        validationF7Null(period, rs, ResManager.loadKDString("期间", "MergeStructImportNewPlugin_8", FI_BCM_FORM_PLUGIN));
        return rs;
    }

    private void validationF7Null(Object f7, List<String> rs, String dimName) {
        if (!LongUtil.isvalidLong(f7)) {
            // The message names which of the four dimensions the row disagrees on.
            String msg = ResManager.loadKDString("请核对%1$s是否正确。", "MergeStructImportNewPlugin_20", FI_BCM_FORM_PLUGIN);
            rs.add(String.format(msg, dimName));
        }
    }

    private DynamicObjectCollection getMegerMethodCollection(long modelId, Set<String> mergeMethodSet) {
        QFilter qModelId = new QFilter("model", "=", modelId);
        qModelId.and("number", "in", mergeMethodSet);
        DynamicObjectCollection mergemethodCollection =
                QueryServiceHelper.query("bcm_mergemethod", "id ,number,name,remark", qModelId.toArray());
        return mergemethodCollection;
    }

    private String valiationOrgUnitPerm(IDNumberTreeNode orgUnitNum, Set<Long> havePermMerge) {
        // Returns null when the parent is writable; callers test with isNotBlank, so null means
        // pass.
        if (!havePermMerge.contains(orgUnitNum.getId())) {
            return String.format(ResManager.loadKDString("合并节点[%1$s]无写入权限!", "MergeStructImportNewPlugin_17", FI_BCM_FORM_PLUGIN), orgUnitNum.getNumber());
        }
        return null;
    }

    private String valiationOrgUnitPeriodStatus(String orgUnitNumber, Set<String> periodOpenNumber) {
        // An empty parent number passes; otherwise the number must be in the set of parents whose
        // period data status is open.
        if (StringUtils.isNotEmpty(orgUnitNumber) && !periodOpenNumber.contains(orgUnitNumber)) {
            return String.format(ResManager.loadKDString("合并节点【%1$s】在当前期间未开启。", "MergeStructImportNewPlugin_15", FI_BCM_FORM_PLUGIN), orgUnitNumber);
        }
        return null;
    }

    private String valiationOrgUnitMcStatus(IDNumberTreeNode orgUnitNum, Map<Long, McStatus> mcStatusMap) {
        // The parent's status is taken from the batched map by id, and a submitted flow rejects
        // the group.
        if (mcStatusMap.get(orgUnitNum.getId()).getFlow().isSubmit()) {
            return String.format(ResManager.loadKDString("合并节点【%1$s】在当前期间合并流程已提交或已归档。", "MergeStructImportNewPlugin_16", FI_BCM_FORM_PLUGIN), orgUnitNum.getNumber());
        }
        return null;
    }

    private String validationOrgNode(IDNumberTreeNode orgNode, String orgUnitNumber) {
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
            return String.format(ResManager.loadKDString("合并节点【%1$s】不存在！", "MergeStructImportNewPlugin_9", FI_BCM_FORM_PLUGIN), orgUnitNumber);
        }
        return null;
    }


    private DynamicObject buildMegerStructInfo(Map<String, DynamicObject> mergeMethods, String orgUnitNumber, JSONObject json, String mergeMethod, String orgnumber) {
        // Modifier and time are read per record, so records in one batch can differ in modifytime.
        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        // The dimension fields take the page selections rather than the row's values, which
        // validationF7Data has already matched against them.
        DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
        msi.set("orgnumber", orgnumber);
        msi.set("orgpnumber", orgUnitNumber);
        msi.set("ismerge", json.get("ismerge"));
        // A blank method leaves mergemethod_id unset; an unknown one never reaches here because
        // its row is rejected.
        if (Objects.nonNull(mergeMethods.get(mergeMethod))) {
            msi.set("mergemethod_id", mergeMethods.get(mergeMethod).getLong("id"));
        }
        msi.set("userdefined1", json.get("userdefined1"));
        msi.set("userdefined2", json.get("userdefined2"));
        msi.set("userdefined3", json.get("userdefined3"));
        msi.set("modifier", modifier);
        msi.set("modifytime", now);
        msi.set("model", model);
        msi.set("scenario", scenario);
        msi.set("year", year);
        msi.set("period", period);
        return msi;
    }

    private BillResult validationData(JSONObject data, InvValidateHelper<JSONObject> validate) {
        // Wraps the validator messages in a BillResult carrying the row data; success stays true
        // when there are none.
        BillResult rs = new BillResult();
        rs.setSucess(true);
        rs.setData(data);
        List<String> validateRs = validate.doValidate(data);

        if (!validateRs.isEmpty()) {
            rs.setMessage(String.join(" ", validateRs));
            rs.setSucess(false);
        }
        return rs;
    }

    private InvValidateHelper<JSONObject> jsonObjectValidateHelper() {
        // Each add registers a not-null check with its display label; the dotted names match the
        // fields getF7Id compares.
        InvMergeStructValidator<JSONObject> validator = new InvMergeStructValidator<>();
        InvValidateHelper<JSONObject> validate =
                new InvValidateHelper<JSONObject>(validator)
                        .add(() -> validator.notNull("ismerge", ResManager.loadKDString("是否参与合并", "MergeStructImportNewPlugin_1", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull("orgnumber", ResManager.loadKDString("组织编码", "MergeStructImportNewPlugin_2", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull("orgpnumber", ResManager.loadKDString("上级组织编码", "MergeStructImportNewPlugin_3", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull("model.shownumber", ResManager.loadKDString("体系", "MergeStructImportNewPlugin_5", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull("scenario.number", ResManager.loadKDString("情景", "MergeStructImportNewPlugin_6", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull( "year.number",ResManager.loadKDString("财年", "MergeStructImportNewPlugin_7", FI_BCM_FORM_PLUGIN)))
                        .add(() -> validator.notNull("period.number", ResManager.loadKDString("期间", "MergeStructImportNewPlugin_8", FI_BCM_FORM_PLUGIN)));
        return validate;
    }


    private Object getF7Id(JSONObject data, DynamicObject f7Dy, String member, String number) {
        // This returns the selected record's id only when the row names the same member as the
        // page selection, so rows for another model or period are rejected. A row without the
        // dimension object or number gets no id here.
        JSONObject f7 = data.getJSONObject(member);
        if (f7 != null && f7.get(number) != null && f7.get(number).equals(f7Dy.getString(number))) {
            return f7Dy.get("id");
        }
        return null;
    }

    public void writeOperationLog(String f7Msg, int total, int success) {
        String opName = ResManager.loadKDString("导入", "MergeStructImportPlugin_0", FI_BCM_FORM_PLUGIN);
        // Failures are total minus success; for example 120 rows with 0 successes give 0 and 120.
        String desc = String.format(ResManager.loadKDString("导入股权架构 成功%1$s 失败%2$s", "MergeStructImportNewPlugin_19", FI_BCM_FORM_PLUGIN), success, total - success);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, f7Msg + desc,
                model == null ? null : (Long) model.getPkValue(), "bcm_invrelation_search");
        logService.addLog(logInfo);
    }
}
