package kd.fi.bcm.business.integration.mapping;


public class DimMappingTypeStrategyFactory {

    /** The strategy of the mapping type (one shared stand-in for every type; see DimMappingTypeStrategy). */
    public static DimMappingTypeStrategy getInstance(String mappingType) {
        return new DimMappingTypeStrategy();
    }

}
