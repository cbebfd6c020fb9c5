// Stand-in for the host platform: listener of a base-data field's fuzzy search results.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent event);
}
