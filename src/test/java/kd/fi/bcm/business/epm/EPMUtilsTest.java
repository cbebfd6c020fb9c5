/*
 * Checks that the EPM link holds the application type and model as query values and carries the
 * report JSON URL-safe Base64 encoded.
 */
package kd.fi.bcm.business.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** The EPM client link carries the application, the model and the report selection. */
public class EPMUtilsTest {

    @Test
    public void linkCarriesModelAndReportSelection() {
        JSONObject report = new JSONObject();
        report.put("EntityId", 9L);
        String url = EPMUtils.getEPMUrl("1", 42L, report);
        assertTrue(url, url.startsWith("kdepm://open?apptype=1&model=42&"));
        // The report value runs to the end of the link, so it is decoded with the URL Base64
        // decoder.
        String encoded = url.substring(url.indexOf("&report=") + "&report=".length());
        assertEquals("{\"EntityId\":9}", new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8));
    }
}
