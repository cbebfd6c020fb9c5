/*
 * Writes corrective values into the AutoCWP audit-trail member for a floating report area, based
 * on how the area's loaded rows compare with AutoCWP data already stored. cleanMdData groups the
 * rows into a Guava table keyed by floating-dimension values and fixed-dimension values. When
 * autoOffset is set, it also builds a table of the same shape from an OLAP query restricted to
 * AutoCWP, and then decides for each floating key whether to write nulls or recomputed amounts.
 * The write scope comes from getSaveCommandInfo, which pins every page and viewpoint dimension,
 * and all cells are saved in one OlapServiceHelper.saveData call. Written amounts are accumulated
 * in a serialized map held in ThreadCache under OLD_DATA, and a "cwp" flag is put there when the
 * caller's row list shrank.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportPeriodUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * @Des:处理浮动式自动抵销数据删除，若自动抵销的数据全部为0，那清除所有数据。若自动抵销部分为0，那清除该部分数据。
 *
 */
public class OffsetLogicImpl {
    /**
     * ThreadCache key for a serialized map whose "number" entry maps buildKey strings to amounts
     * written by earlier calls; each call reads it, adds its own amounts and writes it back.
     */
    private static final String OLD_DATA = "oldData";//缓存老数据，用于恢复
    /**
     * Does nothing unless the model has an AutoCWP audit-trail member and positionInfo has offset
     * indices; both checks return before rows or the cache are touched. The rows list is mutated:
     * in the autoOffset branch each processed row is removed. When autoOffset is false, no amounts
     * are written, only null cells for floating keys whose offset cells are not all zero.
     */
    public static void cleanMdData(SpreadManager sm, TemplateModel template, PositionInfo positionInfo, BasePointInfo basePointInfo, List<Row> rows, boolean autoOffset,long orgId){

        //有自动未抵销科目时才往下走(有自动抵销科目)
        String modelNumber = MemberReader.findModelNumberById(template.getModelId());
        if (!MemberReader.isExistMember(modelNumber, DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP")) {
            return;
        }
        // Row count before processing; compared at the end to decide whether the "cwp" flag is
        // set.
        int beforenum = rows.size();//处理前的数据集
        if(positionInfo.getOffsetIndex() == null || positionInfo.getOffsetIndex().isEmpty()){
            return;
        }
        // The model number is looked up again here, and this value is the one used by the query
        // and the save.
        modelNumber = QueryDimensionServiceHelper.getModelNumber(template.getModelId());

        //表格的数据通过与自动抵销数据的对比，如果一致那么抵销数据全部为0，那么清除表格该部分数据
        Table<Map<String, String>, Map<String, String>, Row> table = getRowTable(template, positionInfo, rows);
        // Stays null when autoOffset is false; it is only read inside the autoOffset branch, which
        // also null-checks it.
        Table<Map<String, String>, Map<String, String>, Row> autocwptable = null;
        if(autoOffset){
            autocwptable = getOffsetTable(sm, template, positionInfo,basePointInfo,rows,modelNumber);
        }
        Map<String,Map<String, ? extends Object>> data = new HashMap<>(16);
        Map<String,BigDecimal> numberData = new HashMap<>(16);
        // If an earlier call in this thread stored data, start from it so numberData accumulates
        // instead of starting empty.
        if(ThreadCache.get(OLD_DATA)!=null){
            data = (Map<String,Map<String, ? extends Object>>) ObjectSerialUtil.deSerializedBytes(ThreadCache.get(OLD_DATA).toString());
            numberData = (Map<String,BigDecimal>) data.get("number");
        }

        //固定切片的行内行外值
        Map<Integer, List<IDimMember>> fixMemberPosition = positionInfo.getBasePoints().get(0).getFixMemberPosition();
        //处理成报表的周期
        IRelaMembSupplier<String, String> periodSupplier = ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm);
        // Whether the fiscal-year dimension is set in the page or viewpoint filter; with
        // periodSupplier it decides how period and year members are resolved for the keys below.
        boolean fyIsPV = ReportSpecialVariableUtil.isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);


