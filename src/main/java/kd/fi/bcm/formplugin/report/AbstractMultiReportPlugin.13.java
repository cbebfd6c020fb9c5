package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.config.IcTypeEnum;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    /**
     * The thread cache key uses only tempId. A second call in the same thread with the same tempId
     * but another modelId returns the first context.
     */
    protected SchemeContext getSchemeContext(long modelId, long tempId) {
        return (SchemeContext) ThreadCache.get("getSchemeContext" + tempId,
                () -> new SchemeContext(modelId, Long.valueOf(tempId)));
    }

    protected void afterInitPage() {
    }

    protected void afterInitShortCut() {

    }

    /**
     * Colours intercompany members in the float ranges of a dynamic template. This runs only when
     * the report style is shown and the process dimension is among the page dimensions.
     */
    protected void setICMemeberBackgroundColor() {
        if (isReportStyleShow() &&  getTemplateModel().getTemplateType().equals(TemplateTypeEnum.DYNA.getType())
                && TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            //判断当前组织是不是合并节点，合并节点才会显示内部公司的着色
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "id,name,number,isleaf,longnumber",
                    new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("id", "=", orgId)});
            // A non-leaf entity is a merge node. Leaf entities get no intercompany colouring.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            if(!orgFlag){//非合并节点
                return;
            }
            // 柔性着色
            // 判断是否存在配置
            boolean floatColorConfig = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM041");
            if (!floatColorConfig) {
                return;
            }
            //根据组织找到其所有下级组织作为合并范围
            Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
            Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
            Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
            // The merge scope is the current org's members for range VALUE_50. The list is passed
            // to the version filter before it is used.
            List<DynamicObject> childrenList = QueryMemberDetailsHelper
                    .queryMemberByRange("bcm_entitymembertree", getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(),
                            String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
            // 判断是否存在差异化组织
            EntityVersioningUtil
                    .filterVersionOrgTree(childrenList, this.getModelId(), yearId, periodId, scenarioId);
            // 查询不可合并组织结果集
            Set<String> notMergeSet = MergeControlHelper
                    .getallNoMergeOrgWithChildrenByNumber(this.getModelId(), this.getModelNumber(), scenarioId, yearId,
                            periodId, org.getString("number"), org.getString("longnumber"));

            // Members whose number appears in the no-merge set are excluded from the merge-scope
            // colour.
            Predicate<DynamicObject> isMergeTest = (dy1) -> {
                if (notMergeSet.contains(dy1.getString("number"))) {
                    return false;
                }
                return true;
            };

            // 着色相关
            String icWithMerColor = "";
            String icWithOutMerColor = "";
            String outIcColor = "";
            if (floatColorConfig) {
                // 读取 配置的颜色类型
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                qFilter.and("number", "=", "CM041");
                DynamicObject config = BusinessDataServiceHelper
                        .loadSingle("bcm_floatcolorconfig", "dentity, dentity.color, dentity.ictype",
                                qFilter.toArray());
                if (config != null) {
                    DynamicObjectCollection dentity = config.getDynamicObjectCollection("dentity");
                    // Entries with an empty colour are ignored. When several entries share an
                    // ictype, the last one wins, and any ictype other than the two merge types
                    // sets the outside-IC colour.
                    for (DynamicObject dy : dentity) {
                        String color = dy.getString("color");
                        if(StringUtils.isNotEmpty(color)) {
                            if (IcTypeEnum.ICTYPE_WHITMERGER.getIndex() == dy.getInt("ictype")) {
                                icWithMerColor = color;
                            } else if (IcTypeEnum.ICTYPE_WHITOUTMER.getIndex() == dy.getInt("ictype")) {
                                icWithOutMerColor = color;
                            } else {
                                outIcColor = color;
                            }
                        }
                    }
                }
            }
            String finaliWithMerColor = icWithMerColor;
            String finaliWithOutMerColor = icWithOutMerColor;
            String finalOutIcColor = outIcColor;
            // An empty colour disables painting for that category only.
            boolean finaliWithMerColorEmpty = StringUtils.isEmpty(finaliWithMerColor);
            boolean finaliWithOutMerColorEmpty = StringUtils.isEmpty(finaliWithOutMerColor);
            boolean outIcColorEmpty = StringUtils.isEmpty(finalOutIcColor);

            // 柔性行展开点内行
            Set<PositionInfo> positionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
            List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();

            // The list is cleared for each position area, so colours are worked out only from that
            // area's own base points.
            for (PositionInfo positionInfo : positionInfoSet) {
                icMembreList.clear();

                List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
                for (BasePointInfo basePointInfo : basePointInfoList) {
                    // 获得维度成员到柔性展开基点的关系的List
                    List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
                    for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                        // Only floated, visible lines of the intercompany dimension are collected.
                        // Each collected cell records its own intercompany member number, which
                        // may be null.
                        if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide() && basePointInnerLineInfo
                                .getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                            String dynaRange = basePointInfo.getDynaRange();
                            // dynaRange is split on ':' into a start and an end cell. From how it
                            // is used, pos2XY yields the column at [0] and the row at [1].
                            String[] range = dynaRange.split(":");
                            int[] startXy = ExcelUtils.pos2XY(range[0]);
                            int[] endXy = ExcelUtils.pos2XY(range[1]);
                            int direct = basePointInfo.getDirect();
                            // Direct 2 is a downward expansion. The member line sits at a fixed
                            // column (start column + offset) and every row of the range is read.
                            // Any other direct value is handled as a sideways expansion along a
                            // fixed row.
                            if(direct == 2) {
                                //向下的柔性展开
                                int c = startXy[0] + basePointInnerLineInfo.getOffset();
                                for(int r = startXy[1]; r <= endXy[1]; ++r) {
                                    Cell cell = this.getEffectiveSheet().getCell(r, c);
                                    Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                    icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                }
                            } else {
                                int r = startXy[1] + basePointInnerLineInfo.getOffset();
                                for(int c = startXy[0]; c <= endXy[0]; ++c) {
                                    Cell cell = this.getEffectiveSheet().getCell(r, c);
                                    Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                    icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                }
                            }
                        }
                    }
                }

                // 查询柔性展开范围所有内部公司成员是不是内部公司单位
                Set<String> numberList = new HashSet<>();
                icMembreList.forEach(e -> numberList.add(e.getMemberNumber()));
                // numberList is built from every collected cell, including cells whose member
                // number is null.
                QFilter filter = new QFilter("number", "in", numberList.toArray());
                filter.and(new QFilter("model", "=", this.getModelId()));
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_icmembertree", "id,number,parent.number", new QFilter[]{filter});
                Set<String> icEntitySet = new HashSet<>();
                for (DynamicObject value : result.values()) {
                    String parentNumber = value.getString("parent.number");
                    // A member counts as an internal company unit only when its parent number is
                    // "ICEntity".
                    if ("ICEntity".equals(parentNumber)) {
                        icEntitySet.add(value.getString("number"));
                    }
                }
                // The filter removes each mergeable child from icEntitySet as it matches.
                // Afterwards childrenSet holds IC entities inside the merge scope and icEntitySet
                // holds only those outside it, so the two colour branches below never overlap.
                // This stream must run before the colouring loop.
                Set<String> childrenSet = childrenList.stream().filter((c) -> {
                    if(!isMergeTest.test(c)) {
                        return false;
                    }else {
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        } else {
                            return false;
                        }
                    }}).map((c) -> c.getString("number")).collect(Collectors.toSet());
                String areaRange = positionInfo.getAreaRange();
                String[] range = areaRange.split(":");
                int[] startXy = ExcelUtils.pos2XY(range[0]);
                int[] endXy = ExcelUtils.pos2XY(range[1]);
                List<Map<String, Object>> colors = new ArrayList<>();
                // Each member gets one of four cases: in the merge scope, an IC entity outside the
                // scope, any other non-null member, or no member at all. A return inside this
                // lambda only skips the current cell. An empty configured colour means that case
                // is not painted, while a cell with no member is always reset to white.
                icMembreList.forEach((t) -> {
                    if(t.getDirect() == 2) {
                        //向下的柔性展开
                            int dynaRangeColCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[0] - ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[0] + 1;
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if(finaliWithMerColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount, finaliWithMerColor));
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if(finaliWithOutMerColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  finaliWithOutMerColor));
                            } else if(t.getMemberNumber() != null) {
                                if(outIcColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  finalOutIcColor));
                            } else {
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  "#ffffff"));
                            }
                    } else {
                        // This mirrors the downward case along rows. The strip starts at row -
                        // offset, is one column wide, and its height is the area height plus the
                        // expansion range height.
                        int dynaRangeRowCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[1] - ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[1] + 1;
                        if (childrenSet.contains(t.getMemberNumber())) {
                            if(finaliWithMerColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finaliWithMerColor));
                        } else if (icEntitySet.contains(t.getMemberNumber())) {
                            if(finaliWithOutMerColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finaliWithOutMerColor));
                        } else if(t.getMemberNumber() != null ){
                            if(outIcColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finalOutIcColor));
                        } else {
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),  endXy[1] - startXy[1] + 1  + dynaRangeRowCount, 1, "#ffffff"));
                        }
                    }
                });
                // The client is called only when at least one cell style was built.
                if (!colors.isEmpty()) {
                    SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", colors);
                }
            }
        }
    }

    protected void setPageComponentEnable() {

    }

    /**
     * Stores the filter on the currently selected tab and then caches the tab manager, so the
     * value survives later requests.
     */
    protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

    /**
     * Only the process and audit trail page dimensions are remembered, each by its first member. A
     * member not found in the model is skipped.
     */
    protected void rememberPageViewDimFilter() {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        for (IDimension dimension : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
            if (!entieyNumByNumber.equals("bcm_processmembertree")
                    && !entieyNumByNumber.equals("bcm_audittrialmembertree")) {
                continue;
            }
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("number", "=", ((IDimMember)dimension.getMembers().get(0)).getNumber());
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
            if (dy == null) {
                continue;
            }
            tabInfo.putFilter(entieyNumByNumber, this.convertDyna2Map(dy));
        }
        cacherReportTabManager();
    }

    /**
     * Sets the dimension fields from two sources: the common filter JSON first, then the selected
     * tab's remembered filters. A key present in both ends with the tab's value. All sets happen
     * between beginInit and endInit.
     */
    private void initMemberFromReportList() {
        getModel().beginInit();
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        ORM orm = ORM.create();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        DimensionMsgCache dms = new DimensionMsgCache(getModelId());
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                // Keys that are not fields of this form are ignored.
                if (!props.containsKey(entityNum)) {
                    continue;
                }
                JSONObject item = (JSONObject)entry.getValue();
                DynamicObjectType dataEntiyType = (DynamicObjectType)orm.getDataEntityType(entityNum);
                DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
                dimDyna.set("id", item.getLong("id"));
                dimDyna.set("number", item.getString("number"));
                dimDyna.set("name", item.getString("name"));
                // Entity members go through checkEntityName before they are placed on the model.
                if ("bcm_entitymembertree".equals(entityNum)) {
                    checkEntityName(dimDyna);
                }
                getModel().getDataEntity().set(entityNum, dimDyna);
                String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
                // The spread filter is updated only when the entity number maps to a dimension
                // number.
                if (StringUtils.isNotEmpty(number)) {
                    IDimension dim = new Dimension(dms.getName(number), number, null);
                    IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                    m.setId(dimDyna.getLong("id"));
                    dim.addMember(m);
                    // A dimension already in the viewpoint or filter domain is not moved to the
                    // page. A filter-domain dimension changes only when the template range marks
                    // the member as inner.
                    if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                            && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                        getSpreadModel().getFilter().changePageDim(dim);
                    }
                    if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                        TemplateRangeService.handleFilterDimRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),
                                null);
                        TemplateRangeService.handleFilterPropRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),
                                null);
                        if (status.isInner()) {
                            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                            LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
                        }
                    }
                }
            }
        }
        Iterator<Map.Entry<String, Map<String, Object>>> it =
            getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            if (entry.getValue() == null || !props.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject dimDyna;
            // User-defined dimensions are all built on the bcm_userdefinedmembertree type.
            if (this.isUserDefineDimension(entry.getKey())) {
                dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree");
            } else {
                DynamicObjectType dataEntiyType = (DynamicObjectType)orm.getDataEntityType(entry.getKey());
                dimDyna = new DynamicObject(dataEntiyType, null);
            }

            dimDyna.set("id", entry.getValue().get("id"));
            dimDyna.set("number", entry.getValue().get("number"));
            dimDyna.set("name", entry.getValue().get("name"));
            if ("bcm_entitymembertree".equals(entry.getKey())) {
                checkEntityName(dimDyna);
            }
            this.getModel().getDataEntity().set(entry.getKey(), dimDyna);
            // The placeholder built from the stored id, number and name is already on the model.
            // The full record is loaded here only to build the spread dimension, and if it is
            // missing the model field stays set while the spread filter is left unchanged.
            dimDyna = BusinessDataServiceHelper
                    .loadSingleFromCache(entry.getValue().get("id"), getEntityNumByF7key(entry.getKey()));
            if (dimDyna == null) {
                continue;
            }
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
            IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
            m.setId(dimDyna.getLong("id"));
            dim.addMember(m);
            if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                    && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                getSpreadModel().getFilter().changePageDim(dim);
            }

            if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                TemplateRangeService.handleFilterDimRange(status,
                    DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(), null);
                TemplateRangeService.handleFilterPropRange(status,
                    DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(), null);
                if (status.isInner()) {
                    getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                    LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
                }
            }
        }
        getModel().endInit();
    }

    /**
     * True when numtomems is present either in the form's custom parameters or in the thread
     * cache.
     */
    protected boolean hasNumtoMems() {
        return getView().getFormShowParameter().getCustomParams().get("numtomems") != null
                || ThreadCache.get("numtomems") != null;
    }

    /**
     * The form parameter takes precedence over the thread cache. The result is null when neither
     * source holds numtomems.
     */
    protected Map<String, String> getNumToMems() {
        Map<String, String> numtomems;
        if (getFormCustomParam("numtomems") == null) {
            numtomems = (Map<String, String>)ThreadCache.get("numtomems");
        } else {
            numtomems = (Map<String, String>)getFormCustomParam("numtomems");
        }
        return numtomems;
    }

}
