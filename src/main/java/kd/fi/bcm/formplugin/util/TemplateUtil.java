package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 模板更新
 *
 */
public class TemplateUtil {

    /**
     * 获取第一个同时设置了行维度和列维度的区域范围
     *
     * @return 区域范围及其行列交叉维度编码
     * @desc
     * <pre> （1） 支持按维度存储 ；
     *      （2） 工作底稿取第一个未设置公式的扩展列维度；
     * </pre>
     */
    public static Pair<AreaRangeEntry, List<String>> getCommonAreaRangeEntry(TemplateModel templateModel) {

        // Templates that are not saved by dimension always get null, and so do templates where no
        // area qualifies. Otherwise areas are scanned in list order and the first one that has row
        // dimensions and usable column entries is returned.
        if (templateModel.isSaveByDim()) {
            // 获取满足条件的区域范围
            for (AreaRangeEntry areaEntry : templateModel.getAreaRangeEntries()) {
                // An area without row dimensions is skipped whatever its columns hold, because a
                // cross needs both sides.
                List<RowDimensionEntry> rowDimEntries = areaEntry.getRowDimEntries();
                if (rowDimEntries == null || rowDimEntries.isEmpty()) {
                    continue;
                }
                // The set keeps each dimension number once, so a dimension on both row and column
                // is listed once. For example, rows Account and Entity with columns Entity and
                // Period give three numbers, in HashSet order rather than entry order.
                Set<String> crossDimensions = new HashSet<>(16);
                rowDimEntries.forEach(rowDimensionEntry -> crossDimensions.add(rowDimensionEntry.getDimension().getNumber()));

                // 工作底稿
                if (templateModel.getTemplateType() != null && TemplateTypeEnum.getWPTypes().contains(templateModel.getTemplateType().toString())) {
                    // Only an area with no extended column entries at all is skipped here.
                    List<ColDimensionEntryExt> colDimEntriesExt = areaEntry.getColDimEntriesExt();
                    if (colDimEntriesExt == null || colDimEntriesExt.isEmpty()) {
                        continue;
                    }
                    // 获取未设置公式的列维度
                    ColDimensionEntryExt colDimEntryExt = colDimEntriesExt.stream().filter(
                            (colDimensionEntryExt) -> StringUtils.isEmpty(colDimensionEntryExt.getFormula())).findFirst().orElse(null);
                    // If every extended column has a formula, no column dimension is added, yet
                    // the area is still returned below with its row dimensions only.
                    if (colDimEntryExt != null && colDimEntryExt.getDimMembers() != null) {
                        colDimEntryExt.getDimMembers().forEach(pair -> crossDimensions.add(pair.p1.getNumber()));
                    }
                    // The first work-paper area that reaches this point wins, even when its chosen
                    // column added nothing to the set.
                    return Pair.onePair(areaEntry, crossDimensions.stream().collect(Collectors.toList()));

                } else {
                    // 报表
                    List<ColDimensionEntry> colDimEntries = areaEntry.getColDimEntries();

                    // A report area needs at least one column dimension entry, otherwise the scan
                    // moves on to the next area.
                    if (colDimEntries == null || colDimEntries.isEmpty()) {
                        continue;
                    }
                    colDimEntries.forEach(colDimensionEntry -> crossDimensions.add(colDimensionEntry.getDimension().getNumber()));
                    return Pair.onePair(areaEntry, crossDimensions.stream().collect(Collectors.toList()));
                }
            }
        }
        return null;
    }

