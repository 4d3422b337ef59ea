/*
 * Lays out one table row by giving each cell its column, from the row's left x plus the widths
 * before it, and merging the cells' line counts into one. The row's height is that of its tallest
 * cell, and any negative cell result marks the row as running past the page bottom.
 */
package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;

import java.util.List;

/**
 * 表格行
 */
public class TableRow {
	public String label;
	public List<TableCell>cells;
	
	public int drawRow(Context context, Canvas canvas, List<Integer>widths, Point start, int linesRemain, boolean dynamic, int page, int section){
		int startX = start.x;
		int startY = start.y;
		int result = 0;
		Point passPoint = new Point(startX, startY);
		// A row starting below the page draws nothing and returns 0.
		if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
			
		}else{
			for(int i = 0;i<cells.size();i++){
				startX+=widths.get(i);
				passPoint.x = startX-widths.get(i);
				passPoint.y = startY;
				int drawResult = cells.get(i).drawTextLines(context, canvas, startX, passPoint, linesRemain, dynamic, page,section);
				// Positive results keep the largest unless a negative is already held;
				// non-positive results replace positives and keep the most negative, so cells
				// returning 2, -3 and 5 give -3.
				if(drawResult >0){
					if(result<0||result>drawResult)continue;
					result = drawResult;
				}else{
					if(result<drawResult)continue;
					result = drawResult;
				}
			}
			if(result == 0){
			}
			//画格线
			else if(Math.abs(result)>linesRemain){
				// Grid lines are drawn only when some of the row's lines land on this page.
				int length = ReadPaints.getBaseMargin();
				int up = startY-ReadPaints.getTextSize()-ReadPaints.getLineHeight()/2;
				// A row at the top of a page would put its top edge above the padding, so it is
				// clamped there.
				if(up<ReadPaints.getBasePadding())
					up=ReadPaints.getBasePadding();
				for(int i = 0;i<widths.size();i++){
					length += widths.get(i);
					// Each column's right edge runs down to half a gap below the last drawn
					// baseline: result 4 with 1 line skipped ends two steps below startY.
					canvas.drawLine(length, up, length, startY+(Math.abs(result)-1-(linesRemain>0?linesRemain:0))*(ReadPaints.getTextSize()+ReadPaints.getLineHeight())+ReadPaints.getLineHeight()/2, ReadPaints.getBodyPaint(context));
				}
				canvas.drawLine(ReadPaints.getBaseMargin(), up, ReadPaints.getBaseMargin(), startY+(Math.abs(result)-1-(linesRemain>0?linesRemain:0))*(ReadPaints.getTextSize()+ReadPaints.getLineHeight())+ReadPaints.getLineHeight()/2, ReadPaints.getBodyPaint(context));
				canvas.drawLine(ReadPaints.getBaseMargin(), up, length, up, ReadPaints.getBodyPaint(context));
			}
		}
				
		return result;
	}
	/**
	 * Same cell merging as drawRow, using measureTextLines and drawing nothing.
	 */
	public int measureRow(Context context, List<Integer>widths, Point start, int linesRemain){
		int startX = start.x;
		int startY = start.y;
		int result = 0;
		Point passPoint = new Point(startX, startY);
		if(startY+ReadPaints.getBasePadding()>ReadPaints.screenHeight){
			
		}else{
			for(int i = 0;i<cells.size();i++){
				startX+=widths.get(i);
				passPoint.x = startX-widths.get(i);
				passPoint.y = startY;
				int drawResult = cells.get(i).measureTextLines(context, startX, passPoint, linesRemain);
				if(drawResult >0){
					if(result<0||result>drawResult)continue;
					result = drawResult;
				}else{
					if(result<drawResult)continue;
					result = drawResult;
				}
			}
		}
		return result == 0?0:result;
	}
}
