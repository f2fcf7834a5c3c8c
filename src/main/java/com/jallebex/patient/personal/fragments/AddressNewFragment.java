/*
 * Shows a form for creating or editing a shipping address, seeded from an Address and from preset
 * province and city codes in the arguments. Province, city and district are picked one level at a
 * time: each tap fetches that level's list from PersonalService, fills the shared region names
 * list and that level's codes list, and opens a wheel dialog whose position indexes back into the
 * codes. Confirming a higher level clears the lower ones, so the submitted codes form one chain.
 * Submit validates the fields, saves through submmitAddr, then either pops the back stack or, on
 * the selection page, hands the new address back.
 */
package com.jallebex.patient.personal.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.common.model.LogisticTransferData;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.personal.model.RegionData;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建/编辑收货地址
 */
public class AddressNewFragment extends BaseFragment {

	private RelativeLayout province_container;
	private RelativeLayout city_container;
	private RelativeLayout district_container;
	private TextView province;
	private TextView city;
	private TextView district;
	private TextView sub_btn;
	private TextView default_btn;
	private EditText name, mobile, address, zip_code;
	private LayoutInflater mInflater;
	/**
	 * Names shown in whichever wheel dialog is open; all three levels share it, each fetch refills
	 * it, and each render method clears it once its dialog is built.
	 */
	private List<String> region;
	private TextView title;
	/**
	 * The last names confirmed in each wheel; they preselect that entry the next time the same
	 * dialog opens.
	 */
	private String mProvice;
	private String mCity;
	private String mDistrict;

	/**
	 * Codes of the current selection; submit sends these, not the displayed names.
	 */
	private String provinceCode;
	private String cityCode;
	private String districtCode;

	private String provinceName;
	private String cityName;
	private String districtName;

	/**
	 * Filled in the same loop as region, so the name at wheel index i and the code at entry i come
	 * from the same server record.
	 */
	private List<String> provinceCodes;
	private List<String> cityCodes;
	private List<String> distCodes;

	private String dialog;

	/**
	 * Only set in initData for a new address opened from the selection page; when it is set and
	 * not "1", the city row only shows the limit notice.
	 */
	private String isDirect;
	private List<City> cityList = new ArrayList<City>();

	private Address addrVal; // 地址

	private User user = GlobalEnvironment.getEnv().getUser_2();

	/**
	 * Empty for a new address and the stored id when editing; after a successful save on the
	 * selection page, only an empty id leads to returnNewAddress.
	 */
	private String id;//地址id;
	private TextView alert;//错误提示;
	/**
	 * True only when the isSelect argument is the string "1", meaning the form was opened from the
	 * address selection page; this changes which rows are locked and what happens after saving.
	 */
	private Boolean isSelect = false;;//传入地址是否来自选择地址页面;

	/**
	 * Accepts exactly 11 digits starting with 1: a 10-digit entry, or one starting with 2, fails.
	 */
	private String phone_regex = "^1\\d{10}$";

	private Gson gson = new Gson();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 记录填充器
		mInflater = inflater;

		// 加载页面
		View view = inflater.inflate(R.layout.address_edit_layout, null);
		region = new ArrayList<String>();

		provinceCodes = new ArrayList<String>();
		cityCodes = new ArrayList<String>();
		distCodes = new ArrayList<String>();

		// Arguments are read before initUI because initUI and initData branch on addrVal, isSelect
		// and the preset codes.
		Bundle bundle = getArguments();
		if (bundle != null) {
			addrVal = bundle.getParcelable("addr");
			isSelect = "1".equals(bundle.getString("isSelect"));//传入地址来自选择地址页面;
			provinceCode = bundle.getString("provinceCode");
			provinceName = bundle.getString("provinceName");
			cityCode = bundle.getString("cityCode");
			cityName = bundle.getString("cityName");
		}
		
		// loadData only fills cityList and does not touch the view, so it can run after the view
		// is built.
		initUI(view);
		this.loadData();

