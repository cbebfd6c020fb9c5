// Stand-in for the host platform: the plug-in of the form that assigns roles to a user; the form's own fields do the work.
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UserAssignRolePlugin extends AbstractFormPlugin implements IDataModelChangeListener {
}
