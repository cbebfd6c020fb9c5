package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private static String spreadKey = "report";
    /**
     * Dimensions whose expandable members still get the default scope instead of the
     * include-children scope.
     */
    private static final Set<String> doNotIncludeSub = new HashSet<>(Arrays.asList("Account", "ChangeType", "Currency", "Process", "AuditTrail"));

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets its own copy of the entity type instead of sharing the original
            // instance.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Set<String> getProperties(DynamicObject dim) {
        Set<String> proSet = new HashSet<>();
        for(IDataEntityProperty pro : dim.getDataEntityType().getProperties()) {
            proSet.add(pro.getName());
        }
        return proSet;
    }

    private String addAggoprt(String entityNumber, Sheet sheet, int rowNum, String aggoprt, String displayContent, String number) {
        Set<String> notShowAggSet = getNotShowAggSet();
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        if (StringUtils.isNotEmpty(aggoprt) && !notShowAggSet.contains(entityNumber)) {
            if ("bcm_processmembertree".equals(entityNumber)) {
                // In the process dimension, DIF always shows the add sign. Other members add only
                // when the row currency equals the cached parent currency, and otherwise show
                // skip. The sheet must have a Currency column.
                if ("DIF".equals(number)) {
                    return AggOprtEnum.ADD.getMiniDesc() + displayContent;
                }
                if (sheet.getCell(rowNum, columnIndexMap.get("Currency")).getValue().toString().equals(getPageCache().get("fatherCurrency"))) {
                    return AggOprtEnum.ADD.getMiniDesc() + displayContent;
                }
                return AggOprtEnum.SKIP.getMiniDesc() + displayContent;
            }
            if (StringUtils.isNotEmpty(aggoprt)) {
                return AggOprtEnum.getAggOprtEnumBySign(aggoprt).getMiniDesc() + displayContent;
            }
        }
        return displayContent;
    }

    private Set<String> getNotShowAggSet() {
        Set<String> notShowAggSet = new HashSet<>();
        notShowAggSet.add("bcm_entitymembertree");
        notShowAggSet.add("bcm_currencymembertree");
        if (!isDifModel()) {
            // The process aggregation sign is shown only in a DIF model.
            notShowAggSet.add("bcm_processmembertree");
        }
        return notShowAggSet;
    }

    private void setToOrgCell(String clickDimName, Map<String, Integer> columnIndexMap, Sheet sheet,Cell clickCell,int rowNumber,int inserRowNum) {
        // Applies only while organizations are unfolded and the click came from Process or
        // AuditTrail. The inserted entity cell is indented under the clicked row's entity cell.
        if (isOrgUnfold()
            && isProcessOrAuditTrailUnfold(clickDimName)  ) {
            int colNum = columnIndexMap.get("Entity");
            Cell cell = sheet.getCell(inserRowNum, colNum);
            Cell parentCell = sheet.getCell(rowNumber, colNum);
            SearchHelper.setCellIndent(this.getClientViewProxy(), spreadKey,parentCell,cell);
            // The parent's flag and cell are stored on the clicked cell only when the parent
            // carries a flag.
            if ( parentCell.getUserObject("cellFlag")!= null) {
                clickCell.setUserObject("openParent", parentCell.getUserObject("cellFlag"));
                clickCell.setUserObject("parentCell", parentCell);
            }
        }
    }

    private boolean isNeedAddPlus(String unfoldFiled,String clickDimName) {
        // Returns false only for Entity clicked with Process unfolded, or for Process, AuditTrail
        // or Entity clicked with Entity unfolded. For example, clicking Account with Entity
        // unfolded gives true.
        if ("Entity".equalsIgnoreCase(clickDimName) && "Process".equalsIgnoreCase(unfoldFiled)){
            return false;
        }
        if ((!"Process".equalsIgnoreCase(clickDimName) && !"AuditTrail".equalsIgnoreCase(clickDimName) && !"Entity".equalsIgnoreCase(clickDimName)) || !"Entity".equalsIgnoreCase(unfoldFiled))
            return true;
        return false;
    }
    /**
     * 从数据库获取维度信息
     */
    private Map<String, Object> getMemberFromDB(
        List<Map<String, Object>> selectDimCell) {
        Map<String, Object> params = new HashMap<>(16);
        for (Map<String, Object> map : selectDimCell) {
            this.buildParams(params, map);
        }
        return getDimMember(params, null);
    }

    /**
     * 从单元格数据获取维度信息
     */
    private Map<String, Object> getMemberFromJson(
        List<Map<String, Object>> selectDimCell) {
        Map<String, Object> params = new HashMap<>(16);
        for (Map<String, Object> map : selectDimCell) {
            // Unlike buildParams, a later cell overwrites an earlier value for the same dimension
            // instead of being joined.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String dimName = entry.getKey();
                if ("cellValue".equalsIgnoreCase(dimName)) {
                    continue;
                }
                params.put(dimName, entry.getValue());
            }
        }
        return params;
    }

    /**
     * 页面上的维度查询
     */
    private Map<String, Object> getPageMemberFromDB(
        Map<String, Object> commonMemberList,
        Map<String, Long> orgNumberIdMap) {
        return getDimMember(this.buildParams(new HashMap<>(16), commonMemberList),
            orgNumberIdMap);
    }

    /**
     * 根据组装好的params查询维度成员
     */
    private Map<String, Object> getDimMember(Map<String, Object> params,
                                             Map<String, Long> orgNumberIdMap) {
        Map<String, Object> result = new HashMap<>(16);
        // The model custom parameter must be present and boxed as a Long, otherwise this cast
        // fails.
        long modelId = (long)this.getView().getFormShowParameter().getCustomParam("model");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String dimNumber = entry.getKey();
            // 期间
            if ("Year".equalsIgnoreCase(dimNumber)
                    || "Period".equalsIgnoreCase(dimNumber)
                    || "Scenario".equalsIgnoreCase(dimNumber)) {
                continue;

            } else if ("Entity".equalsIgnoreCase(dimNumber)) {
                // 单位
                String[] entityNumber = entry.getValue().toString().split(",");
                List<Pair<String, String>> pairs = handleEntityNumber(entityNumber);
                for(Pair<String, String> pair : pairs) {
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("number", "in", pair.p2);
                    Long entitySchemeId = 0L;
                    if (StringUtils.isNotEmpty(pair.p1)){
                        qFilter.and("parent.number", "in", pair.p1);
                        IDNumberTreeNode entity =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),pair.p1+'_'+pair.p2);
                        entitySchemeId = (Long)entity.getProperty("cslscheme.id");
                    }
                    // When organization ids are supplied, they alone narrow the query and no
                    // scheme or storage-type filter is added.
                    if (orgNumberIdMap != null) {
                        qFilter.and("id", "in", orgNumberIdMap.values());
                    } else {
                        Object schemeIdObj = this.getView().getFormShowParameter()
                                .getCustomParam("schemeId");
                        if (schemeIdObj instanceof Long) {
                            long schemeId = (long)schemeIdObj;
                            // A member with a parent and a positive consolidation scheme of its
                            // own overrides the page scheme, so each parent/child pair is filtered
                            // by the scheme of that member.
                            if(StringUtils.isNotEmpty(pair.p1)&&schemeId != entitySchemeId && entitySchemeId >0L){
                                schemeId = entitySchemeId;
                            }
                            // A non-positive scheme, or none at all, falls back to excluding
                            // shared-storage members.
                            if (schemeId > 0) {
                                qFilter.and("cslscheme", "=", schemeId);
                            } else {
                                qFilter.and("storagetype", "!=",
                                        StorageTypeEnum.SHARE.index);
                            }

                        } else {
                            qFilter.and("storagetype", "!=",
                                    StorageTypeEnum.SHARE.index);
                        }
                    }

                    DynamicObjectCollection col = QueryServiceHelper.query(
                            DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
                            "id,number,name,isleaf,storagetype,level,dseq",
                            new QFilter[] {qFilter});
                    for (DynamicObject obj : col) {
                        // Results are keyed "dimension,memberNumber", for example "Entity,E01".
                        // Rows with the same number overwrite each other, so the same child
                        // queried under two parents keeps only the last row.
                        result.put(dimNumber + "," + obj.getString("number"), obj);
                    }
                }

                continue;

            } else {
                // 其它维度
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "in", entry.getValue().toString().split(","));
                qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
                // User-defined dimensions share one member table, so the dimension number must
                // also match.
                if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))) {
                    qFilter.and("dimension.number", "=", dimNumber);
                }
                DynamicObjectCollection col = QueryServiceHelper.query(
                        DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
                        "id,number,name,isleaf,storagetype,level,dseq",
                        new QFilter[] {qFilter});
                for (DynamicObject obj : col) {
                    result.put(dimNumber + "," + obj.getString("number"), obj);
                }
            }
        }
        return result;
    }

    private List<Pair<String, String>> handleEntityNumber(String[] entityNumbers) {
        List<Pair<String, String>> pairs = new ArrayList<>(2);
        for (int i=0;i<entityNumbers.length;i++) {
            String entityNumber = entityNumbers[i];
            if (entityNumber.split("_").length >1){
                // A composite "parent_child" entity number becomes the pair (parent, child). For
                // example, "P1_E01" gives (P1, E01). Only the first two segments are kept, so
                // "A_B_C" gives (A, B).
                Pair<String, String> one = new Pair(entityNumber.split("_")[0], entityNumber.split("_")[1]);
                pairs.add(one);
            } else {
                // A plain number gets an empty parent, which later skips the parent filter and the
                // scheme lookup.
                Pair<String, String> one = new Pair("", entityNumber);
                pairs.add(one);
            }
        }
        return pairs;
    }

    /**
     * 组装出维度和维度成员的集合
     */
    private Map<String, Object> buildParams(Map<String, Object> params,
                                            Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String dimName = entry.getKey();
            if ("cellValue".equalsIgnoreCase(dimName)) {
                continue;
            }
            if (params.get(dimName) != null) {
                // Values for a dimension seen again are comma-joined. For example, Account "A1"
                // then "A2" gives "A1,A2". Duplicates are kept, and params is changed in place.
                params.put(dimName, params.get(dimName) + "," + entry.getValue());

            } else {
                params.put(dimName, entry.getValue());
            }
        }
        return params;
    }

    private void setTwoPoint(Sheet sheet, Map<String, Integer> columnIndexMap) {
        Map<String, Object> rangeMap = new HashMap<>(8);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), columnIndexMap.get("fMoney"));
        // Both ranges cover the full sheet height of the fMoney and rMoney columns, one column
        // each.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount());
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        Map<String, Object> rangeMap2 = new HashMap<>(8);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), columnIndexMap.get("rMoney"));
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount());
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(2);
        rangeList.add(rangeMap);
        rangeList.add(rangeMap2);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00");
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey,
            Lists.newArrayList(features));
    }

    private void setFrozen() {
        Map<String, Object> features = new HashMap<>(16);
        // Freezes one row, the header row that holds each column's dimension number.
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 0);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#ccc");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(),spreadKey, features);
    }

    private void setColumnWidth(int colSize,
                                Map<String, Integer> columnIndexMap) {
        Map<String, Object> map = new HashMap<>(16);
        int[] colIndex = new int[colSize];
        for (int i = 0; i < colIndex.length; i++) {
            // The Entity slot keeps the array default 0 instead of being left out. The Entity
            // width call runs second, so its 200 wins for that column.
            if (i != columnIndexMap.get("Entity")) {
                colIndex[i] = i;
            }
        }
        map.put("index", colIndex);
        map.put("num", 150);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(),spreadKey, map);

        Map<String, Object> map2 = new HashMap<>(16);
        int[] colIndex2 = new int[] {columnIndexMap.get("Entity")};
        map2.put("index", colIndex2);
        map2.put("num", 200);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(),spreadKey, map2);

    }



    public void openDataEntry() {
        // Without permission on the adjustment query list, the tip is shown and nothing opens.
        if(!BcmFunPermissionHelper.isHasModelFuncPermToPage(this.getModelId(), "bcm_rptadjustquery_list")){
            getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", this.getFormCustomParam("model"));
        showParameter.setCustomParam("KEY_MODEL_ID", this.getFormCustomParam("model").toString());
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        showParameter.setCustomParam("year", year.getLong("id"));
        showParameter.setCustomParam("yearName", year.getString("name"));
        // Year, period and scenario always use the same scope code, which is also the default for
        // the dimensions below.
        showParameter.setCustomParam("yearScope", "10");
        showParameter.setCustomParam("period", period.getLong("id"));
        showParameter.setCustomParam("periodName", period.getString("name"));
        showParameter.setCustomParam("periodScope", "10");
        showParameter.setCustomParam("scenario", scenario.getLong("id"));
        showParameter.setCustomParam("scenarioName", scenario.getString("name"));
        showParameter.setCustomParam("scenarioScope", "10");
        showParameter.setCustomParam("schemeId", this.getFormCustomParam("schemeId"));
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        String audiScope = "10";
        long audiMemId = 0L;
        String audiShowName = "";
        List<String> fixHead = Arrays.asList("process", "audittrail", "entity", "account", "changetype", "currency");
        // Only the first row of the selection is read. The fMoney and AuditTrail columns are
        // skipped here, and the rMoney column is skipped below.
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            if (i != columnIndexMap.get("fMoney") && i != columnIndexMap.get("AuditTrail")) {
                int rowNumber = selector.getStartRow();
                Cell tempCell = sheet.getCell(rowNumber, i);
                Cell dimCell = sheet.getCell(0, i);
                if (dimCell.getUserObject("number") != null) {
                    if (!"rmoney".equalsIgnoreCase(dimCell.getUserObject("number").toString())) {
                        String dimNum = dimCell.getUserObject("number").toString().toLowerCase(Locale.ENGLISH);
                        // Strips the leading full-width and ASCII spaces used for indentation
                        // before the expand markers are removed.
                        String realShowName = tempCell.getValue().toString().replaceAll("^[　 ]+", "");
                        String showName = realShowName;
                        // Every dimension cell in the row must carry an id and a number, or
                        // unboxing fails.
                        long memId = (long)tempCell.getUserObject("id");
                        String number = tempCell.getUserObject("number").toString();
                        showName = showName.replace("▶ ", "").replace("   ", "").replace("▽ ", "");
                        String scope = "10";
                        if (!"Entity".equalsIgnoreCase(dimNum)) {
                            if (doNotIncludeSub.stream().noneMatch(p -> {
                                return p.equalsIgnoreCase(dimNum);
                            }) && realShowName.startsWith("▶ ")) {
                                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                            } else if ("process".equalsIgnoreCase(dimNum)) {
                                // Process members other than SADJ with no translated number keep
                                // the display name. The others are replaced by the translated
                                // process's id and name.
                                if (!"SADJ".equals(number) && this.getTranslateNumber(number) == null) {
                                    showName = this.getProcessShowName(showName);
                                } else {
                                    DynamicObject obj = this.getTranslateProcess(dimNum, number);
                                    memId = obj.getLong("id");
                                    showName = obj.getString("name");
                                }
                                showParameter.setCustomParam(dimNum + "Number", number);
                                if (this.isExistAuditTrailDimension()) {
                                    Cell audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
                                    audiMemId = (long) audiCell.getUserObject("id");
                                    audiShowName = audiCell.getValue().toString().replaceAll("^[　 ]+", "");
                                    audiShowName = audiShowName.replace("▶ ", "").replace("▽ ", "").replace(" ", "");
                                    String audiNum = audiCell.getUserObject("number").toString();
                                    // An ADJE audit trail changes the audit trail scope. EJE with
                                    // one of the journal audit trails also changes the process
                                    // scope.
                                    if ("ADJE".equalsIgnoreCase(audiNum)) {
                                        audiScope = "30";
                                    }
                                    if ("EJE".equalsIgnoreCase(number) && ("ADJE".equalsIgnoreCase(audiNum) || "ManualJournal".equalsIgnoreCase(audiNum) || "AutoJournal".equalsIgnoreCase(audiNum) || "LinkageJournal".equalsIgnoreCase(audiNum))) {
                                        scope = "30";
                                    }
                                }
                            } else if (!fixHead.contains(dimNum)) {
                                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                            }
                        } else {
                            // For a relation process, the parent organization of the row's entity
                            // is passed as mergeId. The entity and its parent must exist in the
                            // model.
                            if (OrgRelaProcessMembPool.isRelaProcess(sheet.getCell(rowNumber, columnIndexMap.get("Process")).getUserObject("number").toString())) {
                                long modelId = (long)this.getFormCustomParam("model");
                                QFilter pFilter = new QFilter("model", "=", modelId);
                                pFilter.and("id", "=", memId);
                                DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.id", new QFilter[]{pFilter});
                                QFilter pFilter2 = new QFilter("model", "=", modelId);
                                pFilter2.and("id", "=", org.getLong("parent.id"));
                                DynamicObject parentOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name", new QFilter[]{pFilter2});
                                showParameter.setCustomParam("mergeId", parentOrg.getLong("id"));
                            }
                            showParameter.setCustomParam("entityNumber", number);
                        }
                        if ("ADJT".equalsIgnoreCase(number)) {
                            showParameter.setCustomParam("specialAdjt", true);
                        }
                        showParameter.setCustomParam(dimNum, memId);
                        showParameter.setCustomParam(dimNum + "Name", showName);
                        showParameter.setCustomParam(dimNum + "Scope", scope);
                    }
                }
            }
        }
        // The audit trail values are set after the loop because their column is skipped inside it.
        // They keep 0, an empty name and the default scope when there is no AuditTrail dimension.
        showParameter.setCustomParam("status", "3");
        showParameter.setCustomParam("audittrail", audiMemId);
        showParameter.setCustomParam("audittrailName", audiShowName);
        showParameter.setCustomParam("audittrailScope", audiScope);
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }
}
