package com.talsania.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before super.onCreate, which starts the bridge.
        registerPlugin(NativeSsePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
