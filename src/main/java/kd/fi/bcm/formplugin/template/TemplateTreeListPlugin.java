/*
 * A lookup dialog for picking report templates from a category tree, with rows already in the
 * parent form's "reportentry" entries marked as selected. On new data it builds the left tree from
 * templates whose range lies inside the parent's scenario member range, caches the tree model and
 * the focused node in the page cache, and filters the bill list to template descendants of that
 * node. The page-cache entry under INITSELECTEDROWS holds the running selection as Base64; row
 * clicks, F7 removals and clear-selection update it, and OK returns it to the parent. The
 * BILLLISTUPDATE thread flag stops afterBindData from refilling the F7 panel after a removal calls
 * updateView.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;

/**
 * 上报模板树形列表插件
 */
public class TemplateTreeListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener,IRefreshList {

    private static final String TREEVIEW = "treeviewap";
    private static final String billlistap = "billlistap";
    private static final String allvisibletree="allvisibletree";
    /**
     * Page-cache key for the id of the focused tree node, read by refreshbilllist and setFilter to
     * pick which templates the list shows.
     */
    private static final String selectnode = "selectnode";
    /**
     * Page-cache key for the Base64-serialized ListSelectedRowCollection that carries the
     * selection across requests.
     */
    private static final String INITSELECTEDROWS = "initSelectedRows";
    /**
     * ThreadCache key, set only for the current request, that marks an update coming from an F7
     * removal.
     */
    private static final String BILLLISTUPDATE= "billlistupdate";
    
