package app.fyusewallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

/**
 * Stand-in for the GL wallpaper renderer (app/render/gl WallpaperView/WallpaperRenderer with the
 * native viewer, not joined to the engine yet): draws one solid frame on the engine's surface,
 * dark grey while no lansator is shown and blue once one is.
 */
public class WallpaperFrameRenderer {
    public String shownLansatorId;

    public void draw(SurfaceHolder holder, String lansatorId) {
        shownLansatorId = lansatorId;
        Canvas canvas = holder == null ? null : holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(lansatorId == null ? Color.DKGRAY : Color.BLUE);
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
