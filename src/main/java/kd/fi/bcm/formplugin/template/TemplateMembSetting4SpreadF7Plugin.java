/*
 * Builds a dialog in which the user picks one member per dimension of a template area range and
 * returns the picks to the parent view. Form custom parameters decide which dimensions appear:
 * position type, area range and floating-line data. getDimMemberDetail resolves those dimensions
 * from the template model each time a step needs them. Each dimension not excluded by the inner
 * line info gets three things: a base-data property added to the view's entity type, a field in a
 * row or column tab built at runtime, and a control supplied by onGetControl. Initial values and
 * locks are applied after layout. On confirm, the selected member ids are checked for completeness
 * in each direction and sent back as list rows.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * 选择模板维度成员，按行列维度生成F7
 *
 */

public class TemplateMembSetting4SpreadF7Plugin extends AbstractTemplateBasePlugin {


    /**
     * Key of the flex panel that buildPageViewPanel regenerates and in which bindCtrlMapping
     * registers the generated F7 properties, so both steps must use this same value.
     */
    private static final String FLEX_PANEL_AP = "flexpanelap";

    private static final String NUMBER = "number";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Form custom parameter holding the numeric PositionTypeEnum value. afterDoOperation also uses
     * it as the key under which the effective position goes back to the parent in the cross case.
     */
    private static final String POSITION_TYPE = "positionType";


    /**
     * Tab keys for the row and column sections; contructTabAp uses each as both the key and the
     * display name of the generated TabAp.
     */
    private static final String ROW_TAB = "rowtab";
    private static final String COL_TAB = "coltab";


