// Stand-in for the host platform: the plug-in of the form that copies one user's permissions to others.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class UserCopyPermPlugin extends AbstractFormPlugin {
}
