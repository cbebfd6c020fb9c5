/*
 * Imports an uploaded Excel workbook into consolidation report data. importRpt opens the workbook
 * into the context. doloadData then reads every mapped sheet through its stored cell-mapping JSON
 * into "fix" and "float" maps keyed by template number. doOutput resolves the dimension members of
 * each value, converts the value by the account's data type, gathers everything into one CellSet
 * and saves it to OLAP in a transaction together with report record updates. Per-template failures
 * collect in one shared map, which is returned and also written to a collect log. A scheme flag
 * can then start a consolidation calculation on a background thread; the context fields set by
 * earlier steps are read by later ones, so the call order matters.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel报表导入处理
 */
public class ExcelRptImportHandler {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private ExcelRptImportHandler() {
    }

    /**
     * Shared watch logger: importRpt starts its watch, and the WatchLoggerUtil.debug calls log
     * timing and debug dumps through it.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ExcelRptImportHandler.class);

    /**
     * Cell keys in both the mapping JSON and the parsed data have the form "row#col", row first;
     * for example "3#5" is split into row 3 and column 5. Error messages show row + 1.
     */
    private static final String KEY_SPLIT = "#";
    /**
     * Prefix of mapping areas that hold fixed cells inside a float template; their values go to
     * "g_data" and are handled like a fixed template.
     */
    private static final String G_PRE = "g_";
    /**
     * Prefix of float areas. The number after it selects the area's row range in the float config
     * and, minus one, its base point; for example "f_2" uses config key 2 and basePointInfos index
     * 1.
     */
    private static final String F_PRE = "f_";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * A node returned by MemberReader.findMemberByNumber whose number equals this text is treated
     * as a missing member in the float path.
     */
    private static final String NOT_FOUND = "not found";

    /**
     * 批量查询成员数目
     */
    private static final int MAX_BATCH_QUERYNUMS = 10000;


    /**
     * Passed to PeriodUtils.getLastPeriodElseThrowException when a cell references "LastPeriod".
     */
    private static final boolean IS_INCLUDE_ADJUST_LASTPERIOD = false;


