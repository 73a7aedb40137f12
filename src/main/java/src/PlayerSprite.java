/*
 * Player-controlled sprite that keeps combat stats, walks the stage with tile collision and
 * records recent positions. setAction sets the action kind, facing and movement sizes, and advance
 * is then called once per step. For walking, advance goes through moveAndCollide, which probes the
 * tiles ahead and hands each actual move to tryTurn; there the game map decides, and a refused
 * move is undone. Kinds 0x16 and 0x17 move with no collision checks.
 */
package src;

/**
 * 由玩家操作的精灵，负责移动、碰撞与属性.
 * 继承自<code>AnimatedSprite</code>
 */
public final class PlayerSprite extends AnimatedSprite 
{    
    //各项属性
    short[] maxHp = new short[2];
    /**
     * Each stat is a two-slot pair: loadStats puts bases in maxHp, maxMp, spd, agi, atk, def and
     * luck, and current values in hp, mp and the Cur arrays, mainly at index 0.
     */
    short[] hp = new short[2];
    short[] maxMp = new short[2];
    short[] mp = new short[2];
    short[] atk = new short[2];
    short[] atkCur = new short[2];
    short[] def = new short[2];
    short[] defCur = new short[2];
    short[] spd = new short[2];
    short[] spdCur = new short[2];
    short[] agi = new short[2];
    short[] agiCur = new short[2];
    short[] luck = new short[2];
    short[] lukCur = new short[2];
    /**
     * moveX and moveY are -1, 0 or 1 per axis; moveAndCollide acts only on -1 and 1.
     */
    byte moveY;
    byte moveX;
    /**
     * history keeps three snapshots of posX, posY and baseY, newest at index 0; historyDir keeps
     * the matching direction, moveX and moveY.
     */
    short[][] history;
    byte[][] historyDir;
    //移动参数
    short prevSpeed;
    /**
     * prevStep holds the vertical step of the last accepted move, taken before stepDelta grows
     * step.
     */
    short prevStep;
    /**
     * speed is the horizontal distance per move and step the vertical one; accel and stepDelta
     * grow them after each accepted move, while velocity and gravity drive posY.
     */
    private short speed;
    private short accel;
    private short velocity;
    private short gravity;
    private short step;
    private short stepDelta;
        
	public PlayerSprite(GameCanvas engine)
	{
		super(engine);
		history = new short[2][3];
                historyDir = new byte[2][3];		
    }
	
	  //重置移动参数
	  private void resetMovement() 
      {
        // Walking restarts at 12 px per move on each axis with no growth and no vertical drift, so
        // every move stays 12 px while accel and stepDelta are 0.
        step = 12;
        stepDelta = 0;
        speed = 12;
        accel = 0;
        velocity = 0;
        gravity = 0;
      }
        
