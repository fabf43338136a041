/*
 * Shows the installed version name and version code from the package manager, and closes when the
 * back view is clicked. The activity passes itself as the click listener, so BaseActivity must
 * implement View.OnClickListener.
 */
package com.lanmelor.movies;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于: 显示安装的版本
 */
public class AboutMeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.activity_about_back).setOnClickListener(this);
		try {
			// Looks up this app's own package. A failure is only logged, and both version labels
			// then keep their layout text.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.activity_about_versioncode)).setText("版本: " + info.versionName);
			((TextView) findViewById(R.id.activity_about_code)).setText("版本号: " + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activity_about_back) {
			finish();
		}
	}
}
