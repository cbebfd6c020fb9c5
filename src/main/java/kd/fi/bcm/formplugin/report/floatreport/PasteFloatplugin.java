/*
 * Handles values pasted into a float area of a report. It sorts them into members that already
 * exist under the insertion point and new ones, and lists the new ones in an entry grid with
 * generated numbers. For each grid row the user then chooses to create the member, to map it to an
 * existing member, or to skip it. The page cache carries state between steps. refreshEntity writes
 * the existing-member list and the index-to-text map. dealMember extends the list, records name
 * remappings, saves new members and closes the view. beforeClosed reads all three and returns the
 * resolved member ids to the parent view as selected rows keyed by the pasted row or column index.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.template.FloatMaintainPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimension;

public class PasteFloatplugin extends FloatMaintainPlugin {

    private static final String NUMBER = "number";
    private static final String MEMBER = "member";
    private static final String MODEL = "model";
    private static final String DIMENSION = "dimension";
    /**
     * Page cache key for the JSON list of values that resolve to existing members; dealMember
     * appends to it and beforeClosed reads it.
     */
    private String EXISTMEMBER = "existmember";
    /**
     * Page cache key for the JSON map from pasted row or column index to pasted text; it is
     * written once in refreshEntity.
     */
    private String SORT = "sort";
    /**
     * Page cache key for the JSON map from pasted name to the number of the existing member chosen
     * for it in the grid.
     */
    private String NEWNAME = "newname";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so the member field's F7 opens through beforeF7Select.
        BasedataEdit unfloatmem = (BasedataEdit) this.getControl(MEMBER);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension number comes from the caller's custom parameter and is kept in the model,
        // so the F7 handlers can later find the dimension.
        String name = (String) getFormCustomParam("dinemsionumber");
        getModel().setValue(DIMENSION, name);
        String area = (String) getModel().getValue("floatarea");
        // Float infos are grouped by area, and only the entries for the form's current float area
        // are used to refresh the dimension info.
        Map<String, List<FloatInfo>> map = analyseSpeadInfo();
        List<FloatInfo> infos = map.get(area);
        refreshDimenInfo(infos, name);
        this.getModel().setValue("dimtype", getPageCache().get(entityname));

    }

    @Override
    protected void refreshEntity() {
        // Clears the grid first so that running the refresh again does not append duplicate rows.
        getModel().deleteEntryData("entryentity");
        List<String> existmember = new ArrayList<>();
        List<String> nonmember = new ArrayList<>();
        String dimentity = (String) this.getFormCustomParam("dinemsionrntity");
        String dimnumber = (String) this.getFormCustomParam("dinemsionumber");
        // Each element is one pasted cell: "v" holds its text and "r" or "c" its row or column
        // index.
        List<LinkedHashMap<String, Object>> values = (List) ObjectSerialUtil
                .deSerializedBytes((String) this.getFormCustomParam("value"));
        boolean isDirectHoriz =
                (boolean) this.getView().getFormShowParameter().getCustomParam("isDirectHoriz");

        // For a horizontal paste the column index orders the members, otherwise the row index
        // does.
        String indexkey = isDirectHoriz ? "c" : "r";

        // Maps index to text, e.g. cells {r:3,v:"A"} and {r:4,v:"B"} in a vertical paste give
        // {"3":"A","4":"B"}; the same text at two indexes keeps both entries.
        Map<String, String> sortMap = new HashMap<>();

        List<String> va = new ArrayList<>();
        for (LinkedHashMap<String, Object> map : values) {
            // Blank cells are skipped here and in the second pass, so they never reach the grid or
            // the sort map.
            if (map.get("v") != null) {
                String value = map.get("v").toString();
                va.add(value);
                sortMap.put(map.get(indexkey).toString(), value);
            }
        }

        SpreadManager spreadManager =
                this.getSpreadModelFromSerial(this.getPageCache().get(spreadCache));
        spreadManager.getAreaManager();
        BasePointInnerLineInfo bs = getInnerInfo();
        // Returns the pasted values that already exist in the dimension, checked against the
        // cached result map.
        List<String> newva =
                FloatLogicImpl.getExistMems(dimentity, dimnumber, getResult(), va.toArray(new String[0]));
        // Duplicates are removed from the new list but kept in the existing list; beforeClosed
        // only uses the existing list as a query filter, so repeats there do no harm.
        for (LinkedHashMap<String, Object> map : values) {
            if (map.get("v") != null) {
                String value = map.get("v").toString();
                if (newva.contains(value)) {
                    existmember.add(value);
                } else {
                    if (!nonmember.contains(value)) {
                        nonmember.add(value);
                    }
                }
            }
        }
        List<String> childmember = new ArrayList<>();
        // For user-defined dimensions, a value not found as a number may still exist by name as a
        // child of the real insertion parent. Such values leave the new list and are treated as
        // existing.
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(dimentity)) {
            Long realParent = FloatLogicImpl.getRealParent(this.getModelId(), dimentity, dimnumber,
                    bs.getMemberAddOf().getNumber(), bs.getAddPositionEnum());

            DynamicObjectCollection dys =
                    QueryServiceHelper.query("bcm_userdefinedmembertree", "name",
                            new QFilter[] {new QFilter("name", "in", nonmember),
                                    new QFilter("parent.id", "=", realParent),
                                    new QFilter("dimension.number", "=", dimnumber)});
            dys.stream().forEach(dy -> {
                nonmember.remove(dy.getString("name"));
                childmember.add(dy.getString("name"));
            });
        }
        // checkNum can add more names to the new list and sets failing entries of existmember to
        // null. The name-matched children are appended only afterwards, so they skip that
        // validation.
        nonmember.addAll(checkNum(existmember));
        existmember.addAll(childmember);
        this.refreshEntity(nonmember);
        // Both lists are stored for dealMember, which runs on save, and for beforeClosed, which
        // runs on close.
        this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
        this.getPageCache().put(SORT, SerializationUtils.toJsonString(sortMap));
    }

    /**
     * Checks each existing member with buildDimMemberGroupByMap against the cached scope and
     * result. An entry that fails is replaced by null in place, so the loop indices stay valid.
     * The names the helper adds to its output list are returned as extra new members.
     */
    private List<String> checkNum(List<String> existmember) {
        List<String> nonmember = new ArrayList<>();

        Map<String, Set<String>> scope = getScope();
        Map<String, Map<String, Map<String, String>>> result = getResult();

        BasePointInnerLineInfo inner = getInnerInfo();
        // Without inner line info nothing can be checked, so existmember is left as it is and no
        // extra names are returned.
        if (inner == null) {
            return nonmember;
        }

        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension",
                "name,number", new QFilter[] {new QFilter("model", "=", this.getModelId()),
                        new QFilter(NUMBER, "=", inner.getDimension().getNumber())});
        // The dimension is looked up in this model by the number of the inner info's dimension,
        // not by the form's dimension field.
        IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
        for (int i = 0; i < existmember.size(); i++) {
            String number = existmember.get(i);
            boolean isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, scope, dimension.getNumber(),
                    number, null, this.getModelId(), inner, nonmember);

            if (!isValidate) {
                existmember.set(i, null);
            } else if ("bcm_userdefinedmembertree".equalsIgnoreCase(
                    DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber()))) {

                existmember.set(i, number);
            }
        }
        // Writes the scope map back, serialized, and caches the show parameter so that the value
        // is kept across later requests.
        this.getView().getFormShowParameter().setCustomParam("scope", toByteSerialized(scope));
        this.getView().cacheFormShowParameter();
        return nonmember;

    }

    /**
     * Returns an empty map when the parameter is absent or empty; the value is byte-serialized,
     * not JSON.
     */
    private Map<String, Set<String>> getScope() {
        Map<String, Set<String>> map = new HashMap<>();
        String sc = (String) this.getFormCustomParam("scope");
        if (StringUtils.isNotEmpty(sc)) {
            map = (Map) deSerializedBytes(sc);
        }
        return map;

    }

    /**
     * Returns an empty map when the parameter is absent or empty; here the value is JSON.
     */
    private Map<String, Map<String, Map<String, String>>> getResult() {
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>();
        String sc = (String) this.getFormCustomParam("result");
        if (StringUtils.isNotEmpty(sc)) {
            map = SerializationUtils.fromJsonString(sc, Map.class);
        }
        return map;

    }

    /**
     * Returns null when the parameter is absent or empty; callers such as checkNum test for this.
     */
    private BasePointInnerLineInfo getInnerInfo() {

        String sc = (String) this.getFormCustomParam("innerinfo");
        BasePointInnerLineInfo inner = null;
        if (StringUtils.isNotEmpty(sc)) {
            inner = (BasePointInnerLineInfo) deSerializedBytes(sc);
        }
        return inner;

    }

    /**
     * Adds one grid row per new name. Numbers are generated in one batch of nonmember.size() codes
     * from the coding rule, using the selected member with its createtime set to now. The i-th
     * name gets the i-th number, and the name cell stays editable.
     */
    protected void refreshEntity(List<String> nonmember) {

        long dimId = Long.parseLong(this.getPageCache().get(dimenmemberid));
        DynamicObject member =
                BusinessDataServiceHelper.loadSingle(dimId, this.getPageCache().get(entityname));
        member.set("createtime", TimeServiceHelper.now());
        String[] numbers = CodeRuleUtil.getDimensionNumber(this.getPageCache().get(entityname),
                member, nonmember.size());
        int i = 0;
        for (String name : nonmember) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("name", name, row);
            String uid = RequestContext.getOrCreate().getUserId();
            Date now = TimeServiceHelper.now();

            // Keeps the name cell editable so the user can change it before saving.
            this.getView().setEnable(true, row, new String[] {"name"});
            String number = numbers[i];
            i++;
            getModel().setValue(NUMBER, number, row);
            getModel().setValue("createrfield", uid, row);
            getModel().setValue("createdatefield", now, row);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only save has behaviour; the cancel branch does nothing here.
        if ("btn_save".equals(key)) {
            this.dealMember();

        } else if ("btn_cancel".equals(key)) {

        }
    }

    /**
     * Runs only when checkEntity passes, meaning every row marked for mapping has a member chosen.
     * Rows with deal "1" are created, rows with "2" are mapped to the chosen member, and any other
     * code is ignored. If saveMember throws, the cache is not updated and the view stays open.
     */
    private void dealMember() {
        if (this.checkEntity()) {
            List<String> existmember = SerializationUtils
                    .fromJsonString(this.getPageCache().get(EXISTMEMBER), List.class);
            // LinkedHashMap keeps grid order, so the dseq values given in saveMember follow the
            // grid; two rows with the same number collapse into one entry.
            DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
            // 待保存的直接添加
            Map<String, String> newMember = new LinkedHashMap<>();
            // 原名称到所选已有成员编码的映射
            Map<String, String> newnamesign = new HashMap<>();
            for (DynamicObject obj : rateColl) {
                String deal = obj.getString("deal");
                switch (deal) {
                    case "1":
                        newMember.put(obj.getString(NUMBER), obj.getString("name"));
                        existmember.add(obj.getString(NUMBER));
                        break;
                    case "2":
                        DynamicObject mem = (DynamicObject) obj.get(MEMBER);
                        // The chosen member's number goes into existmember so beforeClosed can
                        // find its id through the number branch of its filter.
                        String number = mem.getString(NUMBER);
                        existmember.add(number);
                        // 进行名称的修改
                        String oraname = obj.getString("name");
                        // Remembers pasted name to chosen number; beforeClosed uses it to swap
                        // each pasted text for the number of the mapped member.
                        newnamesign.put(oraname, number);
                        break;
                    case "3":
                    default:
                        break;
                }
            }
            // The add permission is checked only when at least one member is to be created.
            if (newMember.size() > 0) {
                if (!checkEbAddNewPerm()) {
                    getView().showTipNotification(ResManager
                            .loadKDString("无该上级成员的新增权限", "PasteFloatplugin_0", "fi-bcm-formplugin"));
                    return;
                }
            }

            // Called even when the map is empty; saveMember then writes no new members and logs
            // nothing.
            this.saveMember(newMember);
            this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
            this.getPageCache().put(NEWNAME, SerializationUtils.toJsonString(newnamesign));
            // Closing fires beforeClosed, which reads the cache entries written just above.
            this.getView().close();

        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择已有成员。",
                            "PasteFloatplugin_1", "fi-bcm-formplugin"));
        }
    }

    private boolean checkEbAddNewPerm() {
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        FormView view = (FormView) e.getSource();
        // Resolves the ids of the members the paste should refer to and sends them back to the
        // parent view.
        String entity = this.getPageCache().get(entityname);
        List<String> existmember =
                SerializationUtils.fromJsonString(this.getPageCache().get(EXISTMEMBER), List.class);
        Map<String, String> sort =
                SerializationUtils.fromJsonString(this.getPageCache().get(SORT), Map.class);
        Map<String, String> namesign = new HashMap<>();
        // NEWNAME is only written by dealMember, so a close without saving leaves it unset and no
        // name is remapped.
        if (this.getPageCache().get(NEWNAME) != null) {
            namesign = SerializationUtils
                    .fromJsonString(this.getPageCache().get(NEWNAME), Map.class);
        }
        String selectid = this.getPageCache().get(dimenmemberid);
        // Looks only among children of the parent of the selected member, the same parent that
        // saveMember uses for new members.
        long parentid = this.getParent(selectid);
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("model", "=", this.getModelId()));
        qf.add(new QFilter("dimension.number", "=", this.getPageCache().get(dimensionnumber)));
        qf.add(new QFilter("parent", "=", LongUtil.toLong(parentid)));
        // Matching on name or on number covers both kinds of entry in existmember: pasted names
        // and generated or chosen numbers.
        qf.add(new QFilter("name", "in", existmember.toArray())
                .or(new QFilter(NUMBER, "in", existmember.toArray())));
        DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
        Map<String, Long> map = new HashMap<>();
        // Each id is keyed by both its name and its number. If one member's name equals another
        // member's number, the later row wins.
        for (DynamicObject oo : ids) {
            map.put(oo.getString("name"), oo.getLong("id"));
            map.put(oo.getString(NUMBER), oo.getLong("id"));
        }
        ListSelectedRowCollection li = new ListSelectedRowCollection();
        // For example, with sort {"3":"A"} and namesign {"A":"M01"}, the lookup uses "M01". If M01
        // has id 101, the result gets a row with id 101 and rowKey 3. Texts with no match are
        // skipped.
        for (Map.Entry<String, String> entry : sort.entrySet()) {
            String name = entry.getValue();

            String nameStr = namesign.get(name);
            if (!StringUtil.isEmptyString(nameStr)) {
                name = nameStr;
            }
            Long id = map.get(name);
            if (id != null) {
                ListSelectedRow lr = new ListSelectedRow(id);
                lr.setRowKey(Integer.parseInt(entry.getKey()));
                li.add(lr);
            }

        }
        view.returnDataToParent(li);
    }

    /**
     * Creates each entry (number to name) as a record in the member table and a record in the tree
     * table under the parent of the selected member. Everything is written in its own transaction
     * together with the OLAP members; any failure rolls back and is rethrown as a KDBizException.
     */
    private void saveMember(Map<String, String> member) {

        String modelNum = QueryDimensionServiceHelper.getModelNumber(this.getModelId());
        String selectid = this.getPageCache().get(dimenmemberid);
        long parentid = this.getParent(selectid);
        String entity = this.getPageCache().get(entityname);
        String membertable;
        // The member table is derived from the tree entity: intercompany trees map to a fixed
        // table, and otherwise the last four characters are cut, e.g. "bcm_userdefinedmembertree"
        // becomes "bcm_userdefinedmember".
        if (entity.contains("icmembertree")) {
            membertable = "bcm_intercompanymember";
        } else {
            membertable = entity.substring(0, entity.length() - 4);

        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);
        // A leaf parent becomes a non-leaf once children are added; the change is saved inside the
        // transaction.
        if (parent.getBoolean("isleaf") && !member.isEmpty()) {
            parent.set("isleaf", 0);
        }
        // New members get consecutive dseq values after the parent's current maximum, e.g. a
        // maximum of 7 and two members give 8 and 9.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);

        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set(NUMBER, number);
            none.set("name", name);
            none.set(MODEL, parent.get(MODEL));
            none.set(DIMENSION, parent.get(DIMENSION));
            nones[i] = none;

            DynamicObject noneTree =
                    BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set(MODEL, parent.get(MODEL));
            noneTree.set(DIMENSION, parent.get(DIMENSION));
            // Level is one below the parent, and longnumber appends "!" and the number to the
            // parent's longnumber.
            noneTree.set("level", String.valueOf(((int) parent.get("level") + 1)));
            noneTree.set(MEMBER, none);
            noneTree.set("parent", parentid);
            noneTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            if ("bcm_userdefinedmembertree".equals(entity)) {
                noneTree.set("datatype", "0");
            }
            // The add marker is "baritemaddsub" only when the parent is the selected member
            // itself.
            if (String.valueOf(parentid).equals(selectid)) {
                noneTree.set("addtext", "baritemaddsub");
            } else {
                noneTree.set("addtext", "");
            }
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", true);
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);

            noneTree.set(NUMBER, number);
            noneTree.set("name", name);
            noneTree.set("issysmember", 5);
            seq++;
            noneTree.set("dseq", Integer.valueOf(seq));
            noneTrees[i] = noneTree;
            i++;
        }
        DynamicObject dimesion = QueryServiceHelper.queryOne("bcm_dimension", "id,number",
                new QFilter[] {new QFilter(MODEL, "=", this.getModelId()),
                        new QFilter(NUMBER, "=", this.getPageCache().get(dimensionnumber))});
        try (TXHandle th = TX.requiresNew()) {
            try {
                int size = member.size();
                List<String> numbers = new ArrayList<>(size);
                for (Map.Entry<String, String> entry : member.entrySet()) {
                    numbers.add(entry.getKey());
                }
                QFilter[] qFilters = new QFilter[] {new QFilter(MODEL, "=", this.getModelId()),
                        new QFilter(DIMENSION, "=", dimesion.get("id")),
                        new QFilter(NUMBER, "in", numbers)};
                // Duplicate numbers are checked inside the transaction, just before writing. If
                // one exists, nothing is saved and the user is asked to retry.
                if (QueryServiceHelper.exists(entity, qFilters)) {
                    throw new KDBizException(ResManager.loadKDString("存在重复编码，请重试！",
                            "PasteFloatplugin_2", "fi-bcm-formplugin"));
                }
                // Member records are saved first because the tree records refer to them through
                // the member field.
                BusinessDataWriter.save(
                        BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(),
                        noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});
                // Each OLAP entry holds the new number, its aggregation operator and the parent's
                // member number, resolved for this dimension's entity.
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(
                            Tuple.create(treeMember.getString(NUMBER), treeMember.getInt("aggoprt"),
                                    DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimesion.getString(NUMBER)),
                                            treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimesion.getString(NUMBER), list);
            } catch (Exception e1) {

                // Rolls back the member, tree and parent saves. Only the message is kept in the
                // rethrown exception.
                th.markRollback();
                throw new KDBizException(e1.getMessage());
            }

        }
        // The operation log is written after the transaction, only when members were created.
        if (member.size() > 0) {
            SaveDimMemberHelper.saveLog(Arrays.asList(noneTrees), DimMemberOperateTypeEnum.NEW);
        }

    }

    /**
     * Fails only when a row marked "2" (use existing) has no member chosen; an empty grid passes.
     */
    private boolean checkEntity() {
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject obj : rateColl) {

            String deal = obj.getString("deal");
            if ("2".equals(deal) && obj.get(MEMBER) == null) {
                return false;
            }

        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit bs = (BasedataEdit) event.getSource();
        // The "fuzzy" flag in the page cache switches between the two paths below from one call to
        // the next.
        String fuzzy = this.getPageCache().get("fuzzy");
        // beforered to f7 right menu，enter beforeF7Select，preclosecallback exist；
        // when f7 exist ，preclosecallback always exist；

        if (event.getFormShowParameter().getCloseCallBack() != null) {
            if (!"true".equals(fuzzy)) {
                event.setCancel(true);
                this.showSingleF7(bs.getKey());
            }
            this.getPageCache().put("fuzzy", "false");

        } else {
            // Without a close callback, fuzzy is set to "true". If it was not already "true", the
            // list is limited to members of the form's dimension in this model.
            this.getPageCache().put("fuzzy", "true");
            if (!"true".equals(fuzzy)) {
                EntryGrid eg = (EntryGrid) this.getControl("entryentity");
                QFilter filter = null;
                String dimNum = this.getModel().getValue(DIMENSION).toString();
                QFilter numberFilter = new QFilter("number", "=", dimNum);
                DynamicObject dimObj = QueryServiceHelper.queryOne(
                        "bcm_dimension", "id,number,name,dseq,membermodel",
                        new QFilter[] {new QFilter("model", "=",
                                this.getModelId()), numberFilter});
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(filter);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
            }
        }
    }

    /**
     * Opens a single-member F7 for the dimension of the form's dimension field in the current
     * model. Its result comes back to closedCallBack through this class's name.
     */
    private void showSingleF7(String key) {
        String dimNum = this.getModel().getValue(DIMENSION).toString();
        QFilter numberFilter = new QFilter("number", "=", dimNum);
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[] {new QFilter(MODEL, "=", this.getModelId()),
                        numberFilter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                this.getModel(), this.getModelId(), dimObj.getLong("id"), key, null, true,
                SingleF7TypeEnum.COMMON);
        f7.setF7title(ResManager.loadKDString("成员选择", "PasteFloatplugin_3",
                "fi-bcm-formplugin"));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A non-null result from the member F7 becomes the value of the member field in the first
        // selected grid row.
        if (MEMBER.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            EntryGrid eg = (EntryGrid) this.getControl("entryentity");
            this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
        }
    }

}
