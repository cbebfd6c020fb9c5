/*
 * List page for data source records. The add button opens the edit form modally, and its close
 * callback refreshes the list. Delete checks a specific permission, requires exactly one selected
 * row and refuses when any model references the record, showing the referencing models in a modal
 * tip; otherwise it deletes, logs one entry per record and refreshes. Refresh reloads the list and
 * clears each model's catalog cache. A hyperlink click writes a view log for every selected row,
 * and a double click does nothing.
 */
package kd.fi.bcm.formplugin.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @说明:数据源list
 */
public class DataSourceList extends AbstractBaseListPlugin implements ClickListener {
	/**
	 * Action id of the add form's close callback; closedCallBack compares against it to decide
	 * whether to refresh.
	 */
	private static final String refreshAdd = "refreshadd";
	private static final String CMAPPID = "11H66HLOX4IC";
	/**
	 * Used only to record exceptions raised while writing view logs.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DataSourceList.class);
	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Overridden with an empty body and no super call, so a row double click does nothing in this
	 * list.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		
		
		switch (key) {
		
		case "baritemadd":
			openform();
			break;

		case "baritemdelete":
			//判断删除权限
			boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
					CMAPPID, "bcm_datasourceedit", "4715e1f1000000ac" );
			// Without the specific delete permission on bcm_datasourceedit a tip is shown and
			// nothing is read or deleted.
			if(!hasPermission)
			{
				this.getView().showTipNotification(ResManager.loadKDString("您没有删除数据源的操作权限。", "DataSourceList_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			BillList billlist = (BillList) this.getControl("billlistap");
			Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", "in", obj);
			// Number and name are loaded before the delete because the log entries written
			// afterwards still need them.
			DynamicObject[] billlistaps = BusinessDataServiceHelper.load("bcm_datasourceedit",
                    "number,name", new QFilter[]{qFilter});
			// Exactly one row must be selected; zero or several rows show a tip and stop before
			// any delete.
			if(obj == null || obj.length ==0 || obj.length >1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录,且只能选择一条记录。", "DataSourceList_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 检查数据源被引用
			DynamicObjectCollection list = getQuote(obj[0]);
			// Any bcm_model whose datasource holds this id blocks the delete; two such models give
			// "数据源被“2”个体系引用，不能删除。" and the modal lists them.
			if (!CollectionUtils.isEmpty(list)) {
				String tip = String.format(ResManager.loadKDString("数据源被“%s”个体系引用，不能删除。", "DataSourceList_8", "fi-bcm-formplugin", new Object[0]),list.size());
				openUnDelReason(tip,list );
				return;
			}
			// 删除
			BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_datasourceedit"), obj);
			//删除操作， 写入日志
			for (DynamicObject p : billlistaps) {
				// One operation log per loaded record, filed under the current model id and the
				// bcm_datasourceedit entity.
				Object number = p.get("number");
				Object name = p.get("name");
				String opName=ResManager.loadKDString("删除", "DataSourceList_2", "fi-bcm-formplugin", new Object[0]);
				String opDescriotion =String.format(ResManager.loadKDString("“%1$s（%2$s）”删除成功。", "DataSourceList_3", "fi-bcm-formplugin", new Object[0]),
						number,name);
				OperationLogUtil.writeOperationLog(opName, opDescriotion,
						getModelId(),"bcm_datasourceedit");
			}

			// refreshList also clears the selection, so the deleted id does not stay selected.
			refreshList();
			break;
			
		case "baritemrefresh":
			refreshList();
			// Clears the catalog cache of every model by number, whether or not that model
			// references a data source.
			clearDataSourceCache();
			
			break;

		default:
			break;
		}

	}
	private void openUnDelReason(String msg, DynamicObjectCollection list) {
		// The referencing models are serialized and passed with the message as custom parameters
		// of the bcm_dimensiontips form.
		String quoteSerial = toByteSerialized(list);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_dimensiontips");
		parameter.setCaption(ResManager.loadKDString("数据源配置列表删除提示", "DataSourceList_7", "fi-bcm-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("title", msg);
		parameter.setCustomParam("collection", quoteSerial);

		this.getView().showForm(parameter);
	}

	private void openform() {
		BaseShowParameter showparameter = new BaseShowParameter();
		showparameter.setStatus(OperationStatus.ADDNEW);
		showparameter.setCaption(ResManager.loadKDString("数据源", "DataSourceList_4", "fi-bcm-formplugin", new Object[0]));
		showparameter.setFormId("bcm_datasourceedit");
		showparameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack clo = new CloseCallBack(this,refreshAdd );
		showparameter.setCloseCallBack(clo);
		this.getView().showForm(showparameter);
	}

	private void clearDataSourceCache() {
		// Reads the number of every bcm_model with no filter and no ordering.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_model", "number",null, null);
		if (ds !=null) {
			try {
				ds.forEachRemaining(m -> {
	                String modelNum = m.getString("number");
	                ModelDataClearUtils.reMoveCatalogCache(modelNum);
	            });
			} finally {
				// Closing in finally releases the data set even when a cache removal throws.
				ds.close();
			}
		}
		
	}

	private void refreshList() {
		BillList billlist = (BillList) this.getControl("billlistap");
		billlist.refresh();
		billlist.clearSelection();
	}
	
	private DynamicObjectCollection getQuote(Object obj) {
		// Finds the models whose datasource field points at the given id; an empty result lets the
		// delete go ahead.
		QFilter qFilter = new QFilter("datasource", "=", obj);
		return  QueryServiceHelper.query("bcm_model", "name,number", qFilter.toArray());
		
	}
	
	/**
	 * 弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Only the add form's close refreshes the list; callbacks with other action ids are
		// ignored.
		if (refreshAdd.equals(e.getActionId())) {
			refreshList();
		}

	}
	/**
	 * 链接事件
	 */
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HashMap<String, ArrayList<Object>> map = null;
		// Any exception while loading rows or writing logs is caught and logged, so the hyperlink
		// click itself is not interrupted.
		try {
			//根据选中id获取每行数据的number、name
						map = getlogMessageMap();
						// 写入日志
						for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {

							// Each value holds number at index 0 and name at index 1, as filled by
							// getlogMessageMap.
							ArrayList<Object> value = entry.getValue();
							String number = (String) value.get(0);
							String name = (String) value.get(1);

							String opName = ResManager.loadKDString("查看", "DataSourceList_5", "fi-bcm-formplugin",new Object[0]);
							String opDescriotion = String.format(
									ResManager.loadKDString("“%1$s（%2$s）”查看成功。", "DataSourceList_6", "fi-bcm-formplugin",new Object[0]), number,name);
							OperationLogUtil.writeOperationLog(opName, opDescriotion,
									getModelId(),"bcm_datasourceedit");
						}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	//获取多行数据的number、name
	private HashMap<String, ArrayList<Object>> getlogMessageMap() {
			// Collects the keys of all selected rows, so a view log is written for every selected
			// record, not only the clicked one.
			ArrayList<Object> selectIdList = new ArrayList<Object>(); 
			BillList billlistap = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection cos = billlistap.getSelectedRows();
			for (ListSelectedRow listSelectedRow : cos) {
				selectIdList.add(listSelectedRow.getPrimaryKeyValue());
			}
			// Loads the selected records by primary key using the list's own entity type.
			DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
			HashMap<String, ArrayList<Object>> map = new HashMap<>();
			for (DynamicObject dynamicObject : load) {
				ArrayList<Object> list = new ArrayList<>();
				list.add(dynamicObject.getString("number"));
				list.add(dynamicObject.getString("name"));
				// Keyed by the primary key string, so a record selected more than once still
				// yields a single log entry.
				map.put(dynamicObject.getPkValue().toString(), list);
			}
			return map;
		}
}
