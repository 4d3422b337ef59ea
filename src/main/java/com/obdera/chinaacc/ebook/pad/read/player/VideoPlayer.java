/*
 * Wraps an Android MediaPlayer as a BasePlayer. playUrl creates or resets the player, binds it to
 * the surface holder and prepares it asynchronously. The MediaPlayer callbacks then update the
 * shared playing, paused and prepared flags and forward events to playerListener. startPlayback,
 * pausePlayback and dragSeek act only while playing is true, which onPrepared sets. release and
 * onCompletion drop the MediaPlayer, and playUrl builds a new one afterwards.
 */
package com.obdera.chinaacc.ebook.pad.read.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.obdera.baseplayer.BasePlayer;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.player.entity.MediaItem;
import com.obdera.frame.log.Logger;
import com.obdera.frame.widget.ToastUtils;

import java.io.IOException;

/**
 * 视频播放器，采用系统MediaPlayer实现
 */
@SuppressWarnings("deprecation")
public class VideoPlayer extends BasePlayer implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnInfoListener {
	/** 是否要在seek之后恢复播放 */
	protected boolean resumeOnSeek = true;
	private MediaItem mediaItem;

	public VideoPlayer(Activity at, int playerType, MediaItem mediaItem) {
		super(at, playerType);
		this.activity = at;
		this.mediaItem = mediaItem;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("AVPlayUI", "onInfo" + what);
		// Buffering start and end reach the listener as 0 and 100 percent; an unknown info code
		// shows a network-check toast.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			ToastUtils.show(activity, activity.getString(R.string.player_load_net_check));
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (playerListener != null) {
				playerListener.onBufferingUpdate(0);
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (playerListener != null) {
				playerListener.onBufferingUpdate(100);
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Clears the paused flag that dragSeek sets while its seek is in flight.
		paused = false;

		if (playerListener != null) {
			playerListener.onSeekComplete();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A width of 0 means the size is not known yet, so no resize is done.
		if (width > 0)
			adjustVideoSize(width, height);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.error("AVPlayUI", "onError.........." + what);
		try {
			// An unknown error goes through release, and other codes reset, stop and release
			// directly. Either way the field ends null, and returning true marks the error
			// handled, so MediaPlayer does not also call onCompletion.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				release();
			} else {
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					try {
						mediaPlayer.stop();
					} catch (IllegalStateException ise) {
						Logger.error("AVPlayUI", ise.toString());
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		} catch (Exception e) {
			Logger.error("AVPlayUI", String.valueOf(e));
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.info("AVPlayUI", "onPrepared..........");
		playing = true;
		if (playerListener != null) {
			playerListener.onPrepared();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.info("AVPlayUI", "onCompletion..........");
		// release clears the flags only when a player exists; resetFlags clears them even if it
		// was already null.
		buffering = true;
		release();
		resetFlags();
		if (playerListener != null) {
			playerListener.onCompletion();// 播放完成
		}
	}

	public void setVolume(float floatValue) {

	}

	private MediaPlayer mediaPlayer;

	public void seekPosition(int seekPosition) {
		if (mediaPlayer != null) {
			// Targets of 0 or 1 ms, or at or past the duration, skip the seek but still resume or
			// consume the flag and post the delayed message.
			if (seekPosition > 1 && seekPosition < mediaPlayer.getDuration()) {
				mediaPlayer.seekTo(seekPosition);
			}
			if (resumeOnSeek) {
				startPlayback();
			} else {
				// A false resumeOnSeek suppresses only one resume and is then restored.
				resumeOnSeek = true;
			}
			mainHandler.sendEmptyMessageDelayed(131072, 10000L);
		}
	}

	public void dragSeek(int position) {
		if (playing && mediaPlayer != null && position >= 0) {
			paused = true;
			mediaPlayer.seekTo(position);
		}
	}

	public void startPlayback() {
		if (playing && mediaPlayer != null && !seeking) {
			prepared = true;
			mediaPlayer.start();
		}
	}

	public void pausePlayback() {
		if (playing && mediaPlayer != null) {
			prepared = false;
			mediaPlayer.pause();
		}
	}

	/**
	 * 释放播放器占用资源
	 */
	@Override
	public void release() {
		if (mediaPlayer != null) {
			// stop is called only when the playing flag is set, so it is skipped before
			// onPrepared.
			if (playing) {
				mediaPlayer.stop();
			}
			try {
				// 确保释放资源
				mediaPlayer.release();
			} catch (Exception e) {
				Logger.error("AVPlayUI", e.toString());
			}
			looping = false;
			paused = false;
			playing = false;
			prepared = false;
			mediaPlayer = null;
		}
		// Runs even when there was no player, as a hook for subclasses.
		onReleased();
	}

	public void onReleased() {

	}

	/**
	 * 播放器初始化
	 */
	public void resetPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			// 监听
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
		} else {
			// reset returns the player to the idle state so that playUrl can set a new data
			// source.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			} else
				mediaPlayer.reset();
		}
	}

	public void adjustVideoSize(int videoWidth, int videoHeight) {
		float videoProportion;
		float screenProportion;
		float videoProperty = (float) videoWidth / videoHeight;

		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

		videoProportion = (float) screenWidth / videoWidth;
		float videoProportionH = (float) screenHeight / videoHeight;
		screenProportion = (float) screenWidth / screenHeight;

		// Fits the video inside the screen and keeps its aspect ratio. With a 1920x1080 screen
		// (1.78) and a 640x480 video (1.33), the screen is wider, so both sides scale by 1080/480
		// = 2.25 to 1440x1080. A 1280x800 screen with a 640x360 video scales by width, 2.0, to
		// 1280x720.
		if (screenProportion > videoProperty) {
			videoHeight = (int) (videoHeight * videoProportionH);
			videoWidth = (int) (videoWidth * videoProportionH);
		} else {
			videoHeight = (int) (videoHeight * videoProportion);
			videoWidth = (int) (videoWidth * videoProportion);
		}

		ViewGroup.LayoutParams ps = surfaceView.getLayoutParams();
		ps.width = videoWidth;
		ps.height = videoHeight;
		surfaceView.setLayoutParams(ps);
		Logger.info("AVPlayUI", "onVideoSizeChanged..........");
	}

	public void playUrl(String videoPath) {
		// The exceptions below are only printed, so a rejected path leaves the player reset and
		// not preparing.
		resetPlayer();
		try {
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getDuration() {
		// Without a player, duration and position both read as 0.
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void resetFlags() {
		prepared = false;
		playing = false;
		paused = false;
	}

}
