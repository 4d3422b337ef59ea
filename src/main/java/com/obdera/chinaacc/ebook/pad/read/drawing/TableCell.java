/*
 * Lays out one table cell between a left point and a right edge, either character by character
 * from its own text or by passing the column to its child page elements, and returns how many
 * lines it occupies. Both methods skip the first linesRemain lines, which belong to an earlier
 * page, and return a negative count once content would pass the page bottom. While drawing with
 * dynamic set, each drawn character is registered through recordMarker.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 表格单元格
 */
public class TableCell {
	public List<PageElement> children = new ArrayList<PageElement>();
	public String key;
	public String text;
	
	/**
	 * The count includes skipped lines, so 2 skipped plus 3 drawn returns 5; empty text returns 1,
	 * and a start below the page returns 0.
	 */
	public int drawTextLines(Context context, Canvas canvas, int toX, Point start, int linesRemain, boolean dynamic, int page,int section){
		int result = 0;
		if(children==null||children.size()==0){
			Paint paint = ReadPaints.getBodyPaint(context);
			float[]widthArray = new float[text.length()];
			paint.getTextWidths(text, widthArray);
			int startX = start.x;
			int startY = start.y;
			int lineTemp = 1;
			if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
				
			}else{				
				for(int i = 0;i<widthArray.length;i++){
					if(startX+widthArray[i]<toX){
						if(lineTemp > linesRemain){
							canvas.drawText(text, i, i+1, startX, startY, paint);
							if(dynamic){
								// The box runs from one text size above the baseline to 4 pixels
								// below it.
								Rect rect = new Rect(startX, startY-ReadPaints.getTextSize()+4, (int) (startX+widthArray[i]), startY+4);
								recordMarker(i,rect, page, section);
							}
						}
						startX = (int) (startX+widthArray[i]);
					}else{
						if(lineTemp>linesRemain){
							// Only a wrap after drawing has begun uses height; the bottom check
							// comes before the count rises, so the negative value is the last line
							// that fit.
							startY += (ReadPaints.getTextSize()+ReadPaints.getLineHeight());
							if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight)
								return 0-lineTemp;
							lineTemp++;
							startX = start.x;
							canvas.drawText(text, i, i+1, startX, startY, paint);
							if(dynamic){
								Rect rect = new Rect(startX, startY-ReadPaints.getTextSize()+4, (int) (startX+widthArray[i]), startY+4);
								recordMarker(i,rect, page, section);
							}
							startX = (int) (startX+widthArray[i]);
						}else if(lineTemp == linesRemain){
							lineTemp++;
							startX = start.x;
							canvas.drawText(text, i, i+1, startX, startY, paint);
							if(dynamic){
								Rect rect = new Rect(startX, startY-ReadPaints.getTextSize()+4, (int) (startX+widthArray[i]), startY+4);
								recordMarker(i,rect, page, section);
							}
							startX = (int) (startX+widthArray[i]);
						}else{
							// Still skipping: the wrapped character only begins the next line's x.
							lineTemp++;
							startX = (int) (start.x+widthArray[i]);
						}
					}
				}
				result = lineTemp;
			}
		}else{
			if(linesRemain<0)linesRemain = 0;
			int startX = start.x;
			int startY = start.y;
			int lineTemp = 0;
			if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
				
			}else{
				// temp starts as the caller's own Point object, not a copy, and each child
				// continues from where the previous one ended.
				Point temp = start;
				for(PageElement elem:children){
					temp = elem.drawSegment(context, canvas, temp,0, dynamic,page, startX, toX, linesRemain-lineTemp, section);
					// A child overflowed the page: its y offset becomes lines rounded up, e.g.
					// offset 80 with a 40 pixel step gives (80+39)/40 = 2, plus linesRemain,
					// returned negated.
					if(temp.x == -1987){
						return -((temp.y -startY+ReadPaints.getTextSize()+ReadPaints.getLineHeight()-1)/(ReadPaints.getTextSize()+ ReadPaints.getLineHeight())+linesRemain);
					}else {
						// A negative y is read as lines used while still skipping, less one if the
						// last line is only partly filled since the next child continues it, and y
						// resets because skipping takes no height; otherwise the count is
						// recomputed from the y offset.
						if (temp.y<0) {
							if(temp.x>startX)temp.y = temp.y+ 1;
							lineTemp = lineTemp - temp.y;
							temp.y = startY;
						}else lineTemp = (temp.y -startY+ReadPaints.getTextSize()+ReadPaints.getLineHeight()-1)/(ReadPaints.getTextSize()+ ReadPaints.getLineHeight())+linesRemain;
					}
				}
				// A final partly filled line counts as one more line.
				if(temp.x>startX)lineTemp++;
			}
			result = lineTemp;
		}
		return result;
	}
	/**
	 * Same counting as drawTextLines without drawing or markers, using -1988 as the child overflow
	 * sentinel.
	 */
	public int measureTextLines(Context context, int toX, Point start, int linesRemain){
		int result = 0;
		if(children==null||children.size()==0){
			Paint paint = ReadPaints.getBodyPaint(context);
			float[]widths = new float[text.length()];
			paint.getTextWidths(text, widths);
			int startX = start.x;
			int startY = start.y;
			int lineTemp = 1;
			if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
				
			}else{				
				for(int i = 0;i<widths.length;i++){
					if(startX+widths[i]<toX){
						startX = (int) (startX+widths[i]);
					}else{
						if(lineTemp>linesRemain){
							startY += (ReadPaints.getTextSize()+ReadPaints.getLineHeight());
							if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight)
								return 0-lineTemp;
							lineTemp++;
							startX = (int) (start.x+widths[i]);
						}else if(lineTemp == linesRemain){
							lineTemp++;
							startX = start.x;
							startX = (int) (start.x+widths[i]);
						}else{
							lineTemp++;
							startX = (int) (start.x+widths[i]);
						}
					}
				}
				result = lineTemp;
			}
		}else{
			if(linesRemain<0)linesRemain = 0;
			int startX = start.x;
			int startY = start.y;
			int lineTemp = 0;
			if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
				
			}else{
				Point temp = start;
				for(PageElement elem:children){
					temp = elem.measureSegment(context, temp,0, startX, toX, linesRemain-lineTemp);
					if(temp.x == -1988){
						return -((temp.y -startY+ReadPaints.getTextSize()+ReadPaints.getLineHeight()-1)/(ReadPaints.getTextSize()+ ReadPaints.getLineHeight())+linesRemain);
					}else {
						if (temp.y<0) {
							if(temp.x>startX)temp.y = temp.y+ 1;
							lineTemp = lineTemp - temp.y;
							temp.y = startY;
						}else lineTemp = (temp.y -startY+ReadPaints.getTextSize()+ReadPaints.getLineHeight()-1)/(ReadPaints.getTextSize()+ ReadPaints.getLineHeight())+linesRemain;
					}
				}
				if(temp.x>startX)lineTemp++;
			}
			result = lineTemp;
		}
		return result;
	}
	/**
	 * Fills the anchor's four ids from the page's note store by key and index; section 1 adds it
	 * to the left list, 2 to the right, any other value to neither.
	 */
	private void recordMarker(int index, Rect rect, int page, int section) {
		NoteAnchor item = new NoteAnchor(key, rect, index);
		item.noteOid = ReadNoteStore.getInstance(page).findNoteOid(key, index);
		item.underlineOid = ReadNoteStore.getInstance(page).findUnderlineOid(key, index);
		item.highlightOid = ReadNoteStore.getInstance(page).findHighlightOid(key, index);
		item.questionOid = ReadNoteStore.getInstance(page).findQuestionOid(key, index);
		if(section==1){
			TextSelection.getInstance(page).addLeftItem(item);
		}else if (section==2) {
			TextSelection.getInstance(page).addRightItem(item);
		}
	}
}
