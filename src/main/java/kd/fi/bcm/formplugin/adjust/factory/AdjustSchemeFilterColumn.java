/*
 * A filter column for the adjustment list scheme filter, built around a filter field from the
 * shared context. The constructor sets the caption, the entry entity taken from the list context,
 * the parent container and the view. For base data columns it also sets the field shown for a
 * reference and enables fuzzy search on name and number.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.SchemeFilterColumn;

public class AdjustSchemeFilterColumn extends SchemeFilterColumn {

    private FilterField filterField;
    private static final String defaultShowField = "number";

    private String userdefineShowField = null;
    private Set<String> fuzzySearchFieldSet = new HashSet<>();

    public AdjustSchemeFilterColumn(AdjustSchemeContext actx, String fieldName, String caption, boolean isDetail, boolean isBaseData) {
        // The filter field must be created before the base setup, because its field name is copied
        // to the column at the end of the constructor.
        this.filterField = actx.createFilterField(fieldName, isDetail);
        super.initProperties();
        this.setCaption(new LocaleString(caption));
        this.setEntryEntity(actx.getCtx().getBillFormId());
        this.setContext(actx.getCtx());
        this.setParentViewKey("filtercontainerap");
        this.setView(actx.getView());
        if (isBaseData) {
            // At this point userdefineShowField is still null, so the reference shows "number".
            this.filterField.setRefPropKey(getDefaultShowField());
            this.getFuzzySearchFieldSet().add("name");
            this.getFuzzySearchFieldSet().add("number");
        }
        this.setFieldName(this.filterField.getFieldName());
    }

    public final Set<String> getFuzzySearchFieldSet() {
        return fuzzySearchFieldSet;
    }

    public void setDefaultShowField(String defaultShowField) {
        this.userdefineShowField = defaultShowField;
    }

    public final String getDefaultShowField() {
        return this.userdefineShowField == null ? defaultShowField : this.userdefineShowField;
    }

    public FilterField getFilterField() {
        return this.filterField;
    }

    /**
     * Returns an empty set, so this column adds no compare types of its own to those of its filter
     * field.
     */
    protected Set<CompareType> getCustomCompareTypes() {
        return Collections.emptySet();
    }

    @Override
    protected String getFilterControlType() {
        return super.getFilterControlType();
    }

}
