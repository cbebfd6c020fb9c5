package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.IDimMember;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {


    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt");//表式调整支持的过程成员
    private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");//表式调整不支持的变动类型成员
    /**
     * A subset of CAN_ADJUST_PROCESS. It only sets isAdj and does not decide whether adjustment is
     * allowed.
     */
    private static final List<String> ADJ_PROCESS = Arrays.asList("ERpt", "Rpt");//调整过程成员

    public void unLockCalculate() {
        checkPerm("unlockcalculate");
        SelectCell lockFormulaCell = getLockFormulaCell();
        List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
        if (lockFormulaCells == null) {
            getView().showTipNotification(ResManager.loadKDString("无可解锁公式取数的单元格。", "AbstractMultiReportPlugin_242", "fi-bcm-formplugin"));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = lockFormulaCells.size();
        // Index of the last cell, so "|" goes only between axes, e.g. "A1|B2".
        int flag = size - 1;
        for (int i = 0; i < size; i++) {
            Cell cell = lockFormulaCells.get(i);
            cell.removeUserObject("lockFormula");
            sb.append(cell.getExcelAxis());
            if (i != flag) {
                sb.append("|");
            }

        }
        // Caches the spread model again after the lock markers are removed.
        cacheSpreadModel();
        setReportStausBar(null);
        getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "AbstractMultiReportPlugin_244", "fi-bcm-formplugin"));
        saveOpLog(ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin"), ResManager.loadKDString("%1s,%2s,%3s,%4s 解锁单元格:%5s", "CslReportProcessPlugin_32", "fi-bcm-formplugin"), sb);
    }

    /**
     * Fills op's five placeholders with the year, period and entity numbers, the template name and
     * the cell list.
     */
    private void saveOpLog(String opKey, String op, StringBuilder sb) {
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        writeLog(opKey, (String.format(op, yearNum, periodNum, orgNum, template.getName(), sb)));
    }

    public void tableAdjust() {
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(); //存放扩展模型number和扩展列number
        SpreadSelector selector = getSpreadSelector();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        boolean isOne = (startCol == endCol && startRow == endRow);
        for (int i = startRow; i < endRow + 1; i++) {
            for (int j = startCol; j < endCol + 1; j++) {
                Cell cell = getEffectiveSheet().getCell(i, j);
                // A single cell that passes this check ends the method here. In a multi-cell
                // selection the cell is only flagged "canTableAdjust".
                if (checkAndTipCellLock(cell, isOne, true)) {
                    if (isOne) {
                        return;
                    }
                    cell.setUserObject("canTableAdjust", "1");
                }
            }
        }
        Map<String, String> commonMemberMap = new HashMap<>(16);//公用维度组合
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        // Taken from the raw page or viewpoint process, before association substitution.
        boolean isAdj = ADJ_PROCESS.contains(commonMemberMap.get("Process"));//是否是调整过程
        boolean isMyCompany = commonMemberMap.containsKey("MyCompany") && "MyCompany".equals(commonMemberMap.get("MyCompany"));
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
        if (!result.p1.isEmpty() && !result.p2.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("目前我方组织成员在页面维不支持固定区域和浮动区域同时执行快捷表式调整。", "AbstractMultiReportPlugin_253", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, String>> selectDimCell = result.p2;
        // Only the first row decides whether the selection is extended data. An empty list counts
        // as not extended.
        boolean isExtCell = selectDimCell.stream().findFirst().orElseGet(HashMap::new).containsKey("extrowpkid");
        boolean leafNodeOfEntity = isLeafNodeOfEntity();
        if (!leafNodeOfEntity && isExtCell) {
            getView().showErrorNotification(ResManager.loadKDString("目前拓展数据暂不支持在合并节点执行快捷表式调整。", "AbstractMultiReportPlugin_234", "fi-bcm-formplugin"));
            return;
        }
        if (isExtCell) {
            // Rows with extrowpkid "0" are dropped. In a multi-cell selection, if all are dropped,
            // the empty check further down reports it.
            selectDimCell = selectDimCell.stream().filter(map -> map.containsKey("extrowpkid") && !"0".equals(map.get("extrowpkid"))).collect(Collectors.toList());
            if (isOne && (selectDimCell.isEmpty())) {
                getView().showErrorNotification(ResManager.loadKDString("拓展数据非明细存储数据，不可表式调整。", "AbstractMultiReportPlugin_254", "fi-bcm-formplugin"));
                return;
            }
        }

        //检查审计线索维度成员是否有数据来源为表式调整的
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        Long adjeId = MemberReader.findMemberByNumber(this.getModelNumber(), "AuditTrail", "ADJE").getId();
        qfBuilder.add("parent", "=", adjeId);
        qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
        if (!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())) {
            getView().showErrorNotification(ResManager.loadKDString("缺失数据来源为表式调整的审计线索成员，不可表式调整。", "AbstractMultiReportPlugin_260", "fi-bcm-formplugin"));
            return;
        }

        String cube = getModelNumber();//体系编码
        // The associated-member table is cached per thread, keyed by model number, so repeated
        // calls in one request reuse it.
        Table<String, String, String> allAssoMembers = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + cube, () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        if (!selectDimCell.isEmpty()) {
            for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
                String dim = entry.getKey();
                String member = entry.getValue();

                // Page and viewpoint members are swapped for their associated storage members. For
                // MyCompany, "$Cur" keeps the member itself, and "$ECur" becomes the entity number
                // only when Entity is a common dimension.
                if (allAssoMembers.contains(entry.getKey(), member)) {
                    String assoMember = allAssoMembers.get(dim, member);
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)) {
                        if ("$Cur".equals(assoMember)) {
                            assoMember = member;
                        } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
                            assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
                        }
                    }
                    entry.setValue(assoMember);
                }
            }
        }
        // A dimension missing from page and viewpoint is taken to lie on rows or columns, so it is
        // checked per row instead.
        boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
        boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
        boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
        // Checks the process after association substitution.
        if (!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process"))) {
            getView().showErrorNotification(ResManager.loadKDString("过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_261", "fi-bcm-formplugin"));
            return;
        }
        //变动类型不能是BFLY
        if (CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))) {
            getView().showErrorNotification(ResManager.loadKDString("变动类型是BFLY，不可表式调整。", "AbstractMultiReportPlugin_232", "fi-bcm-formplugin"));
            return;
        }
        Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
        Map<DimTypesEnum, Object> commonParamNumber = getCurrentReportCommonParam("number");
        if (!result.p1.isEmpty()) {
            // The check above ensures p2 is empty here, so the rows come only from p1, and
            // MyCompany is dropped from the common members.
            commonMemberMap.remove("MyCompany");
            selectDimCell.addAll(result.p1);
        }
        //年 期间 过程校验 && 行列成员校验 && 数据类型校验
        selectDimCell = selectDimCell.stream().filter(e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne)
                && (isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
                && (isExtCell || dateTypeCheck(e, commonMemberMap, isOne))
        ).collect(Collectors.toList());
        if (selectDimCell.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("没有可执行表式调整的数据记录，请重新选择单元格。", "AbstractMultiReportPlugin_233", "fi-bcm-formplugin"));
            return;
        }
        // Runs after filtering so only the common members passed to the form have their currency
        // translated.
        dealCurrencyByProcess(commonMemberMap);

        //配置提交的各项参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("cube", cube);
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        showParameter.setCustomParam("commonMember", commonMemberMap);
        showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
        showParameter.setCustomParam("orgId", this.getCurrentOrgInfo().p1);
        showParameter.setCustomParam("isAdj", isAdj);
        String yearNum = (String) commonParamNumber.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonParamNumber.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonParamNumber.get(DimTypesEnum.ENTITY);
        String templateNumber = this.template.getNumber();
        showParameter.setCustomParam("year", yearNum);
        showParameter.setCustomParam("period", periodNum);
        showParameter.setCustomParam("entity", orgNum);
        showParameter.setCustomParam("template", templateNumber);

        // Extended data opens a different form and also passes the extended model number and the
        // serialized selected extended columns, which getSelectCellDim put into
        // selectColNumAndExtModelNum.
        if (!isExtCell) {
            showParameter.setFormId("bcm_tableadjustment");
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tableadjustment");
            showParameter.setCloseCallBack(closeCallBack);
        } else {
            showParameter.setFormId("bcm_tableadjustment_exten");
            showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
            showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extModelExtColsNumber")));
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tableadjustment_exten");
            showParameter.setCloseCallBack(closeCallBack);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }


    /**
     * Stops at the first member that cannot be stored. An empty row passes.
     */
    private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map<String, String> e, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap, boolean isOne) {
        Boolean canSave = true;
        for (Map.Entry<String, String> dim2mem : e.entrySet()) {
            canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
            if (isOne && !canSave) {
                throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的，不可表式调整。", "AbstractMultiReportPlugin_256", "fi-bcm-formplugin"));
            }
            if (!canSave) {
                break;
            }
        }
        return canSave;
    }

    /**
     * Rewrites the caller's row entry to the associated storage member, so the row leaves this
     * method changed. Also records each checked member's name into dimMemNum2Name, which is later
     * passed to the form.
     */
    private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map.Entry<String, String> dim2mem, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap) {
        String dimNum = dim2mem.getKey();
        if ("cellvalue".equals(dimNum)) {
            return true;
        }
        String memNum = dim2mem.getValue();
        String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
        if ("MyCompany".equals(dimNum)) {
            if ("$Cur".equals(assoMember)) {
                assoMember = memNum;
            } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
                assoMember = commonMemberMap.get("Entity");
            }
        }
        memNum = assoMember;
        dim2mem.setValue(memNum);
        // "$ECur" stays unresolved when Entity is not a common dimension; it is accepted here
        // without a member lookup.
        if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
            return true;
        }
        if ("Entity".equals(dimNum)) {
            // Only the part before the first "|" is looked up, e.g. "E01|X" is looked up as "E01",
            // while the row keeps the full value.
            memNum = memNum.split("\\|")[0];
        }
        IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
        // Process and AuditTrail members are accepted whatever their storage type.
        if ("Process".equals(dimNum) || "AuditTrail".equals(dimNum)) {
            dimMemNum2Name.put(dimNum, memNum, member.getName());
            return true;
        }
        if (StorageTypeEnum.LABEL == member.getStorageType() || StorageTypeEnum.DYNAMIC == member.getStorageType()) {
            return false;
        }
        dimMemNum2Name.put(dimNum, memNum, member.getName());
        return true;
    }

    /**
     * Row members override common ones because they are put second. cellvalue is removed because
     * it is not a dimension. Only DEFAULT, UNCURRENCY and CURRENCY pass.
     */
    private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
        HashMap<String, String> dim2mems = new HashMap<>();
        dim2mems.putAll(commonMap);
        dim2mems.putAll(e);
        // An unresolved "$ECur" is read as the entity member for the data-type lookup.
        if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
            dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
        }
        dim2mems.remove("cellvalue");
        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(getModelId(), dim2mems, dataTypeMap);
        boolean result = DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum;
        if (isOne && !result) {
            throw new KDBizException(ResManager.loadKDString("单元格数据类型是文本或日期时，不可表式调整。", "AbstractMultiReportPlugin_257", "fi-bcm-formplugin"));
        }
        return result;
    }

    /**
     * Year and period on rows or columns must equal the report's own, unless they are CurrentYear
     * or CurrentPeriod, which are replaced. A missing value never matches. Process on rows or
     * columns must be one of CAN_ADJUST_PROCESS.
     */
    private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol, Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            if ("CurrentYear".equals(yearNum)) {
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            } else {
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }
        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if ("CurrentPeriod".equals(periodNum)) {
                e.put("Period", commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            } else {
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }
        if (processOnRowCol) {
            Object processNum = e.get("Process");
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }
        if (isOne && (!yearResult || !periodResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的财年、期间与报表打开时的财年、期间不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin"));
        }
        if (isOne && (!processResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin"));
        }

        return yearResult && periodResult && processResult;
    }

    private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");

    /**
     * Acts only when Currency, Entity and Process are all common dimensions. A system currency PC,
     * EC or DC is replaced by the currency that TransMemberUtil returns for the current org and
     * process.
     */
    private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
        if (commonMemberMap.containsKey("Currency") && commonMemberMap.containsKey("Entity") && commonMemberMap.containsKey("Process")) {
            String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            if (SYSCURRENCY.contains(curNum)) {
                long orgId = (long) this.getCurrentOrgInfo().p1;
                long modelId = getModelId();
                String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
            }

        }
    }


}
