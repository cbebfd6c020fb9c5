/*
 * Drives a multi-member picker form: a tree on the left lists the members of one dimension, and an
 * entry grid on the right collects the members the user picks. The radio value decides what the
 * tree holds: preset members ("10"), custom property values ("20"), system variables ("40") or
 * common fields. afterCreateNewData resolves the model and dimension and stores them in the page
 * cache, then builds the tree through setMenberTree and initTree and fills the range combo with
 * bindRange. Later clicks read back the page-cache keys "modelid", "dimension", "membermodel",
 * "memberlist" and "treeroot", plus the search state ("rowlist"/"focus", or the search cursor for
 * the lazily loaded account tree). setCurrentTabPage must run before any grid call, because it
 * sets the field keys that move2right and click write to. On OK, click returns the grid rows to
 * the parent in a shape that depends on which caller opened the form.
 */
package kd.fi.bcm.formplugin.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.virtualload.SearchCursor;
import kd.fi.bcm.business.tree.virtualload.SimpleTreeNode;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PaperTemplateMemberRangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 多成员选择界面
 */
public class MultipleMemberF7BasePlugin extends AbstractBaseFormPlugin  {
	/**
	 * Page-cache and control keys. The "rowlist", "focus" and "treeroot" entries are written by
	 * the search code and must stay in step with the tree that is shown.
	 */
	public static final String DIMENSION_COMBO = "dimensioncombo";
	public static final String ROOTID = "rootid";
	public static final String MEMBER_TREEAP = "membertreeap";
	public static final String MEMBERLIST = "memberlist";
	public static final String CHOOSE_REDIO_ID="radio";
    public static final String MEMRANGDE_COMBO = "memrangdecombo";
    /**
     * Removed from the page cache whenever the tree is rebuilt in custom-property mode.
     */
    protected static final String PERM_MAP = "permMap";
	/**
	 * Holds a JSON array of every search hit, exact matches first, so the up and down buttons can
	 * step through it by index.
	 */
	private static final String ROW_LIST = "rowlist";
	/**
	 * Holds the index of the highlighted hit in the "rowlist" array, stored as serialized bytes of
	 * an Integer rather than as plain text.
	 */
	private static final String FOCUS = "focus";
	protected static final String TREEROOT ="treeroot";
	/**
	 * Highlight colour for the current search hit. Clearing it means setting the node colour back
	 * to an empty string.
	 */
	private static final String COLOR = "#fc8055";
	/**
	 * Holds the serialized SearchCursor used instead of "rowlist"/"focus" when the account tree is
	 * loaded lazily.
	 */
	private static final String SEARCH_CURSOR = "Search_Cursor";
	/**
	 * Holds a JSON set of node ids already expanded in the lazily loaded tree. It tells
	 * colorTreeNode4Search whether a hit's branch still needs loading.
	 */
	private static final String OPENED_NODE_IDS = "Opened_Node_Ids";
	/**
	 * Sits between a member's number and name in node texts and member-map names, for example
	 * "1001" + SEPARATOR + "Cash". searchNode and move2right split on it to get the two parts
	 * back.
	 */
	public static final String SEPARATOR = "\n\n";
	  
	/**
	 * Field keys of the grid on the active tab. setCurrentTabPage sets them to the "1" variants
	 * for tabpageap1 and the "2" variants for tabpageap2; before that call they are null.
	 */
	protected String entryentity;
	protected String mnum;
	protected String mname;
	protected String mid;
	protected String filltypevalue;
	protected String pid;
    /**
     * Reused by getDimensionComData, which clears and refills it on each call.
     */
    private List<String[]> listDimension;
    /**
     * Parent forms for which getPresetMemberDoc does not apply the exchange-rate plan filter.
     */
    private static List<String> initRateOrgViews = Arrays.asList("bcm_query_mainpage","bcm_isschemeassign");
    
  /**
   * Custom-param keys. A TRUE value disables the scheme field, or hides the range combos, in
   * setDefaultState; absent or FALSE leaves them usable.
   */
  public static final String cslschemeEnable="cslschemeEnable";
  public static final String memrangdeEnable="memrangdeEnable";
  
