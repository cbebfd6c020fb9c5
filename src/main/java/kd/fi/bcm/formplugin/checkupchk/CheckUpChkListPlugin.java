/*
 * Backs the list page of check-formula settings (entity bcm_chkformulasetting) in a model: it
 * narrows the rows to the selected organization node, consolidation scheme and template tab, and
 * runs the toolbar actions (new, delete, enable, disable, copy, import, export, batch edit,
 * display switching). getQFilter builds the row filter and, through initTemDatas, fills three
 * instance maps that link template ids to display names and setting ids to their multi-template
 * ids; packageData then reads those maps to format the multi-template column, so the filter must
 * be built before rows are packaged. setFilter stores the final filter in billlistFilter, which
 * the custom data provider reuses to count rows. The choice between the two formula columns is
 * kept in the page cache and replayed on each request through setListColumnVisible.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKDimDisplayEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;

import org.apache.commons.collections.CollectionUtils;

public class CheckUpChkListPlugin extends AbstractChkListPlugin {
	/**
	 * Page-cache key for the formula display choice, stored as a string: "2" shows vformula and
	 * hides chineseformula, "1" does the reverse, and any other value or null leaves both columns
	 * as they are.
	 */
	private static final String DIMDISPLAYSELECT = "dimdisplayselect";
	/**
	 * Action id given to close callbacks; closedCallBack compares it ignoring case and refreshes
	 * the list when it matches.
	 */
	private static final String RefreshKey = "research";

	// key值newclosecallback
	private static final String NEWCLOSECALLBACK = "new_closecallback";
	/**
	 * Starts at 1 and is written to the page cache in afterCreateNewData, so a freshly opened page
	 * uses the "1" branch of setListColumnVisible until a display button changes it.
	 */
	private int displayType = 1;
	private static final String TEMPID2NAMES = "tempId2Names";
	private static final String TEMPID_2_LASTNAMES = "tempId2LastNames";
	private static final String SETID2TEMPIDS = "setId2tempIds";

	/**
	 * Template id (as a string) to "number-name" of the version-1 template in the same group;
	 * filled by initTemDatas only while the map is empty.
	 */
	private Map<String, String> tempId2Names = new HashMap<>();
	/**
	 * Template id to "number-name" of the highest-versionnumber template with status "1" in the
	 * same group, so every version of a group shows the same latest name; filled only while empty.
	 */
	private Map<String, String> tempId2LastNames = new HashMap<>();
	/**
	 * Setting id to the template ids in its multi-template entry rows; initSetId2TemIds adds to
	 * existing sets rather than replacing them.
	 */
	private Map<String, Set<String>> setId2tempIds = new HashMap<>();
	/**
	 * Filters from the last setFilter call; the data provider counts rows with them, and
	 * initSetId2TemIds prepends a model filter to this same list.
	 */
	private List<QFilter> billlistFilter = new ArrayList<>();
	
	public final static String BTN_NAMEDISPLAY = "bar_namedisplay";
	public final static String BTN_NUMBERDISPLAY = "bar_numberdisplay";
	public final static String BTN_DIMSELECT = "bar_dimselect";
    /**
     * Page-cache key for the number of a setting being created; closedCallBack stores it when the
     * main page opens and bar_new removes it.
     */
    private static final String CACHE_NEW_NUMBER = "chknewnumber";
    
    /**
     * Localized operation names passed to writeOperationLog as the action of each log entry.
     */
    private String getOperationDel() {
        return ResManager.loadKDString("删除","CheckUpChkListPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationEnable() {
        return ResManager.loadKDString("启用","CheckUpChkListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

	private String getOperationView() {
		return ResManager.loadKDString("查看", "CheckUpChkListPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

    private String getOperationDisable() {
        return ResManager.loadKDString("禁用","CheckUpChkListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }
    
    private String getOperationNameDisplay() {
        return ResManager.loadKDString("按名称显示","CheckUpChkListPlugin_27", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationNumberDisplay() {
        return ResManager.loadKDString("按编码显示","CheckUpChkListPlugin_28", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationCopy() {
        return ResManager.loadKDString("复制","CheckUpChkListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationExport() {
        return ResManager.loadKDString("导出","CheckUpChkListPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }
    

	@Override
	public void initialize() {
		super.initialize();
		if (getPageCache().get(DIMDISPLAYSELECT) != null) {
			setListColumnVisible(); // 重置列的可见性
		}
	}
	
    @Override
	public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String nodeId = getPageCache().get("entityselectedNodeId");
        dealBillColFilter(e);
        // With no organization node chosen, every filter is replaced by 1 = 0 so the list is
        // empty, and billlistFilter gets the same filter so the row count is 0 as well.
        if(nodeId == null) {
            e.getQFilters().clear();
            e.getQFilters().add(new QFilter("1", "=", 0));
            billlistFilter = e.getQFilters();
            return;
        }
        // A node the user has no permission on also yields the always-false filter.
        if(!isOrgMemberHavePerm(nodeId)){
            e.getQFilters().clear();
            e.getQFilters().add(new QFilter("1", "=", 0));
            return;
        }
        // getQFilter adds the scheme and template conditions and, as a side effect, fills the
        // template-name maps that packageData reads.
        e.getQFilters().add(new QFilter("model","=",getModelId()).and(getQFilter()));
        billlistFilter = e.getQFilters();
	}
    
    @Override
    public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if ("multitemplate.name".equals(key)) {// 处理多模板格式化
				if (StringUtils.isEmpty(e.getRowData().getString("multitemplate.name"))) {
					e.setFormatValue(getMultiTempName(e.getRowData().getString("id")));
				}
			}
		}
    }
    

	/**
	 * Joins the display names of all templates linked to the setting. Example: setting "10" maps
	 * to {"5","6"}; "5" has latest name "T1-Bal", "6" has no latest name but first-version name
	 * "T2-Inc", giving "T1-Bal,T2-Inc". Names go through a HashSet, so duplicates collapse and the
	 * order is not fixed; an unknown setting yields "".
	 */
	private String getMultiTempName(String formulaId) {
		Set<String> ids = setId2tempIds.get(formulaId);
		Set<String> names = new HashSet<>();
		if (ids == null) {
			return "";
		}
		for (String id : ids) { // 优先取最新版本的模板名称
			String name = tempId2LastNames.get(id);
			if (!StringUtils.isEmpty(name)) {
				names.add(tempId2LastNames.get(id));
			} else {
				name = tempId2Names.get(id);
				if (name != null) {
					names.add(tempId2Names.get(id));
				}
			}
		}
		return String.join(",", names);
	}
	
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "bcm_chkformulasetting");
		IFormView mainPageView=getView().getMainView();
		String pageId = getView().getPageId() + dy.getLong("id");
		IFormView parentView = getView().getParentView();
	    if(mainPageView!= null && mainPageView.getView(pageId) != null) {
	    	IFormView childFormView=mainPageView.getView(pageId);
	    	childFormView.activate();
	    	getView().sendFormAction(childFormView);
		} else {
	        FormShowParameter formShowParameter = new FormShowParameter();
	        formShowParameter.setPageId(pageId);
	        ChkFormulaModel  cm = new ChkFormulaModel();
	        cm.loadDynaObj2Model(dy);
	        Map<String, Object> params = new HashMap<>();
	        params.put("KEY_MODEL_ID", getModelId());
	        if (getPageCache().get("orgTabInfo") != null) {
	    			// orgTabInfo is reloaded from the page cache when present, before its id is
	    			// read.
	    			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
	    		}
	        params.put("org", orgTabInfo.getId());
	        long tmpid = dy.getLong("template.id");
	        // A template id of 0 marks a multi-template setting: each entry row with non-null base
	        // data becomes a MultiTemplateModel carrying both row and base data types, and the
	        // serialized list is passed as "temp". Otherwise the single template id is passed.
	        if (tmpid == 0) {
	        	List<MultiTemplateModel> multitemplate = new ArrayList<>();
	        	DynamicObjectCollection template = dy.getDynamicObjectCollection("multitemplate");
	        	for(DynamicObject tempdy:template) {
	        		DynamicObject tpl = tempdy.getDynamicObject("fbasedataid");
	        		if(tpl != null) {
	        			MultiTemplateModel multiTemplateModel = new MultiTemplateModel(tempdy.getLong("fbasedataid.id"), tempdy.getString("fbasedataid.number"));
	        			multiTemplateModel.setType(tempdy.getDynamicObjectType());
	        			multiTemplateModel.setBasetype(tpl.getDynamicObjectType());
	        			multitemplate.add(multiTemplateModel);
	        		}
				}
				params.put("temp", toByteSerialized(multitemplate));
			} else {
				params.put("temp", tmpid);
			}
					
	        // A template-style postman is built only for a single template; multi-template
	        // settings pass null under "reportpostman".
	        AbstractReportPostman postman = null;//底稿风格
			if(tmpid != 0) {
				postman = new ReportPostmanByTemplateStyleView(getFormCustomParam("KEY_MODEL_ID"),tmpid);
			}	
	        params.put("reportpostman", postman == null ? null : ObjectSerialUtil.toByteSerialized(postman));
	        params.put("checkmodel", toByteSerialized(cm));
	        params.put("pageId", getView().getPageId());
			if (getModel().getValue("cslscheme") != null) {
				params.put("cslscheme", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
			}
	        formShowParameter.setFormId("bcm_checkedmainpage");
	        formShowParameter.setCustomParams(params);
	        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	        // Closing the opened page calls back with RefreshKey, so the list is refreshed.
	        CloseCallBack closeCallBack= new CloseCallBack(this, RefreshKey);
	        formShowParameter.setCloseCallBack(closeCallBack);
	        // Without a parent view the form opens from this view; otherwise it is shown through
	        // the parent, with the parent as owner, and the parent's actions are sent.
	        if(parentView == null) {
		        getView().showForm(formShowParameter);
	        } else {
	    		formShowParameter.setParentPageId(parentView.getPageId());
	    		formShowParameter.setParentFormId(parentView.getEntityId());
	    		parentView.showForm(formShowParameter);
	    		getView().sendFormAction(parentView);
	        }
	    }
    	//日志记录
    	Object chkSettingId = list.getFocusRowPkId();
    	// The log entry reads number and name with a separate query on the focused row's primary
    	// key.
    	DynamicObject chkSetting = QueryServiceHelper.queryOne("bcm_chkformulasetting","number,name", new QFilter[]{new QFilter("id", "=", chkSettingId)});		
		writeOperationLog(getOperationView(),chkSetting.getString("number"), chkSetting.getString("name"),
				getOperationStstusSuccess());	
		//特殊处理: 关闭默认打开界面
		args.setCancel(true);
	}


	/*
	 * 获取数据条数
	 */
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	        super.beforeCreateListDataProvider(args);
	        args.setListDataProvider(new ListDataProvider() {
	            @Override
	            public int getRealCount() {
	                return CheckUpChkListPlugin.this.getPageCache().get("realCount")!=null ? Integer.parseInt(CheckUpChkListPlugin.this.getPageCache().get("realCount")):0;
	            }
	            @Override
	            public DynamicObjectCollection getData(int startRow, int pageSize) {
	    			int realCount = QueryServiceHelper.query("bcm_chkformulasetting", "id", billlistFilter.toArray(new QFilter[0])).size();
	    			CheckUpChkListPlugin.this.getPageCache().put("realCount", String.valueOf(realCount));
	                return super.getData(startRow, pageSize);
	            }
	        });
	}


	@SuppressWarnings("resource")
	private void dealBillColFilter(SetFilterEvent e) {
		if (e.getQFilters() != null) {
			for (QFilter qFilter : e.getQFilters()) {
				if ("template.name".equals(qFilter.getProperty())) {
					QFBuilder qf = new QFBuilder("name", qFilter.getCP(), qFilter.getValue());
					qf.add("model", "=", getModelId());
					DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qf.toArray());
					if (doc.isEmpty())
						return;
					List<String> temIds = Lists.newArrayList();
					for (DynamicObject dy : doc) {
						temIds.add(dy.getString("id"));
					}
					String sql = "SELECT FID FROM t_bcm_chkformulaentry where FBASEDATAID in (" + String.join(",", temIds) + ")";
					DBRoute BCM_DB_Router = DBRoute.of("bcm");
					List<Long> ids = Lists.newArrayList();
					DataSet dataset = DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sql);
					try {
						if (dataset != null) {
							while (dataset.hasNext()) {
								Row dataRow = dataset.next();
								ids.add(dataRow.getLong("FID"));
							}
						}
					} finally {
						if (dataset != null)
							dataset.close();
					}
					// Setting the property and value to "1" removes the template.name reference
					// from the original filter, leaving the added id filter to do the selection.
					qFilter.__setProperty("1");
					qFilter.__setValue("1");
					e.getQFilters().add(new QFilter("id", "in", ids));
					break;
				}
			}
		}
	}

	/**
	 * 初始化模型下固定表、动态表模板的名称缓存
	 */
	private void initTemDatas() {
		QFilter modelFilter = new QFilter("model", "=", getModelId());// 模型过滤条件
		QFilter tempFilter = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
		QFilter statusFilter = new QFilter("status", "=", "1");
		QFilter firstVersionFilter = new QFilter("versionnumber", "=", 1);
		if (tempId2LastNames.size() == 0) {
			// Rows arrive in versionnumber descending order, so putIfAbsent keeps the highest
			// version of each group. Example: group 7 holds id 100 (version 1) and id 101 (version
			// 2, "B02-Sheet"); both ids map to "B02-Sheet".
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group", new QFilter[] { modelFilter, tempFilter, statusFilter }, "versionnumber desc");
			HashMap<Long, String> hash = new HashMap<>();
			doc.forEach(d -> hash.putIfAbsent(d.getLong("group"), d.getString("number") + "-" + d.getString("name")));
			for (DynamicObject obj : doc) {
				tempId2LastNames.put(obj.getString("id"), hash.get(obj.getLong("group")));
			}
		}

		if (tempId2Names.size() == 0) {
			// Only version-1 rows are queried here, without the status filter, so each version-1
			// id maps to the first version-1 name seen for its group.
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group", new QFilter[] { modelFilter, tempFilter, firstVersionFilter });
			HashMap<Long, String> hash = new HashMap<>();
			doc.forEach(d -> hash.putIfAbsent(d.getLong("group"), d.getString("number") + "-" + d.getString("name")));
			for (DynamicObject obj : doc) {
				tempId2Names.put(obj.getString("id"), hash.get(obj.getLong("group")));
			}
		}

		initSetId2TemIds(modelFilter);
	}

	/**
	 * 获取勾稽设置ID与其多模板ID集合的MAP
	 */
	@SuppressWarnings("resource")
	private void initSetId2TemIds(QFilter modelFilter) {
		// The model filter is inserted at the front of the shared billlistFilter list itself, not
		// of a copy.
		billlistFilter.add(0, modelFilter);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id", billlistFilter.toArray(new QFilter[0]));
		Set<String> ids = new HashSet<>();
		for (DynamicObject obj : doc) {
			ids.add(obj.getString("id"));
		}
		if (CollectionUtils.isEmpty(ids))
			return;
		
		String str = String.join(",", ids);
		String sql = "SELECT FID,FBASEDATAID FROM t_bcm_chkformulaentry where fid in (" + str + ")";
		DBRoute BCM_DB_Router = DBRoute.of("bcm");
		DataSet dataset = DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sql);
		try {
			if (dataset != null) {
				while (dataset.hasNext()) {
					Row dataRow = dataset.next();
					String fid = dataRow.getString("FID");
					String fbasedataid = dataRow.getString("FBASEDATAID");
					if (setId2tempIds.get(fid) == null) {// 初始化该勾稽设置的模板ID集合
						Set<String> tempIds = new HashSet<>();
						tempIds.add(fbasedataid);
						setId2tempIds.put(fid, tempIds);
					} else {
						setId2tempIds.get(fid).add(fbasedataid);
					}
				}
			}
		} finally {
			if (dataset != null)
				dataset.close();
		}
	}

    /**
     * 根据选择对用户字段进行显示和隐藏
     * @param entityForm
     * @param select
     */
    public void rebuildUserConfig(String entityForm,String select) {
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), entityForm);
        if(!StringUtils.isEmpty(setting)) {
            JSONArray array = JSON.parseArray(setting);
            for (Object o : array) {
                String listFieldKey = ((JSONObject)o).getString("listFieldKey");
                if("2".equals(select)) {
                    if("chineseformula".equals(listFieldKey)) {
                        ((JSONObject)o).put("visible", 0);
                    }
                    if("vformula".equals(listFieldKey)) {
                        ((JSONObject)o).put("visible", 63);//设置为可见
                    }
                }
                if("1".equals(select)) {
                    if("vformula".equals(listFieldKey)) {
                        ((JSONObject)o).put("visible", 0);
                    }
                    if("chineseformula".equals(listFieldKey)) {
                        ((JSONObject)o).put("visible", 63);
                    }
                }
            }
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), entityForm,array.toJSONString());
        }
    }

    /**
     * 功能描述:工具栏动作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        //用于传入动作界面，新增 修改 批量编辑
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", getModelId());
        if (getPageCache().get("tempTabInfo") != null) {
            tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
        }
        if (getPageCache().get("orgTabInfo") != null) {
            orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
        }

        BillList billList = this.getControl("billlistap");

        switch (key) {
            case "bar_new":

                // The stored new-setting number is cleared when a new base-info dialog opens.
                showBaseInfo();
				getPageCache().remove(CACHE_NEW_NUMBER);
                break;
            case "bar_delete":
                ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                // 没有选择行，弹出提示
                if (listSelectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Deletion itself happens in confirmCallBack under the "comfirm_delete" callback
                // id once the user answers Yes.
                getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？","CheckUpChkListPlugin_9", "fi-bcm-formplugin",
						new Object[0]), listSelectedRows.size()), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("comfirm_delete", this));
                break;
            case "bar_enable":
                // Status changes go through updateFormulaStatus, which only touches settings of
                // the current organization; the columns are then reapplied and the list reloaded.
                updateFormulaStatus(CHKFormulaStatusEnum.enable.getIndex());
                setListColumnVisible();
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "bar_disable":
                updateFormulaStatus(CHKFormulaStatusEnum.disable.getIndex());
                setListColumnVisible();
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            
            case BTN_NUMBERDISPLAY:
                // Each display button stores its choice in the page cache before
                // setListColumnVisible, which reads the choice from there.
                displayType = CHKDimDisplayEnum.FormulaDim.getIndex();
                getPageCache().put(DIMDISPLAYSELECT, String.valueOf(displayType));
                setListColumnVisible();
                refreshBillList(new QFilter("model", "=", getModelId()));
                writeOperationLog(getOperationNumberDisplay(),getOperationStstusSuccess());
                break;
                
            case BTN_NAMEDISPLAY:
                displayType = CHKDimDisplayEnum.Reportitemdim.getIndex();
                getPageCache().put(DIMDISPLAYSELECT, String.valueOf(displayType));
                setListColumnVisible();
                refreshBillList(new QFilter("model", "=", getModelId()));
                writeOperationLog(getOperationNameDisplay(),getOperationStstusSuccess());
                break;
                
            case BTN_DIMSELECT:
                // Reads the choice cached by afterCreateNewData or a display button; with no
                // cached value Integer.parseInt throws.
                displayType = Integer.parseInt(getPageCache().get(DIMDISPLAYSELECT));
                params.put(DIMDISPLAYSELECT, displayType);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_chkdisplaysetting");
                showParameter.setCustomParams(params);
                CloseCallBack closeCallBack = new CloseCallBack(this, RefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("勾稽维度显示设置", "CheckUpChkListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
                break;
                
            case "bar_refresh":
                initLeftTree();
                setListColumnVisible(); // 重置列的可见性
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "btn_export":
                // Exports only the selected rows. A failed export is logged as failed and
                // rethrown, and the outer catch turns any exception into a KDBizException with the
                // same message.
                try {
					ListSelectedRowCollection ls = billList.getSelectedRows();
					if (!ls.isEmpty()) {
						Set<Object> set = new HashSet<>(ls.size());
						for (ListSelectedRow row : ls) {
							set.add(row.getPrimaryKeyValue());
						}
						try {
							exportData("bcm_chkformulasetting", new QFilter("id", "in", set).toArray(), ResManager.loadKDString("勾稽设置导出", "CheckUpChkListPlugin_13", "fi-bcm-formplugin", new Object[0]));
							writeOperationLog(getOperationExport(),getOperationStstusSuccess());
						} catch (Exception e) {
							writeOperationLog(getOperationExport(),getOperationStstusFail());
							throw e;
						}
					} else {
						getView().showTipNotification(ResManager.loadKDString("请选择记录。", "CheckUpChkListPlugin_12", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				} catch (Exception e) {
					throw new KDBizException(e.getMessage());
				}				
                break;
            case "btn_import": // 导入按钮
				// The import dialog is given the RefreshKey callback, so closing it refreshes the
				// list.
				CloseCallBack ccb = new CloseCallBack(this, RefreshKey);
				ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
				AbsCommonImport.invokeOperation("bcm_chkformulasetting", "kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin", ccb, getModelId(),
						typeEnum, this.getView(), ResManager.loadKDString("勾稽关系设置", "CheckUpChkListPlugin_14", "fi-bcm-formplugin", new Object[0]));
				break;
			case "btn_copy": // 复制
				// getSelectRowIds throws when nothing is selected. The ids go under "copyData"
				// with "cutData" cleared so pasteCHKSetting takes the copy path; both keys are
				// cleared afterwards. The log entries use the numbers and names queried before
				// pasting, that is, of the source settings.
				List<Long> copyIds = getSelectRowIds();
				DynamicObject[] data = getSelectedData();
				getPageCache().put("copyData", toByteSerialized(copyIds));
				getPageCache().put("cutData", null);
				pasteCHKSetting();
				getPageCache().put("copyData", null);
				getPageCache().put("cutData", null);
				for (int i = 0; i < data.length; i++) {
					writeOperationLog(getOperationCopy(),data[i].getString("number"), data[i].getString("name"),
							getOperationStstusSuccess());
				}
				setListColumnVisible(); // 重置列的可见性
				refreshBillList(new QFilter("model", "=", getModelId()));
				break;
            case "bar_batchedit":
                // An empty list means nothing was selected or a selected setting belongs to
                // another organization; the message has already been shown.
                List<Long> selectRowIds = getChkSettingRowIds();
                if (CollectionUtils.isEmpty(selectRowIds)) {
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_chkbatchedit");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("selectrow", selectRowIds);
                formShowParameter.setCustomParam("org", orgTabInfo.getId());
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				if (getModel().getValue("cslscheme") != null) {
					formShowParameter.setCustomParam("cslscheme",((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
				}
                // The callback uses "bar_batchedit" as action id, which closedCallBack checks
                // together with non-null return data.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

	@Override
	public void handleDys(DynamicObject[] dys) {
		// Sorts the array in place by number, ascending string order.
		Arrays.sort(dys,Comparator.comparing(o -> o.getString("number")));	
	}

	/**
	 * 粘贴勾稽关系设置
	 */
	private void pasteCHKSetting() {
		List<Long> cutIdList = (List<Long>) deSerializedBytes(
				getPageCache().get("cutData") == null ? getPageCache().get("copyData") : getPageCache().get("cutData"));
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(cutIdList.get(0), "bcm_chkformulasetting");
		DynamicObject[] dys = BusinessDataServiceHelper.load(cutIdList.toArray(), dy.getDynamicObjectType());

		DynamicObject[] copyDy = new DynamicObject[dys.length];
		// For a copy each loaded object is replaced by a clone before it is changed and saved.
		if (getPageCache().get("copyData") != null) {// 复制需要进行深克隆
			for (int i = 0; i < dys.length; i++) {
				copyDy[i] = (DynamicObject) OrmUtils.clone(dys[i], false, true);
			}
			dys = copyDy;
		}
		// The organization dimension id is used below to find the range rows that refer to the
		// organization.
		DynamicObject dim = DimensionServiceHelper.getDimensionMessage(getModelId(), "bcm_entitymembertree", "id", null);
		DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(orgTabInfo.getId(), "bcm_entitymembertree", "id");

		long orgDimId = dim.getLong("id");

		for (DynamicObject obj : dys) {
			if (getPageCache().get("copyData") != null) {// 复制
				// Without a coding rule the number becomes the old number plus "copy"; a number
				// longer than 56 characters is cut to its first 55 first. Example: a 60-character
				// number becomes 55 + 4 = 59 characters, a 56-character one becomes 60.
				String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime");
				if (codeRuleNumber == null) {
					obj.set("number", obj.getString("number").length() > 56 ? obj.getString("number").substring(0, 55) + "copy" : obj.getString("number") + "copy");
				} else {
					obj.set("number", codeRuleNumber);
				}
				obj.set("name", new LocaleString(
						CreateCopyNameUtil.createCopyName(obj.getString("name"), "copy", "bcm_chkformulasetting", new QFBuilder("model", "=", getModelId()))));
			}
			obj.set("org", orgDy);
			Iterator<DynamicObject> it = obj.getDynamicObjectCollection("memberrange").iterator();
			DynamicObject org = null;
			// All range rows on the organization dimension are removed, and the first of them is
			// cloned into one new row for the current organization with a fresh id and fixed bound
			// values. The clone is appended only after the loop, so the collection is not changed
			// while it is being iterated.
			while (it.hasNext()) {// 组织范围替换为当前组织
				DynamicObject itDy = it.next();
				if (itDy.getLong("dimension.id") == orgDimId) {
					if (org == null) {
						org = (DynamicObject) OrmUtils.clone(itDy, true, true);// 对已存在的组织维度进行克隆
						org.set("id", DBServiceHelper.genGlobalLongId());
						org.set("memberid", orgTabInfo.getId());
						org.set("membbound", RangeEnum.VALUE_50.getValue());
						org.set("membboundtype", "1");
						org.set("limittype", "1");
						org.set("dimension", itDy.getDynamicObject("dimension"));
					}
					it.remove();
				}

				if (getPageCache().get("copyData") != null) {// 范围设置，ID不能重复，否则报错，无法保存
					itDy.set("id", DBServiceHelper.genGlobalLongId());
				}
			}
			if (org != null) {
				obj.getDynamicObjectCollection("memberrange").add(org);
			}
			// 重新生成范围描述
			ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
			chkFormulaModel.loadDynaObj2Model(obj);
			StringBuilder sb = new StringBuilder();
			StringBuilder entitySb = new StringBuilder();
			StringBuilder processSb = new StringBuilder();
			List<MemberRangeEntry> memberRangeEntries = chkFormulaModel.getMemberRangeEntries();
			for (MemberRangeEntry mre : memberRangeEntries) {
				Dimension dimension = (Dimension) mre.get("dimension");
				ChkMember properties = (ChkMember) ((ArrayList) mre.get("properties")).get(0);
				DynamicObject dimdy = QueryServiceHelper.queryOne("bcm_dimension","id,name,number,shortnumber", new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number", "=", dimension.getNumber())});
				if (DimEntityNumEnum.ENTITY.getNumber().equals(dimension.getNumber())) {
					entitySb.append(ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0])).append(':')
							.append(MemberRangeUtil.getMemberRangeStr(properties.getName(), RangeEnum.VALUE_50.getValue())).append("; ");
				} else if (DimEntityNumEnum.SCENARIO.getNumber().equals(dimension.getNumber())) {
					sb.append(dimdy.getString("name")).append(':').append(MemberRangeUtil.getMemberRangeStr(properties.getName(), properties.getScope())).append("; ");
				} else if (DimEntityNumEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
					processSb.append(dimdy.getString("name")).append(':').append(MemberRangeUtil.getMemberRangeStr(properties.getName(), properties.getScope())).append("; ");
				}
			}
			obj.set("rangetxt", sb.append(entitySb).append(processSb).toString());
		}
		// All settings are saved in one call after every object has been changed.
		SaveServiceHelper.save(dys);
	}

	/**
	 * 获取选中行ID，未选中时抛出异常
	 *
	 * @return
	 */
	private List<Long> getSelectRowIds() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection doc = billList.getSelectedRows();
		if (doc.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择操作行。", "CheckUpChkListPlugin_16", "fi-bcm-formplugin", new Object[0]));
		}
		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow selectedRow : doc) {
			ids.add((Long) selectedRow.getPrimaryKeyValue());
		}
		return ids;
	}

	/**
	 * 用于获取选种的勾稽ID
	 * @return
	 */
	private List<Long> getChkSettingRowIds() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection doc = billList.getSelectedRows();
		if (doc.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要批量编辑的勾稽设置。",
					"CheckUpChkListPlugin_25", "fi-bcm-formplugin", new Object[0]), 2000);
			return new ArrayList<>();
		}
		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow selectedRow : doc) {
			ids.add((Long) selectedRow.getPrimaryKeyValue());
		}
		QFilter idfilter = new QFilter("id", "in", ids);
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_chkformulasetting", "number,name,org", new QFilter[]{idfilter});
		// 非当前组织创建的勾稽公式，不允许修改
		if (getPageCache().get("orgTabInfo") != null) {
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
		}
		long orgId = orgTabInfo.getId();
		List<String> invalidSettings = new ArrayList<>();
		dys.forEach(dy -> {
			if (!CheckedSettingUtil.checkOrg(getModelId(), dy.getLong("org"), orgId)) {
				invalidSettings.add(dy.getString("number"));
			}
		});
		if (CollectionUtils.isNotEmpty(invalidSettings)) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("非当前组织创建的勾稽关系，不允许修改:%s。"
					, "CheckUpChkListPlugin_26", "fi-bcm-formplugin", new Object[0]), invalidSettings));
			return new ArrayList<>();
		}
		return ids;
	}

	/**
	 * 新增按钮,先进行基本信息的录入
	 */
	private void showBaseInfo() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("bcm_chkinfosubpage");
		formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
		// 生成新的编码
		ChkFormulaModel model = new ChkFormulaModel();
		model.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
		formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));
		formShowParameter.setCustomParam("org", orgTabInfo.getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "CheckUpChkListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		CloseCallBack cb = new CloseCallBack(this, "bcm_chkinfosubpage");
		formShowParameter.setCloseCallBack(cb);
		getView().showForm(formShowParameter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The display choice is cached before the parent's handler runs, so it is present for all
		// later visibility updates.
		getPageCache().put(DIMDISPLAYSELECT, String.valueOf(displayType));
		super.afterCreateNewData(e);
		// The model parameter CM010 decides whether the allocation button is shown.
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM010")) {
			getView().setVisible(true, new String[]{"btn_allocation"});
		} else {
			getView().setVisible(false, new String[]{"btn_allocation"});
		}
		setListColumnVisible();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		setListColumnVisible();
		super.closedCallBack(closedCallBackEvent);
		if (getPageCache().get("tempTabInfo") != null) {
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
		}
		if (getPageCache().get("orgTabInfo") != null) {
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
		}
		if (RefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			refreshBillList(new QFilter("model", "=", getModelId()));
		}
		if ("bar_batchedit".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			refreshBillList(new QFilter("model", "=", getModelId()));
			getView().showSuccessNotification(
					ResManager.loadKDString("勾稽公式设置已更新，需要重新执行勾稽检查才能更新检查结果。", "CheckedSetMainPlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
		if ("import".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CheckUpChkListPlugin_18", "fi-bcm-formplugin", new Object[0]));
			refreshBillList(new QFilter("model", "=", getModelId()));
		}
		// The base-info page returns the serialized ChkFormulaModel as a string; it is decoded for
		// org, templates and number, and the same string is passed on as "checkmodel" with
		// operation "add".
		if ("bcm_chkinfosubpage".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> params = new HashMap<>();
			params.put("KEY_MODEL_ID", getModelId());
			String seria = (String) closedCallBackEvent.getReturnData();
			ChkFormulaModel cm = (ChkFormulaModel) deSerializedBytes(seria);

			params.put("org", cm.getOrg());
			params.put("temp", toByteSerialized(cm.getMultiTemplate()));
			params.put("checkmodel", seria);
			params.put("operation", "add");
			params.put("pageId", getView().getPageId());
			CloseCallBack callBack = new CloseCallBack(this, RefreshKey);

			showFormParameter("bcm_checkedmainpage", params, ShowType.MainNewTabPage, callBack);
			getPageCache().put(CACHE_NEW_NUMBER, cm.getNumber());
		}
	}


	/**
	 * Changes the status of the selected settings created by the current organization, matched by
	 * organization number, and sets the modifier to the current user. The notice depends on
	 * counts: with 3 rows selected and 2 from this organization, 2 are saved and the
	 * partial-success message appears; with none, the failure message appears.
	 */
	public void updateFormulaStatus(String status) {
        DynamicObject[] data = getSelectedData();
        BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if (dys == null || dys.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		Set<Object> ids = new HashSet<>();
		for (ListSelectedRow selectedRow : ((BillList) this.getControl("billlistap")).getSelectedRows()) {
			ids.add(selectedRow.getPrimaryKeyValue());
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "in", ids);
		// Settings of other organizations are not loaded at all, so they are neither changed,
		// logged nor saved.
		String orgNumber = MemberReader.findEntityMemberById(getModelId(),orgTabInfo.getId()).getNumber();
		qfBuilder.add("org.number", "=", orgNumber);
		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_chkformulasetting", "status,modifier,number,name", qfBuilder.toArray());
		for (DynamicObject dy : dos) {
			dy.set("status", status);
			dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
		}
		// 操作日志记录
		for (int i = 0; i < dos.length; i++) {
			if (CHKFormulaStatusEnum.disable.getIndex().equals(status)) {
				writeOperationLog(getOperationDisable(),dos[i].getString("number"), dos[i].getString("name"), getOperationStstusSuccess());
			} else {
				writeOperationLog(getOperationEnable(),dos[i].getString("number"), dos[i].getString("name"), getOperationStstusSuccess());
			}
		}
		SaveServiceHelper.save(dos);
		if (dos.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。","CheckUpChkListPlugin_22", "fi-bcm-formplugin",
					new Object[0]));
		} else if (dos.length != ids.size()) {
			getView().showTipNotification(ResManager.loadKDString("部分操作成功，不是该组织创建的勾稽公式操作失败。","CheckUpChkListPlugin_20", "fi-bcm-formplugin",
					new Object[0]));
		} else {
			getView().showSuccessNotification(
					CHKFormulaStatusEnum.disable.getIndex().equals(status)
							? ResManager.loadKDString("禁用成功。","CheckUpChkListPlugin_23", "fi-bcm-formplugin", new Object[0])
							: ResManager.loadKDString("启用成功。", "CheckUpChkListPlugin_24", "fi-bcm-formplugin", new Object[0]));
		}
	}



	/**
	 * 显示表单
	 * 
	 * @param callBack
	 */
	private void showFormParameter(String entity, Map<String, Object> params, ShowType showType, CloseCallBack callBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setFormId(entity);
		formShowParameter.setCustomParams(params);
		if (callBack != null) {
			formShowParameter.setCloseCallBack(callBack);
		}
		getView().showForm(formShowParameter);
	}

	@Override
	boolean isRefreshBilllist() {
		return true;
	}

	@Override
	void billistOrderBy(BillList billList) {
		billList.setOrderBy("number");
	}

	@Override
	public QFilter getQFilter() {
		QFilter qFilter = (QFilter) ThreadCache.get(getClass().getName() + "listfilter");
		if (qFilter != null) {
			return qFilter;
		}
		qFilter = new QFilter("1", "=", 1);
		String tabInfo = getPageCache().get("orgTabInfo");
		if (tabInfo != null) {
			orgTabInfo = SerializationUtils.fromJsonString(tabInfo, TabInfo.class);
		}
		// 根据方案过滤生效的勾稽公式
		if (getModel().getValue("cslscheme") != null) {
			qFilter = new QFilter("id", "in", getEffectFormulaId());
		}
		// The template maps must be filled here because getTemplateFilterId and the no-template
		// branch below read setId2tempIds.
		initTemDatas(); // 初始化数据.
		setNoneTempalteFilter(qFilter);// 添加非模板下过滤，模板为空时不显示数据

		// 具体模板,底稿风格加载,多模板.
		if (getPageCache().get("tempTabInfo") != null) {
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
			// For a single template node a setting matches when its template is that node or its
			// multi-templates include any id TemplateUtil returns for it; a system root other than
			// id 1 and the root name does the same with a list of templates.
			if (!tempTabInfo.isIfSelectRoot()) {// 非系统模板、文件夹
				List<Long> ls = TemplateUtil.getTemplateIds(tempTabInfo.getId());
				Set<Long> ids = getTemplateFilterId(ls);// 索引setIds
				qFilter.and(new QFilter("template", "=", tempTabInfo.getId()).or(new QFilter("id", "in", ids)));
			} else if (tempTabInfo.isIfSelectRoot() && tempTabInfo.getId() != 1 && !tempTabInfo.getName().equals(TabInfo.getRootName())) {// 系统模板
				List<Long> ls = TemplateUtil.getTemplateIds(getModelId(), tempTabInfo.getId());
				Set<Long> ids = getTemplateFilterId(ls);
				qFilter.and(new QFilter("template", "in", ls).or(new QFilter("id", "in", ids)));
			} else if (tempTabInfo.getId() == 1) {// 无模板,需要去除多模板中包含的动态表
				Set<Long> ids = new HashSet<>(10);
				for (String s : setId2tempIds.keySet()) {// 含有动态表的ID集合
					ids.add(Long.valueOf(s));
				}
				qFilter.and(new QFilter("id", "not in", ids));
			}
		}
		ThreadCache.put(getClass().getName() + "listfilter", qFilter);
		return qFilter;
	}

	/**
	 * 根据多动态表，获取获取过滤ids
	 *
	 * @return
	 */
	private Set<Long> getTemplateFilterId(List<Long> ls) {
		Set<Long> ids = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : setId2tempIds.entrySet()) {
			String s = entry.getKey();
			Set<String> strSet = entry.getValue();
			for (Long l : ls) {
				if (strSet.contains(String.valueOf(l))) {
					ids.add(Long.valueOf(s));
				}
			}
		}
		return ids;
	}

	/**
	 * 获取对当前模型、组织生效的勾稽规则ID.
	 *
	 * @return
	 */
	private Set<Long> getEffectFormulaId() {
		String modelnumber = ((DynamicObject) getModel().getValue("model")).getString("number");
		String orgNumber = null;
		if (getPageCache().get("orgTabInfo") != null) {
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get("orgTabInfo"), TabInfo.class);
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,longnumber", new QFilter[] { new QFilter("id", "=", orgTabInfo.getId()) });
			if (org != null) {
				orgNumber = org.getString("number");
			}
		}
		Set<Long> formulaids = new HashSet<>(16);
		if (orgNumber == null) {
			return formulaids;
		}
		ICalContext ctx = new CalContext(modelnumber, orgNumber, null, null, null, null);
		ChkCheckServiceHelper.fillProperty2CTX4ChkCheckSetting(ctx);
		DynamicObject dynamicObject = (DynamicObject) getModel().getValue("cslscheme");
		if (dynamicObject != null) {
			ctx.setProperty("cslSchemeId", dynamicObject.getLong("id")); // 方案ID
		}
		List<DynamicObject> list = ChkCheckServiceHelper.getFormulaListByCTX(ctx, null);
		if (CollectionUtils.isNotEmpty(list)) {
			formulaids = list.stream().map(oo -> oo.getLong("id")).collect(Collectors.toSet());
		}

		QFilter fm = new QFilter("model", "=", getModelId());
		fm.and(new QFilter("org", "=", orgTabInfo.getId()));
		DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[] { fm });
		if (CollectionUtils.isNotEmpty(formulas)) {
			formulas.stream().map(doc -> doc.getLong("id")).forEach(formulaids::add);
		}
		return formulaids;
	}

	/**
	 * The list uses no F7 filter, combo fields, fiscal year, period, scenario, dimension keys or
	 * default process, so these hooks return null, empty or zero values.
	 */
	@Override
	public QFilter getUserSelectF7Filter() {
		return null;
	}

	@Override
	protected void initComboField() {
	}

	@Override
	public String getFyNum() {
		return "";
	}

	@Override
	public long getPeriodId() {
		return 0;
	}

	@Override
	public long getScenarioId() {
		return 0;
	}

	@Override
	public List<String> getDimKeys() {
		return new ArrayList<>();
	}

	@Override
	public List<String> getUserSelectDimKeys() {
		return new ArrayList<>();
	}

	@Override
	public void setDefaultProcess() {
	}
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        setListColumnVisible();
        String key = e.getProperty().getName();
        if ("model".equals(key) && getModel().getValue(getModelSign()) != null) {
            getPageCache().remove("entityselectedNodeId");
            getPageCache().remove("orgTabInfo");
            getPageCache().remove(SETID2TEMPIDS);
        }
        super.propertyChanged(e);
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM010")) {
			getView().setVisible(true, new String[]{"btn_allocation"});
		} else {
			getView().setVisible(false, new String[]{"btn_allocation"});
		}
    }
    
    @SuppressWarnings("unchecked")
    private DynamicObject[] getSelectedData() {
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection lsc = list.getSelectedRows();
        ArrayList<Object> selectedIds = new ArrayList<>();
        for (ListSelectedRow lr : lsc) {
            selectedIds.add(lr.getPrimaryKeyValue());
        }
        DynamicObjectCollection con = QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name", new QFilter("id", "in", selectedIds).toArray());
        return con.toArray(new DynamicObject[0]);
    }
    
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        setListColumnVisible();
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        switch (callBackId) {
            case "comfirm_delete":
                if (result == MessageBoxResult.Yes.getValue()) {
                    BillList billList = this.getControl("billlistap");
                    Object[] listSelectedRows = billList.getSelectedRows().getPrimaryKeyValues();
                    QFilter settingFilter = new QFilter("id", "in", listSelectedRows);
                    if (getPageCache().get("entityselectedNodeId") != null) {
                        IDNumberTreeNode org = MemberReader.findEntityMemberById(getCurModelNumber(), Long.valueOf(getPageCache().get("entityselectedNodeId")));
                        settingFilter.and("org.number", "=", org.getNumber());
                    }
                    DynamicObjectCollection setting = QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name", new QFilter[] { settingFilter });
                    List<Long> deleteIds = new ArrayList<>(setting.size());
                    setting.forEach(s -> deleteIds.add(Long.valueOf(s.getLong("id"))));
                    if (!deleteIds.isEmpty()) {
                        DeleteServiceHelper.delete("bcm_chkformulasetting", new QFBuilder("id", "in", deleteIds).toArray());
                        DeleteServiceHelper.delete("bcm_chkreport", new QFBuilder("chkformula", "in", deleteIds).toArray());
                        DeleteServiceHelper.delete("bcm_allocatechkentity", new QFBuilder("chksetting", "in", deleteIds).toArray());
                        for (DynamicObject set : setting) {
                            writeOperationLog(getOperationDel(),set.getString("number"), set.getString("name"), getOperationStstusSuccess());
                        }
                    }
					QFilter qFilter = new QFilter("model", "=", getModelId());
					qFilter.and("id", "in", getEffectFormulaId());
					refreshBillList(qFilter);
                    if (deleteIds.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。",
                                "CheckUpChkListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                    } else if (deleteIds.size() != listSelectedRows.length) {
                        getView().showTipNotification(ResManager.loadKDString("部分操作成功，不是该组织创建的勾稽公式操作失败。",
                                "CheckUpChkListPlugin_20", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CheckUpChkListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }
    
	/**
	 * Saves the display choice to the user's column settings and then applies it to the columns
	 * shown now, matching each column by its toString() against the two field keys.
	 */
	private void setListColumnVisible() {
		String select = getPageCache().get(DIMDISPLAYSELECT);
		rebuildUserConfig("bcm_chkformulasetting", select);
		List<IListColumn> showListColumns = this.<BillList>getControl("billlistap").getShowListColumns();
		if ("2".equals(select)) {
			for (IListColumn lsColumn : showListColumns) {
				if ("chineseformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(0);
				} else if ("vformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(1);
				}
			}
		} else if ("1".equals(select)) {
			for (IListColumn lsColumn : showListColumns) {
				if ("chineseformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(1);
				} else if ("vformula".equals(lsColumn.toString())) {
					lsColumn.setVisible(0);
				}
			}
		}
	}
    
    /**
     * tree click and trigger setListColumnVisible()
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        setListColumnVisible();
        super.treeNodeClick(event);
    }

}
