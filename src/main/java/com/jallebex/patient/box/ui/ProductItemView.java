/*
 * Renders one product row, including the name, an optional short project label, spec and unit,
 * manufacturer and cover image, and loads the cover asynchronously through ImageDownloader. A map
 * of weak references keyed by image URL, shared by every row, lets rows showing the same image
 * reuse a decoded drawable instead of downloading it again. The URL stored as the image view's tag
 * ties each download to the row that started it, so recycled rows ignore stale results.
 */
package com.jallebex.patient.box.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.box.model.Product;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.kymjs.kjframe.utils.StringUtils;

public class ProductItemView extends RelativeLayout {

	private Product mProduct;
	private TextView name;
	private TextView manufacturer_name;
	private TextView alias_name;
	private TextView specification_unit;
	private ImageView cover, type;
	private TextView price;
	private TextView projectShortName;
	public Product getProduct() {
		return mProduct;
	}

	public void setProduct(Product mProduct) {
		this.mProduct = mProduct;
	}

	public ProductItemView(Context context) {
		super(context);
	}

	public ProductItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Child views are looked up on every call, so the same code works on fresh and recycled rows;
	 * p must not be null.
	 */
	public void render(Product p) {
		mProduct = p;
		name = (TextView) findViewById(R.id.name);
		cover = (ImageView) findViewById(R.id.product_cover);
		specification_unit = (TextView) findViewById(R.id.specification_unit);
		manufacturer_name = (TextView) findViewById(R.id.manufacturer_name);
		projectShortName = (TextView) findViewById(R.id.projectShortName);

		// A null name becomes empty text before HTML parsing, so markup inside the name is shown
		// styled rather than raw.
		name.setText(Html.fromHtml(nullFilterValue(mProduct.getCommodityName())));
		// Hidden when null or empty, so a recycled row never keeps the previous product's label.
		if(!StringUtils.isEmpty(mProduct.getProjectShortName())){
			projectShortName.setVisibility(VISIBLE);
			projectShortName.setText(mProduct.getProjectShortName());
		}else{
			projectShortName.setVisibility(GONE);
		}
		// The product's image path is relative and gets the API host prepended.
		displayImage(cover, "https://api.pharmacy.example" + 	mProduct.getImagePath(), R.drawable.product_default);
		// For example spec 10mg and unit box show as "10mg/box"; a null part appears as the text
		// null.
		specification_unit.setText(mProduct.getSpec()+"/"+ mProduct.getUnit());
		manufacturer_name.setText(mProduct.getmanufacturer());

	}

	private String nullFilterValue(String value) {
		return null == value ? "" : value;
	}

	
	
	/**
	 * Stores ConstantState rather than Drawable so each hit can create a separate drawable. Once
	 * the garbage collector drops a state, its entry stays but yields null, which leads to a fresh
	 * download.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();

	
	public void displayImage(final ImageView view, final String url, final int defRes, int maxHeight, int maxWidth) {
		// The tag is set before the lookup and download so the callback can compare against it.
		view.setTag(url);
		view.setOnClickListener(BaseActivity.imageZoom);
		Drawable cachedDrawable = getCachedDrawable(url);
		if (cachedDrawable != null) {
			view.setImageDrawable(cachedDrawable);

		} else {
			ImageDownloader idl = new ImageDownloader(new TaskCallBack() {

				@Override
				public void callback(Object obj) {
					// 行被复用给别的商品后，晚到的旧图不再设置
					if (view != null && url.equals(view.getTag())) {
						// Any non-Bitmap result shows defRes and leaves the cache untouched.
						if (obj instanceof Bitmap) {
							Bitmap bmp = (Bitmap) obj;

							BitmapDrawable bd = new BitmapDrawable(Resources.getSystem(), bmp);
							// Caching before display lets later rows with the same URL take the
							// getCachedDrawable path.
							IMAGE_CACHES.put(url, new WeakReference<Drawable.ConstantState>(bd.getConstantState()));
							view.setImageDrawable(bd);
						} else {
							// 默认图
							view.setImageResource(defRes);
						}
					}
				}
			});
			// The short overload passes 0 for this height.
			idl.setMaxShowingHeight(maxHeight);
			idl.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}
	}

	public void displayImage(final ImageView view, final String url, final int defRes) {
		displayImage(view, url, defRes, 0, 0);
	}

	private Drawable getCachedDrawable(String imgUrl) {
		Drawable d = null;
		WeakReference<Drawable.ConstantState> drawWr = IMAGE_CACHES.get(imgUrl);
		if (null != drawWr) {
			Drawable.ConstantState cons = drawWr.get();
			if (cons != null) {
				// newDrawable gives each view its own Drawable that shares the cached bitmap
				// state.
				d = cons.newDrawable();
			}
		}
		return d;
	}

}
