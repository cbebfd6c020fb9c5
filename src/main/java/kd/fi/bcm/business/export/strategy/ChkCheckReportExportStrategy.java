package kd.fi.bcm.business.export.strategy;

public class ChkCheckReportExportStrategy {
}
