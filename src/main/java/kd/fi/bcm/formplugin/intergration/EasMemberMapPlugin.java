/*
 * Maps incoming names (easname values) onto dimension members of a consolidation model, as rows of
 * an entry grid that the user reviews and saves. Rows come either from stored mapping records
 * named in the "rows" parameter or from the "easmsg" list. That list is deduplicated, stripped of
 * entries already mapped, and auto-matched by name against members inside each template float
 * area's scope. Parsed templates, float parents and a member/parent-to-share-member table are kept
 * in fields; the table is also kept in the page cache under "sharelist". Saving the selected rows
 * runs in one transaction that creates new members, pushes them to OLAP, writes the mapping
 * records and creates shared copies.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.dimension.data.MemberNumToIdCache;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.WriteExcelUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * EAS成员映射插件
 * */

public class EasMemberMapPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the grid whose rows each pair an easname with a dimension, template, float area and a
     * target or parent member; every model read, row creation and row delete in this class goes
     * through it.
     */
    private String ENTRYENTITY = "entryentity";
    /**
     * Dimension number, id and name lookup for the current model. It is built in
     * afterCreateNewData, rebuilt on btn_ok, and created on demand in getFilter because it can
     * still be null when a picker opens.
     */
    private DimensionMsgCache dim;
    /**
     * Member lookup by name, used by autoMatchMember for dimensions other than intercompany; it is
     * only set up on the easmsg path of afterCreateNewData.
     */
    private MemberNumToIdCache nameids;
    /**
     * Parsed template layouts keyed by template number, filled by cacheSm; a template that failed
     * to load has no entry, so getSm returns null for it.
     */
    private Map<String, SpreadManager> sms;
    // memid, parentid -> share member id
    private Table<Long, Long, Long> shareList;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires btn_ok and the toolbar. The member and parent pickers are narrowed to the row's
     * dimension and float-area scope, and the dimension and template pickers to the current model.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");

        // Both pickers use the same listener, so a parent can only be picked from the same scope
        // as the mapped member.
        ItemClassEdit f7 = this.getControl("member");
        ItemClassEdit parent = this.getControl("parent");
        f7.addBeforeF7SelectListener(this::beforeMemberF7);
        parent.addBeforeF7SelectListener(this::beforeMemberF7);

        BasedataEdit bs = this.getControl("dimension");
        BasedataEdit tmp = this.getControl("tmp");

        bs.addBeforeF7SelectListener(this::modelFilter);
        tmp.addBeforeF7SelectListener(this::modelFilter);

        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Filters by the dimension of the row being edited (the event row), but reads the dimension
     * number, float area and template from the first selected grid row. When no row is selected,
     * no filter is set at all.
     */
    private void beforeMemberF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        int[] selects = ((EntryGrid) getControl(ENTRYENTITY)).getSelectRows();
        if (selects.length == 0) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>();
        // Expects the row's dimension to be filled, since its id is read from it directly.
        qFilterList.add(new QFilter("dimension", "=", ((DynamicObject) getModel().getValue("dimension", beforeF7SelectEvent.getRow())).get("id")));
        DynamicObject obj = getModel().getEntryEntity(ENTRYENTITY,selects[0],selects[0] + 1)[0];
        String dim = obj.getString("dimension.number");
        String floatarea =  obj.getString("floatarea");
        String tmp = obj.getString("tmp.id");
        // Without a template, only the dimension filter applies. With one, the template layout is
        // parsed here on each open (not taken from sms) and its float-area scope filter is added.
        if(tmp != null){
            TemplateModel template = TemplateUtil.getTempModel(tmp);
            SpreadManager tsm = JsonSerializerUtil.toSpreadManager(template.getRptData());
            qFilterList.add(getFilter(tsm,floatarea,dim));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
    }

    /**
     * Shared by the dimension and template pickers; it limits choices to records of the current
     * model.
     */
    private void modelFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("model","=",getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
    }

    /**
     * Keeps row fields consistent. A new dimension fills dimtype with the member entity number for
     * that dimension. Turning adding on clears the chosen member. Choosing a member turns adding
     * off and clears the share parent. Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "dimension":
                String number = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("number");
                getModel().setValue("dimtype", DimEntityNumEnum.getEntieyNumByNumber(number), row);
                break;
            case "isadd":
                // The new value is compared through its string form, so only a value printing as
                // "true" (case ignored) clears the member.
                if (Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString())) {
                    getModel().setValue("member", null, row);
                }
                break;
            // Falls through to default, which only breaks.
            case "member":
                getModel().setValue("isadd", false, row);
                getModel().setValue("shareparent",null,row);
            default:
                break;
        }
    }

    /**
     * Two entry paths. Ids of saved mappings in "rows" reopen them for editing; otherwise
     * "modelid", "year", "period" and "easmsg" build new rows. Order matters on the second path:
     * the caches and template map must exist before autoMatchMember, and getParent needs the sms
     * filled by cacheSm.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从列表页面过来
        if (this.getFormCustomParam("rows") != null) {
            // "rows" arrives as a JSON array of mapping record ids.
            Object[] ids = ((JSONArray) this.getFormCustomParam("rows")).toArray();
            loadData(ids);
        } else {
            // Without a model id there is nothing to match against, so the grid stays empty.
            String modelid = (String) this.getFormCustomParam("modelid");
            if (StringUtils.isEmpty(modelid)) {
                return;
            }
            // The model number is needed below to look up each row's org in the entity dimension.
            DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.parseLong(modelid), "bcm_model", "number");
            String modelNum = model.getString("number");
            // The model id is put into the page cache before the dimension and member-name caches
            // are built with getModelId().
            this.getPageCache().put("KEY_MODEL_ID", modelid);
            this.dim = new DimensionMsgCache(getModelId());
            this.nameids = new MemberNumToIdCache(getModelId());
            // Lookups in nameids go by name and carry storage type; autoMatchMember adds its name
            // and parent filters on top.
            nameids.setNeedStoragetype(true);
            nameids.setCustomkey("name");
            // An empty list, which is also what getMsg returns when no model id is known, leaves
            // the grid empty.
            List<Map<String, String>> msg = getMsg();
            if (msg.size() == 0) {
                return;
            }
            // Rows are created first and then filled by index i, so i has to follow the order of
            // msg.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, msg.size());
            Map<String, Long> tmpmap = getTmpMap(msg);
            cacheSm(tmpmap);
            // Keys are dimension number + easname, which the lookup below rebuilds the same way.
            Map<String, Long> idmap = autoMatchMember(msg);
            int i = 0;
            for (Map<String, String> map : msg) {
                // Source columns are locked; member, parent, adding and share parent stay editable
                // unless disabled below.
                this.getView().setEnable(false, i, "tmp", "easname", "dimension", "org");
                String name = map.get("easname");
                getModel().setValue("easname", name, i);
                // The map key is spelled "dimnumer" throughout this class and must match the
                // incoming data.
                String dimnumber = map.get("dimnumer");
                String tmpnumber = map.get("tempnumber");
                String floatarea = map.get("floatarea");
                String orgNum = map.get("org");
                getModel().setValue("dimension", dim.getDimId(dimnumber), i);
                getModel().setValue("tmp", tmpmap.get(tmpnumber), i);
                getModel().setValue("dimtype", DimEntityNumEnum.getEntieyNumByNumber(dimnumber), i);
                getModel().setValue("floatarea", floatarea, i);
                // org holds a member number of the entity dimension; the grid shows that member's
                // name.
                IDNumberTreeNode m = MemberReader.findMemberByNumber(modelNum,DimTypesEnum.ENTITY.getNumber(), orgNum);
                getModel().setValue("org", m.getName(), i);

                // 0 when the template was skipped, the dimension is not user-defined, or the float
                // line has no add-under member.
                long parentid = getParent(tmpnumber, floatarea, dimnumber);
                // Matched: the row maps to an existing member, and adding and parent are locked.
                if (idmap.get(dimnumber + name) != null) {
                    long mapmemid = idmap.get(dimnumber + name);
                    if (parentid != 0) {
                        getModel().setValue("parent", parentid, i);
                    }
                    getModel().setValue("member", mapmemid, i);
                    getModel().setValue("isadd", false, i);
                    this.getView().setEnable(false, i, "isadd", "parent");
                    // If the share table already has a copy of this member under the float parent,
                    // the row is preset to map to that shared copy.
                    if (getShareList().get(mapmemid, parentid) != null) {
                        getModel().setValue("shareparent", parentid, i);
                    }
                } else {
                    // Unmatched but with a known parent: the row defaults to creating a new member
                    // under that parent. Unmatched and without one: adding is impossible, so the
                    // user must pick a member by hand.
                    if (parentid != 0) {
                        getModel().setValue("parent", parentid, i);
                        getModel().setValue("isadd", true, i);
                    } else {
                        getModel().setValue("isadd", false, i);
                        this.getView().setEnable(false, i, "isadd", "parent");
                    }
                }

                i++;
            }
        }
    }

    /**
     * Reopens stored mapping records. Each row carries the record's id, so btn_ok updates that
     * record instead of creating one. Adding is switched off because the row already points to a
     * member. Row order follows the loaded array.
     */
    private void loadData(Object[] ids) {
        DynamicObject[] docs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bcm_easmembermap"));
        List<DynamicObject> mappingList = Arrays.stream(docs).collect(Collectors.toList());
        if (mappingList.size() > 0) {
            getModel().batchCreateNewEntryRow(ENTRYENTITY, mappingList.size());
            int index = 0;
            for (DynamicObject mapping : mappingList) {
                this.getView().setEnable(false, index, "tmp", "easname", "dimension");
                // Sets the entry row's own id, which click later reads with obj.getLong("id").
                getModel().getEntryRowEntity(ENTRYENTITY, index).set("id", mapping.getLong("id"));
                getModel().setValue("easname", mapping.getString("easname"), index);
                getModel().setValue("dimension", mapping.getLong("dimension"), index);
                getModel().setValue("tmp", mapping.getLong("tmplid"), index);
                getModel().setValue("floatarea", mapping.getString("floatarea"), index);
                getModel().setValue("dimtype", DimEntityNumEnum.getEntieyNumByNumber(mapping.getString("dimensionnumber")), index);
                getModel().setValue("member", mapping.getLong("memberid"), index);
                getModel().setValue("parent", mapping.getLong("parentid"), index);
                getModel().setValue("isadd", false, index);
                this.getView().setEnable(false, index, "isadd", "parent");
                index++;
            }
        }

    }

    /**
     * Maps each template number in msg to the template id valid for the form's year and period.
     * Numbers are looked up within the model.
     */
    private Map<String, Long> getTmpMap(List<Map<String, String>> msg) {
        List<String> tmpnumbers = new ArrayList<>(10);
        for (Map<String, String> map : msg) {
            String tmpnumber = map.get("tempnumber");
            tmpnumbers.add(tmpnumber);
        }
        Map<Object,DynamicObject> tmps = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id,number",
                new QFilter[] { QFilter.of("model=?",getModelId()), new QFilter("number","in",tmpnumbers)});
        Map<String, Long> tmpmap = new HashMap<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject o : tmps.values()) {
            // If several records share a number, the first one returned wins and later ones are
            // ignored.
            if(tmpmap.containsKey(o.getString("number"))){
                continue;
            }
            tmpmap.put(o.getString("number"), o.getLong("id"));
            templateIds.add(o.getLong("id"));
        }
        // 对于非主版本要找通过模版版本确定的版本
        Map<Long, Long> rightTmpIds = TemplateUtil.getRightTplIdByVersioned(getModelId(), getYearid(), getPeriodid(),
                templateIds);
        // Swaps each id for its versioned id; a number whose id is missing from rightTmpIds ends
        // up mapped to null, because Map.get returns null there.
        tmpmap.replaceAll((k, v) -> rightTmpIds.get(v));

        return tmpmap;
    }

    /**
     * Requires the "year" custom parameter; its string form must parse as a long.
     */
    private long getYearid() {
        Object y = this.getFormCustomParam("year");
        return Long.parseLong(y.toString());
    }

    /**
     * Same as getYearid, for the "period" parameter.
     */
    private long getPeriodid() {
        Object y = this.getFormCustomParam("period");
        return Long.parseLong(y.toString());
    }

    /**
     * Parses each template's layout once, so getParent, getScopeMap and the name matching can
     * reuse it. A template that throws while loading or parsing is left out of sms and named in a
     * single tip, instead of stopping the form.
     */
    private void cacheSm(Map<String, Long> tmpmap) {
        List<String> error = new ArrayList<>(10);
        // Replaced, not merged, on each call.
        sms = new HashMap<>();
        for (Map.Entry<String, Long> entry : tmpmap.entrySet()) {
            String tmpnum = entry.getKey();
            try {
                TemplateModel template = TemplateUtil.getTempModel(entry.getValue());
                SpreadManager tsm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                sms.put(tmpnum, tsm);
            } catch (Exception e) {
                error.add(tmpnum);
            }

        }
        // Example: if two templates fail, both numbers appear in one notification as a list.
        if (error.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已经跳过存在问题的模板：%s", "EasMemberMapPlugin_0", "fi-bcm-formplugin", new Object[0]), error));
        }
    }

    /**
     * Null for template numbers not in sms.
     */
    private SpreadManager getSm(String tmpnum) {
        return sms.get(tmpnum);
    }

    /**
     * On btn_ok, saves the selected rows. A first pass checks each row and stops at the first bad
     * one, before anything is written. Rows marked for adding are gathered for member creation;
     * the others become mapping records, either new or reloaded. Then, in one transaction, new
     * members are saved, share entries for them are registered, their mappings are built, all
     * mappings are saved, and share copies are created.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            // Rebuilt because setEasMemberMap, createMember and createTreeMember read dim during
            // the save.
            this.dim = new DimensionMsgCache(getModelId());
            DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
            Multimap<String, DynamicObject> needToAddmap = HashMultimap.create();
            List<DynamicObject> easmembermap = new ArrayList<>();
            // Key is (easname, parent id), so setEasMemberMap can find the template and float area
            // of a member created from that row; a later row with the same key overwrites an
            // earlier one.
            Map<Pair<String, Long>, Pair<String, DynamicObject>> tmpAndFloatMap = new HashMap<>();
            int i = 0;
            int[] selects = ((EntryGrid)this.getControl(ENTRYENTITY)).getSelectRows();
            Set<String> easName4OpLog = new HashSet<>(selects.length);
            for (int select : selects) {
                // 1-based row number for messages; grid index 0 is reported as row 1.
                i = select + 1;
                DynamicObject obj = doc.get(select);
                boolean isadd = obj.getBoolean("isadd");
                // Returning here discards the rows already processed, since nothing has been saved
                // yet.
                if(obj.getDynamicObject("dimension") == null){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择第%s行维度。", "EasMemberMapPlugin_1", "fi-bcm-formplugin", new Object[0]),i));
                    return;
                }
                String dimension = obj.getDynamicObject("dimension").getString("number");
                String easname = obj.getString("easname");
                if(StringUtils.isEmpty(easname)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第%S行eas名称。", "EasMemberMapPlugin_3", "fi-bcm-formplugin", new Object[0]),i));
                    return;
                }
                // Names for the operation log; kept as a set, so a repeated name is logged once.
                easName4OpLog.add(easname);
                if (isadd) {
                    // A new member needs a parent to sit under.
                    if(obj.getDynamicObject("parent") == null){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择第%s行上级成员。", "EasMemberMapPlugin_5", "fi-bcm-formplugin", new Object[0]),i));
                        return;
                    }
                    // Duplicates within the dimension (same easname and parent) are dropped here,
                    // so only one member is created for them.
                    needAdd(needToAddmap,dimension,obj);
                    Long parentid = obj.getDynamicObject("parent").getLong("id");
                    String floatarea = obj.getString("floatarea");
                    tmpAndFloatMap.put(Pair.onePair(easname, parentid), Pair.onePair(floatarea, obj.getDynamicObject("tmp")));
                } else {
                    // 0 when no member was chosen.
                    long mapmemberId = obj.getLong("member.id");
                    long shareparent = obj.getLong("shareparent.id");
                    // Choosing a share parent redirects the mapping to the shared copy of the
                    // member under that parent. The id comes from the share table if present, else
                    // from an existing copy found by copyfrom and parent, else a new id is
                    // generated.
                    if(shareparent != 0){
                        // 选择了共享上级时，映射到共享成员
                        Long existShareId = getShareList().get(mapmemberId,shareparent);
                        long shareMemberId = existShareId == null ? 0 : existShareId;
                        if(shareMemberId == 0){
                            DynamicObject existShare = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id",
                                    new QFilter[]{new QFilter("copyfrom", "=", mapmemberId), new QFilter("parent", "=", shareparent)});
                            shareMemberId = existShare == null ? 0 : existShare.getLong("id");
                        }
                        // Only newly generated ids go into the table, so saveShareMember creates
                        // records just for them and not for copies that already exist.
                        if(shareMemberId == 0){
                            shareMemberId = GlobalIdUtil.genGlobalLongId();
                            getShareList().put(mapmemberId,shareparent,shareMemberId);
                        }
                        mapmemberId = shareMemberId;
                    }
                    // Rows without a member are rejected here, after the share redirect.
                    if (mapmemberId == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择第%s行成员。", "EasMemberMapPlugin_6", "fi-bcm-formplugin", new Object[0]),i));
                        return;
                    }
                    DynamicObject easmap;
                    // An id of 0 means the row did not come from loadData, so a new record is
                    // made; otherwise the stored record is reloaded and overwritten.
                    if (obj.getLong("id") == 0) {
                        easmap = BusinessDataServiceHelper.newDynamicObject("bcm_easmembermap");
                    } else {
                        easmap = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "bcm_easmembermap");
                    }
                    easmap.set("easname", easname);
                    easmap.set("memberid", mapmemberId);
                    // Number and name come from the chosen member even when memberid was
                    // redirected to its shared copy.
                    easmap.set("membernumber", obj.getDynamicObject("member").getString("number"));
                    // Template fields stay unset for rows without a template.
                    if(obj.getDynamicObject("tmp") != null){
                        easmap.set("tmplid", obj.getDynamicObject("tmp").getLong("id"));
                        easmap.set("tmpnumber", obj.getDynamicObject("tmp").getString("number"));
                        easmap.set("tmpname", obj.getDynamicObject("tmp").getString("name"));
                    }
                    easmap.set("dimension", obj.getDynamicObject("dimension").getString("id"));
                    easmap.set("dimensionnumber", obj.getDynamicObject("dimension").getString("number"));
                    easmap.set("model", getModelId());

                    easmap.set("membername", obj.getDynamicObject("member").getString("name"));
                    easmap.set("dimensionname", obj.getDynamicObject("dimension").getString("name"));
                    // Parent fields stay unset when the row has none.
                    if (obj.getDynamicObject("parent") != null) {
                        easmap.set("parentid", obj.getDynamicObject("parent").getLong("id"));
                        easmap.set("parentnumber", obj.getDynamicObject("parent").getString("number"));
                        easmap.set("parentname", obj.getDynamicObject("parent").getString("name"));

                    }

                    easmap.set("floatarea", obj.getString("floatarea"));
                    CommonSqlMsgUtil.create(easmap);
                    easmembermap.add(easmap);
                }

            }
            // Order matters: mappings for new members need the tree members saved by saveMember,
            // and share copies need the table entries that dealSharMemAfterSave adds.
            try (TXHandle tx = TX.required("bcm_easmembermapp_save")) {
                try {
                    Multimap<String, DynamicObject> treemembers = saveMember(needToAddmap);

                    // Must run after saveMember, because it reads the saved tree members' ids and
                    // parents.
                    dealSharMemAfterSave(treemembers);
                    treemembers.values().forEach(obj -> setEasMemberMap(obj, easmembermap, tmpAndFloatMap));
                    // One save covers both the mappings of existing members and those of members
                    // created above.
                    SaveServiceHelper.save(easmembermap.toArray(new DynamicObject[0]));
                    saveShareMember();
                } catch (Throwable ex) {
                    // Any error, checked or not, marks the whole save for rollback and is
                    // rethrown, so the grid rows below are not removed.
                    tx.markRollback();
                    throw ex;
                }
            }
            // Saved rows leave the grid; unselected rows stay for later.
            getModel().deleteEntryRows(ENTRYENTITY,selects);
            this.writeLogWithEntityNumber("bcm_easmembermap",ResManager.loadKDString("修改","EasMemberMapPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("体系，修改成功，eas成员名称：%s", "EasMemberMapPlugin_20", "fi-bcm-formplugin", new Object[0]),easName4OpLog));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EasMemberMapPlugin_7", "fi-bcm-formplugin", new Object[0]));

        }

    }

    /**
     * For each newly saved tree member, looks in the same member entity and model for a share-type
     * member that has the parent's number. When one exists, the new member gets a table entry
     * under it with a fresh id, so saveShareMember also places a shared copy of the new member
     * there. Only the single record from queryOne is used.
     */
    private void dealSharMemAfterSave(Multimap<String, DynamicObject> treemembers) {
        if(treemembers.size() >  0){
            for(String dim:treemembers.keySet()){
                Collection<DynamicObject> dynamicObjects = treemembers.get(dim);
                // 判断父成员是否是共享成员,是的话添加到共享列表中
                for(DynamicObject memObj : dynamicObjects){
                    DynamicObject parent = memObj.getDynamicObject("parent");
                    if(parent != null){
                        QFilter filter1 = new QFilter("model","=",getModelId());
                        QFilter filter2 = new QFilter("storagetype","=", StorageTypeEnum.SHARE.getOIndex());
                        QFilter filter3 = new QFilter("number","=",parent.getString("number"));
                        QFilter[] filters = {filter1,filter2,filter3};
                        DynamicObject shareParentObj = QueryServiceHelper.queryOne(memObj.getDynamicObjectType().getName(), "id,parent,member", filters);
                        if(shareParentObj != null){
                            long mapmemberId = memObj.getLong("id");
                            long shareparentId = shareParentObj.getLong("id");
                            long shareMemberId = GlobalIdUtil.genGlobalLongId();
                            getShareList().put(mapmemberId,shareparentId,shareMemberId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds the mapping record for a member created in saveMember and appends it to easmembermap
     * for the save that follows. The row's template and float area are found through (member name,
     * parent id). This equals the (easname, parent id) key put in click, because createMember and
     * createTreeMember copy easname into name.
     */
    private void setEasMemberMap(DynamicObject obj, List<DynamicObject> easmembermap, Map<Pair<String, Long>, Pair<String, DynamicObject>> tmpAndFloatMap) {
        DynamicObject easmap = BusinessDataServiceHelper.newDynamicObject("bcm_easmembermap");
        String name = obj.getString("name");
        DynamicObject parent = (DynamicObject) obj.get("parent");
        Pair<String, DynamicObject> tmpAndFloat = tmpAndFloatMap.get(Pair.onePair(name, parent.getLong("id")));
        easmap.set("easname", name);
        easmap.set("memberid", obj.getLong("id"));
        easmap.set("membernumber", obj.getString("number"));
        easmap.set("tmpnumber", tmpAndFloat.p2.getString("number"));
        easmap.set("tmpname", tmpAndFloat.p2.getString("name"));

        easmap.set("dimension", obj.get("dimension"));
        // dim turns the tree member's dimension id back into a number, used for the record and to
        // look up the dimension name.
        String dimnumber = dim.getNUmberById(obj.getLong("dimension"));
        easmap.set("dimensionnumber", dimnumber);
        easmap.set("parentid", parent.getLong("id"));
        easmap.set("parentnumber", parent.getString("number"));
        easmap.set("model", getModelId());

        easmap.set("membername", obj.getString("name"));
        easmap.set("parentname", parent.getString("name"));
        easmap.set("dimensionname", this.dim.getName(dimnumber));
        easmap.set("tmplid", tmpAndFloat.p2.getLong("id"));
        easmap.set("floatarea", tmpAndFloat.p1);
        CommonSqlMsgUtil.create(easmap);
        easmembermap.add(easmap);
    }

    /**
     * Adds the row under its dimension unless a row with the same easname and parent_id is already
     * there. For example, two selected rows with the same easname under the same parent yield one
     * entry, so one new member is created.
     */
    private void needAdd(Multimap<String, DynamicObject> needToAddmap, String dimension, DynamicObject obj) {
        boolean notAdd = needToAddmap.get(dimension).stream().anyMatch(
                d -> d.getString("easname").equals(obj.getString("easname")) && d.getString("parent_id").equals(obj.getString("parent_id"))
        );
        if(!notAdd){
            needToAddmap.put(dimension,obj);
        }
    }

    /**
     * Turns share table entries into share-type tree member records. Each is a clone of the
     * original member with the entry's id, placed one level under the parent, with a long number
     * built from the parent's, marked as a share member and linked back through copyfrom. Parents
     * are set to non-leaf and saved after the copies.
     */
    private void saveShareMember() {
        if(getShareList().size() == 0){
            return;
        }
        // Both member and parent ids are gathered: the member is cloned, and the parent's level
        // and long number are read.
        List<Long> loadids = new ArrayList<>();
        for (long memId : getShareList().rowKeySet()) {
            for (long parentId : getShareList().row(memId).keySet()) {
                // Entries whose value is 0 are skipped here and in the loop below.
                if (getShareList().get(memId, parentId) == 0) {
                    continue;
                }
                loadids.add(memId);
                loadids.add(parentId);
            }
        }
        // Ordered by dseq ascending, so the map below keeps the highest dseq for each parent.
        DynamicObjectCollection dseq = QueryServiceHelper.query("bcm_userdefinedmembertree", "dseq,parent.id",
                new QFilter[]{new QFilter("parent", "in", loadids)}, "dseq asc");
        Map<Long, Integer> seqmap = new HashMap<>();
        for (DynamicObject seq : dseq) {
            seqmap.put(seq.getLong("parent.id"), seq.getInt("dseq"));
        }
        Map<Object, DynamicObject> objs = new HashMap<>(16);
        // Loads all fields so the clone carries the whole member record.
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bcm_userdefinedmembertree",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefinedmembertree").getAllFields().keySet()),
                new QFilter[]{ new QFilter("id","in",loadids) });
        Arrays.stream(dynObjs).forEach(dyn -> objs.put(dyn.getLong("id"), dyn));
        List<DynamicObject> shareMembers = new ArrayList<>();
        List<DynamicObject> parents = new ArrayList<>();
        for (long memId : getShareList().rowKeySet()) {
            for (long parentId : getShareList().row(memId).keySet()) {
                long newid =  getShareList().get(memId, parentId);
                if (newid == 0) {
                    continue;
                }
                DynamicObject orimem = objs.get(memId);
                DynamicObject parent = objs.get(parentId);
                // Example: with a top child dseq of 5, the stored seq becomes 6 and the copy gets
                // 7; a second copy under the same parent then stores 7 and gets 8.
                int seq = 1;
                if (seqmap.containsKey(parentId)) {
                    seq = seqmap.get(parentId) + 1;
                }
                seqmap.put(parentId, seq);
                DynamicObject newObj = (DynamicObject) OrmUtils.clone(orimem,true,true);
                newObj.set("id", newid);
                newObj.set("storagetype", StorageTypeEnum.SHARE.index);
                // The parent now has a child, so it is saved as non-leaf below.
                parent.set("isleaf", 0);
                newObj.set("parent", parent);
                newObj.set("level", parent.getInt("level") + 1);
                // Example: parent long number A!B and member number C give A!B!C.
                newObj.set("longnumber", parent.get("longnumber") + "!" + orimem.getString("number"));
                newObj.set("dseq", ++seq);
                newObj.set("issysmember", DimMemTypeEnum.SHAREMEM.getIndex());
                newObj.set("copyfrom", orimem);
                shareMembers.add(newObj);
                parents.add(parent);
            }
        }
        // Copies are saved before the parents whose isleaf was changed.
        SaveServiceHelper.save(shareMembers.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(parents.toArray(new DynamicObject[0]));
    }

    /**
     * Reads the easmsg list. The HashSet removes rows that are equal in every key, and
     * filterExistMap then drops rows already mapped. Without a model id the list is ignored and an
     * empty list is returned. The result follows set order, not input order.
     */
    private List<Map<String, String>> getMsg() {
        List<Map<String, String>> list = (List<Map<String, String>>) this.getFormCustomParam("easmsg");
        Set<Map<String, String>> reportSet = new HashSet<>();
        if (getModelId() != 0) {
            reportSet.addAll(list);
            filterExistMap(reportSet);
        }
        return Lists.newArrayList(reportSet);
    }

    /**
     * Removes rows already covered by a stored mapping, and rows that repeat an earlier row. The
     * query filters each field with "in" over all rows, which can return more records than the
     * rows need, so each row is checked again on every field.
     */
    private void filterExistMap(Set<Map<String, String>> reportSet) {
        Set<String> dimnumber = new HashSet<>(16);
        Set<String> easname = new HashSet<>(16);
        Set<String> tempnumbers = new HashSet<>(16);
        for (Map<String, String> map : reportSet) {
            dimnumber.add(map.get("dimnumer"));
            easname.add(map.get("easname"));
            tempnumbers.add(map.get("tempnumber"));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", getModelId());
        qfBuilder.add("dimensionnumber", "in", dimnumber);
        qfBuilder.add("easname", "in", easname);
        qfBuilder.add("tmpnumber", "in", tempnumbers);
        DynamicObjectCollection col1 = QueryServiceHelper.query("bcm_easmembermap", "easname,dimensionnumber,membernumber," +
                        "tmpnumber,parentnumber",
                qfBuilder.toArray());
        checkMemberIsExist(col1);
        Set<String> currentKey = new HashSet<>(16);
        // Built from the same template numbers, at the version valid for the form's year and
        // period.
        Map<String, Map<String, String>> parentMap = getParentMap(tempnumbers);
        Iterator<Map<String, String>> iterator = reportSet.iterator();
        while (iterator.hasNext()) {
            Map<String, String> m = iterator.next();
            // The parent number is "" when the float line has no add-under member, and when the
            // row's template and float area are not in parentMap (no version of it in the period).
            String parentnumber = parentMap.getOrDefault(m.get("tempnumber") + m.get("floatarea"), new HashMap<>()).getOrDefault(m.get("dimnumer"), "");
            // A row exists when easname, dimension and template match, and the stored mapping
            // either has no parent number or has the same non-empty parent number as the row's
            // float line. For example, a stored mapping under parent P covers a row whose line
            // adds under P but not one under Q; a stored mapping without a parent covers both.
            boolean exist = col1.stream().anyMatch(dyn ->
                    dyn.getString("easname").equals(m.get("easname")) &&
                            dyn.getString("dimensionnumber").equals(m.get("dimnumer")) &&
                            dyn.getString("tmpnumber").equals(m.get("tempnumber"))
                            && (StringUtil.isEmptyString(dyn.getString("parentnumber")) ||
                            (!StringUtil.isEmptyString(parentnumber) &&
                                    dyn.getString("parentnumber").equals(parentnumber))));
            // The key includes the parent number, so the same easname under two different
            // add-under members stays as two rows; the second of two equal keys is removed.
            String key = m.get("easname").concat(m.get("dimnumer")).concat(m.get("tempnumber")).concat(parentnumber);
            if (exist || currentKey.contains(key)) {
                iterator.remove();
            }
            currentKey.add(key);
        }
    }

    /**
     * Warns, grouped by dimension, about stored mappings whose member number no longer exists in
     * the model. It only notifies; nothing is removed.
     */
    private void checkMemberIsExist(DynamicObjectCollection col1) {
        Map<String, Set<String>> members = new HashMap<>(16);
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
        col1.forEach(c -> {
            if (!MemberReader.isExistMember(model.getString("number"),c.getString("dimensionnumber"),c.getString("membernumber"))) {
                // Groups the missing numbers by dimension number for the JSON text shown in the
                // tip.
                members.putIfAbsent(c.getString("dimensionnumber"), new HashSet<>(16));
                members.get(c.getString("dimensionnumber")).add(c.getString("membernumber"));
            }
        });
        if (members.size() > 0) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("映射中下列成员不存在，请删除对应成员映射重新采集：%s", "EasMemberMapPlugin_18", "fi-bcm-formplugin", new Object[0]),
                            JSON.toJSONString(members)),30000);

        }
    }

    /**
     * For every float base point of the dynamic templates in tempnumbers, at the version valid for
     * year and period, maps each floated dimension number to the number of the member that new
     * lines are added under, or "" when none is set. Keys are template number + float range,
     * matching tempnumber + floatarea in filterExistMap.
     */
    private Map<String, Map<String, String>> getParentMap(Set<String> tempnumbers) {
        Map<String, Map<String, String>> parentMap = new HashMap<>();
        Long modelId = getModelId();
        Long yearId = getYearid();
        Long periodId = getPeriodid();
        QFBuilder qfb = new QFBuilder("model", "=", modelId);
        qfb.add("number", "in", tempnumbers);
        Collection<DynamicObject> dyncol = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id,number,versionnumber",
                qfb.toArray()).values();
        Set<Long> ids = new HashSet<>();
        dyncol.forEach(dyn -> ids.add(dyn.getLong("id")));
        // Only the versioned ids are loaded, so a template with no valid version for the period
        // adds no keys.
        Collection<Long> tmplids = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, ids).values();
        List<TemplateModel> models = new ArrayList<>();
        tmplids.forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));

        for (TemplateModel model : models) {
            String tmplNumber = model.getNumber();
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            // Non-dynamic templates and fixed positions add nothing to the map.
            if (DynamicUtils.isDynamicReport(spread)) {
                boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);
                for (PositionInfo p : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
                    if (p.isFloatPosition()) {
                        for (BasePointInfo basePoint : FloatLogicImpl.sortBasePoint(p.getBasePoints())) {
                            String dynaRange = basePoint.getDynaRange();
                            Map<String, String> dimMap = new HashMap<>();
                            for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                                if (line.isFloated()) {
                                    dimMap.put(line.getDimension().getNumber(), line.getMemberAddOf() == null ? "" : line.getMemberAddOf().getNumber());
                                }
                            }
                            // A later base point with the same range replaces an earlier one.
                            parentMap.put(tmplNumber + dynaRange, dimMap);
                        }
                    }
                }

            }
        }
        return parentMap;
    }

    /**
     * Float parents found by getParent, keyed by template number + float area + dimension number.
     * Only results reached through the add-under member's own parent are stored; DirectChild
     * results are returned without caching.
     */
    private Map<String, Long> parentidmap = new HashMap<>();

    /**
     * Finds the member that new members of a float line should sit under: the first line in the
     * float area, for that dimension, that has an add-under member. For DirectChild that member is
     * the parent; for any other add position it is that member's own parent, read from the
     * dimension's member entity.
     */
    private long getParent(String tmpnum, String floatarea, String dinumber) {
        // Null when the template was skipped in cacheSm; such a template gives no parent.
        SpreadManager tsm = getSm(tmpnum);
        // Only dimensions whose member entity is bcm_userdefinedmembertree get a parent; all
        // others return 0.
        if (tsm == null || !DimEntityNumEnum.getEntieyNumByNumber(dinumber).equals("bcm_userdefinedmembertree")) {
            return 0;
        }
        String key = tmpnum + floatarea + dinumber;
        if (parentidmap.get(key) != null) {
            return parentidmap.get(key);
        }
        for (PositionInfo p : tsm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                if (b.getDynaRange().equals(floatarea)) {
                    for (BasePointInnerLineInfo in : b.getBasePointInnerLineInfo()) {
                        if (in.getDimension().getNumber().equals(dinumber) && in.getMemberAddOf() != null) {
                            long id = ((DimMember) in.getMemberAddOf()).getId();
                            if (in.getAddPositionEnum() == MembAddPositionEnum.DirectChild) {
                                return id;
                            }
                            // Looks up the add-under member by id; its parent id is cached, so
                            // later rows with the same key skip the query.
                            DynamicObject obj = QueryServiceHelper.
                                    queryOne(DimEntityNumEnum.getEntieyNumByNumber(in.getDimension().getNumber()), "parent.id",
                                            new QFilter[]{QFilter.of("id=?", id)});
                            parentidmap.put(key, obj.getLong("parent.id"));
                            return obj.getLong("parent.id");

                        }
                    }
                }
            }
        }

        // 0 when no line in that float area names the dimension with an add-under member.
        return 0;
    }

    /**
     * 保存成员和子类信息同步到多维，一个维度放一起保存，dimnumber-members
     *
     * @param needToAddmap
     *            dimnumber-dyn
     */
    private Multimap<String, DynamicObject> saveMember(Multimap<String, DynamicObject> needToAddmap) {
        // dimnumber-list
        Multimap<String, DynamicObject> members = HashMultimap.create();
        // dimnumber
        Multimap<String, DynamicObject> treemembers = HashMultimap.create();
        // dimnumber
        Multimap<String, String> membernumber = HashMultimap.create();
        // For each dimension, the parents are marked as non-leaf and saved first. Each new member
        // then gets a code-rule number prefixed with the dimension number, a level one below its
        // parent, and a dseq after the parent's current children.
        for (String dimnumber : needToAddmap.keySet()) {
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnumber);
            Set<Long> parentids = new HashSet<>(16);
            // get seq
            for (DynamicObject row : needToAddmap.get(dimnumber)) {
                parentids.add(row.getDynamicObject("parent").getLong("id"));
            }
            // Ordered ascending, so seqmap keeps the highest child dseq per parent.
            DynamicObjectCollection dseq = QueryServiceHelper.query(entity, "dseq,parent.id",
                    new QFilter[] { new QFilter("parent", "in", parentids) }, "dseq asc");
            DynamicObject[] levels = BusinessDataServiceHelper.load(entity, "id,longnumber,level,isleaf",
                    new QFilter[] { new QFilter("id", "in", parentids) });
            Map<Long, Integer> seqmap = new HashMap<>(16);
            Map<Long, Integer> levelmap = new HashMap<>(16);
            Map<Long, String> longnumbermap = new HashMap<>(16);
            for (DynamicObject seq : dseq) {
                seqmap.put(seq.getLong("parent.id"), seq.getInt("dseq"));
            }
            for (DynamicObject le : levels) {
                levelmap.put(le.getLong("id"), le.getInt("level"));
                longnumbermap.put(le.getLong("id"), le.getString("longnumber"));
                le.set("isleaf", 0);
            }
            SaveServiceHelper.save(levels);
            int i = 0;
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(entity);
            temp.set("createtime", TimeServiceHelper.now());
            // Asks the code rule for as many numbers as there are rows in this dimension;
            // numbers[i] goes to the i-th row of the loop below.
            String[] numbers = CodeRuleUtil.getDimensionNumber(entity, temp, needToAddmap.get(dimnumber).size());
            for (DynamicObject row : needToAddmap.get(dimnumber)) {
                String number = dimnumber + numbers[i];
                membernumber.put(dimnumber, number);
                long parent = row.getDynamicObject("parent").getLong("id");
                String easname = row.getString("easname");
                int level = levelmap.get(parent) + 1;
                // i counts all rows of the dimension, not per parent. For example, with parent A
                // whose top dseq is 4 and parent B with no children, rows A then B get dseq 5 for
                // A (4+0+1) and 2 for B (1+1).
                int seq = seqmap.get(parent) == null ? i + 1 : seqmap.get(parent) + i + 1;
                String longnumber = longnumbermap.get(parent);
                DynamicObject member = createMember(easname, dimnumber, number);
                DynamicObject treemember = createTreeMember(member, dimnumber, seq, level, longnumber, row.getDynamicObject("parent"));
                members.put(dimnumber, member);
                treemembers.put(dimnumber, treemember);
                i++;
            }// end for
        }

        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[] { QFilter.of("id=?", getModelId()) });
        // 先保存成员，再保存树成员并同步到多维
        for (String key : members.keySet()) {
            // Base members are saved before the tree members that reference them.
            SaveServiceHelper.save(members.get(key).toArray(new DynamicObject[0]));
            SaveServiceHelper.save(treemembers.get(key).toArray(new DynamicObject[0]));
            Collection<DynamicObject> dynamicObjects = treemembers.get(key);
            List<Tuple<String, Integer, String>> list = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject treeMember : dynamicObjects){
                // Each OLAP member is sent as (number, aggregation operator, parent member
                // number), one batch per dimension.
                list.add(Tuple.create(treeMember.getString("number"),treeMember.getInt("aggoprt"),
                        DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(key),treeMember.getDynamicObject("parent").getLong("id"))));
            }
            OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), key,list);
        }
        return treemembers;
    }

    /**
     * Creates the base member record, always in bcm_userdefinedmember, with the easname as its
     * name and the generated number; the tree record built by createTreeMember points to it.
     */
    private DynamicObject createMember(String easname, String dimnumber, String number) {
        String entity = "bcm_userdefinedmember";
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("number", number);
        member.set("name", easname);
        member.set("model", getModelId());
        member.set("dimension", dim.getDimId(dimnumber));
        return member;
    }

    /**
     * Builds a stored (not share) leaf under the given parent, marked as an integration member.
     * Its long number is the parent's plus '!' and the new number; for example, A!B with number N
     * gives A!B!N.
     */
    private DynamicObject createTreeMember(DynamicObject member, String dimnumber, int seq, int level, String palongnumber,
                                           DynamicObject parent) {
        String number = member.getString("number");
        String name = member.getString("name");
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnumber);
        DynamicObject treemem = BusinessDataServiceHelper.newDynamicObject(entity);
        DimensionServiceHelper.initDimensionDyObject(treemem);
        treemem.set("model", getModelId());
        treemem.set("dimension", dim.getDimId(dimnumber));
        treemem.set("level", level);
        treemem.set("member", member);
        treemem.set("parent", parent);
        treemem.set("storagetype", StorageTypeEnum.STORAGE.index);
        treemem.set("aggoprt", "1");
        treemem.set("isleaf", true);
        treemem.set("longnumber", palongnumber + '!' + number);
        treemem.set("number", number);
        treemem.set("name", name);
        treemem.set("issysmember", DimMemTypeEnum.INTEGRATION.getIndex());
        treemem.set("dseq", seq);
        treemem.set("description", ResManager.loadKDString("集成新增", "EasMemberMapPlugin_8", "fi-bcm-formplugin", new Object[0]));
        treemem.set("datatype", "0");
        return treemem;
    }

    /**
     * Looks up an existing member for each row by its easname, then by the name without trailing
     * digits and symbols, then by that name with ASCII parentheses turned full-width. Intercompany
     * rows are matched across the whole dimension, excluding share members. Other rows are matched
     * through nameids under the float line's parent and, where a scope is set, only inside it.
     * Results are keyed by dimension number + easname.
     */
    private Map<String, Long> autoMatchMember(List<Map<String, String>> msg) {
        Map<String, Long> result = new HashMap<>();
        // 去掉号码的名称
        Map<String, String> withoutnumbernamemap = new HashMap<>(16);
        // 转中文的名称
        Map<String, String> chinesenamemap = new HashMap<>(16);
        Multimap<String, String> names = HashMultimap.create();
        MemberMsgCache members = new MemberMsgCache(getModelId());
        members.setCustomKey("name");
        List<String> scopekeys = new ArrayList<>();
        for (Map<String, String> map : msg) {
            String dimnumber = map.get("dimnumer");
            String tmpnumber = map.get("tempnumber");
            String name = map.get("easname");
            // Example: "Cash(HK)01" gives "Cash(HK)" and then "Cash（HK）".
            String withoutnumbername = removeEndNumber(name);
            String chinesename = withoutnumbername.replaceAll("\\(", "（").replaceAll("\\)", "）");
            withoutnumbernamemap.put(name, withoutnumbername);
            chinesenamemap.put(name, chinesename);
            // All three name variants are registered as filters before any lookup below.
            members.setFilter(dimnumber, "name", name);
            members.setFilter(dimnumber, "name", withoutnumbername);
            members.setFilter(dimnumber, "name", chinesename);

            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimnumber)) {
                names.put(dimnumber, name);
            } else {
                // 非内部单位的，要在范围内找，这里用三个字段拼接作为key
                String floatarea = map.get("floatarea");
                // Rows with the same template, float area and dimension share one key, and their
                // names collect under it.
                String key = tmpnumber + "&" + floatarea + "&" + dimnumber;
                scopekeys.add(key);
                nameids.setFilter(dimnumber, "name", name);
                nameids.setFilter(dimnumber, "name", withoutnumbername);
                nameids.setFilter(dimnumber, "name", chinesename);
                // 非内部单位的key是tmpnumber&floatarea&dimnumber
                names.put(key, name);
            }
        }// end for
        Map<String, Set<Long>> scopes = getScopeMap(scopekeys);
        for (String dimNum : names.keySet()) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                members.setSelectfiled(dimNum, "id,name");
                // Share-type members are left out of intercompany matches.
                members.addCustomFilter(dimNum, QFilter.of("storagetype !=?", StorageTypeEnum.SHARE.index));
                for (String oriname : names.get(dimNum)) {
                    // An empty string result means no match, so the next variant is tried.
                    Object o = members.getMsg(dimNum, oriname, "id");
                    // 通过去掉号码的名称匹配
                    if (StringUtils.isEmpty(o.toString())) {
                        o = members.getMsg(dimNum, withoutnumbernamemap.get(oriname), "id");
                        if (StringUtils.isEmpty(o.toString())) {
                            o = members.getMsg(dimNum, chinesenamemap.get(oriname), "id");
                        }
                    }
                    if (StringUtils.isEmpty(o.toString())) {
                        continue;
                    }
                    result.put(dimNum + oriname, Long.valueOf(o.toString()));
                }
            } else {
                // String.split drops trailing empty parts, so a key with an empty dimension
                // number, such as "T&A&", has fewer than three parts and is skipped.
                String[] dimandscope = dimNum.split("&");
                if (dimandscope.length < 3) {
                    continue;
                }
                String scopekey = dimNum;
                dimNum = dimandscope[2];
                String tmpnum = dimandscope[0];
                String floatarea = dimandscope[1];
                long parentid = getParent(tmpnum, floatarea, dimNum);
                Set<Long> scopeids = scopes.get(scopekey);
                // Restricts name lookups to members under the float line's parent, which is 0 when
                // the line has none.
                nameids.setFilter(dimNum, "parent", parentid);
                for (String oriname : names.get(scopekey)) {
                    // -1 means members with the name were found but none lie in scope; the row is
                    // then left unmatched without trying the other variants. Only 0 (no member
                    // with that name) moves on to the next variant.
                    long id = checkIdInscope(nameids.getIds(dimNum, oriname), scopeids);
                    if (id == -1) {
                        continue;
                    }
                    if (id == 0) {
                        id = checkIdInscope(nameids.getIds(dimNum, withoutnumbernamemap.get(oriname)), scopeids);
                        if (id == -1) {
                            continue;
                        }
                        if (id == 0) {
                            id = checkIdInscope(nameids.getIds(dimNum, chinesenamemap.get(oriname)), scopeids);
                            if (id == 0 || id == -1) {
                                continue;
                            }
                        }
                    }
                    result.put(dimNum + oriname, id);
                }
            }
        } // end for
        // Writes the share table to the page cache, as an empty table if none was loaded.
        cacheShareList();
        return result;
    }

    /**
     * Returns 0 when there are no candidates, the first candidate when there is no scope, the
     * first candidate inside the scope, or -1 when none is inside. With several candidates and no
     * scope, the pick follows set iteration order.
     */
    private long checkIdInscope(Set<Long> ids, Set<Long> scope) {
        if (ids == null || ids.size() == 0) {
            return 0;
        }
        if (scope == null) {
            return ids.iterator().next();
        }
        for (long id : ids) {
            if (scope.contains(id)) {
                return id;
            }
        }
        return -1;

    }

    /**
     * Member ids allowed for each scope key; keys of a template skipped in cacheSm or whose float
     * area has no line for the dimension get no entry and are treated as unrestricted.
     */
    private Map<String, Set<Long>> getScopeMap(List<String> scopekeys) {
        // A line with an empty scope list makes getInScopeMember return null; that null is stored
        // and also reads as unrestricted in checkIdInscope.
        Map<String, Set<Long>> scopes = new HashMap<>();
        for (String scopekey : scopekeys) {
            // template + areaid + dimnumber
            String[] msgs = scopekey.split("&");
            String tmpnumber = msgs[0];
            String floatarea = msgs[1];
            String dimnumber = msgs[2];
            SpreadManager sm = getSm(tmpnumber);
            BasePointInnerLineInfo in = sm == null ? null : searchInnerInfo(sm, floatarea, dimnumber);
            if (in != null) {
                Set<Long> ids = getInScopeMember(in);
                scopes.put(scopekey, ids);
            }

        }
        return scopes;
    }

    /**
     * Strips trailing digits and the characters @, #, & and $, but never the first character. For
     * example, "Cash12#" gives "Cash" and "123" gives "1".
     */
    private String removeEndNumber(String name) {
        for (int i = name.length() - 1; i > 0; i--) {
            char c = name.charAt(i);
            if ((c >= '0' && c <= '9') || c == '@' || c == '#' || c == '&' || c == '$') {
                name = name.substring(0, i);
                continue;
            }
            break;
        }
        return name;
    }

    /**
     * Picker filter built from the float line's scope in the template; when the float area has no
     * line for the dimension, it falls back to a model filter.
     */
    private QFilter getFilter(SpreadManager tsm, String floatarea, String dinumber) {
        if (dim == null) {
            dim = new DimensionMsgCache(getModelId());
        }
        BasePointInnerLineInfo in = searchInnerInfo(tsm, floatarea, dinumber);
        if (in != null) {
            return getFilterByInnerInfo(in, getModelId(), dim.getDimId(dinumber));
        }
        return QFilter.of("model = ?", getModelId());
    }

    /**
     * ORs together the range filter of each scope entry of the line; returns null when the line
     * has no scope entries.
     */
    private QFilter getFilterByInnerInfo(BasePointInnerLineInfo info, long modelid, long dimensionId) {
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        if (scope.size() == 0) {
            return null;
        }
        QFilter qf = null;
        for (DynaMembScopeInfo scinfo : scope) {
            MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                    ((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                    scinfo.isCustom(), modelid);
            if (qf == null) {
                qf = item.buildFilterByScope();
            } else {
                qf.or(item.buildFilterByScope());
            }
        }
        return qf;
    }

    /**
     * Returns the first line, in position and base point order, whose base point range equals
     * floatarea and whose dimension number equals dimnum; null if there is none.
     */
    private BasePointInnerLineInfo searchInnerInfo(SpreadManager sm, String floatarea, String dimnum) {
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                if (b.getDynaRange().equals(floatarea)) {
                    for (BasePointInnerLineInfo in : b.getBasePointInnerLineInfo()) {
                        if (in.getDimension().getNumber().equals(dimnum)) {
                            return in;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Collects the ids of members in each scope entry: custom ranges through defined property
     * values, others through the dimension's member ranges. Returns null, not an empty set, when
     * the line has no scope entries; callers read that as no restriction.
     */
    public Set<Long> getInScopeMember(BasePointInnerLineInfo info) {
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        Set<Long> ids = new HashSet<>();
        if (scope.size() == 0) {
            return null;
        }
        for (DynaMembScopeInfo scinfo : scope) {
            if (scinfo.isCustom()) {
                ids.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_definedpropertyvalue",
                        ((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                        String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
            } else {
                ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(scinfo.getMember().
                        getDimension().getUqCode(), ((DimMember) scinfo.getMember()).getId(), scinfo.getRangeId(), String.valueOf(getModelId())
                        , DetailTypeEnum.OTHERS));
            }
        }
        return ids;
    }

    /**
     * Reads the table from the page cache once per plugin instance, where cacheShareList stored it
     * serialized; uses a fresh empty table when nothing is cached.
     */
    private Table<Long, Long, Long> getShareList() {
        if (shareList == null) {
            String sl = this.getPageCache().get("sharelist");
            if (StringUtils.isEmpty(sl)) {
                shareList = HashBasedTable.create();
            } else {
                shareList = (Table<Long, Long, Long>) ObjectSerialUtil.deSerializedBytes(sl);
            }
        }
        return shareList;
    }

    /**
     * Serializes the current table into the page cache, so getShareList can restore it on a later
     * call.
     */
    private void cacheShareList() {
        if (shareList == null) {
            shareList = HashBasedTable.create();
        }
        this.getPageCache().put("sharelist", ObjectSerialUtil.toByteSerialized(shareList));
    }

    /**
     * bar_import writes every grid row, selected or not, to an .xlsx: a header row, then for each
     * row the easname, dimension, member number and name, parent number and name, and template
     * number and name.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_import":
                List<List<String>> list = new ArrayList<>();
                DynamicObjectCollection doc = getModel().getEntryEntity(ENTRYENTITY);
                List<String> head = new ArrayList<>();
                head.add(ResManager.loadKDString("eas名称","EasMemberMapPlugin_9", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("维度","EasMemberMapPlugin_10", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("苍穹成员编码", "EasMemberMapPlugin_11", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("苍穹成员名称", "EasMemberMapPlugin_12", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("苍穹上级成员编码", "EasMemberMapPlugin_13", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("苍穹上级成员名称", "EasMemberMapPlugin_14", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("模板编码", "EasMemberMapPlugin_15", "fi-bcm-formplugin", new Object[0]));
                head.add(ResManager.loadKDString("模板名称", "EasMemberMapPlugin_16", "fi-bcm-formplugin", new Object[0]));
                list.add(head);
                for (DynamicObject obj : doc) {
                    List<String> data = new ArrayList<>();
                    data.add(obj.getString("easname"));
                    data.add(obj.getString("dimension.number"));
                    data.add(obj.getString("member.number"));
                    data.add(obj.getString("member.name"));
                    data.add(obj.getString("parent.number"));
                    data.add(obj.getString("parent.name"));
                    data.add(obj.getString("tmp.number"));
                    data.add(obj.getString("tmp.name"));
                    list.add(data);
                }
                WriteExcelUtil.writeExcel(getView(), list, ResManager.loadKDString("导出.xlsx", "EasMemberMapPlugin_17", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
                break;
        }

    }
}
