package kd.fi.bcm.business.export.strategy;

/** Exports organisation members of an organisation view (see AbstractExportStrategy). */
public class DimOrgViewExportStrategy extends AbstractExportStrategy {
}
