/*
 * Lets the user attach up to four prescription photos, pick a province and city, and submit an
 * order. Province and city data is split once into a static province list and a parent-code map,
 * and the city fields and a picker dialog read from both. Photos come back through
 * onActivityResult: a camera or gallery result is cropped, then the crop result fills the next
 * free slot and stores a compressed file path under that slot's index. Deleting a photo packs the
 * remaining photos to the front. Submitting sends the chosen codes with the path map and opens the
 * order-checking screen on success.
 */
package com.jallebex.patient.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.activity.OrderCheckingActivity;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.NewOrderText;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.ui.WheelView.OnWheelViewListener;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.FileManager;
import com.jallebex.patient.utils.HttpUtils;
import com.jallebex.patient.utils.PhotoUtil;
import com.jallebex.patient.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class BuyPhotoActivity extends BaseActivity 
{
	private Context context;
	
    private String cityCode;
    private String provinceCode;
    private static final String PARENT_CITY_CODE = "0";
	/**
	 * Static, so the on-sale provinces outlive this activity and are reused by later instances;
	 * loadData splits the cached list again only while this list is empty.
	 */
	private static final List<City> cities = new ArrayList<City>();
	/**
	 * Maps a parent code to its on-sale child cities, in input order. It is looked up with a
	 * province's code, so a child's parentId is expected to equal its province's code.
	 */
	private static final HashMap<String, List<City>> cityMap = new HashMap<String, List<City>>();
	private LayoutInflater mInflater;
	/*拍照*/
	private String PHOTO_FILE_NAME;
	
	private static final int MAX_PHOTO_INDEX = 3;// 最后一个处方单照片位置的下标
	/**
	 * Index of the next free photo slot, and also the number of photos shown; showPicture resets
	 * it to that count after a delete.
	 */
	private int photoIndex = 0;
	/**
	 * Slot index (Integer) to the compressed image path for that slot. It is the map sent with the
	 * order, so its keys must stay in step with the slots that show a bitmap.
	 */
	private LinkedHashMap ladePhotoLinkedHashMap = new LinkedHashMap();
	private LinkedHashMap delPhotoLinkedHashMap = new LinkedHashMap();
	/**
	 * Both lists are indexed 0..MAX_PHOTO_INDEX by slot, and a delete button's tag is used as an
	 * index into them.
	 */
	private List photoList = new ArrayList();
	private List photoRelativeLayoutList = new ArrayList();
	
	private RelativeLayout rl_prescription_photos;
	private RelativeLayout rl_prescription_photos1;
	private RelativeLayout rl_prescription_photos2;
	private RelativeLayout rl_prescription_photos3;
	private RelativeLayout rl_prescription_photos4;
	
	private ImageView img_prescription_photos;
	private ImageView img_prescription_photos1;
	private ImageView img_prescription_photos2;
	private ImageView img_prescription_photos3;
	private ImageView img_prescription_photos4;
	
	private TextView buy_order_province;
	private TextView buy_order_city;
	
	private ImageView tv_delete1;
	private ImageView tv_delete2;
	private ImageView tv_delete3;
	private ImageView tv_delete4;
	
	private RelativeLayout select_city;
	private RelativeLayout post_order_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_photo_to_order_layout);
		
		mInflater = LayoutInflater.from(this);
		context = this;
		
		
		// bindEvent runs before initData, which is fine because the listeners read view tags and
		// lists only when clicked, after initData has filled them.
		initUI();
		bindEvent();
		initData();	
		loadData();
		
		
	}
	
	public void initUI()
	{
		img_prescription_photos = (ImageView) findViewById(R.id.img_prescription_photos);
		img_prescription_photos1 = (ImageView) findViewById(R.id.img_prescription_photos1);
		img_prescription_photos2 = (ImageView) findViewById(R.id.img_prescription_photos2);
		img_prescription_photos3 =(ImageView) findViewById(R.id.img_prescription_photos3);
		img_prescription_photos4 =(ImageView) findViewById(R.id.img_prescription_photos4);
		
		rl_prescription_photos = (RelativeLayout) findViewById(R.id.rl_prescription_photos);
		rl_prescription_photos1 = (RelativeLayout) findViewById(R.id.rl_prescription_photos1);
		rl_prescription_photos2 = (RelativeLayout) findViewById(R.id.rl_prescription_photos2);
		rl_prescription_photos3 = (RelativeLayout) findViewById(R.id.rl_prescription_photos3);
		rl_prescription_photos4 = (RelativeLayout) findViewById(R.id.rl_prescription_photos4);
		
		tv_delete1 =(ImageView) findViewById(R.id.tv_delete1);
		tv_delete2 =(ImageView) findViewById(R.id.tv_delete2);
		tv_delete3 =(ImageView) findViewById(R.id.tv_delete3);
		tv_delete4 =(ImageView) findViewById(R.id.tv_delete4);
		
		select_city =(RelativeLayout) findViewById(R.id.select_city);
		
		buy_order_province = (TextView) findViewById(R.id.buy_order_province);
		
		buy_order_city = (TextView) findViewById(R.id.buy_order_city);
		
		post_order_btn =(RelativeLayout) findViewById(R.id.prescrption_post_controller);
	}
	
	public void initData()
	{
		// Only the add button starts visible; each slot layout becomes visible once a photo is
		// placed in it.
		rl_prescription_photos1.setVisibility(RelativeLayout.GONE);
		rl_prescription_photos2.setVisibility(RelativeLayout.GONE);
		rl_prescription_photos3.setVisibility(RelativeLayout.GONE);
		
		// Image tags hold NO_LOADED_PHOTO for empty and LOADED_PHOTO once a cropped photo is shown.
		img_prescription_photos1.setTag(NO_LOADED_PHOTO);
		img_prescription_photos2.setTag(NO_LOADED_PHOTO);
		img_prescription_photos3.setTag(NO_LOADED_PHOTO);
		
		img_prescription_photos4.setTag(NO_LOADED_PHOTO);
				
		// Each delete button's tag is its slot index, which the delete listener uses to find the
		// image, the layout and the map key.
		tv_delete1.setTag(0);
		tv_delete2.setTag(1);
		tv_delete3.setTag(2);
		tv_delete4.setTag(3);
		
		photoList.add(0, img_prescription_photos1);
		photoList.add(1, img_prescription_photos2);
		photoList.add(2, img_prescription_photos3);
		photoList.add(3, img_prescription_photos4);
	
		for (Iterator iterator = photoList.iterator(); iterator.hasNext(); ) 
		{
			((ImageView) iterator.next()).setImageBitmap(null);		
		}
				
		photoRelativeLayoutList.add(0, rl_prescription_photos1);
		photoRelativeLayoutList.add(1, rl_prescription_photos2);
		photoRelativeLayoutList.add(2, rl_prescription_photos3);
		photoRelativeLayoutList.add(3, rl_prescription_photos4);
		
		
		delPhotoLinkedHashMap.put(0, img_prescription_photos1);
		delPhotoLinkedHashMap.put(1, img_prescription_photos2);
		delPhotoLinkedHashMap.put(2, img_prescription_photos3);
		delPhotoLinkedHashMap.put(3, img_prescription_photos4);

	}
	
	private void loadData()
	{
		// With no cached list, the cities are fetched and the fields are filled asynchronously in
		// the callback; a null response leaves the province and city empty.
		if (DataCache.getCityList().isEmpty())
		{
			new PersonalService(this).getCityStr(new TaskCallBack<String>()
			{
				@Override
				public void callback(String data)
				{				
					if (data != null)
					{
						List<City> list = gson.fromJson(data, new TypeToken<List<City>>()
						{
						}.getType());
						separateCity(list);
						setDefaultCity();
					}
				}
			});
		}
		else
		{
			// Guards against appending the same cached cities to the static list a second time
			// when the activity is reopened.
			if (cities.isEmpty())
			{
				separateCity(DataCache.getCityList());
			}
			setDefaultCity();
		}		
	}
	
	private void bindEvent()
	{
		   OnClickListener img_prescription_photosOnClick=new OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// A new name per tap, so each capture gets its own temp file; onActivityResult
					// reads this field when the result arrives.
					PHOTO_FILE_NAME=getPhotoFileName(); 
					PhotoUtil.fetchImage(context,  PHOTO_FILE_NAME, getString(R.string.btn_add_prs_pic));
				}   
			};
			
		   OnClickListener tv_deleteOnClick=new OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{					
					// Example: the third delete button has tag 2, so it clears photoList.get(2),
					// hides layout 2 and removes key 2 from the path map.
					int tag = (Integer) v.getTag();
					ImageView tempImg = (ImageView) photoList.get(tag);
					RelativeLayout tempRl = (RelativeLayout) photoRelativeLayoutList.get(tag);
					
					ladePhotoLinkedHashMap.remove(tag);
					tempImg.setImageBitmap(null);
					tempImg.setTag(NO_LOADED_PHOTO);
					
					tempRl.setVisibility(RelativeLayout.GONE);
					
					rl_prescription_photos.setVisibility(RelativeLayout.VISIBLE);
					
					// Clearing the slot leaves a gap; showPicture then moves the remaining photos
					// down so slots and map keys run from 0 again.
					showPicture();
				}
			};
		img_prescription_photos.setOnClickListener(img_prescription_photosOnClick);
		tv_delete1.setOnClickListener(tv_deleteOnClick);
		tv_delete2.setOnClickListener(tv_deleteOnClick);
		tv_delete3.setOnClickListener(tv_deleteOnClick);
		tv_delete4.setOnClickListener(tv_deleteOnClick);
		
		select_city.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				View outerView = mInflater.inflate(R.layout.province_city_wheel_view, null);
				final WheelView provinceView = (WheelView) outerView.findViewById(R.id.province);
				final WheelView cityView = (WheelView) outerView.findViewById(R.id.city);
				ArrayList<String> items = new ArrayList<String>();
				for (City city : cities)
				{
					items.add(city.getName());
				}
				provinceView.setItems(items);

				// Fills the city wheel with the first province's cities; getCityStrings is
				// 1-based, so 1 means cities.get(0).
				if (cities.size() > 0)
				{
					cityView.setItems(getCityStrings(1));
					cityView.setSeletion(0);
				}
				
			    String defaultCity = Tools.getCity(context);
			    
			    // The saved name may match a province name or a city name. Later matches overwrite
			    // earlier selections, so the last match in list order wins.
			    if(defaultCity!=null){
			    	int i = 0;			    
				    for (String str : items)
					{
						if (defaultCity.equals(str))
						{
							provinceView.setSeletion(i);
							Tools.saveCity(getBaseContext(), str);
						}
						int j = 0;
						
						// i counts from 0 while getCityStrings is 1-based, hence i + 1 for the
						// current province.
						ArrayList<String> citys = getCityStrings(i + 1);
						
						for (String city : citys)
						{
							if (defaultCity.equals(city))
							{
								provinceView.setSeletion(i);
								cityView.setItems(citys);
								cityView.setSeletion(j);
								Tools.saveCity(getBaseContext(), city);
							}
							j++;
						}
						i++;
					} 
			    }

				
				// The selected index is passed straight to the 1-based getCityStrings, and the
				// city wheel resets to its first entry on every province change.
				provinceView.setOnWheelViewListener(new OnWheelViewListener()
				{
					@Override
					public void onSelected(int selectedIndex, String item)
					{
						ArrayList<String> items = getCityStrings(selectedIndex);
						cityView.setItems(items);
						cityView.setSeletion(0);
					}
				});
				new AlertDialog.Builder(context).setTitle(getString(R.string.address_select_provice)).setView(outerView).setNegativeButton(getString(R.string.btn_close), null).setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (cities.size() > 0)
						{
							// The code treats wheel positions as 1-based, hence the - 1 when
							// indexing cities and the city list.
							provinceCode = cities.get(provinceView.getPostion() - 1).getCode();
							buy_order_province.setText(provinceView.getSeletedItem());

							// A province with no city on sale has no entry in cityMap, and then no city code.
							List<City> childCitys = cityMap.get(provinceCode);
							City city = childCitys == null ? null : childCitys.get(cityView.getPostion() - 1);
							cityCode = null;
							if (city != null)
							{
								cityCode = city.getCode();
								
							}
							buy_order_city.setText(cityView.getSeletedItem());
						}
					}
				}).show();
			}
		});
		
		
		post_order_btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// checkFile runs only when checkOrder passes; it can delete empty files and drop
				// their keys from the path map before the send.
				if (checkOrder()&&checkFile())
				{
					showLoading();
					
					// Disabled until the callback fires, so a second tap cannot send the order
					// twice while the request is in flight.
					post_order_btn.setClickable(false);
					post_order_btn.setEnabled(false);
					
					// Only the province code, city code and device info are set; cityCode may be
					// null when the province has no city on sale.
					NewOrderText  newOrders = new NewOrderText(provinceCode,cityCode,HttpUtils.deviceInfo(),null,null,null,null,null,null);
					new OrderService(context).submitOrder(newOrders,ladePhotoLinkedHashMap, new TaskCallBack<ReturnData>() 
					{
						@Override
						public void callback(ReturnData data)
						{
							hideLoading();
							
							
							// Re-enabled on every outcome, so the user can retry after a failed
							// send.
							post_order_btn.setClickable(true);
							post_order_btn.setEnabled(true);
									
							if (data != null && data.isOk())
							{
								
								// On success the photo state is dropped before leaving. The activity
								// finishes right after, so nothing reads these fields again. The
								// bitmap is still shown until then, so it is recycled in onDestroy.
								if (ladePhotoLinkedHashMap != null) {
									ladePhotoLinkedHashMap = null;
								}
								
								if (delPhotoLinkedHashMap != null) {
									delPhotoLinkedHashMap = null;
								}
								
								if (photoList != null) {
									photoList = null;
								}
								
								if (photoRelativeLayoutList != null) {
									photoRelativeLayoutList = null;
								}
								
								if (tempFile != null) {
									tempFile = null;
								}
								
								System.gc();
								
								// FLAG_ACTIVITY_NEW_TASK is set before starting the next screen,
								// and finish() then removes this one.
								Intent intent = new Intent();
								intent.setClass(context,OrderCheckingActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								
								finish();
							}
							else if(data!=null && data.getMsg()!=null)
							{
								tips(data.getMsg());
							}
							else
							{
								tips(getResources().getString(R.string.btn_msg_fail));
							}							
						}
					});
				}
				
			}			
		});
	
	
	}
	
	/**
	 * Packs the loaded photos into the lowest slots. It collects every non-null bitmap and every
	 * stored path in slot order, hides all slots, then puts them back from slot 0. Example: paths
	 * {0:A, 1:B, 2:C}, delete slot 1 → bitmaps [b0, b2], paths [A, C] → map {0:A, 1:C}, photoIndex
	 * 2. The pairing by position relies on a slot having a path exactly when it has a bitmap.
	 */
	public void showPicture() {
		//将bitmap和图片地址缓存好
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		ArrayList<String> paths = new ArrayList<String>();
		
		for (int i = 0; i <= MAX_PHOTO_INDEX; i++) {
			ImageView tempImg = (ImageView) photoList.get(i);
			RelativeLayout tempRl = (RelativeLayout) photoRelativeLayoutList.get(i);
			tempRl.setVisibility(RelativeLayout.GONE);
			// Each slot's drawable is read as a BitmapDrawable, and a null bitmap marks an empty
			// slot.
			BitmapDrawable drawable = (BitmapDrawable) tempImg.getDrawable();
			if (drawable.getBitmap() != null) {
				bitmaps.add(drawable.getBitmap());
			}
			tempImg.setImageBitmap(null);

			if (ladePhotoLinkedHashMap.get(i) != null) {
				paths.add((String) ladePhotoLinkedHashMap.get(i));
			}
		}
		
		// The map is rebuilt from scratch below, so no stale key is left behind after the shift.
		ladePhotoLinkedHashMap.clear();
		
		for (int i = 0; i < bitmaps.size(); i++) {
			Bitmap bmp = bitmaps.get(i);
			ImageView tempImg = (ImageView) photoList.get(i);
			RelativeLayout tempRl = (RelativeLayout) photoRelativeLayoutList.get(i);
			tempRl.setVisibility(RelativeLayout.VISIBLE);
			tempImg.setImageBitmap(bmp);
			ladePhotoLinkedHashMap.put(i, paths.get(i));
		}
		photoIndex = bitmaps.size();
	}
	
	/**
	 * Sets the province and city fields from the saved name without the dialog. A province matches
	 * when Tools.getCityName of its name equals the saved name, and its first on-sale city is
	 * used; a city matches by exact name. Later matches overwrite earlier ones.
	 */
	public void setDefaultCity()
	{
		ArrayList<String> items = new ArrayList<String>();		
		for (City city : cities)
		{
			items.add(city.getName());
		}		
		
		String defaultCity = Tools.getCity(getBaseContext());
		if(defaultCity!=null){
			
		    int i = 0;
		    
		    for (String str : items)
			{
		    	String tempCityStr =Tools.getCityName(str);
				if (defaultCity.equals(tempCityStr))
				{
					buy_order_province.setText(str);
					provinceCode =cities.get(i).getCode();
					
					// A province with no city on sale has no entry in cityMap.
					List<City> childCitys = cityMap.get(provinceCode);
					City city = childCitys == null ? null : childCitys.get(0);
					cityCode = city == null ? null : city.getCode();
					buy_order_city.setText(city == null ? "" : city.getName());
				}				
				int j = 0;
				// Same 1-based offset as in the dialog: i + 1 lists the children of cities.get(i).
				ArrayList<String> citys = getCityStrings(i + 1);
				
				for (String city : citys)
				{
					if (defaultCity.equals(city))
					{
						buy_order_province.setText(str);
						provinceCode =cities.get(i).getCode();
						buy_order_city.setText(city);
						// citys is non-empty only when cityMap has an entry for this province, so
						// this lookup finds a list here, and j is the position of the matched name
						// in it.
						cityCode = cityMap.get(provinceCode).get(j).getCode();
					}
					j++;
				}
				i++;
			}
		    
		}

		
	}
	
	/**
	 * Keeps only entries with isSale 1. Those with parent "0" are appended to the province list,
	 * and the others are grouped under their parentId in cityMap. The method only appends, so each
	 * call adds to what is already there.
	 */
	public void separateCity(List<City> list)
	{
		for (City city : list)
		{
			if (city.getIsSale() == 1)
			{
				if (PARENT_CITY_CODE.equals(city.getParentId()))
				{
					cities.add(city);
				}
				else
				{
					List<City> childCitys = cityMap.get(city.getParentId());
					if (childCitys == null)
					{
						childCitys = new ArrayList<City>();
						cityMap.put(city.getParentId(), childCitys);
					}
					childCitys.add(city);
				}
			}
		}
	}
	
