/*
 * Collects feedback text plus optional email and QQ fields and posts them as a form to the
 * feedback address. The activity is the result target of MyRequestCallBack, so the outcome arrives
 * in onSuccessResult or onFaileResult. Success thanks the user and closes the page. Failure only
 * shows a message and keeps the typed text for another try.
 */
package com.lanmelor.movies;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lanmelor.movies.utils.MyRequestCallBack;
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGConstant;

/**
 * 意见反馈
 */
public class QuestionActivity extends BaseActivity {
	private EditText et_content, et_email, et_qq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		et_content = (EditText) findViewById(R.id.activity_question_content);
		et_email = (EditText) findViewById(R.id.activity_question_email);
		et_qq = (EditText) findViewById(R.id.activity_question_qq);
		findViewById(R.id.activity_question_back).setOnClickListener(this);
		findViewById(R.id.activity_question_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_question_back:
			finish();
			break;
		case R.id.activity_question_submit:
			String content = et_content.getText().toString().trim();
			// Content is trimmed first, so input of only spaces counts as empty and no request is
			// sent.
			if (content.length() == 0) {
				UIHelper.ToastMessage(this, "请输入反馈内容");
				return;
			}
			RequestParams params = new RequestParams();
			params.addBodyParameter("content", content);
			// Email and QQ are optional and are sent even when empty.
			params.addBodyParameter("email", et_email.getText().toString().trim());
			params.addBodyParameter("qq", et_qq.getText().toString().trim());
			// Flag 0 is passed back with the result, but neither handler reads it.
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, XGConstant.questionUrl, params,
					new MyRequestCallBack(this, 0));
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccessResult(String result, int position) {
		UIHelper.ToastMessage(this, "提交成功, 谢谢您的反馈");
		finish();
	}

	@Override
	public void onFaileResult(String result, int position) {
		UIHelper.ToastMessage(this, "提交失败, 请稍后再试");
	}
}
