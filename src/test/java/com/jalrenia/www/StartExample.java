package com.jalrenia.www;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.jalrenia.www.Utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start: Android (Robolectric) opens MainActivity from a jalrenia link, then the JS
 * bridge's part is played and what JS receives is printed. Run with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalrenia://open?page=home"));
        // The bridge comes after the activity: it reads its Application.
        JsBridge js = new JsBridge(JsBridge.start(MainActivity.class, link).get());
        System.out.println("native modules: " + js.modules.keySet());
        System.out.println("view managers: " + js.viewManagers.keySet());
        AppUtil appUtil = js.module("AppUtil");
        // AppUtil answers with one map, so each line shows a one-element array.
        Callback print = args -> System.out.println("JS receives: " + Arrays.toString(args));
        appUtil.initApp(print);
        // Prints the link's query, page=home.
        appUtil.getJalreniaScheme(print);
    }
}
