/*
 * Keeps a Quick Settings tile in step with the recorder and opens MainActivity when it is tapped.
 * While the tile is visible it listens to RecorderHub and redraws on each event, showing active or
 * inactive state and, on API 29 and above, a subtitle with the elapsed time, a paused label or a
 * tap prompt. A tap with no active recording adds the auto_start extra so the activity starts
 * recording.
 */
package com.dallanix.recorder;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 빠른 설정(QS) 타일. 탭하면 MainActivity를 열고, 녹음 중이 아니면 녹음 시작을 요청한다.
 * 녹음 상태에 따라 타일 상태와 부제가 바뀐다.
 */
public class RecorderTileService extends TileService {

    private RecorderHub hub;

    /**
     * Every hub event triggers a full tile redraw.
     */
    private final RecorderHub.Listener listener = event -> updateTile();

    @Override public void onStartListening() {
        super.onStartListening();
        // The hub is fetched per listening session and the listener is removed in onStopListening,
        // so only a visible tile receives updates.
        hub = RecorderHub.get(this);
        hub.addListener(listener);
        updateTile();
    }

    @Override public void onStopListening() {
        if (hub != null) hub.removeListener(listener);
        super.onStopListening();
    }

    @Override public void onClick() {
        super.onClick();
        // 녹음 중이 아니면 MainActivity에서 자동으로 녹음을 시작하도록 요청한다.
        RecorderHub h = RecorderHub.get(this);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!h.isActive()) i.putExtra(MainActivity.EXTRA_AUTO_START, true);
        try {
            // API 34 and above require the PendingIntent form of startActivityAndCollapse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(i);
            }
        } catch (Exception ignored) {
        }
    }

    private void updateTile() {
        try {
            Tile t = getQsTile();
            if (t == null) return;
            // Without a hub the tile is shown as inactive.
            boolean active = hub != null && hub.isActive();
            // 녹음 중은 STATE_ACTIVE, 대기 중은 STATE_INACTIVE로 표시한다.
            t.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                t.setLabel(getString(R.string.tile_label));
                // PAUSED shows the paused label; any other active state shows the elapsed
                // time.
                t.setSubtitle(active
                        ? (hub.state() == RecState.PAUSED ? "일시정지됨" : RecState.clock(hub.elapsed()))
                        : "탭하여 녹음");
            } else {
                t.setLabel(getString(R.string.tile_label));
            }
            // 아이콘이 없을 때만 마이크 아이콘을 지정한다.
            if (t.getIcon() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                t.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_mic));
            }
            t.updateTile();
        } catch (Exception ignored) {
        }
    }
}
