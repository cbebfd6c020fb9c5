// Stand-in for the host platform: the plug-in of the user list with the user-group tree.
package kd.bos.permission.formplugin.plugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class UserGroupTreeListPlugin extends AbstractTreeListPlugin {
}
