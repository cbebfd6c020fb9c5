package kd.fi.bcm.formplugin.report;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ReportMultiExportService implements Serializable {

    protected DynamicObject scene;

    protected DynamicObject cslscheme_view;

    protected DynamicObject scene_view;

    protected List<FYPeriodPair> fyPeriodPairs;

    protected boolean isJQExport = false;

    int tmpDataunit = 0;

    DynamicObject cyObj_view = null;

    String cube = null;

    public static class OrgInfo {
        Map<Long, Long> storageIds2sID;
        DynamicObjectCollection sOrgDys;

        public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
            this.storageIds2sID = storageIds2sID;
            this.sOrgDys = sOrgDys;
        }

    }

    public void initCellYear(SpreadManager spreadModel, String currentYear) {
        // The previous year is cached per thread under a key built from the current year. A null
        // result means no earlier year was found.
        String lastYear = (String) ThreadCache.get(currentYear + "'s last year", () -> {
            Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
            if (opt.isPresent())
                return opt.get();
            return null;
        });
        // With no earlier year, LastYear resolves to the current year, so both placeholders end up
        // showing the same year.
        if (lastYear == null) {
            lastYear = currentYear;// 取不到上一年度，则用当前年度
        }
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while(it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            // The substitution is applied to the row dimensions (k) and the column dimensions (v)
            // of every area. Members are renamed in place, so a second call finds no placeholders
            // to replace.
            if (value.k != null) {
                for (IDimension d : value.k.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 客户端需要提交到服务器端保存的格式值设定值，根据目前实际情况是找到存有公式和接口数据的单元格即可（减少传递的数据量）
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>>  createClientValuesConfig(TemplateModel tmplModel, SpreadManager spreadModel,
                                                                       DynamicObject year, DynamicObject period, DynamicObject report,
                                                                       DynamicObject currentOrg) {

        final List<Map<String, Object>> cellValues = new ArrayList<>(10);
        final List<Map<String, Object>> cellFValues = new ArrayList<>(10);

        final List<RangeModel> floatRangeModels = new ArrayList<>(10);
        if (spreadModel.getAreaManager() != null) {
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() == null) {
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                        RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
                        // A horizontally expanding base point takes its columns from its dynamic
                        // range and its rows from the whole area. A vertical one takes columns
                        // from the area and rows from its dynamic range. Only areas with a null
                        // extend info are considered.
                        if (basePoint.isDirectHoriz()) {
                            floatRangeModels.add(new RangeModel(baseRangeModel.getX_start(), baseRangeModel.getX_end(), posRangeModel.getY_start(),
                                    posRangeModel.getY_end()));
                        } else {
                            floatRangeModels.add(new RangeModel(posRangeModel.getX_start(), posRangeModel.getX_end(), baseRangeModel.getY_start(),
                                    baseRangeModel.getY_end()));
                        }
                    }
                }
            }
        }

        Predicate<Cell> testFloatCell = cell -> {
            for (RangeModel rangeModel : floatRangeModels) {
                // A cell counts as floating when its row and column both fall inside one of the
                // collected rectangles, with the bounds inclusive.
                if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end() && cell.getCol() >= rangeModel.getX_start()
                        && cell.getCol() <= rangeModel.getX_end()) {
                    return true;
                }
            }
            return false;
        };

        Sheet sheet = spreadModel.getBook().getSheet(0);
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {// 报表信息公式直接计算
                    cellValue = dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // This takes the text between a 5-character prefix and the closing character,
                    // then appends the org name. A formula shorter than 6 characters makes
                    // substring throw.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + currentOrg.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + year.getString("name") + period.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                    // 带有接口取值的公式需要在后台计算再回写
                    cellFValues.add(e);
                    // For interface-fetch formulas, the current value is attached only when the
                    // cell belongs to the multidimensional data domain.
                    if(cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                } else if (TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))) {
                    // excel公式需要在后台处理
                    cellFValues.add(e);
                    // The Excel formula text is sent only for cells in a floating area or when
                    // saving is not done by dimension. Otherwise only the position is sent.
                    if (testFloatCell.test(cell) || !isSaveByDim()) {
                        e.put("f", cell.getFormula());
                    }
                }

                // Only a non-empty computed value adds the entry to cellValues. An entry that was
                // already added to cellFValues is the same map, so it gains "v" there too.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }

            }
            // Cells carrying a "onceuse" user object are always emitted with a null value. This is
            // independent of any formula entry added above.
            if (cell.getUserObject("onceuse") != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("v", null);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                cellValues.add(e);
            }
        });

        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = Pair.onePair(cellValues, cellFValues);
        return pair;

    }

    public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
        // The 9-character prefix is cut off and the last character dropped, so the formula must be
        // at least 10 characters long.
        String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);
        String curname = cyObj_view.getString("name");
        // The default-currency placeholder is replaced by the org's currency for the given year
        // and period. If that lookup returns null, the placeholder name is kept.
        if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrg.getLong("id"),
                    year.getString("number"), period.getLong("id"));
            if (cur != null) {
                curname = cur.getString("name");
            }
        }
        // When the currency resolves to the RMB name, it is shown as the yuan unit word.
        if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
            curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin", new Object[0]);
        }
        String cellValue = ss + " " + curname;
        return cellValue;
    }

    /**
     * 数据单位
     */
    public String getDataUnitStr() {
        // Codes 1 to 10 map to unit words from tens up to ten-billions. Any other value, including
        // the default 0, gives a single space.
        switch (tmpDataunit) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);

            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }
    }

    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period,
                                 DynamicObject report, DynamicObject currentOrg, Cell cell, String cellValue) {
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), year, period, report);
            Object result = fcontext.getResult();
            // A null rptdate result for a formula mentioning modifier.name falls back to the
            // current user name. Any other result is cast to String.
            cellValue = (result == null && cell.getFormula().contains("modifier.name")) ? RequestContext.get().getUserName() : (String) result;
        } else {
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            // When a report is present, the field is read from it directly, except for
            // template.data. The switch is reached only when the report is null or the field is
            // template.data.
            if (report != null && !"template.data".equals(field)) {
                cellValue = report.getString(field);
            } else {
                switch (field) {
                    case "template.name":
                        cellValue = tmplModel.getName();
                        break;
                    case "currency.name":
                        cellValue = cyObj_view.getString("name");
                        break;
                    case "fyear.name":
                        cellValue = year.getString("name");
                        break;
                    case "period.name":
                        cellValue = period.getString("name");
                        break;
                    case "entity.name":
                        cellValue = currentOrg.getString("name");
                        break;
                    case "modifier.name":
                        cellValue = RequestContext.get().getUserName();
                        break;
                    case "scene.name":
                    case "template.data":
                    default:
                        break;
                }
            }
        }

        return cellValue;
    }

    /**
     * 子类实现excel多sheet导出
     */
    public List<String> doExport_Excels() {
        // The base class returns an empty list. Subclasses provide the export.
        return new ArrayList<>(16);
    }

    /**
     * 子类实现压缩
     */
    public List<String> zipFiles(String fileNm) {

        return new ArrayList<>(16);
    }

    public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {

        return "";
    }

    /**
     * 子类实现ini多文件导出
     */
    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {

        return new ArrayList<>(16);
    }

    /**
     * 子类实现xml导出
     */
    public List<String> doExport_Xml() {

        return new ArrayList<>(16);
    }

    public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc, List<FYPeriodPair> fyPeriodPairs) {
        // 组织id列表
        List<Long> idls = new ArrayList<>(16);
        // 排序orgDoc
        Collections.sort(orgDoc, Comparator.comparing(o -> {
            if (o.getDynamicObject("org_number") == null) {
                return o.getDynamicObject("definedprop_number").getString("number");
            } else {
                return o.getDynamicObject("org_number").getString("number");
            }
        }));
        // An id of 0 means no consolidation-scheme view is selected. In that case the
        // range-expanded member ids are kept without filtering by scheme.
        Long schemeId_view = cslscheme_view == null ? 0 : cslscheme_view.getLong("id");
        for (DynamicObject dy : orgDoc) {
            if (dy.get("org_number") != null) {
                Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),
                        String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                // In JQ export, scheme filtering is skipped even when a scheme view is set.
                if (!isJQExport) {
                    if (schemeId_view == 0) {
                        idls.addAll(ids);
                    } else {
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
                                new QFilter[]{new QFilter("id", "in", ids)
                                        .and(new QFilter("cslscheme", "=", schemeId_view))});
                        Set<Long> filterIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                        idls.addAll(filterIds);
                    }

                } else {
                    idls.addAll(ids);
                }
            } else {
                DynamicObject prop = dy.getDynamicObject("definedprop_number");
                // 过滤所选版本下的成员
                Map<Long, Integer> id2Sums = QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree",
                        prop.getLong("id"), prop.getString("number"), dy.getInt("membrange"), getModelId(),
                        schemeId_view);
                idls.addAll(id2Sums.keySet());

            }
        }
        // 过滤没有权限的成员
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        // Model managers keep every member. Other users lose the entity members listed as having
        // no permission.
        if (!modelManager) {
            Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree",
                    MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), getModelId());
            idls.removeAll(noPermissionIds);
        }
        DynamicObjectCollection sOrgDys = null;
        // 主组织id
        sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{new QFilter("id", "in", idls)});
        // 所有生效的组织年度期间组合key
        Set<String> effectiveYPOSets = new HashSet<>(10);
        final DynamicObjectCollection finalSOrgDys = sOrgDys;
        // 按合并结构生效的组织id
        List<Long> effIds = new ArrayList<>(16);

        fyPeriodPairs.forEach(p -> {
            // A fresh copy of the permitted orgs is made for each year and period pair because
            // filterOrgsByMergeStruct changes the collection it is given. Filtering finalSOrgDys
            // directly would carry one period's result into the next.
            DynamicObjectCollection orgTree = new DynamicObjectCollection();
            orgTree.addAll(finalSOrgDys);
            // The view scene is used when set, otherwise the base scene. If both are null, the
            // getLong call throws.
            DynamicObject sceneCur = scene_view;
            if (sceneCur == null) {
                sceneCur = scene;
            }
            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"),
                    p.getFy().getString("number"), p.getPeriod().getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
            orgTree.forEach(org -> {
                effIds.add(org.getLong("id"));
                // The effective key is the period pair's getKey(), then "|", then the org id. The
                // unweaving and weaving filters below strip one trailing segment and compare the
                // prefix to this exact format.
                effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
            });
        });

        OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);
        // The workpaper source re-queries the orgs from the permitted id list, so it skips the
        // merge-structure filtering held in orgInfo. All other sources use the storage-mapped orgs
        // from transStorageOrg.
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
            sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                    new QFilter[]{new QFilter("id", "in", idls)});
        } else {
            sOrgDys = orgInfo.sOrgDys;
        }

        List<Long> ids = sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<String> orgIds = sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());

        JQExport(ids, orgIds, idls);

        Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id",
                new QFilter[]{new QFilter("id", "in", ids)});
        // A LinkedHashMap keeps the iteration order of the cache result.
        Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
        for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
            id2OrgDys.put((Long) entry.getKey(), entry.getValue());
        }

        boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
        // k为组织id_模板id，v为对应的报表
        Map<String, DynamicObject> removeReports = new HashMap<>(16);
        Map<String, DynamicObject> exitReports = new HashMap<>(16);
        // Existing reports are looked up only outside the workpaper source. For workpapers,
        // removeReports and exitReports stay empty, so getNotExitReportKey excludes nothing.
        if (!isWorkPaper) {
            // 基于组织获取对应各生效的场景已生效的报表
            QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
            List<DynamicObject> exitReportls = getAllExitReport(exitFilter);

            QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
            List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);
            // 获取导出范围内的已存在报表，供过滤，String  组织id_模板id，DynamicObject  对应报表
            exitReports = getExitReportMap(id2OrgDys, exitReportls, orgInfo);

            Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports, orgInfo);

            // Reports of both status groups are excluded from the not-yet-existing keys. Only the
            // first group is passed on as existing reports to classifySheet2JsonObject.
            removeReports.putAll(exitReports);
            removeReports.putAll(otherStatusReports);

        }
        Map<Object, DynamicObject> allTemps = getAllTemplate();
        List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
        // 定义最后的数据
        List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports,
                id2OrgDys);
        // 根据合并结构过滤后的报表
        List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
        for (ReportExportInfo re : reportExportInfos) {
            List<String> unweavings = re.getUnweavings();
            // 去掉最后一段后与生效的组合key比较
            List<String> effectiveUnweavings = new ArrayList<>(10);
            unweavings.forEach(unweaving -> {
                // Each unweaving key's last "|" segment is dropped and the prefix must be a
                // period-pair key plus "|" plus org id seen in effectiveYPOSets. A key with no "|"
                // gives lastIndexOf of -1 and substring throws.
                String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
                if (effectiveYPOSets.contains(effectiveUnweavingString)) {
                    effectiveUnweavings.add(unweaving);
                }
            });
            Map<String, DynamicObject> weavings = re.getWeavings();
            // 去掉最后一段后与生效的组合key比较
            Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
            if (weavings != null) {
                for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
                    // Weaving keys are matched the same way as unweavings: the part before the
                    // last "|" must be an effective period-pair and org combination, or the
                    // weaving is dropped.
                    String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
                    if (effectiveYPOSets.contains(effectiveWeavingString)) {
                        effectiveWeavings.put(weaving.getKey(), weaving.getValue());
                    }
                }
            }
            re.setWeavings(effectiveWeavings);
            re.setUnweavings(effectiveUnweavings);
            effectiveReportExportInfos.add(re);
        }

        Set<Long> set = new HashSet<>();
        allTemps.keySet().forEach(k -> set.add(Long.valueOf(String.valueOf(k))));
        // Template allocation per org is loaded only outside the workpaper source. Workpapers get
        // an empty map. Template keys are converted through their string form into Long values.
        Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) : getAllTemplateIdByModelAndOrg(getModelId(), set);
        TempReportInfo tempReportInfo = new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys,
                orgIds, getPageSourceEnum());
        tempReportInfo.setOrgInfo(orgInfo);

        return tempReportInfo;
    }

}
