package kd.fi.bcm.business.invest.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;

/**
 * The share case field ("sharecase") of an investment form: its picker offers only the model's
 * cases the user may see, it starts on the model's default case, and it goes back to that default
 * when the model field changes.
 */
public class InvShareCaseF7Com {

    private static final String SHARE_CASE = "sharecase";

    private final IFormView view;
    private String modelField;

    public InvShareCaseF7Com(IFormView view) {
        this.view = view;
    }

    /** Limits the share case picker to the model's cases the user may see. */
    public void registerF7Filter(long modelId) {
        Object control = view.getControl(SHARE_CASE);
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).addBeforeF7SelectListener(evt -> {
                if (evt.getFormShowParameter() instanceof ListShowParameter) {
                    long m = modelField == null ? modelId : modelIdOf(view.getModel().getValue(modelField), modelId);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                            .add(InvShareCaseHelper.getScopeFilter(m));
                }
            });
        }
    }

    /** Names the model field whose change resets the share case to the model's default. */
    public void registerActionAfterModelChange(String modelField) {
        this.modelField = modelField;
    }

    /** Sets the share case to the default case of the model in the field. */
    public void resetDefaultShareCase(String modelField) {
        long modelId = modelIdOf(view.getModel().getValue(modelField), 0L);
        InvShareCase def = modelId == 0L ? null : InvShareCaseHelper.getDefaultCaseBy(modelId);
        view.getModel().setValue(SHARE_CASE, def == null ? null : def.getId());
    }

    /** The id of the chosen share case; 0 when none. */
    public long getShareCaseId() {
        return modelIdOf(view.getModel().getValue(SHARE_CASE), 0L);
    }

    /**
     * Reacts to a field change: a change of the registered model field resets the share case; a
     * change of the share case hands the new value to the action.
     */
    public void propertyChanged(PropertyChangedArgs e, Consumer<Object> action) {
        String name = e.getProperty().getName();
        if (modelField != null && modelField.equals(name)) {
            resetDefaultShareCase(modelField);
        } else if (SHARE_CASE.equals(name) && action != null) {
            action.accept(e.getChangeSet()[0].getNewValue());
        }
    }

    private static long modelIdOf(Object v, long dflt) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return dflt;
    }
}
