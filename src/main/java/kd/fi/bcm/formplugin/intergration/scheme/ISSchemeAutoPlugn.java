/*
 * An empty form plugin that inherits everything from AbstractBaseFormPlugin.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISSchemeAutoPlugn extends AbstractBaseFormPlugin {
}
