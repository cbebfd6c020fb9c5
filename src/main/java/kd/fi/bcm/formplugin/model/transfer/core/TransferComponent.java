/*
 * Runtime annotation on a transfer component class. It gives the main entity number that
 * getMainEntityNumber reads, and it is inherited by subclasses.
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
public @interface TransferComponent {

    String entityNumber();

    /**
     * 是否是可选项
     *
     * @return 是否可选
     */
    boolean isOptional() default true;

    /**
     * 表明当前实体是否只用于数据
     *
     * @return 是否只用于数据
     */
    boolean isOnlyForData() default false;
}
