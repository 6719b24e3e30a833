/*
 * Covers TableClient against the router. It checks synchronous opens with lookups, misses and
 * stepping through every record two at a time. It checks an asynchronous open that is polled until
 * usable, with a second open rejected as WRONG_STATE. It also checks recovery after the router
 * closes and restarts on the same port, and a TLS link using the shared keystore.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.Record;

import router.StandInRouter;

public class TableClientTest extends RouterTestSupport {

    /** Retries the lookup until it works or the time is up. */
    private static void awaitLookup(TableClient tableClient, String symbol, String name, long timeout) throws Exception {
        // Retries every 100 ms on either a MiddlewareException or a failed assertion, and rethrows
        // the last failure once the deadline has passed.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                assertLookup(tableClient, symbol, name);
                return;
            } catch (MiddlewareException | AssertionError e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void lookupsAndSteps() throws MiddlewareException {
        TableClient tableClient = openTableClient(url("ams", ""), null);
        assertEquals(0, tableClient.getPrimaryIndexNumber());
        assertLookup(tableClient, "MSFT", "Microsoft");

        Key key = new Key();
        key.initialize(tableClient, 0);
        key.setField(1, "NONE");
        assertEquals(StatusCode.STATUS_CODE_NOT_FOUND, tableClient.getEqual(key, new Record()));

        // The one-element array carries the record id in and out of the step calls, and an empty
        // batch ends the loop. Five records in batches of 2 take stepFirst plus three stepNext
        // calls, giving 2, 2, 1 and then 0 records. The id ends at -1.
        int[] recordId = {0};
        List<String> symbols = new ArrayList<String>();
        List<Record> records = new ArrayList<Record>();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, tableClient.stepFirst(recordId, records, 2));
        while (!records.isEmpty()) {
            for (Record record : records)
                symbols.add(record.getFieldString(1));
            records.clear();
            assertEquals(StatusCode.STATUS_CODE_SUCCESS, tableClient.stepNext(recordId, records, 2));
        }
        assertEquals(-1, recordId[0]);
        // The expected order is not alphabetical, so this checks that stepping follows the order
        // the router delivers.
        assertArrayEquals(new String[] {"IBM", "ACME", "MSFT", "ORCL", "SAP"}, symbols.toArray());

        tableClient.closeService();
    }

    @Test
    public void asynchronousOpenGivesTheTable() throws Exception {
        TableClient tableClient = new TableClient();
        // A timeout of 0 returns before the table has arrived, so lookups are retried for up to 5
        // seconds. A second open on the same client then has to throw while the first is still
        // open.
        tableClient.openService(new ServiceHandle("quotes", url("ams", "")), 0);
        awaitLookup(tableClient, "IBM", "International Business Machines", 5000);
        try {
            tableClient.openService(new ServiceHandle("quotes", url("ams", "")), 0);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_WRONG_STATE, e.getStatusCode());
        }
        tableClient.closeService();
    }

    @Test
    public void reopensAfterTheRouterRestarts() throws Exception {
        TableClient tableClient = openTableClient(url("ams", ""), null);
        int port = router.getPort();
        // After the close and a 500 ms pause, lookups fail with NOT_OPEN. A new router on the same
        // port then lets the client recover within 15 seconds without openService being called
        // again.
        router.close();
        Thread.sleep(500);
        try {
            assertLookup(tableClient, "IBM", "International Business Machines");
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_NOT_OPEN, e.getStatusCode());
        }
        router = new StandInRouter(port, tableData, null, null);
        awaitLookup(tableClient, "ACME", "Acme Corp", 15000);
        tableClient.closeService();
    }

    @Test
    public void secureLink() throws Exception {
        router.close();
        // Rebuilds the router with TLS on a new port and opens the secure "amss" scheme, trusted
        // through the trust store that RouterTestSupport set up.
        router = new StandInRouter(0, tableData, KEY_STORE, PASSWORD);
        TableClient tableClient = openTableClient(url("amss", ""), null);
        assertLookup(tableClient, "SAP", "SAP SE");
        tableClient.closeService();
    }
}
