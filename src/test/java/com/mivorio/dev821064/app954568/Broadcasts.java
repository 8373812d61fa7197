package com.mivorio.dev821064.app954568;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions. The app sends them with category
 * DEFAULT, which a filter must name to match.
 */
final class Broadcasts {
    private Broadcasts() {
    }

    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
