package kd.fi.bcm.business.util;

public class OlapUtils {
    /** The aggregation factor of a member for the OLAP metadata: the member number with its aggregation operator. */
    public static kd.bos.olap.dataSources.AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggOperator) {
        return new kd.bos.olap.dataSources.AggFactorMetadataItem(number, aggOperator);
    }

}
