package kd.fi.bcm.spread.model;

public interface IDimension {
}
