/*
 * Factory that picks the list strategy by member entity name, with a no-op default for any other
 * entity.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

/**
 * @Description 维度策略
 **/
public class DimensionListStrategy {

    public static AbstractDimListStrategy getDimMemberListStrategy(String entityName) {
        
        // A null name throws NullPointerException from the string switch.
        switch (entityName) {
            case "bcm_accountmembertree":
                return new AccountListStrategy();
            case "bcm_userdefinedmembertree":
                return new UserDefinedListStrategy();
            default:
                return new DefaultDimListStrategy();
        }
    }

}
