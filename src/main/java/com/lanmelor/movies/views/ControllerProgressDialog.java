/*
 * Shows a ProgressDialog with its own layout, whose panel is sized to two fifths of the screen
 * width and shows a fixed message until setText replaces it. The static show creates and displays
 * one in a single call. The label is looked up in onCreate, so setText works only once the dialog
 * has been shown.
 */
package com.lanmelor.movies.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelor.movies.R;

public class ControllerProgressDialog extends ProgressDialog {
	private String text = "正在换肤中...";
	private TextView tv;
	private Context context;
	
	public ControllerProgressDialog(Context context) {
		super(context);
		this.context = context;
		
	}

	public ControllerProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 加载自定义布局
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		LinearLayout ll = (LinearLayout) findViewById(R.id.progressbar_ll);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll.getLayoutParams();
		// The multiplication runs before the division, so a 1080-pixel-wide screen gives 1080*2/5
		// = 432 pixels.
		param.width = context.getResources().getDisplayMetrics().widthPixels*2/5;
		ll.setLayoutParams(param);
		tv = (TextView) findViewById(R.id.progressbar_tv);

		tv.setText(text);
		// 是否允许触摸外部
		setCanceledOnTouchOutside(false);
	}

	 public static ControllerProgressDialog show(Context ctx) {
		 
		 ControllerProgressDialog d = new ControllerProgressDialog(ctx);
		 d.show();
		 return d;
	 }
	/*
	 * 可用于后台自己改消息
	 */
	public void setText(String text) {
		tv.setText(text);
	}
}
