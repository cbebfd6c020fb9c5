/*
 * Lists adjustment bills as a picker and returns a key to the opening form. Before each page is
 * shown, only rows whose shareentry.shareadjust field holds an object are kept. A click on the
 * number link returns the selected bill's primary key. A click on any other link checks that the
 * clicked share entry and its share organisation in bcm_entitymembertree still exist, then returns
 * that entry's shareadjust value. In both cases the view is closed.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdjustShareSearchListPlugin extends AbstractListPlugin implements ListHyperLinkClickListener,HyperLinkClickListener {
    /**
     * Only delegates to the base class; returning data is handled by the HyperLinkClickEvent
     * overload below.
     */
    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin listens to both link-event kinds on billlistap.
        BillList list = (BillList)this.getControl("billlistap");
        list.addListHyperLinkClickListener(this);
        list.addHyperClickListener(this);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Matching rows are cloned into a new collection in their original order, and the page
        // collection is then cleared and refilled. Rows whose shareadjust is null or not an object
        // are dropped from the page.
        DynamicObjectCollection doccopy = new DynamicObjectCollection();
        for(DynamicObject p :e.getPageData()){
            if(p.get("shareentry.shareadjust") instanceof DynamicObject){
                doccopy.add( (DynamicObject) OrmUtils.clone(p, false, false));
            }
        }
        e.getPageData().clear();
        e.getPageData().addAll(doccopy);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
        // For the number link, the first selected row supplies the bill's primary key, which is
        // returned as it is.
        BillList list = (BillList) paramHyperLinkClickEvent.getSource();
        Object entryPrimaryKeyValue=null;
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // At least one row must be selected, since the first selected row is read without a check.
        ListSelectedRow listSelectedRow =  selectedRows.get(0);
        entryPrimaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        if(!"number".equals(paramHyperLinkClickEvent.getFieldName())){
            int rowIndex = paramHyperLinkClickEvent.getRowIndex();
            // When several rows are selected, the one whose row key equals the clicked row index
            // is used; otherwise the first selected row stays.
            if(selectedRows.size()>1){
                for(ListSelectedRow row : selectedRows){
                    if(row.getRowKey() == rowIndex){
                        listSelectedRow = row;
                        break;
                    }
                }
            }
            Object primaryKey = listSelectedRow.getPrimaryKeyValue();
            entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
            // Looks up the share entry by both entry id and bill id, so an entry moved to another
            // bill is not found.
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_rptadjust", "shareentry.shareorg, shareentry.shareadjust", QFilter.of("shareentry.id = ? and id = ?", entryPrimaryKeyValue, primaryKey).toArray());
            // If the entry or its share organisation no longer exists, the list is refreshed and a
            // tip is shown, and the dialog stays open without returning anything.
            if(queryOne == null || !QueryServiceHelper.exists("bcm_entitymembertree", Long.valueOf(queryOne.getLong("shareentry.shareorg")))){
                list.refresh();
                getView().showTipNotification(ResManager.loadKDString("相关单据不存在，请重新操作", "AdjustShareSearchListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The entry's shareadjust value replaces the entry key as the data returned to the
            // parent.
            entryPrimaryKeyValue = queryOne.get("shareentry.shareadjust");
        }
        IFormView view = this.getView();
        view.returnDataToParent(entryPrimaryKeyValue);
        view.close();
    }
}
