package com.brariza.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.brimetra.brariza.R;

public class HelpGuideActivity extends Activity{
	private ImageView setting_help_guide1, setting_help_guide2, setting_help_guide3, setting_help_guide4, setting_help_guide5, setting_help_guide6, setting_help_guide7, setting_help_guide8;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_guide);
		setting_help_guide1 = (ImageView) findViewById(R.id.setting_help_guide1);
		setting_help_guide2 = (ImageView) findViewById(R.id.setting_help_guide2);
		setting_help_guide3 = (ImageView) findViewById(R.id.setting_help_guide3);
		setting_help_guide4 = (ImageView) findViewById(R.id.setting_help_guide4);
		setting_help_guide5 = (ImageView) findViewById(R.id.setting_help_guide5);
		setting_help_guide6 = (ImageView) findViewById(R.id.setting_help_guide6);
		setting_help_guide7 = (ImageView) findViewById(R.id.setting_help_guide7);
		setting_help_guide8 = (ImageView) findViewById(R.id.setting_help_guide8);
		
		// RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_INT lets the loader
		// subsample by an integer factor. For example, a 1080x1920 picture takes about 4.1 MB
		// instead of about 8.3 MB at full colour. brariza_item is shown while a picture loads and
		// if it fails.
		DisplayImageOptions dio = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.brariza_item)//设置图片在下载期间显示的图片 
		.showImageOnFail(R.drawable.brariza_item)//设置图片加载/解码过程中错误时候显示的图片 
		.cacheInMemory(false)//设置下载的图片是否缓存在内存中 
		.cacheOnDisc(false)//设置下载的图片是否缓存在SD卡中 
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		// If an OutOfMemoryError is raised, the screen still opens. The views after the call that
		// failed never get a load request.
		try {
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map1, setting_help_guide1, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map2, setting_help_guide2, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map3, setting_help_guide3, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map4, setting_help_guide4, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map5, setting_help_guide5, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map6, setting_help_guide6, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map7, setting_help_guide7, dio);
			ImageLoader.getInstance().displayImage("drawable://"+R.drawable.about_map8, setting_help_guide8, dio);
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the back id is handled; any other id falls through and does nothing.
	 */
	public void clickListeners(View v){
		switch(v.getId()){
		case R.id.iv_about_back:
			startActivity(new Intent().setClass(HelpGuideActivity.this, Setting.class));
			break;
		}
	}
}
