/*
 * Runtime-visible, inherited type annotation that tags a transfer service class with a numeric
 * version, readable by reflection.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TransferServiceVersionInfo {

    double version();
}
