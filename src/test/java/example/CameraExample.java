/*
 * Drives the camera aspect's advice by hand. Each helper builds an AroundClosure whose run makes
 * the real Robolectric call, then invokes the matching numbered advice method on the aspect's
 * single instance. run chains them in the order the SDK needs: init first so the advice finds a
 * config, then the blocked open, whose onError hands over the opened device, then a burst capture
 * on that device, then the recorded events. The helpers are static so MobileProtectCameraTest
 * reuses them, and each idles the main looper so posted callbacks arrive before it returns.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.MobileProtectConfig;
import com.datatheorem.mobileprotect.model.SdkEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import unnamed.MobileProtectCamera;

/**
 * Plays the host app: hands the SDK its application and config, then makes camera calls as code
 * woven with the aspect makes them. Run with `mvn -B -q test -Dtest=CameraExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
	@Test
	public void run() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Camera is enabled with no exceptions, so the open below is blocked and the callback gets
		// onError rather than onOpened.
		MobileProtect.init(application, new MobileProtectConfig(Map.of("Camera", new IndividualConfig(true, List.of()))));
		CameraManager manager = addCamera(application);
		// A one-element array lets the anonymous callback hand the device out. Only onError stores
		// it.
		CameraDevice[] handed = new CameraDevice[1];
		openCamera(manager, new CameraDevice.StateCallback() {
			@Override
			public void onOpened(CameraDevice device) {
				System.out.println("onOpened");
			}
			@Override
			public void onDisconnected(CameraDevice device) {
				System.out.println("onDisconnected");
			}
			@Override
			public void onError(CameraDevice device, int error) {
				System.out.println("onError, code " + error);
				handed[0] = device;
			}
		});
		// The burst needs the device that onError stored. handed[0] is non-null only because the
		// config above blocks the open.
		System.out.println("burst capture sequence id: " + captureBurst(handed[0]));
		// Each line is one JSON event that SdkEvent appended during the calls above: a request and
		// a block for the open and for the burst.
		for (String event: readEvents(application)) {
			System.out.println(event);
		}
	}

	static CameraManager addCamera(Application application) {
		CameraManager manager = application.getSystemService(CameraManager.class);
		// Registers camera "0" with default characteristics in the shadow manager, so that the
		// openCamera("0") call below has a camera to open.
		shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		return manager;
	}

	/** Opens camera "0" through advice 1 and returns the callback that the real open was handed. */
	static CameraDevice.StateCallback openCamera(CameraManager manager, CameraDevice.StateCallback callback) {
		List<CameraDevice.StateCallback> handed = new ArrayList<>();
		// Invokes advice 1 as woven code would, in place of manager.openCamera(id, callback,
		// handler). The closure's state holds the target manager, and run is what proceeding
		// invokes, with whatever arguments the advice passes on.
		MobileProtectCamera.aspectOf().ajc$around$MobileProtectCamera$1$ea4a4892("0", callback, new Handler(Looper.getMainLooper()), new AroundClosure(new Object[] { manager }) {
			@Override
			public Object run(Object[] args) throws Throwable {
				// Records the callback the advice passed to the real manager, so tests can drive
				// it directly with disconnects and errors.
				handed.add((CameraDevice.StateCallback) args[1]);
				((CameraManager) state[0]).openCamera((String) args[0], (CameraDevice.StateCallback) args[1], (Handler) args[2]);
				return null;
			}
		});
		// Runs the state callbacks the shadow manager posted to the main looper, so onOpened or
		// onError has fired before this returns.
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException if the advice never proceeded. The tests expect it to
		// proceed even when the open is blocked.
		return handed.get(0);
	}

	/** A configured session on the device, and a request that targets its surface. */
	static CaptureRequest request(CameraDevice device, CameraCaptureSession[] session) throws Exception {
		// The session and the request share this one surface, since a capture request may only
		// target surfaces configured in its session.
		Surface surface = new Surface(new SurfaceTexture(0));
		// session is an out parameter: onConfigured fills session[0] once the looper is idled, and
		// callers read it after this returns.
		device.createCaptureSession(List.of(surface), new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(CameraCaptureSession configured) {
				session[0] = configured;
			}
			@Override
			public void onConfigureFailed(CameraCaptureSession failed) {}
		}, new Handler(Looper.getMainLooper()));
		// Delivers onConfigured before the request is built and session[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
		builder.addTarget(surface);
		return builder.build();
	}

	static int captureBurst(CameraDevice device) throws Exception {
		CameraCaptureSession[] session = new CameraCaptureSession[1];
		List<CaptureRequest> requests = List.of(request(device, session));
		// Advice 4 stands in for session.captureBurst(requests, callback, handler) with no capture
		// callback. The closure's state holds the session as the call's target, and the int the
		// advice returns is the sequence id handed back.
		return MobileProtectCamera.aspectOf().ajc$around$MobileProtectCamera$4$fef3b321(requests, null, new Handler(Looper.getMainLooper()), new AroundClosure(new Object[] { session[0] }) {
			@Override
			@SuppressWarnings("unchecked")
			public Object run(Object[] args) throws Throwable {
				return ((CameraCaptureSession) state[0]).captureBurst((List<CaptureRequest>) args[0], (CameraCaptureSession.CaptureCallback) args[1], (Handler) args[2]);
			}
		});
	}

	/** The events recorded so far, one JSON object a line, read back from the application's files. */
	static List<String> readEvents(Application application) throws Exception {
		File events = new File(application.getFilesDir(), SdkEvent.EVENTS_FILE_NAME);
		// No file means no event has been recorded yet, since the first append creates it. The
		// empty list lets tests assert that nothing was logged.
		return events.exists() ? Files.readAllLines(events.toPath()) : List.of();
	}
}
