/*
 * Shows a list of templates that is limited to the ids given as keys of the tmplIds2name custom
 * parameter. The same id filter is set on the list when it is created and added again on every
 * setFilter event. Clicking a row's hyperlink or double-clicking a row returns that row's primary
 * key, as a string, to the parent view and closes the list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class LinkageRptTemplateViewPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList billList = getControl("billlistap");
        // Applying the filter here and also in setFilter keeps the list limited to the passed ids,
        // both on first load and on later refreshes.
        billList.setFilter(getFilter());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getFilter());
    }

    private QFilter getFilter() {
        Map<String, String> tmplIds2name = (Map<String, String>) getFormCustomParam("tmplIds2name");
        // The map keys are id strings, and each is converted with LongUtil.toLong before the id
        // "in" filter is built.
        return new QFilter("id", "in", tmplIds2name.keySet().stream().map(p -> LongUtil.toLong(p)).collect(Collectors.toSet()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the first primary key among the selected rows is returned.
        Long selectedid = (Long) ((BillList) (args.getHyperLinkClickEvent().getSource())).getSelectedRows().getPrimaryKeyValues()[0];
        getView().returnDataToParent(Long.toString(selectedid));
        getView().close();
        // Cancelling stops the list's own handling of the hyperlink click once the dialog has
        // closed.
        args.setCancel(true);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        Long selectedid = (Long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        getView().returnDataToParent(Long.toString(selectedid));
        getView().close();
        // Cancelling keeps the list's default double-click handling from running after the result
        // is returned.
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Map<String, String> tmplIds2name = (Map<String, String>) getFormCustomParam("tmplIds2name");
    }

}
