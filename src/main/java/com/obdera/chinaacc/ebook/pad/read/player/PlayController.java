/*
 * Full-screen activity that plays one video on a SurfaceView through VideoPlayer. Playback is
 * started from surfaceCreated; once the player reports it is prepared, onPrepared sets up the seek
 * bar and either starts or seeks to a saved position. Player callbacks keep the seek bar, time
 * text and buffering indicator current. surfaceDestroyed releases the player after noting the
 * position if it was playing, so a recreated surface plays the URL again and returns there. The
 * back key and back button open an ExitPopup whose exit and cancel buttons route back through
 * onClick.
 */
package com.obdera.chinaacc.ebook.pad.read.player;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.baseplayer.listener.PlayerListener;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.read.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.pad.read.player.popup.ExitPopup;
import com.obdera.chinaacc.ebook.pad.read.player.utils.PlayerAnimator;
import com.obdera.frame.widget.ToastUtils;

/**
 * 正文中视频的播放界面
 * <p>
 * Intent参数 "video": MediaItem, url为本地文件路径或网络地址, title为标题。
 * 点击画面显示或隐藏控制栏; 返回键弹出退出确认。界面不可见时记下播放位置, 回来后从该位置继续。
 */
public class PlayController extends AppBaseActivity implements SurfaceHolder.Callback, PlayerListener {

	/**
	 * Read from the Intent in loadExtras and used later by findViews and surfaceCreated.
	 */
	private MediaItem mediaItem;
	private VideoPlayer player;
	private SurfaceView surfaceView;
	private View headerView;
	private View footerView;
	private View bufferView;
	private Button playButton;
	private Button backButton;
	private SeekBar seekBar;
	private TextView titleText;
	private TextView timeText;
	private TextView durationText;
	private PlayerAnimator animator;
	private ExitPopup exitPopup;
	/** 控制栏是否显示 */
	private boolean controlsShown = true;
	/** 画面销毁前的播放位置(毫秒), 重新开始播放后跳到这里 */
	private int savedPosition = 0;

	@Override
	protected void loadExtras() {
		mediaItem = (MediaItem) getIntent().getSerializableExtra("video");
	}

	@Override
	protected void setContentLayout() {
		// requestWindowFeature must be called before setContentView, as Android requires, or it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.play_controller);
	}

	@Override
	protected void initData() {
		// findViews uses player and animator, so initData must run before findViews.
		player = new VideoPlayer(this, 0, mediaItem) {
			@Override
			public void release() {
				super.release();
				// 离开界面时停掉进度计时器
				if (isFinishing()) {
					// The timer is stopped only when the activity is finishing; a release caused
					// by the surface going away while the activity stays open leaves it running.
					stopTimer();
				}
			}
		};
		player.setPlayerListener(this);
		animator = new PlayerAnimator();
	}

	@Override
	protected void findViews() {
		surfaceView = (SurfaceView) findViewById(R.id.player_surface);
		headerView = findViewById(R.id.player_header);
		footerView = findViewById(R.id.player_footer);
		bufferView = findViewById(R.id.player_buffer);
		playButton = (Button) findViewById(R.id.player_play);
		backButton = (Button) findViewById(R.id.player_back);
		seekBar = (SeekBar) findViewById(R.id.player_seek);
		titleText = (TextView) findViewById(R.id.player_title);
		timeText = (TextView) findViewById(R.id.player_time);
		durationText = (TextView) findViewById(R.id.player_duration);
		titleText.setText(mediaItem != null ? mediaItem.getTitle() : "");
		player.setSurfaceView(surfaceView);
		// The header, play button and footer are bound here so the surface click can hide and show
		// them together.
		animator.bindViews(headerView, playButton, footerView);
	}

	@Override
	protected void setListeners() {
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnClickListener(this);
		playButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					// Only drags by the user update the time text; progress is in milliseconds and
					// is shown in seconds.
					timeText.setText(AppUtils.formatDuration(progress / 1000));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// The seek happens only when the drag ends, at the bar's millisecond progress.
				player.seekPosition(bar.getProgress());
				playButton.setText("暂停");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The same click handler also serves the popup's bt_exit and bt_cancel, because ExitPopup
		// is created with this activity as its listener.
		if (v.getId() == R.id.player_surface) {
			if (controlsShown) {
				animator.hideControls();
			} else {
				animator.showControls();
			}
			// Flipped after the animation call, so the next tap does the opposite.
			controlsShown = !controlsShown;
		} else if (v.getId() == R.id.player_play) {
			// The button label only changes here and in the seek and prepared callbacks; it is not
			// read back from the player.
			if (player.isPrepared()) {
				player.pausePlayback();
				playButton.setText("播放");
			} else {
				player.startPlayback();
				playButton.setText("暂停");
			}
		} else if (v.getId() == R.id.player_back) {
			showExitPopup();
		} else if (v.getId() == R.id.bt_exit) {
			exitPopup.dismiss();
			finish();
		} else if (v.getId() == R.id.bt_cancel) {
			exitPopup.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitPopup();
			// Returning true consumes the back key, so the activity only closes through the
			// popup's exit button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitPopup() {
		// The popup is built on first use and reused after that.
		if (exitPopup == null) {
			exitPopup = new ExitPopup(this, this);
		}
		exitPopup.showAtLocation(surfaceView, android.view.Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without a URL, only a toast is shown; the buffering view stays hidden and nothing plays.
		if (mediaItem == null || mediaItem.getUrl() == null) {
			ToastUtils.show(this, getString(R.string.player_load_net_check));
			return;
		}
		bufferView.setVisibility(View.VISIBLE);
		player.setSurfaceHolder(holder);
		player.playUrl(mediaItem.getUrl());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The position is saved only while playing; a paused video restarts from the beginning
		// when the surface returns.
		if (player.isPlaying()) {
			savedPosition = player.getCurrentPosition();
		}
		player.release();
	}

	@Override
	protected void release() {
		if (exitPopup != null && exitPopup.isShowing()) {
			exitPopup.dismiss();
		}
		// The player may already have been released by surfaceDestroyed, so this can be a second
		// release call.
		player.release();
	}

	// ----------------------------播放器回调(主线程)----------------------------

	@Override
	public void onPositionUpdate() {
		// Called on the main thread, so the views are updated directly.
		int position = player.getCurrentPosition();
		seekBar.setProgress(position);
		timeText.setText(AppUtils.formatDuration(position / 1000));
	}

	@Override
	public void onBufferingUpdate(int percent) {
		// Any value below 100 shows the buffering view; 100 hides it.
		bufferView.setVisibility(percent < 100 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSeekComplete() {
		bufferView.setVisibility(View.GONE);
	}

	@Override
	public void onPrepared() {
		// The seek bar max is the duration in milliseconds, matching the progress values used
		// everywhere else.
		bufferView.setVisibility(View.GONE);
		int duration = player.getDuration();
		seekBar.setMax(duration);
		durationText.setText(AppUtils.formatDuration(duration / 1000));
		playButton.setText("暂停");
		// A saved position is used once and then reset to 0, so a later prepare starts normally.
		if (savedPosition > 0) {
			player.seekPosition(savedPosition);
			savedPosition = 0;
		} else {
			player.startPlayback();
		}
	}

	@Override
	public void onCompletion() {
		// 播放完成
		finish();
	}
}
