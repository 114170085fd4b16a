/*
 * Starts the Capacitor bridge activity with the haptics, AppLovin MAX and AppsFlyer
 * purchase-connector plugins registered for the web page.
 */
package com.mitarix.idletycoon;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import games.spektra.plugins.applovinmax.AppLovinMaxPlugin;
import games.spektra.plugins.appsflyerpurchaseconnector.AppsFlyerPurchaseConnectorPlugin;
import games.spektra.plugins.haptics.SpektraHapticsPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate because BridgeActivity builds its bridge there
        // from the plugins registered so far.
        registerPlugin(SpektraHapticsPlugin.class);
        registerPlugin(AppLovinMaxPlugin.class);
        registerPlugin(AppsFlyerPurchaseConnectorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
