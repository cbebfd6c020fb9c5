/*
 * Subclasses AbstractTemplateBasePlugin without adding or overriding any member.
 */
package kd.fi.bcm.formplugin.template;

public class TemplateMembSettingPlugin extends AbstractTemplateBasePlugin {
}
