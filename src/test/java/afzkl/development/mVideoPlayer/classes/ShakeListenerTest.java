/*
 * Tests ShakeListener against a shadow sensor manager: an accelerometer is registered, the
 * listener is resumed, and readings are pushed to every registered listener. A device lying still
 * and then moved gently must not call onShake, one hard jolt must call it exactly once, and
 * pausing must unregister the listener. The callback counts its calls in the shakes field, so the
 * count after each event shows whether that reading crossed the threshold.
 */
package afzkl.development.mVideoPlayer.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeListenerTest {
	/**
	 * Counts onShake calls; the anonymous listener increments it.
	 */
	private int shakes = 0;

	@Test
	public void aShakeAboveTheThresholdCallsOnShake() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		// A fresh Robolectric sensor manager has no sensors, so the accelerometer is added first.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);

		ShakeListener listener = new ShakeListener(context);
		listener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				shakes++;
			}
		});
		// Readings sent before resume would reach no listener.
		listener.resume();

		// Lying still, then moved gently
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0F, 0F, 9.8F }).build());
		// Gravity at rest and then a gentle move both stay below the shake threshold.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 4F, 3F, 12F }).build());
		assertEquals(0, shakes);

		// A strong sideways jolt crosses it once.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 25F, 15F, 9.8F }).build());
		assertEquals(1, shakes);

		listener.pause();
		// After pause the manager no longer holds the listener, so later readings would not reach
		// it.
		assertFalse(sensors.hasListener(listener));
	}
}
