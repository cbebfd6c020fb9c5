/*
 * Drives a multidimensional data query page: the user picks a model, and one member-selection
 * field is then built for each of that model's dimensions. Clicking a field opens a modal member
 * selector, and the chosen member ranges are stored per field as DimensionScope objects in a
 * serialized map in the page cache. The query button turns those scopes into a parameter map and
 * opens a result tab, and export writes the result tab's rows to an Excel download. Any step that
 * changes a scope must deserialize the map, change it and write it back, because each read yields
 * a separate copy. A separate button runs a named custom function on the model and shows its text
 * output, and a login check form is shown before binding unless the SQL tab is hidden.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Also listens for base data selection so that a chosen value can be pushed back into the form
 * model.
 */
public class OlapQueryDataPlugin extends MainQueryPlugin implements AfterF7SelectListener {
    /**
     * Dimension numbers whose generated fields are marked mandatory when createMutiF7 builds the
     * condition area.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity","Account",
        "Scenario","Year","Period");
    private static final String ISMANAGER="ISMANAGER";
    private static final String PARENTFORMID="parentFormId";
    /**
     * Page cache key for the serialized map from field sign (prefix plus lower-cased dimension
     * number) to that field's DimensionScope.
     */
    private static final String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Prefix of every generated dimension field sign; beforePropertyChanged relies on it being
     * five characters long.
     */
    private static final String SING_PREFIX = "mutil";

