/*
 * Inherits all of its header and data export behaviour from GroupFormulaDimMapExport.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

public class FormulaDimMapExport extends GroupFormulaDimMapExport {
}
