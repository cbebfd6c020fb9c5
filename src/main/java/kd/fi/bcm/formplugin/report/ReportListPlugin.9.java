package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.TemplateUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList, MainPage {

    /**
     * Fully qualified because the imported TemplateUtil is the formplugin class with the same
     * simple name.
     */
    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

    /**
     * Walks the subtree depth first, adding children before their parent. orgIds gets every node,
     * while orgIdsWithoutShareNode leaves out shared nodes. A null or empty child list marks a
     * leaf.
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) {
            for (ITreeNode treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }
        orgIds.add(orgroot.getId());
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())){
            orgIdsWithoutShareNode.add(orgroot.getId());
        }
    }

    boolean initTempTree_BeforeOrgTree = false;

    /**
     * 处理是否是模板可见范围内的维度处理
     *
     * @param dimensionPairList
     * @param templateModel
     * @param isNewModel
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList,TemplateModel templateModel, boolean isNewModel) {
        DynamicObject sel_org = getSelectedEntity();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        //判断选中组织是否在模板可见范围内
        if (sel_org != null) {
            // An org selected outside the template's entity view range ends the check at once with
            // true. With no org selected, only the dimension F7 values are checked.
            boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", templateModel, sel_org.getLong("id"));
            if (!isInnerRange) {
                return true;
            }
        }
        for (int i = 0; i < dimensionPairList.size(); i++) {
            // 非按维度保存时排除情景
            if (templateModel.isSaveByDim() ||!DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2) ) {
                String f7Key = (String) dimensionPairList.get(i).p1;
                DynamicObject dy = (DynamicObject) getModel().getValue(f7Key);
                // Empty F7 fields are not checked and count as in range.
                if (dy != null) {
                    boolean isInnerRange = TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                            Long.valueOf(dy.getLong("id")));

                    //币别
                    if (f7Key.equals("currency")) {
                        // When the template tree is built before the org tree, the currency is not
                        // checked at all. Continue also skips the year/period fallback and the
                        // final range test for this pair.
                        if (initTempTree_BeforeOrgTree) {
                            continue;
                        }
                        if (!"DC".equals(dy.getString("number")) && !"EC".equals(dy.getString("number"))) {//非本币币别需要过滤到
                            isInnerRange = TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                                    Long.valueOf(dy.getLong("id")));
                        } else if (ThreadCache.get("org_curr") != null) {
                            Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
                            if(sel_org != null) {
                                DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                                Long curId = null;
                                if (cyDy != null) {
                                    curId = cyDy.getLong("id");
                                } else {
                                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
                                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), node.getCurrency());
                                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            curId = currencyNode.getId();
                                        }
                                    }
                                }
                                if (curId != null) {//结合组织本位币判断是否在范围内
                                    // This only widens the result; an in-range result is never
                                    // cleared here.
                                    isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY((String) dimensionPairList.get(i).p2,
                                            templateModel, dy.getLong("id"), curId );
                                }
                            }
                        }
                    }
                    // 新版模板下，年/期间不在范围内时，按当前年/上年（当前期间/上期）判断
                    if (isNewModel && f7Key.equals("year")) {
                        // A year outside the range is still accepted when the template range holds
                        // the CurrentYear or LastYear member, looked up by number within the
                        // template's model.
                        if (!isInnerRange) {
                            boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber((String) dimensionPairList.get(i).p2, "CurrentYear", Long.valueOf(templateModel.getModelId())))
                                    || TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber((String) dimensionPairList.get(i).p2, "LastYear", Long.valueOf(templateModel.getModelId())));
                            isInnerRange = isCurrentOrLastYear;
                        }
                    } else if (isNewModel && f7Key.equals("period")) {
                        // The same fallback applies to periods, using the CurrentPeriod or
                        // LastPeriod member.
                        if (!isInnerRange) {
                            boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber((String) dimensionPairList.get(i).p2, "CurrentPeriod", Long.valueOf(templateModel.getModelId())))
                                    || TemplateRangeService.isInnerRange((String) dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber((String) dimensionPairList.get(i).p2, "LastPeriod", Long.valueOf(templateModel.getModelId())));
                            isInnerRange = isCurrentOrLastPeriod;
                        }
                    }
                    // One out-of-range dimension is enough; true means the page values do not fit
                    // the template range.
                    if (!isInnerRange) return true;
                }
            }
        }
        // All non-empty dimensions are in range.
        return false;
    }

    /**
     * 处理组织在模板/过滤维设置范围内的处理
     *
     * @param orgId
     * @param templateModel
     *
     */
    private boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        // Without an entity filter dimension every org passes.
        if (!templateModel.getFilterDimensionEntries().isEmpty() && (templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber())))) {
            TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
            //处理组织在维设置范围内的处理
            TemplateRangeService.handleFilterDimRange(status,  "bcm_entitymembertree", templateModel, orgId, null);

            //判断是否在组织属性范围内
            TemplateRangeService.handleFilterPropRange(status,  "bcm_entitymembertree", templateModel, orgId, null);
            return status.isInner();

        } else {
            return true;
        }
    }

    /**
     * 取组织成员叶子状态
     * @param ids
     * @return
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        //取entity的数据是否叶子
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0;
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node =
                    MemberReader.findMemberById(((DynamicObject) getModel().getValue("model")).getLong("id"),"bcm_entitymembertree",id);
            leafInfo.put(id, node.isLeaf());

            // A shared node also records the leaf state of the member it was copied from, so
            // lookups by the source id work even when that id is not in ids. A copyfrom id of 0
            // means there is no source.
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId, MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }
        }
        return leafInfo;
    }

    /**
     * 根据number获取
     * @param entity
     * @param number
     * @param modelId
     * @return
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {

        // The id is cached for the current thread under "id:" + entity + "|" + number, so repeated
        // lookups skip the load.
        return ThreadCache.get("id:" + entity + "|" + number, ()->{
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
            return at.getLong("id");
        });
    }
    /**
     * 为状态按钮设定数量
     * @param reportList
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        // Counts are set on the full list before removeNotInCheckboxs drops unticked statuses, so
        // each label shows the total for its status, not only the rows left visible.
        setReportStatusCheckboxCount(reportList);
        removeNotInCheckboxs(reportList);
        cacheCheckBox();
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // In the user task tab the template-to-org map comes from the task's reports instead of
        // the template distribution.
        if (isTabUserTask()) {
            return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
        }
        // modelId may be any object whose text parses as a long id.
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense( Long.valueOf(modelId.toString()),selectTemplateIdSet, orgRangeBsaeMembers);
    }

    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(key);
            if (iDataEntityProperty == null) {
                continue;
            }
            if ((boolean) getModel().getValue(key)) {
                boxstatus.add(rse.status());
            }
        }
        // This stores the status values as declared, not upper-cased, and does not consider
        // box_all.
        getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match ignores case and does
            // not depend on the server locale. The list is filtered in place; null is left alone.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }
    }

    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // box_all selects every status, whatever the single boxes hold.
        if ((boolean) getModel().getValue("box_all")) {
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(key);
            // Statuses that have no box_ field on this form are skipped rather than read.
            if (iDataEntityProperty == null) {
                continue;
            }
            if ((boolean) getModel().getValue(key)) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
        }
        return statusCheckbox;
    }

    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at 0, so labels of absent statuses show (0) and the increment below
        // always finds a value.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            setCount("lab_all", reportList.size());
        } else {
            setCount("lab_all", 0);
        }
        setStatusCountLabel(statusCountMap);
    }

    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    private void setCount(String labelName, int count) {
        Label lab = (Label) getControl(labelName);
        if (lab != null) {
            // Counts use full-width brackets, so 12 is shown as （12）. A label missing from the
            // form is skipped.
            lab.setText("（" + count + "）");
        }
    }



    private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner, Map<Long, DynamicObject> org_curr, Long defCpId) {
        // An entity with no currency entry counts as out of range and leaves toDel_rpts untouched.
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));

        // These maps must already be in the thread cache for this request. Every report id mapped
        // to the entity in rptId2OrgIds must also have an entry in rptId2CYIds, since its value is
        // unboxed to a long.
        Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds");
        Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds");
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

        //该组织下币别与组织币别不一致的报表加入待删除集合toDel_rpts
        for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet()) {
            // Reports of this entity whose currency differs from the entity's own currency are
            // queued in toDel_rpts, whatever range result is returned below.
            if (entry.getValue().equals(entityId)) {
                long reportCurrencyId = rptId2CYIds.get(entry.getKey());
                if (definiteCurrencyId != reportCurrencyId) {
                    toDel_rpts.add(entry.getKey());
                }
            }
        }


        //判断是否需要跳过币别过滤
        String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));
        // The range result is memoized per currency number in iscurrencyinner, so entities sharing
        // a currency are checked only once per map the caller passes in.
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            //判断当前币别是否在模板依据维是否可见
            //获取组织默认币与模板的交集
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            iscurrencyinner.put(currencyNum,isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, DynamicObject reportObject, List<DynamicObject> reportList, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Map<Long, Long> existSource2Right, Long firVerTmpId) {
        F7idMap = getF7id(F7idMap);
        // No row is added when the F7 ids cannot be resolved or no org currency map is given.
        if (F7idMap == null) {
            return;
        }
        if(orgmap == null || orgmap.isEmpty()){
            return;
        }

        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());

        reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

        if (reportObject != null) {
            reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));

            reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));

            //分批退回人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
            //分批退回时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
            //退回次数
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
            //报送人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
            //报送时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
            //报送次数
            reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
            //初次报送时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
            //完整性时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
            //完整性人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity","template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));

            // An existing report is copied as is, and its id is queued in toDel_rpts, which must
            // already be in the thread cache.
            toDel_rpts.add(reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
        }
        // With no report yet, a placeholder row in UNWEAVE status is built for the entity. Its
        // template is mapped through existSource2Right when it has an entry, otherwise templateid
        // is kept.
        if (reportObject == null) {
            reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
            reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
            reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());

            reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
            reportListObject.set(getDTProperty("bcm_reportlistentity","template", reportListObject),   existSource2Right.get(templateid) != null? existSource2Right.get(templateid):templateid);

        }
        // The check status is filled for both kinds of row before the row is appended.
        buildChkStatus(F7idMap, statusMap, orgmap, isEcCurrency, firVerTmpId, reportListObject);
        reportList.add(reportListObject);
    }

    private void buildChkStatus(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
        // 回填核对状态
        if (F7idMap != null) {
            long curid = F7idMap.get("currencyf7id");
            long entityId = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
            // With EC currency, the currency id is replaced by the entity's own currency from
            // orgmap.
            if (isEcCurrency && orgmap.get(entityId) != null) {
                curid = orgmap.get(entityId).getLong("id");
            }
            // isEC also holds when the chosen currency equals the entity's own currency.
            boolean isEC = isEcCurrency || (orgmap.get(entityId) != null &&
                    curid == orgmap.get(entityId).getLong("id"));
            // When no consolidation scheme is selected, "0" is passed.
            String cslSchemeId = getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id");
            Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), firVerTmpId, String.valueOf(curid), statusMap, isEC);

            // p1 goes to checkresult and p2 goes to chkresult.
            reportListObject.set("checkresult", status.p1);
            reportListObject.set("chkresult", status.p2);
        }
    }
}
