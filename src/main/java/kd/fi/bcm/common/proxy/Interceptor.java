package kd.fi.bcm.common.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * Wraps a form's plug-in proxy so that the handle runs before and after each close callback and
 * confirm callback it passes on. The wrapper's class name contains "CGLIB", by which callers tell
 * an already wrapped proxy.
 */
public class Interceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient FormViewPluginProxy target;
    private final transient ITransationHandle handle;

    public Interceptor(FormViewPluginProxy target, ITransationHandle handle) {
        this.target = target;
        this.handle = handle;
    }

    /** A new proxy over the wrapped one's plug-ins that passes the callbacks on, with the handle around them. */
    public FormViewPluginProxy createProxy() {
        CGLIBInterceptedViewProxy proxy = new CGLIBInterceptedViewProxy(handle);
        proxy.registerPlugins(target.getPlugIns());
        return proxy;
    }

    /** The wrapping proxy. */
    static class CGLIBInterceptedViewProxy extends FormViewPluginProxy {

        private final ITransationHandle handle;

        CGLIBInterceptedViewProxy(ITransationHandle handle) {
            this.handle = handle;
        }

        @Override
        public void fireClosedCallBack(ClosedCallBackEvent event, String pluginClassName) {
            Method method = method("fireClosedCallBack", ClosedCallBackEvent.class, String.class);
            Object[] args = {event, pluginClassName};
            handle.beforeTransation(method, args);
            super.fireClosedCallBack(event, pluginClassName);
            handle.afterTransation(method, args);
        }

        @Override
        public void fireConfirmedCallBack(MessageBoxClosedEvent event, String pluginClassName) {
            Method method = method("fireConfirmedCallBack", MessageBoxClosedEvent.class, String.class);
            Object[] args = {event, pluginClassName};
            handle.beforeTransation(method, args);
            super.fireConfirmedCallBack(event, pluginClassName);
            handle.afterTransation(method, args);
        }

        private static Method method(String name, Class<?>... parameterTypes) {
            try {
                return FormViewPluginProxy.class.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
