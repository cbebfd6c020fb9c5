/*
 * Declares a form plugin that adds nothing to AbstractBaseFormPlugin.
 */
package kd.fi.bcm.formplugin.cslscheme;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class CslSchemeMovePlugin extends AbstractBaseFormPlugin {
}
