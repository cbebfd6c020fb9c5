/*
 * Adds nothing of its own, so all behavior comes from AbstractTemplateBasePlugin.
 */
package kd.fi.bcm.formplugin.template;

public class TemplatePreviewPlugin  extends AbstractTemplateBasePlugin{



}
