/*
 * Runs a full-screen TV video player. onCreate builds the view tree in code, loads the movie
 * detail through execute, and then play() registers the chosen episode's URL and hands it to the
 * video view. The video view's prepared, info, error and completion callbacks set the flags
 * prepared, buffering, failed and completed. showChrome, canHide, publishSession and the
 * once-a-second pulse read those flags to pick labels, auto-hide the controls and report
 * media-session state. Each play() and onDestroy bump playGeneration, so timeout checks posted for
 * an older attempt do nothing. onStop releases the player and remembers the position; onResume
 * plays again.
 */
package org.velderen.yingku.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PlayerActivity extends TvActivity {
  /**
   * line and episode index movie.lines and that line's episodes. position is a pending resume
   * point in milliseconds that the prepared listener uses once and then clears, with 0 meaning
   * none.
   */
  Models.Movie movie; int line, episode, position = 0;
  CinemaVideoView video; LinearLayout controls; TextView caption, clock; Button toggle; SeekBar progress;
  /**
   * engine is the MediaPlayer handed over on prepare and is used for tracks and speed. dialogs
   * counts open dialogs and panels, and while it is above zero canHide keeps the controls on
   * screen.
   */
  MediaSession mediaSession; AudioManager audio; MediaPlayer engine; int dialogs = 0;
  /**
   * Negative focus-change codes are the loss cases, so playback pauses, progress is saved and the
   * controls are shown. Regaining focus does not resume playback by itself.
   */
  final AudioManager.OnAudioFocusChangeListener focus = change -> {
    if (change < 0 && video != null && this.prepared) {
      video.pause(); save(); showChrome(false);
    }
  };
  /**
   * selectionRequired blocks play() and next() until the user picks an episode through
   * selectEpisode. It is set when the resume resolver cannot choose or the provider reports
   * identity_changed.
   */
  boolean selectionRequired = false; Dialog episodePanel;
  /**
   * This runs after CHROME_TIMEOUT and checks canHide again, because playback, dialogs or seeking
   * may have changed since it was posted.
   */
  final Runnable hide = () -> { if (canHide()) hideChrome(); };
  /**
   * released is set by onStop so that onResume knows the player was torn down and must be prepared
   * again.
   */
  boolean prepared = false, released = false, buffering = false, failed = false, completed = false, active = false;
  boolean dragging = false; int playGeneration;
  long lastSaved = 0; static final long BUFFER_TIMEOUT = 20_000;
  static final long START_TIMEOUT = 20_000; boolean firstFrame;
  /**
   * lastPlaybackPosition is sampled by pulse every second. It keeps a resume point after an error,
   * when the player can no longer be asked for its position.
   */
  final SeekPreview seeking = new SeekPreview(); int lastPlaybackPosition;
  /**
   * commitSeek is posted after a seek key is released, which turns the accumulated preview into a
   * real seek.
   */
  final Runnable commitSeek = this::finishSeek;
  static final long CHROME_TIMEOUT = 3_000;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state); movie = App.metadata(getIntent());
    // A sleep deadline that passed while no player was open is left over, not set for this video.
    if (App.preferences.getLong("sleepUntil", 0) <= System.currentTimeMillis()) App.preferences.edit().remove("sleepUntil").apply();
    // These indices are not checked here; play() validates them before it opens anything.
    line = getIntent().getIntExtra("line", 0); episode = getIntent().getIntExtra("episode", 0);
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
    // The video view must be focusable so that the d-pad shortcuts in dispatchKeyEvent, which
    // apply only while the video holds focus, can work.
    video = new CinemaVideoView(this); video.setFocusable(true); video.setFocusableInTouchMode(true);
    root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // The caption shows timed-text tracks. Its bottom margin is moved by captionPosition so it
    // stays above the controls when they are visible.
    caption = text("", 19, Color.WHITE); caption.setGravity(Gravity.CENTER); caption.setMaxLines(3);
    caption.setShadowLayer(dp(3), 0, dp(1), Color.BLACK); caption.setVisibility(View.GONE);
    FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    captionParams.setMargins(dp(32), 0, dp(32), dp(28)); root.addView(caption, captionParams);
    status = text("正在准备播放…", 20, Color.WHITE); status.setMaxLines(2); status.setEllipsize(TextUtils.TruncateAt.END);
    status.setPadding(dp(36), dp(20), dp(36), dp(20)); status.setBackgroundColor(0xC0000000);
    root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL);
    controls.setPadding(dp(32), dp(10), dp(32), dp(20)); controls.setBackgroundColor(BG);
    LinearLayout header = row(); clock = text("00:00 / 00:00", 15, INK);
    header.addView(clock, new LinearLayout.LayoutParams(0, dp(28), 1));
    header.addView(text("确认暂停   左右快进   上下打开控制", 14, MUTED));
    controls.addView(header);
    // The maximum is 1000, so progress is per mille of the duration. For a 1,800,000 ms video, a
    // value of 250 maps to 450,000 ms.
    progress = new SeekBar(this); progress.setContentDescription("播放进度，左右调整时间"); progress.setMax(1000);
    progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
    progress.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
    controls.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)));
    // Left and right are consumed here so focus does not leave the bar and the SeekBar's own step
    // is not used. They feed the seek preview instead.
    progress.setOnKeyListener((view, keyCode, event) -> {
      if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
        previewSeek((keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * step(event));
        return true;
      }
      return false;
    });
    progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int value, boolean user) { }
      public void onStartTrackingTouch(SeekBar s) { dragging = true; handler.removeCallbacks(hide); }
      @Override public void onStopTrackingTouch(SeekBar s) {
        dragging = false;
        // The multiplication is done in long because duration × 1000 overflows int once the
        // duration is past about 35 minutes.
        if (prepared) video.seekTo((int) ((long) video.getDuration() * s.getProgress() / 1000));
        showChrome(false);
      }
    });
    gap(controls, 6); LinearLayout actions = row();
    actions.addView(tab("返回", v -> finish()));
    actions.addView(toggle = primary("播放", v -> toggle()));
    actions.addView(button("下一集", v -> next()));
    actions.addView(button("选集", v -> choose()));
    actions.addView(button("同集换线", v -> sameEpisode()));
    actions.addView(button("播放设置", v -> more()));
    controls.addView(actions); root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // The action row is first added to controls and then moved into a horizontal scroll view, so
    // the six buttons can scroll on narrow screens.
    controls.setVisibility(View.GONE); HorizontalScrollView scroll = new HorizontalScrollView(this);
    controls.removeView(actions); scroll.addView(actions); controls.addView(scroll); setContentView(root);
    mediaSession = new MediaSession(this, "yingku-tv");
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new MediaSession.Callback() {
      public void onPause() { if (prepared && video.isPlaying()) toggle(); }
      public void onPlay() { if (prepared && !video.isPlaying()) toggle(); }
      public void onSeekTo(long target) {
        // The media session supplies an absolute target, but seek() takes a delta. The current
        // position is therefore subtracted and the result clamped to int; a target of 90,000 at
        // 60,000 gives +30,000.
        if (prepared) seek((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, target - video.getCurrentPosition())));
      }
      public void onSkipToNext() { next(); }
    });
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    // The prepared listener keeps the MediaPlayer in engine and passes the video size and saved
    // picture mode to the view before it lays out again.
    video.setOnPreparedListener(player -> {
      engine = player;
      player.setOnTimedTextListener((p, track) -> {
        String text = track != null && track.getText() != null ? track.getText() : "";
        caption.setText(text); caption.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
      });
      video.videoWidth = player.getVideoWidth(); video.videoHeight = player.getVideoHeight();
      video.picture = App.preferences.getInt("picture", 0); video.requestLayout(); prepared = true;
      buffering = false; failed = false; completed = false; int duration = video.getDuration();
      // The resume point is chosen in this order: a pending position from a retry, line switch or
      // history, then 0 if fromStart was asked, then the stored progress.
      int resume = this.position > 0 ? this.position
          : getIntent().getBooleanExtra("fromStart", false)
          ? 0 : App.position(movie, line, episode);
      // fromStart is removed so that a later re-prepare, such as after onStop and onResume, uses
      // saved progress instead of restarting.
      getIntent().removeExtra("fromStart"); int intro = App.preferences.getInt("introSeconds", 0) * 1000;
      // The intro is skipped only when there is nothing to resume and the video outlasts the intro
      // by more than 2 s. A 90 s intro needs a duration above 92,000 ms.
      if (resume <= 0 && duration > intro + 2_000) resume = intro;
      // A resume point within 2 s of the end is ignored, so playback starts from the beginning
      // rather than at the final frames.
      if (resume > 0 && (duration <= 0 || resume < duration - 2_000)) video.seekTo(resume); this.position = 0;
      // If preparation finishes while the activity is paused, the player is left prepared but not
      // started.
      if (active) {
        audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        video.start(); float speed = App.preferences.getFloat("speed", 1f);
        // The saved speed is applied again after each prepare. Formats that reject the speed keep
        // playing at normal speed.
        if (speed != 1f) try {
          player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        } catch (Exception ignored) { }
      }
      video.requestFocus(); showChrome(false);
    });
    video.setOnInfoListener((player, what, extra) -> {
      // Rendering start sets firstFrame, which stops the start timeout posted by play(). Returning
      // false leaves the info event unhandled for other handling.
      if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) firstFrame = true;
      else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering(true);
      else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering(false); return false;
    });
    // The error handler keeps the later of the sampled position and the pending one, so a retry
    // resumes near where playback stopped. prepared is cleared before showFailure, so showFailure
    // skips its own position and pause steps.
    video.setOnErrorListener((player, what, extra) -> { if (prepared) position = Math.max(lastPlaybackPosition, position); prepared = false; showFailure(playbackFailure(what, extra)); return true; });
    video.setOnCompletionListener(player -> {
      // Completion records the full duration with the finished flag and then removes this
      // episode's stored progress key.
      completed = true; App.progress(movie, line, episode, video.getDuration(), video.getDuration(), true);
      App.preferences.edit().remove(App.progressKey(movie, line, episode)).apply();
      // Autoplay moves on only when another episode exists on the same line; otherwise the
      // controls stay up.
      if (App.preferences.getBoolean("autoplay", false) && episode + 1 < movie.lines.get(line).episodes.size()) next();
      else { showChrome(true); status.setText("本集播放完成"); }
    });
    // pulse is started before the null check, so it runs even when the movie is missing, but it
    // does nothing until the player is prepared.
    handler.post(pulse);
    if (movie == null) { showFailure("影片信息已失效，请返回重新打开"); return; }
    // The second lambda receives the loaded detail, replaces movie with it and starts playback.
    execute(() -> App.cachedDetail(movie), loaded -> {
      movie = (Models.Movie) loaded;
      // When resuming from history, ResumeResolver picks the line, episode and position. If it
      // cannot pick one, its reason is shown and playback does not start.
      if (getIntent().getBooleanExtra("resumeHistory", false)) {
        ResumeResolver.Selection selection = App.resume(movie);
        if (selection.requiresSelection) { selectionRequired = true; showFailure(selection.reason); return; }
        line = selection.line; episode = selection.episode; position = selection.position;
      }
      play();
    });
  }

  /**
   * Looks up the failure reason and stage recorded by App.media for the current episode's URL, but
   * only if the indices are in range. An empty stage drops the prefix, an empty reason uses a
   * generic line, and the player's code and extra are always appended.
   */
  String playbackFailure(int code, int extra) {
    String reason = "", stage = "";
    if (App.media != null && movie != null && line >= 0 && line < movie.lines.size()
        && episode >= 0 && episode < movie.lines.get(line).episodes.size()) {
      String url = movie.lines.get(line).episodes.get(episode).url;
      reason = App.media.failureFor(url); stage = App.media.failureStageFor(url);
    }
    return (stage.isEmpty() ? "" : stage + "：") + (reason.isEmpty() ? "此线路暂时无法播放" : reason)
        + "，请切换线路或来源。错误 " + code + "/" + extra;
  }

  /**
   * Returns an empty string when the movie is missing or the indices are out of range. The name is
   * used as the key for matching the same episode across lines.
   */
  String episodeName() {
    return movie == null || line < 0 || line >= movie.lines.size()
        || episode < 0 || episode >= movie.lines.get(line).episodes.size() ? ""
        : movie.lines.get(line).episodes.get(episode).name;
  }

  /**
   * The controls may auto-hide only while video is actually playing with nothing else pending: no
   * buffering, failure, completion, touch drag, open dialog or seek preview.
   */
  boolean canHide() {
    return active && prepared && video.isPlaying() && !buffering && !failed && !completed && !dragging && dialogs == 0
        && !seeking.active;
  }

  /**
   * The old callback is always removed first, so at most one hide is pending and each call
   * restarts the three-second countdown.
   */
  void scheduleHide() { handler.removeCallbacks(hide); if (canHide()) handler.postDelayed(hide, CHROME_TIMEOUT); }

  /**
   * Focus goes back to the video so the d-pad shortcuts in dispatchKeyEvent apply again.
   */
  void hideChrome() { handler.removeCallbacks(hide); status.setVisibility(View.GONE); controls.setVisibility(View.GONE); captionPosition(false); video.requestFocus(); }

  void showChrome(boolean focusToggle) {
    handler.removeCallbacks(hide); status.setVisibility(View.VISIBLE); controls.setVisibility(View.VISIBLE);
    // The status text is not overwritten while failed, so the failure reason stays on screen until
    // the next play().
    if (!failed) status.setText(buffering ? "正在缓冲，请稍候…" : completed ? "本集播放完成"
        : movie == null ? "正在准备播放…" : movie.title + "   /   " + episodeName());
    // The toggle label follows priority: re-selection (or back when there are no lines), then
    // retry, replay, pause and play.
    toggle.setText(selectionRequired ? (movie == null || movie.lines.isEmpty() ? "返回" : "重新选集")
        : failed ? "重试" : completed ? "重新播放" : prepared && video.isPlaying() ? "暂停" : "播放");
    captionPosition(true);
    // Only the focusToggle branch is conditional; scheduleHide always runs and restarts the
    // auto-hide timer.
    if (focusToggle) toggle.requestFocus(); scheduleHide();
  }

  void buffering(boolean active) {
    buffering = active; showChrome(false);
    if (active) {
      // The generation is captured so the 20 s check fires only if the same playback attempt is
      // still buffering and the activity is in the foreground.
      int generation = playGeneration;
      handler.postDelayed(() -> {
        if (generation == playGeneration && buffering && PlayerActivity.this.active) {
          showFailure("视频持续缓冲，可重试或选择同集其他线路");
        }
      }, BUFFER_TIMEOUT);
    }
  }

  void showFailure(String reason) {
    try {
      // The last failure is stored as JSON with the source name, time and reason. Errors while
      // building it are ignored so the failure is still shown.
      App.preferences.edit().putString("lastPlaybackFailure", new JSONObject()
          .put("source", movie == null ? "" : movie.sourceName)
          .put("checked", System.currentTimeMillis()).put("reason", reason).toString()).apply();
    } catch (Exception ignored) { }
    // Any pending seek preview is dropped, the resume point is kept as the later known position,
    // and the player is paused if still prepared.
    handler.removeCallbacks(commitSeek); seeking.cancel(); if (prepared) position = Math.max(
        lastPlaybackPosition, position); if (video != null && prepared) video.pause(); failed = true; buffering = false;
    showChrome(true); status.setText(reason);
    toggle.setText(selectionRequired ? (movie == null || movie.lines.isEmpty() ? "返回" : "重新选集") : "重试");
    // Because failed is now true, the media session reports STATE_ERROR.
    publishSession();
  }

  @Override void error(Exception error) {
    // A provider identity_changed error forces re-selection, so the toggle button offers to choose
    // an episode again instead of retrying the same entry.
    if (error instanceof Catalog.ProviderError && ((Catalog.ProviderError) error)
        .reason.equals("identity_changed")) {
      selectionRequired = true;
    }
    showFailure(Catalog.safeError(error));
  }

  void play() {
    if (movie == null) return;
    if (selectionRequired) { showFailure("来源线路已变化，请重新选集；原记录和进度已保留"); return; }
    // All playback flags are reset, and the new generation makes timeouts from earlier attempts do
    // nothing.
    prepared = false; failed = false; completed = false; buffering = false; firstFrame = false;
    seeking.cancel(); handler.removeCallbacks(commitSeek); int generation = ++playGeneration;
    // If no first frame arrives within 20 s for this attempt while the activity is active and not
    // failed, the attempt is treated as a start failure.
    handler.postDelayed(() -> {
      if (generation != playGeneration || !active || failed || firstFrame) return;
      if (prepared) video.pause(); showFailure("视频起播超时，可重试或选择同集其他线路");
    }, START_TIMEOUT);
    caption.setText(""); caption.setVisibility(View.GONE); handler.removeCallbacks(hide);
    status.setText("正在加载视频…"); status.setVisibility(View.VISIBLE); controls.setVisibility(View.GONE);
    try {
      // Out-of-range indices and episodes with an empty kind throw IOException, whose message is
      // shown by showFailure in the catch block.
      if (line < 0 || line >= movie.lines.size() || episode < 0 || episode >= movie.lines.get(line).episodes.size()) {
        throw new IOException("所选集数无效，请返回重新选择");
      }
      Models.Episode selected = movie.lines.get(line).episodes.get(episode);
      if (selected.kind.isEmpty()) throw new IOException("该集无法直接播放，请选择其他线路");
      // register turns the episode's URL and kind into the URL the video view opens.
      String playbackUrl = App.media().register(selected.url, selected.kind);
      video.setVideoURI(Uri.parse(playbackUrl)); video.requestFocus();
    } catch (Exception error) { showFailure(error.getMessage()); }
  }

  /**
   * The button acts in priority order: commit a pending seek preview, handle re-selection, retry
   * when not prepared or failed, and otherwise pause or resume.
   */
  void toggle() {
    if (seeking.active) { finishSeek(); return; }
    if (selectionRequired) { if (movie != null && !movie.lines.isEmpty()) choose(); else finish(); return; }
    if (!prepared || failed) { play(); return; }
    if (video.isPlaying()) { video.pause(); save(); }
    else { if (completed) { completed = false; video.seekTo(0); } audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); video.start(); }
    showChrome(false);
  }

  /**
   * Seeks by a delta clamped to between 0 and 1 s before the end, with no upper bound when the
   * duration is unknown. At a duration of 100,000 and position 95,000, +10,000 lands at 99,000.
   */
  void seek(int delta) { if (prepared) { int max = video.getDuration(); video.seekTo(Math.max(0, Math.min(max > 0 ? max - 1000 : Integer.MAX_VALUE, video.getCurrentPosition() + delta))); completed = false; showChrome(false); } }

  void next() {
    if (selectionRequired) { showFailure("来源线路已变化，请重新选集；原记录和进度已保留"); return; }
    if (movie == null || movie.lines.isEmpty()) return;
    if (episode + 1 >= movie.lines.get(line).episodes.size()) { showChrome(false); status.setText("已是当前线路最后一集"); return; }
    // Progress is saved before the index changes, so it is stored under the old episode. The
    // pending position is cleared so the next episode starts fresh.
    save(); episode++; position = 0; video.stopPlayback(); play();
  }

  /**
   * Counts the dialog as open so the controls do not hide. On dismiss it decrements the count and
   * shows the controls again, unless the activity is going away.
   */
  void dialog(AlertDialog value) { dialogs++; handler.removeCallbacks(hide); value.setOnDismissListener(d -> { dialogs--; if (!isFinishing() && !isDestroyed()) showChrome(false); }); value.show(); }

  void choose() { showEpisodePanel(line); }

  void selectEpisode(int nextLine, int nextEpisode) {
    Models.Line nextRoute = movie.lines.get(nextLine);
    // The current name is read before line and episode change. When the target has the same name,
    // progress carries over: the live position if prepared, otherwise the remembered one. Any
    // other episode starts at 0.
    String targetName = episodeName();
    save(); position = targetName.equals(nextRoute.episodes.get(nextEpisode).name)
        ? (prepared ? video.getCurrentPosition() : Math.max(position, lastPlaybackPosition)) : 0;
    line = nextLine; episode = nextEpisode; selectionRequired = false;
    video.stopPlayback(); play();
  }

  void captionPosition(boolean chromeVisible) {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) caption.getLayoutParams();
    // The caption sits 156 dp above the bottom when the controls are showing and 28 dp otherwise.
    params.bottomMargin = dp(chromeVisible ? 156 : 28); caption.setLayoutParams(params);
  }

  /**
   * Moves a preview target with seeking.move without touching the player, and shows that target on
   * the clock and progress bar. Removing commitSeek lets repeated presses keep building on the
   * same preview.
   */
  void previewSeek(int delta) {
    if (!prepared || failed) return;
    handler.removeCallbacks(commitSeek);
    int target = seeking.move(video.getCurrentPosition(), delta, video.getDuration());
    showChrome(false);
    clock.setText("跳转到 " + time(target) + " / " + time(video.getDuration())
        + "   确认跳转 · 返回取消");
    if (video.getDuration() > 0) progress.setProgress((int) ((long) target * 1000 / video.getDuration()));
  }

  void finishSeek() {
    if (!seeking.active) return;
    handler.removeCallbacks(commitSeek);
    // lastPlaybackPosition is set right away so that pulse and the resume logic do not fall back
    // to the position from before the seek.
    int target = seeking.commit();
    if (prepared) {
      video.seekTo(target); lastPlaybackPosition = target; completed = false; showChrome(false);
    }
  }

  void publishSession() {
    // Nothing is published until the player is prepared or has failed. Speed is reported as 0 when
    // not playing so the session does not extrapolate the position.
    if (mediaSession == null || !prepared && !failed) return;
    int state = failed ? PlaybackState.STATE_ERROR : buffering ? PlaybackState.STATE_BUFFERING
        : video.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    mediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT)
        .setState(state, prepared ? video.getCurrentPosition() : Math.max(position, lastPlaybackPosition),
            prepared && video.isPlaying() ? App.preferences.getFloat("speed", 1f) : 0)
        .build());
  }

  /**
   * Builds a side panel with line tabs, group tabs and an episode grid. One-element arrays hold
   * the selected line and group so the click lambdas can change them. The first group shown is the
   * one holding the current episode's name.
   */
  void showEpisodePanel(int initialLine) {
    if (movie == null || movie.lines.isEmpty()) return;
    if (episodePanel != null && episodePanel.isShowing()) return;
    LinearLayout panel = column(); LinearLayout routeTabs = row(); LinearLayout groupTabs = row();
    HorizontalScrollView routeScroll = new HorizontalScrollView(this); routeScroll.addView(routeTabs);
    panel.addView(routeScroll);
    HorizontalScrollView groupScroll = new HorizontalScrollView(this); groupScroll.addView(groupTabs);
    panel.addView(groupScroll); GridView grid = new GridView(this);
    grid.setNumColumns(4); grid.setHorizontalSpacing(dp(8)); grid.setVerticalSpacing(dp(8));
    grid.setSelector(R.drawable.card_focus); panel.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    int[] currentLine = { Math.max(0, Math.min(initialLine, movie.lines.size() - 1)) };
    int[] currentGroup = { 0 }; boolean reverse = App.preferences.getBoolean("episodeReverse", false);
    int sameEpisodeIndex = Episodes.sameName(movie.lines.get(currentLine[0]), episodeName());
    if (sameEpisodeIndex >= 0) currentGroup[0] = Episodes.groupFor(
        sameEpisodeIndex, movie.lines.get(currentLine[0]).episodes.size(), reverse);
    // The render step is kept in an array so the tab click handlers inside it can call it again
    // after they change the selection.
    final Runnable[] render = new Runnable[1];
    render[0] = () -> {
      routeTabs.removeAllViews(); groupTabs.removeAllViews();
      for (int routeIndex = 0; routeIndex < movie.lines.size(); routeIndex++) {
        int selectedRoute = routeIndex; Button routeButton = tab(movie.lines.get(routeIndex).name, v -> {
          // Switching line jumps to the group where the current episode's name appears on that
          // line, or to the first group when no episode there matches.
          currentLine[0] = selectedRoute; int selectedCurrent = Episodes.sameName(
              movie.lines.get(selectedRoute), episodeName());
          currentGroup[0] = selectedCurrent < 0 ? 0 : Episodes.groupFor(
              selectedCurrent, movie.lines.get(selectedRoute).episodes.size(), reverse);
          render[0].run();
        });
        routeButton.setActivated(routeIndex == currentLine[0]); routeTabs.addView(routeButton);
      }
      // Adding GROUP − 1 before dividing rounds up, so a partial last group still gets a tab. The
      // group index is then clamped in case the new line has fewer groups.
      Models.Line line = movie.lines.get(currentLine[0]); int groups = (line.episodes.size() + Episodes.GROUP - 1) / Episodes.GROUP;
      currentGroup[0] = Math.max(0, Math.min(currentGroup[0], Math.max(0, groups - 1)));
      for (int groupIndex = 0; groupIndex < groups; groupIndex++) {
        int selectedGroup = groupIndex;
        // Tab labels are 1-based ranges whose upper end is cut off at the episode count.
        Button groupButton = tab(selectedGroup * Episodes.GROUP + 1 + "–"
            + Math.min(line.episodes.size(), (selectedGroup + 1) * Episodes.GROUP), v -> {
          currentGroup[0] = selectedGroup; render[0].run();
        });
        groupButton.setActivated(selectedGroup == currentGroup[0]); groupTabs.addView(groupButton);
      }
      // indices maps grid positions to real episode indices for the chosen group, in reverse order
      // when episodeReverse is set.
      List<Integer> indices = Episodes.indices(line.episodes.size(), currentGroup[0], reverse);
      grid.setAdapter(new BaseAdapter() {
        public int getCount() { return indices.size(); }
        public Object getItem(int position) { return line.episodes.get(indices.get(position)); }
        public long getItemId(int position) { return indices.get(position); }
        public View getView(int position, View recycled, ViewGroup parent) {
          Models.Episode item = line.episodes.get(indices.get(position));
          // Episodes with an empty kind are drawn muted, since play() rejects them. The current
          // episode is marked with an accent border matched by name.
          TextView view = text(item.name, 16, item.kind.isEmpty() ? MUTED : INK);
          view.setGravity(Gravity.CENTER); view.setMaxLines(2); view.setMinHeight(dp(52));
          view.setBackground(shape(PANEL, item.name.equals(episodeName()) ? ACCENT : Color.TRANSPARENT, 8));
          return view;
        }
      });
      // When the current episode is not on this line, sameName's result is not in indices, indexOf
      // gives -1 and no selection is set.
      int currentVisible = indices.indexOf(Episodes.sameName(line, episodeName()));
      if (currentVisible >= 0) grid.setSelection(currentVisible);
      grid.setOnItemClickListener((parent, view, index, id) -> {
        // The clicked grid position is mapped through indices to the real episode index before
        // switching.
        selectEpisode(currentLine[0], indices.get(index)); episodePanel.dismiss();
      });
    };
    render[0].run();
    // The panel counts as an open dialog. The dismiss handler never lets the count go below zero
    // and shows the controls again.
    episodePanel = sidePanel("选集与线路", panel); dialogs++; handler.removeCallbacks(hide);
    episodePanel.setOnDismissListener(dialog -> { dialogs = Math.max(0, dialogs - 1); showChrome(false); });
    episodePanel.show();
    // The panel is as wide as 560 dp or the screen, whichever is smaller, and fills the full
    // height.
    if (episodePanel.getWindow() != null) episodePanel.getWindow().setLayout(
        Math.min(dp(560), getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
    grid.requestFocus();
  }

  /**
   * Offers only the other lines that have a playable episode with the current name. When there is
   * none, it falls back to the full episode panel.
   */
  void sameEpisode() {
    if (movie == null || movie.lines.isEmpty()) return;
    List<Integer> lines = new ArrayList<>(); List<Integer> episodes = new ArrayList<>(); List<String> labels = new ArrayList<>();
    for (int index = 0; index < movie.lines.size(); index++) {
      if (index == line) continue; int current = Episodes.sameName(movie.lines.get(index), episodeName());
      if (current >= 0 && !movie.lines.get(index).episodes.get(current).kind.isEmpty()) {
        lines.add(index); episodes.add(current); labels.add(movie.lines.get(index).name + " · " + episodeName());
      }
    }
    if (lines.isEmpty()) {
      showEpisodePanel(line);
      return;
    }
    dialog(new AlertDialog.Builder(this).setTitle("切换同集线路，保留进度")
        .setItems(labels.toArray(new String[0]), (d, which) -> selectEpisode(lines.get(which), episodes.get(which)))
        .setNegativeButton("取消", null).create());
  }

  void speed() {
    if (!prepared || engine == null) return;
    // labels and values line up by index, so choice which sets values[which].
    String[] labels = { "0.75×", "1×", "1.25×", "1.5×", "2×" }; float[] values = { .75f, 1f, 1.25f, 1.5f, 2f };
    dialog(new AlertDialog.Builder(this).setTitle("播放倍速")
        .setItems(labels, (d, which) -> { try {
          boolean playing = video.isPlaying();
          // A non-zero speed can start a paused MediaPlayer, so the earlier playing state is
          // captured and the player paused again if it had been paused.
          engine.setPlaybackParams(engine.getPlaybackParams().setSpeed(values[which]));
          App.preferences.edit().putFloat("speed", values[which]).apply();
          if (!playing) video.pause();
        } catch (Exception error) { message("这台电视不支持当前格式的倍速播放"); } })
        .setNegativeButton("取消", null).create());
  }

  int step(KeyEvent event) {
    // The step comes from seekSeconds (default 10) and is tripled once the key has repeated more
    // than five times, capped at 60 s. So 10 becomes 30, and 30 becomes 60 rather than 90.
    int seconds = App.preferences.getInt("seekSeconds", 10); if (event != null && event.getRepeatCount() > 5) seconds = Math.min(60, seconds * 3);
    return seconds * 1000;
  }

  void more() {
    // Before preparation there is only a retry or choose menu. It is shown directly, not through
    // dialog(), so it is not counted in dialogs.
    if (!prepared) {
      if (movie == null) return;
      new AlertDialog.Builder(this).setTitle("播放遇到问题")
          .setItems(new String[]{ "重试播放", "选择集数或线路" }, (d, which) -> { if (which == 0) play(); else choose(); })
          .setNegativeButton("返回", null).show(); return;
    }
    LinearLayout list = column(); ScrollView pageScroll = new ScrollView(this);
    pageScroll.addView(list); Dialog panel = sidePanel("播放设置", pageScroll);
    final Runnable[] render = new Runnable[1];
    // Sub-pages for speed and picture replace the list in place. Each has a back tab that runs
    // render again to restore the main list with fresh labels.
    render[0] = () -> {
      list.removeAllViews(); list.addView(button("播放速度 · " + App.preferences.getFloat("speed", 1f) + "×", speedView -> {
        list.removeAllViews(); list.addView(tab("返回播放设置", back -> render[0].run()));
        float[] speeds = { .75f, 1f, 1.25f, 1.5f, 2f };
        for (float speed : speeds) { Button option = button(speed + "×", v -> { try {
          // As in speed(), playback is paused again when it was paused before the speed change,
          // and the new speed is saved only if the player accepts it.
          boolean playing = video.isPlaying(); engine.setPlaybackParams(engine.getPlaybackParams().setSpeed(speed));
          App.preferences.edit().putFloat("speed", speed).apply(); if (!playing) video.pause(); render[0].run();
        } catch (Exception unsupported) { status.setText("当前格式不支持此倍速"); } });
          option.setActivated(speed == App.preferences.getFloat("speed", 1f)); list.addView(option); }
      }));
      list.addView(button("画面比例", pictureView -> { list.removeAllViews(); list.addView(tab("返回播放设置", back -> render[0].run()));
        String[] pictureLabels = { "适应画面（完整显示）", "填满屏幕（裁剪边缘）", "拉伸至全屏" };
        // The mode index 0 to 2 is stored under picture and read back by the prepared listener on
        // the next playback.
        for (int mode = 0; mode < pictureLabels.length; mode++) { int nextMode = mode; Button option = button(pictureLabels[mode], v -> {
          video.picture = nextMode;
          App.preferences.edit().putInt("picture", nextMode).apply(); video.requestLayout(); render[0].run();
        });
          option.setActivated(mode == video.picture); list.addView(option); }
      }));
      list.addView(button("音轨", v -> { panel.dismiss(); tracks(false); }));
      list.addView(button("字幕", v -> { panel.dismiss(); tracks(true); }));
      // Flipping autoplay runs render again so the button label shows the new state.
      list.addView(button("自动连播 · " + (App.preferences.getBoolean("autoplay", false) ? "开" : "关"), v -> {
        App.preferences.edit().putBoolean("autoplay", !App.preferences.getBoolean("autoplay", false)).apply(); render[0].run();
      }));
      list.addView(button("定时暂停", v -> { panel.dismiss(); sleep(); }));
    };
    render[0].run(); dialogs++; handler.removeCallbacks(hide);
    panel.setOnDismissListener(dialog -> { dialogs = Math.max(0, dialogs - 1); showChrome(false); });
    panel.show(); if (panel.getWindow() != null) panel.getWindow().setLayout(
        Math.min(dp(560), getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * The current picture mode is preselected; choosing a mode applies it, saves it and closes the
   * dialog.
   */
  void picture() {
    dialog(new AlertDialog.Builder(this).setTitle("画面比例")
        .setSingleChoiceItems(new String[] { "适应画面（完整显示）", "填满屏幕（裁剪边缘）", "拉伸至全屏" },
            video.picture, (d, picture) -> { video.picture = picture;
              App.preferences.edit().putInt("picture", picture).apply(); video.requestLayout(); d.dismiss(); })
        .setNegativeButton("取消", null).create());
  }

  /**
   * Returns indices into getTrackInfo: timed-text and subtitle tracks when text is true, audio
   * tracks otherwise. It returns an empty list when not prepared or when reading the tracks fails.
   */
  List<Integer> trackIndices(boolean text) {
    List<Integer> result = new ArrayList<>(); if (!prepared || engine == null) return result;
    try { MediaPlayer.TrackInfo[] all = engine.getTrackInfo();
      for (int index = 0; index < all.length; index++) { int type = all[index].getTrackType();
        if (text ? type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
            || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
          result.add(index); } } catch (Exception ignored) { }
    return result;
  }

  void tracks(boolean text) {
    List<Integer> available = trackIndices(text);
    if (available.isEmpty()) {
      dialog(new AlertDialog.Builder(this).setTitle(text ? "字幕" : "音轨")
          .setMessage(text ? "当前视频没有可选择的内嵌字幕。" : "当前视频没有提供可选择的音轨。")
          .setPositiveButton("知道了", null).create());
      return;
    }
    try {
      MediaPlayer.TrackInfo[] all = engine.getTrackInfo(); List<String> labels = new ArrayList<>();
      // Subtitle lists start with an off entry, so labels.size() already gives a 1-based number;
      // audio lists start empty, hence the +1.
      if (text) labels.add("关闭字幕"); for (int index : available) labels.add((text ? "字幕 " : "音轨 ")
          + (labels.size() + (text ? 0 : 1)) + "  " + all[index].getLanguage());
      dialog(new AlertDialog.Builder(this).setTitle(text ? "视频内嵌字幕" : "视频音轨")
          .setItems(labels.toArray(new String[0]), (d, which) -> { try {
            // Off deselects each listed track that is the selected track of its type and clears
            // the caption. Other choices subtract the off row before indexing available.
            if (text && which == 0) { for (int index : available) if (engine.getSelectedTrack(
                all[index].getTrackType()) == index) engine.deselectTrack(index); caption.setText(""); caption.setVisibility(View.GONE); }
            else engine.selectTrack(available.get(which - (text ? 1 : 0)));
          } catch (Exception unsupported) { status.setText("这台电视不支持切换此轨道"); } })
          .setNegativeButton("取消", null).create());
    } catch (Exception error) { status.setText("无法读取当前轨道信息"); }
  }

  void sleep() {
    dialog(new AlertDialog.Builder(this).setTitle("定时暂停")
        .setItems(new String[] { "取消定时", "15 分钟", "30 分钟", "60 分钟", "90 分钟", "120 分钟" }, (d, which) -> {
          int[] minutes = { 0, 15, 30, 60, 90, 120 };
          // The deadline is stored as an absolute time, 0 when cancelled, and pulse compares it
          // with the clock. Thirty minutes adds 1,800,000 ms.
          App.preferences.edit().putLong("sleepUntil", which == 0 ? 0 : System.currentTimeMillis() + minutes[which] * 60_000L).apply();
        }).setNegativeButton("返回", null).create());
  }

  /**
   * Saving is skipped after completion so the finished record is not replaced by a mid-episode
   * position.
   */
  void save() { if (movie == null || !prepared || completed) return; lastSaved = System.currentTimeMillis(); App.progress(movie, line, episode, video.getCurrentPosition(), video.getDuration(), false); }

  /**
   * Formats as h:mm:ss from one hour up and mm:ss below it; negatives become 0. 3,725,000 ms gives
   * 1:02:05 and 125,000 ms gives 02:05.
   */
  static String time(int milliseconds) { int total = Math.max(0, milliseconds / 1000); return total >= 3600
      ? String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
      : String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60); }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Releasing a seek key while previewing schedules the commit 450 ms later. The next press
    // cancels it in previewSeek, so quick taps add up to one seek.
    if (event.getAction() == KeyEvent.ACTION_UP && seeking.active
        && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
        || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
        || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
      handler.removeCallbacks(commitSeek); handler.postDelayed(commitSeek, 450); return true;
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Menu opens the settings only on the first press, so a held key does not open several
      // panels.
      if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) { if (event.getRepeatCount() == 0) more(); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) { if (prepared && !video.isPlaying()) toggle(); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (prepared && video.isPlaying()) toggle(); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
          || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
        previewSeek((event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND ? -1 : 1) * step(event)); return true;
      }
      // Shortcuts apply only while the video has focus. Any other key press restarts the hide
      // timer and passes through to normal focus handling.
      if (getCurrentFocus() == video) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          toggle(); return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
          previewSeek((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * step(event)); return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) { choose(); return true; }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) { showChrome(true); return true; }
      }
      else scheduleHide();
    }
    return super.dispatchKeyEvent(event);
  }

  @Override public void onBackPressed() {
    // Back first cancels a seek preview, then hides the controls when focus is on them, and only
    // otherwise leaves the player.
    if (seeking.active) {
      handler.removeCallbacks(commitSeek); seeking.cancel(); showChrome(false); return;
    }
    if (controls.getVisibility() == View.VISIBLE && prepared && getCurrentFocus() != video) hideChrome();
    else super.onBackPressed();
  }

  @Override public void onPause() {
    // active is cleared first, so timeout checks and the prepared listener stop acting while the
    // activity is in the background.
    active = false; if (mediaSession != null) mediaSession.setActive(false);
    handler.removeCallbacks(commitSeek); seeking.cancel();
    handler.removeCallbacks(hide); save(); if (video != null && prepared) video.pause();
    if (audio != null) audio.abandonAudioFocus(focus); super.onPause(); }
  /**
   * The position is stored before stopPlayback so that onResume's play() resumes from it through
   * the prepared listener.
   */
  @Override public void onStop() { if (prepared) position = video.getCurrentPosition(); video.stopPlayback(); prepared = false; released = true; super.onStop(); }

  /**
   * Playback is rebuilt only if onStop actually released the player.
   */
  @Override public void onResume() { super.onResume(); active = true; if (mediaSession != null) mediaSession.setActive(true); if (released && movie != null) { released = false; play(); } }

  @Override public void onDestroy() {
    // Bumping the generation disables pending timeouts, and removing all callbacks stops pulse and
    // any pending hide or seek commit.
    playGeneration++; if (mediaSession != null) mediaSession.release();
    if (episodePanel != null) episodePanel.dismiss();
    handler.removeCallbacksAndMessages(null); video.stopPlayback(); super.onDestroy();
  }

  // Runs every second: sleep timer, outro skip, clock and progress refresh, periodic progress saving.
  final Runnable pulse = new Runnable() { @Override public void run() {
    if (prepared) {
      long sleepUntil = App.preferences.getLong("sleepUntil", 0);
      // When the sleep deadline has passed, it is cleared so it fires once, then playback pauses,
      // progress is saved and a notice is shown.
      if (sleepUntil > 0 && System.currentTimeMillis() >= sleepUntil) {
        App.preferences.edit().remove("sleepUntil").apply(); video.pause(); save();
        showChrome(true); status.setText("定时已暂停播放");
      }
      int outro = App.preferences.getInt("outroSeconds", 0) * 1000;
      // Outro skip needs autoplay and a next episode on the line. With a 60 s outro and a duration
      // of 2,700,000, it fires from 2,640,000 ms and is handled like a completion.
      if (outro > 0 && video.isPlaying() && App.preferences.getBoolean("autoplay", false)
          && video.getDuration() > outro && video.getDuration() - video.getCurrentPosition() <= outro
          && episode + 1 < movie.lines.get(line).episodes.size()) {
        completed = true; App.progress(movie, line, episode, video.getDuration(), video.getDuration(), true);
        App.preferences.edit().remove(App.progressKey(movie, line, episode)).apply(); next();
      } else {
        lastPlaybackPosition = video.getCurrentPosition();
        // firstFrame is also set without the rendering-start event once playback passes 1 s with a
        // known video width, which stops the start timeout from firing.
        if (!firstFrame && video.isPlaying() && lastPlaybackPosition > 1_000 && engine != null
            && engine.getVideoWidth() > 0) firstFrame = true;
        if (!seeking.active) clock.setText(time(lastPlaybackPosition) + " / " + time(video.getDuration()));
        publishSession();
        int duration = video.getDuration();
        // The bar is not updated during a touch drag or seek preview, so the position shown to the
        // user is not overwritten.
        if (!dragging && !seeking.active) progress.setProgress(duration > 0 ? (int) ((long) video.getCurrentPosition() * 1000 / duration) : 0);
        if (!failed && !selectionRequired) toggle.setText(completed ? "重新播放" : video.isPlaying() ? "暂停" : "播放");
        // While playing, progress is saved at most every 5 s, counted from the last save of any
        // kind.
        if (video.isPlaying() && System.currentTimeMillis() - lastSaved > 5_000) save();
      }
    }
    // The runnable posts itself again every second until onDestroy removes all callbacks.
    handler.postDelayed(this, 1_000); } };
}
