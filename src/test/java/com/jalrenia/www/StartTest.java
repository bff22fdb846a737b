/*
 * Starts MainActivity from a jalrenia link and checks what the bridge sees of the app: the current
 * activity belongs to MainApplication, and JalreniaPackage supplies exactly the modules AppUtil,
 * AliPayUtil and WXPayUitl and the view manager RCTAlrorexWebView.
 */
package com.jalrenia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void linkStartsMainActivityWithTheAppsModules() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalrenia://open?page=home"));
        JsBridge js = new JsBridge(JsBridge.start(MainActivity.class, link).get());
        assertTrue(js.context.getCurrentActivity().getApplication() instanceof MainApplication);
        // The order matters, because the bridge's maps keep the order in which the package creates
        // its entries.
        assertEquals(Arrays.asList("AppUtil", "AliPayUtil", "WXPayUitl"), new ArrayList<>(js.modules.keySet()));
        assertEquals(Arrays.asList("RCTAlrorexWebView"), new ArrayList<>(js.viewManagers.keySet()));
    }
}
