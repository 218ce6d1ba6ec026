/*
 * Loads images into ImageViews through Glide, and for avatar images keeps PNG copies in the file
 * cache named tempFileName + ".png". The avatar overloads first try that cached file, show a
 * default head otherwise, and hand any URL starting with "http" to loadImage, which downloads on a
 * new thread and posts the bitmap to a Handler created by the caller. That Handler then writes the
 * PNG to the cache, so later calls find the file. The static headImageWidth is shared by all
 * setImageViewRetrofit calls once it is first computed.
 */
package com.garnetia.imsdk.util.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garnetia.imsdk.app.IMApplication;
import com.garnetia.imsdk.util.common.CommonImageCache;
import com.garnetia.imsdk.util.common.DensityUtil;
import com.garnetia.imsdk.util.common.NativeImageLoader;
import com.garnetia.imsdk.util.image.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class GlideUtil {

	
    public static void setImageView(Context context, String url, final ImageView imageView, int resId) {
        Glide.with(context).load(url).error(resId).into(imageView);
    }


    /**
     * When the cache file exists it is shown right away. A download is still started for http
     * URLs, but its handler only rewrites the cache file and does not update this view.
     */
    public static void setImageView(final Context context,final String url, final ImageView imageView, final int resId, final String tempFileName) {
    	if (!TextUtils.isEmpty(tempFileName)) {
    		Bitmap mBitmap = null;
    		String cacheFilePath = FileUtil.getCacheFilePath(tempFileName + ".png");
    		if (FileUtil.isCacheFileExist(tempFileName + ".png")) {
    			mBitmap = BitmapUtils.compressImage(cacheFilePath);
			}else {
	    		imageView.setImageResource(resId);
			}
    		if (mBitmap != null) {
    			imageView.setImageBitmap(mBitmap);
    		}else {
    			// Reached when the file is missing or compressImage returned null. The default
    			// head then replaces the resource set just above.
    			imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
    		}
    		
    		// new Handler() binds to the calling thread's Looper, so this method must be called
    		// from a thread that has one, such as the main thread.
    		final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					Bitmap mBitmap = (Bitmap) message.obj;
					if (mBitmap != null) {
						FileUtil.createFile(mBitmap, tempFileName + ".png");
					}
				}
			};

			// Only http(s) URLs are downloaded; anything else keeps the cached image, or shows resId.
			if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
	    		loadImage(url, handler);
			}else if (mBitmap == null) {
	    		imageView.setImageResource(resId);
			}
		}else {
    		imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
		}
			
		
	}
    private static int headImageWidth;

	/**
	 * Unlike the method above, a cache hit skips the network entirely, and a download updates the
	 * view as well as the file and memory caches.
	 */
	public static void setImageViewRetrofit(final Context context,final String url, final ImageView imageView, final int resId, final String tempFileName) {
	Bitmap mBitmap = null;
	if (!TextUtils.isEmpty(tempFileName)) {
			String cacheFilePath = FileUtil.getCacheFilePath(tempFileName+".png");
			
			if (FileUtil.isCacheFileExist(tempFileName + ".png")) {
				Log.d("headImage","本地存在，从本地加载图片");

				// The 35dp target size is converted to pixels on the first call only and reused
				// for every later call.
				if (headImageWidth == 0){
					headImageWidth = DensityUtil.dip2px(context,35);
				}
				// loadNativeImage may return a bitmap at once. Otherwise the callback sets the
				// view when loading finishes, and the default head below fills the gap.
				mBitmap = NativeImageLoader.getInstance().loadNativeImage(cacheFilePath,new Point(headImageWidth,headImageWidth),new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						if (bitmap != null){
							Log.d("headImage","本地图片加载成功");
							imageView.setImageBitmap(bitmap);
						}
					}
				});
				if (mBitmap != null) {
					imageView.setImageBitmap(mBitmap);
				} else {
					imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
				}
			} else {
				Log.d("headImage","本地不存在，从网络加载图片");

				imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						Bitmap mBitmap = (Bitmap) message.obj;
						if (mBitmap != null) {
							imageView.setImageBitmap(mBitmap);
							/**
							 * 写文件
							 */
							FileUtil.createFile(mBitmap, tempFileName + ".png");
							/**
							 * 写缓存
							 */
							NativeImageLoader.getInstance().addBitmapToMemoryCache(tempFileName + ".png", mBitmap);
						}
					}
				};

				if (!TextUtils.isEmpty(url)  && (url.startsWith("http") || url.startsWith("https"))) {
					loadImage(url, handler);
				}else {
					imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
				}
			}
			
	}
	else {
		imageView.setImageBitmap(CommonImageCache.getDefaultHead(context, resId));
	}

	
	
	
}

    public static boolean isExsitAvatar(String avatar){
    	// The name is built before the empty check, but it is used only when avatar is non-empty;
    	// null or empty gives false.
    	String tempFileName = avatar + ".png";
    	if (!TextUtils.isEmpty(avatar)) {
    		FileUtil.getCacheFilePath(tempFileName);
    		return FileUtil.isCacheFileExist(tempFileName);
		}
    	return false;
    }
    /**
     * Returns the compressed cached PNG for this id, or null when the id is empty or no cache file
     * exists.
     */
    public static Bitmap getBitmapByTencentId(String tencentId) {
    	String tempFileName = tencentId + ".png";
    	
    	if (!TextUtils.isEmpty(tencentId)) {
    		String cacheFilePath = FileUtil.getCacheFilePath(tempFileName);
    		if (FileUtil.isCacheFileExist(tempFileName)) {
    			return BitmapUtils.compressImage(cacheFilePath);
    		}else {
    			return null;
    		}
    	}else {
    		return null;
    	}
    }
	/**
	 * Loads the bitmap on a background thread and posts it (or null) to the handler.
	 * 
	 * @param url
	 * @param handler
	 */
	private static void loadImage(final String url, final Handler handler) {
		
			new Thread() {
				public void run() {
					Bitmap mBitmap = null;
					try {
						// Any exception while fetching is turned into a null result, so the
						// handler always receives exactly one message.
						mBitmap = BitmapUtils.GetLocalOrNetBitmap(url);
					} catch (Exception e) {
						mBitmap = null;
					}
					
					Message message = handler.obtainMessage();
					message.obj = mBitmap;
					// The message is delivered on the handler's Looper thread, not on this worker
					// thread.
					handler.sendMessage(message);
				}
			}.start();
		
	}
    public static void setImageView(Context context, String url, ImageView imageView ) {
        Glide.with(context).load(url).into(imageView);
    }
    public static void setImageView(Context context,  int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }
    public static void setImageView(Context context, File file, ImageView imageView ) {
        Uri uri = Uri.fromFile(file);
        Glide.with(context).load(uri).into(imageView);
    }
    /**
     * The thumbnail request is shown until the full image at url has loaded.
     */
    public static void setImageView(Context context, String url, String thumbnail, ImageView imageView ) {
        DrawableTypeRequest<String> request = Glide.with(context).load(thumbnail);
        Glide.with(context).load(url).thumbnail(request).into(imageView);
    }
    public static void setImageView(Context context, String url, int thumbnail, ImageView imageView ) {
        DrawableTypeRequest<Integer> request = Glide.with(context).load(thumbnail);
        Glide.with(context).load(url).thumbnail(request).into(imageView);
    }
    public static void setGif(Context context, String url, ImageView imageView ) {
        Glide.with(context).load(url).into(imageView);
    }
    public static void setGif(Context context, int resId, ImageView imageView ) {
        // asGif forces an animated decode for the resource. The URL overload above leaves the type
        // to Glide.
        Glide.with(context).load(resId).asGif().into(imageView);
    }

    /**
     * 加载bitmap图到imageview中
     * @param context
     * @param bitmap
     * @param imageView
     * @param resId 默认加载失败的资源id
     */
    public static void setImageView(Context context,Bitmap bitmap,ImageView imageView,int resId){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null bitmap fails here with a NullPointerException before Glide is called.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.toByteArray();
        Glide.with(context).load(bitmap).error(resId).into(imageView);
    }


    public static void clearMemory(Context context) {
        Glide.get(context).clearMemory();
    }

    public static void clearDiskCache() {
        // The in-memory cache is cleared first, then the disk cache, both through the application
        // context.
        Glide.get(IMApplication.getContext()).clearMemory();
        Glide.get(IMApplication.getContext()).clearDiskCache();
    }
}
