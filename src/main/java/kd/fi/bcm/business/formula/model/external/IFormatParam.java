package kd.fi.bcm.business.formula.model.external;


public interface IFormatParam {

    Object formatParam();

}
