/*
 * Keeps the base list plugin's behavior unchanged and adds no members.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeCheckTableViewPlugin extends AbstractBaseListPlugin {
}
