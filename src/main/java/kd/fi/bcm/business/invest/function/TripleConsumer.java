package kd.fi.bcm.business.invest.function;

/** An operation on 3 values (a consumer of 3 arguments). */
@FunctionalInterface
public interface TripleConsumer<A,B,C> {

    void accept(A a, B b, C c);
}
