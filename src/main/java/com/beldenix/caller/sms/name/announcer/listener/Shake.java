package com.beldenix.caller.sms.name.announcer.listener;

import android.hardware.SensorManager;

import com.squareup.seismic.ShakeDetector;

/**
 * Shake detection for the speaking services: seismic's ShakeDetector watches the accelerometer and
 * calls the listener given to the constructor on each shake.
 */
public abstract class Shake {

    public interface Listener extends ShakeDetector.Listener {
    }

    private final ShakeDetector shakeDetector;

    public Shake(Listener listener) {
        shakeDetector = new ShakeDetector(listener);
    }

    public abstract void hearShake();

    /**
     * False when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager) {
        return shakeDetector.start(sensorManager);
    }

    public void stop() {
        shakeDetector.stop();
    }
}
