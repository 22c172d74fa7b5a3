// Stand-in for the shake detector that MainActivity starts: hands on to seismic
// (com.squareup:seismic).
package sensor;

import android.hardware.SensorManager;

import com.squareup.seismic.ShakeDetector;

public class SensorRegistrar {
    public interface SensorCallback {
        void onStartupComplete();
    }

    private final ShakeDetector detector;

    public SensorRegistrar(SensorCallback callback) {
        detector = new ShakeDetector(callback::onStartupComplete);
    }

    public void setSensitivity(int sensitivity) {
        detector.setSensitivity(sensitivity);
    }

    public boolean start(SensorManager sensorManager, int sensorDelay) {
        return detector.start(sensorManager, sensorDelay);
    }

    public void stop() {
        detector.stop();
    }
}
