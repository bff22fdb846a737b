/*
 * Part of the test-side JS bridge stand-in: Arguments.createMap gives a JavaOnlyMap on every
 * thread (React Native's own map is native).
 */
package com.jalrenia.www;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    public static WritableMap createMap() {
        // A new map per call, so no two events share one.
        return new JavaOnlyMap();
    }
}
