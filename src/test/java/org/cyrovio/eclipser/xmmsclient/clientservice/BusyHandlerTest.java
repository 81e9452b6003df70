/*
 * Checks BusyHandler's count of pending work as heard by a BusyMonitor that records each notice in
 * told. gettingBusy raises the count and returns a listener whose response or error lowers it
 * again, and notBusyAnymore lowers it as well. A ResponseProxy made with large set to true counts
 * as busy until its answer or until cancel. The same list also collects what the wrapped listener
 * receives, so the order of notices and results is checked in one assertion.
 */
package org.cyrovio.eclipser.xmmsclient.clientservice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.commands.ResponseListener;
import org.cyrovio.eclipser.client.protocol.types.Error;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * BusyHandler is one per process: each test ends with the count where it began, at zero.
 */
public class BusyHandlerTest {
    private final List<Object> told = new ArrayList<>();
    /**
     * Each notice, a Boolean busy state, is appended to told.
     */
    private final BusyMonitor monitor = told::add;
    private final BusyHandler busy = BusyHandler.getInstance();

    @Before
    public void register() {
        // Registering reports the current state, false at zero, so each expected list begins with
        // false.
        busy.registerMonitor(monitor);
    }

    @After
    public void unregister() {
        busy.unregisterMonitor(monitor);
    }

    @Test
    public void monitorsHearOnlyTheFirstStartAndTheLastEnd() {
        AbstractListener<Void> done = busy.gettingBusy();
        busy.gettingBusy();
        // After two gettingBusy calls the count is 2; the error lowers it to 1 and the response on
        // the same listener lowers it to 0, so each call lowers it and only the last one reports
        // false.
        done.handleError(new Error("failed"));
        done.handleResponse(null);
        assertEquals(asList(false, true, false), told);
        // The count is already zero here, and the expected list shows that this call sends nothing
        // and the next gettingBusy still reports true.
        busy.notBusyAnymore();
        busy.gettingBusy();
        busy.notBusyAnymore();
        assertEquals(asList(false, true, false, true, false), told);
    }

    @Test
    public void aProxyForALargeResultIsBusyUntilItsAnswer() {
        ResponseListener<String> listener = new ResponseListener<String>() {
            public void handleResponse(String response) {
                told.add(response);
            }

            public void handleError(Error error) {
                told.add(error.reason);
            }
        };
        ResponseProxy<String> large = new ResponseProxy<>(listener, true);
        // The listener gets "failed" before false is reported; the small proxy below reports
        // nothing, and the cancelled one ends busy, so its late response is neither counted nor
        // delivered.
        large.handleError(new Error("failed"));
        new ResponseProxy<>(listener, false).handleResponse("small");
        large = new ResponseProxy<>(listener, true);
        large.cancel();
        large.handleResponse("dropped");
        assertEquals(asList(false, true, "failed", false, "small", true, false), told);
    }
}
