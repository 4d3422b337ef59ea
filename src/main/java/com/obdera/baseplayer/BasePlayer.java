/*
 * Abstract base for video players: it keeps shared playback state flags and fires a position tick
 * about once a second while playback is active. The constructor starts a java.util.Timer whose
 * ProgressTask runs on the timer's own thread. Each tick checks the flags and, when playing,
 * prepared and not paused, posts message 4096 to a main-looper Handler. That handler calls
 * playerListener.onPositionUpdate on the UI thread. Subclasses set the flags, and release stops
 * playback before cancelling the timer.
 */
package com.obdera.baseplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obdera.baseplayer.listener.PlayerListener;

import java.util.Timer;
import java.util.TimerTask;

/****************************************************************************
 * 播放器基类，定义播放控制相关接口
 *
 ****************************************************************************/
public abstract class BasePlayer implements PlayerControl {

    protected Activity activity;
    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;
    protected PlayerListener playerListener;
    private String tag = "BasePlayer";
    protected boolean ready = false;
    protected int playerType = 0;
    protected int seekPosition = -1;
    protected float playbackSpeed = 1.0f;
    protected String videoPath = "";
    // 播放器状态
    protected boolean playing = false;
    protected boolean prepared = false;
    protected boolean paused = false;
    protected boolean buffering = false;
    protected boolean completed = false;
    protected boolean error = false;
    protected boolean looping = false;
    protected boolean seeking = false;
    protected float volume = -1.0f;
    // 当前进度计时器
    protected Timer timer;
    protected TimerTask progressTask;
    // 当前位置
    protected Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4096:
                    if (playerListener != null) {
                        playerListener.onPositionUpdate();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Ticks start here, before any subclass code sets up the player, but they do nothing until a
     * subclass sets playing and prepared to true.
     */
    public BasePlayer(Activity activity, int playerType) {
        this.activity = activity;
        this.playerType = playerType;
        startTimer();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPlayerListener(PlayerListener l) {
        this.playerListener = l;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    /**
     * 开启计时器
     */
    private void startTimer() {
        // Keeps a second call from scheduling another task on the same timer.
        if (progressTask == null) {
            progressTask = new ProgressTask();
            if (timer == null) {
                timer = new Timer();
            }
            // First run after 1000 ms, then every 1000 ms measured from the end of the previous
            // run (Timer.schedule uses fixed-delay repetition).
            timer.schedule(progressTask, 1000, 1000);
        }
    }

    /**
     * startTimer is private and only the constructor calls it, so a released instance never ticks
     * again.
     */
    public void release() {
        stop();
        stopTimer();
    }

    /**
     * 停止播放；子类可覆盖以停止各自的播放器
     */
    public void stop() {
        playing = false;
    }

    /**
     * 停止计时器
     */
    protected void stopTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        // A cancelled java.util.Timer cannot schedule new tasks, so the field is cleared rather
        // than kept for reuse.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Reads the flags on the timer thread each second; a paused, stopped or unprepared
            // player sends no message, so the listener hears nothing.
            if (playing && prepared && !paused) {
                mainHandler.sendEmptyMessage(4096);
            }
        }
    }



}
