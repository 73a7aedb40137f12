/*
 * Draws a frame-based animation for one sprite and steps it, and can also show a short effect
 * animation beside it. setFrames supplies the image, cell and sequence tables, and setState turns
 * drawing on or off. update draws the cells of the current sequence frame while playing, then
 * advances frame timing and sets finished when the sequence wraps. startEffect places an effect
 * that drawEffect draws from the battle scene's tables for ten calls. Subclasses choose animRow
 * and direction.
 */
package src;

import javax.microedition.lcdui.Image;

/**
 * 动画精灵.
 * 属性：
 * 	1、当前方向
 *  2、当前状态
 *  3、当前动画
 *  行为：
 *  	1、设定状态
 *  	2、更新动画
 */
public class AnimatedSprite 
{
	byte layer;
	byte phase;
	byte spriteWidth, spriteHeight;
	//精灵用到的图片
	Image[] images;
	//切块表，[0]为图片索引
	short[][] frameTable;
	//当前动画行、方向、帧索引与帧延迟计数
	byte animRow;
	byte direction;
	byte frameIndex;
	byte tick;
	//每个动作帧由若干切块组成
	short[][][] cells;
	//动画序列，[0]为动作帧，[1]为持续次数
	byte[][][] sequence;
	short posX, posY;
	//特效的动画行与帧
	private byte effectRow, effectFrame;
	//特效的绘制坐标
	private short effectX, effectY;
	private byte effectTick;
	//状态：0不绘制，1绘制
	byte stateCode;
	boolean playing, finished;
	GameCanvas engine;
	
	/**
	 * baseY is the ground line: update draws at baseY - posY + tileSize, so a larger posY draws
	 * the sprite higher.
	 */
	short baseY;
    
    //边界宽高
    byte boxW, boxH;

	//当前动作
	byte kind;
	//特效剩余帧数
	byte timer;

	public AnimatedSprite(GameCanvas engine)
	{
		this.engine = engine;
	}
    
    //显示一个动画
	public final void update()
	{
                if (playing)
                {
                    // sequence[animRow][frameIndex] gives the action frame in [0] and its hold
                    // count in [1]; each cell of that action names its frameTable entry in [0],
                    // and frameTable[...][0] picks the image.
                    byte currentAction = sequence[animRow][frameIndex][0];
                    for (int i = 0; i < cells[currentAction].length; i++)
                    {
                        short currentActionFrameIndex = cells[currentAction][i][0];
                        //转换为屏幕坐标后绘制
                        engine.drawSpriteAligned(images[frameTable[currentActionFrameIndex][0]], cells[currentAction][i][2],
							cells[currentAction][i][3], cells[currentAction][i][1], posX + engine.stage.offsetX, baseY - posY + engine.stage.tileSize, 
							direction, frameTable[currentActionFrameIndex]);
                    }		
                }
		//帧延迟计数
		tick++;		
		// Timing advances even while playing is false, so a hidden animation keeps moving. With a
		// hold count of 3, the frame changes on every third call.
		if (tick == sequence[animRow][frameIndex][1])
		{
			tick = 0;			
			frameIndex++;
			//判断动画是否播放完毕了
			if (frameIndex == sequence[animRow].length)
			{
				// Wrapping to frame 0 loops the animation; finished stays true until a subclass's
				// setAction, advance or setDirection clears it.
				frameIndex = 0;
				finished = true;
			}
		}
	}

	public final void setFrames(byte layer, byte width, byte height, Image[] images, 
                                short[][] frameTable, short[][][] cells, byte[][][] sequence)
	{
		this.layer 		= layer;
		this.spriteWidth 	= width;
		this.spriteHeight 	= height;
		this.images = images;
		this.frameTable = frameTable;
		this.cells 			= cells;
		this.sequence 		= sequence;
	}

	//设定状态
	public final void setState(int value) 
	{
		stateCode = (byte) value;
		// Values other than 0 and 1 are stored in stateCode but leave playing as it was.
		switch(stateCode)
		{
			case 0:
			{
				playing = false;
			}
			break;
			case 1:
			{
				playing = true;
			}
			break;
		}
	}

	//绘制特效动作
	public final void drawEffect()
	{
		if (timer > 0)
		{
			//动作数据
			BattleScene map = engine.gameMap;
			//当前特效帧
			byte currentEffect = map.skillFlags[effectRow][effectFrame][0];
			//这个特效的每个frame
			for (int i = 0; i < map.skillFrames[currentEffect].length; i++)
			{
				// Each piece of the effect frame is drawn from the scene's panel image at the
				// fixed effect position; the piece's [0] picks its shape from skillShapes.
				map.game.drawSpriteAt(
					map.panelImage,
					map.skillFrames[currentEffect][i][2],
					map.skillFrames[currentEffect][i][3],
					20,
					map.skillFrames[currentEffect][i][1],
					effectX, effectY,
					map.skillShapes[map.skillFrames[currentEffect][i][0]]
				);
			}
			//推进特效帧，到最后一帧后停住
			effectTick++;
			if (effectTick == engine.gameMap.skillFlags[effectRow][effectFrame][1])
			{
				effectTick = 0;
				effectFrame++;
				// Unlike update, the effect does not loop: stepping past the last frame steps
				// back, so the last frame repeats until timer runs out.
				if (effectFrame == engine.gameMap.skillFlags[effectRow].length)
					effectFrame--;
			}			
			// timer ends the effect after ten drawn calls, however far the frames got.
			timer--;
		}
	}
	
	//设定边界宽高
	public final void setBox(byte boxWidth, byte boxHeight)
	{
		boxW = boxWidth;
		boxH = boxHeight;
	}
	
	//设定位置坐标
	public final void setPosition(int x, int y, int baseY)
	{
		posX = (short) x;
		posY = (short) y;
		this.baseY = (short)baseY;
	}

	//返回边界：x、y、宽、高
	public final short[] getBounds()
	{
		// The rectangle uses baseY rather than posY, with the box size given by setBox.
		short[] rect = new short[4];
		rect[0] = posX;
		rect[1] = baseY;
		rect[2] = (short) boxW;
                rect[3] = (short) boxH;
		return rect;
	}

	//开始播放特效，位置在精灵左右一格处
	public final void startEffect(byte effect)
	{
		effectRow = effect;
		timer = 10;
		effectFrame = 0;
		effectTick = 0;
		effectX = (short) (posX + engine.stage.offsetX);
		// Direction 2 faces left, so the effect uses the row 9 further on and sits one tile left
		// of the sprite instead of one tile right. Example: posX 100, offsetX 0 and tileSize 16
		// give effectX 84 facing left and 116 otherwise.
		if (direction == 2)
		{
			//朝左时使用另一组特效
			effectRow += 9;
			effectX -= engine.stage.tileSize;
		}
		else
		{
			effectX += engine.stage.tileSize;
		}
		// The effect is placed one tile above baseY, whatever posY is.
		effectY = (short) (baseY - engine.stage.tileSize);
	}
}
