/*
 * Shows a swipeable full-screen pager of images given as URLs in the launching Intent, opening at
 * the given position and keeping a "current/total" counter in the header. Each page is a zoomable
 * image view that starts with a placeholder; for http or https URLs it decodes a cached copy from
 * external storage when one exists, otherwise it hands the URL to OkHttpManager.bitmap. The two
 * static helpers split a path into name and extension, and together they build the cache file name
 * the adapter looks up.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.github.elvitec.header.HeaderManager;
import com.tellatra.fitness.coach.AppContext;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.utils.EncryptManager;
import com.tellatra.fitness.coach.widget.TouchImageView;
import com.tellatra.fitness.coach.widget.TouchViewPager;

import java.io.File;
import java.util.ArrayList;

import x.y.z.base.BaseActivity;
import x.y.z.manager.OkHttpManager;

/**
 * 图片展示activity
 * 包含图片列表滚动
 */
public class ImageShowerActivity extends BaseActivity{ 
		
    public static final String ARG_IMAGES = "extra_images";    
    public static final String ARG_TEXTS = "extra_texts";
    public static final String ARG_POS = "extra_pos";

    /**
     * Cache lookup folder: PATH_IMAGE_SAVE is the "normal" folder inside the "image" folder at the
     * external storage root.
     */
    public static final String PATH_IMAGE = Environment.getExternalStorageDirectory() + File.separator + "image";
    public static final String PATH_IMAGE_SAVE = PATH_IMAGE + File.separator + "normal";

	private TouchViewPager mViewPager;
    private HeaderManager headerManager;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_shower);
        
        mViewPager = (TouchViewPager) findViewById(R.id.viewPager);
        // Extras are read back as serialized lists, so the caller must put ArrayList<String>
        // values under these keys for the casts to hold.
        final ArrayList<String> imagesList = (ArrayList<String>) getIntent().getSerializableExtra(ARG_IMAGES);
        final ArrayList<String> textsList = (ArrayList<String>) getIntent().getSerializableExtra(ARG_TEXTS);
        mViewPager.setAdapter(new TouchImageAdapter(mActivity, imagesList));

        // Position defaults to 0 when the extra is absent.
        int pos = getIntent().getIntExtra(ARG_POS, 0);
        mViewPager.setCurrentItem(pos);

        headerManager = new HeaderManager().init(mActivity).title("");
        // The counter is 1-based: opening at position 2 of 5 images shows "3/5".
        headerManager.text(200, (pos+1)+"/"+imagesList.size());
        headerManager.background(100, R.drawable.selector_pressed_white);
        headerManager.background(1, android.R.color.transparent);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter in step with swipes, so moving to the fourth of five pages
                // shows "4/5".
                headerManager.text(200, (mViewPager.getCurrentItem()+1) + "/" + imagesList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Strips the directory and the extension: "/a/b/photo.jpg" gives "photo". A path whose name has no dot
     * comes back whole, in the form File.getPath() returns.
     */
    public static String getFileNameNoStuffix(String filePath) {
        File file = new File(filePath);
        // 取得文件名
        String filename = file.getPath();
        // 如果文件名存在
        if (filename != null && filename.length() > 0) {
            // 去掉.后缀
            int dot = filename.lastIndexOf('.');
            // The dot must lie after the last separator so that a dot in a directory name, as in
            // "/a.b/photo", is not taken for an extension; such a path comes back whole.
            if ((dot > filename.lastIndexOf(File.separator)) && (dot < (filename.length()))) {
                // 去掉文件路径和后缀
                filename = filename.substring((filename.lastIndexOf(File.separator) + 1), dot);
            }
        }

        return filename;

    }

    /**
     * Returns the text after the last dot: "photo.jpg" gives "jpg", a name with no dot comes back
     * unchanged, and null or empty gives "". The dot is searched in the whole string, directories
     * included.
     */
    public static String getFileStuffix(String fileName) {
        String filename = fileName;
        // 如果文件名存在
        if (filename != null && filename.length() > 0) {
            // 提取后缀
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                filename = filename.substring(dot + 1);
            }
        } else {
            filename = "";
        }
        return filename;
    }

    static class TouchImageAdapter extends PagerAdapter{

		private ArrayList<String> mUrlList;
		private AppContext mAppContext;
		private Activity mActivity;

		public TouchImageAdapter(Activity activity, ArrayList<String> urlList) {
			this.mUrlList = urlList;
            this.mActivity = activity;
		}
		
		@Override
		public int getCount() {
			return mUrlList == null ? 0 : mUrlList.size();
		}

		@Override
        public View instantiateItem(ViewGroup container, int position){
            mAppContext = (AppContext) container.getContext().getApplicationContext();
            TouchImageView img = new TouchImageView(container.getContext());
            img.setImageResource(R.mipmap.loading_default_rect);
            String url = mUrlList.get(position);
            if (!TextUtils.isEmpty(url)) {
                String keyName = EncryptManager.MD5StrLower16(getFileNameNoStuffix(url));
                File file = new File(PATH_IMAGE_SAVE, keyName + "." + getFileStuffix(url));
                // URLs that are neither http nor https keep the placeholder image.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // A zero-length file counts as absent, so an empty cache entry leads to a
                    // download instead of a decode.
                    if (file.exists() && file.length() > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        img.setImageBitmap(bitmap);
                    } else {
                        OkHttpManager.bitmap(url, img, R.mipmap.loading_default_rect);
                    }
                }
            }
            // The page must be in the container before it is returned, since isViewFromObject
            // matches the returned object to this view by identity and destroyItem removes it by
            // the same reference.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }
     
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view == object;  
        }  
	 }
}
