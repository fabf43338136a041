/*
 * Static helpers that copy a stream in 1 KB chunks and decode or resize bitmaps to a target size.
 */
package com.lanmelor.movies.lazylist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static void CopyStream(InputStream is, OutputStream os)
    {
        // Neither stream is closed here; any exception ends the copy without reaching the caller,
        // possibly after partial output.
        try
        {
            byte[] bytes=new byte[1024];
            while(true)
            {
                int count=is.read(bytes, 0, 1024);
                if(count==-1)
                    return;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
    
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if(newWidth>0&&newHeight>0){
        	 Bitmap newBM = Bitmap.createScaledBitmap(origin, newWidth,newHeight, true);
             return newBM;
        }else if(newWidth>0&&newHeight==0){
        	  int imgheight=origin.getHeight()*newWidth/origin.getWidth();
              Bitmap newBM = Bitmap.createScaledBitmap(origin, newWidth,imgheight, true);
              return newBM;
        }
        // Any other size pair returns a blank ARGB_4444 bitmap of that size and ignores origin.
        return Bitmap.createBitmap(newWidth,newHeight,Bitmap.Config.ARGB_4444);
    }
    /**
	 * 解析合适大小图片
	 */
	public static Bitmap decodeSuitableBitmap(byte[] bytes,int width,int height){
		BitmapFactory.Options optionsLoad = new BitmapFactory.Options();
		optionsLoad.inSampleSize = 1;
		optionsLoad.inJustDecodeBounds = true;
		optionsLoad.inPreferredConfig =Bitmap.Config.RGB_565;
		optionsLoad.inPurgeable=true;
		optionsLoad.inInputShareable=true;
		// This bounds-only pass returns no bitmap; it only fills outWidth and outHeight for the
		// sample-size step.
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsLoad);
		// 按采样率读取缩放后的图片
		optionsLoad.inSampleSize =getInSampleSize(optionsLoad, width, height);
		optionsLoad.inJustDecodeBounds = false;
		Bitmap temp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
				optionsLoad);
		// The final scale forces the exact width and height, so the aspect ratio is not kept; e.g.
		// 1600x1200 into 400x300 samples by 4, then scales 400x300 to 400x300.
		Bitmap bmp = Bitmap.createScaledBitmap(temp, width, height, true);
		return bmp;
	}
	/**
	 * 计算采样率
	 */
	public static int getInSampleSize(BitmapFactory.Options options,
			int maxWidth, int maxHeight) {
		int inSampleSize = 1;
		int outHeight=options.outHeight;
		int outWidth=options.outWidth;
		if (outHeight > maxHeight || outWidth > maxWidth) {
			final float fheightRatio = (float) outHeight
					/ (float) maxHeight;
			final int heightRatio = Math.round(fheightRatio);
			final float fwidthRatio = (float) outWidth
					/ (float) maxWidth;
			final int withRatio = Math.round(fwidthRatio);
			// The smaller rounded ratio wins, e.g. 1000x600 into 300x300 gives height 2 and width
			// round(3.33) = 3, so 2. A ratio under 0.5 rounds to 0, which BitmapFactory treats as
			// 1.
			if (heightRatio < withRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = withRatio;
			}
		}
		return inSampleSize;
	}
}
