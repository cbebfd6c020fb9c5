package kd.fi.bcm.business.olap;

public interface IRelaMembSupplier {
}
