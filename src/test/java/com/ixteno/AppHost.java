package com.ixteno;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services and background tasks under Robolectric as the system would: screens
 * bind to the real AudioService and AudioCacheService, and the services started and the AsyncTasks
 * run. MediaPlayer stands in for the device with one-second tracks; the device's shared storage
 * is mounted and has a media store.
 */
final class AppHost {
    final AudioService audio;
    final AudioCacheService cache;
    private final ShadowApplication shadow;
    private final PausedExecutorService tasks = new PausedExecutorService();

    AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadow = shadowOf(app);
        // AsyncTasks wait on this executor and run only when run() drains it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This provider lets SetRingtoneService insert its media store entries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaProvider());
        // This runs before the services are built, so they register on a fresh broadcast manager.
        dropEarlierReceivers();
        // Every track reports 1000 ms, which the screen shows as "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding hands screens the same service instances the tests inspect.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The screen's track list laid out on a 1080×1920 screen, and its row at the index. */
    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Without the measure and layout, no holder exists and this throws NullPointerException.
        // An index outside the 1920-pixel height has no holder either.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Robolectric keeps static state across tests: the receivers that earlier tests registered go. */
    static void dropEarlierReceivers() {
        // This clears the support library's private singleton field by name, so renaming that
        // field breaks every test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Runs the tasks and services started so far, and those they start, till none is left. Robolectric lists
     * bindService intents among them; the cache service's has no action and is not a start.
     */
    void run() {
        shadowOf(getMainLooper()).idle();
        Intent intent;

        // A single | evaluates both sides, so every pass runs the queued tasks and takes one
        // started service. The loop ends only when both are empty.
        while (tasks.runAll() > 0 | (intent = shadow.getNextStartedService()) != null) {
            shadowOf(getMainLooper()).idle();

            if (intent == null)
                continue;

            String name = intent.getComponent().getClassName();

            try {
                Class<?> type = Class.forName(name);

                // Started intents reach the instances the screens are bound to. Any IntentService
                // gets a fresh instance for each intent.
                if (type == AudioService.class)
                    audio.onStartCommand(intent, 0, 1);
                else if (type == AudioCacheService.class && intent.getAction() != null)
                    cache.onStartCommand(intent, 0, 1);
                else if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            shadowOf(getMainLooper()).idle();
        }
    }
}
