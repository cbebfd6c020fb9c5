package kd.fi.bcm.business.permission.cache;

/**
 * A member range given with the member's long number as well (see {@link MembRangeItem}).
 */
public class MembBaseItem extends MembRangeItem {

    public MembBaseItem(String entityName, Long memberId, String longNumber, String memberNumber, int range, boolean customProp, Object modelId) {
        super(entityName, memberId, longNumber, memberNumber, range, customProp, modelId);
    }

    public MembBaseItem(String entityName, Long memberId, String longNumber, String memberNumber, kd.fi.bcm.common.enums.RangeEnum range, boolean customProp, Object modelId) {
        this(entityName, memberId, longNumber, memberNumber, range.getValue(), customProp, modelId);
    }
}
