// Stand-in for the host platform: a control of a form, known by its key and bound to its view.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Every control has a public no-arg constructor so that a view can create it by class name, and
 * then gets its key and view. Subclasses hold their own state and pass their events to the
 * listeners registered on them; their public click-like methods are how a view or the launcher
 * sends an event to them. {@link #toString()} shows the control's state for printing.
 */
public class Control implements Cloneable {
    protected String key;
    protected IFormView view;
    private IDataModel model;
    private boolean draggable;
    private boolean droppable;

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The model set on the control, or else the model of its view. */
    public IDataModel getModel() {
        if (model == null && view != null) {
            return view.getModel();
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** Whether the control may be dragged elsewhere on the page. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Whether other controls may be dropped on this one. */
    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    /** A copy of the control, bound to the same key and view. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The control's own state, for printing; subclasses add theirs. */
    protected String state() {
        return "";
    }

    @Override
    public String toString() {
        String st = state();
        return getClass().getSimpleName() + "[" + key + "]" + (st.isEmpty() ? "" : " " + st)
                + (draggable ? " draggable" : "") + (droppable ? " droppable" : "");
    }
}
