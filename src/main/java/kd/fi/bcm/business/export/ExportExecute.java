package kd.fi.bcm.business.export;


public class ExportExecute {

    public String exportDimMemberMappingWelkin(String text, String text2, long id, long id2, Long value, String text3) {
        // PENDING formplugin/intergration/scheme/DimMemberMappingWelkinPlugin.java:1431
        return null;
    }

    public String exportDimMemberMapping(String text, String text2, long id, long id2, Long value, String text3) {
        // PENDING formplugin/intergration/scheme/DimMemberMappingWelkinPlugin.java:1434
        return null;
    }

    public String exportDimMemberMappingWelkin(String routeAppId, String billFormId, long modelId, long schemeId, long template, String billFormId2) {
        // PENDING formplugin/dimension/ExportTemplatePlugin.java:111
        return null;
    }

    public String exportDimMemberMapping(String routeAppId, String billFormId, long modelId, long schemeId, long template, String billFormId2) {
        // PENDING formplugin/dimension/ExportTemplatePlugin.java:114
        return null;
    }

}
