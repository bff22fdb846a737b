/*
 * Shows the JS component registered as jalrenia inside React Native's activity.
 */
package com.jalrenia.www;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * JS 端注册的主组件名称
     */
    @Override
    protected String getMainComponentName() {
        return "jalrenia";
    }
}
