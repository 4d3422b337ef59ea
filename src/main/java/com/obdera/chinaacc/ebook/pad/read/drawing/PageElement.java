package com.obdera.chinaacc.ebook.pad.read.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * 页面元素类
 * @see HighlightButtonElement
 * @see ImageElement
 * */
public abstract class PageElement
{
	/**
	 * 类型*/
	public String type;
	/**
	 * （内容文本）*/
	public String text;
	/**
	 * 指示该元素是否被选中*/
	public boolean selected;
	/**
	 * 指示该元素是否可见*/
	public boolean visible;
	/**
	 * 索引*/
	public int index;
	
	
	/**
	 * 按元素绘制
	 * @param context 上下文对象
	 * @param canvas 画布
	 * @param pos 绘制位置(x,y)
	 * @param lineSpace 行间距
	 * @param isDrawing 是否绘制
	 * @param screenWidth 宽度
	 * @param screenHeight 高度
	 * @return 返回新的绘制位置*/
	public abstract Point drawPiece(Context context, Canvas canvas, Point pos,int lineSpace,boolean isDrawing,int screenWidth,int screenHeight);



	/**
	 * 按元素测量（用于计算下一个元素的位置）
	 * @param context 上下文对象
	 * @param pos 绘制位置(x,y)
	 * @param lineSpace 行间距
	 * @return 返回新的绘制位置*/
	public abstract Point measure(Context context, Point pos,int lineSpace);

	/**
	 * 按元素段落绘制
	 * @param context 上下文对象
	 * @param canvas 画布
	 * @param pos 绘制位置(x,y)
	 * @param lineSpace 行间距
	 * @param isDrawing 是否绘制
	 * @param screenWidth 宽度
	 * @param headMarginLeft 段落左边位置
	 * @param rightMargin 右边内容位置
	 * @param lineInScreen 内容行号
	 * @param totalLines 屏幕总行数
	 * @return 返回新的绘制位置*/
	public abstract Point drawSegment(Context context, Canvas canvas, Point pos,int lineSpace, boolean isDrawing,int screenWidth, int headMarginLeft, int rightMargin,int lineInScreen,int totalLines);

	/**
	 * 按元素段落测量（用于计算下一个元素的位置）
	 * @param context 上下文对象
	 * @param pos 绘制位置(x,y)
	 * @param lineSpace 行间距
	 * @param headMarginLeft 段落左边位置
	 * @param rightMargin 右边内容位置
	 * @param lineInScreen 内容行号
	 * @return 返回新的绘制位置*/
	public abstract Point measureSegment(Context context, Point pos,int lineSpace, int headMarginLeft,int rightMargin,int lineInScreen);
}
