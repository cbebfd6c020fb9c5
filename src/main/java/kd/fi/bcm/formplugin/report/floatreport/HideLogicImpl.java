/*
 * Handles hidden dimensions of float report areas. One part stamps hidden members onto the first
 * cell of each float line: it takes the member number from an explicit argument or from the page
 * and viewpoint filters. When asked, it can resolve that number in the model or create it. The
 * other part filters queried data rows: each row's hidden dimension values must match the
 * dimension they are sourced from. For some process and audit trail members, an entity-sourced
 * hide instead accepts the selected organisation or its children.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

public class HideLogicImpl {

    /**
     * Process member numbers; paired with an audit trail number from allChildat, they switch
     * filterRows to the organisation-and-children check for entity-sourced hides.
     */
    private static List<String> allChildbp = Arrays.asList("Rpt", "IRpt", "RAdj", "ERpt", "EIRpt", "ERAdj");
    private static List<String> allChildat = Arrays.asList("EntityInput", "ATTotal");


    /**
     * Fills the hidden members of the float area the cell belongs to
     * and writes the float settings back to the cell.
     * @param modelid
     * @param sm
     * @param cell
     * @param addMem
     */
    public static void checkAndFixHideMember(long modelid, SpreadManager sm, Cell cell,boolean addMem) {
        if (cell.isMdDataDomain()) return; //metadata
        BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByMdCell(sm,cell.getRow(), cell.getCol());
        // Only areas with hide settings are changed and written back.
        if (basePointInfo != null && !basePointInfo.getHideInfo().isEmpty()) {
            HideLogicImpl.fixHideMember(sm, cell, basePointInfo, addMem,modelid);
            TemplateFloatUtil.setMsgBack2Cell(modelid,sm,cell.getRow(),cell.getCol(),null,false,true,null,basePointInfo);
        }
    }


    /**
     * function for hidedimension and hidesetthing both
     * so deal both paging member and cell member
     * @param sm
     * @param cell
     * @param basePointInfo
     * @param addMem
     * @param modelId
     */
    public static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo,boolean addMem,Long modelId) {
        fixHideMember(sm,cell,basePointInfo,addMem,modelId,null);
    }


    public static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo,String membernumber) {
        fixHideMember(sm,cell,basePointInfo,false,null,membernumber);
    }

    private static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo, boolean addMem,Long modelId,String membernumber) {

        Map<String,String> memmap = new HashMap<>(16);
        // Viewpoint members are put after page members, so for a dimension in both the viewpoint
        // number wins.
        sm.getFilter().getPageDomain().getAllMembers().forEach(e->memmap.put(e.getDimension().getNumber(),e.getNumber()));
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(e->memmap.put(e.getDimension().getNumber(),e.getNumber()));
        RangeModel spreadAreaRange = new RangeModel(basePointInfo.getDynaRange());
        // The range's Y start is used as a row index and its X start as a column index when the
        // anchor cell is picked below.
        int x = spreadAreaRange.getY_start();
        int y = spreadAreaRange.getX_start();
        for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
            if (innerInfo.isIshide()) {
                String number = membernumber;
                // An explicit member number takes priority; when it is empty and the source
                // dimension has no filter member, the number stays as passed.
                if(StringUtils.isEmpty(number) && memmap.containsKey(innerInfo.getNumberfrom())) {
                    number = memmap.get(innerInfo.getNumberfrom());
                }
                IDimension dim = innerInfo.getDimension();
                // Default member holds only the number; it is replaced by a named member when one
                // can be resolved.
                DimMember member = new DimMember(null, number, null, dim);
                if (addMem) {
                    // addMember may return null, in which case no hidden member is added for this
                    // line.
                    member = addMember(modelId, innerInfo, number);
                } else if (modelId != null) {
                    String cube = QueryDimensionServiceHelper.getModelNumber(modelId);
                    if (MemberReader.isExistMember(cube, innerInfo.getDimension().getNumber(), number)) {
                        IDNumberTreeNode mem = MemberReader.findMemberByNumber(cube, innerInfo.getDimension().getNumber(), number);
                        member = new DimMember(mem.getName(),mem.getNumber(),null,innerInfo.getDimension());
                    }
                }
                if (member != null) {
                    Cell first;
                    // Direction 2 anchors on the area's first column in the cell's row; any other
                    // direction anchors on the area's first row in the cell's column.
                    if(basePointInfo.getDirect() == 2) {
                        first = sm.getBook().getSheet(0).getCell(cell.getRow(), y);
                    } else{
                        first = sm.getBook().getSheet(0).getCell(x, cell.getCol());
                    }
                    SpecialCellObjectUtil.addHideMembers(first,member);
                }
            }
        }

    }

    private static DimMember addMember(Long modelid, BasePointInnerLineInfo innerInfo, String number) {

        // Without a model nothing can be resolved or created.
        if (modelid == null) return null;
        String cube = QueryDimensionServiceHelper.getModelNumber(modelid);
        if (MemberReader.isExistMember(cube, innerInfo.getDimension().getNumber(), number)) {
            IDNumberTreeNode mem = MemberReader.findMemberByNumber(cube, innerInfo.getDimension().getNumber(), number);
            return new DimMember(mem.getName(), mem.getNumber(),null, innerInfo.getDimension());
        } else if(innerInfo.getMemberAddOf() != null && DimEntityNumEnum.getEntieyNumByNumber(innerInfo.getDimension().getNumber()).equals("bcm_userdefinedmembertree")) {
            // The name is read from the source dimension's member with the same number in the same
            // model.
            DynamicObject from = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(innerInfo.getNumberfrom()), "name",
                    new QFilter[]{new QFilter("model.number", "=", cube), new QFilter("number", "=", number)});
            // No source member means no name to copy, so nothing is created.
            if (from == null) return null;
            Map<String,String> member = new HashMap<>(16);
            String name = from.getString("name");
            member.put(number, name);
            // Created as a float member under the line's add-of member, then returned without
            // reading it back.
            MemberServiceHelper.createMember(modelid, innerInfo.getDimension().getNumber(),member,((DimMember)innerInfo.getMemberAddOf()).getId(), DimMemTypeEnum.FLOATMEM);
            return new DimMember(name, number, null, innerInfo.getDimension());
        }
        // Any other dimension with an unknown number gives no member.
        return null;
    }

    /**
     * Removes the rows whose hidden dimension values don't match their source dimension.
     * @param rows
     * @param basePointInfo
     * @param sm
     * @param modelId
     * @param orgId
     */
    public static void filterRows(List<Row> rows, BasePointInfo basePointInfo, SpreadManager sm,long modelId,long orgId) {
        // collect the current viewpoint and page members
        Map<String, String> nums = new HashMap<>(16);
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(v->nums.put(v.getDimension().getNumber(),v.getNumber()));
        // Page members are put last here, so for a dimension in both the page number wins.
        sm.getFilter().getPageDomain().getAllMembers().forEach(v->nums.put(v.getDimension().getNumber(),v.getNumber()));
        String bp = nums.get(DimTypesEnum.PROCESS.getNumber());
        String at = nums.get(DimTypesEnum.AUDITTRIAL.getNumber());
        // fill the hide
        Map<String,String> hides = new HashMap<>(16);
        for(BasePointInnerLineInfo bin : basePointInfo.getBasePointInnerLineInfo()){
            if(!bin.isIshide()) continue;
            // Maps each hidden dimension number to the dimension its value comes from; both are
            // used as row column names below.
            hides.put(bin.getDimension().getNumber(),bin.getNumberfrom());
        }
        // filter
        if(hides.isEmpty() || rows.isEmpty()) return;

        List<String> orgAllChilds = getOrgAllChilds(modelId,orgId);
        // The organisation check only applies when an organisation is given and both the process
        // and audit trail members are in the lists above.
        if(orgId != 0L && checkBpAndAt(bp,at)) {
            filterRows(rows,r->{
                for (Map.Entry<String, String> h : hides.entrySet()) {
                    // For an entity-sourced hide, a row whose hidden value is E01 is kept when E01
                    // is the selected organisation or one of its listed children, whatever the
                    // row's own entity.
                    if(h.getValue().equals(DimTypesEnum.ENTITY.getNumber())){
                        String roworg = r.getString(h.getKey());
                        if(!orgAllChilds.contains(roworg)) return false;
                    } else if (!r.getString(h.getKey()).equals(r.getString(h.getValue()))) return false;
                }
                return true;
            });
        } else {
            filterRows(rows,r->{
                for (Map.Entry<String, String> h : hides.entrySet()) {
                    // Plain mode: the hidden column must equal its source column, so a row with
                    // hidden E01 and entity E02 is dropped.
                    if (!r.getString(h.getKey()).equals(r.getString(h.getValue()))) return false;
                }
                return true;
            });
        }
    }

    private static boolean checkBpAndAt(String bp, String at) {
        return allChildbp.contains(bp) && allChildat.contains(at);
    }

    private static List<String> getOrgAllChilds(long modelId,long orgId) {
        List<String> list = new ArrayList<>(10);
        // The organisation's own number comes first, followed by the numbers of the children
        // getChild returns.
        DynamicObject self = TreeStructureServiceHelper.getSelfById(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, "number");
        list.add(self.getString("number"));
        List<SimpleItem> items = TreeStructureServiceHelper.getChild(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId);
        items.forEach( m-> list.add(m.number));
        return list;
    }


    public static void filterRows(List<Row> rows, Predicate<Row> function) {
        // Removes rows in place, so the list must be mutable; rows the predicate accepts keep
        // their order.
        rows.removeIf(r->!function.test(r));
    }


}
