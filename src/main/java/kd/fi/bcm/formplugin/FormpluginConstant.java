/*
 * Names the resource system type passed to ResManager when localized strings are loaded.
 */
package kd.fi.bcm.formplugin;

public class FormpluginConstant {
    public static final String SYSTEM_TYPE = "fi-bcm-formplugin";
    public static final String FI_BCM_FORMPLUGIN= "fi-bcm-formplugin";
}
