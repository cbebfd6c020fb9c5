// Stand-in for the host platform: the page and context an import task runs with.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportConfig {
    private final IFormView view;
    private final ImportContext context;

    public ImportConfig(IFormView view, ImportContext context) {
        this.view = view;
        this.context = context;
    }

    public IFormView getView() {
        return view;
    }

    public ImportContext getContext() {
        return context;
    }
}
