/*
 * A list plugin that adds nothing to AbstractBaseListPlugin's behavior.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeAutoLogListPlugin extends AbstractBaseListPlugin {

}
