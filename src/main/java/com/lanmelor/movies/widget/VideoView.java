/*
 * Drives a MediaPlayer that setVideoURI creates, drawn on this view's surface, which is attached
 * whichever of player and surface comes first. Pending actions are applied in onPrepared with the
 * seek before the start, and pause cancels a pending start. Buffering state goes to the optional
 * indicator view and to the VideoPlayerInterface, and the buffered percent goes to the seek bar's
 * secondary progress. Detaching from the window releases the player; after that the query methods
 * answer as if unprepared.
 */
package com.lanmelor.movies.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 播放本地 P2P 地址的 SurfaceView. 准备好之前的 start 和 seekTo 在准备好后生效.
 * It has the methods of VideoPlayerActivity.MediaPlayerControl but cannot name that interface:
 * VideoPlayerActivity implements VideoView.VideoPlayerInterface, and javac rejects the cycle.
 */
public class VideoView extends SurfaceView {
	private static final String TAG = "VideoView";
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Guards the player calls that need a prepared player. It is set only in onPrepared and
	 * cleared by a new URI or a release.
	 */
	private volatile boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	/**
	 * Pending seek in milliseconds; getCurrentPosition also reports it before preparation.
	 */
	private long mSeekWhenPrepared = 0;
	private int mBufferPercentage = 0;
	private VideoPlayerInterface mPlayerInterface;
	private View mBufferingIndicator;
	private SeekBar mSeekBar;
	private String mFileName;
	private boolean mIsUpdate = true;
	/**
	 * Remembered so that a VideoPlayerInterface set later can be told buffering is already
	 * showing.
	 */
	private boolean mBuffering = false;

	public interface VideoPlayerInterface {
		void showBufferMsg(boolean isShow);
	}

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				if (mMediaPlayer != null) {
					// Covers a surface that appears after setVideoURI; setVideoURI covers the
					// opposite order.
					mMediaPlayer.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Cleared so that a later setVideoURI does not attach a destroyed surface.
				mSurfaceHolder = null;
			}
		});
	}

	public void setPlayerInterface(VideoPlayerInterface playerInterface) {
		mPlayerInterface = playerInterface;
		// 播放页在 setVideoURI 之后才设置, 此时可能已在缓冲
		if (mBuffering) {
			mPlayerInterface.showBufferMsg(true);
		}
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public void setIsUpdate(boolean isUpdate) {
		mIsUpdate = isUpdate;
	}

	public void setMediaBufferingIndicator(View bufferingIndicator, SeekBar seekBar, TextView startTime, TextView endTime) {
		mBufferingIndicator = bufferingIndicator;
		mSeekBar = seekBar;
	}

	public void setVideoURI(Uri uri) {
		mPrepared = false;
		showBuffering(true);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mPrepared = true;
					showBuffering(false);
					if (mSeekWhenPrepared > 0) {
						// The seek runs before the start, so after seekTo(90000) playback begins
						// at 90000 ms.
						mp.seekTo((int) mSeekWhenPrepared);
					}
					if (mStartWhenPrepared) {
						mp.start();
					}
				}
			});
			mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						showBuffering(true);
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						showBuffering(false);
					}
					// Returning true marks every info event as handled.
					return true;
				}
			});
			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mBufferPercentage = percent;
					if (mIsUpdate && mSeekBar != null) {
						// Scaled by 10, so 45% buffered sets a secondary progress of 450.
						mSeekBar.setSecondaryProgress(percent * 10);
					}
				}
			});
			mMediaPlayer.setDataSource(getContext(), uri);
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			// prepareAsync returns without waiting; onPrepared finishes the setup.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + mFileName + ": " + uri, e);
		}
	}

	private void showBuffering(boolean show) {
		mBuffering = show;
		if (mBufferingIndicator != null) {
			mBufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (mPlayerInterface != null) {
			mPlayerInterface.showBufferMsg(show);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 离开播放页时停止播放
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			// Cleared so later calls see an unprepared view and do not touch the released player.
			mPrepared = false;
		}
	}

	public void start() {
		if (mPrepared) {
			mMediaPlayer.start();
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		if (mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// This also cancels a start recorded before preparation.
		mStartWhenPrepared = false;
	}

	public int getDuration() {
		// Returns -1 while the duration is not yet known.
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : (int) mSeekWhenPrepared;
	}

	public void seekTo(long pos) {
		if (mPrepared) {
			mMediaPlayer.seekTo((int) pos);
		} else {
			mSeekWhenPrepared = pos;
		}
	}

	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}
}
