package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
		TabSelectListener, TreeNodeClickListener, IRefreshList,RowClickEventListener,EntryGridBindDataListener {

    /**
     * Writes each share ratio into the row of entryentity1 that holds the same relation, or into
     * entryentity3 if none does. The row index is seq - 1 because seq starts at 1. The minority
     * ratio is 100 minus the value, so 60 gives 40.
     */
    private void resetBigDecimal(Map<Long, BigDecimal> map) {
        Iterator<Map.Entry<Long, BigDecimal>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();

            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection coll2 = this.getModel().getEntryEntity("entryentity3");

            boolean flag = false;
            for(DynamicObject dy : coll) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if(invId.equals(id)) {
                    this.getModel().setValue("confirmscale1", value, index-1);
                    this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index-1);
                    // Removing the matched entry empties the caller's map as ids are found, so
                    // after the call the map holds only ids that matched no row in entryentity1 or
                    // entryentity3.
                    it.remove();
                    flag = true;
                    break;
                }
            }
            // The entryentity3 search runs only when no row in entryentity1 matched, so an id
            // present in both grids updates only the first one.
            if(!flag) {
                for(DynamicObject dy : coll2) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if(invId.equals(id)) {
                        this.getModel().setValue("confirmscale3", value, index-1);
                        this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index-1);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the boolean field Key on the entryentity2 row whose relation id matches each entry.
     * Matched entries are removed from the map.
     */
    private void resetButton(Map<Long, Boolean> map, String Key) {
        Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator();
        while(it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            boolean usedInvRule = en.getValue();

            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity2");
            for(DynamicObject dy : coll) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if(invId.equals(id)) {
                    this.getModel().setValue(Key, usedInvRule, index-1);
                    it2.remove();
                    break;
                }
            }
        }
    }

    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        return this.calculateShareRela(isCalcStaticstock,isCalcdynamicStock,calcType,calcRange, true);
    }

    /**
     * 选中树节点后刷新单据列表数据
     *
     */
    private void refreshBillListByTabKey(String orgId) {
        // An empty orgId is passed through as the filter value, because parsing an empty string as
        // a long would throw.
        QFilter qf = new QFilter("orgunit", QCP.equals, StringUtils.isNotEmpty(orgId) ? this.getEntityBaseMemberId(Long.parseLong(orgId)) : orgId);
        qf.and("isdelete", QCP.equals, "0");
        this.refreshBillList(qf);
        refillChangeValue();
    }

    /**
     * A null model clears the tree and drops the cached delete-permission state that belonged to
     * it.
     */
    private void refreshTree(String modelid) {
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 刷新单据列表数据
     *
     *
     * @param qc 过滤条件
     */
    private void refreshBillList(QFilter qc) {

        this.getView().setEnable(this.focusNodeWritePerm(), new String[]{"btn_save"});

        // All detail grids and the merge grid are cleared first, so rows from the previously
        // selected node never mix with the new data.
        for (int i = 1; i <= 25; i++) {
            this.getModel().deleteEntryData("entryentity" + i);
        }
        this.getModel().deleteEntryData("mergeentry");

        DynamicObject[] collection = this.getInvData(qc);
        // Names are adjusted before genEntity builds the rows, so the grids show the
        // period-specific names.
        changeNameByFyandPeriod(collection);
        this.genEntity(collection);

        chkInvesteeDataNotice(collection);
        loadMergeData();
        //填充合并结构信息
        fillMergeStructInfo();
        refreshDynamicStockRadio();
        setCurrentSharecase();
        // Both flags are reset last, so the reload itself is not reported as an unsaved change.
        this.setDataChanged(Boolean.FALSE);
        this.getModel().setDataChanged(false);

    }

    private void setCurrentSharecase() {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        String orgid = (String) this.getPageCache().get("nodeSelected");
        // Without a scenario or a selected node, the label keeps its previous text. It also stays
        // unchanged when no share case is found.
        if (Objects.isNull(scenario) || StringUtils.isBlank(orgid)) return;

        Map<Long, Long> orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(this.getModelId(), scenario.getLong("id"), Sets.newHashSet(LongUtil.toLong(orgid)));
        Long caseId = orgToCaseMap.get(LongUtil.toLong(orgid));

        DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number,name", new QFilter[]{new QFilter("id", "=", caseId)});

        if (Objects.nonNull(shareCase)) {
            // The first item of this container is expected to be the label that shows the current
            // case.
            List<Control> advconsummarypanelap = this.<Container>getControl("advconsummarypanelap8").getItems();
            Label sharecaseLabel = (Label) advconsummarypanelap.get(0);
            String labaltext = String.format(ResManager.loadKDString("当前方案：%s", "InvRelationSearchPlugin_116", "fi-bcm-formplugin", new Object[0]), shareCase.getString("number") + " " + shareCase.getString("name"));
            sharecaseLabel.setText(labaltext);
        }

    }

    /**
     * Returns an empty collection when no organization is selected or when model, year, scenario
     * or period is empty.
     */
    private DynamicObjectCollection queryDynamicStockRadio(final String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        final Long selectedOrgId = this.selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }

        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");

        if (model == null || year == null || scenario == null || period == null) {
            return result;
        }

        final long yearId = year.getLong("id");
        final long scenarioId = scenario.getLong("id");
        final long periodId = period.getLong("id");

        // "-1" means no status filter and passes an empty status list. Any other value restricts
        // the query to that single status.
        if ("-1".equals(status)) {
            return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }
        return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
    }

    /**
     * Returns null when no node is selected or checkValue fails. Otherwise it returns the base
     * member id of the selected node.
     */
    private Long selectedOrgBaseId() {
        String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    private void refreshDynamicStockRadio() {
        this.getModel().deleteEntryData("entryentity100");
        DynamicObjectCollection doc = this.queryDynamicStockRadio("0");
        final Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(doc);

        // Sorting by seqnum before the rows are created makes grid order follow seqnum. The lookup
        // map was built from the same records, so its content is unaffected by the sort.
        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (!doc.isEmpty()) {
            // beginInit and endInit bracket the batch fill, so the values are loaded as initial
            // data rather than applied as row-by-row edits.
            this.getModel().beginInit();
            int row = 0;
            this.getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            this.getView().setVisible(DebugServiceHelper.isDebugInvElim(), new String[]{"investcase100"});
            for (final DynamicObject dynaObj : doc) {
                // Rows with no share case (id 0) were entered by hand and stay editable. Rows
                // generated from a share case lock the party and change-type fields.
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                this.getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                this.getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                this.getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                this.getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                this.getView().setEnable(isMannal, row, new String[]{"shareholder100", "investeecompany100", "changetype"});

                this.getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                this.getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                this.getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                this.getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                this.getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                this.getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                this.getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                this.getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);
                this.getModel().setValue("investcase100", dynaObj.get("sharecase"));

                final Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dynaObj, temId2Dy, this::findTempByNumberAndGroupId);
                // Copied into a final local because the lambdas below capture it while row keeps
                // advancing.
                final int currentRow = row;
                InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (txt, cfg, cfgNumber) -> _lambda$refreshDynamicStockRadio$108(currentRow, (String) txt, (String) cfg, (String) cfgNumber));
                InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (txt, cfg, cfgNumber) -> _lambda$refreshDynamicStockRadio$109(currentRow, (String) txt, (String) cfg, (String) cfgNumber));

                row++;
            }
            this.getModel().endInit();
        }
        // The grid is refreshed even when nothing was loaded, so the rows deleted above disappear
        // from view.
        this.getView().updateView("entryentity100");
    }

    /**
     * The row-level enable state is applied again whenever entryentity100 binds. This uses the
     * same rule as the refresh: rows without a share case are editable.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if ("entryentity100".equals(((EntryGrid) e.getSource()).getEntryKey())) {
            for (final RowDataEntity row : e.getRows()) {
                DynamicObject  dynaObj = (DynamicObject) row.getDataEntity();
                boolean isMannal = dynaObj.getLong("investcase100.id") == 0;
                this.getView().setEnable(isMannal, row.getRowIndex(),new String[]{"shareholder100", "investeecompany100", "changetype"});
            }
        }
    }

    /**
     * Replaces shareholder and investee names in place with the names valid for the chosen year
     * and period. Only records that have both ends are touched. It returns unchanged when there
     * are no records, when year or period is empty, or when no node is selected.
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        if (collection.length == 0) {
            return;
        }
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();

        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if(shareholder!=null && investeecompany!=null) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });


        String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),"bcm_entitymembertree","number,longnumber, storagetype, copyfrom.storagetype");

        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number","in",numbers));
        qf.add(new QFilter("model","=", this.getModelId()));
        // The "!%" suffix limits the query to members below the selected node, not the node
        // itself.
        qf.add("longnumber", QCP.like, unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent", qf.toArray());
        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, period.getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);

        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // These are descendants that the merge structure for this scenario, year and period
        // filters out. With ids {1,2,3} and effids {1,3}, the result is {2}, and investee 2 keeps
        // its stored name.
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
        Map<String,String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,  year.getString("number"), period.getString("number"),scenarioId);

        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if(shareholder!=null && investeecompany!=null) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = coll.getString("shareholder.name");
                }
                // The investee name falls back to the stored name when no versioned name exists,
                // or when the investee is outside the effective merge structure.
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = coll.getString("investeecompany.name");
                }
                shareholder.set("name",shareholderName);
                investeecompany.set("name",investeecompanyName);
            }
        });
    }

    /**
     * load合并报表数据
     */
    private void loadMergeData() {
        // Adds no merge row when no node is selected, when the node lacks read-write permission,
        // when the org record is missing, or when scenario, year or period is empty.
        String orgid = (String) this.getPageCache().get("nodeSelected");
        if (orgid == null) {
            return;
        }

        if (!checkOrgMemberIsReadWrite(orgid)) { // 判断组织成员是否有读写权限
            return;
        }

        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj == null) {
            return;
        }

        String model = (String) this.getPageCache().get("KEY_MODEL_ID");

        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        if (scenario == null || year == null || period == null) {
            return;
        }

        ArrayList<String> orgs = new ArrayList<>();
        orgs.add(orgobj.getString("number"));
        orgs.add(orgobj.getString("parent.number"));
        orgs.add(orgobj.getString("ctrlorg.number"));

        Map<String,String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject)orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"),scenario.getLong("id"));

        this.getModel().createNewEntryRow("mergeentry");

        // Row 0 is the row just created, because refreshBillList clears mergeentry before this
        // runs.
        DynamicObject entryentity = this.getModel().getEntryRowEntity("mergeentry" ,0);
        entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)),orgobj.getString("number")).getId());
        entryentity.set("orgnumber", orgobj.get("number"));
        entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
        entryentity.set("parentorgnumber", orgobj.get("parent.number"));
        entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
        entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
        entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

        // Used when no bcm_mergesetentity record exists for this org, model, scenario, year and
        // period.
        Object mergedatasource = "1"; // 默认值

        QFBuilder qf = new QFBuilder("org", QCP.equals, entryentity.getLong("orgid"));
        qf.add("model", QCP.equals, LongUtil.toLong(model));
        qf.and("scenario", QCP.equals, scenario.getPkValue());
        qf.and("year", QCP.equals, year.getPkValue());
        qf.and("period", QCP.equals, period.getPkValue());

        DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
        if (mergeobj != null) { // bcm_mergesetentity单据中已有维护数据，读取来显示
            mergedatasource = mergeobj.get("mergedatasource");
            entryentity.set("modifier", mergeobj.get("modifier"));
            entryentity.set("modifytime", mergeobj.get("modifytime"));
        }
        entryentity.set("mergedatasource", mergedatasource);

        // A fresh load discards any pending merge-scope change flag from the previous save.
        this.getPageCache().remove("changedOrgMerge"); // 清除前次保存合并范围修改的状态
        this.getView().updateView("mergeentry");
    }

}
