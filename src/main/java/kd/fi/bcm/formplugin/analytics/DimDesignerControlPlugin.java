/*
 * Drives a designer sub-page that lays out an analytics solution's dimensions in three areas
 * (page, row and column) and writes that layout back into the solution. On creation it
 * deserializes the solution cached by the parent view, builds a Page model of F7 elements from it,
 * fills in their members and stores the Page with setPage; later handlers reload it with getPage
 * and store it again after changes. Page-area elements hold one member. Row and column elements
 * have a sign ending in "mul", open a modal multi-member form when clicked, and keep their picks
 * in the page cache under the sign and under sign + "Cache". Dragging an element between areas
 * runs through customEvent, rebuildPage and getDropElement, which carry the moved member across in
 * EXCHANGE* page-cache keys. The OK button validates the layout, copies it into the solution and
 * sends it on with sendMsg, after an optional save prompt.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Style;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

public class DimDesignerControlPlugin  extends AbstractBaseFormPlugin implements DynamicPage, SubPage {


    /**
     * Set from the show parameter in afterCreateNewData. buildUpdatePage and setUpdateDimValue
     * read this field directly, while most other methods call getModelId().
     */
    private Long modelId;


    /**
     * Key in the parent view's page cache that holds the serialized solution this page edits.
     */
    private static final String SOLUTION_SERIAL = "solution_serial";

    private static final String model = "model";


    //页面维
    private static final String pagePanel = "pagepanel";
    //行维
    private static final String rowPanel = "rowpanel";
    //列维
    private static final String colPanel  = "colpanel";

    /**
     * Names of the solution's entry collections for page, row and column dimensions; each entry
     * holds a dimension, member ids and an order index.
     */
    private static final String pageDim = "pagedim";
    private static final String rowDim = "rowdim";
    private static final String colDim = "coldim";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("bcm_analyticssolutiondata", "true");
        // The field must be set before buildAllData, because the page build reads modelId
        // directly.
        modelId = (Long) getView().getFormShowParameter().getCustomParam(model);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        //建页面
        buildAllData();
        // Runs after the page is built and passes every dimension key of the model, mapped to
        // SingleF7TypeEnum.ROOT, to initSingleMemberF7.
        registerTreeF7();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered here; multi-member fields get their click listener when
        // onGetControl creates their TextEdit.
        super.registerListener(e);
        //确定按钮事件
        addClickListeners("btn_ok");
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlKey = e.getProperty().getName();
        // A scenario change clears both the single and the multi period field, in the model and in
        // the Page elements, then stores the Page again so the cleared values are kept.
        if ("scenario".equals(controlKey)) {//情景变化时清空期间
            DynamicPage dp = this;
            Page page = dp.getPage(getPlugin().getView());
            if (null==page)  return;
            Element ele = page.findElementBySign("period");
            Element elemul = page.findElementBySign("periodmul");
            if (null != ele) {
                this.getModel().setValue("period",null);
                ele.setValue(getPageCache(), null);
                this.getView().updateView("period");
            }
            if(null != elemul){
                this.getModel().getDataEntity().set("periodmul",null);
                elemul.setValue(getPageCache(), null);
                this.getView().updateView("periodmul");
            }
            this.setPage(getView(),page);//保存page
        } else if (controlKey.toLowerCase(Locale.ENGLISH).endsWith("mul")) {//多成员处理
            getPageCache().remove(controlKey);
            getPageCache().remove(controlKey + "Cache");
        }
    }

    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String, String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        // Without a dimension map for the model, no F7 is registered.
        if (dimIgnoreCaseMap != null) {
            asMapF7toType(Lists.newArrayList(dimIgnoreCaseMap.keySet()), SingleF7TypeEnum.ROOT, map);
            initSingleMemberF7(map);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            // Parameter CM008 allows the save prompt, which appears only when that flag is on and
            // the is_modify flag is set; otherwise the layout is applied at once.
            boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
            if (getView().getParentView() != null) {
                // The operation log is written only when a parent view exists.
                OperationLogUtil.writeOperationLog(getView().getParentView(), OpItemEnum.APPLY.getName() + OpItemEnum.QUERY.getName(), OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), this.getModelId());
            }
            if (isModified() && canSaveData)
                getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "DimDesignerControlPlugin_1", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_ok_cf", this));
            else {
                doRefresh();
            }
        } else if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(key);
            if (c != null)
                showMulTiF7(key, ((TextEditElement) c).getNumber());
        }
    }

    private void doRefresh() {
        // Stops when validation fails, because checkSaveContent returns true for an invalid
        // layout; otherwise it updates the solution and sends it, serialized, as a dimdesigner
        // command.
        if (checkSaveContent()) {
            return;
        }
        DynamicObject solution = this.updateSolution();
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "dimdesigner", toByteSerialized(solution));
        sendMsg(getView(), commandParam);
    }


    /**
     * 保存数据判断设置成员是否符合逻辑
     */

    private  boolean checkSaveContent(){
        // Returns true after showing a tip when the layout can't be used. Row and column areas
        // must be non-empty and every element needs a non-empty value; page elements are read
        // through the page cache and must be non-null, but an empty page area passes. Rows are
        // checked first, so only the first failing area is reported.
        boolean isExitNullRowMember = getPage(getView()).findAreaBySign(rowPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty((String) t.getValue(null)));
        if (getPage(getView()).findAreaBySign(rowPanel).getElementListList().isEmpty() || isExitNullRowMember) {
            getView().showTipNotification(ResManager.loadKDString("请给行维选择维度成员！", "DimDesignerControlPlugin_2", "fi-bcm-formplugin"));
            return true;
        }
        boolean isExitNullColMember = getPage(getView()).findAreaBySign(colPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty((String) t.getValue(null)));
        if (getPage(getView()).findAreaBySign(colPanel).getElementListList().isEmpty() || isExitNullColMember) {
            getView().showTipNotification(ResManager.loadKDString("请给列维选择维度成员！", "DimDesignerControlPlugin_3", "fi-bcm-formplugin"));
            return true;
        }
        boolean isExitNullPageMember = getPage(getView()).findAreaBySign(pagePanel).getElementListList().stream().anyMatch(t -> Objects.isNull(t.getValue(getPageCache())));
        if (isExitNullPageMember) {
            getView().showTipNotification(ResManager.loadKDString("请给页面维选择维度成员！", "DimDesignerControlPlugin_4", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Works on a freshly deserialized copy of the parent's cached solution: it stamps the updater
     * and time, copies the model param, and rebuilds the three dimension entry lists from the
     * current Page.
     */
    private DynamicObject updateSolution(){
        //获取当前方案的对象
        DynamicObject so =getCurrentAnalyticsSolution();
        Date now = TimeServiceHelper.now();
        so.set("updateuserid", getUserId());
        so.set("updatetime", now);
        so.set("model", getView().getFormShowParameter().getCustomParam("model"));
        buildSaveDim(so, pageDim, pagePanel, "dimid", "menberid", "orderindex");
        buildSaveDim(so, rowDim, rowPanel, "rowdimid", "rowmenberid", "roworderindex");
        buildSaveDim(so, colDim, colPanel, "columndimid", "columnmenberid", "colorderindex");
        return so;
    }

    @SuppressWarnings("unchecked")
    private void buildSaveDim(DynamicObject obj, String dimPanel, String areaPanel, String dimIdName, String memberIdName, String orderIndexName){
        // Replaces the entry collection with one row per element in the current area order, so a
        // drag also reorders the saved dimensions. Order indexes start at 1: elements [entity,
        // account] get 1 and 2.
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        dimCol.clear();
        int orderIndex = 1;
        for (Element e : getPage(getView()).findAreaBySign(areaPanel).getElementListList()) {
            DynamicObject dimMember = dimCol.addNew();
            String dimNumber;
            // Row and column elements keep the real dimension number apart because their sign
            // carries the "mul" suffix; page elements use the sign itself, and the lookup ignores
            // case.
            if (e instanceof TextEditElement) {
                dimNumber = ((TextEditElement) e).getNumber();
            } else {
                dimNumber = e.getSign();
            }
            DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(getModelId(), dimNumber);
            dimMember.set(dimIdName, dim);
            dimMember.set(orderIndexName, orderIndex);
            orderIndex++;
            // Page dimensions store the selected member's id; row and column dimensions store the
            // member-setting string cached under sign + "Cache", which is null when nothing was
            // picked.
            if (pagePanel.equals(areaPanel)) {
                DynamicObject col = (DynamicObject) this.getValue(e.getSign());
                if (col != null) {
                    dimMember.set(memberIdName, col.getLong("id"));
                }
            } else {
                dimMember.set(memberIdName, getPageCache().get(e.getSign() + "Cache"));
            }
        }

    }

    private void buildAllData() {
        buildUpdatePage();
    }

    private DynamicObject getCurrentAnalyticsSolution(){
        // Needs a parent view whose cache holds the serialized solution, otherwise a business
        // exception is thrown. Each call deserializes a new object.
        String solutionSerial = getView().getParentView().getPageCache().get(SOLUTION_SERIAL);
        if (StringUtils.isEmpty(solutionSerial)){
            throw new KDBizException(ResManager.loadKDString("无法获取父页面缓存方案数据", "DimDesignerControlPlugin_5", "fi-bcm-formplugin"));
        }
        return (DynamicObject)deSerializedBytes(solutionSerial);
    }

    /**
     * Rebuilds the designer from the cached solution. It sorts each entry list by its order index,
     * lets SearchHelper.dealNewDim process the three lists, builds one Area per list, then stores,
     * renders and enables dragging on the Page before filling in names and members. setPage must
     * come before setUpdateDimValue, which reloads the Page through getPage.
     */
    @SuppressWarnings("unchecked")
    private void buildUpdatePage(){
        // 当前方案对象
        DynamicObject so = this.getCurrentAnalyticsSolution();
        //页面维、行维、列维排序
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection(pageDim);
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection(rowDim);
        DynamicObjectCollection colDimList = so.getDynamicObjectCollection(colDim);
        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
        SearchHelper.dealNewDim(pageDimList,rowDimList,colDimList,modelId);
        Page page = new Page();
        buildUpdateAreaPanel(pageDimList, page, pagePanel, "dimid", "menberid");
        buildUpdateAreaPanel(rowDimList, page, rowPanel, "rowdimid", "rowmenberid");
        buildUpdateAreaPanel(colDimList, page, colPanel, "columndimid", "columnmenberid");
        setPage(getView(), page);
        page.updatePage(getView());
        DragUtil.allDrag(getView(), page);

        // 方案编号
        this.setValue("solutionnumber", so.getString("solutionnumber"));
        // 方案名称
        this.setValue("solutionname", so.getString("solutionname"));

        this.setUpdateDimValue(pagePanel);
        this.setUpdateDimValue(rowPanel);
        this.setUpdateDimValue(colPanel);
    }

    /**
     * @despriction:设置维度成员默认值
     */
    private void setUpdateDimValue(String areaPanel){
        //获取隐藏的维度默认值
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        //维度类型和ID对应关系的Map
        Map<String, Long> numberAndDimIDMap =  QueryDimensionServiceHelper.getNumberAndDimIDMap(modelId);
        // memList holds the saved member ids split on commas. An empty saved string splits to
        // [""], so memList[0] is empty and the element is left blank.
        for (Element e : getPage(getView()).findAreaBySign(areaPanel).getElementListList()) {
            String[] memList = (String[])e.getUserObject("memList");
            if (memList[0].length() > 0) {
                if (pagePanel.equals(areaPanel)) {
                    // The entity value is the loaded member-tree object. When it has a parent, its
                    // number is shown as parent_child, e.g. parent H1 and member E01 give H1_E01;
                    // only the in-memory object changes.
                    if ("entity".equalsIgnoreCase(e.getSign())) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(memList[0]), "bcm_entitymembertree");
                        DynamicObject parent = org.getDynamicObject("parent");
                        if (parent != null){
                            String code = parent.getString("number") + "_" + org.getString("number");
                            org.set("number", code);
                        }
                        this.setValue(e.getSign(), org);
                    } else {
                        // Any other page dimension that is hidden with a default (p1 true) gets
                        // the default p2 instead of the saved id.
                        Pair<Boolean, String> pair = dimHideDefaultMap.get(numberAndDimIDMap.get(e.getSign()));
                        if (pair != null && pair.p1) {
                            this.setValue(e.getSign(), pair.p2);
                        } else {
                            this.setValue(e.getSign(), Long.valueOf(memList[0]));
                        }
                    }
                } else {
                    // Row and column elements load the whole saved list, not just the first id.
                    loadDataToPage(memList, e.getSign(),(((TextEditElement) e).getNumber()));
                }
            }
        }
    }

    /**
     * @despriction:加载多成员数据
     */
    private void loadDataToPage(String[] memList, String sign,String dimNum) {
        // Turns saved member ids into multi-member results for the dimension number, then stores
        // them the same way as a fresh selection.
        MultiF7Results f7Results = MultiF7Results.buildMultiF7Results(memList, getModelId(),dimNum);
        setValueForRCDim(f7Results, sign);
    }

    /**
     * @despriction:行列维度选择多成员结果
     */
    private void setValueForRCDim(MultiF7Results f7Results, String sign) {
        // With null results the field value and member setting become null and the cached list
        // becomes an empty JSON list.
        List<Map<String, String>> list = new ArrayList<>(16);
        String value = null;
        String ids = null;
        if (f7Results != null) {
            list = f7Results.toList();
            value = f7Results.getShowText(true);
            ids = f7Results.getMemberSettingForMDQA();
            // The first result's consolidation scheme is cached for later entity selections; a
            // zero id leaves any earlier cached scheme in place.
            if(!f7Results.getList().isEmpty()){
                long id = f7Results.getList().get(0).getCslscheme();
                if (id != 0L){
                    getPageCache().put("cslscheme", Long.toString(id));
                }
            }
        }
        // If setValue raises propertyChanged, its mul branch removes these same cache keys, so the
        // keys are written only after the value is set.
        setValue(sign, value);
        // 列表形式的表格值
        getPageCache().put(sign, SerializationUtils.toJsonString(list));
        // 成员设置
        getPageCache().put(sign+"Cache", ids);
    }

    /**
     * Creates one element per entry that has a dimension and skips the others. Page elements are
     * single-member BaseEditElements signed with the lower-cased number (Entity gives entity); row
     * and column elements are TextEditElements signed with that plus "mul" (entitymul). All share
     * one style and fixed sizes.
     */
    private void buildUpdateAreaPanel(DynamicObjectCollection pageDimList, Page page, String areaPanel, String dimIdName, String memIdName){
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyle();
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(getModelId());
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject(dimIdName);
            if (dim == null) continue;
            Element f7;
            String number = dim.getString("number");
            if (pagePanel.equals(areaPanel)) {
                String sign = number.toLowerCase(Locale.ENGLISH);
                f7 = new BaseEditElement(dim.getString("shortnumber"), sign, DimEntityNumEnum.getEntieyNumByNumber(number));
                ((BaseEditElement) f7).setDisplayProp("number,name");
                ((BaseEditElement) f7).setNumber(number);
            } else {
                String sign = number.toLowerCase(Locale.ENGLISH) + "mul";
                f7 = new TextEditElement(dim.getString("shortnumber"), sign, DimEntityNumEnum.getEntieyNumByNumber(number));
                ((TextEditElement) f7).setNumber(number);
            }
            String mem = obj.getString(memIdName);
            String[] memList = mem.split(",");
            // memList keeps the raw ids for setUpdateDimValue; "id" keeps the dimension id, which
            // getDropElement copies onto new elements.
            f7.addUserObject("memList", memList);
            f7.addUserObject("id", dim.getLong("id"));
            f7.setLabelWidth(new LocaleString("30px"));
            f7.setHeight(new LocaleString("28px"));
            f7.setStyle(sl);

            f7.setWidth(new LocaleString("260px"));
            f7.setFontSize(12);
            f7.setFieldTextAlign("left");



            //默认隐藏维度
            Pair<Boolean, String> pair = dimHideDefaultMap.get(dim.getLong("id"));
            // A hidden dimension with a default is hidden only in the page area; in rows or
            // columns it stays visible.
            if (pagePanel.equals(areaPanel) && pair != null && pair.p1) {
                getView().setVisible(false, number.toLowerCase(Locale.ENGLISH));
            }

            area.addElement(f7);
        }
        page.addArea(area);

    }


    @Override
    public void onGetControl(OnGetControlArgs e){
        super.onGetControl(e);
        // Elements whose sign ends in "mul" are given a TextEdit with this plugin as click
        // listener, so a click reaches click() and opens the multi-member form.
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                String sign = c.getSign();
                if (sign.toLowerCase(Locale.ENGLISH).endsWith("mul")) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(getModel());
                    edit.setView(getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
        // The period F7 is the only control given the permission filter for fuzzy search.
        handleMemberAuthorityFilter(e,"period");
    }

    /**
     * 按成员权限过滤模糊查询结果
     * @param e 获取控件事件
     * @param f7Keys 成员控件key
     */
    private void handleMemberAuthorityFilter(OnGetControlArgs e,String... f7Keys) {
        // Acts only on single-member F7 controls whose key is listed. Each fuzzy-search row is a
        // list whose first item is the member id; all ids go in one call to
        // matchReadOrWritePermMembers for the dimension named by the key, and rows missing from
        // the returned set are dropped. Rows for ids 11, 12 and 13 with 11 and 13 returned leave
        // two rows.
        Control control = e.getControl();
        if (control instanceof BasedataEditSingleMemberF7 && Arrays.asList(f7Keys).contains(e.getKey())){
            ((BasedataEditSingleMemberF7) control).addBasedataFuzzySearchListener(event->{
                List<Object> queryData = event.getQueryData();
                long fModelId = getModelId();
                SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(e.getKey());
                Set<Long> ids = new HashSet<>(queryData.size());
                queryData.stream().forEach(data->ids.add(ConvertUtil.convertObjToLong(((List)data).get(0))));
                Set<Long> permission = PermissionServiceImpl.getInstance(fModelId).
                        matchReadOrWritePermMembers(DimensionUtil.getIdByNum("bcm_dimension", fModelId, entityEnum.getNumber())
                                , entityEnum.getMemberTreemodel(),ids);
                queryData = queryData.stream().
                        filter(data->{
                            Long id = ConvertUtil.convertObjToLong(((List)data).get(0));
                            return permission.contains(id);
                        }).collect(Collectors.toList());
                event.setQueryData(queryData);
            });
        }
    }

    /**
     * 初始化单成员F7
     * @param f7Key F7的key
     */
    @Override
    @SuppressWarnings("rawtypes")
    protected void initBasedataEditSingleMemberF7(String f7Key,BasedataEditSingleMemberF7 f7) {
        // Custom data handed to every single-member F7 on this page; "from" names this plugin as
        // the caller.
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        //查询没有时间范围
        customParam.put("queryExchangeRate", "false");
        //查询汇率对应的本币
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    private void showMulTiF7(String key, String number) {
        // Opens the selection form modally for the dimension with the given number, sent as its
        // sequence from DimensionMsgCache. The clicked sign becomes the close-callback action id,
        // which tells closedCallBack which field to fill.
        FormShowParameter para = new FormShowParameter();
        DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String,Object> params = new HashMap<>(16);
        params.put("dimension", String.valueOf(dmc.getSeq(number)));
        params.put("sign",key);
        params.put("isUpDownBtn", true);
        params.put("isExchangeRate", "1");
        params.put("isfromDimDesigner", "true");
        params.put("f7modelId", getModelId());
        //组织维多成员时传入缓存的合并体系
        if (DimTypesEnum.ENTITY.getNumber().equals(number) &&
            StringUtils.isNotEmpty(getPageCache().get("cslscheme"))) {
            // Only the entity dimension gets a scheme, and only one cached by an earlier
            // multi-member result.
            params.put("cslscheme", getPageCache().get("cslscheme"));
        }
        para.setCustomParams(params);

        para.setCustomParam("isincludeorg", ResManager.loadKDString("合并录入,个别报表,合并报表", "DimDesignerControlPlugin_7", "fi-bcm-formplugin"));
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_8", "fi-bcm-formplugin"),dmc.getName(number)));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // Null return data leaves the field untouched. The result map carries the selected rows in
        // "doc" and an optional scheme; a missing or empty scheme becomes 0, which
        // setValueForRCDim does not cache.
        String key = cb.getActionId();
        if (cb.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) cb.getReturnData();
            if (map != null) {
                long cslId = 0;
                DynamicObjectCollection doc = (DynamicObjectCollection) map.get("doc");
                if(map.get("cslscheme") != null && StringUtils.isNotEmpty(map.get("cslscheme").toString())){
                    cslId = LongUtil.toLong(map.get("cslscheme"));
                }
                setValueForRCDim(MultiF7Results.buildMultiF7Results(doc, cslId), key);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Replaces the entity type with a clone of the original; a clone failure is rethrown
            // unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    @SuppressWarnings("all")
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        try {
            // Handles a drop by rebuilding the Page and then, if getDropElement recorded an
            // exchange mode, moving the dragged field's value into the new field. Any exception is
            // logged and not rethrown.
            if ("drop".equals(name)) {
                String eventArgs = e.getEventArgs();
                Page page = getPage(getView());
                boolean rebuildPageState = rebuildPage(page, eventArgs);
                // Only a successful rebuild restyles, renders and stores the Page, and registers
                // dragging for the new element set.
                if (rebuildPageState) {
                    setStyle(page, SearchHelper.getStyle());
                    page.updatePage(getView());
                    setPage(getView(), page);
                    DragUtil.allDrag(getView(), page);
                }
                // EXCHANGE is absent when the drop was refused before getDropElement ran, e.g.
                // when scenario is dropped on a row area.
                String exchange = getPageCache().get("EXCHANGE");
                //移动后防止旧值
                if (exchange == null) return;
                String[] msg = DragUtil.translateMessage(eventArgs);
                // msg[1] is the dragged element's original sign, e.g. entitymul for an entity in
                // rows.
                String sign = msg[1];
                // A multi-to-multi move with cached values copies the display text, member setting
                // and list back onto the sign, because rebuildPage cleared that field with
                // setValue(dropSign, null).
                if (getPageCache().get("EXCHANGE_MUL_VALUE_CACHE") != null
                        && getPageCache().get("EXCHANGE_MUL_VALUE") != null
                        && exchange.equals("MulToMul")) {
                    setValue(sign, getPageCache().get("EXCHANGE_MUL_ELEMEMT_VALUE"));
                    getPageCache().put(sign + "Cache", getPageCache().get("EXCHANGE_MUL_VALUE_CACHE"));
                    getPageCache().put(sign, getPageCache().get("EXCHANGE_MUL_VALUE"));
                    getView().updateView(sign);
                } else {
                    String memberId = getPageCache().get("EXCHANGE_VALUE");
                    if (null != memberId) {
                        // Single to multi: the member id becomes a one-item list for sign + "mul"
                        // (entity gives entitymul), using the dimension number that getDropElement
                        // put in ThreadCache.
                        if (exchange.equals("SingleToMul")) {
                            String[] memList = {memberId};
                            loadDataToPage(memList, sign + "mul",ThreadCache.get("selectdimnum") != null ? ThreadCache.get("selectdimnum").toString() : sign);
                        } else if (!exchange.equals("SingleToSingle")) {
                            // For the remaining modes except SingleToSingle the three-letter
                            // suffix is stripped (entitymul gives entity) and that field gets the
                            // member id.
                            String newSign = sign.substring(0, sign.length() - 3);
                            setValue(newSign, memberId);
                        }
                    }
                }
                // All exchange keys are cleared, because a later drop from an empty field sets no
                // EXCHANGE_VALUE and would otherwise reuse this one.
                getPageCache().remove("EXCHANGE");
                getPageCache().remove("EXCHANGE_VALUE");
                getPageCache().remove("EXCHANGE_MUL_VALUE");
                getPageCache().remove("EXCHANGE_MUL_VALUE_CACHE");
                getPageCache().remove("EXCHANGE_MUL_ELEMEMT_VALUE");

                // Both the old and new signs are refreshed because the dragged field changed type
                // and key.
                if (exchange.equals("MulToSingle")) {
                    getView().updateView(sign.substring(0, sign.length() - 3));
                    getView().updateView(sign);
                } else if (exchange.equals("SingleToMul")) {
                    getView().updateView(sign);
                    getView().updateView(sign + "mul");
                }
            }
        } catch (Exception ex) {
            log.error("维度f7拖拽异常，不能移动，至少保留一个维度。", ex);
        }
    }

    private boolean rebuildPage(Page page, String command) {
        // msg[0] is the drop target (an area or an element), msg[1] the dragged element. Returns
        // true only when the Page changed and should be rendered again.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        //源容器
        Area sourceArea = source.getArea();
        //目标容器
        boolean targetIsArea=true;
        Area targetArea;
        //判断目标位置是container还是Element
        if (target instanceof Area) {
            targetArea = (Area) target;
        } else {
            targetArea = ((Element) target).getArea();
            targetIsArea=false;
        }
        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign =targetArea.getSign();
        boolean canDrop = checkScenarioCanDrop(dropSign, sourceAreaSign, targetAreaSign);
        if (canDrop) {
            // 获取容器元素
            Element dropElement = getDropElement(targetArea, source);
            //去掉原地，添加到现在位置
            targetArea.removeElememt(dropSign);
            // Removing from both areas also covers a drop inside one area, so the element is never
            // listed twice.
            sourceArea.removeElememt(dropSign);
            // A move that would empty its source area is refused with a tip and returns false, so
            // customEvent neither renders nor stores the Page.
            if (sourceArea.getElementListList().isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("不能移动，至少保留一个维度", "DimDesignerControlPlugin_11", "fi-bcm-formplugin"));
                return false;
            }
            else {
                // The old field's model value is cleared; customEvent restores it onto the new
                // field from the exchange keys.
                setValue(dropSign, null);
            }
            //目标是容器时追加到末尾，目标是控件时插入到该控件位置
            if(targetIsArea) {
                targetArea.addElement(dropElement);
            }
            else {
                //  原位置的序列号
                int i = targetArea.getElementListList().indexOf(target);
                // The element goes in at the target's index and pushes the target down one place:
                // dropping x on b in [a, b, c] gives [a, x, b, c].
                dropElement.setArea(targetArea);
                //在原来位置上加一个拖拽上来的新控件，源控件由新控件的拖拽事件来处理
                (targetArea).getElementListList().add(i,dropElement);
            }
            return true;
        }
        return false;
    }

    private boolean checkScenarioCanDrop(String sign, String sourcePanel, String targetPanel) {
        // Only scenario moving from the page area into rows or columns is refused; every other
        // move passes.
        if (pagePanel.equals(sourcePanel)) {
            if ((rowPanel.equals(targetPanel) || colPanel.equals(targetPanel))
                    && "scenario".equals(sign)) {
                getView().showTipNotification(ResManager.loadKDString("情景维度不能移动至行列维上。", "DimDesignerControlPlugin_12", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据拖拽的F7，生成新的F7显示
     *
     * @param tar 目标容器/元素
     * @param sou 自己元素
     * @return 查询f7
     */
    private Element getDropElement(PageBasicInfo tar, Element sou) {
        // Besides building the element for the target area, records the exchange mode and the old
        // value in the page cache for customEvent.
        String number = sou.getSign();
        String dimNum="";
        String memberId  = null;
        Object oldValue = getValue(number);
        // Multi-member source: its JSON list and setting are copied to the EXCHANGE_MUL_* keys.
        // The first picked member's id becomes the single value, unless that entry has a pid, in
        // which case no id is passed.
        if (number.endsWith("mul")) {
            dimNum=((TextEditElement) sou).getNumber();
            if (oldValue != null) {
                if (getPageCache().get(number) != null) {
                    List<?> list = SerializationUtils
                        .fromJsonStringToList(getPageCache().get(number), Map.class);
                    if (list != null && !list.isEmpty()) {

                        getPageCache().put("EXCHANGE_MUL_VALUE", getPageCache().get(number));
                        getPageCache().put("EXCHANGE_MUL_VALUE_CACHE",
                                getPageCache().get(number + "Cache"));
                        getPageCache().put("EXCHANGE_MUL_ELEMEMT_VALUE", oldValue.toString());
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = (Map<String, String>) list.get(0);
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(map.get("pid"))) {
                            memberId = null;
                        } else {
                            memberId = map.get("id");
                        }
                    }
                }
                // Moving a filled entity field drops the cached consolidation scheme.
                if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
                    getPageCache().remove("cslscheme");
                }
            }
        } else {
            dimNum=((BaseEditElement) sou).getNumber();
            // Single-member source: the value is a DynamicObject whose id is kept.
            if(oldValue instanceof DynamicObject){
                DynamicObject value = (DynamicObject) oldValue;
                if (value != null) {
                    memberId = value.getString("id");
                }
            }
        }
        // Nothing is recorded for an empty field, so customEvent has no member to move.
        if (oldValue != null) {
            ThreadCache.put("selectdimnum",dimNum);
            getPageCache().put("EXCHANGE_VALUE", memberId);
        }
        Style style = SearchHelper.getStyle();
        BaseEditElement f7;
        // Into the page area, a multi element becomes a new single element with the suffix removed
        // (MulToSingle); a single element is reused as it is (SingleToSingle).
        if (tar.getSign().equals(pagePanel)) {
            if (sou instanceof TextEditElement) {
                number = number.substring(0, number.length() - 3);
                f7 = new BaseEditElement(sou.getName(), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
                f7.addUserObject("id", sou.getUserObject("id"));
                f7.setWidth(new LocaleString("260px"));
                f7.setHeight(new LocaleString("28px"));
                f7.setLabelWidth(new LocaleString("30px"));
                f7.setStyle(style);
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setDisplayProp("number,name");
                f7.setNumber(dimNum);
                getPageCache().put("EXCHANGE", "MulToSingle");
                return f7;
            }
            getPageCache().put("EXCHANGE", "SingleToSingle");
            return sou;
        }
        // Into rows or columns the result is always a TextEditElement signed number + "mul"; a
        // BaseEditElement source gives SingleToMul and any other source gives MulToMul.
        if (number.endsWith("mul")) {
            number = number.substring(0, number.length() - 3);
        }
        if (sou instanceof BaseEditElement) {
            getPageCache().put("EXCHANGE", "SingleToMul");
        } else {
            getPageCache().put("EXCHANGE", "MulToMul");
        }
        TextEditElement exp_org = new TextEditElement(sou.getName(), number.toLowerCase(Locale.ENGLISH) + "mul", DimEntityNumEnum.getEntieyNumByNumber(number));
        exp_org.setNumber(dimNum);
        exp_org.setWidth(new LocaleString("260px"));
        exp_org.setHeight(new LocaleString("28px"));
        exp_org.setLabelWidth(new LocaleString("30px"));
        exp_org.addUserObject("id", sou.getUserObject("id"));
        exp_org.setStyle(style);
        exp_org.setFontSize(12);
        exp_org.setFieldTextAlign("left");
        // The source's value is copied into the new element through the page cache.
        exp_org.setValue(getPageCache(), sou.getValue(getPageCache()));
        return exp_org;

    }

    private void setStyle(Page page, Style sl) {
        // Puts the one given style on every element of every area after a drop.
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> e.setStyle(sl)));
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Commands from other pages: setModified caches the flag they send, and refresh runs the
        // same validate-and-send path as OK.
        if ("setModified".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (boolean) param.get(0));
        } else if ("refresh".equals(com.getOperation())) {
            doRefresh();
        }

    }

    private void setModified(boolean isModified) {
        // Caches the flag here and also sends it as a setModified command.
        cacheTrueOrFalseFlag("is_modify", isModified);
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "setModified", isModified);
        sendMsg(getView(), commandParam);
    }

    private boolean isModified() {
        // The page counts as modified only while CM008 is on.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
        return canSaveData && isTrueFlagInCache("is_modify");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Yes checks save permission and asks the other page to save and refresh; No applies
            // the layout without saving. Either way the modified flag is then reset and sent.
            case "btn_ok_cf":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata", "bcm_analyticssolutiondata");
                    CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "savedataAndRefresh");
                    sendMsg(getView(), commandParam);
                } else {
                    doRefresh();
                }
                setModified(false);
                break;
            default:
                break;
        }
    }
}
