// Stand-in for the host platform: listener of countdowns ended.
package kd.bos.ext.form.control.events;

public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
