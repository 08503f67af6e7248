/*
 * Runs a TV catch-up screen with a channel list, a horizontal row of dates, a program guide list
 * and an ExoPlayer view that plays the chosen program as an HLS source bounded by its start and
 * end timestamps. onCreate sets up the EpgManager singleton, which answers through ActListener,
 * EpgListener and the static PlaybackHandler. A LOAD_COMP message fills the channel and date
 * adapters, and each channel or date change calls requestEpg, whose result comes back through
 * EpgListener into the guide adapter. The key and item listeners move D-pad focus among the video,
 * dates, channels and guide, switching how the date row lets its children take focus. The player
 * is created and released in paired lifecycle callbacks chosen by SDK level, and the resume window
 * and position are shared by savePlaybackPosition, resetResumePosition and playEpg.
 */
package com.example.cyplayback.huanqiu;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import playback.adapter.ChalAdapter;
import playback.adapter.EpgAdapter;
import playback.adapter.WeekAdapter;

import listener.OnEpgListener;

import com.data.Chal;
import com.data.ChalDate;
import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.google.android.exoplayer2.ui.PlayerView;
import com.linklib.data.UsrInfo;
import com.linklib.listeners.OnSimpleActListener;
import com.linklib.utils.HostUtil;
import com.linklib.utils.MLog;
import com.linklib.utils.Utils;
import com.xx.playback.R;

import app.epg.EpgManager;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import listener.OnAdapterItemListener;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import widget.UpdateDialog;
import widget.WeekItemDecoration;

/**
 * Serves as the focus-change listener for the video view, as the player view's playback preparer,
 * and as the EasyPermissions callback target for the request made in requirePermissions.
 */
