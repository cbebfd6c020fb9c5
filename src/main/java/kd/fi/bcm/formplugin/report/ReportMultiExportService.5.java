package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportMultiExportService implements Serializable {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
            ReportMultiExportTask.class);
    protected DynamicObject audittrial; //当前查询 的审核版本
    protected DynamicObject process; // 当前查询的流程
    protected DynamicObject scene; //当前查询的场景
    protected DynamicObject cyDy; //当前的币种

    /**
     * 是否格式化枚举值
     */
    protected boolean isFormatEnum = false;
    /**
     * 需要转换金额单位的所有数值单元格
     * 单元格位置信息 row@col
     */
    protected Set<String> dataCells = new HashSet<>(16);

    /**
     * 币种精度导出时追加的小数位数
     */
    int tmpDataunit =0 ;
    /**
     * 金额单位换算除数
     */
    BigDecimal divisor = BigDecimal.ONE;
    String newscaleStr = "";//结果按导出配置的小数位数进行显示

    int scale = 2;
    /**
     * 用于数据类型转换的map缓存
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * 维度编码到页面维默认成员数据的映射
     */
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);

    protected FileContext fileContext = new FileContext();
    /**
     * 模型id
     */
    long modelId = 0L;

    String cube = null;

    /**
     * 收集枚举类型与数值类型的单元格位置
     *
     * @param spreadModel
     * @param sheet
     * @param enumCells
     * @param dataCells
     */
    protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet, Set<String> enumCells, Set<String> dataCells) {

        // First pass: every model data cell in the sheet is classified by its own data type.
        sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                //数据单元格
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                if (DataTypeEnum.ENUMTP == dataType) {
                    enumCells.add(cell.getRow() + "@" + cell.getCol());
                } else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
                    dataCells.add(cell.getRow() + "@" + cell.getCol());
                }
            }
        });
        //处理带有扩展字段列的单元格
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
            int startRow = rangeModel.getY_start();// 起始行
            int endRow = rangeModel.getY_end();// 结束行
            int startCol = rangeModel.getX_start();// 起始列
            int endCol = rangeModel.getX_end();// 结束列
            //没有扩展列 直接循环
            if (extendInfo == null) {
                for (int i = startRow; i <= endRow; i++) {
                    for (Cell cell : sheet.getRow(i)) {
                        if (cell.isMdDataDomain()) {
                            //数据单元格
                            DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                            if (DataTypeEnum.ENUMTP == dataType) {
                                enumCells.add(cell.getRow() + "@" + cell.getCol());
                            } else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
                                dataCells.add(cell.getRow() + "@" + cell.getCol());
                            }
                        }
                    }
                }
                continue;
            }
            //扩展列，需要获取拓展字段来判断列类型
            String extModelNum = extendInfo.getExtModelNumber();
            QFBuilder builder = new QFBuilder("model", "=", this.getModelId());
            builder.add("number", "=", extModelNum);
            DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", builder.toArray());
            // If no extension model matches the number, the area's cells are not classified at
            // all.
            if (extModel != null) {
                //获取模型下所有的扩展字段：
                List<String> enumCol = new ArrayList<>(10);
                List<String> dataCol = new ArrayList<>(10);
                ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
                extendsModel.getExtFieldEntry().forEach(e -> {
                    if (DataTypeEnum.ENUMTP.getOIndex().equals(e.getExtField().getDataType())) {
                        enumCol.add(e.getExtField().getNumber());
                    } else if (DataTypeEnum.UNCURRENCY.getOIndex().equals(e.getExtField().getDataType()) || DataTypeEnum.CURRENCY.getOIndex().equals(e.getExtField().getDataType())) {
                        dataCol.add(e.getExtField().getNumber());
                    }
                });
                List<String> colNums = extendInfo.getCols();
                List<Integer> enumIndex = new ArrayList<>(10);
                List<Integer> dataIndex = new ArrayList<>(10);
                // The i-th extension column number maps to sheet column X_start + i, so the order
                // of getCols must match the column order of the area.
                for (int i = 0; i < colNums.size(); i++) {
                    if (enumCol.contains(colNums.get(i))) {
                        enumIndex.add(rangeModel.getX_start() + i);
                    } else if (dataCol.contains(colNums.get(i))) {
                        dataIndex.add(rangeModel.getX_start() + i);
                    }
                }
                //按列类型记录整列单元格
                for (int i = startCol; i <= endCol; i++) {
                    if (enumIndex.contains(i)) {
                        // The whole sheet column is recorded, including cells outside the area's
                        // rows.
                        sheet.getCol(i).forEach(cell -> enumCells.add(cell.getRow() + "@" + cell.getCol()));
                    } else if (dataIndex.contains(i)) {
                        sheet.getCol(i).forEach(cell -> dataCells.add(cell.getRow() + "@" + cell.getCol()));
                    }
                }
            }
        }
        // Clears the thread cache entry that the data type lookups may have filled, so the next
        // report does not reuse it.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
    }

    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
        // Only cells whose formula starts with "newrptinfo" are calculated, and calculation errors
        // are ignored.
        ReportCalculateHelper.calculateSheet(effectiveSheet, ctx,cell -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo"), error -> {});
        String unitName = getDataUnitStr();
        effectiveSheet.iteratorCells(cell -> {
            String formula = cell.getFormula();
            if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
                try {
                    FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
                    // The first argument of the outermost function, with its quotes removed, is
                    // the text that the unit name is appended after.
                    String s = functionExpr.getParameters().get(0).toString().replaceAll("\"","");
                    String cellValue = (String) cell.getValue();
                    // replaceFirst treats s as a regular expression, so special characters in it
                    // change what matches. Only the first occurrence gets the unit.
                    cellValue = cellValue.replaceFirst(s, s + unitName);
                    cell.setValue(cellValue);
                } catch (Exception e) {
                    log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
                }
            }
        });
    }

    /**
     * 格式化枚举单元格的显示值为 编码 | 名称
     * @param cellValues
     * @param enumCells
     */
    protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
        if (!this.isFormatEnum()) {
            return;
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            if (value instanceof String && enumCells.contains(key)) {
                String v = String.valueOf(value);
                int index = v.indexOf("|");
                // Only values with text before the first "|" are reformatted. A value that starts
                // with "|" or has no "|" is left unchanged.
                if (index > 0) {
                    String number = v.substring(0, index).trim();
                    String name = v.substring(index + 1).trim();
                    cell.put("v", number + " | " + name);
                }
            }
        }
    }

    public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
        BigDecimal val;
        // Builds a pattern such as ".00" for scale 2. For scale 0 or -1 the string is left as it
        // was, so it keeps the value from an earlier call.
        if(this.scale>0){
            newscaleStr = ".";
            for(int i=0;i<scale;i++){
                newscaleStr+="0";
            }
        }
        int defaultScale = 2;
        //币种精度导出
        if(this.scale==-1){
            try{
                // If the currency scale lookup fails, the error is only logged and defaultScale
                // stays at 2 without tmpDataunit added.
                defaultScale =CurrencyScaleHandler.getCurrencyScale(scene.getString("number"), cyDy.getString("number"), this.cube);
                defaultScale +=this.tmpDataunit;
            }catch (Exception e) {
                log.error("getSceneCYSacle");
            }
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();

            if (value instanceof Number &&  needChangeUnitCells.contains(key) ) {
                // The value is parsed from toString(), so a Double is converted through its
                // decimal text.
                val = new BigDecimal(value.toString());
                if (this.scale == -1) {
                    // With currency precision export (scale -1), the value is rounded to the
                    // currency's scale plus the extra digits, and the "s" flag is not set, unlike
                    // the fixed-scale branch below.
                    BigDecimal newval = val.divide(divisor, defaultScale, RoundingMode.HALF_UP);
                    cell.put("v", newval);
                    continue;
                }
                // Divides by the unit divisor and rounds half up to the configured scale. For
                // example, 12345 divided by 1000 at scale 2 gives 12.35.
                BigDecimal newval = val.divide(divisor,  this.scale, RoundingMode.HALF_UP);
                cell.put("v", newval);
                cell.put("s", 1);

            }
        }

    }

    /**
     * 处理金额单位因为币种精度导出需要金额单位精度设置
     * @param cellValues
     * @param needChangeUnitCells
     */
    public void dealDataUnit(List<Map<String, Object>> cellValues, Map<String,Integer> needChangeUnitCells) {
        // This overload only acts when exporting at currency precision; for any other scale it
        // does nothing.
        if(this.scale==-1){
            try{
                for (Map<String, Object> cell : cellValues) {
                    Object value = cell.get("v");
                    String key = cell.get("r").toString() + "@" + cell.get("c").toString();
                    if (value instanceof Number   && needChangeUnitCells.containsKey(key)) {
                        BigDecimal val;
                        if (value instanceof BigDecimal) {
                            val = (BigDecimal) value;
                        } else {
                            val = new BigDecimal(value.toString());
                        }
                        Integer ascale = needChangeUnitCells.get(key);
                        //ascale 科目本身的小数位
                        if (this.scale == -1) {
                            // A per-cell scale of -1 means the cell has no account scale of its
                            // own, and its value is left as is, without division by the unit
                            // divisor.
                            if(ascale!=-1){
                                BigDecimal newval = val.divide(divisor, ascale, RoundingMode.HALF_UP);
                                cell.put("v", newval);
                            }
                        }
                    }

                }
            }catch (Exception e) {
                log.error("setAccountScale");
            }
        }
    }

    /**
     * 给每一个模型单元格赋值让前端清空模型单元格数据
     *
     * @param spreadModel
     */
    private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
        List<Map<String, Object>> eValues = new ArrayList<>(10);

        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {
            // When the template saves by dimension, every cell inside each area range and each
            // dynamic base-point range is also cleared. A cell covered by both is added twice.
            if(this.fileContext.isSaveByDim){
                for(PositionInfo pos :spreadModel.getAreaManager().getPostionInfoSet()){
                    RangeModel posRange =new RangeModel(pos.getAreaRange());
                    spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                        if(posRange.checkIsInArea(cell)){
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", cell.getRow());
                            e.put("c", cell.getCol());
                            e.put("v", null);
                            eValues.add(e);
                        }

                    });
                    for(BasePointInfo basePos:pos.getBasePoints()){
                        RangeModel basePosRange =new RangeModel(basePos.getDynaRange());
                        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                            if(basePosRange.checkIsInArea(cell)){
                                Map<String, Object> e = new HashMap<>(3);
                                e.put("r", cell.getRow());
                                e.put("c", cell.getCol());
                                e.put("v", null);
                                eValues.add(e);
                            }
                        });
                    }
                }
            }
            // Only sheet 0 is scanned here, once for each sheet the book holds, so with several
            // sheets its empty positions are added to the result several times.
            Sheet sheet = spreadModel.getBook().getSheet(0);
            for(int row = 0;row<sheet.getMaxRowCount();row++){
                List<Cell> tableRow = sheet.getTableRow(row);
                // A missing or empty row gets a null entry for every column up to the sheet's
                // widest column, so the front end clears the whole row.
                if(tableRow==null||tableRow.isEmpty()){
                    for(int col=0;col<sheet.getMaxColumnCount();col++){
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                    continue;
                }
                if(tableRow!=null){
                    for(int col=0;col<sheet.getMaxColumnCount();col++){
                        // Only positions holding no cell object are cleared here; existing cells
                        // keep their values. A row shorter than the maximum column count makes
                        // get(col) throw.
                        if(tableRow.get(col)==null){
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", row);
                            e.put("c", col);
                            e.put("v", null);
                            eValues.add(e);
                        }
                    }
                }
            }
        }
        return eValues;

    }

    /**
     * 组织关联成员提供者
     *
     * @param orgId
     * @param orgNumber
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNumber) {
        IRelaMembSupplier<String, String> supplier;
        supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNumber, modelId);
        return supplier;
    }

    /**
     * 组织EC转换成员提供者
     *
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        IRelaMembSupplier<String, String> supplier;
        supplier = (IRelaMembSupplier) new OrgECTranSupplier(modelId);
        return supplier;
    }

    Map<String, IDimMember> membCache = new HashMap<>(16);
    protected static final String ORG_NUMBER = "org_number";
    protected static final String DEFINEDPROP_NUMBER = "definedprop_number";
    public static final String s_props = "id,template.id,"
            + "template.number,template.name,template.templatecatalog.name,"//所属模板
            + "reportstatus,reporttype,"
            + "entity.id,entity.number,"
            + "scene.id,scene.number,"
            + "fyear.id,fyear.number,"
            + "period.id,period.number,"
            + "currency.id,currency.number";
    public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";
    public static final String b_props = "id,spreadjson,data,modifytime";

    protected TempReportInfo tempReportInfo;

    /**
     * 初始化报表的视图维与页面维过滤
     *
     * @param spm
     * @param temp
     * @param orgDy
     * @param currenctfp
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        FilterView spmFilter = spm.getFilter();
        // A filter is built only when the spread has none. Otherwise, only the audit trial and
        // process page members are replaced with the current query values.
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            boolean isViewEntity = false;
            // A template counts as having an entity dimension if any view, page or page-property
            // entry uses the entity member tree. This flag decides what collectDimensionInfo
            // returns.
            Predicate<String> testEntity = s -> (s.equals("bcm_entitymembertree"));
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }
            JSONObject dims = collectDimensionInfo(orgDy, currenctfp, isViewEntity);
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // Members collected for this export take precedence over the template's default
                // page members.
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // The entity dimension needs a default member. Other dimensions with no
                    // members fail on get(0) below.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置！", "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }
                    Member vMemb = v.getMembers().get(0);
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = getMember(m, dim);
                        // The process and audit trial members keep the template member's other
                        // data, but their number is replaced by the current query's number.
                        member.setNumber(process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(audittrial.getString("number"));
                    } else {
                        // A default page member configured by dimension number overrides the
                        // template member.
                        DynamicObject dataSchemeDy = dimNum2Items.get(v.getDimension().getNumber());
                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));
                            member = getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = getMember(m, dim);
                        }
                    }
                    // The member is cached by the template member's id and scope, even when a
                    // configured default member replaced it.
                    membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // 按指定属性码取成员
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    // If no member matches the properties, the dimension is added to the page
                    // without a member.
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }
            spm.setFilter(new FilterView(view, page));
            // Runs after setFilter so that the default first filter domain works on the newly
            // built filter.
            initDefaultFirstFilterDomain(temp, spm, orgDy);
        } else {
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString("name"), audittrial.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(process.getString("name"), process.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                }
            }

        }
    }

}
