/*
 * Draws a round avatar of a fixed dp size: a tinted background showing the name's first letter,
 * with a RemoteImageView laid over it in the same frame when a media id is given. Clipping to an
 * oval outline keeps both layers circular.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.valvafen.app.data.ApiClient;

public final class AvatarView extends FrameLayout {
    public AvatarView(Activity activity, Ui ui, ApiClient api, String displayName, String mediaId, int sizeDp) {
        super(activity);
        setBackground(ui.background(0xffe5edff, sizeDp));
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); }
        });
        // An empty name shows "В"; the letter's size is a third of the avatar size, so 48 gives
        // 16.
        TextView fallback = ui.text(displayName.isEmpty() ? "В" : displayName.substring(0, 1).toUpperCase(Locale.ROOT), sizeDp / 3, Ui.BLUE, true);
        fallback.setGravity(Gravity.CENTER);
        addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Both an empty id and the string "null" mean no photo, leaving only the letter.
        if (!mediaId.isEmpty() && !mediaId.equals("null")) { RemoteImageView image = new RemoteImageView(activity, api, mediaId, 256); image.setContentDescription("Фото профиля: " + displayName); addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
        // Square LinearLayout parameters, with sizeDp converted to pixels.
        setLayoutParams(new LinearLayout.LayoutParams(ui.dp(sizeDp), ui.dp(sizeDp)));
    }
}
