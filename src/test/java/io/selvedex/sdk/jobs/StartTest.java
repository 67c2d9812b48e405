/*
 * Waits for the SDK that the application starts from the manifest, then checks that it is enabled,
 * stored the 22-character app key and an OS value, and requested the remote config whose path
 * holds that key.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.param.DataKey;
import io.selvedex.testhost.SdkHost;

import org.junit.Test;

/** AbxApplication starts the SDK with the manifest's keys. */
public class StartTest extends SdkHost {

    @Test
    public void applicationStartReachesSdkFacadeWithDeviceInfoAndRemoteConfig() throws Exception {
        started();
        assertFalse(SelveDexRm.isSelvedexDisabled());
        assertEquals("SelveDexAppKey00000001", container().keyValueStore.getString(DataKey.STRING_APPKEY, null));
        assertNotNull(container().keyValueStore.getString(DataKey.STRING_OS, null));
        // awaitRequests gives false if no request for this path has arrived within 10 seconds.
        assertTrue(server.awaitRequests("/prod/sdk.config/SelveDexAppKey00000001/config.json", 1, 10000));
    }
}
