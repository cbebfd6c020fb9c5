/*
 * Writes linkage-mapping entry ids into report template spreadsheets as cell user objects, and
 * removes them again. setLinkTag loads template models and passes them to
 * setLinkTagForTemplateModels. For each template with spreadsheet data, every enabled mapping
 * entry that names the template's number goes through three checks in order: viewpoint members,
 * then page members, then row and column cells. The checks cover the account, intercompany,
 * change-type and my-company dimensions plus the model's user-defined ones. Dynamic templates only
 * get a "maybe" id list on cell (1,1). Other templates tag each matching data cell with
 * "linkageIds" and list the tagging entries on cell (1,1) under "linkageIdsMay". Changed templates
 * are saved, and their cached models are dropped and recached. clearAllLinkTag strips all three
 * tags.
 */
package kd.fi.bcm.formplugin.linkagemapping.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 *  联查映射 工具类
 */
public class LinkageMappingUtil {

    /**
     * True when at least one linkage mapping record has this template as its target template.
     */
    public static boolean hasLinkageMapping(long templateId) {
        return QueryServiceHelper.exists("bcm_linkagemapping",
                new QFilter[] { new QFilter("targettemplate", "=", templateId) });
    }

    /**
     * Loads every template of the model and removes the three tag keys from its first sheet. Only
     * templates whose spreadsheet actually held a tag are reserialized, saved and evicted from the
     * template model cache.
     */
    public static void clearAllLinkTag(long modelid) {
        Set<Long> tmplids = TemplateRangeService.getAllTemplateIdByModel(modelid);
        DynamicObject[] templates = BusinessDataServiceHelper.load(tmplids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_templateentity").getDynamicObjectType());

        Map<Long, DynamicObject> needChangeTmpls = new HashMap<>();
        for(DynamicObject doc : templates){
            // A set is used as a flag because a local boolean cannot be assigned inside the
            // lambda; it is non-empty once any tag is removed.
            Set<Boolean> ischanged = new HashSet<>();
            if(!StringUtils.isEmpty( doc.getString("rptdata") )){
                SpreadManager rptdata = JsonSerializerUtil.toSpreadManager(doc.getString("rptdata"));
                rptdata.getBook().getSheet(0).iteratorCells(cell ->{
                    // The cell at (1,1) holds the template-level "maybe" tags; if both keys are
                    // present, both are removed in this pass.
                    if(cell.getRow() ==  1 && cell.getCol() == 1 && cell.getUserObject("linkageIdsMaybe") !=null){
                        ischanged.add(true);
                        cell.removeUserObject("linkageIdsMaybe");
                    }
                    if(cell.getRow() ==  1 && cell.getCol() == 1 && cell.getUserObject("linkageIdsMay") !=null){
                        ischanged.add(true);
                        cell.removeUserObject("linkageIdsMay");
                    }
                    // Full-match ids live only on data-domain cells, matching where hitRowColDim
                    // writes them.
                    if(cell.isMdDataDomain() && cell.getUserObject("linkageIds") !=null){
                        ischanged.add(true);
                        cell.removeUserObject("linkageIds");
                    }
                    });
                if(ischanged.size() > 0){
                    doc.set("rptdata",JsonSerializerUtil.toJson(rptdata));
                    needChangeTmpls.put(doc.getLong("id"),doc);
                }
            }
        }
        SaveServiceHelper.save(needChangeTmpls.values().toArray(new DynamicObject[0]));
        // Evicting the cached models makes later reads load the untagged spreadsheet instead of
        // the stale one.
        TemplateServiceHelper.removeTemplateModelCacheByIds(modelid,needChangeTmpls.keySet().toArray());
    }
    /**
     * New ids are put in front of any id list already on a cell rather than replacing it. The
     * template models passed in are updated in place: their rptdata is rewritten for every
     * template that was tagged.
     */
    public static void setLinkTagForTemplateModels(long modelid,List<TemplateModel> tms ){
        List<Long> linkMappingIds = LinkageMappingServiceHelper.queryEnableIdsByModelid(modelid);
        DynamicObjectCollection linkMappingCol = LinkageMappingServiceHelper.queryByIds(linkMappingIds);
        Map<Long,TemplateModel> needSaveTmpl = new HashMap<Long, TemplateModel>();
        // Maps user-defined dimension numbers to a text such as "dim2". getLinkMemNumbers strips
        // "dim" from it to get the mapping field index, giving userdefined2.
        Map<String,String> userdefinedDim =  LinkageMappingServiceHelper.getUserDefinedDim(modelid);
        for(TemplateModel tm: tms){
            if(StringUtils.isEmpty(tm.getRptData())){
                continue;
            }
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getRptData());

            //同一个模板有多个联查映射
            for(DynamicObject linkmapping : linkMappingCol){
                // Each row is read through entryentity fields, and only rows whose entry names
                // this template's number are checked against it.
                if(!tm.getNumber().equals(linkmapping.getString("entryentity.template.number"))){
                    continue;
                }

                //-- 1. 视图 科目、单体、变动类型、公司 (有 用表中的 下级明细成员范围), 自定义  >=
                boolean isHitViewDim = isHitViewDim(modelid, userdefinedDim, tm, linkmapping);

                //2. 页面  科目、单体、变动类型 包含>=
                boolean  isHitPageDim =false;
                // The page check runs only after the viewpoint check passes, and the row/column
                // step only after both pass, so the costlier member queries are skipped for
                // mismatches.
                if(isHitViewDim){
                    isHitPageDim = isHitPageDim(modelid, userdefinedDim, tm, linkmapping);
                }

                //3. 行维和列维 （科目、单体、变动类型）
                if(isHitPageDim){
                    hitRowColDim(modelid, userdefinedDim, tm, linkmapping, needSaveTmpl, sm);
                }
            }
        }
        // Reloads only the templates that were tagged and copies each one's new rptdata from its
        // model, looked up by primary key.
        DynamicObject[] templates = BusinessDataServiceHelper.load(needSaveTmpl.keySet().toArray(),BusinessDataServiceHelper.newDynamicObject("bcm_templateentity").getDynamicObjectType());
                for(DynamicObject template : templates){
                    template.set("rptdata",needSaveTmpl.get(template.getPkValue()).getRptData());
                }
                if(templates.length > 0){
                    SaveServiceHelper.save(templates);
                    TemplateServiceHelper.removeTemplateModelCacheByIds(modelid,needSaveTmpl.keySet().toArray());
                    // Caches the updated whole models so readers see the new tags without
                    // rebuilding them.
                    TemplateServiceHelper.cacheTemplateWholeModel(needSaveTmpl.values().toArray(new TemplateModel[0]));
                }
    }


