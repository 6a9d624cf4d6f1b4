/*
 * Draws a month grid from public fields set by its owner; the view itself only works out the order
 * of the weekday header. The calendar is used once, to read the locale's first weekday. onDraw
 * reads the fields on every draw, so the owner must invalidate after changing them.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import launcher.Theme;

/**
 * A month as a calendar grid: title, weekday initials from firstDayOfWeek, then the days, today
 * on an accent dot. The clock card fills the fields (year, month, day, title, daysInMonth,
 * startOffset = blank cells before day 1) when the day changes.
 */
public class MonthView extends View {
    public final Calendar calendar;
    public int year = -1, month = -1, day = -1, daysInMonth, startOffset, firstDayOfWeek;
    public final Locale locale;
    public String title = "";
    private final Theme theme;
    private final String[] weekdays;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonthView(Context context, Theme theme, Locale locale) {
        super(context);
        this.theme = theme;
        this.locale = locale;
        calendar = Calendar.getInstance(locale);
        firstDayOfWeek = calendar.getFirstDayOfWeek();
        weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Week rows round up, so 3 blanks plus 31 days give (3 + 31 + 6) / 7 = 5 rows; two more
        // row heights go to the title and the initials.
        int rows = (startOffset + daysInMonth + 6) / 7;
        // Text is half the smaller cell side, so it fits in both wide and tall views.
        float cw = getWidth() / 7f, ch = getHeight() / (rows + 2f), size = Math.min(cw, ch) * 0.5f;
        paint.setTextSize(size);
        paint.setColor(theme.textPrimary);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, cw * 0.2f, ch * 0.7f, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(theme.textTertiary);
        for (int i = 0; i < 7; i++) {
            // Short weekdays are indexed 1..7 from Sunday; with firstDayOfWeek 2, i = 6 gives (2 -
            // 1 + 6) % 7 + 1 = 1, so Sunday comes last.
            String d = weekdays[(firstDayOfWeek - 1 + i) % 7 + 1];
            canvas.drawText(d.isEmpty() ? "" : d.substring(0, 1).toUpperCase(locale), cw * (i + 0.5f), ch * 1.7f, paint);
        }
        for (int d = 1; d <= daysInMonth; d++) {
            int cell = startOffset + d - 1;
            // Cells fill left to right; with startOffset 3, day 1 sits in column 3 of the first
            // day row, whose centre is 2.5 row heights down.
            float x = cw * (cell % 7 + 0.5f), y = ch * (cell / 7 + 2.5f);
            // Only the day equal to day gets the dot; day starts at -1, so nothing is marked until
            // it is set.
            if (d == day) {
                paint.setColor(theme.accent);
                canvas.drawCircle(x, y, Math.min(cw, ch) * 0.45f, paint);
            }
            paint.setColor(d == day ? theme.onAccent : theme.textSecondary);
            // The baseline drops by about a third of the text size so the digits sit centred on
            // the dot.
            canvas.drawText(String.valueOf(d), x, y + size * 0.35f, paint);
        }
    }
}
