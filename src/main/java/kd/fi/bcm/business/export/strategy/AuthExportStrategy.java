package kd.fi.bcm.business.export.strategy;

/** Exports data permission rows (see AbstractExportStrategy). */
public class AuthExportStrategy extends AbstractExportStrategy {
}
