// Stand-in for the host platform: the filter panel of a list page; its search goes to its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ControlContext;

public class FilterContainer extends Container {
    private String billFormId;
    private LocaleString title;
    private final ControlContext context = new ControlContext();
    private final List<Consumer<SearchClickEvent>> searchClickListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterContainer() {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        context.setBillFormId(billFormId);
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public ControlContext getContext() {
        return context;
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user clicked search. */
    public void search() {
        // In this stub every search hands its listeners an empty filter parameter and an empty
        // filter list, whatever the panel's fields hold; on the platform a search carries the
        // conditions the user entered.
        SearchClickEvent event = new SearchClickEvent(this, new FilterParameter(), new ArrayList<QFilter>());
        for (Consumer<SearchClickEvent> listener : new ArrayList<>(searchClickListeners)) {
            listener.accept(event);
        }
    }
}
