package kd.fi.bcm.formplugin.linkagemapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements MainPage, so it can exchange CommandParam messages with other pages: sendMsg sends
 * them and dealMsg receives them. Every per-row field key carries the tab index as a suffix, for
 * example "weight3" in grid "entity3".
 */
public  class LinkageMappingAddPlugin extends AbstractBaseFormPlugin implements MainPage {

    /**
     * Prefix of the ten grid keys "entity1".."entity10"; the suffix is the group (tab) number.
     */
    private static final String entity = "entity";
    /**
     * Prefix of the tab page keys; the tab select listener splits a key such as "tabpageap4" on
     * this prefix to get "4".
     */
    private static final String tabpageap = "tabpageap";
    private static final String dimensions_cache_key = "dimensions_cache_key";
    private static final String userdim_cache_key = "userdim_cache_key";
    /**
     * Cache key for the last row clicked in any grid, stored as a string; backfill and the
     * linkage-type handler read it, so they assume a row click came first.
     */
    private static final String select_table_row = "select_table_row";
    private static final String CURRENT_TABINDEX = "current_tabindex";
    private static final String CURRENT_TEMPLATE_ID = "current_templateId";
    private static final String enter_templateNumber = "enter_templateNumber";
    /**
     * Cache key for the serialized list of record ids used by previous/next navigation; a newly
     * saved id is appended to it.
     */
    private static final String IDS_KEY = "ids_key";
    private static final String previous_or_next = "previous_or_next";
    /**
     * Cache key whose value is "name" or "number" and picks how dimensions and members are printed
     * in showtext.
     */
    private static final String showStyle_key = "showStyle_key";
    /**
     * The names and numbers lists are both filled with the same default dimension numbers in
     * initCaches; the one matching the display style decides which dimensions appear in showtext.
     */
    private static final String selectnames_cache_key = "selectnames_cache_key";
    private static final String selectnumbers_cache_key = "selectnumbers_cache_key";
    private static final String groupNames_key = "groupNames_key";
    public static final String SCENARIOSET = "scenarioset";
    public static final String APPLYENTITY = "applyentity";
    /**
     * Set to "1" when a loaded entry points at a template in a no-permission or read-only class;
     * setToolBarStyle then locks the editing buttons.
     */
    private static final String DATA_NOPERM_FLAG = "dataNoPermFlag";
    private String getOperationSave(){ return ResManager.loadKDString("保存","LinkageMappingAddPlugin_0",
    "fi-bcm-formplugin",new Object[0]);}

    private String getOperationStstusSuccess(){return ResManager.loadKDString("成功","LinkageMappingAddPlugin_1",
    "fi-bcm-formplugin",new Object[0]);}

    //tab组名默认显示
    private String[] groupNames_default = new String[] {
            ResManager.loadKDString("组一","LinkageMappingAddPlugin_3",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组二","LinkageMappingAddPlugin_4",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组三","LinkageMappingAddPlugin_5",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组四","LinkageMappingAddPlugin_6",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组五","LinkageMappingAddPlugin_7",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组六","LinkageMappingAddPlugin_8",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组七","LinkageMappingAddPlugin_9",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组八","LinkageMappingAddPlugin_10",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组九","LinkageMappingAddPlugin_11",
    "fi-bcm-formplugin",new Object[0]),
            ResManager.loadKDString("组十","LinkageMappingAddPlugin_12",
    "fi-bcm-formplugin",new Object[0])};

    /**
     * Per-row field names without the tab suffix; deleting a group copies each of these from grid
     * i+1 to grid i, so a per-row field missing here would be lost when groups shift down.
     */
    private static String[] columes = {
            "showtext", "linkagetype", "weight", "operator", "template", "account", "audittrial", "changetype", "mycompany", "intercompany",
            "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6", "dimshow",
            "accountrange", "audittrialrange", "changetyperange", "mycompanyrange", "intercompanyrange",
            "userdefinedrange1", "userdefinedrange2", "userdefinedrange3", "userdefinedrange4", "userdefinedrange5", "userdefinedrange6"
    };

    /**
     * Parallel to memberModelsWhitMyCompany: position i of the dimension field pairs with position
     * i of the member tree, so both arrays must keep the same order.
     */
    private static String[] dimWhitMyCompanyArray = {"account", "changetype", "mycompany", "intercompany", "audittrial"};
    /**
     * Same pairing as above for models without the my-company dimension; it must stay aligned with
     * memberModels.
     */
    private static String[] dimArray = {"account", "changetype",  "intercompany", "audittrial"};

    private static String[] memberModelsWhitMyCompany = {"bcm_accountmembertree", "bcm_changetypemembertree", "bcm_mycompanymembertree", "bcm_icmembertree", "bcm_audittrialmembertree"};
    private static String[] memberModels = {"bcm_accountmembertree", "bcm_changetypemembertree",  "bcm_icmembertree","bcm_audittrialmembertree"};

    /**
     * A non-null value under this key means unsaved changes; beforeClosed and updateStatus check
     * it.
     */
    private static final String CHANGEDATA = "changedatasave";

    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
    	
