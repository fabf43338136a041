/*
 * Slides in from the right over the video player, loads the episode list for one drama id from the
 * network and lays it out as a five-column grid. Tapping an episode saves progress on the current
 * one and starts the chosen URL. The constructor builds the views, hands itself to the activity
 * through setPoupup, shows a loading animation in place of the grid and sends a GET request whose
 * callback carries a popup flag. onSuccess parses the reply into a new movieList, refreshes the
 * grid and stops the animation.
 */
package com.lanmelor.movies.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lanmelor.movies.External;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.VideoPlayerActivity;
import com.lanmelor.movies.entitys.MovieList;
import com.lanmelor.movies.utils.AnimUtil;
import com.lanmelor.movies.utils.DensityUtil;
import com.lanmelor.movies.utils.MyRequestCallBack;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherMoviePopup extends PopupWindow implements VideoPlayerActivity.PopupInterface{
	LayoutInflater inflater;
	private int height,width;
	private GridView gv;
	private TextView title;
	private LinearLayout layout_anim;
	private ImageView iv_anim;
	private int spacing,itemWidth;
	
	private ArrayList<MovieList> movieList = new ArrayList<MovieList>();
	private VideoPlayerActivity context;
	private MyGridAdapter mAdapter;
	private External et;
	public OtherMoviePopup(final VideoPlayerActivity context, final String id) {
		super(context);
		this.height = DensityUtil.getScreenHeight(context);
		this.width = DensityUtil.getScreenWidth(context); 
		spacing = DensityUtil.dip2px(context, 10);
		// Five columns and six gaps: with width 1080 and spacing 30 pixels, (1080-180)/5 gives 180
		// pixels per cell.
		itemWidth = (width-spacing*6)/5;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_popup_other, null);
		layout_anim = (LinearLayout) view.findViewById(R.id.item_popup_otheranimlayout);
		iv_anim = (ImageView) view.findViewById(R.id.item_popup_otheranimimg);
		title = (TextView) view.findViewById(R.id.item_popup_othertitle);
		gv = (GridView) view.findViewById(R.id.item_popup_othergv);
		
		setContentView(view);
		// The popup is half the screen wide and as tall as its parent.
		setWidth(width/2);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		
		setFocusable(true);
		setAnimationStyle(R.style.animRight);
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(android.R.color.white));
		setBackgroundDrawable(dw);

		mAdapter = new MyGridAdapter();
		gv.setAdapter(mAdapter);
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				//先更新历史记录
				context.updateHistory(context.filename, context.mVideoView.getCurrentPosition());
				// This runs after updateHistory, so the progress of the episode being left is
				// recorded before the running XG task is stopped and playXG starts the new URL
				// from position 0.
				context.saveRecord();
				XGUtil.stopTask(context);
				String url = movieList.get(position).url;
				// id must be a decimal integer string, or parseInt throws here.
				context.playXG(url, 0, Integer.parseInt(id));
			}
		});
		view.findViewById(R.id.item_popup_othercancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		context.setPoupup(this);
		//显示动画
		gv.setVisibility(View.INVISIBLE);
		// The grid stays hidden behind the spinning image until onSuccess swaps them back.
		layout_anim.setVisibility(View.VISIBLE);
		AnimUtil.loadImgStart(iv_anim);
		//网络请求
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET, XGConstant.movieDrama+id, null, new MyRequestCallBack(context, XGConstant.flagPopupDrama));
	}
	
	@Override
	public void onSuccess(String response) {
		movieList = new ArrayList<MovieList>();
		try {
			JSONObject jo = new JSONObject(response);
			// count is read only as a check: if it is missing or not a number, getInt throws and
			// the rest of the parse is skipped.
			jo.getInt("count");
			
			//title
			String name = jo.getString("name");
			// Each element must carry string title and url fields, and the order in data becomes
			// the grid order.
			JSONArray ja = jo.getJSONArray("data");
			for (int i = 0; i < ja.length(); i++) {
				MovieList ml = new MovieList();
				JSONObject jso = ja.getJSONObject(i);
				ml.title = jso.getString("title");
				ml.url = jso.getString("url");
				movieList.add(ml);
			}
			title.setText(name);
			mAdapter.notifyDataSetChanged();
			gv.setVisibility(View.VISIBLE);
			layout_anim.setVisibility(View.INVISIBLE);
			AnimUtil.loadImgStop(iv_anim);
		} catch (JSONException e) {
			// On a parse error the loading animation keeps running and the grid stays hidden.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onFailer(String response) {
		
	}

	/**
	 * The adapter reads the outer movieList on each call, so replacing that field and then calling
	 * notifyDataSetChanged is enough to refresh it. getItem and getItemId both return the
	 * position.
	 */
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
			

			if (view == null) 
				view = inflater.inflate(R.layout.item_drawer_gv, null);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_popup_ll);
			// Layout params are set on every call, recycled views included, so each cell is
			// itemWidth wide.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemWidth, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			TextView tv = (TextView) view.findViewById(R.id.item_popup_tv);
			tv.setText(movieList.get(position).title);
			return view;
		}
	}
}
