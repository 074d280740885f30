package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for the camera device's burst captures, which Robolectric's session leaves to device
 * code: a burst is accepted as Robolectric's own capture accepts a request, and its sequence id
 * returned.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowBurstCaptureSession extends ShadowCameraCaptureSessionImpl {
	@Implementation
	protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener, Handler handler) throws CameraAccessException {
		// Only the first request is captured, whereas the real session submits every request in
		// the burst.
		return capture(requests.get(0), listener, handler);
	}
	@Implementation
	protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback listener) throws CameraAccessException {
		return captureSingleRequest(requests.get(0), executor, listener);
	}
}
