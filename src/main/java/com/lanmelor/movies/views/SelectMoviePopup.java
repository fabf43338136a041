/*
 * Slides up a half-height popup that shows the movies passed in as a five-column grid titled with
 * name. Tapping one that has a URL queues it for download through et. The list is kept as given,
 * not copied, and the adapter reads it on each call. With type 1 the cancel button is hidden;
 * otherwise it closes the popup and moves MainActivity's pager to index 2, while the outer layout
 * only closes it.
 */
package com.lanmelor.movies.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmelor.movies.External;
import com.lanmelor.movies.MainActivity;
import com.lanmelor.movies.R;
import com.lanmelor.movies.entitys.MovieList;
import com.lanmelor.movies.utils.DensityUtil;
import com.lanmelor.movies.utils.UIHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SelectMoviePopup extends PopupWindow{
	LayoutInflater inflater;
	private int height,width;
	private GridView gv;
	private int spacing,itemWidth;
	private ArrayList<MovieList> movieList = new ArrayList<MovieList>();
	private Activity context;
	private External et;
	private int type;
	public SelectMoviePopup(final Activity context,ArrayList<MovieList> list,final External et,String name,int type) {
		super(context);
		this.type = type;
		this.movieList = list;
		this.et = et;
		this.height = DensityUtil.getScreenHeight(context);
		this.width = DensityUtil.getScreenWidth(context); 
		spacing = DensityUtil.dip2px(context, 10);
		// Each cell gets a fifth of the width left after six gaps of spacing.
		itemWidth = (width-spacing*6)/5;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_popup_movie, null);
		TextView title = (TextView) view.findViewById(R.id.item_popup_title);
		title.setText(name);
		gv = (GridView) view.findViewById(R.id.item_popup_gv);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// The popup is full width and half the screen height.
		setHeight(height/2);
		
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(android.R.color.white));
		setBackgroundDrawable(dw);

		gv.setAdapter(new MyGridAdapter());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					String url = movieList.get(position).url;
					// A null or empty url shows a toast and queues nothing.
					if (url == null || url.equals("")) {
						UIHelper.ToastMessage(context, "url地址错误");
						return;
					}
					// addDownMovie declares UnsupportedEncodingException, which is caught and only
					// printed.
					et.addDownMovie(movieList.get(position).url);  //添加下载任务
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		
		Button btn = (Button) view.findViewById(R.id.item_popup_cancel);
		if (type == 1) {
			btn.setVisibility(View.GONE);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host must be a MainActivity, since mViewPager is reached through this cast.
				final MainActivity mActivity = (MainActivity) context;
				dismiss();
				// onClick already runs on the UI thread, so runOnUiThread runs the page change at
				// once, after dismiss.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.mViewPager.setCurrentItem(2);
					}
				});
			}
		});
		// The surrounding layout closes the popup without changing the page, whatever type is.
		view.findViewById(R.id.item_popup_layoutcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	class MyGridAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return movieList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Width is reapplied on every call, recycled cells included, so each cell is itemWidth
			// wide.
			if (view == null) 
				view = inflater.inflate(R.layout.item_popup_gv, null);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_popup_ll);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			TextView tv = (TextView) view.findViewById(R.id.item_popup_tv);
			tv.setText(movieList.get(position).title);
			return view;
		}
	}
}
