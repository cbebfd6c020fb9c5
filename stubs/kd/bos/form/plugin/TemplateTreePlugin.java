// Stand-in for the host platform: plug-in of tree-shaped base data lists.
package kd.bos.form.plugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TemplateTreePlugin extends AbstractTreeListPlugin {
    public TemplateTreePlugin() {
    }
}
