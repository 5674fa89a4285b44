/*
 * Exercises EventServiceImpl through batch listeners, plain listeners, filters, mappers and event
 * firing, recording what each listener receives and on which thread. JUnit builds a new test
 * instance, and so a new service, for every test method, and dispose releases it afterwards. Each
 * event type is its own static instance, which matters because types match by identity. The tests
 * cover routing by listener filter, held-back events, mapping, synchronous versus asynchronous
 * delivery and batching, data validation and the batch query methods.
 */
package com.obbebex.event.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventBatchListener;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventType;
import com.obbebex.event.api.EventType.Flag;
import com.obbebex.event.util.EventFactory;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.event.util.EventTypeFactory;

public class EventServiceImplTest {

    private static final EventType STATE = EventTypeFactory.createType("state");
    private static final EventType DELETED = EventTypeFactory.createType("deleted");
    private static final EventType LINKING = EventTypeFactory.createType("linking");
    private static final EventType PROPERTY = EventTypeFactory.createType("property");
    private static final EventType STRUCTURE = EventTypeFactory.createType("structure");

    private final EventServiceImpl service = new EventServiceImpl();

    /**
     * Records each batch, with the thread that delivered it, in plain lists; the tests read these
     * lists from the firing thread after synchronous deliveries.
     */
    private static class Batches implements EventBatchListener {

        final List<EventBatch> batches = new ArrayList<EventBatch>();
        final List<Thread> threads = new ArrayList<Thread>();

        @Override
        public void handleEvents(EventBatch batch) {
            batches.add(batch);
            threads.add(Thread.currentThread());
        }
    }

    @After
    public void dispose() {
        service.dispose();
    }

    @Test
    public void eventReachesOnlyTheBatchListenersWhoseFilterSelectsIt() {
        Batches strings = new Batches();
        Batches integers = new Batches();
        Batches deletions = new Batches();
        // "module" is a String fired with STATE, so only the first filter selects it: the second
        // needs an Integer source and the third needs DELETED.
        service.addBatchListener(strings, new EventFilterBuilder().types(STATE).classes(String.class).build());
        service.addBatchListener(integers, new EventFilterBuilder().types(STATE).classes(Integer.class).build());
        service.addBatchListener(deletions, new EventFilterBuilder().types(DELETED).build());

        service.fireEvent("module", STATE);

        assertEquals(1, strings.batches.size());
        assertTrue(strings.batches.get(0).hasEvents("module", STATE));
        assertEquals(0, integers.batches.size());
        assertEquals(0, deletions.batches.size());

        // After removal the listener gets nothing more, so its count stays at one.
        service.removeBatchListener(strings);
        service.fireEvent("module", STATE);
        assertEquals(1, strings.batches.size());
    }

    @Test
    public void addedFilterHoldsEventsBackUntilRemoved() {
        final List<Event> seen = new ArrayList<Event>();
        service.addListener(new EventListener() {

            @Override
            public void handleEvent(Event event) {
                seen.add(event);
            }
        });
        EventFilter filter = new EventFilterBuilder().objects("module").build();
        // While the filter is added, events from "module" are held back; the assertions require
        // that the held STATE event has still not arrived after removeFilter, while the later
        // STRUCTURE event from "module" does.
        service.addFilter(filter);
        service.fireEvent("module", STATE);
        service.fireEvent("other", STATE);
        service.removeFilter(filter);
        service.fireEvent("module", STRUCTURE);

        assertEquals(2, seen.size());
        assertEquals("other", seen.get(0).getSource());
        assertSame(STRUCTURE, seen.get(1).getType());
    }

