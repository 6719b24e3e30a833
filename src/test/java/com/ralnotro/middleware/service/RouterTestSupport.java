/*
 * Shared base for the service tests. Before each test it reads the quotes table from the test
 * resources and starts a StandInRouter on a free port without TLS, and after each test it closes
 * that router. A keystore is built once per class with the JDK's keytool, and its trust store is
 * installed through javax.net.ssl system properties, so subclasses can restart the router with
 * TLS. Helpers build URLs against the current router port, open a TableClient on its own
 * application, and assert that a symbol maps to a name.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.Record;

import router.StandInRouter;
import router.TableData;

/**
 * Starts the stand-in router on a free loopback port, serving /quotes from quotes.csv.
 */
public abstract class RouterTestSupport {
    /**
     * Subclasses may replace this with a TLS router or one on a fixed port; stopRouter closes
     * whichever router is current.
     */
    protected StandInRouter router;
    /**
     * Kept so that a router rebuilt by a subclass serves the same table.
     */
    protected TableData tableData;

    /** A keystore made once per run for the TLS links, trusted through the JVM's trust store settings. */
    protected static final String KEY_STORE = makeKeys();
    protected static final String PASSWORD = "stand-in";

    /**
     * Runs three keytool steps: it makes an RSA key pair in a PKCS12 keystore, exports the
     * certificate, and imports that certificate into a separate trust store. The subject CN is the
     * loopback address the tests connect to. Any failure is wrapped in IllegalStateException,
     * which surfaces while the class is being initialized.
     */
    private static String makeKeys() {
        try {
            File directory = java.nio.file.Files.createTempDirectory("keys").toFile();
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            String keyStore = new File(directory, "router.p12").getPath();
            String certificate = new File(directory, "router.cer").getPath();
            String trustStore = new File(directory, "trust.p12").getPath();
            run(keytool, "-genkeypair", "-alias", "router", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", PASSWORD, "-keypass", PASSWORD);
            run(keytool, "-exportcert", "-alias", "router", "-keystore", keyStore, "-storepass", PASSWORD, "-file", certificate);
            run(keytool, "-importcert", "-noprompt", "-alias", "router", "-file", certificate, "-storetype", "PKCS12",
                    "-keystore", trustStore, "-storepass", PASSWORD);
            // The trust store is set JVM-wide, so TLS clients trust the router certificate. This
            // runs during class initialization, before any subclass test opens a secure link.
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the merged output to its end before waitFor, so the process cannot stall on a full
     * pipe. A non-zero exit throws with the joined command line as the message.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command));
    }

    @Before
    public void startRouter() throws Exception {
        tableData = TableData.read(Paths.get(getClass().getResource("/quotes.csv").toURI()));
        router = new StandInRouter(0, tableData, null, null);
    }

    @After
    public void stopRouter() throws Exception {
        router.close();
    }

    protected String url(String scheme, String options) {
        // Uses the current router's port, so URLs stay right after a subclass replaces the router.
        return scheme + "://127.0.0.1:" + router.getPort() + "/quotes" + options;
    }

    /** A table client with its own application, opened synchronously. */
    protected TableClient openTableClient(String url, Settings settings) throws MiddlewareException {
        // settings may be null. The client is built on the application before its thread starts,
        // and the 5000 ms timeout is passed to openService.
        Application application = new Application(settings);
        TableClient tableClient = new TableClient(application);
        application.startThread();
        tableClient.openService(new ServiceHandle("quotes", url), 5000);
        return tableClient;
    }

    protected static void assertLookup(TableClient tableClient, String symbol, String name) throws MiddlewareException {
        Key key = new Key();
        key.initialize(tableClient, 0);
        key.setField(1, symbol);
        Record record = new Record();
        // The lookup has to succeed, and field 2 of the found record has to equal name.
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, tableClient.getEqual(key, record));
        assertEquals(name, record.getFieldString(2));
    }
}
