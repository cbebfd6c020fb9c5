// Stand-in for the host platform: a search box; the enter key goes to its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private String searchKey;
    private List<String> fieldNames = new ArrayList<>();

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

    /** The fields the box searches, as the form's layout configures it (registry: key:Search@field field). */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The enter key pressed on the given text: the box sends, with it, the fields it searches (fieldName) and the text (value). */
    public void enter(String text) {
        this.searchKey = text;
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        if (!fieldNames.isEmpty()) {
            Map<String, Object> searched = new HashMap<>();
            searched.put("fieldName", new ArrayList<>(fieldNames));
            searched.put("value", new ArrayList<>(Collections.singletonList(text)));
            evt.setSearchFields(new ArrayList<>(Collections.singletonList(searched)));
        }
        fire(evt);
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
