/*
 * Checks that a posted Update reaches a receiver only while it is registered. The test registers
 * itself, posts, unregisters and posts again. Its @Subscribe method collects what arrives, so
 * exactly one update must arrive, carrying the from and to classes given to newUpdate.
 */
package x.y.z.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private final List<EventManager.Update> received = new ArrayList<>();

    @Subscribe
    public void onUpdate(EventManager.Update update) {
        received.add(update);
    }

    @Test
    public void updateReachesRegisteredReceiverOnly() {
        EventManager.get().register(this);
        EventManager.get().post(EventManager.newUpdate(String.class, EventManagerTest.class));
        EventManager.get().unregister(this);
        EventManager.get().post(EventManager.newUpdate(String.class, EventManagerTest.class));

        assertEquals(1, received.size());
        assertSame(String.class, received.get(0)._fromClass);
        assertSame(EventManagerTest.class, received.get(0)._toClass);
    }
}
