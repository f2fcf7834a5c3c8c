/*
 * Works the product search, the product list (paging, sort, grid, follow), the web and native
 * product details, the medicine box and the doctor screens through Robolectric against the backend
 * reached by state(). Tests wait on asynchronous loads with waitFor and check both the views and
 * what the backend stored. List rows are mostly read by asking the adapter for a fresh view, so
 * they show the adapter's data and not what is on screen. Several tests bind one view to two items
 * in quick succession, to check that a reused view shows only its latest item. DETAIL_LINK is the
 * pattern of the web detail link that the screens must build.
 */
package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.box.activity.MyMedicineBoxActivity;
import com.jallebex.patient.box.ui.ProductItemView;
import com.jallebex.patient.cart.activity.ShoppingCartActivity;
import com.jallebex.patient.doctor.activity.DoctorDetailActivity;
import com.jallebex.patient.doctor.activity.MyDoctorActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.personal.activity.LoginActivity;
import com.jallebex.patient.product.activity.ProductDetailActivity;
import com.jallebex.patient.product.activity.ProductListActivity;
import com.jallebex.patient.product.activity.ProductSearchActivity;
import com.jallebex.patient.product.activity.ProductWebDetailActivity;
import com.jallebex.patient.product.adapter.ProductGridAdpter;
import com.jallebex.patient.product.adapter.ProductListAdapter;
import com.jallebex.patient.product.model.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 商品（搜索、列表、关注、网页详情、原生详情）、我的药箱、我的医生：从各自的界面操作，对着后台替身。
 */
public class ProductJobsTest extends AppTestBase {

	/**
	 * The first %s is the token and the second the sku. The doubled %% signs become single % signs
	 * after String.format, so the target part stays percent-encoded.
	 */
	private static final String DETAIL_LINK = "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=%s"
			+ "&targetUrl=https%%3A%%2F%%2Fwx.pharmacy.example%%2F%%23%%2FviewMedicineDetail%%3Fsku%%3D%s";

	// ---------------------------------------------------------------- 搜索

