/*
 * Builds text paints and decodes resource images into bitmaps sized to a requested edge, and wraps
 * short sound clips and looping music. loadScaledBitmap calls loadBitmap, which reads only the
 * image bounds first, picks a power-of-two sample size with calculateInSampleSize and retries the
 * decode at doubled sample sizes after memory errors, then resizes the result exactly. SoundEffect
 * loads a clip into a shared SoundPool once and plays it on demand. MusicTrack owns a looping
 * MediaPlayer that it rebuilds after playback errors, with rebuilds limited per wall-clock minute
 * by checkReinitLimit.
 */
package com.torderen.tool;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.torderen.AbGActivity;
import com.torderen.plus2048free.GActivity;

import java.util.HashMap;

/**
 * Tool for loading bitmaps and creating paints, with or without downscaling.
 */
public class BitmapTools {

  private static HashMap<Bitmap, HashMap<Integer, Bitmap>> bitmapCache = new HashMap<>();

  /**
   * The final text size is the product, so a base of 20 at scale 1.5 gives 30.
   */
  public static Paint createScaledPaint(float baseSize, float scale, Paint.Align alignment, int color, Typeface typeface) {
    return createPaint((baseSize * scale), alignment, color, typeface);
  }

  public static Paint createPaint(float textSize, Paint.Align alignment, int color, Typeface typeface) {
    Paint bodyText = new Paint(Paint.ANTI_ALIAS_FLAG);
    bodyText.setStyle(Paint.Style.FILL);
    bodyText.setColor(color);
    bodyText.setTypeface(typeface);
    bodyText.setTextAlign(alignment);
    bodyText.setTextSize(textSize);

    return bodyText;
  }

  public static float getTextHeight(Paint paint) {
    return computeTextHeight(paint);
  }

  private static float computeTextHeight(Paint paint) {
    // Ascent is negative and descent positive, so this is the full glyph span divided by 2.25;
    // with ascent -30 and descent 8 it gives 38 / 2.25, about 16.9.
    return (-paint.descent() - paint.ascent()) / 2.25f;
  }

  public static Bitmap loadScaledBitmap(Resources resources, int bitmapId, float scale, int reqSize, boolean horScaling, boolean allowDownsampling) {
    Bitmap unscaled;
    int resultWidth, resultHeight;
    int preW;
    // The requested edge is scaled once here, so reqSize 100 at scale 1.5 targets 150 pixels on
    // the chosen axis.
    resultWidth = Math.round(reqSize * scale);

    // Passing 1 for the other axis lets calculateInSampleSize stop as soon as the scaled axis
    // would drop to the target.
    if (horScaling)
      unscaled = loadBitmap(resources, bitmapId, resultWidth, 1, allowDownsampling);
    else
      unscaled = loadBitmap(resources, bitmapId, 1, resultWidth, allowDownsampling);

    // The other edge keeps the decoded aspect ratio: a 250x200 decode scaled to width 150 gets
    // height 200*150/250 = 120.
    if (horScaling) {
      resultHeight = unscaled.getHeight() * resultWidth / unscaled.getWidth();
    } else {
      preW = resultWidth;
      // preW holds the requested height, because resultWidth is reused for the derived width
      // before the height is set.
      resultWidth = unscaled.getWidth() * resultWidth / unscaled.getHeight();
      resultHeight = preW;
    }

    Bitmap scaled = Bitmap.createScaledBitmap(unscaled, resultWidth, resultHeight, true);
    // createScaledBitmap can return its input when the size already matches, so the source is
    // recycled only when a new bitmap was made.
    if (unscaled != scaled) unscaled.recycle();

    return scaled;
  }

  public static Bitmap loadBitmap(Resources resources, int bitmapId, int reqWidth, int reqHeight, boolean allowDownsampling) {
    Bitmap bitmap = null;
    boolean loaded = false;

    final BitmapFactory.Options options = new BitmapFactory.Options();
    // The bounds-only pass fills outWidth and outHeight without allocating pixels;
    // calculateInSampleSize needs them.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, bitmapId, options);

    options.inSampleSize = allowDownsampling ? calculateInSampleSize(options, reqWidth, reqHeight) : 1;
    options.inJustDecodeBounds = false;

    // Retries with a doubled sample size after running out of memory
    while (!loaded) {
      try {
        bitmap = BitmapFactory.decodeResource(resources, bitmapId, options);

        if (bitmap != null) {
          loaded = true;
        } else {
          // A null result at sample size 4 or less is treated like running out of memory and
          // retried at a coarser size; above 4 it ends the loop with an exception.
          if (options.inSampleSize <= 4) {
            throw new OutOfMemoryError();
          } else {
            throw new NullPointerException("Loaded bitmap (" + bitmapId + ") is null after retrying a few times, and OOM wasn't thrown.");
          }
        }
      } catch (OutOfMemoryError oom) {
        System.gc();
        if (options.inSampleSize < 1) options.inSampleSize = 1;
        options.inSampleSize *= 2;
      } catch (IllegalArgumentException iae) {
        // Invalid-argument failures get retries too, but are rethrown once the sample size is
        // above 8.
        if (options.inSampleSize > 8) throw iae;
        System.gc();
        if (options.inSampleSize < 1) options.inSampleSize = 1;
        options.inSampleSize *= 2;
      }
    }

    return bitmap;
  }

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;
      // Doubling stops as soon as either halved edge would fall to its target or below. For a
      // 1000x800 image with target 200x1: halves are 500 and 400, giving 2, then 4, where 125 is
      // no longer above 200.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public static class SoundEffect {
    private final int soundId;
    private final float volume;
    private final SoundPool soundPool;

