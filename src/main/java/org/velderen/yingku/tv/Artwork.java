/*
 * Shows poster images in ImageViews, putting up a drawn placeholder first and replacing it when a
 * load finishes. Decoded bitmaps are cached in memory by a hash of up to four candidate URLs, raw
 * bytes on disk, and concurrent requests for the same key share one load. The load runs on
 * App.posters and posts its result back to each waiting view, applying it only if the view's tag
 * still equals the key, so recycled views keep their newer request. Failed keys get a cool-down
 * during which show skips loading.
 */
package org.velderen.yingku.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AtomicFile;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

final class Artwork {
    /**
     * Byte cap for both disk reads and downloads, 4 MiB.
     */
    static final int LIMIT = 4 << 20;
    /**
     * Sized by bitmap allocation bytes, so the 12 MiB budget counts decoded pixels rather than
     * file size.
     */
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(12 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * A key present here means a load is running; the lock on this map also guards failed.
     */
    private static final Map<String, List<WeakReference<ImageView>>> inflight = new HashMap<>();
    /**
     * Maps a key to the time in ms until which loading is skipped.
     */
    private static final Map<String, Long> failed = new LinkedHashMap<>();
    static final AtomicInteger loaded = new AtomicInteger(), missed = new AtomicInteger(), hits = new AtomicInteger();
    static volatile String lastError = "";

    static void show(final ImageView target, List<String> sourceUrls, final String title) {
        final List<String> urls = new ArrayList<>();
        // Drops null, empty and repeated URLs and keeps the first four, so the key depends on
        // their order.
        for (String value : sourceUrls) if (value != null && !value.isEmpty() && !urls.contains(value) && urls.size() < 4) urls.add(value);
        final String key = Models.hash(urls.toString());
        // The tag is set before anything else so later callbacks can tell whether the view has
        // since been given another request.
        target.setTag(key); target.setImageDrawable(new Placeholder(title, urls.isEmpty() ? "暂无海报" : "正在加载"));
        if (urls.isEmpty()) return;
        Bitmap cached = memory.get(key);
        if (cached != null) { hits.incrementAndGet(); target.setImageBitmap(cached); return; }
        synchronized (inflight) {
            List<WeakReference<ImageView>> waiting = inflight.get(key);
            // Already loading: this view just joins the waiters.
            if (waiting != null) { waiting.add(new WeakReference<>(target)); return; }
            Long until = failed.get(key);
            if (until != null && until > System.currentTimeMillis()) {
                target.setImageDrawable(new Placeholder(title, "封面暂不可用")); return;
            }
            List<WeakReference<ImageView>> created = new ArrayList<>();
            created.add(new WeakReference<>(target));
            inflight.put(key, created);
        }
        Runnable load = () -> {
            Bitmap image = null;
            String reason = "";
            File cache = new File(directory(), key);
            try {
                // A disk file is used only if its canonical and absolute paths agree and it is
                // under seven days old (604 800 000 ms); a disk hit also counts in hits.
                if (cache.getCanonicalFile().equals(cache.getAbsoluteFile()) && cache.isFile()
                        && System.currentTimeMillis() - cache.lastModified() < 604_800_000L) {
                    image = decode(MediaProxy.read(cache, LIMIT));
                    if (image != null) hits.incrementAndGet();
                }
            } catch (Exception ignored) {}
            if (image == null) for (String url : urls) {
                // Each URL is tried up to twice; an HTTP status below 500 skips the retry and
                // moves to the next URL, while undecodable data is retried. reason keeps the last
                // error.
                for (int attempt = 0; attempt < 2; attempt++) try {
                    byte[] data = App.network.artwork(url, LIMIT);
                    image = decode(data); if (image == null) throw new IOException("来源图片格式无法解码"); loaded.incrementAndGet(); save(cache, data); break;
                } catch (Exception error) {
                    reason = Catalog.safeError(error); image = null;
                    if (error instanceof Network.HttpError && ((Network.HttpError) error).status < 500) break;
                }
                if (image != null) break;
            }
            // A failure sets a 30 s cool-down; the whole map is cleared once it reaches 256
            // entries.
            if (image != null) memory.put(key, image); else { missed.incrementAndGet(); lastError = reason;
                synchronized (inflight) { if (failed.size() >= 256) failed.clear(); failed.put(key, System.currentTimeMillis() + 30_000L); } }
            List<WeakReference<ImageView>> waiting;
            // Waiters are taken after the result is recorded, so a later show either hits memory,
            // sees the cool-down or starts a fresh load.
            synchronized (inflight) { waiting = inflight.remove(key); }
            if (waiting != null) for (WeakReference<ImageView> ref : waiting) {
                ImageView view = ref.get(); if (view != null) {
                    final Bitmap result = image;
                    view.post(() -> { if (key.equals(view.getTag())) {
                        if (result != null) view.setImageBitmap(result);
                        else view.setImageDrawable(new Placeholder(title, "封面暂不可用"));
                    } }); } }
        };
        // Only this view is waiting here, since the entry was just created; rejection removes it
        // and sets a 1 s cool-down.
        try { App.posters.execute(load); }
        catch (RejectedExecutionException ignored) {
            synchronized (inflight) { inflight.remove(key); failed.put(key, System.currentTimeMillis() + 1_000L); }
            target.setImageDrawable(new Placeholder(title, "稍后重试封面"));
        }
    }

    /**
     * Reads bounds first, then doubles the sample size until the image fits 480x720: 2000x3000
     * gives 2 (1000x1500), 4 (500x750), 8 (250x375). Returns null when the bytes are not an image.
     */
    static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int scale = 1;
        while (bounds.outWidth / scale > 480 || bounds.outHeight / scale > 720) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale; return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    static File directory() {
        try { return new File(App.instance.getCacheDir().getCanonicalFile(), "artwork-v2"); }
        catch (IOException error) { return new File(App.instance.getCacheDir(), "artwork-v2"); }
    }

    /**
     * Synchronized on the class so writes and pruning don't overlap. Skips saving when either path
     * differs from its canonical form, writes through AtomicFile, then deletes the oldest
     * hash-named files by modification time until the total is at most 48 MiB and at most 128
     * files remain.
     */
    private static synchronized void save(File file, byte[] data) {
        try {
            File directory = directory();
            if (!directory.getCanonicalPath().equals(directory.getAbsolutePath())
                    || !file.getCanonicalFile().equals(file.getAbsoluteFile())) return;
            directory.mkdirs(); AtomicFile output = new AtomicFile(file); FileOutputStream stream = output.startWrite();
            try { stream.write(data); output.finishWrite(stream); } catch (Exception error) { output.failWrite(stream); }
            File[] files = directory.listFiles(item -> item.isFile() && item.getName().matches("[a-f0-9]{64}"));
            if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long size = 0; for (File item : files) size += item.length(); int index = 0;
            while (index < files.length && (size > 48 << 20 || files.length - index > 128)) { size -= files[index].length(); files[index++].delete(); }
        } catch (Exception ignored) {}
    }
    /**
     * Clears only the cool-downs; memory and disk caches are kept.
     */
    static void retry() { synchronized (inflight) { failed.clear(); } }
    /**
     * Also deletes leftover AtomicFile .bak and .new files; running loads in inflight are not
     * touched.
     */
    static void clear() {
        memory.evictAll(); retry();
        File[] files = directory().listFiles();
        if (files != null) for (File item : files) if (item.isFile() && item.getName().matches("[a-f0-9]{64}(\\.(bak|new))?")) item.delete();
    }
    /**
     * Draws a dark fill, the first four characters of the title or a fixed label when empty, and
     * the note below, with text sized from the width and capped at 32 and 20 px.
     */
    static final class Placeholder extends Drawable {
        final String title, note; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Placeholder(String title, String note) { this.title = title == null ? "" : title; this.note = note; }
        @Override public void draw(Canvas canvas) {
            // The alpha given through setAlpha is kept across the colour changes below.
            Rect bounds = getBounds(); int alpha = paint.getAlpha(); canvas.drawColor(alpha << 24 | 0x1B2735); paint.setColor(0xFFA6B3C5); paint.setAlpha(alpha); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); paint.setTextSize(Math.min(bounds.width() * 0.12f, 32f));
            String label = title.isEmpty() ? "LibreTV" : title.substring(0, Math.min(4, title.length()));
            canvas.drawText(label, bounds.exactCenterX(), bounds.exactCenterY() - 8, paint); paint.setTextSize(Math.min(bounds.width() * 0.075f, 20f));
            canvas.drawText(note, bounds.exactCenterX(), bounds.exactCenterY() + 24, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Opaque only at full alpha, matching the alpha draw() applies to the fill.
         */
        @Override public int getOpacity() { return paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }
    }
}
