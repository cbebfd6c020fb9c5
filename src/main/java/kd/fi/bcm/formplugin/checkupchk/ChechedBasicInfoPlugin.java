/*
 * Drives the basic-information subpage of a check-formula editor, where the user picks scenario,
 * applicable organisations, exception organisations, process and mapped dimensions, each as a set
 * of dimension members. The page is assembled at run time from Page and Area models: one area
 * holds the fixed fields and a second area gets one text field per mapped dimension. Clicking a
 * field opens a modal multi-member selector, and the choice is kept twice, as display text in the
 * data model and as a JSON member list in the page cache under the same sign. On a saveModel
 * message the cached lists are turned into MemberRangeEntry objects and range texts on the
 * ChkFormulaModel, and the command is sent back to the formula page.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.PageManageUtil;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * Every dynamic field uses one sign, built by buildF7Sign from a prefix and a dimension or field
 * number, as its data-model key, its page-cache key and the action id of its selector callback.
 */
public class ChechedBasicInfoPlugin extends AbstractBaseFormPlugin implements SubPage, TabSelectListener, DynamicPage {

    /**
     * Prefix for mapped-dimension fields; it is also the tab suffix that shows the dimension
     * toolbar.
     */
    private static final String MAPDIM = "mapdim";

    /**
     * Prefix for the scenario field; it is also the user sign of the area holding all four fixed
     * fields.
     */
    private static final String SCOPE = "scope";

    /**
     * Prefix for the organisation, exception-organisation and process fields, and the suffix of
     * their tab.
     */
    private static final String ENTITYSCOPE = "unscope";

    /**
     * Page-cache key set to "1" once the user adds or removes a mapped dimension, and cleared
     * after a save.
     */
    private static final String DIM_CHANEGD_FLAG = "dimChangedFlag";

    /**
     * Field number for exception organisations; it has no dimension of its own and is treated as
     * the entity dimension when members are picked or saved.
     */
    private static final String EXCEP_ENTITY = "excepEntity";

    @Override
    public void registerListener(EventObject e) {
        // Tab switches re-render the matching area, and the dimtool toolbar adds or removes mapped
        // dimensions.
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("dimtool");
    }

