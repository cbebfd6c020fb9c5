package kd.fi.bcm.business.export.strategy;

/** Exports dimension members (see AbstractExportStrategy). */
public class DimensionMemberExportStrategy extends AbstractExportStrategy {
}
