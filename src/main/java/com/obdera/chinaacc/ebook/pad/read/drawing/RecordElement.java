/*
 * Lays out and draws a recording icon at the left margin, with a gap before whatever follows.
 * measure also sets hasVideo when the book is purchased and a non-empty videoName, other than the
 * literal "undefined", exists as a file under the book's video folder. measure and drawPiece share
 * the same placement arithmetic on the passed Point, and drawPiece also paints the icon.
 * Afterwards x sits past the icon plus the gap, and y sits near the icon's middle shifted by text
 * size. The segment methods return pos unchanged.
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
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtils;

import java.io.File;

/**
 * 录音内容元素
 * */
public class RecordElement extends PageElement{
	// 录音
	public String videoTitle;
	public Bitmap icon;
	public String videoUrl;
	public Rect bounds;
	public String videoName;
	/**
	 * Raw pixels added right of the icon in bounds and in x. The fit test instead multiplies the
	 * gap by density.
	 */
	public int gap=20;
	/**
	 * Set only in measure, and only ever to true.
	 */
	public boolean hasVideo = false;//是否有视频
	
	@Override
	public Point drawPiece(Context context, Canvas canvas, Point pos,int startIndex,
			boolean drawing, int page, int selectionType) {
		
		//默认第一次进入时录音图标的位置
		pos.y = pos.y==0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():pos.y ;
		// The icon is recycled and nulled at the end of every call, so it is decoded again each
		// time.
		if(icon==null||icon.isRecycled()){
			icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.read_icon_record_noemal);//录音
		}
		// The fit test uses the full screen width. If the icon fits, y rises one text size,
		// otherwise it drops one line height, and x returns to the left margin in both cases.
		if (pos.x+ReadPaints.getBaseMargin()+icon.getWidth()+gap*ReadPaints.density <ReadPaints.screenWidth) {
			pos.x = ReadPaints.getBaseMargin();
			pos.y -= ReadPaints.getTextSize();
		}else{
			pos.x = ReadPaints.getBaseMargin();
			pos.y += ReadPaints.getLineHeight();
		}
		if (pos.y+ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
			pos.x = -1988; //参数表示跳页
			pos.y = 0;
		}else{
			bounds = new Rect(pos.x,pos.y,
					pos.x+icon.getWidth()+gap,
					pos.y + icon.getHeight());
			canvas.drawBitmap(icon, pos.x, pos.y, ReadPaints.getBodyPaint(context));
			pos.x = pos.x+icon.getWidth()+gap;
			// Example: icon height 40 and text size 20 give y = top + 20 + 10 - 2 = top + 28.
			pos.y = pos.y+icon.getHeight()/2+ReadPaints.getTextSize()/2-ReadPaints.getTextSize()/10;
		}
		if(icon!=null){
			icon.recycle();icon=null;
		}
		return pos;
	}



	@Override
	public Point measure(Context context, Point pos,int startIndex) {
		
		if (ReadActivity.isBuy) {
			// Inside this branch isBuy is true, so the purchased root is always chosen.
			String bookRoot=ReadActivity.isBuy?ReadActivity.purchasedBookRoot:ReadActivity.trialBookRoot;
			// 下载书籍路径(区分正式与试读)
			String pathS = bookRoot + "/" + ReadActivity.bookId + "/video/"+ videoName;
			File file = new File(pathS);
			if (file != null && file.exists() && StringUtils.isNotEmpty(videoName) &&!"undefined".equals(videoName)) {
				hasVideo = true;
			}
		}
		//第一次进入时的默认行高
		pos.y = pos.y==0?ReadPaints.getBasePadding()+ReadPaints.getTextSize():pos.y ;
		// The local bitmap shadows the icon field; it is decoded only for its size and recycled
		// below.
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.read_icon_record_noemal);
		if (pos.x+ReadPaints.getBaseMargin()+icon.getWidth()+gap*ReadPaints.density <ReadPaints.screenWidth) {
			pos.x = ReadPaints.getBaseMargin();
			pos.y -= ReadPaints.getTextSize();
		}else{
			pos.x = ReadPaints.getBaseMargin();
			pos.y += ReadPaints.getLineHeight();
		}
		if (pos.y+ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
			pos.x = -1988; //参数表示跳页
			pos.y = 0;
		}else{
			bounds = new Rect(pos.x,pos.y,
					pos.x+icon.getWidth()+gap,
					pos.y + icon.getHeight());
			pos.x = pos.x+icon.getWidth()+gap;
			pos.y = pos.y+icon.getHeight()/2+ReadPaints.getTextSize()/2-ReadPaints.getTextSize()/10;
		}
		if(icon!=null)
			icon.recycle();
		return pos;
	}

	@Override
	public Point drawSegment(Context context, Canvas canvas, Point pos,
			int startIndex, boolean drawing, int page, int startX,
			int endX, int skipLines, int selectionType) {
		// Recording icons are not laid out inside paragraph segments.
		return pos;
	}
	
	@Override
	public Point measureSegment(Context context, Point pos, int startIndex,
			int startX, int endX, int skipLines) {
		return pos;
	}

}
