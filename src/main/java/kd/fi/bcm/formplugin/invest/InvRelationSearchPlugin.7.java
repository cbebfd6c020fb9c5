package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {
    private String logDesc = "";
    /**
     * 根据缓存获取单位的基础成员id
     *
     * @param orgId 单位id
     * @return long
     */
    @Override
    public long getEntityBaseMemberId(Object orgId) {
        String modelStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelStr)) {
            // Without a cached model id, no member lookup is possible and 0 is returned.
            return 0l;
        }
        Long modelId = LongUtil.toLong(modelStr);
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
        // An org with no member node in the model is returned unchanged as its own base id.
        return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId) : orgTreeNode.getBaseTreeNode().getId();
    }
    /**
     * 检查被投资单位下持股比例之和，超过100%时提示
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");// 总持股比例
        String errormsg = ResManager
                .loadKDString("“%1$s类型”下，被投资单位“%2$s”持股之和大于100%%，请检查。",
                        "InvRelationSearchPlugin_35", "fi-bcm-formplugin",
                        new Object[0]);
        // 按测算类别分组被投资单位数据
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas).collect(Collectors.groupingBy(t -> {
            // groupingBy rejects a null key, so every row must carry an invrelatype value.
            return t.getString("invrelatype");
        }));
        // 缓存关联关系类型名称
        Map<String, String> rltNumber2name = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(getModelId(), (TripleConsumer<String, ILocaleString, Boolean>) (number, name, isUse)
                -> rltNumber2name.putIfAbsent(number, name.getLocaleValue()));
        typeGrpMap.forEach((k, v) -> {//分组（关联关系类型）
            // The field being summed depends on the type. Type "2" uses equvscale, types "4" and
            // "5" use minconfirmscale, and every other type uses confirmscale.
            String field = getChkField(k);
            // Rows of the same investee within one type are summed by the merge function. For
            // example, 60 and 50 for the same number give 110, which is then reported.
            Map<String, BigDecimal> itemGrpMap = v.stream().collect(Collectors.toMap(
                    t -> t.getString("investeecompany.number"),
                    t -> t.getBigDecimal(field), BigDecimal::add));
            // The cached relation type name is preferred. When the number is not in that cache,
            // the enum description is used instead.
            String typeName = rltNumber2name.getOrDefault(k, InvRelaTypeEnum.valueof(k).getDesc());
            itemGrpMap.entrySet().stream().filter(t -> {
                // Only a total strictly above 100 is reported. Rows totalling exactly 100 raise no
                // message.
                return maxpercent.compareTo(t.getValue()) < 0;
            }).forEach(t -> {//累计比例之和大于：100
                msg.append(String.format(errormsg, typeName, t.getKey())).append("\n");
            });
        });
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
        }
    }
    /**
     * 根据测算类别获取检测字段
     *
     * @param type 测算类别
     */
    private String getChkField(String type) {
        String field = "confirmscale";// 股权比例
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }
    /**
     * 直接持股关系中，同一被投资单位的持股比例之和不能超过100%。
     */
    private List<String> checkDirectRelas(Collection<DynamicObject> invesmentEntities, String type) {
        // Only the direct relation type is checked. Any other type returns an empty, immutable
        // list without reading the entries.
        if (!InvRelaTypeEnum.DirectRelaType.getType().equals(type)) {
            return Collections.emptyList();
        }
        List<String> rs = new ArrayList<>(16);
        Map<String, List<DynamicObject>> invCompany2dysMap = invesmentEntities.stream()
                .filter(dy -> StringUtils.isNotBlank(dy.getString("investeecompany" + type + ".number")))
                .collect(Collectors.groupingBy(dy -> dy.getString("investeecompany" + type + ".number")));
        invCompany2dysMap.forEach((number, dys) -> {
            BigDecimal sum = new BigDecimal("0");
            for (DynamicObject dy : dys) {
                sum = sum.add(dy.getBigDecimal("confirmscale" + type));
                // The comparison is strict, so a running sum of exactly 100 passes and only a
                // total above 100 adds a message naming the investee number.
                if (sum.compareTo(new BigDecimal("100")) > 0) {
                    String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。", "InvRelationSearchPlugin_24",
                            "fi-bcm-formplugin", new Object[0]);
                    rs.add(String.format(msg, number));
                }
            }
        });
        return rs;
    }
    /**
     * 选择模型和三个维度 检查
     */
    private boolean checkValue() {
        // All four of model, year, scenario and period must be set. Any null returns false.
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue("model") == null || dataModel.getValue("year") == null
                || dataModel.getValue("scenario") == null || dataModel.getValue("period") == null) {
            return false;
        }
        return true;
    }
    /**
     * 构建过滤条件表达式  左树
     */
    private QFilter[] getQFilter() {
        long modelId = Long.parseLong(getModelIdCache());
        QFilter modelFilter = new QFilter("model", "=", modelId);
        String temp = this.getPageCache().get("delOrgMenberPerm");
        // A missing org list shows a tip and returns an empty filter array. getQfBuilder throws in
        // the same case.
        if (temp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
            return new QFilter[]{};
        }
        @SuppressWarnings("unchecked")
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        QFilter shareholderFilter = new QFilter("isdelete", "=", "0");// 非删除
        // The org ids from the page cache are replaced by the matching audited storage member ids.
        // If none match, the "in" filter has an empty set.
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        // 添加测算类别的过滤条件
        Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
        // When no static type is enabled, no type condition is added and rows of every type pass.
        if (!invRelaTypeSet.isEmpty()) {
            shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
        }
        return new QFilter[]{modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter};
    }
    /**
     * 组织构建过滤条件QFBuilder
     */
    private QFBuilder getQfBuilder() {
        String temp = this.getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            throw new KDBizException(ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
        }
        @SuppressWarnings("unchecked")
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));
        // The casts require scenario, year and period to be set. A null value cannot be unboxed to
        // long.
        long scenarioId = (long) getModel().getValue("scenario_id");
        long yearId = (long) getModel().getValue("year_id");
        long periodId = (long) getModel().getValue("period_id");
        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }
    /**
     * 按编码查询当前模型下已审核的存储单位id
     */
    private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        // Ids are mapped to member numbers first. Then, in the current model, only members with
        // those numbers that have storagetype "2" and audited status are kept. An empty set is
        // returned when either lookup finds nothing.
        Set<Long> newOrgSet = new HashSet<>(selectOrgRanges.size());
        DynamicObject[] load = BusinessDataServiceHelper
                .load("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
        if (load == null || load.length == 0) {
            return newOrgSet;
        }
        Set<String> newOrgNumSet = new HashSet<>(load.length);
        for (DynamicObject dynamicObject : load) {
            newOrgNumSet.add(dynamicObject.getString("number"));
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("number", "in", newOrgNumSet);
        qFilter.and("storagetype", "=", "2");
        qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[]{qFilter});
        if (orgs == null || orgs.length == 0) {
            return newOrgSet;
        }
        for (DynamicObject dynamicObject : orgs) {
            newOrgSet.add(dynamicObject.getLong("id"));
        }
        return newOrgSet;
    }

    /**
     * 重新构建列表 重载树 保留树上当前节点
     */
    private void rebuildList() {
        // The temporary cache is dropped before the tree reload so that stale rows are not reused.
        this.getPageCache().remove("tempCacheMap");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            String modelid = model.getString("id");
            if (!StringUtils.isEmpty(modelid)) {
                this.refreshTree(modelid);
                // The previously selected node is focused again after the tree is rebuilt.
                String selectedNodeId = this.getPageCache().get("nodeSelected");
                this.focus(selectedNodeId);
            }
        }
        // A rebuilt list matches stored data, so it is marked as unchanged.
        this.setDataChanged(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            HashMap<String, Object> radios = (HashMap<String, Object>) returnData;
            // The return map must hold staticstock, dynamicstock, calcType and calcRange. Each one
            // is read through toString before parsing.
            if (!reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()), Integer.parseInt(radios.get("calcRange").toString()))) {
                // A failed recalculation logs the failure and leaves the list as it is.
                this.writeOperationLog(getOperationVrecalculateEquity(), getOperationStstusFail());
                return;
            }
            rebuildList();
            this.getPageCache().remove("tempCacheMap");
            this.writeOperationLog(getOperationVrecalculateEquity(), getOperationStstusSuccess());
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invrlt_effect_temp")) {
            Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObjectCollection effectTemp = (DynamicObjectCollection) returnData.get("entity_temp");
            DynamicObjectCollection effectTempNew = (DynamicObjectCollection) returnData.get("entity_tempnew");
            InvRelationSearchHelper.buildShowTxtAndConfig(effectTemp, (showTxt, config, configNumber) -> {
                this.getModel().setValue("test_info", showTxt);
                this.getModel().setValue("test_info2", configNumber);

            });
            InvRelationSearchHelper.buildShowTxtAndConfigNew(effectTempNew, (showTxt, config, configNumber) -> {
                this.getModel().setValue("test_new_info1", showTxt);
                this.getModel().setValue("test_new_info2", configNumber);
            });
            // The effect template only changes fields on the page, so the view is flagged as
            // having unsaved changes.
            this.setDataChanged(true);
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) { // 复制结构后的回调
            handleCopyAllData((Map<String, Object>) evt.getReturnData());
        } else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
                String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
                // logDesc is set just before each export runs, so the export describes the right
                // action.
                logDesc = String.format(exportDesc, title);
                exportStructData("2".equals(data));

            }
        } else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
                String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
                logDesc = String.format(exportDesc, title);
                exportNodeData((String) data);
            }
        } else if ("importdataback".equals(evt.getActionId())) {
            rebuildList();
        } else if ("mergestructimportdataback".equals(evt.getActionId())) {
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // The thread cache entry and the shared merge-structure cache are both cleared before
            // the rebuild. This lets the tree read the imported structure.
            String packKey = InvestServiceHelper.packMergeCacheKey("MergeStructInfoSetting", getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            ThreadCache.remove(packKey);
            InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            rebuildList();
        }
    }

    /**
     * 复制架构数据
     **/
    private void handleCopyAllData(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        String selectedNodeId = getPageCache().get("nodeSelected");
        // A tree node must be selected. A missing cache entry cannot be parsed as a Long.
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
        DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree", "name, number, longnumber");
        Long mode = getModelId();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");
        // The log context is keyed by the base member of the selected node, not by the node id
        // itself.
        InvRelationLogContext logContext = new InvRelationLogContext(mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"), MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        // The copy log is saved before periodCopy runs, so it is written whatever the outcome of
        // the copy.
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);

        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        String exMsg = (String) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        // The copy counts as a success only when both header and exMsg are blank. A message alone
        // shows a tip. A header shows a confirm dialog, with exMsg appended to detail on a new
        // line.
        if (StringUtils.isBlank(header) && StringUtils.isBlank(exMsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
            logStatus = getOperationStstusSuccess();
        } else if (StringUtils.isBlank(header) && !StringUtils.isBlank(exMsg)) {
            this.getView().showTipNotification(exMsg);
            logStatus = getOperationStstusFail();
        } else {
            if (!StringUtils.isBlank(exMsg)) {
                StringJoiner sj = new StringJoiner("\n");
                sj.add(detail).add(exMsg);
                detail = sj.toString();
            }
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = getOperationStstusFail();
        }
        String yearNameFrom = (String) returnData.get("yearName");
        String periodNameFrom = (String) returnData.get("periodName");
        String periodNameTo = period.getLocaleString("name").getLocaleValue();
        String yearNameTo = year.getLocaleString("name").getLocaleValue();
        String orgName = selectedNode.getLocaleString("name").getLocaleValue();
        // The copy log entry is written for success and failure alike, carrying the status.
        this.writeCopyLog(copyway, yearNameFrom, periodNameFrom, periodNameTo, yearNameTo, orgName, logStatus);
        rebuildList();
    }
    /**
     * 复制架构写日志
     */
    private void writeCopyLog(String copyway, String yearNameFrom, String periodNameFrom, String periodNameTo, String yearNameTo, String orgName,String status) {
        String from = ResManager.loadKDString("从", "InvRelationSearchPlugin_39", "fi-bcm-formplugin", new Object[0]);
        String copyTo = ResManager.loadKDString("复制到", "InvRelationSearchPlugin_38", "fi-bcm-formplugin", new Object[0]);
        // With org "A", year "Y1", period "P1" copied to "Y2" "P2", this gives
        // "[A]从<way>,Y1P1复制到Y2P2,<status>".
        String log = String.format("[%s]%s%s,%s%s%s%s%s,%s", orgName, from, InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(), yearNameFrom, periodNameFrom, copyTo, yearNameTo,
                periodNameTo,status);
        this.writeLog(getOperationCopy(), log);
    }

    /**
     * 刷新界面上改变的值
     */
    @SuppressWarnings("unchecked")
    private void refillChangeValue() {
        String json = this.getPageCache().get("valueCacheMap");
        String json2 = this.getPageCache().get("usedInvRuleCacheMap");
        String json3 = this.getPageCache().get("confirmedCacheMap");
        // 协议控制持股比例
        String json5 = this.getPageCache().get("minValueCacheMap");
        Map<Long, BigDecimal> valueMap = null;
        Map<Long, BigDecimal> minValueMap = null;
        Map<Long, Boolean> usedInvRuleMap = null;
        Map<Long, Boolean> confirmedMap = null;
        if (json != null) {
            valueMap = (Map<Long, BigDecimal>) deSerializedBytes(json);
        }
        if (json2 != null) {
            usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(json2);
        }
        if (json3 != null) {
            confirmedMap = (Map<Long, Boolean>) deSerializedBytes(json3);
        }
        if (json5 != null) {
            minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(json5);
        }
        // With none of the four cached maps present, the grids are not refreshed.
        if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null) {
            return;
        }
        if (valueMap != null) {
            resetBigDecimal(valueMap);
        }
        if (minValueMap != null) {
            resetMinBigDecimal(minValueMap);
        }
        if (usedInvRuleMap != null) {
            resetButton(usedInvRuleMap, "isusedinvrule2");
        }
        if (confirmedMap != null) {
            resetButton(confirmedMap, "isconfirmed2");
        }
        // All eight entry grids are refreshed, because a reset may touch any of them.
        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }
    /**
     * 更改协议控制持股比例
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
        // Only entryentity2 is searched. Each matched id is removed from the map passed in, so
        // afterwards the map holds only ids with no row.
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                // Every row must reference an invrelation2 object, since its id is read without a
                // null check.
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    this.getModel().setValue("minconfirmscale2", value, entryEntity1.indexOf(dy));
                    it.remove();
                    // Only the first row with a matching relation id is updated.
                    break;
                }
            }
        }
    }

}