    public static void setLinkTag(long modelid, Set<Long> tmplids) {
        // A null set means every template of the model is processed.
        if (tmplids == null) {
            tmplids = TemplateRangeService.getAllTemplateIdByModel(modelid);
        }
        List<TemplateModel> tmpllist = TemplateRangeService.getCompleteTemplateModels(tmplids);
        setLinkTagForTemplateModels(modelid,tmpllist);
    }

    /**
     * Each viewpoint entry of a checked dimension holds one member, and that member must be inside
     * the member range the mapping entry sets for that dimension. The first miss returns false.
     * Unchecked dimensions are ignored, and a template with no checked viewpoints passes.
     */
    private static boolean isHitViewDim(Object modelid, Map<String, String> userdefinedDim, TemplateModel tm,
                                        DynamicObject linkmappingEntry) {
        boolean hitview = true;
        List<ViewPointDimensionEntry> viewpointlist = tm.getViewPointDimensionEntries();
        for(ViewPointDimensionEntry viewpointDimension : viewpointlist){
            String number = viewpointDimension.getDimension().getNumber();
            if(DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
                    || DimTypesEnum.CHANGETYPE.getNumber().equals(number) || DimTypesEnum.MYCOMPANY.getNumber().equals(number)
                    || (userdefinedDim.size() > 0 && userdefinedDim.containsKey(number))){
                Set<String> linkMemNumbers = getLinkMemNumbers(modelid, userdefinedDim, number, viewpointDimension, linkmappingEntry);
                if(!linkMemNumbers.contains(viewpointDimension.getMember().getNumber())){
                    return false;
                }
            }
        }
        return hitview;
    }

