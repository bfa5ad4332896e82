/*
 * Singleton wrapper over Universal Image Loader that loads an image URL into an ImageView with a
 * displayer chosen by data type. Deal, sign and lottery images each use their own cut displayer.
 * The first load configures the global ImageLoader from the view's context, and later loads reuse
 * the stored configuration. Every load builds fresh display options with memory and disc caching
 * on and the view reset before loading.
 */
package com.valvilor.android.edeally.image;

import android.content.Context;
import android.widget.ImageView;

import com.valvilor.android.edeally.image.display.DealCutBitmapDisplayer;
import com.valvilor.android.edeally.image.display.LotteryCutBitmapDisplayer;
import com.valvilor.android.edeally.image.display.ShopCutBitmapDisplayer;
import com.valvilor.android.edeally.util.DataType;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class ImageManager
{
	private static ImageManager instance = null;
	private ImageLoaderConfiguration configuration = null;
	
	private DealCutBitmapDisplayer dealDisplayer = null;
	private ShopCutBitmapDisplayer shopDisplayer = null;
	private LotteryCutBitmapDisplayer lotteryDisplayer = null;
	
	/**
	 * The displayers are created once here, so each data type shares a single displayer instance
	 * across all loads.
	 */
	static public ImageManager getInstance()
	{
		if(instance == null)
		{
			instance = new ImageManager();
			instance.initDisplayers();
		}
		return(instance);
	}
	
	private void initDisplayers()
	{
		dealDisplayer = new DealCutBitmapDisplayer();
		shopDisplayer = new ShopCutBitmapDisplayer();
		lotteryDisplayer = new LotteryCutBitmapDisplayer();
	}
	
	private DisplayImageOptions getOptions(DataType dataType)
	{
		DisplayImageOptions options = null;
		BitmapDisplayer bitmapDisplayer = null;
        DisplayImageOptions.Builder builder = null;
        
		// Only the three types passed by the public load methods are mapped.
		switch(dataType)
		{
			case DEAL:
				bitmapDisplayer = dealDisplayer;
				break;
			case SIGN:
				bitmapDisplayer = shopDisplayer;
				break;
			case LOTTERY:
				bitmapDisplayer = lotteryDisplayer;
				break;
			default:
				break;
		}
		
        builder = new DisplayImageOptions.Builder();
            
    	builder.cacheInMemory(true); 
    	builder.cacheOnDisc(true);
    	builder.resetViewBeforeLoading(true);
        builder.displayer(bitmapDisplayer);
        
        options = builder.build();
        
        return(options);
	}
	
	public void initConfiguration(Context context)
	{
		// The null check means ImageLoader.init runs only on the first call that reaches it; later
		// calls keep the first context's configuration.
		if(configuration == null)
		{
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
			
			// Five threads load images in parallel.
			builder.threadPoolSize(5);
			// The cache size is in bytes: a third of the heap, so a 64 MiB heap gives 22369621.
			builder.memoryCache(new LruMemoryCache((int)(Runtime.getRuntime().maxMemory() / 3)));
			// The disc cache gets a 50 MiB limit (52428800 bytes) and a 50-file limit.
			builder.discCacheSize(50 * 1024 * 1024);
			builder.discCacheFileCount(50);
			
			configuration = builder.build();
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(configuration);
		}
	}
	
	private void loadImage(ImageView imageView, String imageUrl, DataType dataType)
	{
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		// Configures the loader before the first display, using the view's context.
		instance.initConfiguration(imageView.getContext());
		imageLoader.displayImage(imageUrl, imageView, getOptions(dataType));
	}
	
	public void loadSignImage(ImageView imageView, String imageUrl)
	{
		loadImage(imageView, imageUrl, DataType.SIGN);
	}
	
	public void loadLotteryImage(ImageView imageView, String imageUrl)
	{
		loadImage(imageView, imageUrl, DataType.LOTTERY);
	}
	
	public void loadDealImage(ImageView imageView, String imageUrl)
	{
		loadImage(imageView, imageUrl, DataType.DEAL);
	}
}
