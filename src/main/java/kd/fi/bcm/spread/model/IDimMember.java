package kd.fi.bcm.spread.model;

public interface IDimMember {
}
