/*
 * Test callback that keeps the last error and result in volatile fields, so the test thread sees
 * what a library thread delivered; await pumps Robolectric's main looper and sleeps in 25 ms steps
 * until one of them is set.
 */
package com.velraria.lib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** A callback that keeps what it got; await idles the main looper until it has something. */
class Got<T> implements Callback<T> {
    volatile T result;
    volatile Exception error;

    @Override
    public void onCompleted(Exception e, T result) {
        this.error = e;
        this.result = result;
    }

    T await() throws Exception {
        // 400 rounds of 25 ms give about 10 seconds before the assertion reports no answer; a
        // callback with both arguments null keeps it waiting until the end.
        for (int i = 0; i < 400 && result == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (error != null) {
            throw error;
        }
        assertNotNull("no answer in time", result);
        return result;
    }
}
