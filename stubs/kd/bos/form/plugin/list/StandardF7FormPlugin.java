// Stand-in for the host platform: plug-in of the standard lookup (F7) list page.
package kd.bos.form.plugin.list;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class StandardF7FormPlugin extends AbstractTreeListPlugin {
    public StandardF7FormPlugin() {
    }
}
