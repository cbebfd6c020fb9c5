package kd.fi.bcm.business.invest.componet;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Narrows the org (bcm_entitymembertree) pickers of a form: filters are chosen with the add
 * methods and take effect on the given fields once registerFilters is called. The model filter
 * keeps orgs of the form's model (read from the model field); the permission filter leaves out
 * orgs the user may not see; the exchange-rate filter keeps orgs that carry a currency; the
 * independent filter leaves out shared (non-storage) org copies.
 */
public class OrgF7Com {

    private static final String ENTITY = "bcm_entitymembertree";

    private final IFormView view;
    private final List<String> fields;
    private String modelField;
    private String permModelField;
    private boolean exchangeRate;
    private boolean independent;

    public OrgF7Com(IFormView view, List<String> fields) {
        this.view = view;
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
    }

    /** Keeps orgs of the model chosen in the field. */
    public OrgF7Com addModelFilter(String modelField) {
        this.modelField = modelField;
        return this;
    }

    /** Leaves out orgs the current user has no permission on, in the model chosen in the field. */
    public OrgF7Com addPermFilter(String modelField) {
        this.permModelField = modelField;
        return this;
    }

    /** Keeps orgs that carry a currency (exchange rates need one). */
    public OrgF7Com addExchangeRateFilter() {
        this.exchangeRate = true;
        return this;
    }

    /** Leaves out shared org copies (storage type SHARE). */
    public OrgF7Com addIndependentFilter() {
        this.independent = true;
        return this;
    }

    /** Attaches the chosen filters to the org fields of the form. */
    public void registerFilters() {
        for (String key : fields) {
            Object control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this::beforeF7Select);
            }
        }
    }

    private long modelId(String field) {
        Object v = field == null ? null : view.getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** The filters in force for the current form values. */
    public List<QFilter> buildFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (modelField != null) {
            filters.add(new QFilter("model", "=", modelId(modelField)));
        }
        if (permModelField != null) {
            long modelId = modelId(permModelField);
            DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("membermodel", "=", ENTITY)});
            if (dim != null) {
                java.util.Set<Long> noPerm = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getNoPermissionIds(ENTITY, dim.getLong("id"), modelId);
                if (!noPerm.isEmpty()) {
                    filters.add(new QFilter("id", "not in", noPerm));
                }
            }
        }
        if (exchangeRate) {
            filters.add(new QFilter("currency", "!=", 0L));
        }
        if (independent) {
            filters.add(new QFilter("storagetype", "!=", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.index));
        }
        return filters;
    }

    private void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter p = (ListShowParameter) evt.getFormShowParameter();
            p.getListFilterParameter().getQFilters().addAll(buildFilters());
        }
    }
}
