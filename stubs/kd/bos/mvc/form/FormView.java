// Stand-in for the host platform: the view of a dynamic form.
package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;

public class FormView extends AbstractFormView {
    public FormView() {
    }
}