    /**
     * A page dimension can offer several members, so each one is expanded to its detail numbers,
     * and the mapping's range must contain all of them. For example, a page range of {A1, A2}
     * against a mapping range of {A1, A2, A3} passes, but adding A4 to the page fails.
     */
    private static boolean isHitPageDim(Object modelid, Map<String, String> userdefinedDim, TemplateModel tm,
                                        DynamicObject linkmappingEntry) {
        boolean hitpage = true;
        List<PageDimensionEntry> pagelist = tm.getPageDimensionEntries();
        for(PageDimensionEntry pageDimension : pagelist){
            String number = pageDimension.getDimension().getNumber();
            if(DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
                    || DimTypesEnum.CHANGETYPE.getNumber().equals(number) || DimTypesEnum.MYCOMPANY.getNumber().equals(number)
                    || (userdefinedDim.size() > 0 && userdefinedDim.containsKey(number))){

                Set<String> linkMemNumbers = getLinkMemNumbers(modelid, userdefinedDim, number, pageDimension, linkmappingEntry);
                Set<String> memNumbers = getMemNumbers(modelid, number, userdefinedDim, pageDimension);
                if(!linkMemNumbers.containsAll(memNumbers)){
                    return false;
                }
            }
        }
        return hitpage;
    }

    private static void hitRowColDim(Object modelid, Map<String, String> userdefinedDim, TemplateModel tm,
                                     DynamicObject linkmappingEntry, Map<Long, TemplateModel> needSaveTmpl, SpreadManager sm) {
        Map<String, Set<String>> linkDimNubmersMap = new HashMap<>();
        Set<Boolean> ischanged = new HashSet<>();
        // Cells of a dynamic template are not checked. The entry id is recorded on cell (1,1) as a
        // possible match, so such templates are always queued for saving.
        if(TemplateTypeEnum.DYNA.getType() == tm.getTemplateType()){ //动态行模板，直接加可能标记
            Cell linkageCell = sm.getBook().getSheet(0).getCell(1, 1);
            String newlinkageIdMaybe = Long.toString(linkmappingEntry.getLong("entryentity.id"));
            // Prepends to an existing list: an existing value "5" with entry id 9 becomes "9,5".
            if (linkageCell.getUserObject("linkageIdsMaybe") != null && !StringUtils.isEmpty((String) linkageCell.getUserObject("linkageIdsMaybe"))) {
                newlinkageIdMaybe = newlinkageIdMaybe + "," + (String) linkageCell.getUserObject("linkageIdsMaybe");
            }
            linkageCell.setUserObject("linkageIdsMaybe", newlinkageIdMaybe); //标记可能
            ischanged.add(true);
        }else{
            // For a fixed template, each data-domain cell with members is a hit when every member
            // of a checked dimension lies in the mapping's range. Cells without members are never
            // tagged, while cells whose members are all in unchecked dimensions count as hits.
            sm.getBook().getSheet(0).iteratorCells(cell ->{
                if( cell.isMdDataDomain()){
                    boolean isHit = true;
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if(userObject != null && userObject.size() > 0){
                        ListIterator<IDimMember> idimmember = userObject.listIterator();
                        while(idimmember.hasNext()){
                            IDimMember idim = idimmember.next();
                            String number = idim.getDimension().getNumber();
                            if(DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number) ||
                                    DimTypesEnum.CHANGETYPE.getNumber().equals(number) || DimTypesEnum.MYCOMPANY.getNumber().equals(number) ||
                                    (userdefinedDim.size() > 0 && userdefinedDim.containsKey(number))){
                                // Range sets are cached per dimension number, so each dimension is
                                // queried at most once per entry and template.
                                if(null == linkDimNubmersMap.get(number)){
                                    linkDimNubmersMap.put(number,LinkageMappingServiceHelper.getRowColLinkMemNumbers(modelid, userdefinedDim, number, idim.getDimension().getNumber(), linkmappingEntry));
                                }
                                if(!linkDimNubmersMap.get(number).contains(idim.getNumber())){
                                    isHit = false;
                                    break;
                                }
                            }
                        }
                        if(isHit){
                            ischanged.add(true);
                            String newlinkageId = Long.toString(linkmappingEntry.getLong("entryentity.id"));
                            if(cell.getUserObject("linkageIds")!=null && !StringUtils.isEmpty((String)  cell.getUserObject("linkageIds")) ){
                                newlinkageId = newlinkageId +"," +  (String)  cell.getUserObject("linkageIds");
                            }
                            cell.setUserObject("linkageIds", newlinkageId); //标记完全
                        }
                    }
                }
            });
        }

