package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    /**
     * This global switch is read once when the plugin is created, not on each call.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
    protected long modelId = 0L;

    public void openDataTrace() {
        if (noEntity()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 检查公共维度成员权限，存在无权成员时提示并终止
            Map<String, String> commonMemberMap = this.getCommonMemberMap();
            // A non-null result names a page or viewpoint member the user cannot access. Data
            // tracing is refused.
            String noPermMember = IntegrationUtil.checkDimMemberPerm(commonMemberMap, this.getModelId());
            if (noPermMember != null) {
                String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMember);
                this.getView().showTipNotification(message);
                return;
            }
            // 币种为DC或EC时转换为实际币种成员
            this.dealCurrency(commonMemberMap);
            StringBuilder noPermMembers = new StringBuilder();
            List<Map<String, Object>> selectDimCell = this.getSelectDimCell(noPermMembers);
            if (selectDimCell.isEmpty()) {
                if (noPermMembers.length() > 0) {
                    // getSelectDimCell writes this exact text as a marker when the submit-status
                    // check fails. In that case no dimension list follows, so only the generic
                    // no-permission tip can be shown.
                    if ("checkMGStatus".equals(noPermMembers.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("无权联查此数据。", "AbstractMultiReportPlugin_842", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // Drops the trailing comma that getSelectDimCell appends after every
                    // "dim|member" entry.
                    String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMembers.substring(0, noPermMembers.length() - 1));
                    this.getView().showTipNotification(message);
                    return;
                }
                // With no usable cell and no permission problem, the new-link mode still tries
                // formula linking and shows only its error.
                if (supportNewLink) {
                    String errorMsg = this.linkFormula();
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        this.getView().showTipNotification(errorMsg);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                // The direct-link shortcut applies only to a single-cell selection. Any other
                // selection goes straight to the data trace form.
                if (this.supportNewLink && selectDimCell.size() == 1) {
                    Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                    // Cell members overwrite page and viewpoint members of the same dimension.
                    // "cellValue" is the cell's value rather than a dimension, so it is kept out
                    // of the member map.
                    selectDimCell.get(0).forEach((k, v) -> {
                        if (!"cellValue".equals(k)) {
                            memberMap.put(k, v.toString());
                        }

                    });
                    String modelNum = this.getModelNumber();
                    DataTrace2FromService service = new DataTrace2FromService(this.getModelId(), 0L);
                    // 获取自定义的数据源
                    DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
                    LinkQueryService linkService = new LinkQueryService(this.modelId, this.getView());
                    // A missing "isselectentitytab" parameter means the entity tab is treated as
                    // selected.
                    boolean isEntityTab = this.getFormCustomParam("isselectentitytab") == null ? true : (Boolean) this.getFormCustomParam("isselectentitytab");
                    Map<String, Object> commParam = this.collectCommonParams((String) memberMap.get("Entity"), (String) memberMap.get("Year"), (String) memberMap.get("Period"), memberMap);
                    // Consolidation linking is a model-level switch. With it on, storage members
                    // qualify. With it off, every member must be a leaf.
                    boolean supportConLink = ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportConLink");
                    if (supportConLink) {
                        if (LinkQueryUtil.isStorage(modelNum, memberMap)) {
                            if (dtf != null) {
                                linkService.link(dtf, memberMap, isEntityTab, commParam);
                                return;
                            }
                            String org = (String) memberMap.get("Entity");
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, org);
                            // Formula linking is tried only for a leaf entity. An empty error
                            // means the link opened, so the method stops. Otherwise it falls
                            // through to the data trace form below.
                            if (orgNode.isLeaf()) {
                                String errorMsg = this.linkFormula();
                                if (StringUtils.isEmpty(errorMsg)) {
                                    return;
                                }
                            }
                        }
                    } else if (LinkQueryUtil.isAllLeaf4DataTrace(modelNum, memberMap)) {
                        if (dtf != null) {
                            linkService.link(dtf, memberMap, isEntityTab, commParam);
                            return;
                        }
                        // When the formula link reports an error, the method falls through to the
                        // data trace form instead of showing that error.
                        String errorMsg = this.linkFormula();
                        if (StringUtils.isEmpty(errorMsg)) {
                            return;
                        }
                    }
                }
                // 所选区域中存在无效单元格时提示并终止
                if (this.checkSelectCell()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", this.getModelId());
                long schemeId = this.getSchemeId();
                showParameter.setCustomParam("schemeId", schemeId);
                // Year, Period and Scenario are resolved in this order. The first one that returns
                // false has already shown its tip, and the method stops.
                boolean flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year", "bcm_fymembertree", DimTypesEnum.YEAR.getNumber(), ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }
                flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period", "bcm_periodmembertree", DimTypesEnum.PERIOD.getNumber(), ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }
                flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario", "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(), ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }

                String periodNum = AnalyticsSolutionHelper.getPeriodNums(this.getModelId(), this.getCurrentReportCommonParam("number", true),
                        this.getSpreadModel(), this.getSpreadSelector());
                // An empty result gets the single-period tip and stops. A null result leaves the
                // period from the page or viewpoint unchanged.
                if ("".equals(periodNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(periodNum)) {
                    // A resolved period replaces the common Period member and overrides any period
                    // id set by dealYearPeriodScenario.
                    commonMemberMap.put(PresetConstant.PERIOD_DIM, periodNum);
                    IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.PERIOD_DIM, periodNum);
                    showParameter.setCustomParam("Period".toLowerCase(Locale.ENGLISH), node.getId());
                }
                this.dealRowColumnCurrency(selectDimCell, commonMemberMap);
                this.dealRowColumnEntity(selectDimCell, commonMemberMap);
                Map<String,Long> orgNumberIdMap = new HashMap<>(16);
                // The map holds one entry: the real organisation's number mapped to its id.
                orgNumberIdMap.put(this.getRealOrgInfo().p2, this.getRealOrgInfo().p1);
                showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
                showParameter.setCustomParam("selectDimCell", selectDimCell);
                showParameter.setCustomParam("commonMemberList", commonMemberMap);
                String viewName = this.getView().toString();
                if (viewName.contains("bcm_workpaper")) {
                    showParameter.setCaption(ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", "fi-bcm-formplugin", new Object[0]));
                } else if ("true".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                    showParameter.setCaption(ResManager.loadKDString("报表查询：数据追溯", "AbstractMultiReportPlugin_88", "fi-bcm-formplugin", new Object[0]));
                } else {
                    showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
                }
                showParameter.setFormId("bcm_datatrace");
                // This must run after the caption and form id are set. It may replace both with
                // the bcm_linkdata form. It always returns DATATRACE.
                OpItemEnum opItemEnum = this.checkOpenLinkDataTrace(showParameter, selectDimCell, commonMemberMap);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                String bizEntityNumber = this.getEntityNumber();
                // An operation log is written only when the form has a business entity number.
                if (StringUtils.isNotEmpty(bizEntityNumber)) {
                    // 记录操作日志
                    this.writeOpLog(opItemEnum.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
                }
            }
        }
    }

    /**
     * The form switches only when model parameter CM054 is on and the current thread has set
     * "openNewDataTrace".
     */
    private OpItemEnum checkOpenLinkDataTrace(FormShowParameter showParameter, List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap) {
        OpItemEnum opItemEnum = OpItemEnum.DATATRACE;
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM054.getNumber())
                && ThreadCache.get("openNewDataTrace") != null) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            String viewName = this.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                showParameter.setCaption(ResManager.loadKDString("工作底稿：底稿式追溯",
                        "AbstractMultiReportPlugin_272", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                showParameter.setCaption(ResManager.loadKDString("报表查询：底稿式追溯",
                        "AbstractMultiReportPlugin_273", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(ResManager.loadKDString("报表编制：底稿式追溯",
                        "AbstractMultiReportPlugin_274", "fi-bcm-formplugin", new Object[0]));
            }
            showParameter.setFormId("bcm_linkdata");
            // LinkedHashMap keeps the dimension order of the page and viewpoint domains for the
            // target form.
            Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
            Set<String> dims = new HashSet<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).values());
            Map<String, String> dimNumMap = (Map<String, String>) this.getCellInfo(true, false).get("dimNumber2MembNumber");
            this.getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(dim -> {
                // The member numbers come from the current cell info's "dimNumber2MembNumber" map,
                // keyed by dimension number.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), (String) dimNumMap.get(dim.getNumber()));
                pageMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
                dims.remove(dim.getNumber());
            });
            Map<String, Pair<Long, String>> hideMemberMap = new LinkedHashMap<>(10);
            this.getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(dim -> {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), (String) dimNumMap.get(dim.getNumber()));
                hideMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
                dims.remove(dim.getNumber());
            });
            showParameter.setCustomParam("pageMemberMap", pageMemberMap);
            showParameter.setCustomParam("hideMemberMap", hideMemberMap);
            showParameter.setCustomParam("orgId", this.getRealOrgInfo().p1);
        }
        return opItemEnum;
    }

    /**
     * Returns true as soon as any cell in the inclusive selection range is empty or outside the
     * multidimensional data area.
     */
    private boolean checkSelectCell() {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();

        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                if (cell == null || !cell.isMdDataDomain()) {
                    return true;
                }
            }
        }

        return false;
    }

    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Viewpoint members are added after page members. If a dimension appears in both, the
        // HashMap keeps the viewpoint member.
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        return commonMemberMap;
    }

    private List<Map<String, Object>> getSelectDimCell(StringBuilder noPermMember) {
        Sheet sheet = this.getEffectiveSheet();

        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Object>> selectDimCell = new ArrayList<>();
        // ModelAdmin
        boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());
        // Both checks are cached in ThreadCache under keys built from the current user id and
        // model id. They are evaluated at most once per thread for that pair.
        boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + RequestContext.get().getCurrUserId() + this.getModelId(),
                () -> BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), this.getModelId()));
        if (checkMGStatus) {
            boolean isNoPerm = (boolean) ThreadCache.get("checkMGStatus_noperm_" + RequestContext.get().getCurrUserId() + this.getModelId(), () -> {
                return !this.checkECSubmitStatus_allCY();
            });
            if (isNoPerm) {
                // The result is returned empty on purpose. openDataTrace recognises this marker
                // and shows a generic no-permission tip.
                noPermMember.append("checkMGStatus");
                return selectDimCell;
            }

        }
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                // Cells without a KEY_DIM_FLAG member list are ignored silently rather than
                // counted as invalid.
                if (cell != null && cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    Map<String, Object> map = new HashMap<>(16);
                    List<DimMember> dims = (List) cell.getUserObject("KEY_DIM_FLAG");
                    boolean noPermCellflag = true;
                    for (DimMember mem : dims) {
                        String dimNumber = mem.getDimension().getNumber();
                        String memNumber = mem.getNumber();
                        // Model administrators skip both the member and member-class permission
                        // checks.
                        if (!modelManage && (PermEnum.NOPERM == IntegrationUtil.getMemePerm(this.modelId, dimNumber, memNumber)
                                || PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(this.modelId, dimNumber, memNumber))) {
                            // Every unpermitted member of every cell is collected. A single one
                            // drops the whole cell from the result.
                            noPermMember.append(dimNumber).append("|").append(memNumber).append(",");
                            noPermCellflag = false;
                        }
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    // "cellValue" is a reserved key that sits next to the dimension numbers.
                    // Readers of these maps must exclude it.
                    map.put("cellValue", cell.getValue());
                    if (noPermCellflag) {
                        selectDimCell.add(map);
                    }

                }
            }
        }

        return selectDimCell;
    }

    public void writeOpLog(String opName, String status, String bizEntityNumber) {
        String orgName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
        String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);
        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();

        // "%1s" to "%7s" are minimum field widths, not argument indices. The arguments are used in
        // order, for example "2024 M01 OrgA T01 Balance,DataTraceSUCCESS".
        String logs = String.format("%1s %2s %3s %4s %5s,%6s%7s", yearNum, periodNum, orgName, templateNumber, templateName, opName, status);
        OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(), bizEntityNumber);
    }

    private void writeReportListOpLog(String opName, String status) {
        String bizEntityNumber = this.getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            // Only the report list entity is logged here. Other entity numbers are ignored.
            if ("bcm_report_list".equals(bizEntityNumber)) {
                this.writeOpLog(opName, status, bizEntityNumber);
            }

        }
    }

    protected void dealCurrency(Map<String, String> commonMemberMap) {
        String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
        // DC and EC (any case) are replaced by the concrete currency member. That member is
        // derived from the current organisation and the process member.
        if ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum)) {
            long orgId = (Long) this.getCurrentOrgInfo().p1;
            long modelId = this.getModelId();
            String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
            commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), (String) pair.p2);
        }
    }

    /**
     * If the dimension is not among the page or viewpoint members, it must come from the selected
     * cells. Otherwise its id is read from the form's F7 field.
     */
    private boolean dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName, String entryName, String entryNum, String showDimName) {
        boolean result = true;
        if (commonMemberMap.get(dimCellName) == null) {
            result = doDealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, dimCellName, showDimName);
        } else {
            // The id is read from the F7 value without a null check, so the field must hold a
            // value when the dimension is on the page.
            DynamicObject year = (DynamicObject) this.getModel().getValue(sugarF7Key(entryName, entryNum));
            showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), year.getLong("id"));
        }
        return result;
    }


}
