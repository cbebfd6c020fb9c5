package kd.fi.bcm.business.export.strategy;

/** Exports enumerations (new layout) (see AbstractExportStrategy). */
public class EnumNewExportStrategy extends AbstractExportStrategy {
}