  //按移动方向走一步，被挡住时尝试沿拐角绕行
  private void moveAndCollide() 
  {
      // The horizontal case runs first and the vertical case second, so a diagonal walk can make
      // two moves per call, and the vertical case resets direction after the horizontal one.
      switch (moveX) 
      {
          case -1:
          {
              short moveSpeed = speed;
              short x = posX;
              short y = baseY;
              short newX = (short) (x - moveSpeed);
              // Probe points on a 20 px box at its new position, each offset by 1. With posX 100
              // and speed 12: newX is 88 and edgeX is 89.
              int edgeX = newX + 1;
              int topY = y + 1;
              int bottomY = y + 20 + 1;
              short tileSize = engine.stage.tileSize;
              // Direction is set before any test, so a blocked sprite still turns toward the
              // input.
              direction = 2;
              updateAnimRow();
              //上下两边是否在同一格内
              if (topY / tileSize == bottomY / tileSize) 
              {
                  // Top and bottom share one tile row, so one probe at the leading edge covers the
                  // whole side. When it is blocked, the sprite tries to slide round the corner:
                  // down first, if the tile below is open downward and then leftward, otherwise
                  // up; if neither is open, it stays put.
                  if (!engine.stage.canPass(edgeX, topY, (byte)8)) 
                  {
                      // prevEdgeX undoes the speed, giving the pre-move edge: 88 + 12 + 1 = 101.
                      int prevEdgeX = (short) (moveSpeed + newX) + 1;
                      if (engine.stage.canPass(prevEdgeX, bottomY + tileSize, (byte)1)
                              && engine.stage.canPass(prevEdgeX - tileSize, bottomY + tileSize, (byte)8)) 
                      {
                          tryTurn((byte)1);
                      }
                      else if (engine.stage.canPass(prevEdgeX, topY - tileSize, (byte)2)
                              && engine.stage.canPass(prevEdgeX - tileSize, topY - tileSize, (byte)8)) 
                      {
                          tryTurn((byte)0);
                      }
                  }
                  else
                  {
                      tryTurn((byte)2);
                  }
              }
              else if (!engine.stage.canPass(edgeX, topY, (byte)8)) 
              {
                  // The box spans two rows and its top corner is blocked: nudge down one step if
                  // the spot below is open downward and then leftward.
                  int prevEdgeX = (short) (moveSpeed + newX) + 1;
                  if (engine.stage.canPass(prevEdgeX, topY + tileSize, (byte)1)
                          && engine.stage.canPass(prevEdgeX - tileSize, topY + tileSize, (byte)8)) 
                  {
                      tryTurn((byte)1);
                  }
              }
              else if (!engine.stage.canPass(edgeX, bottomY, (byte)8)) 
              {
                  // Only the bottom corner is blocked: nudge up under the same kind of test on the
                  // row above.
                  int prevEdgeX = (short) (moveSpeed + newX) + 1;
                  if (engine.stage.canPass(prevEdgeX, bottomY - tileSize, (byte)2)
                          && engine.stage.canPass(prevEdgeX - tileSize, bottomY - tileSize, (byte)8)) 
                  {
                      tryTurn((byte)0);
                  }
              }
              else 
              {
                  // Both corners are clear, so move left; tryTurn still asks the game map before
                  // keeping the move.
                  tryTurn((byte)2);
              }
          }
          break;

          case 1:
          {
              short moveSpeed = speed;
              short x = posX;
              short y = baseY;
              short newX = (short) (x + moveSpeed);
              // edgeX probes the right edge, 21 px past the new left side. Rightward tests use flag
              // 4, leftward ones flag 8.
              int edgeX = newX + 20 + 1;
              int topY = y + 1;
              int bottomY = y + 20 + 1;
              short tileSize = engine.stage.tileSize;
              direction = 3;
              updateAnimRow();
              //上下两边是否在同一格内
              if (topY / tileSize == bottomY / tileSize) 
              {
                  if (!engine.stage.canPass(edgeX, topY, (byte)4)) 
                  {
                      // Mirror of the left case, with probes one tile to the right; when blocked
                      // within one row it tries up before down, the reverse of the left case.
                      // Example: posX 100 and speed 12 give newX 112, edgeX 133 and prevEdgeX 121.
                      int prevEdgeX = (short) (newX - moveSpeed) + 20 + 1;
                      if (engine.stage.canPass(prevEdgeX, topY - tileSize, (byte)2)
                              && engine.stage.canPass(prevEdgeX + tileSize, topY - tileSize, (byte)4)) 
                      {
                          tryTurn((byte)0);
                      }
                      else if (engine.stage.canPass(prevEdgeX, bottomY + tileSize, (byte)1)
                              && engine.stage.canPass(prevEdgeX + tileSize, bottomY + tileSize, (byte)4)) 
                      {
                          tryTurn((byte)1);
                      }
                  }
                  else
                  {
                      tryTurn((byte)3);
                  }
              }
              else if (!engine.stage.canPass(edgeX, topY, (byte)4)) 
              {
                  int prevEdgeX = (short) (newX - moveSpeed) + 20 + 1;
                  if (engine.stage.canPass(prevEdgeX, topY + tileSize, (byte)1)
                          && engine.stage.canPass(prevEdgeX + tileSize, topY + tileSize, (byte)4)) 
                  {
                      tryTurn((byte)1);
                  }
              }
              else if (!engine.stage.canPass(edgeX, bottomY, (byte)4)) 
              {
                  int prevEdgeX = (short) (newX - moveSpeed) + 20 + 1;
                  if (engine.stage.canPass(prevEdgeX, bottomY - tileSize, (byte)2)
                          && engine.stage.canPass(prevEdgeX + tileSize, bottomY - tileSize, (byte)4)) 
                  {
                      tryTurn((byte)0);
                  }
              }
              else 
              {
                  tryTurn((byte)3);
              }
          }
          break;
      }

      switch (moveY) 
      {
          case -1:
          {
              short moveStep = step;
              short x = posX;
              short newY = (short) (baseY - moveStep);
              int leftX = x + 1;
              int rightX = x + 20 + 1;
              // edgeY is the new top edge plus 1. Example: baseY 50 and step 12 give newY 38 and
              // edgeY 39; leftX and rightX are posX + 1 and posX + 21, and upward tests use flag
              // 2.
              int edgeY = newY + 1;
              short tileSize = engine.stage.tileSize;
              direction = 0;
              updateAnimRow();
              //左右两边是否在同一格内
              if (leftX / tileSize == rightX / tileSize) 
              {
                  // One tile column: if the top edge is blocked, slide left when the column to the
                  // left is open leftward and then upward, otherwise right. With tileSize 24, posX
                  // 96 gives 97 and 117, both in column 4; posX 100 gives columns 4 and 5.
                  if (!engine.stage.canPass(rightX, edgeY, (byte)2)) 
                  {
                      // prevEdgeY is the pre-move top edge: newY + step + 1.
                      int prevEdgeY = (short) (moveStep + newY) + 1;
                      if (engine.stage.canPass(leftX - tileSize, prevEdgeY, (byte)8) 
                              && engine.stage.canPass(leftX - tileSize, prevEdgeY - tileSize, (byte)2)) 
                      {
                          tryTurn((byte)2);
                      }
                      else if (engine.stage.canPass(leftX + tileSize, prevEdgeY, (byte)4) 
                              && engine.stage.canPass(leftX + tileSize, prevEdgeY - tileSize, (byte)2)) 
                      {
                          tryTurn((byte)3);
                      }
                  } 
                  else 
                  {
                      tryTurn((byte)0);
                  }
              } 
              else if (!engine.stage.canPass(leftX, edgeY, (byte)2)) 
              {
                  // Left corner blocked: nudge right when the next column is open rightward and
                  // then upward.
                  int prevEdgeY = (short) (moveStep + newY) + 1;
                  if (engine.stage.canPass(leftX + tileSize, prevEdgeY, (byte)4) 
                          && engine.stage.canPass(leftX + tileSize, prevEdgeY - tileSize, (byte)2)) 
                  {
                      tryTurn((byte)3);
                  }
              } 
              else if (!engine.stage.canPass(rightX, edgeY, (byte)2)) 
              {
                  // Right corner blocked: nudge left under the matching test on the column to the
                  // left.
                  int prevEdgeY = (short) (moveStep + newY) + 1;
                  if (engine.stage.canPass(rightX - tileSize, prevEdgeY, (byte)8) 
                          && engine.stage.canPass(rightX - tileSize, prevEdgeY - tileSize, (byte)2)) 
                  {
                      tryTurn((byte)2);
                  }
              }
              else 
              {
                  tryTurn((byte)0);
              }
          }
          break;

          case 1:
          {
              short moveStep = step;
              short x = posX;
              short newY = (short) (baseY + moveStep);
              int leftX = x + 1;
              int rightX = x + 20 + 1;
              // edgeY is the new bottom edge, baseY + step + 21. Downward tests use flag 1.
              int edgeY = newY + 20 + 1;
              short tileSize = engine.stage.tileSize;
              direction = 1;
              updateAnimRow();
              //左右两边是否在同一格内
              if (leftX / tileSize == rightX / tileSize) 
              {
                  // Mirror of the up case, using the bottom edge and the rows below; when blocked
                  // within one column it tries right before left, the reverse of the up case.
                  if (!engine.stage.canPass(rightX, edgeY, (byte)1)) 
                  {
                      int prevEdgeY = (short) (newY - moveStep) + 20 + 1;
                      if (engine.stage.canPass(leftX + tileSize, prevEdgeY, (byte)4) 
                              && engine.stage.canPass(leftX + tileSize, prevEdgeY + tileSize, (byte)2)) 
                      {
                          tryTurn((byte)3);
                      }
                      else if (engine.stage.canPass(leftX - tileSize, prevEdgeY, (byte)8) 
                              && engine.stage.canPass(leftX - tileSize, prevEdgeY + tileSize, (byte)2)) 
                      {
                          tryTurn((byte)2);
                      }
                  }
                  else
                  {
                      tryTurn((byte)1);
                  }
              }
              else if (!engine.stage.canPass(leftX, edgeY, (byte)1)) 
              {
                  int prevEdgeY = (short) (newY - moveStep) + 20 + 1;
                  if (engine.stage.canPass(leftX + tileSize, prevEdgeY, (byte)4) 
                          && engine.stage.canPass(leftX + tileSize, prevEdgeY + tileSize, (byte)2)) 
                  {
                      tryTurn((byte)3);
                  }
              }
              else if (!engine.stage.canPass(rightX, edgeY, (byte)1)) 
              {
                  int prevEdgeY = (short) (newY - moveStep) + 20 + 1;
                  if (engine.stage.canPass(rightX - tileSize, prevEdgeY, (byte)8) 
                          && engine.stage.canPass(rightX - tileSize, prevEdgeY + tileSize, (byte)2)) 
                  {
                      tryTurn((byte)2);
                  }
              }
              else 
              {
                  tryTurn((byte)1);
              }
          }
          break;
      }           
      // posY moves apart from baseY; since update draws at baseY - posY, a positive velocity lifts
      // the sprite on screen.
      posY = (short) (posY + velocity);
      velocity += gravity;
  }  
	
