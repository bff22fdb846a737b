/*
 * Test-side stand-in for React Native's JS bridge (its JS engine is native and can't load on a
 * JVM): a ReactApplicationContext on a Mockito CatalystInstance (ShadowArguments gives JavaOnlyMap
 * for Arguments.createMap), and the device events (RCTDeviceEventEmitter) and view events (UIManagerModule's
 * EventDispatcher) that JS would receive, recorded in order. The modules and view managers come
 * from the app's own ReactPackage, through MainApplication's ReactNativeHost.
 */
package com.jalrenia.www;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns its own events, modules and view managers; tests make one per activity after
 * start(), so nothing recorded carries over between tests.
 */
public class JsBridge {
    /**
     * Bound to the mocked catalyst and resumed with the given activity, so getCurrentActivity
     * returns it until another onHostResume.
     */
    public final ReactApplicationContext context;
    /** What JS received: event name and its data, device and view events alike. */
    public final List<Map.Entry<String, WritableMap>> events = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which the package creates its entries, which StartTest
     * compares against; a duplicate name replaces the earlier value but keeps its position.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

    public JsBridge(Activity activity) throws Exception {
        CatalystInstance catalyst = mock(CatalystInstance.class);
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        MessageQueueThread uiThread = mock(MessageQueueThread.class);
        // UI-queue work runs at once on the calling thread, so anything posted there has finished
        // before the posting call returns to the test.
        doAnswer(invocation -> {
            ((Runnable) invocation.getArgument(0)).run();
            return null;
        }).when(uiThread).runOnQueue(any());
        when(queues.getUIQueueThread()).thenReturn(uiThread);
        when(catalyst.getReactQueueConfiguration()).thenReturn(queues);

        RCTDeviceEventEmitter deviceEmitter = mock(RCTDeviceEventEmitter.class);
        // emit(name, data): argument 0 is the event name and argument 1 its payload.
        doAnswer(invocation -> record(invocation.getArgument(0), invocation.getArgument(1)))
                .when(deviceEmitter).emit(any(), any());
        when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(deviceEmitter);

        RCTEventEmitter viewEmitter = mock(RCTEventEmitter.class);
        // receiveEvent(viewTag, name, data): the view tag is dropped, so view and device events
        // share one list.
        doAnswer(invocation -> record(invocation.getArgument(1), invocation.getArgument(2)))
                .when(viewEmitter).receiveEvent(anyInt(), any(), any());
        EventDispatcher dispatcher = mock(EventDispatcher.class);
        // Each dispatched event is delivered to viewEmitter at once, with no batching, so view
        // events are recorded before dispatchEvent returns.
        doAnswer(invocation -> {
            ((Event<?>) invocation.getArgument(0)).dispatch(viewEmitter);
            return null;
        }).when(dispatcher).dispatchEvent(any());
        UIManagerModule uiManager = mock(UIManagerModule.class);
        when(uiManager.getEventDispatcher()).thenReturn(dispatcher);
        when(catalyst.getNativeModule(UIManagerModule.class)).thenReturn(uiManager);

        // The context is made only after every mock answer is in place, then bound to the catalyst
        // and resumed with the activity.
        context = new ReactApplicationContext(activity.getApplication());
        context.initializeWithInstance(catalyst);
        context.onHostResume(activity);

        ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
        // getPackages is not public on ReactNativeHost, so it is reached by reflection; invoke
        // still dispatches to MainApplication's override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
            // Only JalreniaPackage instances are read; any other package in the list is skipped.
            if (reactPackage instanceof JalreniaPackage) {
                for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
                for (ViewManager manager : ((ReactPackage) reactPackage).createViewManagers(context)) {
                    viewManagers.put(manager.getName(), manager);
                }
            }
        }
    }

    /** Android starts the activity; RN's instance manager needs SoLoader's test mode, as Robolectric has no native library dir. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        SoLoader.setInTestMode();
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already resumed.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * Returns null so it can serve as the Answer for the mocked void methods.
     */
    private Object record(String name, WritableMap data) {
        // The lock guards the list when an emit comes from another thread, and notifyAll wakes
        // awaitEvent.
        synchronized (events) {
            events.add(new SimpleEntry<>(name, data));
            events.notifyAll();
        }
        return null;
    }

    /** Waits for the first event when it is sent from another thread, as the pay thread does. */
    public Map.Entry<String, WritableMap> awaitEvent(long timeoutMillis) throws InterruptedException {
        // The deadline is fixed once; for a 60000 ms timeout, each wait then lasts only for the
        // time still left.
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                // Math.max keeps the wait at 1 ms or more, because wait(0) would block with no
                // time limit.
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            // Gives the first event recorded, not the newest, or null if the deadline passed with
            // none.
            return events.isEmpty() ? null : events.get(0);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // The cast is unchecked: a wrong type fails with ClassCastException where the caller
        // assigns it, and an unknown name gives null.
        return (T) modules.get(name);
    }
}