    @Test
    public void mapperReplacesSelectedEventsBeforeDelivery() {
        Batches batches = new Batches();
        service.addBatchListener(batches);
        // The mapper sees only LINKING events and prefixes their source while keeping type and
        // data; the STATE event passes unchanged, as the checks on batches 0 and 1 show.
        service.addMapper(event -> EventFactory.createEvent("tessy " + event.getSource(), event.getType(), event.getData()),
            new EventFilterBuilder().types(LINKING).build());

        service.fireEvent("requirement", LINKING, "data");
        service.fireEvent("requirement", STATE);

        assertTrue(batches.batches.get(0).hasEventsWithData("tessy requirement", LINKING, "data"));
        assertTrue(batches.batches.get(1).hasEvents("requirement", STATE));
    }

    @Test
    public void syncTypeIsDeliveredInTheFiringThreadAndAsyncTypeInOneBatchOnTheDispatchThread() throws Exception {
        // ASYNC makes isSync false, and the test expects such events to arrive on another thread.
        EventType async = EventTypeFactory.createType("async", Flag.ASYNC);
        Batches batches = new Batches();
        service.addBatchListener(batches);

        service.fireEvent("a", STATE);
        assertEquals(1, batches.batches.size());
        // A synchronous type is delivered before fireEvent returns, on the calling thread.
        assertSame(Thread.currentThread(), batches.threads.get(0));

        // the first async batch is held in the listener while two more events are queued
        final CountDownLatch release = new CountDownLatch(1);
        // Two async batches are expected: one with a, then one with b and c.
        final CountDownLatch delivered = new CountDownLatch(2);
        final List<EventBatch> asyncBatches = new CopyOnWriteArrayList<EventBatch>();
        final List<Thread> asyncThreads = new CopyOnWriteArrayList<Thread>();
        service.addBatchListener(batch -> {
            asyncBatches.add(batch);
            asyncThreads.add(Thread.currentThread());
            delivered.countDown();
            try {
                // Blocking here keeps the dispatch thread busy so that b and c queue up before the
                // first handler returns; the wait ends after five seconds if release never comes.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, new EventFilterBuilder().types(async).build());
        service.fireEvent("a", async);
        // Waiting for the first batch makes sure that b and c are fired only after a was taken
        // alone.
        while (asyncBatches.isEmpty()) {
            Thread.sleep(10);
        }
        service.fireEvent("b", async);
        service.fireEvent("c", async);
        release.countDown();
        assertTrue(delivered.await(5, TimeUnit.SECONDS));

        assertNotSame(Thread.currentThread(), asyncThreads.get(0));
        assertEquals(1, asyncBatches.get(0).getEvents().size());
        // b and c arrived while the listener was blocked, so they come as one batch of two.
        assertEquals(2, asyncBatches.get(1).getEvents().size());
        assertTrue(asyncBatches.get(1).hasEvents("c", async));
    }

    @Test(expected = IllegalArgumentException.class)
    public void typeWithDataRefusesEventWithoutData() {
        // The DATA flag demands data, and firing without it is expected to throw
        // IllegalArgumentException.
        service.fireEvent("project", EventTypeFactory.createType("id_change", Flag.DATA));
    }

    @Test
    public void batchAnswersBySourceClassTypeAndData() {
        Batches batches = new Batches();
        service.addBatchListener(batches);
        service.fireEvent(Integer.valueOf(7), PROPERTY, "name");
        EventBatch batch = batches.batches.get(0);

        // Number.class matches the Integer source via isInstance, but the data must still equal
        // "name".
        assertTrue(batch.hasEventsWithData(Number.class, PROPERTY, "name"));
        assertFalse(batch.hasEventsWithData(Number.class, PROPERTY, "other"));
        assertEquals(1, batch.getObjects(Integer.class, PROPERTY).size());
        assertTrue(batch.getObjects(String.class).isEmpty());
        // The batch holds only a PROPERTY event, so filtering by STATE leaves it empty.
        assertTrue(batch.filterBy(STATE).isEmpty());
        // Integer.valueOf(7) equals the event's source, so the filtered batch keeps the event and
        // its data.
        assertEquals("name", batch.filterBy(Integer.valueOf(7)).getData().get(0));
    }
}