	//朝指定方向挪一步，可通行则转向，否则退回原位
	private void tryTurn(byte nextDirection) 
	{
                  // Each branch moves by the full step or speed and asks the game map both
                  // canMoveTo and clearOfChests. On success it records the size used, grows it and
                  // faces the new way; on failure it undoes the move with the unchanged size.
                  // Example: baseY 50 with step 12 moves to 38 and, if refused, back to 50.
                  int x,y;
        switch (nextDirection) 
        {
              case 0:	//向上
              {                        
                  y = baseY - step;
                  baseY = (short) (y);
                  if (engine.gameMap.canMoveTo(this) && this.engine.gameMap.clearOfChests(this)) 
                  {
                      prevStep = step;
                      step += stepDelta;
                      // A successful sideways nudge turns the sprite toward the nudge, replacing
                      // the facing moveAndCollide set.
                      direction = nextDirection;
                      updateAnimRow();
                  }          
                  else
                  {
                      baseY = (short) (y+step);
                  }
              }
              break;
              case 1: 
              {
                  y = baseY + step;
                  baseY = (short) (y);
                  if (engine.gameMap.canMoveTo(this) && this.engine.gameMap.clearOfChests(this)) 
                  {
                      prevStep = step;
                      step += stepDelta;
                      direction = nextDirection;
                      updateAnimRow();
                  } 
                  else
                  {
                      baseY =(short)(y-step);
                  }
              }
              break;
              case 2:
              {
                  x = posX  - speed;
                  
                  posX = (short) (x);

                  if (engine.gameMap.canMoveTo(this) && this.engine.gameMap.clearOfChests(this)) 
                  {
                      // prevSpeed keeps the speed used for this move before accel is added.
                      prevSpeed = speed;
                      speed += accel;
                      direction = nextDirection;
                      updateAnimRow();
                  }  
                  else 
                  {
                      posX = (short) (x + speed);
                  }
              }
              break;
              case 3:
              {
                  x = posX  + speed;
                  
                  posX = (short) (x); 
                  if (engine.gameMap.canMoveTo(this) && this.engine.gameMap.clearOfChests(this)) 
                  {
                      prevSpeed = speed;
                      speed += accel;
                      direction = nextDirection;
                      updateAnimRow();
                  } 
                  else 
                  {
                      posX = (short) (x - speed);
                  }
              }
              break;
        }
    }	
	
