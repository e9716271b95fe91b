/*
 * Hands out one shared Otto bus and builds both event kinds with sender and receiver classes.
 * Every subscriber to an event type receives it, so receivers must check _toClass themselves.
 */
package x.y.z.manager;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 全局事件总线: 某页面的数据变了 (Update) 或某页面该关闭了 (Finish), 由 _toClass 指明接收者
 */
public class EventManager {
    /**
     * ThreadEnforcer.ANY lets any thread post, and Otto runs the subscribers on the posting
     * thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus get() {
        return BUS;
    }

    public static Update newUpdate(Class<?> fromClass, Class<?> toClass) {
        Update update = new Update();
        update._fromClass = fromClass;
        update._toClass = toClass;
        return update;
    }

    public static Finish newFinish(Class<?> fromClass, Class<?> toClass) {
        Finish finish = new Finish();
        finish._fromClass = fromClass;
        finish._toClass = toClass;
        return finish;
    }

    public static class Update {
        public Class<?> _fromClass;
        public Class<?> _toClass;
    }

    public static class Finish {
        public Class<?> _fromClass;
        public Class<?> _toClass;
    }
}
