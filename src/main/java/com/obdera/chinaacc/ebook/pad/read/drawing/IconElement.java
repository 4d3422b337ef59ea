/*
 * Places a video icon bitmap in the page flow and records its hit rectangle in bounds. drawPiece
 * and measure apply the same placement rules to the incoming cursor Point and return the cursor
 * for the next element; only drawPiece paints the icon. When the icon would pass the bottom of the
 * screen, x is set to -1987 (drawing) or -1988 (measuring), the page-full markers TextElement also
 * uses, and y to 0. The segment methods leave the cursor untouched.
 */
package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;

public class IconElement extends PageElement {
    public String pointId;
    public String videoName;
    public String cwId;
    public String videoId;
    public Bitmap icon;
    public Rect bounds;
    /**
     * Gap added after the icon. bounds and the returned x add it as raw pixels, while the fit test
     * scales it by ReadPaints.density.
     */
    public int spacing = 20;

    @Override
    public Point drawPiece(Context context, Canvas canvas, Point point, int startIndex, boolean drawing, int page, int selectionType) {
        // A y of 0 means the top of the page and is moved to the first baseline, e.g. padding 30
        // plus text size 20 gives 50.
        point.y = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        // drawPiece recycles and clears icon before it returns, so every call normally decodes the
        // drawable again here.
        if (icon == null || icon.isRecycled()) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.read_icon_video_normal);
        }

        // Both branches restart x at the left margin, so the test only picks y. If the icon still
        // fits inside the half-screen column, y moves up by one text size from the baseline to the
        // top of the current line, e.g. 50 becomes 30. Otherwise y moves down by the line height.
        if (point.x + ReadPaints.getBaseMargin() + icon.getWidth() + spacing * ReadPaints.density < ReadPaints.screenWidth / 2) {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y - ReadPaints.getTextSize();
        } else {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y + ReadPaints.getLineHeight();
        }

        // This checks that two paddings still fit below the icon's top edge; if not, -1987 and y 0
        // are returned and nothing is drawn.
        if (point.y + ReadPaints.getBasePadding() + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            point.x = -1987;
            point.y = 0;
        } else {
            // The tap area covers the icon plus the trailing spacing.
            bounds = new Rect(point.x, point.y, point.x + icon.getWidth() + spacing, point.y + icon.getHeight());
            canvas.drawBitmap(icon, point.x, point.y, ReadPaints.getBodyPaint(context));
            point.x = point.x + icon.getWidth() + spacing;
            // The next baseline sits near the icon's vertical middle. For example, icon height 40
            // and text size 20 give y + 20 + 10 - 2 = y + 28.
            point.y = point.y + icon.getHeight() / 2 + ReadPaints.getTextSize() / 2 - ReadPaints.getTextSize() / 10;
        }

        // The bitmap is released after every call, including the page-full case, so no decoded
        // icon is held between draws.
        if (icon != null) {
            icon.recycle();
            icon = null;
        }
        return point;
    }

    @Override
    public Point measure(Context context, Point point, int startIndex) {
        point.y = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.read_icon_video_normal);

        if (point.x + ReadPaints.getBaseMargin() + bitmap.getWidth() + spacing * ReadPaints.density < ReadPaints.screenWidth / 2) {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y - ReadPaints.getTextSize();
        } else {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y + ReadPaints.getLineHeight();
        }

        if (point.y + ReadPaints.getBasePadding() + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            point.x = -1988;
            point.y = 0;
        } else {
            bounds = new Rect(point.x, point.y, point.x + bitmap.getWidth() + spacing, point.y + bitmap.getHeight());
            point.x = point.x + bitmap.getWidth() + spacing;
            point.y = point.y + bitmap.getHeight() / 2 + ReadPaints.getTextSize() / 2 - ReadPaints.getTextSize() / 10;
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
        return point;
    }

    /**
     * Icons take no part in segment layout; the cursor comes back unchanged.
     */
    @Override
    public Point drawSegment(Context context, Canvas canvas, Point point, int startIndex, boolean drawing, int page, int startX, int endX, int skipLines, int selectionType) {
        return point;
    }


    @Override
    public Point measureSegment(Context context, Point point, int startIndex, int startX, int endX, int skipLines) {
        return point;
    }
}
