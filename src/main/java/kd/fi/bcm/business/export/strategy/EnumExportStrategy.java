package kd.fi.bcm.business.export.strategy;

/** Exports enumeration items (see AbstractExportStrategy). */
public class EnumExportStrategy extends AbstractExportStrategy {
}
