package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * 取消关联校验记录
     */
    private void dealCheckRecordEntryList() {
        // 联动分录不处理
        if (isLinkPage()) {
            return;
        }
        // Ids of the adjustment rows still present on the sheet. Rows without group data in the
        // groupnum cell are ignored.
        Set<Long> adjustDataIds = new HashSet<>(16);
        for (Integer num : getEffectRows()) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
            if (adjustDataInfo == null) {
                continue;
            }
            adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
        }

        // 查询出当前台账ID下的所有关联校验分录关联关系
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("elim.id", "=", getAdjustModel().getId()) });

        List<Long> checkEntryIds = new ArrayList<>(16);
        List<Long> needDeleteMappingIds = new ArrayList<>(16);
        List<Long> allCheckEntryIds = new ArrayList<>(10);
        mappings.stream().forEach(e -> {
            // Mappings whose adjustment row is no longer on the sheet are the ones being unlinked.
            // Every mapping's linkid is still gathered so that records with a mix of kept and
            // unlinked entries can be recognised.
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                checkEntryIds.add(e.getLong("linkid"));
                needDeleteMappingIds.add(e.getLong("id"));
            }
            allCheckEntryIds.add(e.getLong("linkid"));

        });
        // Nothing is queried, deleted or reset when no mapping lost its row.
        if (!checkEntryIds.isEmpty()) {
            Map<Long, Boolean> checkDataMap = new HashMap<>(16);
            QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                    new QFilter[] { new QFilter("entryentity.id", "in", allCheckEntryIds) }, null, -1).forEachRemaining(e -> {
                if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                    // A record is marked for deletion only if every one of its returned entries
                    // was unlinked. computeIfAbsent never turns an existing false into true, and a
                    // later kept entry overwrites true with false.
                    checkDataMap.computeIfAbsent(e.getLong("id"), v -> true);
                } else {
                    checkDataMap.put(e.getLong("id"), false);
                }
            });

            List<Long> deleteCheckIds = new ArrayList<>(10);
            checkDataMap.forEach((k, v) -> {
                if (v) {
                    deleteCheckIds.add(k);
                }
            });
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[] { new QFilter("id", "in", needDeleteMappingIds) });
            // 取消关联，删除校验分录中的关联状态
            Map<Long, String> idMap = deleteCheckIds.stream().collect(Collectors.toMap(k -> k, v -> " ", (v1, v2) -> v1));
            AdjustmentServiceHelper.updateCheckEntryState(idMap, false);

        }

    }

    private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject sourceData) {

        String linkCreateType = getAdjustModel().getLinkCreateType();

        // 联动创建类型为空或为保存生成时才生成联动分录
        boolean mustCondition = StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());

        if (!mustCondition) {
            // 不需要创建联动时直接返回
            return saveStatus;
        }

        QFBuilder sourceQF = new QFBuilder();

        sourceQF.add("adjust", "in", new Long[] { newSourceid, model.getLinkagelinksourceId() });
        // 联动创建的分录来源
        sourceQF.add("entrysource", "in", new String[] { EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "", EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "", EntrySourceEnum.INVLINKAGECREATE.getValue() + "" });

        // Linkage-created rows already exist for this adjustment or its link source. They are
        // rebuilt only when the status changes to anything but COMMIT, or while in modify status.
        // With no such rows, linkage is always built.
        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;

            // 状态变化或处于修改状态时才重新生成联动
            boolean isAutoCreateLink = flag || isModifyStatus();

            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }

        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(),
                Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        // On incomplete dimension members, the adjustment is downgraded to TEMPSAVE in the
        // database, in the model and in the returned status. isSuccess=false is cached so callers
        // can detect the failure.
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            getView().showTipNotification(
                    ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]),
                    5000);
            pageCache.put("isSuccess", "false");
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            SaveServiceHelper.update(new DynamicObject[] { sourceAdjust });
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }


        return saveStatus;
    }

    protected void writeOperationLogForConsole(String operation, boolean isSuc) {
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
        sj.add(getAdjustModel().getNumber());

        // The merge entity name is included only for related processes.
        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(), getAdjustModel().getMergeId()).getName());
        }
        sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber, getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        // Produces, for example, "ADJ001 2024 P01 ,SaveSuccess": number, optional entity, year and
        // period, then the operation directly followed by the result name.
        this.writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_adjustoffset_entry";
    }

    /**
     * 获取多币种
     */
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    /**
     * 获取多币种dataList
     */
    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {

        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        // Returns null rather than an empty list when there is nothing to save.
        if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * 按缓存金额重置状态栏合计
     */
    public void resetMoney() {
        // Requires recalMoneyFromCache to have run. A missing cache entry makes the BigDecimal
        // constructor throw.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    /**
     * 计算状态栏的合计
     */
    protected void calMoney() {
        recalMoneyFromCache();
    }

    protected void recalMoneyFromCache() {
        int size = getEffectiveSheet().getMaxRowCount();
        // Rows 1 to maxRowCount - 1 are checked; row 0 is excluded.
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());

        // 校验平衡关系
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex((getAdjustModel().getBalancetype()));
        // UNBALANCE is checked as BALANCE so debit and credit totals are still produced.
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId()).checkAdjustBalance(isCalcBefore(), balanceTypeEnum.getIndex(), getAdjustModel(),
                getEffectiveSheet(), effectRows);

        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        // Totals are cached as strings for resetMoney to reuse without recalculating.
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        setReportStausBar(debtor, lender);
    }

    /**
     * Subclasses override this; the value is passed through to the balance check.
     */
    protected boolean isCalcBefore() {
        return false;
    }

    /**
     * 设置显示内容
     */
    private void setDisplayContent(String status) {
        // A null status leaves the client status bar unchanged.
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    /**
     * 处理借贷不平衡的分组
     */
    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {
        // rc is the number of rows from the first to the last grouped row, gaps included. For
        // example, the group [3, 4, 7] gives 3 + (7 - 4 - 1) = 5, selecting rows 3 to 7. The group
        // must be non-empty and ascending; group.get(0) throws on an empty list.
        int rc = group.size();
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if (nextRow - row > 1) {
                    rc = rc + nextRow - row - 1;
                }
            }
        }
        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        // Balance type "3" gets the per-organisation message; every other type gets the group
        // message.
        if ("3".equals(balanceType)) {
            getView().showTipNotification(ResManager.loadKDString("选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        getPageCache().put("canCloseWindow", "false");
        if (needSetGroupCellValue) {
            // Passing null clears the group column for these rows, both on the sheet and in the
            // client updates.
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }

    }

    /**
     * 设置分组列单元格的显示值
     */
    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(value);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, value));
        }
    }

    /**
     * 获取需要存储的单据集合数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        return getData2Save(datetmp, null, null);
    }

    /**
     * 获取需要存储的单据集合数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        // In multi-currency mode each row yields one base-currency record plus one per extra
        // currency, hence the product capacity. datalist stays null if either list is null.
        if (!isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else {
            if (effectRow != null && multipleCurrency != null) {
                datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
            }
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        //owner 维度id
        String orgid = Long.toString(this.getAdjustModel().getMergeId());

        if (effectRow != null) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                // On the linkage page, rows whose entrysource is not a linkage source are skipped
                // and not saved.
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    // 联动时业务数据不需要保存、及操作
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                Pair<String, String> currPair = resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                // The resolved id is used when present; otherwise the row's default currency id is
                // used.
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;

                // The row's own currency is captured before the multi-currency loop reassigns
                // curnumber. Every currency copy of the row is therefore tagged with it.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    // 本币保存
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    // 多币种保存
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid = String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                    }
                } else {
                    // 按行币种保存
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }
            }
        }
        // May be null, see the capacity rule above.
        return datalist;

    }

    /**
     * 解析分录行选中币种
     *
     * @param row
     * @return 返回值中，p1-币种id，p2-币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row) {
        return resloveRowCurrency(row, (String) this.getDefaultCurrByRowIndex(row).get("number"));
    }

    /**
     * 解析分录行选中币种
     *
     * @param row             行号
     * @param cvtCurrencyNum  行默认币种
     * @return 返回值中，p1-币种id，p2-币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        // DC is read from the entity's cvtcurrency property only for the listed processes;
        // otherwise it is read from Currency.
        boolean isPc = isDc && ("CCADJ".equals(this.getAdjustModel().getProcess())
                || "EJE".equals(this.getAdjustModel().getProcess())
                || "CADJ".equals(this.getAdjustModel().getProcess())
                || "ADJ".equals(this.getAdjustModel().getProcess())
                || "RAdj".equals(this.getAdjustModel().getProcess()));
        DimMemberNode dimMemberNode = null;
        // Only DC and EC are resolved through the entity member. Any other number is returned
        // unchanged, with its id looked up by number.
        if (isEc || isDc) {
            indexMap = this.createOrGetIndexMap();
            // Related processes take the entity from the merge id; otherwise it comes from the
            // entity cell of the given row.
            if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                dimMemberNode = this.getInputMemberReader()
                        .resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), this.getAdjustModel().getMergeId());
            } else {
                dimMemberNode = this.getInputMemberReader()
                        .resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(this.getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber())).getUserObject("membid")));
            }
        }
        cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum : (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
        return Pair.onePair(MemberReader.findCurrencyMemberByNum(this.getCtx().getModelNum(), cvtCurrencyNum)
                .getId().toString(), cvtCurrencyNum);
    }


    /**
     * 获取分录行默认币种，优先级为：引入维度的币种 -> 界面单元格的币种
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
        Map<String, Object> member = new HashMap<>(16);

        // 优先以引入维度的币种进行设置
        Optional<CommDimensionEntry> curOp = this.getAdjustModel().getCommDimensionEntries().stream().filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
        // A currency set as a common dimension overrides the currency cell on every row. A null
        // member is looked up with id 0.
        if (curOp.isPresent()) {
            Member member1 = curOp.get().getMember();
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(this.getCurModelNumber(), member1 == null ? 0L : member1.getId());
            member.put("id", curNode.getId());
            member.put("number", curNode.getNumber());
            member.put("name", curNode.getName());
        } else {
            // 以界面选择单元格默认币种为准进行设置。
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = this.getEffectiveSheet().getCell(row, currIndex);
            // With no currency cell, the returned map is empty.
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        }
        return member;
    }

    /**
     * 界面是否已配置币种维度
     */
    protected boolean  isCurrInSpread(){
        // Refreshes the indexMap field as a side effect before checking it.
        this.indexMap = this.createOrGetIndexMap();
        return  indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

}
