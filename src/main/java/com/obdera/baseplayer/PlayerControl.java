package com.obdera.baseplayer;

/**
 * 播放控制接口
 */
public interface PlayerControl {

    /**
     * 停止播放
     */
    void stop();
}
