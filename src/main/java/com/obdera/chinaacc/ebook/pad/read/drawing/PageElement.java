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
	 * 指示该元素是否为块的结尾(其后换行)*/
	public boolean blockEnd;
	/**
	 * 指示该元素是否为块的开头(另起一行)*/
	public boolean blockStart;
	/**
	 * 索引*/
	public int index;
	
	
	/**
	 * 按元素绘制
	 * @param context 上下文对象
	 * @param canvas 画布
	 * @param pos 绘制位置(x,y)
	 * @param startIndex 开始位置(分页断点)
	 * @param drawing 是否记录各字位置(供选择和标记)
	 * @param page 页编号(1、2、3), 取对应的标记和选择实例
	 * @param selectionType 1为左半页, 2为右半页
	 * @return 返回新的绘制位置*/
	public abstract Point drawPiece(Context context, Canvas canvas, Point pos,int startIndex,boolean drawing,int page,int selectionType);



	/**
	 * 按元素测量（用于计算下一个元素的位置）
	 * @param context 上下文对象
	 * @param pos 绘制位置(x,y)
	 * @param startIndex 开始位置(分页断点)
	 * @return 返回新的绘制位置*/
	public abstract Point measure(Context context, Point pos,int startIndex);

	/**
	 * 按元素段落绘制
	 * @param context 上下文对象
	 * @param canvas 画布
	 * @param pos 绘制位置(x,y)
	 * @param startIndex 开始位置
	 * @param drawing 是否记录各字位置(供选择和标记)
	 * @param page 页编号(1、2、3), 取对应的标记和选择实例
	 * @param startX 段落左边位置
	 * @param endX 段落右边位置
	 * @param skipLines 跳过不画的行数(前页已显示)
	 * @param selectionType 1为左半页, 2为右半页
	 * @return 返回新的绘制位置*/
	public abstract Point drawSegment(Context context, Canvas canvas, Point pos,int startIndex, boolean drawing,int page, int startX, int endX,int skipLines,int selectionType);

	/**
	 * 按元素段落测量（用于计算下一个元素的位置）
	 * @param context 上下文对象
	 * @param pos 绘制位置(x,y)
	 * @param startIndex 开始位置
	 * @param startX 段落左边位置
	 * @param endX 段落右边位置
	 * @param skipLines 跳过的行数(前页已显示)
	 * @return 返回新的绘制位置*/
	public abstract Point measureSegment(Context context, Point pos,int startIndex, int startX,int endX,int skipLines);
}