    /**
     * Static map kept across imports and handed to CellDataTypeUtil.getCellDataTypeThreadCache,
     * which uses it when finding an account's data type.
     */
    private static HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);


    /**
     * Runs the whole import in a fixed order: open the workbook, parse the sheets, build and save
     * the CellSet, then possibly start calculation. It returns the per-template failure map
     * (template number to a message or a list of messages), which is empty when everything was
     * imported. Any exception that is not a KDBizException is logged and replaced by a generic
     * "mapping no longer matches template" business error.
     */
    public static Map<String,Object> importRpt(ExcelRptImportContext ctx) {
        //  将workbook赋值给ctx
        ExcelRptImportHandler.setBook(ctx);
        // Starts the timer that the two debug lines below report after parsing and after the OLAP
        // write.
        log.startWatch();
        // This map is used as the failure collector (failRpt) by both doloadData and doOutput, so
        // whatever they record there is what the caller receives.
        Map<String, Object> result = new HashMap<>(16);
        try {
            //  A 模板解析数据
            Map<String, Object> data = doloadData(ctx, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("解析Excel数据耗时-->", "ExcelRptImportHandler_0", FI_BCM_FORMPLUGIN));
            //  B 根据模板数据生成Cellset
            ExcelRptImportHandler.doOutput(ctx, data, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("匹配数据和写Olap耗时-->", "ExcelRptImportHandler_1", FI_BCM_FORMPLUGIN));
            //导入写Olap后执行归集合并计算
            ExcelRptImportHandler.executeCalculate(ctx);
            return result;
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            // Business exceptions already carry a specific message for the user, so they are
            // rethrown unchanged; every other exception becomes the generic message below.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(ResManager.loadKDString("映射与模板已不匹配，请检查。", "ExcelRptImportHandler_17", FI_BCM_FORMPLUGIN));
        }
    }

    /**
     * 异步线程调用归集合并计算
     *
     * @param ctx
     */
    private static void executeCalculate(ExcelRptImportContext ctx) {

        // Reads only the "calculate" field of the import scheme; the calculation is started only
        // when that field is the text "true".
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "calculate",
                new QFilter[]{new QFilter("id", QCP.equals, ctx.getScheme())});

        if ("true".equals(scheme.getString("calculate"))) {
            // The runner captures ctx and passes the numbers (p2) of model, org, scene, year and
            // period to the merge control service.
            IRunner runner = () -> {
                log.info("executeCalculate param is:" + ctx.getModel().p2
                        + ";" + ctx.getOrg().p2
                        + ";" + ctx.getScene().p2
                        + ";" + ctx.getYear().p2
                        + ";" + ctx.getPeriod().p2);
                MergeControlService.getInstance().executeCalculate(ctx.getModel().p2
                        , ctx.getOrg().p2
                        , ctx.getScene().p2
                        , ctx.getYear().p2
                        , ctx.getPeriod().p2);
            };
            // The calculation runs on a pool thread, so importRpt returns before it finishes and
            // its errors never reach the returned failure map.
            ThreadPoolService.runInCalAfterIntegrateThread(runner);
        }
    }


    /**
     * Opens the uploaded file by its URL suffix: ".xls" gives an HSSF workbook and ".xlsx" an XSSF
     * one. The ".xls" check does not match ".xlsx" names. Any other suffix leaves the book null,
     * which makes doloadData return an empty map and doOutput do nothing.
     */
    private static void setBook(ExcelRptImportContext ctx) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources once POI has read the whole workbook into
        // memory.
        try (InputStream inputStream = service.getInputStream(ctx.getUrl())) {
            Workbook book = null;
            if (ctx.getUrl().endsWith("xls")) {
                book = new HSSFWorkbook(inputStream);
            } else if (ctx.getUrl().endsWith("xlsx")) {
                book = new XSSFWorkbook(inputStream);
            }
            ctx.setBook(book);
        } catch (Exception e) {
            log.error("setBook error ", e);
            // A NotOfficeXmlFileException is reported as an expired file cache asking for a new
            // upload; other errors report the first cause message.
            if (e instanceof NotOfficeXmlFileException) {
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "ExcelRptImportHandler_23", FI_BCM_FORMPLUGIN));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * 根据解析的数据生成对应cellset并写入Olap
     *
     * @param ctx
     * @param data
     */
    private static void doOutput(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt) {

        // An empty map here comes from a null workbook; nothing is written and no collect log is
        // saved.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Per-template default members from the page dimension selections of the scheme;
        // getFilterView lays them over the template's view and page members.
        ctx.setDefaultMembers(getTemplateDimMap(ctx.getScheme()));

        //获取所有维度
        List<String> allDim = DimensionServiceHelper.getAllDim((long) ctx.getModel().p1);

        //提取数据
        SaveCommandInfo info = new SaveCommandInfo();
        // Only one measure, the money field, is written, and every CellSet entry is set under it.
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        info.setMeasures(new String[]{measure});
        // Adds the I1 source measure to the save command for this model.
        OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info, OlapSourceEnum.I1);
        info.setDimensions(allDim.toArray(new String[0]));

        // The CellSet uses the same dimension order as allDim, so every member list built below
        // must follow allDim's order exactly.
        CellSet cellSets = new CellSet(allDim.toArray(new String[0]), new String[]{measure});

        // Template id to number for templates that imported without a recorded failure; it drives
        // report record updates and the collect log.
        Map<Long, String> successRpt = new HashMap<>(16);
        // Template id to the serialized spread of a template that is not saved by dimension;
        // batchSaveNewReportRecords stores this JSON as the report data.
        Map<Long, String> noDimRptDataModels = new HashMap<>(16);

        //  ======== 固定模板数据 ========
        Map<String, Object> fixData = (Map<String, Object>) data.get("fix");
        // Fixed templates: each entry maps a template number to its "row#col" cell values.
        for (Entry<String, Object> entry : fixData.entrySet()) {
            Map<String, Object> dataAxis = (Map<String, Object>) entry.getValue();
            if (CollectionUtils.isEmpty(dataAxis)) {
                continue;
            }
            // The context's template map is keyed by template number and was filled by
            // getTemplateModels during doloadData.
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());

            // The template's own unit is the "dataunit" user object of sheet 0; getDataUnit
            // replaces it with 0 when the import's unit setting is DEFUALT.
            int dataUnit = getDataUnit((int) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());

            Map<String, String> filterView = getFilterView(ctx, model);

            // Fiscal year and period must come from the view or page dimensions; if either is
            // missing the template is marked failed and skipped.
            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN));
                continue;
            }
            // Templates saved by dimension add their values to the shared CellSet. Other templates
            // only have their values written into the spread, whose JSON is kept for the report
            // record.
            if (model.isSaveByDim()) {
                analysisFix(ctx, cellSets, spread, filterView, dataAxis, allDim, measure, dataUnit, entry.getKey(), failRpt);
            } else {
                String rptDataModel = analysisFixSaveNotByDim(spread, dataAxis);
                noDimRptDataModels.put(model.getId(), rptDataModel);
            }
            // analysisFix records value-conversion failures under this template number; such a
            // template is not counted as a success.
            if (failRpt.get(entry.getKey()) != null) {
                continue;
            }
            successRpt.put(model.getId(), model.getNumber());
        }


        //  ======== 浮动模板数据 ========
        Map<String, Object> floatData = (Map<String, Object>) data.get("float");
        // Float templates: each entry holds "f_data" (float area key to row maps) and "g_data"
        // (fixed cells of the same sheet).
        for (Entry<String, Object> entry : floatData.entrySet()) {

            Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
            Map<String, List<Object>> f_data = (Map<String, List<Object>>) oneRptData.get("f_data");

            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());

            int dataUnit = getDataUnit((int) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());

            Map<String, String> filterView = getFilterView(ctx, model);

            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN));
                continue;
            }
            // 查询浮动点数据信息
            boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);
            // 基准点信息集合，每个浮动区域都采集基准点数据
            List<BasePointInfo> basePointInfos = new ArrayList<>(10);
            // 浮动区域数据开始位置，每个浮动区域都采集基准点数据
            List<int[]> dataStartPosition = new ArrayList<>(10);

            // 控制Float数据与模板浮动区域的顺序一致
            for (PositionInfo p : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
                if (!p.isFloatPosition()) {
                    continue;
                }

                // Base points of all float areas are added in order, giving one flat list indexed
                // by area number minus one.
                basePointInfos.addAll(p.getBasePoints());
                // 浮动区域数据的开始位置
                int[] start = ExcelUtils.pos2Point(p.getStartPosition()).toArray();
                // 一个浮动区域可能有多个基准点
                for (BasePointInfo bp : p.getBasePoints()) {
                    // The area start is added once per base point, so dataStartPosition and
                    // basePointInfos share the same index; an area with two base points adds its
                    // start twice.
                    dataStartPosition.add(start);
                }
            }

            // Values of all float areas of this template; they reach the CellSet only if the
            // template ends with no recorded failure.
            List<Pair<List<String>, Object>> tempData = new ArrayList<>();
            //  浮动模板一个报表里会有多个浮动区域
            for (Entry<String, List<Object>> fentry : f_data.entrySet()) {

                Map<Integer, String> seqMap = new HashMap<>();
                //根据模板文件匹配维度成员

                //根据浮动点找到浮动行offset和列offset对应的维度
                Integer index = Integer.parseInt(fentry.getKey().replace(F_PRE, "")) - 1;
                // For example key "f_3" gives index 2, the third base point in sorted order.
                BasePointInfo basePoint = basePointInfos.get(index);

                // 区域数据范围，名称引用模板的起点，数据应引用起点对应excel文件的起点
                String dynaRange = basePoint.getDynaRange();
                // Only the first cell of the dynamic range is used; element 0 of its point is the
                // column base for the float column offsets.
                String[] range = dynaRange.split(":");
                int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();

                Map<Integer, String> dynColMap = new HashMap<>();
                Map<String, String> fixFloatMap = new HashMap<>();
                Map<String, String> hideFloatMap = new HashMap<>();
                // 首先根据区域的基准点信息，确定该区域的维度组合
                Map<String, List<DynaMembScopeInfo>> scopeMap = new HashMap<>();
                // A sequence line has no value column; its dimension is remembered and each row
                // later gets a member from the template's sequence list.
                boolean hasSeq = false;
                String seqDim = null;
                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {

                    // Only the dimension of the first scope member of a sequence line is kept.
                    if (line.isSeq()) {
                        hasSeq = true;
                        seqDim = line.getDynaMembScopes().get(0).getMember().getDimension().getNumber();
                        continue;
                    }

                    // offset 不为 -1 的为浮动列维度
                    if (line.getOffset() != -1) {
                        // A line with an offset is a float member column: the absolute column maps
                        // to the dimension whose members are typed in that column.
                        dynColMap.put(startXY[0] + line.getOffset(), line.getDimension().getNumber());

                        List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                        // A float column without member scopes gets one default scope built by
                        // setDefaultScope, so checkMembers still has a range to match against.
                        if (scopes.isEmpty()) {
                            setDefaultScope((long) ctx.getModel().p1, line, scopes);
                        }
                        scopeMap.put(line.getDimension().getNumber(), scopes);
                    } else {
                        // A hidden line copies, row by row, the member of the dimension named by
                        // numberfrom; this happens when dimMap is assembled below.
                        if (line.isIshide()) {
                            hideFloatMap.put(line.getDimension().getNumber(), line.getNumberfrom());
                            continue;
                        }
                        // Other lines without an offset fix one member for the whole area, taken
                        // from the first scope.
                        fixFloatMap.put(line.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), line.getDynaMembScopes().get(0).getMember().getNumber());
                    }
                }

                // Distinct trimmed texts typed in each float column, gathered so every dimension
                // is matched with a few batched queries.
                Map<String, Set<String>> allFloatMembers = new HashMap<>(16);

                //将插入excel中的浮动维对应的行号、列号、值定位到模板中的浮动区域
                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;

                    // The column part of the "row#col" key decides whether the value sits in a
                    // float member column.
                    dataRow.forEach((axis, v) -> {
                        int col = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
                        String dim = dynColMap.get(col);
                        if (!StringUtils.isEmpty(dim)) {
                            Set<String> members = allFloatMembers.computeIfAbsent(dim, k -> new HashSet<>(16));
                            // A numeric value in a float member column aborts the whole import
                            // with the template, column and value in the message.
                            if (v instanceof Double) {
                                throw new KDBizException(String.format(ResManager.loadKDString("模板%1$s（%2$s）对应的数据第%3$s列浮动成员为数值类型，包含数值:%4$s，浮动成员只支持文本格式。", "ExcelRptImportHandler_11", FI_BCM_FORMPLUGIN)
                                        , model.getName(), model.getNumber(), ExcelUtils.int2pos(col), v.toString()));
                            }
                            // Blank texts are ignored, so they are never matched or reported.
                            if (!StringUtils.isEmpty(((String) v).trim())) {
                                members.add(((String) v).trim());
                            }
                        }
                    });
                }

                //浮动模板匹配时支持名称和编码匹配
                //1. 指定行对应的成员名称和除浮动列以外的维度
                //2. 依次匹配每一个名称，第一列优先匹配名称，其次编码。（前提条件范围内存在重名则跳过，如果下一指定维度成员同行未匹配到成员则跳过弹出提示）
                //3. 指定行对应的维度和成员，指定行对应的浮动列维度+成员，固定行对应的成员
                //4. 对比结果如果有满足条件的，则将模板数据导入
                boolean isCheckPass = true;

                // p1 lists the texts that could not be matched; p2 maps each float dimension to a
                // map from typed text to member number.
                Pair<List<Map<String, String>>, Map<String, Map<String, String>>> mappedMember
                        = checkMembers(ctx, allFloatMembers, scopeMap, model, dynaRange);
                if (!CollectionUtils.isEmpty(mappedMember.p1)) {
                    isCheckPass = false;
                    // For float templates the failure entry is a list of unmatched-member maps,
                    // appended to across areas of the same template.
                    List<Map<String, String>> reportList = (List<Map<String, String>>) failRpt.get(model.getNumber());
                    if (reportList == null) {
                        failRpt.put(model.getNumber(), mappedMember.p1);
                    } else {
                        reportList.addAll(mappedMember.p1);
                    }
                }
                // Only this area is skipped; the recorded failure later keeps the template's fixed
                // cells and float values out of the CellSet.
                if (!isCheckPass) {
                    continue;
                }

                // Row index to float dimension to member number. A text is replaced by its matched
                // number; a text with no mapping is kept as it is.
                Map<Integer, Map<String, String>> rowMap = new HashMap<>();
                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;
                    dataRow.forEach((axis, v) -> {
                        int row1 = Integer.parseInt(axis.split(KEY_SPLIT)[0]);
                        int col1 = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
                        String dim1 = dynColMap.get(col1);
                        if (!StringUtils.isEmpty(dim1)) {
                            String trimedV = ((String) v).trim();
                            Map<String, String> dimMap1 = rowMap.computeIfAbsent(row1, k -> new HashMap<>());
                            if (mappedMember.p2.get(dim1) != null) {
                                dimMap1.put(dim1, mappedMember.p2.get(dim1).getOrDefault(trimedV, trimedV));
                            } else {
                                dimMap1.put(dim1, trimedV);
                            }
                        }
                    });
                }

                // Sequence members are assigned only when the area has a sequence line and at
                // least one data row.
                if (hasSeq && rowMap.size() > 0) {
                    // The sequence numbers are cached per thread under a key built from the
                    // template, so each float template uses the sequence list of its own spread.
                    List<String> seqNumbers = ThreadCache.get("seqNumbers_" + model.getId(), () ->
                            new SeqLogicImpl(spread, (long) ctx.getModel().p1, isDirectHoriz).getSeqnumbers());
                    // More distinct rows than sequence members aborts the import, because each row
                    // needs its own sequence member.
                    if (rowMap.size() > seqNumbers.size()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中序号成员最多支持%3$s个，导入数据超出序号成员个数。", "ExcelRptImportHandler_16", FI_BCM_FORMPLUGIN),
                                model.getName(), model.getNumber(), seqNumbers.size()));
                    }
                    // Counts rows that share the same float member combination, so the n-th such
                    // row gets the n-th sequence number; two rows with key "A_B_" receive entries
                    // 0 and 1, while a row with "C_D_" receives entry 0 again.
                    Map<String, Integer> counterMap = new HashMap<>(rowMap.size());
                    for (Entry<Integer,Map<String,String>> rowEntry : rowMap.entrySet()) {
                        StringBuilder key = new StringBuilder();
                        // The key joins each float dimension's member in dynColMap order with "_";
                        // a dimension missing from the row adds "null".
                        for (String dim : dynColMap.values()) {
                            key.append(rowEntry.getValue().get(dim)).append('_');
                        }
                        Integer count = counterMap.get(key.toString());
                        if (count == null) {
                            count = 1;
                        } else {
                            count++;
                        }
                        counterMap.put(key.toString(), count);
                        seqMap.put(rowEntry.getKey(), seqNumbers.get(count - 1));
                    }
                }

                // Absolute column to fixed members: base point column offsets are shifted by the
                // area's start column, so each data column knows its column-axis members.
                Map<Integer, Map<String, String>> colMap = new HashMap<>(16);
                basePoint.getFixMemberPosition().forEach((col, dims) -> {
                    Integer key = dataStartPosition.get(index)[0] + col;
                    Map<String, String> dimMap1 = colMap.computeIfAbsent(key, k -> new HashMap<>(16));
                    for (IDimMember dim : dims) {
                        dimMap1.put(dim.getDimension().getNumber(), dim.getNumber());
                    }
                });

                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;
                    for (Entry<String, Object> dataRowEntry : dataRow.entrySet()) {
                        // 第几行
                        int row = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[0]);
                        // 第几列
                        int col = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[1]);
                        // Float member columns only name members and carry no value to save.
                        if (dynColMap.containsKey(col)) {
                            // 浮列不保存这里
                        } else {
                            Map<String, String> dimMap = new HashMap<>();
                            //获取行维度成员
                            if (rowMap.get(row) == null) {
                                // A data cell on a row that has no float members aborts the
                                // import, reporting row + 1.
                                throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s行未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_2", FI_BCM_FORMPLUGIN),
                                        model.getName(), model.getNumber(), row + 1));
                            }
                            //获取列维度成员
                            if (colMap.get(col) == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s列未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_3", FI_BCM_FORMPLUGIN),
                                        model.getName(), model.getNumber(), ExcelUtils.int2pos(col)));
                            }
                            // Later puts overwrite earlier ones: row members, then column members,
                            // then fixed float members, and finally the filter view, which wins.
                            rowMap.get(row).forEach(dimMap::put);
                            colMap.get(col).forEach(dimMap::put);
                            fixFloatMap.forEach(dimMap::put);
                            filterView.forEach(dimMap::put);
                            // 处理隐藏浮动数据
                            hideFloatMap.forEach((k, v) -> dimMap.put(k, dimMap.get(v)));

                            // The sequence member for the row comes from seqMap, which was filled
                            // only when hasSeq is true.
                            if (hasSeq) {
                                dimMap.put(seqDim, seqMap.get(row));
                            }

                            //============== 成员存在性校验
                            List<String> members = new ArrayList<>(10);
                            // Every dimension needs a member. An empty MYCOMPANY member falls back
                            // to the org number; any other empty member aborts the import with the
                            // row shown as JSON.
                            for (String dim : allDim) {
                                String m = dimMap.get(dim);
                                if (StringUtils.isEmpty(m)) {
                                    if (!PresetConstant.MYCOMPANY_DIM.equals(dim)) {
                                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s存在成员为空。", "ExcelRptImportHandler_4", FI_BCM_FORMPLUGIN),
                                                model.getName(), model.getNumber(), dim) + "\n" +
                                                String.format(ResManager.loadKDString("dataRow:%1$s", "ExcelRptImportHandler_19", FI_BCM_FORMPLUGIN), JSON.toJSONString(dr)));
                                    } else {
                                        m = ctx.getOrg().p2;
                                    }
                                }
                                IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                                // A member that does not exist in the dimension aborts the import,
                                // naming the dimension and member.
                                if (NOT_FOUND.equals(memb.getNumber())) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s中不存在成员%4$s。", "ExcelRptImportHandler_18", FI_BCM_FORMPLUGIN),
                                            model.getName(), model.getNumber(), dim, m));
                                }
                                // A member that cannot hold data ends the loop early, so members
                                // stays shorter than allDim and the value is dropped without any
                                // message.
                                if (!checkCanSave(memb, dim)) {
                                    break;
                                }
                                members.add(m);
                            }

                            // Only a complete member list, one per dimension in allDim order,
                            // becomes a CellSet entry.
                            if (members.size() == allDim.size()) {
                                // With an empty cross map, each dimension's member comes from
                                // dimMap alone.
                                Map<String, String> dim2Members = getDim2MembersMap(allDim, dimMap, new HashMap<>(1));
                                // 根据科目数据类型处理值
                                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((long) ctx.getModel().p1, dim2Members, dataTypeMap);
                                String cellValue = (String) dataRowEntry.getValue();
                                // A value that cannot be converted adds a message to the
                                // template's failure list and is stored as null here; the template
                                // then fails at the check below.
                                Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(col), model.getNumber(), failRpt);
                                tempData.add(Pair.onePair(members, value));
                            }
                        }
                    }
                }
                //clear
                seqMap.clear();
            }
            // 浮动模板数据解析完后加入成员以固定格式数据
            if (failRpt.get(model.getNumber()) == null) {
                // The sheet's fixed cells are written only when no float area has failed, and they
                // go through analysisFix like a fixed template.
                Map<String, Object> gData = (Map<String, Object>) oneRptData.get("g_data");
                analysisFix(ctx, cellSets, spread, filterView, gData, allDim, measure, dataUnit, model.getNumber(), failRpt);

                // Float values join the CellSet only if the fixed cells also converted without
                // failure, so a template is written completely or not at all.
                if (failRpt.get(model.getNumber()) == null) {
                    tempData.forEach(d -> cellSets.set(d.p1.toArray(new String[0]), measure, d.p2));
                    successRpt.put(model.getId(), model.getNumber());
                }
            }
        }

        //  数据写Olap
        try (TXHandle tx = TX.required()) {
            // Report record updates and the OLAP save share one transaction; any error marks it
            // for rollback and aborts the import with the cause.
            try {
                // Report records are updated only for templates that imported successfully.
                if (!CollectionUtils.isEmpty(successRpt)) {
                    List<Long> reportIds = batchSaveNewReportRecords(ctx, successRpt.keySet(), noDimRptDataModels);
                    WatchLoggerUtil.debug(log, String.format("Debug Info - rptIds: %n %s", reportIds));
                }
                // The save runs even when no template succeeded, in which case the CellSet holds
                // no entries.
                OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2);
                WatchLoggerUtil.debug(log, String.format("Debug Info - cellSets:%n %s", cellSets));
            } catch (Exception e) {
                tx.markRollback();
                log.error(String.format("保存导入数据时出错！ --- CellSets：%n %s", cellSets.toString()));
                throw new KDBizException(
                        ResManager.loadKDString("保存导入数据时出错!", "ExcelRptImportHandler_5", FI_BCM_FORMPLUGIN)
                                + "\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        // The collect log is written after the transaction, only when saving did not throw.
        writeLog(ctx, failRpt, successRpt);
    }

    /**
     * Converts one cell text for OLAP. An empty text gives null. A conversion error appends a
     * message to the template's failure list instead of throwing, and null is returned.
     */
    private static Object getOlapValue(String cellValue, DataTypeEnum dataType, int dataUnit, String col, String tmplNum, Map<String, Object> failRpt) {
        Object value = null;
        if (StringUtils.isNotEmpty(cellValue)) {
            try {
                value = handleDataType(cellValue, dataType, dataUnit);
            } catch (Exception e) {
                List<String> failInfos = (List<String>) failRpt.getOrDefault(tmplNum, new ArrayList<>(2));
                failInfos.add(String.format(ResManager.loadKDString("值'%1$s'不支持转换成%2$s类型，所属数据列为%3$s。", "ExcelRptImportHandler_20", FI_BCM_FORMPLUGIN), cellValue, dataType.getName(), col));
                failRpt.put(tmplNum, failInfos);
            }
        }
        return value;
    }

    /**
     * Converts by data type. Only CURRENCY and DEFAULT values are scaled by 10 to the power of the
     * unit; for unit 3, "1.5" becomes 1.5 × 1000 = 1500.0. Data types other than the five handled
     * here give null.
     */
    private static Object handleDataType(String cellValue, DataTypeEnum dataType, int dataUnit) {
        Object value = null;
        if (DataTypeEnum.TXT == dataType) {
            value = cellValue;
        } else if (DataTypeEnum.CURRENCY == dataType || DataTypeEnum.DEFAULT == dataType) {
            // Parsing through Double means a non-numeric text throws NumberFormatException, which
            // getOlapValue records as a failure.
            value = BigDecimal.valueOf(Double.parseDouble(cellValue)).multiply(new BigDecimal(10).pow(dataUnit));
        } else if (DataTypeEnum.UNCURRENCY == dataType) {
            // UNCURRENCY and PROPORTION values keep the parsed number without unit scaling.
            value = BigDecimal.valueOf(Double.parseDouble(cellValue));
        } else if (DataTypeEnum.DATETP == dataType) {
            // Dates become OA date text; a text that none of the parsers accepts is kept
            // unchanged.
            value = getOADate(cellValue);
        } else if (DataTypeEnum.PROPORTION == dataType){
            value = BigDecimal.valueOf(Double.parseDouble(cellValue));
        }
        return value;
    }

    /**
     * 数据以字符串形式展现
     *
     * @param dateStr
     * @return
     */
    private static String getOADate(String dateStr) {
        // Three date parsers are tried in turn, and the first that accepts the text supplies the
        // OA date; if all three fail the original text is returned.
        String oaStr;
        try {
            Date date = DateTimeUtils.parseStrDate(dateStr);
            oaStr = DateTimeUtils.convertToOADate(date);
        } catch (ParseException ex) {
            try {
                Date date = DateTimeUtils.parseStrDate2(dateStr);
                oaStr = DateTimeUtils.convertToOADate(date);
            } catch (ParseException ex2) {
                try {
                    Date date = DateTimeUtils.parseStrDate3(dateStr);
                    oaStr = DateTimeUtils.convertToOADate(date);
                } catch (ParseException ex3) {
                    oaStr = dateStr;
                }
            }
        }
        return oaStr;
    }

    /**
     * 设置默认值为VALUE90
     *
     * @param info
     * @param scope
     */
    private static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
        // Builds a default scope for a float column line without scopes: it looks up a member with
        // the model id, the dimension number and the dimension's uq code, and wraps it as a
        // DimMember with the dimension's name and number and that member's id.
        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
                info.getDimension().getNumber(), info.getDimension().getUqCode());
        DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "",
                info.getDimension());
        mem.setId(member.getLong("id"));
        // The scope uses the VALUE_90 range, which MembRangeItem expands into the allowed numbers
        // in checkMembers.
        scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_90.getValue()));
    }


    /**
     * Matches typed float texts to member numbers per dimension. Allowed numbers come from the
     * scope ranges; names are queried in batches of MAX_BATCH_QUERYNUMS, so 25000 names take three
     * queries. A name that maps to exactly one allowed number is matched; other texts are retried
     * as member numbers. Texts still unmatched are returned for the failure report.
     */
    private static Pair<List<Map<String, String>>, Map<String, Map<String, String>>> checkMembers(ExcelRptImportContext ctx, Map<String
            , Set<String>> allFloatMembers, Map<String, List<DynaMembScopeInfo>> scopeMap, TemplateModel model, String dynaRange) {

        List<Map<String, String>> unMappedMember = new ArrayList<>();
        Map<String, Map<String, String>> mappedMember = new HashMap<>(16);

        QFBuilder qfBuilder = new QFBuilder();
        // Restricts every member query to the current model.
        QFilter qFilter = new QFilter("model", QCP.equals, ctx.getModel().p1);
        Set<String> numbers = new HashSet<>();
        for (Entry<String, Set<String>> entry : allFloatMembers.entrySet()) {
            String dim = entry.getKey();
            Set<String> members = entry.getValue();
            Map<String, String> mappedMemb = new HashMap<>(16);
            mappedMember.put(dim, mappedMemb);
            List<DynaMembScopeInfo> scopeList = scopeMap.get(dim);
            // The set is reused, so it is cleared to hold only the allowed numbers of the current
            // dimension.
            numbers.clear();
            for (DynaMembScopeInfo scinfo : scopeList) {
                new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                        scinfo.getMember().getNumber(), RangeEnum.getRangeByVal(scinfo.getRangeId()),
                        scinfo.isCustom(), model.getModelId()).matchItems(c -> numbers.add(c.number));
            }

            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            // The builder is shared between batches and cleared after each, so filters from one
            // batch never carry into the next.
            qfBuilder.clear();
            List<List<String>> partition = Lists.partition(Lists.newArrayList(members), MAX_BATCH_QUERYNUMS);
            DynamicObjectCollection col2 = new DynamicObjectCollection();

            for (List<String> list : partition) {
                qfBuilder.add("dimension.number", QCP.equals, dim);
                qfBuilder.add("name", QCP.in, list);
                col2.addAll(QueryServiceHelper.query(entity,
                        "name, number"
                        , qfBuilder.add(qFilter).toArray()));
                qfBuilder.clear();
            }
            Map<String, Set<String>> name2Num = new HashMap<>();
            col2.forEach(d -> {
                if (numbers.contains(d.getString("number"))) {
                    // Only members inside the scope range count; a name shared by two allowed
                    // members gets a set with two numbers.
                    Set<String> v = name2Num.getOrDefault(d.getString("name"), new HashSet<>());
                    v.add(d.getString("number"));
                    name2Num.put(d.getString("name"), v);
                }
            });

            //先用名称匹配，不存在再用编码匹配
            Set<String> unExsitName = new HashSet<>();
            Map<String, String> exsitName = new HashMap<>();
            members.forEach(name -> {
                // A name with exactly one allowed number is matched; a name with none, or with two
                // or more, is tried again as a member number.
                if (name2Num.get(name) != null && name2Num.get(name).size() == 1) {
                    exsitName.put(name, name2Num.get(name).toArray(new String[0])[0]);
                } else {
                    unExsitName.add(name);
                }
            });

            if (!unExsitName.isEmpty()) {
                List<List<String>> partition1 = Lists.partition(Lists.newArrayList(unExsitName), MAX_BATCH_QUERYNUMS);
                DynamicObjectCollection col3 = new DynamicObjectCollection();
                for (List<String> list : partition1) {
                    qfBuilder.add("dimension.number", QCP.equals, dim);
                    qfBuilder.add("number", QCP.in, list);
                    col3.addAll(QueryServiceHelper.query(entity, "number", qfBuilder.add(qFilter).toArray()));
                    qfBuilder.clear();
                }
                // A text matched as a number maps to itself, and only if that number is inside the
                // scope range.
                col3.forEach(d -> {
                    if (numbers.contains(d.getString("number"))) {
                        mappedMemb.put(d.getString("number"), d.getString("number"));
                    }
                });
            }
            // Name matches are added last; they are checked against the allowed numbers before
            // being kept.
            exsitName.entrySet().forEach(e -> {
                //需要满足范围条件才能算有效成员
                if (numbers.contains(e.getValue())) {
                    mappedMemb.put(e.getKey(), e.getValue());
                }
            });

            // Each text with no mapping becomes a report entry with keys "name", "dimnumer",
            // "tempnumber" and "floatarea".
            for (String member : members) {
                if (!mappedMemb.containsKey(member)) {
                    Map<String, String> names = new HashMap<>();
                    names.put("name", member);
                    names.put("dimnumer", dim);
                    names.put("tempnumber", model.getNumber());
                    names.put("floatarea", dynaRange);
                    unMappedMember.add(names);
                }
            }
        }

        // An empty first list means every typed float member was matched.
        return Pair.onePair(unMappedMember, mappedMember);
    }


    /**
     * 将固定格式行列维和非cellset格式维度(由于行列展示类型和用户面上引用的不同等原因，线上模板里面可能出现不属于行或列、但实际有值的维度)组装
     * 构造一个完整的Cell，写cellset
     *
     * @param ctx
     * @param cellSets
     * @param spread
     * @param filterView
     * @param dataAxis
     * @param allDim     模板行列维度+数据录入页签里会用到的指标维度+Measure(注意和seq区分开)
     * @param measure
     */
    private static void analysisFix(ExcelRptImportContext ctx, CellSet cellSets, SpreadManager spread, Map<String, String> filterView, Map<String, Object> dataAxis, List<String> allDim, String measure, int dataUnit, String tmplNum, Map<String, Object> failRpt) {
        // Collects entries first and writes them to the CellSet only when no failure is recorded
        // for the template at the end, so one bad value keeps all of the template's values out.
        List<Pair<List<String>, Object>> tempData = new ArrayList<>();
        for (Entry<String, Object> d : dataAxis.entrySet()) {
            String[] index = d.getKey().split(KEY_SPLIT);
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            // Only data-domain cells whose members come from the template are imported; other
            // mapped cells are ignored.
            if (c.isMdDataDomain() && c.getMemberFromUserObject() != null && !c.getMemberFromUserObject().isEmpty()) {
                Map<String, String> crossMap = new HashMap<>();
                c.getMemberFromUserObject().forEach(m -> {
                    String dim = m.getDimension().getNumber();
                    String member = m.getNumber();
                    if (PresetConstant.PERIOD_DIM.equals(dim)) {
                        // "CurrentPeriod" and "CurrentYear" become the import's period and year.
                        // The "Last" forms are computed once per thread and cached by current
                        // number, and they throw when no earlier period or year exists.
                        if ("CurrentPeriod".equals(member)) {
                            member = ctx.getPeriod().p2;
                        } else if ("LastPeriod".equals(member)) {
                            member = ThreadCache.get("lastperiod_of_" + ctx.getPeriod().p2, () -> PeriodUtils.getLastPeriodElseThrowException(ctx.getModel().p2, ctx.getPeriod().p2, IS_INCLUDE_ADJUST_LASTPERIOD));
                        }
                    } else if (PresetConstant.FY_DIM.equals(dim)) {
                        if ("CurrentYear".equals(member)) {
                            member = ctx.getYear().p2;
                        } else if ("LastYear".equals(member)) {
                            member = ThreadCache.get("lastyear_of_" + ctx.getYear().p2, () -> PeriodUtils.getLastYearElseThrowException(ctx.getModel().p2, ctx.getYear().p2));
                        }
                    }
                    crossMap.put(dim, member);
                });
                List<String> members = new ArrayList<>(allDim.size());
                for (String dim : allDim) {
                    // A view or page member of the template overrides the cell's own member for
                    // the same dimension.
                    String m = filterView.getOrDefault(dim, crossMap.get(dim));
                    IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                    // A member that cannot store data leaves the list short, and the cell is
                    // skipped without a message.
                    if (!checkCanSave(memb, dim)) {
                        break;
                    }
                    members.add(m);
                }

                if (members.size() == allDim.size()) {
                    Map<String, String> dim2Members = getDim2MembersMap(allDim, filterView, crossMap);
                    // 根据科目数据类型处理值
                    DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((long) ctx.getModel().p1, dim2Members, dataTypeMap);
                    // The value is read back by the cell's own row and column, which rebuilds the
                    // same "row#col" key as the entry.
                    String cellValue = (String) dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol());
                    Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(c.getCol()), tmplNum, failRpt);

                    tempData.add(Pair.onePair(members, value));
                }
            }
        }
        // Any failure recorded for the template, including one from earlier steps, keeps these
        // values out.
        if (failRpt.get(tmplNum) == null) {
            tempData.forEach(d -> cellSets.set(d.p1.toArray(new String[0]), measure, d.p2));
        }
    }

    /**
     * Uses the same precedence as the member lists: the filter view first, then the cell's own
     * members.
     */
    private static Map<String, String> getDim2MembersMap(List<String> allDim, Map<String, String> filterView, Map<String, String> crossMap) {
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        for (String dim : allDim) {
            String m = filterView.getOrDefault(dim, crossMap.get(dim));
            dim2Members.put(dim, m);
        }
        return dim2Members;
    }


    /**
     * 不分维保存，将导入数据填入模板单元格后整体序列化
     *
     * @param spread
     * @param dataAxis
     * @return
     */
    private static String analysisFixSaveNotByDim(SpreadManager spread, Map<String, Object> dataAxis) {
        // Writes each imported value into sheet 0 of the template spread at its "row#col" and
        // serializes the whole spread as the report's data JSON.
        for (Entry<String, Object> d : dataAxis.entrySet()) {
            String[] index = d.getKey().split(KEY_SPLIT);
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            c.setValue(dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol()));
        }
        return JsonSerializerUtil.toJson(spread);
    }

    /**
     * Groups imported templates by the report status held in the context: UNWEAVE goes to
     * "unweave", WEAVING or BACK to "weaving", and any other status to neither.
     */
    private static Map<String, List<Long>> getUnweaveRpt(ExcelRptImportContext ctx, Set<Long> successRpt) {
        List<Long> unweave = new ArrayList<>(10);
        List<Long> weaving = new ArrayList<>(10);
        Map<String, List<Long>> groupWeave = new HashMap<>(3);
        groupWeave.put("unweave", unweave);
        groupWeave.put("weaving", weaving);
        for (Long id : successRpt) {
            if (ReportStatusEnum.UNWEAVE.status().equals(ctx.getAll4Import().get(id))) {
                unweave.add(id);
            }
            if (ReportStatusEnum.WEAVING.status().equals(ctx.getAll4Import().get(id))
                    || ReportStatusEnum.BACK.status().equals(ctx.getAll4Import().get(id))) {
                weaving.add(id);
            }
        }
        return groupWeave;
    }


    /**
     * @param ctx
     * @param failRpt
     * @return <固定模板,数据>
     */
    private static Map<String, Object> doloadData(ExcelRptImportContext ctx, Map<String, Object> failRpt) {

        // A workbook that could not be opened yields an empty result, which doOutput ignores.
        if (ctx.getBook() == null) {
            return new HashMap<>(2);
        }

        //浮动模板区域配置信息
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = ctx.getFloatConfig();
        // Also stores the same templates by template number in the context, the key doOutput uses.
        Map<String, TemplateModel> templateModelMap = getTemplateModels(ctx);
        // Mapping JSON for every effective sheet mapping of the scheme, keyed by sheet name.
        Map<String, Object> sheetMappingJson = getSheetMappingJsonByScheme(ctx);

        Map<String, Object> allData = new HashMap<>(3);
        // Linked maps keep the sheets' workbook order for the output stage.
        Map<String, Object> fixData = new LinkedHashMap<>(16);
        Map<String, Object> floatData = new LinkedHashMap<>(16);

        // Sheets without an effective mapping are skipped without any message.
        for (Sheet sheet : ctx.getBook()) {
            if (templateModelMap.get(sheet.getSheetName()) == null) {
                continue;
            }
            // A template missing from the importable set is recorded as not editable or mapped to
            // a different version, and its sheet is skipped.
            if (ctx.getAll4Import().get(templateModelMap.get(sheet.getSheetName()).getId()) == null) {
                failRpt.put(templateModelMap.get(sheet.getSheetName()).getNumber(),
                        ResManager.loadKDString("为非可编制状态或表格映射版本与当前报表版本不一致", "ExcelRptImportHandler_15", FI_BCM_FORMPLUGIN));
                continue;
            }
            Map<String, Object> mappingJson;
            boolean isfloat = isFloatTemplate(sheet, templateModelMap);
            // The mapping JSON holds a "data" list of areas; each area maps a key with the g_ or
            // f_ prefix to cell mappings.
            mappingJson = JSON.parseObject((String) sheetMappingJson.get(sheet.getSheetName()), HashMap.class);
            List<Map<String, List<Object>>> data = (List<Map<String, List<Object>>>) mappingJson.get("data");
            Map<String, Object> oneRptData = new LinkedHashMap<>();
            if (isfloat) {
                TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());

                List<Map<String, String>> areaMark = (List<Map<String, String>>) mappingJson.get("areaMark");
                log.info("ExcelRptImportHandler tmpl and areaMark:" + sheet.getSheetName() + mappingJson.get("areaMark"));
                // Marker texts found in the sheet override the configured row ranges; when no
                // markers are set, the float config stored for the template number is used.
                Map<Integer, Pair<Integer, Integer>> pointFloatConfig
                        = CollectionUtils.isEmpty(areaMark) ? new HashMap<>(1) : get4PointFloatConfig(sheet, areaMark);
                Map<Integer, Pair<Integer, Integer>> fetchRowConfig = pointFloatConfig.size() == 0 ? floatConfig.get(templateModel.getNumber()) : pointFloatConfig;
                // A float sheet without any row range is skipped, and no failure is recorded for
                // it.
                if (CollectionUtils.isEmpty(fetchRowConfig)) {
                    continue;
                }

                Integer rowNum = 0;
                Integer lastDataRow = 0;
                // Template row of the most recent float mapping, used to place the fixed cells
                // that follow a float area.
                Recorder<Integer> lastMappingRow = new Recorder<>(0);
                Map<String, List<Object>> fData = new HashMap<>(16);
                Map<String, Object> gData = new HashMap<>(16);

                for (Map<String, List<Object>> area : data) {
                    for (Entry<String, List<Object>> areaEntry : area.entrySet()) {
                        if (areaEntry.getKey().startsWith(F_PRE)) {
                            // The number after "f_" picks the area's row range; a missing range
                            // means the mapping has more float areas than the sheet, which aborts
                            // the import.
                            Pair<Integer, Integer> start2EndRow = fetchRowConfig.get(Integer.parseInt(areaEntry.getKey().substring(2)));
                            if (start2EndRow == null) {
                                throw new KDBizException(ResManager.loadKDString("映射浮动区域数量与导入数据不一致，请检查。", "ExcelRptImportHandler_21", FI_BCM_FORMPLUGIN));
                            }
                            List<Object> floatRowData = new ArrayList<>(start2EndRow.p2 - start2EndRow.p1);
                            // Rows from start to end inclusive are read; each row reuses the same
                            // cell mappings shifted down by rowindex.
                            for (int i = start2EndRow.p1; i <= start2EndRow.p2; i++) {
                                Map<String, Object> oneRowData = new HashMap<>();
                                int rowindex = i - start2EndRow.p1;
                                for (Object cell : areaEntry.getValue()) {
                                    Map<String, Object> map = JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
                                    for (Entry<String, Object> entry : map.entrySet()) {
                                        setSingleCellValue(sheet, entry, oneRowData, i, lastMappingRow, F_PRE, rowindex);
                                    }
                                }
                                // Only rows with at least one non-blank value are kept, so
                                // trailing empty rows inside the range are dropped.
                                if (oneRowData.entrySet().stream().anyMatch(e -> StringUtils.isNotBlank(e.getValue()))) {
                                    floatRowData.add(oneRowData);
                                }
                            }
                            fData.put(areaEntry.getKey(), floatRowData);
                            // The next g_ area is placed relative to the end row of this float
                            // area.
                            lastDataRow = start2EndRow.p2;
                        }
                        if (areaEntry.getKey().startsWith(G_PRE)) {
                            // Fixed cells after a float area start from the last float end row,
                            // because float areas can cover more Excel rows than the template.
                            rowNum = lastDataRow;
                            for (Object cell : areaEntry.getValue()) {
                                Map<String, Object> map = JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
                                for (Entry<String, Object> entry : map.entrySet()) {
                                    setSingleCellValue(sheet, entry, gData, rowNum, lastMappingRow, G_PRE, 0);
                                }
                            }
                            // Reset so a later float area records its own mapping row again.
                            lastMappingRow.setRecord(0);
                        }
                    }
                }
                oneRptData.put("g_data", gData);
                oneRptData.put("f_data", fData);
                floatData.put(templateModelMap.get(sheet.getSheetName()).getNumber(), oneRptData);
            } else {
                // Fixed templates use only the "g_1" list of the first area, and values are read
                // at their mapped Excel position.
                for (Object obj : data.get(0).get("g_1")) {
                    Map<String, Object> map = JSON.parseObject(JSON.toJSONString(obj), HashMap.class);
                    for (Entry<String, Object> entry : map.entrySet()) {
                        setSingleCellValue(sheet, entry, oneRptData, -1, new Recorder<>(0), null, 0);
                    }
                }
                fixData.put(templateModelMap.get(sheet.getSheetName()).getNumber(), oneRptData);
            }
        }
        // The workbook is released from the context once all sheets are read.
        ctx.setBook(null);
        allData.put("fix", fixData);
        allData.put("float", floatData);
        WatchLoggerUtil.debug(log, String.format("Debug Info - doloadData:%n %s", allData));
        return allData;
    }

    /**
     * Turns each "mark" entry, holding four ";"-separated texts, into a row range. The first two
     * texts locate the start row and the last two the end row, searched downward from the previous
     * match. If the start is found at row 4 and the end at row 10, area n gets rows 5 to 9.
     */
    private static Map<Integer, Pair<Integer, Integer>> get4PointFloatConfig(Sheet sheet, List<Map<String, String>> areaMark) {
        Map<Integer, Pair<Integer, Integer>> floatConfig = new HashMap<>(16);
        Recorder<Integer> currentRow = new Recorder<>(0);
        Recorder<Integer> currentAreaSeq = new Recorder<>(1);
        areaMark.stream().map(e -> e.get("mark")).collect(Collectors.toList()).forEach(config -> {
            // The -1 limit keeps empty trailing texts, so split[2] and split[3] exist even when
            // the end texts are blank.
            String[] split = config.split(";", -1);
            Pair<Integer, Integer> startRow = findRow(sheet, currentRow.getRecord(), split[0], split[1], false);
            if (startRow != null) {
                currentRow.setRecord(startRow.p1);
                Pair<Integer, Integer> lastRow = findRow(sheet, currentRow.getRecord(), split[2], split[3], true);
                if (lastRow != null) {
                    currentRow.setRecord(lastRow.p1);
                    // The range is stored before the overlap check, and an end found less than two
                    // rows after the start aborts the import.
                    floatConfig.put(currentAreaSeq.getRecord(), Pair.onePair(startRow.p1 + 1, lastRow.p1 - 1));
                    if (lastRow.p1 - startRow.p1 < 2) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s，区域标识：\"%2$s\"，映射浮动区域起始行与结束行重叠，请检查。", "ExcelRptImportHandler_22", FI_BCM_FORMPLUGIN), sheet.getSheetName(), config));
                    }
                }
            }
            // The area number increases even when a marker is not found, so numbers stay aligned
            // with the order of the marks.
            currentAreaSeq.setRecord(currentAreaSeq.getRecord() + 1);
        });
        return floatConfig;
    }

    /**
     * Scans rows from cur. A row matches when a string cell equals p1 ignoring whitespace and, on
     * that cell or a later one in the row, p2 is blank or a string cell equals p2 exactly. It
     * returns the row and column of the cell where the match completes.
     */
    private static Pair<Integer, Integer> findRow(Sheet sheet, int cur, String p1, String p2, boolean findLast) {
        for (int i = cur; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                boolean start = false, end = false;
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    if (cell.getCellType() != CellType.STRING) {
                        continue;
                    }

                    if (checkStringEquals(cell.getStringCellValue(), p1)) {
                        start = true;
                    }

                    if ((start && kd.fi.bcm.fel.common.StringUtils.isBlank(p2)) || (start && cell.getStringCellValue().equals(p2))) {
                        end = true;
                    }
                    if (start && end) {
                        return Pair.onePair(cell.getRowIndex(), cell.getColumnIndex());
                    }
                }

                //最后一个区域,不输入起始区域标识和结束区域标识时
                if (findLast && StringUtils.isEmpty(p1) && StringUtils.isEmpty(p2) && isEmptyRow(row)) {
                    return Pair.onePair(i + 1, 0);
                }
                //到最后一行了
                if (i == sheet.getLastRowNum()) {
                    return Pair.onePair(i + 1, 0);
                }
            }
        }
        // Null when cur lies past the last row; the caller then leaves that area without a range.
        return null;
    }

    /**
     * 忽略空白字符比较两个字符串
     *
     * @param left
     * @param right
     * @return
     */
    private static boolean checkStringEquals(String left, String right) {
        // All whitespace is removed from both texts before comparing, so "Area 1 Start" equals
        // "Area1Start".
        return left.replaceAll("\\s*", "").equals(right.replaceAll("\\s*", ""));
    }

    /**
     * A row counts as empty when every cell is blank, has no type, or is a string that is empty
     * after trimming and removing full-width spaces.
     */
    private static boolean isEmptyRow(Row row) {
        for (org.apache.poi.ss.usermodel.Cell cell : row) {
            if (cell.getCellType() != CellType.BLANK && cell.getCellType() != CellType._NONE) {
                if (cell.getCellType() == CellType.STRING) {
                    String cellValue = cell.getStringCellValue().trim().replaceAll("　", "");
                    if (StringUtils.isNotEmpty(cellValue)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 给每个单元格赋值
     *
     * @param sheet
     * @param entry
     * @param oneRptData
     * @param rowNum        为-1代表是固定模板，否则为浮动模板
     * @param lastMappingRow
     * @param pre
     * @param rowindex
     */
    private static void setSingleCellValue(Sheet sheet, Entry<String, Object> entry, Map<String, Object> oneRptData, Integer rowNum, Recorder<Integer> lastMappingRow, String pre, int rowindex) {
        // Element 0 of the mapping value is the "row#col" position in the Excel sheet; the entry
        // key is the template cell key the value is stored under.
        Object[] cellInfo;
        if (entry.getValue() instanceof List) {
            cellInfo = ((List) entry.getValue()).toArray();
        } else {
            cellInfo = (String[]) entry.getValue();
        }
        String[] location = cellInfo[0].toString().split(KEY_SPLIT);
        String key = entry.getKey();
        Object value;
        // Fixed templates pass -1 and read the mapped position directly.
        if (rowNum == -1) {
            value = getCellValue(sheet, Integer.parseInt(location[0]), Integer.parseInt(location[1]));
        } else {
            //  Excel中行数和模板中行数未必相同，使用上一次的行数 + 和上一映射行号的差值
            if (G_PRE.equals(pre)) {
                // Fixed cells in a float sheet are shifted by their template distance from the
                // last float mapping row; with a base row 20, a last mapping row 8 and a cell
                // mapped to row 10, row 22 is read. rowNum is a local copy, so shifts do not add
                // up across cells.
                rowNum += (Integer.parseInt(location[0]) - lastMappingRow.getRecord());
            } else if (F_PRE.equals(pre)) {
                // Float cells remember their mapping row and move the key down by rowindex;
                // template key "8#3" with rowindex 2 becomes "10#3".
                lastMappingRow.setRecord(Integer.parseInt(location[0]));
                key = (Integer.parseInt(key.split(KEY_SPLIT)[0]) + rowindex) + KEY_SPLIT + key.split(KEY_SPLIT)[1];
            }
            value = getCellValue(sheet, rowNum, Integer.parseInt(location[1]));
        }
        // A missing row or cell gives null and is not stored; an empty cell is stored as "".
        if (value != null) {
            oneRptData.put(key, value);
        }
    }

    /**
     * Returns null when the row or cell does not exist, so callers can tell missing cells from
     * empty ones.
     */
    private static String getCellValue(Sheet sheet, int row, int col) {
        if (sheet.getRow(row) == null || sheet.getRow(row).getCell(col) == null) {
            return null;
        }
        return getCellValueByCell((CellBase) sheet.getRow(row).getCell(col));
    }

    /**
     * 将单元格内容转换为字符串
     */
    public static String getCellValueByCell(CellBase cell) {
        // A null cell, or one whose text form is blank after trimming, gives "".
        if (cell == null || "".equals(cell.toString().trim())) {
            return "";
        }
        String cellValue = "";
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case FORMULA:
                // 取公式的缓存结果
                CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (CellType.NUMERIC == cachedFormulaResultType) {
                    cellValue = String.valueOf(cell.getNumericCellValue());
                    break;
                }
                if (CellType.STRING == cachedFormulaResultType) {
                    cellValue = cell.getStringCellValue();
                    break;
                }
                break;
            case NUMERIC: // 数字
                short format = cell.getCellStyle().getDataFormat();
                // Date-formatted numbers become text: data formats 20 and 32 give "HH:mm", 14, 31,
                // 57 and 58 give "yyyy-MM-dd", and any other date format gives a full timestamp.
                if (DateUtil.isCellDateFormatted(cell)) {
                    SimpleDateFormat sdf = null;
                    if (format == 20 || format == 32) {
                        sdf = new SimpleDateFormat("HH:mm");
                    } else {
                        if (format == 14 || format == 31 || format == 57
                                || format == 58) {
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                        } else {
                            sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                        }
                    }
                    try {
                        cellValue = sdf.format(cell.getDateCellValue());
                    } catch (Exception e) {
                        throw new KDBizException("exception on get date data !".concat(e.toString()));
                    }
                } else {
                    // Going through BigDecimal avoids scientific notation: 1.0E7 becomes
                    // "10000000".
                    BigDecimal bd = new BigDecimal(String.valueOf(cell.getNumericCellValue()));
                    cellValue = bd.toPlainString();
                }
                break;
            case STRING: // 字符串
                cellValue = cell.getStringCellValue();
                break;
            case BOOLEAN: // Boolean
                cellValue = cell.getBooleanCellValue() + "";
                break;
            case BLANK: // 空值
                cellValue = "";
                break;
            case ERROR: // 故障
                cellValue = "ERROR VALUE";
                break;
            default:
                cellValue = "UNKNOW VALUE";
                break;
        }
        return cellValue;
    }

    /**
     * The DEFUALT import unit ignores the template unit and gives 0, so no scaling is applied;
     * otherwise the template's unit is used.
     */
    private static int getDataUnit(int rptdataunit, ImportDataUnitEnum dataUnitEnum) {
        return dataUnitEnum == ImportDataUnitEnum.DEFUALT ? 0 : rptdataunit;
    }

    /**
     * Saves one collect log record for the import. The outcome is "fail" when only failures exist,
     * success with a partial message when both exist, and plain success otherwise, including when
     * both maps are empty.
     */
    private static void writeLog(ExcelRptImportContext ctx, Map<String, Object> failRpt, Map<Long, String> successRpt) {
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", ctx.getModel().p1);
        dyObj.set("fy", ctx.getYear().p1);
        dyObj.set("period", ctx.getPeriod().p1);
        dyObj.set("currency", ctx.getSelectCurrecny().p1);
        dyObj.set("org", ctx.getOrg().p1);
        dyObj.set("scheme", ctx.getScheme());
        dyObj.set("dimmembers", "");
        dyObj.set("datafrom", null);
        if (failRpt.size() > 0 && successRpt.size() == 0) {
            dyObj.set("error", String.format(ResManager.loadKDString("导入失败，详情：%s", "ExcelRptImportHandler_6", FI_BCM_FORMPLUGIN), JSON.toJSONString(failRpt)));
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
        } else if (failRpt.size() > 0 && successRpt.size() > 0) {
            dyObj.set("error"
                    , String.format(ResManager.loadKDString("部分导入成功，编码如下：%1$s;存在部分失败，详情：%2$s", "ExcelRptImportHandler_7", FI_BCM_FORMPLUGIN), String.join(",", successRpt.values()), String.join(",", JSON.toJSONString(failRpt))));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        } else {
            dyObj.set("error", String.format(ResManager.loadKDString("导入成功，编码如下：%s", "ExcelRptImportHandler_8", FI_BCM_FORMPLUGIN), String.join(",", successRpt.values())));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        }

        dyObj.set("collector", ctx.getUserId());
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", null);
        // Elapsed time runs from the context start time to now and is formatted by
        // IntegrationNewServiceHelper.calculate.
        Long spend = new Date().getTime() - ctx.getStartTime();
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());
        OperateOption op = OperateOption.create();
        // The "updateModifyDate" option is set to false for this save.
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.save(new DynamicObject[]{dyObj}, op);
    }

    /**
     * Only DYNA templates count as float; FIX and any other type are read as fixed.
     */
    private static boolean isFloatTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
        int type = templateModelMap.get(sheet.getSheetName()).getTemplateType();
        if (TemplateTypeEnum.FIX.getType() == type) {
            return false;
        } else if (TemplateTypeEnum.DYNA.getType() == type) {
            return true;
        }
        return false;
    }

    /**
     * Loads the templates of the scheme's effective sheet mappings whose sheet names occur in the
     * workbook. It returns them by sheet name and stores them by template number in the context.
     * No match at all aborts the import.
     */
    private static Map<String, TemplateModel> getTemplateModels(ExcelRptImportContext ctx) {
        Map<String, TemplateModel> templateModelMap = new HashMap<>();
        Map<String, TemplateModel> templateModelMap4CTX = new HashMap<>();
        Set<String> sheetNames = new HashSet<>(ctx.getBook().getNumberOfSheets());
        for (Sheet sheet : ctx.getBook()) {
            sheetNames.add(sheet.getSheetName());
        }
        QFBuilder qfSheet = new QFBuilder("scheme", QCP.equals, ctx.getScheme());
        qfSheet.add("sheetname", QCP.in, sheetNames);
        qfSheet.add("mappingstatus", QCP.equals, "1");
        qfSheet.add("effectstatus", QCP.equals, "1");

        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template,template.number", qfSheet.toArray());
        dyns.forEach(dyn -> {
            TemplateModel tmplModel = TemplateServiceHelper.getTemplateModelById(dyn.getLong("template"));
            templateModelMap.put(dyn.getString("sheetname"), tmplModel);
            templateModelMap4CTX.put(dyn.getString("template.number"), tmplModel);
        });
        if (templateModelMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有符合要求的表格映射。", "ExcelRptImportHandler_9", FI_BCM_FORMPLUGIN));
        }
        ctx.setTemplateModelMap(templateModelMap4CTX);
        return templateModelMap;
    }

    /**
     * Maps each effective sheet mapping of the scheme to its mapping JSON by sheet name; sheets
     * not in the workbook are included too.
     */
    private static Map<String, Object> getSheetMappingJsonByScheme(ExcelRptImportContext ctx) {
        QFBuilder qfSheet = new QFBuilder("scheme", QCP.equals, ctx.getScheme());
        qfSheet.add("mappingstatus", QCP.equals, "1");
        qfSheet.add("effectstatus", QCP.equals, "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname", qfSheet.toArray());
        Map<Long, String> sheetMapping = dyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("sheetname")));

        QFBuilder qfCell = new QFBuilder("sheetmappingid", QCP.in, sheetMapping.keySet());
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson", qfCell.toArray());
        Map<String, Object> result = new HashMap<>(datas.size());
        datas.forEach(data -> {
            result.put(sheetMapping.get(data.getLong("sheetmappingid")), data.get("mappingjson"));
        });
        return result;
    }

    /**
     * Builds the fixed members of a template. Viewpoint members come from the template, page
     * members from the import context, and default page selections override both. Process and
     * currency are always set last. Any dimension left with a null member aborts the import with
     * all such dimensions listed, such as "X;Y;".
     */
    private static Map<String, String> getFilterView(ExcelRptImportContext ctx, TemplateModel template) {
        Map<String, String> filterView = new HashMap<>(16);
        for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
            filterView.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }
        for (PageDimensionEntry v : template.getPageDimensionEntries()) {
            String member;
            String dim = v.getDimension().getNumber();
            if (PresetConstant.SCENE_DIM.equals(dim)) {
                member = ctx.getScene().p2;
            } else if (PresetConstant.FY_DIM.equals(dim)) {
                member = ctx.getYear().p2;
            } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                member = ctx.getPeriod().p2;
            } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                member = ctx.getCurrency().p2;
            } else if (PresetConstant.ENTITY_DIM.equals(dim)) {
                member = ctx.getOrg().p2;
            } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                // The third value of the org pair selects "EIRpt" when true and "CSTE" otherwise.
                member = ctx.getOrg().p3 ? "EIRpt" : "CSTE";
            } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim)) {
                member = "EntityInput";
            } else {
                member = null;
            }
            filterView.put(dim, member);
        }
        if (ctx.getDefaultMembers() != null) {
            Map<String, String> defaultMembers = ctx.getDefaultMembers().get(template.getNumber());
            defaultMembers.forEach(filterView::put);
        }
        // Process and currency are set again after the defaults, so the default selections can
        // never change them.
        filterView.put(PresetConstant.PROCESS_DIM, ctx.getOrg().p3 ? "EIRpt" : "CSTE");
        filterView.put(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
        StringBuilder sb = new StringBuilder();
        filterView.forEach((k, v) -> {
            if (v == null) {
                sb.append(k).append(";");
            }
        });
        if (sb.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s维度缺少指定值", "ExcelRptImportHandler_10", FI_BCM_FORMPLUGIN), sb));
        }
        return filterView;
    }

    /**
     * For each sheet mapping of the scheme, collects the page dimension selections of its template
     * as dimension number to member number, keyed by template number.
     */
    private static Map<String,Map<String,String>> getTemplateDimMap(Long scheme) {
        Map<String, Map<String, String>> templateDim = new HashMap<>(16);
        QFilter schemeQF = null;
        if (scheme != null) {
            schemeQF = new QFilter("scheme", QCP.equals, scheme);
        }
        DynamicObjectCollection isSheetMapObjs = QueryServiceHelper.query("bcm_issheetmapping",
                "id, template.id,template.number", new QFilter[]{schemeQF});
        List<Object> templateIds = new ArrayList<>(16);
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            templateIds.add(sheetMapObj.getLong("template.id"));
        }
        QFilter templateQF = new QFilter("template", QCP.in, templateIds);
        DynamicObjectCollection pageDims = QueryServiceHelper.query("bcm_isspagedimselect",
                "id, dimension,dimension.number, memnumber, template.id",
                new QFilter[]{schemeQF, templateQF});
        // Each mapping row is matched against every selection row by template id; a template
        // without selections gets an empty map.
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            Map<String, String> dimMem = new HashMap<>(16);
            for (DynamicObject pageDim : pageDims) {
                long templateId = pageDim.getLong("template.id");
                if (templateId == sheetMapObj.getLong("template.id")) {
                    dimMem.put(pageDim.getString("dimension.number"), pageDim.getString("memnumber"));
                }
            }
            templateDim.put(sheetMapObj.getString("template.number"), dimMem);
        }
        return templateDim;
    }

    /**
     * 批量保存成功的导入数据
     */
    private static List<Long> batchSaveNewReportRecords(ExcelRptImportContext ctx, Set<Long> templateIds, Map<Long, String> noDimRptDataModels) {
        //成功导入的报表状态都改为编制中
        Map<String, List<Long>> groupWeave = getUnweaveRpt(ctx, templateIds);

        // Reports not yet started get new records in WEAVING status and are then updated with the
        // others.
        if (!groupWeave.get("unweave").isEmpty()) {
            ReportRecordUtil.batchSaveNewReportRecords(groupWeave.get("unweave"), ctx.getModel().p1,
                    ctx.getCurrency().p1, ctx.getOrg().p1, ctx.getScene().p1, ctx.getYear().p1, ctx.getPeriod().p1,
                    ReportStatusEnum.WEAVING, false, ctx.getUserId());
            groupWeave.get("weaving").addAll(groupWeave.get("unweave"));
        }

        List<Long> rptIds = new ArrayList<>(10);
        Date now = TimeServiceHelper.now();
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // Loads the report records for the import's model, org, year, period and currency and the
        // imported templates, then marks them WEAVING with the current user and time. The report
        // data is set to the serialized spread for templates not saved by dimension, and to the
        // template's data otherwise.
        if (!groupWeave.get("weaving").isEmpty()) {
            QFBuilder qf = new QFBuilder("model", QCP.equals, ctx.getModel().p1);
            qf.add("entity", QCP.equals, ctx.getOrg().p1);
            qf.add("fyear", QCP.equals, ctx.getYear().p1);
            qf.add("period", QCP.equals, ctx.getPeriod().p1);
            qf.add("currency", QCP.equals, ctx.getCurrency().p1);
            qf.add("template", QCP.in, groupWeave.get("weaving"));

            DynamicObject[] weavingRecords = BusinessDataServiceHelper.load("bcm_reportentity",
                    "id,template.id,modifier,modifytime,reportstatus,data,spreadjson", qf.toArray());
            for (DynamicObject d : weavingRecords) {
                d.set("modifier", ctx.getUserId());
                d.set("modifytime", now);
                d.set("reportstatus", ReportStatusEnum.WEAVING.status());
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(d.getLong("template.id"));
                String spreadJson = templateModel.getRptSpreadJson();
                if (noDimRptDataModels.get(d.getLong("template.id")) != null) {
                    d.set("data", noDimRptDataModels.get(d.getLong("template.id")));
                } else {
                    d.set("data", templateModel.getRptData());
                }
                d.set("spreadjson", spreadJson);
                rptIds.add(d.getLong("id"));
            }
            // The "updateModifyDate" option is set to false for this update as well.
            SaveServiceHelper.update(weavingRecords, op);
        }
        return rptIds;
    }

    /**
     * A member can store data when it is neither LABEL nor DYNAMIC and it is in the entity
     * dimension, is a leaf, or has STORAGE type; a non-leaf member of another storage type outside
     * the entity dimension returns false.
     */
    private static boolean checkCanSave(IDNumberTreeNode node, String dim) {
        if (node.getStorageType() != StorageTypeEnum.LABEL && node.getStorageType() != StorageTypeEnum.DYNAMIC) {
            if (PresetConstant.ENTITY_DIM.equals(dim) || node.isLeaf() || node.getStorageType() == StorageTypeEnum.STORAGE) {
                return true;
            }
        }
        return false;
    }

}
