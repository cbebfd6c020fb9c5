// Stand-in for the host platform: the designer metadata of a rich text editor.
package kd.bos.metadata.form.control;

import kd.bos.form.control.RichTextEditor;
import kd.bos.metadata.form.ControlAp;

public class RichTextEditorAp extends ControlAp<RichTextEditor> {

    @Override
    protected RichTextEditor createRuntimeControl() {
        return new RichTextEditor();
    }
}
