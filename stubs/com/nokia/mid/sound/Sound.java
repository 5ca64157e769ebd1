// Stand-in for the phone's tone player (Nokia UI API), a device that no registry serves: it keeps
// the player's state and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    /**
     * This plays nothing and stays playing until stop(), unlike a phone, where a finished tune
     * ends playback by itself.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(Object listener) {
    }
}