    public SoundEffect(AssetManager manager, String assetName, SoundPool soundPool, float volume) {
      int loadedId = -1;
      // If the asset can't be opened or loaded, soundId stays -1 and the descriptor is still
      // closed by try-with-resources.
      try (AssetFileDescriptor fd = manager.openFd(assetName)) {
        loadedId = soundPool.load(fd, 0);
      } catch (Exception e) {
      }
      this.soundId = loadedId;
      this.volume = volume;
      this.soundPool = soundPool;
    }

    public synchronized void play(boolean isEnabled) {
      if (soundPool != null && isEnabled) {
        soundPool.play(soundId, volume, volume, 0, 0, 1f);
      }
    }
  }

  public static class MusicTrack {
    private MediaPlayer player;
    private boolean prepared = false;
    private int reinitCount = 0;
    private long lastResetMinute;
    private final String assetName;
    private final float volume;

    public MusicTrack(AssetManager manager, String assetName, float volume, boolean deferLoad) {
      this.assetName = assetName;
      this.volume = volume;
      if (!deferLoad) {
        prepare(manager);
      }
    }

    /**
     * Passing null takes the asset manager from the running activity, which lets error and
     * playback paths rebuild without one.
     */
    private synchronized void prepare(AssetManager manager) {
      if (manager == null) {
        manager = GActivity.getInstance().getActivity().getAssets();
      }
      try {
        // Each call counts toward the per-minute limit, including rebuilds triggered from the
        // error listener.
        if (checkReinitLimit()) return;

        release();
        player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            AnalyticsTools.reportExceptionSafely(
                    AbGActivity.getInstance(), new RuntimeException("MediaPlayer onError called with what=" + what + ", extra=" + extra), true);
            // Returning true marks the error as handled; the player is torn down and rebuilt right
            // away through prepare.
            prepared = false;
            prepare(null);
            return true;
          }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
          }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
          @Override
          public void onSeekComplete(MediaPlayer mp) {
          }
        });
        try (AssetFileDescriptor fd = manager.openFd(assetName)) {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        player.prepare();
        player.setLooping(true);
        prepared = true;
      } catch (Exception e) {
      }
      if (player == null) {
      }
    }

    // Reports and refuses reinitialization after more than 20 attempts within the same minute
    private boolean checkReinitLimit() {
      // The minute bucket is the epoch time divided by 60000, so the count restarts whenever that
      // quotient changes, not 60 seconds after the first attempt.
      if (lastResetMinute != System.currentTimeMillis() / 60000) {
        lastResetMinute = System.currentTimeMillis() / 60000;
        reinitCount = 0;
      }

      reinitCount += 1;
      if (reinitCount > 20) {
        IllegalStateException exception = new IllegalStateException("Sound reinitialized " + reinitCount + " times, for asset: " + assetName);
        AnalyticsTools.reportException(GActivity.getInstance(), exception, false);
        return true;
      }
      return false;
    }

    public synchronized void updatePlayback(boolean isActive, boolean isEnabled, boolean loopWillRestart, float pitch) {
      if (!prepared) prepare(null);

      if (player != null && prepared) {
        // Volume grows with the square of pitch: pitch 0.5 at volume 0.8 gives 0.2.
        float preparedVolume = pitch * pitch * volume;

        // When enabled but not active, the player is left in whatever state it has.
        if (!isEnabled) {
          if (player.isPlaying()) {
            player.pause();
          }
        } else if (isEnabled && isActive) {
          player.setVolume(preparedVolume, preparedVolume);
          // Seeking before start makes the loop play from the beginning instead of resuming where
          // it paused.
          if (loopWillRestart) {
            player.seekTo(0);
          }
          if (!player.isPlaying()) {
            player.start();
          }
        }
      }
    }

    public synchronized void release() {
      if (player != null) {
        try {
          player.release();
        } catch (Exception e) {
        }
      }
      // The reference and the prepared flag are cleared even if release throws, so the next
      // updatePlayback rebuilds the player.
      player = null;
      prepared = false;
    }
  }

}
