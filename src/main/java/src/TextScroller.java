/*
 * configure wraps the text to the area width through the engine and sets the clip area, start
 * position and scroll step. draw, called once per frame, draws all lines clipped to that area; in
 * mode 1 it shifts textY by step and goes back to startY once index passes the last line. Text
 * that fits within the visible lines gets mode 0 and sits at the area top.
 */
package src;

/** 游戏中文本滚动对象 */
public final class TextScroller
{
	private byte index, mode, visibleLines;
	private short areaLeft, textX, textY, areaTop, areaWidth, areaHeight, startY;
	private byte step;
	
	private int anchor;
	//按宽度切分后的各行文字
	String[] lines;
	
	private GameCanvas engine;
	
	public TextScroller(GameCanvas engine)
	{
		this.engine = engine;
	}	
	public final void draw()
	{
		if (lines != null)
		{
			//在裁剪区内绘制文字，并按步长向上滚动
			engine.graphics.setClip(areaLeft, areaTop, areaWidth, areaHeight);
			engine.drawTextLineList(lines, textX, textY, anchor, 0, lines.length);
			// The clip is reset to a fixed 360 by 360 area, not to the clip in force before.
			engine.graphics.setClip(0, 0, 360, 360);			
			switch (mode)
			{
				case 1:
					if (index > lines.length - 1)
					{
						index = 0;
						textY = startY;
					}
					else
					{
						// index grows as textY falls below areaTop, so reaching the reset needs a
						// negative step.
						textY += step;
						// 24 px per line: areaTop 100 and textY 52 give index 2.
						index = (byte)((areaTop - textY)/24);				
					}
				break;
			}
		}
	}
	public final void configure(String text, int left, int top, int x, int y, int width, int height, int step)
	{
		//将输入的所有文字字符处理成指定长度的短字符串
		lines = engine.wrapText(text, width);
		//提取各个必要的参数
		areaLeft = (short)left;
		areaTop = (short)top;
		textX = (short)x;
		textY = (short)y;
		startY = textY;
		areaWidth = (short)width;
		areaHeight = (short)height;
		this.step = (byte)step;
		
		//默认情况下，就是要执行动态滚动
		mode = 1;
		
		// index counts lines scrolled above the area top at 24 px per line and is clamped at 0;
		// visibleLines uses the same line height, so a 100 px area holds 4 lines.
		index = (byte)((areaTop - textY)/24);
		index = (index < 0) ? 0 : index;
		
		visibleLines = (byte) (areaHeight / 24);
		//如果被绘制的文字过短，就不用动了，直接停留在上方
		if ((mode == 1) && (lines.length <= visibleLines))
		{
			mode = 0;			
			textY = areaTop;
		}
		// 20 equals Graphics.TOP | LEFT in MIDP.
		anchor = 20;	
	}
}
