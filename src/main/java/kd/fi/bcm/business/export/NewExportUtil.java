package kd.fi.bcm.business.export;

public class NewExportUtil {
}
