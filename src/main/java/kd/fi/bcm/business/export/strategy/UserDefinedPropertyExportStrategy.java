package kd.fi.bcm.business.export.strategy;

/** Exports user-defined property values (see AbstractExportStrategy). */
public class UserDefinedPropertyExportStrategy extends AbstractExportStrategy {
}
