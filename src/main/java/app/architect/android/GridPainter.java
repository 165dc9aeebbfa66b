package app.architect.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paints the schedule and week grid widgets' time grid into a bitmap.
 *
 * Reads from the grid document: "cols", the day columns, each with "label" (its heading),
 * "today" (marked in the accent) and "items"; each item with "title", "starts" and "ends"
 * ("HH:mm", as the rows write them) and "color" / "colorDark" (picked by {@link
 * WidgetRender.Pal#dark()}). A null grid paints one empty column.
 */
final class GridPainter {
    private GridPainter() {}

    /** Width of the week grid's hour gutter; the layout's widget_tap_gutter is as wide. */
    static final int GUTTER_DP = 28;

    private static final int HEAD_DP = 18;

    static Bitmap paint(Context c, WidgetRender.Pal pal, JSONObject grid, int widthDp, int heightDp,
                        float delta, boolean multi) {
        float dp = c.getResources().getDisplayMetrics().density;
        int width = Math.max(1, Math.round(widthDp * dp));
        int height = Math.max(1, Math.round(heightDp * dp));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        JSONArray cols = grid == null ? null : grid.optJSONArray("cols");
        int count = cols == null ? 1 : Math.max(1, cols.length());

        // The hours shown: 08 to 18 at least, widened to the earliest start and the latest end.
        int first = 8, last = 18;
        for (int i = 0; cols != null && i < cols.length(); i++) {
            JSONArray items = cols.optJSONObject(i) == null ? null : cols.optJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null) continue;
                // The same end the box below gets, so an item with no end still fits the range.
                int start = minutes(item.optString("starts")), end = endOf(item, start);
                if (start >= 0) first = Math.min(first, start / 60);
                if (end >= 0) last = Math.max(last, (end + 59) / 60);
            }
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize((10.5f + delta) * dp);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint();
        line.setColor(pal.box);
        line.setStrokeWidth(Math.max(1, dp));

        float gutter = multi ? GUTTER_DP * dp : 0;
        float top = HEAD_DP * dp;
        float colW = (width - gutter) / count;
        float hourH = (height - top) / Math.max(1, last - first);

        // Today's fill goes first, so the hour lines and the items show on it.
        for (int i = 0; cols != null && i < count; i++) {
            if (cols.optJSONObject(i) == null || !cols.optJSONObject(i).optBoolean("today", false)) continue;
            fill.setColor(pal.tint);
            canvas.drawRect(gutter + i * colW, 0, gutter + (i + 1) * colW, height, fill);
        }
        // Hour lines across the columns, with their hour in the gutter.
        for (int hour = first; hour <= last; hour++) {
            float y = top + (hour - first) * hourH;
            canvas.drawLine(gutter, y, width, y, line);
            if (multi && hour < last) {
                text.setColor(pal.ink4);
                canvas.drawText(String.format(Locale.US, "%02d", hour), 2 * dp, y + text.getTextSize(), text);
            }
        }
        for (int i = 0; i < count; i++) {
            JSONObject col = cols == null ? null : cols.optJSONObject(i);
            float x = gutter + i * colW;
            if (i > 0) canvas.drawLine(x, 0, x, height, line);
            if (col == null) continue;
            boolean today = col.optBoolean("today", false);
            text.setColor(today ? pal.accent : pal.ink3);
            canvas.drawText(col.optString("label", ""), x + 3 * dp, top - 5 * dp, text);
            JSONArray items = col.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null) continue;
                int start = minutes(item.optString("starts"));
                int end = endOf(item, start);
                if (start < 0) continue;
                RectF box = new RectF(x + dp, top + (start - first * 60) * hourH / 60,
                        x + colW - dp, top + (end - first * 60) * hourH / 60);
                // At least one line of the title tall, and inside the bitmap, so the title reads whole.
                box.bottom = Math.max(box.bottom, box.top + text.getTextSize() + text.descent() + 2 * dp);
                if (box.bottom > height) box.offset(0, height - box.bottom);
                fill.setColor(WidgetRender.parse(item.optString(pal.dark() ? "colorDark" : "color"), pal.accent));
                canvas.drawRoundRect(box, 3 * dp, 3 * dp, fill);
                text.setColor(pal.onAccent);
                canvas.save();
                canvas.clipRect(box);
                canvas.drawText(item.optString("title", ""), box.left + 3 * dp, box.top + text.getTextSize() + dp, text);
                canvas.restore();
            }
        }
        return bitmap;
    }

    /** An item's end in minutes: its "ends", or half an hour after a start that it does not pass. */
    private static int endOf(JSONObject item, int start) {
        int end = minutes(item.optString("ends"));
        return start >= 0 && end <= start ? start + 30 : end;
    }

    /** Minutes since midnight of an "HH:mm" time, or -1. */
    private static int minutes(String time) {
        if (time == null || !time.matches("\\d{1,2}:\\d{2}")) return -1;
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
