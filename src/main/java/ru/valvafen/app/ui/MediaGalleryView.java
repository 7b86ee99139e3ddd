/*
 * Builds a horizontally scrolling strip of remote media tiles, one per id in the JSON array, added
 * to a single row in array order.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONArray;

import ru.valvafen.app.data.ApiClient;

public final class MediaGalleryView extends HorizontalScrollView {
    public MediaGalleryView(Activity activity, Ui ui, ApiClient api, JSONArray ids) {
        super(activity);
        LinearLayout row = ui.row();
        setHorizontalScrollBarEnabled(false);
        addView(row);
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            // Each tile gets its one-based position, so the id at index 0 is passed as 1.
            RemoteMediaView image = new RemoteMediaView(activity, ui, api, id, i + 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(220), ui.dp(160));
            params.setMargins(0, ui.dp(8), ui.dp(8), 0);
            row.addView(image, params);
        }
    }
}
