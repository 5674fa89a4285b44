/*
 * Checks that an EventHandler registered on the event service without a filter still receives only
 * the events its own filter accepts, and receives them on the display thread although a worker
 * thread fires them. The worker fires a CREATED event and then a PROPERTY event. The test thread
 * pumps the display loop until the worker has ended and a batch has arrived, or until five seconds
 * pass. It then expects a single batch that holds only the PROPERTY event.
 */
package com.obbebex.ui.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.impl.EventServiceImpl;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;

public class EventHandlerTest {

    private final EventServiceImpl eventService = new EventServiceImpl();

    @After
    public void tearDown() {
        eventService.dispose();
    }

    @Test
    public void eventsFiredInAWorkerAreHandledFilteredInTheDisplayThread() throws Exception {
        final Display display = Display.getDefault();
        // handleInUIThread fills these lists and the test thread reads them; this is the same
        // thread whenever the handler runs on the display thread that pumps the loop below.
        final List<EventBatch> batches = new ArrayList<EventBatch>();
        final List<Thread> threads = new ArrayList<Thread>();
        final Object project = "project";
        EventHandler handler = new EventHandler() {
            @Override
            protected EventFilter createEventFilter(EventFilterBuilder builder) {
                // Only PROPERTY events pass, so the CREATED event fired by the worker must never
                // reach handleInUIThread.
                return builder.types(CommonEvent.PROPERTY).build();
            }

            @Override
            protected void handleInUIThread(EventBatch batch) {
                batches.add(batch);
                threads.add(Thread.currentThread());
            }
        };
        // registered without a filter, as the application window does
        eventService.addBatchListener(handler);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                eventService.fireEvent(project, CommonEvent.CREATED);
                eventService.fireEvent(project, CommonEvent.PROPERTY, "name");
            }
        });
        worker.start();
        long end = System.currentTimeMillis() + 5000;
        // The loop keeps going while no batch has arrived, even after the worker ends, so a
        // delivery still queued on the display gets run; the 5000 ms deadline stops a hang if none
        // ever comes.
        while ((worker.isAlive() || batches.isEmpty()) && System.currentTimeMillis() < end) {
            // readAndDispatch returns false when nothing is pending; the short sleep then avoids a
            // busy spin.
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }

        assertEquals(1, batches.size());
        assertSame(display.getThread(), threads.get(0));
        assertTrue(batches.get(0).hasEvents(project, CommonEvent.PROPERTY));
        // One event in the batch shows that the CREATED event was dropped, not only that a
        // PROPERTY event arrived.
        assertEquals(1, batches.get(0).getEvents().size());
    }
}