	public final void setAction(byte nextAction, byte moveX, byte moveY) 
	{
		// Facing follows moveX first and uses moveY only when moveX is 0; with both at 0, the
		// facing is kept.
		switch (nextAction) 
		{
            case 0x01: //走路
            {
                //记下原来的动作
                byte preAction = kind;
                
                setMoveDir(moveX, moveY);
                kind = 0x01;
                //按移动方向设定朝向
                if (moveX == -1) 
                {
                    direction = 2;
                } 
                else if (moveX == 1)
                {
                    direction = 3;
                }
                else if (moveY == -1) 
                {
                    direction = 0;
                } 
                else if (moveY == 1)
                {
                    direction = 1;
                }				
                updateAnimRow();						
                resetMovement(); //重置移动参数
                //已在走路则不重新播放动画
                if (preAction == 0x01)
                {
                    // Returning here skips the animation restart below, so sending walk again
                    // while walking keeps the current frame and finished flag; facing and movement
                    // sizes are still reset.
                    return;
                }				
            }
            break;
           
            case 0x00: //站立
            {	
                // Standing keeps the current facing and only switches animRow to the standing row
                // for it.
                setMoveDir(moveX, moveY);
                kind = 0x00;						
                updateAnimRow();						
            }
            break;
           
            case 0x17:
    		{
    			setMoveDir(moveX, moveY);
    			this.kind = 0x17;
    			//按移动方向设定朝向
    			if (moveX == -1) 
    			{
                    direction = 2;
    			} 
    			else if (moveX == 1)
    			{
                    direction = 3;
    			} 
    			else if (moveY == -1) 
    			{
                    direction = 0;
    			} 
    			else if (moveY == 1)
    			{
                    direction = 1;
    			}
    			updateAnimRow();
    			resetMovement(); //重置移动参数
    		}
            break;

            case 0x16:
    		{
    			setMoveDir(moveX, moveY);
    			this.kind = 0x16;
    			if (moveX == -1) 
    			{
                    direction = 2;
    			} 
    			else if (moveX == 1)
    			{
                    direction = 3;
    			} 
    			else if (moveY == -1) 
    			{
                    direction = 0;
    			} 
    			else if (moveY == 1)
    			{
                    direction = 1;
    			}			
    			updateAnimRow();
    			resetMovement(); //重置移动参数
    		}
    		break;
    		// Unknown codes change nothing here but still restart the animation below.
    		default:
    	break;
		}		
		frameIndex = 0;
		tick = 0;
		//判斷是否播放完
		finished = false;
    }
	
