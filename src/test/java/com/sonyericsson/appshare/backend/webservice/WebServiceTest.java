/*
 * Calls the web-service client built by WebServiceFactory against the WebServiceStandIn that
 * @BeforeClass starts. The field initializer runs for each test instance after startStandIns, so
 * the factory already sees appshare.backend.url set. Each result is checked through the client's
 * return value and through the forms the server recorded.
 */
package com.sonyericsson.appshare.backend.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.appshare.StandIns;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the web-service client from its factory, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    private final WebService webService =
            WebServiceFactory.createWebService(RuntimeEnvironment.getApplication());

    @Test
    public void availabilityAndNameFollowTheCatalogue() throws Exception {
        assertTrue(webService.isAppAvailable(StandIns.PACKAGE));
        assertFalse(webService.isAppAvailable("com.example.unknown"));
        assertEquals(StandIns.APP_NAME, webService.getAppInfo(StandIns.PACKAGE).name);
    }

    @Test
    public void nonZeroStatusCodeOrHttpErrorThrows() {
        ServerMethodException unknown = assertThrows(ServerMethodException.class,
                () -> webService.getAppInfo("com.example.unknown"));
        // For an unknown package the server answers HTTP 200 with statusCode 1. The client is
        // expected to wrap that in a ServerReturnCodeError that carries the code.
        assertEquals(1, ((ServerReturnCodeError) unknown.getInnerException()).errorCode);
        // A package name with a slash leaves the served paths: the stand-in answers 404.
        assertThrows(ServerMethodException.class, () -> webService.isAppAvailable("a/b"));
    }

    @Test
    public void recordSendsTheUserIdAndDensityCode() throws Exception {
        // The server records a form only when all six required fields are present. Finding the new
        // record therefore also shows that the client sent every one of them.
        webService.record("42", StandIns.PACKAGE);

        List<Map<String, String>> records = StandIns.webService.records;
        Map<String, String> record = records.get(records.size() - 1);
        assertEquals("42", record.get("userId"));
        assertEquals(StandIns.PACKAGE, record.get("pkgName"));
        assertEquals("2", record.get("density")); // Robolectric's default screen is mdpi
        assertEquals("310260", record.get("operatorCode"));
    }
}
