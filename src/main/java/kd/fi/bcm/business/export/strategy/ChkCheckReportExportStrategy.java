package kd.fi.bcm.business.export.strategy;

/** Exports check report rows (passed as exportDyns) (see AbstractExportStrategy). */
public class ChkCheckReportExportStrategy extends AbstractExportStrategy {
}
