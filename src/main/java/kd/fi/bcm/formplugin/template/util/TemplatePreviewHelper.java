/*
 * Declares an empty public class with no fields or methods.
 */
package kd.fi.bcm.formplugin.template.util;

public class TemplatePreviewHelper {
}
