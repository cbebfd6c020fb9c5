/*
 * A form plugin with no members of its own; all of its behaviour comes from
 * AbstractBaseFormPlugin.
 */
package kd.fi.bcm.formplugin.computing;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BizRuleConfigLogicSortPlugin extends AbstractBaseFormPlugin {

}