    	super.initialize();
        // Listeners are attached here, before any data is loaded, so tab and row state is tracked
        // from the start.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            IPageCache pageCache = getPageCache();
            // For key "tabpageap3", split gives ["", "3"], so index 1 is the tab number kept as
            // CURRENT_TABINDEX.
            pageCache.put(CURRENT_TABINDEX, tabKey.split(tabpageap)[1]);
        });
        // All ten grids get the same listeners, whether or not their tab is visible yet.
        for(int i = 1; i <= 10; i++) {
            EntryGrid entryentity = this.getControl(entity+i);
            entryentity.addCellClickListener(new CellClickListener() {
                
                @Override
                public void cellDoubleClick(CellClickEvent cellEvent) {
                    // Field keys carry the tab suffix, so contains("showtext") matches
                    // "showtext1".."showtext10".
                    if(cellEvent.getFieldKey().contains("showtext")) {
                        openLinkageDimSelectForm(cellEvent.getRow());
                    }
                }
                
                @Override
                public void cellClick(CellClickEvent cellEvent) {
                }
            });

            entryentity.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    // Row index is kept as a string because the page cache holds strings; later
                    // readers parse it back.
                    getPageCache().put(select_table_row, String.valueOf(evt.getRow()));
                }
            });
        }
    	
    }
    
    /**
     * Opens the modal dimension-select dialog for a row of the current tab and passes the row's
     * current members as the default selection; the chosen members come back to closedCallBack
     * under "backfill".
     */
    private void openLinkageDimSelectForm(int row) {
        int tabIndex = Integer.parseInt(getPageCache().get(CURRENT_TABINDEX));
        DynamicObject toView = getModel().getEntryRowEntity(entity + tabIndex, row);
        List<Map<String, Object>> list = null;
        // Only a row that already shows text is pre-filled; for an empty row, list stays null and
        // no defaultDim parameter is sent.
        if(toView.get("showtext" + tabIndex) != null && !StringUtils.isBlank(toView.get("showtext" + tabIndex).toString())){
            boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(getModelId());


            // Picks the dimension field and member-tree arrays depending on whether the model has
            // a my-company dimension; the same index is used on both.
            String[] dims = isSpptMyCompany ? dimWhitMyCompanyArray : dimArray;
            String[] membermodels = isSpptMyCompany ? memberModelsWhitMyCompany : memberModels;

            list = new ArrayList<>(dims.length);
            for(int i = 0; i < dims.length; i++){
                String memId = toView.getString(dims[i] + tabIndex);
                DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(memId, membermodels[i]);
                // A member id that resolves to nothing is simply left out of the defaults.
                if(memMsg != null) {
                    Map<String, Object> mem = new HashMap<>();
                    mem.put("id", memId);
                    mem.put("name", memMsg.getString("name"));
                    mem.put("number", memMsg.get("number"));
                    mem.put("isleaf", memMsg.get("isleaf"));
                    mem.put("membermodel", membermodels[i]);
                    mem.put("dimNum", memMsg.get("dimension.number"));
                    list.add(mem);
                }
            }
            // User-defined slots 1..6: an id of 0 marks an unused slot and is skipped.
            for(int i = 1; i <= 6; i++) {
            	long id=toView.getLong("userdefined" + i + tabIndex);
                if (id != 0L) {
                    DynamicObject memMsg = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(id), "bcm_userdefinedmembertree");
                    Map<String, Object> mem = new HashMap<>();
                    mem.put("id", id);
                    mem.put("name", memMsg.getString("name"));
                    mem.put("number", memMsg.get("number"));
                    mem.put("isleaf", memMsg.get("isleaf"));
                    mem.put("membermodel", "bcm_userdefinedmembertree");
                    mem.put("dimNum", memMsg.get("dimension.number"));
                    list.add(mem);
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_linkagedimselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", getModelId());
        if(list != null)
        	showParameter.setCustomParam("defaultDim", toByteSerialized(list));
        // The action id "backfill" is matched in closedCallBack to write the chosen members back
        // into the row.
        CloseCallBack callBack = new CloseCallBack(this, "backfill");
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each modal opened by this form returns here under its own action id; ids that are not
        // listed are ignored.
        String actionId = evt.getActionId();
        if("backfill".equals(actionId)) {
            IPageCache pageCache = getPageCache();
            Map<String, String> showDimmembers = (Map<String, String>)evt.getReturnData();
            if(showDimmembers != null) {
            	// backfill passes isChangeStyle=false and isFromSelectCell=false, so all member
            	// and range fields are rewritten without the change-type leaf check, and the
            	// template id is kept or set to 0 if blank.
            	setIsChange(true);
            	setRowText(Integer.parseInt(pageCache.get(CURRENT_TABINDEX)),
                        Integer.parseInt(pageCache.get(select_table_row)), showDimmembers, false, false );
            }
        }else if("dimShowSelect".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>)evt.getReturnData(); 
            if(returnData != null) {
                // The returned map is merged into the page cache as it is, then every cached row
                // selection is replayed so showtext follows the new selection.
                getPageCache().put(returnData);
                refreshNameOrNumber();
            }
        }else if("baseInfo".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
            if(returnData != null) {
            	setIsChange(true);
                // Base info is kept serialized; saveLinkageMapping reads its number, name,
                // description, scenarios, entities and effective data.
                getPageCache().put("baseInfo", toByteSerialized(returnData));
            }
        }else if("addBaseInfo".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
            if(returnData != null) {
                // A new base info starts a blank mapping: grids, names, tabs and cached selections
                // are reset before the bar_add command is sent on.
                clearShowData(returnData);
                CommandParam com = new CommandParam("bcm_linkagemappingconfig", "bcm_linkagescopeofcreate", "bar_add");
                sendMsg(getView(), com);
            }
        }else if("modifyGroupName".equals(actionId)) {
            IPageCache pageCache = getPageCache();
            String returnData = (String)evt.getReturnData();
            if(returnData != null) {
            	setIsChange(true);
                // The new name replaces both the caption of the current tab and its entry in the
                // cached group-name map, which saveLinkageMapping writes to each entry.
                String currentTabIndex = pageCache.get(CURRENT_TABINDEX);
                TabPage page = this.getControl(tabpageap + currentTabIndex);
                page.setText(new LocaleString(returnData));
                Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
                groupNames.put(currentTabIndex, returnData);
                pageCache.put(groupNames_key, toByteSerialized(groupNames));
            }
        }
        
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbar");
        this.getModel().addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

                // Size is read before the row is removed; throwing blocks deleting the last row,
                // so every grid keeps at least one row.
                int size = getModel().getEntryEntity(e.getEntryProp().getName()).size();
                if (size == 1) {
                    throw new KDBizException(ResManager.loadKDString("至少保留一行，如有需要请删除该组。","LinkageMappingAddPlugin_13",
                    "fi-bcm-formplugin",new Object[0]));
                }
                setIsChange(true);
                return;
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                // An insert row of -1 is not counted as a user edit, so it leaves the change flag
                // alone.
                if(e.getInsertRow() == -1){
                    return;
                }
                setIsChange(true);

            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initCaches must run first: setEditData reads the dimension catalogue, the display style
        // and the selection lists it caches.
        initCaches();
        setEditData();
		// Embeds the template form in the "bottom_template" container; it is the source of the
		// cells picked for rows.
		showFromView("bottom_template", "bcm_adjusttemplate_tmp");
    }

    /**
     * An enabled record is read-only here: save and the group buttons are disabled and actionSave
     * refuses it.
     */
    private boolean isEnable(){
        DynamicObject currentLinkage = getCurrentLinkage();
        return currentLinkage != null && currentLinkage.getBoolean("status");
    }

    private DynamicObject getCurrentLinkage(){
        // The cached viewId (set after a save or a navigation) wins over the opening parameter;
        // with neither, the form is treated as a new record.
        String viewId = getPageCache().get("viewId");
        if(StringUtils.isBlank(viewId)) {
            viewId = (String)getView().getFormShowParameter().getCustomParam("viewId");
            if (StringUtils.isBlank(viewId))
                return null;
        }
        // Any failure while loading also yields null, so callers treat the record as not yet
        // saved.
        try {
        	return BusinessDataServiceHelper.loadSingle(viewId, "bcm_linkagemapping");
        } catch (Throwable t) {
            return null;
        }
    }
    
    private void setToolBarStyle(){
    	// Editing buttons are enabled only for a disabled record with full template permission;
    	// enable and disable depend only on permission.
    	boolean noPerm ="1".equals(getPageCache().get(DATA_NOPERM_FLAG));
    	boolean flag = !isEnable() && !noPerm;
        getView().setEnable(flag, "bar_save");
        getView().setEnable(flag, "bar_addgroup", "bar_delgroup");
        getView().setEnable(flag, "bar_modifygroupname");
        getView().setEnable(flag, "bar_add");
        getView().setEnable(!noPerm, "bar_enable","bar_disable");
    }

    private void setEditData(){
        // Runs only when the form was opened on an existing record; a new record keeps the empty
        // grids set up by initCaches.
        String viewId = (String)getView().getFormShowParameter().getCustomParam("viewId");
        if (StringUtils.isBlank(viewId))
            return;

        IPageCache pageCache = getPageCache();
        // Entries are grouped by group number, then viewDimensionInfo fills grids and cache and
        // records the first non-empty group as the current tab, which setSelect activates.
        Map<Integer, List<DynamicObject>> viewData = queryById(Long.parseLong(viewId));
        viewDimensionInfo(Long.valueOf(viewId), viewData);
        
        setSelect(pageCache.get(CURRENT_TABINDEX));
        
        setToolBarStyle();
    }

    private void initCaches(){
        FormShowParameter fsp = getView().getFormShowParameter();
        Long modelId = (Long)fsp.getCustomParam("modelId");
        // Reads every dimension of the model once; the maps built from it are serialized into the
        // cache so later events need no further query.
        DynamicObjectCollection dimensionBaseInfos = QueryDimensionServiceHelper.getDimensionBaseInfos(modelId);

        
        // LinkedHashMap keeps the query order of the dimensions; the user-dimension map holds only
        // the non-system ones.
        Map<String, Map<String, Object>> dimensions = new LinkedHashMap<>();
        Map<String, Map<String, Object>> userDimensions = new HashMap<>();
        List<String> defaultSelectDims = new ArrayList<>();
        // The default display list holds account, intercompany, change type, my company, audit
        // trail and every non-system dimension.
        dimensionBaseInfos.forEach(d->{
            String number = d.getString("number");
            Map<String, Object> map = new HashMap<>();
            map.put("id", d.getLong("id"));
            map.put("name", d.getString("name"));
            map.put("number", number);
            map.put("membermodel", d.getString("membermodel"));
            map.put("issysdimension", d.getBoolean("issysdimension"));
            map.put("fieldmapped", d.getString("fieldmapped"));
            map.put("dseq", d.getInt("dseq"));
            dimensions.put(number, map);
            //默认显示
            if(DimTypesEnum.ACCOUNT.getNumber().equals(number)
            		|| DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
                    || DimTypesEnum.CHANGETYPE.getNumber().equals(number)
                    || !d.getBoolean("issysdimension")
                    || DimTypesEnum.MYCOMPANY.getNumber().equals(number)
                    || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)){
                defaultSelectDims.add(number);
            }
            if(!d.getBoolean("issysdimension")){
                userDimensions.put(d.getString("number"), map);
            }
        });
        Map<String, String> batchCache = new HashMap<>();
        batchCache.put(dimensions_cache_key, toByteSerialized(dimensions));
        batchCache.put(userdim_cache_key, toByteSerialized(userDimensions));
        // A fresh form always starts on tab 1.
        batchCache.put(CURRENT_TABINDEX, "1");
        batchCache.put("KEY_MODEL_ID", modelId.toString());
        batchCache.put(selectnames_cache_key, toByteSerialized(defaultSelectDims));
        batchCache.put(selectnumbers_cache_key, toByteSerialized(defaultSelectDims));
        // selectIds supplies the id list for previous/next; without it an empty list is cached,
        // and save then adds the new id.
        if(fsp.getCustomParam("selectIds") != null) {
        	batchCache.put(IDS_KEY, toByteSerialized(fsp.getCustomParam("selectIds")));
        }else {
        	batchCache.put(IDS_KEY, toByteSerialized(new ArrayList<Long>(16)));
        }
        
        batchCache.put(showStyle_key, "name");
        String viewId = (String) fsp.getCustomParam("viewId");
        // Only a new record takes base info from the opening parameter, shows tabs 1 and 2 and
        // gets default names; an existing record gets these from viewDimensionInfo.
        if (StringUtils.isBlank(viewId)) {
        	batchCache.put("baseInfo", toByteSerialized(fsp.getCustomParam("baseInfo")));
        	batchCache.put("isAddFromListPage", "true");
        	setTabPageApVisible(new boolean[] {true,true,false,false,false,false,false,false,false,false});
            Map<String, String> groupNames = new HashMap<>(10);
            for(int i = 1; i <= 10; i++) {
                groupNames.put(String.valueOf(i), groupNames_default[i-1]);
            }
            batchCache.put(groupNames_key, toByteSerialized(groupNames));
        }
        
        String enterTemplateId = (String)fsp.getCustomParam("templateId");
        getPageCache().put(batchCache);

        // Template id "0" or an unknown template gives the number "DEFAULT", which becomes the
        // prefix of codes generated by bar_add.
        if("0".equals(enterTemplateId))
            getPageCache().put(enter_templateNumber, "DEFAULT");
        else {
        	TemplateModel template = loadTreeClick(enterTemplateId);
        	if (template != null) {
        		getPageCache().put(enter_templateNumber, template.getNumber());
        	}else {
        		getPageCache().put(enter_templateNumber, "DEFAULT");
        	}
            
        }

    }

    @SuppressWarnings("unchecked")
	private void setRowText(Object entryObj){
        // Handles a "returnEntry" message: only the first entry of the map is used, its value
        // being a dimension-to-member map and its key carrying the template id.
        Map<?, ?> firstRowMap;
        Map<?, ?> entryMap;
        if(entryObj instanceof Map &&
                !(entryMap = (Map<?, ?>)entryObj).isEmpty()){
            //外部模板引用到联动维度选择，只会有一行。此处取第 1 行数据，新加的多行数据（暂不支持）
            
			Map.Entry<?, ?> next = entryMap.entrySet().iterator().next();
            firstRowMap = (Map<?, ?>) next.getValue();
            //表页引用的table类型控件，拿到模板的ID
            String key = (String)next.getKey();
            // The text before the first underscore is kept as the current template id; a key such
            // as "1001_x" stores "1001".
            String[] split = key.split("_");
            if(split.length > 0){
                getPageCache().put(CURRENT_TEMPLATE_ID, split[0]);
            }
        }else{
            firstRowMap = Collections.emptyMap();
        }
        
        // An empty or non-map payload only shows a tip that nothing was filled in.
        if(!firstRowMap.isEmpty()){
            Map<String, String> dim2MemberNumber = toStringStringMap(firstRowMap);
            IPageCache pageCache = getPageCache();
            int currentTabIndex = Integer.parseInt(pageCache.get(CURRENT_TABINDEX));
            EntryGrid entryEntity = getControl(entity + currentTabIndex);
            int selectRow;
            int[] selectRows = entryEntity.getSelectRows();
            // With no grid selection, a record being viewed is left unchanged, while a new record
            // fills row 0.
            if(selectRows.length == 0){
                if(pageCache.get("viewId") != null){
                    return;
                }
                selectRow = 0;
            }else{
                selectRow = selectRows[0];
            }
            // isFromSelectCell=true turns on the change-type leaf check and writes the cached
            // template id into the row.
            setRowText(currentTabIndex, selectRow, dim2MemberNumber, false, true);
        }else{
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。","LinkageMappingAddPlugin_49",
            "fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * Keeps only entries whose key and value are both strings; any other entry is dropped without
     * notice.
     */
    private Map<String, String> toStringStringMap(Map<?, ?> firstRowMap) {
        if(firstRowMap.isEmpty()){
            return Collections.emptyMap();
        }
        Map<String, String> stringStringMap = new HashMap<>();
        firstRowMap.entrySet()
                .stream()
                .filter(entry -> entry.getKey() instanceof String && entry.getValue() instanceof String)
                .forEach(entry ->{
                    String s = stringStringMap.put((String) entry.getKey(), (String) entry.getValue());
                });
        return stringStringMap;
    }

    @SuppressWarnings("unchecked")
	private void setRowText(int currentTabIndex, int selectRow, Map<String, String> showDimmembers, boolean isChangeStyle, boolean isFromSelectCell){
        IPageCache pageCache = getPageCache();

        final String selectTable = entity + currentTabIndex;

        // Appends rows until the index exists; asking for row 4 in a grid with rows 0..2 creates
        // two rows.
        DynamicObject select = getModel().getEntryRowEntity(selectTable, selectRow);
        while(select == null){
            getModel().createNewEntryRow(selectTable);
            select = getModel().getEntryRowEntity(selectTable, selectRow);
        }

        boolean isShowName = "name".equals(pageCache.get(showStyle_key));
        List<String> selectDims = isShowName ?
                (List<String>)deSerializedBytes(pageCache.get(selectnames_cache_key)) :
                (List<String>)deSerializedBytes(pageCache.get(selectnumbers_cache_key));
        
		
        String account = null;
        int accountRange = 0;
        String audittrial = null;
        String changetype = null;
        int changetypeRange = 0;
        String mycompany = null;
        int mycompanyRange = 0;
        String intercompany = null;
        int intercompanyRange = 0;
        int audittrialRange = 0;
        String[] userDefined = new String[6];
        int[] userDefinedRange = new int[6];
        // Eleven slots: five system dimensions plus six user-defined ones, so output order is
        // fixed whatever order the map iterates.
        String[] showOrder = new String[11];
        //记录添加在联动单元格的维度
        String[] dimShowData = new String[11];
        Map<String, Map<String, Object>> userDimensions = (Map<String, Map<String, Object>>)deSerializedBytes(pageCache.get(userdim_cache_key));
        for(Map.Entry<String, String> entry : showDimmembers.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> dimensionInfo = getDimensionInfo(key);
            Map<String, Object> memberInfo = getMemberInfo(key, entry.getValue());
            boolean isleaf = Boolean.parseBoolean(memberInfo.get("isleaf").toString());
            String storagetype = memberInfo.get("storagetype").toString();
            // Only for a picked cell: a non-leaf or label-type change-type member aborts before
            // any field is written, leaving the row unchanged.
            if(isFromSelectCell){
                if(DimTypesEnum.CHANGETYPE.getNumber().equals(key)){
                	if(!isleaf||StorageTypeEnum.LABEL.index.equals(storagetype)){
                		getView().showTipNotification(ResManager.loadKDString("非明细成员或标签类成员不允许选择单元格。","LinkageMappingAddPlugin_15",
                		"fi-bcm-formplugin",new Object[0]));
                		return;
                	}
                }
            }
            
            // A leaf member is shown as a single member; a non-leaf one is shown as the member
            // with all its leaf descendants, and its range becomes VALUE_90 instead of VALUE_10.
            String rangeText = isleaf ? "【%1$s！%2$s】 " : ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ","LinkageMappingAddPlugin_50",
            "fi-bcm-formplugin",new Object[0]);
            if(DimTypesEnum.ACCOUNT.getNumber().equals(key)){
                account = memberInfo.get("id").toString();
                showOrder[0] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));

                dimShowData[0] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));
                accountRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
            }else if(DimTypesEnum.AUDITTRIAL.getNumber().equals(key)){
            	audittrial = memberInfo.get("id").toString();
                if(selectDims.contains(key)) {
                    showOrder[1] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));
                }
                dimShowData[1] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));
                audittrialRange = isleaf?RangeEnum.VALUE_10.getValue():RangeEnum.VALUE_90.getValue();
            }
            else if(isExistChangeTypeDimension() && DimTypesEnum.CHANGETYPE.getNumber().equals(key)){
                changetype = memberInfo.get("id").toString();
                
                if(selectDims.contains(key)) {
                    showOrder[2] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));
                }

                dimShowData[2] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));
                changetypeRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
            
            }else if(DimTypesEnum.MYCOMPANY.getNumber().equals(key)){
                mycompany = memberInfo.get("id").toString();

                if(selectDims.contains(key)) {
                    showOrder[3] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));
                }

                dimShowData[3] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));

                mycompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
            }
            else if(DimTypesEnum.INTERCOMPANY.getNumber().equals(key)){
                intercompany = memberInfo.get("id").toString();

                if(selectDims.contains(key)) {
                    showOrder[4] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));
                }

                dimShowData[4] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));

                intercompanyRange = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
            }
            
            else if(userDimensions.containsKey(key)){
                String fieldmapped = dimensionInfo.get("fieldmapped").toString();
                // The text after the first three characters of fieldmapped is the slot number
                // 1..6; a tail of "2" fills userDefined[1] and showOrder[6].
                int userDefinedIndex = Integer.parseInt(fieldmapped.substring(3));
                userDefined[userDefinedIndex - 1] = memberInfo.get("id").toString();
                int fieldIndex = 4+userDefinedIndex;

                if(selectDims.contains(key)) {
                    showOrder[fieldIndex] = isShowName ? String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name")) : String.format(rangeText, dimensionInfo.get("number"), memberInfo.get("number"));
                }
                dimShowData[fieldIndex] = String.format(rangeText, dimensionInfo.get("name"), memberInfo.get("name"));

                userDefinedRange[userDefinedIndex - 1] = isleaf ? RangeEnum.VALUE_10.getValue() : RangeEnum.VALUE_90.getValue();
            }
        }
        StringBuilder showSb = new StringBuilder();
        StringBuilder dimShow = new StringBuilder();
        for(int i = 0; i < showOrder.length; i++){
            if(!StringUtils.isBlank(showOrder[i])){
                showSb.append(showOrder[i]);
            }
        }
        for(int i = 0; i < dimShowData.length; i++){
            if(!StringUtils.isBlank(dimShowData[i])){
                dimShow.append(dimShowData[i]);
            }
        }
        // Showtext is written before the isChangeStyle return, so a style refresh rewrites only
        // the text.
        getModel().setValue("showtext" + currentTabIndex, showSb.toString(), selectRow);

        //仅切换显示样式时只刷新显示文本
        if(isChangeStyle)
            return;

        getModel().setValue("account" + currentTabIndex, account, selectRow);
        getModel().setValue("accountrange" + currentTabIndex, accountRange, selectRow);
        getModel().setValue("audittrial" + currentTabIndex, audittrial, selectRow);
        getModel().setValue("audittrialrange" + currentTabIndex, audittrialRange, selectRow);
        getModel().setValue("changetype" + currentTabIndex, changetype, selectRow);
        getModel().setValue("changetyperange" + currentTabIndex, changetypeRange, selectRow);

        getModel().setValue("mycompany" + currentTabIndex, mycompany, selectRow);
        getModel().setValue("mycompanyrange" + currentTabIndex, mycompanyRange, selectRow);

        getModel().setValue("intercompany" + currentTabIndex, intercompany, selectRow);
        getModel().setValue("intercompanyrange" + currentTabIndex, intercompanyRange, selectRow);

        // A picked cell sets the template from the cached id; otherwise an existing template is
        // kept and a blank one becomes 0.
        if (isFromSelectCell){
            String templateId = pageCache.get(CURRENT_TEMPLATE_ID);
            getModel().setValue("template" + currentTabIndex, templateId, selectRow);
        }else{
            if(StringUtils.isBlank(getModel().getValue("template" + currentTabIndex, selectRow).toString())){
                getModel().setValue("template" + currentTabIndex, 0, selectRow);
            }
        }

        // Unused user-defined slots are set to 0 so members from an earlier selection do not
        // remain; their ranges are left as they were.
        for(int i = 0; i < userDefined.length; i++){
            if(!StringUtils.isBlank(userDefined[i])){
                getModel().setValue("userdefined" + (i + 1) + currentTabIndex, userDefined[i], selectRow);
                getModel().setValue("userdefinedrange" + (i + 1) + currentTabIndex, userDefinedRange[i], selectRow);
            }else{
                getModel().setValue("userdefined" + (i + 1) + currentTabIndex, 0, selectRow);
            }
        }
        getModel().setValue("dimshow" + currentTabIndex, dimShow.toString(), selectRow);
        //联动选择设为维度时用到,联动维度选择后的数据
        String setDimensionStr = pageCache.get("setDimension");
        Map<String, Map<String, Object>> setDimensionMap = null;
        if(setDimensionStr != null) {
            setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(setDimensionStr);
        }else {
            setDimensionMap = new LinkedHashMap<>();
        }

        Map<String, Object> map = new HashMap<>();
        map.put("currentTabIndex", currentTabIndex);
        map.put("selectRow", selectRow);
        map.put("showDimmembers", showDimmembers);
        // Key is the tab number followed by the row, e.g. tab 2 row 3 gives "23";
        // refreshNameOrNumber and group deletion read these entries back.
        setDimensionMap.put(String.valueOf(currentTabIndex) + selectRow, map);

        pageCache.put("setDimension", toByteSerialized(setDimensionMap));
    }

    /**
     * Deserializes the whole dimension map on each call and returns null for a number it does not
     * contain.
     */
    private Map<String, Object> getDimensionInfo(String dimemsionNumber){
        IPageCache pageCache = getPageCache();
        String strDimensions = pageCache.get(dimensions_cache_key);
        Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>)deSerializedBytes(strDimensions);
        return dimensions.get(dimemsionNumber);
    }

    /**
     * Looks the member up by dimension and member number in the current model and returns id,
     * name, number, leaf flag and storage-type index.
     */
    private Map<String, Object> getMemberInfo(String dimemsionNumber, String memberNumber) {
        IDNumberTreeNode memNode = MemberReader.findMemberByNumber(getCurModelNumber(), dimemsionNumber, memberNumber);
        Map<String, Object> map = new HashMap<>();
        map.put("id", memNode.getId());
        map.put("name", memNode.getName());
        map.put("number", memNode.getNumber());
        map.put("isleaf", memNode.isLeaf());
        map.put("storagetype", memNode.getStorageType().index);
        return map;
    }
    
    @Override
	public void checkPerm(String opkey) {
		if("bar_close".equals(opkey)
				||"bar_next".equals(opkey)
				||"bar_previous".equals(opkey)
				||"bar_showname".equals(opkey)
				||"bar_shownum".equals(opkey)) {
			
		}else if("bar_disable".equals(opkey) || "bar_enable".equals(opkey)) {
			super.checkPerm(opkey, "bcm_linkagemappinglist");
		}else{
			super.checkPerm("bar_updatelinktag", "bcm_linkagemappinglist");
		}
	}

	@Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
        // Every branch is followed by setToolBarStyle at the end, so button states follow status
        // or permission changes.
        String key = evt.getItemKey();
        if ("bar_add".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_linkagebaseinfoset");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // New code is the entry template number, a dash, and a code-rule number for
            // bcm_linkagemapping.
            showParameter.setCustomParam("number",getPageCache().get(enter_templateNumber) + "-" 
            		+ CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            CloseCallBack callBack = new CloseCallBack(this, "addBaseInfo");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }else if("bar_save".equals(key)) {
            actionSave();
        }else if("bar_previous".equals(key)) {
            IPageCache pageCache = getPageCache();
            // Finds the shown record in the id list and steps back; with ids [5, 8, 9] showing 8,
            // index 1 becomes 0 and id 5 is requested.
            List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get(IDS_KEY));
            String viewId = pageCache.get("viewId");
            if(StringUtils.isBlank(viewId)) {
                getView().showTipNotification(ResManager.loadKDString("暂无映射信息。","LinkageMappingAddPlugin_22",
                "fi-bcm-formplugin",new Object[0]));
                return;
            }
            
            // An id not in the list gives indexOf -1, so previous drops to -2 and reports the
            // first record.
            int indexInt = ids.indexOf(LongUtil.toLong(pageCache.get("viewId")));
            --indexInt;
            if(indexInt < 0) {
                getView().showTipNotification(ResManager.loadKDString("已经是第一条数据。","LinkageMappingAddPlugin_23",
                "fi-bcm-formplugin",new Object[0]));
                return;
            }
            
            Long id = ids.get(indexInt);
            Map<String, Object> param = new HashMap<>();
            param.put("id", id);
            param.put("indexInt", indexInt);
            // Sends the target id and index on; dealMsg handles a message with operation
            // bar_previous or bar_next by loading that id.
            CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_previous", param);
            sendMsg(getView(), com);
        }else if("bar_next".equals(key)) {
            IPageCache pageCache = getPageCache();
            List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get(IDS_KEY));
            String viewId = pageCache.get("viewId");
            if(StringUtils.isBlank(viewId)) {
                getView().showTipNotification(ResManager.loadKDString("暂无映射信息。","LinkageMappingAddPlugin_22",
                "fi-bcm-formplugin",new Object[0]));
                return;
            }
            
            // Same lookup stepping forward; an id not in the list gives -1 + 1 = 0, the first id.
            int indexInt = ids.indexOf(LongUtil.toLong(pageCache.get("viewId")));
            ++indexInt;
            if(indexInt > ids.size()-1) {
                getView().showTipNotification(ResManager.loadKDString("已经是最后一条数据。","LinkageMappingAddPlugin_24",
                "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Long id = ids.get(indexInt);
            Map<String, Object> param = new HashMap<>();
            param.put("id", id);
            param.put("indexInt", indexInt);
            CommandParam com = new CommandParam("bcm_linkagescopeofcreate", "bcm_linkagemappingconfig", "bar_next", param);
            sendMsg(getView(), com);
        }else if("bar_showname".equals(key)) {
            getPageCache().put(showStyle_key, "name");
            refreshNameOrNumber();
        }else if("bar_shownum".equals(key)) {
            getPageCache().put(showStyle_key, "number");
            refreshNameOrNumber();
        }else if("bar_selectdim".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_linkagedimshowselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modelId", getModelId());
            showParameter.setCustomParam("dimensions", getPageCache().get(dimensions_cache_key));
            showParameter.setCustomParam("selectnames_cache_key", getPageCache().get("selectnames_cache_key"));
            showParameter.setCustomParam("selectnumbers_cache_key", getPageCache().get("selectnumbers_cache_key"));
            CloseCallBack callBack = new CloseCallBack(this, "dimShowSelect");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }else if("bar_baseinfo".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_linkagebaseinfoset");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("baseInfo", getPageCache().get("baseInfo"));
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            showParameter.setCustomParam("viewId", getPageCache().get("viewId"));
            CloseCallBack callBack = new CloseCallBack(this, "baseInfo");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }else if("bar_addgroup".equals(key)) {
            // Shows and activates the first hidden tab; when all ten are visible nothing changes
            // and a tip reports the limit.
            boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
            boolean isSuccess = false;
            for(int i = 0; i < visibleValue.length; i++) {
                if(!visibleValue[i]) {
                    visibleValue[i] = true;
                    isSuccess = true;
                    getView().setVisible(true, tabpageap+(1+i));
                    
                    Tab tab = this.getControl("tabap");
                    tab.activeTab(tabpageap+(1+i));
                    break;
                }
            }
            if(isSuccess) {
            	setIsChange(true);
                getPageCache().put("visibleValue", toByteSerialized(visibleValue));
            }else {
                getView().showTipNotification(ResManager.loadKDString("最多只能有10个分组。","LinkageMappingAddPlugin_25",
                "fi-bcm-formplugin",new Object[0]));
            }
        }else if("bar_delgroup".equals(key)) {
            boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
            // Counts visible tabs; at exactly two the deletion is refused, otherwise a yes/no
            // confirm leads to "comfirm_delete" in confirmCallBack.
            int visible = 0;
            for(int i = 0; i < visibleValue.length; i++) {
                if(visibleValue[i]) {
                    visible++;
                }
            }
            if(visible == 2) {
                getView().showTipNotification(ResManager.loadKDString("至少保留2个分组。","LinkageMappingAddPlugin_26",
                "fi-bcm-formplugin",new Object[0]));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("是否删除当前分组？","LinkageMappingAddPlugin_27",
            "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_delete", this));
        }else if("bar_modifygroupname".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_modifygroupname");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            IPageCache pageCache = getPageCache();
            Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
            // The dialog is pre-filled with the current tab's name from the cached group-name map.
            showParameter.setCustomParam("groupName", groupNames.get(pageCache.get(CURRENT_TABINDEX)));
            CloseCallBack callBack = new CloseCallBack(this, "modifyGroupName");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }else if("bar_enable".equals(key)){
            updateStatus("1");
        }else if("bar_disable".equals(key)){
            updateStatus("0");
        }
        setToolBarStyle();
    }

    private void updateStatus(String status){
        // Changes only the status field of the saved record, so grid edits are not stored by
        // enable or disable.
        DynamicObject currentLinkage = getCurrentLinkage();
        String statusName = "0".equals(status) ? OpItemEnum.DISABLE.getName() : OpItemEnum.ENABLE.getName();

        // Refuses a record that is not yet saved, and refuses enabling while unsaved changes
        // exist; disabling is allowed with pending changes.
        if(currentLinkage == null || (getPageCache().get(CHANGEDATA) != null && "1".equals(status))){
            getView().showTipNotification(String.format(ResManager.loadKDString("请先保存联动配置，再设置状态:%s。",
            "LinkageMappingAddPlugin_44", "fi-bcm-formplugin",new Object[0]), statusName));
            return;
        }

        // Status is compared as text ("0" or "1"), so setting the same value again only shows a
        // tip.
        if(currentLinkage.getString("status").equals(status)){
            getView().showTipNotification(String.format(ResManager.loadKDString("已%1$s，无需再%2$s。",
            "LinkageMappingAddPlugin_45", "fi-bcm-formplugin",new Object[0]), statusName,statusName));
            return;
        }
        currentLinkage.set("status", status);
        SaveServiceHelper.update(currentLinkage);

        setDisplayContent(statusName);

        getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。","LinkageMappingAddPlugin_46",
        "fi-bcm-formplugin",new Object[0]), statusName));

    }

    private boolean actionSave(){
        // An enabled record cannot be saved; it must be disabled first.
        if(isEnable()){
            getView().showTipNotification(ResManager.loadKDString("该联动配置已启用，不可保存。","LinkageMappingAddPlugin_43",
            "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        boolean isEmpty = true;
        // Passes if any row of any of the ten grids, hidden ones included, has text; the count of
        // valid groups is checked in saveLinkageMapping.
        for(int i = 1; i <= 10; i++){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entity + i);
            for(int j  = 0; j < entryEntity.size(); j++) {
                Object showtext = entryEntity.get(j).get("showtext" + i);
                if (showtext != null && !StringUtils.isBlank(showtext.toString())) {
                    isEmpty = false;
                }
            }
        }

        if(isEmpty){
            getView().showTipNotification(ResManager.loadKDString("请至少配置两组有效的数据。","LinkageMappingAddPlugin_20",
            "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        
        if(saveLinkageMapping()) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。","LinkageMappingAddPlugin_21",
            "fi-bcm-formplugin",new Object[0]));
            return true;
        }
        
        return false;
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        // Messages without parameters are ignored whatever their operation.
        if(com.getParam() == null) 
            return;
        if("bar_previous".equals(operation) || "bar_next".equals(operation)) {
            Map<String, Object> param = (Map<String, Object>)com.getParam().get(0);
            long id = Long.parseLong(param.get("id").toString());
            // Loads the record that navigation selected and redraws grids, tab and buttons the
            // same way setEditData does.
            Map<Integer, List<DynamicObject>> viewData = queryById(id);
            viewDimensionInfo(id, viewData);
            IPageCache pageCache = getPageCache();
            
            setSelect(pageCache.get(CURRENT_TABINDEX));
            
            setToolBarStyle();
        }else if("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager)param.get(0);
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            if(currentTabInfo != null){
                getPageCache().put(CURRENT_TEMPLATE_ID, String.valueOf(currentTabInfo.getTemplateId()));
            }else{
                getPageCache().remove(CURRENT_TEMPLATE_ID);
            }
        }else if("returnEntry".equals(com.getOperation())) {
            setRowText(com.getParam().get(0));
        }
    }
 
    private void refreshNameOrNumber() {
        // Replays every cached row selection with isChangeStyle=true, so only showtext is rebuilt
        // with the current style and the displayed dimensions.
        String setDimensionStr = getPageCache().get("setDimension");
        if(setDimensionStr != null) {
            Map<String, Map<String, Object>> setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(setDimensionStr);
            setDimensionMap.values().forEach(map->{
            	setRowText(Integer.parseInt(map.get("currentTabIndex").toString()),
                        Integer.parseInt(map.get("selectRow").toString()),
                        (Map<String, String>) map.get("showDimmembers"), true, false );
            });
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        switch(mbce.getCallBackId()) {
        // Deletes the current group by moving each later visible group down one tab and emptying
        // the last one. With tabs 1..4 visible and tab 2 deleted: tab 3 is copied into 2, tab 4
        // into 3, then tab 4 is reset to three blank rows, renamed to its default and hidden.
        case "comfirm_delete":
            if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                IPageCache pageCache = getPageCache();
                boolean[] visibleValue = (boolean[])deSerializedBytes(pageCache.get("visibleValue"));
                int currentTabIndex = Integer.parseInt(pageCache.get(CURRENT_TABINDEX));
                Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
                int toHide = 0;
                Map<String, Map<String, Object>> setDimensionMap = new HashMap<>();
                if(pageCache.get("setDimension") != null) {
                    setDimensionMap = (Map<String, Map<String, Object>>)deSerializedBytes(pageCache.get("setDimension"));
                }
                // Each step first empties grid i and drops its cached selections, then refills it
                // from grid i+1.
                for(int i = currentTabIndex; i <= 10; i++) {
                    getModel().deleteEntryData(entity+i);
                    // Recorder holds i because the loop variable cannot be used inside the lambda.
                    final Recorder<Integer> tabIndex = new Recorder<>(i);
                    setDimensionMap.entrySet().removeIf(entry ->{
                         // Stale cache entries of tab i are dropped by their stored tab index
                         // before being refilled from tab i+1.
                         if(String.valueOf(tabIndex.getRecord()).equals(String.valueOf(entry.getValue().get("currentTabIndex")))) {
                            return true;
                         }else {
                             return false;
                         }
                     });
                    if(i < 10) {
                        // visibleValue[i] is the flag of tab i+1; a hidden next tab means tab i is
                        // the last one in use, so it gets three blank rows and becomes the tab to
                        // hide.
                        if(!visibleValue[i]) {
                            toHide = i;
                            getModel().batchCreateNewEntryRow(entity+i, 3);
                            break;
                        }else {
                            String nextTabName = groupNames.get(String.valueOf(i+1));
                            groupNames.put(String.valueOf(i), nextTabName);
                            TabPage page = this.getControl(tabpageap + i);
                            page.setText(new LocaleString(nextTabName));
                            
                            DynamicObjectCollection nextEntity = getModel().getEntryEntity(entity+(i+1));
                            DynamicObjectType currentType = getModel().getEntryEntity(entity+i).getDynamicObjectType();
                            for(int j = 0; j < nextEntity.size(); j++) {
                                DynamicObject dy = new DynamicObject(currentType);
                                for(int k = 0; k < columes.length; k++) {
                                    dy.set(columes[k]+i, nextEntity.get(j).get(columes[k]+(i+1)));
                                }
                                getModel().batchCreateNewEntryRow(entity+i, dy, 1);
                                if(!StringUtils.isBlank(nextEntity.get(j).getString("showtext" + (i+1)))) {
                                	// Source rows get their weight cell disabled; the other rows
                                	// have their weight set from the next grid.
                                	boolean isSource = LinkageTypeEnum.SOURCE.getIndex().equals(nextEntity.get(j).getString("linkagetype" + (i+1)));
                                	if(isSource) {
                                		getView().setEnable(false, j, "weight" + i);
                                	}else {
                                		getModel().setValue("weight" + i, nextEntity.get(j).getInt("weight" + (i+1)), j);
                                	}
                                	
                                    // The next tab's cached selection for row j is stored again
                                    // under this tab's key, so style refreshes still find it after
                                    // the shift.
                                    Map<String, Object> nextMap = setDimensionMap.get(String.valueOf(i+1) + j);
                                    if(nextMap != null) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("currentTabIndex", i);
                                        map.put("selectRow", j);
                                        map.put("showDimmembers", nextMap.get("showDimmembers"));
                                        setDimensionMap.put(String.valueOf(i) + j, map);
                                    }
                                }
                            }
                        }
                    }else{
                        getModel().batchCreateNewEntryRow(entity+i, 3);
                        toHide = i;
                    }
                }
                TabPage page = this.getControl(tabpageap + toHide);
                page.setText(new LocaleString(groupNames_default[toHide-1]));
                Tab tab = this.getControl("tabap");
                // After a deletion tab 1 is always activated.
                tab.activeTab(tabpageap+1);
                
                groupNames.put(String.valueOf(toHide), groupNames_default[toHide-1]);
                pageCache.put(groupNames_key, toByteSerialized(groupNames));
                pageCache.put("setDimension", toByteSerialized(setDimensionMap));
                visibleValue[toHide-1] = false;
                setTabPageApVisible(visibleValue);
                
                setIsChange(true);
            }
            break;
        case "change2save_comfirm":
            // No: clearing the flag before close keeps beforeClosed from asking again. Yes: check
            // permission unless isEPM, save, and close only when the save succeeded.
            if(mbce.getResult().getValue() == MessageBoxResult.No.getValue()) {
            	setIsChange(false);	
            	getView().close();
            }else if(mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            	if(!isEPM()) {
            		checkPerm("bar_save");
            	}
            	if(actionSave()) {
            		getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","LinkageMappingAddPlugin_21", "fi-bcm-formplugin",new Object[0]));
            		getView().close();
            	}
            	 
            }
            break;
        }
    }
    
    /**
     * Flag index i drives tab i+1; the array is also cached because the group buttons and save
     * read it back.
     */
    private void setTabPageApVisible(boolean[] visibleValue) {
        for(int i = 0; i < visibleValue.length; i++) {
            getView().setVisible(visibleValue[i], tabpageap+(1+i));
        }
        getPageCache().put("visibleValue", toByteSerialized(visibleValue));
    }

    private void initDataPerm(Map<Integer,List<DynamicObject>> viewData) {
    	// Any loaded entry with a non-zero template in a no-permission or read-only class marks
    	// the whole record as locked.
    	Set<Long> permClassIds = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity",
                new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });

		if (viewData.values().stream().flatMap(e -> e.stream())
				.anyMatch(e -> e.getLong("entryentity.template.id") != 0 && permClassIds.contains(e.getLong("entryentity.template.id")))) {
			// 有无权限数据，不能修改联动配置
			getPageCache().put(DATA_NOPERM_FLAG, "1");
		}else {
			getPageCache().put(DATA_NOPERM_FLAG, "0");
		}
    }
    

    
    @SuppressWarnings("unchecked")
	private void viewDimensionInfo(Long id, Map<Integer, List<DynamicObject>> viewData){

        // Values are gathered in a local map and written to the page cache in one put at the end.
        IPageCache pageCache = getPageCache();
        Map<String, String> cache = new HashMap<>();
        cache.put("viewId", id.toString());

        initDataPerm(viewData);
        
        boolean isShowName = "name".equals(pageCache.get(showStyle_key));
        List<String> selectDims = isShowName ?
                (List<String>)deSerializedBytes(pageCache.get(selectnames_cache_key)) :
                (List<String>)deSerializedBytes(pageCache.get(selectnumbers_cache_key));
        boolean[] visibleValue = new boolean[10];
        boolean isCacheBaseInfo = false;
        Map<String, String> groupNames = new HashMap<>();
        
        Map<String, Map<String, Object>> setDimensionMap = new LinkedHashMap<>();
        
        // Checked once for all rows; it decides whether each row's cached selection includes my
        // company.
        boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(getModelId());
  
        for(int i = 1; i <= 10; i++) {
            List<DynamicObject> list = viewData.get(i);
            // A group with no entries is hidden and keeps its default name.
            if(list == null || list.isEmpty()) {
                visibleValue[i-1] = false;
                groupNames.put(String.valueOf(i), groupNames_default[i-1]);
            }else {
                visibleValue[i-1] = true;
                if(!isCacheBaseInfo) {//获取映射信息，缓存基础信息,联动配置基础信息只有一条，但分录会有多条
                    isCacheBaseInfo = true;
                    Map<String, Object> baseInfo = new HashMap<>(16);
                    baseInfo.put("name", list.get(0).getString("name"));
                    baseInfo.put("number", list.get(0).getString("number"));
                    baseInfo.put("description", list.get(0).getString("description"));
                    baseInfo.putAll(getApplyInfo(id));
                    cache.put("baseInfo", toByteSerialized(baseInfo));
                    // Base info and status come from the first row of the first non-empty group,
                    // and that group becomes the current tab.
                    setDisplayContent(list.get(0).getBoolean("status") ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName());
                    cache.put("editStatus", list.get(0).getString("status"));
                    cache.put(CURRENT_TABINDEX ,String.valueOf(i));
                }
                
                getModel().deleteEntryData(entity+i);//每一次循环就删除一次分录行，防止数据累计。
                // Creates exactly one grid row per stored entry so row j lines up with list
                // element j.
                getModel().batchCreateNewEntryRow(entity+i, list.size());
                String groupName = list.get(0).getString("entryentity.groupname");
                TabPage page = this.getControl(tabpageap + i);
                page.setText(new LocaleString(groupName));
                
                groupNames.put(String.valueOf(i), groupName);
                
                for(int j = 0; j < list.size(); j++) {
                    DynamicObject linkage = list.get(j);
                    DynamicObject toView = getModel().getEntryRowEntity(entity+i, j);
                    StringBuilder showText = new StringBuilder();
                    StringBuilder dimShow = new StringBuilder();
                    toView.set("id", linkage.getLong("entryentity.id"));
                    
                    String linkagetype = linkage.getString("entryentity.linkagetype");
                    toView.set("linkagetype" + i, linkagetype);
                    // Source rows cannot edit weight or operator.
                    getView().setEnable(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype), j, "weight" + i, "operator" + i);
                    
                    toView.set("weight" +i, linkage.getInt("entryentity.weight"));
                    toView.set("operator" + i, linkage.getString("entryentity.operator"));
                    toView.set("template" + i, linkage.getString("entryentity.template.id"));
                    toView.set("account" + i, linkage.getString("entryentity.account.id"));
                    toView.set("audittrial" + i, linkage.getString("entryentity.audittrial.id"));
                    toView.set("changetype" + i, linkage.getString("entryentity.changetype.id"));
                    toView.set("mycompany" + i, linkage.getString("entryentity.mycompany.id"));
                    toView.set("intercompany" + i, linkage.getString("entryentity.intercompany.id"));
                    
                    toView.set("accountrange" + i, linkage.getInt("entryentity.accountrange"));
                    toView.set("audittrialrange" + i, linkage.getInt("entryentity.audittrialrange"));
                    toView.set("changetyperange" + i, linkage.getInt("entryentity.changetyperange"));
                    toView.set("mycompanyrange" + i, linkage.getInt("entryentity.mycompanyrange"));
                    toView.set("intercompanyrange" + i, linkage.getInt("entryentity.intercompanyrange"));
                    //科目肯定要添加
                    showText.append(String.format(linkage.getInt("entryentity.accountrange") == 10 ? "【%1$s！%2$s】 "
                    : ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                            isShowName ? DimTypesEnum.ACCOUNT.getName() : DimTypesEnum.ACCOUNT.getNumber(), 
                                    isShowName ? linkage.getString("entryentity.account.name") : linkage.getString("entryentity.account.number")));

                    dimShow.append((String.format(linkage.getInt("entryentity.accountrange") == 10 ? 
                    "【%1$s！%2$s】 "
                    : ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                    "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                            DimTypesEnum.ACCOUNT.getName(), linkage.getString("entryentity.account.name"))));
                    
                    // Audit trail, change type, my company and intercompany enter showtext only
                    // when the display list contains them, but dimshow always gets them.
                    if(selectDims.contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                    	
                        showText.append(String.format(linkage.getInt("entryentity.audittrialrange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                isShowName ? DimTypesEnum.AUDITTRIAL.getName() : DimTypesEnum.AUDITTRIAL.getNumber(), 
                                        isShowName ? linkage.getString("entryentity.audittrial.name") : linkage.getString("entryentity.audittrial.number")));

                        dimShow.append((String.format(linkage.getInt("entryentity.audittrialrange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ","LinkageMappingAddPlugin_50",
                        "fi-bcm-formplugin",new Object[0]), DimTypesEnum.AUDITTRIAL.getName(), linkage.getString("entryentity.audittrial.name"))));
                    }
                    if(selectDims.contains(DimTypesEnum.CHANGETYPE.getNumber())) {
                        showText.append(String.format(linkage.getInt("entryentity.changetyperange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]), isShowName ? DimTypesEnum.CHANGETYPE.getName() : DimTypesEnum.CHANGETYPE.getNumber(), 
                                isShowName ? linkage.getString("entryentity.changetype.name") : linkage.getString("entryentity.changetype.number")));
                        
                        dimShow.append((String.format(linkage.getInt("entryentity.changetyperange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]), DimTypesEnum.CHANGETYPE.getName(), linkage.getString("entryentity.changetype.name"))));
                    }
                    
                    if(selectDims.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
                        showText.append(String.format(linkage.getInt("entryentity.mycompanyrange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                isShowName ? DimTypesEnum.MYCOMPANY.getName() : DimTypesEnum.MYCOMPANY.getNumber(), 
                                        isShowName ? linkage.getString("entryentity.mycompany.name") : linkage.getString("entryentity.mycompany.number")));
                        dimShow.append(String.format(linkage.getInt("entryentity.mycompanyrange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                DimTypesEnum.MYCOMPANY.getName(), linkage.getString("entryentity.mycompany.name")));
                    }
                    
                    if(selectDims.contains(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        showText.append(String.format(linkage.getInt("entryentity.intercompanyrange") == 10 ? 
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                isShowName ? DimTypesEnum.INTERCOMPANY.getName() : DimTypesEnum.INTERCOMPANY.getNumber(), 
                                        isShowName ? linkage.getString("entryentity.intercompany.name") : linkage.getString("entryentity.intercompany.number")));
                    
                        dimShow.append(String.format(linkage.getInt("entryentity.intercompanyrange") == 10 ?
                        "【%1$s！%2$s】 " : 
                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                DimTypesEnum.INTERCOMPANY.getName(), linkage.getString("entryentity.intercompany.name")));
                    }
                    
                    // User-defined ids and ranges are written even when the id is 0; text is added
                    // only for slots that are set.
                    for(int k = 1; k <= 6; k++) {
                        long userdefinedId=linkage.getLong("entryentity.userdefined"+k+".id"); 
                        toView.set("userdefined"+k+i,userdefinedId);
                        toView.set("userdefinedrange"+k+i, linkage.getInt("entryentity.userdefinedrange"+k));
                        if(userdefinedId!= 0L) {
                            // Dimension info is looked up by the member's dimension number so the
                            // display list check and the name match the cached catalogue.
                            Map<String, Object> dimensionInfo=getDimensionInfo(linkage.getString("entryentity.userdefined"+k+".dimension.number"));
                            if(selectDims.contains(dimensionInfo.get("number"))) {
                         
                                showText.append(String.format(linkage.getInt("entryentity.userdefinedrange"+k) == 10 ?
                                        "【%1$s！%2$s】 " : 
                                        ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                                        "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                                isShowName ? dimensionInfo.get("name") : dimensionInfo.get("number"), 
                                                        isShowName ? linkage.getString("entryentity.userdefined"+k+".name") :linkage.getString("entryentity.userdefined"+k+".number")));
                            }
                            dimShow.append(String.format(linkage.getInt("entryentity.userdefinedrange"+k) == 10 ? 
                            "【%1$s！%2$s】 " : 
                            ResManager.loadKDString("【%1$s！%2$s的所有下级明细成员】 ",
                            "LinkageMappingAddPlugin_50", "fi-bcm-formplugin",new Object[0]),
                                    dimensionInfo.get("name"), linkage.getString("entryentity.userdefined"+k+".name")));
                        }
                    }
                    
                    toView.set("showtext"+i,showText.toString());
                    toView.set("dimshow"+i,dimShow.toString());
                    //通过每一行数据联动关系，进行临时维度值数据存储
                    setRowDataCache(setDimensionMap, i, j, linkage, isSpptMyCompany);
                }
            }
            // Refreshes each of the ten grids, including those with no data.
            getView().updateView(entity+i);
        }
        setTabPageApVisible(visibleValue);
        cache.put(groupNames_key, toByteSerialized(groupNames));
        cache.put("setDimension", toByteSerialized(setDimensionMap));
        pageCache.put(cache);
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, String> getApplyInfo(Long id) {
        Map<String, String> result = new HashMap<>(16);
        QFBuilder qb = new QFBuilder("id","=",id);
        DynamicObject dyns = BusinessDataServiceHelper.loadSingle("bcm_linkagemapping",
                "id,scenarios,scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope,applyentity,applyentity.entityisexcept,applyentity.entitymeb,applyentity.property,applyentity.propertyvalue,applyentity.entityrange",
                qb.toArray());
        if (dyns != null && dyns.getDynamicObjectCollection("scenarios") != null) {
            List<Map<String, Object>> sceneItems = new ArrayList<>(16);
            dyns.getDynamicObjectCollection("scenarios")
                    .forEach(dy -> sceneItems.add(MapInitHelper.ofMap("id",
                            dy.getLong("scenariomeb.id"), "scope",
                            dy.getString("scenarioscope"), "isexcept",
                            dy.getString("isexcept"))));
            result.put(SCENARIOSET, toByteSerialized(sceneItems));
        }
        
        if (dyns != null && dyns.getDynamicObjectCollection("applyentity") != null) {
            List<Map<String, Object>> entityItems = new ArrayList<>(16);
            dyns.getDynamicObjectCollection("applyentity")
                    .forEach(dy -> entityItems.add(MapInitHelper.ofMap("id",
                           dy.getLong("entitymeb.id")==0L?dy.getLong("propertyvalue.id"):dy.getLong("entitymeb.id"), "scope",
                            dy.getString("entityrange"),"isexcept",
                            dy.getString("entityisexcept"), "pid",dy.getLong("property.id"))));
            result.put(APPLYENTITY, toByteSerialized(entityItems));
        }
        return result;
    }
    
	/**
	 * Builds the same dimension-to-member-number map that setRowText takes and stores it under the
	 * tab+row key, so later style refreshes and group shifts work for loaded rows.
	 */
	private void setRowDataCache(Map<String, Map<String, Object>> setDimensionMap, int tabIndex, int rowIndex, DynamicObject linkage, boolean isSpptMyCompany) {
        //更新每一行的联动关系维度数据，用于后续联动关系数据相互转换和显示使用
        Map<String, String> showDimmembers = new HashMap<>();
        showDimmembers.put(linkage.getString("entryentity.account.dimension.number"), linkage.getString("entryentity.account.number"));
        // Change type, audit trail and my company are added only when the model has these
        // dimensions; account and intercompany are always added.
        if(isExistChangeTypeDimension())
        	showDimmembers.put(linkage.getString("entryentity.changetype.dimension.number"), linkage.getString("entryentity.changetype.number"));
        
        if(isExistAuditTrailDimension())
        	showDimmembers.put(linkage.getString("entryentity.audittrial.dimension.number"), linkage.getString("entryentity.audittrial.number"));
        
        if(isSpptMyCompany)
        	showDimmembers.put(linkage.getString("entryentity.mycompany.dimension.number"), linkage.getString("entryentity.mycompany.number"));
        
        showDimmembers.put(linkage.getString("entryentity.intercompany.dimension.number"), linkage.getString("entryentity.intercompany.number"));
        for(int i = 1; i <= 6; i++) {
            long userdefinedId=linkage.getLong("entryentity.userdefined"+i+".id"); 
            if(userdefinedId!= 0L) {
                showDimmembers.put(linkage.getString("entryentity.userdefined"+i+".dimension.number"),linkage.getString("entryentity.userdefined"+i+".number"));
            }

        }
        // Drops any entry whose key is null.
        showDimmembers.remove(null);
        Map<String, Object> map = new HashMap<>();
        map.put("currentTabIndex", tabIndex);
        map.put("selectRow", rowIndex);
        map.put("showDimmembers", showDimmembers);
        
        setDimensionMap.put(String.valueOf(tabIndex) + rowIndex, map);
    }
    
    /**
     * Groups the flat entry rows by group number, keeping their order within each group.
     */
    private Map<Integer, List<DynamicObject>> queryById(long id) {
        DynamicObjectCollection linkageMappings = LinkageMappingServiceHelper.queryById(id);
        Map<Integer, List<DynamicObject>> map = new HashMap<>();
        linkageMappings.forEach(link -> {
            int groupnum = link.getInt("entryentity.groupnum");
            List<DynamicObject> cols = map.get(groupnum);
            if(cols == null) {
                cols = new ArrayList<>();
                map.put(groupnum, cols);
            }
            cols.add(link);
        });
        return map;
    }
    
    @SuppressWarnings({ "unchecked" })
	private boolean saveLinkageMapping() {
        // Modifier is the current user, built from the request context.
        DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
        modifier.set("id", RequestContext.get().getUserId());
        modifier.set("name", RequestContext.get().getUserName());
        IPageCache pageCache = getPageCache();

        long modelId = getModelId();
        Map<String, Object> baseInfo = (Map<String, Object>) deSerializedBytes(pageCache.get("baseInfo"));
        String number = baseInfo.get("number").toString();
        String name = baseInfo.get("name").toString();
        // Every save writes status "0", so a saved record is disabled until enabled again.
        String status = "0";
        DynamicObject linkageMapping = getCurrentLinkage();
        // For a new record the number must be unique within the model; an existing number stops
        // the save before anything is written.
        if (linkageMapping == null) {
            linkageMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
            QFilter[] array = new QFBuilder("model", "=", modelId).add("number", "=", number).toArray();
            if (QueryServiceHelper.exists("bcm_linkagemapping", array)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("编码“%s”已存在。", "LinkageMappingAddPlugin_30",
                                "fi-bcm-formplugin", new Object[0]), number));
                return false;
            }
        }
        
        int effectiveGroupNum = 0;
        
        linkageMapping.set("model", modelId);
        linkageMapping.set("number", number);
        linkageMapping.set("name", baseInfo.get("name"));
        linkageMapping.set("status", status);
        linkageMapping.set("description", baseInfo.get("description"));
        linkageMapping.set("modifier", modifier);
        linkageMapping.set("modifytime", TimeServiceHelper.now());

        // Scenario rows are cleared and rebuilt from the base info only when it contains them;
        // otherwise they are kept.
        if(baseInfo.get(SCENARIOSET) != null) {
            List<Map<String, Object>> selecteditems =
                    (List<Map<String, Object>>) deSerializedBytes(baseInfo.get(SCENARIOSET).toString());
            DynamicObjectCollection scenarios = linkageMapping.getDynamicObjectCollection("scenarios");
            scenarios.clear();
            if (CollectionUtils.isNotEmpty(selecteditems)) {
                for (int i = 0; i < selecteditems.size(); i++) {
                    Map<String, Object> item = selecteditems.get(i);
                    DynamicObject scenario = scenarios.addNew();
                    scenario.set("scenariomeb_id", (Long) item.get("id"));
                    scenario.set("scenarioscope", (String) item.get("scope"));
                    scenario.set("isexcept", (String) item.get("isexcept"));
                }
            }

        }
        
        // Applied-entity rows: pid 0 stores an entity member, otherwise a property value with its
        // property.
        if(baseInfo.get(APPLYENTITY) != null) {
            List<Map<String, Object>> selecteditems =
                    (List<Map<String, Object>>) deSerializedBytes(baseInfo.get(APPLYENTITY).toString());
            DynamicObjectCollection applyentity = linkageMapping.getDynamicObjectCollection("applyentity");
            applyentity.clear();
            if (CollectionUtils.isNotEmpty(selecteditems)) {
                for (int i = 0; i < selecteditems.size(); i++) {
                    Map<String, Object> item = selecteditems.get(i);
                    DynamicObject entityItem = applyentity.addNew();
                    if(LongUtil.toLong(item.get("pid"))==0L) {
                        entityItem.set("entitymeb_id", LongUtil.toLong(item.get("id")));
                    }else {
                        entityItem.set("propertyvalue_id", LongUtil.toLong(item.get("id")));
                        entityItem.set("property_id", LongUtil.toLong(item.get("pid")));
                    }
                    entityItem.set("entityrange", (String) item.get("scope"));
                    entityItem.set("entityisexcept", (String) item.get("isexcept"));
                }
            }
        }
        
        EffectiveYearPeriodUtil.saveEffectiveInfo(linkageMapping, (Map<String, Set<Long>>) baseInfo.get("effective"));

        // Entries are rebuilt from the grids each time, so grid rows replace all stored entries.
        DynamicObjectCollection entryentitys = linkageMapping.getDynamicObjectCollection("entryentity");
        entryentitys.clear();
        DynamicObjectType entryType = entryentitys.getDynamicObjectType();
        
        Map<String, String> groupNames = (Map<String, String>) deSerializedBytes(pageCache.get(groupNames_key));
        
        boolean[] visibleValue = (boolean[])deSerializedBytes(getPageCache().get("visibleValue"));
        final Map<Integer, List<Integer>> toDelete = new HashMap<>();
        
        // Only visible groups are saved; blank rows are noted so they can be removed after
        // validation passes.
        for(int i = 1; i <= 10; i++) {
            if(visibleValue[i-1]) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(entity+i);
                int targetWeight = 0;
                boolean isEffective = false;

                String groupName = groupNames.get(String.valueOf(i));
                for(int j = 0; j < entryEntity.size(); j++) {
                    DynamicObject dy = entryEntity.get(j);
                    Object showtext = dy.get("showtext"+i);
                    
                    if(showtext == null || StringUtils.isBlank(showtext.toString())) {
                        //记录需要删除的空行
                        List<Integer> nullValueRowIndexs = toDelete.get(i);
                        if(nullValueRowIndexs == null) {
                            nullValueRowIndexs = new ArrayList<>();
                            toDelete.put(i, nullValueRowIndexs);
                        }
                        nullValueRowIndexs.add(j);
                        continue;
                    }
                    
                    DynamicObject entry = new DynamicObject(entryType);
                    entry.set("groupnum", i);
                    entry.set("groupname", groupName);
                    // Seq uses the grid position, so blank rows leave gaps: a blank row 0 and a
                    // filled row 1 gives seq 2.
                    entry.set("seq", j+1);
                    entry.set("operator", dy.get("operator" + i));
                    //校验联动类型是否为空
                    String linkagetype = dy.getString("linkagetype" + i);
                    if(linkagetype == null){
                        getView().showTipNotification(String.format(ResManager.loadKDString("请选择分组“%1$s“第 %2$d行联动类型。","LinkageMappingAddPlugin_32",
                        "fi-bcm-formplugin",new Object[0]), groupName, j+1));
                        return false;
                    }
                    entry.set("linkagetype", linkagetype);

                    int weight = dy.getInt("weight" + i);
                    // Bidirectional and target rows need a non-zero weight that adds to the group
                    // total; source rows are stored with weight 0.
                    if (LinkageTypeEnum.ALL.getIndex().equals(linkagetype)
                            || LinkageTypeEnum.TARGET.getIndex().equals(linkagetype)) {
                        //双向或目标
                        if (weight == 0) {

                            getView().showTipNotification(String.format(ResManager.loadKDString("请选择分组“%1$s“第 %2$d行权重值。","LinkageMappingAddPlugin_35",
                            "fi-bcm-formplugin",new Object[0]), groupName, j+1));
                            return false;
                        }
                        targetWeight += weight;
                    }else {
                        //源，权重值为0
                        weight = 0;
                    }
                    
                    entry.set("weight", weight);
                    entry.set("template", dy.getLong("template" + i));
                    entry.set("account", dy.getLong("account" + i));
                    entry.set("audittrial", dy.getLong("audittrial" + i));
                    entry.set("changetype", dy.getLong("changetype" + i));
                    entry.set("mycompany", dy.getLong("mycompany" + i));
                    entry.set("intercompany", dy.getLong("intercompany" + i));
                    
                    for(int k = 1; k <= 6; k++) {
                        entry.set("userdefined"+k, dy.getLong("userdefined"+k+i));
                        entry.set("userdefinedrange"+k, dy.getInt("userdefinedrange"+k+i));
                    }
                    
                    entry.set("accountrange", dy.getInt("accountrange"+i));
                    entry.set("audittrialrange", dy.getLong("audittrialrange"+i));
                    entry.set("changetyperange", dy.getInt("changetyperange"+i));
                    
                    entry.set("mycompanyrange", dy.getInt("mycompanyrange"+i));
                    entry.set("intercompanyrange", dy.getInt("intercompanyrange"+i));
                    
                    entry.set("dimshow", showtext);
                    entryentitys.add(entry);
                    isEffective = true;
                }
                
                if(isEffective){
                    // A group with rows is valid only when its target weights total 100 or 0; 60 +
                    // 40 passes, 60 + 30 fails.
                    if(!(targetWeight == 100||targetWeight==0)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("分组“%1$s”"
                                + "目标权重之和不等于%2$s，请修改。","LinkageMappingAddPlugin_37",
                                "fi-bcm-formplugin",new Object[0]),
                                groupName,"100%"));
                        return false;
                    }
                    effectiveGroupNum++;
                }
            }
        }
        
        // At least two groups must have rows; fewer rejects the save.
        if(effectiveGroupNum < 2) {
            getView().showTipNotification(ResManager.loadKDString("至少需要配置两组有效的数据。","LinkageMappingAddPlugin_39",
            "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        //保存判断模板权限
		Set<Long> noPerms = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity",
				new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });

		List<DynamicObject> collect = entryentitys.stream()
			.filter(e -> e.getLong("template") != 0 && noPerms.contains(e.getLong("template")))
			.collect(Collectors.toList());

		if (!collect.isEmpty()) {
			Set<Long> templateIds = collect.stream().map(e -> e.getLong("template")).collect(Collectors.toSet());
			Map<Long, String> tmpMap = QueryServiceHelper
                .query("bcm_templateentity", "id,number,name", new QFilter[] { new QFilter("id", "in", templateIds) })
				.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));
            String msg = ResManager.loadKDString("%1$s 关联的模板【%2$s】无操作权限","LinkageMappingAddPlugin_48",
            "fi-bcm-formplugin",new Object[0]);
			// Joining through a set drops repeated lines for the same group and template.
			String errorMsg = collect.stream()
				.map(e -> String.format(msg, e.getString("groupname"), tmpMap.get(e.getLong("template"))))
				.collect(Collectors.toSet()).stream().collect(Collectors.joining("\n"));

			getView().showTipNotification(errorMsg);
			return false;
		}
        
        
        // Blank grid rows are deleted only after every check passed, right before saving.
        toDelete.forEach((groupIdx,nullValueRowIndexs)->{
            //最终确定要删除的行
            int[] del = new int[nullValueRowIndexs.size()];
            for(int m = 0; m < del.length; m++) {
                del[m] = nullValueRowIndexs.get(m);
            }
            getModel().deleteEntryRows(entity+groupIdx, del);
        });
        
        SaveServiceHelper.save(new DynamicObject[] { linkageMapping });
        
        Map<String, String> batchCache = new HashMap<>();
        batchCache.put("viewId", linkageMapping.getString("id"));
        
        // The saved id is appended to the navigation list if missing, so previous/next can reach
        // it.
        List<Long> ids = (List<Long>)deSerializedBytes(pageCache.get(IDS_KEY));
        if(!ids.contains(linkageMapping.getLong("id"))){
            ids.add(linkageMapping.getLong("id"));
            batchCache.put(IDS_KEY, toByteSerialized(ids));
        }
        batchCache.put("editStatus", status);
        batchCache.put("baseInfo", toByteSerialized(baseInfo));
        pageCache.put(batchCache);

        setDisplayContent("0".equals(status) ? OpItemEnum.DISABLE.getName() : OpItemEnum.ENABLE.getName());
        // Clears the change flag so closing no longer asks to save.
        setIsChange(false);
        writeOperationLog(this.getOperationSave(), number, name, this.getOperationStstusSuccess());
        return true;
    }

    protected boolean isTemplatePlugin() {
        return false;
    }
    
    private TemplateModel loadTreeClick(String selectedNodeId) {
        // Returns null when the template id does not exist; otherwise loads it into a
        // TemplateModel and caches an empty map under its id.
        if (QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(selectedNodeId)) == false) {
            return null;
        } else {
            DynamicObject templateInfo = BusinessDataServiceHelper.loadSingle(selectedNodeId, "bcm_templateentity");
            TemplateModel template = new TemplateModel();
            template.loadDynaObj2Model(templateInfo);
            initPageviewPanelValues(selectedNodeId);
            return template;
        }
    }
    
    @SuppressWarnings("unchecked")
	private void clearShowData(Map<String, Object> returnData){
        IPageCache pageCache = getPageCache();
        Map<String, String> batchCache = new HashMap<>();
        batchCache.put("baseInfo", toByteSerialized(returnData));
        batchCache.put(CURRENT_TABINDEX ,"1");
        Map<String, String> groupNames = new HashMap<>(10);
        for(int i = 1; i <= 10; i++) {
            TabPage page = this.getControl(tabpageap + i);
            page.setText(new LocaleString(groupNames_default[i-1]));
            groupNames.put(String.valueOf(i), groupNames_default[i-1]);
            getModel().deleteEntryData(entity+i);
            getModel().batchCreateNewEntryRow(entity+i, 3);
        }
        getView().updateView();
        setDisplayContent("");
        
        setTabPageApVisible(new boolean[] {true,true,false,false,false,false,false,false,false,false});
        
        setSelect("1");
        
        batchCache.put(groupNames_key, toByteSerialized(groupNames));
        // Removing viewId makes getCurrentLinkage return null, so the next save creates a new
        // record.
        pageCache.remove("setDimension");
        pageCache.remove("viewId");
        pageCache.put(batchCache);
    }
    
    private void setSelect(String currentTabIndex) {
        //激活tab
        Tab tab = this.getControl("tabap");
        tab.activeTab(tabpageap+currentTabIndex);
    }

    private void initPageviewPanelValues(String selectedNodeId) {
        IPageCache pageCache = getPageCache();
        Map<String, String> allDims = new HashMap<>();
        pageCache.put(selectedNodeId, toByteSerialized(allDims));
    }
    
    private void setDisplayContent(String status){
        if(status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        
        setIsChange(true);
        
        //联动类型属性
        if(propName.contains("linkagetype")) {
            IPageCache pageCache = getPageCache();
            int currentTabIndex = Integer.parseInt(pageCache.get(CURRENT_TABINDEX));
            int selectTableRow = Integer.parseInt(pageCache.get(select_table_row));
            String linkagetype = (String)getModel().getValue("linkagetype" + currentTabIndex, selectTableRow);
            if(LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)) {
                getModel().setValue("weight"+currentTabIndex, 0, selectTableRow);
                getModel().setValue("operator"+currentTabIndex, null, selectTableRow);
            }else {
                int weight = (int)getModel().getValue("weight" + currentTabIndex, selectTableRow);
                if(weight == 0) {
                    getModel().setValue("weight" + currentTabIndex,
                            calculateCurrentWeight(currentTabIndex), selectTableRow);
                }
                getModel().setValue("operator" + currentTabIndex, 1, selectTableRow);
            }
            
            // Weight and operator stay editable only for non-source rows.
            getView().setEnable(!LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype), selectTableRow, "weight" + currentTabIndex, "operator" + currentTabIndex);
        }
    }
    
    /**
     * Returns 100 minus the sum of all row weights in the tab, floored at 0; other rows at 30 and
     * 50 give 20, rows totalling 110 give 0.
     */
    private int calculateCurrentWeight(int currentTabIndex) {
    	DynamicObjectCollection entryEntity = getModel().getEntryEntity(entity + currentTabIndex);
    	int result = 100;
    	for(DynamicObject row : entryEntity) {
    		int rowWeight = row.getInt("weight" + currentTabIndex);
    		result -= rowWeight;
    	}
    	return Math.max(result, 0);
    }
    
    private void setIsChange(boolean isChange) {
    	if(isChange) {
    		getPageCache().put(CHANGEDATA, "1");
    	}else {
    		// Clearing puts null under the key, so the non-null checks treat the form as
    		// unchanged.
    		getPageCache().put(CHANGEDATA, null);
    	}
    	
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With unsaved changes the close is cancelled and a yes/no prompt is shown; the answer is
        // handled under "change2save_comfirm".
        if(getPageCache().get(CHANGEDATA) != null) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("数据已修改，是否要保存？","LinkageMappingAddPlugin_42",
            "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("change2save_comfirm", this));
        } 
    }

    /**
     * Opens the given form inside the container with the given key, sharing this model and the
     * entry template id; the page id comes from getPageIdAndCache.
     */
    private void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(this.getPageIdAndCache(getPageCache(), form, true));

        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        formShowParameter.setCustomParam("frompage", getView().getEntityId());
        formShowParameter.setCustomParam("isReportTabVisible", Boolean.FALSE);
        formShowParameter.setCustomParam("isOpenSelectCellAction", Boolean.TRUE);
		formShowParameter.setCustomParam("templateId", getFormCustomParam("templateId"));
		formShowParameter.setCustomParam("isAudit", Boolean.TRUE);
		this.getView().showForm(formShowParameter);
	}
}
