// Stand-in for the host platform's RequestContext: the context of the current request (one per
// thread; no user or tenant is held here).
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }
}
