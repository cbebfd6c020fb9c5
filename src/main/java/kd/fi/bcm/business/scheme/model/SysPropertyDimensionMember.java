package kd.fi.bcm.business.scheme.model;

public class SysPropertyDimensionMember extends AbstractDimensionMember {
}
