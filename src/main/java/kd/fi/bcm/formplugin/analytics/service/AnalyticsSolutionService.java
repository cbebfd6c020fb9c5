/*
 * Keeps one shared, stateless service that manages analytics query solutions. A solution travels
 * between forms as a serialized DynamicObject held in the page cache under "solution_serial", with
 * the form's "solutionSerial" custom parameter as a fallback. saveSolution deserializes it,
 * resolves an existing row by name, checks modify permission, and turns dimension references into
 * plain ids. It then replaces the stored row under a distributed lock and re-caches the reloaded
 * result; the saved id goes into the view's object cache as "solutionId". getDefaultSolution
 * builds an unsaved solution from default and user-selected members, and the remaining methods
 * open related modal forms, resolve member ids from displayed text, read dimension members out of
 * a spreadsheet Sheet, and build save-log entries.
 */
package kd.fi.bcm.formplugin.analytics.service;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * service for analytics solution
 */
public class AnalyticsSolutionService {

    /**
     * Declared volatile so that, under double-checked locking, a thread that sees a non-null
     * reference also sees a fully constructed instance.
     */
    private static volatile AnalyticsSolutionService analyticsSolutionService;

    /**
     * Private so the only way to get an instance is getAnalyticsSolutionService.
     */
    private AnalyticsSolutionService() {
    }


    /**
     * Creates the instance lazily on first call. The class has no instance fields, so every caller
     * can share it, and all per-call state lives in the view and page cache passed in.
     */
    public static AnalyticsSolutionService getAnalyticsSolutionService() {
        if (analyticsSolutionService == null) {
            synchronized (AnalyticsSolutionService.class) {
                // The second check inside the lock stops two threads that both passed the outer
                // check from each creating an instance.
                if (analyticsSolutionService == null) {
                    analyticsSolutionService = new AnalyticsSolutionService();
                }
            }
        }
        return analyticsSolutionService;
    }

