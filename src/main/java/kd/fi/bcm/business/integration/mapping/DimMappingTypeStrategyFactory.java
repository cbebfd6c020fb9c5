package kd.fi.bcm.business.integration.mapping;


public class DimMappingTypeStrategyFactory {

    /** The strategy of the mapping type (a DimMappTypeEnum code; none is a simple mapping). */
    public static DimMappingTypeStrategy getInstance(String mappingType) {
        return new DimMappingTypeStrategy(mappingType);
    }

}