    /**
     * Registers click listeners for the dimension fields whose list is already cached, so clicks
     * on the dynamically built fields reach click(). When no list is cached yet, no dimension
     * listeners are added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("excute");
        getAllDimensions().stream()
                .forEach(dimension -> addClickListeners(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * The body is empty and super is not called, so no superclass handling runs for this event.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    /**
     * For the model field, it narrows the selection list to the models the current user may see
     * and passes the user's manager flag to the list form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(getModelSign())).getQFilters();
            // The control may have no filters yet; a new list lets the id filter be added without
            // a null check later.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            // The parent form id defaults to an empty string when the caller passed none. It is
            // used both for the manager check and for the permitted model ids.
            String billFormId = "";
            if(getView()!=null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId=(String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
            // only models the current user is permitted to see
            showParameter.setCustomParam(ISMANAGER,MemberPermHelper.isManager(sign,billFormId));
            Set<Long> ids = MemberPermHelper.getLimitedModelListByUser(billFormId, sign);
            qFilterList.add(new QFilter("id", "in", ids));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    /**
     * Copies the selected base data object from the source control's model into this view's model
     * and refreshes that field. Nothing happens when the input value is null.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        if(evt.getInputValue() != null){
            BasedataEdit source = (BasedataEdit) evt.getSource();
            String f7Name = source.getFieldKey();
            DynamicObject org = source.getModel().getDataEntity().getDynamicObject(f7Name);
            getView().getModel().setValue(f7Name,org);
            getView().updateView(f7Name);
        }
    }

    /**
     * Limits the function combo to a single item, folds the condition and result containers, and,
     * when the caller passed a model id, selects it and builds the dimension fields at once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit edit = (ComboEdit) getControl("function");
        if (edit != null) {
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("查询因子", "OlapQueryDataPlugin_0",
                "fi-bcm-formplugin", new Object[0])), "getFactors"));
            edit.setComboItems(items);
        }
        foldConditonAdv(false);
        AdvContainer containerResult = (AdvContainer) this.getControl("advconap1");
        containerResult.setCollapse(true);
        // preselect the model passed in by the caller
        Object modelId = getView().getFormShowParameter().getCustomParam("model_id");
        // Both a null id and an id equal to Integer 0 leave the model unselected, and no dimension
        // fields are built.
        if (modelId != null && !modelId.equals(0)){
            getModel().setValue("model", modelId);
            createF7Area();
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }

    }



    /**
     * Handles two kinds of click: the execute button runs a custom function on the model, and any
     * other key is looked up as a generated dimension field sign.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("excute".equals(key)) {
            // Checking stops at the first missing input with a tip, in this order: model, then
            // param or function.
            if (getModel().getValue("model") == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "OlapQueryDataPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (this.getModel().getValue("param") == null
                    || this.getModel().getValue("function") == null) {
                getView().showTipNotification(ResManager
                        .loadKDString("方法和参数不能为空。", "OlapQueryDataPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return ;
            }
            String param = this.getModel().getValue("param").toString();
            String function = this.getModel().getValue("function").toString();
            // The function's text result is shown through setMsg, which this class writes into the
            // information text area.
            String re = OlapServiceHelper.excuteCustomFunction(getModelNumber(), function, param);
            this.setMsg(re);
        } else {
            // Keys that are not on the current page, or that are not text edit elements, are
            // ignored.
            Page page = getPage(getView());
            // open the member selector for a dimension field
            if (page != null) {
                Element c = page.findElementBySign(key);
                if (null != c && TextEditElement.class.isAssignableFrom(c.getClass())) {
                    // The element number is the dimension number that createMutiF7 stored on it,
                    // so it can be used to look up the dimension row.
                    String number = ((TextEditElement) c).getNumber();
                    DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
                    FormShowParameter para = new FormShowParameter();
                    // The intercompany dimension uses its own selector form; every other dimension
                    // shares the base selector.
                    if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())){
                        para.setFormId("bcm_mulmemberf7_tem_ic");
                    }else {
                        para.setFormId("bcm_mulmemberf7base_tem");
                    }
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));

                    // The selector receives the dimension's sequence, the field sign, and the
                    // current selection as JSON under the sign key, so it opens with the members
                    // already chosen.
                    Map<String, Object> params = new HashMap(10);
                    params.put("dimension", dim.getInt("dseq") + "");
                    params.put("sign", key);
                    // This assumes createMutiF7 has already stored a scope for this sign in the
                    // cached map.
                    params.put(key, SerializationUtils.toJsonString(((Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY))).get(key).getdimMembers()));

                    para.setCustomParams(params);
                    para.setCaption(String.format(
                            ResManager.loadKDString("%s - 成员选择", "ConvertDiffRangePlugin_11",
                                    "fi-bcm-formplugin", new Object[0]),
                            dim.getString("name")));
                    // The close callback's action id is the field sign; closedCallBack uses it to
                    // tell member selections apart from the login result.
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    para.setCloseCallBack(closeCallBack);
                    getView().showForm(para);
                }
            }
        }
    }
    /**
     * Reacts after a value has changed: the model field rebuilds the dimension area, and the
     * measures field controls the "exclude dynamic data" option.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "model":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the model is not allowed: the old value is put back and a tip is shown,
                // so the dimension fields stay valid.
                if (newValue == null) {
                    setValue("model",e.getChangeSet()[0].getOldValue());
                    getView().showTipNotification(ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
                }else {
                    createF7Area();
                }
                break;
            case "measures":
                String measures = (String) getModel().getValue("measures");
                // Measures that include the lock or source field force "exclude dynamic data" on
                // and disable it; any other choice just enables the option again without changing
                // its value.
                if(null != measures && (measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField()) || measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()))){
                    getModel().setValue("excludedynadata",true);
                    getView().setEnable(false,new String[]{"excludedynadata"});
                }else{
                    getView().setEnable(true,new String[]{"excludedynadata"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the model's dimensions in dseq order as (number, name) pairs, caches them, builds one
     * field per dimension, expands the conditions and clears every selection. For example, a model
     * whose dimensions are Entity and Account yields the pairs (Entity, its name) and (Account,
     * its name), and so the fields mutilentity and mutilaccount.
     */
    private void createF7Area() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[] { qFilter }, "dseq asc");
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        cols.forEach(p -> dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));
        autoInCache("dimensions", dimensions);
        createMutiF7("flex_scrcondition", dimensions);
        foldConditonAdv(true);
        resetOlapPage();
    }


    /**
     * Builds one member selection field per dimension in the given area.
     * @param areaidentity
     * @param dimensions
     */
    private void createMutiF7(String areaidentity, List<Pair<String, String>> dimensions) {
        // Each dimension gets a fresh, empty DimensionScope built from the model's scheme context,
        // keyed by the same sign as its field.
        Area area = new Area(areaidentity);
        Map<String, String> sign2DimNumber = new HashMap<>(8);
        Map<String, DimensionScope> f7DimModels = new HashMap<>(8);
        long modelId = getModelId();
        SchemeContext schemeContext = new SchemeContext(modelId);
        dimensions.stream().forEach(p -> {
            // The sign is the prefix plus the lower-cased number, for example "Account" becomes
            // "mutilaccount".
            final String sign = SING_PREFIX + p.p1.toLowerCase(Locale.ENGLISH);
            f7DimModels.put(sign, new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(p.p1)));
            sign2DimNumber.put(sign, p.p1);
            TextEditElement element = new TextEditElement(p.p2, sign,
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
            Style style = element.getStyle();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            if (MUSTINPUT.contains(p.p1)) {
                element.setMustInput(true);
            }
            element.setNumber(p.p1);
            area.addElement(element);
        });
        // The whole scope map replaces any earlier one in the page cache, so scopes from a
        // previously selected model are dropped.
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        // The new page holds only this area; it is stored for the view and then rendered.
        Page page = new Page();
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

	/**
	 * Handles the toolbar: query or refresh, reset of the conditions, and Excel export of the
	 * current result.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query":
			case "btn_refresh":
				// Without a model the query is rejected with a business exception rather than a
				// tip.
				if(getValue("model")==null)
					throw new KDBizException(ResManager.loadKDString("请选择体系。", "OlapQueryDataPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                List<Pair<String, String>> dimensions = getAllDimensions();
                Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
				// Each parameter key is "number=name" of a dimension, and each value is the set of
				// member numbers resolved from that field's scope. Collectors.toMap throws
				// IllegalStateException if two dimensions produce the same key.
				Map<String, Object> paramValues = dimensions.stream()
                        .collect(Collectors.toMap(dimension-> String.format("%s=%s", dimension.p1,dimension.p2),dimension->{
                    Set<String> numbers = f7DimModels.get(SING_PREFIX+dimension.p1.toLowerCase(Locale.ENGLISH)).getResolveScopes();
                    // entities are also matched as parent_child pairs
                    if ("Entity".equals(dimension.p1)) {
                        QFilter qf = new QFilter("model","=", getModelId());
                        qf.and(new QFilter("parent.number","in",numbers).or("number","in",numbers));
                        qf.and("status","!=", StatusEnum.TempSave.toString());
                        QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", qf.toArray()).forEach(e -> numbers.add(e.getString("parent.number") + "_" + e.getString("number")));
                    }
                    return numbers;
                }));
				paramValues.put("model",getModelNumber());
				paramValues.put("excludeDynaData",getModel().getValue("excludedynadata"));
				paramValues.put("includeCalType",getModel().getValue("includecaltype"));
				paramValues.put("excludeNullData",getModel().getValue("excludeNullData"));
				paramValues.put("measures",getModel().getValue("measures"));
                // The dimension numbers are also passed as an ordered list, following the cached
                // dseq order.
                List<String> dimensionKey = new ArrayList<>(10);
				dimensions.forEach(p-> dimensionKey.add(p.p1));
				paramValues.put("dimensionKey", dimensionKey);
				// Earlier result tabs are reset before a new one is added under a random key, and
				// the tab manager is cached again so that export can find the new tab.
				getQueryDataTabManger().resetOlapExcute(getView());
				getQueryDataTabManger().addOlapQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()),
					ResManager.loadKDString("多维查询结果", "OlapQueryDataPlugin_3", "fi-bcm-formplugin", new Object[0]), paramValues).showTabView(getView());
				cacheQueryDataTabManger();

                // The result container is expanded so the new tab is visible.
                AdvContainer container = (AdvContainer) this.getControl("advconap1");
                container.setCollapse(false);
				break;
            case "btn_reset":
                Object model = getModel().getValue("model");
                if (Objects.isNull(model)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请填写体系值。", "OlapQueryDataPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetOlapPage();
                break;
            // The loading mask is removed in the finally block, so it also goes away when export
            // fails with an exception.
            case "btn_export":
                getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7",
                        "fi-bcm-formplugin", new Object[0])));
                try {
                    // Export needs both an open result tab and the column names that the result
                    // view cached; a missing one gives the same "run a query first" error.
                    if (getQueryDataTabManger().getQueryDataTabs() == null) {
                        throw new KDBizException(ResManager.loadKDString("请先执行查询", "OlapQueryDataPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    }
                    String resultPageId = getQueryDataTabManger().getQueryDataTabs().getTabKey();
                    IFormView resultView = getView().getMainView().getView(resultPageId);
                    IDataModel resultModel = resultView.getModel();
                    String colNameCache = resultView.getPageCache().get("colNames");
                    if (StringUtil.isEmptyString(colNameCache)) {
                        throw new KDBizException(ResManager.loadKDString("请先执行查询", "OlapQueryDataPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    }
                    List<String> colName = (List<String>) ObjectSerialUtil.deSerializedBytes(colNameCache);
                    // The result view's entry rows are exported with the cached column names used
                    // as both the header text and the field keys.
                    DynamicObjectCollection exportData = resultModel.getEntryEntity("entryentity");
                    String url = handleExportData(exportData, colName);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getClientViewProxy().addAction("download", url);
                    }
                } finally {
                    getView().hideLoading();
                }
                break;
            default:
                break;
		}
    }

    /**
     * Expanding the conditions shows the measure options, resets "exclude dynamic data" to false
     * and refills the measure combo; collapsing only hides them.
     */
    private void foldConditonAdv(boolean flag) {
        AdvContainer containerCondition = (AdvContainer) this.getControl("advconap");
        if (flag){
            containerCondition.setCollapse(false);
            this.getView().setVisible(true,new String[]{"measures","excludedynadata","includecaltype","excludenulldata"});
            this.getModel().setValue("excludedynadata",false);
            setCombo();
        }else {
            containerCondition.setCollapse(true);
            this.getView().setVisible(false,new String[]{"measures","excludedynadata","includecaltype","excludenulldata"});
        }
    }
    /**
     * Offers only the measure fields that the model supports, using each field code as its own
     * label, makes the combo mandatory and preselects the money field.
     */
    private void setCombo() {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("measures");
        List<ComboItem> items=new ArrayList(16);
        for(FacTabFieldDefEnum m:FacTabFieldDefEnum.values()){
            String field=m.getField();
            if(OlapServiceHelper.checkMeasure(modelNum,field)){
                items.add(new ComboItem(new LocaleString(field),field));
            }
        }
        comboEdit.setComboItems(items);
        comboEdit.setMustInput(true);
        this.getModel().setValue("measures",FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    @Override
    protected void setMsg(String msg) {
        setValue("infomationtextarea", msg);
    }
    /**
     * After the superclass reset, every dimension field is cleared between beginInit and endInit.
     * Each cached scope is then cleared and the map written back, because the deserialized map is
     * a separate copy.
     */
    @Override
    public void resetOlapPage() {
        super.resetOlapPage();
        getModel().beginInit();
        getAllDimensions().stream()
                .forEach(dimension -> setValue(SING_PREFIX + dimension.p1.toLowerCase(Locale.ENGLISH), null));
        getModel().endInit();
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        f7DimModels.forEach((k,v)->v.clear());
        getPageCache().put(f7MapCACHEKEY,toByteSerialized(f7DimModels));
        // Refreshes the condition area so that the cleared field values are shown.
        getView().updateView("flex_scrcondition");
    }

    /**
     * Returns the dimension pairs cached under "dimensions", or an empty list when nothing is
     * cached, for example before any model is chosen.
     */
    private List<Pair<String, String>> getAllDimensions() {
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        String dimensionCache = queryDataTabMangerCache.get("dimensions");
        if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(dimensionCache)) {
            dimensions = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(dimensionCache);
        }
        return dimensions;
    }

    /**
     * Super is not called here. Either the SQL tab is hidden and binding goes on, or the login
     * check form is opened first.
     */
    @Override
    public void beforeBindData(EventObject e) {

        if (isHideSql()){
            hideSqlTabAndOlapItem();
        }else {
            showLoginView();
        }
    }

    /**
     * Switches the combo to "0", hides the OLAP method control, hides the tab navigation and opens
     * the first query tab page.
     */
    private void hideSqlTabAndOlapItem() {
        getModel().setValue("combofield","0");
        getView().setVisible(false,new String[]{"olapmethod"});
        getView().updateControlMetadata("tabap",new HashMap<String,Object>(16){{
            put("hideNav",true);
        }});
        Tab tab = (Tab) this.getControl("tabap");
        tab.activeTab("tabpageap1");
    }

    /**
     * Handles both the login form result and member selector results, telling them apart by
     * whether the action id names a text edit element on the current page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        Page page = getPage(getView());
        Element c = page == null ? null : page.findElementBySign(key);
        // callbacks not coming from a dimension field are login results
        if (null == c || !TextEditElement.class.isAssignableFrom(c.getClass())) {
            // The login form returns a map. Any status other than "ok" closes this view, so the
            // page cannot be used without a successful login.
            Map<String, String> map = (Map<String, String>) cb.getReturnData();
            if ("ok".equals(map.get("status"))) {
                getModel().setValue("combofield","0");
            } else {
                getView().close();
            }
            return;
        }
        // Without an "okbtn" entry in the thread cache, the field and its scope are left
        // unchanged.
        if (ThreadCache.get("okbtn") == null) {
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();

        // The field's scope is cleared and rebuilt from the returned rows, so the new selection
        // replaces the old one rather than adding to it.
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        DimensionScope dimScope = f7DimModels.get(key);
        dimScope.clear();
        // An empty or null return clears the field text as well as the scope.
        if (null == doc || doc.size() == 0) {
            getModel().setValue(key, "");
        } else {
            for (final DynamicObject dyn : doc) {
                // column 4 holds the member id, column 5 the selected range
                final long id = dyn.getLong(4);
                final int scope = dyn.getInt(5);
                dimScope.addDimeMemRange(id, scope);
                // The field text is rewritten after each row and ends up as the text form of the
                // complete scope.
                getModel().setValue(key, dimScope.toString());
            }
        }
        // This write comes last, so this method's copy of the map is what later reads of the cache
        // return.
        getPageCache().put(f7MapCACHEKEY,toByteSerialized(f7DimModels));
    }

    /**
     * Opens the login check form modally, with the callback action "status", which closedCallBack
     * treats as a login result.
     */
    public void showLoginView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_query_checklogin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "status"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

    }

    /**
     * Writes the query result rows to an Excel file.
     * @param toExportData
     * @param headerList
     * @return the download url
     */
    public String handleExportData(DynamicObjectCollection toExportData, List<String> headerList) {
        // An empty result is rejected before any workbook is created.
        if (toExportData == null || toExportData.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "OlapQueryDataPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        // The try-with-resources closes the workbook; an IOException from writing or closing is
        // rethrown as a system error KDException.
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            // Header cells are centred, thin-bordered and locked; data cells only get left and
            // centre alignment.
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0);
            headerStyle.setLocked(true);

            XSSFSheet xssfSheet = workBook.createSheet();
            int rowNum = 0;
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            // Row 0 holds the header texts in column-name order; data rows start at row 1.
            for (int i = 0; i < headerList.size(); i++) {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;
            for (DynamicObject rowData : toExportData) {
                // Each cell value is read by the header name, so column j always matches header j;
                // values are written as strings.
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    cell.setCellValue((String) row.get(j));
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // The returned URL is what the export action sends to the client as a download.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }
    /**
     * When any property is being set to null or an empty string, its page cache entry is removed
     * and, if the scope map is cached, a fresh empty scope is stored under that property name.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // a cleared field gets a fresh, empty member scope
        if ((newValue == null || kd.fi.bcm.fel.common.StringUtils.isEmpty(newValue.toString()))) {
            getPageCache().remove(name);
            String f7Map = getPageCache().get(f7MapCACHEKEY);
            if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(f7Map)) {
                Map<String, DimensionScope> stringDimensionScopeMap = (Map<String, DimensionScope>) deSerializedBytes(f7Map);
                long modelId = getModelId();
                SchemeContext schemeContext = new SchemeContext(modelId);
                // The first five characters are the sign prefix, so for example "mutilaccount"
                // gives the number "account" for the scheme lookup.
                String entitySign = name.substring(5);
                stringDimensionScopeMap.put(name,new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(entitySign)));
                // The map is written back so the empty scope survives; otherwise the change would
                // exist only in this deserialized copy.
                getPageCache().put(f7MapCACHEKEY, toByteSerialized(stringDimensionScopeMap));
            }

        }

    }
}
