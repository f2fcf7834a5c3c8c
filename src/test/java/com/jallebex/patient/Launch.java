package com.jallebex.patient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallebex.patient.home.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * 启动应用（不在 surefire 的默认测试名单里，单独运行）：
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * 启动后台替身并设置 pharmacy.server（AppTestBase），用 Robolectric 建立 MainActivity，
 * 运行主线程和后台任务越过 2 秒的启动延迟，直到首页轮播图加载完、启动图让位（首次启动时让给引导页），
 * 把窗口画到 target/launch.png，并打印显示着的文字。
 * 不销毁 MainActivity 和 HomeFragment（它们的 exit/onDestroy 会结束 JVM）。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTestBase {

	@Test
	public void launch() throws Exception {
		System.out.println("backend stand-in: " + backend().baseUrl());
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// 启动图停留 2 秒后才显示首页（HomeFragment）
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// Both conditions must hold together, because start_page can be gone before the banner
		// pager has its adapter; 30000 is the limit handed to waitFor.
		waitFor(() -> {
			View pager = activity.findViewById(R.id.home_banner);
			return activity.findViewById(R.id.start_page).getVisibility() == View.GONE
					&& pager instanceof ViewPager && ((ViewPager) pager).getAdapter() != null;
		}, 30000);
		// 轮播图和其他图片在后台下载：再运行一会儿
		settle(1500);

		boolean guide = activity.findViewById(R.id.home_guid).getVisibility() == View.VISIBLE;
		System.out.println(guide ? "start image gone: first-run guide shown" : "start image gone: home shown");

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size, so it is made only after the waits above; a
		// zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		// mkdirs creates target when it is missing; its result is ignored, so an existing folder
		// is fine.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// The quality argument is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window " + decor.getWidth() + "x" + decor.getHeight() + " written to " + png.getAbsolutePath());

		System.out.println("visible texts:");
		printTexts(decor);
	}

	private static void printTexts(View view) {
		// isShown also needs every ancestor visible, so text under a hidden parent is skipped even
		// though the walk still descends into it.
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text.toString().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
