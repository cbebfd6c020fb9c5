package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    protected long modelId = 0;

    /**
     * 处理年度、期间、情景维度的联动问题
     */
    private Boolean doDealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap,
                                                  FormShowParameter showParameter, String dimCellName, String showDimName) {
        // 取出多维度记录信息的年度维度，正常情况下所有的年度为同一个，冗余越权处理
        boolean result = true;
        String memberNum = "";
        String realMemberNum = "";
        for (Map<String, Object> dimCell : selectDimCell) {
            if (dimCell.get(dimCellName) == null) {
                continue;
            }
            // Only the first row holding this dimension reads the sheet and queries the member.
            // Every later row must carry the same number (case-insensitive) or the method stops
            // with showDimName as the tip and returns false.
            if (StringUtils.isEmpty(memberNum)) {
                Map<String, String> cellDim = new HashMap<>(8);
                // 第一次取值才查询单元格可以提升查询速度
                Sheet sheet = getEffectiveSheet();
                SpreadSelector selector = getSpreadSelector();
                Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
                cellDim = getCellDimMemberMap(cell, Boolean.TRUE);
                memberNum = (String) dimCell.get(dimCellName);
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
                realMemberNum = cellDim.get(dimCellName);
                // The selected row can differ from what the cell at the selection start really
                // resolves to. In that case the cell's member wins, both for the query and for the
                // value written back into the row.
                if (!memberNum.equalsIgnoreCase(realMemberNum)) {
                    qFilter.and("number", "=", realMemberNum);
                    dimCell.put(dimCellName, realMemberNum);
                    //期间调整
                    if (dimCellName.equals("Period") && commonMemberMap.get("Year") != null &&
                            cellDim.get("Year") != null && !commonMemberMap.get("Year").equalsIgnoreCase(cellDim.get("Year"))) {
                        commonMemberMap.put("Year", cellDim.get("Year"));
                        IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(getModelId()), cellDim.get("Year"));
                        showParameter.setCustomParam("Year".toLowerCase(Locale.ENGLISH), year.getId());
                    }
                } else {
                    qFilter.and("number", "=", memberNum);
                }
                DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number,parent", new QFilter[]{qFilter});
                // The parent check runs only for Year. Any Year member whose parent is not AllYear
                // fails the whole method.
                if("Year".equals(dimCellName) && !"AllYear".equals(MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(obj.getLong("parent"))).getNumber())){
                    //年度成员的父级须为AllYear
                    getView().showTipNotification(ResManager.loadKDString("请检查系统是否存在该财年。", "AbstractMultiReportPlugin_252", "fi-bcm-formplugin"));
                    result = false;
                    break;
                }else{
                    showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                }
            } else {
                // Later rows are rewritten to realMemberNum, which is the number resolved for the
                // first row, so all rows end up with the same member.
                if (memberNum.equalsIgnoreCase((String) dimCell.get(dimCellName))) {
                    dimCell.put(dimCellName, realMemberNum);
                } else {
                    getView().showTipNotification(showDimName);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    private void dealRowColumnEntity(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap) {
        //行列共享场景下组织维度需要兼容
        if (commonMemberMap.get(DimTypesEnum.ENTITY.getNumber()) == null){
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            // Both bounds are inclusive (end + 1), so every cell in the selection is visited.
            for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
                for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                    Cell cell = sheet.getCell(r, c);
                    Map<String, String> cellDim = getCellDimMemberMap(cell, Boolean.TRUE);
                    changeEntity(cellDim,selectDimCell);
                }
            }
        }
    }
    private void changeEntity(Map<String, String> cellDim,List<Map<String, Object>> selectDimCell) {

        for (Map<String, Object> dimCell : selectDimCell) {
           String entity = cellDim.get(DimTypesEnum.ENTITY.getNumber());
           // The cell's entity may be a compound "parent_entity" number. Only the part after the
           // first underscore is compared; "P01_E02" matches a row whose entity is "E02", and that
           // row is rewritten to "P01_E02". Only the first matching row per cell is changed.
           String[] parent2Entity = entity.split("_");
            if (dimCell.get(DimTypesEnum.ENTITY.getNumber()) != null) {
                if (parent2Entity.length > 1 && parent2Entity[1].equals(dimCell.get(DimTypesEnum.ENTITY.getNumber()).toString())) {
                    dimCell.put(DimTypesEnum.ENTITY.getNumber(), entity);
                    break;
                }
            }
        }
    }

    private void dealRowColumnCurrency(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMa) {
        // Only DC and EC currency placeholders are translated, and only when currency varies by
        // row or column. The result (pair.p2) replaces the placeholder in the row.
        if (commonMemberMa.get(DimTypesEnum.CURRENCY.getNumber()) == null){
            //单据编辑要取折算前币种，并且过程维度可能为行列维度，折算前币种在行列模式下需要根据行列维度的过程去取
            if (commonMemberMa.get(DimTypesEnum.PROCESS.getNumber()) == null){
                for (Map<String, Object> dimCell : selectDimCell) {
                    String curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    String bpNum = (String) dimCell.get(DimTypesEnum.PROCESS.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = getCurrentOrgInfo().p1;
                        long modelId = this.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
                    }
                }
            }else{
                // A shared Process applies to every row. In the other branch each row uses its own
                // Process, which may be null.
                String bpNum = commonMemberMa.get(DimTypesEnum.PROCESS.getNumber());
                for (Map<String, Object> dimCell : selectDimCell) {
                    String curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = getCurrentOrgInfo().p1;
                        long modelId = this.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
                    }
                }
            }

        }
    }

    protected void actionAllClean() {
        // The permission check throws before any other check runs. The remaining checks either
        // stop with a tip or throw. Clearing is only requested through the "allClean" confirmation
        // once all of them pass.
        checkOrgMemberPerm("notice_allclean");
        DynamicObject record = queryReportRecord(commonFilterMap());
        boolean periodCanNotSave = checkPeriodCanNotSave();
        if (periodCanNotSave) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        // A missing report record passes this check. An existing one must be in weaving or back
        // status.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。", "AbstractMultiReportPlugin_91", "fi-bcm-formplugin"));
            return;
        }
        Pair<Boolean, Boolean> result = checkAllClean();
        //非拓展模式下控制提示
        if (getTemplateModel().isSaveByDim() && result.p1 && !result.p2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin"));
            return;
        }
        // 当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。
        if( checkECSubmitStatus()){
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。",
                    "AbstractMultiReportPlugin_93", "fi-bcm-formplugin"));
        }
        // 当前报表在报表编制页面为已上报状态 不可进行整表清除
        if (!checkCSTECanEdit()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。", "AbstractMultiReportPlugin_94", "fi-bcm-formplugin"));
            return;
        }
        //判断是否正在执行取数，给出提示
        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。", "AbstractMultiReportPlugin_837", "fi-bcm-formplugin"));
        }

        //拓展台账是否允许清除数据
        if (isExtReport() && isCanClearExtReport()) {
            return;
        }
        // 只读或查询用途的报表不可进行整表清除
        if (isOnlyReadTemplate()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47", "fi-bcm-formplugin"));
            return;
        }
        if (TemplateFloatUtil.isNoAllowAllClean(getSpreadModel(), getPageCache().get("isTop") != null)) {
            throw new KDBizException(ResManager.loadKDString("浮动报表（不含拓展）中设置了TOP后，没有显示所有浮动的数据时，不可进行整表清除。",
                    "AbstractMultiReportPlugin_844", "fi-bcm-formplugin"));
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否清除数据？", "AbstractMultiReportPlugin_95", "fi-bcm-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }

    /**
     * 拓展台账是否允许清除台账
     */
    protected boolean isCanClearExtReport() {
        // Defaults to false. Together with isExtReport, the extension-ledger branch in
        // actionAllClean applies only where both are overridden.
        return false;
    }


    /**
     * 获取单元格对应的成员，判断是否叶子或标签
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(), dimNumber, memNum);
        // True when the member has children or is stored as a label. A leaf with ordinary storage
        // returns false.
        return (!member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType());
    }

    protected boolean isExtReport() {
        return false;
    }


    private void actionYbCarried() {
        // With a null noticeType, a denial throws the collection message.
        checkOrgMemberPerm(null);
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long sceneId = (long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastYear = this.getLastYear(yearId);
        // Carrying needs a previous fiscal year; its first row's id is passed as lastyearid.
        if (lastYear == null || lastYear.isEmpty()) {//第一个财年取不出上一年
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "AbstractMultiReportPlugin_96", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
        formShowParameter.setCustomParam("bcm_fymembertree", yearId);
        formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
        formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
        // The org id is passed as a String, while the other member ids are passed as longs.
        formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
        formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastYear.get(0)).getLong("id"));
        formShowParameter.setCustomParam("templateid", getTemplateId());
        Map<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
        this.getView().showForm(formShowParameter);
    }

    //判断当前机构用户是否有权限
    private void checkOrgMemberPerm(String noticeType) {
        Long modelid = getModelId();
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }
        // Users whose model appears in the limited list skip this check. Everyone else needs write
        // permission on the report's entity.
        Pair<Long, String> entityPair = (Pair<Long, String>) this.getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        if (!PermissionServiceImpl.getInstance(modelid).hasWritePerm(orgDimId, entityPair.p1)) {
            // A null noticeType throws the collection message and "notice_allclean" throws the
            // clear message. Any other value denies nothing and returns silently.
            if (noticeType == null) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14", "fi-bcm-formplugin"));
            }
            if ("notice_allclean".equals(noticeType)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。", "CslReportProcessPlugin_22", "fi-bcm-formplugin"));
            }

        }
    }

    private void actionCopyHis() {
        if (checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        long yearId = (long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection lastYear = this.getLastYear(yearId);
        if (lastYear == null || lastYear.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "AbstractMultiReportPlugin_96", "fi-bcm-formplugin"));
            return;
        }
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // A translated currency is mapped back through the process. The process falls back to
        // "EIRpt" when the sheet has none, and the real org is used rather than the current org.
        if (CurrencyTool.isTransCurrency(currency)) {
            String process = SpreadMemberUtil.getDimNumberBySm(this.getSpreadModel(), DimTypesEnum.PROCESS);
            process = process == null ? "EIRpt" : process;
            currency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), this.getRealOrgInfo().p1, process, currency, 0L, 0L).p2;
        }
        Pair<Long, String> modelPair = Pair.onePair(getModelId(), this.getModelNumber());
        String entity = map.get(DimTypesEnum.ENTITY).toString();
        String scene = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        Set<String> orgs = new HashSet<>();
        orgs.add(entity);
        Set<String> changetypes = new HashSet<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelPair.p1);
        // Only non-merge change types that have a data source are eligible for carrying.
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(e -> changetypes.add(e.getString("number")));
        if (!changetypes.isEmpty()) {
            Set<String> accounts = new HashSet<>();
            Set<String> cts = new HashSet<>();
            List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(this.getSpreadModel(), this.getTemplateModel(), new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
            scope.forEach(e -> {
                // A sheet block counts only if it contains at least one eligible change type. All
                // of that block's accounts and change types are then collected, and ineligible
                // change types are removed afterwards.
                if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                    accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                    cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                }
            });
            cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
            // Carrying is skipped when nothing eligible is found. The refresh, the success tip and
            // the log below still run in that case.
            if (!accounts.isEmpty() && !cts.isEmpty()) {
                CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs, accounts, cts));
            }
        }
        // The flag is set before the refresh so that actionRefresh can read it from the thread
        // cache.
        ThreadCache.put("needCheckPerm", true);
        actionRefresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。", "AbstractMultiReportPlugin_97", "fi-bcm-formplugin"));
        writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
    }

}
