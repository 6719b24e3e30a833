/*
 * Tests for small helpers: SimplePattern matching and its syntax checks, and Url parsing of
 * address and parameters. It also covers DirectoryWalker callbacks on a temporary directory,
 * identifier and description text from XercesHelper, hex dumps from DebugUtils, StatusCode lookup,
 * and ProxyHelper reading the JVM proxy system properties.
 */
package com.ralnotro.middleware.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.filesystem.DirectoryWalker;
import com.ralnotro.middleware.service.ProxyConnectionParameters;
import com.ralnotro.middleware.system.Url;
import com.ralnotro.middleware.xmlhelper.XercesHelper;

public class UtilitiesTest {

    @Test
    public void simplePattern() throws MiddlewareException {
        // A trailing * matches any remaining text. ~( ) negates the group, so the second pattern
        // matches anything that does not start with IBM.
        SimplePattern pattern = new SimplePattern("IBM*");
        assertTrue(pattern.isMatch("IBM.N", 0));
        assertFalse(pattern.isMatch("MSFT", 0));
        SimplePattern not = new SimplePattern("~(IBM)*");
        assertFalse(not.isMatch("IBM.N", 0));
        assertTrue(not.isMatch("MSFT", 0));
        // Three wildcards and an unclosed negation group are both refused as INVALID_FORMAT.
        for (String bad : new String[] {"a*b*c*", "~(abc"}) {
            try {
                new SimplePattern(bad);
                fail(bad);
            } catch (MiddlewareException e) {
                assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, e.getStatusCode());
            }
        }
    }

    @Test
    public void url() {
        Url url = new Url();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, url.parse("ams://127.0.0.1:9000/table/quotes?txCompression=Zlib&remoteNagle=on"));
        assertEquals("ams", url.getProtocol());
        assertEquals("127.0.0.1", url.getLocation());
        assertEquals(9000, url.getPort());
        assertEquals("/table/quotes", url.getPath());
        assertEquals("Zlib", url.getParameterMap().get("txCompression"));
        // Text with no scheme separator is refused.
        assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, new Url().parse("nonsense"));
        // the earliest delimiter ends the address and each parameter
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, url.parse("ams://127.0.0.1:9000?a=1&b=2,c=3"));
        assertEquals(9000, url.getPort());
        assertEquals("1", url.getParameterMap().get("a"));
        assertEquals("3", url.getParameterMap().get("c"));
    }

    @Test
    public void directoryWalker() throws IOException, MiddlewareException {
        File directory = Files.createTempDirectory("walk").toFile();
        new File(directory, "sub").mkdir();
        new File(directory, "file.txt").createNewFile();
        final List<String> seen = new ArrayList<String>();
        // Each callback records the base name and whether the entry is a file or a directory.
        new DirectoryWalker() {
            protected void onFile(String directoryToWalk, String fileName) {
                seen.add("file " + new File(fileName).getName());
            }

            protected void onDirectory(String directoryToWalk, String fileName) {
                seen.add("directory " + new File(fileName).getName());
            }
        }.walk(directory.getPath());
        // Directory listing order is not fixed, so the entries are sorted before comparing.
        seen.sort(null);
        assertEquals("[directory sub, file file.txt]", seen.toString());
    }

    @Test
    public void textHelpers() {
        // A camel-case name becomes upper case with underscores at word breaks, placed after the
        // prefix and one underscore. An empty prefix adds no underscore.
        assertEquals("K_FIELD_NAME", XercesHelper.makeCodeIdentifier("k", "fieldName"));
        assertEquals("K_FIELD_NAME", XercesHelper.makeCodeIdentifier("k", "FieldName"));
        assertEquals("FIELD_NAME", XercesHelper.makeCodeIdentifier("", "fieldName"));
        assertEquals("Field name", XercesHelper.makeDescription("FieldName"));
        // 13 bytes at 8 per line give two lines. Each line shows the offset, the bytes in hex in
        // groups of four, then the printable text.
        assertEquals("0x00000000:    48656c6c 6f2c2077    Hello, w\n0x00000008:    6f726c64 21          orld!\n",
                DebugUtils.bufferToHexDumpString("Hello, world!".getBytes(), 13, 8));
        assertEquals("0x48 0x69 \n", DebugUtils.bufferToHexDumpStringSimple("Hi".getBytes(), 2, 2));
        assertEquals(StatusCode.STATUS_CODE_NOT_FOUND, StatusCode.idToStatusCode(6));
        // An unknown id maps to STATUS_CODE_UNKNOWN instead of failing.
        assertEquals(StatusCode.STATUS_CODE_UNKNOWN, StatusCode.idToStatusCode(1000));
        assertEquals("not found", StatusCode.STATUS_CODE_NOT_FOUND.toString());
    }

    @Test
    public void proxyHelperFollowsTheJvmProxySettings() {
        Url url = new Url();
        // the JVM never proxies loopback, so a name stands here; nothing is looked up or called
        url.parse("amst2://router.invalid:9000/table");
        ProxyConnectionParameters parameters = new ProxyConnectionParameters();
        // With no proxy properties set, nothing is filled in and the call returns false.
        assertFalse(ProxyHelper.getDefaultProxySettings(url, parameters));
        System.setProperty("http.proxyHost", "proxy.invalid");
        System.setProperty("http.proxyPort", "3128");
        try {
            assertTrue(ProxyHelper.getDefaultProxySettings(url, parameters));
            // The port is taken from http.proxyPort.
            assertEquals(3128, parameters.proxyPort);
        } finally {
            // The properties are cleared in finally, so later tests in the same JVM see no proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
