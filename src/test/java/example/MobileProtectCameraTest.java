/*
 * Each test resets the SDK through init, drives one advice of the camera aspect through
 * CameraExample's helpers or its own closures, and then checks three outputs: what the app's
 * camera callback received, the events appended to the application's files, and the messages
 * logged under TAG. A blocked open still reaches the real manager. The app gets onError with code
 * 0 and the opened device, which the device field keeps for later captures. The last tests pin the
 * singleton access, the block decision, and the stack walk that the decision depends on.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.MobileProtectConfig;

import hooks.CallStackInspector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.weaver.tools.PointcutParameter;
import org.aspectj.weaver.tools.PointcutParser;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.MobileProtectCamera;

/**
 * One test a job of shared/JOBS.md, entering the aspect as woven code does, then the rules that the
 * jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileProtectCameraTest {
	private static final String REQUESTED = "SENSITIVE_API_REQUESTED";
	private static final String BLOCKED = "SENSITIVE_API_BLOCKED";
	private static final String TAG = "MP_ANDROIDMP_ANDROID";
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so the camera added here, the received list and
	 * device start fresh in every test.
	 */
	private final CameraManager manager = CameraExample.addCamera(application);
	/**
	 * Holds callback method names in the order the app received them, with the error code
	 * appended, as in "onError 5".
	 */
	private final List<String> received = new ArrayList<>();
	/**
	 * Set only by onError: a blocked open hands the real opened device there, and the captures and
	 * assertBlocked then use it. It is null until then.
	 */
	private CameraDevice device;
	private final CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice opened) {
			received.add("onOpened");
		}
		@Override
		public void onDisconnected(CameraDevice disconnected) {
			received.add("onDisconnected");
		}
		@Override
		public void onError(CameraDevice failed, int error) {
			received.add("onError " + error);
			device = failed;
		}
	};

	private void init(Application host, IndividualConfig camera) {
		// A null camera config gives an empty map, so the config exists but has no "Camera" entry.
		// This differs from MobileProtect.init(null, null), which leaves no config at all.
		MobileProtect.init(host, new MobileProtectConfig(camera == null ? Map.of() : Map.of("Camera", camera)));
	}

	private List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<>();
		// Parses each line SdkEvent wrote; a missing file gives an empty list.
		for (String line: CameraExample.readEvents(application)) {
			events.add(new JSONObject(line));
		}
		return events;
	}

	private List<String> eventNames() throws Exception {
		// optString yields an empty name for an event lacking event_name, instead of throwing.
		return events().stream().map(event -> event.optString("event_name")).toList();
	}

	/** The app got an error for the blocked open; a disconnect and a real error still reach it. */
	private void assertBlocked(CameraDevice.StateCallback handed, String isFromSdk) throws Exception {
		// A disconnect from the shadow manager, delivered by idling the looper, must reach the
		// app's callback as onDisconnected.
		shadowOf(manager).triggerDisconnect();
		shadowOf(Looper.getMainLooper()).idle();
		// Calls the callback the manager holds with error 5 (ERROR_CAMERA_SERVICE). It must pass
		// on to the app as "onError 5" and produce the first TAG message.
		handed.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_SERVICE);
		// Order: the blocked open's error 0, then the disconnect, then the forwarded error.
		assertEquals(List.of("onError 0", "onDisconnected", "onError 5"), received);
		assertEquals("forwarding real camera error", ShadowLog.getLogsForTag(TAG).get(0).msg);
		// A blocked open records exactly two events, request then block. is_from_sdk depends on
		// the test, and the API is named "CAMERA" in both.
		assertEquals(List.of(REQUESTED, BLOCKED), eventNames());
		for (JSONObject event: events()) {
			JSONObject context = event.getJSONObject("event_context");
			assertEquals(isFromSdk, context.getString("is_from_sdk"));
			assertEquals("CAMERA", context.getString("sensitive_api_name"));
		}
	}

	@Test
	public void blocksOpenWithHandlerForCallerOutsideHostPackage() throws Exception {
		// The exception names another class, so the caller CameraExample is still blocked. The
		// host package is not the caller's package "example", and the events report that as
		// is_from_sdk "true".
		init(application, new IndividualConfig(true, List.of("com.app.ui.Scanner")));
		assertBlocked(CameraExample.openCamera(manager, callback), "true");
	}

	@Test
	public void blocksOpenWithExecutorForCallerInsideHostPackage() throws Exception {
		// This host reports the caller's package "example", so is_from_sdk becomes "false". Its
		// base context is the Robolectric application, so file calls reach the same files that
		// events() reads.
		Application inside = new Application() {
			{
				attachBaseContext(application);
			}
			@Override
			public String getPackageName() {
				return "example";
			}
		};
		init(inside, new IndividualConfig(true, List.of()));
		// A woven app reaches advice 2 only where the pointcut matches the manager's call
		PointcutParser parser = PointcutParser.getPointcutParserSupportingAllPrimitivesAndUsingSpecifiedClassloaderForResolution(getClass().getClassLoader());
		Class<?>[] types = { String.class, Executor.class, CameraDevice.StateCallback.class };
		PointcutParameter[] parameters = { parser.createPointcutParameter("cameraId", types[0]), parser.createPointcutParameter("executor", types[1]), parser.createPointcutParameter("callback", types[2]) };
		// Reads the pointcut text off the aspect's openCamera2 method, so a change to that
		// annotation is checked here.
		String pointcut = MobileProtectCamera.class.getDeclaredMethod("openCamera2", types).getAnnotation(Pointcut.class).value();
		// alwaysMatches requires a certain static match for CameraManager.openCamera(String,
		// Executor, StateCallback) called from this class, with all three arguments bound.
		assertTrue(parser.parsePointcutExpression(pointcut, MobileProtectCamera.class, parameters).matchesMethodCall(CameraManager.class.getMethod("openCamera", types), getClass()).alwaysMatches());
		List<CameraDevice.StateCallback> handed = new ArrayList<>();
		// Advice 2 wraps the executor variant of openCamera. Here the callback is args[2], not
		// args[1] as in the handler variant.
		MobileProtectCamera.aspectOf().ajc$around$MobileProtectCamera$2$2645ab64("0", application.getMainExecutor(), callback, new AroundClosure(new Object[] { manager }) {
			@Override
			public Object run(Object[] args) throws Throwable {
				handed.add((CameraDevice.StateCallback) args[2]);
				((CameraManager) state[0]).openCamera((String) args[0], (Executor) args[1], (CameraDevice.StateCallback) args[2]);
				return null;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertBlocked(handed.get(0), "false");
	}

	@Test
	public void reportsOpenWithoutBlockingWhenDisabled() throws Exception {
		init(application, new IndividualConfig(false, List.of()));
		// With blocking disabled, the open goes through unchanged: onOpened arrives and only the
		// request event is recorded.
		CameraExample.openCamera(manager, callback);
		assertEquals(List.of("onOpened"), received);
		assertEquals(List.of(REQUESTED), eventNames());
	}

	@Test
	public void reportsCapturesAndReturnsTheirSequenceIds() throws Exception {
		init(application, new IndividualConfig(true, List.of()));
		// The blocked open fills device through onError, and the session below is built on that
		// device.
		CameraExample.openCamera(manager, callback);
		CameraCaptureSession[] session = new CameraCaptureSession[1];
		CaptureRequest request = CameraExample.request(device, session);
		Executor executor = application.getMainExecutor();
		MobileProtectCamera camera = MobileProtectCamera.aspectOf();
		// Advice 3 stands in for session.capture with a handler. run reads session[0], which
		// request() filled above, and each advice here must hand back the sequence id 1.
		assertEquals(1, camera.ajc$around$MobileProtectCamera$3$1fd09904(request, null, new Handler(Looper.getMainLooper()), new AroundClosure() {
			@Override
			public Object run(Object[] args) throws Throwable {
				return session[0].capture((CaptureRequest) args[0], (CameraCaptureSession.CaptureCallback) args[1], (Handler) args[2]);
			}
		}));
		// captureBurst calls request() again on the same device, building a second session, and
		// its burst must also return 1.
		assertEquals(1, CameraExample.captureBurst(device));
		// Advices 5 and 6 wrap the executor variants captureBurstRequests and
		// captureSingleRequest. With the open they make five request-and-block pairs, ten names
		// alternating.
		assertEquals(1, camera.ajc$around$MobileProtectCamera$5$d7b2da98(List.of(request), executor, null, new AroundClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public Object run(Object[] args) throws Throwable {
				return session[0].captureBurstRequests((List<CaptureRequest>) args[0], (Executor) args[1], (CameraCaptureSession.CaptureCallback) args[2]);
			}
		}));
		assertEquals(1, camera.ajc$around$MobileProtectCamera$6$aae1c026(request, executor, null, new AroundClosure() {
			@Override
			public Object run(Object[] args) throws Throwable {
				return session[0].captureSingleRequest((CaptureRequest) args[0], (Executor) args[1], (CameraCaptureSession.CaptureCallback) args[2]);
			}
		}));
		// The open, then the four captures
		assertEquals(Collections.nCopies(5, List.of(REQUESTED, BLOCKED)).stream().flatMap(List::stream).toList(), eventNames());
	}

	@Test
	public void letsExceptedCallerThrough() throws Exception {
		// The exception names CameraExample, whose openCamera calls the advice and is the first
		// frame past the skipped prefixes. So the open is untouched and not even a request event
		// is recorded.
		init(application, new IndividualConfig(true, List.of(CameraExample.class.getName())));
		CameraExample.openCamera(manager, callback);
		assertEquals(List.of("onOpened"), received);
		assertEquals(List.of(), eventNames());
	}

	@Test
	public void staysOutOfTheWayWhenNotSetUp() throws Exception {
		// With no application and no config, the open proceeds and nothing is logged.
		MobileProtect.init(null, null);
		CameraExample.openCamera(manager, callback);
		// A config without a "Camera" entry also lets the open proceed, and the log below is the
		// only message.
		init(application, null);
		CameraExample.openCamera(manager, callback);
		assertEquals(List.of("onOpened", "onOpened"), received);
		assertEquals(List.of(), eventNames());
		assertEquals(List.of("class unnamed.MobileProtectCamera not enabled"), ShadowLog.getLogsForTag(TAG).stream().map(log -> log.msg).toList());
	}

	@Test
	public void givesTheOneInstanceAndTheCheckToWovenCode() {
		// Woven code reaches the aspect through aspectOf, which must give the instance in
		// ajc$perSingletonInstance, and hasAspect must report it present.
		assertSame(MobileProtectCamera.ajc$perSingletonInstance, MobileProtectCamera.aspectOf());
		assertTrue(MobileProtectCamera.hasAspect());
		init(application, new IndividualConfig(true, List.of()));
		// Through the inline accessor, the block decision follows the config: true with enabled
		// and no exceptions, false once enabled is false.
		assertTrue(MobileProtectCamera.ajc$inlineAccessMethod$MobileProtectCamera$MobileProtectCamera$_determineIfAccessShouldBeBlocked(MobileProtectCamera.aspectOf()));
		init(application, new IndividualConfig(false, List.of()));
		assertFalse(MobileProtectCamera.ajc$inlineAccessMethod$MobileProtectCamera$MobileProtectCamera$_determineIfAccessShouldBeBlocked(MobileProtectCamera.aspectOf()));
	}

	@Test
	public void findsInvokingClassPastStackReadingSdkAndAspectFrames() {
		// Seven frames, innermost first. The first six match a skipped prefix (SdkEvent by
		// "com.datatheorem.mobileprotect.", AroundClosure by "org.aspectj."), so "com.app.Main" is
		// the first left.
		StackTraceElement[] stack = Stream.of("java.lang.Thread", "dalvik.system.VMStack", "hooks.CallStackInspector", "unnamed.MobileProtectCamera", "com.datatheorem.mobileprotect.model.SdkEvent", "org.aspectj.runtime.internal.AroundClosure", "com.app.Main")
				.map(name -> new StackTraceElement(name, "call", null, 0)).toArray(StackTraceElement[]::new);
		assertEquals("com.app.Main", CallStackInspector.getInvokingClassName(stack, "none"));
		// Dropping the last frame leaves only skipped frames, so the default name comes back.
		assertEquals("none", CallStackInspector.getInvokingClassName(Arrays.copyOf(stack, 6), "none"));
	}
}
