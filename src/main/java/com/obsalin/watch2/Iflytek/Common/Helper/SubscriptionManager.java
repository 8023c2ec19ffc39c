package com.obsalin.watch2.Iflytek.Common.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;

/**
 * Keeps Rx subscriptions under a key (the caller's toString()) so that they can all be
 * unsubscribed together from onDestroy. The add methods are one operation under several names,
 * and so are the remove methods.
 */
public class SubscriptionManager {

    private static final Map<String, List<Subscription>> subscriptions = new HashMap<>();

    public static synchronized void add(String key, Subscription subscription) {
        if (subscription == null) {
            return;
        }

        List<Subscription> list = subscriptions.get(key);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(key, list);
        }
        list.add(subscription);
    }

    public static void addSubscription(String key, Subscription subscription) {
        add(key, subscription);
    }

    public static void register(String key, Subscription subscription) {
        add(key, subscription);
    }

    public static void subscribe(String key, Subscription subscription) {
        add(key, subscription);
    }

    /**
     * Unsubscribes everything kept under the key and drops the key.
     */
    public static synchronized void remove(String key) {
        List<Subscription> list = subscriptions.remove(key);
        if (list == null) {
            return;
        }

        for (Subscription subscription : list) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }

    public static void removeAll(String key) {
        remove(key);
    }

    public static void removeSubscriptions(String key) {
        remove(key);
    }

    public static void unsubscribe(String key) {
        remove(key);
    }

    public static void unsubscribeAll(String key) {
        remove(key);
    }

    public static void clear(String key) {
        remove(key);
    }
}
