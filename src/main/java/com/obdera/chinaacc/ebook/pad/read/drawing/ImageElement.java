/*
 * Places a book image on the left half-page, scaled to fit, and draws it from the downloaded book
 * folder or a load-failure placeholder. The file path joins ReadActivity's purchased or trial
 * root, bookId, and imagePath without its first two characters. measure reads only the image
 * dimensions, sets loaded, sampled and sampleSize, and records bounds. drawPiece depends on those
 * fields, so measure must run before it, and drawPiece reuses bounds when they are set.
 * drawSegment and measureSegment lay the image out inside a paragraph between startX and endX and
 * report the line count as a negative y while lines are still being skipped.
 */
package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片
 * */
public class ImageElement extends PageElement
{
	/**
	 * 图片路径*/
	public String imagePath;
	/**
	 * 图片地址前缀(下载用)*/
	public String baseUrl;
	/**
	 * 图片区域，记录图片宽高位置大小*/
	public Rect bounds;
	/**
	 * 图片*/
	public Bitmap bitmap;
	/**
	 * 图片文件是否存在*/
	public boolean loaded = false;
	/**
	 * 是否大于500K（需要压缩）*/
	private boolean sampled = false;
	/**
	 * 压缩比率*/
	private int sampleSize = 1;

	@Override
	public Point drawPiece(Context context, Canvas canvas, Point pos,int startIndex,boolean drawing, int page, int selectionType) {
		// An imagePath of three characters or fewer is treated as absent, and pos is returned
		// untouched.
		if(imagePath!=null && imagePath.length()>3){
			String bookRoot=ReadActivity.isBuy?ReadActivity.purchasedBookRoot:ReadActivity.trialBookRoot;
			//下载书籍路径(区分正式与试读)
			String pathS = bookRoot+"/"+ReadActivity.bookId+imagePath.substring(2);
			// loaded comes from the last measure. When true, the file is decoded with the
			// sampleSize measure worked out; otherwise the failure drawable is used.
			if (loaded) {
				// Start y: below the top padding it snaps to the padding, at the left margin it
				// stays, and mid-line it drops by a line height plus a text size. Example: padding
				// 30, y 10 gives 30.
				int tempY = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() :(pos.x==ReadPaints.getBaseMargin())?pos.y: pos.y + ReadPaints.getLineHeight() + ReadPaints.getTextSize();
				pos.x = ReadPaints.getBaseMargin();pos.y = tempY;
				bitmap = decodeFile(pathS, sampleSize);
			} else {
				int tempY= pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() :(pos.x==ReadPaints.getBaseMargin())?pos.y: pos.y + ReadPaints.getLineHeight() + ReadPaints.getTextSize();
				pos.x = ReadPaints.getBaseMargin();pos.y = tempY;
				bitmap =  decodeResource(context,R.drawable.img_load_fail);//图片获取失败
			}
			if (bitmap != null) {
				int w = bitmap.getWidth(),h = bitmap.getHeight();

				float rate = (w * 1f) / h;
				// mrate is the aspect of the box available on a half page. Example: screen
				// 1600x1000, margin 40, padding 30 gives 720/940, about 0.77.
				float mrate = ((ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2) * 1f) / (ReadPaints.screenHeight - ReadPaints.getBasePadding() * 2);
				// An image that is wider than the box relative to its height is fitted by width,
				// otherwise by height, and the aspect is kept. Example: 1440x720 (rate 2) in that
				// box becomes 720x360.
				if (w > ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2|| h > ReadPaints.screenHeight - ReadPaints.getBasePadding() * 2) {
					//图片大小大于屏幕，则大的做适配
					if (rate > mrate) {
						w = ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2;
						h = (int) (w / rate);
					} else {
						h = ReadPaints.screenHeight - ReadPaints.getBasePadding() * 2;
						w = (int) (h * rate);
					}
				}

				//是否溢出屏幕
				if (pos.y + h + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
					pos.x = -1987;//参数表示跳页
					pos.y = 0;
				}else {

					// Bounds from measure lying above the current y mean the image belongs to a
					// later page, so it is not drawn here.
					if(bounds != null && pos.y>bounds.top){ //仅当同一段落后面的元素坐标坐标大于前面的下一页条件
						pos.x = -1987;//参数表示跳页
						pos.y = 0;
						return pos;
					}
					//在屏幕内，则绘制
					if (bounds != null){
						// Stored bounds take precedence over the freshly fitted w and h, so the
						// whole bitmap is scaled into the spot measure recorded.
						canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), bounds, ReadPaints.getBodyPaint(context));
					}else{
						bounds = new Rect(pos.x, pos.y, w + pos.x, h + pos.y);
						canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds,ReadPaints.getBodyPaint(context));
					}

					pos.x = bounds.right;
					// Compares the bitmap's own height, not the fitted height. Short images
					// advance y by one text size; taller ones put the next element at the image's
					// bottom.
					if(bitmap.getHeight() < ReadPaints.getTextSize()){ //图片高度小于文字高度
						pos.y += ReadPaints.getTextSize();//下一个元素的初始y值
					} else {
						pos.y = bounds.bottom;//下一个元素的初始y值
					}

				}
				// The bitmap lives only for this call and is freed after drawing or after the
				// overflow case.
				bitmap.recycle();bitmap = null;
			}
		}
		return pos;
	}

	/**
	 * 加载图片
	 */
	private Bitmap decodeFile(String pathS,int sampleSize)
	{
		// A missing file prints its exception and returns null. A sampleSize of 2 or more makes
		// BitmapFactory decode at reduced resolution, and ARGB_4444 uses two bytes per pixel.
		Bitmap bt = null;
		BitmapFactory.Options options = new BitmapFactory.Options();;
        options.inPreferredConfig=Bitmap.Config.ARGB_4444;
        options.inPurgeable = true;
        options.inInputShareable=true; 
		File file = new File(pathS);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// 页面在的缩放比率
			options.inSampleSize = sampleSize;
			bt = BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bt;
	}

	/**
	 * Decodes a drawable through a raw stream with the same options as decodeFile, and closes the
	 * stream even if decoding throws.
	 */
	private Bitmap decodeResource(Context context , int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig=Bitmap.Config.ARGB_4444;
        options.inPurgeable = true;
        options.inInputShareable=true;
		InputStream is = context.getResources().openRawResource(res);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Point measure(Context context, Point pos,int startIndex) {
		if(imagePath!=null && imagePath.length()>3){
			String bookRoot=ReadActivity.isBuy?ReadActivity.purchasedBookRoot:ReadActivity.trialBookRoot;
			String pathS = bookRoot+"/"+ReadActivity.bookId+imagePath.substring(2);
			//初始化文件
			File file = new File(pathS);
			BitmapFactory.Options options = new BitmapFactory.Options();;
			// Only the exists check decides the branch. A missing file lays out the placeholder's
			// size and marks loaded false, which drawPiece reads.
			if (file == null || !file.exists()){
				int tempY= pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() :(pos.x==ReadPaints.getBaseMargin())?pos.y: pos.y + ReadPaints.getLineHeight() + ReadPaints.getTextSize();
				pos.x = ReadPaints.getBaseMargin();pos.y = tempY;
				pos.x = ReadPaints.getBaseMargin();
				options = readResourceBounds(context,R.drawable.img_load_fail);//图片获取失败
				loaded = false;//加载失败
			} else {
				int tempY = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() :(pos.x==ReadPaints.getBaseMargin())?pos.y: pos.y + ReadPaints.getLineHeight() + ReadPaints.getTextSize();
				pos.x = ReadPaints.getBaseMargin();pos.y = tempY;
				options = readFileBounds(pathS);
				loaded = true;//加载成功
				//文件大于500K则缩放
				if(file.length()/1024>500){
					sampled = true;
				}
				loaded = true;
			}
			if (options != null) {
				int w = options.outWidth,h = options.outHeight;
				// If either side is 100 px or less, both sides are doubled. Example: 80x120
				// becomes 160x240 before fitting.
				if(w<=100 || h<=100){
					w=w*2;h=h*2;
				}
				float rate = (w * 1f) / h;
				float mrate = ((ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2) * 1f) / (ReadPaints.screenHeight- ReadPaints.getBasePadding() * 2);
				if (w > ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2|| h > ReadPaints.screenHeight- ReadPaints.getBasePadding() * 2) {//图片大小大于屏幕，则大的做适配
					if (rate > mrate) {
						w = ReadPaints.screenWidth/2 - ReadPaints.getBaseMargin() * 2;
						if(sampled){
							// The sample size is the ceiling of the original width over the fitted
							// width. Example: 2000 px fitted to 720 gives 3.
							sampleSize = (int)Math.ceil((options.outWidth * 1f / w));
						}
						h = (int) (w / rate);
					} else {
						h = ReadPaints.screenHeight- ReadPaints.getBasePadding() * 2;
						if(sampled){
							sampleSize = (int)Math.ceil((options.outHeight * 1f / h));
						}
						w = (int) (h * rate);
					}
				}
				
				//是否溢出屏幕
				if (pos.y + h + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
					pos.x = -1988;//参数表示跳页
					pos.y = 0;
				} else {
					if(sampleSize != 1){
						bounds = new Rect(pos.x, pos.y, pos.x + (int) Math.ceil(options.outWidth / sampleSize), pos.y + (int) Math.ceil( options.outHeight / sampleSize));	
					}else{
						bounds = new Rect(pos.x, pos.y, pos.x + w, pos.y + h);
					}
					bounds = new Rect(pos.x, pos.y, w + pos.x, h+ pos.y);
					pos.x = bounds.right;
					// Uses the unscaled outHeight. Images shorter than the text size advance y by
					// one text size; others advance it by the fitted h.
					if(options.outHeight < ReadPaints.getTextSize()){ //图片高度小于文字，小于文字一行高度
						pos.y += ReadPaints.getTextSize();//下一个元素的初始y坐标
					} else {
						pos.y += h;//下一个元素的初始y坐标
					}
				}
			}
		}
		return pos;
	}

	
	/**
	 * Lays the image out inside a paragraph between startX and endX. Drawing
	 * happens only once the image's line count reaches skipLines. Before that, only a count is
	 * returned as negative y.
	 */
	@Override
	public Point drawSegment(Context context, Canvas canvas, Point pos,int startIndex, boolean drawing, int page, int startX,int endX, int skipLines, int selectionType) {
		// top keeps the entry y. The image is placed at top, and the returned y goes back to it.
		int top = pos.y;
		// A start already past the bottom padding jumps the page at once and leaves y unchanged.
		if (top + ReadPaints.getBasePadding()> ReadPaints.screenHeight ) {
			pos.x = -1988;
			pos.y = pos.y;
		} else {
			if(imagePath!=null && imagePath.length()>3){
				String bookRoot=ReadActivity.isBuy?ReadActivity.purchasedBookRoot:ReadActivity.trialBookRoot;
				String pathS = bookRoot+"/"+ReadActivity.bookId+imagePath.substring(2);

				//初始化文件
				File file = new File(pathS);
				// Unlike drawPiece, this checks the file itself, sets loaded, and decodes with the
				// current sampleSize.
				if (file == null || !file.exists()){
					pos.y = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() : pos.y;
					bitmap = decodeResource(context,R.drawable.img_load_fail);//图片获取失败
					loaded = false;//加载失败
				} else {
					pos.y = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() : pos.y;
					bitmap = decodeFile(pathS, sampleSize);
					loaded = true;//加载成功
				}

				if (bitmap == null)
					return pos;

				int w = bitmap.getWidth(), h = bitmap.getHeight();
				float srate = (w * 1f)  / h;

				//自适应大小
				int needWidth = endX - startX, needHeight = ReadPaints.screenHeight - ReadPaints.getBasePadding() * 2;
				// rate is the segment box aspect: the segment width over the screen height minus
				// two paddings.
				float rate = (needWidth * 1f) / (ReadPaints.screenHeight - ReadPaints.getBasePadding() * 2);
				if (w > needWidth || h > needHeight) {//图片大小大于屏幕，则大的做适配
					if (srate > rate) {
						w = needWidth;
						h = (int) (needWidth  / srate);
					} else {
						h = needHeight;
						w = (int) (needHeight  * srate);
					}
				}
				// Counts the text rows the image spans, less one pixel so an exact fit does not
				// spill over. Example: text 20, gap 10, image ending 95 px below top gives 94/30 =
				// 3.
				int textLine = (pos.y + h - top - 1) / (ReadPaints.getTextSize() + ReadPaints.getLineHeight());

				//是否超过一页
				if (textLine >= skipLines) {

					//是否溢出屏幕
					if (pos.y + h + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
						pos.x = -1988;
						pos.y = pos.y;
					} else {
						//在屏幕内，则绘制
						Paint shadowPaint = new Paint();
						// A rectangle with a shadow layer is drawn first, at the same bounds as
						// the bitmap, so the image gets a drop shadow.
						shadowPaint.setShadowLayer(4, 3, 2, context.getResources().getColor(R.color.black));
						if(bounds!=null) {
							canvas.drawRect(bounds, shadowPaint);
							canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), bounds, ReadPaints.getBodyPaint(context));
						}else {
							bounds = new Rect(startX, top, w + startX, h + top);
							canvas.drawRect(bounds, shadowPaint);
							canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds,
									ReadPaints.getBodyPaint(context));
						}

						// The image's right and bottom edges become the returned position.
						startX = bounds.right;
						top = bounds.bottom;
					}
					bitmap.recycle();
				} else {
					// Before the image reaches the skipped lines, the count is bumped by one
					// before it is reported.
					textLine++;
				}
				pos.x = startX;
				pos.y = top;
				//只要当前段落所占行号小于当前页的行号, y值置为负数.
				if (textLine <= skipLines) {
					// Example: skipLines 5 and textLine 3, bumped to 4, returns y = -4.
					pos.y =  -textLine;
				}
				bitmap = null;
			}
		}
		return pos;
	}

	/**
	 * Same layout as drawSegment but without drawing. The threshold here is textLine >
	 * skipLines, while drawSegment uses >=.
	 */
	@Override
	public Point measureSegment(Context context, Point pos,int startIndex, int startX, int endX, int skipLines) {
		// x tracks the horizontal position, starting at the paragraph's left edge.
		float x = startX;
		/** 记录处理前的原坐标*/
		int top = pos.y;
		if (top + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
			//是否溢出屏幕
			pos.x = -1988;//跳页
			pos.y = pos.y;//顶部位置
		} else {

			if(imagePath!=null && imagePath.length()>3){
				String bookRoot=ReadActivity.isBuy?ReadActivity.purchasedBookRoot:ReadActivity.trialBookRoot;
				String pathS = bookRoot+"/"+ReadActivity.bookId+imagePath.substring(2);

				//初始化文件
				File file = new File(pathS);
				BitmapFactory.Options options;
				if (file == null || !file.exists()){
					pos.y = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() : pos.y;
					options = readResourceBounds(context,R.drawable.img_load_fail);//图片获取失败
					loaded = false;//加载失败
				} else {
					pos.y = pos.y < ReadPaints.getBasePadding() ? ReadPaints.getBasePadding() : pos.y;
					options = readFileBounds(pathS);
					loaded = true;//加载成功
				}

				if (options != null) {
					int w = options.outWidth, h = options.outHeight;
					// The same small-image doubling as in measure.
					if(w<=100 || h<=100){
						w=w*2;h=h*2;
					}
					float srate = 1.0f * w / h;
					int needWidth = endX - startX, needHeight = ReadPaints.screenHeight- ReadPaints.getBasePadding() * 2;
					float rate =  1.0f * needWidth / needHeight;
					if (w > needWidth || h > needHeight) {//图片宽或高大于屏幕的宽或高,则根据屏幕宽或高适配
						if (srate > rate) {
							w = needWidth;
							h = (int) (w / srate);
						} else {
							h = needHeight;
							w = (int) (h * srate);
						}
					}

					// The same row count as in drawSegment, but the test below uses a strict
					// greater-than.
					int textLine = (pos.y + h - top - 1) / (ReadPaints.getTextSize() + ReadPaints.getLineHeight());

					//是否超过一页
					if (textLine > skipLines) {

						//是否溢出屏幕
						if (pos.y + h + ReadPaints.getBasePadding() > ReadPaints.screenHeight) {
							// On overflow, y is restored to the entry value before returning.
							pos.x = -1988;
							pos.y = top;
							return pos;
						} else {
							//在屏幕内，则获取长宽尺寸
							bounds = new Rect((int) x, pos.y, w + (int) x, pos.y + h);
							x = bounds.right;
							pos.y += h;//下一个元素的初始y坐标
							
						}
					} else {
						textLine++;
					}
					// y is reset to top even after an image is fitted, so the pos.y advance above
					// does not survive.
					pos.x = (int) x;
					pos.y = top;
					//只要当前段落所占行号小于当前页的行号, y值置为负数.
					if (textLine <= skipLines) {
						pos.y = - textLine;
					}
				}
			}
		}
		return pos;
	}

	/**
	 * 读取的图片长宽尺寸
	 * @param context
	 * @param resId 读取的资源filed
	 * @return 长宽尺寸*/
	private BitmapFactory.Options readResourceBounds(Context context , int resId){
        // inJustDecodeBounds makes decodeStream fill only outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig=Bitmap.Config.ARGB_4444;
        options.inJustDecodeBounds = true;    
		InputStream is = context.getResources().openRawResource(resId);
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return options;
	}
	
	
	/**
	 * 读取的文件长宽尺寸
	 * @param pathString 文件路径
	 * @return 长宽尺寸*/
	private BitmapFactory.Options readFileBounds(String pathString){
		// The options object is always returned. If the file cannot be opened, its size fields are
		// never filled by a decode.
		BitmapFactory.Options options = new BitmapFactory.Options();;
        options.inPreferredConfig=Bitmap.Config.ARGB_4444;
        options.inJustDecodeBounds = true;
		File file = new File(pathString);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return options;
	}
}