    /**
     * Registers the generated F7 properties and their filters on every initialization.
     * afterCreateNewData runs the same binding again, and the containsKey check in bindCtrlMapping
     * keeps the second pass from adding a property twice.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
    }


    /**
     * The order matters. Properties are bound first. Then buildPageViewPanel lays out fields under
     * the same keys, and initPageviewPanelValues sets values on those keys. checkLock can only
     * disable fields after layout. Finally, model data is cached by model id and application type
     * for the single-member F7s that onGetControl creates.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bindCtrlMapping();

        buildPageViewPanel();

        initPageviewPanelValues();

        checkLock();

        SingleMemberF7Util.cacheModelPrem(getPageCache(), getTemplateModel().getModelId(), getApplicationType());
    }


    private void checkLock() {
        // "lock" restricts by direction: the value "row" disables every row dimension field, and
        // any other non-empty value disables every column dimension field. "lockDim" disables each
        // field whose dimension number equals it exactly.
        String lock = (String) this.getFormCustomParam("lock");
        String lockDim = (String) this.getFormCustomParam("lockDim");
        // 锁定维度输入
        if (StringUtils.isNotEmpty(lock)) {

            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            // 指定范围锁定
            MembSettingBaseDetail c = ("row".equals(lock)) ? new RowDimensionEntry(null) : new ColDimensionEntry(null);

            if (ls != null) {
                for (MembSettingBaseDetail m : ls) {
                    if (m.getClass().isInstance(c))
                        getView().setEnable(false, new String[]{sugarF7Key(
                                m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber())});

                }
            }
        }
        if (StringUtils.isNotEmpty(lockDim)) {
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            for (MembSettingBaseDetail m : ls) {
                if (m.getDimension().getNumber().equals(lockDim)) {
                    getView().setEnable(false, new String[]{sugarF7Key(
                            m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber())});
                }
            }
        }
    }


    /**
     * 绑定控件
     */
    private void bindCtrlMapping() {
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        //浮动行不受分析维度影响
        String infoStr = (String) this.getFormCustomParam("innerInfo");
        List<BasePointInnerLineInfo> bls = new ArrayList<>(16);
        BasePointInnerLineInfo[] innerInfos = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(infoStr)) {
            innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes(infoStr);
            for (BasePointInnerLineInfo innerInfo : innerInfos) {
                bls.add(innerInfo);
            }
        }
        if (ls != null) {
            MainEntityType mainEntityType = getModel().getDataEntityType();

            DataEntityPropertyCollection props = mainEntityType.getProperties();
            // 填充当前维度的基础资料F7
            ls.forEach(e -> {
                String membEntityNum = e.getDimension().getMemberEntityNumber();

                String f7Key = sugarF7Key(membEntityNum, e.getDimension().getNumber());

                //内部行中非序号、非隐藏、非浮动的维度不生成F7
                for (BasePointInnerLineInfo innerInfo : bls) {
                    // A dimension that appears in the inner line info as a plain line (not
                    // sequence, not hidden, not floated) gets no F7. fillDimItemField applies the
                    // identical test, so the layout never places a field whose property was not
                    // added here.
                    if (innerInfo.getDimension().getNumber().equals(e.getDimension().getNumber())
                            && !innerInfo.isSeq() && !innerInfo.isIshide() && !innerInfo.isFloated()) {
                        return;
                    }
                }

                // The property is added only once per key, because this method runs in both
                // initialize and afterCreateNewData. The key is lowercased with a fixed locale so
                // that it does not depend on the user's language.
                if (!props.containsKey(f7Key)) {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl(FLEX_PANEL_AP),
                            mainEntityType, f7Key.toLowerCase(Locale.ENGLISH), membEntityNum, getModel(),
                            getView());
                }
                // The cast relies on the control for this key being a BasedataEdit, which
                // onGetControl supplies through DataEntityUtils or SingleMemberF7Util.
                BasedataEdit f7 = (BasedataEdit) this.getControl(f7Key);
                //父页面不是bcm_cslreportprocess时过滤共享存储的成员
                if (!"bcm_cslreportprocess".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                    f7.getQFilters().add(new QFilter("storagetype","!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                //用户自定义成员树过滤
                if (membEntityNum.equals("bcm_userdefinedmembertree")) {
                    QFilter dimFilter = new QFilter("dimension.number","=",e.getDimension().getNumber());
                    f7.getQFilters().add(dimFilter);
                }

            });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Gives the view a clone of the original entity type; bindCtrlMapping later adds the
        // generated F7 properties to this per-view type. CloneNotSupportedException is rethrown
        // unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 赋予初始值
     */
    private void initPageviewPanelValues() {
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        // "ids" is a serialized Map from dimension number to member id. A dimension without an
        // entry, or with a null id, keeps an empty field.
        String ids = (String) this.getFormCustomParam("ids");
        if (ls != null && StringUtils.isNotEmpty(ids)) {
            Map<String, Long> dimMemberMap = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(ids);
            for (MembSettingBaseDetail m : ls) {
                String membEntityNum = m.getDimension().getMemberEntityNumber();
                String dimNumber = m.getDimension().getNumber();
                if (dimMemberMap.get(dimNumber) != null) {
                    Long memberId = dimMemberMap.get(dimNumber);
                    Long currentId = LongUtil.toLong(SystemVarsEnum.CURRENT.getId());
                    String number = null, name = null;
                    // The CURRENT system variable is recognised by its id and takes its name and
                    // number from the enum rather than from a query.
                    if (currentId.equals(memberId)) {
                        name = SystemVarsEnum.CURRENT.getName();
                        number = SystemVarsEnum.CURRENT.getNumber();
                    } else {
                        // The lookup requires both the id and the dimension number to match. An id
                        // from another dimension therefore yields null, and the field is left
                        // empty.
                        DynamicObject dynaObj = QueryServiceHelper.queryOne(membEntityNum, "id,name,number",
                                new QFilter[]{new QFilter("id", "=", memberId), new QFilter("dimension.number", "=", dimNumber)});
                        if (dynaObj != null) {
                            name = dynaObj.getString("name");
                            number = dynaObj.getString("number");
                        }
                    }
                    if (name != null && number != null) {

                        // The field receives a new object holding only id, name and number, not a
                        // full load of the member record.
                        DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
                        o.set("id", memberId);
                        o.set("name", name);
                        o.set(NUMBER, number);
                        this.getModel().setValue(sugarF7Key(m.getDimension().getMemberEntityNumber(), dimNumber), o);

                    }


                }
            }
        }
    }

    /**
     * 构建页面布局
     */
    private void buildPageViewPanel() {
        // positionType must be present, because casting a missing value to int throws. ONROW
        // builds only the row tab, ONCOL only the column tab, and ONCROSS both with the row tab
        // first; any other value leaves the flex panel empty.
        int positionType = (int) getFormCustomParam(POSITION_TYPE);
        PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(FLEX_PANEL_AP);
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        switch (type) {
            case ONROW:
                FieldsetPanelAp rowDimFieldPanel = this.contructTabAp(flex, ROW_TAB, ROW_TAB, true);
                fillDimItemField(rowDimFieldPanel, null, ls);
                break;
            case ONCOL:
                FieldsetPanelAp colDimFieldPanel = this.contructTabAp(flex, COL_TAB, COL_TAB, false);
                fillDimItemField(null, colDimFieldPanel, ls);
                break;
            case ONCROSS:
                rowDimFieldPanel = this.contructTabAp(flex, ROW_TAB, ROW_TAB, true);
                colDimFieldPanel = this.contructTabAp(flex, COL_TAB, COL_TAB, false);
                fillDimItemField(rowDimFieldPanel, colDimFieldPanel, ls);
                break;
            default:
                break;

        }
        // Replaces the flex panel's metadata with the generated tree, which is how the tabs and F7
        // fields reach the view.
        this.getView().updateControlMetadata(FLEX_PANEL_AP, flex.createControl());


    }

    private void fillDimItemField(FieldsetPanelAp rowFieldPanel, FieldsetPanelAp colFieldPanel,
                                  List<MembSettingBaseDetail> ls) {

        if (ls != null) {

            // One style is shared by both fieldset panels: a 1px top and 15px bottom margin, with
            // items aligned right.
            Style style = new Style();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("15px");

            style.setMargin(margin);
            if (rowFieldPanel != null) {
                rowFieldPanel.setStyle(style);
                rowFieldPanel.setAlignItems("right");
            }
            if (colFieldPanel != null) {
                colFieldPanel.setStyle(style);
                colFieldPanel.setAlignItems("right");
            }

            // F7 fields get the same vertical margins as the panels plus a 20px left indent.
            Style f7Style = new Style();
            Margin f7Margin = new Margin();
            f7Margin.setLeft("20px");
            f7Margin.setTop("1px");
            f7Margin.setBottom("15px");
            f7Style.setMargin(f7Margin);
            //浮动行不受分析维度影响
            String infoStr = (String) this.getFormCustomParam("innerInfo");
            List<BasePointInnerLineInfo> bls = new ArrayList<>(16);
            BasePointInnerLineInfo[] innerInfos = null;
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(infoStr)) {
                innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes(infoStr);
                for (BasePointInnerLineInfo innerInfo : innerInfos) {
                    bls.add(innerInfo);
                }
            }

            // Each remaining dimension becomes a base-data field with a horizontal label: 250px
            // wide, a 100px label, and quick-add and detail view turned off. Its key comes from
            // sugarF7Key, so it matches the property that bindCtrlMapping added.
            ls.forEach(e -> {
                //内部行中非序号、非隐藏、非浮动的维度不生成F7
                for (BasePointInnerLineInfo innerInfo : bls) {
                    if (innerInfo.getDimension().getNumber().equals(e.getDimension().getNumber())
                            && !innerInfo.isSeq() && !innerInfo.isIshide() && !innerInfo.isFloated()) {
                        return;
                    }
                }

                EntryFieldAp f7Field = new EntryFieldAp();
                Field<?> basedata = new BasedataField();
                f7Field.setName(new LocaleString(e.getDimension().getName()));
                f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
                f7Field.setFieldTextAlign("center");
                f7Field.setTextAlign("left");
                f7Field.setAlignSelf("center");
                f7Field.setLabelDirection("h");
                f7Field.setLabelWidth(new LocaleString("100px"));
                f7Field.setWidth(new LocaleString("250px"));
                f7Field.setStyle(f7Style);
                f7Field.setQuickAddNew(false);
                ((BasedataField) basedata).setViewDetail(false);
                basedata.setKey(e.getDimension().getMemberEntityNumber());
                ((BasedataField) basedata).setBaseEntityId(e.getDimension().getMemberEntityNumber());
                f7Field.setField(basedata);
                // Row entries go to the row panel and all other entries to the column panel. The
                // panel for any direction that has entries in ls must therefore be non-null.
                if (e instanceof RowDimensionEntry) {
                    rowFieldPanel.getItems().add(f7Field);
                } else {
                    colFieldPanel.getItems().add(f7Field);
                }
            });
        }
    }

    /**
     * Builds a tab holding one page, which holds one fieldset panel. The tab is appended to flex,
     * and the fieldset panel is returned for fillDimItemField to fill. The page label is the
     * localized row or column text, and the page and panel keys depend only on isRowDim.
     */
    private FieldsetPanelAp contructTabAp(FlexPanelAp flex, String key, String name, boolean isRowDim) {
        TabAp tabap = new TabAp();
        tabap.setKey(key);
        tabap.setName(new LocaleString(name));
        TabPageAp page = new TabPageAp();
        page.setKey((isRowDim ? "rowpage" : "colpage"));
        page.setName(new LocaleString((isRowDim
                ? ResManager.loadKDString("行维", "TemplateMembSetting4SpreadF7Plugin_0", FI_BCM_FORMPLUGIN, new Object[0])
                : ResManager.loadKDString("列维", "TemplateMembSetting4SpreadF7Plugin_1", FI_BCM_FORMPLUGIN, new Object[0]))));

        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(isRowDim ? "rowdimpanel" : "coldimpanel");
        page.getItems().add(fieldsetpanelap);
        tabap.getItems().add(page);

        flex.getItems().add(tabap);

        return fieldsetpanelap;
    }

    /**
     * 获取对应维度范围的维度成员明细
     */
    private List<?> getDimMemberDetail() {
        int positionType = (int) getFormCustomParam(POSITION_TYPE);
        String isFloat = (String) getFormCustomParam("isFloat");//浮动行
        String areaRange = (String) getFormCustomParam("areaRange");
        String originalAreaRange = (String) getFormCustomParam("originalarearange");
        // For a floating line, the dimensions come from the area range equal to originalarearange,
        // keeping only those whose number is in the JSON array "numbers". Only the first matching
        // range is used, with its column entries before its row entries. For example, numbers
        // ["A","B"], where A is a column dimension and B a row dimension, gives [A, B]. No
        // matching range gives an empty list.
        if (Boolean.parseBoolean(isFloat)) {
            String[] numbers = SerializationUtils.fromJsonString((String) this.getFormCustomParam("numbers"),
                    String[].class);
            List<MembSettingBaseDetail> ls = new ArrayList<>();
            List<AreaRangeEntry> areaRangeEntry = getTemplateModel().getAreaRangeEntries().stream()
                    .filter(r -> originalAreaRange.equals(r.getAreaRange()))
                    .collect(Collectors.toList());
            if (!areaRangeEntry.isEmpty()) {
                for (MembSettingBaseDetail memb : areaRangeEntry.get(0).getColDimEntries()) {
                    if (Arrays.asList(numbers).contains(memb.getDimension().getNumber()))
                        ls.add(memb);
                }
                for (MembSettingBaseDetail memb : areaRangeEntry.get(0).getRowDimEntries()) {
                    if (Arrays.asList(numbers).contains(memb.getDimension().getNumber()))
                        ls.add(memb);
                }
            }
            return ls;
        }


        // 按行列位置获取维度
        PositionTypeEnum type = PositionTypeEnum.getPositionTypeByVal(positionType);
        // Otherwise the first range equal to areaRange supplies its row entries, its column
        // entries, or row then column entries, depending on positionType. null is returned when no
        // range matches or the type is not one of the three.
        for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
            if (ar.getAreaRange().equals(areaRange)) {
                switch (type) {
                    case ONROW:
                        return ar.getRowDimEntries();
                    case ONCOL:
                        return ar.getColDimEntries();
                    case ONCROSS:
                        List<MembSettingBaseDetail> ls = new ArrayList<>();
                        ls.addAll(ar.getRowDimEntries());
                        ls.addAll(ar.getColDimEntries());
                        return ls;
                    default:
                        break;
                }
            }

        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String oprtId = args.getOperateKey();

        ListSelectedRowCollection coll = new ListSelectedRowCollection();
        int rowdimSize = 0;
        int coldimSize = 0;
        int notSelectRowdimCount = 0;
        int notSelectColdimCount = 0;
        // checkAllFill defaults to false; when it is true, confirming with any field empty is
        // refused.
        boolean checkAllFill = this.getFormCustomParam("checkAllFill", false);
        // Only confirm collects selections. Any other operation leaves coll empty, so nothing is
        // returned and the page just closes.
        if ("confirm".equals(oprtId)) {
            List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
            boolean isRow = false;
            if (ls != null) {

                for (MembSettingBaseDetail m : ls) {
                    // A dimension skipped by the inner line info has no field and is not counted.
                    String f7Key = sugarF7Key(m.getDimension().getMemberEntityNumber(), m.getDimension().getNumber());
                    if (!getModel().getDataEntityType().getProperties().containsKey(f7Key))
                        continue;
                    // isRow records the direction of the current entry so that an empty field is
                    // counted on the correct side below.
                    if (m instanceof RowDimensionEntry) {
                        rowdimSize++;
                        isRow = true;
                    } else {
                        coldimSize++;
                        isRow = false;
                    }
                    if (getModel().getValue(f7Key) == null) {
                        if (isRow) notSelectRowdimCount++;
                        else notSelectColdimCount++;
                        continue;
                    }
                    // Each selected member's id becomes one ListSelectedRow, in the order of ls.
                    ListSelectedRow row = new ListSelectedRow(
                            getModel().getDataEntity().getDynamicObject(f7Key).get("id"));
                    coll.add(row);

                }
                //同一方向的维度部分未选择时提示
                if (rowdimSize != notSelectRowdimCount && notSelectRowdimCount > 0) {
                    getView().showTipNotification(ResManager.loadKDString("行维存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                } else if (coldimSize != notSelectColdimCount && notSelectColdimCount > 0) {
                    getView().showTipNotification(ResManager.loadKDString("列维存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                } else if (checkAllFill && (notSelectRowdimCount + notSelectColdimCount) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("存在未选择的成员！", "TemplateMembSetting4SpreadF7Plugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
        }
        // With nothing selected, for example every field empty and checkAllFill off, nothing goes
        // back to the parent, but the page still closes.
        if (!coll.isEmpty()) {
            int positionType = (int) getFormCustomParam(POSITION_TYPE);
            // 十字交叉时按已选择的维度返回位置
            if (PositionTypeEnum.ONCROSS.getValue() == positionType) {
                Map<String, Object> result = new HashMap<>();
                result.put(POSITION_TYPE,
                        (((notSelectColdimCount + notSelectRowdimCount) == 0) ? PositionTypeEnum.ONCROSS.getValue()
                                : (notSelectRowdimCount == 0) ? PositionTypeEnum.ONROW.getValue()
                                : PositionTypeEnum.ONCOL.getValue()));
                result.put("result", coll);
                getView().returnDataToParent(result);
            } else {
                // Row and column modes return the bare collection without a position type.
                getView().returnDataToParent(coll);
            }

        }
        // 关闭页面
        getView().close();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Only keys that pass checkControlKeyPrefix are built here; keys ending in "_id" are left
        // to the default handling.
        if (!checkControlKeyPrefix(getView(), ctrlKey) || ctrlKey.endsWith("_id")) {
            return;
        }

        String isFloat = (String) getFormCustomParam("isFloat");
        // For floating lines, the F7 is a plain base-data edit whose filter comes from the
        // matching inner line info. The dimension number is taken from the user-defined part of
        // the key, or else mapped from the key as an entity number, and matched ignoring case. A
        // key with no matching inner info keeps the default control.
        if (Boolean.parseBoolean(isFloat)) {
            BasePointInnerLineInfo[] innerInfos = (BasePointInnerLineInfo[]) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("innerInfo"));
            BasePointInnerLineInfo info = null;
            String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
            dimNum = dimNum == null ? DimEntityNumEnum.getNumberByEntieyNum(ctrlKey) : dimNum;
            for (BasePointInnerLineInfo basePointInnerLineInfo : innerInfos) {
                if (dimNum.equalsIgnoreCase(basePointInnerLineInfo.getDimension().getNumber())) {
                    info = basePointInnerLineInfo;
                    break;
                }
            }
            if (info == null) return;
            QFilter numberFilter = new QFilter(NUMBER, "=", info.getDimension().getNumber());
            // Loads the dimension record by the current model and the dimension number, only to
            // obtain its id.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,membermodel",
                    new QFilter[]{getQFilterByModelID(), numberFilter});
            QFilter filter = TemplateFloatUtil.getFilterByInnerInfo(info, getTemplateModel().getModelId(), dimObj.getLong("id"));
            // When TemplateFloatUtil gives no filter, the F7 falls back to every member of that
            // dimension.
            if (filter == null) {
                filter = new QFilter("dimension", "=", dimObj.get("id"));
            }
            BasedataEdit basedataEdit = DataEntityUtils.createF7Component(ctrlKey, this.getModel(), this.getView(), filter, null);
            e.setControl(basedataEdit);
            return;
        }
        // Otherwise the key is resolved to a dimension id. A user-defined key must match both the
        // member entity and the dimension number, while a built-in key takes the first entry with
        // that member entity.
        String entityNum = getEntityNumByF7key(ctrlKey);
        String dimNum = splitUserDefineDimNumByF7key(ctrlKey);
        long dimId = 0l;
        List<MembSettingBaseDetail> ls = (List<MembSettingBaseDetail>) getDimMemberDetail();
        for (MembSettingBaseDetail p : ls) {
            if (p.getDimension().getMemberEntityNumber().equals(entityNum)) {
                if ((dimNum != null && dimNum.equalsIgnoreCase(p.getDimension().getNumber())) || (dimNum == null)) {
                    dimId = p.getDimension().getId();
                    break;
                }
            }
        }
        // The single-member F7 needs a real dimension id, so a key that resolves to none stops
        // with a business exception.
        if (dimId == 0l) {
            throw new KDBizException("not found dimension number ->" + dimNum);
        }
        // 传入模型id、维度id及控件标识
        BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util
                .createBasedataEditSingleMemberF7(this.getView(), this.getModel(),
                        getTemplateModel().getModelId(), dimId, ctrlKey, null, false);
        // Every single-member F7 gets f7Click in its custom data, and the entity member tree also
        // gets disableRateCls.
        basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);
        Map<String, Object> customData = new HashMap<>();
        customData.put("f7Click", "true");
        if (entityNum.equals("bcm_entitymembertree")) customData.put("disableRateCls", true);
        // Built-in dimensions take their number from the entity number, lowercased like the
        // entries of getFilterDimList, so the contains check compares like with like.
        if (dimNum == null) {
            dimNum = DimEntityNumEnum.getNumberByEntieyNum(entityNum).toLowerCase(Locale.ENGLISH);
        }
        // Dimensions listed in FilterDimensions also offer the adjustment system variables.
        if (getFilterDimList().contains(dimNum)) basedataSingleF7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        basedataSingleF7.setCustomData(customData);
        e.setControl(basedataSingleF7);
    }

    /**
     * 获得需要过滤的维度成员
     */
    private List<String> getFilterDimList() {
        // Reads the optional serialized FilterDimensions list and lowercases each entry; the
        // result is an empty list when the parameter is absent.
        List<String> filterDimList = new ArrayList<>(16);
        Object filterDimensions = getFormCustomParam("FilterDimensions");
        if (filterDimensions != null) {
            ((List<String>) ObjectSerialUtil.deSerializedBytes(filterDimensions.toString()))
                    .forEach(dim -> filterDimList.add(dim.toLowerCase(Locale.ENGLISH)));
        }
        return filterDimList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, and it is read before the key is
        // checked.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // The built-in member tree fields, and every key starting with bcm_userdefinedmembertree,
        // are forwarded to propertyChangedDimUse with the new member. Other properties get only
        // the base class handling.
        switch (key) {
            case "bcm_entitymembertree":
            case "bcm_accountmembertree":
            case "bcm_fymembertree":
            case "bcm_periodmembertree":
            case "bcm_scenemembertree":
            case "bcm_processmembertree":
            case "bcm_currencymembertree":
            case "bcm_audittrialmembertree":
            case "bcm_changetypemembertree":
            case "bcm_icmembertree":
            case "bcm_rulemembertree":
                propertyChangedDimUse(key, newValue);
                break;
            default:
                if (key.startsWith("bcm_userdefinedmembertree"))
                    propertyChangedDimUse(key, newValue);
                break;
        }
    }

}
