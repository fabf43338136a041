/*
 * Settings screen: five rows route through onClick to the reinit dialog, a placeholder toast, the
 * version check, or the question and about activities. updateVersion opens a progress dialog and
 * sends a GET whose callback returns to onSuccessResult or onFaileResult. Both results close that
 * dialog, so neither result may arrive before updateVersion has run.
 */
package com.lanmelor.movies.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lanmelor.movies.AboutMeActivity;
import com.lanmelor.movies.MainActivity;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.QuestionActivity;
import com.lanmelor.movies.R;
import com.lanmelor.movies.entitys.VersionInfo;
import com.lanmelor.movies.entitys.VersionResult;
import com.lanmelor.movies.utils.MyRequestCallBack;
import com.lanmelor.movies.utils.Tools;
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.views.ControllerProgressDialog;

public class SetFragment extends BaseFragment {

	/**
	 * Narrows the host to MainActivity; onAttach casts, so attaching to any other activity throws
	 * ClassCastException.
	 */
	private MainActivity mActivity;
	private ControllerProgressDialog cpd;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		// The fragment is the click listener for every row; onClick tells them apart by view id.
		view.findViewById(R.id.fragment_set_init).setOnClickListener(this);
		view.findViewById(R.id.fragment_set_collect).setOnClickListener(this);
		view.findViewById(R.id.fragment_set_version).setOnClickListener(this);
		view.findViewById(R.id.fragment_set_about).setOnClickListener(this);
		view.findViewById(R.id.fragment_set_question).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.fragment_set_init:
			Tools.showReinitDia(mActivity);
			break;
		case R.id.fragment_set_collect:
			UIHelper.ToastMessage(mActivity, "开发中...");
			break;
		case R.id.fragment_set_version:
			updateVersion();
			break;
		case R.id.fragment_set_question:
			startActivity(new Intent(mActivity, QuestionActivity.class));
			break;
		case R.id.fragment_set_about:
			startActivity(new Intent(mActivity, AboutMeActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * 更新版本
	 */
	private void updateVersion() {
		cpd = ControllerProgressDialog.show(mActivity);
		cpd.setText("检测中...");
		// Flag 1 tags this request; the result handlers here do not check the flag, since this is
		// the class's only request.
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET, XGConstant.checkVersionUrl, null, new MyRequestCallBack(this, 1));
	}
	
	@Override
	public void onSuccessResult(String str, int flag) {
		super.onSuccessResult(str, flag);
		// cpd was set by updateVersion; a result arriving without that call would hit a null
		// dialog.
		cpd.dismiss();
		VersionResult vr = VersionResult.parseToT(str, VersionResult.class);
		// Only a parsed result with code 0 and non-null data reaches Tools.getVersion; anything
		// else ends silently once the dialog is closed.
		if (XGConstant.objectNotNull(vr)) {
			if (vr.getCode() == 0) {
				if (vr.data != null) {
					VersionInfo vi = vr.data;
					Tools.getVersion(vi, mActivity, true);
				}
			}
		}
	}
	
	@Override
	public void onFaileResult(String str, int flag) {
		super.onFaileResult(str, flag);
		cpd.dismiss();
	}
}