    @Override
    public void initialize() {
        // The dynamic fields are not part of the form's static metadata, so the control mapping is
        // rebound on each initialize once a page has been stored.
        super.initialize();
        if (getPage(getView()) != null)
            this.getPage(getView()).bindCtrlMapping(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: buildPage must store the page before setDefaultValue and
        // checkAndBuildEditPage write field values or add mapped-dimension fields, and edit values
        // are applied after the defaults so they overwrite them.
        super.afterCreateNewData(e);
        buildPage();
        setDefaultValue();
        checkAndBuildEditPage();
        buildTab(SCOPE);
        this.getView().setVisible(false, new String[]{"dimtool"});
    }

    private void setDefaultValue() {
        // The organisation default depends on the "org" custom parameter: if it resolves to an
        // entity member, that member is used with range VALUE_50; if not, the entity dimension's
        // own number is used with VALUE_40. Process defaults to the member "ERpt" with VALUE_10,
        // and scenario to the scenario dimension number with VALUE_40.
        Object orgid = this.getFormCustomParam("org");
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgid)});
        if (entity == null) {
            this.setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        } else {
            this.setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        }
        this.setDefaultScope(DimEntityNumEnum.PROCESS.getEntityNum(), "ERpt", RangeEnum.VALUE_10.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()));
        this.setDefaultScope(DimEntityNumEnum.SCENARIO.getEntityNum(), DimEntityNumEnum.SCENARIO.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()));
    }

    private void setDefaultScope(String entity, String number, int scope, String sign) {
        // Looks the member up by number inside the current model and skips shared copies. If none
        // is found the field is left empty, and a later save then reports that the field still
        // needs members.
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("model", "=", this.getModelId()),
                new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)});
        ChkMember cm = new ChkMember();
        if (obj != null) {
            cm.setId(obj.getLong("id"));
            cm.setScope(scope);
            cm.setNumber(obj.getString("number"));
            cm.setName(obj.getString("name"));
            List<ChkMember> cms = new ArrayList<>();
            cms.add(cm);
            this.setValueByMembers(cms, sign);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys that are not handled fall through without effect.
        switch (key) {
            case "bar_adddim":
                // Both toolbar actions set the dimension-changed flag, so closing the page asks
                // for confirmation even if the selection ends up unchanged.
                dimChanged();
                MulBasedataEdit bs = this.getControl("dimension");
                QFilter model = new QFilter("model", "=", this.getModelId());
                // Entity, currency, year, period, process and scenario are left out of the
                // selector, because the fixed fields or the formula itself cover them.
                QFilter number = new QFilter("number", "not in", new String[]{DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()});
                bs.setQFilter(model.and(number));
                // Opens the dimension selector. The new value reaches the mapped-dimension panel
                // through propertyChanged.
                bs.click();
                break;
            case "bar_deldim":
                dimChanged();
                DynamicObjectCollection doc = (DynamicObjectCollection) this.getModel().getValue("dimension");
                if (doc == null || doc.isEmpty())
                    return;
                // Removes only the last selected dimension; with a single entry the field is
                // cleared to null.
                if (doc.size() == 1)
                    this.getModel().setValue("dimension", null);
                else {
                    doc.remove(doc.size() - 1);
                    this.getModel().setValue("dimension", doc);
                }
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        // Tab keys are the area sign with a "tabpageap" prefix, e.g. "tabpageapmapdim" gives
        // "mapdim".
        String sign = key.replace("tabpageap", "");
        this.buildTab(sign);
        switch (sign) {
            case SCOPE:
                this.getView().setVisible(false, new String[]{"dimtool"});
                break;
            case ENTITYSCOPE:
                this.getView().setVisible(false, new String[]{"dimtool"});
                break;
            case MAPDIM:
                this.getView().setVisible(true, new String[]{"dimtool"});
                break;
        }
    }

    /**
     * 构建区域
     */
    protected void buildPage() {
        // All four fixed fields go into one area tagged SCOPE, including the organisation and
        // process fields whose signs use the ENTITYSCOPE prefix. The mapped-dimension area starts
        // empty.
        Page page = new Page();
        Area area = new Area("showpanel", 1);
        area.setUserDefindSign(SCOPE);
        TextEditElement sc = new TextEditElement(ResManager.loadKDString("情景", "ChechedBasicInfoPlugin_0",
                "fi-bcm-formplugin", new Object[0]), buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()), "bcm_scenemembertree");
        TextEditElement org = new TextEditElement(ResManager.loadKDString("适用组织", "ChechedBasicInfoPlugin_1",
                "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree");
        TextEditElement expOrg = new TextEditElement(ResManager.loadKDString("例外组织", "ChechedBasicInfoPlugin_2",
                "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY), "bcm_entitymembertree");
        TextEditElement process = new TextEditElement(ResManager.loadKDString("过程", "ChechedBasicInfoPlugin_4",
                "fi-bcm-formplugin", new Object[0]), buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()), "bcm_processmembertree");
        // Each element's number is what click() and saveScope use to find the dimension. The
        // exception organisation alone has no must-input flag, and saveScope also lets it stay
        // empty.
        sc.setNumber(DimTypesEnum.SCENARIO.getNumber());
        sc.setMustInput(true);
        org.setNumber(DimTypesEnum.ENTITY.getNumber());
        org.setMustInput(true);
        expOrg.setNumber(EXCEP_ENTITY);
        process.setNumber(DimTypesEnum.PROCESS.getNumber());
        process.setMustInput(true);

        area.addElement(sc);
        area.addElement(org);
        area.addElement(expOrg);
        area.addElement(process);
        page.addArea(area);
        Area area3 = new Area("showpanel", 2);
        area3.setUserDefindSign(MAPDIM);
        page.addArea(area3);
        // Renders the page and then stores it, so that later handlers can read it back through
        // getPage.
        page.updatePage(this.getView());
        setPage(this.getView(), page);
    }

    protected void buildTab(String sign) {
        Page page = getPage(getView());
        if (page == null) page = new Page();
        // Removing the area and adding it again moves it to the end of the page's area list before
        // the page is rendered again.
        Area area = PageManageUtil.findAreaByUserDefindSign(page, sign);
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 检查是否为编辑公式
     */
    private void checkAndBuildEditPage() {
        //处理映射维度小框

        List<Long> dimids = new ArrayList<>();
        // The model comes serialized in the "checkmodel" custom parameter; new formulas, or no
        // model at all, leave the fields at their defaults.
        ChkFormulaModel model = (ChkFormulaModel) this.deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
        List<Map<String, String>> mapList = new ArrayList<>();
        if (model != null && model.isEdit()) {
            for (MemberRangeEntry mbr : model.getMemberRangeEntries()) {
                // Entries without members are skipped, and the branches below read the first
                // member's limit type as the limit type of the whole entry.
                if (mbr.getAllMembProperties().isEmpty()) continue;
                if (mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()) || mbr.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                    //处理适用组织
                    String number = mbr.getDimension().getNumber();
                    // An entity entry whose first member has OUTBOUND limit type is loaded into
                    // the exception-organisation field, not the applicable-organisation one.
                    if (ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype()) && mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                        number = EXCEP_ENTITY;
                    }
                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(ENTITYSCOPE, number));
                    Page page = getPage(this.getView());
                    setPage(this.getView(), page);
                } else if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype()) || ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype())) {
                    //处理适用范围，年份和期间不设值
                    if (mbr.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber()) || mbr.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                    } else {
                        setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(SCOPE, mbr.getDimension().getNumber()));
                    }

                } else if (DimTypesEnum.SCENARIO.getNumber().equals(mbr.getDimension().getNumber())) {
                    // A scenario entry that is neither INBOUND nor OUTBOUND is not shown.
                    continue;
                } else {
                    //处理映射：为Key标识相关的数据设置值
                    String dim = mbr.getDimension().getName();
                    String num = mbr.getDimension().getNumber();
                    addDimToPanel(dim, num);
                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(MAPDIM, mbr.getDimension().getNumber()));
                    dimids.add(mbr.getDimension().getId());

                    //为后续的映射维度作准备
                    Map<String, String> map = new HashMap<>();
                    map.put("name", mbr.getDimension().getName());
                    map.put("number", mbr.getDimension().getNumber());
                    mapList.add(map);
                }
            }
        }
        //维度设值
        this.getModel().setValue("dimension", dimids.toArray());
        //发送缓存数据
        CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula", "cacheMap", mapList);
        this.sendMsg(this.getView(), com);
    }

    /**
     * 根据成员设置值
     */
    private void setValueByMembers(List<ChkMember> cms, String sign) {
        // Precondition: cms is not empty, since the last-comma trim below needs at least one
        // appended member. Both callers pass at least one member.
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<>(10);
        for (ChkMember m : cms) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(m.getId()));
            map.put("scope", String.valueOf(m.getScope()));
            map.put("number", m.getNumber());
            map.put("name", m.getName());
            //兼容自定义属性成员
            if (m.getCustomProperty() != null) {
                map.put("pid", String.valueOf(m.getCustomProperty().getId()));
                DynamicObject d = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,name,propertyid",
                        new QFilter("id", "=", m.getId()).toArray());
                if (d != null) {
                    DynamicObject pm = QueryServiceHelper.queryOne("bcm_definedproperty", "number,name", new QFilter("id", "=",
                            d.getLong("propertyid")).toArray());
                    if (pm != null) {
                        m.setName(pm.getString("name") + ":" + d.getString("name"));
                        m.setNumber(pm.getString("number") + ":" + d.getString("number"));
                        map.put("number", m.getNumber());
                        map.put("name", m.getName());
                    }
                }
            }
            // Range VALUE_10 shows only the member name; any other range adds the localized "的"
            // and the range name, e.g. a member at VALUE_40 reads as name + "的" + VALUE_40's name.
            if (RangeEnum.getRangeByVal(m.getScope()) == RangeEnum.VALUE_10) sb.append(m.getName()).append(',');
            else
                sb.append(m.getName()).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5",
                        "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(m.getScope()).getName()).append(',');
            list.add(map);
        }
        // The display text goes into the data-model field, while the page cache keeps the full
        // member list that saveScope reads back.
        this.getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        this.getPageCache().put(sign, SerializationUtils.toJsonString(list));
    }

    /**
     * 构建缓存key标识
     */
    private String buildF7Sign(String type, String number) {
        // Lower-cases with a fixed locale so signs do not depend on the server locale, e.g.
        // ("unscope", "excepEntity") gives "unscopeexcepentity".
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Gives this view a cloned entity type instead of the original one. A clone failure is
            // rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(getView()) != null) {
            // Elements are looked up by sign, which is also the control key.
            Element c = this.getPage(getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                // Text fields get a fresh TextEdit bound to this model and view, with this plugin
                // as click listener, so that a click on any dynamic text field reaches click()
                // below.
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null)
                e.setControl(c.getControl(getView()));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (this.getPage(getView()) != null) {
            Element c = this.getPage(getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                long rootid = 0L;
                String number = ((TextEditElement) c).getNumber();
                // The exception-organisation field picks from the entity dimension.
                number = EXCEP_ENTITY.equals(number) ? DimTypesEnum.ENTITY.getNumber() : number;
                if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                    // Entity selection is rooted at the "org" custom parameter, which here must be
                    // a Long. A rootid of 0 means no root is passed to the selector.
                    rootid = (long) this.getFormCustomParam("org");
                }
                showMulTiF7(key, number, rootid);
            }
        }
    }


    private void showMulTiF7(String key, String number, long rootid) {
        // dim is read without a null check, so every number that reaches here must name a
        // dimension of the current model.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
        FormShowParameter para = null;
        para = new FormShowParameter();
        if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 模型id
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // Only the process field gets a custom filter, limited to the members that
        // DimMemberQueryUtil returns for the two listed process numbers in this model.
        if (buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()).equals(key)) {
            // 过程：构建自定义查询
            params.put("customFilter", new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList(new String[]{"CCTotal", "CT"}))).toSerializedString());
        }
        para.setCustomParams(params);
        if (rootid != 0) {
            para.setCustomParam("rootid", rootid);
        }
        // Entity fields always use the base selector form, whatever was chosen above, and also get
        // the "cslscheme" custom parameter.
        if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
            para.setFormId("bcm_mulmemberf7base_tem");
            para.setCustomParam("cslscheme", this.getFormCustomParam("cslscheme"));
        }
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ChechedBasicInfoPlugin_6",
                "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
        // The field sign is used as the action id, so closedCallBack knows which field the
        // returned members belong to.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        Element c = getPage(getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            // A null return leaves the field and cache unchanged. Rows are read by position: 2
            // number, 3 name, 4 id, 5 range, 6 property id.
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            if (doc != null) {
                String modelNum = MemberReader.findModelNumberById(this.getModelId());
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                Object[] ids = new Object[doc.size()];
                for (int i = 0; i < doc.size(); i++) {

                    ids[i] = doc.get(i).get(4);
                    Map<String, String> map = new HashMap<>();

                    String id = doc.get(i).get(4).toString();
                    String name = doc.get(i).get(3).toString();
                    // 为共享组织时，设置为被共享组织的
                    if ("unscopeentity".equals(key) || "unscopeexcepentity".equals(key)) {
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, Long.parseLong(id));
                        id = entity.getStorageType() == StorageTypeEnum.SHARE ? entity.getCopyfromId().toString() : id;
                        name = entity.getStorageType() == StorageTypeEnum.SHARE ? MemberReader.findEntityMemberById(modelNum, Long.parseLong(id)).getName() : name;
                    }

                    map.put("id", id);
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put("number", doc.get(i).get(2).toString());
                    map.put("name", name);
                    map.put("pid", doc.get(i).get(6).toString());
                    if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10)
                        sb.append(doc.get(i).get(3).toString()).append(',');
                    else
                        sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的",
                                "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                    list.add(map);
                }
                // An empty selection clears both the model value and the cache entry, which
                // saveScope then treats as not selected.
                if (StringUtils.isEmpty(sb.toString())) {
                    getModel().setValue(key, "");
                    getPageCache().put(key, null);
                } else {
                    this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                    getPageCache().put(key, SerializationUtils.toJsonString(list));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("dimension".equals(e.getProperty().getName())) {
            // Rebuilds the whole mapped-dimension area from the new selection, and keeps cached
            // members only for dimensions that stay selected.
            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            List<Map<String, String>> mapList = new ArrayList<>(10);
            Page page = getPage(this.getView());
            Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
            List<String> olddimsign = new ArrayList<>();
            List<String> newdimsign = new ArrayList<>();
            for (Element ele : area.getElementListList()) {
                if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                    String number = ((TextEditElement) ele).getNumber();
                    olddimsign.add(number);
                }
            }
            // The area is cleared and rendered again before the fields are added back one by one.
            area.getElementListList().clear();
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
            for (DynamicObject obj : doc) {
                String number = ((DynamicObject) obj.get("fbasedataid")).getString("number");
                String name = ((DynamicObject) obj.get("fbasedataid")).getString("name");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("number", number);
                mapList.add(map);
                addDimToPanel(name, number);
                // A number still found in the old list is removed from it. What remains afterwards
                // is the dimensions that were dropped, and numbers not found are the new ones.
                if (!olddimsign.remove(number))
                    newdimsign.add(number);
            }
            for (String ent : olddimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                // Dropped dimensions lose their cached members, so they are not saved.
                this.getPageCache().remove(sign);
            }
            for (String ent : newdimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                // New dimensions get a single space as placeholder text, and no cached members
                // until the user picks some.
                this.getModel().setValue(sign, " ");
            }
            CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula", "cacheMap", mapList);
            this.sendMsg(this.getView(), com);
        }
        // Clearing any scope, organisation, process or mapped field text also clears its cached
        // members, so the text and the cache stay in step for saveScope.
        if ((e.getProperty().getName().startsWith(SCOPE) || e.getProperty().getName().startsWith(ENTITYSCOPE) || e.getProperty().getName().startsWith(MAPDIM)) && (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
            this.getPageCache().put(e.getProperty().getName(), null);
        }

    }

    private void addDimToPanel(String name, String number) {
        Page page = getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        // The field's member entity comes from the dimension number, and its sign is the mapdim
        // prefix plus that number.
        TextEditElement map_dim = new TextEditElement(name, buildF7Sign(MAPDIM, number), DimEntityNumEnum.getEntieyNumByNumber(number));
        map_dim.setNumber(number);
        area.addElement(map_dim);
        // Re-adding the area moves it last, as in buildTab, before the page is stored and
        // rendered.
        page.getAreaList().remove(area);
        page.addArea(area);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Saving needs a cached applicable-organisation list. Without one a tip is shown, the
        // method returns, and no reply is sent.
        if ("saveModel".equals(com.getOperation())) {
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            if (getPageCache().get(key) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织范围。", "ChechedBasicInfoPlugin_7",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The data-changed flag is cleared before saving. If checkBasic or saveScope throws,
            // the flags stay as they are and no reply goes out.
            getControl(key).getModel().setDataChanged(false);
            saveModel(com.getParam().get(0));
            getPageCache().remove(DIM_CHANEGD_FLAG);
            // The same command object goes back to the formula page, carrying the model that
            // saveModel filled in place.
            com.setReceiver("bcm_checkedformula");
            com.setSender("bcm_checkedbasicinfo");
            this.sendMsg(this.getView(), com);
        }
        if ("changeOrg".equals(com.getOperation())) {
            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            // Resets the organisation field to the new org, with the same fallback as
            // setDefaultValue.
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
                    new QFilter[]{new QFilter("id", "=", model.getOrg())});
            if (entity == null) {
                this.setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            } else {
                this.setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            }
            // The new org is written into the custom parameters and the show parameter is cached
            // again, so that later entity selectors are rooted at it.
            setFormCustomParam("org", model.getOrg());
            this.getView().cacheFormShowParameter();
        }
        if ("sureAddLevel".equals(com.getOperation())) {
            // Clearing the dimension selection goes through propertyChanged, which empties the
            // mapped-dimension area.
            this.getModel().setValue("dimension", null);
        }
        if ("closed".equals(com.getOperation())) {
            //判断是否进行了修改
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            // Asks the main page to confirm closing when mapped dimensions were touched or the
            // organisation field changed. Otherwise the close is forwarded to the formula page.
            if (this.isDimChanged() || (getPageCache().get(key) != null && this.getControl(key).getModel().getDataChanged())) {
                getModel().setDataChanged(false);
                CommandParam com1 = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedmainpage", "closedConfirm");
                com1.setParam(Collections.singletonList(new String[]{"isChanged"}));
                this.sendMsg(this.getView(), com1);
            } else {
                com.setSender("bcm_checkedbasicinfo");
                com.setReceiver("bcm_checkedformula");
                this.sendMsg(this.getView(), com);
            }
        }
    }

    /**
     * 保存模型
     */
    private boolean saveModel(Object param) {
        // Always returns true; a failed check throws KDBizException instead.
        ChkFormulaModel model = (ChkFormulaModel) param;
        checkBasic(model);
        saveScope(model);
        return true;
    }

    /**
     * 检查基础
     */
    private void checkBasic(ChkFormulaModel model) {
        // Code and name come from the model passed in the message, not from this page.
        if (StringUtils.isEmpty(model.getNumber()))
            throw new KDBizException(ResManager.loadKDString("请填写编码。", "ChechedBasicInfoPlugin_8",
                    "fi-bcm-formplugin", new Object[0]));
        if (StringUtils.isEmpty(model.getName()))
            throw new KDBizException(ResManager.loadKDString("请填写名称。", "ChechedBasicInfoPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 保存适用范围
     */
    private void saveScope(ChkFormulaModel model) {
        // Member range entries are rebuilt from scratch on every save.
        model.getMemberRangeEntries().clear();
        Page page = getPage(this.getView());
        Area scope = PageManageUtil.findAreaByUserDefindSign(page, SCOPE);
        // The SCOPE area holds scenario, organisation, exception organisation and process, all
        // saved with INBOUND limit type except the exception field, which saveScope switches to
        // OUTBOUND.
        model.setRangeTxt(saveScope(model, scope.getElementListList(), ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType()));
        //映射保存
        Area mapdim = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        // The mapped area is read three times with COMMON limit type, once per text form. Only the
        // "name" pass adds MemberRangeEntry objects to the model, so the other two passes produce
        // text without adding entries again.
        model.setFixDimTxt(saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType()));
        //仅以编码显示
        model.setVFixDimTxt(saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "number"));

        //以编码-名称显示
        model.setMFixDimTxt(saveScope(model, mapdim.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "mix"));

    }

    private String saveScope(ChkFormulaModel model, List<Element> eles, String type) {
        return saveScope(model, eles, type, "name");
    }

    /**
     * form picks the text style: "name", "number", or any other value for "number-name" (called
     * with "mix").
     */
    private String saveScope(ChkFormulaModel model, List<Element> eles, String type, String form) {
        StringBuilder rangeTxt = new StringBuilder();
        StringBuilder entityRangeTxt = new StringBuilder();
        // 例外组织单独进行拼接
        StringBuilder excludeEntityRangeTxt = new StringBuilder();
        StringBuilder otherRangeTxt = new StringBuilder();
        for (Element ele : eles) {
            // The cached JSON list is the source of truth; the displayed text is not read here.
            String sec = this.getPageCache().get(ele.getSign());
            if (sec != null) {
                TextEditElement bs = (TextEditElement) ele;
                List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(sec, List.class);
                MemberRangeEntry mbr = new MemberRangeEntry(model);
                // The exception-organisation field is saved against the entity dimension.
                String number = EXCEP_ENTITY.equals(bs.getNumber()) ? "Entity" : bs.getNumber();
                DynamicObject dimdy = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                        "id,name,number,shortnumber,membermodel",
                        new QFilter[]{new QFilter("model", "=", this.getModelId()),
                                new QFilter("number", "=", number)});
                if (number.equals(DimTypesEnum.ENTITY.getNumber())) {
                    String sign = buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY);
                    Element elementBySign = getPage(this.getView()).findElementBySign(sign);
                    // 判断是否是例外
                    if (ele.equals(elementBySign)) {
                        buildRangetxt(model, ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType(), form, excludeEntityRangeTxt, list, mbr, dimdy);
                        continue;
                    }
                    buildRangetxt(model, type, form, entityRangeTxt, list, mbr, dimdy);
                } else if (number.equals(DimTypesEnum.SCENARIO.getNumber())) {
                    buildRangetxt(model, type, form, rangeTxt, list, mbr, dimdy);
                } else {
                    buildRangetxt(model, type, form, otherRangeTxt, list, mbr, dimdy);
                }
            } else if (TextEditElement.class.isAssignableFrom(ele.getClass())&&!buildF7Sign(ENTITYSCOPE,EXCEP_ENTITY).equals(ele.getSign()))
                throw new KDBizException(String.format(ResManager.loadKDString("请选择适用维度%s的成员。",
                        "ChechedBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]), ele.getName()));
        }
        // The text order is fixed: scenario first, then applicable organisations, exception
        // organisations and all other dimensions.
        rangeTxt.append(entityRangeTxt).append(excludeEntityRangeTxt).append(otherRangeTxt);
        return rangeTxt.toString();
    }

    private void buildRangetxt(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt, List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy) {
        // 规则适用范围
        if (DimTypesEnum.ENTITY.getNumber().equals(dimdy.getString("number")) && "name".equals(form)) {
            String name = ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0]);
            if ("2".equals(type)) {
                name = ResManager.loadKDString("例外组织范围", "ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }
            rangeTxt.append(name).append(':');
        } else if ("name".equals(form)) {
            rangeTxt.append(dimdy.getLocaleString("name").getLocaleValue()).append(':');
        } else if ("number".equals(form)) {
            // Number and mixed forms open a brace block, e.g. "D@{", which appendRangeMembers
            // closes with "};".
            rangeTxt.append(dimdy.getString("number")).append("@{");
        } else {
            rangeTxt.append(dimdy.getString("number")).append("-").append(dimdy.getLocaleString("name").getLocaleValue()).append("@{");
        }
        appendRangeMembers(model, type, form, rangeTxt, list, mbr, dimdy);
    }


    private void appendRangeMembers(ChkFormulaModel model, String type, String form, StringBuilder rangeTxt, List<Map<String, String>> list, MemberRangeEntry mbr, DynamicObject dimdy) {
        int i = 0;
        int size = list.size();
        for (Map<String, String> map : list) {
            // A fresh Dimension built from the loaded bcm_dimension row is attached to each member
            // and also set on the entry.
            Dimension dim = new Dimension();
            dim.setId(dimdy.getLong("id"));
            dim.setShortNumber(dimdy.getString("shortnumber"));
            dim.setNumber(dimdy.getString("number"));
            dim.setName(dimdy.getString("name"));
            dim.setMemberEntityNumber(dimdy.getString("membermodel"));
            ChkMember member = new ChkMember();
            // A non-empty "pid" marks a custom-property member and sets the property type;
            // otherwise the member is a plain dimension member.
            if (StringUtils.isNotEmpty(map.get("pid"))) {
                CustomProperty p = new CustomProperty();
                p.setId(Long.parseLong(map.get("pid")));
                member.setCustomProperty(p);
                member.setMembboundtype(ChkMemberTypeEnum.PROPERTY.getMemberType());//成员类型为自定义属性
            } else {
                member.setMembboundtype(ChkMemberTypeEnum.DIMENSION.getMemberType());//成员类型为维度成员
            }
            String name = map.get("name");
            String memNumber = map.get("number");
            int scope = Integer.parseInt(map.get("scope"));
            member.setDimension(dim);
            member.setScope(scope);
            member.setId(Long.parseLong(map.get("id")));
            member.setName(name);
            member.setNumber(memNumber);
            member.setLimittype(type);
            mbr.addMembProperty(member);
            mbr.setDimension(dim);
            // Name form ends each member with a comma, which the final replace turns into ';' for
            // the last one. The other forms only put commas between members.
            if ("name".equals(form)) {
                rangeTxt.append(MemberRangeUtil.getMemberRangeStr(name, scope)).append(',');
            } else if ("number".equals(form)) {
                // An empty range number means no "@" suffix, e.g. members A and B in number form
                // give "D@{A,B};".
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber);
                } else {
                    rangeTxt.append(memNumber).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope));
                }
            } else {
                if ("".equals(MemberRangeUtil.getMemberRangeNumber(scope))) {
                    rangeTxt.append(memNumber).append("-").append(name);
                } else {
                    // In mixed form a ranged member gets "@" plus the range number, then the range
                    // text with its "的" replaced by "-".
                    rangeTxt.append(memNumber).append("-").append(name).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope)).append(MemberRangeUtil.getMemberRangeStr("", scope).replace(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]), "-"));
                }
            }
            if (!"name".equals(form)) {
                if (i != size - 1) {
                    rangeTxt.append(",");
                }
            }
            i++;
        }
        // Only the name pass adds the entry to the model; the other forms close the brace instead.
        if ("name".equals(form)) {
            model.addMemberRangeEntries(mbr);
        } else {
            rangeTxt.append("};");
        }
        // Swaps the last character for ';' and adds a space: in name form the trailing comma
        // becomes ';', while after "};" the text stays the same, so each dimension's text ends
        // with "; ".
        rangeTxt.replace(rangeTxt.length() - 1, rangeTxt.length(), ";").append(" ");
    }

    private void dimChanged() {
        // Sets the flag only if it is not already "1"; calling this again has no further effect.
        if (getPageCache().get(DIM_CHANEGD_FLAG) == null || !"1".equals(getPageCache().get(DIM_CHANEGD_FLAG))) {
            getPageCache().put(DIM_CHANEGD_FLAG, "1");
        }
    }

    private boolean isDimChanged() {
        // True only while the flag is "1". A save removes it.
        return "1".equals(getPageCache().get(DIM_CHANEGD_FLAG));
    }
}
