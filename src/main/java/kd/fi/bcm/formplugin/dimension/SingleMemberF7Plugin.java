/*
 * Drives a dialog that shows the members of one dimension as a tree grid and returns the member
 * the user picks. The opener's custom parameters (entity, modelId, dimId and many flags) decide
 * the query filter and the columns; afterCreateNewData builds the filter, queries the members,
 * drops those the user may not see and fills treeentryentity. Account trees can load lazily from a
 * parent-keyed multimap held in a common cache, with the ids of expanded parents recorded in the
 * page cache. Search hits, the focused row and flags such as noVirtual also live in the page
 * cache, so later clicks and node expansions depend on what earlier events stored there. OK or a
 * double click checks permission and returns the current row, or a map of rows when isMul is set.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Listens for row clicks to return a selection and for tree node queries to load account children
 * on demand; the class holds only constant keys, so all state between events is kept in the page
 * cache.
 */
@SuppressWarnings("all")
public class SingleMemberF7Plugin extends AbstractBaseFormPlugin implements RowClickEventListener, TreeNodeQueryListener {
	/**
	 * Key of the dimension drop-down, filled by setDimensionCombo and hidden when f7Value is -1 or
	 * showDimCombo is passed.
	 */
	private static final String dimension = "dimensioncombo";
	/**
	 * Key of the field whose value exitAndReturnMul returns as isalls; initialize hides it unless
	 * the opener passes addNewShare.
	 */
	private static final String isalls = "isalls";
    /**
     * Key of the tree grid entry; protected so subclasses can address the same grid.
     */
    protected static final String treeentryentity = "treeentryentity";
	/**
	 * Page-cache key for the row indexes of the last non-account search, framed by -1 at both
	 * ends.
	 */
	private static final String ROWLIST = "rowlist";
	/**
	 * Page-cache key for the row index currently focused among the ROWLIST hits.
	 */
	private static final String FOCUS = "focus";
	
	
	@Override
	public void initialize() {
		// OK and the two arrow buttons go to click; the arrows step through search hits.
		addClickListeners(new String[]{"btnok", "imageup", "imagedown"});
        TreeEntryGrid treeentry = getControl(treeentryentity);
        treeentry.addRowClickListener(this);
        treeentry.addCellClickListener(this);
        String addNewShare = (String) this.getView().getFormShowParameter().getCustomParam("addNewShare");
        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(isalls);
        // Any addNewShare value, even an empty one, keeps the isalls field visible; only its
        // absence hides it.
        if (addNewShare == null){
            fieldEdit.setVisible("", false);
        }
        Search se = this.getControl("searchap");
        se.addEnterListener(event -> {
        	// An empty search resets the cached hits and expanded ids and rebuilds the tree as
        	// afterCreateNewData does, minus finish; init is true, so the dimension combo and
        	// scheme field are set up again.
        	if(event.getText() ==null || "".equals(event.getText())){
        		getPageCache().batchRemove(Lists.newArrayList("search_list","expandList",ROWLIST));
        		BaseDataProperties properties = prepareProperties( true);
                if (!properties.ready) return;
                handleControlState(properties);
                QueryParam queryParam = prepareBuildTree(properties);
                setCustomerFilter(queryParam);
                buildDimEntryTree(queryParam, properties);
        	}else{
        		List<Map<String,Object>> searchFields = event.getSearchFields();
  			  	// The criteria are kept serialized so the arrow buttons can re-run the same search
  			  	// after the cached row list has been dropped.
  			  	getPageCache().put("searchFields", ObjectSerialUtil.toByteSerialized(searchFields));
  			  	searchMember(searchFields);
        	}
        });
	}
	