        // After at least one tag, a fixed template also records this entry on cell (1,1) under
        // "linkageIdsMay". The template is then reserialized and queued under its id, and a later
        // entry for the same template overwrites the same map slot with the same model.
        if(ischanged.size() >  0){
            if(TemplateTypeEnum.DYNA.getType() != tm.getTemplateType()){
                Cell linkageCell = sm.getBook().getSheet(0).getCell(1, 1);
                String newlinkageIdMay = Long.toString(linkmappingEntry.getLong("entryentity.id"));
                if (linkageCell.getUserObject("linkageIdsMay") != null && !StringUtils.isEmpty((String) linkageCell.getUserObject("linkageIdsMay"))) {
                    newlinkageIdMay = newlinkageIdMay + "," + (String) linkageCell.getUserObject("linkageIdsMay");
                }
                linkageCell.setUserObject("linkageIdsMay", newlinkageIdMay);
            }
            tm.setRptData(JsonSerializerUtil.toJson(sm));
            needSaveTmpl.put(tm.getId(),tm);
        }
    }

    //获取用联查映射编辑后的维度成员，加入明细和范围
    private static Set<String> getLinkMemNumbers(Object modelid, Map<String, String> userdefinedDim, String number,
                                                 BaseEntry dimension, DynamicObject linkmappingEntry) {
        // Builds three entry field paths for the dimension. A user-defined value "dim2" gives
        // userdefined2.number, userdefined2.id and userdefinedrange2. Intercompany gives
        // intercompany.number, intercompany.id and intercompanyrange. Any other dimension uses its
        // number in lower case, e.g. xyz.number and xyzrange. The mapping's member and range code
        // are then expanded into member numbers.
        String numberStr = userdefinedDim.get(number);
        String queryNubmer = "entryentity."+(userdefinedDim.size() > 0 && null != numberStr ? "userdefined"+numberStr.replace("dim", "") : DimTypesEnum.INTERCOMPANY.getNumber().equals(number) ? "intercompany" :  number.toLowerCase(Locale.ENGLISH))  + ".number";
        String queryid = "entryentity."+(userdefinedDim.size() > 0 && null != numberStr ? "userdefined"+numberStr.replace("dim", "") : DimTypesEnum.INTERCOMPANY.getNumber().equals(number) ? "intercompany" :  number.toLowerCase(Locale.ENGLISH))  + ".id";
        String queryRange = "entryentity."+(userdefinedDim.size() > 0 && null != numberStr ? "userdefinedrange"+numberStr.replace("dim", "") : (DimTypesEnum.INTERCOMPANY.getNumber().equals(number) ? "intercompany" :  number.toLowerCase(Locale.ENGLISH)) + "range");
        Long linkid =  linkmappingEntry.getLong(queryid);
        String linkNumber = linkmappingEntry.getString(queryNubmer);
        int linkRange = linkmappingEntry.getInt(queryRange);

        Set<String> memNumbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                dimension.getDimension().getMemberEntityNumber(),
                linkid, linkNumber, linkRange, String.valueOf(modelid),DetailTypeEnum.OTHERS);

        return memNumbers;
    }

    //获取页面初始化的维度成员
    private static Set<String> getMemNumbers(Object modelid, String number, Map<String, String> userdefinedDim,
                                             PageDimensionEntry dimension) {
        // Unions the detail numbers of all page members: user-defined dimensions use the keys of
        // getDetailNumbers, and other dimensions use queryMemberNumbersByRange with each member's
        // scope.
        Set<String> memNumbers = new HashSet<>();

        dimension.getMembers().forEach(e -> {
            if (userdefinedDim.containsKey(number)) {
                memNumbers.addAll(QueryMemberDetailsHelper.getDetailNumbers(dimension.getDimension().getMemberEntityNumber(),
                        e.getId(), e.getScope(), String.valueOf(modelid), DetailTypeEnum.OTHERS).keySet());
            } else {
                memNumbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        dimension.getDimension().getMemberEntityNumber(),
                        e.getId(), e.getNumber(), e.getScope(), String.valueOf(modelid),DetailTypeEnum.OTHERS));
            }
        });
        return memNumbers;
    }
}
