/*
 * Callback through which a pager passes on key-value data sent to it.
 */
package com.dalvolio.oner.lifa.plugin;

public abstract class MessagingPagerListener {
    public abstract void onReceiveData(Class<?> sender_class, String key, Object value);
}