	public final void setMoveDir(byte moveX, byte moveY) 
	{
		this.moveX = moveX;
		this.moveY = moveY;
	}
	
	public final void pushHistory(short savedPosX, short savedPosY, short savedBaseY)
	{
		// Shifts entries one slot older, dropping the last, then writes the new snapshot at index
		// 0. Example: entries A, B, C become N, A, B.
		for (int i = history.length - 1; i > 0; i--)
		{
			history[i][0] = history[i - 1][0];
			history[i][1] = history[i - 1][1];
			history[i][2] = history[i - 1][2];
		}
		history[0][0] = savedPosX;  //posX
		history[0][1] = savedPosY;  //posY
		history[0][2] = savedBaseY;  //baseY
	}
	
	public final void pushDirHistory(byte savedDirection, byte savedMoveX, byte savedMoveY)
	{
            for (int i = historyDir.length - 1; i > 0; i--) 
            {
		historyDir[i][0] = historyDir[i - 1][0];
		historyDir[i][1] = historyDir[i - 1][1];
		historyDir[i][2] = historyDir[i - 1][2];
            }
			historyDir[0][0] = savedDirection;  //direction
			historyDir[0][1] = savedMoveX;  //moveX
			historyDir[0][2] = savedMoveY;  //moveY
	}
	
	public final void saveHistory() 
	{
		// Fills every slot with the current state, so older snapshots left from earlier pushes are
		// overwritten.
		for (int i = 0; i < history.length; i++) 
		{
			history[i][0] = posX;
			history[i][1] = posY;
			history[i][2] = baseY;
			historyDir[i][0] = direction;
			historyDir[i][1] = moveX;
			historyDir[i][2] = moveY;
		}
	}

	//按当前动作推进一步移动
	public final void advance()
	{
		switch (kind)
		{
			case 0x01:  //走路
			{
				// While the stage is running, walking moves without checking keys or recording
				// history.
				if (engine.stage.running)
				{
					moveAndCollide();
				}
				else if (InputState.isPrevDown(61780) && (moveX != 0 || moveY != 0))
				{
					// Otherwise a walk step needs the key test to pass and a nonzero direction;
					// the state before the move is recorded first, so history[0] is where the
					// sprite stood before this step.
					pushHistory(posX, posY, baseY);
					pushDirHistory(direction, moveX, moveY);	
					moveAndCollide();							
				}
				//没有按键就停下
				else
				{
					// With the key test failing or no direction, the sprite switches to standing,
					// which also sets moveX and moveY to 0.
					setAction((byte)0, (byte)0, (byte)0);
				}
			}
			break;
			
			case 0x16:
			{
				// 0x16 records history and then falls through into 0x17, so both kinds move the
				// same way.
				pushHistory(posX, posY, baseY);
				pushDirHistory(direction, moveX, moveY);			
			}
			case 0x17:
			{
				// These moves skip all tile and map tests: posX changes by moveX times speed and
				// baseY by moveY times step. Example: moveX -1 with speed 12 moves posX from 100
				// to 88.
				posX = (short) (posX + (moveX * speed));
				prevSpeed = speed;
				speed += accel;
				
				baseY = (short) (baseY + (moveY * step));
				prevStep = step;
				step += stepDelta;
					
				posY += velocity;
				velocity += gravity;				
			}
			break;
		}		
		// Every call clears finished, so a finished flag set by update lasts only until the next
		// advance.
		finished = false;
	}	

