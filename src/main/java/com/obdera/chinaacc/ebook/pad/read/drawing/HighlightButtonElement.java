/*
 * Lays out and draws one icon button so that its right edge sits a base margin short of half the
 * screen width. measure and drawPiece both move the shared Point the same way. They pick the row,
 * check that it fits vertically and record bounds. They then push x to the full screen width and
 * move y down by the larger of text size and icon height, so the next element starts lower.
 * drawPiece also paints the icon, choosing the drawable by hasRecord. Both methods recycle their
 * bitmap before returning.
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

/**
 * 本节试题、试卷按钮元素
 * */
public class HighlightButtonElement extends PageElement
{
	/**
	 * 按钮图标*/
	public Bitmap icon;
	/**
	 * tag的种类: 0为试卷id, 1为试题id*/
	private int tagType  = 0;
	/**
	 * 标识*/
	public String tag;
	/**
	 * 按钮描述*/
	public String caption;
	/**
	 * 按钮区域，宽高和按钮长宽一致*/
	public Rect bounds;
	public int getTagType() {
		return this.tagType;
	}
	public void setTagType(int tagType) {
		this.tagType = tagType;
	}
	/**
	 * 已有作答记录*/
	private boolean hasRecord;
	/**
	 * 题都已作答(不读)*/
	private boolean allAnswered;

	public boolean hasRecord() {
		return this.hasRecord;
	}

	public void setHasRecord(boolean hasRecord) {
		this.hasRecord = hasRecord;
	}

	public void setAllAnswered(boolean allAnswered) {
		this.allAnswered = allAnswered;
	}

	@Override
	public Point drawPiece(Context context, Canvas canvas, Point pos,int startIndex,boolean drawing, int page, int selectionType){
		//默认第一次进入时“编辑做笔记”的位置
		pos.y = pos.y==0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():pos.y ;
		// The icon field is recycled and nulled at the end of every drawPiece, so in practice it
		// is decoded again on each call.
		if(icon==null||icon.isRecycled()){
			if(hasRecord()){//write
				icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.read_btn_write_highlight);
			}else{//zt
				icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_read_zt_highlight);
			}
		}
		/**右边距设置为宽的一半*/
		if (pos.x+ReadPaints.getBaseMargin()+icon.getWidth()<ReadPaints.screenWidth/2) {
			// Both branches give the same x and differ only in y. Example: screenWidth 1600,
			// margin 40, icon width 60 gives x = 800 - 40 - 60 = 700.
			pos.x = ReadPaints.screenWidth/2-ReadPaints.getBaseMargin() - icon.getWidth();
			pos.y -= ReadPaints.getTextSize();
		}else{
			pos.x = ReadPaints.screenWidth/2-ReadPaints.getBaseMargin() - icon.getWidth();
			pos.y += ReadPaints.getLineHeight();
		}
		//是否超出屏幕高不绘制
		if (pos.y+ReadPaints.getBasePadding()+ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
			// The height check adds two base paddings. When it fails, no bounds are recorded and
			// nothing is drawn.
			pos.x = -1987; //参数表示跳页
			pos.y = 0;
		}else{
			bounds = new Rect(pos.x, pos.y, pos.x + icon.getWidth(), pos.y + icon.getHeight());
			canvas.drawBitmap(icon, pos.x, pos.y, ReadPaints.getBodyPaint(context));
			// A full-screen-width x makes whatever follows treat the current line as used up.
			pos.x = ReadPaints.screenWidth;
			if(ReadPaints.getTextSize() > icon.getHeight()){
				pos.y += ReadPaints.getTextSize();
			}else{
				pos.y += icon.getHeight();
			}
		}
		if(icon!=null){
			icon.recycle();icon=null;
		}
		return pos;
	}


	
	@Override
	public Point measure(Context context, Point pos,int startIndex) {
		//第一次进入时的默认行高
		pos.y = pos.y==0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():pos.y ;
		// The decoded bitmap is used only for its width and height, which drive the same placement
		// as drawPiece.
		Bitmap icon;
		if(type.equals("cdel_question")){
			icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_read_zt_highlight);
		}else{
			icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_read_zt_highlight);
		}
		if (pos.x+ReadPaints.getBaseMargin()+icon.getWidth()<ReadPaints.screenWidth/2) {
			pos.x = ReadPaints.screenWidth/2-ReadPaints.getBaseMargin() - icon.getWidth();
			pos.y -= ReadPaints.getTextSize();
		}else{
			pos.x = ReadPaints.screenWidth/2-ReadPaints.getBaseMargin() - icon.getWidth();
			pos.y += ReadPaints.getLineHeight();
		}
		if (pos.y+ReadPaints.getBasePadding()+ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
			// No bounds are stored when the button does not fit on this page.
			pos.x = -1988; //参数表示跳页
			pos.y = 0;
		}else{
			//不在具体位置画将其只画在右上角
			bounds = new Rect(pos.x, pos.y, pos.x + icon.getWidth(), pos.y + icon.getHeight());
			pos.x = ReadPaints.screenWidth;
			if(ReadPaints.getTextSize() > icon.getHeight()){
				pos.y += ReadPaints.getTextSize();
			}else{
				pos.y += icon.getHeight();
			}
		}
		if(icon!=null)
			icon.recycle();
		return pos;
	}

	@Override
	public Point drawSegment(Context context, Canvas canvas, Point pos,
			int startIndex, boolean drawing, int page, int startX,
			int endX, int skipLines, int selectionType) {
		// The button takes no part in paragraph segment layout, so pos comes back unchanged.
		return pos;
	}
	@Override
	public Point measureSegment(Context context, Point pos, int startIndex,
			int startX, int endX, int skipLines) {
		return pos;
	}

}
