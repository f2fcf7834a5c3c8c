/*
 * Shows the logged-in user's shopping cart in a pull-to-refresh list and lets them select items to
 * delete, add to collections or send on to order submission. `load` fetches items through
 * `CartService` asynchronously into `card`, `showBlankCart` switches between the empty-cart view
 * and the list, and `rendShop` builds a fresh `ShoppingCartAdapter` over `card` with every row
 * selected. The click handlers share `card`, `adapter` and the normal/edit mode flag. `onCreate`
 * runs `initUI` first because `load` and `bindEvent` use the views it finds, and `onResume`
 * reloads the cart on every return except the first.
 */
package com.jallebex.patient.cart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.adapter.ShoppingCartAdapter;
import com.jallebex.patient.cart.data.CartService;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.activity.OrderSubmitActivity;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.activity.ProductListActivity;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车
 */
public class ShoppingCartActivity extends BaseActivity {

	private TextView add_concern, custom_service, editBtn, completeBtn, order_text;
	private PullToRefreshListView listView;
	private RelativeLayout shop_delet_product_layout, back, post_order;
	private LinearLayout blankInfo, shop_post_order_layout;
	/**
	 * Items from the latest successful load; it is cleared before each reload and trimmed after a
	 * delete.
	 */
	private List<CartItem> card;
	private CheckBox checkAll;
	/**
	 * True only until the first `onResume`, so the resume that follows `onCreate` does not fetch
	 * the cart a second time.
	 */
	private boolean firstLoad;
	private TextView goShopping, deleteProductBtn;
	/**
	 * Null until the first `rendShop`; every `rendShop` replaces it, so handlers null-check it
	 * before reading selections.
	 */
	private ShoppingCartAdapter adapter;
	// 0: 普通模式, 1: 编辑模式
	private int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_layout);
				
		firstLoad = true;
		card = new ArrayList<CartItem>();
		// UI初始化
		initUI();
		// Pulling the list down empties `card` and fetches the cart again.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				card.clear(); // 保证数据中不存在重复的数据
				load();
			}
		});
		// Loads nothing when no user is set, leaving the list empty.
		load(); // 购物车加载数据
		bindEvent(); // 为UI组件绑定事件
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		custom_service = (TextView) findViewById(R.id.custom_service);

		listView = (PullToRefreshListView) findViewById(R.id.orders_list);

		post_order = (RelativeLayout) findViewById(R.id.shop_post_order);
		shop_post_order_layout = (LinearLayout) findViewById(R.id.shop_post_order_layout);
		goShopping = (TextView) findViewById(R.id.add_product);

		deleteProductBtn = (TextView) findViewById(R.id.deleshop);
		add_concern = (TextView) findViewById(R.id.add_concern);
		order_text = (TextView) findViewById(R.id.order_text);
		custom_service = (TextView) findViewById(R.id.custom_service);
		editBtn = (TextView) findViewById(R.id.shop_edit);
		completeBtn = (TextView) findViewById(R.id.shop_edit_compelet);
		shop_delet_product_layout = (RelativeLayout) findViewById(R.id.shop_delet_product_layout);
		checkAll = (CheckBox) findViewById(R.id.checkall);
		back = (RelativeLayout) findViewById(R.id.back);
		blankInfo = (LinearLayout) findViewById(R.id.blank_info);

		// Starts in normal mode (order bar shown, delete bar hidden), matching a flag of 0.
		shop_post_order_layout.setVisibility(View.VISIBLE);
		shop_delet_product_layout.setVisibility(View.GONE);
	}

	/**
	 * 为UI组件绑定点击事件
	 */
	public void bindEvent() {

		custom_service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Tools.showPhoneInfo(ShoppingCartActivity.this);// 显示电话对话框
			}
		});

		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Edit mode swaps the order bar for the delete bar; `showBlankCart` reads the
				// flag, so a reload keeps the mode.
				flag = 1;
				shop_post_order_layout.setVisibility(View.GONE);
				editBtn.setVisibility(View.GONE);
				completeBtn.setVisibility(View.VISIBLE);
				shop_delet_product_layout.setVisibility(View.VISIBLE);
			}
		});

		completeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Back to normal mode; the exact reverse of the edit button.
				flag = 0;
				shop_post_order_layout.setVisibility(View.VISIBLE);
				editBtn.setVisibility(View.VISIBLE);
				completeBtn.setVisibility(View.GONE);
				shop_delet_product_layout.setVisibility(View.GONE);
			}
		});

		// 购物车为空时的去购物按钮事件
		goShopping.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// 删除购物车内商品
		deleteProductBtn.setOnClickListener(new LoginEvent() {
			@Override
			public void eventClick(View v) {
				// With nothing selected no dialog opens and no request is sent; otherwise the
				// count is shown in the confirmation message.
				// Before the first load there is no adapter and nothing is selected.
				int productNum = adapter == null ? 0 : adapter.getSelectedItems().size();
				if (productNum == 0) { // 未选中商品
					tips(getResources().getString(R.string.need_select_drug));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartActivity.this);
					builder.setTitle("提示");
					// The message is the first string, then the selected count, then the second
					// string, e.g. prefix + 3 + suffix.
					builder.setMessage(getString(R.string.shoppingcar_delet_txt) + productNum + getString(R.string.shoppingcar_delet_txt1));
					builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Only the confirm button sends the delete request; cancel just closes the
					// dialog.
					builder.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletProduct();
						}
					});
					builder.create().show();
				}
			}

			// Marks this action as needing a logged-in user, for `LoginEvent` to act on.
			@Override
			public boolean needLogin() {
				return true;
			}
		});

		// 将商品加入收藏
		add_concern.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Collecting goes ahead only when `isNormalOrder()` reports true for the current
				// selection.
				if (adapter == null || !adapter.isNormalOrder()) { // 当前无选中的普通商品（或还没载入）
					tips(getResources().getString(R.string.need_select_drug));
				} else {
					List<CartItem> selectedItems = adapter.getSelectedItems();
					// Each selected item becomes a one-entry map under the key "sku", so 2
					// selected items give 2 maps.
					List<Map> skuMap = new ArrayList<Map>();
					for (CartItem selectedItem : selectedItems) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("sku", selectedItem.getSku());
						skuMap.add(map);
					}
					ProductService productService = new ProductService(getBaseContext());
					productService.addCollections(skuMap, new TaskCallBack<ReturnData>() {

						@Override
						public void callback(ReturnData returnData) {
							// Feedback appears only on an "ok" status; a null or failed result is
							// silent.
							if (returnData != null && "ok".equals(returnData.getStatus())) {
								tips(getResources().getString(R.string.is_collect));
							}
						}
					});
				}
			}
		});

		// 全选按钮事件
		checkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The box has already toggled when this runs, so its new state is pushed to every
				// row, once the first load has built them.
				if (adapter != null) {
					adapter.checkBoxAll(checkAll.isChecked());
				}
			}
		});

		// 立即下单按钮事件
		post_order.setOnClickListener(new LoginEvent() {
			@Override
			public void eventClick(View v) {
				if (adapter == null || !adapter.isNormalOrder()) { // 当前无选中的普通商品（或还没载入）
					tips(getResources().getString(R.string.need_select_drug));
				} else {
					List<CartItem> selected = adapter.getSelectedItems();
					List<CartItem> commonMedicine = new ArrayList<CartItem>();
					List<CartItem> finMedicine = new ArrayList<CartItem>();

					// 将selected集合中的finPro和普通商品分开
					for (CartItem cartItem : selected) {
						// A blank short name ("" or a single space) counts as a common item and
						// any other value as a project item; "AB" goes to `finMedicine`, " " to
						// `commonMedicine`.
						if (!cartItem.getProjectShortName().equals("") && !cartItem.getProjectShortName().equals(" ")) {
							finMedicine.add(cartItem);
						} else {
							commonMedicine.add(cartItem);
						}
					}
					// A selection mixing both kinds is refused with a tip, so an order never holds
					// both.
					if (commonMedicine.size() > 0 && finMedicine.size() > 0) { // 如果选中的商品中两种商品都存在
						tips(getResources().getString(R.string.fin_select_drug));
					} else {
						Intent intent = new Intent(getApplicationContext(), OrderSubmitActivity.class);
						// The selected items are passed whole under "items" for
						// `OrderSubmitActivity` to read.
						intent.putExtra("items", (Serializable) adapter.getSelectedItems());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}

			@Override
			public boolean needLogin() {
				return true;
			}
		});
	}

	/**
	 * 删除购物车中选中的商品
	 */
	public void deletProduct() {
		// The loading indicator stays up until the service callback runs, whatever the outcome.
		showLoading();
		CartService cartService = new CartService(getBaseContext());
		cartService.deleteCartItems(adapter.getSelectedItems(), new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData returnData) {
				hideLoading();
				if (returnData != null && returnData.getStatus().equals("ok")) {
					tips(getResources().getString(R.string.delete_success));
					// Must run before `rendShop`, which replaces `adapter` and with it the
					// selection being removed.
					card.removeAll(adapter.getSelectedItems());
					rendShop(card);
					// `showBlankCart` switches to the empty view if this delete emptied the cart.
					showBlankCart(card);
					// Hidden after `showBlankCart`, so the edit button stays hidden even when
					// items remain.
					editBtn.setVisibility(View.GONE);
					// Undoes the select-all that `rendShop` just applied, so nothing is selected
					// after a delete.
					checkAll.setChecked(false);
					adapter.checkBoxAll(false);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 加载购物车数据
	 */
	public void load() {
		// A null user means not logged in; the fetch and the loading indicator are both skipped.
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) { // 仅在用户已登录时加载
			if (!card.isEmpty()) {
				card.clear();
			}
			showLoading();
			CartService cartService = new CartService(this);
			cartService.getCartItems(new TaskCallBack<List<CartItem>>() {
				@Override
				public void callback(List<CartItem> cartItems) {
					hideLoading();
					// A null list means the request failed; an empty list is a valid empty cart.
					if (cartItems != null) {
						showBlankCart(cartItems);
						// For an empty cart `rendShop` is not called, so the old adapter stays
						// while `showBlankCart` hides the list.
						if (cartItems.size() > 0) {
							card.addAll(cartItems);
							rendShop(card);
						}
					} else {
						ShoppingCartActivity.this.tips(getString(R.string.fail_data));
						// Rebuilds the adapter over the now-empty `card` and ends any pull-refresh
						// spinner.
						rendShop(card);
					}
				}
			});
		}
		// card was emptied above or by the caller: the shown list must know before its next layout
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 如果购物车为空的处理
	 * 
	 * @param cartItems
	 */
	public void showBlankCart(List<CartItem> cartItems) {
		// An empty cart forces normal mode and hides every control except the blank-cart info.
		if (cartItems.size() == 0) {
			// 购物车为空时退出编辑模式，同完成按钮
			flag = 0;
			blankInfo.setVisibility(View.VISIBLE);
			editBtn.setVisibility(View.GONE);
			completeBtn.setVisibility(View.GONE);
			shop_delet_product_layout.setVisibility(View.GONE);
			shop_post_order_layout.setVisibility(View.GONE);
			checkAll.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		} else {
			blankInfo.setVisibility(View.GONE);
			// In edit mode the delete bar keeps whatever visibility it had and the order bar is
			// left untouched.
			if (flag == 0) {
				editBtn.setVisibility(View.VISIBLE);
				completeBtn.setVisibility(View.GONE);
				shop_post_order_layout.setVisibility(View.VISIBLE);
			} else {
				editBtn.setVisibility(View.GONE);
				completeBtn.setVisibility(View.VISIBLE);
			}
			post_order.setVisibility(View.VISIBLE);
			checkAll.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新购物车列表显示
	 * 
	 * @param cartItem
	 */
	public void rendShop(final List<CartItem> cartItem) {
		// The adapter is built over the `card` field; the parameter only decides whether rows
		// start selected.
		adapter = new ShoppingCartAdapter(ShoppingCartActivity.this, card);
		if (cartItem != null && cartItem.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			// A non-empty list starts with every row selected, and the select-all box matches
			// that.
			checkAll.setChecked(true);
			adapter.checkBoxAll(true);
		}
		adapter.setCallback(new TaskCallBack<ShoppingCartAdapter>() {
			@Override
			public void callback(ShoppingCartAdapter ada) {
				// Each row change from the adapter syncs the select-all box: it is checked only
				// while every row is selected.
				checkAll.setChecked(ada.isAllSelected());
				if (ada.getSelectedCount() > 0) {
				}
			}
		});
		listView.setAdapter(adapter);
		// Sets the same pull-refresh steps as `onCreate` on each rebuild.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				card.clear();
				load();
			}
		});
		// Ends the pull-to-refresh spinner once the list holds the new data.
		listView.onRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Returning to the screen, for example after submitting an order, reloads the cart from
		// the server.
		if (!firstLoad) {
			card.clear();
			load();
		}
		firstLoad = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the `StatService.onResume` call so usage statistics see when this screen
		// leaves the foreground.
		StatService.onPause(this);
	}

}
