/*
 * Shows a loading dialog with its own layout, a message and an image, which the user can close
 * with back or with a touch outside it. show creates and displays one in a single call.
 */
package com.lanmelor.movies.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelor.movies.R;

public class ControllerProgressDialog extends ProgressDialog {
	private String text = "拼命加载中...";
	private TextView tv;
	private ImageView iv;
	private Context context;
	
	public ControllerProgressDialog(Context context) {
		super(context);
		this.context = context;
		
	}

	public ControllerProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 加载自定义布局
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_controllprogress);
		LinearLayout ll = (LinearLayout) findViewById(R.id.progressbar_ll);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();

		tv = (TextView) findViewById(R.id.progressbar_tv);
		tv.setText(text);
		iv = (ImageView) findViewById(R.id.progressbar_iv);
		// 是否允许触摸外部
		setCanceledOnTouchOutside(true);
		// Together with the line above, this lets both the back key and an outside touch dismiss
		// the dialog.
		setCancelable(true);
	}

	 public static ControllerProgressDialog show(Context ctx) {
		 
		 ControllerProgressDialog d = new ControllerProgressDialog(ctx);
		 d.show();
		 return d;
	 }
	/**
	 * 可用于后台自己改消息
	 */
	public void setText(String text) {
		// tv and iv are found in onCreate, so setText and setImage work only after the dialog has
		// been shown.
		tv.setText(text);
	}
	
	public void setImage(int resId) {
		// Replaces the picture with the given drawable resource id.
		iv.setImageResource(resId);
	}
}
