/*
 * Test application that clears LocalBroadcastManager's static instance in onCreate, so each test
 * gets a fresh one.
 */
package com.velvevex.sidhumoosewala;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties). LocalBroadcastManager keeps one
 * instance for the whole JVM, so without a new one per test the receivers of screens that an
 * earlier test left running would hear this test's broadcasts.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Null makes the next getInstance create a new manager with no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Fails the test setup if the field cannot be found or set.
            throw new AssertionError(e);
        }
    }
}
