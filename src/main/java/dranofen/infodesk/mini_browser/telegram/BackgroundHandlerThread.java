package dranofen.infodesk.mini_browser.telegram;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class BackgroundHandlerThread extends Handler {
	private static final String TAG = BackgroundHandlerThread.class.getSimpleName();

	private Object busHandler;

	private HandlerThread handlerThread;

	public static class Builder {

		private Object busHandler;
		private HandlerThread handlerThread;

		public Builder(Object handlerToThread) {
			this.busHandler = handlerToThread;
		}

		public Builder setHandlerThread(HandlerThread handlerThread) {
			this.handlerThread = handlerThread;
			return this;
		}

		public BackgroundHandlerThread build() {
			if (handlerThread == null) {
				handlerThread = new HandlerThread("BackgroundHandlerThread: " + UUID.randomUUID().toString(), Process.THREAD_PRIORITY_BACKGROUND);
			}
			if (!handlerThread.isAlive()) {
				handlerThread.start();
			}
			return new BackgroundHandlerThread(handlerThread, busHandler);
		}
	}

	public BackgroundHandlerThread(HandlerThread handlerThread, Object handlerToThread) {
		super(handlerThread.getLooper());
		this.handlerThread = handlerThread;
		this.busHandler = handlerToThread;
	}

	public void onEvent(Object bo) {
		Log.d(TAG, "onEvent(Object), thread: " + Thread.currentThread().getId() + ", class: " + bo.getClass().getName());
		Message msg = obtainMessage();
		msg.obj = bo;
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		Method[] aClassMethods = busHandler.getClass().getDeclaredMethods();
		for (Method m : aClassMethods) {
			if (m.getName().equals("onHandlerThreadEvent") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(msg.obj.getClass())) {
				try {
					m.invoke(busHandler, msg.obj);
				} catch (Exception e) {
					Log.wtf(TAG, e);
				}
			}
		}
	}

	/**
	 * Cause the looper to exit without processing any more messages in the queue.
	 * Any attempt to post messages to the queue after the looper is asked to quit will fail.
	 * For example, the {@link Handler#sendMessage(Message)} method will return false.
	 * <p>
	 * Using this method may be unsafe because some messages may not be delivered
	 * before the looper terminates.  Consider using {@link #quitSafely} instead to ensure
	 * that all pending work is completed in an orderly manner.
	 * </p>
	 *
	 * @return True if the looper has been asked to quit or false if the
	 * thread had already quit.
	 * @see #quitSafely
	 */
	public boolean quit() {
		return handlerThread.quit();
	}

	/**
	 * Quits the looper safely.
	 * <p>
	 * Unlike {@link #quit} this method safely quits the queue by allowing all remaining
	 * work that is already in the queue to be completed.  However, pending delayed messages
	 * with due times in the future will not be delivered before the loop terminates.
	 * </p><p>
	 * Any attempt to post messages to the queue after the looper is asked to quit will fail.
	 * For example, the {@link Handler#sendMessage(Message)} method will return false.
	 * </p>
	 *
	 * @return True if the looper has been asked to quit or false if the
	 * thread had already quit.
	 * @see #quit
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean quitSafely() {
		return handlerThread.quitSafely();
	}
}
