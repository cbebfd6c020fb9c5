package kd.fi.bcm.business.export.strategy;

import java.util.HashMap;
import java.util.Map;

public class ExportExecuteStrategyContext {
    private AuthExportStrategy export;

    public ExportExecuteStrategyContext(ChkCheckReportExportStrategy chkCheckReportExportStrategy) {
        // chkCheckReportExportStrategy
    }

    public ExportExecuteStrategyContext() {
    }

    public void setExport(AuthExportStrategy authExportStrategy) {
        this.export = authExportStrategy;
    }

    public String export(String appId, Long value, String entityName, String entityName2, HashMap<String,Object> exportDataParms) {
        // PENDING formplugin/permissionclass/DataAuthMainPagePlugin.java:566; formplugin/dimension/EnumList.java:375
        return null;
    }

    public void setExport(AuthExportStrategy enumExportStrategy) {
        this.export = enumExportStrategy;
    }

    public void setExport(AuthExportStrategy dimOrgViewExportStrategy) {
        this.export = dimOrgViewExportStrategy;
    }

    public String export(String appId, Long value, String entityNameImp, String text, Map<String,Object> outputParams) {
        // PENDING formplugin/dimension/DimensionOrgView.java:471; formplugin/dimension/MemberDefaultValuePlugin.java:671
        return null;
    }

    public void setExport(AuthExportStrategy dimDefaultValueExportStrategy) {
        this.export = dimDefaultValueExportStrategy;
    }

    public void setExport(AuthExportStrategy extendsPropertyExportStrategy) {
        this.export = extendsPropertyExportStrategy;
    }

    public void setExport(AuthExportStrategy enumNewExportStrategy) {
        this.export = enumNewExportStrategy;
    }

    public void setExport(AuthExportStrategy dimensionMemberExportStrategy) {
        this.export = dimensionMemberExportStrategy;
    }

    public String export(String routeAppId, long template, String billFormId, String text, Map<String,Object> outputParams) {
        // PENDING formplugin/dimension/ExportTemplatePlugin.java:162
        return null;
    }

    public void setExport(AuthExportStrategy userDefinedPropertyExportStrategy) {
        this.export = userDefinedPropertyExportStrategy;
    }

}
