package com.torneno.blackpinkofflinemp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the app's local broadcasts and waits for them while services work on their own threads.
 */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    /**
     * Listens for the given actions on a LocalBroadcastManager made for this test's application.
     */
    Broadcasts(String... actions) throws ReflectiveOperationException {
        // LocalBroadcastManager keeps one static instance that outlives the test's application.
        // Clearing it makes getInstance below build a new one for the current application, so
        // receivers from an earlier test are not reused.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast matches only if all of its categories are in the filter, so this lets
        // intents that carry the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Runs the main looper until the action has been received count times; returns the last one.
     */
    Intent await(String action, int count) throws InterruptedException {
        // 1000 tries with a 10 ms sleep wait at least 10 seconds before failing.
        for (int i = 0; i < 1000; i++) {
            // Broadcasts sent through LocalBroadcastManager reach onReceive only when the main
            // looper runs, so the looper is idled on every try.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> matching = all(action);
            if (matching.size() >= count) {
                // count is 1-based and must be at least 1. This returns the count-th match, not
                // the newest one.
                return matching.get(count - 1);
            }
            Thread.sleep(10);
        }
        fail("no " + action);
        return null;
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }

    List<Intent> all(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    /**
     * Does Android's part for the next service the app started: creates it and hands it the intent.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T startNextService(Class<T> serviceClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only the oldest start request is checked, so this fails if another service was started
        // first.
        if (intent == null || !intent.getComponent().getClassName().equals(serviceClass.getName())) {
            fail("not started: " + serviceClass.getSimpleName());
        }
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }
}
