/*
 * Lists where the chosen members of one consolidation dimension are used: in ownership settings,
 * in equity and share-case data, and in report templates. On open, afterCreateNewData reads the
 * model, dimension, member entity and optional member ids passed by the caller. It fills the
 * dimension combo, builds the member multi-select at runtime and, when ids were given, runs the
 * search at once. queryAllMemberRefers widens the selection to descendants and shared copies, then
 * three check methods each add at most one entry to a result map. displayResult turns that map
 * into entry rows and stores it as JSON in the page cache under "all_refer_mapped", where
 * hyperLinkClick reads it back to open a detail report. Changing the model or the dimension
 * rebuilds the member field and clears both the selection and the rows.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Description 维度成员所有引用显示
 */
public class MemberReferListPlugin extends AbstractBaseFormPlugin implements BCMBaseFunction, DynamicPage {

    /**
     * Keys of the form's fields and entry columns. MODEL_F7 is also the model column name used in
     * queries and the custom parameter that carries the model id.
     */
    private static final String MODEL_F7 = "model";
    private static final String DIM_COMB = "dimension";
    private static final String MEMBER_F7 = "member";
    /**
     * Key of the container that holds the member field built at runtime. addMemberF7ByDim also
     * uses it as the Area key when it replaces that field.
     */
    private static final String MEMBER_FLEX = "memberflex";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DIM_NAME = "dimname";
    private static final String MEM_NUM = "number";
    private static final String MEM_NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DETAIL = "detail";
    /**
     * CHECK_TYPE holds the referencing entity key (bcm_invrelation, bcm_templateentity or
     * bcm_invchangeentry), and hyperLinkClick uses it to pick the detail report. DIM_NUMBER holds
     * the member tree entity of the row.
     */
    private static final String CHECK_TYPE = "type";
    private static final String DIM_NUMBER = "dimnumber";

