/*
 * Supplies and checks enum values for cells of a spreadsheet report. setEnumValues builds the
 * drop-down list for a looked-up cell. It sends cells in an extended area to setEnumForExtCell,
 * and otherwise reads the member's enum from a map of all enum dimension members kept serialized
 * in the page cache. validateEnumValues checks posted values against the same two sources and
 * hands back the entries it rejected. getExtColEnumItems supplies extended-column enum names,
 * cached per thread. extFloatF7LookUpData and setFloatLookUpMembers serve F7 lookups for float
 * dimensions inside extended areas, and isInExtAreaRecord tells whether selected rows touch an
 * extended area.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.Enumvalue;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CellEventService {

  /**
   * Page-cache key for the serialized map of every enum dimension member; setEnumValues and
   * validateEnumValues both load the map from the service on first use and reuse the cached bytes
   * afterwards.
   */
  private static final String MEMENUM = "memenum";

  /**
   * Returns "data" (rows of [id as string, inner number, name]) with the cell's "r" and "c", or an
   * empty map when the cell is not an enum type or no enum is defined for its member.
   */
  public static Map<String,Object> setEnumValues(Long modelId, final SpreadManager sm, final IPageCache pageCache, final LookUpDataArgs args){
    Map<String,Object> data = new HashMap<>(16);
    Cell cell = sm.getBook().getSheet(0).getCell(args.getR(),args.getC());
    // Cells inside an extended area take their enum list from the extended-dimension
    // header, not from member data types.
    PositionInfo cellPosInfo = sm.getInAreaPositionByRow(cell.getRow(),cell.getCol());
    if(cellPosInfo!=null && cellPosInfo.getExtendInfo()!=null){
      return setEnumForExtCell(modelId,sm,args);
    }
    // The data-type cache is read from the page, filled by the type lookup, then written back so
    // later lookups on the page can reuse resolved types.
    final HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
    EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId,cell,pageCache, sm,cachemap);
    CellDataTypeUtil.cacheDataTypeInfo(pageCache,cachemap);
    if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
      Map<String, MemberEnum> map;
      if (pageCache.get(MEMENUM) != null) {
        map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
      } else {
        map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
        pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
      }
      // Key is dimension number and member number joined by a bar, e.g. dimension "D1" and member
      // "M1" give "D1|M1", the form the cached map is looked up by.
      String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
      MemberEnum memberEnum = map.get(key);
      if (memberEnum != null) {
        List<Object> arrs = new ArrayList<>(10);
        for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
          // The typed lookup text filters by substring of the enum name; empty text keeps every
          // value, while "Hi" keeps "High" and drops "Low".
          if(!StringUtils.isEmpty(args.getValue())&&!enumvalue.getName().contains(args.getValue())){
            continue;
          }
          List<Object> arr = new ArrayList<>();
          arr.add(String.valueOf(enumvalue.getId()));
          arr.add(enumvalue.getInnerNum());
          arr.add(enumvalue.getName());
          arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
      }
    }
    return data;
  }
  /**
   * Returns the posted entries whose value was rejected, so the caller can clear them; rejected
   * entries have "v" set to null in place. A sheet with no areas returns an empty list at once.
   * Dimension-data cells are checked against the member's enum names and extended-area cells
   * against their column's enum items; other cells are ignored.
   */
  public static List<LinkedHashMap<String,Object>> validateEnumValues(Long modelId, SpreadManager sm, IPageCache pageCache, SpreadPostDataInfo data) {
    List<LinkedHashMap<String, Object>> clearValues = new ArrayList<>(16);
    if(CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())){
      return clearValues;
    }
    final HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
    Map<String, MemberEnum> map;
    if (pageCache.get(MEMENUM) != null) {
      map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
    } else {
      map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
      pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
    }
    for (LinkedHashMap<String, Object> value : data.getValues()) {
      int row = (int) value.get("r");
      int col = (int)value.get("c");
      Object updatevalue = value.get("v");
      Cell cell = sm.getBook().getSheet(0).getCell(row,col);
      PositionInfo positionInfo = sm.getInAreaPositionByRow(cell.getRow(),cell.getCol());
      if(cell.isMdDataDomain()){
        EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, cell, pageCache,sm,cachemap);
        if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
          String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
          MemberEnum memberEnum = map.get(key);
          // A member with no enum definition, or an enum with no values, puts the entry in the
          // result with its value left as posted.
          if(memberEnum==null||memberEnum.getEnumItem()==null
                  || memberEnum.getEnumItem().getEnumvalues()==null){
            clearValues.add(value);
            continue;
          }
          // Matching uses List.contains on the names, so the posted value must equal a name
          // exactly; a number posted for a text name does not match.
          List<Object> values = memberEnum.getEnumItem().getEnumvalues().stream().map(v->v.getName()).collect(Collectors.toList());
          if (memberEnum != null && !values.contains(updatevalue)) {
            value.put("v",null);
            clearValues.add(value);
          }
        }
      }else if(positionInfo!=null && positionInfo.getExtendInfo()!=null){
        DataTypeEnum datatype = CellDataTypeUtil.getCellDataType(modelId, cell, pageCache,sm,cachemap);
        if ( datatype== DataTypeEnum.ENUMTP) {
          // The extended header column of the cell picks which extended member's enum items apply,
          // limited by the area's enum value range for that column.
          String headCol = sm.getExtHeadCol2(cell.getRow(),cell.getCol());
          List<Object> enumItems =  getExtColEnumItems(modelId,positionInfo.getExtendInfo().getExtGroup(),headCol,
                  positionInfo.getExtendInfo().getEnumValueRange(headCol));
          // An extended cell whose column has no enum items is skipped.
          if(enumItems.isEmpty()){
            continue;
          }
          // Numeric posts are compared by wrapping each item in Variant and using its equals,
          // rather than by plain equality with the item object.
          if(updatevalue instanceof Number){
            boolean isEqualValue = enumItems.stream().anyMatch(e -> new Variant(e).equals(updatevalue));
            if(!isEqualValue){
              value.put("v",null);
              clearValues.add(value);
            }
          }else if (updatevalue!=null && !enumItems.contains(updatevalue)
                  && !enumItems.contains(updatevalue.toString())){
            value.put("v",null);
            clearValues.add(value);
          }
        }
      }
    }
    // Written back once after the loop so every type resolved during validation stays cached for
    // the page.
    CellDataTypeUtil.cacheDataTypeInfo(pageCache,cachemap);
    return clearValues;
  }

  /**
   * Finds the area holding the lookup cell and uses the row just above the area's start as the
   * header row, or the start row itself when the area begins at row index 0. For example, an area
   * whose first row index is 4 reads its header from row 3. Rows returned are [id, name,
   * enumvalue].
   */
  public static Map<String, Object> setEnumForExtCell(Long modelId, SpreadManager sm, LookUpDataArgs args){
    Map<String,Object> data = new HashMap<>(16);
    int headerRowIndex = 0;
    ExtendInfo extendInfo = null;
    for(PositionInfo posInfo:sm.getAreaManager().getPostionInfoSet()){
      String position = ExcelUtils.xy2Pos(args.getC(),args.getR());
      if(ExcelUtils.isWithInScope(posInfo.getAreaRange(),position)){
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        headerRowIndex = startRowIndex>=1?startRowIndex-1:startRowIndex;
        extendInfo = posInfo.getExtendInfo();
        break;
      }
    }
    Cell headCell = sm.getBook().getSheet(0).getCell(headerRowIndex, args.getC());
    Map<String,Object> extCellMap = null;
    // The header cell's user object holds a serialized map whose "number" and "extGroup" name the
    // extended member whose enum values are offered.
    Object extCell = headCell.getUserObject().get("extdim_cell_enumtype");
    if (extCell != null) {
      String extCellStr = (String) extCell;
      extCellMap = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(extCellStr);
    }
    // With no header map or no containing area, an empty map is returned, without "r" and "c".
    if(extCellMap == null || extCellMap.isEmpty() || extendInfo == null){
      return data;
    }
    String number = (String)extCellMap.get("number");
    String extGroup = (String)extCellMap.get("extGroup");
    Map<String, List<DynamicObject>> extMemberEnumValueMap = ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, extGroup, Collections.singletonList(number));
    List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
    if (MapUtils.isNotEmpty(extMemberEnumValueMap)) {
      List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
      // When the area sets an enum value range for this member, only ids in that range are listed;
      // with no range, every value is a candidate.
      List<Long> ids = extendInfo.getEnumValueRange(number);
      boolean isExitEnumRange = CollectionUtils.isNotEmpty(ids);
      for (DynamicObject enumvalue : enumValues) {
        // With lookup text present, a value is kept only if its "enumvalue" text contains it, so
        // values with a null "enumvalue" are dropped; with no text, those are kept.
        if((isExitEnumRange && !ids.contains(enumvalue.getLong("id")))
                || (!StringUtils.isEmpty(args.getValue()) &&
                    (enumvalue.getString("enumvalue")==null || !enumvalue.getString("enumvalue").contains(args.getValue())))){
          continue;
        }
        List<Object> arr = new ArrayList<>();
        arr.add(String.valueOf(enumvalue.getLong("id")));
        arr.add(enumvalue.getString("name"));
        arr.add(enumvalue.getString("enumvalue"));
        arrs.add(arr);
      }
    }
    data.put("data", arrs);
    data.put("r", args.getR());
    data.put("c", args.getC());
    return data;
  }

  /**
   * Returns the "enumvalue" fields of an extended member's enum values, ordered by "dseq". Results
   * of the service call are kept in ThreadCache under "modelId|groupNum|number", so repeated cells
   * in one thread query only once.
   */
  public static List<Object> getExtColEnumItems(Long modelId, String groupNum, String number, List<Long> ids){
    Map<String, List<DynamicObject>> extMemberEnumValueMap = ThreadCache.get(String.join("|",modelId+"",groupNum,number),
            ()->ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId,groupNum,Collections.singletonList(number)));
    List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
    if (MapUtils.isNotEmpty(extMemberEnumValueMap)) {
      List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
      if(CollectionUtils.isEmpty(enumValues)){
        return arrs;
      }
      // A non-empty id list narrows the values, but if none of the ids match, the full list is
      // used, e.g. ids [5] against values with ids 1 and 2 yields both.
      if(CollectionUtils.isNotEmpty(ids)){
        enumValues = enumValues.stream().filter(e->ids.contains(e.getLong("id"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(enumValues)){
          enumValues = extMemberEnumValueMap.get(number);
        }
      }
      if(!enumValues.isEmpty()){
        enumValues.sort(Comparator.comparingInt(c->c.getInt("dseq")));
        for (DynamicObject enumvalue : enumValues) {
          arrs.add(enumvalue.get("enumvalue"));
        }
      }
    }
    return arrs;
  }
  /**
   * True when any selected row index lies within the inclusive row span of any area carrying
   * extend info. The break leaves only the row loop, yet the result stays true once set; no
   * selected rows give false.
   */
  public static boolean isInExtAreaRecord(SpreadManager sm, List<Integer> selrows) {
    Boolean isInExt = Boolean.FALSE;
    for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
      if(position.getExtendInfo() != null) {
        RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
        Iterator<Integer> rowiterator = selrows.iterator();
        while (rowiterator.hasNext()) {
          Integer it = rowiterator.next();
          if (it>=rangemodel.getY_start() && it <= rangemodel.getY_end()){
            isInExt = Boolean.TRUE;
            break;
          }
        }
      }
    }
    return isInExt;
  }
  /**
   * Returns true when the lookup cell is a float-dimension column of an extended area and the
   * lookup was sent, false otherwise so the caller can fall back. The column's extended number,
   * read from the header row found as in setEnumForExtCell, picks the float dimension. A fixed
   * member with no dynamic scopes limits the lookup to that member by number and model; otherwise
   * the scopes define the filter.
   */
  public static boolean extFloatF7LookUpData(LookUpDataArgs args,AbstractMultiReportPlugin plugin,SpreadManager sm,String spreadKey,
                                       IClientViewProxy viewProxy){
    PositionInfo posInfo = plugin.getSpreadModel().getInAreaPositionByRow(args.getR(),args.getC());
    if(posInfo!=null && posInfo.getExtendInfo()!=null && posInfo.getExtendInfo().getFloatdims()!=null){
      int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
      int headerRow = startRowIndex>=1?startRowIndex-1:startRowIndex;
      String dimNumber = sm.getBook().getSheet(0).getCell(headerRow,args.getC()).getEXTColNumber();
      for(FloatDimInfo floatdim:posInfo.getExtendInfo().getFloatdims()){
        if(floatdim.getDimension().getNumber().equals(dimNumber)){
          if(floatdim.getMember()!=null && floatdim.getDynaMembScopes().isEmpty()){
            //成员实体
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            QFilter filterdetail = new QFilter("number", "=", floatdim.getMember().getNumber()).and("model", "=",
                plugin.getModelId());
            SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNumber, args,plugin.getModelId(), filterdetail, null,null, null);
            return Boolean.TRUE;
          }
          //set float members
          setFloatLookUpMembers(args,plugin,spreadKey,viewProxy,dimNumber,floatdim.getDynaMembScopes());
          return Boolean.TRUE;
        }
      }
    }
    return Boolean.FALSE;
  }

  /**
   * Loads the dimension by model and number to get its member entity from "membermodel". A missing
   * entity or number shows an error notification and sends nothing. The filter is built from the
   * template's model id and the dynamic scopes; any failure while building or sending is shown as
   * a tip with the template name and message instead of being thrown.
   */
  public static void setFloatLookUpMembers(LookUpDataArgs args,AbstractMultiReportPlugin plugin,String spreadKey,
                                     IClientViewProxy viewProxy,String dimNumber,List<DynaMembScopeInfo> dynaMembScopes){
    QFilter numberFilter = new QFilter("number", "=", dimNumber);
    DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
        "id,number,name,dseq,membermodel",
        new QFilter[]{new QFilter("model", "=", plugin.getModelId()), numberFilter});
    String entityNum = dimObj.getString("membermodel");
    String dimNum = dimObj.getString("number");
    if (entityNum == null || dimNum == null) {
      plugin.getView().showErrorNotification(ResManager.loadKDString("找不到维度实体。", "AbstractMultiReportPlugin_18", "fi-bcm-formplugin", new Object[0]));
      return;
    }
    try {
      QFilter filterdetail = TemplateFloatUtil.getFloatQFilter(plugin.getTemplateModel().getModelId(), dimObj.getLong("id"), dynaMembScopes,dimNumber);
      SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNum,  args,
              plugin.getModelId(), filterdetail, null, null, null);
    } catch (Exception e) {
      plugin.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), plugin.getTemplateModel().getName(), e.getMessage()));
    }
  }


}