	//当前动画的播放行
	public final void updateAnimRow()
	{
		switch (kind)
		{
			case 0x16:
			case 0x00: //站立
			{
				// Standing and 0x16 use rows 0 to 2, walking and 0x17 use rows 3 to 5. Left and
				// right share a row, and update passes direction to drawSpriteAligned separately.
				// Other kinds or directions leave animRow unchanged.
				switch(direction)
				{
					case 0://上
					{
						animRow = 0;
					}
					break;
					case 1://下
					{
						animRow = 1;
					}
					break;
					case 2://左
					{
						animRow = 2;						
					}
					break;	
					case 3://右
					{
						animRow = 2;
					}
					break;
				}
			}
			break;
			case 0x01: //走路
			case 0x17:
			{
				switch(direction)
				{
					case 0://上
					{
						animRow = 3;
					}
					break;
					case 1://下
					{
						animRow = 4;
					}
					break;
					case 2://左
					{
						animRow = 5;
					}
					break;	
					case 3://右
					{
						animRow = 5;
					}
					break;
				}
			}
			break;
		}		
	}

	//载入人物属性
	public final void loadStats(short[] stats)
	{
		// stats holds, in order, max hp, max mp, spd, agi, atk, def and luck, so it needs at least
		// seven entries.
		maxHp[0] = stats[0];
		maxMp[0] = stats[1];
	
		spd[0] = stats[2];
		agi[0] = stats[3];
		atk[0] = stats[4];
		def[0] = stats[5];
		luck[0] = stats[6];

		// Index 1 of each base stat mirrors index 0.
		maxHp[1] = maxHp[0];
		maxMp[1] = maxMp[0];
		spd[1] = spd[0];
		agi[1] = agi[0];
		atk[1] = atk[0];
		def[1] = def[0];
		luck[1] = luck[0];

		// Current values start full at index 0, and index 1 of each is set to 0.
		hp[0] = maxHp[0];
		mp[0] = maxMp[0];
		spdCur[0] = spd[0];
		agiCur[0] = agi[0];
		atkCur[0] = atk[0];
		defCur[0] = def[0];
		lukCur[0] = luck[0];

		hp[1] = 0;
		mp[1] = 0;
		spdCur[1] = 0;
		agiCur[1] = 0;
		atkCur[1] = 0;
		defCur[1] = 0;
		lukCur[1] = 0;		
	}
	
	public final void resetCurrent()
	{
		// Refills only index 0 of the current values from the bases; index 1 is left as it is.
		hp[0] = maxHp[0];
		mp[0] = maxMp[0];
	
		spdCur[0] = spd[0];
		agiCur[0] = agi[0];
		atkCur[0] = atk[0];
		defCur[0] = def[0];
		lukCur[0] = luck[0];		
	}
	
	public final void copyStats(Fighter fighter)
	{
		// The fighter's arrays themselves are assigned, so this sprite and the fighter then share
		// one set of stat storage, and later loadStats or addHp calls change the fighter too.
		this.maxHp = fighter.maxHp;
		this.hp = fighter.hp;
		this.maxMp = fighter.maxMp;
		this.mp = fighter.mp;
		this.spd = fighter.spd;
		this.spdCur = fighter.spdCur;
		this.agi = fighter.agi;
		this.agiCur = fighter.agiCur;
		this.atk = fighter.atk;
		this.atkCur = fighter.atkCur;
		this.def = fighter.def;
		this.defCur = fighter.defCur;
		this.luck = fighter.luk;
		this.lukCur = fighter.lukCur;
	}

	//增加或减少血量，限制在0与上限之间
	public final void addHp(int amount)
	{
		// The sum is cast back to short before clamping, so a total outside the short range wraps
		// first. Example: hp 30, max 50 and amount -40 give 0; amount 100 gives 50.
		hp[0] += amount;
		hp[0] = hp[0] < 0 ? 0 : hp[0];
		hp[0] = hp[0] > maxHp[0] ? maxHp[0] : hp[0];
	}

	//增加或减少mp，限制在0与上限之间
	public final void addMp(int amount)
	{
		// Same clamp as addHp, between 0 and maxMp[0].
		mp[0] += amount;
		mp[0] = mp[0] < 0 ? 0 : mp[0];
		mp[0] = mp[0] > maxMp[0] ? maxMp[0] : mp[0];
	}	

}
