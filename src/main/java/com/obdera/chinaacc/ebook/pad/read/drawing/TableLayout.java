/*
 * Lays out a table as a run of rows that may continue from an earlier page, either drawing it or
 * only measuring it. Column widths are recomputed on each call from the cells' text lengths, and
 * each row gets the lines still to skip, totalLines less those the earlier rows used. The returned
 * point is the next element's start, or a sentinel x with a line count when a row passes the page
 * bottom.
 */
package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格
 */
public class TableLayout extends PageElement{

	public List<TableRow>rows;
	//返回结束位置；超出页底时x为-1987，y为已排行数
	@Override
	public Point drawPiece(Context context, Canvas canvas, Point start,  int totalLines, boolean dynamic,
			int page, int section) {
		start.x = ReadPaints.getBaseMargin();
		// At the top of the page the first baseline is one text size below the padding; otherwise
		// it is one line step below the previous element.
		start.y = start.y == 0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():start.y+ReadPaints.getLineHeight()+ReadPaints.getTextSize();
		int startY = start.y;
		List<Integer>widths = computeColumnWidths(context);
		if(widths != null){
			int linesDrawn = 0;
			for(int i = 0;i<rows.size();i++){
				int drawRet = rows.get(i).drawRow(context, canvas, widths, start, totalLines - linesDrawn, dynamic, page,section);
				if(drawRet > 0){
					linesDrawn+=drawRet;
					// Once skipping is over, y follows the lines actually drawn here: with
					// totalLines 3, rows of 2 and 4 lines give 6, so the next row starts 3 steps
					// below startY.
					if(linesDrawn - totalLines > 0){
						start.y = (ReadPaints.getTextSize()+ReadPaints.getLineHeight())*(linesDrawn - totalLines)+startY;
					}
				}else{
					// Zero or negative means this row started or ran off the page; y becomes all
					// lines laid out, e.g. 6 plus 3 from a -3 row is 9.
					start.x = -1987;
					start.y = linesDrawn-drawRet;
					return start;
				}
			}
			int length = ReadPaints.getBaseMargin();
			for(int i = 0;i<widths.size();i++){
				length+=widths.get(i);
			}
			// Closing border at the height a following row would draw its top border, across the
			// full table width.
			canvas.drawLine(ReadPaints.getBaseMargin(), start.y-ReadPaints.getTextSize()-ReadPaints.getLineHeight()/2, length, start.y-ReadPaints.getTextSize()-ReadPaints.getLineHeight()/2, ReadPaints.getBodyPaint(context));
		}
		return start;
	}
	//返回结束位置；超出页底时x为-1988，y为已排行数
	@Override
	public Point measure(Context context,Point start, int totalLines) {
		start.x = ReadPaints.getBaseMargin();
		start.y = start.y == 0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():start.y+ReadPaints.getLineHeight()+ReadPaints.getTextSize();
		int startY = start.y;
		List<Integer>widths = computeColumnWidths(context);
		if(widths != null){
			int linesDrawn = 0;
			for(int i = 0;i<rows.size();i++){
				int drawRet = rows.get(i).measureRow(context, widths, start, totalLines - linesDrawn);
				if(drawRet > 0){
					linesDrawn+=drawRet;
					if(linesDrawn-totalLines>0){
						start.y = (ReadPaints.getTextSize()+ReadPaints.getLineHeight())*(linesDrawn - totalLines)+startY;
					}
				}else{
					start.x = -1988;
					start.y = linesDrawn-drawRet;
					break;
				}
			}
		}
		return start;
	}
	//按各列文字长度分配列宽，每列至少一个字宽
	private List<Integer>computeColumnWidths(Context context){
		Paint paint = ReadPaints.getBodyPaint(context);
		float[]widths = new float[1];
		paint.getTextWidths("\u9f49", widths);
		int unit = (int)widths[0]+2;
		List<Integer>colTextLengths = new ArrayList<Integer>();
		int maxLength = 0;
		for(TableRow row:rows){
			maxLength=row.cells.size()>maxLength?row.cells.size():maxLength;
			for(int i = 0;i<row.cells.size();i++){
				while(i>=colTextLengths.size()){
					colTextLengths.add(new Integer(0));
				}
				int textLength = colTextLengths.get(i);
				textLength+=row.cells.get(i).text.length();
				colTextLengths.remove(i);
				colTextLengths.add(i, new Integer(textLength));
			}
		}
		int sum = 0;
		for(int i:colTextLengths){
			sum=i+sum;
		}
		List <Integer>result = null;
		// With all texts empty, or no rows, null is returned and the table lays out nothing.
		if(sum>0){
			result= new ArrayList<Integer>();
			int plus=0;
			for(int i:colTextLengths){
				// Columns share half the screen width less two margins, in proportion to their
				// total text lengths.
				int maxWidth = ReadPaints.screenWidth/2-2*ReadPaints.getBaseMargin();
				int length = i*maxWidth/sum;
				// A column narrower than one unit is widened and the excess carried in plus, which
				// later columns repay from their remainder past whole units: maxWidth 600, unit 40
				// and lengths 1 and 19 give 30 raised to 40 with plus 10, then 570 cut to 560,
				// totalling 600.
				if(length<unit){
					plus=unit-length+plus;
					length=unit;
				}else{
					if(plus!=0){
						if((length%unit)-plus>=0){
							length=length/unit*unit+length%unit-plus;
							plus=0;
						}else{
							plus=plus-length%unit;
							length=length/unit*unit;
						}
					}
				}
				result.add(length);
			}
			
		}
		return result;
	}
	@Override
	public Point drawSegment(Context context, Canvas canvas, Point start,
			int startIndex, boolean dynamic, int page, int startX,
			int endX, int skipLines, int section) {
		// Tables are only laid out through drawPiece and measure; segment calls return the point
		// unchanged.
		return start;
	}
	@Override
	public Point measureSegment(Context context, Point start, int startIndex,
			int startX, int endX, int skipLines) {
		return start;
	}
}
