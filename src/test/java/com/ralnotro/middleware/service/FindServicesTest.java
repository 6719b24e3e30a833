/*
 * Writes a temporary service location file with two entries and points FileConfiguration at it
 * through the attributes map. It then checks that ServiceApi.findServices with the file
 * configuration type returns only the entry whose serviceId matches, with its url and id as the
 * first access point. An unknown serviceId and a path that does not exist both give
 * STATUS_CODE_NOT_FOUND.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;

public class FindServicesTest {

    @Test
    public void servicesComeFromTheLocationFile() throws IOException {
        File file = File.createTempFile("ServiceLocation", ".xml");
        // Two services are written so that the lookup for "Udp.Feed" has to skip the first entry,
        // which the size check of one then proves.
        Files.write(file.toPath(), ("<services>\n"
                + "  <service serviceId=\"Table.Quotes\" url=\"ams://127.0.0.1:9000/quotes\" id=\"primary\"/>\n"
                + "  <service serviceId=\"Udp.Feed\" url=\"sbd://127.0.0.1:9001\" id=\"feed\"/>\n"
                + "</services>\n").getBytes());
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(FileConfiguration.FILE_LOCATION, file.getPath());

        List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS,
                ServiceApi.findServices(ServiceApi.CONFIGURATION_TYPE_FILE, "Udp.Feed", attributes, serviceInstances));
        assertEquals(1, serviceInstances.size());
        assertEquals("Udp.Feed", serviceInstances.get(0).serviceId);
        assertEquals("sbd://127.0.0.1:9001", serviceInstances.get(0).serviceAccessPointList.get(0).url);
        assertEquals("feed", serviceInstances.get(0).serviceAccessPointList.get(0).id);

        assertEquals(StatusCode.STATUS_CODE_NOT_FOUND,
                ServiceApi.findServices(ServiceApi.CONFIGURATION_TYPE_FILE, "Other", attributes, new ArrayList<ServiceInstance>()));
        // Appending a suffix to the real path names a file that was never created, so the same
        // lookup now runs against a missing file.
        attributes.put(FileConfiguration.FILE_LOCATION, file.getPath() + ".missing");
        assertEquals(StatusCode.STATUS_CODE_NOT_FOUND,
                ServiceApi.findServices(ServiceApi.CONFIGURATION_TYPE_FILE, "Udp.Feed", attributes, new ArrayList<ServiceInstance>()));
    }
}