	@Test
	public void searchScreenShowsMyAndHotWordsAndClearsMyHistory() {
		loginReadyUser();
		ProductSearchActivity a = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		GridView mine = a.findViewById(R.id.my_search_gridview);
		GridView hot = a.findViewById(R.id.common_search_gridview);
		waitFor(() -> hot.getAdapter() != null);
		assertEquals(List.of("丹参", "感冒灵"), words(mine));
		assertEquals(List.of("感冒灵", "阿莫西林", "布洛芬", "维生素C", "二甲双胍"), words(hot));
		TextView clear = a.findViewById(R.id.clear_histoty);
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();
		// Clearing answers asynchronously, so the test waits for the history adapter to become
		// empty.
		waitFor(() -> mine.getAdapter().getCount() == 0);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, clear.getVisibility());
		// The hot words stay as they were.
		assertEquals(5, hot.getAdapter().getCount());
		assertTrue(state().mine("searchHistory", state().readyUserId()).isEmpty());
	}

	@Test
	public void typedOrTappedWordOpensTheListOfThatWord() {
		loginReadyUser();
		ProductSearchActivity a = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		EditText edit = a.findViewById(R.id.product_name_edit);
		edit.setText("布洛芬");
		// onEditorAction with the search action is how a keyboard's search key reaches the field.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent typed = assertStarted(ProductListActivity.class);
		assertEquals("布洛芬", typed.getStringExtra("keyWord"));
		assertTrue(a.isFinishing());

		// the list searches that word; the stand-in keeps it as my latest search word
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, typed).setup().get();
		PullToRefreshListView rows = list.findViewById(R.id.search_list);
		// Only one product matches the typed word.
		waitFor(() -> count(rows) == 1);
		assertEquals("6901003", product(rows, 0).getSku());
		assertEquals("布洛芬", ((TextView) list.findViewById(R.id.product_name_edit)).getText().toString());
		List<JsonObject> history = state().mine("searchHistory", state().readyUserId());
		// The newest history entry for the user is the word just searched.
		assertEquals("布洛芬", State.str(history.get(history.size() - 1), "keyword"));

		ProductSearchActivity b = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		GridView hot = b.findViewById(R.id.common_search_gridview);
		waitFor(() -> hot.getAdapter() != null);
		// Position 1 of the hot grid is its second word.
		hot.performItemClick(hot.getAdapter().getView(1, null, hot), 1, 1);
		assertEquals("阿莫西林", assertStarted(ProductListActivity.class).getStringExtra("keyWord"));
	}

	// ---------------------------------------------------------------- 列表

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void listPagesByPullingSortsSwitchesViewsAndOpensTheWebDetail() {
		// reached without extras from the cart's "go shopping"
		ActivityController<ProductListActivity> c = Robolectric.buildActivity(ProductListActivity.class).setup();
		ProductListActivity a = c.get();
		PullToRefreshListView rows = a.findViewById(R.id.search_list);
		waitFor(() -> count(rows) == 6);
		assertEquals("999感冒灵颗粒", text(row(rows, 0), R.id.product_name));
		assertEquals("10g*9袋/盒", text(row(rows, 0), R.id.product_spec));
		assertEquals("华润三九医药股份有限公司", text(row(rows, 0), R.id.product_creater));
		assertEquals("OTC", text(row(rows, 0), R.id.product_type));
		assertEquals("Rx", text(row(rows, 1), R.id.product_type));

		pull(rows);
		// Pulling adds the second and last page: 6 + 2 = 8 products.
		waitFor(() -> count(rows) == 8);
		assertTrue(skus(rows).contains("6901008"));
		// a project medicine's label stands beside its name on one line
		View project = row(rows, skus(rows).indexOf("6901008"));
		// The row gets the list's width exactly and any height, and is then laid out so that
		// getLineCount reflects real text wrapping.
		project.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		project.layout(0, 0, project.getMeasuredWidth(), project.getMeasuredHeight());
		assertEquals(1, ((TextView) project.findViewById(R.id.projectShortName)).getLineCount());

		// back from a detail page the list starts again at page 1, and pulling gives page 2 again
		c.pause().resume();
		waitFor(() -> count(rows) == 6);
		pull(rows);
		waitFor(() -> count(rows) == 8);

		// sort: page 1 again in the other order, the arrow with it; pulling adds the rest, none twice
		a.findViewById(R.id.product_sort_layout).performClick();
		waitFor(() -> count(rows) == 6);
		// Sorting reloads page 1 in the opposite order, so the last product of the first order now
		// comes first.
		assertEquals("6901008", product(rows, 0).getSku());
		assertEquals(R.drawable.arrow_1, shadowOf(((ImageView) a.findViewById(R.id.sequence)).getDrawable()).getCreatedFromResId());
		pull(rows);
		waitFor(() -> count(rows) == 8);
		// Eight distinct skus among eight rows show that the page after the sort repeats nothing
		// from page 1.
		assertEquals(8, new HashSet<>(skus(rows)).size());

		// grid: two products a row
		a.findViewById(R.id.changeView).performClick();
		assertTrue(rows(rows.getRefreshableView()) instanceof ProductGridAdpter);
		// The grid puts two products in each row, so 8 products make 4 rows.
		assertEquals(4, rows(rows.getRefreshableView()).getCount());
		a.findViewById(R.id.changeView).performClick();
		assertEquals(8, count(rows));

		// a row opens the web detail with the cookie link of its sku
		Product p = product(rows, 2);
		// Index 2 is list position 3, because of the pull-to-refresh header.
		rows.getRefreshableView().performItemClick(row(rows, 2), 3, 3);
		Intent detail = assertStarted(ProductWebDetailActivity.class);
		assertEquals(p.getCommodityName(), detail.getStringExtra("title"));
		assertEquals(p.getSku(), detail.getStringExtra("sku"));
		// This test never logs in, so the link carries an empty token.
		assertEquals(String.format(DETAIL_LINK, "", p.getSku()), detail.getStringExtra("link_url"));

		// nothing found; the grid lets go of the old rows as soon as the search is sent
		a.findViewById(R.id.changeView).performClick();
		EditText edit = a.findViewById(R.id.product_name_edit);
		edit.setText("没有这种药");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lv = rows.getRefreshableView();
		// Right after the search is sent, the ListView's count must already match its adapter. A
		// ListView still holding the old count would disagree with the adapter.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		waitFor(() -> a.findViewById(R.id.result_no).getVisibility() == View.VISIBLE);
		// When nothing is found, the empty notice replaces the list layout.
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout).getVisibility());
	}

	/**
	 * On the products tab, a search narrows the list, and each new tap on the tab clears the word
	 * and goes back to page 1. Web detail and sorting from this tab behave as on the product list
	 * screen.
	 */
	@Test
	public void productsTabSearchesAndStartsOverWhenTappedAgain() {
		// a returning user (no first-run guide): the start image gives way to the tabs after 2 s
		context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("first_in", false).commit();
		loginReadyUser();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The looper is moved 2.1 s ahead, past the start image's delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFor(() -> m.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		View tab = m.findViewById(R.id.product);
		tab.performClick();
		// The tab's fragment only exists after the tab is tapped.
		waitFor(() -> m.findViewById(R.id.search_list) != null);
		PullToRefreshListView rows = m.findViewById(R.id.search_list);
		waitFor(() -> count(rows) == 6);
		EditText edit = m.findViewById(R.id.product_name_edit);
		edit.setText("片");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Four products match the search word.
		waitFor(() -> count(rows) == 4);
		assertEquals(List.of("6901004", "6901005", "6901006", "6901008"), skus(rows));

		// the tab tapped again shows all products from page 1, however far the list was pulled
		tab.performClick();
		waitFor(() -> count(rows) == 6);
		assertEquals("", edit.getText().toString());
		pull(rows);
		waitFor(() -> count(rows) == 8);
		tab.performClick();
		waitFor(() -> count(rows) == 6);
		pull(rows);
		waitFor(() -> count(rows) == 8);

		// a row opens the web detail with the cookie link of its sku
		rows.getRefreshableView().performItemClick(row(rows, 0), 1, 1);
		// Logged in, the link carries the token the app stored, URL-encoded by link().
		assertEquals(link(product(rows, 0).getSku()), assertStarted(ProductWebDetailActivity.class).getStringExtra("link_url"));

		// sort: page 1 again in the other order; pulling adds the rest, none twice
		m.findViewById(R.id.product_sort).performClick();
		// The wait checks both the count and the new first product, because the count alone is
		// also 6 before the sort reply.
		waitFor(() -> count(rows) == 6 && "6901008".equals(product(rows, 0).getSku()));
		pull(rows);
		waitFor(() -> count(rows) == 8);
		assertEquals(8, new HashSet<>(skus(rows)).size());
	}

	/**
	 * Binding a reused view to a different product must clear what the old product set.
	 */
	@Test
	public void recycledRowsShowOnlyTheirOwnProduct() {
		Gson gson = new Gson();
		List<Product> list = new ArrayList<>();
		for (String category : new String[] {"处方药", "OTC乙类", "中药饮片", null}) {
			// A null category is put into the JSON text unquoted, so Gson reads it as a null
			// field.
			list.add(gson.fromJson("{sku:'1', commodityName:'药', category:" + (category == null ? null : "'" + category + "'") + "}", Product.class));
		}
		// grid: the last row of an odd count keeps no second product, a category of no badge shows none
		ProductGridAdpter grid = new ProductGridAdpter(context(), list.subList(0, 3));
		// Row 0's view is reused for row 1, which holds only the third product.
		View row = grid.getView(1, grid.getView(0, null, null), null);
		assertEquals(View.GONE, row.findViewById(R.id.product_type).getVisibility());
		assertTrue(row.findViewById(R.id.product_item_0).getVisibility() != View.VISIBLE);
		// list: a product without category shows no badge
		ProductListAdapter rows = new ProductListAdapter(context(), list);
		// Position 0's view is reused for position 3, the product without a category.
		assertEquals(View.GONE, rows.getView(3, rows.getView(0, null, null), null).findViewById(R.id.product_type).getVisibility());
	}

	// ---------------------------------------------------------------- 关注

	@Test
	public void followAndUnfollowFromTheListNeedLoginAndStayInTheStandIn() {
		ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		PullToRefreshListView rows = a.findViewById(R.id.search_list);
		waitFor(() -> count(rows) == 6);
		row(rows, 0).findViewById(R.id.concern).performClick();
		assertStarted(LoginActivity.class);

		loginReadyUser();
		ActivityController<ProductListActivity> c = Robolectric.buildActivity(ProductListActivity.class).setup();
		PullToRefreshListView list = c.get().findViewById(R.id.search_list);
		waitFor(() -> count(list) == 6);
		String uid = state().readyUserId();
		// Row 2 already shows the followed icon.
		assertEquals(R.drawable.concern2, icon(row(list, 2)));  // 6901003 followed in the seed
		View row = row(list, 0);
		assertEquals(R.drawable.concern1, icon(row));
		row.findViewById(R.id.concern).performClick();
		// The flag is kept as the string "true" or "false" and changes only after the reply, which
		// is why the wait checks it.
		waitFor(() -> "true".equals(product(list, 0).getFollowFlag()));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.concern2, icon(row));
		// The user's follows go from the 2 seeded to 3, and back to 2 after the unfollow.
		assertEquals(3, state().mine("follows", uid).size());

		row.findViewById(R.id.concern).performClick();
		waitFor(() -> "false".equals(product(list, 0).getFollowFlag()));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.concern1, icon(row));
		assertEquals(2, state().mine("follows", uid).size());
	}

	// ---------------------------------------------------------------- 网页详情

	@Test
	public void webDetailLoadsTheLinkSellsAddsToCartAndGoesToTheCart() {
		loginReadyUser();
		Intent i = webDetail("6901002", "阿莫西林胶囊");
		ProductWebDetailActivity a = Robolectric.buildActivity(ProductWebDetailActivity.class, i).setup().get();
		// The title lies in the window's decor view, outside the content layout.
		assertEquals("阿莫西林胶囊", text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(i.getStringExtra("link_url"), shadowOf((WebView) a.findViewById(R.id.product_web_detail_desc)).getLastLoadedUrl());
		TextView badge = a.findViewById(R.id.shopping_total_num);
		// The buy bar and the cart count both come from replies, and the seed cart holds 3 items.
		waitFor(() -> a.findViewById(R.id.layout).getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));

		a.findViewById(R.id.add_cart_controller).performClick();
		waitFor(() -> "4".equals(badge.getText().toString()));
		assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());
		// The add reaches the backend cart, not only the badge.
		assertNotNull(state().find("cart", "sku", "6901002"));

		a.findViewById(R.id.shopping_view).performClick();
		assertStarted(ShoppingCartActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void webDetailHandlesItsLinksAfterAPause() {
		ActivityController<ProductWebDetailActivity> c = open(ProductWebDetailActivity.class, webDetail("6901002", "阿莫西林胶囊"));
		c.pause().resume();
		WebView web = c.get().findViewById(R.id.product_web_detail_desc);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://yiyao.app/?userFollowCommodity");
		assertEquals(str(R.string.set_concern), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a phone link, and a state of the app host that the screen does not know
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:4008001234"));
		boolean[] paused = {false};
		// A WebView whose timer calls only set a flag shows whether handling the link leaves its
		// timers paused.
		WebView page = new WebView(c.get()) {
			@Override
			public void pauseTimers() {
				paused[0] = true;
			}

			@Override
			public void resumeTimers() {
				paused[0] = false;
			}
		};
		assertTrue(client.shouldOverrideUrlLoading(page, "http://yiyao.app/?share"));
		assertFalse(paused[0]);
	}

	@Test
	public void webDetailOfAProductNotSoldHereHasNoBuyBar() {
		ProductWebDetailActivity a = Robolectric.buildActivity(ProductWebDetailActivity.class,
				webDetail("6901008", "格列卫")).setup().get();
		awaitTasks();
		assertEquals(View.GONE, a.findViewById(R.id.layout).getVisibility());
	}

	// ---------------------------------------------------------------- 原生详情

	@Test
	public void nativeDetailShowsTheProductFollowsAndAddsToCart() {
		loginReadyUser();
		Intent i = new Intent(context(), ProductDetailActivity.class).putExtra("sku", "6901002");
		ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class, i).setup().get();
		View d = a.getWindow().getDecorView();
		waitFor(() -> "阿莫西林胶囊".equals(text(d, R.id.product_name)));
		assertEquals("阿莫西林胶囊", text(d, R.id.title));
		// The description only has to contain the prescription-purchase notice, not equal it.
		assertTrue(text(d, R.id.product_detail_desc).contains("凭处方购买"));
		assertEquals("0.25g*24粒/盒", text(d, R.id.product_detail_spec));
		assertEquals("石药集团中诺药业有限公司", text(d, R.id.manufacturer_name));
		assertEquals("阿莫西林胶囊", text(d, R.id.product_detail_alias));
		assertEquals(R.drawable.concern1, icon(d));

		a.findViewById(R.id.concern).performClick();
		waitFor(() -> icon(d) == R.drawable.concern2);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		// The follow is stored in the backend under the product's sku.
		assertNotNull(state().find("follows", "sku", "6901002"));

		TextView badge = a.findViewById(R.id.shopping_total_num);
		waitFor(() -> "3".equals(badge.getText().toString()));
		a.findViewById(R.id.add_cart_controller).performClick();
		waitFor(() -> "4".equals(badge.getText().toString()));
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nativeDetailOfAProductNotFoundStaysOpen() {
		loginReadyUser();
		ProductDetailActivity a = open(ProductDetailActivity.class, new Intent(context(), ProductDetailActivity.class).putExtra("sku", "6909999")).get();
		awaitTasks();
		a.findViewById(R.id.concern).performClick();
		awaitTasks();
		// The user still has only the 2 seeded follows.
		assertEquals(2, state().mine("follows", state().readyUserId()).size());
	}

	// ---------------------------------------------------------------- 药箱

	@Test
	public void medicineBoxShowsBoughtAndFollowedMedicines() {
		loginReadyUser();
		ActivityController<MyMedicineBoxActivity> c = Robolectric.buildActivity(MyMedicineBoxActivity.class).setup();
		MyMedicineBoxActivity a = c.get();
		List<PullToRefreshListView> lists = new ArrayList<>();
		// The pager makes its fragments lazily, so boxLists is retried until both exist and the
		// bought list has its 3 rows.
		waitFor(() -> boxLists(a, lists) && count(lists.get(0)) == 3);
		PullToRefreshListView bought = lists.get(0);
		// from the orders sent or received: o2 (6901005, 6901006) and o3 (6901007)
		View row = row(bought, 0);
		assertEquals("络活喜 苯磺酸氨氯地平片", text(row, R.id.name));
		assertEquals("5mg*7片/盒", text(row, R.id.specification_unit));
		assertEquals("辉瑞制药有限公司", text(row, R.id.manufacturer_name));
		// Row index 0 is list position 1, because of the header.
		bought.getRefreshableView().performItemClick(row, 1, 1);
		Intent detail = assertStarted(ProductWebDetailActivity.class);
		assertEquals("6901005", detail.getStringExtra("sku"));
		assertEquals(link("6901005"), detail.getStringExtra("link_url"));

		a.findViewById(R.id.taking_guanzhu).performClick();
		// Switching to the followed page shows that page's marker.
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt2).getVisibility());
		waitFor(() -> boxLists(a, lists) && count(lists.get(1)) == 2);
		View followed = row(lists.get(1), 0);
		assertEquals("芬必得 布洛芬缓释胶囊", text(followed, R.id.name));
		lists.get(1).getRefreshableView().performItemClick(followed, 1, 1);
		assertEquals(link("6901003"), assertStarted(ProductWebDetailActivity.class).getStringExtra("link_url"));

		// back on the screen the followed list reloads; the list view is told at once that it emptied
		c.pause().resume();
		ListView lv = lists.get(1).getRefreshableView();
		// As with the search list, the ListView's count must match its adapter at once after the
		// reload starts.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		waitFor(() -> count(lists.get(1)) == 2);

		// the system recreates the screen: both lists come back
		c.recreate();
		waitFor(() -> boxLists(c.get(), lists) && count(lists.get(0)) == 3 && count(lists.get(1)) == 2);
	}

	@Test
	public void boxRowShowsTheImageOfTheProductItNowShows() {
		LayoutInflater inflater = LayoutInflater.from(context());
		ProductItemView shown = (ProductItemView) inflater.inflate(R.layout.box_medicine_item_layout, null);
		ProductItemView other = (ProductItemView) inflater.inflate(R.layout.box_medicine_item_layout, null);
		// System.nanoTime makes both paths new, so neither image can come from an earlier run.
		long n = System.nanoTime();
		com.jallebex.patient.box.model.Product a = new Gson().fromJson("{imagePath:'/images/a" + n + ".png'}", com.jallebex.patient.box.model.Product.class);
		com.jallebex.patient.box.model.Product b = new Gson().fromJson("{imagePath:'/images/b" + n + ".png'}", com.jallebex.patient.box.model.Product.class);
		Drawable empty = cover(other);
		other.render(b);
		// Waiting for other to load b's image first means b's bitmap has already been fetched
		// once.
		waitFor(() -> cover(other) != empty);
		// the row is reused for b while a's image is still on its way
		shown.render(a);
		shown.render(b);
		// settle leaves time for a's image to arrive.
		settle(1000);
		// The very Bitmap shown by other is required, so an image of a arriving late must not have
		// replaced b's.
		assertSame(((BitmapDrawable) cover(other)).getBitmap(), ((BitmapDrawable) cover(shown)).getBitmap());
	}

	// ---------------------------------------------------------------- 医生

	@Test
	public void myDoctorsListAndADoctorsDetail() {
		loginReadyUser();
		MyDoctorActivity a = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
		PullToRefreshListView rows = a.findViewById(R.id.myDoctor_list);
		waitFor(() -> count(rows) == 2);
		View row = row(rows, 1);
		assertEquals("刘敏", text(row, R.id.doctor_name));
		assertEquals("江苏省人民医院", text(row, R.id.doctor_hostipost));
		assertEquals("内分泌科", text(row, R.id.doctor_depart));
		assertEquals("副主任医师", text(row, R.id.doctor_title));
		// Index 1 is list position 2, because of the header.
		rows.getRefreshableView().performItemClick(row, 2, 2);
		Intent i = assertStarted(DoctorDetailActivity.class);

		DoctorDetailActivity d = Robolectric.buildActivity(DoctorDetailActivity.class, i).setup().get();
		View v = d.getWindow().getDecorView();
		View photo = d.findViewById(R.id.doctor_detail_image);
		// The photo loads asynchronously, and its tag holds the URL it was loaded from.
		waitFor(() -> "http://api.pharmacy.example/images/doctor2.png".equals(photo.getTag()));
		assertEquals("刘敏", text(v, R.id.doctor_detail_name));
		assertEquals("江苏省人民医院", text(v, R.id.hostipost_name));
		assertEquals("内分泌科", text(v, R.id.depart_name));
		assertEquals("副主任医师", text(v, R.id.doctor_title));
		WebView web = d.findViewById(R.id.doctor_info);
		// The intro is loaded as HTML data, not from a URL, so getLastLoadData holds it.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("甲状腺"));
		d.findViewById(R.id.docto_scheduling).performClick();
		// The schedule tab replaces the WebView's data and moves the tab marker from txt1 to txt2.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("周二全天"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.txt2).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.txt1).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	private static Intent webDetail(String sku, String title) {
		// The link carries an empty token, as a screen reached without login would send.
		return new Intent(context(), ProductWebDetailActivity.class).putExtra("title", title).putExtra("sku", sku)
				.putExtra("link_url", String.format(DETAIL_LINK, "", sku));
	}

	/** The web detail link of a sku, with the token the app holds. */
	private static String link(String sku) {
		// The token is read from the "data" preferences and is empty when none is stored. It is
		// URL-encoded as UTF-8 before going into the link.
		String token = context().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
		return String.format(DETAIL_LINK, URLEncoder.encode(token, StandardCharsets.UTF_8), sku);
	}

	private static Drawable cover(View row) {
		return ((ImageView) row.findViewById(R.id.product_cover)).getDrawable();
	}

	/**
	 * -1 before any adapter is set, so a wait for a count never matches a list that has not loaded
	 * yet.
	 */
	private static int count(PullToRefreshListView list) {
		ListAdapter a = rows(list.getRefreshableView());
		return a == null ? -1 : a.getCount();
	}

	private static View row(PullToRefreshListView list, int index) {
		ListView lv = list.getRefreshableView();
		// A fresh view with no convertView, so it reflects the adapter's item and not a reused
		// on-screen row.
		return rows(lv).getView(index, null, lv);
	}

	private static Product product(PullToRefreshListView list, int index) {
		return (Product) rows(list.getRefreshableView()).getItem(index);
	}

	private static List<String> skus(PullToRefreshListView list) {
		List<String> out = new ArrayList<>();
		// count is read again on each pass, so it must not change while the loop runs.
		for (int i = 0; i < count(list); i++) {
			out.add(product(list, i).getSku());
		}
		return out;
	}

	private static int icon(View parent) {
		// The resource id the follow icon's drawable was made from, compared against concern1 and
		// concern2.
		return shadowOf(((ImageView) parent.findViewById(R.id.concern_img)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> words(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Grid items are maps, and the word sits under "keyword".
			out.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("keyword")));
		}
		return out;
	}

	/** The box's two lists (bought, followed), once the pager has made their fragments. */
	private static boolean boxLists(MyMedicineBoxActivity a, List<PullToRefreshListView> into) {
		// into is cleared first, so repeated calls inside waitFor never pile up lists.
		into.clear();
		for (int i = 0; i < 2; i++) {
			// The pager gives each of its fragments the tag "android:switcher:", then the pager's
			// id, a colon and the page index.
			android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
			// It returns false until both fragments have views, so the caller can retry it in
			// waitFor.
			if (f == null || f.getView() == null) {
				return false;
			}
			into.add((PullToRefreshListView) f.getView().findViewById(R.id.medical_list));
		}
		return true;
	}
}