        // Fixed-dimension keys of the offset positions, built as dimension-to-member maps so
        // fixkeys.contains can compare them by equality with the table's column keys; offset
        // indices with no fixed-member entry are skipped.
        List<Map<String,String>> fixkeys = new ArrayList<>(10);
        positionInfo.getOffsetIndex().stream().forEach(c->{
            if(fixMemberPosition.get(c) != null){
                Map<String,String> fixkey = new HashMap<>(16);
                fixMemberPosition.get(c).stream().forEach(d->{
                    String dimNum = d.getDimension().getNumber();
                    String memNum = d.getNumber();
                    // Period and FY members go through getRealMemNumber so the key holds the
                    // resolved member rather than the one stored in the fixed position.
                    if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(dimNum)) {
                        memNum = ReportSpecialVariableUtil.getRealMemNumber(dimNum, memNum, fyIsPV, periodSupplier);
                    }
                    fixkey.put(dimNum,memNum);
                });
                fixkeys.add(fixkey);
            }
        });
        //需要保存的 scope
        SaveCommandInfo info = getSaveCommandInfo(sm, template.getModelId(), orgId);
        // Dimension order for every cell key: column dimensions, then row dimensions, of the first
        // area range entry. The key arrays below fill positions in exactly this order, so the
        // CellSet and the save scope are built from the same list.
        List<String> colandrow = template.getAreaRangeEntries().get(0).getColDimEntries().stream().map((e->{return e.getDimension().getNumber();})).collect(Collectors.toList());
        colandrow.addAll(template.getAreaRangeEntries().get(0).getRowDimEntries().stream().map((e->{return e.getDimension().getNumber();})).collect(Collectors.toList()));
        info.addDimensions(colandrow.toArray(new String[0]));
        // One money measure per cell; each set call needs a key array aligned with colandrow.
        CellSet cellSets = new CellSet(colandrow.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);

        Map<String,String> dataMap = new HashMap<>(16);
        // Despite its name, the loop variable is the table's row key, holding the
        // floating-dimension values; the inner map is keyed by fixed-dimension values.
        for(Map<String,String> fixkey : table.rowKeySet()){
            Map<Map<String, String>, Row> map = table.row(fixkey);
            //true:表格数据不全为0 false：全为0 浮动处理，只有某一部分数据全为0时才处理该部分
            boolean isNotAllZero = map.entrySet().stream().anyMatch(e -> {
                if (!fixkeys.contains(e.getKey())) {
                    return false;
                }

                try {
                    BigDecimal vv1 = TypeConversionUtils.objToBigDecimal(e.getValue().getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                    return !(vv1 == null || vv1.compareTo(BigDecimal.ZERO) == 0);
                } catch (Throwable throwable) {
                    return false;
                }

            });
            // At least one offset cell is non-zero: every cell of this floating key, offset or
            // not, gets a null money value in the save, and its rows stay in the list.
            if(isNotAllZero){
                for(Map.Entry<Map<String,String>,Row> r : map.entrySet()){
                    // Merging the floating and fixed keys gives one member per dimension; a
                    // colandrow dimension absent from both maps leaves a null in the key array.
                    Map<String, String> map1 = new HashMap<>(16);
                    map1.putAll(fixkey);
                    map1.putAll(r.getKey());
                    String[] key = new String[colandrow.size()];
                    for(int i = 0 ; i < colandrow.size(); i++){
                        key[i] = map1.get(colandrow.get(i));
                    }
                    cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
                }
                continue;
            }
            // Reached only when every offset cell of this floating key is zero, null or
            // unconvertible.
            if(autoOffset){//启用自动抵销
                for(Map.Entry<Map<String,String>,Row> r : map.entrySet()) {
                    Row oldautocwp = null;
                    if (autocwptable != null){
                        oldautocwp = autocwptable.get(fixkey, r.getKey());
                    }
                    Row nowattotal = r.getValue();
                    // The row is removed before the value checks, so even a cell skipped by
                    // continue is gone from the caller's list.
                    rows.remove(nowattotal);
                    BigDecimal autocwp = BigDecimal.ZERO;
                    BigDecimal total = BigDecimal.ZERO;
                    if (oldautocwp != null) {
                        BigDecimal vv = getValue(oldautocwp.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                        // An unconvertible amount skips the cell entirely: nothing is written or
                        // recorded for it.
                        if (vv == null) continue;
                        autocwp = vv;
                    }
                    if (nowattotal != null) {
                        BigDecimal vv = getValue(nowattotal.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                        if (vv == null) continue;
                        total = vv;
                    }
                    //只处理整行或整列为0得情况
                    BigDecimal newValue = BigDecimal.ZERO.subtract(total).add(autocwp);
                    //不清空就把上一次的值改回来
                    dataMap.putAll(fixkey);
                    dataMap.putAll(r.getKey());
                    String[] key = new String[colandrow.size()];
                    for(int i = 0 ; i < colandrow.size(); i++){
                        key[i] = dataMap.get(colandrow.get(i));
                    }
                    // The written amount is autocwp minus the displayed total. Example: stored
                    // AutoCWP 120 and displayed 120 give 0; AutoCWP 50 and displayed 0 give 50; a
                    // missing AutoCWP row counts as 0, so displayed 30 gives -30.
                    cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(),newValue);
                    // The same amount is recorded under its buildKey string so it is kept in
                    // OLD_DATA after the save.
                    numberData.put(buildKey(key,colandrow.toArray(new String[0])),newValue);
                    // dataMap is shared across iterations, so it is cleared or the next cell's key
                    // could keep members from this one.
                    dataMap.clear();
                }
            }
        }
        // All cells, nulls and amounts alike, are saved in one call within the scope from
        // getSaveCommandInfo, whose audit trail is pinned to AutoCWP.
        OlapServiceHelper.saveData(info, cellSets, modelNumber, true, false);
        data.put("number",numberData);
        // Written back even when no cell changed, so after any call that gets this far the cache
        // holds the latest numberData.
        ThreadCache.put(OLD_DATA,ObjectSerialUtil.toByteSerialized(data));
        // Only the autoOffset branch removes rows, so the flag is set only when that branch took
        // rows out.
        if(beforenum != rows.size()){
            ThreadCache.put("cwp",true);
        }
    }
    /**
     * Joins pairs as "dim:member" separated by commas, e.g. dims Account, Entity with key A1, E1
     * give "Account:A1,Entity:E1". dim must be at least as long as key, and key must be non-empty,
     * since deleteCharAt(-1) throws on an empty builder.
     */
    private static String buildKey(String[] key, String[] dim){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            sb.append(dim[i]).append(':').append(key[i]).append(',');
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }
    /**
     * Turns a conversion failure into null, which cleanMdData treats as skipping the cell.
     */
    private static BigDecimal getValue(Object obj){
        try {
            return TypeConversionUtils.objToBigDecimal(obj);
        }catch (Exception ex){
            return null;
        }


    }
    /**
     * Builds the save scope from the filter: every viewpoint and page member becomes a fixed
     * dimension, with the audit trail replaced by AutoCWP and a currency variable member replaced
     * by the resolved currency.
     */
    private static SaveCommandInfo getSaveCommandInfo(SpreadManager sm,long modelid, long orgId) {
        Map<String, String> nums = new HashMap<>();
        // Page members are put after viewpoint members, so a dimension in both takes its page
        // member here.
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(n -> nums.put(n.getDimension().getNumber(), n.getNumber()));
        sm.getFilter().getPageDomain().getAllMembers().forEach(n -> nums.put(n.getDimension().getNumber(), n.getNumber()));
        String cur=nums.get(DimTypesEnum.CURRENCY.getNumber());
        // The currency is resolved through TransMemberUtil only when currency, process and entity
        // are all in the filter, taking the second element of the returned pair; otherwise the raw
        // currency member is kept, or null if there is none.
        if(nums.containsKey(DimTypesEnum.CURRENCY.getNumber())&&nums.containsKey(DimTypesEnum.PROCESS.getNumber())&&nums.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            cur = TransMemberUtil.transOrgAndCurbyOrgId(modelid, orgId, nums.get(DimTypesEnum.PROCESS.getNumber()),
                    nums.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L).p2;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Copy for use inside the lambdas, which need an effectively final variable.
        String finalCur = cur;
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(d-> {
            if(DimTypesEnum.AUDITTRIAL.getNumber().equals(d.getDimension().getNumber())){
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),"AutoCWP"});
            }else if(DimTypesEnum.CURRENCY.getNumber().equals(d.getDimension().getNumber())&& SysMembConstant.CurrencyVariable.contains(d.getNumber())&& finalCur!=null){
                // A currency member found in CurrencyVariable is saved under finalCur; any other
                // currency member, or any when finalCur is null, is saved as it stands.
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),finalCur});
            }else{
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),d.getNumber()});
            }

        });
        // Page members follow the same rules; a dimension present in both domains gets
        // addfixedDimension called once per domain.
        sm.getFilter().getPageDomain().getAllMembers().forEach(d-> {
            if(DimTypesEnum.AUDITTRIAL.getNumber().equals(d.getDimension().getNumber())){
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),"AutoCWP"});
            }else if(DimTypesEnum.CURRENCY.getNumber().equals(d.getDimension().getNumber())&& SysMembConstant.CurrencyVariable.contains(d.getNumber())&& finalCur!=null){
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),finalCur});
            }else{
                info.addfixedDimension(new String[]{d.getDimension().getNumber(),d.getNumber()});
            }

        });
        return info;
    }

    /**
     * Queries stored AutoCWP amounts for the report's context and arranges them in the same
     * floating-key by fixed-key table as the displayed rows, so cells pair up through table.get.
     */
    private static Table<Map<String, String>, Map<String, String>, Row> getOffsetTable(SpreadManager sm,TemplateModel template,PositionInfo positionInfo,BasePointInfo bs,List<Row> rows,String modelNumber) {
        Table<Map<String, String>, Map<String, String>, Row> table = HashBasedTable.create();
        List<IDimension> pageAndViewDim = new ArrayList<>(sm.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (IDimension dim : pageAndViewDim) {
            String[] values = new String[dim.getMembers().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dim.getMembers().get(i).getNumber();
            }
            // The audit trail filter is forced to AutoCWP whatever member the filter holds.
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dim.getNumber())) {
                sql.addFilter(dim.getNumber(), new String[]{"AutoCWP"});
                continue;
            }
            sql.addFilter(dim.getNumber(), values);

        }
        // Fixed-member and period filters come from shared helpers, and all dimension numbers of
        // the model are selected so getRowTable can read every floating and fixed dimension from
        // the result.
        FloatDataProvider.addFixMemberFilter(sm, bs, sql, template.getModelId());
        ReportPeriodUtil.addSingleDimSpecialSqlFilter(sm, sql, modelNumber, ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm));
        sql.addSelectField(FloatDataProvider.getDimensionNums(template.getModelId()));
        MDResultSet set =  OlapServiceHelper.queryData(sql);
        // The empty table created above is replaced by the one built from the result set.
        table = getRowTable(template, positionInfo, set);
        return table;
    }
    /**
     * Files each row under its floating-dimension values as row key and its fixed-dimension values
     * as column key. An empty table is returned for a non-floating position, missing base points
     * or no floating dimensions. Two rows with the same pair of keys leave only the later one,
     * since put replaces.
     */
    private static Table<Map<String, String>, Map<String, String>, Row> getRowTable(TemplateModel template, PositionInfo positionInfo,List<Row> rows) {
        Table<Map<String, String>, Map<String, String>, Row> table = HashBasedTable.create();
        //不是浮动式直接返回
        if (!positionInfo.isFloatPosition() || positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
            return table;
        }

        //获取固定切片，浮动切片
        Pair<Set<String>, Set<String>> pair = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo);
        Set<String> floatDims = pair.p2;
        Set<String> fixDims = pair.p1;
        if (floatDims.isEmpty()) {
            return table;
        }

        //相同合计行的每一列为一个维度 变为 相同合计行的合并为一列，列维度成员为key
        rows.stream().forEach(r -> {
            Map<String, String> floatkey = new HashMap<>(floatDims.size());
            for (String dim : floatDims) {
                floatkey.put(dim, r.getString(dim));
            }
            Map<String, String> fixkey = new HashMap<>(fixDims.size());
            for (String dim : fixDims) {
                fixkey.put(dim, r.getString(dim));
            }
            table.put(floatkey, fixkey, r);
        });
        return table;
    }
    /**
     * Same grouping as the list overload, reading rows by advancing the result set with next(), so
     * the set is consumed to its end.
     */
    private static Table<Map<String, String>, Map<String, String>, Row> getRowTable(TemplateModel template, PositionInfo positionInfo,MDResultSet set) {
        Table<Map<String, String>, Map<String, String>, Row> table = HashBasedTable.create();
        //不是浮动式直接返回
        if (!positionInfo.isFloatPosition() || positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
            return table;
        }

        //获取固定切片，浮动切片
        Pair<Set<String>, Set<String>> pair = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo);
        Set<String> floatDims = pair.p2;
        Set<String> fixDims = pair.p1;
        if (floatDims.isEmpty()) {
            return table;
        }
        while (set.next()){
            Row r = set.getRow();
            Map<String, String> floatkey = new HashMap<>(floatDims.size());
            for (String dim : floatDims) {
                floatkey.put(dim, r.getString(dim));
            }
            Map<String, String> fixkey = new HashMap<>(fixDims.size());
            for (String dim : fixDims) {
                fixkey.put(dim, r.getString(dim));
            }
            table.put(floatkey, fixkey, r);
        }
        return table;
    }
}
