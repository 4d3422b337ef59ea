/*
 * Lays out a string one character at a time in a column that ends at half the screen width,
 * wrapping lines, keeping opening brackets with the following character, and letting closing
 * punctuation run past the column edge. drawPiece paints each glyph; when drawing is true, it also
 * builds a NoteAnchor per character, fills it from the page's ReadNoteStore, and can add it to the
 * page's TextSelection. measure repeats the same arithmetic without painting. drawSegment and
 * measureSegment lay out between startX and endX and pass over the first skipLines lines. Every
 * method takes the cursor Point from the previous element and returns the cursor for the next; a
 * full page is reported as x -1987 (drawing) or -1988 (measuring).
 */
package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.pad.read.model.NoteAnchor;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.model.TextSelection;
import com.obdera.frame.util.StringUtils;

import java.util.Locale;

/**
 * Text drawing element.
 */
public class TextElement extends PageElement {
    public String label;
    /**
     * The characters laid out. widths has one entry per char, and startIndex and anchor indices
     * count into this string.
     */
    public String content;

    @Override
    public Point drawPiece(Context context, Canvas canvas, Point point, int startIndex, boolean drawing, int page, int selectionType) {
        float cursorY;
        float cursorX;
        // Elements of type "meta" take no space; the cursor passes through unchanged.
        if (type != null && type.equals("meta")) {
            return point;
        }

        // An inline element that does not start a block continues from the current cursor. A y of 0 means
        // the top of the page and is moved to the first baseline, e.g. padding 30 plus text size
        // 20 gives 50.
        if (!blockStart && (StringUtils.isEmpty(type) || !" p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " "))) {
            cursorX = point.x;
            cursorY = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        } else if (point.y < ReadPaints.getBasePadding() + ReadPaints.getTextSize()) {
            cursorX = ReadPaints.getBaseMargin();
            cursorY = ReadPaints.getBasePadding() + ReadPaints.getTextSize();
        } else if (point.x == ReadPaints.getBaseMargin()) {
            cursorX = ReadPaints.getBaseMargin();
            cursorY = point.y;
        } else {
            // Otherwise the block begins one text size plus one line height lower, e.g. y 50 with
            // size 20 and line height 10 becomes 80.
            cursorX = ReadPaints.getBaseMargin();
            cursorY = point.y + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        // -1987: the page is full while drawing; point.y holds the index to continue from
        if (!(type != null && type.toLowerCase().equals("cdel_video"))
                && cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight() + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            // The element is not started unless one more full line plus padding fits. cdel_video
            // elements skip this check and go on to the per-character checks.
            point.x = -1987;
            point.y = startIndex;
            return point;
        }

        // Heading paints scale the base size by 1.6, 1.4 or 1.2, so base size 20 gives 32 for h1,
        // 28 for h2 and 24 for h3 to h6. shift moves the baseline by size * shift / 4: at size 20,
        // sub draws 5 lower and sup draws 15 higher.
        Paint paint;
        float shift;
        if (!StringUtils.isEmpty(type) && "h1 h2 h3 h4 h5 h6".contains(type.toLowerCase(Locale.getDefault()))) {
            paint = ReadPaints.getTitlePaint(context);
            if (type.toLowerCase().equals("h1")) {
                paint.setTextSize(ReadPaints.getTextSize() * 16 / 10);
            } else if (type.toLowerCase().equals("h2")) {
                paint.setTextSize(ReadPaints.getTextSize() * 14 / 10);
            } else {
                paint.setTextSize(ReadPaints.getTextSize() * 12 / 10);
            }
            shift = 0;
        } else if ((type != null) && (type.toLowerCase().equals("sub"))) {
            paint = ReadPaints.getSmallPaint(context);
            shift = 1;
        } else if ((type != null) && (type.toLowerCase().equals("sup"))) {
            paint = ReadPaints.getSmallPaint(context);
            shift = -3;
        } else if (type != null && (type.equalsIgnoreCase("strong") || type.equalsIgnoreCase("b"))) {
            paint = ReadPaints.getBodyPaint(context);
            // strong/b turn fake bold on through the body paint getter, and the final else turns
            // it off again, so plain text is not drawn bold after a bold element.
            paint.setFakeBoldText(true);
            shift = 0;
        } else if ("cdel_section_exam".equalsIgnoreCase(type)) {
            paint = ReadPaints.createHighlightPaint(context);
            shift = 0;
        } else {
            paint = ReadPaints.getBodyPaint(context);
            paint.setFakeBoldText(false);
            shift = 0;
        }

        // getTextWidths fills one advance width per character, and that width decides every fit
        // test below.
        float[] widths = new float[content.length()];
        paint.getTextWidths(content, widths);

        // Starting at startIndex lets a page resume inside the string at the index the previous
        // page reported.
        int i = startIndex;
        while (i < widths.length) {
            // For an opening bracket, widths are summed over the run of opening brackets plus the
            // first following character. If that run cannot finish inside the column, the cursor
            // wraps before the bracket so it does not end a line. For example, with a column limit
            // of 500 and x at 480, a "(" of width 20 reaches 500, the inner loop never runs, wrap
            // stays true, and the line breaks. When the run reaches the end of content, no wrap
            // happens.
            if ("“({[<《『【（".contains("" + content.charAt(i))) {
                float width = widths[i];
                int j = i + 1;
                boolean wrap = true;
                while (width + cursorX < ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin()
                        && j < widths.length) {
                    width += widths[j];
                    if (!"“({[<《『【（".contains("" + content.charAt(j))) { //下一个不是左括号
                        wrap = width + cursorX >= ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin();
                        break;
                    }
                    j++;
                }
                if (wrap && j < widths.length) {
                    cursorX = ReadPaints.getBaseMargin();
                    cursorY += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                }
                // A forced wrap can pass the bottom; y is then set to i so the next page starts
                // with this bracket.
                if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                    point.x = -1987;
                    point.y = i;
                    return point;
                }
            }

            //右括号和标点不应出现在行首
            if (widths[i] + cursorX < ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin()
                    || (",;.。，；！？”）}]>》』）】、：:".contains("" + content.charAt(i)) && (widths[i] + cursorX < ReadPaints.screenWidth / 2))) {
                // A character is drawn on the current line if it ends inside the column, or if it
                // is closing punctuation that ends within half the screen width, using the margin.
                // For example, with the column ending at 500, a "，" of width 20 at x 490 is still
                // drawn here. The glyph is painted at the shifted baseline.
                canvas.drawText(content, i, i + 1, cursorX, cursorY + ReadPaints.getTextSize() * shift / 4, paint);
                if (drawing) {
                    // The anchor rectangle runs from one text size above the baseline to 4 below
                    // it (the top also moves down by 4) and spans the glyph's width; it keeps this
                    // character's index, while the store's fill calls also get the last index of
                    // the string.
                    NoteAnchor anchor = new NoteAnchor(text, new Rect((int) cursorX, (int) (cursorY - ReadPaints.getTextSize() + 4),
                            (int) (widths[i] + cursorX), (int) cursorY + 4), i);
                    //标注笔记信息
                    ReadNoteStore.getInstance(page).fillNoteAnchor(anchor, widths.length - 1);
                    //下划线
                    ReadNoteStore.getInstance(page).fillUnderlineAnchor(anchor);
                    //高亮
                    ReadNoteStore.getInstance(page).fillHighlightAnchor(anchor);
                    //提问
                    ReadNoteStore.getInstance(page).fillQuestionAnchor(anchor, widths.length - 1);
                    // Selection type 1 adds the anchor to the page's left list and 2 to the right
                    // list; any other value adds nothing.
                    if (selectionType == 1) {
                        TextSelection.getInstance(page).addLeftItem(anchor);
                    } else if (selectionType == 2) {
                        TextSelection.getInstance(page).addRightItem(anchor);
                    }
                }
                cursorX += widths[i];
            } else {
                // A character that does not fit starts a new line at the margin. The page-full
                // check comes before drawing, and y is set to i so that this unplaced character
                // begins the next page.
                cursorX = ReadPaints.getBaseMargin();
                cursorY = cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                    point.x = -1987;
                    point.y = i;
                    return point;
                }
                canvas.drawText(content, i, i + 1, cursorX, cursorY + ReadPaints.getTextSize() * shift / 4, paint);
                if (drawing) {
                    NoteAnchor anchor = new NoteAnchor(text, new Rect((int) cursorX, (int) (cursorY - ReadPaints.getTextSize() + 4),
                            (int) (widths[i] + cursorX), (int) cursorY + 4), i);
                    ReadNoteStore.getInstance(page).fillNoteAnchor(anchor, widths.length - 1);
                    ReadNoteStore.getInstance(page).fillUnderlineAnchor(anchor);
                    ReadNoteStore.getInstance(page).fillHighlightAnchor(anchor);
                    ReadNoteStore.getInstance(page).fillQuestionAnchor(anchor, widths.length - 1);
                    if (selectionType == 1) {
                        TextSelection.getInstance(page).addLeftItem(anchor);
                    } else if (selectionType == 2) {
                        TextSelection.getInstance(page).addRightItem(anchor);
                    }
                }
                cursorX += widths[i];
            }
            i++;
        }
        // The float cursor is truncated to whole pixels for the returned Point.
        point.x = (int) cursorX;
        point.y = (int) cursorY;

        // Inline elements that are not block ends leave the cursor where the text stopped. Block
        // ends that stopped past the margin move to the start of the next line; at the margin,
        // they stay put.
        if (!blockEnd && (StringUtils.isEmpty(type) || !" p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " "))) {
            point.x = point.x;
            point.y = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        } else if (point.y < ReadPaints.getBasePadding() + ReadPaints.getTextSize()) {
            point.x = ReadPaints.getBaseMargin();
            point.y = ReadPaints.getBasePadding() + ReadPaints.getTextSize();
        } else if (point.x > ReadPaints.getBaseMargin()) {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        return point;
    }


    @Override
    public Point measure(Context context, Point point, int startIndex) {
        float cursorX;
        float cursorY;
        if (type != null && type.equals("meta")) {
            return point;
        }

        if (!blockStart && (StringUtils.isEmpty(type) || !" p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " "))) {
            cursorX = point.x;
            cursorY = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        } else if (point.y < ReadPaints.getBasePadding() + ReadPaints.getTextSize()) {
            cursorX = ReadPaints.getBaseMargin();
            cursorY = ReadPaints.getBasePadding() + ReadPaints.getTextSize();
        } else if (point.x == ReadPaints.getBaseMargin()) {
            cursorX = ReadPaints.getBaseMargin();
            cursorY = point.y;
        } else {
            cursorX = ReadPaints.getBaseMargin();
            cursorY = point.y + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        // -1988: the page is full while measuring; point.y holds the index to continue from
        if (!(type != null && type.toLowerCase().equals("cdel_video"))
                && cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight() + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            point.x = -1988;
            point.y = startIndex;
            return point;
        }

        Paint paint;
        // The paint must match drawPiece's choice for the same type, or the widths and so the page
        // breaks found here would differ from what is drawn.
        if (!StringUtils.isEmpty(type) && "h1 h2 h3 h4 h5 h6".contains(type.toLowerCase(Locale.getDefault()))) {
            paint = ReadPaints.getTitlePaint(context);
            if (type.toLowerCase().equals("h1")) {
                paint.setTextSize(ReadPaints.getTextSize() * 16 / 10);
            } else if (type.toLowerCase().equals("h2")) {
                paint.setTextSize(ReadPaints.getTextSize() * 14 / 10);
            } else {
                paint.setTextSize(ReadPaints.getTextSize() * 12 / 10);
            }
        } else if ((type != null) && (type.toLowerCase().equals("sub"))) {
            paint = ReadPaints.getSmallPaint(context);
        } else if ((type != null) && (type.toLowerCase().equals("sup"))) {
            paint = ReadPaints.getSmallPaint(context);
        } else if (type != null && (type.equalsIgnoreCase("strong") || type.equalsIgnoreCase("b"))) {
            paint = ReadPaints.getBodyPaint(context);
            paint.setFakeBoldText(true);
        } else if ("cdel_section_exam".equalsIgnoreCase(type)) {
            paint = ReadPaints.createHighlightPaint(context);
        } else {
            paint = ReadPaints.getBodyPaint(context);
            paint.setFakeBoldText(false);
        }

        float[] widths = new float[content.length()];
        paint.getTextWidths(content, widths);

        int i = startIndex;
        while (i < widths.length) {
            // This bracket look-ahead and the fit tests below repeat drawPiece's step for step; a
            // change in one loop moves page splits unless it is made in both.
            if ("“({[<《『【（".contains("" + content.charAt(i))) {
                float width = widths[i];
                int j = i + 1;
                boolean wrap = true;
                while (width + cursorX < ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin()
                        && j < widths.length) {
                    width += widths[j];
                    if (!"“({[<《『【（".contains("" + content.charAt(j))) { //下一个不是左括号
                        wrap = width + cursorX >= ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin();
                        break;
                    }
                    j++;
                }
                if (wrap && j < widths.length) {
                    cursorX = ReadPaints.getBaseMargin();
                    cursorY += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                }
                if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                    point.x = -1988;
                    point.y = i;
                    return point;
                }
            }

            //右括号和标点不应出现在行首
            if (widths[i] + cursorX < ReadPaints.screenWidth / 2 - ReadPaints.getBaseMargin()
                    || (",;.。，；！？”）}]>》』）】、：:".contains("" + content.charAt(i)) && (widths[i] + cursorX < ReadPaints.screenWidth / 2))) {
                // Only the cursor moves; closing punctuation may still end up to half the screen
                // width, as when drawing.
                cursorX += widths[i];
            } else {
                // A wrap that passes the bottom reports the index of the character that did not
                // fit.
                cursorX = ReadPaints.getBaseMargin();
                cursorY = cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                    point.x = -1988;
                    point.y = i;
                    return point;
                }
                cursorX += widths[i];
            }
            i++;
        }
        point.x = (int) cursorX;
        point.y = (int) cursorY;

        if (!blockEnd && (StringUtils.isEmpty(type) || !" p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " "))) {
            point.x = point.x;
            point.y = point.y == 0 ? ReadPaints.getBasePadding() + ReadPaints.getTextSize() : point.y;
        } else if (point.y < ReadPaints.getBasePadding() + ReadPaints.getTextSize()) {
            point.x = ReadPaints.getBaseMargin();
            point.y = ReadPaints.getBasePadding() + ReadPaints.getTextSize();
        } else if (point.x > ReadPaints.getBaseMargin()) {
            point.x = ReadPaints.getBaseMargin();
            point.y = point.y + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        return point;
    }


    /**
     * Lays out between startX and endX, skipping the first skipLines lines.
     */
    @Override
    public Point drawSegment(Context context, Canvas canvas, Point point, int startIndex, boolean drawing, int page, int startX, int endX, int skipLines, int selectionType) {
        // The cursor is used as given, with no top-of-page adjustment, and y is kept as an int.
        float cursorX = point.x;
        int cursorY = point.y;

        // A block element that starts right of startX moves to startX on the next line.
        if (!StringUtils.isEmpty(type) && " p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " ") && cursorX > startX) {
            cursorX = startX;
            cursorY += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        // The page is already full before any character is placed; -1987 is returned with y
        // unchanged.
        if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            point.x = -1987;
            point.y = point.y;
            return point;
        }

        Paint paint;
        float shift;
        // There is no strong/b branch here, so the body paint is used with whatever fake-bold
        // state it last had.
        if (!StringUtils.isEmpty(type) && "h1 h2 h3 h4 h5 h6".contains(type.toLowerCase(Locale.getDefault()))) {
            paint = ReadPaints.getTitlePaint(context);
            if (type.toLowerCase().equals("h1")) {
                paint.setTextSize(ReadPaints.getTextSize() * 16 / 10);
            } else if (type.toLowerCase().equals("h2")) {
                paint.setTextSize(ReadPaints.getTextSize() * 14 / 10);
            } else {
                paint.setTextSize(ReadPaints.getTextSize() * 12 / 10);
            }
            shift = 0;
        } else if ((type != null) && (type.toLowerCase().equals("sub"))) {
            paint = ReadPaints.getSmallPaint(context);
            shift = 1;
        } else if ((type != null) && (type.toLowerCase().equals("sup"))) {
            paint = ReadPaints.getSmallPaint(context);
            shift = -3;
        } else if ("cdel_section_exam".equalsIgnoreCase(type)) {
            paint = ReadPaints.createHighlightPaint(context);
            shift = 0;
        } else {
            paint = ReadPaints.getBodyPaint(context);
            shift = 0;
        }

        float[] widths = new float[content.length()];
        paint.getTextWidths(content, widths);

        // lines up to skipLines are skipped; only later lines are drawn
        int line = 1;
        // line counts the segment's wrapped lines, starting at 1.
        for (int i = startIndex; i < widths.length; i++) {
            // A character that fits advances x even on skipped lines. It is drawn only once line
            // passes skipLines.
            if (widths[i] + cursorX < endX) {
                if (line > skipLines) {
                    canvas.drawText(content, i, i + 1, cursorX, cursorY + ReadPaints.getTextSize() * shift / 4, paint);
                    if (drawing) {
                        NoteAnchor anchor = new NoteAnchor(text, new Rect((int) cursorX, cursorY - ReadPaints.getTextSize() + 4, (int) (widths[i] + cursorX), cursorY + 4), i);
                        //标注笔记信息
                        ReadNoteStore.getInstance(page).fillNoteAnchor(anchor, widths.length - 1);
                        //下划线
                        ReadNoteStore.getInstance(page).fillUnderlineAnchor(anchor);
                        //高亮
                        ReadNoteStore.getInstance(page).fillHighlightAnchor(anchor);
                        //提问信息
                        ReadNoteStore.getInstance(page).fillQuestionAnchor(anchor, widths.length - 1);
                        if (selectionType == 1) {
                            TextSelection.getInstance(page).addLeftItem(anchor);
                        } else if (selectionType == 2) {
                            TextSelection.getInstance(page).addRightItem(anchor);
                        }
                    }
                }
                cursorX += widths[i];
            } else {
                // A wrap on a line that is already drawn moves down one line. If that passes the
                // bottom, y holds the new baseline rather than a character index as in drawPiece.
                if (line > skipLines) {
                    cursorX = startX;
                    cursorY = cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                    if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                        point.x = -1987;
                        point.y = cursorY;
                        return point;
                    }
                    canvas.drawText(content, i, i + 1, cursorX, cursorY + ReadPaints.getTextSize() * shift / 4, paint);
                    if (drawing) {
                        NoteAnchor anchor = new NoteAnchor(text, new Rect((int) cursorX, cursorY - ReadPaints.getTextSize() + 4, (int) (widths[i] + cursorX), cursorY + 4), i);
                        //标注笔记信息
                        ReadNoteStore.getInstance(page).fillNoteAnchor(anchor, widths.length - 1);
                        //下划线
                        ReadNoteStore.getInstance(page).fillUnderlineAnchor(anchor);
                        //高亮
                        ReadNoteStore.getInstance(page).fillHighlightAnchor(anchor);
                        //提问信息
                        ReadNoteStore.getInstance(page).fillQuestionAnchor(anchor, widths.length - 1);
                        if (selectionType == 1) {
                            TextSelection.getInstance(page).addLeftItem(anchor);
                        } else if (selectionType == 2) {
                            TextSelection.getInstance(page).addRightItem(anchor);
                        }
                    }
                    cursorX = startX + widths[i];
                } else if (line == skipLines) {
                    line++;
                    cursorX = startX;
                    canvas.drawText(content, i, i + 1, cursorX, cursorY + ReadPaints.getTextSize() * shift / 4, paint);
                    if (drawing) {
                        NoteAnchor anchor = new NoteAnchor(text, new Rect((int) cursorX, cursorY - ReadPaints.getTextSize() + 4, (int) (widths[i] + cursorX), cursorY + 4), i);
                        //标注笔记信息
                        anchor.noteOid = ReadNoteStore.getInstance(page).findNoteOid(text, i);
                        //下划线
                        anchor.underlineOid = ReadNoteStore.getInstance(page).findUnderlineOid(text, i);
                        //高亮
                        anchor.highlightOid = ReadNoteStore.getInstance(page).findHighlightOid(text, i);
                        //提问信息
                        anchor.questionOid = ReadNoteStore.getInstance(page).findQuestionOid(text, i);

                        if (selectionType == 1) {
                            TextSelection.getInstance(page).addLeftItem(anchor);
                        } else if (selectionType == 2) {
                            TextSelection.getInstance(page).addRightItem(anchor);
                        }
                    }
                    cursorX = startX + widths[i];
                } else {
                    // A wrap inside the skipped lines only counts the line and restarts x; y does
                    // not move and nothing is drawn.
                    line++;
                    cursorX = startX + widths[i];
                }
            }
        }
        point.x = (int) cursorX;
        point.y = cursorY;
        // Block types end at startX and drop one line only when something was placed past startX
        // on a drawn line.
        if (!StringUtils.isEmpty(type) && " p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " ")) {
            if (point.x > startX && line > skipLines) {
                point.y += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
            }
            point.x = startX;
        }

        // a negative y reports how many lines were passed without drawing
        if (line <= skipLines) {
            // Example: skipLines 3 with one wrap leaves line at 2, so y becomes -2.
            point.y = -line;
        }
        return point;
    }


    /**
     * Same steps as drawSegment without drawing, with -1988 for a full page.
     */
    @Override
    public Point measureSegment(Context context, Point point, int startIndex, int startX, int endX, int skipLines) {
        // Mirrors drawSegment without painting or anchors, and returns -1988 when the page fills.
        float cursorX = point.x;
        int cursorY = point.y;

        if (!StringUtils.isEmpty(type) && " p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " ") && cursorX > startX) {
            cursorX = startX;
            cursorY += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
        }

        if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
            point.x = -1988;
            point.y = point.y;
            return point;
        }

        Paint paint;
        if (!StringUtils.isEmpty(type) && "h1 h2 h3 h4 h5 h6".contains(type.toLowerCase(Locale.getDefault()))) {
            paint = ReadPaints.getTitlePaint(context);
            if (type.toLowerCase().equals("h1")) {
                paint.setTextSize(ReadPaints.getTextSize() * 16 / 10);
            } else if (type.toLowerCase().equals("h2")) {
                paint.setTextSize(ReadPaints.getTextSize() * 14 / 10);
            } else {
                paint.setTextSize(ReadPaints.getTextSize() * 12 / 10);
            }
        } else if ((type != null) && (type.toLowerCase().equals("sub"))) {
            paint = ReadPaints.getSmallPaint(context);
        } else if ((type != null) && (type.toLowerCase().equals("sup"))) {
            paint = ReadPaints.getSmallPaint(context);
        } else {
            paint = ReadPaints.getBodyPaint(context);
        }

        float[] widths = new float[content.length()];
        paint.getTextWidths(content, widths);

        int line = 1;
        for (int i = startIndex; i < widths.length; i++) {
            if (widths[i] + cursorX < endX) {
                cursorX += widths[i];
            } else {
                if (line > skipLines) {
                    cursorX = startX;
                    cursorY = cursorY + ReadPaints.getTextSize() + ReadPaints.getLineHeight();
                    // Here y returns the baseline that no longer fits, the same as drawSegment
                    // does.
                    if (cursorY + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
                        point.x = -1988;
                        point.y = cursorY;
                        return point;
                    }
                    cursorX = startX + widths[i];
                } else if (line == skipLines) {
                    line++;
                    cursorX = startX + widths[i];
                } else {
                    line++;
                    cursorX = startX + widths[i];
                }
            }
        }
        point.x = (int) cursorX;
        point.y = cursorY;
        if (!StringUtils.isEmpty(type) && " p br h1 h2 h3 h4 h5 h6 ".contains(" " + type.toLowerCase(Locale.getDefault()) + " ")) {
            if (point.x > startX && line > skipLines) {
                point.y += ReadPaints.getTextSize() + ReadPaints.getLineHeight();
            }
            point.x = startX;
        }

        // As in drawSegment, if every line fell within skipLines, y returns the negated count of
        // lines passed.
        if (line <= skipLines) {
            point.y = -line;
        }
        return point;
    }

}
