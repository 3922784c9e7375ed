/*
 * Models an attack effect that belongs to an owning sprite. The constructor turns a direction code
 * and speed into offsets dx and dy, picks one animation from the action set and loads its current
 * frame. attack applies a hit to a target and sets triggered. update uses triggered to count down
 * delayTicks and then marks the effect finished, and it advances the animation each call until
 * then. paint draws the current pose in screen coordinates until finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 动画体，用于绘制攻击效果
 */
public final class AnimSprite extends EnemySprite
{
    EnemySprite owner;
    
    private byte phase;
    
    boolean reversed;
    
    public boolean visible, looping;
    
    int dx, dy;
    
    boolean triggered, finished, piercing;
    
    private long startTime;
    
    /**
     * The direction codes 0-3 move along one axis. The two-digit codes move diagonally, with half
     * speed on the minor axis; for example speed 6 in direction 11 gives dx -6 and dy -3. Unknown codes
     * leave the sprite still.
     */
    public AnimSprite(EnemySprite owner, int x, int y, int direction, int speed, ActionSet actionSet,
                      int animIndex, boolean recordTime)
    {
        this(x, y);
        this.owner = owner;
        this.phase = 0;
        
        this.direction = direction;
        if(recordTime)
        {
            // update reads startTime when the owner's state is 210, and the effect triggers 500 ms
            // after it; without recordTime it keeps its default of 0.
            this.startTime = GameUtil.now();
        }
        switch(this.direction)
        {
            case 0:
                this.dx = -speed;
                break;
            case 1:
                this.dx = speed;
                break;
            case 2:
                this.dy = -speed;
                break;
            case 3:
                this.dy = speed;
                break;
            case 11:
                this.dx = -speed;
                // >> 1 is an arithmetic shift, so odd negative values round toward minus infinity:
                // speed 5 gives -5 >> 1 = -3, while 5 >> 1 = 2.
                this.dy = (-speed >> 1);
                break;
            case 12:
                this.dx = -speed;
                this.dy = (speed >> 1);
                break;
            case 21:
                this.dx = speed;
                this.dy = (-speed >> 1);
                break;
            case 22:
                this.dx = speed;
                this.dy = (speed >> 1);
                break;
            case 31:
                this.dx = (-speed >> 1);
                this.dy = -speed;
                break;
            case 32:
                this.dx = (speed >> 1);
                this.dy = -speed;
                break;
            case 41:
                this.dx = (-speed >> 1);
                this.dy = speed;
                break;
            case 42:
                this.dx = (speed >> 1);
                this.dy = speed;
                break;
            default:
                break;
        }
        this.actionSet = actionSet;
        // animIndex must be a valid index into actionSet.animations, and loadFrame then reads that
        // animation at the current frameIndex.
        this.animation = this.actionSet.animations[animIndex];
        loadFrame();
    }
    
    private AnimSprite(int x, int y)
    {
        this.x = x;
        this.y = y;
        // attack checks kind on its target, where kind 0 means the target is treated as a
        // PlayerRole.
        this.kind = 11;
    }
    
    /**
     * 发动攻击
     * @param enemy
     */
    public final void attack(EnemySprite enemy)
    {
        // A reversed effect skips the miss roll. On a miss the target flashes and is briefly
        // stunned, but it takes no damage and triggered stays unset.
        if(!this.reversed && enemy.rollMiss())
        {
            enemy.startFlash(1);    // MISS不会减血
            enemy.briefStun();
            return;
        }
        
        // Owners with sortId 209 or 213 put the target into action 77 first; if the target is
        // still alive, the setAction(2) below replaces it.
        switch(this.owner.sortId)
        {
            case 209:
                enemy.setAction(77);
                break;
            case 213:
                enemy.setAction(77);
                break;
            default:
                break;
        }
        this.triggered = true;
        int damage;
        if(this.reversed)
        {
            // attackPower holds the attack value here; the movement code is kept in direction.
            damage = this.attackPower;
        }
        else
        {
            // For a player target, the damage comes from Formulas.calcDamage with the player's
            // defense.
            if(enemy.kind == 0)
            {
                damage = Formulas.calcDamage(this.attackPower, ((PlayerRole) enemy).getDefense());
            }
            else
            {
                damage = this.attackPower - this.defense;
            }
        }
        
        // Negative results are raised to 1, and a result of exactly 0 stays 0; for example,
        // attackPower 10 and defense 12 give -2, which becomes 1.
        if(damage < 0)
        {
            damage = 1;
        }
        if(!enemy.isDead())
        {
            enemy.setAction(2);
        }
        enemy.applyDamage(damage);
        enemy.startBuff();
        enemy.briefStun();
    }
    
    /**
     * 更新状态
     */
    public final void update()
    {
        if(this.finished)
        {
            return;
        }
        // When the owner is in state 210, the effect triggers by time alone, 500 ms after
        // startTime, even without a hit.
        if(this.owner.state == 210 && GameUtil.now() - this.startTime >= 500L)
        {
            this.triggered = true;
        }
        // After triggering, each update adds one to delayElapsed; with delayTicks 3, the third
        // update that sees triggered sets finished. Resetting delayTicks to 0 keeps this branch
        // from running again, and with delayTicks 0 it never sets finished.
        if(this.triggered && this.delayTicks > 0)
        {
            this.delayElapsed++;
            if(this.delayElapsed >= this.delayTicks)
            {
                this.delayTicks = 0;
                this.delayElapsed = 0;
                this.finished = true;
            }
        }
        // On the update that sets finished, updateAi keeps the current frame instead of advancing
        // it.
        updateAi();
    }
    
    /**
     * 动画帧更新
     */
    public final void updateAi()
    {
        if(!this.finished)
        {
            // Frames loop: with frameCount 4, index 3 wraps back to 0.
            this.frameIndex++;
            if(this.frameIndex >= this.animation.frameCount)
            {
                this.frameIndex = 0;
            }
        }
        this.loadFrame();
    }
    
    public final void loadFrame()
    {
        // The pose, speedX and speedY all come from the same frame, so poseIndices, speedX and
        // speedY must each be at least frameCount long.
        this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
        this.speedX = this.animation.speedX[this.frameIndex];
        this.speedY = this.animation.speedY[this.frameIndex];
    }
    
    /**
     * 绘制
     */
    public final void paint(Graphics g, int mapX, int mapY, int screenX, int screenY)
    {
        if(this.finished)
        {
            // 延迟时间完了后，不再绘制
            return;
        }
        // World coordinates become screen coordinates by subtracting the map origin and adding the
        // screen origin: x 120 with mapX 100 and screenX 8 draws at 28.
        int x = this.x - mapX + screenX;
        int y = this.y - mapY + screenY;
        this.actionSet.drawPose(g, this.pose, x, y);
    }
}
