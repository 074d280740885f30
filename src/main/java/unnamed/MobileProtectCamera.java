/*
 * Intercepts camera2 calls in the host app so that camera use is reported as SDK events and, when
 * the "Camera" entry of the SDK config is enabled, a camera open is denied to its caller. Two
 * around advices wrap camera-open calls. When the shared check _determineIfAccessShouldBeBlocked
 * says to block, the open still proceeds, but with a wrapper callback that turns success into an
 * error for the original callback. Four more advices wrap CameraCaptureSession capture calls; they
 * run the same check and then proceed whatever it returns. The check reads static state from
 * MobileProtect (the host application and the config), and the single aspect instance is built in
 * the static initializer and fetched through aspectOf.
 */
package unnamed;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;

import com.datatheorem.mobileprotect.IndividualConfig;
import com.datatheorem.mobileprotect.MobileProtect;
import com.datatheorem.mobileprotect.model.EventContext;
import com.datatheorem.mobileprotect.model.SdkEvent;

import hooks.CallStackInspector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class MobileProtectCamera {
	/**
	 * Event type passed to SdkEvent.logNewEvent for each check that gets past the exception list.
	 */
	private static final String SENSITIVE_API_REQUESTED = "SENSITIVE_API_REQUESTED";
	/**
	 * Event type logged in addition to the requested event, only when the check returns true.
	 */
	private static final String SENSITIVE_API_BLOCKED = "SENSITIVE_API_BLOCKED";
	/**
	 * Returns the instance built by postClinit; if that construction threw, this throws
	 * NoAspectBoundException carrying the saved cause.
	 */
	public static MobileProtectCamera aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("MobileProtectCamera", initFailureCause);
		}
		return ajc$perSingletonInstance;
	}
	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}
	/**
	 * Decides whether the current camera call is denied, and logs events along the way. It returns
	 * false with no event when there is no host application, when the config has no "Camera" entry
	 * (after a debug log), or when the invoking class matches an exception entry. Otherwise it
	 * logs the requested event and, if the entry is enabled, also the blocked event, and returns
	 * true.
	 */
	private boolean _determineIfAccessShouldBeBlocked() {
		Context myContext = MobileProtect._hostApplication;
		if (myContext == null) {
			return false;
		}
		IndividualConfig accessConfig = MobileProtect._config.getIndividualConfigMap().get("Camera");
		if (accessConfig == null) {
			logDebugAdvice(this, MobileProtectLogging.aspectOf(), "MP_ANDROID", this.getClass() + " not enabled", null);
			return false;
		}
		// Finds the class that invoked the intercepted API from the current thread's stack; both
		// the SDK test and the exception match below use it.
		String lastApiClassName = CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), "");
		// A call whose invoking class lies outside the host package counts as coming from an SDK
		boolean isCallFromSDK = !lastApiClassName.contains(MobileProtect._hostApplication.getPackageName());
		// Stays false; it is the value returned for an excepted caller.
		boolean shouldReportOnly = false;
		// An entry matches when it contains the invoking class name as a substring. For example,
		// entry "com.example.sdk.Scanner" matches the invoking class "com.example.sdk.Scanner" and
		// also "Scanner". A match returns before any event is logged, so excepted callers are
		// neither reported nor blocked.
		for (String exception: accessConfig.getExceptionList()){
			if (exception.contains(lastApiClassName)){
				return shouldReportOnly;
			}
		}
		Map<String, String> sensitiveEventContext = new HashMap<>();
		// Worked example: with host package "com.example.app", the invoking class
		// "com.example.app.ui.Main" gives "false" and "com.example.sdk.Scanner" gives "true".
		sensitiveEventContext.put("is_from_sdk", String.valueOf(isCallFromSDK));
		sensitiveEventContext.put("sensitive_api_name", "CAMERA");
		// The same map backs both events, each wrapped in its own EventContext.
		SdkEvent.logNewEvent(SENSITIVE_API_REQUESTED, new EventContext(sensitiveEventContext), myContext);
		// The entry's enabled flag turns reporting into blocking; a disabled entry yields only the
		// requested event and false.
		boolean shouldBlock = accessConfig.isEnabled();
		if (shouldBlock) {
			SdkEvent.logNewEvent(SENSITIVE_API_BLOCKED, new EventContext(sensitiveEventContext), myContext);
			return true;
		}
		return false;
	}
	/**
	 * Package-private; within this class the instance comes from postClinit.
	 */
	MobileProtectCamera() {}
	/**
	 * Matches calls to any void method whose name starts with openCamera and that takes (String,
	 * StateCallback, Handler), on any type, and binds the three arguments for the advice.
	 */
	@Pointcut(value="(call(void openCamera*(java.lang.String, android.hardware.camera2.CameraDevice$StateCallback, android.os.Handler)) && args(cameraId, callback, handler))", argNames="cameraId,callback,handler")
	void openCamera1(String cameraId, android.hardware.camera2.CameraDevice.StateCallback callback, android.os.Handler handler) {}
	/**
	 * Runs the block check before each matched open. When it blocks, the open still goes ahead
	 * with a wrapper callback: the system opens the camera, but the caller's onOpened never fires
	 * and the caller receives onError with code 0 and the opened device instead. Otherwise the
	 * call proceeds with the caller's own callback.
	 */
	@Around(value="openCamera1(cameraId, callback, handler)", argNames="cameraId,callback,handler,aroundClosure")
	public void ajc$around$MobileProtectCamera$1$ea4a4892(String cameraId, CameraDevice.StateCallback callback, Handler handler, AroundClosure aroundClosure) {
		try {
			if (_determineIfAccessShouldBeBlocked()) {
				CameraDevice.StateCallback emptyStateCallback = new CameraDevice.StateCallback() {
					// A blocked camera is reported to the caller as an error instead of being handed over
					@Override
					public void onOpened(CameraDevice cameraDevice) {
						callback.onError(cameraDevice, 0);
					}

					@Override
					public void onDisconnected(CameraDevice cameraDevice) {
						// Disconnects pass straight through, so the caller still learns when the
						// device goes away.
						callback.onDisconnected(cameraDevice);
					}

					@Override
					public void onError(CameraDevice cameraDevice, int errorCode) {
						logDebugAdvice(MobileProtectCamera.this, MobileProtectLogging.aspectOf(), "MP_ANDROID", "forwarding real camera error", null);
						callback.onError(cameraDevice, errorCode);
					}
				};
				// The wrapper replaces the caller's callback; cameraId and handler pass through
				// unchanged.
				proceedOpenCamera1(cameraId, emptyStateCallback, handler, aroundClosure);
			} else {
				proceedOpenCamera1(cameraId, callback, handler, aroundClosure);
			}
		} catch (Throwable undeclared) {
			// Any Throwable from the check or the open, checked ones included, leaves through
			// rethrow unwrapped, even though this advice declares none.
			throw rethrow(undeclared);
		}
	}
	/**
	 * Proceeds to the intercepted call with these arguments in place of the originals. The array
	 * order must follow the pointcut's argNames: cameraId, callback, handler. voidValue discards
	 * the void result.
	 */
	static void proceedOpenCamera1(String cameraId, CameraDevice.StateCallback callback, Handler handler, AroundClosure aroundClosure) throws Throwable {
		Conversions.voidValue(aroundClosure.run(new Object[] { cameraId, callback, handler }));
	}
	/**
	 * Matches only CameraManager.openCamera with an Executor instead of a Handler; here the
	 * callback is the third argument.
	 */
	@Pointcut(value="(call(void android.hardware.camera2.CameraManager.openCamera(java.lang.String, java.util.concurrent.Executor, android.hardware.camera2.CameraDevice$StateCallback)) && args(cameraId, executor, callback))", argNames="cameraId,executor,callback")
	void openCamera2(String cameraId, Executor executor, CameraDevice.StateCallback callback) {}
	/**
	 * Same flow as the Handler-based open advice, except that the wrapper's callbacks arrive
	 * through the given executor.
	 */
	@Around(value="openCamera2(cameraId, executor, callback)", argNames="cameraId,executor,callback,aroundClosure")
	public void ajc$around$MobileProtectCamera$2$2645ab64(String cameraId, Executor executor, CameraDevice.StateCallback callback, AroundClosure aroundClosure) {
		try {
			if (_determineIfAccessShouldBeBlocked()) {
				CameraDevice.StateCallback emptyStateCallback = new CameraDevice.StateCallback() {
					// A blocked camera is reported to the caller as an error instead of being handed over
					@Override
					public void onOpened(CameraDevice cameraDevice) {
						callback.onError(cameraDevice, 0);
					}

					@Override
					public void onDisconnected(CameraDevice cameraDevice) {
						callback.onDisconnected(cameraDevice);
					}

					@Override
					public void onError(CameraDevice cameraDevice, int errorCode) {
						logDebugAdvice(MobileProtectCamera.this, MobileProtectLogging.aspectOf(), "MP_ANDROID", "forwarding real camera error", null);
						callback.onError(cameraDevice, errorCode);
					}
				};
				proceedOpenCamera2(cameraId, executor, emptyStateCallback, aroundClosure);
			} else {
				proceedOpenCamera2(cameraId, executor, callback, aroundClosure);
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	/**
	 * The array order here is cameraId, executor, callback, matching this pointcut's argNames.
	 */
	static void proceedOpenCamera2(String cameraId, Executor executor, CameraDevice.StateCallback callback, AroundClosure aroundClosure) throws Throwable {
		Conversions.voidValue(aroundClosure.run(new Object[] { cameraId, executor, callback }));
	}
	/**
	 * Matches CameraCaptureSession.capture with a Handler; its int result is the capture sequence
	 * id returned by the framework.
	 */
	@Pointcut(value="(call(int android.hardware.camera2.CameraCaptureSession.capture(android.hardware.camera2.CaptureRequest, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) && args(request, callback, handler))", argNames="request,callback,handler")
	void cameraCaptureSessionCapture(CaptureRequest request, android.hardware.camera2.CameraCaptureSession.CaptureCallback callback, android.os.Handler handler) {}
	/**
	 * Runs the check so that the requested and blocked events are logged for each capture, but its
	 * result is not used: the capture proceeds and its sequence id is returned to the caller.
	 */
	@Around(value="cameraCaptureSessionCapture(request, callback, handler)", argNames="request,callback,handler,aroundClosure")
	public int ajc$around$MobileProtectCamera$3$1fd09904(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, AroundClosure aroundClosure) {
		try {
			_determineIfAccessShouldBeBlocked();
			return proceedCameraCaptureSessionCapture(request, callback, handler, aroundClosure);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	static int proceedCameraCaptureSessionCapture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, AroundClosure aroundClosure) throws Throwable {
		// intValue unboxes the Integer that run returns back into the capture's int result.
		return Conversions.intValue(aroundClosure.run(new Object[] { request, callback, handler }));
	}
	/**
	 * Matches the Handler-based burst capture, binding the request list, listener and handler.
	 */
	@Pointcut(value="(call(int android.hardware.camera2.CameraCaptureSession.captureBurst(java.util.List<android.hardware.camera2.CaptureRequest>, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) && args(requests, listener, handler))", argNames="requests,listener,handler")
	void pc_captureBurst(List<CaptureRequest> requests, android.hardware.camera2.CameraCaptureSession.CaptureCallback listener, android.os.Handler handler) {}
	/**
	 * Same report-then-proceed flow for a burst; the check runs once per call, not once per
	 * request in the list.
	 */
	@Around(value="pc_captureBurst(requests, listener, handler)", argNames="requests,listener,handler,aroundClosure")
	public int ajc$around$MobileProtectCamera$4$fef3b321(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener, Handler handler, AroundClosure aroundClosure) {
		try {
			_determineIfAccessShouldBeBlocked();
			return proceedPcCaptureBurst(requests, listener, handler, aroundClosure);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	/**
	 * Takes a raw List; the requests pass on untouched, in the order requests, listener, handler.
	 */
	static int proceedPcCaptureBurst(List requests, CameraCaptureSession.CaptureCallback listener, Handler handler, AroundClosure aroundClosure) throws Throwable {
		return Conversions.intValue(aroundClosure.run(new Object[] { requests, listener, handler }));
	}
	/**
	 * Matches the Executor-based burst capture; note the argument order requests, executor,
	 * listener.
	 */
	@Pointcut(value="(call(int android.hardware.camera2.CameraCaptureSession.captureBurstRequests(java.util.List<android.hardware.camera2.CaptureRequest>, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) && args(requests, executor, listener))", argNames="requests,executor,listener")
	void pc_captureBurstRequests(List<CaptureRequest> requests, Executor executor, android.hardware.camera2.CameraCaptureSession.CaptureCallback listener) {}
	/**
	 * Same report-then-proceed flow as the other capture advices, with the result passed back
	 * unchanged.
	 */
	@Around(value="pc_captureBurstRequests(requests, executor, listener)", argNames="requests,executor,listener,aroundClosure")
	public int ajc$around$MobileProtectCamera$5$d7b2da98(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure aroundClosure) {
		try {
			_determineIfAccessShouldBeBlocked();
			return proceedPcCaptureBurstRequests(requests, executor, listener, aroundClosure);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	static int proceedPcCaptureBurstRequests(List requests, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure aroundClosure) throws Throwable {
		return Conversions.intValue(aroundClosure.run(new Object[] { requests, executor, listener }));
	}
	/**
	 * Matches the Executor-based single-request capture.
	 */
	@Pointcut(value="(call(int android.hardware.camera2.CameraCaptureSession.captureSingleRequest(android.hardware.camera2.CaptureRequest, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) && args(request, executor, listener))", argNames="request,executor,listener")
	void pc_captureSingleRequest(CaptureRequest request, Executor executor, android.hardware.camera2.CameraCaptureSession.CaptureCallback listener) {}
	/**
	 * Runs the check for its events, then proceeds and returns the capture's int result.
	 */
	@Around(value="pc_captureSingleRequest(request, executor, listener)", argNames="request,executor,listener,aroundClosure")
	public int ajc$around$MobileProtectCamera$6$aae1c026(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure aroundClosure) {
		try {
			_determineIfAccessShouldBeBlocked();
			return proceedPcCaptureSingleRequest(request, executor, listener, aroundClosure);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	static int proceedPcCaptureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure aroundClosure) throws Throwable {
		return Conversions.intValue(aroundClosure.run(new Object[] { request, executor, listener }));
	}
	/**
	 * Holds whatever the static initializer caught while creating the instance; aspectOf reads it.
	 */
	private static Throwable initFailureCause;
	/**
	 * Set by postClinit; null means creation failed or has not happened.
	 */
	public static MobileProtectCamera ajc$perSingletonInstance;
	static {
		// The catch keeps a failing construction from breaking class loading; the failure surfaces
		// later from aspectOf instead.
		try {
			MobileProtectCamera.postClinit();
		}
		catch (Throwable t) {
			initFailureCause = t;
		}
	}
	private static void postClinit() {
		ajc$perSingletonInstance = new MobileProtectCamera();
	}
	// Public accessor for the private blocking check
	public static boolean ajc$inlineAccessMethod$MobileProtectCamera$MobileProtectCamera$_determineIfAccessShouldBeBlocked(MobileProtectCamera mobileProtectCamera) {
		return mobileProtectCamera._determineIfAccessShouldBeBlocked();
	}
	/**
	 * Returns the result of Log.d, the number of bytes written.
	 */
	private static final int logDebug(MobileProtectCamera mobileProtectCamera, String tag, String message) {
		return Log.d(tag, message);
	}
	// Logging advice: appends "MP_ANDROID" to the given tag before writing the debug line
	private static final int logDebugAdvice(MobileProtectCamera mobileProtectCamera, MobileProtectLogging aspectInstance, String tag, String message, AroundClosure aroundClosure) {
		// The aspect instance and closure are unused. This class always passes the tag MP_ANDROID,
		// so its lines are written under the tag MP_ANDROIDMP_ANDROID.
		return logDebug(mobileProtectCamera, tag + "MP_ANDROID", message);
	}
	// Lets checked throwables from proceed pass through the advice unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the inferred type T is unchecked and erased, so the original throwable is
		// thrown as it is. Callers write throw rethrow(...) so the compiler sees the branch end,
		// even though this method never returns normally.
		throw (T) thrown;
	}
}
