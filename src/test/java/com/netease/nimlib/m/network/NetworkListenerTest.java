/*
 * Sends real connectivity broadcasts through Robolectric. It checks the state numbers
 * NetworkManager reports to its listeners and the link actions NetworkStateListener derives from
 * them. network(type) sets the active network the manager reads. broadcast(type) then sends
 * CONNECTIVITY_ACTION and drains the main looper so the receiver has run before the assertions.
 * setUp sets Wi-Fi before building the manager, so each test starts from an available Wi-Fi state.
 */
package com.netease.nimlib.m.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** ConnectivityReceiver and NetworkStateListener through real connectivity broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new ArrayList<>();
    /**
     * Records the reset and reconnect calls that the listener makes.
     */
    private final LinkClient link = new LinkClient();
    private NetworkManager manager;

    @Before
    public void setUp() {
        network(ConnectivityManager.TYPE_WIFI);
        manager = new NetworkManager(app);
        // The first listener keeps the raw state numbers; the second turns them into link actions.
        manager.addStateListener(states::add);
        manager.addStateListener(new NetworkStateListener(link));
    }

    /**
     * A negative type sets the active network info to null, meaning no connection.
     */
    public static void network(int type) {
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // The shadow leaves the type's name unset; the platform names these two so.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void broadcast(int type) {
        network(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper; without idling, the assertions would see no
        // notice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverNotifiesRealChanges() {
        assertEquals("WIFI", manager.networkType);
        broadcast(-1);
        assertFalse(manager.available);
        broadcast(ConnectivityManager.TYPE_WIFI);
        // Losing the network reports 2 and regaining it reports 1. The initial Wi-Fi state from
        // setup reports nothing.
        assertEquals(Arrays.asList(2, 1), states);
        assertEquals("WIFI", manager.networkType);
    }

    @Test
    public void listenerTurnsNoticesIntoLinkActions() {
        broadcast(-1);
        assertEquals(Collections.singletonList("reset"), link.actions);
        link.actions.clear();
        broadcast(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Collections.singletonList("reconnect"), link.actions);
        link.actions.clear();
        broadcast(ConnectivityManager.TYPE_WIFI);
        // Going from mobile to Wi-Fi is a type change, which resets the link and then reconnects
        // it.
        assertEquals(Arrays.asList("reset", "reconnect"), link.actions);
    }

    @Test
    public void sameStateAgainOrAnotherActionChangesNothing() {
        broadcast(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE);
        // Called directly with a different action, so the mobile network set just before is not
        // picked up.
        manager.receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("WIFI", manager.networkType);
        assertEquals(Collections.emptyList(), states);

        // A type change while available is TYPE_CHANGED, state 3.
        broadcast(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Collections.singletonList(3), states);
        assertEquals("MOBILE", manager.networkType);
        assertEquals(Arrays.asList("reset", "reconnect"), link.actions);
    }
}
