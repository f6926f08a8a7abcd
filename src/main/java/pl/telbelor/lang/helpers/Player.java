/*
 * Plays audio through MediaPlayer instances held in static state, along several independent paths.
 * play2 and play3 reuse a single player, mp, and replace it on each call. playAlt makes a fresh
 * player per call and tracks it in mpSet so that stop2 can stop them all, while playAsset plays a
 * packaged asset on its own player. prepare, prepare2, play and playandstop share playerMap, which
 * holds one player per URL, and prepared, which records whether that player has finished
 * preparing. release tears down mp and every playerMap player and empties both maps.
 */
package pl.telbelor.lang.helpers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Player {

    private static HashSet<MediaPlayer> mpSet = new HashSet<MediaPlayer>();
    static MediaPlayer mp;
    /**
     * Maps a space-encoded URL to its MediaPlayer. playandstop removes an entry when its playback
     * completes or errors, and release removes them all.
     */
    static HashMap playerMap = new HashMap();
    /**
     * Per URL: true once its player has prepared, false when play was requested before that, and
     * absent when neither has happened.
     */
    static HashMap prepared = new HashMap();
    /**
     * Lowered by one on completion or error and held at zero or above. On completion a value of 2
     * drops straight to 0, and release resets it to 0.
     */
    static int bf = 0;
    static String bf1 = "bf1";
    static String bf2 = "bf2";
    private class ToastRunnable implements Runnable  {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run(){
        }
    }

    /**
     * The single player used by playAsset; it is created when the class loads and replaced on
     * every call.
     */
    static MediaPlayer assetPlayer=new MediaPlayer();

    public static void play2(String url, Context context) {
        try {
            final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            final int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A muted music stream skips playback. If reading the volume throws, playback goes
            // ahead anyway.
            if (volume == 0) {
                System.out.println("silent");
                return;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        play3(url, 1.0f);
    }

    public static void play3(String url, float volume) {
        try {
            // Only one player is kept in mp. Any earlier one is stopped if playing, then released
            // before a new one is made, so a new call cuts off the earlier sound.
            if (mp == null) {
                mp = new MediaPlayer();
            } else {

                try {
                    if (mp.isPlaying()) mp.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mp.release();
                mp = new MediaPlayer();
            }
            // Only spaces are encoded, e.g. "a b.mp3" becomes "a%20b.mp3"; all other characters
            // pass through unchanged.
            url = url.replaceAll(" ", "%20");

            mp.setVolume(volume, volume);
            mp.setDataSource(url);
            mp.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }

            });
            // prepareAsync returns at once, and playback begins later in onPrepared.
            mp.prepareAsync();
            mp.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }

            });
        } catch (Exception e) {
            Log.e("Player.java", "Error playing audio resource", e);
        }
    }

    public static void playAlt(String url) {
        try {
            final MediaPlayer player = new MediaPlayer();
            url = url.replaceAll(" ", "%20");
            player.setDataSource(url);
            player.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mpSet.remove(mp);
                    mp.stop();
                    mp.release();

                }

            });
            player.prepareAsync();
            // Tracked until it completes, so that stop2 can still reach players that are running.
            mpSet.add(player);
            player.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }

            });
        } catch (IOException e) {
            Log.e("Player.java", "Error playing audio resource", e);
        }
    }
    /**
     * Stops and releases every tracked player, then forgets them all. The release runs even when
     * stop throws.
     */
    static void stop2()
    {
        for (MediaPlayer player : mpSet) {
            if (player != null) {
                try {
                    player.stop(); // throws while the player is still preparing
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player.release();
            }
        }
        mpSet.clear();
    }

    public static void prepare(final String url) {
        // Runs prepare2 off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                prepare2(url);
                return null;
            }
        }.execute(null, null, null);
    }
    /**
     * Creates a player for a URL and starts preparing it, so that a later playandstop finds it in
     * playerMap. A URL that already has a player is left alone. On an exception other than the two
     * caught first, every player is torn down through release.
     */
    public static void prepare2(String rawUrl) {
        // Spaces are encoded as in playandstop, so both find the same player. An empty URL is ignored.
        final String url = rawUrl.replaceAll(" ", "%20");
        if (url.equals(""))
            return;
        try {
            MediaPlayer player = (MediaPlayer) playerMap.get(url);

            if (player == null) {
                player = new MediaPlayer();
                playerMap.put(url, player);
                player.setVolume(100, 100);
                player.setDataSource(url);
                player.prepareAsync();
                player.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // start now if playback was requested before preparation finished
                        Boolean state = (Boolean) prepared.get(url);
                        if (state != null && state.equals(false)) {
                            mp.start();
                        }
                        // Marked true only after the check, so a later playandstop starts this
                        // player directly.
                        prepared.put(url, true);

                    }

                });
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            release();
            e.printStackTrace();
        }
    }

    /**
     * Plays synchronously, because prepare blocks until the asset is ready; the sound runs once at
     * half volume. Any earlier asset sound is stopped first, and all errors are only printed.
     */
    public static void playAsset(String assetName, Context context) {
        try {
            try {
                if (assetPlayer.isPlaying())
                    assetPlayer.stop();
            } catch (Exception e) {
            }
            assetPlayer.release();
            assetPlayer = new MediaPlayer();
            // The descriptor's offset and length select the asset within the packaged file. It is
            // closed once the player holds its data source.
            AssetFileDescriptor afd = context.getAssets().openFd(assetName);
            assetPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            assetPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        assetPlayer.stop();
                        assetPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            assetPlayer.prepare();
            assetPlayer.setVolume(0.5f, 0.5f);
            assetPlayer.setLooping(false);
            assetPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void play(String url) {
        playandstop(url, false);
    }

    /**
     * The first call for a URL creates its player, which starts as soon as it is prepared. Later
     * calls reuse that player: they start it if it is prepared, or else mark it false so that a
     * player made by prepare2 starts when ready.
     */
    public static void playandstop(String rawUrl, boolean stop) {
        final String url=rawUrl.replaceAll(" ", "%20");
        if (url.equals(""))
            return;
        try {
            MediaPlayer player = (MediaPlayer) playerMap.get(url);

            if (player == null) {
                player = new MediaPlayer();
                playerMap.put(url, player);
                player.setVolume(100, 100);
                player.setDataSource(url);
                player.prepareAsync();
                player.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // This listener starts playback whatever the map held, so a first call
                        // always plays once the player is ready.
                        prepared.put(url, true);
                        mp.start();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Dropping both entries makes the next call for this URL build a fresh
                        // player.
                        prepared.remove(url);
                        playerMap.remove(url);
                        try {
                            mp.stop(); // throws in the error state
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mp.release();
                        if (bf <= 0) {
                            bf = 0;
                        } else {
                            bf--;
                        }

                        // Returning false makes MediaPlayer go on to call the completion listener
                        // as well.
                        return false;
                    }
                });

                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {

                    }
                });

                player.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        mp.release();

                        if (bf == 2) {
                            bf = 0;
                        } else if (bf <= 0) {
                            bf = 0;
                        } else {
                            bf--;
                        }

                        // Removing the entries lets the next play of this URL create a new player.
                        prepared.remove(url);
                        playerMap.remove(url);
                        try {
                            mp.stop();
                            mp.release();

                        } catch (Exception e) {
                            try {
                                mp.release();

                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }

                    }

                });

            } else {
                try {
                    player.setVolume(100, 100);
                    Boolean state = (Boolean) prepared.get(url);
                    if (state == null || state.equals(false)) {
                        // not prepared yet: mark so that it starts once prepared
                        prepared.put(url, false);
                    } else {
                        Log.e("KURSY123", "stat: " + state);
                        player.start();
                    }
                } catch (Exception e) {
                    Log.e("KURSY123", "jeszcze nie gotowe");
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases mp and every per-URL player, carrying on past individual failures. It
     * then clears both maps and resets bf, so later calls start from nothing.
     */
    public static void release() {
        try {
            if (mp != null)
                if (mp.isPlaying()) mp.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mp != null)
                mp.release();
            mp = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Iterator it = playerMap.values().iterator();
            while (it.hasNext()) {
                MediaPlayer player = (MediaPlayer) it.next();
                try {
                    player.stop();
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bf = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        playerMap.clear();
        prepared.clear();
    }
}