    /**
     * Order matters: initLeftTree writes the tree model and the focused node that refreshbilllist
     * reads, and only then can the list rows be matched. The list selection is set here; the F7
     * panel is filled later in afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initLeftTree();
        this.refreshbilllist();
        initSelctedRows(true,false);
    }
    
    /**
     * Skipped when the F7 remove listener set the flag in this request, so updateView does not
     * rebuild the F7 items from the parent entries and bring back the row just removed.
     */
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	if(!ThreadCache.exists(BILLLISTUPDATE)) {
    		initSelctedRows(false,true);
    	}
    }

    /**
     * Rebuilds the selection from the parent's entries, matching each entry's template id to a row
     * of the current list page. setListSelect pushes it into the list and setF7Select fills the F7
     * panel; the result is always cached under INITSELECTEDROWS.
     */
    private void initSelctedRows(boolean setListSelect,boolean setF7Select) {
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("reportentry");
        List<Long> ids = new ArrayList<>(16);
        List<String> seqNumbers = new ArrayList<>(16);
        List<Long> seqIds = new ArrayList<>(16);
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong("report_number_id"));
            seqIds.add(object.getLong("report_number_id"));
            if (object.getDynamicObject("report_number") != null) {
                seqNumbers.add(object.getDynamicObject("report_number").getString("number"));
            }
        }
        // Loads the groups of the entry templates, then every template in those groups, so other
        // versions of each entry's template are also in hand.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "group", new QFilter[] {new QFilter("id", "in", ids)});
        List<Long> groupIds = (List)doc.stream().map(m -> m.getLong("group")).collect(Collectors.toList());
        DynamicObjectCollection groupRptDoc = QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber", new QFilter[] {new QFilter("group", "in", groupIds)});
        Map<Long,DynamicObject> id2Dys = new HashMap<>(16);
        Map<String,DynamicObject> num2Dys = new HashMap<>(16);
        // id2Dys is filled before filterVersionTemplateTree and so maps every loaded id; num2Dys
        // is filled after it, so a number maps only to a row the filter kept, the last one winning
        // on duplicates.
        for(DynamicObject object : groupRptDoc) {
        	id2Dys.put(object.getLong("id"), object);
        }
        TemplateUtil.filterVersionTemplateTree(groupRptDoc);
        for(DynamicObject object : groupRptDoc) {
        	num2Dys.put(object.getString("number"), object);
        }
        BillList billList = (BillList)this.getView().getControl("billlistap");
        Map<Long,ListSelectedRow> id2Rows = new HashMap<>(16);
        for(ListSelectedRow listSelectedRow :billList.getCurrentListAllRowCollection()) {
        	id2Rows.put((Long) listSelectedRow.getPrimaryKeyValue(), listSelectedRow);
        }
        ListSelectedRowCollection ls = billList.getSelectedRows();
        // The list's selection is cleared first so rows no longer in the parent entries do not
        // stay selected.
        ls.clear();
        // Example: the entry holds id 100, number "R01", while the list shows id 200 for "R01".
        // 100 is not on the page, id2Dys gives "R01", and if the filter kept row 200, num2Dys
        // gives it and a new selected row with key 200 is added.
        for(Long id :seqIds) {
        	ListSelectedRow listSelectedRow = id2Rows.get(id);
        	if(listSelectedRow != null) {
        		listSelectedRow.setSelected(true);
        		ls.add(listSelectedRow);
        	}else {
        		// 序时簿的id可能是上一个版本的id，因此使用number转一下
        		if(id2Dys.get(id) != null) {
        			DynamicObject verDy = num2Dys.get(id2Dys.get(id).getString("number"));
        			if(verDy != null) {
        				ListSelectedRow selectedRow = new ListSelectedRow(verDy.getLong("id"));
        				selectedRow.setSelected(true);
        				selectedRow.setNumber(verDy.getString("number"));
        				selectedRow.setName(verDy.getString("name"));
        				ls.add(selectedRow);
        			}
        		}
        	}
        	
        }
        if(setListSelect) {
        	billList.putSelectedRows(ls);
        }        
        // Cached even when setListSelect is false, so later clicks and OK start from this
        // selection.
        this.getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(ls));
        if(setF7Select) {
        	F7SelectedList fs = (F7SelectedList)this.getControl("f7selectedlistap");
            List<ValueTextItem> listValue = new ArrayList<>(16);
            // Keyed by number, keeping the first row on duplicates; items are added in the order
            // of the parent entries, and entries without a report_number add none.
            Map<String, ListSelectedRow> seqNum2Rows  = (Map)(ls.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v,(o1,o2) -> o1)));
            for(String seqNumber:seqNumbers) {
            	ListSelectedRow selectedRow = seqNum2Rows.get(seqNumber);
            	listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(),selectedRow.getName()));
            }
            fs.addItems(listValue);
        }       
    }
    
    /**
     * Adds a filter to the list's own filter parameter: current model, status "1", the template
     * type, and ids of template nodes under the focused node, then reloads.
     */
    private void refreshbilllist() {
        String selectnodeId = this.getPageCache().get("selectnode");
        TreeModel<TemplateTreeNode> treeModel = TreeModel.toTreeModel(this.getPageCache());
        List<TemplateTreeNode> treeNodes = treeModel.seekAllChildrenIf(selectnodeId, t->t.isIstemplate());
        List<Long> ids = treeNodes.stream().map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        QFilter filter = new QFilter("model", "=", this.getModelId());        
        // From a working paper only the MSN type is allowed, otherwise the common template types.
        filter.and(isFromWorkPaper()?new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType()+""):new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        filter.and(new QFilter("status", "=", "1"));
        filter.and(new QFilter("id", "in", ids));
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.getFilterParameter().getQFilters().add(filter);
        billList.refresh();
    }
    

    public void refreshList() { }
    
    /**
     * Puts the list into lookup mode and wires the tree, the OK button, the list and the F7
     * selected panel so both views show one selection.
     */
    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	BillList billList = (BillList)this.getView().getControl("billlistap");
    	billList.getContext().setLookup(true);
		billList.addSetFilterListener(this::setFilter);
    	TreeView treeView = (TreeView)this.getControl("treeviewap");
    	treeView.addTreeNodeClickListener(this);
    	this.addClickListeners("btnok");
    	F7SelectedList fs = (F7SelectedList)this.getControl("f7selectedlistap");
    	// Removing an F7 item deselects its list row and drops it from the cached selection,
    	// comparing keys as strings since the event parameter is a string and the keys may be
    	// Long.
    	fs.addF7SelectedListRemoveListener(e1 -> {
    		billList.removeSelectRow((String)e1.getParam());
    		String cachedRows = this.getPageCache().get(INITSELECTEDROWS);
    		if(cachedRows != null) {
    			ListSelectedRowCollection cachedLs = (ListSelectedRowCollection)SerializationUtils.deSerializeFromBase64(cachedRows);
    			cachedLs.removeIf(l -> String.valueOf(l.getPrimaryKeyValue()).equals(String.valueOf(e1.getParam())));
    			this.getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(cachedLs));
    		}
    		ThreadCache.put(BILLLISTUPDATE, "1");
    		billList.getView().updateView();
    	});
    	fs.addF7SelectedListRemoveAllListener(e1 -> {
    		billList.clearSelection();
    	});
    	// A row click merges the event's selection with the cached one, then pushes the result to
    	// both the list and the F7 panel.
    	billList.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {					
				ListSelectedRowCollection ls = getAndCacheListSelectedRows(evt);
				billList.putSelectedRows(ls);
				List<ValueTextItem> listValue = new ArrayList<>();
				for(ListSelectedRow selectedRow : ls) {
					listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(),selectedRow.getName()));
				}
				fs.addItems(listValue);
			}
    		
    	});
    	// Select-all copies the list's selected rows into the F7 panel; the cached selection is
    	// left unchanged here.
    	billList.addListRowSelectAllListeners(event -> {
    		List<ValueTextItem> listValue = new ArrayList<>();
    		for(ListSelectedRow selectedRow : billList.getSelectedRows()) {
				listValue.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(),selectedRow.getName()));
			}
			fs.addItems(listValue);
    	});
    	// Clearing empties the F7 items and drops the cached selection, so the next click starts
    	// from the event's rows alone.
    	billList.addClearSelectionListener(event ->{
    		List<ValueTextItem> listValue = new ArrayList<>();
			fs.addItems(listValue);
			this.getPageCache().remove(INITSELECTEDROWS);
    	});
    }
    
    /**
     * The result has exactly the event's row keys but reuses cached row objects and their order.
     * Example: cache [A, B], event [B, C]; C is appended giving [A, B, C], then A, absent from the
     * event, is removed, leaving [B, C], which is cached and returned.
     */
    private ListSelectedRowCollection getAndCacheListSelectedRows(ListRowClickEvent evt) {
    	ListSelectedRowCollection ls;
		if(this.getPageCache().get(INITSELECTEDROWS) != null) {
			ls = (ListSelectedRowCollection)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(INITSELECTEDROWS));
		}else {
			ls = new ListSelectedRowCollection();
		}
    	// 过滤重复
		Set<Object> selectedF7Ids = new HashSet<>(16);
		for(ListSelectedRow l : ls) {
			selectedF7Ids.add(l.getPrimaryKeyValue());
		}
		for(ListSelectedRow selectedRow : evt.getListSelectedRowCollection()) {
			if(!selectedF7Ids.contains(selectedRow.getPrimaryKeyValue())) {
				ls.add(selectedRow);
			}
		}
		Set<Object> selectedListIds = new HashSet<>(16);
		for(ListSelectedRow l : evt.getListSelectedRowCollection()) {
			selectedListIds.add(l.getPrimaryKeyValue());
		}
		ls.removeIf(l -> !selectedListIds.contains(l.getPrimaryKeyValue()));
		this.getPageCache().put(INITSELECTEDROWS, SerializationUtils.serializeToBase64(ls));
		return ls;
	}

	/**
	 * Runs on each list load; applies the same conditions as refreshbilllist but keeps only tree
	 * nodes that are both templates and valid.
	 */
	public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
    	String selectnodeId = this.getPageCache().get("selectnode");
        TreeModel<TemplateTreeNode> treeModel = TreeModel.toTreeModel(this.getPageCache());
        List<TemplateTreeNode> treeNodes = treeModel.seekAllChildrenIf(selectnodeId, t->t.isIstemplate()&&t.isIsvalid());
        List<Long> ids = treeNodes.stream().map(m -> Long.valueOf(m.getId())).collect(Collectors.toList());
        QFilter filter = new QFilter("model", "=", this.getModelId());        
        filter.and(isFromWorkPaper()?new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType()+""):new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        filter.and(new QFilter("status", "=", "1"));        
        filter.and(new QFilter("id", "in", ids));
        e.getQFilters().add(filter);
    }
    /**
     * Only stores the node id; the refresh triggers setFilter, which reads it.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    	this.getPageCache().put(selectnode, (String)evt.getNodeId());
    	BillList billList = (BillList)this.getView().getControl("billlistap");
    	billList.refresh();
    }
    
    /**
     * OK returns the cached selection when it exists and the list has a selection, else the list's
     * own selection, then closes.
     */
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	if("btnok".equals(((Button)evt.getSource()).getKey())) {
    		BillList billList = (BillList)this.getView().getControl("billlistap");
    		if(this.getPageCache().get(INITSELECTEDROWS) != null && !billList.getSelectedRows().isEmpty()) {
    			ListSelectedRowCollection ls = (ListSelectedRowCollection)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(INITSELECTEDROWS));
    			this.getView().returnDataToParent(ls);
    		}else {
    			this.getView().returnDataToParent(billList.getSelectedRows());
    		}    		
    		this.getView().close();
    	}
    }
    

	/**
	 * Keeps only active templates of the model and type whose range lies inside the scenario
	 * member tree for the parent's scenario, builds the template tree from them, marks and prunes
	 * invalid nodes and caches the model to the page. Returns null and adds no tree node when the
	 * built root has no id, leaving selectnode unset.
	 */
	private TreeModel<AbstractTreeNode<Object>> initLeftTree() {
		
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", this.getModelId()));
        qfBuilder.add(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        qfBuilder.add(new QFilter("status", "=", "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
        long scenceId = getScenceId();
        List<Long> filterIDs = new ArrayList<>(16);
        for(DynamicObject tempDy : doc) {
        	TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempDy.getLong("id"));
        	boolean isInner = TemplateRangeService.isInnerRange("bcm_scenemembertree", tempModel, scenceId);
        	// 表范围包含在成员范围内部
        	if(isInner) {
        		filterIDs.add(tempDy.getLong("id"));
        	}
        	
        }
        QFilter filter = new QFilter("id", "in", filterIDs);
        TemplateTreeNode root = ChkTreeBuilder.getTempTree(this.getModelId(), "1",filter,true);
        TreeBuilder.checkInvalidNode(root);
        root = TreeBuilder.invalidTempTreeNode(root);
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
        
        treemodel.cache2page(this.getPageCache());
        // Category ids are nodes that have children and are not templates; only these feed the
        // permission-checked TreeView root.
        List<? extends AbstractTreeNode<Object>> lists=treemodel.seekAllChildrenIf(root.getId(), t->!t.getChildren().isEmpty()&&!((TemplateTreeNode) t).isIstemplate());
        List<Long> catalogIds = lists.stream().map(l -> Long.valueOf(l.getId())).collect(Collectors.toList());
        TreeView tree = (TreeView)this.getControl("treeviewap");
        TreeNode templatecatalog = new TreeNode();
        TemplatePermCrossUtil.buildTemplateTree(this.getPageCache(), this.getModelId(),templatecatalog,catalogIds);
        String rootname = this.getRootName();
        templatecatalog.setText(rootname);
        if(StringUtils.isEmpty(templatecatalog.getId())){
        	
        	return null;
        }
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        this.getPageCache().put(selectnode, templatecatalog.getId());
    	return treemodel;
	}
    
    
    
    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    
    /**
     * Returns 0 when the parent form has no scenario value.
     */
    public long getScenceId() {
    	Object scence = this.getView().getParentView().getModel().getValue("scenario");
        if(scence!=null) {
        	return  (((DynamicObject)scence).getLong("id"));
        }else {
        	return 0L;
        }
    	
    }
    
    /**
     * True only when the parent form was opened with custom param isFromWorkPaper equal to "1".
     */
    public boolean isFromWorkPaper() {
    	return this.getView().getParentView().getFormShowParameter().getCustomParam("isFromWorkPaper")!=null && "1".equals(this.getView().getParentView().getFormShowParameter().getCustomParam("isFromWorkPaper"));
    }
}
