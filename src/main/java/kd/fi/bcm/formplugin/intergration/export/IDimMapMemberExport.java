package kd.fi.bcm.formplugin.intergration.export;

public interface IDimMapMemberExport {
}
