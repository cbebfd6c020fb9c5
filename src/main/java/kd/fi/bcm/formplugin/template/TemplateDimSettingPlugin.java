/*
 * Drives a dialog that lays out a report template's dimensions in three panels: page dimensions
 * (including filter dimensions), a rank panel of row and column dimensions with a check box each,
 * and viewpoint dimensions holding one member each. Every dimension is a string map (name, number,
 * entity, seq, sign, panel, value), and the whole ordered list is kept as JSON in the page cache
 * under allPoint, while selected members are cached separately under each element's sign. The page
 * is built from the template once, then rebuilt from that cached list after every drop or
 * check-box toggle, so panel contents and order come from the list. Member pickers, drops and
 * property changes write back into the cache and the list. Confirming fills the values back into
 * the template model, compares it with a snapshot and returns it to the parent view.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Element signs have the form entity!number!panel in lower case. A filter dimension adds !fd to
 * the page-panel sign, and a rank check box adds !cb to its dimension's sign. Most lookups go
 * through getSingleElementMap, which accepts a sign with or without the box suffix. Click
 * listeners serve page-panel fields and before-F7 listeners serve viewpoint fields.
 */
public class TemplateDimSettingPlugin extends AbstractTemplateBasePlugin implements ClickListener,DynamicPage {
    /**
     * Page-cache key holding the JSON list of every dimension map across all three panels, in
     * display order. cacheAllPoint appends to it, each change rewrites it, and it is read back
     * whenever the page is rebuilt with a null template.
     */
    private static final String ALL = "allPoint";
    /**
     * Key read from the parent view's page cache, not this one; a value of "1" forces edit state
     * and any other non-null value turns it off (see isEditState).
     */
    private static final String ISEDIT = "edit";
    /**
     * Keys of each dimension map: display name, dimension number, member entity number, the
     * dimension's dseq, element sign, owning panel, and the current value (a member id, a show
     * text, a name, or a box state string in the rank panel).
     */
    private static final String NAME_KEY = "name";
    private static final String NUMBER_KEY = "number";
    private static final String ENTITY_KEY = "entity";
    private static final String SEQ_KEY = "seq";
    private static final String SIGN_KEY = "sign";
    private static final String PANEL_KEY = "panel";
    private static final String VALUE_KEY = "value";
    private static final String RANKINIT_KEY="rankinit";
    private static final String RANK_KEY="rank";
    /**
     * Suffix turning a page-panel sign into a filter-dimension sign, which gives it four
     * !-separated segments instead of three.
     */
    private static final String FILTER_DIMENSION_SIGN = "fd";
    //复选框的后缀
    private static final String CHECK_BOX_SIGN="cb";
    /**
     * Separator between sign segments; buildSign and getRealEntity use the same character as a
     * literal.
     */
    private static final String SEPARATOR_SIGN = "!";
    /**
     * Keys of the three panel containers; they serve as area signs and as the drop targets that
     * updateAllDimMap compares against.
     */
    private static final String VIEWPANEL_SIGN="viewpanel";
    private static final String PAGEPANEL_SIGN = "pagepanel";
    private static final String RANKPANEL_SIGN = "rankpanel";

