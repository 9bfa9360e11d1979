// Stand-in for the Kingdee Cosmic platform: makes request contexts for work handed to other threads.
package kd.bos.context;

public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
