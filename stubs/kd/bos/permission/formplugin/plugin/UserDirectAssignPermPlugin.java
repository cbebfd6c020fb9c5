// Stand-in for the host platform: the plug-in of the form that assigns permissions to a user directly.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {
}
