/*
 * Base screen that gives subclasses empty click and request-result handlers, so each overrides
 * only the ones it needs. Tag starts as an empty string.
 */
package com.lanmelor.movies;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmelor.movies.utils.MyRequestCallBack;

public class BaseActivity extends FragmentActivity implements View.OnClickListener ,MyRequestCallBack.SuccessResult{
	public String Tag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onSuccessResult(String result, int position) {
	}

	@Override
	public void onFaileResult(String result, int position) {
	}
}
