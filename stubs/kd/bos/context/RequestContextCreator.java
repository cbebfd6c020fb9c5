// Stand-in for the host platform: carries a request context over to a worker thread.
package kd.bos.context;

public final class RequestContextCreator {
    private RequestContextCreator() {
    }

    /** Makes a copy of the given context the context of the calling (worker) thread. */
    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc);
    }
}