    /**
     * update the solution
     *
     * @param view
     * @param pageCache
     * @param modelId
     * @param bizEntityNumber
     * @param pageDimValueMap
     */
    public void saveSolution(IFormView view, IPageCache pageCache, long modelId,
                             String bizEntityNumber, Map<Long, Object> pageDimValueMap) {

        // 分析方案，缓存或页面参数里是序列化的
        DynamicObject solution = getAnalyticsSolutionDynamicObject(view, pageCache);

        // When the deserialized solution is null, the user gets an error notification and nothing
        // is written or logged.
        if (solution == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }
        // 新方案先根据方案名称去表里做判重
        long solutionId = solution.getLong("id");
        // An id of 0 marks a solution never saved. The lookup by model and name makes a new
        // solution with an existing name reuse the first matching row's id and number, so the
        // delete-by-number further down replaces that row instead of adding a second one with the
        // same name.
        if (solutionId == 0) {
            String name = solution.getString("solutionname");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("solutionname", "=", name);
            DynamicObjectCollection dy = QueryServiceHelper.query("bcm_analyticssoluentry", "id, solutionnumber", qf.toArray());
            if (!dy.isEmpty()) {
                solutionId = dy.get(0).getLong("id");
                solution.set("solutionnumber", dy.get(0).get("solutionnumber"));
            }

        }
        // Only a solution that maps to a stored row, either loaded or found by name above, needs
        // the modify-permission check and the re-keyed copy below.
        if (solutionId != 0) {//方案不为空编辑时
            List<DynamicObject> dyos = Lists.newArrayList(solution);

            // The permission helper works on a one-element list, and the only signal checked
            // afterwards is whether that list is now empty; an empty list means the user may not
            // modify this solution, so nothing is saved.
            QueryAnalysisPermHelper.beforeModifyData(pageCache, dyos, modelId);
            if (dyos.isEmpty()) {
                view.showTipNotification(
                        ResManager.loadKDString("您缺少该查询分析方案的修改权限，保存失败。", "AnalyticsSolutionSaveOtherPlugin_11",
                                "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The clone gets its id set explicitly afterwards. Model and catalog are each written
            // both as the reference field and as its "_id" column, so the saved row points at the
            // given model and at the original's catalog.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
            newSolution.set("id", solutionId);
            newSolution.set("model_id", modelId);
            newSolution.set("model", modelId);
            newSolution.set("catalog", solution.getLong("catalog"));
            newSolution.set("catalog_id", solution.getLong("catalog"));
            solution = newSolution;
        }
        // Each page-dimension row has its loaded dimension object replaced by that dimension's id
        // in both "dimid" and "dimid_id", and its order index is written back to both order
        // fields. The member comes from pageDimValueMap keyed by dimension id; a dimension missing
        // from the map gets a null "menberid".
        DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");
        for (DynamicObject dynamic : pageDim) {
            long dimId = dynamic.getDynamicObject("dimid").getLong("id");
            dynamic.set("dimid", dimId);
            dynamic.set("dimid_id", dimId);
            dynamic.set("orderindex", dynamic.getInt("orderindex"));
            dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
            Object memberId = pageDimValueMap.get(dimId);
            dynamic.set("menberid", memberId);
        }
        // Row dimensions are flattened the same way, but their members are left as the serialized
        // solution carried them.
        DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");
        for (DynamicObject dim : rowDim) {
            long dimId = dim.getDynamicObject("rowdimid").getLong("id");
            dim.set("rowdimid", dimId);
            dim.set("rowdimid_id", dimId);
            dim.set("roworderindex", dim.getInt("roworderindex"));
            dim.set("roworderindex_id", dim.getInt("roworderindex"));
        }
        // Column dimensions get the same id and order flattening as row dimensions, with no member
        // change.
        DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");
        for (DynamicObject dim : coldim) {
            long dimId = dim.getDynamicObject("columndimid").getLong("id");
            dim.set("columndimid", dimId);
            dim.set("columndimid_id", dimId);
            dim.set("colorderindex", dim.getInt("colorderindex"));
            dim.set("colorderindex_id", dim.getInt("colorderindex"));
        }
        // Stamps the current user and time as the last update before the write.
        solution.set("updateuserid", Long.valueOf(RequestContext.get().getUserId()));
        solution.set("updatetime", TimeServiceHelper.now());
        String solutionNumber = solution.getString("solutionnumber");
        // The lock key is built from model and solution number, so two saves of the same solution
        // run one at a time while saves of different solutions don't contend.
        String solutionLockKey = BcmDLockUtil.getSolutionLockKey(modelId, solutionNumber);
        try (DLock lock = DLock.create(solutionLockKey).fastMode()) {
            // Waits at most 3000 ms for the lock. On timeout the user gets a tip and the method
            // returns without saving, notifying success or logging.
            if (lock.tryLock(3000L)) {
                try {
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("solutionnumber", "=", solutionNumber);
                    // Rows with this model and number are deleted and the solution is saved inside
                    // the same lock, so no other save can slip in between the delete and the
                    // insert.
                    DeleteServiceHelper.delete("bcm_analyticssoluentry", qFilter.toArray());
                    DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{solution});
                    // Reloads the saved row by its new id so the page cache holds the persisted
                    // form for the next deserialization. The stored "solutionId" is what
                    // openSolutionList and openAddOrSaveOtherPage read.
                    DynamicObject updateSolution = BusinessDataServiceHelper.loadSingle(save[0].getLong("id"), "bcm_analyticssoluentry");
                    cacheAnalyticsSolutionSerial(pageCache, updateSolution);
                    SearchHelper.setObjectCache(view, "solutionId", save[0].getLong("id"));
                } finally {
                    // Runs even when delete or save throws, so a failed save doesn't keep the
                    // solution locked until the lock expires.
                    lock.unlock();
                }
            } else {
                view.showTipNotification(
                        ResManager.loadKDString("方案正在被其他用户保存，请稍后再试。", "AnalyticsSolutionService_11", "fi-bcm-formplugin",
                                new Object[0]));
                return;
            }
        }

        // Reached only when the locked save path finished without an exception; the log text uses
        // the solution's name.
        view.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "AnalyticsSolutionService_3", "fi-bcm-formplugin",
                        new Object[0]));
        // write log
        String opDescribe = String
                .format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionService_4", "fi-bcm-formplugin", new Object[0]),
                        solution.getString("solutionname"));
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("保存方案", "AnalyticsSolutionService_5", "fi-bcm-formplugin",
                new Object[0]), opDescribe, modelId, bizEntityNumber);
    }

    /**
     * judge whether has perm class data author
     *
     * @param solutionId
     * @param modelId
     * @return
     */
    public boolean hasPermClassDataAuthor(Long solutionId, Long modelId) {
        // Looks up the permission class bound to this solution in this model. With no class bound,
        // the method returns true.
        DynamicObject permClass = PermClassEntityHelper
                .getPermissionClassEntity("bcm_analyticssoluentry", solutionId, modelId);
        if (permClass != null) {
            String permLevel = PermClassEntityHelper
                    .getDataPermission(RequestContext.get().getUserId(), 1, permClass.getString("permclass.id"),
                            String.valueOf(modelId));
            // With a class bound, only a data-permission level equal to the string "3" yields
            // true; any other level, including null, yields false.
            return "3".equals(permLevel);
        }
        return true;
    }

    /**
     * get serialization string from pagecache
     *
     * @param pageCache
     * @return
     */
    public String getAnalyticsSolutionSerialFromCache(IPageCache pageCache) {
        // Returns whatever the cache holds for "solution_serial"; callers test the result with
        // StringUtils.isEmpty before using it.
        return pageCache.get("solution_serial");
    }

    /**
     * 分析方案，放缓存
     * cache analytics solution serial
     *
     * @param pageCache
     * @param solution
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, DynamicObject solution) {
        // Serializes the object to a string, which getAnalyticsSolutionDynamicObject turns back
        // into a DynamicObject with ObjectSerialUtil.deSerializedBytes.
        pageCache.put("solution_serial", ObjectSerialUtil.toByteSerialized(solution));
    }


    /**
     * cache analytics solution serial
     *
     * @param pageCache
     * @param solutionSerial
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, String solutionSerial) {
        // Stores a string that is already serialized, such as one received from another form,
        // without converting it.
        pageCache.put("solution_serial", solutionSerial);
    }


    /**
     * get solution DynamicObject
     *
     * @param view
     * @param pageCache
     * @return
     */
    public DynamicObject getAnalyticsSolutionDynamicObject(IFormView view, IPageCache pageCache) {
        //如果没有在缓存里拿到序列化的，就从页面参数里拿
        String solutionSerial = getAnalyticsSolutionSerialFromCache(pageCache);
        // Falls back to the "solutionSerial" custom parameter, which openAddOrSaveOtherPage passes
        // to the form it opens. The value is copied into the cache so later calls on this page
        // read it from there, and a KDBizException is thrown when neither source has a value.
        if (StringUtils.isEmpty(solutionSerial)) {
            solutionSerial = (String) view.getFormShowParameter().getCustomParam("solutionSerial");
            if (StringUtils.isEmpty(solutionSerial)) {
                throw new KDBizException(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0",
                        "fi-bcm-formplugin", new Object[0]));
            }
            pageCache.put("solution_serial", solutionSerial);
        }

        // Deserializes on every call, so each call returns a separate object. Changes to it
        // persist across calls only after they are written back with cacheAnalyticsSolutionSerial.
        return solutionSerial == null ? null : (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
    }

    /**
     * Opens the solution list as a modal form with the current "solutionId" from the view cache
     * (null if nothing has been saved yet) and the model. The caller's close callback receives the
     * form's result.
     */
    public void openSolutionList(IFormView view, long modelId, CloseCallBack closeCallBack) {
        Long solutionId = (Long) SearchHelper
                .getObjectCache(view, "solutionId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("solutionId", solutionId);
        showParameter.setCustomParam("model", modelId);
        showParameter.setFormId("bcm_analyticssolutionlist");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public void openAddOrSaveOtherPage(IFormView view, IPageCache pageCache, CloseCallBack closeCallBack, String key, Map<Long, Object> pageDimValueMap,
            long modelId) {
        // The "solutionId" entry is set only by saveSolution, so these forms require the current
        // solution to have been saved at least once.
        Long oldSolutionId = (Long) SearchHelper.getObjectCache(view, "solutionId");

        if (oldSolutionId == null) {
            view.showTipNotification(ResManager.loadKDString("请先保存当前方案。", "AnalyticsSolutionService_6", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The key picks the form status and caption. An unrecognised key keeps the default status
        // and caption, but the form still opens and gets the key as "ItemKey".
        if ("bar_info".equals(key)) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionService_7", "fi-bcm-formplugin",
                    new Object[0]));
        } else if ("btn_saveother".equals(key)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案另存为", "AnalyticsSolutionService_8", "fi-bcm-formplugin",
                    new Object[0]));
        } else if ("btn_add".equals(key)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增方案", "AnalyticsSolutionService_9", "fi-bcm-formplugin",
                    new Object[0]));
        }
        // The cached serial is handed over as "solutionSerial" so the opened form can rebuild the
        // same solution through the fallback in getAnalyticsSolutionDynamicObject.
        showParameter.setCustomParam("pageDimValueMap", pageDimValueMap);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("solutionId", oldSolutionId);
        showParameter.setCustomParam("solutionSerial", getAnalyticsSolutionSerialFromCache(pageCache));
        showParameter.setCustomParam("ItemKey", key);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setFormId("bcm_saveothersolution");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * delete solution
     *
     * @param ids
     */
    public void deleteSolutionById(Set<Long> ids) {
        // An empty set skips the delete call entirely.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), ids.toArray());
        }
    }



    /**
     * 获取默认方案
     * @param view
     * @param modelId
     * @param doNotSaveDim
     * @return
     */
    public DynamicObject getDefaultSolution(IFormView view, long modelId, List<String> doNotSaveDim) {
        // Builds a new solution in memory without saving it. It has no id, the create and update
        // stamps share the same time, and the number comes from the code rule for this entity.
        Date now = TimeServiceHelper.now();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String modelNum = MemberReader.findModelNumberById(modelId);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        obj.set("createuserid", userId);
        obj.set("createtime", now);
        obj.set("updateuserid", userId);
        obj.set("updatetime", now);
        obj.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        obj.set("solutionname", LanguageUtil.getValue("默认方案", "AnalyticsSolutionService_2", "fi-bcm-formplugin"));
        obj.set("model", modelId);
        obj.set("turnstatus", 1);
        obj.set("scope", '0');
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Dimensions are read in descending number order. That order decides the page-dimension
        // order indexes below, and allDimMap lets the helpers find a dimension by its number.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for(DynamicObject dim : col) {
            allDimMap.put(dim.getString("number"), dim);
        }
        // Maps dimension number to the user's default member number. Collectors.toMap throws
        // IllegalStateException if two rows share a dimension number.
        Map<String, String> dimIdMemNumMap = QueryDimensionServiceHelper.getDefaultValue(modelId
                ,"bcm_analyticssolutiondata", null, userId).stream()
                .collect(Collectors.toMap(p -> p.getString("dimension"), p -> p.getString("defaultnumber")));
        //rowdim
        String memNum_acc = dimIdMemNumMap.get("Account");
        buildSaveDim(modelId, obj, allDimMap, "rowdim", "Account", "rowdimid"
                , "rowmenberid", "roworderindex", memNum_acc != null ? memNum_acc : "Account", 0);
        //coldim
        if(MemberReader.isExistChangeTypeDimension(modelId)) {
            String memNum_ct = dimIdMemNumMap.get("ChangeType");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "ChangeType", "columndimid"
                    , "columnmenberid", "colorderindex", memNum_ct != null ? memNum_ct : "ChangeType", 0);
        } else {
            String memNum_bp = dimIdMemNumMap.get("Process");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "Process", "columndimid"
                    , "columnmenberid", "colorderindex", memNum_bp != null ? memNum_bp : "Process", 0);
        }
        //pagedim
        Map<String, String> useSelectMap = getUserSelectNumber(view, modelId);
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        // The order index grows only after a dimension has been added. Skipped dimensions use no
        // index: with Year, Period and Entity in that order and Period skipped, Year gets 0 and
        // Entity gets 1.
        int order = 0;
        for(DynamicObject dim : col) {
            String dimNum = dim.getString("number");
            long dimId = dim.getLong("id");
            String dimMemNumber = dimIdMemNumMap.get(dimNum);
            //跳过不需要保存的维度
            if (doNotSaveDim.contains(dimNum)) {
                continue;
            }
            if("MultiGAAP".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "PRCGAAP", order);
            }else if("Currency".equalsIgnoreCase(dimNum)) {
                // Precedence is user selection, then configured default, then "DC". For example,
                // with no default and a selected currency numbered "CNY", the result is "CNY";
                // with neither, it is "DC".
                String currencyNumber = dimMemNumber != null ? dimMemNumber : "DC";
                String userSelectCurrency = useSelectMap.get("currency");
                if (StringUtils.isNotEmpty(userSelectCurrency)) {
                    currencyNumber = userSelectCurrency;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex",currencyNumber , order);
            }else if("Scenario".equalsIgnoreCase(dimNum)) {
                String scenarioNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectScenario = useSelectMap.get("scenario");
                if (StringUtils.isNotEmpty(userSelectScenario)) {
                    scenarioNumber = userSelectScenario;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", scenarioNumber , order);
            }else if("Year".equalsIgnoreCase(dimNum)) {
                String yearNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectYear = useSelectMap.get("year");
                if (StringUtils.isNotEmpty(userSelectYear)) {
                    yearNumber = userSelectYear;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", yearNumber , order);
            }else if("Period".equalsIgnoreCase(dimNum)) {
                String periodNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectPeriod = useSelectMap.get("period");
                if (StringUtils.isNotEmpty(userSelectPeriod)) {
                    periodNumber = userSelectPeriod;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", periodNumber, order);
            }else if("AuditTrail".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "ATTotal", order);
            }else if("InternalCompany".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "InternalCompany", order);
            }else if("DataSort".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "Actual", order);
            }else if("Process".equalsIgnoreCase(dimNum)) {
                //不存在变动维度不取默认值
                if(!MemberReader.isExistChangeTypeDimension(modelId)) {
                    continue;
                }
                // Without a configured default, "Rpt" is tried first and "IRpt" is used when no
                // process member with that number exists in this model. With a configured default,
                // the existence check does not change the value.
                String processNumber = dimMemNumber != null ? dimMemNumber : "Rpt";
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                        .and("number", "=", processNumber);
                boolean exists = QueryServiceHelper.exists("bcm_processmembertree", qfBuilder.toArray());
                if(!exists) {
                    processNumber = dimMemNumber != null ? dimMemNumber : "IRpt";
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", processNumber, order);
            } else if (DimensionUtil.isUserDefinedDim(dimNum)){
                // The fallback member number is the dimension's shortnumber with "None" appended,
                // e.g. "C1" gives "C1None". When the hide-default flag is set, every node whose id
                // string equals the stored value replaces it with that node's number, so the last
                // match wins.
                String memNumber = dimMemNumber != null ? dimMemNumber : dim.getString("shortnumber") + "None";
                Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
                if (pair != null && pair.p1) {
                    Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
                    for (IDNumberTreeNode node : nodes) {
                        if (pair.p2.equals(node.getId().toString())) {
                            memNumber = node.getNumber();
                        }
                    }
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", memNumber, order);
            } else {
                // All remaining dimensions default to the member whose number equals the dimension
                // number.
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid"
                        , "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : dimNum, order);
            }
            order++;
        }
        return obj;
    }

    /**
     * 构建保存维度
     * @param modelId
     * @param obj
     * @param allDimMap
     * @param dimPanel
     * @param dimNumber
     * @param dimIdName
     * @param memberIdName
     * @param orderIndexName
     * @param memNumber
     * @param order
     */
    private void buildSaveDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel, String dimNumber, String dimIdName
            , String memberIdName, String orderIndexName, String memNumber, int order) {
        // The panel row is added before the member lookup, so a member number that doesn't resolve
        // still leaves a row with its dimension and order but no member id.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, dimPanel, dimNumber, dimIdName, orderIndexName, order);
        QFilter qFilter2 = new QFilter("model", "=", modelId);
        qFilter2.and("number", "=", memNumber);
        // The member entity is chosen from the dimension number, and the member is looked up by
        // model and member number, reading from the cache where it can.
        DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter2});
        if(memDim != null) {
            dimMember.set(memberIdName, memDim.getLong("id"));
        }
    }

    /**
     * 获取用户选择的默认值
     * @param view
     * @param modelId
     * @return
     */
    private Map<String, String> getUserSelectNumber(IFormView view, long modelId) {
        // Returns an empty map when there is no saved selection or it belongs to a different
        // model. Otherwise it fills only the keys whose stored id is positive and whose member
        // record loads; possible keys are "scenario", "year", "period" and "currency".
        Map<String, String> useSelectNumberMap = new HashMap<>(16);
        String selectFields = "model,year,scenario,period,currency";
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
        if(userSelect == null) {
            return useSelectNumberMap;
        }
        long model = userSelect.getLong("model");
        if(model != modelId) {
            return useSelectNumberMap;
        }
        long userSelectScenario =  userSelect.getLong("scenario");
        long userSelectYear = userSelect.getLong("year");
        long userSelectPeriod = userSelect.getLong("period");
        long userSelectCurrency = userSelect.getLong("currency");
        if (userSelectScenario > 0) {
            DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(userSelectScenario, "bcm_scenemembertree");
            if (scenarioDy != null) {
                useSelectNumberMap.put("scenario", scenarioDy.getString("number"));
            }
        }
        if (userSelectYear > 0) {
            DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(userSelectYear, "bcm_fymembertree");
            if (yearDy != null) {
                useSelectNumberMap.put("year", yearDy.getString("number"));
            }
        }
        if (userSelectPeriod > 0) {
            DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(userSelectPeriod, "bcm_periodmembertree");
            if (periodDy != null) {
                useSelectNumberMap.put("period", periodDy.getString("number"));
            }
        }
        if (userSelectCurrency > 0) {
            DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(userSelectCurrency, "bcm_currencymembertree");
            if (currencyDy != null) {
                useSelectNumberMap.put("currency", currencyDy.getString("number"));
            }
        }
        return useSelectNumberMap;
    }

    /**
     * Appends a new row to the named panel collection and stores the dimension found by number,
     * which is null when allDimMap lacks that number, together with the given order index.
     */
    private DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel, String dimNumber, String dimIdName, String orderIndexName, int order) {
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    /**
     * 增加父级组织信息
     *
     * @param cell
     * @param sb
     * @param str
     */
    public void addParentEntityInfo(Cell cell, StringBuilder sb, String str, long modelId) {
        // Resolves the cell's "id" user object in the entity member tree and skips unknown members
        // and the node with id -1. A member without a parent appends nothing; otherwise the
        // parent's number and name are appended on one line ending in ";\n".
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId
                , "bcm_entitymembertree", (Long) cell.getUserObject("id"));
        if (numberTreeNode == null || numberTreeNode.getId() == -1) {
            return;
        }
        IDNumberTreeNode parent = numberTreeNode.getParent();
        if (parent != null) {
            sb.append(ResManager.loadKDString("上级组织", "AnalyticsSolutionService_10", "fi-bcm-formplugin", new Object[0]))
                    .append(str).append(parent.getNumber()).append("  ").append(parent.getName())
                    .append(";\n");
        }
    }

    /**
     * 获取成员ID
     *
     * @param showType      显示类型
     * @param dimName       维度名
     * @param dimMemberName 成员
     * @return 成员ID
     */
    public long getMemberIdByName(String showType, String dimName, String dimMemberName, long modelId) {
        String memNum;
        // Display text may start with a two-space "+" or "-" marker, which is stripped before
        // lookup. In number mode the rest of the text is the number.
        if ("btn_number".equalsIgnoreCase(showType)) {
            memNum = dimMemberName.trim();
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3).trim();
            }
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            // In number-and-name mode the number ends at the last space: "+  1001 Cash" has its
            // last space at index 7, so substring(3, 7) gives "1001"; "1001 Cash" gives
            // substring(0, 4), also "1001".
            memNum = dimMemberName.trim();
            int index = memNum.lastIndexOf(' ');
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3, index);
            } else if (index > 0) {
                memNum = memNum.substring(0, index).trim();
            }
        } else {
            memNum = dimMemberName.trim();
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3).trim();
            }
        }
        // The cleaned text is passed as both number and name. The method returns 0 when no member
        // matches.
        IDimMember member = TemplateUtil
                .getIDimMember(dimName, memNum, memNum, modelId, DimEntityNumEnum.getEntieyNumByNumber(dimName), false);
        if (member != null) {
            return member.getId();
        }
        return 0;
    }


    /**
     * Returns {number, id, display text} for one dimension. pos -1 reads them from the page value.
     * A pos below rowDimSize reads the row header at (row, pos). Otherwise it reads the column
     * header at row pos - rowDimSize: with rowDimSize 2 and pos 3 that is cell (1, col). Entries
     * stay null when the cell lacks the value.
     */
    public String[] getNumForDisableCell(Sheet sheet, int rowDimSize, int pos, int row, int col, DynamicObject dimValue) {
        Cell tempCell;
        String[] num = new String[3];
        if (pos == -1) {
            num[0] = dimValue.getString("number");
            num[1] = dimValue.getString("id");
            num[2] = dimValue.getString("name");
        } else {
            if (pos >= rowDimSize) {
                tempCell = sheet.getCell(pos - rowDimSize, col);
            } else {
                tempCell = sheet.getCell(row, pos);
            }
            if (tempCell.getUserObject("selfDimMem") != null) {
                num[0] = tempCell.getUserObject("selfDimMem").toString();
            }
            if (tempCell.getUserObject("id") != null) {
                num[1] = tempCell.getUserObject("id").toString();
            }
            if (tempCell.getValue() != null) {
                num[2] = tempCell.getValue().toString();
            }
        }
        return num;
    }

    /**
     * 获取年度或者期间
     *
     * @param sheet      表格
     * @param rowDimSize 行维度数
     * @param colDimSize 列维度数
     * @param pos        维度位置
     * @param list       成员列表
     * @param memIdList  成员ID列表
     * @param dimNum     维度编码
     * @param dimValue   页面维度成员
     */
    public void buildYearOrPeriodInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos, List<String> list, List<Long> memIdList, String dimNum, DynamicObject dimValue) {
        if (pos == -1) { //Year维度只取以FY开头的成员
            String number = dimValue.getString("number");
            // The member number is added only for year members starting with "FY", for period and
            // for entity, while the id is always added. The two lists can therefore differ in
            // length, and other dimensions contribute only an id.
            if(("year".equals(dimNum) && number.startsWith("FY")) || "period".equals(dimNum) || "entity".equals(dimNum)) {
                list.add(number);
            }
            memIdList.add(dimValue.getLong("id"));
        } else { //行列维度需要过滤
            getRowOrColDimInfoList(sheet, rowDimSize, colDimSize, pos, list, memIdList);
        }
    }

    /**
     * 获取行列维度过滤的成员列表
     *
     * @param sheet
     * @param rowDimSize
     * @param colDimSize
     * @param pos
     * @param memList
     * @param memIdList
     */
    private void getRowOrColDimInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos, List<String> memList
            , List<Long> memIdList) {
        // For a row dimension, column pos is scanned from row colDimSize down, because the first
        // colDimSize rows hold the column headers. Only cells that carry "selfDimMem" are
        // collected, and their "id" is parsed as a Long.
        if (pos < rowDimSize) { //说明pos在行维度内
            for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                Cell rowCell = sheet.getCell(i, pos);
                if (rowCell.getUserObject("selfDimMem") != null) {
                    memList.add(rowCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(rowCell.getUserObject("id").toString()));
                }
            }
        } else { //说明pos在列维度内
            //colPos是列维度所在的行号
            int colPos = pos - rowDimSize;
            // Column headers occupy the first colDimSize rows, and each row's headers start at
            // column rowDimSize. For example, rowDimSize 2 and pos 3 scan row 1 from column 2 to
            // the last column.
            for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                Cell colCell = sheet.getCell(colPos, i);
                if (colCell.getUserObject("selfDimMem") != null) {
                    memList.add(colCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(colCell.getUserObject("id").toString()));
                }
            }
        }
    }

    /**
     * 构建单个的保存日志记录
     *
     * @param updateBeforeValueMap 数据
     * @param entry                单项修改
     * @param row                  位置
     * @param col                  位置
     * @param modifyitem           修改项描述
     * @param userId               当前用户id
     * @param modelId              模型id
     * @return 保存日志记录对象
     */
    public DynamicObject buildSingleSaveLog(Map<String, Object> updateBeforeValueMap
            , Map.Entry entry, int row, int col, String modifyitem, long userId, long modelId) {
        // Builds one log entry and returns it without saving. The old value is looked up under the
        // key "row,col", so row 5, column 3 reads "5,3", and a null new value is stored as an
        // empty string.
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsavelog_entry");
        logInfo.set("modifyitem", modifyitem);
        logInfo.set("oldvalue", updateBeforeValueMap.get(row + "," + col));
        logInfo.set("newvalue", entry.getValue() == null ? "" : entry.getValue());
        logInfo.set("createuserid", userId);
        logInfo.set("createtime", TimeServiceHelper.now());
        logInfo.set("model", modelId);
        return logInfo;
    }
}
