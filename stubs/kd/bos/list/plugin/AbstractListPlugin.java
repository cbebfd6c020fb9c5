// Stand-in for the host platform: base of list page plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin, ListRowClickListener, ListHyperLinkClickListener {
    public AbstractListPlugin() {
    }

    /** Every row the page's bill list shows now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        BillList list = getView() instanceof ListView ? ((ListView) getView()).getBillList() : null;
        return list == null ? new ListSelectedRowCollection() : list.getCurrentListAllRowCollection();
    }

    /** Reads the list's rows again. */
    public void reload() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent e) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }
}
