package kd.fi.bcm.business.integration.mapping;


public class DimMappingTypeStrategyFactory {

    public static DimMappingTypeStrategy getInstance(String text) {
        // PENDING formplugin/intergration/scheme/ISDimMappingAddPlugin.java:120; formplugin/intergration/scheme/ISDimMappingAddPlugin.java:213
        return null;
    }

}
