package kd.fi.bcm.business.export.strategy;

/** Exports extended dimension members (see AbstractExportStrategy). */
public class ExtendsPropertyExportStrategy extends AbstractExportStrategy {
}
