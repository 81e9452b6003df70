/*
 * Counts pending busy work and tells registered monitors when the count leaves zero (true) and
 * when it returns to zero (false). Each gettingBusy call adds one and returns one shared listener;
 * its response or error, or a call to notBusyAnymore, takes one away. The count check, the monitor
 * calls and every change to the monitor set run under the counter's lock, so monitors get true and
 * false in order.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.protocol.types.Error;

public class BusyHandler {

    /**
     * One instance for the process, so every caller shares one counter.
     */
    private static BusyHandler ourInstance = new BusyHandler();

    public static BusyHandler getInstance() {
        return ourInstance;
    }

    private final Set<BusyMonitor> busyMonitors = Collections.synchronizedSet(new HashSet<BusyMonitor>());
    private final AtomicInteger busyCounter = new AtomicInteger(0);
    /**
     * Decrements only while the count is above zero, so extra completions can't drive it negative.
     * Example: two gettingBusy calls give 2; the first response makes 1 with no notice; the second
     * makes 0 and monitors get false.
     */
    private final AbstractListener<Void> listener = new AbstractListener<Void>() {

        @Override
        public void handleResponse(Void response) {
            synchronized (busyCounter) {
                if (busyCounter.get() != 0) {
                    if (busyCounter.decrementAndGet() == 0) {
                        for (BusyMonitor busyMonitor : busyMonitors) {
                            busyMonitor.busyStatus(false);
                        }
                    }
                }
            }
        }

        @Override
        public void handleError(Error error) {
            // A failed request counts as finished, so an error still clears the busy state.
            handleResponse(null);
        }
    };

    private BusyHandler() {}

    public AbstractListener<Void> gettingBusy() {
        synchronized (busyCounter) {
            // getAndIncrement returns the old value, so only the step from 0 to 1 notifies
            // monitors.
            if (busyCounter.getAndIncrement() == 0) {
                for (BusyMonitor monitor : busyMonitors) {
                    monitor.busyStatus(true);
                }
            }
        }
        return listener;
    }

    public void notBusyAnymore() {
        listener.handleResponse(null);
    }

    void registerMonitor(BusyMonitor monitor) {
        // The new monitor gets the current state first, so it doesn't wait for the next
        // transition. Under the counter's lock, as the transitions are, so none falls between
        // the two and no change to the set meets a transition's loop over it.
        synchronized (busyCounter) {
            monitor.busyStatus(busyCounter.get() != 0);
            busyMonitors.add(monitor);
        }
    }

    void unregisterMonitor(BusyMonitor monitor) {
        synchronized (busyCounter) {
            busyMonitors.remove(monitor);
        }
    }

}
