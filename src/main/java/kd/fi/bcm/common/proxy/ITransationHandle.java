package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

/** What an {@link Interceptor} runs around each intercepted call: before it and after it. */
public interface ITransationHandle {

    void beforeTransation(Method method, Object[] args);

    void afterTransation(Method method, Object[] args);
}
