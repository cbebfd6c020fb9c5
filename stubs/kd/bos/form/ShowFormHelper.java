// Stand-in for the host platform: builds the parameters to open standard pages.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static final String LIST_FORM = "bos_list";
    public static final String LIST_F7_FORM = "bos_listf7";

    private ShowFormHelper() {
    }

    /** A list of an entity, as a lookup (F7) list when isLookUp, shown modal. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(isLookUp ? LIST_F7_FORM : LIST_FORM);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** A lookup (F7) list of an entity in the F7 style given, multi-select when isMultiSelect (its caller reads the picked rows). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean showApproved) {
        ListShowParameter parameter = createShowListForm(billFormId, true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.setShowApproved(showApproved);
        return parameter;
    }
}