    /**
     * Hooks toolbar item clicks, the member picker's before-select event and hyperlink clicks on
     * the result grid to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        MulBasedataEdit base = this.getControl(MEMBER_F7);
        base.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Limits the member picker to members of the current model and of the dimension whose number
     * is in the combo, leaves out temp-saved members, and passes this plugin's name to the picker
     * form as a custom parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (MEMBER_F7.equals(key)) {
            long modelId = getModelId();
            String dimNum = (String) this.getModel().getValue(DIM_COMB);
            QFilter qf = new QFilter(MODEL_F7, "=", modelId);
            // The combo stores a dimension number, but member records reference the dimension by
            // id, so the number is resolved through MemberReader first.
            qf.and(DIM_COMB, "=", MemberReader.getDimensionIdByNum(modelId, dimNum));
            qf.and("status", "!=", StatusEnum.TempSave.toString());
            evt.getCustomQFilters().add(qf);
            evt.getFormShowParameter().setCustomParam("plugin", "MemberReferListPlugin");
        }
    }

    /**
     * The "model" and "dimension" custom parameters are cast to Long and unboxed, so opening the
     * form without them fails with a NullPointerException. The combo items for the model are
     * loaded before the dimension number is written as the combo's value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL_F7);
        // Caches the model id as text under KEY_MODEL_ID. propertyChanged rewrites the same key
        // whenever the user switches model.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.getModel().setValue(MODEL_F7, modelId);
        initDimCombValues(modelId);
        long dimId = (Long) this.getView().getFormShowParameter().getCustomParam("dimension");
        String dimNum = MemberReader.getDimensionNumById(dimId);
        this.getModel().setValue(DIM_COMB, dimNum);
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        // The member field is built from the entity name the caller passed, not from a lookup of
        // the dimension, so the caller must send the dimension's member entity.
        addMemberF7ByDim(entityName);
        // Preselected member ids are optional. When present and non-empty they fill the
        // multi-select and the search runs right away. Otherwise the user picks members and clicks
        // search.
        JSONArray jsonMemIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("memIds");
        if (jsonMemIds != null && jsonMemIds.size() > 0) {
            Long[] memIds = jsonMemIds.toArray(new Long[0]);
            if (memIds.length > 0) {
                this.getModel().setValue(MEMBER_F7, memIds);
                queryAllMemberRefers(modelId, dimId);
            }
        }
    }

    /**
     * Switching model invalidates everything tied to the old one. The dimension list is reloaded,
     * the members and result rows are cleared, the dimension falls back to the Entity dimension
     * number and the cached model id is updated. Clearing the model only shows a tip and leaves
     * the form unchanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL_F7:
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_F7);
                if (model == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "MemberReferListPlugin_0", "fi-bcm-formplugin"));
                    return;
                }
                initDimCombValues(model.getLong("id"));
                this.getModel().setValue(MEMBER_F7, null);
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                this.getModel().setValue(DIM_COMB, SysDimensionEnum.Entity.getNumber());
                this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
                break;
            // A new dimension means a different member entity, so the member field is rebuilt and
            // earlier selections and rows are dropped.
            case DIM_COMB:
                setFormIdOfMemberF7();
                break;
            default:
                break;
        }
    }

    /**
     * Search and refresh both rerun the whole lookup with the current model and the dimension id
     * resolved from the combo number. Without a model only a tip is shown.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_search".equals(itemKey) || "refresh".equals(itemKey)) {
            Object model = this.getModel().getValue(MODEL_F7);
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "MemberReferListPlugin_11", "fi-bcm-formplugin"));
                return;
            }
            long modelId = ((DynamicObject) model).getLong("id");
            String dimNum = (String) this.getModel().getValue(DIM_COMB);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            queryAllMemberRefers(modelId, dimId);
        }
    }

    /**
     * The result map was built in an earlier request, so it is read back from the page cache
     * rather than recomputed. After the JSON round trip its map keys are strings, and the lookups
     * use string keys built from the row. Rows of type bcm_invchangeentry open nothing here.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        int rowIndex = evt.getRowIndex();
        DynamicObject rowDy = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        Map<String, Object> allReferMapped = SerializationUtils.fromJsonString(this.getPageCache().get("all_refer_mapped"), Map.class);
        String type = rowDy.getString(CHECK_TYPE);
        if ("bcm_invrelation".equals(type)) {
            Map<String, List<String>> id2Mapped = (Map<String, List<String>>) allReferMapped.get(type);
            // Rebuilds the key that checkInvQuery used. A row whose member tree is the entity tree
            // maps to "org", any other to "ic", so row id 1001 on bcm_entitymembertree looks up
            // "1001!org". The value is the list of "orgunit;scenario;year;period" strings for that
            // member.
            String sign = "bcm_entitymembertree".equals(rowDy.getString(DIM_NUMBER)) ? "org" : "ic";
            List<String> memCombs = id2Mapped.get(rowDy.getLong("id") + "!" + sign);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("bcm_invrela_refreport");
            form.setCustomParam("memCombs", memCombs);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id includes the row's member id, so each member's ownership report gets its
            // own page id under this view.
            form.setPageId(this.getView().getPageId() + "_formmemrefer_" + rowDy.getString("id"));
            this.getView().showForm(form);
        } else if ("bcm_templateentity".equals(type)) {
            // In memory this map was keyed by Long member ids, but after serialization the keys
            // are strings, hence the lookup by getString. Each value maps a location sign (col,
            // row, page, view, filter) to template entries holding number, name and dimension
            // label.
            Map<String, Map<String, List<Map<String, String>>>> id2Mapped = (Map<String, Map<String, List<Map<String, String>>>>) allReferMapped.get(type);
            Map<String, List<Map<String, String>>> tmpRefers = id2Mapped.get(rowDy.getString("id"));

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_dimensionreport");
            parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("reportTemplate", tmpRefers);
            this.getView().showForm(parameter);
        }
    }

    /**
     * An empty selection shows a tip and stops. Otherwise the selected ids are widened, their
     * names are loaded, and the three checks fill one shared result map before displayResult
     * renders it. For example, selecting parent P with children C1 and C2 searches P, C1, C2 and
     * any shared copies of them.
     */
    private void queryAllMemberRefers(long modelId, long dimId) {
        DynamicObjectCollection selectMembers = (DynamicObjectCollection) this.getModel().getValue(MEMBER_F7);
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员", "MemberReferListPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        // Each entry of the multi-select collection carries the chosen member id in its
        // fbasedataid_id property.
        List<Long> selectMemIds = selectMembers.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        Set<String> list = getALLNodeIds(modelId, dimNum, entityName, selectMemIds);
        // isinnerorg and parent.storagetype are added only when the member entity is the entity
        // tree. The rows feed just the id-to-name map used for template labels.
        String selectField = "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityName)) {
            selectField += ",isinnerorg,parent.storagetype";
        }
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(entityName, selectField, new QFilter[]{new QFilter("id", "in", memberIds)});
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
        }
        // Holds at most three keys, one per check that found something. Each value keeps the shape
        // that its check built, which the display and hyperlink code expect.
        Map<String, Object> result = new HashMap<>(16);
        checkInvQuery(entityName, modelId, memberIds, result);
        checkTemplateEntity(modelId, dimNum, idNameMap, result);
        checkInvChange(modelId, dimObj, memberIds, result);
        displayResult(dimObj, result);
    }

    /**
     * Runs only for system dimensions, where SysDimensionEnum knows the number. For the Entity
     * dimension it reads equity change entries by investee, then share relations by investee or by
     * the matching internal company as shareholder. For InternalCompany it reads both tables by
     * shareholder. Messages are "number;share case name;role" and are grouped under "id!org" or
     * "id!ic" keys.
     */
    private void checkInvChange(long modelId, DynamicObject dimObj, List<Long> memberIds, Map<String, Object> result) {
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        QFilter qModel = new QFilter("model", "=", modelId);
        DynamicObjectCollection shareCases = QueryServiceHelper.query("bcm_invsharecase", "id, name", qModel.toArray());
        // Maps share case id to name, and a repeated id keeps its first name, so the merge
        // function never throws.
        Map<Long, String> id2Names = shareCases.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("name"), (v1, v2) -> v1));
        if (SysDimensionEnum.getEnumByNumber(dimNum) != null) {
            Map<String, Set<String>> id2Msg = new HashMap<>(16);
            String invcp = ResManager.loadKDString("被投资方案", "MemberReferListPlugin_7", "fi-bcm-formplugin");
            String shd = ResManager.loadKDString("投资方案", "MemberReferListPlugin_8", "fi-bcm-formplugin");
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                QFilter qFilter = new QFilter("investeecompany", "in", memberIds);
                DynamicObjectCollection invces = QueryServiceHelper.query("bcm_invchangeentry", "investeecompany", new QFilter[]{qModel, qFilter});
                if (invces.size() > 0) {
                    for (DynamicObject invce : invces) {
                        // Equity change entries have no share case, so a single space fills the
                        // middle part of the message.
                        String msg = String.format("%s;%s;%s", MemberReader.findEntityMemberById(modelId, invce.getLong("investeecompany")).getNumber(), " ", invcp);
                        long orgId = invce.getLong("investeecompany");
                        String kId = orgId + "!" + "org";
                        id2Msg.computeIfAbsent(kId, k -> new LinkedHashSet<>(10)).add(msg);
                    }
                    result.put("bcm_invchangeentry", id2Msg);
                }
                String modelNumber = MemberReader.findModelNumberById(modelId);
                // Turns each selected entity member of storage type into the internal company
                // member with the same number. For example, stored entity member A01 becomes the
                // id of internal company member A01, so share relations naming it as shareholder
                // are found too.
                Set<Long> icIds = memberIds.stream()
                                           .map(id -> MemberReader.findEntityMemberById(modelId, id))
                                           .filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE)
                                           .map(IDNumberTreeNode::getNumber)
                                           .map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number))
                                           .map(IDNumberTreeNode::getId)
                                           .collect(Collectors.toSet());
                if (!icIds.isEmpty()) {
                    QFilter shareQf = new QFilter("shareholder", "in", icIds);
                    // The shareholder condition is OR-ed into qFilter only after the change-entry
                    // query has run, so it affects just the share relation query that follows.
                    qFilter.or(shareQf);
                }
                DynamicObjectCollection shareholders = QueryServiceHelper.query("bcm_invsharerela", "investeecompany, shareholder, sharecase", new QFilter[]{qModel, qFilter});
                if (shareholders.size() > 0) {
                    for (DynamicObject sharehol : shareholders) {
                        String msg = "";
                        long orgId = sharehol.getLong("investeecompany");
                        String kId;
                        // A selected investee is reported under its entity id with the investee
                        // label. Otherwise the row matched through the internal company
                        // shareholder and is reported under that shareholder's id with the
                        // shareholder label.
                        if (memberIds.contains(orgId)) {
                            IDNumberTreeNode investeecompany = MemberReader.findMemberById(modelId, entityName, sharehol.getLong("investeecompany"));
                            msg = String.format("%s;%s;%s", investeecompany.getNumber(), id2Names.get(sharehol.getLong("sharecase")), invcp);
                            kId = sharehol.getLong("investeecompany") + "!" + "org";
                        } else {
                            IDNumberTreeNode shareholder = MemberReader.findMemberById(modelId, "bcm_icmembertree", sharehol.getLong("shareholder"));
                            msg = String.format("%s;%s;%s", shareholder.getNumber(), id2Names.get(sharehol.getLong("sharecase")), shd);
                            kId = sharehol.getLong("shareholder") + "!" + "ic";
                        }
                        id2Msg.computeIfAbsent(kId, k -> new LinkedHashSet<>(10)).add(msg);
                    }
                    result.put("bcm_invchangeentry", id2Msg);
                }
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                // The same shareholder filter serves both tables, since both carry a shareholder
                // column.
                QFilter qFilter = new QFilter("shareholder", "in", memberIds);
                DynamicObjectCollection invsharerelas = QueryServiceHelper.query("bcm_invsharerela", "shareholder, sharecase", new QFilter[]{qModel, qFilter});
                DynamicObjectCollection invchangeentrys = QueryServiceHelper.query("bcm_invchangeentry", "shareholder", new QFilter[]{qModel, qFilter});
                Map<String, DynamicObjectCollection> dys = new HashMap<>(16);
                dys.put("invsharerelas", invsharerelas);
                dys.put("invchangeentrys", invchangeentrys);
                // Share relation rows name their share case, while change entry rows get a blank
                // one. All rows are keyed "id!ic" by shareholder.
                dys.forEach((key, values) -> {
                    if (values.size() > 0) {
                        for (DynamicObject dy : values) {
                            IDNumberTreeNode shareholder1 = MemberReader.findMemberById(modelId, entityName, dy.getLong("shareholder"));
                            String msg1 = "";
                            if ("invsharerelas".equals(key)) {
                                msg1 = String.format("%s;%s;%s", shareholder1.getNumber(), id2Names.get(dy.getLong("sharecase")), shd);
                            } else {
                                msg1 = String.format("%s;%s;%s", shareholder1.getNumber(), " ", shd);
                            }
                            String kId1 = dy.getLong("shareholder") + "!" + "ic";
                            id2Msg.computeIfAbsent(kId1, k -> new LinkedHashSet<>(10)).add(msg1);
                        }
                        result.put("bcm_invchangeentry", id2Msg);
                    }
                });
            }
        }
    }

    /**
     * Replaces the member field with a new mandatory multi-select bound to the given entity, keyed
     * MEMBER_F7 and offset by left and top margins. It removes only the container's first child,
     * so the container is expected to hold just this field. The new field is added to the live
     * view through a Page with one Area.
     */
    private void addMemberF7ByDim(String entityName) {
        List<Control> items = this.<Container>getControl(MEMBER_FLEX).getItems();
        if (items.size() > 0) {
            items.remove(0);
        }
        MultiBaseEditElement beEle = new MultiBaseEditElement(ResManager.loadKDString("成员", "MemberReferListPlugin_2", "fi-bcm-formplugin"), MEMBER_F7, entityName);
        beEle.setMustInput(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("30px");
        margin.setTop("10px");
        style.setMargin(margin);
        beEle.setStyle(style);
        Page page = new Page();
        Area area = new Area(MEMBER_FLEX);
        area.addElement(beEle);
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Loads the model's dimensions in dseq order into the combo, with the name as caption and the
     * number as value. If the model has none, the combo keeps its previous items.
     */
    private void initDimCombValues(long modelId) {
        QFilter qf = new QFilter(MODEL_F7, "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, name, number",
                qf.toArray(), "dseq");
        if (dims.size() > 0) {
            ComboEdit comboEdit = this.getControl(DIM_COMB);
            List<ComboItem> items = new ArrayList<>(dims.size());
            for (DynamicObject dimension : dims) {
                String name = dimension.getString("name");
                String number = dimension.getString("number");
                ComboItem comboItem = new ComboItem(new LocaleString(name), number);
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Finds the dimension record by model and number to learn its member entity, then rebuilds the
     * picker for it. The selection and result rows are cleared because they belonged to the
     * previous entity.
     */
    private void setFormIdOfMemberF7() {
        String value = (String) this.getModel().getValue(DIM_COMB);
        QFilter qf = new QFilter(MODEL_F7, "=", this.getModelId());
        qf.and(MEM_NUM, "=", value);
        DynamicObject dimDy = QueryServiceHelper.queryOne("bcm_dimension", "id, membermodel", qf.toArray());
        addMemberF7ByDim(dimDy.getString("membermodel"));
        this.getModel().setValue(MEMBER_F7, null);
        this.getModel().deleteEntryData(ENTRY_ENTITY);
    }

    /**
     * Returns the selected members, all their descendants, every shared node copied from any of
     * them, and those shares' descendants, as id strings. For example, selecting P with child C1,
     * where S is a share copy of C1, yields P, C1, S and S's children.
     */
    private Set<String> getALLNodeIds(long modelId, String dimNum, String entityName, List<Long> nodeIds) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<Long> ids = new HashSet<>(nodeIds.size());
        nodeIds.forEach(id -> getChildren(modelId, entityName, id, ids));

        Set<Long> shareIds = new HashSet<>(16);
        // The cached structure maps a dimension number to lists of nodes. Every node of this
        // dimension is scanned for a copy-from id inside the set gathered so far.
        MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityName, modelNum).get(dimNum).values()
                    .forEach(v -> v.forEach(d -> {
                        if (d.getCopyfromId() != null && ids.contains(d.getCopyfromId())) {
                            shareIds.add(d.getId());
                        }
                    }));
        // Shares are collected in a separate set first, because adding to ids while scanning would
        // change the set the check reads.
        ids.addAll(shareIds);
        shareIds.forEach(id -> getChildren(modelId, entityName, id, ids));

        Set<String> allIds = new HashSet<>(ids.size());
        ids.forEach(id -> allIds.add(String.valueOf(id)));
        return allIds;
    }

    /**
     * Depth-first walk that adds the member and then recurses into each child id from the member
     * cache. The recursion depth equals the subtree's depth, and the Set drops duplicates when
     * subtrees overlap.
     */
    private void getChildren(long modelId, String entityName, long memberId, Set<Long> ids) {
        ids.add(memberId);
        MemberReader.findMemberById(modelId, entityName, memberId).getChildrenIds()
                    .forEach(child -> getChildren(modelId, entityName, child, ids));
    }


    /**
     * Builds a dimension number-to-name map for row labels and clears the grid first, so an empty
     * result leaves an empty grid. The result is cached as JSON before rendering, so hyperlinks
     * can use it later. Each known key goes to its own filler, which appends a batch of rows, and
     * the grid is then moved back to page 1.
     */
    private void displayResult(DynamicObject dimObj, Map<String, Object> result) {
        long modelId = ((DynamicObject) this.getModel().getValue(MODEL_F7)).getLong("id");
        String entityName = dimObj.getString("membermodel");
        String dimName = dimObj.getString("name");
        Map<String, String> dimNum2Name = new HashMap<>(16);
        Collection<String> values = MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId)).values();
        // Each map value has the form "number;name", so part 0 is the dimension number and part 1
        // its display name.
        values.forEach(x -> {
            String[] dims = x.split(";");
            dimNum2Name.put(dims[0], dims[1]);
        });
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        Iterator<Map.Entry<String, Object>> iterator = result.entrySet().iterator();
        if (result.size() == 0) {
            return;
        }
        this.getPageCache().put("all_refer_mapped", SerializationUtils.toJsonString(result));
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            if (value == null) {
                return;
            }
            if ("bcm_invrelation".equals(key)) {
                setInvRelationValues(value, modelId, dimNum2Name);
            } else if ("bcm_templateentity".equals(key)) {
                setTemplateValues(value, modelId, entityName, dimName);
            } else if ("bcm_invchangeentry".equals(key)) {
                setInvChangeAndShareHolValue(value, modelId, dimNum2Name);
            }
        }
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.setPageIndex(1);
    }

    /**
     * Creates one row per "id!sign" key in a single batch and fills them in order, starting at the
     * first new row index. "org" keys are resolved in the entity tree under the Entity dimension
     * name, and "ic" keys in the internal company tree. Members that can no longer be found are
     * skipped, and the detail text stays empty.
     */
    private void setInvChangeAndShareHolValue(Object value, long modelId, Map<String, String> dimNum2Name) {
        Map<String, Set<String>> id2Msg = (Map<String, Set<String>>) value;
        if (id2Msg.size() == 0) {
            return;
        }
        int i = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, id2Msg.size())[0];
        Iterator<String> idIte = id2Msg.keySet().iterator();
        while (idIte.hasNext()) {
            String[] id2sign = idIte.next().split("!");
            if (id2sign.length != 2) {
                return;
            }
            boolean flag = "org".equals(id2sign[1]);
            String entityId = flag ? "bcm_entitymembertree" : "bcm_icmembertree";
            long memId = Long.parseLong(id2sign[0]);
            IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityId, memId);
            if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            this.getModel().setValue(DIM_NAME, flag ?
                    dimNum2Name.get(SysDimensionEnum.Entity.getNumber()) :
                    dimNum2Name.get(SysDimensionEnum.InternalCompany.getNumber()), i);
            this.getModel().setValue(MEM_NUM, memberById.getNumber(), i);
            this.getModel().setValue(MEM_NAME, memberById.getName(), i);
            this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("股权及权益信息维护引用", "MemberReferListPlugin_9", "fi-bcm-formplugin"), i);
            this.getModel().setValue(DETAIL, "", i);
            this.getModel().setValue(CHECK_TYPE, "bcm_invchangeentry", i);
            this.getModel().setValue(DIM_NUMBER, entityId, i);
            this.getModel().setValue("id", memId, i);
            i++;
        }
    }

    /**
     * Keys here are the Long member ids from checkTemplateEntity, still in memory. All rows are
     * labelled with the searched dimension's name and resolved in its member entity.
     */
    private void setTemplateValues(Object value, long modelId, String entityName, String dimName) {
        Map<Long, Map<String, List<Map<String, String>>>> id2Msg = (Map<Long, Map<String, List<Map<String, String>>>>) value;
        if (id2Msg.size() == 0) {
            return;
        }
        int i = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, id2Msg.size())[0];
        Iterator<Long> idIte = id2Msg.keySet().iterator();
        while (idIte.hasNext()) {
            Long memId = idIte.next();
            IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityName, memId);
            if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            this.getModel().setValue(DIM_NAME, dimName, i);
            this.getModel().setValue(MEM_NUM, memberById.getNumber(), i);
            this.getModel().setValue(MEM_NAME, memberById.getName(), i);
            this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("报表模板引用", "MemberReferListPlugin_5", "fi-bcm-formplugin"), i);
            this.getModel().setValue(DETAIL, ResManager.loadKDString("报表模板引用报告", "MemberReferListPlugin_6", "fi-bcm-formplugin"), i);
            this.getModel().setValue(CHECK_TYPE, "bcm_templateentity", i);
            this.getModel().setValue(DIM_NUMBER, entityName, i);
            this.getModel().setValue("id", memId, i);
            i++;
        }
    }

    /**
     * Same row layout as the equity change filler. The "org"/"ic" suffix picks the member tree and
     * dimension name, and the detail text turns the row into a link to the ownership report.
     */
    private void setInvRelationValues(Object value, long modelId, Map<String, String> dimNum2Name) {
        Map<String, Set<String>> id2Msg = (Map<String, Set<String>>) value;
        if (id2Msg.size() == 0) {
            return;
        }
        int i = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, id2Msg.size())[0];
        Iterator<String> idIte = id2Msg.keySet().iterator();
        while (idIte.hasNext()) {
            String[] id2sign = idIte.next().split("!");
            if (id2sign.length != 2) {
                return;
            }
            boolean flag = "org".equals(id2sign[1]);
            String entityId = flag ? "bcm_entitymembertree" : "bcm_icmembertree";
            long memId = Long.parseLong(id2sign[0]);
            IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityId, memId);
            if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            this.getModel().setValue(DIM_NAME, flag ?
                    dimNum2Name.get(SysDimensionEnum.Entity.getNumber()) :
                    dimNum2Name.get(SysDimensionEnum.InternalCompany.getNumber()), i);
            this.getModel().setValue(MEM_NUM, memberById.getNumber(), i);
            this.getModel().setValue(MEM_NAME, memberById.getName(), i);
            this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("所有权设置引用", "MemberReferListPlugin_3", "fi-bcm-formplugin"), i);
            this.getModel().setValue(DETAIL, ResManager.loadKDString("所有权引用报告", "MemberReferListPlugin_4", "fi-bcm-formplugin"), i);
            this.getModel().setValue(CHECK_TYPE, "bcm_invrelation", i);
            this.getModel().setValue(DIM_NUMBER, entityId, i);
            this.getModel().setValue("id", memId, i);
            i++;
        }
    }

    /**
     * Applies only to the entity and internal company trees. For entities it matches ownership
     * rows by investee, or by the internal company with the same number as shareholder. For
     * internal companies it matches by shareholder. Only rows whose isdelete is '0' count, and
     * exists is checked first so nothing is loaded when there is no match.
     */
    private void checkInvQuery(String entityName, long modelId, List<Long> memberIds, Map<String, Object> result) {
        if ("bcm_entitymembertree".equals(entityName) || "bcm_icmembertree".equals(entityName)) {
            Set<Long> icIds = new HashSet<>(10);
            QFilter inQf;
            if ("bcm_entitymembertree".equals(entityName)) {
                inQf = new QFilter("investeecompany", "in", memberIds);
                String modelNumber = MemberReader.findModelNumberById(modelId);
                icIds = memberIds.stream()
                                 .map(id -> MemberReader.findEntityMemberById(modelId, id))
                                 .filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE)
                                 .map(IDNumberTreeNode::getNumber)
                                 .map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number))
                                 .map(IDNumberTreeNode::getId)
                                 .collect(Collectors.toSet());
                if (!icIds.isEmpty()) {
                    QFilter shareQf = new QFilter("shareholder", "in", icIds);
                    inQf.or(shareQf);
                }
            } else {
                inQf = new QFilter("shareholder", "in", memberIds);
            }
            QFBuilder qfBuilder = new QFBuilder()
                    .add("model", "=", modelId)
                    .and("isdelete", "=", '0')
                    .add(inQf);
            if (QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray())) {
                String selectFields = "scenario.number sn,year.number yn,period.number pn,orgunit.number on,investeecompany,shareholder";
                DynamicObjectCollection relations = QueryServiceHelper.query("bcm_invrelation", selectFields, qfBuilder.toArray());
                Map<String, Set<String>> id2Msg = new HashMap<>(16);
                for (DynamicObject relation : relations) {
                    String msg = String.format("%s;%s;%s;%s", relation.getString("on"),
                            relation.getString("sn"), relation.getString("yn"), relation.getString("pn"));
                    String kId;
                    if ("bcm_entitymembertree".equals(entityName)) {
                        long orgId = relation.getLong("investeecompany");
                        // A relation whose investee was selected is keyed under that entity as
                        // "org". Otherwise it matched through the shareholder and is keyed "ic".
                        // For example, with selection {101}, investee 101 gives "101!org", while
                        // investee 205 with shareholder 301 gives "301!ic".
                        if (memberIds.contains(orgId)) {
                            kId = relation.getLong("investeecompany") + "!" + "org";
                        } else {
                            kId = relation.getLong("shareholder") + "!" + "ic";
                        }
                    } else {
                        kId = relation.getLong("shareholder") + "!" + "ic";
                    }
                    id2Msg.computeIfAbsent(kId, k -> new LinkedHashSet<>(10)).add(msg);
                }
                result.put("bcm_invrelation", id2Msg);
            }
        }
    }

    /**
     * Runs one template query per location: column members, row members, page members, viewpoint
     * members and filter members. Each query returns a row for every referencing entry. Page and
     * filter queries fetch an extra column but filter on the id column alone. Results become
     * member id, then location sign, then a list of template entries, added to the result only
     * when some query matched.
     */
    private void checkTemplateEntity(long modelId, String dimNum, Map<Long, String> idNameMap, Map<String, Object> result) {
        QFilter qf = new QFilter(MODEL_F7, "=", modelId);
        Set<Long> list = idNameMap.keySet();
        String fields = "id,number,name,";
        String colIdStr = "areapositionentry.colmembdetail.colmembid";
        String rowIdStr = "areapositionentry.rowmembdetail.rowmembid";
        String pageIdStr = "pagemembentry.pagemembid,pagemembentry.membbound";
        String pageId = "pagemembentry.pagemembid";
        String viewIdStr = "viewpointmembentry.viewmembid";
        String filterDimId = "filtermembentry.filtermembid";
        String filterDimIdStr = "filtermembentry.filtermembid,filtermembentry.filtermemproperty";
        DynamicObjectCollection colDyns = QueryServiceHelper.query("bcm_templateentity", fields + colIdStr, new QFilter[]{qf, new QFilter(colIdStr, "in", list.toArray())});
        DynamicObjectCollection rowDyns = QueryServiceHelper.query("bcm_templateentity", fields + rowIdStr, new QFilter[]{qf, new QFilter(rowIdStr, "in", list.toArray())});
        DynamicObjectCollection pageDyns = QueryServiceHelper.query("bcm_templateentity", fields + pageIdStr, new QFilter[]{qf, new QFilter(pageId, "in", list.toArray())});
        DynamicObjectCollection viewDyns = QueryServiceHelper.query("bcm_templateentity", fields + viewIdStr, new QFilter[]{qf, new QFilter(viewIdStr, "in", list.toArray())});
        DynamicObjectCollection filterDimDyns = QueryServiceHelper.query("bcm_templateentity", fields + filterDimIdStr, new QFilter[]{qf, new QFilter(filterDimId, "in", list.toArray())});
        // The null checks treat a missing collection as zero rows. The sum only decides whether
        // any reference exists at all.
        int size = (colDyns == null ? 0 : colDyns.size()) + (rowDyns == null ? 0 : rowDyns.size())
                + (pageDyns == null ? 0 : pageDyns.size()) + (viewDyns == null ? 0 : viewDyns.size())
                + (filterDimDyns == null ? 0 : filterDimDyns.size());
        if (size > 0) {
            String prefix = "";
            // For InternalCompany and MyCompany, the dimension label in the report is prefixed
            // with the dimension type's name and " : ".
            if ("InternalCompany".equals(dimNum)) {
                prefix = DimTypesEnum.INTERCOMPANY.getName() + " : ";
            } else if ("MyCompany".equals(dimNum)) {
                prefix = DimTypesEnum.MYCOMPANY.getName() + " : ";
            }
            Map<Long, Map<String, List<Map<String, String>>>> memRefers = new HashMap<>(16);
            if (colDyns != null && colDyns.size() > 0) {
                fillReportItems(idNameMap, colDyns, "col", colIdStr, prefix, memRefers);
            }
            if (rowDyns != null && rowDyns.size() > 0) {
                fillReportItems(idNameMap, rowDyns, "row", rowIdStr, prefix, memRefers);
            }
            if (pageDyns != null && pageDyns.size() > 0) {
                fillReportItems(idNameMap, pageDyns, "page", pageId, prefix, memRefers);
            }
            if (viewDyns != null && viewDyns.size() > 0) {
                fillReportItems(idNameMap, viewDyns, "view", viewIdStr, prefix, memRefers);
            }
            if (filterDimDyns != null && filterDimDyns.size() > 0) {
                fillReportItems(idNameMap, filterDimDyns, "filter", filterDimId, prefix, memRefers);
            }
            result.put("bcm_templateentity", memRefers);
        }
    }

    /**
     * Reads the member id from the given location column and appends that template's number, name
     * and dimension label under the member and sign. A template that references the same member
     * several times in one location adds one entry per returned row.
     */
    private void fillReportItems(Map<Long, String> idNameMap, DynamicObjectCollection dyns, String sign, String field, String prefix, Map<Long, Map<String, List<Map<String, String>>>> memRefers) {
        dyns.forEach(dyn -> {
            Long memId = dyn.getLong(field);
            Map<String, List<Map<String, String>>> reportMap = memRefers.computeIfAbsent(memId, k -> new HashMap<>(16));
            Map<String, String> map = new HashMap<>(4);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            map.put("dimension", prefix + idNameMap.get(memId));
            reportMap.computeIfAbsent(sign, k -> new ArrayList<>(10)).add(map);
        });
    }
}