public class MainActivity extends BaseActivity
        implements View.OnFocusChangeListener, PlaybackPreparer, EasyPermissions.PermissionCallbacks {
    private static final int PERMISSIONS_CODE = 10086;
    /**
     * Static so the static nested listeners can post to it without holding the activity itself;
     * onCreate assigns it and onDestroy sets it to null before detaching it.
     */
    public static  PlaybackHandler myHandler;

    /**
     * Receives EpgManager callbacks and passes them to the activity. It holds only a
     * back-reference that detach clears, so once onDestroy has run, every callback returns at its
     * null check.
     */
    private static class ActListener extends OnSimpleActListener {
        private MainActivity activity;

        public ActListener(MainActivity parent) {
            activity = parent;
        }

        /**
         * On success it re-checks the user and may replay, checks for an update, records the
         * expiry days and asks for the country. On failure it shows errorMsg in a blocking dialog.
         */
        @Override
        public void onAct(boolean success, final String errorMsg) {
            if (activity == null) {
                return;
            }
            // The subscribe block runs on an io thread, and only the failure branch emits a value.
            // doOnNext therefore runs on the main thread just once, when success is false:
            // success=true gives onComplete alone, so no dialog.
            Observable
                    .create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) {
                            if (success) {
                                activity.checkUserAndReplay();
                                try{
                                    EpgManager.getInstance().checkUpdate(activity);
                                    UsrInfo usr = UsrInfo.Ins();
                                    // userDays comes from the expiry string. A non-numeric value
                                    // throws NumberFormatException, which the empty catch
                                    // swallows, and that also skips requestCountry.
                                    // PlaybackHandler case 5 compares userDays against 1080.
                                    activity.userDays = Integer.parseInt(usr.getExpire());
                                    // The reply is handled by PlaybackHandler case 5, which reads
                                    // msg.obj as a String code.
                                    EpgManager.getInstance().requestCountry(myHandler);
                                }catch (Exception e){

                                }

                            } else {
                                emitter.onNext(Boolean.FALSE);
                            }
                            emitter.onComplete();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) {
                            if (activity != null) {
                                // Shows the errorMsg captured from onAct; the emitted Boolean only
                                // triggers the call.
                                activity.showMessageDialog(errorMsg);
                            }
                        }
                    })
                    .subscribe();
        }

        /**
         * Signals that the manager's data load finished. The handler acts on LOAD_COMP only once
         * EpgManager reports it is ready and has channel data.
         */
        @Override
        public void onGetDataOver() {
            if (activity != null) {
                UiUtil.sendMessage(myHandler, PlaybackHandler.LOAD_COMP);
            }
        }

        /**
         * A token notification re-runs the same user check that a successful onAct runs, including
         * any pending replay.
         */
        @Override
        public void onToken() {
            if (activity == null) {
                return;
            }
            activity.checkUserAndReplay();
        }

        /**
         * The callback thread is not assumed, so a one-item Observable hops to the main thread
         * before the dialog is built.
         */
        @Override
        public void onUpdate(final File file, final String info) {
            if (activity == null) {
                return;
            }
            Observable
                    .just("")
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<String>() {
                        @Override
                        public void accept(String msg) {
                            if (activity != null) {
                                activity.showUpdateDialog(file, info);
                            }
                        }
                    })
                    .subscribe();
        }

        /**
         * Called from onDestroy after the field holding this listener is cleared.
         */
        public void detach() {
            activity = null;
        }
    }
    /**
     * Carries guide data from EpgManager to the guide adapter on the UI thread. It hides the
     * loading spinner once data arrives, whether or not the array has entries.
     */
    private static class EpgListener implements OnEpgListener {
        private MainActivity activity;

        public EpgListener(MainActivity parent) {
            activity = parent;
        }

        /**
         * Runs on the UI thread. The null check repeats because detach may run between posting the
         * Runnable and running it.
         */
        private void updateEpgOnUi(SparseArray epgArray) {
            if (activity != null) {
                activity.loading.setVisibility(View.GONE);
                activity.epgAdapter.setEpgs(epgArray);

            }
        }

        @Override
        public void onEpgData(SparseArray<EpgObj> epgArray) {
            if (activity != null) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateEpgOnUi(epgArray);
                            }
                        });
            }
        }

        public void detach() {
            activity = null;
        }
    }
    /**
     * Handles clicks, D-pad keys and selection on the date row items. Click and selection both
     * record the clicked position and request that day's guide; selView holds the date view
     * currently marked selected so it can be unmarked later.
     */
    private static class AdapterItemListener implements OnAdapterItemListener {
        private MainActivity activity;

        public AdapterItemListener(MainActivity parent) {
            activity = parent;
        }

        /**
         * Moves the channel list's selection back to the current channel after focus leaves the
         * date row.
         */
        private void scrollChannelToSelection() {
            if (activity.chalList != null) {
                activity.chalList.setSelection(activity.chalAdapter.getCurrentPosition());
            }
        }

        private void scrollEpgToTop() {
            if (activity.epgList != null) {
                activity.epgList.setSelection(0);
            }
        }

        /**
         * clearActivation runs before the clicked view is marked, so only one date shows as
         * chosen. selView is swapped to the clicked view for the key handlers to unmark later.
         */
        @Override
        public void onItemClick(View v, int position) {
            if (activity == null) {
                return;
            }
            activity.weekAdapter.clearActivation();
            if (activity.selView != null) {
                activity.selView.setSelected(false);
            }
            activity.selView = v;
            v.setSelected(true);
            activity.weekAdapter.setClickedPosition(position);
            // Loads the guide for the clicked day. The reply arrives through
            // EpgListener.onEpgData.
            activity.requestEpg(position);
            // With selHolder cleared, the next guide click takes the fresh-row branch in
            // onEpgItemClick and does not restore a title on a row of the old day's list.
            activity.selHolder = null;
        }

        /**
         * UP, DOWN and LEFT on the first date move focus out of the row. Each path blocks the
         * row's descendants from taking focus again until a KeyListener path lets them back in.
         */
        @Override
        public void onItemKey(View v, int position, int keyCode, KeyEvent event) {
            if (activity == null) {
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // LEFT on any date after the first is left to normal focus movement within the
                    // row. Example: position 3 moves to position 2; position 0 jumps to the
                    // channel list.
                    if (position != 0) {
                        break;
                    }
                    if (activity.selView != null) {
                        activity.selView.setSelected(false);
                    }
                    // Re-activates the clicked date so the chosen day stays visibly marked while
                    // focus is elsewhere.
                    activity.weekAdapter.activatePosition(activity.weekAdapter.getClickedPosition());
                    UiUtil.removeFocus(activity.weekRootV);
                    activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    UiUtil.requestFocus(activity.chalList, false);
                    // Posted so the selection is applied after the focus change has been processed
                    // by the list.
                    activity.chalList.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollChannelToSelection();
                                }
                            });
                }
                break;
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (activity.selView != null) {
                        activity.selView.setSelected(false);
                    }
                    UiUtil.removeFocus(activity.weekRootV);
                    activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    UiUtil.requestFocus(activity.videoPlayer, true);
                }
                break;
                // DOWN always goes to the guide list, and the guide is scrolled to its first row
                // after the focus change.
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (activity.selView != null) {
                        activity.selView.setSelected(false);
                    }
                    UiUtil.removeFocus(activity.weekRootV);
                    activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    activity.weekAdapter.activatePosition(activity.weekAdapter.getClickedPosition());
                    UiUtil.requestFocus(activity.epgList, true);
                    activity.epgList.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollEpgToTop();
                                }
                            });
                }
                break;
                default:
            }
        }

        /**
         * Fires as the D-pad moves across dates, so moving selection alone loads that day's guide.
         * Unlike onItemClick it neither clears activation nor sets the view selected.
         */
        @Override
        public void onItemSelected(View v, int position) {
            MLog.d("TV_BACK", "onItemSelected " + position);
            if (activity == null) {
                return;
            }
            if (activity.selView != null) {
                activity.selView.setSelected(false);
            }
            activity.selView = v;
            activity.weekAdapter.setClickedPosition(position);
            activity.requestEpg(position);
            activity.selHolder = null;
        }
    }

    /**
     * Non-static, so it reads and writes the activity's fields directly. initPlayer adds one
     * instance to each newly built player.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // READY hides the spinner and BUFFERING shows it. Other states leave the spinner as it
            // is.
            if (playbackState == Player.STATE_READY) {
                isPlaying = true;
                loading.setVisibility(View.GONE);
            } else if (playbackState == Player.STATE_BUFFERING) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (inErrorState) {
                // Keep the resume position current while in the error state.
                savePlaybackPosition();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Compares references, so the body runs once per new TrackGroupArray object.
            // initPlayer resets the last-seen value to null, so the first tracks of a new player
            // always pass.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO);
                    mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO);
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }

        /**
         * Any error sets inErrorState until the next playEpg. A behind-live-window error drops the
         * resume point and prepares the playing program again; any other error saves the position
         * for the next start.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            inErrorState = true;
            if (isBehindLiveWindowError(e)) {
                resetResumePosition();
                initPlayer();
                // Uses the same channel and playing-program accessors as checkUserAndReplay. If
                // either is null, nothing is replayed.
                Chal chal = chalAdapter.getStartChal();
                EpgObj epgObj = epgAdapter.getPlayingEpg();
                if (chal != null && epgObj != null) {
                    playEpg(chal, epgObj);
                }
            } else {
                savePlaybackPosition();
            }
        }
    }

    /**
     * Clicking the video view hides its focus shadow and switches to full screen. A null shadow
     * view skips both steps.
     */
    private static class ClickListener implements View.OnClickListener {
        private MainActivity activity;

        public ClickListener(MainActivity parent) {
            activity = parent;
        }

        /**
         * Only clicks on the video view are handled; clicks from any other view are ignored.
         */
        @Override
        public void onClick(View v) {
            if (activity == null) {
                return;
            }
            if (v == activity.videoPlayer) {
                if (activity.videoShadow != null) {
                    activity.videoShadow.setVisibility(View.GONE);
                    activity.fullScreenVideo();
                }
            }
        }
    }

    /**
     * Shared by the video view, the channel list and the guide list. It moves focus between the
     * four areas and marks the right date. Every path returns false, so each view's own key
     * handling, such as list scrolling, still runs.
     */
    private static class KeyListener implements View.OnKeyListener {
        private MainActivity activity;

        public KeyListener(MainActivity parent) {
            activity = parent;
        }

        /**
         * Runs after the date row has taken focus, and selects the clicked date inside it.
         */
        private void refocusWeek() {
            if (activity.weekAdapter != null) {
                activity.weekAdapter.selectPosition(activity.weekAdapter.getClickedPosition());
            }
        }

        /**
         * Switches the row to FOCUS_BEFORE_DESCENDANTS before selecting, which lifts the block set
         * when focus left the row.
         */
        private void refocusWeekWithoutChildFocus() {
            if (activity.weekAdapter != null) {
                activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                activity.weekAdapter.selectPosition(activity.weekAdapter.getClickedPosition());
            }
        }

        private void selectChannelItem() {
            if (activity.chalList != null) {
                if (activity.chalAdapter != null) {
                    activity.chalList.setSelection(activity.chalAdapter.getCurrentPosition());
                }
            }
        }

        /**
         * A negative selected index is clamped to 0. A channel change sets the index to -1, so
         * RIGHT from the channel list then lands on the first date.
         */
        private void reselectWeekItem() {
            if (activity.weekAdapter != null) {
                activity.weekAdapter.clearActivation();
                int idx = activity.weekAdapter.getSelectedIndex();
                activity.weekAdapter.selectPosition(Math.max(idx, 0));
            }
        }

        /**
         * Acts on key-down only. The key-up of the same press returns early, so each press is
         * handled once.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (activity == null) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return false;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // UP from the guide leaves the list only from its first row (selected index
                    // 0). From any other row the list moves up normally.
                    if (v == activity.epgList && activity.epgAdapter.getSelectedIndex() == 0) {
                        if (activity.selView != null) {
                            activity.selView.setSelected(false);
                        }
                        activity.weekAdapter.clearActivation();
                        UiUtil.requestFocus(activity.weekRootV, true);
                        // The row may take focus itself first and then lets children take it
                        // afterwards. The posted refocusWeek then picks the clicked date.
                        activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        if (activity.weekRootV != null) {
                            activity.weekRootV.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            refocusWeek();
                                        }
                                    });
                        }
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // DOWN from the video view moves focus to the date row and selects the clicked
                    // date after the row is laid out.
                    if (v == activity.videoPlayer) {
                        if (activity.selView != null) {
                            activity.selView.setSelected(false);
                        }
                        UiUtil.removeFocus(activity.videoPlayer);
                        UiUtil.requestFocus(activity.weekRootV, false);
                        activity.weekRootV.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        refocusWeekWithoutChildFocus();
                                    }
                                });
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // LEFT from the guide or the video jumps to the channel list and re-activates
                    // the clicked date so the chosen day stays marked.
                    if (v == activity.epgList || v == activity.videoPlayer) {
                        if (activity.chalList != null) {
                            if (activity.selView != null) {
                                activity.selView.setSelected(false);
                            }
                            activity.weekAdapter.activatePosition(activity.weekAdapter.getClickedPosition());
                            UiUtil.requestFocus(activity.chalList, true);
                            activity.chalList.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            selectChannelItem();
                                        }
                                    });
                            break;
                        }
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // RIGHT from the channel list drops its focus and enters the date row at the
                    // last selected date, or the first if none.
                    if (v == activity.chalList) {
                        if (activity.selView != null) {
                            activity.selView.setSelected(false);
                        }
                        UiUtil.removeFocus(activity.chalList);
                        UiUtil.requestFocus(activity.weekRootV, true);
                        activity.weekRootV.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        if (activity.weekRootV != null) {
                            activity.weekRootV.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            reselectWeekItem();
                                        }
                                    });
                        }
                    }
                }
                break;
                default:
            }
            return false;
        }
    }
    /**
     * Main-thread message handler. Code 1 refreshes the channel label, CODE_FINISH exits,
     * LOAD_COMP reveals the main screen, 4 may start a channel scan, and 5 handles the country
     * reply.
     */
    public static class PlaybackHandler extends Handler {
        public static final int CODE_FINISH = 2;
        public static final int LOAD_COMP = 3;
        private MainActivity activity;

        public PlaybackHandler(MainActivity at) {
            activity = at;
        }

        /**
         * Shaped as a dialog button callback; it ignores both arguments and ends the process.
         */
        private static void exitProcess(DialogInterface dia, int which) {
            System.exit(0);
        }

        /**
         * Every message is dropped once detach has cleared the activity.
         */
        @Override
        public void handleMessage(Message msg) {
            if (activity == null) {
                return;
            }
            int arg = msg.what;
            switch (arg) {
                case 1: {
                    activity.loading.setVisibility(View.GONE);
                    // Joins selOrder and selTitle with three spaces between them.
                    activity.tv_back_current_channel.setText(activity.selOrder+"   "+activity.selTitle);
                }
                break;
                case CODE_FINISH: {
                    activity.exitApp();
                }
                break;
                case LOAD_COMP: {
                    // A LOAD_COMP that arrives before EpgManager is ready or has channels is
                    // dropped, not kept for later.
                    if (!EpgManager.getInstance().isReady() || !EpgManager.getInstance().hasChalData()) {
                        break;
                    }

                    // Closes any message dialog, hides the start background and load frame, shows
                    // the player view, and then loads channels and dates.
                    activity.dismissActDialog();
                    activity.findViewById(R.id.bg_start).setVisibility(View.GONE);
                    activity.videoPlayer.setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.load_frame).setVisibility(View.GONE);
                    activity.loadChannelAndWeeks();
                }
                break;

                // Sent by checkUserAndReplay. With a valid token and an empty channel adapter it
                // asks EpgManager for a new channel scan.
                case 4: {
                    UsrInfo usr = UsrInfo.Ins();
                    if (!usr.tokenExpired()) {
                        if (activity.chalAdapter != null) {
                            // A queued LOAD_COMP already carries a finished scan's channels.
                            if (activity.chalAdapter.getCount() <= 0 && !hasMessages(LOAD_COMP)) {
                                EpgManager.getInstance().scanChalList();
                            }
                        }
                    }
                }
                break;
                // Acts only when EpgManager is ready. A "CN" code with userDays of 1080 or more
                // shows a non-cancellable dialog whose only button ends the process; for example
                // 1080 shows it and 1079 does not. A null obj throws in equals, and the empty
                // catch swallows it.
                case 5: {
                    UsrInfo usr = UsrInfo.Ins();
                    String userAddress = (String) msg.obj;
                    if(EpgManager.getInstance().isReady()){
                        try {
                            if (userAddress.equals("CN") && activity.userDays >= 1080) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.tips)
                                        .setMessage(R.string.close_china)
                                        .setPositiveButton("确定", (dialogInterface,i) -> {
                                            exitProcess(dialogInterface, i);
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }catch (Exception e){
                        }
                    }
                }
                break;
                default:
            }
        }

        /**
         * Called from onDestroy after myHandler is set to null. Messages already queued then
         * return at the null check.
         */
        public void detach() {
            activity = null;
        }
    }


    private static final String TAG = "TV_BACK";

    /**
     * One meter serves both the adaptive track selection and the data source factory, so track
     * choice reacts to the bandwidth of the same downloads.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER =
            new DefaultBandwidthMeter();
    /**
     * Installed as the process-wide default CookieHandler in onCreate.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private PlayerView videoPlayer;
    private WeekAdapter weekAdapter;
    private EpgAdapter epgAdapter;

    private ChalAdapter chalAdapter;

    private DefaultHttpDataSourceFactory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Last track groups seen by onTracksChanged, used to skip repeats.
     */
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * Set by any player error and cleared by the next playEpg. While true, position changes keep
     * updating the resume point.
     */
    private boolean inErrorState;


    /**
     * Carried across player instances: releasePlayer saves the play-when-ready flag here and
     * initPlayer applies it to the next player.
     */
    private boolean shouldAutoPlay;
    private ListView chalList = null;
    private ListView epgList = null;
    /**
     * Date-row view currently marked selected. The key and item handlers unmark it before moving
     * focus.
     */
    private View selView;
    private ImageView videoShadow;
    private ClickListener mOnClickListener;
    private KeyListener mOnKeyListener;
    private AdapterItemListener mOnAdapterItemListener;
    private ActListener mOnExActListener;
    private EpgListener mOnEpgListener;
    /**
     * When true, onEpgItemClick forgets the marked row before marking the clicked one, and resets
     * this to false.
     */
    private boolean updateEpg;
    /**
     * Guide row currently marked as playing. selText holds that row's title from before "click
     * again for full screen" text was put in.
     */
    private EpgAdapter.ViewHolder selHolder;
    private String selText;
    private TextView tv_back_current_channel, tv_back_current_tv, tv_back_next_tv;
    private String selTitle = "";
    private String selOrder = "";
    private boolean fullScreen = false;
    private RecyclerView weekRootV;
    private ProgressBar loading;
    private int mPositionWhenPaused = -1;
    private EventLogger eventLogger;
    /**
     * Resume point for playEpg. The unset window from resetResumePosition means start at the
     * default position.
     */
    private long resumePosition;
    private int resumeWindow;
    /**
     * Permission state read by startServiceIfPermitted. It is atomic, and onCreate creates it
     * before requirePermissions runs.
     */
    private AtomicBoolean isPermissionOK;
    /**
     * The three runtime permissions requested together. onPermissionsGranted compares the granted
     * count with this array's length.
     */
    private static final String[] perms = {
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_PHONE_STATE,
            permission.RECORD_AUDIO,
    };
    private boolean isPlaying;
    private ProgressDialog pBar;
    /**
     * Copied from execStoped in onStart and consumed once by checkUserAndReplay to replay the
     * playing program.
     */
    private boolean needRePlay;
    private UpdateDialog updateDialog;
    private Dialog actDialog;
    private int selDateIndex;
    public String link = null;
    private int userDays;

    /**
     * AdaptScreenUtils.adaptWidth scales the display metrics so layouts sized for a 1280-unit
     * width fill the real screen width.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        resources = com.blankj.utilcode.util.AdaptScreenUtils.adaptWidth(resources, 1280);
        return resources;
    }

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Fills the current and next program labels from the guide adapter. A null program leaves that
     * label's earlier text in place.
     */
    private void updateProgramNames() {
        EpgObj currentEpg = epgAdapter.getPlayingEpg();
        EpgObj nextEpg = epgAdapter.getNextEpg();
        if (currentEpg != null){
            String filmName = currentEpg.getShowName();
            tv_back_current_tv.setText(filmName);
        }
        if(nextEpg != null){
            String nextFilmName = nextEpg.getShowName();
            tv_back_next_tv.setText(nextFilmName);
        }
    }

    private void exitApp() {
        System.exit(0);
    }
    private void restoreFullScreenController() {
        UiUtil.requestFocus(videoPlayer, true);
    }

    /**
     * An expired token returns before anything else, including message 4. Credentials go to the
     * player Util only when both id and token are non-empty. needRePlay is cleared before
     * replaying, so a second call does not replay again.
     */
    private void checkUserAndReplay() {
        UsrInfo usr = UsrInfo.Ins();
        if (usr.tokenExpired()) {
            return;
        }
        String id = usr.getUsrID();
        String tk = usr.getUsrTOKEN();
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(tk)) {
            Util.setStreamCredentials(tk, null, id);
        }
        if (needRePlay) {
            needRePlay = false;
            Chal chal = chalAdapter == null ? null : chalAdapter.getStartChal();
            EpgObj epgObj =
                    epgAdapter == null ? null : epgAdapter.getPlayingEpg();
            if (chal != null && epgObj != null) {
                playEpg(chal, epgObj);
            }
        }
        UiUtil.sendMessage(myHandler, 4);
    }

    /**
     * Needs a non-null player. A negative current position is stored as 0.
     */
    private void savePlaybackPosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getCurrentPosition());
    }
    /**
     * Passing true attaches the shared bandwidth meter to the HTTP data source factory built by
     * AppMain.
     */
    private DefaultHttpDataSourceFactory createDataSourceFactory(boolean useBandwidthMeter) {
        return AppMain.buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }
    /**
     * Dismisses the message dialog and forgets it, so a repeated call does nothing.
     */
    private void dismissActDialog() {
        if (actDialog != null) {
            actDialog.dismiss();
            actDialog = null;
        }
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * All permissions held starts the service. Otherwise they are requested, and
     * onPermissionsDenied calls this again on each denial that can still be asked again.
     */
    @AfterPermissionGranted(PERMISSIONS_CODE)
    private void requirePermissions() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            // All permissions are already held, so the scan can start right away.
            isPermissionOK.set(true);
            startServiceIfPermitted();
        } else {
            isPermissionOK.set(false);
            // The empty rationale string is passed as is. The result comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "", PERMISSIONS_CODE, perms);
        }
    }

    /**
     * Starts EpgManager's scan only with permissions granted and a network available. Auto scan is
     * switched off here, although onCreate switched it on.
     */
    private void startServiceIfPermitted() {
        if (isPermissionOK != null) {
            if (isPermissionOK.get()) {
                EpgManager manager = EpgManager.getInstance();
                manager.setAutoScan(false);
                manager.initTranslator(this, myHandler);
                if (Utils.isNetAvailable(this)) {
                    manager.startScan(this);

                }
            }
        }
    }
    /**
     * Must run after EpgManager has channel data, which LOAD_COMP checks. Channel 0 is selected
     * before requestEpg(0), because requestEpg reads the adapter's current channel. Focus and the
     * first-date mark are posted so they run after the new data is laid out.
     */
    private void loadChannelAndWeeks() {
        SparseArray<Chal> chals = EpgManager.getInstance().getChalList();
        chalAdapter.setChals(chals);
        chalAdapter.select(0);
        chalList.post(
                new Runnable() {
                    @Override
                    public void run() {
                        focusChannelList();
                    }
                });
        weekAdapter.setDates(EpgManager.getInstance().getChalDates());
        weekRootV.post(
                new Runnable() {
                    @Override
                    public void run() {
                        selectFirstWeek();
                    }
                });
        requestEpg(0);
    }

    /**
     * Builds a player only when none exists, so repeated lifecycle calls do nothing. Each new
     * player gets a fresh track selector and event logger, its listeners, the saved
     * play-when-ready flag and the player view.
     */
    private void initPlayer() {
        if (player == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);
            // Extension renderers are used only when AppMain enables them.
            int extensionRendererMode =
                    AppMain.useExtensionRenderers()
                            ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this, null, extensionRendererMode);
            player = ExoPlayerFactory.newSimpleInstance(rendererFactory, trackSelector);
            player.addListener(new PlayerEventListener());
            player.addListener(eventLogger);
            player.addMetadataOutput(eventLogger);
            player.addAudioDebugListener(eventLogger);
            player.addVideoDebugListener(eventLogger);
            player.setPlayWhenReady(shouldAutoPlay);
            videoPlayer.setPlayer(player);
            // The view is given this activity as its preparer; preparePlayback is an empty method.
            videoPlayer.setPlaybackPreparer(this);
        }
    }
    /**
     * Only source errors qualify. The whole cause chain is walked, so a BehindLiveWindowException
     * wrapped in other exceptions is still found.
     */
    private static boolean isBehindLiveWindowError(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        // Look through the whole cause chain.
        for (Throwable cause = e.getSourceException();
             cause != null;
             cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * playEpg never uses the unset position, since the unset window skips the seek.
     */
    private void resetResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }
    /**
     * Makes the channel list focusable in both touch and key modes, focuses it and selects the
     * first row.
     */
    private void focusChannelList() {
        chalList.setFocusableInTouchMode(true);
        chalList.setFocusable(true);
        chalList.requestFocus();
        chalList.setSelection(0);
    }

    /**
     * Marks the first date; the weekAdapter null check guards against a missing adapter.
     */
    private void selectFirstWeek() {
        if (weekAdapter != null)  {
            weekAdapter.activatePosition(0);
        }
    }
    /**
     * Items are compared by reference with the started channel. Clicking that same channel only
     * clears selHolder. Any other channel shows the spinner, becomes selected, resets the date row
     * to the first date with no selected index, and requests day 0's guide.
     */
    private void onChannelItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        Chal chal = (Chal) chalAdapter.getItem(pos);
        Chal currentChal = chalAdapter.getStartChal();
        currentChal.toString();
        if (chal == null || chal == currentChal) {
            selHolder = null;
            return;
        }
        loading.setVisibility(View.VISIBLE);
        chalAdapter.select(pos);
        weekAdapter.clearActivation();
        // An index of -1 is later clamped to 0 by reselectWeekItem.
        weekAdapter.setSelectedIndex(-1);
        weekAdapter.setClickedPosition(0);
        weekAdapter.activatePosition(0);
        requestEpg(0);

        selHolder = null;
    }


    /**
     * True as soon as any reported network is in the CONNECTED state. A missing
     * ConnectivityManager or a null array gives false. Each network's info is printed to standard
     * output before it is checked.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] netInfos = cm.getAllNetworkInfo();
        if (netInfos != null) {
            for (int i = 0; i < netInfos.length; i++) {
                System.out.println("info--->>> " + netInfos[i]);
                if (NetworkInfo.State.CONNECTED == netInfos[i].getState()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Nothing is requested when either adapter is missing or the day index has no date. A missing
     * channel sends a null channel id. The guide arrives later through EpgListener.
     */
    private void requestEpg(int day) {
        if (chalAdapter == null || weekAdapter == null) {
            return;
        }
        Chal chal = chalAdapter.getCurrentChal();
        ChalDate date = weekAdapter.getDate(day);
        if (date != null) {
            EpgManager.getInstance()
                    .updateEpg(chal == null ? null : chal.getChannelId(),
                            date.getDate());
        }
    }
    //播放节目
    private void playEpg(Chal chal, EpgObj epg) {
        // Both timestamps come from the program and bound the requested stream.
        String startTimestamp = epg.getPlayTimestamp();
        String stopTimestamp = epg.getEndTimestamp();
        chal.toString();
        String url = chal.getUrl();
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = String.format("%s%s", HostUtil.Ins().getCurDataHost(), url);
        }
        MLog.d(TAG, String.format("playEpg url=%s playTimestamp=%s endTimestamp=%s", url, startTimestamp, stopTimestamp));
        // myHandler and the event logger receive the media source's events.
        HlsMediaSource mediaSource = buildMediaSource(Uri.parse(url), myHandler, eventLogger, startTimestamp, stopTimestamp);
        // An unset resumeWindow means no resume point. With one, the player seeks first and the
        // flag passed on is false.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
        // Clearing inErrorState here ends the error period that PlayerEventListener.onPlayerError
        // starts.
        inErrorState = false;

    }
    /**
     * Saves play-when-ready and the resume point before releasing, so the next initPlayer and
     * playEpg can restore them. Releasing with no player does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            savePlaybackPosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }
    /**
     * Replaces any open update dialog with a non-cancellable one. The window size is applied after
     * show() from dimension resources.
     */
    private void showUpdateDialog(File file, String info) {
        dismissUpdateDialog();
        updateDialog = new UpdateDialog(this, R.style.updatewindow);
        updateDialog.setCancelable(false);
        updateDialog.setApkFile(file);
        updateDialog.setUpdateInfo(info);
        updateDialog.show();
        Window window = updateDialog.getWindow();
        window.setLayout((int) AppMain.getAppRes().getDimension(R.dimen.update_dialog_width), (int) AppMain.getAppRes().getDimension(R.dimen.update_dialog_height));
    }
    /**
     * Replaces any open message dialog. Cancel finishes the activity, and the dismiss listener
     * forgets the dialog. The non-greedy pattern removes each bracketed group separately:
     * "A(x)B(y)" becomes "AB".
     */
    private void showMessageDialog(String msg) {
        dismissActDialog();
        // Expiry messages drop their parenthesised details.
        if (msg.indexOf("服务到期") != -1) {
            msg = msg.replaceAll("\\((.*?)\\)", "");
        }
        actDialog = new AlertDialog.Builder(this, android.R.style.Theme_Dialog)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(msg)
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialogInterface,i) -> {finishActivity(dialogInterface, i);}
                )
                .create();
        actDialog.setOnDismissListener(
                (dialog) -> {clearActDialog(dialog);});
        actDialog.show();
    }
    private void clearActDialog(DialogInterface dialog) {
        actDialog = null;
    }
    private void finishActivity(DialogInterface dialog, int which) {
        finish();
    }
    /**
     * Builds the HLS source through the configured data source factory and passes the handler, the
     * listener and both timestamp strings to the factory.
     */
    private HlsMediaSource buildMediaSource(
            Uri uri, Handler handler, MediaSourceEventListener eventListener, String startTimestamp, String stopTimestamp) {
        //两个时间戳 开始  结束
        return new HlsMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(uri, handler, eventListener, startTimestamp, stopTimestamp);
    }

    /**
     * The order matters: the resume point is reset before any playback, myHandler exists before
     * any listener can post to it, adapters are attached before data can arrive, and
     * requirePermissions comes last because it may start the scan at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        shouldAutoPlay = true;
        isPermissionOK = new AtomicBoolean(false);
        resetResumePosition();
        mediaDataSourceFactory = createDataSourceFactory(true);
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundResource(R.drawable.video_details_bg);
        ActivityHelper.init(this);
        myHandler = new PlaybackHandler(this);
        mOnExActListener = new ActListener(this);
        EpgManager manager = EpgManager.getInstance();
        // Auto scan is on for init; startServiceIfPermitted switches it off before calling
        // startScan.
        manager.setAutoScan(true);
        manager.init(
                AppMain.getAppCtx(),
                "http://api.tvback.example/api/service",
                "YOUR_APP_ID",
                "YOUR_APP_KEY",
                "YOUR_APP_SECRET",
                String.format("%s.fileProvider", getPackageName()),
                "live",
                true,
                18188181);

        manager.addActListener(mOnExActListener);
        mOnEpgListener = new EpgListener(this);
        manager.addOnEpgListener(mOnEpgListener);
        mOnClickListener = new ClickListener(this);
        mOnKeyListener = new KeyListener(this);

        weekRootV = findViewById(R.id.week_root_v);
        loading = findViewById(R.id.loading);
        videoShadow = findViewById(R.id.video_shadow);
        videoShadow.setVisibility(View.GONE);
        videoPlayer = findViewById(R.id.tv_back_video);
        videoPlayer.setOnKeyListener(mOnKeyListener);
        videoPlayer.setOnFocusChangeListener(this);
        videoPlayer.setOnClickListener(mOnClickListener);
        videoPlayer.setUseController(false);
        mOnAdapterItemListener = new AdapterItemListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        weekRootV.setLayoutManager(llm);
        weekRootV.addItemDecoration(new WeekItemDecoration());
        weekAdapter = new WeekAdapter();
        weekRootV.setAdapter(weekAdapter);
        weekAdapter.setOnAdapterItemListener(mOnAdapterItemListener);

        tv_back_current_channel = findViewById(R.id.tv_back_current_channel);
        tv_back_current_tv =  findViewById(R.id.tv_back_current_tv);
        tv_back_next_tv =  findViewById(R.id.tv_back_next_tv);

        chalList = findViewById(R.id.tv_back_list);
        // Click and selection share the same channel-switch logic, so moving the D-pad through
        // channels switches channel and reloads day 0's guide at each step.
        chalList.setOnItemClickListener(
                (parent, v, pos, id) -> {onChannelItemClick(parent, v, pos, id);});
        chalList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
                        // Same steps as onChannelItemClick: repeat selections of the started
                        // channel only clear selHolder.
                        Chal item = (Chal) chalAdapter.getItem(pos);
                        Chal currentChal = chalAdapter.getStartChal();
                        currentChal.toString();
                        if (item == null || item == currentChal) {
                            selHolder = null;
                            return;
                        }
                        loading.setVisibility(View.VISIBLE);
                        chalAdapter.select(pos);
                        weekAdapter.clearActivation();
                        weekAdapter.setSelectedIndex(-1);
                        weekAdapter.setClickedPosition(0);
                        weekAdapter.activatePosition(0);
                        requestEpg(0);

                        selHolder = null;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
        chalList.setOnKeyListener(mOnKeyListener);

        epgList = findViewById(R.id.tv_back_videos);
        epgList.setOnKeyListener(mOnKeyListener);
        epgList.setOnItemClickListener(
                (parent, v, pos, id) -> {onEpgItemClick(parent, v, pos, id);});
        epgList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
                        // Keeps the adapter's selected index current. KeyListener's UP handling
                        // checks it for row 0.
                        epgAdapter.setSelectedIndex(pos);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        chalAdapter = new ChalAdapter();
        epgAdapter = new EpgAdapter();
        // The guide adapter is handed the channel adapter before either list receives its adapter.
        epgAdapter.setChalAdapter(chalAdapter);
        epgList.setAdapter(epgAdapter);
        chalList.setAdapter(chalAdapter);
        // Only warns: startup goes on without a network, and startServiceIfPermitted then skips
        // the scan.
        if (!isNetworkAvailable(AppMain.getAppCtx())) {
            Toast toast = Toast.makeText(this, R.string.netbad, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        requirePermissions();
    }
    /**
     * The shared handler and listeners are unhooked before EpgManager is released, so late
     * callbacks stop at their null checks. The player is then released and the process ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myHandler != null) {
            PlaybackHandler handler = myHandler;
            myHandler = null;
            handler.detach();
        }
        if (mOnExActListener != null) {
            ActListener actLis = mOnExActListener;
            mOnExActListener = null;
            actLis.detach();
        }
        if (mOnEpgListener != null) {
            EpgListener epgLis = mOnEpgListener;
            mOnEpgListener = null;
            epgLis.detach();
        }
        EpgManager.getInstance().release(this);
        releasePlayer();
        System.exit(0);
    }
    /**
     * Outside full screen the shadow follows the video view's focus: shown while focused, hidden
     * otherwise.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (fullScreen) {
            return;
        }
        if (v == videoPlayer) {
            videoShadow.setVisibility(!hasFocus ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Stretches the video view to fill its parent with no margins and turns on the controller. It
     * clears focus from both lists and lets the player's child controls take focus. onKeyDown's
     * BACK handling undoes each of these steps.
     */
    public void fullScreenVideo() {
        videoPlayer.setUseController(true);
        fullScreen = true;
        FrameLayout.LayoutParams videoLp = (FrameLayout.LayoutParams) videoPlayer.getLayoutParams();
        videoLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        videoLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        videoLp.setMargins(0, 0, 0, 0);
        videoPlayer.setLayoutParams(videoLp);
        UiUtil.removeFocus(chalList);
        UiUtil.removeFocus(epgList);
        videoPlayer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        UiUtil.requestFocus(videoPlayer, true);
    }
    /**
     * Two-step behaviour: the first click on a program starts it and marks its row, and a click on
     * the program already playing goes full screen. A position with no item is ignored.
     */
    private void onEpgItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        EpgObj epgObj = (EpgObj) epgAdapter.getItem(pos);
        if (epgObj == null) {
            return;
        }
        epgAdapter.setCurrentIndex(pos);
        if (epgObj.equals(epgAdapter.getPlayingEpg())) {
            fullScreenVideo();
        } else {
            loading.setVisibility(View.VISIBLE);
            epgAdapter.setPlayingEpg(epgObj);
            if (updateEpg) {
                selHolder = null;
                updateEpg = false;
            }
            // With no row remembered, the clicked row is marked directly. Otherwise the old row
            // first gets back its plain title and icon, and then the new row is marked.
            if (selHolder == null) {
                selHolder = (EpgAdapter.ViewHolder) v.getTag();
                selText = (String) selHolder.titleView.getText();
                selHolder.titleView.setText(
                        AppMain.getAppRes().getString(R.string.click_again_fullscreen, selText));
                selHolder.imageView.setImageResource(R.drawable.onplay);
            } else {
                selHolder.imageView.setImageResource(R.drawable.huikan);
                selHolder.titleView.setText(selText);
                selHolder = (EpgAdapter.ViewHolder) v.getTag();
                selHolder.imageView.setImageResource(R.drawable.onplay);
                selText = (String) selHolder.titleView.getText();
                selHolder.titleView.setText(
                        AppMain.getAppRes().getString(R.string.click_again_fullscreen, selText));
            }

            // The channel label shows the current channel's name. This throws if the adapter has
            // no current channel.
            String chalName =  chalAdapter.getCurrentChal().getShowName();
            tv_back_current_channel.setText(chalName);
            if (selView != null) {
                selView.setSelected(false);
            }
            chalAdapter.select(chalAdapter.getCurrentPosition());
            weekAdapter.clearActivation();
            // Sets the date row's selected index to the clicked date and re-activates it, so the
            // marked date matches the guide being played from.
            weekAdapter.setSelectedIndex(weekAdapter.getClickedPosition());
            weekAdapter.activatePosition(weekAdapter.getSelectedIndex());
            // A resume point belongs to the program it was saved for.
            resetResumePosition();
            playEpg(chalAdapter.getStartChal(), epgObj);
            // Runs after playEpg, so the labels show the playing program and the one after it.
            updateProgramNames();
        }

    }


    /**
     * needRePlay is read before super.onStart(). The listeners that onStop removed are added
     * again. The player is created here when Util.SDK_INT > 23, otherwise in onResume. onResume
     * also creates one whenever player is null.
     */
    @Override
    protected void onStart() {
        needRePlay = execStoped;
        super.onStart();
        EpgManager.getInstance().addActListener(mOnExActListener);
        EpgManager.getInstance().addOnEpgListener(mOnEpgListener);
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }
    /**
     * Creates the player here on SDK 23 and lower, and also whenever player is null.
     */
    @Override
    protected void onResume() {
        if (mPositionWhenPaused >= 0) {
            mPositionWhenPaused = -1;
        }
        if (Util.SDK_INT <= 23
                || player == null) {
            initPlayer();
        }
        super.onResume();
    }

    /**
     * The player is released here when Util.SDK_INT <= 23, otherwise in onStop, mirroring where it
     * is created.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    /**
     * Releases the player on SDK above 23. It removes all queued handler messages, so a LOAD_COMP
     * or code 4 posted while stopped is lost. The EpgManager listeners are removed and onStart
     * adds them back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        EpgManager.getInstance().delActListener(mOnExActListener);
        EpgManager.getInstance().delOnEpgListener(mOnEpgListener);
    }

    /**
     * In full screen every key returns false without calling super. BACK restores the windowed
     * size and margins from dimension resources, hides the controller and blocks its controls from
     * taking focus. Because super is skipped, BACK does not also close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fullScreen) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                fullScreen = false;
                videoPlayer.setUseController(false);
                videoPlayer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                FrameLayout.LayoutParams videoLp =
                        (FrameLayout.LayoutParams) videoPlayer.getLayoutParams();
                videoLp.height =
                        (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_height);
                videoLp.width = (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_width);
                videoLp.setMargins(
                        (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_marginLeft),
                        (int) AppMain.getAppRes().getDimension(R.dimen.tv_back_video_marginTop),
                        0,
                        0);
                videoPlayer.setLayoutParams(videoLp);
                videoPlayer.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Posted so focus is requested after the smaller layout has been
                                // applied.
                                restoreFullScreenController();
                            }
                        });
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void preparePlayback() {
    }

    /**
     * Asks again after each denial unless a permission is permanently denied, so the prompt
     * repeats until all are granted or one is permanently refused.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            requirePermissions();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        MLog.d(TAG, "onPermissionsGranted");
        if (perms != null) {
            if (perms.size() == MainActivity.perms.length) {
                isPermissionOK.set(true);
            }
        }
    }

    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied and the method annotated with this request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
