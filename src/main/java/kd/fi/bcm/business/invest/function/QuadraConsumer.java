package kd.fi.bcm.business.invest.function;

/** An operation on 4 values (a consumer of 4 arguments). */
@FunctionalInterface
public interface QuadraConsumer<A,B,C,D> {

    void accept(A a, B b, C c, D d);
}
