package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.backend.BackendServer;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.personal.data.LoginDataService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.HttpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Robolectric 测试的基类：每个 JVM 启动一个后台替身（空闲端口，首次使用时启动），
 * 把系统属性 pharmacy.server 指向它，每个测试前把它的状态恢复为种子数据。
 * AsyncTask 在真实的后台线程里执行，onPostExecute 投递到主线程 Looper：用 waitFor 等结果。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** 默认等待时间（毫秒） */
	protected static final long TIMEOUT = 10000;

	/**
	 * Shared by every test class in the JVM; created and read only inside the synchronized
	 * backend().
	 */
	private static BackendServer backend;

	/** 本 JVM 的后台替身，第一次调用时在空闲端口上启动。 */
	protected static synchronized BackendServer backend() {
		if (backend == null) {
			try {
				// Port 0 lets the system choose a free port; a start failure becomes an
				// IllegalStateException that fails the test with its cause.
				backend = new BackendServer().start(0);
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in did not start", e);
			}
		}
		return backend;
	}

	@Before
	public void resetBackend() {
		System.setProperty(HttpUtils.SERVER_PROPERTY, backend().baseUrl());
		// The property is set before the reset, so a test's noNetwork never outlives that test.
		backend().state().reset();
		// MainActivity 的页签缓存是静态的：不让上一个测试的 Fragment 留到这个测试
		MainActivity.cache.clear();
		// A fresh MediaScanner is registered under MediaStore.AUTHORITY for each test; addPhoto
		// relies on it for camera output files.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * 设备的媒体库：目标 SDK 低于 30 时，系统在启动相机前让它扫描 file:// 输出文件（arg 是路径），
	 * 相机写入它给的 Uri；这里给的就是那个文件。
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is the path the system asks to scan; it is handed back as a file Uri under
			// EXTRA_STREAM. Every other operation of the provider does nothing.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 后台替身的状态（读种子数据和调用留下的变化）。 */
	protected static State state() {
		return backend().state();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** 运行主线程 Looper，直到条件成立；超时（TIMEOUT）则失败。 */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, TIMEOUT);
	}

	protected static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		// A wall-clock deadline: the condition is tested after each idle and the loop sleeps 20 ms
		// between passes, so the default 10000 ms allows about 500 passes; with a timeout of 0 the
		// condition still gets one chance.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + timeoutMillis + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before failing, so callers further up can still see
				// it.
				Thread.currentThread().interrupt();
				throw new AssertionError("interrupted while waiting", e);
			}
		}
	}

	/** 以种子里的现成用户（13800000001 / 123456）登录。 */
	protected static User loginReadyUser() {
		return login(State.READY_MOBILE, State.READY_PASSWORD);
	}

	/**
	 * 经登录接口登录，与 LoginActivity 相同：LoginDataService.login 把令牌存入 prefs "data"
	 * 并设置 GlobalEnvironment 的用户，再记下密码。
	 */
	protected static User login(String mobile, String password) {
		// 登录前发出的请求，其应答带匿名令牌 ""，DataCommonService 会把它存下：先等它们做完
		awaitTasks();
		UserData reply = loginReply(mobile, password);
		if (!reply.isOk()) {
			throw new AssertionError("login failed: " + reply.getMsg());
		}
		User user = reply.getUser();
		user.setPassword(password);
		GlobalEnvironment.getEnv().setUser(user);
		return user;
	}
	/** 登录接口的应答（成功时令牌存入 prefs "data"）。 */
	protected static UserData loginReply(String mobile, String password) {
		// 构造一次，login 才会把令牌写进 prefs "data"
		new LoginDataService(context());
		// A one-element array, because the anonymous callback can only write to an effectively
		// final variable.
		final UserData[] reply = new UserData[1];
		LoginDataService.login(mobile, password, new TaskCallBack<UserData>() {
			@Override
			public void callback(UserData t) {
				reply[0] = t;
			}
		});
		// The callback arrives through the main looper, which waitFor pumps; if the callback
		// receives null, the wait runs into its timeout.
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	// ---------------------------------------------------------------- 各测试类共用的界面操作

	/** 连不上服务器：请求发往一个没有服务的端口（下一个测试前 resetBackend 会指回替身）。 */
	protected static void noNetwork() {
		// Nothing listens on port 1, so every request fails at connect.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
	}

	/** 运行主线程 Looper 一段时间，让后台任务的结果回到界面。 */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The deadline is stretched by TIMEOUT so the time condition always ends the wait first:
		// settle(1000) stops after 1000 ms, well before waitFor's 11000 ms limit.
		waitFor(() -> System.currentTimeMillis() >= end, millis + TIMEOUT);
	}

	/** 运行主线程 Looper 里已到的消息（一次）。 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 等 AsyncTask 线程池里的后台任务都做完，再运行主线程 Looper。 */
	protected static void awaitTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// All tasks handed to the pool so far are finished when its completed count reaches its
		// task count; tasks started during the wait raise the target too.
		waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
		// A last pass delivers the onPostExecute that the final task posted.
		idle();
	}

	protected static String str(int id) {
		return context().getString(id);
	}

	/** 这些 TextView 的文字，用 "|" 连接（只给一个 id 时就是它的文字）。 */
	protected static String text(Activity activity, int... ids) {
		return text(activity.getWindow().getDecorView(), ids);
	}

	protected static String text(View root, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// The separator goes only before the second and later texts: ids showing "x" and "y"
			// give "x|y".
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** 建立界面并走到 resumed（intent 可为 null）；界面本身用 get()。 */
	protected static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** 下一个启动的界面；没有时为 null。 */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** 下一个启动的界面，须是这个类。 */
	protected static Intent assertStarted(Class<?> activity) {
		Intent intent = nextStarted();
		// nextStarted pops the intent, so each started activity can be checked only once.
		assertNotNull("nothing started, expected " + activity.getSimpleName(), intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 点对话框的确定按钮，再运行主线程。 */
	protected static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Robolectric 不列出运行中的任务；PersonalFragment.onResume 和 PrescriptionViewActivity
	 * 读 getRunningTasks(1).get(0)：给一个以这个界面为顶的任务，如设备上那样。
	 */
	protected static void setRunningTask(Class<? extends Activity> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context(), top);
		// A single task whose top is the given activity, which is what getRunningTasks(1).get(0)
		// then returns.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** 滚回列表顶上，手指往下拉再松开（真实的触摸事件）。 */
	protected static void pull(PullToRefreshListView list) {
		list.getRefreshableView().setSelection(0);
		// Lets the list lay out at its top before the drag starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10 and moves to 1200 in 10 ms steps, much further than the
		// header needs, then lifts at 1200 at 100 ms so the release starts a refresh.
		int[] ys = {10, 40, 80, 600, 1200};
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 1200, 0));
		idle();
	}

	/** 同上，给的是下拉列表里面的 ListView（它在 PullToRefreshListView 的 FrameLayout 里）。 */
	protected static void pull(ListView list) {
		// The ListView sits in a FrameLayout whose parent is the PullToRefreshListView.
		pull((PullToRefreshListView) list.getParent().getParent());
	}

	/** 下拉列表里 App 自己的 Adapter（PullToRefresh 的头尾行包在它外面）；还没有时为 null。 */
	protected static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// PullToRefresh wraps the app's adapter in a HeaderViewListAdapter; the wrapped one is
		// returned, or the plain adapter when there is no wrapper.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** 点加号，拍一张（或从相册选一张），裁剪后回到界面（BuyPhotoActivity、OrderSubmitActivity）。 */
	protected static void addPhoto(Activity screen, boolean camera) throws IOException {
		screen.findViewById(R.id.img_prescription_photos).performClick();
		idle();
		// Item 0 of the chooser dialog takes a photo and item 1 picks one from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
		idle();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, pick.getAction());
		// The camera must write to the EXTRA_OUTPUT path; a gallery pick gets a new file in the
		// cache directory, named with uptime so repeated calls don't collide.
		File photo = camera ? new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(screen.getCacheDir(), "gallery" + SystemClock.uptimeMillis() + ".png");
		// A small 60 by 80 RGB PNG, a real image file the screen can decode.
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", photo);
		// A camera result carries no data because the app reads its own output file; a gallery
		// result carries the file's Uri.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop step returns an empty intent, after which the screen uses the photo it already
		// has.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
		idle();
		// Drains every activity the screen started, so later assertStarted calls see only new
		// intents.
		while (nextStarted() != null) {
		}
	}

	/**
	 * 手指把滚轮拨到显示着 name 的那一行再松开：那一行移到第一项原来所在的两条线之间，
	 * 和手指一样按画出来的位置，不按下标。
	 */
	protected static void turnWheel(WheelView wheel, String name) {
		ViewGroup items = (ViewGroup) wheel.getChildAt(0);
		int first = 0;
		// Leading rows with empty text are padding; first is the first real item.
		while (((TextView) items.getChildAt(first)).getText().length() == 0) {
			first++;
		}
		int row = first;
		// Searches for the row showing name; if none matches, getChildAt eventually returns null
		// and the call throws.
		while (!name.equals(((TextView) items.getChildAt(row)).getText().toString())) {
			row++;
		}
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Scrolls by the pixel distance between the two rows: first at top 0 and the target at 120
		// scroll the wheel by 120.
		wheel.scrollTo(0, items.getChildAt(row).getTop() - items.getChildAt(first).getTop());
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 100, 0));
		// Runs the looper for 200 ms of clock time so the wheel can finish snapping to the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