   // 报表模型中排除的维度
    private static final Set<String> RptUnUseDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(),DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber());
    /**
     * Dimensions whose rank check boxes initAreaValueOrListener disables, so they cannot be ticked
     * into filter dimensions.
     */
    private static final Set<String> FILTERUNUSEDIM= Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.YEAR.getNumber(),DimTypesEnum.PERIOD.getNumber(),
      DimTypesEnum.CURRENCY.getNumber());

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Passing true makes initAreaValueOrListener only attach listeners, to the page already
        // held by the view; no values are set here.
        addClickListeners(
                "btn_confirm",
                "btn_cancel");
        // 绑定监听
        initAreaValueOrListener(getPage(getView()),true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("change", "true");
        // The page is built from the template only in edit state; otherwise no areas are created
        // and a tip about missing preset members is shown.
        if(this.isEditState()) {
            // 默认填充panel。
            initPage(getTemplateModel());
        }
        else
        {
            getView().showTipNotification(ResManager.loadKDString("请维护好预置成员，配置默认值时缺少成员了。","TemplateDimSettingPlugin_0","fi-bcm-formplugin",  new Object[0]));
        }
    }

    /**
     * 初始化页面
     */
    private void initPage(TemplateModel template) {
        // Areas are added in page, rank, view order, so by the time the viewpoint panel is built,
        // the page and rank points have already been appended to allPoint.
        Page page = new Page();
        page.setChangeable(true);
        //页面区
        addArea(template,page, PAGEPANEL_SIGN);
        //排位+切片区
        addArea(template,page,RANKPANEL_SIGN);
        //观察点区域
        addArea(template,page,VIEWPANEL_SIGN);
        // The page is pushed to the view and made draggable before initAreaValueOrListener writes
        // values into the controls named by the element signs.
        commomAction(page);
        //填充各点的值
        initAreaValueOrListener(page, false);
        // 根据应用类型决定维度是否显示
        this.setDimVisible(template);
    }

    // 根据应用类型决定维度是否显示
    private void setDimVisible(TemplateModel template) {
        // Applies only to report (RPT) applications. Entity, process and audit-trail dimensions in
        // the viewpoint and page panels are hidden through their non-filter signs, and a null
        // template falls back to the current template model.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
            template = template == null ? this.getTemplateModel() : template;
            for (ViewPointDimensionEntry a : template.getViewPointDimensionEntries()) {
                if(RptUnUseDim.contains(a.getDimension().getNumber())) {
                    getView().setVisible(false, buildSign(a.getDimension().getMemberEntityNumber(), a.getDimension().getNumber(), VIEWPANEL_SIGN, false));
                }
            }
            for (PageDimensionEntry a : template.getPageDimensionEntries()) {
                if(RptUnUseDim.contains(a.getDimension().getNumber())) {
                    getView().setVisible(false, buildSign(a.getDimension().getMemberEntityNumber(), a.getDimension().getNumber(), PAGEPANEL_SIGN, false));
                }
            }
        }
    }

    //往来维度在不需要显示时隐藏
    private boolean isShowDim(long modelId, String dimNumber){
        // Every dimension other than intercompany is shown; intercompany is shown only when
        // checkIcEnt reports true for the model.
        if(!DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)){
            return true;
        }
        else {
            return !isNotShowIC(modelId);
        }
    }

    //按模型缓存是否不显示往来维度
    private boolean isNotShowIC(long modelId){
        // ThreadCache keeps the answer under a key made of the model id and the class name, so
        // checkIcEnt runs once per model for as long as that entry lives.
        return ThreadCache.get(modelId+"TemplateDimSettingPlugin",()->!QueryDimensionServiceHelper.checkIcEnt(modelId));
    }


    /**
     * Collects the dimension maps of one panel and turns each into an element of a new Area added
     * to the page. With no template, the maps come from allPoint filtered by panel, keeping their
     * cached order. With a template, they are built from its entries, member selections are cached
     * under each sign, and the new maps are appended to allPoint.
     */
    private void addArea(TemplateModel template, Page page,String sign) {
        Area area = new Area(sign);
        List<Map<String,String>> list = new ArrayList<>(16);
        if(template==null){
            //未选择模板的情况，走缓存
            if(getPageCache().get(ALL)!=null) {
                // The cached list is already ordered, so after a rebuild panel order follows
                // allPoint and not the template.
                List<Map<String,String>> ap=(List<Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get(ALL),List.class);
                for(Map<String,String> Map:ap) {
                    if (sign.equals(Map.get(PANEL_KEY))) {
                        list.add(Map);
                    }
                }
            }
        } else {
            // modelNumber is used below to skip entries whose dimension no longer exists in the
            // model.
            String modelNumber = MemberReader.findModelNumberById(template.getModelId());
            switch (sign) {
                case VIEWPANEL_SIGN : // 观察点
                    // numbers holds the template's viewpoint dimensions plus, below, the number of
                    // every cached point. getOthersDim receives that list, and each dimension it
                    // returns is added to the viewpoint panel with an empty value.
                    List<String> numbers = new ArrayList<>(16);
                    if(!template.getViewPointDimensionEntries().isEmpty()) {
                        for (ViewPointDimensionEntry vp : template.getViewPointDimensionEntries()) {
                            String dimNumber = vp.getDimension().getNumber();
                            if (MemberReader.isExistDimension(modelNumber, dimNumber) && isShowDim(template.getModelId(), dimNumber)){
                                numbers.add(dimNumber);
                                Map<String,String> tempMap = this.getDimMessageMap(dimNumber, vp.getDimension().getName(), vp.getDimension().getMemberEntityNumber(), VIEWPANEL_SIGN, Long.toString(vp.getMember().getId()));
                                list.add(tempMap);
                                // The member id is also cached under the sign; getScenarioInfo
                                // reads a viewpoint's selection from there.
                                getPageCache().put(this.buildSign(vp.getDimension().getMemberEntityNumber(), vp.getDimension().getNumber(), VIEWPANEL_SIGN,false), Long.toString(vp.getMember().getId()));
                            }
                        }
                    }
                    //还需要填补上缺失的维度
                    this.getPointEntry().forEach(map -> {
                        numbers.add(map.get(NUMBER_KEY));
                    });
                    List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers,template.getModelId());
                    rank.forEach(dyo -> {
                        if (isShowDim(template.getModelId(), dyo.getString(NUMBER_KEY))) {
                            Map<String, String> tempMap = this.getDimMessageMap(dyo.getString(NUMBER_KEY), dyo.getString(NAME_KEY), dyo.getString("membermodel"), VIEWPANEL_SIGN, "");
                            list.add(tempMap);
                        }
                    });
                break;
                case PAGEPANEL_SIGN: //页面
                    if(!template.getPageDimensionEntries().isEmpty()) {
                        for (PageDimensionEntry pageDimensionEntry : template.getPageDimensionEntries()) {
                            String dimNumber = pageDimensionEntry.getDimension().getNumber();
                            if (MemberReader.isExistDimension(modelNumber, dimNumber) && isShowDim(template.getModelId(), dimNumber)) {
                                String value = "";
                                // The entity dimension in the page panel gets no show text and no
                                // cached selection here; initAreaValueOrListener later disables
                                // that field unless it is a filter dimension.
                                if (!DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                                    // MultiF7Results gives the field's show text and a list form
                                    // that is cached as JSON under the sign; getScenarioInfo reads
                                    // that list back through its id, number, scope and pid keys.
                                    MultiF7Results multiF7Results = MultiF7Results.buildParam(pageDimensionEntry.getMembers(), this.getModelId());
                                    value = multiF7Results.getShowText();
                                    getPageCache().put(this.buildSign(pageDimensionEntry.getDimension().getMemberEntityNumber(), pageDimensionEntry.getDimension().getNumber(),PAGEPANEL_SIGN,false), SerializationUtils.toJsonString(multiF7Results.toList()));
                                }
                                Map<String, String> tempMap = this.getDimMessageMap(dimNumber, pageDimensionEntry.getDimension().getName(), pageDimensionEntry.getDimension().getMemberEntityNumber(), PAGEPANEL_SIGN, value);
                                list.add(tempMap);
                            }
                        }
                    }

                    // Page property entries land in the same panel with the same non-filter sign
                    // form; their text and cached list come from all member properties through the
                    // three-argument buildParam.
                    if(!template.getPagePropEntries().isEmpty()) {
                        for (PageDimPropEntry pe : template.getPagePropEntries()) {
                            String dimNumber = pe.getDimension().getNumber();
                            if (MemberReader.isExistDimension(modelNumber, dimNumber) && isShowDim(template.getModelId(), dimNumber)) {
                                String value = "";
                                if (!DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                                    MultiF7Results multiF7Results = MultiF7Results.buildParam(pe.getAllMembProperties(), this.getModelId(), false);
                                    value = multiF7Results.getShowText();
                                    getPageCache().put(this.buildSign(pe.getDimension().getMemberEntityNumber(), pe.getDimension().getNumber(), PAGEPANEL_SIGN, false), SerializationUtils.toJsonString(multiF7Results.toList()));
                                }
                                Map<String, String> tempMap = getDimMessageMap(dimNumber, pe.getDimension().getName(), pe.getDimension().getMemberEntityNumber(), PAGEPANEL_SIGN, value);
                                list.add(tempMap);
                            }
                        }
                    }
                    // Filter dimensions use buildParamForFd, include the entity dimension, and
                    // carry the !fd sign, so they sit beside the same-numbered rank point without
                    // sharing its key.
                    if(!template.getFilterDimensionEntries().isEmpty()) {
                        //过滤维度
                        template.getFilterDimensionEntries().forEach(tf->{
                            String dimNumber = tf.getDimension().getNumber();
                            if (MemberReader.isExistDimension(modelNumber, dimNumber) && isShowDim(template.getModelId(), dimNumber)) {
                                String value = "";
                                List<FilterDimMember> filterDimMembers = tf.getMembers();
                                MultiF7Results multiF7Results = MultiF7Results.buildParamForFd(filterDimMembers,  this.getModelId());
                                value = multiF7Results.getShowText();
                                getPageCache().put(this.buildSign(tf.getDimension().getMemberEntityNumber(), tf.getDimension().getNumber(),PAGEPANEL_SIGN,true), SerializationUtils.toJsonString(multiF7Results.toList()));
                                Map<String, String> tempMap = this.getDimMessageMap(dimNumber, tf.getDimension().getName(), tf.getDimension().getMemberEntityNumber(), PAGEPANEL_SIGN, value,true);
                                list.add(tempMap);
                            }
                        });
                    }
                    break;
                case RANKPANEL_SIGN: //排位+切片区
                    // Row and column dimensions come from the common area range when it has both
                    // column and row entries. Otherwise they come from the template's rank list,
                    // and with no rank list the defaults are the account dimension plus change
                    // type when the model has it.
                    AreaRangeEntry areaRangeEntry=getCommonAreaRangeEntry(template);
                    List<String> rankDims = template.getRank();
                    if (areaRangeEntry == null || areaRangeEntry.getColDimEntries().isEmpty()
                            || areaRangeEntry.getRowDimEntries().isEmpty()) {
                        if(rankDims==null || rankDims.isEmpty()){
                            // 默认为科目和变动类型
                            String dimName = TemplateUtil.getDimName(template.getModelId(), DimTypesEnum.ACCOUNT.getNumber());
                            // A rank point's value starts as the dimension name; checkRankForFd
                            // may overwrite it with "true".
                            list.add(this.getDimMessageMap(DimTypesEnum.ACCOUNT.getNumber(), dimName, "bcm_accountmembertree", RANKPANEL_SIGN, dimName));
                            if (MemberReader.isExistDimension(modelNumber, DimTypesEnum.CHANGETYPE.getNumber())) {
                                dimName = TemplateUtil.getDimName(template.getModelId(), DimTypesEnum.CHANGETYPE.getNumber());
                                list.add(this.getDimMessageMap(DimTypesEnum.CHANGETYPE.getNumber(), dimName, "bcm_changetypemembertree", RANKPANEL_SIGN, dimName));
                            }
                        }
                        else{
                            Map<String, String> dimNumbers =MemberReader.getDimNumberMapNameById(template.getModelId());
                            for(String number:rankDims){
                                Boolean addMap=isShowDim(template.getModelId(), number);
                                if(addMap) {
                                    Map<String, String> tempMap = this.getDimMessageMap(number, dimNumbers.get(number), DimensionServiceHelper.getDimMembEntityNumByDimNum(number), RANKPANEL_SIGN, dimNumbers.get(number));
                                    list.add(tempMap);
                                }
                            }
                        }
                    }else {
                        // Column dimensions are added first and row dimensions after them, which
                        // fixes their order in the rank panel.
                        areaRangeEntry.getColDimEntries().forEach(colDimensionEntry -> {
                            addSingleDimMap(colDimensionEntry, modelNumber, list);
                        });
                        areaRangeEntry.getRowDimEntries().forEach(rowDimensionEntry ->{
                            addSingleDimMap(rowDimensionEntry, modelNumber, list);
                        });
                    }
                    checkRankForFd(list,template);
                break;
                default:break;
            }
            // cacheAllPoint appends rather than replaces, so allPoint grows panel by panel as
            // initPage adds the page, rank and viewpoint areas.
            cacheAllPoint(list);
        }
        if(!list.isEmpty()){
            list.forEach(x->{
                // Each rank point yields two elements, a check box followed by a text field with
                // the dimension name; the other panels yield one element per point.
                if(RANKPANEL_SIGN.equals(sign)){
                  area.addElement(fillValueElememt(x,sign,true));
                }
                area.addElement(fillValueElememt(x,sign,false));
            });
        }
        page.addArea(area);
    }

    /**
     * Sets value "true" on rank points whose dimension is also a filter dimension, so
     * initAreaValueOrListener ticks their boxes. Example: filter dimensions [x]; a map with number
     * x and panel rankpanel gets "true", while a viewpoint map with number x is left alone.
     */
    private void checkRankForFd(List<Map<String, String>> list, TemplateModel template) {
        List<FilterDimensionEntry> filterDimensionEntry = template.getFilterDimensionEntries();
        if(!filterDimensionEntry.isEmpty()){
            List<String> fdNumbers = new ArrayList<>(16);
            //过滤维度在排位中默认勾选
            filterDimensionEntry.forEach(fd->{fdNumbers.add(fd.getDimension().getNumber());});
            list.forEach(map->{
                if(fdNumbers.contains(map.get( NUMBER_KEY)) && RANKPANEL_SIGN.equals(map.get(PANEL_KEY))){
                    map.put(VALUE_KEY,"true");
                }
            });
        }
    }


    /**
     * Delegates to the form-plugin TemplateUtil, not the business one, and keeps only the range
     * part of the pair; a null pair yields null, which addArea treats like an empty range.
     */
    private AreaRangeEntry  getCommonAreaRangeEntry(TemplateModel template) {
        Pair<AreaRangeEntry, List<String>> pair = kd.fi.bcm.formplugin.util.TemplateUtil.getCommonAreaRangeEntry(template);
        if(pair==null){
           return null;
        }
        return pair.p1;
    }


    /**
     * Reads the cached list, appends the new maps and writes the whole list back; an empty list
     * leaves the cache untouched.
     */
    private void cacheAllPoint(List<Map<String, String>> list) {
        if(!list.isEmpty()) {
            List<Map<String, String>> mapList = new ArrayList<>(16);
            if (getPageCache().get(ALL) != null) {
                List<Map<String,String>> ap=(List<Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get(ALL),List.class);
                mapList.addAll(ap);
            }
            mapList.addAll(list);
            getPageCache().put(ALL, SerializationUtils.toJsonString(mapList));
        }
    }

    /**
     * 获取点的数据行的逻辑 模板的
     * @param sign key标识
     * @return 拿到数据点
     */
    private Map<String, String> getSingleElementMap(String sign) {
        Map<String,String> map=new HashMap<>(16);
        if (getPageCache().get(ALL) != null)
        {
            List<Map<String,String>> ap=(List<Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get(ALL),List.class);
            for (Map<String,String> Map : ap) {
                String s = Map.get(SIGN_KEY);
                // A stored map matches both its own sign and that sign with !cb appended, so a
                // rank check box resolves to its dimension's map. Example: stored sign
                // e!n!rankpanel matches the keys e!n!rankpanel and e!n!rankpanel!cb.
                List<String > listSign=Arrays.asList(s+SEPARATOR_SIGN +CHECK_BOX_SIGN,s);
                if (listSign.contains(sign)) {
                    map = Map;
                    break;
                }
            }
        }
        // Returns an empty map, not null, when nothing matches or allPoint is absent. The map is a
        // freshly deserialized copy, so changing it does not alter the cache.
        return map;
    }

    /**
     * 动态填入点的信息
     * @param map 点信息
     * @param sign 是哪块区域的点
     * @return Element
     */
    private Element fillValueElememt(Map<String, String> map,String sign,boolean isCheckBox){
        String name = map.get(NAME_KEY);
        String elementSign =  map.get(SIGN_KEY);
        String  entityNumber= map.get(ENTITY_KEY);
        Element element = null;

        // The element type follows the panel. Viewpoint fields pick one member, and page fields
        // are text fields holding multi-member show text. Rank points become either a captionless
        // check box keyed sign!cb or a text field with edit style 0, locked in new and edit
        // states.
        switch (sign){
            case VIEWPANEL_SIGN: //观察点是成员，人们可能需要对成员做基础信息的配置
                element= new BaseEditElement(name, elementSign, entityNumber);
                break;
            case PAGEPANEL_SIGN: //可多选的basedata
                element= new TextEditElement(name, elementSign, entityNumber);
                break;
            case RANKPANEL_SIGN: //行列维度，文本或者复选框
                if(isCheckBox) {
                    elementSign+=SEPARATOR_SIGN + CHECK_BOX_SIGN;
                    element= new CheckBox("",elementSign);
                }
                else{
                    element = new TextEditElement("", elementSign, entityNumber);
                    ((TextEditElement) element).setEditStyle(0);
                    ((TextEditElement) element).setLock( "new,edit");
                }
                break;
            default:break;
        }
        // This is computed after the !cb suffix has been appended, so a rank check box also tests
        // true; it only affects colour, and colour is applied only to page-panel fields.
        boolean  isFilterDim=isFilterDim(elementSign);
        if(element!=null) {
            boolean finalIsFilterDim = isFilterDim;
            // Rank elements get no title and a fixed width, 40px for boxes and 216px for text.
            // Other panels get a 70px label, and page-panel filter dimensions get a distinct text
            // colour.
            element.setCustomStyle(fieldAP -> {
                FieldAp fieldAp = fieldAP;
                fieldAp.setQuickAddNew(false);
                //启用即时刷新
                fieldAp.setFireUpdEvt(true);
                fieldAp.setFieldTextAlign("center");
                fieldAp.setTextAlign("left");
                fieldAp.setHeight(new LocaleString("40px"));
                fieldAp.setFontSize(14);
                Style style=new Style();
                Margin margin=new Margin();
                Padding padding=new Padding();
                if(RANKPANEL_SIGN.equals(sign)) {
                    if(isCheckBox) {
                        fieldAP.setWidth(new LocaleString("40px"));
                    }
                    else {
                        fieldAp.setWidth(new LocaleString("216px"));
                    }
                    fieldAp.setShowTitle(false);
                }
                else {
                    fieldAp.setLabelWidth(new LocaleString("70px"));
                    if (PAGEPANEL_SIGN.equals(sign)&& finalIsFilterDim){
                        fieldAp.setForeColor("#8594f0");
                    }
                }
                padding.setTop("14px");
                margin.setTop("1px");
                margin.setBottom("10px");
                fieldAp.setLabelDirection("h");
                padding.setRight("14px");
                padding.setLeft("14px");
                margin.setLeft("30px");
                margin.setRight("1px");
                style.setMargin(margin);
                style.setPadding(padding);
                fieldAp.setStyle(style);
            })
            ;
        }
        return element;
    }

    /**
     * 具体维度的message,用于后面的布局绑定值
     * @param dimNumber  维度编码
     * @param entityNumber  维度对应的实体编码
     * @return Map<String , String>
     */
    private Map<String, String> getDimMessageMap( String dimNumber,String dimName, String entityNumber,String sign,String value) {
        return getDimMessageMap(dimNumber, dimName, entityNumber, sign, value, false);
    }

    /**
     * Builds the map describing one point. seq is the dimension's dseq looked up by model id and
     * number. The sign carries the !fd suffix only when isFilterDim is true, and value is stored
     * exactly as given.
     */
    private Map<String, String> getDimMessageMap( String dimNumber,String dimName, String entityNumber,String sign,String value,boolean isFilterDim) {
        Map<String, String> map = new HashMap<>(16);
        map.put(NAME_KEY,dimName);
        map.put(NUMBER_KEY,dimNumber);
        map.put(ENTITY_KEY,entityNumber);
        DynamicObject data=QueryDimensionServiceHelper.getMsgByNumber(template.getModelId(),dimNumber);
        String seq=data.getString("dseq");
        map.put(SEQ_KEY,seq);
        String buildSign  ="";
        if(isFilterDim){
            buildSign = this.buildSign(entityNumber, dimNumber,sign,true);
        }
        else{
            buildSign = this.buildSign(entityNumber, dimNumber,sign,false);
        }
        map.put(SIGN_KEY,buildSign);
        map.put(PANEL_KEY,sign);
        map.put(VALUE_KEY,value);
        return map;
    }

    /**
     * Adds a rank point for a row or column entry only when its dimension exists in the model.
     * Unlike the other paths, it does not consult isShowDim, and it stores the dimension name as
     * the value.
     */
    private void addSingleDimMap(DimAndMemberPareEntry dimAndMemberPareEntry, String modelNumber, List<Map<String, String>> list) {
        String dimNumber = dimAndMemberPareEntry.getDimension().getNumber();
        if (MemberReader.isExistDimension(modelNumber, dimNumber)) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                if(!MemberReader.isExistDimension(modelNumber,dimNumber)) {
                    return ;
                }
            }
            Map<String,String> tempMap = this.getDimMessageMap(dimNumber, dimAndMemberPareEntry.getDimension().getName(), dimAndMemberPareEntry.getDimension().getMemberEntityNumber(), RANKPANEL_SIGN, dimAndMemberPareEntry.getDimension().getName());
            list.add(tempMap);
        }

    }

    /**
     * Walks every element of the page in one of two modes. With isListener true it only registers
     * listeners: click on page-panel fields and before-F7 on viewpoint fields. With false it
     * writes each point's value into its control: a member id for viewpoints, the name for rank
     * text fields, and the map value elsewhere, including rank boxes. Boxes of scenario, year,
     * period and currency are disabled in both modes.
     */
    private void initAreaValueOrListener(Page page,boolean isListener) {
        List<Area> areaList=page.getAreaList();
        List<String > elementListenerList=new ArrayList<>(16);
        getModel().beginInit();
        IFormView view=this.getView();
        areaList.forEach(area -> {
            String sign=area.getSign();
            area.getElementListList().forEach(element -> {
                String elementSign=element.getSign();
                Map<String,String> map =getSingleElementMap(elementSign);
                if(element instanceof CheckBox){
                    view.setEnable(!FILTERUNUSEDIM.contains(map.get( NUMBER_KEY)),elementSign);
                }
                if(!isListener) {
                    if(!map.isEmpty()) {
                        String  value= map.get(VALUE_KEY);
                        String entity = map.get(ENTITY_KEY);
                        if(VIEWPANEL_SIGN.equals(sign) &&StringUtils.isNotEmpty(value)){
                            this.setValue(elementSign,LongUtil.toLong(value));
                        }
                        else{
                            // A rank key equal to the map's sign is the text field and shows the
                            // name; the box key (sign!cb) receives the stored value instead.
                            if(RANKPANEL_SIGN.equals(sign) && elementSign.equals(map.get(SIGN_KEY))){
                                value=map.get(NAME_KEY);
                            }
                            this.setValue(elementSign,value);
                            if(RANKPANEL_SIGN.equals(sign)){
                                //复选框值变了以后，如果要复选框和维度联动。要刷下界面。
                                view.updateView(elementSign);
                            }
                        }
                        if (PAGEPANEL_SIGN.equals(sign)) {
                            //组织维度（非过滤维度）不可编辑
                            if ("bcm_entitymembertree".equals(entity)&&!isFilterDim(elementSign)) {
                                view.setEnable(false, elementSign);
                            }
                        }
                    }
                }
                else{
                    if(PAGEPANEL_SIGN.equals(sign)){
                        elementListenerList.add(elementSign);
                    }
                    else if(VIEWPANEL_SIGN.equals(sign)){
                        BasedataEdit basedataEdit=(BasedataEdit) this.getControl(elementSign);
                        basedataEdit.addBeforeF7SelectListener(this);
                    }
                }
            });
        });
        getModel().endInit();
        if(!elementListenerList.isEmpty()){
            // Click listeners are added in one call after the whole walk, for the page-panel keys
            // collected on the way.
            addClickListeners(elementListenerList.stream().toArray(String[]::new));
        }
    }

    /**
     * Stores the page on the view, renders it, then marks the containers and fields for dragging
     * and dropping.
     */
    private void commomAction(Page page) {
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        allDrag(page);
    }

    /**
     * 所有拖拽
     * @param page 当前页
     */
    private void allDrag(Page page) {
        IFormView view=this.getView();
        page.getAreaList().forEach(a -> {
            // Each panel container accepts drops, so a point can land on an empty part of a panel;
            // updateAllDimMap then receives the panel key as its target.
            view.getControl(a.getSign()).setDroppable(true);
            a.getElementListList().forEach(e -> {
                String sign=e.getSign();
                view.getControl(sign).setDroppable(true);
                if(!isFilterDim(sign)){ //过滤维度不可Draggable
                    view.getControl(sign).setDraggable(true);
                }
            });
        });
    }

    /**
     * 生成 key
     * @param entity 实体
     * @param number 编码
     * @return key值
     */
    private String buildSign(String entity, String number,String sign,boolean isFilterDim) {
        // Example: entity bcm_accountmembertree, number X, panel pagepanel and filter true give
        // bcm_accountmembertree!x!pagepanel!fd. The whole key is lower-cased with the English
        // locale, so lookups must use signs built here, not raw dimension numbers.
        if(isFilterDim){
            sign+=SEPARATOR_SIGN + FILTER_DIMENSION_SIGN;
        }
        return (entity + "!" + number + "!"+sign).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获得真正的实体
     * @param sign key值
     * @return 实体
     */
    private String getRealEntity(String sign) {
        // The first segment is the member entity, which also holds for filter and check-box signs.
        String[] split = sign.split("!");
        return split[0];
    }

    /**
     * 是否编辑
     * @return 是否编辑
     */
    private boolean isEditState() {
        // When the parent view's page cache has the edit flag, it decides alone, and "1" means
        // edit. Without the flag, a template with any page, viewpoint or page-property entry is in
        // edit state. A template with none is in edit state only if a bcm_templateentity row with
        // its id exists.
        boolean is = getTemplateModel().getPageDimensionEntries().size() > 0 || getTemplateModel().getViewPointDimensionEntries().size() > 0 ||getTemplateModel().getPagePropEntries().size()>0;
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        if (pageCache.get(ISEDIT) == null) {
            if (!is) {
                return QueryServiceHelper.exists("bcm_templateentity", getTemplateModel().getId());
            } else {
                return true;
            }
        } else {
            return  pageCache.get(ISEDIT).equals("1");
        }
    }

    /**
     * 观察点成员F7的过滤和弹出
     * @param event 监听事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String methodName=PlatUtil.getOpMethod();
        BasedataEdit bs=(BasedataEdit)event.getSource();
        // When the current operation method is getLookupList, the dropdown list is narrowed by
        // filters. A click or show-more instead opens the custom single-member F7, and the
        // standard selection is cancelled.
        if("getLookupList".equalsIgnoreCase(methodName)){
            String sign =bs.getKey();
            String dimNumber = getDimNumberBySign(sign);
            long modelId=this.getModelId();
            Long dimensionId=MemberReader.getDimensionIdByNum(modelId,dimNumber);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters=new ArrayList<>(10);
            String entity = this.getRealEntity(sign);

            // 自定义维度加上维度过滤
            QFilter qFilter = new QFilter("1","=",1);
            // The 1 = 1 condition is a neutral start onto which the user-defined dimension and
            // period conditions are and-ed.
            if("bcm_userdefinedmembertree".equals(entity)){
                qFilter.and("dimension","=",dimensionId);
            }

            // 期间维度搜索扩展到情景下的多年份
            if(DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
                qFilter.and(this.sceneFilterForPeriod());
            }

            //维度表都有模型的字段。
            QFilter modelFilter=new QFilter("model","=",modelId);
            // The list filter is model AND permission AND those optional conditions.
            // delExchangeRatePlanFilter receives the model filter and the entity before the
            // conjunction is built.
            QFilter permisonFilter=SingleMemberF7Util.getPermissionFilter(entity,dimensionId,modelId);
            ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, entity);
            qFilters.add(modelFilter.and(permisonFilter).and(qFilter));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
        }
        else if("click".equals(methodName) || "showMore".equals(methodName)){
            this.showSingleF7(bs);
            event.setCancel(true);
        }
    }

    /**
     * Restricts period members to those attached to the selected scenarios. A scenario dimension
     * placed in the viewpoint or page panel with nothing selected raises an error asking for a
     * scenario first. With no selection otherwise, or when the chosen scenarios list no periods,
     * the filter is 1 in (1) and restricts nothing. Example: scenarios 11 and 12 whose sceneperiod
     * entries hold periods 5 and 6 give id in (5, 6).
     */
    private QFilter sceneFilterForPeriod() {
        Pair<Boolean, Set<Long>> scenarioinfo=getScenarioInfo();
        if(scenarioinfo.p1 && scenarioinfo.p2.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请先选择情景。","TemplateDimSettingPlugin_2","fi-bcm-formplugin",new Object[]{}));
        }
        else if(scenarioinfo.p2.isEmpty()){
            return new QFilter("1","in",1);
        }
        else{
            QFilter filter2 = new QFilter("id", "in",scenarioinfo.p2.toArray());
            DynamicObject[] col =  BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter2});
            List<Long> ids=new ArrayList<>();
            for (DynamicObject dot : col) {
                DynamicObjectCollection sceneperiod =  dot.getDynamicObjectCollection("sceneperiod" );
                sceneperiod.forEach(p->{
                    ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
                });
            }
            if(ids.isEmpty()){
                return new QFilter("1","in",1);
            }
            return new QFilter("id", "in",ids.toArray());
        }
    }

    //点击单选弹出层
    private void showSingleF7(BasedataEdit bs) {
        String sign =bs.getKey();
        String dimNumber=getDimNumberBySign(sign);
        long modelId=this.getModelId();
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        // The single-member F7 is built for this field's key, model and dimension.
        // setCallBackClassName routes its result back to this plugin, where closedCallBack handles
        // the viewpoint panel.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), modelId, dimensionId, sign, null, true, SingleF7TypeEnum.COMMON);
        f7.setF7title(ResManager.loadKDString("成员选择","TemplateDimSettingPlugin_1","fi-bcm-formplugin",  new Object[0]));
        // 期间维度搜索扩展到情景下的多年份
        if(DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            f7.setCustomFilter(sceneFilterForPeriod());
        }
        // For the entity dimension, disableRateCls goes into the F7's custom data, creating the
        // map when it is null; openShowFormForPageDim passes the same flag to the multi-select.
        if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)){
            Map<String, Object>  customData= f7.getCustomData();
            if(customData==null){
                customData =new HashMap<>(16);
            }
            customData.put("disableRateCls","true");
            f7.setCustomData(customData);
        }
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    /**
     * 根据key找到标记
     * @param key 标识
     * @return number 维度
     */
    private String getDimNumberBySign(String key) {
        // Resolves through getSingleElementMap, so a !cb key works too; an unknown key yields
        // null.
        Map<String,String> cacheMap = this.getSingleElementMap(key);
        if(cacheMap!=null&& cacheMap.get(NUMBER_KEY)!=null){
          return cacheMap.get(NUMBER_KEY);
        }
        else{
            return null;
        }
    }

    //获取情景信息
    private Pair<Boolean,Set<Long>> getScenarioInfo() {
        // Returns whether a scenario dimension sits in the viewpoint or page panel (p1) and the
        // ids of the scenario members selected there (p2). A viewpoint contributes its cached
        // single id. A page field's cached list is expanded entry by entry through MembRangeItem
        // using its scope, with a non-empty pid as the flag, and every matched member id is added.
        List<Map<String, String>> list = this.getPointEntry();
        boolean sceneInViewPage=false;
        Set<Long> scenarioids =new HashSet<>();
            for (Map<String, String> map : list) {
                String sign=map.get(SIGN_KEY);
                String panel=map.get(PANEL_KEY);
                if(sign.startsWith("bcm_scenemembertree")&&(VIEWPANEL_SIGN.equals(panel)|| PAGEPANEL_SIGN.equals(panel))){
                    sceneInViewPage=true;
                    String temp =getPageCache().get(sign);
                    if(temp!=null){
                        if(VIEWPANEL_SIGN.equals(panel)){
                            scenarioids.add(Long.valueOf(temp));
                        }
                        else if(PAGEPANEL_SIGN.equals(panel)) {
                            List<Map<String,String>> list2=(List<Map<String,String>>) SerializationUtils.fromJsonString(temp,List.class);
                            list2.forEach(scinfo->{
                                MembRangeItem item=new MembRangeItem("bcm_scenemembertree",Long.valueOf(scinfo.get("id")),scinfo.get( NUMBER_KEY), Integer.parseInt( scinfo.get("scope")),StringUtils.isNotEmpty(scinfo.get("pid")),Long.valueOf(this.getModelId()));
                                item.matchItems(c-> scenarioids.add(c.getId()));
                            });
                        }
                    }


                }
            }
        return Pair.onePair(sceneInViewPage,scenarioids);
    }

    /**
     * Callers that change the returned maps write the list back to allPoint themselves.
     */
    private List<Map<String,String>> getPointEntry(){
        return TemplateDimSettingUtil.getPointEntry(this, this.getTemplateModel(), false);
    }

    /**
     * Only keys accepted by checkControlKeyPrefix open the multi-select; click listeners are
     * registered for page-panel fields only.
     */
    @Override
    public void click(EventObject evt) {
        Control control  = (Control) evt.getSource();
        String key = control.getKey();
        if(checkControlKeyPrefix(this.getView(), key)){
            //点击的Basedata
            this.openShowFormForPageDim(key);
        }
    }

    /**
     * 页面维度打开多选。
     * @param key 标识
     */
    private void openShowFormForPageDim(String key) {
        String dimNumber;
        String entityNumber = this.getRealEntity(key);
        dimNumber=this.getDimNumberBySign(key);
        // For the period dimension, a placed but empty scenario stops the dialog with a tip.
        // Selected scenario ids are passed as JSON under scenario, and nothing is passed when no
        // scenario dimension is placed.
        Map<String,Object> params=new HashMap<>(16);

        // 期间维度搜索扩展到情景下的多年份
        if(DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            Pair<Boolean, Set<Long>> scenarioInfo=this.getScenarioInfo();
            if(scenarioInfo.p1 && scenarioInfo.p2.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择情景。","TemplateDimSettingPlugin_2","fi-bcm-formplugin",new Object[]{}));
                return;
            }
            else if(scenarioInfo.p1 && !scenarioInfo.p2.isEmpty()){
                params.put("scenario", SerializationUtils.toJsonString(scenarioInfo.p2));
            }
        }
        // The intercompany entity, and user-defined dimensions when getMaxCount(0L) is above zero,
        // use the bcm_mulmemberf7_tem_ic form; all others use bcm_mulmemberf7base_tem.
        FormShowParameter para = new FormShowParameter();
        // 判断是否多公司或者层次结构维度
        if ("bcm_icmembertree".equals(entityNumber) || (key.startsWith("bcm_userdefinedmembertree") && BCMTreeUtils.getMaxCount(0L) > 0)) { // 多公司
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            // 其他维度用通用的多选F7
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        long modelId=this.getModelId();
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        // 维度名称
        String dimName = MemberReader.getDimensionNameById(dimensionId);
        params.put("dimensionid",dimensionId);
        params.put("sign", key);
        params.put("KEY_MODEL_ID",Long.toString(this.getModelId()));
        if("bcm_entitymembertree".equals(entityNumber)){
            params.put("disableRateCls","true");
        }
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择","TemplateDimSettingPlugin_3","fi-bcm-formplugin", new Object[0]), dimName));
        // The field key becomes the close callback's action id, which closedCallBack uses to find
        // the point again.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    /**
     * 多选F7处理后的回调
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the element key, so the point is found by sign and handled by its
        // panel. A viewpoint returns one DynamicObject, whose id is set on the field, cached and
        // stored in the map. A page field returns a collection: a non-empty one sets the show text
        // and caches the list, while an empty one clears the field, the cache and the map value.
        if(checkControlKeyPrefix(this.getView(), actionId)) {
            Map<String, String> elementMap = this.getSingleElementMap(actionId);
            if(!elementMap.isEmpty() && elementMap.get(SIGN_KEY)!=null) {
                if (VIEWPANEL_SIGN.equals(elementMap.get(PANEL_KEY))) {
                    DynamicObject dynamicObject = (DynamicObject) closedCallBackEvent.getReturnData();
                    if (dynamicObject != null) {
                        getModel().setValue(actionId, dynamicObject.getLong("id"));
                        // 缓存住，最后组装值时用
                        getPageCache().put(actionId, dynamicObject.getString("id"));
                        // 更新集合中的值
                        this.updateAllPointMapBySign(actionId,dynamicObject.getString("id"));
                    }

                } else if (PAGEPANEL_SIGN.equals(elementMap.get(PANEL_KEY))) {
                    //也可能是page Prop返回的，先不考虑。
                    DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                    // A null collection with no okbtn entry in ThreadCache ends the callback. With
                    // the entry present nothing changes either, since both branches below require
                    // a collection.
                    if (doc == null) {
                        if(ThreadCache.get("okbtn")==null) {
                            return;
                        }
                    }
                    if(doc!=null&&!doc.isEmpty()) { //列表信息选择的
                        MultiF7Results results = MultiF7Results.buildParam(doc, this.getModelId());
                        getModel().setValue(actionId, results.getShowText());
                        getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
                        this.updateAllPointMapBySign(actionId, results.getShowText());
                    } else if (doc!=null&&doc.isEmpty()){ //全部删除时
                        // The field gets a single space while the map value becomes an empty
                        // string.
                        getModel().setValue(actionId, " ");
                        getPageCache().put(actionId, null);
                        this.updateAllPointMapBySign(actionId,"");
                    }
                }
            }
        }
    }

    /**
     * 多选F7返回后处理数据信息
     * @param sign 标识
     */
    private void updateAllPointMapBySign(String sign,String value) {
        // Every map with exactly this sign gets the value, then the whole list replaces allPoint;
        // a !cb key matches nothing here.
        List<Map<String, String>> pointEntry = this.getPointEntry();
        pointEntry.forEach(map->{
            if(map.get(SIGN_KEY).equals(sign)){
                map.put(VALUE_KEY, value);
            }
        });
        getPageCache().put(ALL,SerializationUtils.toJsonString(pointEntry));
    }

    /**
     * 确认回调，判断是保存还是关闭
     * @param mbce 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // confirm_modify answers showConfirm: accepting deletes this template's
        // bcm_tempdiscycletable rows for the model, drops two cache keys, and saves.
        // close_save_comfirm answers beforeClosed: accepting runs the scenario check first and
        // saves only when no second dialog appears, while declining sets isFromSave so the next
        // beforeClosed lets the close through.
        if("confirm_modify".equals(callBackId)){
            if(MessageBoxResult.Yes == mbce.getResult()){
                QFilter filter = new QFilter("model", "=", this.getModelId());
                QFilter numQFilter = new QFilter("template.number", "=", getTemplateModel().getNumber());
                DeleteServiceHelper.delete("bcm_tempdiscycletable", new QFilter[]{filter, numQFilter});

                this.getPageCache().remove("isInclude");
                this.getPageCache().remove("cycletable");
                ThreadCache.put("unbind",true);
                this.handlePageDataAndClose();
            }
        }
        else if("close_save_comfirm".equals(callBackId)){
            if(MessageBoxResult.Yes == mbce.getResult()){
                if(!this.showConfirm()) {
                    ThreadCache.put("unbind",true);
                    this.handlePageDataAndClose();
                }
            }
            else{
                this.getPageCache().put("isFromSave","true");
                this.getView().close();
            }
        }
    }

    /**
     * Finds the cycle-table assignment rows for this model and template number; showConfirm uses
     * only the first row.
     */
    private DynamicObjectCollection getTempDisCTObjs() {
        QFilter filter = new QFilter("model", "=", getModelId());
        // modelId和模板编码就能够确定记录唯一
        filter.and(new QFilter("template.number", "=", getTemplateModel().getNumber()));

        String selectFields = "id, model, template, cycletable";
        return QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, new QFilter[]{filter});
    }

    /**
     * 查询模板关联的报表
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryReportRecord() {
        // Any returned row means reports have been compiled on this template, which makes
        // dealElementDrop refuse rank-panel drops.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("template.id", "=",getTemplateModel().getId()));
        String selectFields = "id,entity.id,template.id,currency.id,modifier,modifytime";
        return QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[]{filter});
    }

    // 获取套表
    private DynamicObject getCycleTable(long cycletableId) {
        // Loads the cycle table's scenario, which showConfirm compares with the scenarios selected
        // on this page.
        QFilter filter = new QFilter("model", "=", getModelId());
        QFilter ctFilter = new QFilter("id", "=", cycletableId);
        return QueryServiceHelper.queryOne("bcm_cycletable", "id, number, name, scenario", new QFilter[]{filter, ctFilter});
    }


    /**
     * 自定义事件，处理拖拽
     * @param e 自定义事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Drops arrive as custom events named drop, with the target and source keys packed in the
        // event arguments.
        String name = e.getEventName();
        //由拖拽引起的 交换位置
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            this.dealElementDrop(eventArgs);
        }
    }

    /**
     * 维度拖拽处理
     * @param eventArgs 拖拽后点
     */
    private void dealElementDrop(String eventArgs) {
        // translateMessage yields the target first and the source second; a source with no control
        // on the view is ignored.
        String[] msg = DragUtil.translateMessage(eventArgs);
        String target = msg[0];
        String source = msg[1];
        if(this.getControl(source)==null){
            return;
        }
        // hasSplit is read from the form's custom parameters and is true when data areas already
        // exist.
        boolean  hasSplit= (Boolean)this.getFormCustomParam("hasSplit");
        // Any drop into, out of or within the rank panel is refused when reports already use the
        // template or data areas exist, which leaves the row and column layout unchanged.
        String targetPanel=getPanelForEventArgs(target);
        String sourcePanel=getPanelForEventArgs(source);
        //行列变了以后
        if(RANKPANEL_SIGN.equals(targetPanel)||RANKPANEL_SIGN.equals(sourcePanel)) {
            DynamicObjectCollection record= queryReportRecord();
            if(!record.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("当前报表模板已有编制记录，如果修改维度布局，可能会导致历史报表不可用；请使用版本化的功能来做变更。", "TemplateDimSettingPlugin_5", "fi-bcm-formplugin",  new Object[0]));
                return ;
            }
            if (hasSplit) { // 已经有数据区域了，那么就不允许随便修改行列维度了
                getView().showTipNotification(ResManager.loadKDString("已有数据区域，不可修改行列维度，请删除数据区域后再调整行列维度。", "TemplateDimSettingPlugin_4", "fi-bcm-formplugin",  new Object[0]));
                return;
            }
        }
        //跨panel，清期间的缓存。
        if (!targetPanel.equals(sourcePanel)&& source.startsWith("bcm_scenemembertree")) {
            // Moving a scenario to another panel changes what getScenarioInfo reads, so periods
            // chosen under the old placement are cleared.
            this.clearPeriodValue();
        }
        // After reordering, the page is rebuilt from allPoint and the template is flagged
        // modified, so isExitChange and handlePageDataAndClose treat it as changed without
        // comparing.
        updateAllDimMap ( source, target);
        this.initPage(null);
        getPageCache().put("templateisModified", "true");
    }

    /**
     * Clears everything tied to a removed sign: its cached selection, the field value and the
     * rendered control.
     */
    private void updateSourceElement(String source) {
        getPageCache().remove(source);
        this.setValue(source,null);
        getView().updateView(source);
    }

    /**
     * Counts segments only: entity!number!panel has three and a filter sign has four. A rank
     * check-box key also has four, so it tests true as well, and allDrag leaves those boxes
     * undraggable.
     */
    private boolean isFilterDim(String target) {
        return target.split(SEPARATOR_SIGN).length==4;
    }

    /**
     * 拖动更新所有的点的坐标
     * @param source 拖动的点
     * @param target  被拖动点的位置
     */
    private void updateAllDimMap( String source, String target) {
        // Moves the source point within the cached list according to what it was dropped on. The
        // target is either a panel key or another point's sign. The loop finds the source index,
        // the target index (point targets only) and pageNum, the index of the last page-panel
        // point that is not a filter dimension.
        String targetPanel=target;
        String sourcePanel="";
        List<Map<String,String>> mapList=this.getPointEntry();
        int sourceNum=-1;
        int targetNum=-1;
        int pageNum=-1;
        //过滤点
        boolean isfilterDim  =isFilterDim(target);
        // isPanel is true when the drop landed on a panel container instead of on a point.
        boolean isPanel =VIEWPANEL_SIGN.equals(target)||PAGEPANEL_SIGN.equals(target)||RANKPANEL_SIGN.equals(target);
        Map<String,String> sourceMap = new HashMap<>(16);
        for(int i=0;i<mapList.size();i++){
            Map<String,String> map= mapList.get(i);
            String s = map.get(SIGN_KEY);
            if(source.equals(s)){
                sourcePanel=map.get(PANEL_KEY);
                sourceNum=i;
                sourceMap=map;
            }
            else if(!isPanel&&(target.equals(s))){//排位 切片 观察点，等容器除外
                targetPanel=map.get(PANEL_KEY);
                targetNum=i;
            }
            if(PAGEPANEL_SIGN.equals(map.get(PANEL_KEY))){
                if(!isFilterDim(s)){ //记录最后一个非过滤维度的页面维度位置
                    pageNum=i;
                }
            }
        }
        String number =sourceMap.get(NUMBER_KEY);
        String entity=sourceMap.get(ENTITY_KEY);
        //source在area中的信息
        Map<String ,String> cloneMap=cloneMap (sourceMap);
        // targetPanel still holds the raw target when no point matched it; for a four-segment
        // filter sign, its third segment names the panel.
        if(isFilterDim(targetPanel)){
            targetPanel=targetPanel.split(SEPARATOR_SIGN)[2];
        }
        //排位切片观察点整体交换
        if(isPanel&&sourcePanel.equals(target)){
            // Dropping a point on its own panel moves it to the end of that panel: after the last
            // regular page point, or to the list end for the other panels. Example: source at 1,
            // viewpoint target, list size 5: the copy is added at 5 and index 1 is removed, so the
            // point lands last.
            int index=PAGEPANEL_SIGN.equals(target)?pageNum+1:mapList.size();
        	// 直接交换
            if(index<=sourceNum) {
                // Inserting at or before the source shifts the original one place. Example: index
                // 2, source 4: the copy goes to 2, the original moves to 5 and is removed there.
                sourceNum++;
            }
        	mapList.add(index,cloneMap);
            mapList.remove(sourceNum);
        }
        else if(isPanel){
            cloneMap.put(PANEL_KEY,target);
            cloneMap.put(SIGN_KEY,buildSign(entity,number,target,false));
            cloneMap.put(VALUE_KEY,"");
            mapList.add(PAGEPANEL_SIGN.equals(target)?pageNum+1:mapList.size(),cloneMap);
            deleteElementMap(mapList,source);
        }
        else if(!targetPanel.equals(sourcePanel)){
            cloneMap.put(PANEL_KEY,targetPanel);
            cloneMap.put(VALUE_KEY,"");
            cloneMap.put(SIGN_KEY,buildSign(entity,number,targetPanel,false));
            mapList.add(isfilterDim?pageNum+1:targetNum,cloneMap);
            deleteElementMap(mapList,source);
        }
        else {
            int  insertIndex = isfilterDim?pageNum+1:targetNum;
            if(insertIndex<=sourceNum) {
                sourceNum++;
            }
            mapList.add(insertIndex,cloneMap);
            mapList.remove(sourceNum);
        }
        if(sourcePanel.equals(RANKPANEL_SIGN)&&!targetPanel.equals(RANKPANEL_SIGN)){
            deleteElementMap(mapList,this.buildSign(entity,number,PAGEPANEL_SIGN,true));
        }  //从排位到其他区域，删除对应的过滤维度
        this.getPageCache().put(ALL,SerializationUtils.toJsonString(mapList));
    }

    /**
     * Copies the seven point keys into a new map, so changing panel, sign or value on the copy
     * leaves the original intact until it is removed.
     */
    private Map<String, String> cloneMap(Map<String, String> sourceMap) {
        Map<String ,String> newMap=new HashMap<>(16);
        newMap.put(NAME_KEY,sourceMap.get(NAME_KEY));
        newMap.put(NUMBER_KEY,sourceMap.get(NUMBER_KEY));
        newMap.put(ENTITY_KEY,sourceMap.get(ENTITY_KEY));
        newMap.put(SEQ_KEY,sourceMap.get(SEQ_KEY));
        newMap.put(SIGN_KEY,sourceMap.get(SIGN_KEY));
        newMap.put(PANEL_KEY,sourceMap.get(PANEL_KEY));
        newMap.put(VALUE_KEY,sourceMap.get(VALUE_KEY));
        return newMap;
    }

    /**
     * Removes only the first map with the sign and clears that control; an absent sign leaves both
     * the list and the view unchanged.
     */
    private void deleteElementMap(List<Map<String, String>> mapList, String sign) {
        Iterator<Map<String,String>> iterator = mapList.iterator();
        while (iterator.hasNext()){
            Map<String,String> map = iterator.next();
           if(map.get(SIGN_KEY).equals(sign)){
               iterator.remove();
               updateSourceElement(sign);
               break;
           }
        }
    }

    /**
     *  针对事件的key值，给个单独的转化
     * @param key 标识
     * @return pane的标识
     */
    private String getPanelForEventArgs(String key) {
        String panel;
        // Panel keys map to themselves; any other key is looked up among the points, and an
        // unknown key yields null.
        if(VIEWPANEL_SIGN.equals(key) || PAGEPANEL_SIGN.equals(key) ||RANKPANEL_SIGN.equals(key)){
            panel=key;
        }else{
            Map<String,String> targetElementMap = this.getSingleElementMap(key);
            panel= targetElementMap.get(PANEL_KEY);
        }
        return panel;
    }

    /**
     * 确认操作后回填数据并关闭
     * @param eventArgs 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm":
                // Only a successful confirm saves and closes; on failure the first error or
                // validation message is shown and the dialog stays open.
                if(eventArgs.getOperationResult().isSuccess()) {
                    ThreadCache.put("unbind",true);
                    this.handlePageDataAndClose();
                }
                else{
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        if (eventArgs.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) eventArgs.getSource();
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "confirm":
                    // The confirm operation is cancelled while showConfirm's scenario dialog is
                    // pending; the answer then resumes or drops the save through confirmCallBack.
                    if (this.showConfirm()) {
                        eventArgs.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 关闭前界面数据有变化时提示保存
     * @param e before 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // isFromSave marks a close started by this code after saving or declining; otherwise a
        // detected change cancels the close and asks whether to save. The flag is removed so the
        // next close is checked again.
        if(getPageCache().get("isFromSave") == null && this.isExitChange()) {
            getView().showConfirm(ResManager.loadKDString("界面数据发生了变化，是否进行保存？", "TemplateEditPlugin_9", "fi-bcm-formplugin",  new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
            e.setCancel(true);
        } else {
            getPageCache().remove("isFromSave");
        }
    }

    /**
     * Reports a change without comparing when a drop has set templateisModified. Otherwise a
     * byte-serialized deep copy keeps the previous template while fillBack2TemplateModel writes
     * the page values into the live model, and the two are compared. Any exception counts as a
     * change, so beforeClosed asks to save.
     */
    private boolean isExitChange(){
        boolean flag=(!Objects.isNull(getPageCache().get("templateisModified")));
        try {
            TemplateModel oldTem = null;
            if(!flag) {
                oldTem=(TemplateModel) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
                TemplateDimSettingUtil.fillBack2TemplateModel(this, this.getTemplateModel(), false);
                flag =kd.fi.bcm.formplugin.util.TemplateUtil.isChangeForTemplate(getTemplateModel(),oldTem);
            }
          return flag;
        }
        catch (Exception e){
            return  true;
        }
    }

    /**
     * When the template is assigned to a cycle table, compares that table's scenario with the
     * scenarios selected on this page. If some are selected and none equals it, an OK/Cancel
     * confirm with callback confirm_modify is shown and true is returned. With nothing selected or
     * no assignment, it returns false.
     */
    private boolean showConfirm() {
        DynamicObjectCollection disObjs = this.getTempDisCTObjs();
        if (!disObjs.isEmpty()) {
            Pair<Boolean, Set<Long>> scenarioInfo = this.getScenarioInfo();
            long cycletableId = disObjs.get(0).getLong("cycletable");
            // 修改套表的情景与模板情景不一致给出提示
            DynamicObject cycleTable = this.getCycleTable(cycletableId);
            long scenario = cycleTable.getLong("scenario");
            if (!scenarioInfo.p2.isEmpty() && !scenarioInfo.p2.contains(scenario)) {
                this.getView().showConfirm(ResManager.loadKDString("当前模板情景与所分配%s套表情景不一致，保留修改会反分配套表，是否修改？", "TemplateListPlugin_34", "fi-bcm-formplugin", new Object[]{cycleTable.getString("name")}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirm_modify", this));
                return true;
            }
        }
        return false;
    }

    /**
     * 基础模板相关数据处理
     */
    private void handlePageDataAndClose() {
        // The snapshot is taken before fillBack2TemplateModel changes the model, and only when no
        // drop has already flagged the change.
        boolean flag=(!Objects.isNull(getPageCache().get("templateisModified")));
        TemplateModel  oldTem=null;
        if(!flag){
            oldTem=(TemplateModel)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
        }
        // 点击保存以后，再把属性回填到信息中直接返回外面
        boolean fill = TemplateDimSettingUtil.fillBack2TemplateModel(this, this.getTemplateModel(), false);
        // When the fill fails, nothing else happens and the dialog stays open. On success, a
        // change puts templateisModified on the model, and isFromSave lets the close below pass
        // beforeClosed without another prompt.
        if (fill) {
            if((flag)||kd.fi.bcm.formplugin.util.TemplateUtil.isChangeForTemplate(getTemplateModel(),oldTem)) {
                getTemplateModel().put("templateisModified",true);}
            getPageCache().put("isFromSave","true");
            returnDataToParent(getTemplateModel());
            getView().close();
        }
    }

    /**
     * Acts only when the change set's new and old value are the same object. Clearing a page field
     * that still holds a value drops its cached selection, and for a scenario also the periods.
     * Toggling a rank box adds or removes its filter dimension, but unticking is refused when the
     * dimension uses the CURRENT system variable.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String realctr = e.getProperty().getName();
        Map<String, String> elementMap = this.getSingleElementMap(realctr);
        if(elementMap.isEmpty()){
            return;
        }
        String  panel=elementMap.get(PANEL_KEY);
        String  entity=elementMap.get(ENTITY_KEY);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        boolean isNoChange = newValue == oldValue;
        Object value = this.getValue(realctr);
        if (PAGEPANEL_SIGN.equals(panel)&& isNoChange&& StringUtils.isEmpty(newValue.toString()) && value != null) {
            if ("bcm_scenemembertree".equals(entity)) { // 清空也清期间的
                clearPeriodValue();
            }
            getPageCache().remove(realctr);
            this.updateAllPointMapBySign(realctr, newValue.toString());
        } else if (RANKPANEL_SIGN.equals(panel) && isNoChange && value != null && !value.toString().equals(newValue.toString())&& !realctr.equals(elementMap.get(SIGN_KEY))) {
            // Reaching here, realctr differs from the map's sign, so it is the !cb box and not the
            // rank text field.
            if(newValue.toString().equals("false")&& value.toString().equals("true") && isSetSystemVarsEnum(elementMap.get(NUMBER_KEY))){
                showTipAndResetValue(realctr);
                return;
            }
            Boolean isAdd = (Boolean) newValue;
            //更新页面维度区。
            this.updateFilterDim(isAdd, realctr);
        }
    }

    /**
     * Puts the box back to true directly on the data entity inside beginInit/endInit and resets
     * the data-changed flag, so the restore is not kept as a change.
     */
    private void showTipAndResetValue(String realctr) {
        this.getView().showTipNotification(ResManager.loadKDString("行列维中的成员或成员范围已设置了系统变量，取消勾选联动页面维前，请先修改行列维设置。", "TemplateDimSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        getModel().beginInit();
        getModel().setDataChanged(false);
        getModel().getDataEntity().set(realctr,true);
        this.getView().updateView(realctr);
        getModel().endInit();

    }

    //判断维度是否设置过系统变量取数
    private boolean isSetSystemVarsEnum(String dimNum) {
        // Answers whether the CURRENT system variable is used in any data area. First the base
        // points' line info of every position is searched for a member scope on this dimension
        // whose member number is CURRENT. Then every cell in each area's range on the effective
        // sheet is scanned for a CURRENT member, whatever its dimension.
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        //先判断维原成员+维度成员范围取数
        if(postionInfoSet.stream().anyMatch(ps ->  ps.getBasePoints().stream().anyMatch(basePointInfo -> {
            return basePointInfo.getBasePointInnerLineInfo().stream().anyMatch(lineInfo -> {
                //维度相同并且成员为当前系统变量
                return lineInfo.getDimension().getNumber().equals(dimNum) && lineInfo.getDynaMembScopes().stream().anyMatch(mem -> mem.getMember().getNumber().equals(SystemVarsEnum.CURRENT.getNumber()));
            });
        }))) {
            return true;
        }

        if (!postionInfoSet.isEmpty()) {
            Sheet sheet = this.getEffectiveSheet();
            // 标识是否设置了系统变量
            AtomicBoolean flag = new AtomicBoolean(false);
            // The callback cannot assign a local variable, so a hit is carried out in the
            // AtomicBoolean and checked after each area.
            for (PositionInfo e : postionInfoSet) {
                // 根据数据区域位置信息遍历行列单元格
                RangeModel rangeModel = new RangeModel(e.getAreaRange());
                sheet.iteratorRangeByPredicateBreak(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(), rangeModel.getX_end(), cell -> {
                    if (cell.getMemberFromUserObject() != null) {
                        if (cell.getMemberUserObject().stream().anyMatch(dimMember -> SystemVarsEnum.CURRENT.getNumber().equals(dimMember.getNumber()))) {
                            flag.set(true);
                            return true;
                        }
                    }
                    return false;
                });
                if (flag.get()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the cache and allPoint in step with values picked or typed into the fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String realctr = e.getProperty().getName();
        Map<String, String> elementMap = this.getSingleElementMap(realctr);
        //非合法的编码，或者非注册文件里面的
        if(elementMap.isEmpty()) {
            return;
        }
        String panel=elementMap.get(PANEL_KEY);
        String entity=elementMap.get(ENTITY_KEY);
        // A viewpoint change caches and stores the new member id, or clears both when the value is
        // null. Switching from one scenario member to another clears the periods chosen under the
        // old one.
        if(VIEWPANEL_SIGN.equals(panel)) {
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            String oldValue=getPageCache().get(realctr);
            if(newValue==null){
                getPageCache().put(realctr, null);
                this.updateAllPointMapBySign(realctr,"");
            }
            else{
                getPageCache().put(realctr, newValue.getString("id"));
                this.updateAllPointMapBySign(realctr,newValue.getString("id"));
            }
            if("bcm_scenemembertree".equals(entity)&&oldValue!=null&&newValue!=null&&!oldValue.equals(newValue.getString("id"))){
                clearPeriodValue();
            }
        }
        else if(PAGEPANEL_SIGN.equals(panel)) {
            // A page field emptied by the user drops its cached selection; any change to the
            // scenario page field clears the periods.
            if(e.getChangeSet()[0].getNewValue() instanceof String &&StringUtils.isEmpty((String)e.getChangeSet()[0].getNewValue())) {
                getPageCache().put(realctr, null);
                this.updateAllPointMapBySign(realctr,"");
            }
            if("bcm_scenemembertree".equals(entity)){ //清空也清期间的
                clearPeriodValue();
            }
        }
        else if(RANKPANEL_SIGN.equals(panel) && !realctr.equals(elementMap.get(SIGN_KEY))){ //勾选: the check box; the dimension's text beside it changes only when it is cleared on leaving the panel
            Object newValue=e.getChangeSet()[0].getNewValue();
            // Unticking a box whose dimension uses the CURRENT system variable is reverted.
            // Otherwise a tick adds, and an untick removes, that dimension's filter entry in the
            // page panel.
            if(newValue.toString().equals("false")&& isSetSystemVarsEnum(elementMap.get(NUMBER_KEY))){
                showTipAndResetValue(realctr);
                return;
            }
            Boolean isAdd = (Boolean) newValue;

            //更新页面维度区。
            this.updateFilterDim(isAdd, realctr);
        }
    }

    /**
     * Records the box state in the rank map found by sign or box key, then rebuilds the page.
     * Ticking inserts a new filter map right after the last page-panel point, where pageNum counts
     * filter maps too. Unticking removes the map with the filter sign and clears its control.
     * Example: page points at 0 to 2 give an insert at 3; with no page points, pageNum is -1 and
     * the insert goes to 0.
     */
    private void updateFilterDim(boolean isAdd, String sign) {
        List<Map<String, String>> mapList = this.getPointEntry();
        int pageNum = -1;
        Map<String ,String> map=new HashMap<>(16);
        for (int i=0;i<mapList.size();i++){
            String s=mapList.get(i).get(SIGN_KEY);
            List<String > list=Arrays.asList(s,s+SEPARATOR_SIGN+CHECK_BOX_SIGN);
            if(list.contains(sign)){
                map=mapList.get(i);
                map.put(VALUE_KEY,Boolean.toString(isAdd));
            }
            if(mapList.get(i).get(PANEL_KEY).equals(PAGEPANEL_SIGN)){
                pageNum=i;
            }
        }
        // An unknown sign changes nothing and skips the rebuild.
        if(!map.isEmpty()) {
            String  entity=map.get(ENTITY_KEY);
            String  number=map.get(NUMBER_KEY);
            if (isAdd) {
                mapList.add(pageNum+1,this.getDimMessageMap(number,map.get(NAME_KEY), entity,  PAGEPANEL_SIGN, "",true));
            }
            else{
                this.deleteElementMap(mapList,this.buildSign(entity,number,PAGEPANEL_SIGN,true));
            }
            getPageCache().put(ALL,SerializationUtils.toJsonString(mapList));
            initPage(null);
        }
    }

    /**
     * Clears every period point outside the rank panel in the model, the cache, the view and its
     * map, then saves the list. The return only ends the current lambda call, so the loop goes on.
     */
    private void clearPeriodValue() {
        List<Map<String, String>> list = this.getPointEntry();
        list.forEach(p->{
            String sign=p.get(SIGN_KEY);
            if(sign.startsWith("bcm_periodmembertree")&&!p.get(PANEL_KEY).equals(RANKPANEL_SIGN)){ //过滤维度虽然有行列复选框，但也要做值的清空。
                getModel().setValue(sign, null);
                getPageCache().put(sign,null);
                getView().updateView(sign);
                p.put(VALUE_KEY,"");
                return ;
            }
        });
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

}
