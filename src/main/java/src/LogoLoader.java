/*
 * Loads the two logo images through DataTables at construction and sets its frame counter to the
 * first image.
 */
package src;

import javax.microedition.lcdui.Image;

/**
 * 载入logo.
 */
public final class LogoLoader 
{	
	GameCanvas engine;

	//Logo图片，共两幅
	Image[] logos;
	//当前帧
	byte frame;
		
	public LogoLoader(GameCanvas engine)
	{
		this.engine = engine;
		
		//读入所有的logo文件
		logos = new Image[2];
		logos[0] = DataTables.loadImage("/ui/logo0.png");
		logos[1] = DataTables.loadImage("/ui/logo1.png");
		//从第0幅开始
		frame = 0;
	}
}
