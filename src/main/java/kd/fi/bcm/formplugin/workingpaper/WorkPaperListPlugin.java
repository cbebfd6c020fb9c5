package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements TreeNodeClickListener so registerListener can add this plugin to the organization
 * tree and receive its clicks in treeNodeClick.
 */
public class WorkPaperListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
	
	/**
	 * The four dimension fields that are set up as leaf-only single-member F7s and whose changes
	 * are routed through propertyChangedDimUse; the model field is handled separately.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency");
	// 顶部查询
	private final static String ROWLLIST = "llist";
	/**
	 * Index into the JSON list of matching tree node ids kept under ROWLLIST; searchMember resets
	 * it to 0 and the previous/next buttons move it within the list bounds.
	 */
	private final static String LFOCUS = "lfocus";
	private final static String TREEVIEW_ENTITY = "treeview_entity";
	/**
	 * Page-cache key for the tree model written by initTree; searchMember and the previous/next
	 * buttons rebuild the tree from it instead of reloading members.
	 */
	private final static String CACHE_TREEORG = "cache_treeentity";
	/**
	 * Page-cache key for a serialized list of chosen org node ids; treeNodeClick moves the clicked
	 * id to the end, so the last entry is the current one that findCacheNode focuses after a
	 * rebuild.
	 */
	private final static String SELECTORGS = "selectorgs";
	/**
	 * Page-cache key for the focused org id; list building, batch export and permission checks
	 * read it, and tree resets remove it.
	 */
	private final static String ENTITYSELECTED_NODE_ID="entityselectedNodeId";
	private static final String STR_MODEL = "model";
	private static final String STR_SCENE = "scenario";
	private static final String STR_YEAR = "year";
	private static final String STR_PERIOD = "period";
	private static final String CURRENCY = "currency";
	/**
	 * Used both as the name of a form custom parameter and as a page-cache key; a non-null custom
	 * parameter makes afterCreateNewData take the initFromMergeControl path.
	 */
	private static final String MODEL_CACHE_KEY = "KEY_MODEL_ID";
	private static final String BILLLISTAP = "billlistap";
	private static final String SHOWORGTYPE_CACHE = "showorgtype";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_BATCHEXPORT = "btn_batchexport";
	
	/**
	 * Keys of the map built by getF7id and doPrepareDimensionAndMemberId, each mapped to the
	 * selected member id; the same map also maps member tree entity names to dimension ids.
	 */
	private static final String MODEL_F7ID = "modelf7id";
	private static final String SCENE_F7ID = "scenariof7id";
	private static final String YEAR_F7ID = "yearf7id";
	private static final String PERIOD_F7ID = "periodf7id";
	private static final String CURRENCY_F7ID = "currencyf7id";
	/**
	 * Prefix of the page ids given to opened working-paper tabs, returned by getMenuPagePrefix.
	 */
	private static final String PREFIX_ENT = "Prefix_Ent_";

	/**
	 * Columns kept visible in the list, matched against each column's toString value in
	 * beforeCreateListColumns.
	 */
	private static final Set<String> visableCol = Sets.newHashSet("fseq", "template.number", "template.name", "modifier.name", "modifytime");

	private static final String CTL_CSLSCHEME = "cslscheme";
	
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NUMBER = "number";
	private static final String SEARCH_BEFORE = "searchbefore";
	private static final String SEARCH_NEXT = "searchnext";
	
	protected static WatchLogger logger= BcmLogFactory.getWatchLogInstance(WorkPaperListPlugin.class);
	
	/**
	 * Binds the list control to bcm_reportlistentity and registers the four dimension fields as
	 * single F7s restricted to leaf members.
	 */
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.setBillFormId("bcm_reportlistentity");
		Map<String,SingleF7TypeEnum> map = new HashMap<>();
		this.asMapF7toType(new ArrayList(dimKeys), SingleF7TypeEnum.LEAF,map);
		this.initSingleMemberF7(map);
	}
	/**
	 * @description 选项 是否启用单选数据成员F7标识
	 * @return boolean
	 */
	@Override
    public boolean isSingleF7() {
		return true;
	}
	
	/**
	 * Wires the tree click, the previous/next search buttons, the search box and the consolidation
	 * scheme F7 to this plugin.
	 */
	public void registerListener(EventObject e) {
	    super.registerListener(e);
		TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
		
		orgTreeView.addTreeNodeClickListener(this);
		
		//上下翻动
		addClickListeners(SEARCH_BEFORE,SEARCH_NEXT);
		//查找
		Search sl = this.getControl("entitysearchap");
		// An empty search text clears the cached hit list, so the previous/next buttons then ask
		// for a search first; other text is lower-cased and trimmed before matching node names.
		sl.addEnterListener(new SearchEnterListener() {
			public void search(SearchEnterEvent event) {
				if(event.getText()==null || "".equals(event.getText())) {
				    getPageCache().put(ROWLLIST, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}else {
				    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(),true);
				}
			}
		});
		
		// Needed so beforeF7Select runs for the scheme field.
		BasedataEdit edit = (BasedataEdit) this.getView().getControl("cslscheme");
        edit.addBeforeF7SelectListener(this);
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
	    super.beforeF7Select(e);
	    // Only the consolidation scheme F7 is narrowed, by hiding the scheme numbered
	    // DefaultRateScheme; other F7s keep the inherited filtering.
	    if (((BasedataEdit) e.getSource()).getKey().equals("cslscheme")) {
	        e.addCustomQFilter(new QFilter("number", "!=", "DefaultRateScheme"));
	    }
    }
	
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		// A column stays visible only if listed in visableCol; setVisible takes 1 to show and 0 to
		// hide.
		for (IListColumn listColumn : columns) {
			if(!visableCol.contains(listColumn.toString()))
				listColumn.setVisible(0);
			else
				listColumn.setVisible(1);
		}
		args.setListColumns(columns);
	}
	
	/**
	 * Fills the selectors from custom parameters model, selectedOrgid, scenario, year and period,
	 * which must be present; selectedOrgid is stored as a one-element SELECTORGS list so
	 * findCacheNode focuses that org once the tree is built.
	 */
	private void initFromMergeControl() {
		FormShowParameter params = this.getView().getFormShowParameter();
		Map<String,Object> customParams=params.getCustomParams();
		this.getModel().beginInit();
		this.getModel().setValue(STR_MODEL, customParams.get(STR_MODEL));
		setCslschemeValue(customParams.get("selectedOrgid").toString());
		this.getModel().setValue(STR_SCENE, customParams.get(STR_SCENE));
		this.getModel().setValue(STR_YEAR, customParams.get(STR_YEAR));
		this.getModel().setValue(STR_PERIOD, customParams.get(STR_PERIOD));
		setCurrencyValue();
		List<String> selectnodes = new ArrayList<>();
		selectnodes.add(customParams.get("selectedOrgid").toString());
		getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
		this.getModel().endInit();
		// The tree comes before the list because initTree stores the focused org id that
		// doPrepareReportList needs.
		this.refreshTree(null);
		this.refreshBillList(this.getF7id(null));
		this.checkGradeOrgScheme();
	}

	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		//组织树的展示类型
		String showType = (String) this.getModel().getValue("showorgtype");
		// Show type "4" is the fallback when the field is empty; it is cached because refreshTree
		// reads the type from the page cache, not from the field.
		getPageCache().put("showorgtype",  showType != null ? showType : "4");
				
		// A model id passed in by the opening form replaces the restore of the user's last
		// selection.
		Object modelIdStr = getFormCustomParam(MODEL_CACHE_KEY); 
		if(modelIdStr !=null) {
			this.initFromMergeControl();
			return;
		}
		List<String> dimList = new ArrayList(dimKeys);
		
		//按用户选择初始化维度
		this.refreshBillByUserSelect(dimList,false);
		String modelId = getPageCache().get(MODEL_CACHE_KEY);
		if (!StringUtils.isEmpty(modelId)) {
			//初始化合并方案
			initCslschemeValue(modelId, false);
			// A passed org id selects that org and its consolidation scheme; the base currency is
			// forced only when the page was not opened from the guide page.
			String selectOrgid = (String) getFormCustomParam("selectedOrgid");
			if (!StringUtil.isEmptyString(selectOrgid)) {
				//指定了组织
				setCslschemeValue(selectOrgid);
				if(!GuidePageUtils.isFromGuide(this.getView())) {
					//不是从引导过来的，则设置默认的币种
					setCurrencyValue();
				}
				this.refreshTree(null);
			} else {
				// Without an org id the tree is built for the cached model id and findCacheNode
				// falls back to the user's saved org.
				this.refreshTree(Long.valueOf(modelId));
			}
		} else {
			setCslschemeValue(null);
			this.refreshTree(null);
		}
		// The list is built after the tree so it uses the org that initTree focused; the org label
		// display type is then restored from the user's saved choice.
		this.refreshBillList(this.getF7id(null));
		this.checkGradeOrgScheme();
		WorkPaperUtil.updateOrgDisplay(this.getView(), WorkPaperUtil.getOrgDisplayFromUserSelect(ModelUtil.queryApp(getView()), getModelId()));
		
	}
	/**
	 * 获取本位币id并设为页面的默认币种.
	 */
	private void setCurrencyValue() {
		//添加EC币种默认查询
		DynamicObject ecCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
				new QFilter[] {
				new QFilter("model","=" ,this.getFormCustomParam(MODEL_CACHE_KEY)),
				new QFilter("number","=", CurrencyEnum.EC)});
		this.getModel().setValue("currency", ecCurrency.getLong("id")); 
	}
	/**
	 * Resolves the org id in the entity dimension of the current model; only when the node exists
	 * does it cache the id, save it as the user's entity choice and copy the node's cslscheme.id
	 * into the scheme field, so an unknown or null id changes nothing.
	 */
	private void setCslschemeValue(Object selectOrgid) {
	    if (selectOrgid != null) {
            IDNumberTreeNode node = BcmThreadCache.findNodeById(getModelNumber(), DimTypesEnum.ENTITY.getNumber(),
                LongUtil.toLong(selectOrgid));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                // This key differs from ENTITYSELECTED_NODE_ID, which initTree sets later from
                // findCacheNode.
                getPageCache().put("selectedNodeId", selectOrgid.toString());
                UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrgid);
                this.getModel().setValue(CTL_CSLSCHEME, node.getProperty("cslscheme.id"));
            }
        }
	}
	
	//拦截列表链接点击，改为打开工作底稿页面
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Opening happens first and the default link action is cancelled; the view logging that
		// follows runs inside a catch, so a logging failure is only written to the logger.
		super.billListHyperLinkClick(args);
		
		//打开页面（当前选中行）
		this.openMultTabReportProcessPage();
		args.setCancel(true);
		HashMap<String, ArrayList<Object>> map = null;
		try {
			//增加写入日志
			 map = getlogMessageMap();
			 Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			 while (iterator.hasNext()) {
					ArrayList<Object> value = iterator.next().getValue();
					// Index 1 is the template number and index 2 the template name, as filled by
					// getlogMessageMap; index 0, the entity name, is not used in the message.
					String number = (String)value.get(1);
					String name = (String)value.get(2);
					writeLog(ResManager.loadKDString("\u67e5\u770b", "WorkPaperListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]),
							 String.format(ResManager.loadKDString("%1$s %2$s\uff0c\u67e5\u770b\u6210\u529f", "WorkPaperListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), number,name));
				}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	/**
     * 查找当前用户无权限的工作底稿
     * 
     * @return List<Long>
     */
    private List<Long> getNoPermList() {
        boolean superUser = SuperUserCache.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        if (!superUser) {
            boolean ifUserHasRootPermByModel = MemberPermHelper
                    .ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            if (!ifUserHasRootPermByModel) {
                ArrayListMultimap<String, Long> map = PermClassEntityHelper
                        .getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
                return map.get("1");
            }
        } 
        return new ArrayList<>();
       
    }
	/**
	 * 获取选中数据的实体名称、模板编码和模板名称，用于写日志
	 * 
	 */
	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
		//获取选中的行数据
		ArrayList<Object> selectIdList = new ArrayList<>();
		BillList billlistap = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
		//k-id v-{实体名称，模板编码，模板名称}
		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list = new ArrayList<>();
			list.add(dynamicObject.getString("entity.name"));
			list.add(dynamicObject.getString("template.number"));
			list.add(dynamicObject.getString("template.name"));
			map.put(dynamicObject.getPkValue().toString(),list);
		}
		
		return map;
	}

	@Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
		this.openMultTabReportProcessPage();
		evt.setCancel(true);
	}
	/**
	 * 双击行或点击链接，打开工作底稿页面
	 */
	private void openMultTabReportProcessPage() {
		//获取报表分录的id和部分特定信息，供界面显示用
        DynamicObject[] templates = this.getSelectTemplates();
        if (templates == null) {
            return;
        }
        StringBuilder notificationMessage = new StringBuilder();
        List<DynamicObject> finList = new ArrayList<DynamicObject>();
        // 增加权限判断，当前用户对选中工作底稿是否有权限
        List<Long> noPermIds = getNoPermList();
        for (DynamicObject  dyo : templates) {
            if (null != dyo && "0".equals(dyo.getString("template.status"))) {
                notificationMessage.append(dyo.getString("template.number")).append("\u3001");
            } else {
                finList.add(dyo);
            }
            if(dyo == null){
                return;
            }
            if (null != noPermIds && noPermIds.contains(dyo.getLong("template.id"))) {
                 throw new KDBizException(String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u5de5\u4f5c\u5e95\u7a3f\u6a21\u677f\u5df2\u8bbe\u7f6e\u65e0\u6743\u4e0d\u80fd\u6253\u5f00\uff0c\u8bf7\u70b9\u51fb\u5237\u65b0\u3002", "WorkPaperListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),dyo.getString("template.number")));
            }
        }
        
        // The separator appended after every number is removed once from the end, e.g. "A1、B2、"
        // becomes "A1、B2".
        if (null!=notificationMessage && notificationMessage.length() > 0) {
            this.refreshBillList(this.getF7id(null));
            notificationMessage = notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("\u3001"));
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u5de5\u4f5c\u5e95\u7a3f\u6a21\u677f\u5df2\u7ecf\u88ab\u7981\u7528\uff0c\u4e0d\u80fd\u6253\u5f00\u9875\u9762\uff0c\u5982\u9700\u6253\u5f00\u8bf7\u5c06\u8be5\u6a21\u677f\u72b6\u6001\u6539\u4e3a\u542f\u7528\u3002", "WorkPaperListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                    notificationMessage));
        }

        //按组织分组、按模板编码排序后逐组打开
        TreeMultimap<Long, DynamicObject> sortMap = this.sortTemplates(finList);
        if(sortMap != null) {
        	sortMap.keySet().forEach(e -> { 
        		this.handleOpenFinTemplate(sortMap.get(e));
        		});
        }
    }
	
	/**
	 * Builds one postman from the first template and adds a pair per template: template id to
	 * report id when the postman sorts by entity, else entity id to report id. A tab whose page id
	 * matches is reused, with every plugin that implements IIncreaseReportTab given the postman;
	 * otherwise a bcm_workpaper tab is opened with the selection as custom parameters.
	 */
	private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
		AbstractReportPostman postman = null;
		for (DynamicObject template : templates) {
			if (postman == null)
				postman = ReportPostmanFactory.getReportPostman(true, template);
			if (postman.isSortByEntity()) {
				postman.addPair(template.get("template.id"), template.get("report.id"));
			} else {
				postman.addPair(template.get("entity.id"), template.get("report.id"));
			}
		}

		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		if (postman != null) {
			// The page id decides reuse: the same tab key, list page and dimension members give
			// the same id, so a second open lands in the existing tab.
			String menuPageID = getMenuPageId(postman);
			if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
				IFormView childFormView = mainPageView.getView(menuPageID);
				childFormView.activate();

				FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
				AbstractReportPostman pm = postman;
				pluginProxy.getPlugIns().forEach(e -> {
					if (IIncreaseReportTab.class.isAssignableFrom(e.getClass()))
						IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
				});

				// Sends the pending actions of the reused tab with this page's response so the
				// activation and added tabs show up.
				this.getView().sendFormAction(childFormView);
			} else {
				final FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setPageId(menuPageID);
				formShowParameter.setFormId("bcm_workpaper");
				String moduleName = ResManager.loadKDString("\u5de5\u4f5c\u5e95\u7a3f", "WorkPaperListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
				String caption = getOpenFormCaption(postman);
				formShowParameter.setCaption(moduleName + " : " + caption);
				formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
				formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
				// 填充合并方案ID
				formShowParameter.setCustomParam("schemeId", ((DynamicObject) this.getModel().getValue(CTL_CSLSCHEME)).getLong("id"));
				// 填充合并方案编码
				formShowParameter.setCustomParam("schemeNum", ((DynamicObject) this.getModel().getValue(CTL_CSLSCHEME)).getString("number"));
				// 填充年ID
				formShowParameter.setCustomParam("yearId", ((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
				// 填充期间ID
				formShowParameter.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
				// 填充年number
				formShowParameter.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue(STR_YEAR)).get("number"));
				// 填充期间number
				formShowParameter.setCustomParam("periodNum", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).get("number"));
				// 填充情景id
				formShowParameter.setCustomParam("scenarioId", ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"));
				formShowParameter.setCustomParam("model", ((DynamicObject) this.getModel().getValue(STR_MODEL)).getLong("id"));

				// The first template stands for the group, because sortTemplates groups rows by
				// entity id and every template in the collection shares that entity.
				DynamicObject[] templateArray = templates.toArray(new DynamicObject[0]);
				formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
				formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));

				formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
				// With a parent view the tab is shown through the parent and the parent's actions
				// are sent along; otherwise this view shows it directly.
				if (parentView == null) {
					this.getView().showForm(formShowParameter);
				} else{
					formShowParameter.setParentPageId(parentView.getPageId());
					formShowParameter.setParentFormId(parentView.getEntityId());
					parentView.showForm(formShowParameter);
					this.getView().sendFormAction(parentView);
				}
			} 
		}
	}
	
	/**
	 * Queries the row whose id is the postman's sort view key from the postman's sort entity and
	 * returns its name as the tab caption; year, period and scenario are read to build the
	 * merge-structure filter parameters.
	 */
	private String getOpenFormCaption(AbstractReportPostman pm) {
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
                new QFilter[] {new QFilter("id", "=", pm.getSortViewPK())});

        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        
        // 按合并结构过滤组织
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);
        return entity.getString("name");
    }
	
	/**
	 * Example: a postman sorted by entity with entity key 101 gives "Prefix_Ent_" + "101" + this
	 * page id + "S1-Y1-P1-C1", where the tail comes from isolationByPageFilterInfo.
	 */
	private String getMenuPageId(AbstractReportPostman pm) {
		return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
		+ this.getView().getPageId() + this.isolationByPageFilterInfo(pm);
	}
	
	/**
	 * 根据页面环境信息隔离菜单页面
	 * @param pm
	 * @return
	 */
	private String isolationByPageFilterInfo(AbstractReportPostman pm) {
		final String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString("number");
		List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
				MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
				MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
				MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
		return Joiner.on('-').join(otherDim);
	}
	
	/**
	 * 菜单页面id的前缀
	 * @return
	 */
	private String getMenuPagePrefix()  {
		return PREFIX_ENT;
	}

	/**
	 * Keys are entity ids in natural order and values are ordered by template number; TreeMultimap
	 * keeps values in a sorted set, so two rows with the same entity and template number keep only
	 * one. Rows with no template number are skipped, and when none remain the user is told to
	 * refresh and null is returned.
	 */
	private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
		if (templates.isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> cp = (d1, d2) -> {
            return d1.getString("template.number").compareTo(d2.getString("template.number"));
        };
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
        	if (e.getString("template.number") != null)
        		multiMap.put(e.getLong("entity.id"), e);
        });
        if (multiMap.size() == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("\u8be5\u6a21\u677f\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u540e\u91cd\u8bd5\u3002", "WorkPaperListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return null;
        }
        return multiMap;
    }

	/**
	 * Selected primary keys are cached first, in selection order, because showMultiBatchExportView
	 * reorders the queried templates by this cached list.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_REFRESH: {
			// Refresh rebuilds the tree before the list so the regenerated rows use the newly
			// focused org.
			this.refreshTree(null);
			this.refreshBillList(this.getF7id(null));
			break;
		}
		case BTN_BATCHEXPORT: {
			showMultiBatchExportView(itemKey);
			break;
		}
        case "btn_number":
        case "btn_name":
        case "btn_simple":
        case "btn_numname":
        case "btn_numsimple": {
            // The five display buttons share one path: the choice is saved per model and app, the
            // tree labels are updated and the change is logged.
            DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(itemKey);
            //保存用户选择
            WorkPaperUtil.saveUserSelect(getModelId(), displayTypeEnum, ModelUtil.queryApp(getView()));
            WorkPaperUtil.updateOrgDisplay(this.getView(), displayTypeEnum);
            //记录日志
            this.writeLog(OpItemEnum.ORGDISPLAY.getName(), String.format(ResManager.loadKDString("%s\uff0c\u8bbe\u7f6e\u6210\u529f",
                "WorkPaperListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), displayTypeEnum.getText()));
            break;
       }
		default:
			break;
		}
	}
	
	/**
	 * Keeps the PKS cache in line with the current selection for the export ordering.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
	}

	/**
	 * Opens the batch export form, or the batch print form when called with btn_batchprint.
	 * Scenario is required; year, period, currency and scheme are sent as 0 when empty, and a
	 * concrete org must be focused.
	 */
	public void showMultiBatchExportView(String key) {
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject cslSchemDy = (DynamicObject) getModel().getValue("cslscheme");
		if (sceneDy == null)
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u60c5\u666f", "WorkPaperListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));

		FormShowParameter fm = new FormShowParameter();
		fm.setParentFormId(this.getView().getFormShowParameter().getFormId());
		if ("btn_batchprint".equals(key)) {
			fm.setFormId("bcm_reportlistmultiprint");
		} else
			fm.setFormId("bcm_reportlistmultiexport");
		fm.setCustomParam("KEY_MODEL_ID", this.getModelId());
		fm.setCustomParam(STR_SCENE, sceneDy.getLong("id"));
		fm.setCustomParam(STR_YEAR, yearDy == null ? 0L : yearDy.getLong("id"));
		fm.setCustomParam(STR_PERIOD, periodDy == null ? 0L : periodDy.getLong("id"));
		fm.setCustomParam(CURRENCY, cyDy == null ? 0L : cyDy.getLong("id"));
		fm.setCustomParam(CTL_CSLSCHEME, cslSchemDy == null ? 0L : cslSchemDy.getLong("id"));
		DynamicObject orgDy = this.getSelectedEntity();
		DynamicObject[] temps = getSelectTemplates();
		if(temps == null) {
			fm.setCustomParam("selecttemplate", new Long[] { 0L });
		} else {
			// Puts the queried templates back into the cached selection order, e.g. selected keys
			// [7, 3] with query result [3, 7] give [7, 3], so the export receives template ids in
			// the order the user picked rows.
			Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));
	        DynamicObject[] sortTemps = new DynamicObject[temps.length];
	        Map<Long, DynamicObject> dyMaps = Arrays.stream(temps).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
	        for (int i = 0; i < pks.length; i++)
	        	sortTemps[i] = dyMaps.get(pks[i]);
	        
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(sortTemps, "template.id");
			// The single element 0 is sent when no template ids result.
			fm.setCustomParam("selecttemplate", (ids == null || ids.length == 0) ? new Long[] { 0L } : ids);
		}
		// The org member numbered "Entity" and a missing selection are both rejected; this check
		// runs after the template ids have been collected.
		if ((orgDy != null && orgDy.getString("number").equals("Entity")) || (orgDy == null)) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u7ec4\u7ec7", "WorkPaperListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			Long[] ids = new Long[] { orgDy.getLong("id") };
			fm.setCustomParam("org", ids);
		}
		fm.setStatus(OperationStatus.EDIT);
		fm.setCustomParam("KEY_MODEL_NUMBER", this.getModelNumber());
		fm.setCustomParam("isFromWorkPaper", "1");
		fm.setParentPageId(this.getView().getPageId());
		fm.setCaption(ResManager.loadKDString("\u5de5\u4f5c\u5e95\u7a3f-\u6279\u91cf\u5bfc\u51fa", "WorkPaperListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(fm);
	}

	private String getModelNumber() {
		return MemberReader.findModelNumberById(this.getModelId());
	}

	/**
	 * Loads the focused org from bcm_entitymembertree, using id 0 when no org is cached.
	 */
	private DynamicObject getSelectedEntity() {
		String orgId = this.getPageCache().get(ENTITYSELECTED_NODE_ID);
		return BusinessDataServiceHelper.loadSingleFromCache(
				kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L, "bcm_entitymembertree");
	}

	/**
	 * An empty node id or an org without permission empties the list with the always-false filter
	 * 1 = 0; otherwise the id becomes the newest SELECTORGS entry and the focused org, is saved as
	 * the user's choice, and the list is rebuilt.
	 */
	public void treeNodeClick(TreeNodeEvent event) {
		String selectedNodeId = (String) event.getNodeId();
		if(selectedNodeId.isEmpty()) {
			//不能打开底稿,同时刷新底稿列表
			doRefreshBillList(new QFilter("1", "=", 0));
			return;
		}
		
		if(!this.isOrgMemberHavePerm(selectedNodeId)) {
			//不能打开底稿,同时刷新底稿列表
			doRefreshBillList(new QFilter("1", "=", 0));
			this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "WorkPaperListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		List<String> selectnodes =  new ArrayList<>();
		String selectednodeid = (String) event.getNodeId();
		if (this.getPageCache().get(SELECTORGS) != null){
			 selectnodes =  (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
		}
		// Removing before adding keeps each id once and moves a re-clicked id to the end, e.g. [A,
		// B] clicked A gives [B, A].
		selectnodes.remove(selectednodeid);
		selectnodes.add(selectednodeid);
		getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
		getPageCache().put(ENTITYSELECTED_NODE_ID, selectednodeid);
		//记录用户选择的组织
		UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
		this.refreshBillList(this.getF7id(null));
		return;
	}

	/**
	 * A page-cache flag "isroot" of true grants every org; otherwise the org's value in the cached
	 * permission map must differ from PermEnum.NOPERM.
	 */
	private boolean isOrgMemberHavePerm(String memId) {
		boolean isroot = Boolean.parseBoolean(getPageCache().get("isroot"));
		if(isroot)
			return true;
		
		Map<String, Integer> permMap = this.getCachePermMap();
		if(permMap.get(memId).intValue() == PermEnum.NOPERM.getValue())
			return false;
		
		return true;
	}

	/**
	 * Lazily parsed from the JSON page-cache entry "permMap", mapping member id strings to
	 * permission values, and then reused for the life of this plugin instance.
	 */
	private Map<String, Integer> permMap;
	private Map<String, Integer> getCachePermMap() {
		if(permMap != null)
			return permMap;
		return permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get("permMap"),Map.class);
	}

	/**
	 * 模板列表
	 * @param f7IdMap
	 */
	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		if(f7IdMap != null) {
			this.doDeleteReportList();
			this.doPrepareReportList(f7IdMap);
			this.doRefreshBillList(new QFilter("groupid","=",gainGroupId()));
		} else {
			BillList billList = this.getView().getControl(BILLLISTAP);
			billList.clearData();
		}
	}

	private void doDeleteReportList() {
		QFilter filterPageId = new QFilter("groupid", "=", this.gainGroupId());
		// The delete runs in a required transaction; any error marks it for rollback and is thrown
		// again.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.delete("bcm_reportlistentity", new QFilter[] { filterPageId });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Builds rows only for the focused org, returning early when none is cached. Enabled
	 * working-paper templates of the model are read from the template cache; a template is kept
	 * only if scenario, year and period, plus currency unless the EC currency is chosen, fall in
	 * its ranges. With EC selected, doByCurrency checks the org's own base currency instead.
	 */
	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
		Long modelId = f7IdMap.get(MODEL_F7ID);
		QFilter modelFilter = new QFilter("model", "=", modelId);
		Set<Object> templateIdSet = new HashSet<>();
		String selectedNodeId =  this.getPageCache().get(ENTITYSELECTED_NODE_ID);
		if(selectedNodeId == null)
			return;
		Long orgid = Long.parseLong(selectedNodeId);
		List<DynamicObject> reportList = new ArrayList<>();
		DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
		boolean isEcCurrency=CurrencyEnum.EC.number.equals(currencyF7model.getString("number"));
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair(STR_SCENE, "bcm_scenemembertree"),
				Pair.onePair(STR_YEAR, "bcm_fymembertree"), 
				Pair.onePair(STR_PERIOD, "bcm_periodmembertree"));
		//当选择EC类型时,会默认取实体本位币,故不需要计算币种的单维范围
		if (!isEcCurrency)
			dimensionPairList.add(Pair.onePair(CURRENCY, "bcm_currencymembertree"));
		QFilter qFilterType=new QFilter("templatetype","in", TemplateTypeEnum.getWPTypes());
		qFilterType.and("status","=",TemplateModel.TplStatus.ENABLE.getStatuValue());
		DynamicObjectCollection col = QueryServiceHelper
				.query("bcm_templateentity", "id", new QFilter[] { modelFilter,qFilterType });
		col.forEach(e -> {
			templateIdSet.add(e.getLong("id"));
		});
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(templateIdSet, getModelId(),false);
		// When true, handleTemplateViewPageDim also accepts templates whose year or period range
		// holds the CurrentYear/LastYear or CurrentPeriod/LastPeriod members.
		boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", NUMBER, "CurrentYear", "bcm_fymembertree",String.valueOf(this.getModelId()));
		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId();
			boolean flag = this.handleTemplateViewPageDim(dimensionPairList,templateModel,isNewModel);
			if (flag)
				continue;
			//缓存币种是否在模板范围内的判断结果
            Map<String,Boolean> iscurrencyinner=new HashMap<>(16);
            boolean istrue=true;
            if(isEcCurrency){
                istrue = doByCurrency(f7IdMap, orgid, templateModel, iscurrencyinner);
            }
            if(istrue){
                this.getReportList(f7IdMap, orgid, templateId, reportList,isEcCurrency);
            }
		}
		// This object serves only to supply the entity type for BusinessDataWriter.save.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		if (!reportList.isEmpty()) {
			int orm_maxobjects=100000;
            int fetchSize = orm_maxobjects;
            int pos = 0;
            // Saves in chunks of at most 100000: 250000 rows go as 100000, 100000 and 50000, after
            // which the chunk size drops to 0 and the loop ends.
            while (pos <= reportList.size() && fetchSize > 0) {
                fetchSize = orm_maxobjects;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if(fetchSize>0){
                    BusinessDataWriter.save(dynamicObject.getDynamicObjectType(), reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));		
                }
                pos += fetchSize;
            }
		}
	}

	/**
	 * Clears the selection and the cached keys because the previous rows may no longer exist, then
	 * sets the group filter and the sort by entity, template number, catalog and creation time.
	 */
	private void doRefreshBillList(QFilter filter) {
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.clearSelection();
		getPageCache().put("PKS", null);
		billList.setFilter(filter);
		// 排序
		billList.setOrderBy("entity.longnumber,template.number,template.templatecatalog.longnumber, template.createtime");
		billList.refresh();		
	}

	/**
	 * Uses the model field when no id is given and builds the tree only when both model and scheme
	 * are set. If the built root has no children, or model or scheme is missing, the tree is
	 * emptied and the focused org id removed, so the next list build yields no rows; only the
	 * no-children case shows a tip.
	 */
	private void refreshTree(Long modelid) {
		if (modelid == null) {
			DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(STR_MODEL);
			if (modelDynamicObject != null)
				modelid = modelDynamicObject.getLong("id");
		}
		if (modelid != null && getModel().getValue(CTL_CSLSCHEME) != null) {
			String showType = getPageCache().get(SHOWORGTYPE_CACHE);
			AbstractTreeNode root = (AbstractTreeNode) this.initOrgTree(modelid, showType, false, true);
			if (root != null && !CollectionUtils.isEmpty(root.getChildren())) {
				// Opens the first child of the root so the first level below the root starts
				// expanded.
				TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
				this.initTree(root);
			} else {
				TreeView tree = this.getControl(TREEVIEW_ENTITY);
				tree.deleteAllNodes();
				getPageCache().remove(ENTITYSELECTED_NODE_ID);
				this.getView()
						.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u6709\u6743\u9650\u7684\u7ec4\u7ec7\u3002", "WorkPaperListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		} else {
			TreeView tree = this.getControl(TREEVIEW_ENTITY);
			tree.deleteAllNodes();
			getPageCache().remove(ENTITYSELECTED_NODE_ID);
		}
	}

	//数据改变的监听
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		HashMap<String, Long> dimensionMap = new HashMap<>();
		List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD, CURRENCY);
		String propertyName = e.getProperty().getName();
		if (STR_MODEL.equals(propertyName)) {
			// 清空选中的组织缓存
			getPageCache().remove(SELECTORGS);
		    getPageCache().remove(ENTITYSELECTED_NODE_ID);
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			
			//切换模型后处理各维度字段
			List<String> dimList = new ArrayList(dimKeys);
			this.propertyChangedModelUse(dimList);
			
			// 默认按编码和名称显示组织
			DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
			if (newValue != null) {
			    if (!isEPM()) {
                    CslSchemeUtils.setDefaultCslSchemeValue(newValue.getString("id"), true, getView());
                    this.getView().updateView(CTL_CSLSCHEME);
                }
				TreeView tree = this.getControl(TREEVIEW_ENTITY);
				tree.deleteAllNodes();
				// 刷新新模型的组织树
				refreshTree(newValue.getLong("id"));
				dimensionMap = this.getF7id(null); // 主页面数据发生改变时，通过本函数获取改变的值对应的id集合
				displayTypeEnum = WorkPaperUtil.getOrgDisplayFromUserSelect(ModelUtil.queryApp(getView()), newValue.getLong("id"));
			} else {
				dimensionMap = null;
			}
			WorkPaperUtil.updateOrgDisplay(this.getView(), displayTypeEnum);

		} else if (dimKeys.contains(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			
			Boolean isSureReturn=this.propertyChangedDimUse(propertyName,newValue,false,true);
			if (!isSureReturn) {
				return;
			}
			if (newValue == null) {
				dimensionMap = null;
			} else {
				// The changed dimension is taken from the change set, so it is removed from the
				// names read back from the model.
				otherDim.remove(otherDim.indexOf(propertyName));
				dimensionMap = this.doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
			}

			if ((STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName)) && this.getModel().getValue(STR_MODEL) != null
					&& this.getModel().getValue(STR_YEAR) != null && this.getModel().getValue(STR_PERIOD) != null) {
				this.refreshTree(null);
				this.refreshBillList(dimensionMap);
			}

		} else if (CTL_CSLSCHEME.equals(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			saveUserChangedCslscheme(newValue);
			getPageCache().remove(SELECTORGS);
			getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), null);
			refreshTree(null);
			if (newValue != null) {
				dimensionMap = this.getF7id(null);
			}
		}
		
		// 获取维度和成员后即可刷新列表
		if (dimensionMap != null && !dimensionMap.isEmpty()) {
			this.refreshBillList(dimensionMap);
			
		} else if("showorgtype".equals(propertyName)) { 
			//组织维度显示类型
			String showType = (String) this.getModel().getValue("showorgtype");
			getPageCache().put("showorgtype", showType);
			refreshTree(null);
		} else {
			// 维度存在为null，清空列表
			BillList billList = this.getView().getControl(BILLLISTAP);
			billList.clearData();
		}
	}

	/**
	 * For the entity name column the list shows the text of the focused tree node, so the org
	 * label follows the chosen display type; rows hold only the focused org.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
	    if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
	    	String key = ((ColumnDesc) e.getSource()).getKey();
	    	Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
	    	if("entity.name".equals(key) && orgNode != null) {
				e.setFormatValue(orgNode.get("text"));
	    	}
		}
	}

	/**
	 * Maps "<dimension>f7id" to the member id and the member tree entity name to the dimension id;
	 * the year uses bcm_fymembertree and the model gets no dimension entry. Example: changing
	 * period adds "periodf7id" and "bcm_periodmembertree". Returns null when any other field is
	 * empty.
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue,
			List<String> otherDim) {
		HashMap<String, Long> dimensionMap = new HashMap<>();
		dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
		if (STR_YEAR.equals(dataChangeDim))
			dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
		else
			dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
			if (dynamicObject == null)
				return null;
			dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
			if (STR_YEAR.equals(key))
				dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
			else if (!STR_MODEL.equals(key))
				dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
		}
		return dimensionMap;
	}

	/**
	 * Hides the root unless isEPM, builds the tree and, when the root has children, focuses the
	 * node from findCacheNode, records its id, expands the SELECTORGS path and caches the tree
	 * model for searches.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		TreeView tree = this.getControl(TREEVIEW_ENTITY);
		if(!isEPM())
			tree.setRootVisible(false);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			treemodel.buildEntryTree(tree);
			if (kd.bos.orm.util.CollectionUtils.isEmpty(root.getChildren())) {
			    return;
			}
			
			TreeNode selectnode = findCacheNode(root, treemodel);
				
			tree.focusNode(selectnode);
			getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
			this.expandAllSelected(treemodel, tree);
			//将树形结构缓存 方便选中节点
			treemodel.ache2page(this.getPageCache(), CACHE_TREEORG);
		}
	}

	/**
	 * Starts from the user's saved org; an existing SELECTORGS list overrides it with its last
	 * entry, otherwise the saved org seeds the list. A null id, the root id or an id not in the
	 * tree falls back to the first child of the root, or to the root when isEPM; a match is found
	 * breadth-first and returned with its parent id.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode=null;
		selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
		if (this.getPageCache().get(SELECTORGS) != null){
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
			selectnode = selects.get(selects.size() - 1);
		} else {
			
			List<String> selectnodes = new ArrayList<>();
			selectnodes.add(selectnode);
			getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
		}
		if (selectnode == null || selectnode.equals(root.getId())) {
			//非EPM默认选中根节点下的第一个子节点
			if (!isEPM())
				return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
			return new TreeNode("0", root.getId(), root.getName());
		    
		}
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if (node.getId().equals(selectnode)) {
				return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		
		if (!isEPM()) {
			return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	/**
	 * For every cached id found in the tree, walks upward and expands each ancestor below the
	 * root. Example: root R, A, B, C with C selected expands B, then A, and stops at R.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if (this.getPageCache().get(SELECTORGS) != null){
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
			OrgTreeNode root = (OrgTreeNode)treemodel.getRoot();
			for(String nodeid : selects) {

				OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
				if(node == null || node.getId().equals(root.getId()))
					continue;
				String parentid = node.getParent().getId();
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = (OrgTreeNode)node.getParent();
					parentid = node.getParent().getId();
				}
			}
		}
	}
	
	@Override
    public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
			TreeView treeView = this.getControl(TREEVIEW_ENTITY);
			TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), CACHE_TREEORG);
			String rowcache = getPageCache().get(ROWLLIST);
			int rowCount = 0;
			String count = getPageCache().get(LFOCUS);
			if (count != null) {
				rowCount = Integer.parseInt(count);
			}
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u9700\u8981\u641c\u7d22\u7684\u5185\u5bb9\u540e\u6309\u56de\u8f66\u952e\u3002", "WorkPaperListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
			if (SEARCH_BEFORE.equals(key)) {
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "WorkPaperListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
					return;
				}
				rowCount--;
			} else if (SEARCH_NEXT.equals(key)) {
				if (rowList.size() - 1 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "WorkPaperListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
					return;
				}
				rowCount++;
			}

			// The hits are the node id strings stored by searchMember, so String.valueOf yields
			// the node id for lookup.
			String focusnode = String.valueOf(rowList.get(rowCount));
			this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
			ITreeNode<Object> parent = ((AbstractTreeNode<Object>)treeModel.searchByNodeId(focusnode)).getParent();
			String parentId = parent == null ? null : parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			treeView.treeNodeClick(parentId, focusnode);
			while (parentId != null) {
				String temp = parentId;
				treeView.expand(temp);
				if (((AbstractTreeNode<Object>)treeModel.searchByNodeId(temp)).getParent() == null) {
					return;
				}
				parentId = ((AbstractTreeNode<Object>)treeModel.searchByNodeId(temp)).getParent().getId();
			}
			return;
		}
	}

	/**
	 * Returns a given map unchanged; otherwise builds the nine-entry map from the five fields, or
	 * null when any field is empty, which callers treat as "clear the list".
	 */
	private HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
		if(f7IdMap != null)
			return f7IdMap;
		DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(STR_MODEL);
		DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue(STR_SCENE);
		DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue(STR_YEAR);
		DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue(STR_PERIOD);
		DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(CURRENCY);

		if (modelDynamicObject != null && scenarioDynamicObject != null && fyearDynamicObject != null
				&& periodDynamicObject != null && currencyDynamicObject != null) {
			HashMap<String, Long> map = new HashMap<>(9);
			map.put(MODEL_F7ID, modelDynamicObject.getLong("id"));
			map.put(SCENE_F7ID, scenarioDynamicObject.getLong("id"));
			map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
			map.put(YEAR_F7ID, fyearDynamicObject.getLong("id"));
			map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
			map.put(PERIOD_F7ID, periodDynamicObject.getLong("id"));
			map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
			map.put(CURRENCY_F7ID, currencyDynamicObject.getLong("id"));
			map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
			return map;
		} else
			return null;
	}

	/**
	 * Needs the cached tree; collects nodes under the root whose name contains the text
	 * case-insensitively, stores their ids as JSON with focus index 0, then focuses and clicks the
	 * first hit and expands its ancestors; no match shows a tip.
	 */
	private void searchMember(String text,boolean isentity) {
		//找到所有符合的条件的节点
		List<String> list = new ArrayList<>(10);
		TreeView treeView = this.getControl(TREEVIEW_ENTITY);


		TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(),CACHE_TREEORG);
		if(null==treeModel) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "WorkPaperListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		AbstractTreeNode<Object> root = treeModel.getRoot();
		List<AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
				p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));


		for (AbstractTreeNode<Object>  node: lists) {
			list.add(node.getId());
		}
		if (list.size() > 0) {
            this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            this.getPageCache().put(LFOCUS, "0");
            String focusnode = list.get(0);
            // 展开父节点

            ITreeNode<Object> parent = (treeModel.searchByNodeId(focusnode)).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while (parentId != null) {
            	String temp = parentId;
            	treeView.expand(temp);
            	if (treeModel.searchByNodeId(temp).getParent() == null) {
					return;
				}
            	parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
            return;
        }
		this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "WorkPaperListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
		
	}
	/**
	 * Returns true, which makes the caller skip the template, as soon as one selector value falls
	 * outside that template's range. For new models a range holding the current or last year (or
	 * period) accepts any selected year (or period); e.g. a template scoped to CurrentYear is kept
	 * for every chosen year.
	 */
	private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel,boolean isNewModel) {
		for (int i = 0; i < dimensionPairList.size(); i++) {
			String f7Key = dimensionPairList.get(i).p1;
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7Key);
			boolean isInnerRange = true;
			if (isNewModel && f7Key.equals(STR_YEAR)) {
				boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
						templateModel, getIdByNumber(dimensionPairList.get(i).p2,
								"CurrentYear", templateModel.getModelId()))
						|| TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "LastYear",
										templateModel.getModelId()));
				if (!isCurrentOrLastYear)
					isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
							dynamicObject.getLong("id"));
			} else if (isNewModel && f7Key.equals(STR_PERIOD)) {
				boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
						templateModel, getIdByNumber(dimensionPairList.get(i).p2,
								"CurrentPeriod", templateModel.getModelId()))
						|| TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
								getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod",
										templateModel.getModelId()));
				if (!isCurrentOrLastPeriod)
					isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
							dynamicObject.getLong("id"));
			} else {
				isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
						dynamicObject.getLong("id"));
			}
			if (!isInnerRange)
				return true;
		}
		return false;
	}
	
	
	/**
	 * Finds, through the cache, the member with the given number in the model and returns its id
	 * for the range checks.
	 */
	private Object getIdByNumber(String entity,String number,Long modelId) {
		DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[] { new QFilter("number", "=", number),new QFilter("model","=",modelId) });
		return at.getLong("id");
	}
	

	/**
	 * Builds one unsaved list row with a new global id, this page's group id, the template, the
	 * dimension ids from the map or the current fields, the org, no report, status UNWEAVE and the
	 * creator and time.
	 */
	private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid,
			List<DynamicObject> reportList,boolean isEcCurrency) {
		Boolean hasReport = false;
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		reportListObject.set("id", DBServiceHelper.genGlobalLongId());
		reportListObject.set("groupid", this.gainGroupId());
		reportListObject.set("template", templateid);
		F7idMap = this.getF7id(F7idMap);
		if(F7idMap != null) {
			reportListObject.set("model", F7idMap.get(MODEL_F7ID));
			reportListObject.set("scene", F7idMap.get(SCENE_F7ID));
			reportListObject.set("fyear", F7idMap.get(YEAR_F7ID));
			reportListObject.set("period", F7idMap.get(PERIOD_F7ID));
			reportListObject.set("currency", F7idMap.get(CURRENCY_F7ID));
		}
		if (!hasReport) {
			reportListObject.set("report", null);
			reportListObject.set("entity", entityId);
			reportListObject.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
		}
		reportListObject.set("createtime", new Date());
		reportListObject.set("creator", Long.valueOf(this.getUserId()));
		reportList.add(reportListObject);
	}
    /**
     * Caches the currency member per org id for this plugin instance; an org without a matching
     * member is stored as null and is looked up again next time.
     */
    private Map<Long,DynamicObject> currencyDynaObjmap=new HashMap<>();

    // EC币种时，判断组织本位币是否在模板范围内
    private Boolean doByCurrency(HashMap<String, Long> F7idMap, Long entityId, TemplateModel templatemodel,
                                 Map<String, Boolean> iscurrencyinner) {
        DynamicObject currencyDynaObj=currencyDynaObjmap.get(entityId);
        if(currencyDynaObj==null){
            DynamicObject orgDyn = OrgCurrencyServiceHelper.getOrgModelAndCurrency(entityId, F7idMap.get(YEAR_F7ID),
                    F7idMap.get(PERIOD_F7ID));
            QFilter filter3 = new QFilter("number", "=", orgDyn.getString("currency.number"));
            QFilter filter4 = new QFilter("model", "=", F7idMap.get(MODEL_F7ID));
            Map<Object, DynamicObject> currencyDynaObj_temp = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", "id,number",
                new QFilter[] { filter3, filter4 });
            for (Map.Entry<Object, DynamicObject> entry : currencyDynaObj_temp.entrySet()) {
                currencyDynaObj=entry.getValue();
            }
            currencyDynaObjmap.put(entityId, currencyDynaObj);
        }
        if(currencyDynaObj==null){
            return false;
        }
        String currencyNum = currencyDynaObj.getString("number");
        // 按币种缓存范围判断结果，减少模板范围查询
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel,
                    currencyDynaObj.getLong("id"));
            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }
	/**
	 * Queries the selected rows with the fields from getSelector; rows come back in query order,
	 * not in the order they were selected.
	 */
	private DynamicObject[] getSelectTemplates() {
		BillList billList = this.getControl(BILLLISTAP);
		Object[] PKS = billList.getSelectedRows().getPrimaryKeyValues();
		QFilter filter = new QFilter("id", "in", PKS);
		return QueryServiceHelper
				.query(billList.getEntityType().getName(), getSelector(), new QFilter[] { filter }).toArray(new DynamicObject[0]);
	}

	/**
	 * template.status feeds the disabled check, entity.id the grouping, template.number the
	 * sorting and template.id the permission check when opening rows.
	 */
	private String getSelector() {
		// 查询字段，含名称、编码
		return "id,template.id,template.number,template.name,report.id,report.template.number,model.number,model.id,reportstatus,entity.id,entity.name,entity.number,template.isfintemplate,scene.id,fyear.id,period.id,currency.id,template.templatecatalog.number,template.status";
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		args.setCustomQFilters(this.getFilters());
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		args.setCustomQFilters(this.getFilters());
	}
	
	/**
	 * Limits choices to leaf entries of the current model that are not of the catalog type, and
	 * removes the ADJUST_WP and RULE_WP numbers.
	 */
	private List<QFilter> getFilters(){
		List<QFilter> result = new ArrayList<>();
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("isleaf", "=", true);
		filter.and("catalogtype", "!=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());	
		QFilter fhide = new QFilter("number", "not in",
				Lists.newArrayList(TemplateCatalogEnum.ADJUST_WP.getNumber(), TemplateCatalogEnum.RULE_WP.getNumber()));
		result.add(filter);
		result.add(fhide);
		return result;
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter qFilter = new QFilter("groupid", "=", this.gainGroupId());
		// 只获取启用的模板相关联的报表分录
		qFilter.and("template.status", "=", "1");
		e.getQFilters().add(qFilter);
		// 排序
		e.setOrderBy("entity.longnumber,template.sequence,template.number, template.templatecatalog.longnumber, template.createtime");
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(getModelId()))) {
            QFilter filter = getPermClassFilter();
            if (null != filter) {
                e.getQFilters().add(filter);
            }
        }
	}

    /**
     * Returns null when the map holds no denied template ids under key "1", so setFilter then adds
     * no permission filter.
     */
    private QFilter getPermClassFilter() {
        QFilter qFilter = null;
        ArrayListMultimap<String, Long> map =
            PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(noPermIds)) {
            qFilter = new QFilter("template", "not in", noPermIds);
        }
        return qFilter;
    }
}
