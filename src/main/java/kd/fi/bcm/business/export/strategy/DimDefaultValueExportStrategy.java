package kd.fi.bcm.business.export.strategy;

/** Exports member default values (see AbstractExportStrategy). */
public class DimDefaultValueExportStrategy extends AbstractExportStrategy {
}
