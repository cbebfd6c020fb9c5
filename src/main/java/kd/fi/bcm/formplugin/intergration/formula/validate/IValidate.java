package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

/**
 * Checks the value of one formula parameter; a failed check throws.
 */
public interface IValidate<T> extends Serializable {

    void validate(T value, FTicket<T> ticket);

    /** A new check of the class (made with its no-argument constructor). */
    @SuppressWarnings("rawtypes")
    static IValidate build(Class<? extends IValidate> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create validator " + clazz.getName(), e);
        }
    }
}
