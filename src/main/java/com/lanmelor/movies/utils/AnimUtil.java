/*
 * Starts and stops the frame animation that an ImageView shows while content loads.
 */
package com.lanmelor.movies.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lanmelor.movies.R;

/**
 * 加载中的帧动画
 */
public class AnimUtil {
	public static void loadImgStart(ImageView iv) {
		iv.setImageResource(R.drawable.load_anim);
		((AnimationDrawable) iv.getDrawable()).start();
	}

	public static void loadImgStop(ImageView iv) {
		Drawable d = iv.getDrawable();
		// The type check makes stopping harmless after the view has been given a normal image.
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).stop();
		}
	}
}
