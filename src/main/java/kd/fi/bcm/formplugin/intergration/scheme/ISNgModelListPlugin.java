/*
 * Drives the list of bcm_isngmodel records. The list reloads when the page opens and when a child
 * form closes with the action "refreshBillList1", and the model id is cached for the page. Before
 * Modify, exactly one row must be selected, and the change is blocked if any bcm_isscheme record
 * points to that model through issrcmodel. Before Delete, the connect tags of the selected rows
 * are stored in the page cache, and after a successful Delete they are read back to write an
 * operation log.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISNgModelListPlugin extends AbstractBaseListPlugin  {
	private static final String ctl_billlistap = "billlistap";
	
	@Override
    public void initialize() {
        super.initialize();
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshBillList();
		// The id is read after the refresh. If neither the show parameter nor the parent cache
		// gives one, the cached text is "null".
		Long modelId = getSelfModelId();
        this.getPageCache().put("modelId", String.valueOf(modelId));
	}
	
	 /**
     * 回调后刷新列表
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only "refreshBillList1" reloads the list; other child forms closing leave it as it is.
        switch (actionId) {
            case "refreshBillList1":
                refreshBillList();
                break;
		default:
			break;
        }
    }
    
    private void refreshBillList() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refresh();
        // The selection is cleared after the refresh so that no row from before the reload stays
        // selected.
        billList.clearSelection();
    }
    
    /**
     * The body is empty and does not call super, so the base class's setFilter does not run for
     * this list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    	
    }
    
    /**
     * Reads the "modelId" show parameter first, then falls back to the parent view's cached
     * "KEY_MODEL_ID" text; returns null when both are absent.
     */
    private Long getSelfModelId() {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId == null) {
            String modelIdStr = this.getView().getParentView().getPageCache().get("KEY_MODEL_ID");
            if (modelIdStr != null) {
                modelId = Long.valueOf(modelIdStr);
            }
        }
        return modelId;
    }
    
    /**
     * The body is empty and does not call super, so double-clicking a row does nothing from this
     * plugin.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    	
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    	super.beforeDoOperation(e);
    	Object source = e.getSource();
    	BillList billList = (BillList)this.getControl("billlistap");
    	List<ListSelectedRow> selectedRow = billList.getSelectedRows();
		if(source instanceof Modify) {
			// Modify needs exactly one selected row; an empty or multiple selection cancels it.
			if(selectedRow.size()!=1){
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
                		"MultipleMemberF7TemPlugin_3", "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
			Long id = (Long)selectedRow.get(0).getPrimaryKeyValue();
			DynamicObject nomodel = BusinessDataServiceHelper.loadSingle(id, "bcm_isngmodel");
			String accountId = RequestContext.get().getAccountId();
			// A model whose usertype is "2", or whose datasource is not the current account id,
			// goes on to Modify without the reference check below.
			if("2".equals(nomodel.getString("usertype"))||!accountId.equals(nomodel.getString("datasource")))
				return;
			// Any scheme that references this model blocks Modify, and their names are joined with
			// ";", so schemes S1 and S2 appear as "S1;S2;".
			QFilter qfId = new QFilter("issrcmodel", "=", id);
			DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[] {qfId});
			if(exists.length>0){
				StringBuilder sb = new StringBuilder();
				for (DynamicObject dynamicObject : exists) {
					sb.append(dynamicObject.getString("name")).append(";");
				}
				this.getView().showMessage(String.format(
						ResManager.loadKDString(
								"当前源体系已经被以下集成方案引用，不可修改:%s",
								"ISNgModelEditPlugin_6", "fi-bcm-formplugin", new Object[0]),sb.toString()));
				e.setCancel(true);
			}
		} else if(source instanceof Delete) {
			// Tags are read here, while the records still exist, and passed to afterDoOperation
			// through the page cache; tags A and B become "A;B;".
			List<Long> ids = new ArrayList<>();
			selectedRow.forEach(row->ids.add((Long)row.getPrimaryKeyValue()));
			QFilter qfId = new QFilter("id", "in", ids);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isngmodel", "connecttag", new QFilter[] {qfId});
			StringBuilder connecttag = new StringBuilder();
			for (DynamicObject dynamicObject : load) {
				connecttag.append(dynamicObject.getString("connecttag")).append(";");
			}
			this.getPageCache().put("deleteConnecttag", connecttag.toString());
		}
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	super.afterDoOperation(e);
    	Object source = e.getSource();
    	if(source instanceof Delete) {
    		// A failed delete writes no log, and the cached text stays until the next Delete
    		// overwrites it.
    		if (!e.getOperationResult().isSuccess()) {
    			return;
    		}
    		String connecttag = this.getPageCache().get("deleteConnecttag");
    		// The tag text is cut to its first 100 characters before it goes into the log message.
    		if(connecttag.length()>100) {
    			connecttag = connecttag.substring(0, 100);
    		}
			this.writeLogWithEntityNumber("bcm_isngmodel",
					ResManager.loadKDString("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin", new Object[0]),
					String.format(
							ResManager.loadKDString("%s删除成功", "ISNgModelListPlugin_2", "fi-bcm-formplugin", new Object[0]),
							connecttag));

    	}

    }


}