		return view;
	}

	private void initUI(View view) {
		// 初始化视图
		province_container = (RelativeLayout) view
				.findViewById(R.id.province_container);
		province = (TextView) view.findViewById(R.id.province);
		city_container = (RelativeLayout) view
				.findViewById(R.id.city_container);
		city = (TextView) view.findViewById(R.id.city);
		district_container = (RelativeLayout) view.findViewById(R.id.district_container);
		district = (TextView) view.findViewById(R.id.district);
		title = (TextView) view.findViewById(R.id.title);
		sub_btn = (TextView) view.findViewById(R.id.sub_btn);
		default_btn = (TextView) view.findViewById(R.id.default_btn);
		name = (EditText) view.findViewById(R.id.name1);
		mobile = (EditText) view.findViewById(R.id.mobile);
		address = (EditText) view.findViewById(R.id.address);

		// An address that is already the default has nothing to set, so its button is hidden.
		if (addrVal != null && addrVal.getIsDefault() == 1) {
			default_btn.setVisibility(View.GONE);
		}
		//地址选择默认值
		if (provinceCode != null && provinceName != null && cityCode != null && cityName != null) {
			province_container.setClickable(false);
			province.setText(provinceName);
			city.setText(cityName);
		}
		// initData must run before the listeners below are chosen: it may replace the codes with
		// those of addrVal and sets isDirect, which the city branch reads.
		initData();

		//选择地址
		Log.i("TAG","选地址");
		// With a preset province on the selection page, the province cannot be changed, and a tap
		// only shows the limit notice.
		if (!StringUtils.isEmpty(provinceCode) && isSelect) {
			province.setText(provinceName);
			province_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tools.tips(getContext(), getString(R.string.address_msg_city_limit));
				}
			});
		} else {
			// Otherwise each tap fetches the province list and opens the wheel.
			province_container.setOnClickListener(new LoginEvent() {

				@Override
				public boolean needLogin() {
					return true;
				}

				@Override
				public void eventClick(View v) {
					if (user != null) {
						showLoading();
						new PersonalService(getContext())
								.fetchRegionData(new TaskCallBack<ReturnData>() {
									@Override
									public void callback(ReturnData t) {
										hideLoading();

										if (t != null && t.isOk()) {
											try {
												if (region != null)
																											region.clear();

																											if (t.getData() != null) {
																												//省级地址
																												List<City> cityListO = gson.fromJson(t.getData(),new TypeToken<List<City>>() {}.getType());

																												// Each record's name goes to region and its code to
																												// provinceCodes in the same step, so the wheel
																												// position later picks the code for the name shown.
																												JSONArray provinArr= new JSONArray(t.getData());
																												for (int i=0; i<provinArr.length();i++) {
																													JSONObject jsonObj = provinArr.getJSONObject(i);
																													String provinName = jsonObj.getString("name");
																													String provinCode=jsonObj.getString("code");
																													region.add(provinName);
																													provinceCodes.add(provinCode);
																												}
																												Log.i("TAG",""+region.size());
																												renderProvice();
																											}

											} catch (JSONException e) {
												e.printStackTrace();
											}
									 } else {
										tips(getResources().getString(R.string.result_null));
									 }
								}
							});
				}
			}
		});
		}

		//城市
		if (!StringUtils.isEmpty(cityCode) && isSelect) {
			city.setText(cityName);
			if (isDirect != null && !isDirect.equals("1")) {
				city_container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Tools.tips(getContext(), getString(R.string.address_msg_city_limit));
					}
				});
			}
		} else {
			city_container.setOnClickListener(new LoginEvent() {
				@Override
				public boolean needLogin() {
					return true;
				}

				@Override
				public void eventClick(View v) {
					User user = GlobalEnvironment.getEnv().getUser_2();
					// The user is read again at tap time here, while the province listener uses
					// the field captured when the fragment was created.
					if (user != null) {
						//选择城市时,验证是否选择省级
						if (provinceCode == null || "".equals(provinceCode)) {
							tips(getString(R.string.address_select_provice));
							return;
						}
						showLoading();
						new PersonalService(getContext())
								.fetchCityData(provinceCode,new TaskCallBack<ReturnData>() {
									@Override
									public void callback(ReturnData t) {
										hideLoading();
										if (t != null && t.isOk()) {
											try {
												if (region != null)
																											region.clear();

																											if (t.getData() != null) {
																												//市级地址
																												JSONArray cityArr= new JSONArray(t.getData());
																												for (int i=0; i<cityArr.length();i++) {
																													JSONObject jsonObj = cityArr.getJSONObject(i);
																													String regionName = jsonObj.getString("name");
																													String regionCode=jsonObj.getString("code");
																													region.add(regionName);
																													cityCodes.add(regionCode);
																												}
																												Log.i("TAG",""+region.size());
																												renderCitys();
																											}
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
									}
								});
					}
				}
			});
		}

		//区域
		district_container.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				// Only a null city code is stopped here; renderDists checks again for an empty
				// string before showing the wheel.
				if (cityCode == null) {
					tips(getString(R.string.address_select_city));
					return;
				}
				new PersonalService(getContext()).fetchDistData(cityCode,
						new TaskCallBack<ReturnData>() {
							@Override
							public void callback(ReturnData t) {
								hideLoading();
								if (t != null && t.isOk()) {
									try {
										if (region != null) {
											region.clear();
										}
										if (t.getData() != null) {
											// 区级地址
											JSONArray distArr = new JSONArray(t.getData());
											for (int i = 0; i < distArr.length(); i++) {
												JSONObject jsonObj = distArr.getJSONObject(i);
												String regionName = jsonObj.getString("name");
												String regionCode = jsonObj.getString("code");
												region.add(regionName);
												distCodes.add(regionCode);
											}
											renderDists();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						});
			}
		});

		sub_btn.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {


				// The names are read from the text views only to check that all three levels are
				// filled; the code fields are what gets submitted.
				final String username = name.getText().toString();
				final String usermobile = mobile.getText().toString();
				String provinceName = province.getText().toString();
				String cityName = city.getText().toString();
				String distinctName = district.getText().toString();
				String useraddress = address.getText().toString();

				// The checks run in this order and stop at the first failure, so only one tip
				// shows at a time.
				if (username.isEmpty()) {
					tips(getString(R.string.address_hint_linkname));
				} else if (usermobile.isEmpty() || !usermobile.matches(phone_regex)) {
					tips(getString(R.string.address_hint_mobile));
				} else if (provinceName.isEmpty() || cityName.isEmpty() || distinctName.isEmpty()) {
					tips(getString(R.string.address_hint_input));
				} else if (useraddress.isEmpty()) {
					tips(getString(R.string.address_hint_detail));
				} else {
					showLoading();
					// The button stays disabled until the callback runs, so a second tap cannot
					// send another save while one is pending.
					sub_btn.setEnabled(false);
					new PersonalService(getContext()).submmitAddr("", provinceCode,
							cityCode, districtCode, useraddress, "",
									username, usermobile, id,
									new TaskCallBack<ReturnData>() {
										@Override
										public void callback(ReturnData t) {
											hideLoading();
											sub_btn.setEnabled(true);
											if (t != null && t.isOk()) {
												tips(getString(R.string.address_save_success));
												// Outside the selection page a successful save
												// returns to the previous screen; on it, only a
												// newly created address is looked up and handed
												// back, and an edited one leaves the screen open.
												if (!isSelect) {
													getFragmentManager().popBackStackImmediate();
												} else {
													//如果是新增地址,则返回新增地址数据;
													if (StringUtils.isEmpty(id)) {
														returnNewAddress(username, usermobile);
													}
												}
											} else {
												if (t != null && t.getMsg() != null) {
													tips(t.getMsg());
												} else {
													tips(getString(R.string.address_save_fail));
												}
											}
										}

										});
				}
				}
		});
	}


	LogisticTransferData trans;
	/**
	 * The save result does not carry the address, so the list is fetched again and the first entry
	 * whose name and mobile both equal the submitted ones is taken as the new one; if none match,
	 * nothing is written and the screen stays open.
	 */
	private void returnNewAddress(final String username, final String usermobile) {//return new address
		new PersonalService(getContext(), Address.class)
				.fetchAddresses("", new TaskCallBack<List<Address>>() {
					@Override
					public void callback(List<Address> t) {
						if (!t.isEmpty()) {
							Address address = null;
							for (Address a : t) {
								if (a.getName().equals(username) && a.getMobile().equals(usermobile)) {
									address = a;
									break;
								}
							}
							if (address != null) {
								trans = new LogisticTransferData();
								trans.setAddress(address);
								// The match is stored under AddressListFragment.GET_ADDR before
								// the activity finishes, so the caller can read it back from local
								// storage.
								LogisticTransferData.writeToLocalStorage(trans,AddressListFragment.GET_ADDR, getContext());
								getActivity().finish();
							}
						}

						}
					});
	}

	//初始化三级地址
	private void initCity(){
		// Called when the province changes: the previous city code, its list and its text no
		// longer belong to the new province.
		cityCode = null;
		cityCodes.clear();
		city.setText("");
	}
	/**
	 * Called when the province or city changes, so a district from the old parent is never
	 * submitted.
	 */
	private void initDistrict(){
		districtCode = null;
		distCodes.clear();
		district.setText("");
	}

	/**
	 * Uses DataCache's city list when it has entries; otherwise it fetches the raw JSON and parses
	 * it with Gson, and a null response leaves cityList as the empty list it started with.
	 */
	private void loadData() {
			if (DataCache.getCityList().isEmpty()) {
				//本地没有缓存,访问服务器数据,加载并解析到全局变量cityList
				new PersonalService(getContext()).getCityStr(new TaskCallBack<String>() {
					@Override
					public void callback(String t) {
						if (t != null) {
							cityList = gson.fromJson(t,new TypeToken<List<City>>() {
							}.getType());
						}
					}
				});
			} else {
				cityList = DataCache.getCityList();
			}
	}

	/**
	 * 渲染省份
	 */
	private void renderProvice() {
		// 加载确定框
		View outerView = mInflater.inflate(R.layout.plugin_wheel_view, null);
		final WheelView wv = (WheelView) outerView
				.findViewById(R.id.wheel_view_wv);
		// With an offset of 2 the wheel position counts two slots before the first item, which is
		// why the confirm handlers subtract 2: position 2 picks codes entry 0, and position 5
		// picks entry 3.
		wv.setOffset(2);
		wv.setItems(region);
		wv.setSeletion(RegionData.postion(region, mProvice));

		new AlertDialog.Builder(province_container.getContext())
				.setTitle(getString(R.string.address_select_provice)).setView(outerView)
				.setNegativeButton(getString(R.string.btn_close), null)
				.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a different province clears city and district and takes the new
						// code; confirming the same name keeps them.
						if (!wv.getSeletedItem().equals(mProvice)) {
							initCity();
							initDistrict();
							provinceCode = provinceCodes.get(wv.getPostion()-2);
							Log.i("TAG",provinceCode+"");
						}

						mProvice = wv.getSeletedItem();
						province.setText(mProvice);
					}
				}).show();

	 	// region is emptied once the dialog is built, so the next fetch of any level starts from
	 	// an empty list.
	 	region.clear();
	}

	/**
	 * 渲染城市
	 */
	private void renderCitys() {

		if (provinceCode == null || provinceCode.equals("")) {
			tips(getString(R.string.address_select_provice));
		} else {
			View outerView = mInflater.inflate(R.layout.plugin_wheel_view, null);
			final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
			wv.setOffset(2);
			wv.setItems(region);
			wv.setSeletion(RegionData.postion(region, mCity ));

			new AlertDialog.Builder(city_container.getContext()).setTitle(getString(R.string.address_select_city))
					.setView(outerView).setNegativeButton(getString(R.string.btn_close), null)
					.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any confirm clears the district, even if the same city is picked
							// again.
							initDistrict();
							cityCode = cityCodes.get(wv.getPostion() - 2);
							mCity = wv.getSeletedItem();
							city.setText(mCity);
						}
					}).show();

			region.clear();
		}
	}

	/**
	 * 渲染区域
	 */
	private void renderDists() {

		if (cityCode == null || cityCode.equals("")) {
			tips(getString(R.string.address_select_city));
		} else {
			View outerView = mInflater.inflate(R.layout.plugin_wheel_view, null);
			final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
			wv.setOffset(2);
			wv.setItems(region);
			wv.setSeletion(RegionData.postion(region, mDistrict));

			new AlertDialog.Builder(district_container.getContext())
					.setTitle(getString(R.string.address_select_city)).setView(outerView)
					.setNegativeButton(getString(R.string.btn_close), null)
					.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The last level has nothing below it to clear.
							districtCode = distCodes.get(wv.getPostion() - 2);
							mDistrict = wv.getSeletedItem();
							district.setText(mDistrict);
						}
					}).show();

			region.clear();
		}
	}

	/**
	 * Editing fills every field and code from addrVal, replacing preset argument codes, and wires
	 * the default button. A new address gets an empty id and a hidden button and, on the selection
	 * page, looks up the preset names and isDirect in DataCache.
	 */
	private void initData() {
		if (addrVal != null) {
			id = addrVal.getIdex();
			provinceCode = addrVal.getProvinceCode();
			provinceName = addrVal.getProvinceName();
			province.setText(addrVal.getProvinceName());
			cityCode = addrVal.getCityCode();
			cityName = addrVal.getCityName();
			city.setText(addrVal.getCityName());

			districtCode = addrVal.getDistrictCode();
			districtName = addrVal.getDistrictName();
			district.setText(addrVal.getDistrictName());
			name.setText(addrVal.getName());
			mobile.setText(addrVal.getMobile());
			address.setText(addrVal.getAddress());
			title.setText(getResources().getString(R.string.edit_address));

			// Setting the default uses the stored id, ignores any unsaved edits in the form and
			// returns to the previous screen on success.
			default_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// 提交
					new PersonalService(getContext()).setDefaultAddr(addrVal.getIdex(),
							new TaskCallBack<ReturnData>() {
								@Override
								public void callback(ReturnData t) {
									if (t != null && t.isOk()) {
										tips(getString(R.string.address_set_success));
										getFragmentManager().popBackStackImmediate();
									} else {
										if (t != null && t.getMsg() != null) {
											tips(t.getMsg());
										} else {
											tips(getString(R.string.address_set_fail));
										}
									}
								}
							});
				}
			});
		} else {
			id = "";
			title.setText(getResources().getString(R.string.new_address));
			default_btn.setVisibility(View.GONE);
			if (isSelect && provinceCode != null) {
				// These cached names replace those from the arguments, and initUI shows them on
				// the province and city rows after initData returns.
				provinceName = DataCache.getCityName(provinceCode);
				isDirect = DataCache.getIsDirect(provinceCode);
				cityName = DataCache.getCityName(cityCode);
			}
		}
	}

	}