    /**
     * 批量更新模板的启用或禁用状态
     * @param status
     * @param templateStatus
     * @param operationResult
     * @param isWorkPaper
     * @param modelId
     */
    public static void updateReportStatus(TemplateModel.TplStatus status, Map<Long, DynamicObject> templateStatus, OperationResult operationResult,
                                            boolean isWorkPaper, Long modelId) {
        // Works in three passes over the map built by getTemplateStatus. Templates already in the
        // target status get an error. For enabling reports, templates that fail the before-save
        // check are dropped. Reports with no effective date get an error. The rest are marked as
        // successful and written in one batch update.
        if (!templateStatus.isEmpty()) {
            List<Long> primaryKeyValues = new ArrayList<>(templateStatus.size());

            // The localized type word is placed into the "already enabled/disabled" message for
            // each template.
            String templateType = isWorkPaper
                    ? ResManager.loadKDString("工作底稿", "TemplateVerification_1", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("报表", "TemplateVerification_2", "fi-bcm-formplugin", new Object[0]);

            templateStatus.forEach((templateId, templateObj) -> {
                // Status is compared as a string against the target value, so a template already
                // in that state becomes an error and is never updated.
                if (status.getStatuValue().equals(templateObj.getString("status"))) {
                    String title = String.format(ResManager.loadKDString("编码为%1$s的%2$s模板已经%3$s，不需要重复操作。", "TemplateListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                            templateObj.getString("number"), templateType, status == TemplateModel.TplStatus.ENABLE
                            ? ResManager.loadKDString("启用", "TemplateListPlugin_9", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("禁用", "TemplateListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    addOperateErrorInfo(title, operationResult);
                } else {
                    primaryKeyValues.add(templateId);
                }
            });

            // 组装更新参数
            List<DynamicObject> dos = new ArrayList<>(16);
            // 报表才检查，工作底稿不检查
            boolean isCheckEffectiveDate = TemplateModel.TplStatus.ENABLE == status && !isWorkPaper;
            if (isCheckEffectiveDate) {
                // 移除保存前校验不通过的模板
                List<TemplateModel> templateModelList = kd.fi.bcm.business.util.TemplateUtil.batchGetTemplateModel(primaryKeyValues, modelId, false);
                if (!templateModelList.isEmpty()) {
                    // Every id returned by the check is removed, so those templates get neither a
                    // success id nor an update row.
                    primaryKeyValues.removeAll(TemplateExtendModelRefUtil.batchCheckBeforeSave(templateModelList, operationResult, modelId));
                }
            }

            if (!primaryKeyValues.isEmpty()) {
                // The original map is walked again so that the full row (number, name, version,
                // effective date) is at hand for messages and success ids.
                templateStatus.forEach((templateId, templateObj) -> {
                    if (primaryKeyValues.contains(templateId)) {
                        // Only reports being enabled need an effective date; disabling and work
                        // papers never reach this error.
                        if (isCheckEffectiveDate && templateObj.get("effectivedate") == null) {
                            BigDecimal versionNumber = (BigDecimal) templateObj.get("versionnumber");
                            // versionnumber is shown with one decimal, for example 1.5 becomes
                            // "V1.5", so the message names the template as number-name-version,
                            // such as "T01-Balance-V1.5".
                            String version = String.format("V%.1f", versionNumber.floatValue());
                            String title = String.format(ResManager.loadKDString("编码为%s的报表模板因生效日期为空启用失败，请在版本化中维护生效日期。", "TemplateListPlugin_12", "fi-bcm-formplugin",
                                    new Object[0]), String.format("%s-%s-%s", templateObj.get("number"), templateObj.get("name"), version));
                            addOperateErrorInfo(title, operationResult);
                        } else {
                            operationResult.addSuccessPkId(templateObj.getLong("id"));

                            // The new object carries only id and status, which is all the batch
                            // update needs to write the status.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                            dynamicObject.set("id", templateObj.getLong("id"));
                            dynamicObject.set("status", status.getStatuValue());
                            dos.add(dynamicObject);
                        }
                    }
                });
            }


            if (!dos.isEmpty()) {
                // All qualifying templates are written in one update call, and the call is skipped
                // when none qualify.
                SaveServiceHelper.update(dos.toArray(new DynamicObject[dos.size()]));
            }
        }
    }

    /**
     * Each message becomes an Error-level entry in the shared OperationResult, which is how
     * updateReportStatus reports every rejected template.
     */
    public static void addOperateErrorInfo(String message, OperationResult operationResult) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * Loads exactly the fields updateReportStatus reads (number, name, versionnumber, status,
     * effectivedate), keyed by id. Collectors.toMap throws IllegalStateException if two rows share
     * an id.
     */
    public static Map<Long, DynamicObject> getTemplateStatus(Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        return QueryServiceHelper.query("bcm_templateentity", "id,number,name,versionnumber,status,effectivedate",
                qfBuilder.toArray()).stream().collect(Collectors.toMap(tem -> tem.getLong("id"), Function.identity()));
    }


    /**
     * 控件标识是否以 bcm_ 开头
     *
     * @param view
     * @param ctrlName
     * @return
     */
    public static boolean isCtrl(IFormView view, String ctrlName) {
        // A null name gives false; otherwise the answer is a case-sensitive prefix test on the
        // name alone.
        boolean re = false;
        if (ctrlName == null) {
            return re;
        }
        re = ctrlName.startsWith("bcm_");
        return re;

    }

    /**
     * 更新同步公式状态
     *
     * @param ids
     * @param modelId
     * @param recordEnum
     * @return
     */
    public static Object[] updateSyncFormulasStatus(List<Object> ids, Long modelId, TemplateSyncFormulaStatusEnum recordEnum) {

        // A null or empty list returns null rather than an empty array, so callers must allow for
        // null.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // 清除旧记录
        DeleteServiceHelper.delete("bcm_sync_formulas_report",
                new QFilter("model", "=", modelId).and("template", "in", ids).toArray());

        // Creator and create time are taken once, so every row in the batch shares the same user
        // and timestamp.
        long currUserId = LongUtil.toLong(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        List<DynamicObject> dynamicObjects = new ArrayList<>(ids.size());
        for (Object id : ids) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
            dynamicObject.set("model", modelId);
            dynamicObject.set("template", LongUtil.toLong(id));
            dynamicObject.set("status", recordEnum.index);
            // Creator and create time are filled only for the in-execution status; other statuses
            // leave them unset.
            if (recordEnum == TemplateSyncFormulaStatusEnum.INEXECUTION) {
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("createtime", now);
            }
            // Report details are reset to empty on every new status row.
            dynamicObject.set("reportdetails", "");
            dynamicObjects.add(dynamicObject);
        }
        // The rows are saved together and the saved objects are returned.
        return SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));

    }

    /**
     * 设置模板锁定单元格状态
     *
     * @param dataTable
     * @param sm
     */
    public static void setTemplateLockedCellStatus(JSONObject dataTable, SpreadManager sm) {
        if (dataTable == null) return;
        // Only the first sheet of the book is updated.
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        //设置单元格模板锁定状态
        dataTable.forEach((row, v) -> {
            if (v instanceof JSONObject) {
                JSONObject cols = (JSONObject) v;
                cols.forEach((col, o) -> {
                    if (!(o instanceof JSONObject)) {
                        return;
                    }
                    JSONObject cell = (JSONObject) o;
                    if (!(cell.get("style") instanceof JSONObject)) {
                        return;
                    }
                    JSONObject style = (JSONObject) cell.get("style");
                    // A missing or non-Boolean locked value counts as unlocked.
                    Boolean locked = false;
                    if (style.get("locked") instanceof Boolean) {
                        locked = (Boolean) style.get("locked");
                    }
                    Cell c = null;
                    // 锁定的扩展区域不能忽略
                    if (locked) {//锁定
                        // Locked cells are fetched without a bounds check, so positions past the
                        // current row or column count are still reached.
                        c = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col), locked);
                    } else if (Integer.parseInt(row) > maxRowCount - 1 || Integer.parseInt(col) > maxColumnCount - 1) {
                        return;
                    } else {
                        c = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col), locked);
                    }
                    // Only cells whose lock actually changes are touched, and each of them is
                    // tagged with the "c_l" user object so the change can be seen later.
                    if (c != null && !Boolean.valueOf(c.isLock()).equals(locked)) {
                        c.setLock(locked);
                        c.setUserObject("c_l", true);
                    }
                });
            }
        });
        //设置浮动扩展区域锁定状态标识
        AutoFloatUtil.setSyncLockStatus(sheet, true);
    }


    /**
     * 获取与指定target区域重叠的坐标
     *
     * @param tarArea 指定单元格区域
     * @return 重叠的坐标
     */
    public static List<PositionInfo> getOverlapPositions(String tarArea, SpreadManager sm) {
        // Returns every position info that touches the target range, each added at most once and
        // in the iteration order of the area manager's set.
        List<PositionInfo> result = new ArrayList<>();
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            String areaRange = e.getAreaRange();
            // 扩展区范围存在重叠的话 需要包含待设置对象的表头区域
            if (e.getExtendInfo() != null) {
                // For extend areas the start cell moves up one row while the end cell stays, so
                // the header row just above the area counts as part of it. A start already in the
                // top row is left as it is.
                String[] split = areaRange.split(":");
                Point point = ExcelUtils.pos2Point(split[0]);
                if (point.y - 1 >= 0) {
                    areaRange = ExcelUtils.xy2Pos(point.x, point.y - 1) + ":" + split[1];
                }
            }
            if (ExcelUtils.isOverlap(areaRange, tarArea)) {
                result.add(e);
            } else if (e.getBasePoints() != null && !e.getBasePoints().isEmpty()) {
                for (BasePointInfo basePoint : e.getBasePoints()) {
                    if (ExcelUtils.isOverlap(basePoint.getDynaRange(), tarArea)) {
                        result.add(e);
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * 获取点(r,c)所处的扩展区域信息
     *
     * @param r  行
     * @param c  列
     * @param sm SpreadManager
     * @return kd.fi.bcm.spread.domain.view.builder.PositionInfo
     */
    public static PositionInfo getOverlapPosition(int r, int c, SpreadManager sm) {
        // The row and column are turned into a single-cell address, with the column as x and the
        // row as y. The header row is not included in the match.
        return getOverlapPosition(ExcelUtils.xy2Pos(c, r), false, sm);
    }

    /**
     * 获取与指定target区域重叠的坐标
     *
     * @param tarArea 指定单元格区域
     * @param isIncludeExt 是否包含扩展区域表头行
     * @return 重叠的坐标
     */
    public static PositionInfo getOverlapPosition(String tarArea, boolean isIncludeExt, SpreadManager sm) {
        // Returns the first matching position in set iteration order, or null when none overlaps.
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            String areaRange = e.getAreaRange();
            // 扩展区范围存在重叠的话 需要包含待设置对象的表头区域
            if (isIncludeExt && e.getExtendInfo() != null) {
                String[] split = areaRange.split(":");
                Point point = ExcelUtils.pos2Point(split[0]);
                if (point.y - 1 >= 0) {
                    areaRange = ExcelUtils.xy2Pos(point.x, point.y - 1) + ":" + split[1];
                }
            }
            if (ExcelUtils.isOverlap(areaRange, tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 根据扩展区域的表头行和表头列，获取扩展区域信息
     *
     * @param row 扩展区域表头行
     * @param col 扩展区域表头列
     * @param sm  SpreadManager
     * @return kd.fi.bcm.spread.domain.view.builder.PositionInfo
     */
    public static PositionInfo getExtPosByExtHeader(int row, int col, SpreadManager sm) {
        // Only extend areas are considered. A cell matches when it sits on the row just above the
        // area start and its column lies within the area's columns, ends included.
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            if (e.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(e.getAreaRange());
                // For an area whose start row index is 4, spanning column indexes 2 to 5, the
                // header is row 3, and (3,2) through (3,5) match. An area starting at row 0 has no
                // header row and is skipped.
                int headRow = rangeModel.getY_start() - 1;
                if (headRow >= 0 && row == headRow && rangeModel.getX_end() >= col && rangeModel.getX_start() <= col) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * 获取列表排序字段
     *
     * @param isTemplate
     * @return
     */
    public static String getListEntryOrderBy(boolean isTemplate) {
        // Delegates to the business-layer helper, so list order stays the same in both layers.
        return kd.fi.bcm.business.util.TemplateUtil.getListEntryOrderBy(isTemplate);
    }

    /**
     * Groups rows by entity id or template id, keeping the order in which keys are first met. On
     * the template tab the groups are then reordered by the template list order.
     */
    public static LinkedHashMap<Long, List<DynamicObject>> groupTemplate(List<DynamicObject> templates, boolean isEntityTab) {
        LinkedHashMap<Long, List<DynamicObject>> map = new LinkedHashMap<Long, List<DynamicObject>>(16);
        templates.forEach(e -> {
            Long key = isEntityTab ? e.getLong("entity.id") : e.getLong("template.id");
            // The first row for a key creates its list; later rows with the same key are appended,
            // so each group keeps the input order.
            if (map.get(key) == null) {
                map.put(key, new ArrayList<>(16));
            }
            map.get(key).add(e);
        });

        if (!isEntityTab && !map.isEmpty()) {
            // 根据模板ID排序，替换原来的map
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity",
                    "id", new QFilter[]{new QFilter("id", "in", map.keySet())}, TemplateUtil.getListEntryOrderBy(true));
            LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = new LinkedHashMap<>(map.size());
            if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                // The result holds only ids the query returns, so a group whose template id no
                // longer exists in the template entity is left out.
                dynamicObjects.forEach(dyo -> {
                    List list = linkedHashMap.put(dyo.getLong("id"), map.get(dyo.getLong("id")));
                });
            }
            return linkedHashMap;
        }
        return map;
    }


    /**
     * 获取IDimMember
     *
     * @param dimNum   维度编码
     * @param memName  成员名
     * @param memNum   成员编码
     * @param modelId
     * @param entityNum
     * @param isCurrent
     * @return
     */
    public static IDimMember getIDimMember(String dimNum, String memName, String memNum, long modelId, String entityNum, boolean isCurrent) {
        // Resolves a member in a fixed order. The "current" system variable is looked up by its
        // id; otherwise the member is looked up by number, and if that fails, by name. Null comes
        // back when the dimension is not in the model, nothing is found, or getMember rejects the
        // node.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(modelId);
        if (dimDyoMap == null || dimDyoMap.isEmpty()) {
            return null;
        }
        DynamicObject dimDyo = dimDyoMap.get(dimNum);
        if (dimDyo != null) {
            // The not-found sentinel is the default, so an empty member number goes straight to
            // the name fallback.
            IDNumberTreeNode node = IDNumberTreeNode.NotFoundTreeNode;

            if (isCurrent) {
                node = BcmThreadCache.findNodeById(modelNum, dimNum, LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
            } else {
                if (StringUtils.isNotEmpty(memNum)) {
                    node = BcmThreadCache.findMemberByNum(modelNum, dimNum, memNum);
                }
            }

            IDimension dim = ObjectConvertUtils.toIDimension(dimDyo);
            IDimMember member = null;
            // Only this entity number switches getMember to the organisation rule, which requires
            // a currency.
            boolean isOrg = "bcm_entitymembertree".equals(entityNum);

            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                member = getMember(dim, node, isOrg, isCurrent);
            } else {
                if (StringUtils.isNotEmpty(memName) && !isCurrent) {
                    // Name lookup is skipped for "current", which must always resolve by id.
                    Map<String, String> number2NameMap = getMemberNumber2NameMap(dimNum, modelNum);
                    // containsValue avoids walking the map when no member has that name.
                    if (number2NameMap.containsValue(memName)) {
                        // The first entry with a matching name and a non-empty number is taken.
                        // With duplicate names, which one wins depends on HashMap iteration order.
                        for (Map.Entry<String, String> entry : number2NameMap.entrySet()) {
                            if (memName.equals(entry.getValue()) && StringUtils.isNotEmpty(entry.getKey())) {
                                member = getMember(dim, BcmThreadCache.findMemberByNum(modelNum, dimNum, entry.getKey()), isOrg, isCurrent);
                                break;
                            }
                        }
                    }

                }
            }
            return member;

        }

        return null;
    }

    /**
     * 更新格式信息
     *
     * @param dimNum    维度编码
     * @param memName   成员名
     * @param memNum    成员编码
     * @param modelId
     * @param entityNum
     * @param cell
     * @param isCurrent
     * @return
     */
    public static boolean updateCellDimMember(String dimNum, String memName, String memNum, long modelId, String entityNum, Cell cell, boolean isCurrent) {

        // On success the member is added to the cell's user objects. On failure every member of
        // the cell is cleared, not only this dimension, so a failure in a multi-dimension loop
        // also wipes the dimensions set earlier.
        boolean isValidate = false;
        IDimMember member = getIDimMember(dimNum, memName, memNum, modelId, entityNum, isCurrent);
        if (member != null) {
            isValidate = true;
            cell.addDim2UserObject(member);
        }
        if (!isValidate) {
            cell.clearMembersOfUserObject();
        }
        return isValidate;

    }

    /**
     * 获取当前模型下所有成员的 name 和 number 映射关系（按 dimNum 区分维度）
     * @param dimNum 维度编码
     * @param modelNum 模型编码
     * @return Map<String, String> key=成员编码, value=成员名称
     */
    private static Map<String, String> getMemberNumber2NameMap(String dimNum, String modelNum) {
        // Cached per thread under a key built from the model and dimension numbers, so repeated
        // name lookups in one request build the map once. A dimension with no nodes gives an empty
        // map.
        return (Map)ThreadCache.get("TemplateUtil_getMemberNumber2NameMap" + modelNum + "_" + dimNum, () -> {
            Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
            Map<String, String> map = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(allNodeByDimNum)) {

                map = new HashMap<>(allNodeByDimNum.size());
                for (IDNumberTreeNode node : allNodeByDimNum) {
                    // The map is keyed by member number; if two nodes share a number, the later
                    // one replaces the earlier.
                    map.put(node.getNumber(), node.getName());
                }
            }
            return map;
        });
    }

    /**
     * 获取动态成员
     *
     * @param dim      维度
     * @param node     树节点
     * @param isOrg
     * @param isCurrent
     * @return
     */
    private static IDimMember getMember(IDimension dim, IDNumberTreeNode node, boolean isOrg, boolean isCurrent) {
        // Acceptance rules: null or not-found gives null; "current" is always accepted;
        // organisation members need a non-empty currency; other members must not be shared nodes.
        IDimMember member = null;
        if (Objects.isNull(node) || node == IDNumberTreeNode.NotFoundTreeNode) {
            return member;
        }
        boolean flag = false;

        if (isCurrent) {
            flag = true;
        } else if (isOrg) {
            if (StringUtils.isNotEmpty(node.getCurrency())) {
                flag = true;
            }
        } else {
            if (!node.isShare()) {
                flag = true;
            }
        }

        if (flag) {
            member = ObjectConvertUtils.toDimMember(node, dim);
            // An accepted member with a real parent gets a parent_child key, for example parent
            // "P1" and member "A01" give "P1_A01".
            if (!Objects.isNull(node.getParent()) && IDNumberTreeNode.NotFoundTreeNode != node.getParent()) {
                member.setPar_SonNum(node.getParent().getNumber() + "_" + node.getNumber());
            }
        }

        return member;
    }


    /**
     * 更新新@标记的格式信息
     *
     * @param rowColDimList 行列维度数组
     * @param modelNum  模型编码
     * @param dimDyoMap 维度map
     * @param cell      单元格
     * @param membArrs  数组
     * @param filterDimList 过滤维度编码
     * @return
     */
    private static String updateNewCellDimMems(List<Tuple<String, String, String>> rowColDimList, String modelNum,
                                                  Map<String, DynamicObject> dimDyoMap, Cell cell,
                                                  String[] membArrs, List<String> filterDimList) {
        // Handles input in the "shortNumber@memberNumber" form. Every token must name a known
        // short number. Then every row or column dimension must find its own token and a member
        // that resolves; any failure clears the cell and returns null.
        boolean isValidate = true;
        //维度编码与短编码映射
        Map<String, String> shortNumMap = new HashMap<>(16);
        // Maps each dimension number to its short number, so tokens keyed by short number can be
        // matched to the row and column dimension numbers.
        dimDyoMap.forEach((k, v) -> {
            String s = shortNumMap.put(k, v.getString("shortnumber"));
        });

        Collection<String> values = shortNumMap.values();

        //短编码与成员输入映射
        Map<String, String> cellMap = new HashMap<>(16);

        for (String m : membArrs) {
            String[] tmp = m.split("@");
            // "AC@1001" splits into two parts and passes. "AC@1001@x" has three parts and fails.
            // "AC@" also fails, because String.split drops the trailing empty part and leaves one
            // part.
            if (tmp.length != 2) {
                isValidate = false;
                break;
            }
            // The prefix must be the short number of some dimension in the model; an unknown
            // prefix fails the whole cell.
            if (!values.contains(tmp[0])) {
                isValidate = false;
                break;
            }
            // A second token with the same short number replaces the first.
            cellMap.put(tmp[0], m);
        }

        if (isValidate) {

            for (Tuple<String, String, String> tuple : rowColDimList) {
                String dimNum = tuple.p2;
                String shortNum = shortNumMap.get(dimNum);
                boolean isOrg = DimTypesEnum.ENTITY.getNumber().equals(dimNum);
                String temp = cellMap.get(shortNum);
                // A row or column dimension with no token of its own makes the whole input
                // invalid.
                if (StringUtils.isEmpty(temp)) {
                    isValidate = false;
                    break;
                }
                String[] tmp = temp.split("@");
                if (StringUtils.isEmpty(tmp[1])) {
                    isValidate = false;
                    break;
                }
                // 成员是否为当前
                boolean isCurrent = SystemVarsEnum.CURRENT.getNumber().equals(tmp[1]);
                // 过滤维度含有当前是有效的
                if (isCurrent && !filterDimList.contains(dimNum)) {
                    isValidate = false;
                    break;
                }

                IDNumberTreeNode treeNode;
                if (isCurrent) {
                    // "current" is resolved through its system variable id, and ordinary members
                    // through their number.
                    treeNode = BcmThreadCache.findNodeById(modelNum, dimNum, LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
                } else {
                    treeNode = BcmThreadCache.findMemberByNum(modelNum, dimNum, tmp[1]);
                }

                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    DynamicObject dimDyo = dimDyoMap.get(dimNum);
                    IDimension dim = ObjectConvertUtils.toIDimension(dimDyo);
                    cell.addDim2UserObject(getMember(dim, treeNode, isOrg, isCurrent));
                } else {
                    isValidate = false;
                    break;
                }
            }

        }
        // Members added for earlier dimensions are removed too, so the cell never keeps a partial
        // set.
        if (!isValidate) {
            cell.clearMembersOfUserObject();
        }
        return isValidate ? cell.displayDimMsg() : null;
    }


    /**
     * 根据单元格输入更新单元格的维度成员
     *
     * @param tm        模板模型
     * @param sm        表格
     * @param cell      单元格
     */
    public static Map<String, Object> updateCellDimMems(TemplateModel tm, SpreadManager sm, Cell cell) {
        // Members are cleared first and the value is nulled at the end, so every call rebuilds the
        // cell's dimensions from its text. The packed map carries the display text, or null when
        // the input did not resolve.
        cell.clearMembersOfUserObject();
        String input = cell.getValue() == null ? "" : cell.getValue().toString();
        String value = null;
        if (StringUtils.isNotEmpty(input)) {
            // Each tuple carries the entity number in p1, the dimension number in p2 and the
            // position type in p3, as used below.
            List<Tuple<String, String, String>> rowColDimList = new TemplateEntryFormulaCheck(tm, sm).getEnterRowOrColDims(cell);
            int rowColDimSize = rowColDimList.size();

            // Without any row or column dimension the input is ignored and the cell ends up empty.
            if (rowColDimSize != 0) {
                //过滤维度
                List<String> filterDimList = tm.getFilterDimensionEntries().stream().map(e -> e.getDimension().getNumber())
                        .collect(Collectors.toList());
                // An empty token array sends control to the single-member branch below.
                String[] membArrs = RegexUtils.resolveInput(input);
                long modelId = tm.getModelId();
                String modelNum = MemberReader.findModelNumberById(modelId);

                if (membArrs.length != 0) {
                    //过滤多选，有效地维度
                    TemplateUtil.filterEffectRowColDims(rowColDimList, membArrs);
                    if (CollectionUtils.isNotEmpty(rowColDimList)) {
                        Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(modelId);
                        // Input without "@" uses the "dimName!memName|memNumber" form; input with
                        // "@" uses the short-number form.
                        if (!input.contains("@")) {
                            boolean isValidate = true;
                            Map<String, String> numMapName = new HashMap<>(16);
                            // Maps dimension numbers to names so tokens keyed by dimension name
                            // can be matched.
                            dimDyoMap.forEach((k, v) -> {
                                String s = numMapName.put(k, v.getString("name"));
                            });
                            Collection<String> allDimNames = numMapName.values();
                            Map<String, String> cellMap = new HashMap<>(16);
                            for (String m : membArrs) {
                                // For "Account!Cash|1001" the key is "Account"; the tail then
                                // splits into name "Cash" and number "1001".
                                String[] tmp = m.split("!");
                                // The part before "!" must be the name of a dimension in the
                                // model, otherwise the whole input is rejected.
                                if (StringUtils.isEmpty(tmp[0]) || !allDimNames.contains(tmp[0])) {
                                    isValidate = false;
                                    break;
                                }
                                cellMap.put(tmp[0], m);
                            }
                            if (isValidate) {
                                String[] tmp = new String[membArrs.length];
                                int index = 0;
                                for (Tuple<String, String, String> tuple : rowColDimList) {
                                    String entity = tuple.p1;
                                    String dimNum = tuple.p2;
                                    String dimName = numMapName.get(dimNum);
                                    // Each effective dimension must have a token keyed by its own
                                    // name.
                                    if (cellMap.get(dimName) == null) {
                                        isValidate = false;
                                        break;
                                    }
                                    String combine = cellMap.get(dimName);
                                    tmp[index++] = combine;
                                    String[] prop = combine.split("!");
                                    // Exactly one "!" and one "|" are allowed; any other count
                                    // fails the input.
                                    if (prop.length != 2) {
                                        isValidate = false;
                                        break;
                                    }
                                    String[] membArr = prop[1].split("\\|");
                                    if (membArr.length != 2) {
                                        isValidate = false;
                                        break;
                                    }
                                    // "Current" needs both its name and its number to match,
                                    // unlike the single-member branch, where either one is enough.
                                    boolean isCurrent = SystemVarsEnum.CURRENT.getNumber().equals(membArr[1]) && SystemVarsEnum.CURRENT.getName().equals(membArr[0]);
                                    // 过滤维度含有当前是有效的
                                    if (isCurrent && !filterDimList.contains(dimNum)) {
                                        isValidate = false;
                                        break;
                                    }

                                    // The number is tried first and the name is the fallback. A
                                    // failure here has already cleared the cell inside
                                    // updateCellDimMember.
                                    isValidate = updateCellDimMember(dimNum, membArr[0], membArr[1], modelId, entity, cell, isCurrent);
                                    if (!isValidate) {
                                        break;
                                    }
                                }
                            }


                            if (isValidate) {
                                value = cell.displayDimMsg();
                            } else {
                                cell.clearMembersOfUserObject();
                            }
                        } else {
                            value = updateNewCellDimMems(rowColDimList, modelNum, dimDyoMap, cell, membArrs, filterDimList);
                        }
                    }
                    // 仅有一个行列维度且输入为单个成员的情况
                } else if (rowColDimSize == 1 && !RegexUtils.isMatches(input)) {
                    // Either the number or the name of "current" is accepted, and the same text is
                    // passed as both name and number.
                    boolean isCurrent = SystemVarsEnum.CURRENT.getNumber().equals(input) || SystemVarsEnum.CURRENT.getName().equals(input);
                    // 过滤维度含有当前是有效的
                    if (!isCurrent || filterDimList.contains(rowColDimList.get(0).p2)) {
                        if (updateCellDimMember(rowColDimList.get(0).p2, input, input, modelId, rowColDimList.get(0).p1, cell, isCurrent)) {
                            value = cell.displayDimMsg();
                        }
                    }
                }

            }

        }
        // The raw text is dropped from the cell; the display text travels back in the returned
        // map.
        cell.setValue(null);
        return SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value);
    }


    /**
     * 过滤多选，有效的行列维度
     *
     * @param rowColDimList
     * @param membArrs
     * @return void
     */
    public static void filterEffectRowColDims(List<Tuple<String, String, String>> rowColDimList, String[] membArrs) {
        // 成员数与行列维度数一致时无需过滤
        if (membArrs.length == rowColDimList.size()) {
            // With 5 dimensions (2 row, 3 column) and 2 tokens, the row dimensions are kept. When
            // rows and columns both match the count, the row side wins. When neither matches, the
            // list is emptied.
            return;
        }
        // 存储行列关联的维度
        List<Tuple<String, String, String>> rowDims = new ArrayList<>(16);
        List<Tuple<String, String, String>> colDims = new ArrayList<>(16);
        // Any tuple whose position type is not the column type is counted as a row dimension.
        rowColDimList.forEach(e -> {
            if (PositionTypeEnum.ONCOL.getName().equals(e.p3)) {
                colDims.add(e);
            } else {
                rowDims.add(e);
            }
        });

        // 成员数只与行维度或列维度数一致时保留对应一方，否则全部无效
        if (membArrs.length == rowDims.size()) {
            rowColDimList.removeAll(colDims);
        } else if (membArrs.length == colDims.size()) {
            rowColDimList.removeAll(rowDims);
        } else {
            //无效的情况不用执行了
            rowColDimList.clear();
        }
    }

    /**
     * 判断模板的维度配置、页、过滤维度是否改变
     *
     * @param newTem  (新)存入
     * @param oldTem (旧)存在的
     * @return
     */
    public static boolean isChangeForTemplate(TemplateModel newTem, TemplateModel oldTem) {
        // Comparison runs only when both models are saved by dimension; otherwise the result is
        // always false. Entries are compared position by position, so a reordering counts as a
        // change. Sections are checked in order: view points, page properties, page dimensions and
        // filter dimensions, returning on the first difference.
        if (newTem.isSaveByDim() && oldTem.isSaveByDim()) {
            // 判断视角是否有修改
            List<ViewPointDimensionEntry> newViews = newTem.getViewPointDimensionEntries();
            List<ViewPointDimensionEntry> oldViews = oldTem.getViewPointDimensionEntries();
            if (newViews.size() != oldViews.size()) {
                return true;
            }
            // i walks the outer entries and index the inner ones; each is reset before reuse in
            // the later sections.
            int i = 0;
            int index = 0;
            // Sizes are already equal here, so either both lists are empty or both are filled.
            if (!newViews.isEmpty() && !oldViews.isEmpty()) {
                for (ViewPointDimensionEntry view : newViews) {
                    ViewPointDimensionEntry entry = oldViews.get(i++);
                    // A view point differs when its dimension number or its member number differs.
                    if (!StringUtils.equals(entry.getDimension().getNumber(), view.getDimension().getNumber())
                            || !StringUtils.equals(entry.getMember().getNumber(), view.getMember().getNumber())) {
                        return true;
                    }
                }
            }

            // 1. 判断页维度的属性是否修改
            List<PageDimPropEntry> newTemPagePropEntries = newTem.getPagePropEntries();
            List<PageDimPropEntry> oldTemPagePropEntries = oldTem.getPagePropEntries();
            if (newTemPagePropEntries.size() != oldTemPagePropEntries.size()) {
                return true;
            }
            if (!newTemPagePropEntries.isEmpty() && !oldTemPagePropEntries.isEmpty()) {
                i = 0;
                for (PageDimPropEntry pro : newTemPagePropEntries) {
                    PageDimPropEntry oldPro = oldTemPagePropEntries.get(i++);
                    if (!StringUtils.equals(pro.getDimension().getNumber(), oldPro.getDimension().getNumber())) {
                        return true;
                    }
                    // 获取所有的属性是否有修改
                    List<MembProperty> newMembProperties = pro.getAllMembProperties();
                    List<MembProperty> oldMembProperties = oldPro.getAllMembProperties();
                    if (newMembProperties.size() != oldMembProperties.size()) {
                        return true;
                    }
                    if (!oldMembProperties.isEmpty() && !newMembProperties.isEmpty()) {
                        index = 0;
                        for (MembProperty membProperty : newMembProperties) {
                            MembProperty oldMembProperty = oldMembProperties.get(index++);
                            // A page property differs when its number, its custom property number
                            // or its scope differs.
                            if (!StringUtils.equals(membProperty.getNumber(), oldMembProperty.getNumber())
                                    || !StringUtils.equals(membProperty.getCustomProperty().getNumber(), oldMembProperty.getCustomProperty().getNumber())
                                    || membProperty.getScope() != oldMembProperty.getScope()) {
                                return true;
                            }
                        }
                    }
                }
            }

            // 2. 判断页行是否修改过
            List<PageDimensionEntry> newPageDimEntries = newTem.getPageDimensionEntries();
            List<PageDimensionEntry> oldPageDimEntries = oldTem.getPageDimensionEntries();
            if (newPageDimEntries.size() != oldPageDimEntries.size()) {
                return true;
            }
            if (!newPageDimEntries.isEmpty() && !oldPageDimEntries.isEmpty()) {
                i = 0;
                for (PageDimensionEntry newPageDimEntry : newPageDimEntries) {
                    PageDimensionEntry oldPageDimEntry = oldPageDimEntries.get(i++);
                    if (!StringUtils.equals(newPageDimEntry.getDimension().getNumber(), oldPageDimEntry.getDimension().getNumber())) {
                        return true;
                    }
                    // 获取成员判断是否修改过
                    List<Member> members = newPageDimEntry.getMembers();
                    List<Member> oldMembers = oldPageDimEntry.getMembers();
                    if (members.size() != oldMembers.size()) {
                        return true;
                    }
                    if (!members.isEmpty() && !oldMembers.isEmpty()) {
                        index = 0;
                        for (Member member : members) {
                            Member oldMem = oldMembers.get(index++);
                            // A page member differs when its number or scope differs.
                            if (!StringUtils.equals(member.getNumber(), oldMem.getNumber())
                                    || oldMem.getScope() != member.getScope()) {
                                return true;
                            }
                        }
                    }
                }
            }

            //3.判断过滤维度
            List<FilterDimensionEntry> newFilterDims = newTem.getFilterDimensionEntries();
            List<FilterDimensionEntry> oldFilterDims = oldTem.getFilterDimensionEntries();
            if (newFilterDims.size() != oldFilterDims.size()) {
                return true;
            }
            if (!newFilterDims.isEmpty() && !oldFilterDims.isEmpty()) {
                i = 0;
                for (FilterDimensionEntry newFilterDim : newFilterDims) {
                    FilterDimensionEntry oldFilterDim = oldFilterDims.get(i++);
                    if (!StringUtils.equals(newFilterDim.getDimension().getNumber(), oldFilterDim.getDimension().getNumber())) {
                        return true;
                    }
                    List<FilterDimMember> newMems = newFilterDim.getMembers();
                    List<FilterDimMember> oldMems = oldFilterDim.getMembers();
                    if (newMems.size() != oldMems.size()) {
                        return true;
                    }
                    if (!newMems.isEmpty() && !oldMems.isEmpty()) {
                        index = 0;
                        for (FilterDimMember fdm : newMems) {
                            FilterDimMember oldFdm = oldMems.get(index++);
                            // A mismatch in the custom flag or scope counts as a change before any
                            // numbers are compared.
                            if (fdm.isCustom() == oldFdm.isCustom() && fdm.getScope() == oldFdm.getScope()) {
                                if (fdm.isCustom()) {
                                    // For custom members this reports a change when either the
                                    // property number or the custom property number differs.
                                    if (!StringUtils.equals(fdm.getMembProperty().getNumber(), oldFdm.getMembProperty().getNumber())
                                            || !StringUtils.equals(fdm.getMembProperty().getCustomProperty().getNumber(), oldFdm.getMembProperty().getCustomProperty().getNumber())) {
                                        return true;
                                    }
                                } else {
                                    // Plain filter members are compared by number only.
                                    if (!StringUtils.equals(fdm.getNumber(), oldFdm.getNumber())) {
                                        return true;
                                    }
                                }
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 处理模板分类
     *
     * @param tm
     * @param isSave 是否保存
     * @return
     */
    public static boolean dealTemplateCatalog(TemplateModel tm, boolean isSave) {
        // Reads every version in the template's group, highest version first. The result is true
        // when tm is the highest version, or when the group has no rows yet.
        QFBuilder qf = new QFBuilder("model", "=", tm.getModelId());
        qf.and("group", "=", tm.getGroup());
        boolean isMaxVersion = true;
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_templateentity", "id,templatecatalog,templatecatalog.id,templatecatalog.name,versionnumber", qf.toArray(), "versionnumber desc");
        if (CollectionUtils.isNotEmpty(objects)) {
            DynamicObject object = objects.get(0);

            // Only the id of the top row decides whether tm is the highest version.
            isMaxVersion = object.getLong("id") == tm.getId();
            // 同步修改同组其他版本的分类
            if (isSave) {
                // When saving the highest version, its catalog is pushed to the other versions;
                // when saving a lower version, tm adopts the catalog of the highest. With isSave
                // false nothing changes and only the flag is returned.
                if (isMaxVersion) {
                    List<Long> ids = new ArrayList<>(objects.size());
                    List<DynamicObject> dyos = new ArrayList<>(objects.size());
                    long catalogId = tm.getTemplateCatalog().getId();
                    objects.forEach(e -> {
                        long id = e.getLong("id");
                        // tm itself and versions already in the same catalog are skipped, so only
                        // versions whose catalog differs are written.
                        if (id != tm.getId() && e.getLong("templatecatalog.id") != catalogId) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                            dynamicObject.set("id", id);
                            dynamicObject.set("templatecatalog", catalogId);
                            ids.add(id);
                            dyos.add(dynamicObject);
                        }
                    });

                    if (CollectionUtils.isNotEmpty(ids)) {
                        OperateOption op = OperateOption.create();
                        // 不更新修改时间
                        op.setVariableValue("updateModifyDate", "false");
                        SaveServiceHelper.update(dyos.toArray(new DynamicObject[dyos.size()]), op);

                        // 清除模板缓存，下次读取获取到最新数据
                        TemplateServiceHelper.removeTemplateModelCacheByIds(tm.getModelId(), ids.toArray());
                    }

                } else {
                    // 非最大版本，设置为最大版本模板的分类
                    TemplateCatalog catalog = new TemplateCatalog();
                    catalog.setId(object.getLong("templatecatalog.id"));
                    catalog.setName(object.getString("templatecatalog.name"));
                    tm.setTemplateCatalog(catalog);
                }
            }

        }
        return isMaxVersion;
    }


    /**
     * 获取维度成员信息
     *
     * @param modelId
     * @param cell
     * @return
     */
    public static String getMemberMessage(long modelId, Cell cell) {
        // Rebuilds the member list from the model's current data. Members of dimensions no longer
        // in the model, or members no longer found, are dropped. Null comes back when nothing is
        // left.
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (CollectionUtils.isNotEmpty(memberFromUserObject)) {
            Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(modelId);
            List<IDimMember> members = new ArrayList<>(16);
            String modelNum = MemberReader.findModelNumberById(modelId);
            memberFromUserObject.forEach(iDimMember -> {
                String dimNumber = iDimMember.getDimension().getNumber();
                if (dimDyoMap.containsKey(dimNumber)) {
                    DynamicObject dimDyo = dimDyoMap.get(dimNumber);
                    IDimension iDimension = ObjectConvertUtils.toIDimension(dimDyo);
                    String memberNumber = iDimMember.getNumber();
                    // 当前
                    if (SystemVarsEnum.CURRENT.getNumber().equals(memberNumber)) {
                        IDimMember memberDim = new DimMember(SystemVarsEnum.CURRENT.getName(), SystemVarsEnum.CURRENT.getNumber(), "", iDimension);
                        members.add(memberDim);
                    } else {
                        IDNumberTreeNode member = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memberNumber);
                        if (!IDNumberTreeNode.NotFoundTreeNode.equals(member)) {
                            IDimMember memberDim = ObjectConvertUtils.toDimMember(member, iDimension);
                            members.add(memberDim);
                        }
                    }
                }
            });
            if (!members.isEmpty()) {
                return Cell.formatDimMsg(members);
            }

        }

        return null;

    }


    /**
     * 批量生成复制模板的编码（编码后加copy，已存在则追加001-999递增后缀）
     *
     * @param modelId
     * @param tempObjs
     * @return
     */
    public static Map<Long, String> generateNumbersForTemplate(long modelId, Collection<DynamicObject> tempObjs) {
        // Every template gets a number equal to its own plus "copy", with a three-digit suffix
        // when that is taken. Each generated number joins the existing list, so copies in the same
        // batch never collide. A template that cannot be numbered maps to "".
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(tempObjs)) {
            return result;
        }

        // 查询已经存在的编码
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Only numbers of common template types in this model count as taken.
        QFilter templatetypeFilter = new QFilter("templatetype", "in",  TemplateTypeEnum.getCommonTemplateType());
        List<String> exitNumbers = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[]{modelFilter, templatetypeFilter})
                .stream().map(c -> c.getString("number")).collect(Collectors.toList());

        tempObjs.forEach(e -> {
            String curNum = e.getString("number");
            String number = "";
            // Numbers longer than 50 map to "". Numbers of 46 to 50 characters pass this check but
            // still get "", because adding "copy" reaches 50 and generateIncrementNumber needs
            // fewer than 50.
            if (50 >= curNum.length()) {
                number = generateIncrementNumber(curNum + "copy", exitNumbers, new AtomicInteger(1));
                if (StringUtils.isNotEmpty(number)) {
                    exitNumbers.add(number);
                }
            }
            result.put(e.getLong("id"), number);
        });

        return result;
    }

    /**
     * 递增生成的编码
     *
     * @param number
     * @param exitNumbers
     * @param index
     * @return
     */
    public static String generateIncrementNumber(String number, List<String> exitNumbers, AtomicInteger index) {
        // Numbers of 50 or more characters, or an index above 999, give "". For example, "T01copy"
        // with "T01copy" and "T01copy001" taken returns "T01copy002".
        if (50 > number.length() && index.get() <= 999) {
            String result = number;
            if (exitNumbers.contains(result)) {
                String suffix = "";
                // The index is zero-padded to three digits: 7 becomes "007", 42 becomes "042" and
                // 123 stays "123".
                if (index.get() < 10) {
                    suffix = "00";
                } else if (index.get() < 100) {
                    suffix = "0";
                } else if (index.get() < 1000) {
                    suffix = "";
                }
                result = number + suffix + index.get();
                // 编码最长50位
                if (50 < result.length()) {
                    return "";
                }

                if (exitNumbers.contains(result)) {
                    // The recursion gets a fresh counter holding the next value and the original
                    // base, so the suffix replaces the previous one rather than piling up. Up to
                    // 999 nested calls can occur.
                    result = generateIncrementNumber(number, exitNumbers, new AtomicInteger(index.incrementAndGet()));
                }

            }
            return result;
        }

        return "";
    }

}
