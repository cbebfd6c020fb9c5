/*
 * Lets the user distribute report templates, or cycle tables when the cycle-table flag is set, to
 * entity members as exceptions for the current task activity. It also shows those distributions in
 * an entry grid. The working list is the current activity's exception template list, kept in a tab
 * manager inside the parent page's cache. The parent triggers a rebuild through the "refresh"
 * command, and refreshBillList merges the tree selection into that list. Deleting grid rows
 * removes the matching pairs and unchecks tree nodes that no longer have any pair. After a merge
 * or delete, the manager is written back to the parent cache.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskRecordCreateTplDistribPlugin extends TaskTplDistributionPlugin implements SubPage,TaskRecordCreateBase {

	private static final String LABELAP = "labelap";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Suffix added to grid keys and field names when the view combo is not on the template view,
	 * which selects the alternate grid of each pair.
	 */
	private static final String ENTRY_1="1";
	private static final String ENTRYENTITY_CYCLE="entryentity_cycle";
	private static final String ENTRYENTITY_PRE="entry_";
	private static final String ENTRYENTITY_CYCLE_PRE="entry_cycle_";
	public static final String cycleTable_treeID = "cycletabletree";
	/**
	 * View-combo value that selects the unsuffixed grid and fields.
	 */
	private static final String VIEW_COMBO_TEMP = "10";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.refreshEntryGrid();
		this.updateViewByCycle();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "viewcombo":
			refreshEntryGrid();
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String eKey = ((Control) evt.getSource()).getKey();
		switch (eKey) {
		case "deletedistribution":
			deleteDistribution();
			break;
		case "details":
			showDetailsView();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void dealMsg(CommandParam com) {
		if(Objects.equals(com.getOperation(), "refresh")) {
			TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
			setCycletable(info.isCycleTable());
			// Setting the combo inside an init block means the change handler does not rebuild the
			// grid here; the grid is rebuilt explicitly below from the refreshed tab list.
			getModel().beginInit();
			this.setValue("viewcombo", VIEW_COMBO_TEMP);
			getModel().endInit();
			getView().updateView("viewcombo");
			this.setTempalteDate2View(this.getModelId(), true);
			refreshEntryGrid(info.getExceptiontpl());
			updateViewByCycle();
		}
	}

	@Override
	public void refreshBillList() {
		distribution();
	}

	@Override
	public String getTreeKey() {
		// The two tree keys match the trees whose visibility updateViewByCycle switches.
		return !isCycletable() ? "temcatalogtree" : "cycletabletree";
	}

	@Override
	public boolean showCycleTree() {
		return this.isCycletable();
	}
	private String getEntryKey() {
		return !isCycletable() ? ENTRYENTITY : ENTRYENTITY_CYCLE;
	}

	/**
	 * Combined with getPrefix and getEntryKey, this picks the grid and field keys. Example: no
	 * cycle table and combo "10" gives grid "entryentity" and field "entry_number". A cycle table
	 * with any other combo value gives "entryentity_cycle1" and "entry_cycle_number1".
	 */
	private String getSuffix() {
		String value = (String)getValue("viewcombo");
		return VIEW_COMBO_TEMP.equals(value) ? "" : ENTRY_1;
	}
	private String getPrefix() {
		return !isCycletable() ? ENTRYENTITY_PRE : ENTRYENTITY_CYCLE_PRE;
	}

	private IPageCache getParentPageCache() {
		return this.getView().getParentView().getPageCache();
	}

	private void refreshEntryGrid() {
		TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
		this.refreshEntryGrid(info.getExceptiontpl());
	}

	private void refreshEntryGrid(List<TaskRecordTplModel> list) {
		setColumnDimName();
		String suffix = this.getSuffix();
		String prefix = this.getPrefix();
		
		// All four grids are emptied and hidden first, so rows from the previous mode or view
		// never stay visible next to the new ones.
		getModel().deleteEntryData(ENTRYENTITY);
		getModel().deleteEntryData(ENTRYENTITY+ENTRY_1);
		getModel().deleteEntryData(ENTRYENTITY_CYCLE);
		getModel().deleteEntryData(ENTRYENTITY_CYCLE+ENTRY_1);
		this.getView().setVisible(false, new String[] {ENTRYENTITY,ENTRYENTITY+ENTRY_1,ENTRYENTITY_CYCLE,ENTRYENTITY_CYCLE+ENTRY_1});

		this.getView().setVisible(StringUtils.isEmpty(suffix),new String[]{this.getEntryKey()});
		this.getView().setVisible(!StringUtils.isEmpty(suffix),new String[]{this.getEntryKey()+ENTRY_1});

		// With an empty list the matching grid stays shown but has no rows.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		EntryGrid entryGrid = getView().getControl(this.getEntryKey()+suffix);
		// Rows are created in one batch, and row i is then filled from list element i, so row
		// order follows list order.
		getModel().batchCreateNewEntryRow(entryGrid.getEntryKey(), list.size());
		for (int i = 0; i < list.size(); i++) {
			TaskRecordTplModel item = list.get(i);
			getModel().setValue(prefix + "number" + suffix, item.getTemplateNumber(), i);
			getModel().setValue(prefix + "name" + suffix, item.getTemplateName(), i);
			getModel().setValue(prefix + "textname" + suffix, item.getTextname(), i);
			getModel().setValue(prefix + "range" + suffix, item.getRange(), i);
			getModel().setValue(prefix + "templateid" + suffix, item.getTemplate(), i);
			getModel().setValue(prefix + "entityid" + suffix, item.getEntity(), i);
		}
		getView().updateView(entryGrid.getEntryKey());
	}

	private void distribution(){
		Long modelId = getModelId();
		// Template or cycle-table ids currently checked in the visible tree.
		List<Long> templateIds = this.getTemSelectedAndResultList(this.getTreeKey());
		DynamicObjectCollection templateDyns = null;
		if(!isCycletable()) {
			templateDyns = queryTemplate(new QFilter("id", "in", templateIds));
		}else {
			templateDyns = TaskReportHelper.getCycleTableList(modelId, templateIds,false);
		}
		
		TaskTemplateModel taskTemplateModel = getTaskTemplateModelFromCache(getParentPageCache());
		List<Long> orgIds = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(taskTemplateModel);
		// Distribution only proceeds when the distribution dimension is the entity member tree.
		// Otherwise the grid and cache are left untouched.
		if(!Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), taskTemplateModel.getDisdimensionentity())) {
			return;
		}
		TaskActivityTabManager manager = getTaskActivityTabManagerFromCache(getParentPageCache());
		TaskActivityTabInfo info = manager.searchTab(getCurrentActivityId(getParentPageCache()));
		// When the tab exists, this is the tab's own list, so the edits below change the state
		// held by the manager that is cached afterwards. Without a tab, the edits go to a fresh
		// list and the cached manager stays unchanged.
		List<TaskRecordTplModel> curlist = null != info ? info.getExceptiontpl() : Lists.newArrayList();
		
		//初始db数据
		Set<Long> curTemplateIds = curlist.stream().map(e -> e.getTemplate()).collect(Collectors.toSet());
        // Diff between what is stored and what is checked. Example: stored templates {A, B} and
        // checked [B, C] give delete {A} and add {C}, while B keeps its existing rows.
        Set<Long> delTemplateIds = curTemplateIds.stream().filter(e -> !templateIds.contains(e)).collect(Collectors.toSet());
        Set<Long> addTemplateIds = templateIds.stream().filter(e -> !curTemplateIds.contains(e)).collect(Collectors.toSet());
        //删除多余的
        curlist.removeIf(e -> delTemplateIds.contains(e.getTemplate()));
        
	    //新增加的	
		for (DynamicObject dyn : templateDyns) {
			if(!addTemplateIds.contains(dyn.getLong("id"))) {
				continue;
			}
			// Each newly checked template gets one row per organisation in range. For example,
			// template C with three organisations adds three rows, each with range VALUE_10 and
			// the entity member name as text.
			for (Long orgId : orgIds) {
				TaskRecordTplModel tplModel = new TaskRecordTplModel();
				tplModel.setModelId(modelId);
				tplModel.setEntity(orgId);
		        tplModel.setTemplate(dyn.getLong("id"));
		        tplModel.setTemplateNumber(dyn.getString("number"));
		        tplModel.setTemplateName(dyn.getString("name"));
		        tplModel.setType(!isCycletable()?"bcm_templateentity":"bcm_cycletable");
		        tplModel.setRange(String.valueOf(RangeEnum.VALUE_10.getValue()));
		        tplModel.setPropertyvalue(0L);
		        tplModel.setTextname(MemberReader.findEntityMemberById(modelId,orgId).getName());
		        tplModel.setActivity(null != info ? info.getActivityId() : 0);
		        curlist.add(tplModel);
			}
        }
		this.refreshEntryGrid(curlist);

		//更新cache
		cacheTaskActivityTabManager(getParentPageCache(),manager);
	}

	private void deleteDistribution() {
		String suffix = this.getSuffix();
		String prefix = this.getPrefix();
		//删除列表单据里选中，获取选中的节点行，以及模板ID
		EntryGrid entryGrid = getView().getControl(this.getEntryKey()+suffix);
		int[] rows = entryGrid.getSelectRows();
		// Shows a tip and changes nothing when no row is selected.
		if (rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。",
					"TaskRecordCreatePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Set<Long> delTemplateIds = new HashSet<>(rows.length);//需要删掉的templateid
		
		TaskActivityTabManager manager = getTaskActivityTabManagerFromCache(getParentPageCache());
		TaskActivityTabInfo info = manager.searchTab(getCurrentActivityId(getParentPageCache()));
		List<TaskRecordTplModel> curlist = null != info ? info.getExceptiontpl() : Lists.newArrayList();
		for (int row : rows) {
			DynamicObject rowEntity = getModel().getEntryRowEntity(entryGrid.getEntryKey(), row);
			Long templateId = rowEntity.getLong(prefix + "templateid" + suffix);
			Long entityId = rowEntity.getLong(prefix + "entityid" + suffix);

			// Only the pair with the same template and the same entity is removed, so other
			// entities keeping that template stay in the list.
			curlist.removeIf(e -> Objects.equals(templateId, e.getTemplate()) && Objects.equals(entityId, e.getEntity()));
			delTemplateIds.add(templateId);
		}
		// Rows are deleted only after all selected rows have been read, because deleting first
		// would shift the indices in rows.
		getModel().deleteEntryRows(entryGrid.getEntryKey(), rows);
		
		//更新树节点
		List<String> uncheckTemplateIds = new ArrayList<>(delTemplateIds.size());
		// A template is unchecked in the tree only when no pair for it remains. Example: template
		// T on entities 1 and 2, with the row for entity 1 deleted, leaves T checked.
		for (Long templateId : delTemplateIds) {//遍历模板
			TaskRecordTplModel tplModel = curlist.stream().filter(e -> Objects.equals(templateId, e.getTemplate())).findFirst().orElseGet(() -> null);
			if(null == tplModel) {
				uncheckTemplateIds.add(templateId.toString());
			}
		}
		TreeView tree = (TreeView) getControl(this.getTreeKey());
		tree.uncheckNodes(uncheckTemplateIds);

		//更新cache
		cacheTaskActivityTabManager(getParentPageCache(),manager);
		getView().updateView(entryGrid.getEntryKey());
	}
	
	// 模板分配详情
	private void showDetailsView() {
		String suffix = this.getSuffix();
		String prefix = this.getPrefix();
		EntryGrid entryGrid = getView().getControl(this.getEntryKey()+suffix);
		int[] rows = entryGrid.getSelectRows();
		// Each selected row becomes a "templateId_entityId" key for the detail form. With no
		// selection, the form opens with an empty list.
		List<String> ids = new ArrayList<>(rows.length);
		for (int row : rows) {
			DynamicObject rowEntity = getModel().getEntryRowEntity(entryGrid.getEntryKey(), row);
			Long templateId = rowEntity.getLong(prefix + "templateid" + suffix);
			Long entityId = rowEntity.getLong(prefix + "entityid"+ suffix);
			ids.add(templateId + "_" + entityId);
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_taskcreate_tpldetail");
		if(!isCycletable()) {
			param.setCaption(ResManager.loadKDString("模板分配例外详情", "TaskRecordCreateTplDistribPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}else {
			param.setCaption(ResManager.loadKDString("套表分配例外详情", "TaskRecordCreateTplDistribPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		param.setCustomParam("KEY_MODEL_ID",this.getModelId());
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}
	
	/**
	 * Switches the combo, the label text and which of the two trees is visible so they match the
	 * cycle-table flag.
	 */
	private void updateViewByCycle() {
		modifyComboByCycle(this.isCycletable());
		String labelName;
		if(!this.isCycletable()) {
			labelName = ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin", new Object[0]);
		}else {
			labelName = ResManager.loadKDString("套表", "TaskRecordCreateBase_3", "fi-bcm-formplugin", new Object[0]);
		}
		Label label = (Label)this.getControl(LABELAP);
		label.setText(labelName);
		this.getView().setVisible(!this.isCycletable(), new String[] { "temcatalogtree" });
		this.getView().setVisible(this.isCycletable(), new String[] { cycleTable_treeID });
	}
	
	private void setColumnDimName() {
		// Passes the textname field key of the grid now in use, together with "entity", so the
		// helper labels that column for the current model.
		TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(), this.getPrefix() + "textname" + this.getSuffix(), "entity");
	}

}
