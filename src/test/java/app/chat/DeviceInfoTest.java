package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** Sign-up sends this id as clientid: it must stay the same until the app's data is cleared. */
    @Test
    public void deviceIdIsMadeOnceAndKeptUntilDataIsCleared() {
        Context ctx = RuntimeEnvironment.getApplication();
        String first = DeviceInfo.getDeviceId(ctx);
        assertEquals(first, DeviceInfo.getDeviceId(ctx));

        ctx.getSharedPreferences("dev.yildiz.sharedpreferences", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(first, DeviceInfo.getDeviceId(ctx));
    }
}
