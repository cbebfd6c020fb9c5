/*
 * Declares a list plugin that adds nothing to AbstractBaseListPlugin's inherited behaviour.
 */
package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class UserGroupAddRolePlugin extends AbstractBaseListPlugin {

}
