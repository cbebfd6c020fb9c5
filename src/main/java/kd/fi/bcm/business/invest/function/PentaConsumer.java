package kd.fi.bcm.business.invest.function;

/** An operation on 5 values (a consumer of 5 arguments). */
@FunctionalInterface
public interface PentaConsumer<A,B,C,D,E> {

    void accept(A a, B b, C c, D d, E e);
}
