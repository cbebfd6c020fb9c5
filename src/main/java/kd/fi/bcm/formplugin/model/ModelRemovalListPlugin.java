/*
 * Runs a two-step form for disabled models. The first list shows models in removal status, and the
 * user marks each one for restore or delete. The second list shows the marked models, and OK
 * carries out those marks. Both lists share a filter built from the user's model permissions, the
 * current application type and enable "0", and each list adds its own status condition and a
 * newest-modified-first order. Marking only rewrites status, modifier and modify time. OK either
 * restores a model as audited and enabled, or clears its data, drops its cube and deletes it,
 * inside one transaction. Closing the form puts every model still shown in the second list back
 * into removal status.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ModelDeleteUtil;

public class ModelRemovalListPlugin extends AbstractBaseListPlugin {

	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelRemovalListPlugin.class);
	/**
	 * Key of the first list, which shows models waiting for a restore or delete mark.
	 */
	private static final String BILLLIST_AP = "billlistap";
	/**
	 * Key of the second list, which shows models already marked and waiting for OK.
	 */
	private static final String BILLLIST_AP2 = "billlistap2";
	private static final String RESTORE_BTN = "restore";
	private static final String DELETE_BTN = "delete";
	private static final String BTN_NEXT = "btnnext";
	private static final String BTN_PREV = "btnprev";
	private static final String BTN_OK = "btnok";


	/**
	 * Both lists first get the shared permission, application and enable filters from addFilters.
	 * The first list then keeps removal status only, and the second keeps restore or delete
	 * status. The second list is also wired to beforeCreateListDataProvider, so its description
	 * column is filled from each row's status.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getControl(BILLLIST_AP);
		billList.addSetFilterListener(e->{
			this.addFilters(e);
			e.getQFilters().add(new QFilter("status", QCP.equals, ModelStatusEnum.REMOVAL.getValue()));
			e.setOrderBy("modifytime desc");
		});

		BillList billList2 = getControl(BILLLIST_AP2);
		billList2.addSetFilterListener(e->{
			this.addFilters(e);
			e.getQFilters().add(new QFilter("status", QCP.in, Arrays.asList(ModelStatusEnum.RESTORE.getValue(), ModelStatusEnum.DELETE.getValue())));
			e.setOrderBy("modifytime desc");
		});
		billList2.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
	}

	/**
	 * The replacement provider loads each page normally, then overwrites each row's description
	 * with a localized label. A row whose status equals the restore value gets the restore label,
	 * and every other row gets the delete label. For example, a row in delete status reads as the
	 * delete label. The rows are changed only in memory; the provider saves nothing.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int size) {
				DynamicObjectCollection rows = super.getData(start, size);
				if (rows.isEmpty()) {
					return rows;
				}
				for (DynamicObject row : rows) {
					String status = row.getString("status");
					String sign = ModelStatusEnum.RESTORE.getValue().equals(status) ?
							ResManager.loadKDString("还原", "ModelRemovalListPlugin_3", "fi-bcm-formplugin") :
							ResManager.loadKDString("删除", "ModelRemovalListPlugin_4", "fi-bcm-formplugin");
					row.set("description", sign);
				}
				return rows;
			}
		});
	}
	/**
	 * Wires the two mark labels and the three wizard buttons to click. Tab switches on
	 * guidecontent go to modelDelTab, so picking a tab by hand gives the same button layout as
	 * next and previous.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Label restoreLable = getControl(RESTORE_BTN);
		restoreLable.addClickListener(this);
		Label deleteLable = getControl(DELETE_BTN);
		deleteLable.addClickListener(this);
		this.addClickListeners(BTN_NEXT,BTN_PREV,BTN_OK);
		Tab tab = this.getControl("guidecontent");
		tab.addTabSelectListener(this::modelDelTab);
	}

	/**
	 * Keeps button visibility in step with the tab. The first page shows next, restore and delete.
	 * The second page shows only previous and OK, and it refreshes the marked list first so that
	 * new marks appear. Any other tab key changes nothing.
	 */
	private void modelDelTab(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		if("tabpageap".equals(tabKey)){
			getView().setVisible(false, new String[] { "btnprev", "btnok" });
			getView().setVisible(true, new String[] { "btnnext", "restore", "delete" });
		}else if("tabpageap1".equals(tabKey)){
			BillList billList = this.getControl("billlistap2");
			billList.refresh();
			getView().setVisible(true, new String[] { "btnprev", "btnok"});
			getView().setVisible(false, new String[] { "btnnext", "restore", "delete" });
		}
	}

	/**
	 * The form opens on the first step, so the second step's previous and OK buttons start hidden.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(false, new String[] { "btnprev", "btnok" });
	}

	/**
	 * Dispatches by control key. Next refreshes the second list and shows the second-step buttons,
	 * matching modelDelTab. Previous restores the first-step buttons. OK carries out the marks.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case RESTORE_BTN:
				this.restoreModel();
				break;
			case DELETE_BTN:
				this.deleteModel();
				break;
			case BTN_NEXT:
				BillList billList = this.getControl("billlistap2");
				billList.refresh();
				getView().setVisible(true, new String[] { "btnprev", "btnok" });
				getView().setVisible(false, new String[] { "btnnext", "restore", "delete" });
				break;
			case BTN_PREV:
				getView().setVisible(false, new String[] { "btnprev", "btnok" });
				getView().setVisible(true, new String[] { "btnnext", "restore", "delete" });
				break;
			case BTN_OK:
				this.restoreAndDelete();
			default:
				break;
		}
	}

	/**
	 * Builds the filter both lists share. It admits only the model ids the user may see for the
	 * current application. For CM or RPT it adds the report type index of that application. It
	 * then keeps only rows with enable "0".
	 */
	protected void addFilters(SetFilterEvent e) {
		ApplicationTypeEnum sign= ModelUtil.queryApp(getView());
		e.getQFilters().add(getModelPermFilterOfNoStatus("id", getBizEntityNumber(), sign));
		QFilter qf=null;
		if (ApplicationTypeEnum.CM == sign) {
			qf=new QFilter("reporttype",QCP.equals, ApplicationTypeEnum.CM.getOIndex());
		}else if (ApplicationTypeEnum.RPT == sign) {
			qf=new QFilter("reporttype",QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
		}
		e.getQFilters().add(qf);
		e.getQFilters().add(new QFilter("enable",QCP.equals,"0"));
	}

	/**
	 * Marks the selected first-list models for restore. It loads them by key, sets the restore
	 * status, and stamps the current user and time. After saving, it clears the selection and
	 * refreshes, so the marked rows leave the removal-status list. Enable is left untouched, so
	 * the models still pass the second list's enable "0" filter.
	 */
	protected void restoreModel() {
		BillList billList = this.getControl(BILLLIST_AP);

		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		if (selectModels.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					"fi-bcm-formplugin"));
			return;
		}

		// A set, so each selected key is loaded once.
		Set<Object> ids = selectModels.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());

		QFilter qf = new QFilter("id", QCP.in, ids);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
				"enable, status, modifier, modifytime", qf.toArray());

		for (DynamicObject dy : dys) {
			dy.set("status", ModelStatusEnum.RESTORE.getValue());
			dy.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
			dy.set("modifytime", new Date());
		}
		SaveServiceHelper.save(dys);
		billList.clearSelection();
		billList.refresh();
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ModelRemovalListPlugin_2", "fi-bcm-formplugin"));
	}
	
	/**
	 * Marks the selected models for delete. ModelDeleteUtil.validate first checks them for the
	 * current application. A non-empty message means some models failed, and leaveDys then holds
	 * the ones that may still be marked.
	 */
	private void deleteModel() {
		BillList billList = this.getControl(BILLLIST_AP);
		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		if (selectModels.isEmpty()) {

			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", 
							"fi-bcm-formplugin"));
			return;
		}
		
		Set<Object> ids = selectModels.stream().map(x -> x.getPrimaryKeyValue())
				.collect(Collectors.toSet());

		QFilter qf = new QFilter("id", QCP.in, ids);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
				"status, modifier, modifytime", qf.toArray());
		
		// isCM picks the CM application number; any other case uses the RPT number.
		String appNumber	= isCM()? ApplicationTypeEnum.CM.getAppnum() : ApplicationTypeEnum.RPT.getAppnum();

		List<DynamicObject> leaveDys	= new ArrayList<>(16);
		String msg	= ModelDeleteUtil.validate(dys, appNumber, leaveDys);
		if (StringUtils.isNotEmpty(msg)) {
			// If no model passed, nothing is saved and only the message is shown.
			if (leaveDys.size() == 0) {
				this.getView().showTipNotification(msg);
				return;
			}
			// Only the passing models are marked. The tip counts the rest as failures: for
			// example, five loaded with three passing reports three succeeded and two failed.
			for (DynamicObject dy : leaveDys) {
				dy.set("status", ModelStatusEnum.DELETE.getValue());
				dy.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
				dy.set("modifytime", new Date());
			}
			
			SaveServiceHelper.save(leaveDys.toArray(new DynamicObject[0]));
			billList.clearSelection();
			billList.refresh();
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("处理结果：%1$s条成功，%2$s条失败。", "ModelRemovalListPlugin_1", "fi-bcm-formplugin"),
					leaveDys.size(), dys.length - leaveDys.size()));
			
			return;
		}
		
		// With no message, every loaded model is marked.
		for (DynamicObject dy : dys) {
			dy.set("status", ModelStatusEnum.DELETE.getValue());
			dy.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
			dy.set("modifytime", new Date());
		}
		
		SaveServiceHelper.save(dys);
		billList.clearSelection();
		billList.refresh();
		
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ModelRemovalListPlugin_2", "fi-bcm-formplugin"));
	}

	/**
	 * Carries out the marks of the selected second-list rows. Rows are grouped by their bill
	 * status value. The restore group goes to realRestoreModel, and every other non-empty group
	 * goes to realDeleteModel. All of this runs in one required transaction. Any exception marks
	 * the transaction for rollback, is logged, and is rethrown as a business exception built from
	 * its first cause. The success tip and refresh below therefore run only when every group
	 * succeeds.
	 */
	private void restoreAndDelete() {
		BillList billList = this.getControl(BILLLIST_AP2);
		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		if (selectModels.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36",
					"fi-bcm-formplugin"));
			return;
		}
		Map<String, List<ListSelectedRow>> groups = selectModels.stream().
				collect(Collectors.groupingBy(x -> x.getBillStatus()));
		// 添加事务
		try(TXHandle tx = TX.required("ModelRemovalListPlugin.restoreAndDelete")) {
			try {
				Iterator<Map.Entry<String, List<ListSelectedRow>>> iterator = groups.entrySet().iterator();
				while (iterator.hasNext()){
					Map.Entry<String, List<ListSelectedRow>> next = iterator.next();

					if(ModelStatusEnum.RESTORE.getValue().equals(next.getKey()) && next.getValue().size() > 0){
						realRestoreModel(next.getValue());
					}else if(next.getValue().size() > 0){
						realDeleteModel(next.getValue());
					}
				}
			}catch (Exception e){
				//处理异常
				tx.markRollback();
				LOG.error(e.getMessage(), e);
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("操作完成。", "ModelRemovalListPlugin_0", "fi-bcm-formplugin"));
		//处理完成，刷新列表
		billList.clearSelection();
		billList.refresh();
		// If the refreshed second list and the first list both have no rows, nothing is left to
		// handle. The parent view then gets the success tip and this form closes.
		ListSelectedRowCollection allRowCollection = billList.getCurrentListAllRowCollection();
		BillList billList1 = this.getControl(BILLLIST_AP);
		ListSelectedRowCollection allRowCollection1 = billList1.getCurrentListAllRowCollection();
		if(allRowCollection.size() == 0 && allRowCollection1.size() == 0){
			//关闭窗口
			getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作完成。", "ModelRemovalListPlugin_0", "fi-bcm-formplugin"));
			getView().close();
		}
	}

	/**
	 * Final restore: each model goes back to audited status with enable "1", stamped with the
	 * current user and time. Both lists filter on enable "0", so restored models leave both of
	 * them.
	 */
	private void realRestoreModel(List<ListSelectedRow> selectedRows) {
		Set<Object> ids = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());

		LOG.info("realRestoreModel ids："+ Arrays.toString(ids.toArray()));

		QFilter qf = new QFilter("id", QCP.in, ids);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
				"enable, status, modifier, modifytime", qf.toArray());
		for (DynamicObject dy : dys) {
			dy.set("status", ModelStatusEnum.AUDIT.getValue());
			dy.set("enable", "1");
			dy.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
			dy.set("modifytime", new Date());
		}
		SaveServiceHelper.save(dys);
	}

	/**
	 * Runs inside restoreAndDelete's transaction, under a loading mask that is hidden at the end.
	 * Each step works on the same id set, which is logged before any change.
	 */
	private void realDeleteModel(List<ListSelectedRow> selectedRows) {

		this.getView().showLoading(ResManager.getLocaleString("体系正在删除中...", "ModelRemovalListPlugin_5", "fi-bcm-formplugin"));


		Set<Object> ids = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
		LOG.info("realDeleteModel ids："+ Arrays.toString(ids.toArray()));
		ModelDataClearUtils.clearModels(ids.toArray());

		// Cube schemes are dropped after model data is cleared; numbers are read again from
		// bcm_model by id, and then the models themselves are deleted.
		eliminateModelNumber(ids);
		DeleteServiceHelper.delete("bcm_model", new QFilter("id", QCP.in, ids).toArray());

		this.getView().hideLoading();
	}

	/**
	 * Drops the cube of each model number, skipping numbers for which no cube exists. The numbers
	 * come from a plain query and are collected into a set, so a number shared by two ids is
	 * handled once.
	 */
	private void eliminateModelNumber(Set<Object> ids) {
		//删除体系对应的已存在的多维数据集
		QFilter qf = new QFilter("id", QCP.in, ids);
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model", "number", qf.toArray());
		Set<String> numbers = dys.stream().map(x -> x.getString("number")).collect(Collectors.toSet());

		numbers.forEach(number -> {
			Boolean existCube = OlapServiceHelper.isExistCube(number);
			if (existCube) {
				OlapServiceHelper.dropCubeSchemes(number);
			}
		});
	}

	/**
	 * 列表关闭时回写模型状态为废弃
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Every row still in the second list, selected or not, is an unfinished mark. Writing
		// removal status back returns it to the first list. Primary keys are cast to Long, so they
		// must be long ids.
		BillList billList = this.getControl(BILLLIST_AP2);
		ListSelectedRowCollection selectModels = billList.getCurrentListAllRowCollection();
		// With nothing marked, there is nothing to write back.
		if(selectModels.size() == 0){return;}
		Set<Long> selectedIds = selectModels.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
		QFilter qf = new QFilter("id", QCP.in, selectedIds);
		DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model",
				"status", qf.toArray());
		for (DynamicObject dynamicObject : models) {
			dynamicObject.set("status", ModelStatusEnum.REMOVAL.getValue());
		}
		SaveServiceHelper.save(models);
	}


	/**
	 * Builds an id-in filter from the models MemberPermSpreadLogic lists for the user and
	 * application. The two model-permission manager form ids pass true as the first flag, and any
	 * other form id passes false. No status condition is added here.
	 */
	public static QFilter getModelPermFilterOfNoStatus(String filterField, String formId, ApplicationTypeEnum application) {
		MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
		if ("bcm_modelperm_manager".equals(formId)  || "report_modelperm_manager".equals(formId) ) {
			// 查询全部 体系
			return new QFilter(filterField, "in", memberPermSpreadLogic.getLimitedModelListByUser(application, true, false));
		} else {
			return new QFilter(filterField, "in", memberPermSpreadLogic.getLimitedModelListByUser(application, false, false));
		}
	}

}
