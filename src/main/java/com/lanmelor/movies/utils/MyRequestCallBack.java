/*
 * Adapts an xUtils string request callback to SuccessResult. It passes back the response body or
 * the failure message, together with the flag given at construction, so a page that sends several
 * requests can tell the replies apart.
 */
package com.lanmelor.movies.utils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 把请求结果连同请求标识交给页面
 */
public class MyRequestCallBack extends RequestCallBack<String> {
	private SuccessResult sr;
	private int flag;

	public MyRequestCallBack(SuccessResult sr, int flag) {
		this.sr = sr;
		this.flag = flag;
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		sr.onSuccessResult(responseInfo.result, flag);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		// Only the message string is passed on; the HttpException itself is dropped.
		sr.onFaileResult(msg, flag);
	}

	public interface SuccessResult {
		void onSuccessResult(String result, int flag);

		void onFaileResult(String result, int flag);
	}
}
