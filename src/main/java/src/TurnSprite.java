/*
 * A sprite whose setDirection picks one of two fixed animation rows by action code, facing
 * direction 1, and restarts the animation; other codes only restart it.
 */
package src;

/**
 * 按动作码播放动画的精灵.
 * 继承自<code>AnimatedSprite</code>
 */
public final class TurnSprite extends AnimatedSprite
{	
	byte stepX, stepY;
	public TurnSprite(GameCanvas engine)
	{
		super(engine);
	}

	//按动作码设定动画行与方向，并从头播放动画
	public final void setDirection(byte action)
	{
		switch (action)
		{
			case 0x1d:
			{
				kind = 0x1d;
				animRow = 0;
				direction = 1;
			}
			break;
			case 0x1e:
			{
				kind = 0x1e;
				animRow = 1;
				direction = 1;
			}
			break;
		}
		frameIndex = 0;
		tick = 0;
		finished = false;
	}
}
