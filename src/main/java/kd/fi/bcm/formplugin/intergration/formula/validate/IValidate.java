package kd.fi.bcm.formplugin.intergration.formula.validate;

public interface IValidate<T> {
}
