// Stand-in for the host platform: a search box; the enter key goes to its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) { // registered again in a later request
            listeners.add(listener);
        }
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** The enter key pressed on the given text. */
    public void enter(String text) {
        this.searchKey = text;
        fire(new SearchEnterEvent(this, text));
    }

    /** Searches again with the given search fields and the text in the box. */
    public void search(List<Map<String, Object>> searchFields) {
        SearchEnterEvent evt = new SearchEnterEvent(this, searchKey);
        evt.setSearchFields(searchFields);
        fire(evt);
    }

    private void fire(SearchEnterEvent evt) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(evt);
        }
    }

    @Override
    protected String state() {
        return "searchKey=" + searchKey;
    }
}
