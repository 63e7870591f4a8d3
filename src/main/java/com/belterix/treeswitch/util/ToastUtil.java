/*
 * Shows one shared Android toast from any thread for a chosen time. The public show methods drop
 * calls with a null context or null or empty text and clamp a negative length to 0. They then pass
 * to toast, which moves the work onto the main looper if needed. toastOnMainThread then reuses or
 * creates the toast, shows it and schedules hideToastTask to cancel it. The static toast and
 * handler are shared by every call, so a new message replaces the text on screen and restarts its
 * timer.
 */
package com.belterix.treeswitch.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.belterix.treeswitch.app.App;

public abstract class ToastUtil {
    public static final int LENGTH_LONG = 1;
    public static final int LENGTH_SHORT = 0;
    /**
     * The single toast reused for every message. It is created on first use with the context
     * passed at that time, and after that only its text changes.
     */
    private static Toast toast;
    /**
     * Main-looper handler that runs the show step when called off-thread and holds the pending
     * hideToastTask, so removeCallbacks on it cancels an earlier hide.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Also bound to the main looper; toast uses it only to post Runnables, and its handleMessage
     * adds nothing to the default.
     */
    private static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


	private static void toastOnMainThread(final Context ctx, final CharSequence chars,
			final int length) {
		// Any exception while making, updating or showing the toast is swallowed, so a failed
		// toast never reaches the caller.
		try {
			// 每次调用此函数都要首先移除上次的隐藏任务，这样能确保前面的未完成的
			// 延迟任务也失效，不影响本次任务的正常展示
			handler.removeCallbacks(hideToastTask);
			// LENGTH_SHORT maps to 1000 ms and LENGTH_LONG to 3000 ms. Any other value is used as
			// the delay in milliseconds, e.g. 2500 hides after 2500 ms. Callers clamp negatives to
			// 0, which then becomes 1000 ms. The toast is made long and hideToastTask ends it
			// after the delay.
			int delay = length;
			switch (length) {
			case LENGTH_SHORT:
				delay = 1000;
				break;
			case LENGTH_LONG:
				delay = 3000;
				break;
			}
			// On the main thread the toast is touched directly; otherwise the same steps are
			// posted to the main looper through handler.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (toast != null) {
					toast.setText(chars);
				} else {
					toast = Toast.makeText(ctx, chars, Toast.LENGTH_LONG);
				}
				// The hide is scheduled just before show, so the delay counts from this call; a
				// later call removes it first and so restarts the timer.
				handler.postDelayed(hideToastTask, delay);
				toast.show();
			} else {
				// Copied into a final local so the anonymous Runnable can capture the delay
				// computed above.
				final int finalDelay = delay;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (toast != null) {
							toast.setText(chars);
						} else {
							toast = Toast.makeText(ctx, chars, Toast.LENGTH_LONG);
						}
						handler.postDelayed(hideToastTask, finalDelay);
						toast.show();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs after the computed delay and cancels the shared toast rather than a particular message,
	 * so it ends whichever text is showing at that moment.
	 */
	private static Runnable hideToastTask = new Runnable() {

		@Override
		public void run() {
			toast.cancel();
		}
	};

    private static void toast(final Context ctx, final CharSequence chars, final int length) {
        // Off the main thread the call is posted to messageHandler, whose Runnable then calls
        // toastOnMainThread on the main thread, where it takes the direct branch.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ToastUtil.messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastOnMainThread(ctx, chars, length);
                }
            });
        } else {
            ToastUtil.toastOnMainThread(ctx, chars, length);
        }
    }

    public static void show(Context context, CharSequence charSequence, int length) throws NullPointerException {
        if (context == null) {
            return;
        }
        // A negative length becomes 0, which equals LENGTH_SHORT, so for example -5 shows the
        // toast for 1000 ms.
        if (length < 0) {
            length = 0;
        }
        if (charSequence == null) {
            return;
        }
        // Text that StringUtils.isEmpty reports as empty is dropped before any handler work is
        // done.
        if (StringUtils.isEmpty(charSequence.toString())) {
            return;
        }
        ToastUtil.toast(context, charSequence, length);
    }

    public static void showLengthShort(Context context, CharSequence charSequence) {
        if (context == null) {
            return;
        }
        if (charSequence == null) {
            return;
        }
        if (StringUtils.isEmpty(charSequence.toString())) {
            return;
        }
        ToastUtil.toast(context, charSequence, LENGTH_SHORT);
    }

    public static void showLengthLong(Context context, CharSequence charSequence) {
        if (context == null) {
            return;
        }
        if (charSequence == null) {
            return;
        }
        if (StringUtils.isEmpty(charSequence.toString())) {
            return;
        }
        ToastUtil.toast(context, charSequence, LENGTH_LONG);
    }

    /**
     * Uses App.getApp() as the context, so no caller Context is needed, but the call does nothing
     * while that returns null.
     */
    public static void showLengthLong(CharSequence charSequence) {
        if (App.getApp() == null) {
            return;
        }
        if (charSequence == null) {
            return;
        }
        if (StringUtils.isEmpty(charSequence.toString())) {
            return;
        }
        ToastUtil.toast(App.getApp(), charSequence, LENGTH_LONG);
    }

    public static void showLengthShort(CharSequence charSequence) {
        if (App.getApp() == null) {
            return;
        }
        if (charSequence == null) {
            return;
        }
        if (StringUtils.isEmpty(charSequence.toString())) {
            return;
        }
        ToastUtil.toast(App.getApp(), charSequence, LENGTH_SHORT);
    }

    /** 展示 toast 内容。
     *
     * @param stringId 文字资源 id
     * @param length 停留时长
     */
    public static void show(Context context, int stringId, int length) {
        if (context == null) {
            return;
        }
        if (length < 0) {
            length = 0;
        }
        // Resolves the string resource on the calling thread before handing it on; unlike the
        // CharSequence overloads, the text is not checked for emptiness here.
        ToastUtil.toast(context, context.getResources().getString(stringId), length);
    }

    /** 当 enable 大于 0 时展示 toast 内容。
     *
     * @param charSequence 展示的文字内容
     * @param length 停留时长
     * @param enable 是否允许 toast 展示
     */
    public static void show(Context context, CharSequence charSequence, int length, int enable) {
        if (context == null) {
            return;
        }
        if (length < 0) {
            length = 0;
        }
        // Only a positive enable shows the toast; 0 or a negative value returns quietly after the
        // length clamp.
        if (enable > 0) {
            ToastUtil.toast(context, charSequence, length);
        }
    }

    /**
     * Both debug variants have empty bodies, so calling them shows nothing.
     */
    public static void showDebugLengthLong(CharSequence charSequence) {
    }

    public static void showDebugLengthShort(CharSequence charSequence) {
    }
}