	@Override
    public void afterCreateNewData(EventObject e) {
        // The tab fields must be set first, because fillSelectedMember and bindRange below write
        // through them.
        setCurrentTabPage();
    	Object value=getView().getFormShowParameter().getCustomParam("dimension");
    	// The model id comes from the form parameter; for BCM callers it falls back to the parent
    	// view's page cache.
    	String modelid=(String)getFormCustomParam("KEY_MODEL_ID");
    	String dimDataByValue=(String)this.getView().getFormShowParameter().getCustomParam("dimensionIden");
    	if(StringUtils.isEmpty(modelid) && isBcm()){
    	    IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
    	    modelid = pageCache.get("KEY_MODEL_ID");
    	}
    	DynamicObject dim;
    	// An empty "dimension" parameter means the caller passed a dimension id under
    	// "dimensionid" instead. Otherwise "dimension" holds the dimension's sequence number and
    	// is looked up by dseq.
    	if(ObjectUtils.isEmpty(value)){//前端传入的不是rootdimension的dSeq,是维度的ID
    		value=this.getView().getFormShowParameter().getCustomParam("dimensionid");
    		    if(ObjectUtils.isEmpty(value)){
    					// Nothing has been cached and no tree is built yet, so the form opens
    					// empty.
    					return;
    				}
    		    long dimensionId=Long.parseLong(value.toString());
    		    dim = QueryDimensionServiceHelper.getDimById(dimensionId,modelid);	
    	}else {
	      int seq = Integer.parseInt(value.toString());
	      dim = QueryDimensionServiceHelper.getDimByDseq(seq,modelid);
          // For the extended-structure caller, a failed sequence lookup falls back to the single
          // extended-dimension record of the model. Long.valueOf needs a non-null numeric model id
          // here.
          if(dim == null && dimDataByValue!=null && "bcm_structofextend".equals(dimDataByValue)){
              QFilter qFilter = new QFilter("model","=",Long.valueOf(modelid));
              dim = QueryServiceHelper.queryOne("bcm_dimension_ext", "id,number,name", new QFilter[]{qFilter});
          }
    	}
        // Both keys hold the same model id. initTree, getDimensionComData and delNoPermMember read
        // "modelid".
        this.getPageCache().put("modelid", modelid);
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        if(dim!=null){
        	this.getPageCache().put("mnumber", dim.getString("number"));
            this.getPageCache().put("dimension", dim.getString("id"));
        }

        // "membermodel" is the entity name of the dimension's member tree, and every member query
        // below is built against it. It stays an empty string when no dimension was found.
        getPageCache().put("membermodel", "bcm_structofextend".equals(dimDataByValue)?"bcm_structofextend":dim!=null?dim.getString("membermodel"):"");
        // Order matters: the combo and scheme hook run before the tree is built, and the tree must
        // exist before the range combo and the preselected members are filled.
        setDimensionCombo();
        setCslscheme(dim);
        setMenberTree();
        setDefaultState();
        // When IS_VISIBLE_RANGE is TRUE, the range combo is hidden and bindRange is skipped, so
        // the combo is never filled or reset to "10".
        Boolean customParam = (Boolean)this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_RANGE");
        if (Objects.equals(Boolean.TRUE, customParam))
        {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { "memrangdecombo" });
        }
        else {
            bindRange();
        }
        Boolean localradio = (Boolean)this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_CUSTOM_PROPERTY");
        if (Objects.equals(Boolean.TRUE, localradio))
        {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { "localradio" ,"filltypevalue1","filltypevalue2" });
        }
        
        // Runs after bindRange so that the rows it adds land in a grid whose tab fields are set.
        // It passes its own range value "10".
        fillSelectedMember();
        setUpDownBtn();
        // An explicit "memrangdecombo" parameter overrides the default "10" that bindRange has
        // just set, because this line runs afterwards.
        if (this.getView().getFormShowParameter().getCustomParam("memrangdecombo") != null) {
            this.getModel().setValue("memrangdecombo",this.getView().getFormShowParameter().getCustomParam("memrangdecombo"));
        }
        this.getView().setVisible(Boolean.valueOf(false), new String[] { "memberpanel" });//隐藏成员列表展示框
        
        //结转维度设置界面隐藏格式选项
        if("bcm_carrydimsetting".equals(this.getView().getFormShowParameter().getParentFormId())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"localradio"});
        }
        // The string "true" in isHiddenLocalradio also hides the format radio, whatever the parent
        // form is.
        if(Boolean.TRUE.toString().equals(this.getFormCustomParam("isHiddenLocalradio"))){
            this.getView().setVisible(Boolean.FALSE, new String[]{"localradio"});
        }
  }
	
	 /**
	  * 预先已选择成员回填到已选列表
	  */
	private void fillSelectedMember() {
		// The parameter holds a JSON array of member numbers. Each number is resolved through
		// MemberReader using the model number and dimension number, and numbers that do not
		// resolve are dropped without notice.
		String selectedMemberNums = (String) this.getView().getFormShowParameter().getCustomParam("SELECTED_MEMBER_NUMBER");
		if (StringUtils.isEmpty(selectedMemberNums)) {
			return;
		}
		List<String> memberList = SerializationUtils.fromJsonString(selectedMemberNums, List.class);
		
		List<Map<String, String>> list = Lists.newArrayListWithCapacity(memberList.size());
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		// Requires the page-cache key "dimension", which afterCreateNewData sets only when a
		// dimension was found; Long.parseLong fails on a missing value.
		String dimNum = MemberReader.getDimensionNumById(Long.parseLong(getPageCache().get("dimension")));
		IDNumberTreeNode node;
		for (String member : memberList) {
			node = MemberReader.findMemberByNumber(modelNumber, dimNum, member);
			if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
				Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
				map.put("id", node.getId().toString());
				map.put("number", node.getNumber());
				// Built in the same "number + SEPARATOR + name" form as tree members, so
				// move2right can strip the number prefix in the same way.
				map.put("name", node.getNumber() + SEPARATOR + node.getName());
				IDNumberTreeNode parent = node.getParent();
				map.put("parentid", Objects.isNull(parent) ? "" : parent.getId().toString());
				map.put("storagetype", "1");
				list.add(map);
			}
		}
		
		// Uses member mode "10" and an empty collection. No existing-row duplicate check applies,
		// but move2right still drops members the user lacks permission for.
		move2right(list, "10", new DynamicObjectCollection(), this.getModel(), "10");
	}

	protected DynamicObjectCollection queryMember(String dimensionid) {
		// Returns the enabled members of one dimension by building a single filter from the
		// scheme, root, exchange-rate, fiscal-year/period and custom-filter conditions.
		String entityName = getPageCache().get("membermodel");
		String selectFields="id,name,number,parent,storagetype,longnumber";
		if("bcm_entitymembertree".equals(entityName)) {
			// Entity-tree queries also fetch level, dseq and isleaf for sorting the entity
			// dimension.
			selectFields = selectFields.concat(",level,dseq,isleaf");//该部分界面，用于主体维排序要用到
		}

		QFilter filter1 = new QFilter("dimension", "=", Long.valueOf(dimensionid));
		filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());

        Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");
        // Adds scheme conditions only when the member model is the entity tree; for other models
        // this call adds nothing.
        addCslSchemeFilter(filter1);


		// Restricts the query to the ROOTID member's subtree. Descendants match the root's
		// longnumber followed by "!"; for example, root "A!B" matches "A!B!C" but not "A!BC". The
		// root itself is then added with or.
		if (getView().getFormShowParameter().getCustomParam(ROOTID) != null) {//如果customParam中含有RootID参数
			long rootId = (Long) getView().getFormShowParameter().getCustomParam(ROOTID);
			DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(rootId)) });
			if (oo != null) {
				String longnumber = oo.getString("longnumber");
                filter1.and(new QFilter("longnumber", "like", longnumber + "!%"));
				filter1.or(new QFilter("id", "=", Long.valueOf(rootId)));
			}
		}

		if(isBcm()){
			String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
			// BCM callers get the exchange-rate plan filter unless they pass isExchangeRate or the
			// parent form is bcm_isschemeassign.
			if (isExchangeRate == null && !"bcm_isschemeassign".equals(parentFormId)) {
				ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1,entityName);
			}
		}
		filterFyAndPeriod(filter1, entityName);
		QFilter customFilter = getCustomFilter();
		if(customFilter!=null) {
		    filter1.and(customFilter);
		}

		QFilter[] filters = new QFilter[] { filter1 };
		String orderBys = getPresetMemberOrder();
		if("bcm_entitymembertree".equals(entityName)){
		    // Entity members are filtered a second time in memory by the merge structure. This
		    // happens only when customData carries yearNum and periodId and a non-zero scenario
		    // can be found.
		    DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            if(customData != null && customData.get("yearNum") != null && customData.get("periodId") !=null){
                long sceneId = getScenarioId();
                if(sceneId != 0L){
                    FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId,
                            customData.get("yearNum").toString(), ((Long) customData.get("periodId")).longValue());
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
                    OrgServiceHelper.dealNoMergeOrgList(orgs, getModelId(), sceneId,
                            (Long)customData.get("yearId"), (Long)customData.get("periodId"));
                }
            }
			return orgs;
		}
		return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
	}
	
	/**
     * 获取当前场景
     * 1、本身场景；2、从customData中获取场景；3、从formShowParameter的父V获取场景
     * @return 场景ID
     */
    @Override
    public long getScenarioId(){
        // Looks up the scenario in this order: the form's own value, customData "sceneId", then
        // the parent model's "scenario" F7. The first non-zero value wins, and 0 is returned if
        // none is found.
        Long scenarioId = super.getScenarioId();
        if(scenarioId == 0L){
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // With no customData, or no "sceneId" in it, scenarioId becomes null, and the
            // parent-view lookup below runs next.
            scenarioId = customData == null ? null : (Long) customData.get("sceneId");
        }
        if((scenarioId == null || scenarioId == 0L) && this.getView().getParentView() != null){
            scenarioId = OrgUtils.getF7Id(getView().getParentView().getModel(), "scenario");
        }
	return scenarioId == null ? 0L : scenarioId;
    }
	@Override
	public void afterBindData(EventObject e) {
		// The tree was built in afterCreateNewData before cslSchemeCtrl gave the scheme field a
		// value. The entity tree is rebuilt here so that addCslSchemeFilter sees the chosen
		// scheme.
		cslSchemeCtrl();
		if(needCslschemeCtrl()){
			if (this.getFormCustomParam("lockcslscheme") != null) { // 表单参数要求锁定口径方案
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "cslscheme" });
			}
			setMenberTree();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Only the scheme F7 gets extra filters; all other F7 fields keep the base plugin
		// behaviour.
		super.beforeF7Select(e);
		String key = ((Control)e.getSource()).getKey();
		if("cslscheme".equals(key))	{
			setFilterCslScheme(e);
		}
	}

	/** 口径方案F7的过滤条件
	 * @param e
	 */
	protected void setFilterCslScheme(BeforeF7SelectEvent e) {
		// Scheme choices always belong to the current model. A BCM caller with a parent view gets
		// the scenario-based list, but only when the parent's "scenario" holds a DynamicObject;
		// without one, only the model condition applies. Non-BCM callers, or callers without a
		// parent view, get the permission-based list.
		QFilter qFilter=new QFilter("model", "=",getModelId());
		if(isBcm() && this.getView().getParentView()!=null){
			IDataModel model=this.getView().getParentView().getModel();
			if(model.getProperty("scenario")!=null&&model.getValue("scenario")!=null&& model.getValue("scenario") instanceof DynamicObject){
				newFilterCslscheme(model.getValue("scenario"), qFilter);
			}
		}else{
			oldFilterCslscheme(qFilter);
		}
		e.getCustomQFilters().add(qFilter);
	}

	protected void newFilterCslscheme(Object scene, QFilter qFilter) {
		long modelId = getModelId();
		// Starts from the scheme ids that DimensionServiceHelper builds for the model and
		// scenario. The model's DefaultRateScheme is added unless isFilterRateScheme is passed.
		List<Long> ids = DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject)scene).getLong("id"));
        if (this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") == null) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", "DefaultRateScheme");
            DynamicObject rateCsl = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if (rateCsl != null) {
                ids.add( rateCsl.getLong("id"));
            }
        }
		qFilter.and("id","in", ids);
	}

	protected void oldFilterCslscheme(QFilter qFilter) {
		if (this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null) {
			// The second argument of the helper is false when isFilterRateScheme is present and
			// true when it is absent. Both branches limit choices to schemes the current user
			// holds permission for.
			qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
		}else{
			qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()),true));
		}
	}
	
	protected void cslSchemeCtrl() {
		//展示口径方案控制，是否启用由子类自行判断
		boolean showCslScheme = needCslschemeCtrl();
		IFormView view = this.getView();
		view.setVisible(showCslScheme, new String[] { "cslscheme" });
		if (showCslScheme) {
			//判断实体中是否包含口径方案字段
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getModel().getDataEntityType().getName());
			// A scheme value already on the entity is kept; otherwise setCslSchemeValue fills
			// either the passed scheme or the model default.
			IDataEntityProperty property = dataEntityType.getProperties().get("cslscheme");
			if (property != null) {
				Object value = this.getModel().getValue("cslscheme");
				if (value != null) return;
			}
			setCslSchemeValue();
		}
	}

	private boolean needCslschemeCtrl() {
		String entity = getPageCache().get("membermodel");
		return isCMModel() && "bcm_entitymembertree".equals(entity);
	}

	private void setCslSchemeValue() {
		long modelId = getModelId();
		IDataModel model = this.getModel();
		Object schemeId = getFormCustomParam("cslscheme");
		// Without a "cslscheme" parameter, the model's default scheme is set through
		// CslSchemeUtils and the field is refreshed. Otherwise the passed id is set directly.
		if (schemeId == null) {
			// 未传入口径方案时取默认口径方案
			CslSchemeUtils.setDefaultCslSchemeValue(String.valueOf(modelId), false, this.getView());
			this.getView().updateView("cslscheme");
		} else {
			model.setValue("cslscheme", schemeId);
		}
	}

	private void setUpDownBtn() {
		Object isUpDownBtn = this.getView().getFormShowParameter().getCustomParam("isUpDownBtn");
		// The reorder column is shown only when isUpDownBtn is Boolean TRUE; a non-Boolean value
		// would fail the cast.
		this.getView().setVisible(isUpDownBtn != null && ((Boolean)(isUpDownBtn)),new String[]{"operationcolumnap"});
	}

	/**
	 * Empty hook that subclasses can override. It receives the dimension resolved in
	 * afterCreateNewData, which may be null.
	 */
	protected void setCslscheme(DynamicObject dim) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addListeners();
	}

	protected void setDefaultState() {
		// The picker is tied to a single dimension, so the dimension combo is locked, the second
		// tab and its move buttons are hidden, and the first tab is titled as the selected list.
		this.getView().setEnable(Boolean.valueOf(false), new String[] { "dimensioncombo" });
		this.getView().setVisible(Boolean.valueOf(false), new String[] { "tabpageap2", "moveup", "movedowm" });
		TabPage tp = (TabPage)this.getControl("tabpageap1");
		tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
		
		Object isCslEnable = getView().getFormShowParameter().getCustomParam(cslschemeEnable);
		Object isMemRanEnable = getView().getFormShowParameter().getCustomParam(memrangdeEnable);
		// Note the inverted sense: a TRUE cslschemeEnable disables the scheme field, and a TRUE
		// memrangdeEnable hides the range combos.
		getView().setEnable(isCslEnable==null||!((Boolean)isCslEnable), new String[]{"cslscheme"});
		getView().setVisible(isMemRanEnable==null||!((Boolean)isMemRanEnable), new String[]{MEMRANGDE_COMBO,"filltypevalue1","filltypevalue2"});
	}

	protected void addListeners() {
		TreeView tree = (TreeView)this.getControl("membertreeap");
		// Each tree check is passed to memberNodeClick, which may undo the check.
		tree.addTreeNodeCheckListener(this::memberNodeClick);
		addClickListeners(new String[] { "addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown","mup","mdown" });
		Search se = (Search)this.getControl("searchap");
		// Empty search text only shows a tip. Other text is lowercased with the English locale and
		// trimmed, then sent to the lazy-tree search or the full-tree search.
		se.addEnterListener(searchEvent -> {
			  if(searchEvent.getText() == null || "".equals(searchEvent.getText())) {
			    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			    return;
			  }
			  if (isVirtualModel()) {    
           this.searchMember4Virtual(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
        } else {
           this.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim());
        }
     });
		  
		// Lazy loading applies only to the virtual account tree. Expanding a node loads its
		// children from the cached tree model and then expands it. For other trees every node is
		// already loaded.
		tree.addTreeNodeQueryListener(queryEvent -> {
          if (isVirtualModel()) {
             TreeView mTree = (TreeView)this.getControl("membertreeap");
             loadTreeNode4Virtual(mTree, (String)queryEvent.getNodeId());
             mTree.expand((String)queryEvent.getNodeId());
          }  
       });
		
		// Forms without a scheme control skip the F7 listener.
		if (this.getView().getControl("cslscheme") != null) {
			BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("cslscheme");
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}
	
	private TreeNode getRoot(TreeView mTree, String text) {
		// Returns the tree root to search in, and clears the highlight of the previous search hit
		// together with the stored check states.
		String focusSerial = this.getPageCache().get("focus");
		String rowList = this.getPageCache().get("rowlist");
		String entityName = getPageCache().get("membermodel");
		TreeNode root;
		// When the model has custom tree entries and the dimension is user-defined, the root is
		// rebuilt from "memberlist" and cached again. "search_text" is in ThreadCache only for the
		// duration of BCMTreeUtils.setEntryNode.
		if((TreeEntryEntityUtil.getMaxCount(getModelId()) > 0) && "bcm_userdefinedmembertree".equals(entityName)) {
			ThreadCache.put("search_text", text);
			List<Map<String, String>> memberList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("memberlist"), List.class);
			root = new TreeNode();
			root.setId("0");
			root.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
			final String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
			BCMTreeUtils.setEntryNode(root, memberList, headId);
			this.getPageCache().put("treeroot", SerializationUtils.toJsonString(root));
			ThreadCache.remove("search_text");
		} else {
			root = SerializationUtils.fromJsonString(this.getPageCache().get("treeroot"), TreeNode.class);
		}
		// With no earlier search there is no highlight to clear.
		if(StringUtils.isEmpty(focusSerial) || StringUtils.isEmpty(rowList)) {
			return root;
		}
			// The stored index points into the earlier "rowlist" array; that node's colour is
			// reset in the view.
			int focus = (Integer) ObjectSerialUtil.deSerializedBytes(focusSerial);
			TreeNode[] nodeList = SerializationUtils.fromJsonString(rowList, TreeNode[].class);
			TreeNode focusNode = nodeList[focus];
		    focusNode.setColor("");
		    mTree.updateNode(focusNode);
		    // Checked nodes are looked up again in the root, to at most 10 levels, and checked
		    // without their children, so the update above does not leave the check marks changed.
		    List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		    List<TreeNode> nodes = new ArrayList<>(10);
		    for(String l: ids) {
		        TreeNode node = root.getTreeNode(l, 10); // 取不超过10层的树
		    	nodes.add(node);
		    }
		    mTree.checkNodesWithoutChild(nodes);
		    return root;
	}
	private void searchMember4Virtual(final String text) {    
      // Matches every node under the virtual root "0" whose lowercased name contains the text.
      // Names are "number + SEPARATOR + name", so both the number and the name can match.
      List<SimpleTreeNode> searchList = getVirtualTreeModel().seekAllChildrenIf("0", p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text));
      SearchCursor cursor = new SearchCursor();
      searchList.forEach(s -> cursor.addSearchItem(s.getId()));
      if(searchList.isEmpty()) {
          this.getView().showTipNotification(
                  ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
      } else {
          next4Virtual(cursor);
      }
      // The cursor is stored even when nothing matched, so later up and down clicks find a cursor
      // in the cache.
      this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
   }  
   private void next4Virtual(final SearchCursor scursor) {
      // A null argument means the call came from the down button, and the cursor is read from the
      // page cache. If neither a cursor argument nor a cached cursor exists, only a tip is shown.
      if (scursor == null && getPageCache().get(SEARCH_CURSOR) == null) {
          this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
          return;
      }    
      SearchCursor cursor = scursor != null ? scursor : (SearchCursor)ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
      // Moving the cursor changes its state, which is why it is serialized back afterwards. The
      // previous node id lets the earlier highlight be cleared.
      String next = cursor.next();
      colorTreeNode4Search(next, cursor.getPrevNodeId());
      getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
  }   
  private void prev4Virtual() {
      if (getPageCache().get(SEARCH_CURSOR) == null) {
          this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
          return;
      }    
      // Mirrors next4Virtual but steps back and always reads the cursor from the page cache.
      SearchCursor cursor = (SearchCursor)ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
      String prev = cursor.prev();
      colorTreeNode4Search(prev, cursor.getPrevNodeId());
      getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
  }    
   private void colorTreeNode4Search(String nodeId, String prevNodeId) {
      TreeView mTree = (TreeView)this.getControl("membertreeap");
     
      // A hit that is not in the tree model's dictionary is ignored.
      ITreeNode<?> node = getVirtualTreeModel().getDict().get(nodeId);
      if(node==null) {
    	  return;
      }
      // If the hit or its parent is already expanded, the cached root is used as it is. Otherwise
      // loadTreeNode4Virtual loads the path to the hit and rewrites the opened-id set, so the set
      // is read again.
      Set<String> opendNodeIds = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS), Set.class);
      TreeNode root;
      if ((node.getParent() != null && opendNodeIds.contains(node.getParent().getId())) || opendNodeIds.contains(node.getId())) {
         root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
      } else {
         root = loadTreeNode4Virtual(mTree, nodeId);
         opendNodeIds = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS), Set.class);
      }	  
      List<TreeNode> colorList = new ArrayList<>(2);
      // The earlier hit is sent again with an empty colour. For a non-leaf node, its loaded
      // children are copied from the root, so the replacement node keeps its subtree.
      if(StringUtils.isNotEmpty(prevNodeId)) {
    	  ITreeNode<?> preNode =  getVirtualTreeModel().getDict().get(prevNodeId);
          TreeNode preN = new TreeNode(preNode.getParent().getId(), preNode.getId(),preNode.getName());  
          preN.setColor("");
          if(!preNode.isLeaf()) {
              TreeNode preTreeNode = root.getTreeNode(prevNodeId, 10);
              if(preTreeNode != null) { 
                  preN.setChildren(preTreeNode.getChildren());
              }
          }
          colorList.add(preN);
      }
      // Every hit lies under the virtual root "0", so getParent is non-null for search results.
      TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(),node.getName());
      asd.setColor(COLOR);
      colorList.add(asd);
      TreeNode currNode = root.getTreeNode(nodeId, 10);
      if(!node.isLeaf() && currNode != null) { 
          asd.setChildren(currNode.getChildren());
      }
      // Both recoloured nodes go to the view in one call; then the hit gets focus and every opened
      // node is expanded again.
      mTree.updateNodes(colorList);
      mTree.focusNode(asd);
      opendNodeIds.forEach(mTree::expand);
   }
	
	private void searchMember(final String text) {
		TreeView mTree = (TreeView) this.getControl("membertreeap");
		TreeNode root =getRoot(mTree, text);
		// Builds the full-tree search result. The root comes from getRoot, which also clears the
		// earlier highlight.
		if(isBcm()){
			// When the parent's page cache flags Multiple_filters_Search, the highlighting is done
			// on "treeleft" instead of the member tree.
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
			if("Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))){
				mTree=(TreeView)this.getControl("treeleft");
			}
		}
		List<TreeNode> fuzzyMatch = new ArrayList<>(16);
		List<TreeNode> fullMatch = new ArrayList<>(10);
		// searchNode walks the tree depth-first. Exact matches go ahead of partial ones, so text
		// "1001" focuses "1001" + SEPARATOR + "Cash" before "10011" + SEPARATOR + "Cash Sub".
		searchNode(root, fullMatch, fuzzyMatch, text);
		// 完全匹配和模糊匹配的节点合并
		List<TreeNode> treeNodes = new ArrayList<>(10);
		treeNodes.addAll(fullMatch);
		treeNodes.addAll(fuzzyMatch);
		if (!treeNodes.isEmpty()) {
			//根据节点路径展开节点
            expandTreeViewFocusNode(mTree, root, treeNodes.get(0));
			// All hits are stored in order, and the focus index starts at 0, for the up and down
			// buttons.
			this.getPageCache().put("rowlist", SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode firstNode = treeNodes.get(0);
			this.getPageCache().put("focus", ObjectSerialUtil.toByteSerialized(0));
			firstNode.setColor("#fc8055");
			mTree.updateNode(firstNode);
			mTree.focusNode(firstNode);
			// The root is cached again because expandTreeViewFocusNode marked the ancestor nodes
			// in it as opened.
			this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
		// Check states are applied again after the updates above, using nodes up to 10 levels
		// deep.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		if (ids == null ||ids.isEmpty()) {
			return;
		}
	    List<TreeNode> nodes = new ArrayList<>(ids.size());
	    for(String l: ids) {
	    	TreeNode node = root.getTreeNode(l, 10); // 取不超过10层的树
	    	nodes.add(node);
	    }
	    mTree.checkNodesWithoutChild(nodes);
	}

	/**
	 * 根据节点的路径展开树
	 * @param treeView 树控件
	 * @param root 根节点
	 * @param focusNode 选中的节点
	 */
	private void expandTreeViewFocusNode(TreeView treeView, TreeNode root, TreeNode focusNode) {
		// Pops the ancestors from the top of the tree downward and expands each one in the view,
		// so every ancestor is opened before its children.
		Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
		while(!focusNodePathStack.isEmpty()) {
			TreeNode popTreeNode = focusNodePathStack.pop();
			popTreeNode.setIsOpened(true);
			treeView.expand(popTreeNode.getId());
		}
	}

	/**
	 * 获取选中节点的路径栈
	 * 最底层为根节点，上一层的栈顶为下一层的父节点
	 * @param root 根节点
	 * @param focusNode 选中的节点
	 * @return 路径栈
	 */
	private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {
		// Records every node down to the focus node's level, then follows parentid links upward
		// until an id is no longer in the map. For the path 0 → A → B with focus C under B, the
		// pushes are B, A, 0, and the pops return 0, A, B.
		int level = root.getNodeLevel(focusNode.getId(), 0);
		Map<String, TreeNode> map = new HashMap<>(16);
		getTreeNodeByLevel(root, level, map);
		Stack<TreeNode> stack = new Stack<>();
		String id = focusNode.getParentid();
		while(map.containsKey(id)) {
			stack.push(map.get(id));
			id = map.get(id).getParentid();
		}
		return stack;
	}
	public void getTreeNodeByLevel(TreeNode root,int maxLevel,Map<String,TreeNode> levelAllMap){
		// Records this node by id and recurses into its children while the computed level is below
		// maxLevel. A node without children ends the branch.
		int level = root.getNodeLevel(root.getId(), 1);
		levelAllMap.put(root.getId(),root);
		if (level < maxLevel) {
			List<TreeNode> children = root.getChildren();
			if (children == null || children.isEmpty())return;
			for(TreeNode child:children){
				getTreeNodeByLevel(child, maxLevel, levelAllMap);
			}
		}
	}
	private void searchNode(TreeNode node, List<TreeNode> fullMatch, List<TreeNode> fuzzyMatch, String text) {
		// Texts with SEPARATOR are compared part by part, number first and then name. Texts
		// without one, such as the "all members" root, are compared whole.
		String[] currentNode = node.getText().split(SEPARATOR);
		if (currentNode.length >= 2) {
			// An exact match, ignoring case, goes only into fullMatch. Only a node that does not
			// match exactly is tested with a lowercase contains check for fuzzyMatch.
			if (currentNode[0].equalsIgnoreCase(text) || currentNode[1].equalsIgnoreCase(text)) {
				// 完全匹配
				fullMatch.add(node);
			} else if (currentNode[0].toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)) || currentNode[1].toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
				// 模糊匹配
				fuzzyMatch.add(node);
			}
		} else {
			// 无编码
			if (node.getText().equalsIgnoreCase(text)) {
                // 完全匹配
                fullMatch.add(node);
            } else if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            	fuzzyMatch.add(node);
            }
		}
		// The children are visited after the node itself, so hits come out in tree order.
		if (node.getChildren() != null) {
        	for (TreeNode child : node.getChildren()) {
        		searchNode(child, fullMatch, fuzzyMatch, text);
            }
        }
	}

	protected void setCurrentTabPage() {
		// The grid field keys follow the tab that is currently shown. If the tab key is neither
		// tab page, the earlier values stay.
		String key = ((Tab)this.getControl("tabap")).getCurrentTab();

		if (key.equals("tabpageap1")) {
			this.entryentity = "entryentity1";
			this.mnum = "mnum1";
			this.mname = "mname1";
			this.mid = "mid1";
			this.filltypevalue = "filltypevalue1";
			this.pid = "pid1";
		} else if (key.equals("tabpageap2")) {
			this.entryentity = "entryentity2";
			this.mnum = "mnum2";
			this.mname = "mname2";
			this.mid = "mid2";
			this.filltypevalue = "filltypevalue2";
			this.pid = "pid2";
		}
	}

	protected void memberNodeClick(TreeNodeEvent ev) {
		// In grant-permission mode, which needs both the form parameter and the global switch, no
		// check on the clicked node is made.
		if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
			return;
		}
		Object nodeId = ev.getNodeId();
		try {
		// With onlyleaf set, the node is looked up as a process member. A non-leaf node, or a node
		// that is not a business rule, is unchecked again.
		Boolean onlyleaf = (Boolean) this.getView().getFormShowParameter().getCustomParam("onlyleaf");
		if (onlyleaf != null && onlyleaf) {
			QFilter qf = new QFilter("id", "=", LongUtil.toLong(nodeId));
			DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree", "number,isleaf,isbizrule",
					qf.toArray());
			boolean isCancel = false;
			if (process != null && (!process.getBoolean("isleaf") || !process.getBoolean("isbizrule"))) {
				isCancel = true;
			} else if (isRPT() && process != null) {
				// For RPT applications, a process member is also unchecked unless its number is
				// one of the four listed.
				String number = process.getString("number");
				if (!"EIRpt".equals(number) && !"ERAdj".equals(number) && !"IRpt".equals(number)
						&& !"RAdj".equals(number)) {
					isCancel = true;
				}
			}
			if (isCancel) {
				TreeView memberTree = (TreeView) this.getControl("membertreeap");
				memberTree.unCheckNodeWithoutChild((String) nodeId);
			}
		}
		}catch(Exception e) {
			// An error in the process lookup is only logged, so the permission check below still
			// runs.
			log.error(e);
		}
		
		  // Non-admins without permission on the member have it unchecked and are shown a tip.
		  PermissionService service = PermissionServiceImpl.getInstance(getModelId());
	        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimension"));
	        if(!service.isAdmin() && service.hasNoPerm(dimensionId, LongUtil.toLong(nodeId))) {
	      	TreeView memberTree = (TreeView) this.getControl("membertreeap");
	      	memberTree.unCheckNodeWithoutChild((String) nodeId);
	      	this.getView().showTipNotification(
	      			ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "MultipleMemberF7BasePlugin_2",
	                           "fi-bcm-formplugin", new Object[0]));
	        }
	} 

	protected List<String> filter(List<String> id){
		// Returns the intersection of the "filter" parameter and the given ids, by calling
		// retainAll on the list taken from the parameter. For filter [1,2,3] and ids [2,4] the
		// result is [2]. Without the parameter the ids come back as given.
		List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
		if(filter != null) {
			filter.retainAll(id);
			return filter;
		}
		else {
			return id;
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		// Resolved first, so entryentity and the other field keys point at the grid on the visible
		// tab.
		setCurrentTabPage();
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		DynamicObjectCollection doc = model.getEntryEntity(this.entryentity);
		// Add buttons are handled in the final else branch. All other keys act on the grid.
		if (!key.equals("addoneb") && !key.equals("addallb")) {
			if (key.equals("deloneb")) {

				EntryGrid eg = (EntryGrid)this.getControl(this.entryentity);
				// Only the rows selected in the grid are deleted; with none selected, only a tip
				// is shown.
				int[] selectedRows = eg.getEntryState().getSelectedRows();

				if (selectedRows.length == 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}

				model.deleteEntryRows(this.entryentity, selectedRows);
			} else if (key.equals("delallb")) {
				model.deleteEntryData(this.entryentity);
			} else if (key.equals("btnok")) {

				// The data returned depends on the caller: currency-conversion settings get a map
				// with doc and okbtn; Qing pages get their page id, control key and hierarchy;
				// convert settings get the bare collection; data-dump callers get the radio value;
				// analytics design gets the scheme id; everyone else gets the rows.
				if (this.getView().getFormShowParameter().getCustomParam("cvtCurrencySet") != null) {

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("doc", doc);
					map.put("okbtn", "true");
					getView().returnDataToParent(map);

				} else if (this.getView().getFormShowParameter().getCustomParam("qingPageId") != null) {

				    // 返回数据的tab以及工作簿的层级
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("qingPageId", this.getView().getFormShowParameter().getCustomParam("qingPageId"));
					map.put("controlKey", this.getView().getFormShowParameter().getCustomParam("controlKey"));
					map.put("hierarchy", this.getView().getFormShowParameter().getCustomParam("hierarchy"));
					map.put("doc", doc);
					getView().returnDataToParent(map);

                } else if(isBcm() && "bcm_convert_setting".equals(this.getView().getParentView().getEntityId())){
                    // This caller always receives a collection, empty if there are no rows.
                    if(null == doc){
                        doc = new DynamicObjectCollection();
                    }
                    getView().returnDataToParent(doc);
                } else if (this.getView().getFormShowParameter().getCustomParam("ext_data_dump") != null ){

					String radio = (String) this.getModel().getValue("radio");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("radio", radio);
					map.put("doc", doc);

					getView().returnDataToParent(map);
                }else if(isBcm() && "bcm_analyticsdimdesign".equals(this.getView().getParentView().getEntityId())){
					//返回选择的成员数据和口径方案
					Map<String,Object> map = new HashMap<>(16);
					// The scheme id is included only when the scheme field holds a DynamicObject.
					map.put("doc", doc);
					if(this.getModel().getValue("cslscheme") instanceof DynamicObject){
						map.put("cslscheme",((DynamicObject)this.getModel().getValue("cslscheme")).getLong("id"));
					}
					getView().returnDataToParent(map);
				} else{ //返回选择的成员数据和区间
                    Object memRange = this.getValue(MEMRANGDE_COMBO);
                    // A range value of 10000 or more selects a member list: 20000 and up is
                    // labelled dynamic, 10000 to 19999 static. For example, 20005 gives the
                    // dynamic suffix and 10003 the static one.
                    if(Integer.parseInt(memRange.toString()) >= 10000){
                        String dyn = ResManager.loadKDString("_动态列表", "MultipleMemberF7BasePlugin_26", "fi-bcm-formplugin", new Object[0]);
                        String stc = ResManager.loadKDString("_静态列表", "MultipleMemberF7BasePlugin_27", "fi-bcm-formplugin", new Object[0]);
                        String type = Integer.parseInt(memRange.toString()) >= 20000 ? dyn : stc;
                        // When the "dynamic" cache holds a name for this range value, the rows are
                        // replaced by one synthetic row. Its positional properties carry the top
                        // member id, the range value, the labelled name, the plain name and an
                        // empty string. Without the cache entry the selected rows are returned
                        // unchanged.
                        if(this.getPageCache().get("dynamic") != null){
                            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dynamic"), Map.class);
                            String name = map.get(memRange);
                            doc = new DynamicObjectCollection();
                            DynamicObject temp = new DynamicObject(this.getModel().getEntryEntity("entryentity1").getDynamicObjectType());
                            temp.set(4, getTopMember());
                            temp.set(5, memRange);
                            temp.set(2, name + type);
                            temp.set(3, name);
                            temp.set(6, "");
                            doc.add(temp);
                        }
                    }
					getView().returnDataToParent(doc);
                }

				// The ThreadCache flag is set before the form closes.
				ThreadCache.put("okbtn", Boolean.valueOf(true));
				this.getView().close();
			} else if ("mup".equals(key) || "mdown".equals(key)) {
				// Moving a row means deleting it and inserting a copy one position up or down. For
				// example, moving row 2 down deletes it and inserts at index 3, which lands after
				// the row that had been row 3.
				EntryGrid eg = (EntryGrid)this.getControl(this.entryentity);
				int row = eg.getEntryState().getFocusRow();
				if(row<0){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				DynamicObjectCollection dc = this.getModel().getEntryEntity(this.entryentity);
				int insertIndex = 0;
				//上移
				if("mup".equals(key)){
					insertIndex = row - 1;
					if(row == 0){
						this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移", "MultipleMemberF7BasePlugin_7", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				} else if("mdown".equals(key)){ //下移
					insertIndex = row + 1;
					if(row == dc.size() - 1){
						this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "MultipleMemberF7BasePlugin_8", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
				// The row object is read before deletion, so its values are still there to copy
				// into the inserted row.
				DynamicObject d = dc.get(row);
				model.deleteEntryRow(this.entryentity, row);
				int i = model.insertEntryRow(this.entryentity, insertIndex);
				model.setValue(this.mid, d.get(this.mid), i);
				model.setValue(this.mname, d.get(this.mname), i);
				model.setValue(this.mnum, d.get(this.mnum), i);
				model.setValue(this.filltypevalue, d.get(this.filltypevalue), i);
				// Focus and selection follow the moved row, so repeated clicks keep moving the
				// same member.
				eg.getEntryState().setFocusRow(i);
				eg.selectRows(i);
			}
		} else {
			// "memberlist" is the flat list behind the tree. The button key is cached so that
			// confirmCallBack can repeat the same add after the user confirms.
			String mlist = this.getPageCache().get("memberlist");
			this.getPageCache().put("key", key);
			TreeView tree = (TreeView)this.getControl("membertreeap");
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			// Because && binds tighter than ||, "add all" needs only a loaded member list, while
			// "add one" also needs a selected node.
			if (mlist == null || ids.isEmpty() && key.equals("addoneb")) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MultipleMemberF7BasePlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			String val = (String)this.getModel().getValue(CHOOSE_REDIO_ID);
			// If the existing rows were added in a different selection mode, a confirmation is
			// shown and the add stops here; confirmCallBack performs it if the user agrees.
			if (!doc.isEmpty() && !this.isAllowMove(doc.get(0), val)) {//已选非空且选择方式改变
				return;
			}
			MoveMember(mlist, key, model, doc, val);
		}

		if ("imageup".equals(key) || "imagedown".equals(key)) {
          // The lazily loaded account tree steps through its search cursor instead of "rowlist".
          if (isVirtualModel()) {
             if ("imageup".equals(key)) {
                   prev4Virtual();
             } else {
                   next4Virtual(null);
             }
             return;
          }
			// Both the hit list and the focus index must come from an earlier search; otherwise
			// only a tip is shown.
			String serial = this.getPageCache().get("rowlist");
			if(StringUtils.isEmpty(serial)){
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
			if(list==null){
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			serial = this.getPageCache().get("focus");
			// Stepping is bounded by the hit list: with 3 hits and focus 2, "down" only shows the
			// last-item tip; with focus 0, "up" only shows the first-item tip.
			int oldfocus = ((Integer)ObjectSerialUtil.deSerializedBytes(serial)).intValue();
			int newfocus = 0;
			TreeNode oldnode = list[oldfocus];
			TreeNode newnode = new TreeNode();
			if ("imageup".equals(key)) {
				if (0 == oldfocus) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus - 1;
			} else if ("imagedown".equals(key)) {
				if (list.length - 1 == oldfocus) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_11", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus + 1;
			}
			newnode = list[newfocus];
			this.getPageCache().put("focus", ObjectSerialUtil.toByteSerialized(newfocus));
			TreeView mTree = (TreeView)this.getControl("membertreeap");
			if(isBcm()){
				IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
				if((pageCache.get("Multiple_filters_Search")!=null)){
					if("Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))){
						mTree=(TreeView)this.getControl("treeleft");
					}
				}
			}
			// The new hit is highlighted and the old one cleared in a single updateNodes call.
			newnode.setColor(COLOR);
			oldnode.setColor("");

			// The checked ids are captured before the update and applied again afterwards,
			// together with expanding the path to the new hit.
			List<String> ids = mTree.getTreeState().getCheckedNodeIds();

		    mTree.updateNodes(Lists.newArrayList(oldnode,newnode));

		    List<TreeNode> nodes = new ArrayList<>(10);
		    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
		    //根据节点路径展开树
		    expandTreeViewFocusNode(mTree, root, newnode);
		    for(String l: ids) {
		    	TreeNode node = root.getTreeNode(l, 10); // 取不超过10层的树
		    	nodes.add(node);
		    }
		    mTree.focusNode(newnode);
		    mTree.checkNodesWithoutChild(nodes);
		    // The root is cached again because the path expansion marked its nodes as opened.
		    this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		}
		
		// Forms opened with source "memberPerm" also remove duplicate grid rows after every click.
		Object source = this.getView().getFormShowParameter().getCustomParam("source");
		if (Objects.nonNull(source) && Objects.equals("memberPerm", String.valueOf(source))) {
			memberPermClick(evt);
		}
	}
	
	private void memberPermClick(EventObject evt) {
		Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only after an add are the rows of entryentity1 scanned, keyed on the value at property
        // position 2. Each later duplicate is deleted and the index and count are stepped back, so
        // the row that moves up is checked too. For keys A, B, A, the third row is removed.
        if (key.equals("addoneb") || key.equals("addallb")) {
            // 成员不能重复配置权限
            int rowCount = this.getModel().getEntryRowCount("entryentity1");
            Set<String> numberList = new HashSet<>();
            for (int index = 0; index < rowCount; index++) {
                DynamicObject[] member = this.getModel().getEntryEntity("entryentity1", index, index + 1);
                if (member != null) {
                    String memberNumber = member[0].getString(2);
                    if (numberList.contains(memberNumber)) {
                        this.getModel().deleteEntryRow("entryentity1", index);
                        index--;
                        rowCount--;
                    } else {
                        numberList.add(memberNumber);
                    }
                }
            }
        }
	}

	protected boolean checkHasMembers(Set<Long> orgIds) {
		// True when at least one id is given.
		if(orgIds.isEmpty()) {
			return false;
		}
		return true;
	}

	protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
		// The fill range applied to every added row comes from the range combo.
		String filltypenum = (String)this.getModel().getValue(MEMRANGDE_COMBO);
		List<Map<String, String>> selectmemberlist = null;
		if (key.equals("addoneb")) {
			selectmemberlist = this.getSelectMembers(mlist, "addoneb");
		} else {
			selectmemberlist = this.getSelectMembers(mlist, "addallb");
		}

		String membermodel = getPageCache().get("membermodel");
		// Period members are sorted by the "level" string, then by number. This is a string order,
		// so level "10" sorts before "2".
		if("bcm_periodmembertree".equals(membermodel)) {
			selectmemberlist = selectmemberlist.stream().sorted(Comparator.comparing((Map<String, String> x) -> x.get("level"))
					.thenComparing(x -> x.get("number"))).collect(Collectors.toList());
		}

		String radio = (String)this.getModel().getValue(CHOOSE_REDIO_ID);
		// In member mode, only ids listed in the "filter" parameter can be added.
		if ("10".equalsIgnoreCase(radio)) {
			List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
			if(filter != null) {
				selectmemberlist = selectmemberlist.stream().filter(p ->filter.contains(p.get("id"))).collect(Collectors.toList());
			}
		}
        if (selectmemberlist.isEmpty()) {
			return;
		}
		// val and radio are both read from the same radio field.
		this.move2right(selectmemberlist, val, doc, model, filltypenum);
	}

	protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
		// For "add one", a member is kept when its id is already in the set of selected tree ids,
		// because HashSet.add then returns false. Results follow the order of "memberlist", not
		// the order of selection.
		List<Map<String, String>> oldmemberlist = (List<Map<String, String>>)SerializationUtils.fromJsonString(mlist, List.class);
		List<Map<String, String>> selectmemberlist = new ArrayList<Map<String, String>>();
		if ("addoneb".equals(key)) {
			TreeView tree = (TreeView)this.getControl("membertreeap");
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			Set<String> idset = new HashSet<>(ids);
			for (Map<String, String> map : oldmemberlist) {
				if (!idset.add(map.get("id"))) {
					selectmemberlist.add(map);
				}
			}
		} else {
			Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
			Object onlyleaf = this.getView().getFormShowParameter().getCustomParam("onlyleaf");
			// With both the rule and onlyleaf flags, "add all" keeps only entries whose isleaf is
			// "true". getMemberList sets that key only when the rule flag is present.
			if(ruleFlag != null && onlyleaf!=null && Boolean.parseBoolean(ruleFlag.toString()) && Boolean.parseBoolean(onlyleaf.toString())){
				for (Map<String, String> map : oldmemberlist) {
					if(Boolean.parseBoolean(map.get("isleaf"))){
						selectmemberlist.add(map);
					}
				}
			}else{
				selectmemberlist = oldmemberlist;
			}
		}
		return selectmemberlist;
	}

	protected boolean isAllowMove(DynamicObject dd, String willmovetype) {
		// Works out how the existing first row was added: a non-blank pid means custom property
		// "20"; a blank pid with an id shorter than 4 characters means "30"; any other blank-pid
		// row means "10". For example, id "123" gives "30" and id "1234567" gives "10".
		String oldmovetype = "20";
		if (StringUtils.isEmpty(dd.getString(this.pid).trim())) {
			if (dd.getString(this.mid).length() < 4) {
				oldmovetype = "30";
			} else {
				oldmovetype = "10";
			}
		}
		// On a mismatch, the user is asked whether to replace the rows, and false stops the
		// current add.
		if (!(oldmovetype.equals(willmovetype))) {
			this.getView().showConfirm(ResManager.loadKDString("只可按成员或按自定义属性其中的一种方式进行成员选择，确定覆盖已选记录？", "MultipleMemberF7BasePlugin_12","fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("move_comfirm", this));
			return false;
		}
		return true;
	}

	protected boolean isWorkPaper() {
		// The flag is read from the parent view's page cache, and only for BCM callers; other
		// callers get false.
		if (isBcm()) {
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
			return pageCache.get("bcm_workingpaper") == null ? false : true;
		}
		return false;
	}

	protected boolean isRpaScheme() {
		if (isBcm()) {
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
			return pageCache.get("bcm_isrpascheme") == null ? false : true;
		}
		return false;
	}

	protected boolean isMDDAnalytics() {
		// Unlike the two checks above, this one does not check isBcm, so it needs a parent view.
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		return pageCache.get("bcm_analyticssolutiondata") == null ? false : true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		setCurrentTabPage();
		// After a confirmed overwrite the grid is cleared, and the add is repeated with the cached
		// button key and the current radio value.
		if ("move_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			this.getModel().deleteEntryData(this.entryentity);
			DynamicObjectCollection doc = this.getModel().getEntryEntity(this.entryentity);
			String mlist = this.getPageCache().get("memberlist");
			String key = this.getPageCache().get("key");
			String val = (String)this.getModel().getValue(CHOOSE_REDIO_ID);
			this.MoveMember(mlist, key, this.getModel(), doc, val);
		}

	}

	protected void move2right(List<Map<String, String>> oldmemberlist, String radioval,
			DynamicObjectCollection hasSelectdoc, IDataModel model, String filltypenum) {//filltypenum成员填充范围，radioval成员选择方式
		// Members whose id already has a row in hasSelectdoc are skipped. Each member is compared
		// with every row through checkExist.
		List<Map<String, String>> newmemberlist = new ArrayList<Map<String, String>>();
		boolean isExist = false;
		for (Map<String, String> member : oldmemberlist) {
			isExist = false;
			for (DynamicObject dt : hasSelectdoc) {
				isExist = this.checkExist(member, dt);
				if (isExist)
					break;
			}
			if (!isExist) {
				newmemberlist.add(member);
			}
		}

		// Subclasses can change the list here, after duplicates are removed and before rows are
		// created.
		this.afterBuildDataList(newmemberlist);

		if (newmemberlist.isEmpty()) {
			return;
		}
		int index = 0;
		int size = 0;
		// All rows are created in one batch. index advances only when a row is filled, so rows
		// skipped for missing permission leave empty rows at the end.
		int[] rows = model.batchCreateNewEntryRow(this.entryentity, newmemberlist.size());
		for (Map<String, String> mem : newmemberlist) {
			// 名称格式为“编码+分隔符+名称”，取出名称部分
			String realName = mem.get("name");
			// The name is stripped of its number prefix: "1001" + SEPARATOR + "Cash" gives "Cash".
			// A space-separated name takes its second token: "A B C" gives "B".
			if(mem.get("name").split(SEPARATOR).length>1){
				realName = mem.get("name").split(SEPARATOR)[1];
			}else if(mem.get("name").split(" ").length>1){
				realName = mem.get("name").split(" ")[1];
			}
			// Custom-property rows show "property:value" for both number and name, and keep the
			// property id in pid. The unassigned entry instead takes pid from
			// SystemVarsEnum.PR_NONE.
			if ("20".equals(radioval)) { //custom property
				if (SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))) {
					model.setValue(this.mid, mem.get("id"), rows[index]);
					model.setValue(this.mnum, mem.get("number"), rows[index]);
					model.setValue(this.mname, mem.get("name"), rows[index]);
					model.setValue(this.pid, SystemVarsEnum.PR_NONE.getId(), rows[index]);
				} else {
					model.setValue(this.mid, mem.get("id"), rows[index]);//设置自定义属性值
					DynamicObject dd = QueryMemberDetailsHelper.getDefinedPropertyById(Long.valueOf(mem.get("id")));
					model.setValue(this.mnum, dd.getString("propertyid.number") + ":" + mem.get("number"), rows[index]);
					model.setValue(this.mname, dd.getString("propertyid.name") + ":" + realName, rows[index]);
					model.setValue(this.pid, ((DynamicObject)dd.get("propertyid")).get("id"), rows[index]);
				}
				// The per-row range field is editable only when the showRange parameter is "true".
				this.getView().setEnable(Boolean.valueOf(this.showRange()), rows[index], new String[] { this.filltypevalue });
			} else if ("10".equals(radioval)) { //Member
				String memId = mem.get("id");
				String dimensionId = getPageCache().get("dimension");
				// 权限管控
				if(!checkHasPerm(getModelId(), LongUtil.toLong(dimensionId), LongUtil.toLong(memId))) {
					// A member the user lacks permission for is counted and skipped without
					// filling a row.
					size++; //多出的空行最后删除
					continue;
				}
				model.setValue(this.mid, mem.get("id"), rows[index]);
				model.setValue(this.mnum, mem.get("number"), rows[index]);
				model.setValue(this.mname, realName, rows[index]);
			} else {//其他选择方式
				model.setValue(this.mid, mem.get("id"), rows[index]);
				model.setValue(this.mnum, mem.get("number"), rows[index]);
				// System-variable mode "40" stores the stripped name; the remaining modes other
				// than "10" and "20" store the full name.
				if ("40".equals(radioval)) { //名称去掉编码前缀
					model.setValue(this.mname, realName, rows[index]);
				}else {
					model.setValue(this.mname, mem.get("name"), rows[index]);
				}
			}
			// The unassigned custom-property entry always gets the "only itself" range, whatever
			// range was chosen.
			if (SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))) {
				model.setValue(this.filltypevalue, RangeEnum.VALUE_10.getValue(), rows[index++]);
			} else {
				model.setValue(this.filltypevalue, filltypenum, rows[index++]);
			}
		}
		// 权限管控，删除无权限成员留下的空行
		for(int i =1; i <= size; i++) {
			// Deletes the last size rows, highest index first, so the earlier deletions do not
			// shift the rows still to be deleted. With 5 created rows and 2 skipped members,
			// rows[4] is deleted and then rows[3].
			model.deleteEntryRow(this.entryentity, rows[rows.length - i]);
		}
	}

	private boolean checkHasPerm(Long modelId, Long dimId, Long memberId) {
		// Permission is granted to admins, to users with read or write access on the member, or,
		// in grant-permission mode, to users whose grant covers the member at range 10.
		PermissionService service = PermissionServiceImpl.getInstance(getModelId());
		if(service.isAdmin()) {
			return true;
		}
		if(service.hasWriteOrReadPerm(dimId, memberId)) {
			return true;
		}
		if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
			return GrantPermUtil.hasGrantPerm(modelId, dimId, memberId, RangeEnum.VALUE_10, false);
		}
		return false;
	}

	protected boolean checkExist(Map<String, String> member, DynamicObject dt) {
		// Compares the member id with the grid's id column as strings; subclasses may override
		// this.
		return member.get("id").equals(dt.getString(this.mid));
	}
	protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
    }

  @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A radio change rebuilds the tree, refills the range combo (member-only options appear
		// for "10"), and drops the cached search results so the buttons cannot step through an old
		// hit list.
		String key = e.getProperty().getName();
		switch (key) {
			case CHOOSE_REDIO_ID:
				refrushMember();
				bindRange();
				this.getPageCache().remove("membername");
				this.getPageCache().remove(ROW_LIST);
				this.getPageCache().remove(FOCUS);
				break;
			// The entity tree's filter depends on the chosen scheme, so a new scheme rebuilds the
			// tree.
			case "cslscheme":
				setMenberTree();
				break;
			case MEMRANGDE_COMBO:
				// Range values below 1000 show the selection panel. Larger values, such as
				// member-list ranges, show the member-list panel and fill it through
				// initEntryEntity; for example, "110" shows the selection panel and "10001" the
				// list.
				if (Integer.parseInt((String)this.getValue(MEMRANGDE_COMBO)) < 1000) {
					this.getView().setVisible(Boolean.valueOf(false), new String[] { "memberpanel" });
					this.getView().setVisible(Boolean.valueOf(true), new String[] { "flexpanelap2" });
				} else {
					this.getView().setVisible(Boolean.valueOf(true), new String[] { "memberpanel" });
					this.getView().setVisible(Boolean.valueOf(false), new String[] { "flexpanelap2" });
					this.initEntryEntity();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 成员填充范围
	 */
	protected void bindRange() {
		// The tab fields are resolved first, because one branch fills the active tab's per-row
		// range combo.
		setCurrentTabPage();
		ComboEdit rangeEdit = (ComboEdit)this.getControl(MEMRANGDE_COMBO);
		List<ComboItem> items = new ArrayList<ComboItem>();
		if(isBcm()){
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
			String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
			// Investment-elimination and inner-trade template assignment use their own enum-based
			// options and default, and return before the shared default "10" is set.
			if ("bcm_templateassign".equals(parentFormId)) {
				String templatetype = (String)this.getView().getFormShowParameter().getCustomParam("templatetype");
				if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype) ||  //投资抵消
						Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), templatetype)) {
					buildComboForPapertpl(templatetype, false);
					return;
				}
			}
			// The currency-conversion plugin and callers passing setRange10_110 get just two
			// options, "10" and "110". For investment-elimination distribution, those two values
			// carry the RangeEnum 310 and 300 names.
			if("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))
					|| !Objects.isNull(this.getView().getFormShowParameter().getCustomParam("setRange10_110"))){
				String self = ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0]);
				String all = ResManager.loadKDString("所有_仅非明细成员", "MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0]);
				if("bcm_invelim_distribution".equals(parentFormId)) {
					//投资抵消分配，成员填充范围做如下修改
					self = RangeEnum.VALUE_310.getName();
					all = RangeEnum.VALUE_300.getName();
				}
				items.add(new ComboItem(new LocaleString(self), "10"));
				items.add(new ComboItem(new LocaleString(all), "110"));
				rangeEdit.setComboItems(items);
				
				// 货币转换设置界面成员填充范围去除
				if("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))){
					// The currency-conversion form also hides the whole range panel.
					this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
				}
				// The per-row range field gets the same two options. For the Currency dimension,
				// both range fields are hidden.
				ComboEdit rangeFilltypeEdit = (ComboEdit)this.getControl(this.filltypevalue);
				rangeFilltypeEdit.setComboItems(items);
				String number = getPageCache().get("mnumber");
				if("Currency".equals(number)){
					this.getView().setVisible(Boolean.FALSE, new String[]{this.filltypevalue, MEMRANGDE_COMBO});
				}
			}
		}else {//非报表数据编辑填充项
			// Non-BCM callers get seven options, "10" to "70". In member mode they also get "90"
			// (leaf members only) and "110" (non-leaf members only).
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0])), "10"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_不含自己", "MultipleMemberF7BasePlugin_15", "fi-bcm-formplugin", new Object[0])), "20"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_含自己", "MultipleMemberF7BasePlugin_16", "fi-bcm-formplugin", new Object[0])), "30"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_不含自己", "MultipleMemberF7BasePlugin_17", "fi-bcm-formplugin", new Object[0])), "40"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7BasePlugin_18", "fi-bcm-formplugin", new Object[0])), "50"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_不含自己", "MultipleMemberF7BasePlugin_19", "fi-bcm-formplugin", new Object[0])), "60"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_含自己", "MultipleMemberF7BasePlugin_20", "fi-bcm-formplugin", new Object[0])), "70"));

			//组成是成员时，添加所有选项
			boolean isMember = "10".equals((String)getModel().getValue(CHOOSE_REDIO_ID));
			// Only member mode adds the "all" options, which is why propertyChanged rebinds this
			// combo when the radio changes.
			if(isMember){
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有_仅明细成员", "MultipleMemberF7BasePlugin_21", "fi-bcm-formplugin", new Object[0])), "90"));//所有_仅明细成员
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有_仅非明细成员", "MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0])), "110"));//所有_仅非明细成员
			}
			rangeEdit.setComboItems(items);
		}

		// Every path that reaches here resets the range to "10"; BCM callers matching neither
		// branch above keep their existing options.
		getModel().setValue(MEMRANGDE_COMBO, "10");
	}

	/***
	 * 根据相应报表填充不同的成员填充范围
	 * @param flag
	 */
	private void buildComboForPapertpl(String templatetype, boolean flag){
		ComboEdit rangeEdit = (ComboEdit)this.getControl(MEMRANGDE_COMBO);
		ComboEdit fillitems = (ComboEdit)this.getControl("filltypevalue1");
		// The range combo and the first tab's per-row range field get the same options.
		List<PaperTemplateMemberRangeEnum> list = PaperTemplateMemberRangeEnum.getEnumByTemplateType(templatetype, flag);
		List<ComboItem> items = new ArrayList<ComboItem>(list.size());
		for (PaperTemplateMemberRangeEnum temp : list) {
			items.add(new ComboItem(new LocaleString(temp.getDesc()), temp.getValue()));
		}
		rangeEdit.setComboItems(items);
		fillitems.setComboItems(items);
		//投资抵消默认展示VALUE_300对应的范围
		if(Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype)){
			// Investment elimination defaults to range 300, and inner trade to range 10.
			getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_300.getValue());
		}else {
			getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_10.getValue());
		}
	}

	protected void refrushMember() {
		// Overridable hook; the base version rebuilds the whole tree.
		setMenberTree();
	}

	private void setDimensionCombo() {
		ComboEdit dimensioncombo = (ComboEdit)this.getView().getControl("dimensioncombo");
		// The dimension list is also stored in the page cache as Base64, and fills the combo as a
		// custom enum.
		List<String[]> dimensionlist = getDimensionComData();
		getPageCache().put("listDimension",SerializationUtils.serializeToBase64(dimensionlist));// 设置维度被选缓存
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);// 下拉框初始值自定义
        String dvalue = (String)this.getView().getFormShowParameter().getCustomParam("dimension");
        // A passed dimension sequence selects that dimension and locks the combo. Without one, the
        // first dimension's dseq is used if the combo is still empty.
        if (!StringUtils.isEmpty(dvalue)) {
        	this.getModel().setValue(DIMENSION_COMBO, dvalue);
			this.getView().setEnable(Boolean.valueOf(false), new String[] { DIMENSION_COMBO });
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "tabpageap2", "moveup", "movedowm" });
			TabPage tp = (TabPage)this.getControl("tabpageap1");
			tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
        } else if (getModel().getValue(DIMENSION_COMBO) == null) {
        	getModel().setValue(DIMENSION_COMBO, dimensionlist.get(0)[1]);
        }
	}

	private List<String[]> getDimensionComData() {
		// Each entry is [name, dseq, membermodel, membertable], in dseq order. A missing or empty
		// result gives an empty list.
		String modelID = this.getPageCache().get("modelid");
		String selectFields = "name,dseq,membermodel,membertable";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
		QFilter[] filters = new QFilter[] { fmodelid };
		String orderBys = "dseq";
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);
		if (this.listDimension == null) {
			this.listDimension = new ArrayList<>();
		} else {
			this.listDimension.clear();
		}
		if (dcs == null || dcs.isEmpty()){
			return this.listDimension;
		}
		for (DynamicObject task : dcs) {
			String[] dimensionMap = new String[4];
			dimensionMap[0] = task.getString("name");
			dimensionMap[1] = task.getString("dseq");
			dimensionMap[2] = task.getString("membermodel");
			dimensionMap[3] = task.getString("membertable");
			this.listDimension.add(dimensionMap);
		}
		return this.listDimension;
	}

	protected void setMenberTree() {//清空成员树控件，重新加载树
		TreeView mTree = (TreeView)this.getControl("membertreeap");
		// Existing nodes are removed before initTree adds the new root, so a rebuild does not
		// duplicate nodes.
		mTree.deleteAllNodes();
		initTree(mTree);
		// The system-variable radio is shown only when isShowSystemVariables is passed.
		Object vars = getFormCustomParam("isShowSystemVariables");
        getView().setVisible(vars!=null, new String[]{"systemradio"});
		// For the dimension designer, the chosen scheme is saved as the user's CM preference for
		// the f7modelId model, so later opens can start from it.
		if(StringUtils.isNotEmpty((String)getFormCustomParam("isfromDimDesigner")) && "true".equals(getFormCustomParam("isfromDimDesigner"))) {
			DynamicObject schemeDyn = (DynamicObject)getModel().getValue("cslscheme");
			if(schemeDyn != null){//保存用户选择的口径方案
				UserSelectModel userSelectModel = new UserSelectModel();
				userSelectModel.setModel(getFormCustomParam("f7modelId").toString());
				userSelectModel.setApplication(ApplicationTypeEnum.CM);
				
				userSelectModel.setOnlyModel(false);//非仅模型的
				userSelectModel.setModifier(RequestContext.get().getUserId());
				userSelectModel.setCslScheme(schemeDyn.getString("id"));
				UserSelectUtil.savetUserSelect(userSelectModel);
			}
		}
	}

	protected boolean showRange(){
		// Only the string "true" enables the range fields.
		return "true".equals(getFormCustomParam("showRange"));
	}

    private void addCslSchemeFilter(QFilter dimFilter) {
        // Only the entity dimension gets scheme, business-scene and permission conditions; other
        // member models return unchanged.
        String entityName = getPageCache().get("membermodel");
        // 只有主体维需要带出口径、业务场景的过滤条件
        if (!"bcm_entitymembertree".equals(entityName)) {
            return;
        }
        // Model admins see members of every scheme; everyone else is limited to schemes they hold
        // permission for.
        boolean isModelAdmin = MemberPermHelper.isModelAdmin(getModelId());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Entity forms without a scheme field get only the permission condition.
        if (!properties.containsKey("cslscheme")) {
            // 不是口径方案的过滤场景，只需要加限制口径方案权限的过滤条件
            if (!isModelAdmin) {
                dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
            }
            return;
        }

        // Builds the query parameters for CslSchemeServiceHelper.genQueryFilter. Scheme filtering
        // is turned on for CM, RPT and DI applications.
        Map<String, Object> customData = (Map<String, Object>)this.getFormCustomParam("customData");
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(getModelId()));
        param.setNeedSchemeFilter(isCM() || isRPT() || isDI());
        // A chosen scheme is passed as an (id, number) pair. With no scheme, non-admins also get
        // the permission condition.
        DynamicObject schemeDyn = dataEntity.getDynamicObject("cslscheme");
        if (schemeDyn != null) {
            param.setCslScheme(Pair.of(schemeDyn.getLong("id"), schemeDyn.getString("number")));
        } else {
            if (!isModelAdmin) {
                dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
            }
        }
        // Year and period are passed only when customData carries both yearNum and periodId.
        if (customData != null && customData.get("yearNum") != null && customData.get("periodId") !=null) {
            param.setYearNum(String.valueOf(customData.get("yearNum")));
            param.setPeriodId(String.valueOf(customData.get("periodId")));
        }
        // With no chosen scheme, the permitted scheme set is passed for admins as well. Its flag
        // is true when isFilterRateScheme is present.
        if ("bcm_entitymembertree".equals(entityName) && param.getCslScheme() == null) {
        	boolean b = this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null;
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), b);
            param.setCslSchemeSet(cslSet);
        }
        QFilter qFilter = CslSchemeServiceHelper.genQueryFilter(param);
        dimFilter.and(qFilter);
        // CM and DI exclude the member numbered "Entity".
        if (isCM()|| isDI()) {
            dimFilter.and(new QFilter("number", "!=", "Entity"));
        }
    }
    
    protected TreeModel<SimpleTreeNode> getVirtualTreeModel() {
       // The model is built once per dimension cache key with the "multiSelAccount" suffix. It
       // hangs the dimension's full member tree under a virtual root "0", and its children are
       // sorted by dseq on every call.
       String dimNum = getPageCache().get("mnumber");
       final String modelNumber = MemberReader.findModelNumberById(getModelId());
       String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNumber, dimNum) + "multiSelAccount";
       TreeModel<SimpleTreeNode> treeModel = GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey, () -> {
             IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
             SimpleTreeNode virtualNode = new SimpleTreeNode("0", ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
             TreeModel<SimpleTreeNode> rootModel = new TreeModel<>(virtualNode);
             buildTreeModel(root, virtualNode);
             return rootModel;
          });
       sortNode(treeModel.getRoot());
       return treeModel;
    }
    
    private void sortNode(SimpleTreeNode node) {
       if (!node.isLeaf()) {
          // Sorts by the "dseq" detail value, which constructSimpleTreeNode stores for every node.
          Collections.sort(node.getChildren(), Comparator.comparingInt(c -> (int)((SimpleTreeNode)c).getDetailData().get("dseq")));
          for (ITreeNode<Object> child : node.getChildren()) {
             sortNode((SimpleTreeNode)child);
          }
       }
    }
    
    private void buildTreeModel(IDNumberTreeNode currNode, SimpleTreeNode rootNode) {
       // Builds the tree depth-first: each source node gets a copy appended under its parent's
       // copy before its own children are copied.
       SimpleTreeNode simpleChildNode = constructSimpleTreeNode(currNode);
       rootNode.addChild(simpleChildNode);
       currNode.getChildren().forEach(c -> buildTreeModel(c, simpleChildNode));
    }
    
    private SimpleTreeNode constructSimpleTreeNode(IDNumberTreeNode node) {
       // The id is stored as a string. The name uses "number + SEPARATOR + name", so search
       // matches on both the number and the name.
       SimpleTreeNode snode = new SimpleTreeNode("" + node.getId(), node.getNumber() + SEPARATOR + node.getName());
       snode.setNumber(node.getNumber());
       snode.setStoragetype(node.getStorageType().index);
       snode.getDetailData().put("dseq", node.getdSeq());
       return snode;
    }
    
    private TreeNode initTreeByVirtualModel() {
       // Loads the view tree down to the dimension's root member, the member whose number equals
       // the dimension number.
       String dimNum = getPageCache().get("mnumber");
       TreeView mTree = (TreeView)this.getControl("membertreeap");
       final String modelNumber = MemberReader.findModelNumberById(getModelId());
       IDNumberTreeNode accountMember = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
       return loadTreeNode4Virtual(mTree, "" + accountMember.getId());
    }
    
    private TreeNode loadTreeNode4Virtual(TreeView mTree, String pNodeId) {
       // loadtoNode returns the view tree built for the requested node together with the set of
       // expanded ids. Both are cached below, along with a flat member list.
       TreeModel<SimpleTreeNode> treeModel = getVirtualTreeModel();
       Pair<TreeNode, Set<String>> nodePair = treeModel.loadtoNode(mTree, pNodeId);
       
       List<Map<String,String>> memberList = new ArrayList<>(16);
       // Walks up to 9999 levels and builds a flat map for every node except the virtual root,
       // using the same keys as getMemberList. A node without a parent gets parent id "0".
       nodePair.getLeft().iterate(9999, n -> {
          if(!"0".equals(n.getId())){
       	  Map<String,String> map = new HashMap<>(8);
	          SimpleTreeNode node = (SimpleTreeNode)treeModel.getDict().get(n.getId());
	          map.put("id",node.getId());
	          map.put("number",node.getNumber());
	          map.put("name",node.getName());
	          map.put("parentid", node.getParent()!=null?node.getParent().getId():"0");
	          map.put("storagetype", node.getStoragetype()==null?null:node.getStoragetype());
	          memberList.add(map);
          }
       });
       
    // The flat list is collected before the "filter" parameter trims the view tree. MoveMember
    // applies that filter again when members are added in member mode.
    List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
    if(filter != null) {
    	Set<String> filterSet = new HashSet<>(filter);
    	BCMTreeUtils.filterTree(nodePair.getLeft(), p ->filterSet.contains(p.getId()));
    }
    this.getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
    this.getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(nodePair.getRight()));
    this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(nodePair.getLeft()));
       return nodePair.getLeft();
    }
    
    private boolean isVirtualModel() {
       // The lazily loaded tree is used only for member mode on the account dimension.
       String val = (String)getModel().getValue(CHOOSE_REDIO_ID);
       String entityName = getPageCache().get("membermodel");
       return val.equals("10") && "bcm_accountmembertree".equals(entityName);
    }

	protected void initTree(TreeView tree) {
		// The range combo is enabled here first, because custom-property mode may disable it again
		// below.
		this.getView().setEnable(Boolean.TRUE, new String[]{MEMRANGDE_COMBO});
		String val = (String)this.getModel().getValue(CHOOSE_REDIO_ID);
		String dimensionId = this.getPageCache().get("dimension");
		String modelId = this.getPageCache().get("modelid");
		// Puts the model id into ThreadCache only if no value is there yet.
		if (ThreadCache.get("getModelId") == null) {
			if(StringUtils.isNotEmpty(modelId)){
				ThreadCache.put("getModelId", LongUtil.toLong(modelId));
			}
		}
		TreeNode rootNode;
		// The virtual path caches "memberlist" itself in loadTreeNode4Virtual. The other paths
		// cache it at the end of this branch.
		if(isVirtualModel()) {
		   rootNode = initTreeByVirtualModel();
		} else {
		   List<Map<String, String>> memberList;
		   if (val.equals("10")) {
		      String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimensionId));
		      // The intercompany dimension returns early unless the form is the per-member
		      // variant. The tree then stays empty, and "treeroot" is not updated.
		      if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && !getView().getEntityId().equals("bcm_multiplememberf7b_per")){
		         return;
		      }
		      DynamicObjectCollection dcs = getPresetMemberDoc(dimensionId);
		      // A JSON set of scenario ids narrows period members to the periods those scenarios
		      // are configured with.
		      String temp = (String)getView().getFormShowParameter().getCustomParam("scenario");
		      if(temp != null) {
		         Set<Long> scenarios = (Set<Long>)SerializationUtils.fromJsonString(temp, Set.class);
		         if(!scenarios.isEmpty()) {
		            checkSPConfig(scenarios, dcs);
		         }
		      }
		      // Parent-to-children links are built from the full query result, before any
		      // permission filtering, so the permission checks below can use them.
		      Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
		      memberList = getMemberList(dcs, "id", "number", "name", "parent", "storagetype", null);
		      // 添加不进行权限过滤判断
		      if(getView().getFormShowParameter().getCustomParam("isNotPermFilterF7") == null) {
		         // The permission service filter runs unless isNotPermFilterF7 is passed. In
		         // grant-permission mode a second, grant-based filter also applies.
		         delNoPermMember(memberList, relationMap, LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
		      }
		      if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm"))
		            && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
		         delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId), false);
		      }
		   } else if (val.equals("20")) {
		      // Custom-property mode lists property values, using "parentid" as the parent column
		      // and keeping propertyid.
		      this.getPageCache().remove(PERM_MAP);
		      DynamicObjectCollection dcs = getCustomMemberDoc(dimensionId);
		      memberList = getMemberList(dcs, "id", "number", "name", "parentid", null, "propertyid");
		      // The float-setting template also gets an "unassigned" entry at the top level.
		      if (isBcm()&&"bcm_template_floatsetting".equals(this.getView().getParentView().getEntityId())) {//浮动设置添加未指定选项
		         Map<String, String> nullMember = new HashMap<>(8);
		         nullMember.put("id", SystemVarsEnum.PR_NONE.getId());
		         nullMember.put("number", SystemVarsEnum.PR_NONE.getNumber());
		         nullMember.put("name", SystemVarsEnum.PR_NONE.getName());
		         nullMember.put("parentid", "0");
		         nullMember.put("storagetype", null);
		         nullMember.put("propertyid", null);
		         memberList.add(nullMember);
		      }
					// 权限管控，获取有权限成员
					if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
							// Grant-permission mode removes values the user is not granted, with
							// the relation built from the value rows.
							Map<Long, List<Long>> relationMap = buildPCRelation(dcs);
							delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId), true);
						}
		   		getView().setEnable(Boolean.valueOf(showRange()), new String[] { MEMRANGDE_COMBO });
		   } else if (val.equals("40")) {
		      // System variables are sorted by dseq, and only those whose numbers appear in the
		      // isShowSystemVariables list are kept.
		      String entityName = getPageCache().get("membermodel");
		      Map<Long, IDNumberTreeNode> dimVars = MemberReader.getDimVariables(entityName);
		      List<Map.Entry<Long, IDNumberTreeNode>> entryList = new ArrayList<>(dimVars.entrySet());
		      Collections.sort(entryList, Comparator.comparingInt(c -> c.getValue().getdSeq()));
		      List<String> vars = (List<String>)getFormCustomParam("isShowSystemVariables");
		      memberList = new ArrayList<>(8);
		      for (Map.Entry<Long, IDNumberTreeNode> entry : entryList) {
		         IDNumberTreeNode dim = entry.getValue();
		         if(!vars.contains(dim.getNumber())) {
		            continue;
		         }
		         Map<String, String> sysMember = new HashMap<>(8);
		         sysMember.put("id", String.valueOf(dim.getId()));
		         sysMember.put("number", dim.getNumber());
		         sysMember.put("name", dim.getNumber() + SEPARATOR + dim.getName());
		         sysMember.put("parentid", "0");
		         sysMember.put("storagetype", null);
		         sysMember.put("propertyid", null);
		         memberList.add(sysMember);
		      }
		   } else {
		      // Any other radio value lists the common fields of the member model.
		      memberList = CreateCommonFieldUtil.getMembList(getPageCache().get("membermodel"));
		   }
		   // Every non-virtual tree hangs under a synthetic root "0".
		   rootNode = new TreeNode();
		   rootNode.setId("0");
		   rootNode.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
		   // With the default level-then-dseq order, the first preset member is a top-level one,
		   // and its parentid tells setEntryNode which parent to start from. An empty list uses
		   // "0".
		   final String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
		   // With ROOTID in member mode, the tree starts from the root member's parent, so the
		   // root member itself becomes the top node. If the lookup fails, headId is used.
		   if (val.equals("10") && getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
		      long rootId = (long)getView().getFormShowParameter().getCustomParam(ROOTID);
		      DynamicObject oo = QueryServiceHelper.queryOne(getPageCache().get("membermodel"), "parent.id", 
		            new QFilter[] { new QFilter("id", "=", Long.valueOf(rootId)) });
		      if (oo != null) {
		         String string = oo.getString("parent.id");
		         setEntryNode(rootNode, memberList, string);
		      } else {
		         setEntryNode(rootNode, memberList, headId);
		      }
		   } else {
		      setEntryNode(rootNode, memberList, headId);
		   }
			// The "filter" parameter trims only the member tree. If filterTree returns null, an
			// empty "all members" root is used.
			List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
			if (filter != null && val.equals("10")) {
		      rootNode = BCMTreeUtils.filterTree(rootNode, p -> filter.contains(p.getId()));
			}
			
		   if (rootNode == null) {
		      rootNode = new TreeNode();
		      rootNode.setId("0");
		      rootNode.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
		   }
	 
		   tree.addNode(rootNode);
		// Some member models expand only the root and its direct children; the others open every
		// node.
		if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))){
			// 只展开根节点和第二层
			tree.expand(rootNode.getId());
			if (rootNode.getChildren() != null)
				rootNode.getChildren().forEach(c -> tree.expand(c.getId()));
		} else {
		 	// 展开全部，系统原默认样式
			BCMTreeUtils.spreadAllNode(rootNode);
		}
		//下面数据回显时，需要
		   this.getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
		}
		// The cached root is what the search, navigation and check-restore code read later.
		this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(rootNode));
	}

	private Map<Long, List<Long>> buildPCRelation(DynamicObjectCollection dcs) {
		// Maps each parentid to the ids of its children: rows (5, p1) and (6, p1) give {1: [5,
		// 6]}.
		Map<Long, List<Long>> relationMap = new HashMap<>();
		dcs.forEach(p -> {
			long id = p.getLong("id");
			long parentId = p.getLong("parentid");
			if (relationMap.get(parentId) != null) {// 父节点集合包含本次父节点
				relationMap.get(parentId).add(id);// 添加子节点
			} else {
				List<Long> children = new ArrayList<Long>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

	private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, Long dimId, Boolean isCustomProp) {
		// Model admins keep every member, and the "rootuser" page-cache flag is set.
		Long modelId = LongUtil.toLong(this.getPageCache().get("modelid"));
		if (MemberPermHelper.isModelAdmin(modelId)) {
			this.getPageCache().put("rootuser", "true");
			return;
		}
		String entityName = getPageCache().get("membermodel");
		// Custom-property checks use the property-value entity rather than the member model.
		if (isCustomProp) {
			entityName = "bcm_definedpropertyvalue";
		}
		Set<String> grantPerm = GrantPermUtil.getGrantPerm(modelId, dimId, isCustomProp);
		Iterator<Map<String, String>> permIt = memberList.iterator();
		while (permIt.hasNext()) {
			Map<String, String> map = permIt.next();
			// Each member is kept or removed according to the grant set and the parent-to-children
			// relation.
			if (!GrantPermUtil.memberCanShow(modelId, entityName, grantPerm, LongUtil.toLong(map.get("id")), relationMap)) {
				permIt.remove();
			}
		}

	}

	private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
		// Delegates to BCMTreeUtils, which builds child nodes starting from headId.
		BCMTreeUtils.setEntryNode(membertree, menberList, headId);
	}

	private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, long modelId,
			long dimId) {
		// Admins keep every member; for everyone else, the permission service decides each member
		// using the parent-to-children relation.
		PermissionService service = PermissionServiceImpl.getInstance(modelId);
		if(service.isAdmin()) {
			return;
		}
		Iterator<Map<String, String>> member = memberList.iterator();
		while (member.hasNext()) {
			Map<String, String> map = member.next();
			if (!service.memberCanShow(dimId, LongUtil.toLong(map.get("id")), relationMap)) {
				member.remove();
			}
		}
	}

	protected List<Map<String, String>> getMemberList(DynamicObjectCollection docs, String id, String pnumber,
			String pname, String pparentid, String pstoragetype, String property) {
		// Turns each query row into the map that the tree and move2right expect. The column names
		// are passed in, so preset and custom-property rows share one format.
		List<Map<String, String>> memberList = new ArrayList<>(docs.size());
		if (docs != null && !docs.isEmpty()) {
			for (DynamicObject doc : docs) {
				Map<String, String> memberMap = new HashMap<>(10);
				memberMap.put("id", doc.getString(id));
				memberMap.put("number", doc.getString(pnumber));
				// The name is stored as "number + SEPARATOR + name"; the tree shows this text, and
				// searchNode and move2right split it.
				memberMap.put("name", doc.getString(pnumber) + SEPARATOR + doc.getString(pname));
				memberMap.put("parentid", doc.get(pparentid).toString());
				memberMap.put("storagetype", pstoragetype == null ? null : doc.getString(pstoragetype));
				memberMap.put("propertyid", property == null ? null : doc.getString(property));
				memberMap.put("level",doc.getString("level"));
				memberMap.put("dseq",doc.getString("dseq"));
				// isleaf is recorded only when the rule flag is set, for getSelectMembers to test.
				Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
				if(ruleFlag != null && Boolean.parseBoolean(ruleFlag.toString())){
					memberMap.put("isleaf",doc.getString("isleaf"));
				}
				memberList.add(memberMap);
			}
		}
		return memberList;
	}

	/**
	 * 获取当前模型下维度所对应的成员数据
	 *
	 * @param dimensionId
	 * @return
	 */
	protected DynamicObjectCollection getPresetMemberDoc(String dimensionId) {
		// Preset members of the model and dimension, excluding removed and disabled members,
		// ordered by getPresetMemberOrder.
		String entityName = getPageCache().get("membermodel");
		String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
		long modelId = this.getModelId();

		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
		filter.and(new QFilter("status", "not in", Lists.newArrayList(OrgStoreStatusEnum.REMOVE.getValue(),OrgStoreStatusEnum.DISABLE.getValue())));
		// Scheme and permission conditions apply only to the entity dimension.
		this.addCslSchemeFilter(filter);
		
		// ROOTID limits the result to the subtree, using the root's longnumber from the
		// MemberReader cache. An empty longnumber adds no condition.
		if (this.getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
			long rootId = (long) this.getView().getFormShowParameter().getCustomParam(ROOTID);
			IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, rootId);
			String longNumber = member.getLongNumber();
			if (StringUtils.isNotEmpty(longNumber)) {
				filter.and(new QFilter("longnumber", "like", longNumber + "!%"));
				filter.or(new QFilter("id", "=", rootId));
			}
		}

		//bcm才有的情况
        if(isBcm()){
        	// Unlike queryMember, the exchange-rate plan filter here is skipped for both parent
        	// forms in initRateOrgViews.
        	Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");
        	String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
			if (isExchangeRate == null && !initRateOrgViews.contains(parentFormId)) {
        		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter,entityName);
        	}
        }
		filterFyAndPeriod(filter, entityName);
		QFilter customFilter = getCustomFilter();
		if(customFilter!=null) {
		    filter.and(customFilter);
		}

		String orderBys = getPresetMemberOrder();
		if("bcm_entitymembertree".equals(entityName)){
			// Inner-trade template assignment and investment-elimination distribution keep only
			// non-leaf entity members.
			if (isBcm() && this.getView().getParentView() != null && ((Objects.equals("bcm_templateassign", this.getView().getParentView().getFormShowParameter().getFormId()) && Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), getView().getFormShowParameter().getCustomParam("templatetype")))
					|| Objects.equals("bcm_invelim_distribution", this.getView().getParentView().getFormShowParameter().getFormId()))) {//内部交易和投资抵消分配的模板，只保留非明细成员
				filter.and(new QFilter("isleaf","=","0"));
			}
            DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields,filter.toArray() , orderBys);
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // With year and period in customData, entity members are filtered by the merge
            // structure, using customData's sceneId directly.
            if(customData != null && customData.get("yearNum") != null && customData.get("periodId") !=null){
                FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), ((Long) customData.get("sceneId")).longValue(),
                        customData.get("yearNum").toString(), ((Long) customData.get("periodId")).longValue());
                EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
                OrgServiceHelper.dealNoMergeOrgList(orgs, getModelId(), (Long)customData.get("sceneId"),
                        (Long)customData.get("yearId"), (Long)customData.get("periodId"));
            }
			return orgs;
		}
		return QueryServiceHelper.query(entityName, selectFields, filter.toArray() , orderBys);
	}

	protected QFilter getCustomFilter() {
		// The "customFilter" parameter carries a serialized QFilter; without it, null means no
		// extra condition.
		String str = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
		if(str != null) {
			return QFilter.fromSerializedString(str);
		}
		return null;
	}

	/**
	 * 默认前端显示树视图的时候对成员进行order by，子类可重写改变默认order by
	 * @return
	 */
	protected String getPresetMemberOrder(){
	    // Subclasses may return another order; initTree's choice of headId relies on top-level
	    // members coming first.
	    return "level asc,dseq asc";
	}

	/**
	 * 财年和期间维度剔除系统变量成员
	 *
	 * @param filter
	 * @param membermodel
	 */
	protected void filterFyAndPeriod(QFilter filter, String membermodel) {
		// System-variable members are removed from fiscal-year and period dimensions.
		if ("bcm_fymembertree".equals(membermodel)) {
			filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
		}
		if ("bcm_periodmembertree".equals(membermodel)) {
			filter.and(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod", "LastPeriodX"}));
		}
	}

	/**
	 * 按场景配置的期间过滤期间成员，只保留配置的期间及其上级
	 * @param scenarios
	 * @param memberColls
	 */
    private void checkSPConfig(Set<Long> scenarios, DynamicObjectCollection memberColls) {

        // Collects the period ids configured on the given scenarios, then loads their longnumbers.
        QFilter filter2 =new QFilter("id", "in", scenarios.toArray());
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter2});
        List<Long> ids = new ArrayList<>();
        for(DynamicObject dot:col) {
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            sceneperiod.forEach(p -> {
                ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
            });
        }
        QFilter filter3 = new QFilter("id", "in", ids.toArray());
        DynamicObjectCollection realcol = QueryServiceHelper.query("bcm_periodmembertree", "id, longnumber", new QFilter[]{filter3});
        // A member is kept when its id is a configured period, or when its longnumber occurs
        // inside a configured longnumber. For configured "P!Q1!M01", members "P!Q1" and "P" are
        // kept. The test is a substring check, not a prefix check.
        memberColls.removeIf(meb -> {
            for(DynamicObject real:realcol)
                if(real.getLong("id") == meb.getLong("id") || real.getString("longnumber").contains(meb.getString("longnumber"))) {
                    return false;
                }
            return true;
        });
    }

	private DynamicObjectCollection getCustomMemberDoc(String dimensionId) {
		// Two steps: the ids of the dimension's custom properties, then all values of those
		// properties.
		DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionId);
		List<Long> ids = new LinkedList<>();
		for (DynamicObject dd : dcs) {
			ids.add(dd.getLong("id"));
		}
		return getDefinedPropertyValueByIds(ids.toArray());
	}

	private DynamicObjectCollection getDefinedPropertyByDimensionId(String dimensionid) {
		String selectFields = "id";
		QFilter fmodelid = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
		QFilter[] filters = new QFilter[] { fmodelid };
		return QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
	}

	private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids) {
		// Property values come back in the preset order so that, with the default order, top-level
		// values come first for the tree.
		String selectFields = "id,number,name,parentid,propertyid,level,dseq";
		QFilter modelId = new QFilter("propertyid", "in", ids);
		QFilter[] filters = new QFilter[] { modelId };
		String orderBys = getPresetMemberOrder();
		return QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters,orderBys);
	}

  protected void initEntryEntity() {
        // Fills the member-list panel's grid "entryentity", which is separate from the two
        // selection grids, with number and name. The members come from the range filter that
        // MemberListUtil builds for the chosen range value.
        this.getModel().deleteEntryData("entryentity");
        String entityName = getPageCache().get("membermodel");
        this.getModel().deleteEntryData("entryentity");
        QFilter range = MemberListUtil.buildFilter(getModelId(), entityName, this.getValue(MEMRANGDE_COMBO));
        if (range != null) {
            // A null range filter, or an empty result, leaves the panel empty.
            DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name", range.toArray());
            if (CollectionUtils.isNotEmpty(list)) {
                this.getModel().batchCreateNewEntryRow("entryentity", list.size());
                int row = 0;
                for (DynamicObject dyn : list) {
                    this.getModel().setValue("number", dyn.getString("number"), row);
                    this.getModel().setValue("name", dyn.getString("name"), row);
                    row++;
                }
            }
        }
    }

	/*
	 *
	 * 功能描述: 获取当前维度的根成员值
	 *
	 **/
	public String getTopMember() {
		// The top member is the dimension's member with parent 0. The OK handler uses it for
		// member-list rows.
		String entityName = this.getPageCache().get("membermodel");
		String dimension = this.getPageCache().get("dimension");
		QFilter qFilter = new QFilter("dimension", "=", LongUtil.toLong(dimension)).and("parent", "=", 0);
		DynamicObject object = QueryServiceHelper.queryOne(entityName, "id", qFilter.toArray());
		return object.getString("id");
	}
	
	/**
	 * 判断是否是报表的调用
	 * @return
	 */
	public boolean isBcm(){
	    // Callers are treated as BCM when the parent form id starts with "bcm_" or "di_".
	    String entityNumber = this.getView().getFormShowParameter().getParentFormId();
	    if(StringUtils.isNotEmpty(entityNumber) && (entityNumber.startsWith("bcm_") || entityNumber.startsWith("di_"))){
	        return true;
	    }
	    return false;
	}

}
