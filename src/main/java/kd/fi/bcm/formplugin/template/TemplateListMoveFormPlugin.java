/*
 * Plugin type that takes its behaviour from AbstractBaseFormPlugin and declares the F7-select,
 * click and hyperlink-click listener interfaces, with no members of its own.
 */
package kd.fi.bcm.formplugin.template;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class TemplateListMoveFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener {
}
