/*
 * Keeps one ExoPlayer per string id in a process-wide singleton so audio bubbles can be rebound to
 * views without losing their player. A caller first calls attachPlayer for an id, which creates or
 * reuses that id's player. After that, playAudio and setPlaybackSpeed act on it. playAudio pauses
 * every other player first. releasePlayers frees them all and empties the map.
 */
package app.chat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayerManager {

    private static AudioPlayerManager instance;
    private Context context;
    private Map<String, ExoPlayer> players;

    private AudioPlayerManager(Context context){
        this.context = context;
        this.players = new HashMap<>();

    }

    /**
     * The context passed on the first call is kept and used to build every later player; contexts
     * passed on later calls are ignored.
     */
    public static AudioPlayerManager getInstance(Context context){
        if(instance == null) instance = new AudioPlayerManager(context);
        return instance;
    }

    /**
     * Reusing the stored player when the id is known lets a recycled view pick up the same
     * playback position and state instead of starting over.
     */
    public void attachPlayer(String id , PlayerView view){

        if(players.containsKey(id)) {
            view.setPlayer(players.get(id));

        }else { // attach new player

           ExoPlayer player = new ExoPlayer.Builder(context).build();

           // setup player
            view.setPlayer(player);
            players.put(id , player);
        }
    }

    /**
     * Unknown ids are ignored. PlaybackParameters(speed) changes only speed, so for example 1.5f
     * plays 50% faster with default pitch.
     */
    public void setPlaybackSpeed(String id, float speed){

        ExoPlayer player = players.get(id);
        if(player != null) player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    /**
     * Nothing happens if attachPlayer was never called for this id.
     */
    public void playAudio(String id , byte[] filePath){

        // Pausing first means starting one id stops any other player started through this manager.
        pauseAll();

        ExoPlayer player = players.get(id);

        if(player != null){

            if (player.getPlaybackState() == 1) { // idle

                ByteArrayDataSource dataSource = new ByteArrayDataSource(filePath);

                // The factory hands back the same in-memory source, so the bytes are played
                // directly. Uri.EMPTY only fills the MediaItem, since no location is read.
                ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(
                        () -> dataSource
                );

                // set media and prepare
                player.setMediaSource(sourceFactory.createMediaSource(MediaItem.fromUri(Uri.EMPTY)));
                player.prepare();
            }else if (player.getPlaybackState() == 4) { // ended
                player.seekTo(0L);
            }


            // From buffering or ready states this simply resumes; after the branches above it
            // restarts from idle or from the end.
            player.setPlayWhenReady(true);
        }
    }

    public void pauseAll(){
        for(ExoPlayer player : players.values()){
            if(player != null) player.setPlayWhenReady(false);
        }
    }

    public void releasePlayers(){
        if(players != null) {
            // Logged at error level with this tag on every call, even when the map is already
            // empty.
            Log.e("SingletonAudioPlayer", "Audio Player cleared!");
            // Releases each player and drops map entries, so the next attachPlayer for any id builds a fresh player.
            for(ExoPlayer player : players.values()){
                if(player != null) player.release();
            }
            players.clear();
        }
    }


}
