/*
 * Callbacks a player uses to report position, buffering, seek, prepare and completion events.
 */
package com.obdera.baseplayer.listener;

/**
 * 播放器状态回调，均在主线程调用
 */
public interface PlayerListener {

    /** 播放进度更新（每秒一次） */
    void onPositionUpdate();

    /** 缓冲进度，0 开始缓冲，100 缓冲结束 */
    void onBufferingUpdate(int percent);

    void onSeekComplete();

    void onPrepared();

    void onCompletion();
}
