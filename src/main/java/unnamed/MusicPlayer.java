/*
 * Plays one MIDI resource at a time, chosen by track number, with a volume that can fade in and
 * out. play closes any current player, builds a new one, sets its loop count and starting volume,
 * and starts it. setVolume maps a level to a target volume and either applies it at once or starts
 * a fade. fadeStep must be called repeatedly to move the volume, and it closes the player when a
 * fade-out asked for by stopPlayer reaches zero. As the player listener, playerUpdate clears the
 * track state when the current player ends, stops or closes.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

    private Player player = null;
    private VolumeControl volumeControl = null;
    /**
     * Volume chosen by setVolume, from 0 to 100. New tracks start at this value or fade up to it.
     */
    private int targetVolume = 0;
    /**
     * Level last sent to the volume control; fadeStep moves it towards volumeGoal.
     */
    private int currentVolume = 0;
    private int volumeGoal = 0;
    /**
     * Set to -1 after a stop or end. play compares it, with loopCount and trackFlags, to decide
     * whether a call can be skipped.
     */
    private int currentTrack = 0;
    private int loopCount = 0;
    /**
     * 0 means no fade, 1 means fading up and 2 means fading down, as read by fadeStep.
     */
    private int fadeState = 0;
    /**
     * Bit 1 fades a new track in from silence, and bit 2 makes stopPlayer fade out rather than
     * close at once. The field is -1 while no track is recorded.
     */
    private int trackFlags = 0;
    private boolean closeAfterFade = false;
    /**
     * When true, play returns without starting anything.
     */
    public boolean disabled;
    public static final byte trackOptionBits[] = {
        0, 2, 2, 2, 4, 4, 4, 4
    };

    public final void stopPlayer(boolean now) {
        try{
            if (player != null){
                // Unless now is set, a track played with flag value 2 fades out instead, when it is
                // not silent already. fadeStep closes it once the volume reaches zero.
                if (now || (trackFlags & 2) == 0 || currentVolume == 0){
                    // A started player is stopped before close. Stopping leaves it PREFETCHED, so
                    // the deallocate step below also runs for a playing track.
                    if (player.getState() == Player.STARTED){
                        player.stop();
                    }
                    if (player.getState() == Player.PREFETCHED){
                        player.deallocate();
                    }
                    player.close();
                    volumeControl = null;
                    player = null;
                    // These resets match playerUpdate, so a later play of the same track is not
                    // skipped.
                    currentTrack = -1;
                    loopCount = 0;
                    trackFlags = -1;
                    closeAfterFade = false;
                } else {
                    // Fade out first, the player is closed when the volume reaches zero
                    closeAfterFade = true;
                    volumeGoal = 0;
                    fadeState = 2;
                }
            }
        }catch(Exception e){}
    }

    /**
     * Moves currentVolume by 8 per call towards volumeGoal and clamps it at the goal, which ends
     * the fade. For example, a fade from 0 up to 50 passes 8, 16, 24, 32, 40 and 48, then 56 is
     * clamped to 50, taking seven calls.
     */
    public final void fadeStep() {
        try{
            switch (fadeState) {
                default:
                    break;

                case 1:
                    if (currentVolume < volumeGoal) {
                        currentVolume += 8;

                        if (currentVolume >= volumeGoal) {
                            currentVolume = volumeGoal;
                            fadeState = 0;
                        }

                        if (volumeControl != null) {
                            volumeControl.setLevel(currentVolume);
                        }
                    }
                    break;

                case 2:
                    if (currentVolume > volumeGoal) {
                        currentVolume -= 8;

                        if (currentVolume <= volumeGoal) {
                            currentVolume = volumeGoal;
                            fadeState = 0;
                            // The delayed close from stopPlayer happens here. stopPlayer clears
                            // volumeControl, so the setLevel below is skipped.
                            if (closeAfterFade) {
                                trackFlags = 0;
                                stopPlayer(true);
                            }
                        }

                        if (volumeControl != null) {
                            volumeControl.setLevel(currentVolume);
                        }
                    }
                    break;
            }
        }catch(Exception e){}
    }

    /**
     * True only while a player exists and reports STARTED; a runtime failure counts as not
     * playing.
     */
    public final boolean isPlaying(){
    	try {
    		if(player==null)return false;
    		if(player.getState()==Player.STARTED)return true;
    		return false;
    	} catch ( RuntimeException re ) {
    		return false;
    	}
    }

    /**
     * Maps levels 1 to 5 onto 30, 50, 70, 88 and 100, and any other level, zero or negative
     * included, onto 0. With now set the level applies at once and cancels any fade; otherwise
     * fadeTo starts one, so level 3 from a current 30 fades up to 70.
     */
    public final void setVolume(int level, boolean now) {
        switch (level) {
            default:
                targetVolume = 0;
                break;

            case 1:
                targetVolume = 30;
                break;

            case 2:
                targetVolume = 50;
                break;

            case 3:
                targetVolume = 70;
                break;

            case 4:
                targetVolume = 88;
                break;

            case 5:
                targetVolume = 100;
                break;
        }

        try {
            if (now) {
                if (volumeControl != null) {
                    volumeControl.setLevel(targetVolume);
                }
                currentVolume = targetVolume;
                fadeState = 0;
            } else {
                fadeTo(targetVolume);
            }
        }
        catch(Exception e){}
    }

    /**
     * Sets the goal and direction only when a volume control exists. With no control, or with the
     * volume already at the goal, fadeState keeps its old value.
     */
    private void fadeTo(int volume) {
        if(volumeControl != null){
            targetVolume = volume;
            volumeGoal = targetVolume;
            if(targetVolume > currentVolume){
                fadeState = 1;
            } else if(targetVolume < currentVolume) {
                fadeState = 2;
            }
        }
    }

    /**
     * Accepts tracks 1 to 7. A call is skipped only when the same track is already looping without
     * end (count -1) with the same flags; any other call closes the old player at once and
     * restarts.
     */
    public final void play(int track, int flags, int repeatCount) {
        try {
            if (this.disabled || track < 1 || track > 7 ||
                    (currentTrack == track && repeatCount == loopCount && loopCount == -1 && flags == trackFlags)) {
                return;
            }
            stopPlayer(true);
            // Track 3, for example, loads the resource "/3.mid".
            player = Manager.createPlayer( getClass().getResourceAsStream( "/" + track + ".mid" ), "audio/midi" );
            if(player.getState() == Player.UNREALIZED)player.realize();
            if(player.getState() == Player.REALIZED)player.prefetch();
            player.addPlayerListener( this );
            player.setLoopCount( repeatCount );
            // The result may be null; every setLevel call checks for that, and fadeTo then does
            // nothing.
            volumeControl = (VolumeControl) player.getControl( "VolumeControl" );

            trackFlags = flags;
            // Flag bit 1 starts silent and relies on fadeStep to rise to targetVolume; otherwise
            // the track starts at targetVolume.
            if ((trackFlags & 1) != 0) {
                currentVolume = 0;
                volumeGoal = targetVolume;
                fadeState = 1;
            } else {
                volumeGoal = currentVolume = targetVolume;
                fadeState = 0;
            }

            if (volumeControl != null) {
                volumeControl.setLevel(currentVolume);
            }
            player.start();
            // Recorded only after start succeeds, so a failed start does not record this track for
            // the skip test.
            currentTrack = track;
            loopCount = repeatCount;
        }catch(Exception e) {}
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try{
            // An end or stop of the current player clears the track state so the same track can be
            // played again; late events of a player already replaced are ignored.
            if (player == this.player && (event == PlayerListener.CLOSED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)) {
                currentTrack = -1;
                loopCount = 0;
                trackFlags = -1;
            }
        }catch(Exception e) {}
    }


}