	//注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the cslscheme field gets a pre-selection hook here; beforeF7Select then narrows its
        // list.
        BasedataEdit basedataEdit = this.getControl("cslscheme");
        basedataEdit.addBeforeF7SelectListener(this::beforeF7Select);
    }

    //过滤外层已选择的编制方案
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // Only the cslscheme property is handled; other properties pass through unchanged.
        switch (name) {
            case "cslscheme":
            	setFilterOfCslScheme(evt);
            default:
                break;
        }
    }
    
    protected void setFilterOfCslScheme(BeforeF7SelectEvent evt) {
    	// The scheme list is changed only when the dialog shows the entity tree; for any other
    	// entity it opens as given.
    	String entity = (String) this.getFormCustomParam("entity");
        if ("bcm_entitymembertree".equals(entity)) {
            Object disObj = getFormCustomParam("disableRateCls");
            // disableRateCls is true only for a text Boolean.parseBoolean accepts, such as "true"
            // in any case; null or any other text leaves the rate scheme allowed.
            boolean disableRateCls =  ( disObj != null) && Boolean.parseBoolean(disObj.toString());
            List<Long> cslIds = new ArrayList<Long>(10);
            QFilter qf = null;		
            if (isBcm() && this.getView().getParentView() != null) {	//若是在合并报表等场景下弹出的选择编制方案，需要过滤已选择的编制方案
            	IDataModel model = this.getView().getParentView().getModel();
            	if (model.getProperty("scenario") != null && model.getValue("scenario") != null && model.getValue("scenario") instanceof DynamicObject) {	//场景需要已选择
		        	// With a scenario chosen in the parent, the list is narrowed to the schemes
		        	// buildCslschemeFilter gives for this model and scenario, plus the model's
		        	// rate scheme unless it is disabled.
		        	long sceneId = ((DynamicObject)model.getValue("scenario")).getLong("id");
		        	//过滤该模型下当前用户有权限的方案
		            cslIds.addAll(DimensionServiceHelper.buildCslschemeFilter(getModelId(), sceneId));
		            if (!disableRateCls) {
		                cslIds.add(CslSchemeServiceHelper.getRateCslScheme(Long.valueOf(getModelId())).getLong("id"));
		            }
		            if (qf == null) {
	                    qf = new QFilter("id", "in", cslIds);
	                }
	            } else if (disableRateCls) {
	            	// Without a scenario in the parent, only the exclusion of DefaultRateScheme
	            	// can apply.
	            	qf = new QFilter("number", "!=", "DefaultRateScheme");
	            }
            } else {	//若不是在报表、合并报表场景下
                if (disableRateCls) {
                    qf = new QFilter("number", "!=", "DefaultRateScheme");
                }
            }
            ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
            if (qf != null) {
                lsp.getListFilterParameter().setFilter(qf);
            }
            // Ordering by id applies whether or not a filter was set.
            lsp.getListFilterParameter().setOrderBy("id");
        }
    }
	

	/**
	 * Carries the comma-separated select list and the combined filter from prepareBuildTree to the
	 * query; for account trees the same pair also forms the common-cache key, so any change to
	 * either yields a separate cache entry.
	 */
	private static class QueryParam {
		private String selectFields;
		private QFilter filters;
	} 
	 
	/**
	 * Per-event snapshot of the dialog's custom parameters; ready turns false only when no entity
	 * is passed, and init separates the first build, which also sets up combo and scheme field,
	 * from later rebuilds.
	 */
	private static class BaseDataProperties {
		private String modelId;
		private Long dimId;
		private String entity;
        private boolean ready = true;
        private boolean init;

        public BaseDataProperties(boolean init) {
            this.init = init;
        }
    }


	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: handleControlState sets the scheme field before prepareBuildTree reads it
		// in addCslSchemeFilter, and setCustomerFilter needs the filter that prepareBuildTree
		// returns.
		super.afterCreateNewData(e);
		BaseDataProperties properties = prepareProperties(true);
		if (!properties.ready) return;
		handleControlState(properties);
		QueryParam queryParam = prepareBuildTree(properties);
		setCustomerFilter(queryParam);
		buildDimEntryTree(queryParam, properties);
		finish(properties);
	}

	private void setCustomerFilter(QueryParam queryParam) {
		// customFilter arrives as a serialized QFilter string and is ANDed onto the filter from
		// prepareBuildTree; without it the filter is left as is.
		String customFilter = (String) getView().getFormShowParameter().getCustomParam("customFilter");
		if (customFilter != null) {
			QFilter qFilter = QFilter.fromSerializedString(customFilter);
			queryParam.filters = queryParam.filters.and(qFilter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// When isShowCslScheme is passed, its parsed value alone sets the scheme field's
		// visibility here, without the application and entity checks made in cslSchemeCtrl.
		String isShowCslScheme = (String) this.getFormCustomParam("isShowCslScheme");
		if(StringUtils.isNotEmpty(isShowCslScheme)) {
			this.getView().setVisible(Boolean.valueOf(isShowCslScheme), "cslscheme");
		}
	}
	
	private void handleControlState(BaseDataProperties properties) {
		// Runs only on initial builds; rebuilds after a scheme change or a row expansion leave the
		// combo and scheme field as they are.
		if (!properties.init) return;
		setDimensionCombo(LongUtil.toLong(properties.modelId));


        FormShowParameter showParameter = getView().getFormShowParameter();
        String showDimCombo = (String) showParameter.getCustomParam("showDimCombo");
        // Any showDimCombo value hides the drop-down; its content is not read.
        if (showDimCombo != null) {
            this.getView().setVisible(false, dimension);
        }
        cslSchemeCtrl();

	}
	
	private BaseDataProperties prepareProperties(boolean init) {
		// Reads entity, modelId and dimId from the show parameters on every call, so each event
		// works from the opener's values rather than stored state.
		BaseDataProperties properties = new BaseDataProperties(init);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entity = (String) showParameter.getCustomParam("entity");
		// Without an entity nothing can be queried; every caller that builds a tree checks ready
		// or relies on the entity being set.
		if (entity == null) {
            properties.ready = false;
			this.getView().showTipNotification(ResManager.loadKDString("未指定维度实体。", "SingleMemberF7Plugin_0", "fi-bcm-formplugin", new Object[0]));
			return properties;
		}
        properties.entity = entity;
        String modelId = showParameter.getCustomParam("modelId").toString();
        properties.modelId = modelId;
        properties.dimId = ((Long) showParameter.getCustomParam("dimId"));
		// dimId is copied to the page cache under "dimension" because exitAndReturn and
		// exitAndReturnMul read it there for the permission check.
		getPageCache().put("dimension",showParameter.getCustomParam("dimId").toString());
		return properties;
	}
	
	private QueryParam prepareBuildTree(BaseDataProperties properties) {
        // Starts from model and optional dimension and ANDs entity-specific exclusions; the and
        // calls whose result is not assigned rely on them adding to dimFilter itself.
        QueryParam queryParam = new QueryParam();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long dimId = properties.dimId;
        QFilter dimFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        if (dimId != null) {
			dimFilter.and("dimension", "=", dimId);
        }
        // isContainShare defaults to true; only an explicit false drops members whose storagetype
        // is "3".
        boolean isContainShare = getFormCustomParam("isContainShare",true);
        if(isContainShare == false) {
        	dimFilter.and(QFilter.of("storagetype != ?", "3"));
        }

        String entity = properties.entity;
        if ("bcm_accountmembertree".equals(entity)) {
            String isShowExchangeRate = (String) showParameter.getCustomParam("isShowExchangeRate");
            // Any isShowExchangeRate value, not only true, excludes accounts whose accounttype is
            // "8".
            if (isShowExchangeRate != null) {
                dimFilter.and("accounttype", "!=", "8");
            }
        }

        // Subclass hook; the base version returns the filter untouched, and whatever it returns
        // replaces dimFilter for every step below.
        dimFilter = customerFilter(dimFilter);

        if ("bcm_entitymembertree".equals(entity)) {
        	addCslSchemeFilter(dimFilter);
        	
        }

        // Unless the opener sets isDisplayAllFyOrPeriodMemb, year trees leave out LastYear and
        // CurrentYear, and period trees leave out LastPeriod, CurrentPeriod and LastPeriodX.
        boolean isDisplayAllFyOrPeriodMemb = getFormCustomParam("isDisplayAllFyOrPeriodMemb",false);
        if(isDisplayAllFyOrPeriodMemb == false) {
        	if("bcm_fymembertree".equals(entity)) {
        	dimFilter.and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
        	} else if ("bcm_periodmembertree".equals(entity)) {
	        	dimFilter.and("number", "!=", "LastPeriod")
	        			.and("number", "!=", "CurrentPeriod").and("number", "!=", "LastPeriodX");
        	}
        }

        boolean isShowCurrencyPC = ifShowCurrencyPC();
        if("bcm_currencymembertree".equals(entity)){
			if(isShowCurrencyPC == false){
				dimFilter.and("number","!=","PC");
			}
		}

        // Base column list; entity columns are appended below and subclass columns last. For
        // bcm_structofextend aggoprt is removed by text replace, which relies on the exact
        // "aggoprt," substring in this list.
        String selectFields = "id,number,name,parent,parent.number,level,isleaf,dimension,dseq,longnumber,storagetype,aggoprt,description";
        if ("bcm_entitymembertree".equals(entity)) {
            selectFields += ",entitypart.isoffsetentry,copyfrom";
        }else if("bcm_audittrialmembertree".equals(entity)){
        	// For the audit trial tree the datasource column is always selected, but the id
        	// restriction applies only when customData carries ifFifterDataSource.
        	List<Object> idList = new ArrayList<Object>();
        	boolean ifFifterDataSource = ifFifterDataSource(idList);
        	selectFields +=",datasource";
        	if(ifFifterDataSource){
        		dimFilter.and("id", "in", idList);
        	}
        }else if("bcm_periodmembertree".equals(entity)) {
        	selectFields +=",useyear,isadjust";
        }
        else if("bcm_structofextend".equals(entity)){
			selectFields = selectFields.replace("aggoprt,","");
		}
		String isneedSchemeFlag = (String) this.getFormCustomParam("needSchemeFlag");
		if(StringUtils.isNotEmpty(isneedSchemeFlag)) {
			// A needSchemeFlag that does not parse as true, on an entity tree, restricts members
			// to the schemes the current user may use, rate scheme excluded.
			if(!Boolean.parseBoolean(isneedSchemeFlag) && "bcm_entitymembertree".equals(entity)) {
				//取方案数据权限
				dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()),true));
			}
			
		}
		String fieldsMore = getFieldsFromSubClass();
		// An empty subclass field list leaves the select list unchanged; otherwise it is appended
		// after a comma.
		selectFields = StringUtils.isNotEmpty(fieldsMore) ? selectFields + "," + fieldsMore : selectFields;
		queryParam.selectFields = selectFields;
		queryParam.filters = dimFilter;
		//报告编制,添加过滤字段
		try {
			// When the parent form is bcm_cslreportprocess the custom filter is ANDed here as
			// well; any exception in this check is logged and the filter built so far is returned.
			if(this.isBcm() && "bcm_cslreportprocess".equals(this.getView().getParentView().getEntityId()))
			{
				setCustomerFilter(queryParam);
			}
		}
		catch (Exception e){
			log.error(e);
		}

		return queryParam;
	}

	/**
	 * customData中传入showCurrencyPC时，显示币种成员PC
	 */
	private boolean ifShowCurrencyPC(){
		// Only the presence of showCurrencyPC in customData matters: any non-null value, even
		// false, returns true and keeps the PC member.
		boolean isShowCurrencyPC = false;
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
		if(customParamJson != null){
			Map<String, Object> customParamMap = customParamJson.getInnerMap();
			Object showCurrencyPC = customParamMap.get("showCurrencyPC");
			if(showCurrencyPC != null){
				isShowCurrencyPC = true;
			}
		}
		return isShowCurrencyPC;
	}

	/**
	 * customData中传入ifFifterDataSource时，把fifterId放入idList，按这些成员id过滤
	 */
	private boolean ifFifterDataSource(List<Object> idList) {
		// Returns true and appends the fifterId list to idList when customData holds any
		// ifFifterDataSource value; idList is an out parameter the caller turns into an id filter.
		boolean isFifterDataSource = false;
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
		if(customParamJson != null){
			Map<String, Object> customParamMap = customParamJson.getInnerMap();
			Object fifterDataSource = customParamMap.get("ifFifterDataSource");
			List fifterId = (List) customParamMap.get("fifterId");
			if(fifterDataSource != null){
				isFifterDataSource = true;
				idList.addAll(fifterId);
			}
		}
		return isFifterDataSource;
	}

	private void buildDimEntryTree(QueryParam queryParam, BaseDataProperties properties) {
		// queryDimDoc picks the lazy account path or a plain query; fillEntryData then fills and
		// collapses the grid.
		fillEntryData(queryDimDoc(queryParam, properties), properties);
	}


	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Expansion is handled only for account trees still in lazy mode; other trees are fully
		// loaded when built and need nothing here.
		BaseDataProperties properties = prepareProperties( false);
		if ("bcm_accountmembertree".equals(properties.entity)
				&& !StringUtils.isNotEmpty(getPageCache().get("noVirtual"))) {
			//展开的行不在分录中时不处理
			if(getModel().getEntryEntity(treeentryentity).size() < evt.getRowKey() + 1) {
				return;
			}
			
			QueryParam queryParam = prepareBuildTree(properties);
			// The filter must equal the one used at load time, since it forms the cache key for
			// the multimap read below.
			setCustomerFilter(queryParam);
			TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
			DynamicObject obj = getModel().getEntryRowEntity(treeentryentity, evt.getRowKey()); 
			if(obj == null) {
				return;
			}
			
			// The row id is recorded as expanded before loading, so findOrLoadRow later treats its
			// children as already present.
			cacheExpandList(obj.getLong("id"));
			TreeMultimap<Long, MemberIndex> multiMap = getAccountFromCache(queryParam,properties);
			// A member with no children under the current filter has no key in the multimap, so
			// nothing is inserted.
			if(multiMap == null || !multiMap.containsKey(obj.getLong("id"))) {
				return;
			}
			
			DynamicObjectCollection newcoll = trans2DynamicObjectCollection(
					multiMap.asMap().get(obj.getLong("id")));
			Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
			// Children are inserted directly below the expanded row at index rowKey.
			TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), getModel(), newcoll,
					propertiyPair.getLeft(), propertiyPair.getRight(), evt.getRowKey());
						
			getView().updateView(treeentryentity, evt.getRowKey());
			// Each inserted child starts collapsed: with rowKey 4 and 3 children, rows 5, 6 and 7
			// are collapsed, then row 4 is expanded, selected and focused on its number cell.
			collapseExpNode(evt.getRowKey() + 1, newcoll.size(), treeEntry);
			treeEntry.expandOne(evt.getRowKey());
            treeEntry.selectRows(evt.getRowKey());
            treeEntry.focusCell(evt.getRowKey(), "number");
		}
	}
	
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// Collapses rowCount consecutive rows from beginRow; zero rows returns before building an
		// empty array.
		if(rowCount == 0) {
			return;
		}
		int[] rows = new int[rowCount];
		for(int i = 0; i < rowCount; i++) {
			rows[i] = beginRow + i;
		} 
		entryGrid.collapseOne(rows);
	}
	
	
	private void cacheExpandList(long ... ids) {
		// Reads the whole set, adds the ids and writes it back; an id added twice is kept once.
		Set<Long> expandList = getCachExpandList();
		for(Long id : ids) {
			expandList.add(id);
		}
		
		getPageCache().put("expandList", ObjectSerialUtil.toByteSerialized(expandList));
	}

	
	@SuppressWarnings("unchecked")
	private Set<Long> getCachExpandList() {
		// A missing or empty cache entry gives a new empty set, so callers never get null.
		String serial = getPageCache().get("expandList");
		Set<Long> expandList = null;
		if (StringUtils.isNotEmpty(serial)) {
			expandList = (Set<Long>)ObjectSerialUtil.deSerializedBytes(serial);
		}else {
			expandList = new HashSet<>();
		}
		
		return expandList;
	}

	private DynamicObjectCollection queryAccountDimDoc(QueryParam queryParam,BaseDataProperties properties) {
		// Chooses between a two-level virtual display and a full load. The multimap's keys are
		// sorted, so firstEntry holds the smallest parent id and its members form the top level.
		TreeMultimap<Long, MemberIndex> multiMap2 = getAccountFromCache(queryParam,properties);
		DynamicObjectCollection newcoll = new DynamicObjectCollection();
		if(multiMap2 !=null && multiMap2.size()>0){
			//判断首层是否为虚拟父节点：首层的子节点都有下级时才是虚拟
			Map.Entry<Long, Collection<MemberIndex>> entry = multiMap2.asMap().firstEntry();
			// The top level counts as virtual only if every top member has children; one childless
			// member sets noVirtual in the page cache, and no shown code clears it, so later
			// events take the full-query path.
			boolean isVirtual =true;
			for (MemberIndex val : entry.getValue()) {
				// 判断是否是虚拟
				if(multiMap2.get(val.getDynObj().getLong("id"))==null || multiMap2.get(val.getDynObj().getLong("id")).size() ==0){
					getPageCache().put("noVirtual","true");
					isVirtual  = false;
					break;
				}
			}
			if(!isVirtual){ // 非虚拟父成员
				// No loop back here: noVirtual was just set, so queryDimDoc takes its plain query
				// branch.
				return queryDimDoc(queryParam,properties);
			}else{ // 虚拟父成员
				// Each top member is followed by its own children, giving two levels; tops A and B
				// with children A1, A2 and B1 yield A, A1, A2, B, B1.
				multiMap2.asMap().firstEntry().getValue().forEach(e -> {
					newcoll.add(e.getDynObj());
					if(multiMap2.get(e.getDynObj().getLong("id")) != null) {
						Collection<MemberIndex> inds = multiMap2.get(e.getDynObj().getLong("id"));
						for(MemberIndex ind : inds) {
							newcoll.add(ind.getDynObj());
						}
					}
				});
			}
		}
		if (!CollectionUtils.isEmpty(newcoll)) {
			// Only the first top member is recorded as expanded.
			cacheExpandList(newcoll.get(0).getLong("id"));
		}
		return newcoll;
	}

	/**
	 * Built from model number, select list and filter text, so dialogs with different entities,
	 * schemes or custom filters get separate cache entries.
	 */
	private String getCacheKey(QueryParam queryParam, BaseDataProperties properties) {
		// 参数 key 
		return MemberReader.findModelNumberById(Long.valueOf(this.getModelId()))+ queryParam.selectFields + queryParam.filters.toString();
	}

	private TreeMultimap<Long, MemberIndex> getAccountFromCache(QueryParam queryParam, BaseDataProperties p) {
		String cacheKey = getCacheKey(queryParam,p);
		getPageCache().put(p.entity + "_f7_cache", cacheKey);
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
			// On a cache miss the members are queried once and grouped under their parent ids.
			DynamicObjectCollection memberColl = QueryServiceHelper.query(this.getClass().getName(), p.entity, queryParam.selectFields, queryParam.filters.toArray(), "level asc");

			// Children of each parent are ordered by dseq; siblings with the same dseq are then
			// ordered by id, so the multimap keeps all of them.
			TreeMultimap<Long, MemberIndex> multiMap = TreeMultimap.create(Ordering.natural(), (d1, d2) -> {
				int c = Integer.compare(d1.getDynObj().getInt("dseq"), d2.getDynObj().getInt("dseq"));
				return c != 0 ? c : Long.compare(d1.getDynObj().getLong("id"), d2.getDynObj().getLong("id"));
			});
			memberColl.forEach(dyna -> {
				multiMap.put(dyna.getLong("parent"), new MemberIndex(dyna));
			});
			return multiMap;
		});
	}

	private DynamicObjectCollection getAccountDOFromCache(QueryParam queryParam, BaseDataProperties p) {
		// Flat member list used for account searches; the "accounttree" suffix keeps it apart from
		// the multimap stored under the plain key.
		String cacheKey = getCacheKey(queryParam,p) + "accounttree";
		getPageCache().put(p.entity + "_accountf7_cache", cacheKey);
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> QueryServiceHelper.query(this.getClass().getName(), p.entity, queryParam.selectFields, queryParam.filters.toArray(), "level,dseq"));
	}

	private DynamicObjectCollection queryDimDoc(QueryParam queryParam, BaseDataProperties properties) {
		
		// Account trees take the lazy virtual path until noVirtual is set; after that they fall
		// through to a plain query like other entities.
		if ("bcm_accountmembertree".equals(properties.entity)
				&& StringUtils.isEmpty(getPageCache().get("noVirtual"))) {
			return queryAccountDimDoc(queryParam, properties);
		}
		String entity = properties.entity;
		DynamicObjectCollection members;
		if ("bcm_periodmembertree".equals(entity)) {
			// Period members are ordered by number before dseq and then narrowed by periodFilter
			// and by the year in use.
			members = QueryServiceHelper.query(this.getClass().getName(), entity, queryParam.selectFields, queryParam.filters.toArray(), "level,number,dseq");
			checkSPConfig(members);
			useYearFilter(members,this.getYear());
		}else {
			members = QueryServiceHelper.query(this.getClass().getName(), entity, queryParam.selectFields, queryParam.filters.toArray(), "level,dseq");
		}
		
		if (entity.equals("bcm_entitymembertree")) {
			@SuppressWarnings("unchecked")
			Map<String , Object> customData= (Map<String , Object>)this.getFormCustomParam("customData");
			// Merge-structure filtering of organisations needs both yearNum and periodId in
			// customData; missing either keeps the queried list.
			if(customData!= null && customData.get("yearNum") != null && customData.get("periodId") != null) {
				long sceneId = getScenarioId();
		        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId, customData.get("yearNum").toString(), LongUtil.toLong(customData.get("periodId")));
		        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
		        OrgServiceHelper.dealNoMergeOrgList(members ,Long.valueOf(getModelId()), Long.valueOf(sceneId), (Long)customData.get("yearId"), LongUtil.toLong(customData.get("periodId")));
			}
        }
		
		if ("bcm_accountmembertree".equals(properties.entity)) {
			// Ids of the fully queried accounts are cached so search4Account can drop hits outside
			// this result.
			Set<Long> ids = members.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
			getPageCache().put("account_ids_cache", ObjectSerialUtil.toByteSerialized(ids));
		}

		return members;
	}
	
	/**
	 * 获取场景id，若为0则为bcm提供容错机制
	 */
	@Override
	public long getScenarioId() {
		// Tries three sources in turn, each only when the previous gave 0: the base class,
		// customData.scenarioId, and the scenario F7 of a bcm parent form; a null from the last
		// step becomes 0.
		Long scenarioId = super.getScenarioId();
		if (scenarioId == 0) {
	        @SuppressWarnings("unchecked")
	        Map<String , Object> customData= (Map<String , Object>)this.getFormCustomParam("customData");
	        scenarioId = (Long)customData.getOrDefault("scenarioId", 0L);
        }
        if (scenarioId == 0 && isBcm() && this.getView().getParentView() != null) {	//若是bcm的容错机制
        	scenarioId = OrgUtils.getF7Id(this.getView().getParentView().getModel(), "scenario");
		}

        return scenarioId == null ? 0 : scenarioId;
    }
	
	private void fillEntryData(DynamicObjectCollection members, BaseDataProperties properties) {
		addEntryData(members, properties);
        // The entry must be filled before handleEntryState collapses its rows.
        handleEntryState(properties);
    }

	private Pair<List<String>, List<String>> getPropertyList(BaseDataProperties properties) {
		// The two lists pair by position, grid field on the left and source property on the right,
		// so grid field memberid takes the member's id. Any change must touch both lists at the
		// same index to keep them aligned.
		List<String> propertyList = Lists.newArrayList("number", "name", "memberid", "isleaf", "dimension", "aggoprt", "description");
		List<String> dynamicObjecPpropertyList = Lists.newArrayList("number", "name", "id", "isleaf", "dimension", "aggoprt", "description");
		// The custom single-member form also shows storagetype.
		if ("bcm_singlemember_custom".equals(this.getView().getFormShowParameter().getFormId())) {
			propertyList.add("storagetype");
			dynamicObjecPpropertyList.add("storagetype");
		}

		//数据项成员增加数据源列
		if ("bcm_singlemember_rate".equals(this.getView().getFormShowParameter().getFormId())) {
			if("bcm_audittrialmembertree".equals(properties.entity)){
				propertyList.add("datasource");
				dynamicObjecPpropertyList.add("datasource");
			}
		}

		// 结构扩展实体没有aggoprt属性
		if("bcm_structofextend".equals(properties.entity)){
			// aggoprt is also left out of this entity's select list in prepareBuildTree.
			propertyList.remove("aggoprt");
			dynamicObjecPpropertyList.remove("aggoprt");
		}

		// 子类可追加属性
		settingFromSubClass(propertyList, dynamicObjecPpropertyList);
        return Pair.of(propertyList, dynamicObjecPpropertyList);
    }
	

	private void addEntryData(DynamicObjectCollection members, BaseDataProperties properties) {
		// An empty result leaves the grid as it was; otherwise the grid is cleared and refilled.
		if(members != null && members.size() > 0) {
			this.getModel().deleteEntryData(treeentryentity);
			String entity = properties.entity;
			long modelId = LongUtil.toLong(properties.modelId);
			// Unboxing dimId here means this path needs the opener to pass dimId.
			long dimId = properties.dimId;
			boolean noRoot = false;
			
			
			Pair<List<String>, List<String>> propertyList = getPropertyList(properties);
			PermissionService service = PermissionServiceImpl.getInstance(modelId);
	        PairList<String,String> mergeList = new PairList<String,String>();
	        if("bcm_entitymembertree".equals(entity) && !ObjectUtils.isEmpty(getValue("cslscheme"))) {
	        	// noRoot is set when a scheme is chosen and the first queried member carries the
	        	// number of DimTypesEnum.ENTITY; it is passed on to the fill helper.
	        	if(DimTypesEnum.ENTITY.getNumber().equals(members.get(0).getString("number"))) {
	        		noRoot = true;
	        	}
	        	// When the CM030 parameter is off and the scenario, year and period ids are all
	        	// non-zero, parent and org number pairs with ismerge false for them are collected
	        	// and handed to the fill helper as mergeList.
	        	if(!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM030")) {
	        		Long scenarioId = LongUtil.toLong(this.getFormCustomParam("scenarioId"));
		        	Long yearId =  LongUtil.toLong(this.getFormCustomParam("yearId"));
		        	Long periodId =  LongUtil.toLong(this.getFormCustomParam("periodId"));
		        	if(scenarioId != 0 && yearId != 0 && periodId != 0) {
			        	QFilter filter = new QFilter("model", "=", modelId);
			        	filter.and(new QFilter("scenario", "=", scenarioId));
			        	filter.and(new QFilter("year", "=", yearId));
			        	filter.and(new QFilter("period", "=", periodId));
			        	filter.and(new QFilter("ismerge", "=", false));
			        	DynamicObjectCollection docs = QueryServiceHelper.query("bcm_mergestructinfo",
			    				"orgpnumber,orgnumber", filter.toArray());
			        	docs.stream().forEach(d -> mergeList.addPair(d.getString("orgpnumber"), d.getString("orgnumber")));	
		        	}
	        	}
	        	
	        }

			// Lazy account trees skip the permission filtering below and fill from row 0 with the
			// virtual-aware helper.
			if ("bcm_accountmembertree".equals(properties.entity)
					&& StringUtils.isEmpty(getPageCache().get("noVirtual"))) {
				TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), getModel(), members,
						propertyList.getLeft(), propertyList.getRight(), 0);
			} else {
				boolean noPermission = getView().getFormShowParameter().getCustomParam("isNotPermFilterF7") !=null;
				List<Long> filterIds = (List<Long>) this.getFormCustomParam("filter");
				boolean isAdmin = service.isAdmin();
				// Members are filtered when the user is not admin, isNotPermFilterF7 is absent and
				// the entity is not an epm_ one, or whenever a filter id list is given; an admin
				// passing filter [7, 9] keeps only members 7 and 9 that also pass memberCanShow.
				if ((!isAdmin && !noPermission && !entity.startsWith("epm_")) || !CollectionUtils.isEmpty(filterIds)) {
					// The parent-child map is built from the full list before any removal, so
					// memberCanShow can consult relations of members removed later in the loop.
					Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(members);
					Iterator<DynamicObject> iterator = members.iterator();
					while(iterator.hasNext()) {
						DynamicObject member = iterator.next();
						Long id = member.getLong("id");
						if (!service.memberCanShow(dimId, id, relationMap)
								|| ((!CollectionUtils.isEmpty(filterIds) && !filterIds.contains(id)))) {
							iterator.remove();
						}
					}
            		TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), members, propertyList.getLeft(),propertyList.getRight(), noRoot, mergeList);
				} else {
					TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), members, propertyList.getLeft(),propertyList.getRight(), noRoot, mergeList);
				}
			}

			// System variables named in isShowSystemVariables are appended after the members as
			// leaf rows whose id and memberid both hold the variable's id.
			List<String> vars = (List<String>)this.getFormCustomParam("isShowSystemVariables");
			if (!CollectionUtils.isEmpty(vars)) {
				Map<Long, IDNumberTreeNode> dimVars = MemberReader.getDimVariables(properties.entity);
				dimVars.values().forEach(dim -> {
					if (vars.contains(dim.getNumber())) {
						DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(treeentryentity, getModel().createNewEntryRow(treeentryentity));
						entryRowEntity.set("id", dim.getId());
						entryRowEntity.set("memberid", dim.getId());
						entryRowEntity.set("number", dim.getNumber());
						entryRowEntity.set("name", dim.getName());
						entryRowEntity.set("isleaf",1);
					}
				});
			}

			// One refresh after all rows, including appended variables, are in place.
			this.getView().updateView(treeentryentity);
		}
	}
	
	private void handleEntryState(BaseDataProperties properties) {
		String entity = properties.entity;
        // Opens every node first; then, for entity, account, change type and user-defined trees
        // with more than one row, asks the client to collapse the rows getEntryNextRows returns
        // from row 1.
        TreeEntryGrid treeEntryGrid = ((TreeEntryGrid)(this.getView()).getControl(treeentryentity));
        treeEntryGrid.setCollapse(false);
        if ((entity.equals("bcm_entitymembertree") || entity.equals("bcm_accountmembertree")
                || entity.equals("bcm_changetypemembertree") || entity.equals("bcm_userdefinedmembertree"))) {
            int count = this.getModel().getEntryRowCount(treeentryentity);
            if (count > 1) {
                int[] col = this.getModel().getEntryNextRows(treeentryentity, 1, true);
                IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
                po.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[]{col});
            }
        }
        
    }
	
	private void finish(BaseDataProperties properties) {
        // Only the first build stores isFromExcel; isFromExcel later checks just for its presence,
        // so any value, even false, turns on the extra client return data.
        if (!properties.init) return;
		Object obj  =  getFormCustomParam("isFromExcel");
		if(obj != null) {
			getPageCache().put("isFromExcel", obj.toString());
		}
    }
	
	private void cslSchemeCtrl() {
		//初始化编制方案字段显示与隐藏。
		String entity = (String) this.getFormCustomParam("entity");
		boolean showCslScheme = (this.isCM() || this.isRPT()) && "bcm_entitymembertree".equals(entity);
		String isShowCslScheme = (String) this.getFormCustomParam("isShowCslScheme");
		if(StringUtils.isNotEmpty(isShowCslScheme)) {
			showCslScheme = showCslScheme && Boolean.parseBoolean(isShowCslScheme);
		}
		IFormView view = this.getView();
		view.setVisible(showCslScheme, "cslscheme");
		if(showCslScheme) {
			setCslSchemeValue();
		}
        //customData中enableScheme为false时，编制方案禁用
        Map<String, Object> customData = (Map<String, Object>)this.getFormCustomParam("customData");
        // enableScheme is cast to Boolean when present; false locks the field.
        if (customData != null && customData.get("enableScheme") != null && !((Boolean)customData.get("enableScheme"))) {
            this.getView().setEnable(Boolean.valueOf(false), "cslscheme");
        }
	}
	
	
	private void setCslSchemeValue() {
		// Without a cslscheme parameter the default scheme is applied by CslSchemeUtils and only
		// the field is refreshed; with one, that id is set and the field is locked when the dialog
		// came from a guide page.
		long modelId = getModelId();
		IDataModel model = getModel();
		
		Long schemeId = (Long) this.getFormCustomParam("cslscheme");
		if(schemeId == null) {
			CslSchemeUtils.setDefaultCslSchemeValue(String.valueOf(modelId), false, this.getView());
			//通知选择方案字段刷新，不重新加载
			this.getView().updateView("cslscheme");
		}else {
			model.setValue("cslscheme", schemeId);
			if(isGuideMenu()) {
				this.getView().setEnable(Boolean.valueOf(false), "cslscheme");
			}
		}
		// cslschemeisselect true locks the field in either case.
		if(this.getFormCustomParam("cslschemeisselect")!=null && (Boolean) this.getFormCustomParam("cslschemeisselect")){
			this.getView().setEnable(Boolean.valueOf(false), "cslscheme");
		}
	}
	
	
	@Override
	protected boolean isGuideMenu() {
		// Returns false when there is no view, before asking GuidePageUtils.
		return this.getView() != null && GuidePageUtils.isFromGuide(this.getView());
	}
	
	  /**
     * 新增动态过滤--方案过滤方法
     */
    private void addCslSchemeFilter(QFilter dimFilter) {
        @SuppressWarnings("unchecked")
        Map<String , Object> customData= (Map<String , Object>)this.getFormCustomParam("customData");
        // Collects scheme, year and period settings into a QueryOrgParam and ANDs the filter that
        // CslSchemeServiceHelper builds from it onto dimFilter.
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(getModelId()));
        //合并或报表应用下才需要方案过滤
        boolean needSchemeFlag = this.isCM() || this.isRPT();
        //报表应用下无customData或带有sourcePage时不需要方案过滤
        if(this.isRPT() && ((customData==null||customData.get("sourcePage")!=null))) {
        	needSchemeFlag = false;
        }
        //特殊场景需要处理
        String isneedSchemeFlag = (String) this.getFormCustomParam("needSchemeFlag");
        if(StringUtils.isNotEmpty(isneedSchemeFlag)) {
			// The needSchemeFlag parameter can only turn filtering off: in a report app with
			// sourcePage set, "true" leaves it off.
			needSchemeFlag = needSchemeFlag && Boolean.parseBoolean(isneedSchemeFlag);
		}
        param.setNeedSchemeFilter(needSchemeFlag);
        DynamicObject schemeDyn = (DynamicObject) getModel().getValue("cslscheme");
        // Without a chosen scheme the candidate set comes from the parent's scenario in bcm
        // contexts, or from the user's permitted non-rate schemes otherwise; a bcm parent without
        // a scenario passes no set.
        if(schemeDyn == null) {
        	if(isBcm() && this.getView().getParentView() != null) {
        		IDataModel model = this.getView().getParentView().getModel();
        		if (model.getProperty("scenario") != null && model.getValue("scenario") != null && model.getValue("scenario") instanceof DynamicObject) {
        			long sceneId = ((DynamicObject)model.getValue("scenario")).getLong("id");
        			param.setCslSchemeSet(new HashSet<>(DimensionServiceHelper.buildCslschemeFilter(getModelId(), sceneId)));
        		}
        	}else {
        		 //当前模型下，当前人有权限的方案
                Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(
                		String.valueOf(getModelId()), false);
                param.setCslSchemeSet(cslSet);
        	}
           
        }
        // A chosen scheme is passed as its id and number.
        if(schemeDyn != null) {
        	param.setCslScheme(Pair.of(schemeDyn.getLong("id"),schemeDyn.getString("number")));
        }
        
        // Year and period are passed on only together.
        if(customData!= null && customData.get("yearNum") != null && customData.get("periodId") != null) {
        	param.setYearNum(String.valueOf(customData.get("yearNum")));
        	param.setPeriodId(String.valueOf(customData.get("periodId")));
        }
        
        dimFilter.and(CslSchemeServiceHelper.genQueryFilter(param));
    }
    
    protected String getFieldsFromSubClass() {
		// Subclass hook for extra select columns as one comma-separated string; empty adds
		// nothing.
		return "";
	}

	/**
	 * Extension point for SDK subclasses: may add conditions or return another filter, which then
	 * replaces the built one.
	 */
	@SDKMark
    protected QFilter customerFilter(QFilter dimFilter) {
        return dimFilter;
    }
	
	//传入periodFilter时，只保留过滤结果中的成员及其上级成员
	private void checkSPConfig(DynamicObjectCollection memberColls) {
		// periodFilter comes as a serialized QFilter. A member stays if its id is in the result or
		// its longnumber occurs inside a result's longnumber, which keeps ancestors: a result
		// "P.Q.R" keeps members "P.Q" and "P". An empty result removes every member.
		Object periodFilterObj = getView().getFormShowParameter().getCustomParam("periodFilter");
		if(periodFilterObj != null) {
			QFilter periodFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(periodFilterObj.toString());
			DynamicObjectCollection realcol = QueryServiceHelper.query("bcm_periodmembertree",
					"id, longnumber", new QFilter[] { periodFilter });
			memberColls.removeIf(meb -> {
				for(DynamicObject real : realcol) {
					if(real.getLong("id") != meb.getLong("id") && !real.getString("longnumber").contains(meb.getString("longnumber"))) {
						continue;
					}
					return false;
				}
				return true;
			});
		}
	}
	
	//设置维度下拉框
    private void setDimensionCombo(Long modelId) {
        // Options come from all dimensions of the model; f7Value must be passed, -1 hides the
        // combo and any other value selects that option.
        ComboEdit dimensioncombo = (ComboEdit)this.getView().getControl("dimensioncombo");
		List<String[]> dimensionlist = getDimensionComData(modelId);
		FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
		int f7Value = (int)this.getView().getFormShowParameter().getCustomParam("f7Value");
		if(f7Value == -1) {
			this.getView().setVisible(false, "dimensioncombo");
		}else {
			 this.getModel().setValue("dimensioncombo", f7Value);
		}
		
	}

    private List<String[]> getDimensionComData(Long modelId) {
	 	String algoKey = this.getClass().getName();
	    String selectFields = "name,dseq,membermodel,membertable";
	    QFilter fmodelid = new QFilter("model", "=", modelId);
	    QFilter[] filters = new QFilter[]{fmodelid};
	    // Ordered by dseq; each option array holds name, dseq, membermodel and membertable in that
	    // order.
	    DynamicObjectCollection colls = QueryServiceHelper.query(algoKey, "bcm_dimension", selectFields, filters, "dseq");

	    List<String[]> listDimension = new ArrayList();
	    if(colls != null && colls.size() > 0) {
	    	for(DynamicObject task : colls) {
	    		String[] dimensionMap = new String[4];
	    		dimensionMap[0] = task.getString("name");
	    		dimensionMap[1] = task.getString("dseq");
	    		dimensionMap[2] = task.getString("membermodel");
	    		dimensionMap[3] = task.getString("membertable");
	    		listDimension.add(dimensionMap);
	    	}
	    }
	    return listDimension;
	}
	
	/**
	 * 退出并返回选择数据
	 */
	protected void exitAndReturn(IDataModel iDataModel) {
		// Returns the current row; with no current row the dialog closes with no return data.
		int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
		DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
		if (selectedRow == null) {
			this.getView().close();
			return;
		}
        //系统变量不参与权限判断，直接返回客户端
		if (!SystemVarsEnum.isDimVars(selectedRow.getString("id"))) {
			// scopeval is written onto the returned row only when the form has a scope control.
			if (this.getControl("scope") != null) {
				selectedRow.set("scopeval", getModel().getValue("scope"));
			}

			// selectMemberCheckPerm defaults to true; admins, and callers passing false, skip the
			// check.
			boolean isSelectMemberCheckPerm = getFormCustomParam("selectMemberCheckPerm", true) ;
			PermissionService service = PermissionServiceImpl.getInstance(getModelId());
			long dimensionId = LongUtil.toLong(getPageCache().get("dimension"));
			// On a denied member the dialog stays open so the user can pick again.
			if (!service.isAdmin() && isSelectMemberCheckPerm
					&& service.hasNoPerm(dimensionId, (selectedRow.getLong("id")))) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。",
						"SingleMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			//报表调整
			Map<String, Object> customParams = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
			// For fromPage rptAdjust, a non-admin is also refused a member for which hasReadPerm
			// holds, with the read-write message.
			if (customParams!=null && customParams.get("fromPage")!=null && "rptAdjust".equals(customParams.get("fromPage").toString())) {
				if (!service.isAdmin() && service.hasReadPerm(dimensionId, (selectedRow.getLong("id")))) {
					this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的读写权限，请重新选择。",
							"SingleMemberF7Plugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
		}
		this.getView().setReturnData(selectedRow);
		// Excel callers also get a map of strings; String.valueOf turns a missing value into
		// "null".
		if(isFromExcel()) {
			HashMap<String,String> map = new HashMap<>();
			map.put("id", String.valueOf(selectedRow.get("id")));
			map.put("memberid", String.valueOf(selectedRow.get("memberid")));
			map.put("pid",  String.valueOf(selectedRow.get("pid")));
			map.put("name",  String.valueOf(selectedRow.get("name")));
			map.put("number",  String.valueOf(selectedRow.get("number")));
			this.getView().setClientReturnData(map);
		}
		this.getView().returnDataToParent(selectedRow);
		this.getView().close();
	}
	
	private boolean isFromExcel() {
		Object isFromExcel = getPageCache().get("isFromExcel");
		return isFromExcel != null;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// OK returns several rows when isMul parses as true, else the current row.
		if (key.equals("btnok")) {
			Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
			if(isMul!=null && Boolean.parseBoolean(isMul.toString())){
				exitAndReturnMul(this.getModel());
			} else {
				exitAndReturn(this.getModel());
			}
		}

        if ("imageup".equals(key) || "imagedown".equals(key)) {
        	BaseDataProperties properties = prepareProperties( false);
        	// Account trees keep their own hit list of member ids, since their rows shift as
        	// branches load.
        	if ("bcm_accountmembertree".equals(properties.entity)) {
        		searchPreOrNext4Account(key, properties);
        		return;
        	}
        	String serial = getPageCache().get(ROWLIST);
            // Without a row list, a cached search is re-run through the search control, as after a
            // scheme change dropped ROWLIST; with no cached search there is nothing to step
            // through.
            if (StringUtils.isEmpty(serial)) {
            	String searchSerial = getPageCache().get("searchFields");
            	if(!StringUtils.isEmpty(searchSerial)) {
            		List<Map<String,Object>> searchFields = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(searchSerial);
                	Search search = this.getControl("searchap");
                    search.search(searchFields);
            	}else {
            		this.getView().showTipNotification(ResManager.loadKDString(
    						"暂无相关数据。",
    						"SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
            	}
                return;
            }
            @SuppressWarnings("unchecked")
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先搜索需要的内容。",
                        "SingleMemberF7Plugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            
            serial = getPageCache().get(FOCUS);
            int focusrow = (int) ObjectSerialUtil.deSerializedBytes(serial);

            // ROWLIST is framed by -1, so stepping past either end reads the sentinel: with [-1,
            // 4, 9, -1] and focus 4, up reads -1 and shows the first-item tip, down moves to 9,
            // and a second down reads -1.
            if ("imageup".equals(key)) {
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "当前选中的是第一条内容。",
                        "SingleMemberF7Plugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if ("imagedown".equals(key)) {
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "当前选中的是最后一条内容。",
                        "SingleMemberF7Plugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }

            // The new focus is stored before moving so the next click steps from here;
            // TreeEntryEntityUtil.focus gives the rows to expand to reveal it.
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtil.focus(getModel(), focusrow);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }
	}
	
	private void searchPreOrNext4Account(String key, BaseDataProperties properties) {
		// search_list holds the current index and the list of (member id, parent id) hits.
		String serial = getPageCache().get("search_list");
        if (StringUtils.isEmpty(serial)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先搜索需要的内容。",
                    "SingleMemberF7Plugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        @SuppressWarnings("unchecked")
        Pair<Integer, List<Pair<Long, Long>>> searchList = (Pair<Integer, List<Pair<Long, Long>>>) ObjectSerialUtil.deSerializedBytes(serial);
        QueryParam queryParam = prepareBuildTree(properties);
        if ("imageup".equals(key)) {
        	// Index 0, or a single hit, means there is no previous hit.
        	if (searchList.getValue().size() <= 1 || searchList.getKey() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "当前选中的是第一条内容。",
                    "SingleMemberF7Plugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        	
        	// The neighbouring hit is shown, loading any missing ancestor rows, and then its index
        	// is stored.
        	findOrLoadRow(searchList.getValue().get(searchList.getKey()-1), properties,queryParam);
        	getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(searchList.getKey()-1,searchList.getValue())));
        }else if ("imagedown".equals(key)) {
        	// The last index, or a single hit, means there is no next hit.
        	if (searchList.getValue().size() <= 1 || (searchList.getValue().size()-1==searchList.getKey())) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "当前选中的是最后一条内容。",
                    "SingleMemberF7Plugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        	
        	findOrLoadRow(searchList.getValue().get(searchList.getKey() +1 ), properties, queryParam);
        	getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(searchList.getKey() + 1,searchList.getValue())));
        }
	}

	/**
	 * 退出并返回选择数据
	 */
	protected void exitAndReturnMul(IDataModel model) {
		// Returns all selected rows as an array under selectRows together with the isalls value.
		TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
		int[] rows = treeEntryGrid.getSelectRows();
		DynamicObjectCollection c = new DynamicObjectCollection();
		DynamicObject[] selectRows = new DynamicObject[rows.length];
		for (int i = 0 ; i < rows.length ; i++){
			selectRows[i] = model.getEntryRowEntity(treeentryentity, rows[i]);
			c.add(model.getEntryRowEntity(treeentryentity, i));
		}
		
		for (int i = 0 ; i < rows.length ; i++){
			DynamicObject selectedRow = selectRows[i];
			// A selected index with no row closes the dialog without returning anything.
			if (selectedRow == null) {
				this.getView().close();
				return;
			}
			if (this.getControl("scope") != null) {
				selectedRow.set("scopeval", this.getModel().getValue("scope"));
			}
			PermissionService service = PermissionServiceImpl.getInstance(getModelId());
			long dimensionId = LongUtil.toLong(getPageCache().get("dimension"));
			// Permission is checked per row except on account trees; the first denied row stops
			// the return and keeps the dialog open.
			if (!service.isAdmin() && !"bcm_accountmembertree".equals(getFormCustomParam("entity")) && service.hasNoPerm (dimensionId, (selectedRow.getLong("id")))) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。",
						"SingleMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		
		Object isalls = this.getModel().getValue("isalls");
		Map<String,Object> resultMap = Maps.newHashMap();
		resultMap.put("isalls",isalls);
		resultMap.put("selectRows",selectRows);
		this.getView().setReturnData(resultMap);
		this.getView().returnDataToParent(resultMap);
		this.getView().close();
	}
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click returns exactly as the OK button does.
        RowClickEventListener.super.entryRowDoubleClick(evt);
        Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
        if(isMul!=null && Boolean.parseBoolean(isMul.toString())){
            exitAndReturnMul(this.getModel());
        } else {
            exitAndReturn(this.getModel());
        }
    }
    
    private List<Pair<Long, Long>> findIndexListDeep(DimensionTree<String, DynamicObject> dimensionTreeRoot, List<Map<String,Object>> searchFields){
    	// Returns (member id, parent id) hits with exact matches first, each group in traversal
    	// order; searching 1001 when 100101 is met before 1001 yields 1001 then 100101.
    	List<Pair<Long, Long>> findList = new ArrayList<>(16);
    	List<Pair<Long, Long>> fullMatch = new ArrayList<>(16);
    	
    	addThisOneOrNot(dimensionTreeRoot, searchFields, fullMatch, findList);
    	preOrderTravel(dimensionTreeRoot, searchFields, fullMatch, findList);
    	if(fullMatch.size()>0) {//把全部匹配的放在最前面
    		findList.addAll(0, fullMatch);
    	}
    	
		return findList;
    	
    }
    
    /**
     * A node's children are all checked before any of them is descended into, so the order is
     * level by level within each subtree. The root is checked once, in findIndexListDeep.
     */
    private void preOrderTravel(DimensionTree<String, DynamicObject> tempTreeNode, List<Map<String,Object>> searchFields, List<Pair<Long, Long>> fullMatch, List<Pair<Long, Long>> findList) {
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
            addThisOneOrNot(child, searchFields, fullMatch, findList);
        }
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
        	preOrderTravel(child, searchFields, fullMatch, findList);
        }
    }
    
    private void addThisOneOrNot(DimensionTree<String, DynamicObject>  tempTreeNode, List<Map<String,Object>> searchFields, List<Pair<Long, Long>> fullMatch, List<Pair<Long, Long>> findList) {
    	// Compares in lower case; each search field is tested on its own, so a node matching
    	// several fields is added once per field.
    	String name = tempTreeNode.getData().getString("name").toLowerCase();
		String number = tempTreeNode.getData().getString("number").toLowerCase();
		Long memberId = tempTreeNode.getData().getLong("id");
		Long parentId = tempTreeNode.getData().getLong("parent");
		for(Map<String,Object> searchField:searchFields){
			//完全匹配放入fullMatch，包含匹配放入findList
			Set<String> texts =  ((List<String>)searchField.get("value")).stream()
					.map(text -> text.toLowerCase()).collect(Collectors.toSet());
			List<String> fieldNames = (List<String>)searchField.get("fieldName");
			// A single field name selects number or name; any other single name matches nothing.
			if(fieldNames.size() == 1) {
				if("number".equals(fieldNames.get(0))) {
					if(strEqualsTexts(number,texts)) {
						fullMatch.add(Pair.of(memberId, parentId));
					}else if(strContainTexts(number,texts)) {
						findList.add(Pair.of(memberId, parentId));
					}
				}else if("name".equals(fieldNames.get(0))) {
					if(strEqualsTexts(name,texts)){
						fullMatch.add(Pair.of(memberId, parentId));
					}else if(strContainTexts(name,texts)) {
						findList.add(Pair.of(memberId,parentId));
					}
				}
			}else if(fieldNames.size() == 2) {
				// Two field names test both number and name, whatever the names are.
				if(strEqualsTexts(number,texts) || strEqualsTexts(name,texts)){
					fullMatch.add(Pair.of(memberId, parentId));
				}else if(strContainTexts(number,texts) || strContainTexts(name,texts)) {
					findList.add(Pair.of(memberId,parentId));
				}
			}
		}
    }

	@SuppressWarnings("unchecked")
	private void searchMember(List<Map<String,Object>> searchFields) {
		// Hits are found in a freshly queried full tree and then mapped to grid rows by id,
		// skipping members the grid does not hold, such as those removed by permission.
		BaseDataProperties properties = prepareProperties( false);
		if ("bcm_accountmembertree".equals(properties.entity)) {
			search4Account(searchFields);
			return;
		}
		List<Integer> list =  new ArrayList<>(10);
		// A -1 sentinel opens the list and another closes it after the hits, so click can detect
		// both ends.
		list.add(-1);
		QueryParam queryParam = prepareBuildTree(properties);
		DynamicObjectCollection dynamicObjects = queryDimDoc(queryParam, properties);
		if(dynamicObjects.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"暂无相关数据。",
					"SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
        DimensionTree<String, DynamicObject> searchTree = DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));
        //判断一下搜索结果,给提示
        if(searchTree == null) {
        	this.getView().showTipNotification(ResManager.loadKDString(
					"暂无相关数据。",
					"SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
        	return;
        }
        List<Pair<Long, Long>> findList = findIndexListDeep(searchTree, searchFields);
		DynamicObjectCollection collection = this.getModel().getEntryEntity(treeentryentity);
		
		findList.forEach(find -> {
			//按id在分录中查找对应的行
			DynamicObject dynamicObject = collection.stream()
		                .filter(c -> find.getLeft() == c.getLong("id"))
		                .findFirst()
		                .orElse(null);
			if(dynamicObject == null) {
				return;	//分录中没有该成员时跳过
			}
			if(StringUtils.isNotEmpty(dynamicObject.getString("seq"))) {
				String seq = dynamicObject.getString("seq");
				// seq is 1-based, so the row index is seq minus 1: seq 5 gives row 4.
				list.add(Integer.parseInt(seq) -1);
			}
			
		});
        list.add(-1);
        TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl(treeentryentity);
        // More than two entries means at least one hit besides the sentinels; the first hit at
        // index 1 gets focus, the tree collapses from row 0 and the path to the hit is expanded.
        if (list.size() > 2) {
            getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
            int focusRow = list.get(1);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusRow));
            int[] ids = TreeEntryEntityUtil.focus(getModel(), focusRow);
            treeEntry.collapse(0);
            treeEntry.expandOne(ids);
            treeEntry.selectRows(focusRow);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                "暂无相关数据。",
                "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
        } 
	}

	private void search4Account(List<Map<String,Object>> searchFields){
		// Searches the cached flat account list rather than the grid, since lazy loading leaves
		// most rows out of the grid.
		BaseDataProperties properties = prepareProperties( false);
		QueryParam queryParam = prepareBuildTree(properties);
		DynamicObjectCollection dynamicObjects = getAccountDOFromCache(queryParam,properties);
		DimensionTree<String, DynamicObject> searchTree = DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));

		//判断一下搜索结果,给提示
		if(searchTree == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"暂无相关数据。",
					"SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Pair<Long, Long>> findList = findIndexListDeep(searchTree,searchFields);
		String serial = getPageCache().get("account_ids_cache");
    	// If account_ids_cache exists from a full account query, hits outside it are dropped.
    	if (StringUtils.isNotEmpty(serial)) {
    		Set<Long> ids = (Set<Long>) ObjectSerialUtil.deSerializedBytes(serial);
            findList.removeIf(f -> !ids.contains(f.getLeft()));
    	}
    	
    	if (findList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "暂无相关数据。",
                "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
    	}
    	
        // Index 0 is stored with the list and the first hit is shown at once.
        getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(0, findList)));
    	findOrLoadRow(findList.get(0), properties, queryParam);
	}

    private boolean strContainTexts(String str, Set<String> texts) {
		// True if any text is a substring of str; texts are expected in lower case and str is
		// lowered here. An empty set gives false.
		boolean flag = false;
		for(String text : texts) {
			if(str.toLowerCase(Locale.ENGLISH).contains(text)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private boolean strEqualsTexts(String str, Set<String> texts) {
		// True if str, lowered, equals any text; an empty set gives false.
		boolean flag = false;
		for(String text : texts) {
			if(str.toLowerCase(Locale.ENGLISH).equals(text)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private void findOrLoadRow(Pair<Long, Long> pair,BaseDataProperties properties,QueryParam queryParam) {
		// Makes a hit visible. If its parent is not yet expanded, ancestors are walked up through
		// MemberReader until an expanded one or id 0 is reached; each is pushed, so popping loads
		// from the highest down and every set of children goes under a row already in the grid.
		TreeMultimap<Long, MemberIndex> multiMap = getAccountFromCache(queryParam,properties);
		Set<Long> expandList = getCachExpandList();
		Stack<Long> expendPath = new Stack<>();
		long pid;
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
		if (!expandList.contains(pair.getValue())) {
			expendPath.push(pair.getValue());
			// For member M under P under G under expanded R, the stack holds P then G; G's
			// children, P among them, load first below G's row, then P's children, M among them.
			for (pid = pair.getValue(); ; ) {
				IDNumberTreeNode pnode = MemberReader.findMemberById(getModelId(),
						properties.entity, Long.valueOf(pid)).getParent();
				// A member without a parent node ends the walk with id 0.
				pid = pnode == null ? 0L : pnode.getId();
				if (expandList.contains(pid) || pid == 0) {
					break;
				}
				expendPath.push(pid); 
			}
			
			// All parents to be loaded are marked expanded first, so later calls do not load them
			// again.
			cacheExpandList(expendPath.stream().mapToLong(Long::valueOf).toArray());
			Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
			List<Integer> expandRows = new ArrayList<>();
			while(!expendPath.isEmpty()) {
				pid = expendPath.pop();
				int insertIndex = findEntryIndex(pid);
				// A parent not found in the grid is skipped and its children are not inserted.
				if(insertIndex > -1){ 
					TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), getModel(),
							trans2DynamicObjectCollection(multiMap.asMap().get(pid)), propertiyPair.getLeft(),
							propertiyPair.getRight(), insertIndex);
					expandRows.add(insertIndex);
				}
			}
			
			treeEntry.expandOne(expandRows.stream().mapToInt(Integer::valueOf).toArray());
			getView().updateView(treeentryentity);
			
		} else {
		
			// The parent is already expanded, so the member's row is present and only the path to
			// it is expanded.
			int[] eids = TreeEntryEntityUtil.focus(this.getModel(), findEntryIndex(pair.getKey()));
			treeEntry.expandOne(eids);
		} 
		// The row is looked up after any insertion, since rows below inserted children have
		// shifted.
		treeEntry.selectRows(findEntryIndex(pair.getKey()));
	} 
		
	private DynamicObjectCollection trans2DynamicObjectCollection(Collection<MemberIndex> coll) {
		// A null collection, as asMap().get returns for an unknown parent, gives an empty
		// collection.
		DynamicObjectCollection colls = new DynamicObjectCollection();
		if (coll != null) {
			coll.forEach(e -> colls.add(e.getDynObj()));
		}
		return colls;
	}
	
	private int findEntryIndex(Long findId) {
		// Linear scan by id over the grid rows; -1 when absent.
		int i = 0;
		DynamicObjectCollection entries = this.getModel().getEntryEntity(treeentryentity);
		for(DynamicObject o : entries) {
			if(findId == o.getLong("id")) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	//编制方案变化时重新构建树
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only a scheme change triggers a rebuild, since the scheme feeds addCslSchemeFilter.
		String key = e.getProperty().getName();
        switch (key) {
            case "cslscheme":
            	//编制方案过滤维度
            	buildDimEntryTree();
            	break;
            default:
            	break;
        }
	}

	private void buildDimEntryTree() {
		// The row list is dropped because row indexes change with the rebuild; init false keeps
		// combo and scheme field as they are.
		getPageCache().remove(ROWLIST);
		BaseDataProperties properties = prepareProperties(false);
		QueryParam queryParam = prepareBuildTree(properties);
		setCustomerFilter(queryParam);
		buildDimEntryTree(queryParam, properties);
		DynamicObject schemeDyn = (DynamicObject) getModel().getValue("cslscheme");
		// A chosen scheme is saved as the current user's selection for this model in the CM
		// application.
		if (schemeDyn != null) {
			UserSelectModel userSelectModel = new UserSelectModel();
			//模型
			userSelectModel.setModel(properties.modelId);
			//应用
			userSelectModel.setApplication(ApplicationTypeEnum.CM);
			//模型级
			userSelectModel.setOnlyModel(false);
			//用户
			userSelectModel.setModifier(RequestContext.get().getUserId());
			//编制方案
			userSelectModel.setCslScheme(schemeDyn.getString("id"));
			UserSelectUtil.savetUserSelect(userSelectModel);
		}
	}
	
   /**
    * Wraps a member row for the multimap, keeping its number and name lowered with Locale.ENGLISH;
    * the multimap orders entries by the wrapped row's dseq and id.
    */
   private static class MemberIndex{
    	private String number;
    	private String name;
    	private DynamicObject dynObj;
    	private MemberIndex(DynamicObject dynObj) {
    		this.number = dynObj.getString("number").toLowerCase(Locale.ENGLISH);
    		this.name = dynObj.getString("name").toLowerCase(Locale.ENGLISH);
    		this.dynObj = dynObj;
    	}
    	
    	private String getNumber() {
    		return number;
    	}
    	
    	private String getName() {
    		return name;
    	}
    	
    	private DynamicObject getDynObj() {
    		return dynObj;
    	}
    }

	/**
	 * 需要加的维度属性字段,覆盖propertyList，dynamicObjectPropertyList
	 */
	protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList){
		//DO-NOTHING
	};

	/**
	 * 有年份时，过滤掉useyear不含该年份的调整期间
	 */
	private void useYearFilter(DynamicObjectCollection memberCells,String year){
		// With a year number, adjustment periods whose useyear text does not contain it are
		// dropped and ordinary periods stay; the test is a substring match, so useyear "Y1,Y2"
		// keeps the period for year "Y2". A null or empty year keeps all.
		if(StringUtils.isNotEmpty(year)){
			memberCells.removeIf(m->m.getBoolean("isadjust") &&
					!m.getString("useyear").contains(year));
		}

	}

	/**
	 * 当前选择的年
	 */
	private String getYear(){
		DynamicObject yearObj = null;
		// The dialog's own year field takes precedence, then a bcm parent's; null when neither
		// holds a year.
		if(this.getView().getModel().getDataEntityType().getProperties().containsKey("year")){
			yearObj = (DynamicObject) this.getView().getModel().getValue("year");
		}else if(this.isBcm() && this.getView().getParentView().getModel().getDataEntityType().getProperties().containsKey("year")){
			yearObj = (DynamicObject)this.getView().getParentView().getModel().getValue("year");
		}
		return Objects.isNull(yearObj) ? null : yearObj.getString("number");
	}


	/**
	 * 是否bcm场景
	 */
	public boolean isBcm(){
		// True when the parent form id starts with bcm_ or di_; a missing or empty id gives false.
		String entityNumber = getView().getFormShowParameter().getParentFormId();
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber) && (entityNumber.startsWith("bcm_") || entityNumber.startsWith("di_")) ){
			return true;
		}
		return false;
	}
}
