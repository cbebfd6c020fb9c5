/*
 * Fallback strategy whose hook does nothing, so cells stay unformatted.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

public class DefaultDimListStrategy extends AbstractDimListStrategy {
    @Override
    public void setValueOfDimField(DimensionListContext dimensionListContext) {
    }
}
