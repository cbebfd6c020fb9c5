// Stand-in for the host platform: builds search settings.
package kd.bos.data;

import kd.bos.entity.param.FuzzySearch;

public final class ParameterHelper {
    private ParameterHelper() {
    }

    public static void addItem(FuzzySearch setting, String field, String caption, int width) {
        setting.getItems().add(new FuzzySearch.Item(field, caption, width));
    }
}