/*================================================拍照设置付=================================================*/ 
	private File tempFile;
    Uri uri;
    private Bitmap bitmap;
    private final static int LOADED_PHOTO = 1;
    private final static int NO_LOADED_PHOTO = 0;
    
    private String getPhotoFileName() {
		// Example: a current time of 1234 ms gives "1234temp_photo.jpg".
		return System.currentTimeMillis() + "temp_photo.jpg";
	}
	@Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
        
		// A cancelled result skips every case and also the super call below.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode)
            {
            case 1:
                // 是否有SDCard 
                if (PhotoUtil.hasSdcard()) {
                    // Request 1 expects the image to have been written to the temp file named by
                    // PHOTO_FILE_NAME, which is then sent to crop; uri is kept for the crop
                    // result.
                    tempFile = FileManager.getPhotoTmpFile(PHOTO_FILE_NAME);
                    uri = Uri.fromFile(tempFile);
                    PhotoUtil.photoCrop(context, uri,0, 0);
                } else {
                    Toast.makeText(this, getString(R.string.photo_sdcard_alert), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (data != null)
                {
                	// Both branches set uri and tempFile from the picked item. On KitKat the file
                	// path is resolved first and cropping gets a file Uri, otherwise cropping gets
                	// the returned Uri itself.
                	if(PhotoUtil.isKitKat())
                	{
                		uri = data.getData();
                		tempFile = new File(PhotoUtil.getPath(context, uri));
                    	
                    	PhotoUtil.photoCrop(context, Uri.fromFile(tempFile),0, 0);
                	}
                	else
                	{  
                		uri = data.getData();
                		PhotoUtil.photoCrop(context,uri, 0,0);
                    
                    	tempFile = new File(PhotoUtil.getPath(context, uri));
                    	
                	}
                   
                }
                break;
            case 3:
                try
                {
                    if (uri != null)
                    {
                    	// Request 3 reads the bitmap from the uri stored by request 1 or 2; a null
                    	// uri ends the method before super is called.
                    	bitmap = PhotoUtil.getBitmapFromUri(context, uri);
                        if (bitmap != null)
                        {
                        	// photoIndex is the next free slot, 0..MAX_PHOTO_INDEX. Once the last slot
                        	// is filled, the add button is hidden, so no fifth result can index
                        	// past the lists.
                        	ImageView tempImg = (ImageView) photoList.get(photoIndex);
                        	
                        	RelativeLayout tempRl = (RelativeLayout) photoRelativeLayoutList.get(photoIndex);
                        	
                        	tempImg.setImageBitmap(bitmap);
                        	tempImg.setTag(LOADED_PHOTO);
                        	tempRl.setVisibility(RelativeLayout.VISIBLE);
                        	// When the last slot is filled, the add button is hidden, which stops
                        	// any further photo from being added.
                        	if (photoIndex == MAX_PHOTO_INDEX) {
                        		rl_prescription_photos.setVisibility(RelativeLayout.GONE);
    						}
                        	// The stored value is the path returned by compressImageTemp for
                        	// tempFile, and it is what gets uploaded for this slot.
                        	ladePhotoLinkedHashMap.put(photoIndex, PhotoUtil.compressImageTemp(context, bitmap,tempFile.getAbsolutePath()));
                        	
                        	// Incremented only after a bitmap is placed, so a failed decode leaves
                        	// the slot free.
                        	photoIndex ++;
                        }
                    }
                    else
                    {
                    	return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
                
           
            }
			super.onActivityResult(requestCode, resultCode, data); 	
		}
        
    }


	    /**
	     * index is 1-based: getCityStrings(1) lists the children of cities.get(0). A province with
	     * no entry in cityMap (no city on sale) lists none.
	     */
	    private ArrayList<String> getCityStrings(int index)
	    {
		// index is 1-based, so 0 or a value above cities.size() throws an
		// IndexOutOfBoundsException.
		City city = cities.get(index - 1);
		List<City> list = cityMap.containsKey(city.getCode()) ? cityMap.get(city.getCode()) : new ArrayList<City>();
		ArrayList<String> items = new ArrayList<String>();
		for (City cy : list)
		{
			items.add(cy.getName());
		}
		return items;
	    }
	
	/**
	 * Fails only when the province text is empty; the city is not checked, so a province without
	 * cities can still pass.
	 */
	public boolean checkOrder()
	{
		boolean result = true;		
		if (StringUtils.isEmpty(this.buy_order_province.getText().toString()))
		{
			tips(getString(R.string.take_product_city2));
			result = false;
		}
				
		
		return result;
	}

	public void backHistory()
	{
		this.finish();
	}
	
	/**
	 * Returns false when the map is null or empty, or when any stored path is missing or has zero
	 * length. A single hint is shown for any failure.
	 */
	public boolean checkFile(){
	    //1 判断文件路径的集合是否为空对象。
	    //2 长度为0的文件删除。
	    boolean flag = true;
	    if( ladePhotoLinkedHashMap == null){
	        flag = false;
	    }else{   
	        if(ladePhotoLinkedHashMap.isEmpty()){
	            flag = false;
	        }
	        //检查路径 是否为空
	        Set keys = ladePhotoLinkedHashMap.keySet();
	        for (Iterator it = keys.iterator(); it.hasNext();) 
	        {
		                Object key = it.next(); 
		                Object value = ladePhotoLinkedHashMap.get(key);
		                 // The values are the String paths stored in onActivityResult, so toString
		                 // gives the path itself.
		                 File file = new File(value.toString());
		                if(file.exists() == false){
		                    flag = false;
		                } 
		                // A zero-length file is deleted and its key removed through the iterator,
		                // which is the safe way to remove entries while iterating the key set. The
		                // gap this leaves in the keys is not packed here.
		                if(file.length() ==0){
		                   file.delete();
		                   it.remove();
		                   flag = false;
		                }
	            }
	            //末尾 判断 失败的提示
	            if(flag == false)
	            {
	              tips(getString(R.string.msg_add_prs_pic));   
	            }
	        }
	        return flag;
	    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The last photo's bitmap is recycled only here, when no view of this screen draws it any
		// more.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
