/*
 * Tab kinds; a tab defaults to TEMPLATE, and only REPORT tabs load stored data.
 */
package kd.fi.bcm.formplugin.invest.multi;

public enum SheetModelTypeEnum {
    TEMPLATE, REPORT,REALTEMPLATE;
}
