package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Actor represents a runtime game object in the scene, mixing
 * animation and sprite handling, movement state, step movement
 * and optional effect tiles and bubble overlays.
 */
public final class Actor
{
    /**
     * A kind of 1 draws the map effect tile in render, and a kind of 2 never blocks in isClear.
     */
    public byte      kind;
    public boolean   visible = true;
    public boolean   active = true;
    public boolean   savedActive;
    public boolean   inputLocked;

    /**
     * Vertical offset of overlays, taken from the current animation frame
     */
    public byte      overlayOffset;

    /**
     * Commands queued when a pending effect is played
     */
    public Object[]  commandList;

    /**
     * A typeId of -1 stops all step logic, and 0 makes isClear always return true.
     */
    public short     typeId;
    /**
     * This is always 1, 2, 4, 8 or 16, as set by setSpeedLevel.
     */
    public byte      frameSize;
    public boolean   passThrough;

    /**
     * Parent actor interior script
     */
    private Behavior internalScript;

    public ObjectQueue scriptNode;

    public byte      wanderRadius;
    public boolean   routeStopped;
    public boolean   turnsWhenMoving = true;
    public byte      stepBackState;

    // Position & movement vectors
    public short     startX;
    public short     startY;
    public short     posX;
    public short     posY;
    public short     stepX;
    public short     stepY;
    public short     lineStepX;
    public short     lineStepY;
    public boolean   isMoving;
    public short     moveTimer;     // Steps left in the current move
    public short     pendingSteps;

    /**
     * A moveDir of 10 lets a move count down without the walking animation or a position change.
     */
    public byte      moveDir;
    public boolean   talkPending;
    private byte     talkFacing;
    /**
     * A value of -1 means no facing is saved for a pending talk to restore.
     */
    byte             savedFacing;
    public boolean   flag;

    /**
     * Global on/off for running actor updates
     */
    public static boolean   updateEnabled = true;

    public boolean   thinking = true;

    public Sprite    animation;
    /**
     * Facing is 0-3, or -1 only briefly inside reset.
     */
    public byte      facing;
    public byte      animState;
    public Sprite    bubbleAnimation;

    public boolean   collidable = true;

    public short     linkId = -1;

    public boolean   isTriggered;

    // For effect resources
    private byte      lastMapEffect;
    private TileSet   mapEffect;

    public boolean   chasing;
    public short     hiddenTicks;
    public short     lastSpawnId = -1;

    public Actor(int typeId, int kind, byte animState, byte frames, String spriteName, Behavior internalScript, ObjectQueue scriptNode, byte direction, Object[] commandList)
    {
        this.kind = (byte) kind;
        this.typeId = (short) typeId;
        setSpeedLevel(frames);
        this.animation = new Sprite();
        this.animation.load(spriteName);
        // animState starts at 0, so this call is a no-op unless animState is non-zero. The
        // explicit update below still picks the first sequence.
        setAnimation(animState);
        update();
        setInternalScript(internalScript);
        setScriptNode(scriptNode);
        // The direction argument is stored as wanderRadius.
        this.wanderRadius = direction;
        this.commandList = commandList;
        this.internalScript = internalScript;
    }

    public final void dispose()
    {
        this.animation.release();
        // The null here makes step and render skip the sprite after dispose.
        this.animation = null;

        if(this.mapEffect != null)
        {
            this.mapEffect.release();
            this.mapEffect = null;
        }

        if(this.bubbleAnimation != null)
        {
            this.bubbleAnimation.release();
            this.bubbleAnimation = null;
        }
    }

    /**
     * Sets the actor logic and clears its remaining moves
     */
    public final void setInternalScript(Behavior internalScript)
    {
        this.internalScript = internalScript;
        this.pendingSteps = 0;
    }

    /**
     * Sets the script node and stops any movement
     */
    public final void setScriptNode(ObjectQueue scriptNode)
    {
        this.scriptNode   = scriptNode;
        this.routeStopped    = false;
        this.isMoving     = false;
        this.moveTimer    = 0;
    }

    /**
     * Schedules an animation frame to be played on the next step
     */
    public final void queueTalk(int effect)
    {
        this.talkPending = true;
        this.talkFacing = ((byte)effect);
    }

    /**
     * Places the actor at the given position and resets its state
     */
    public final void reset(int x, int y, byte initialFacing)
    {
        this.posX = this.startX = ((short)x);
        this.posY = this.startY = ((short)y);
        this.isMoving = false;
        this.savedFacing = -1;
        this.flag = false;
        this.moveDir = initialFacing;
        // Facing is forced to -1 first, so setFacing sees a change and always runs update, even
        // when the facing already matches.
        this.facing = -1;
        setFacing(initialFacing);

        // Reinitialize its state
        if(this.internalScript != null)
            this.internalScript.reset(this);
    }

    public final void update()
    {
        // State 2 keeps whatever sequence was last set.
        if(this.animState != 2)
        {
            // Each state has four facings, and triggered sets sit 8 further on. For example, state
            // 1 facing 2 gives 6, or 14 when triggered.
            int sequence = (this.animState << 2) + this.facing;
            int offset = this.isTriggered ? 8 : 0;

            // Fall back to the plain sequence if the alternate one does not exist
            if(!this.animation.setSequence(sequence + offset))
            {
                this.animation.setSequence(sequence);
            }
            this.overlayOffset = (byte) this.animation.getFrameWidth(this.animation.getFrameId());
        }
    }

    /**
     * Sets the animation state of the Actor (0-2)
     */
    public final void setAnimation(byte animation)
    {
        if(animation != this.animState && animation >= 0 && animation < 3)
        {
            this.animState = animation;
            update();
        }
    }

    /**
     * Stores 2 to the power of the given index (0-4)
     */
    public final void setSpeedLevel(int frame)
    {
        // Indexes outside 0-4 throw ArrayIndexOutOfBoundsException.
        this.frameSize = (new byte[] { 1, 2, 4, 8, 16 })[ frame ];
    }

    public final byte getFacing()
    {
        return this.facing;
    }

    public final void setFacing(byte frame)
    {
        if(frame != this.facing && frame >= 0 && frame < 4)
        {
            this.facing = frame;
            update();
        }
    }

    /**
     * Switches the alternate animation set. Switching it off is only
     * allowed when the actor stands on even ground.
     */
    public final void setHidden(boolean triggered)
    {
        if(this.isTriggered == triggered)
        {
            return;
        }

        // Turning the alternate set on is never checked; only turning it off is.
        if(!triggered)
        {
            Level level = Midlet.canvas.levelScene;
            short x = this.posX;
            short y = this.posY;

            // Corner pixels of the 16x16 footprint
            int [] corners = {x, y, x + 16 - 1, y, x, y + 16 - 1, x + 16 - 1, y + 16 - 1};
            int [] cornerTile = {0,0,0,0};

            for(int i = 0; i < 4; i++)
            {
                TileMap tileMap = level.map;
                int tileX = corners[i << 1] / 16;
                int tileY = corners[(i << 1) + 1] / 16;
                int elevation;

                if(tileX >= 0 && tileX < tileMap.mapCols && tileY >= 0 && tileY < tileMap.mapRows)
                {
                    // The attributes are signed bytes, so they are shifted back to 0-255. For
                    // example, -1 becomes 255.
                    elevation = tileMap.attributes[tileY * tileMap.mapCols + tileX];
                    if(elevation < 0)
                        elevation += 256;
                }
                else
                {
                    // Off-map corners count as 255, which aborts the switch below.
                    elevation = 255;
                }
                cornerTile[i] = elevation;

                // Outside the map
                if(cornerTile[i] == 0xFF)
                    return;
            }

            // Surrounding tiles should be in 0-1 level difference
            if(Math.abs(cornerTile[0] - cornerTile[1]) > 1 ||
               Math.abs(cornerTile[0] - cornerTile[2]) > 1 ||
               Math.abs(cornerTile[3] - cornerTile[1]) > 1 ||
               Math.abs(cornerTile[3] - cornerTile[2]) > 1)
                return;
        }
        this.isTriggered = triggered;
        update();
    }

    public final void step()
    {
        stepLogic:
        {
            if(this.typeId == -1 || !updateEnabled || !this.thinking || this.internalScript == null)
            {
                setAnimation((byte) 0);
                // Leaving the label still advances the sprite, so idle actors keep animating.
                break stepLogic;
            }

            Behavior behavior = this.internalScript;
            Actor obj = this;
            boolean isMoving = false;

            if(obj.isMoving)
            {
                // The decrement runs before the test. A timer of 2 gives two more moving ticks,
                // and the third tick ends the move and calls behavior.reset.
                obj.moveTimer--;
                if(obj.moveTimer < 0)
                {
                    obj.stepX = 0;
                    obj.stepY = 0;
                    obj.isMoving = false;
                    behavior.reset(obj);
                }
                else if(obj.moveDir != 10)
                {
                    isMoving = true;
                }
            }

            // This also runs in the same tick a move ends, so the next move can start without an
            // idle tick.
            if(!obj.isMoving)
            {
                if(obj.talkPending)
                {
                    obj.savedFacing = obj.facing;
                    obj.setFacing(obj.talkFacing);
                    // Leaving the label here skips the animation and position update for this
                    // tick. The saved facing is restored on the next idle tick.
                    behavior.engine.gameScene.queueCommands(obj.commandList, false);
                    obj.talkPending = false;
                    break stepLogic;
                }

                // Restore the frame saved before the pending effect
                if(obj.savedFacing != -1)
                {
                    obj.setFacing(obj.savedFacing);
                    obj.savedFacing = -1;
                }

                // Stale deltas are cleared so nothing moves unless behavior.move sets new ones.
                obj.stepY = 0;
                obj.stepX = 0;

                if(obj.pendingSteps <= 0)
                {
                    // The behavior is only asked for new steps once the queued ones are used up.
                    // It may set pendingSteps, and then a step can start in this same tick.
                    behavior.update(obj);
                }

                if(obj.pendingSteps > 0)
                {
                    isMoving = behavior.move(obj);

                    if(isMoving)
                    {
                        obj.isMoving = true;
                        // A step is only used up when behavior.move reports motion.
                        obj.pendingSteps--;
                    }
                }
            }
            obj.setAnimation(isMoving ? (byte) 1 : (byte) 0);

            // Apply the movement delta
            if(isMoving && (obj.stepX != 0 || obj.stepY != 0))
            {
                obj.posX += obj.stepX;
                obj.posY += obj.stepY;
            }
        }

        if(this.animation != null)
        {
            this.animation.advance();
            if(this.bubbleAnimation != null && this.bubbleAnimation.visible)
            {
                this.bubbleAnimation.advance();
            }
        }
    }

    public final void showSpeechBubble(boolean visible)
    {
        if(visible)
        {
            // Repeated show calls keep the existing bubble instead of reloading it.
            if(this.bubbleAnimation != null)
                return;

            this.bubbleAnimation = new Sprite();
            this.bubbleAnimation.load("6");
        }
        else if(this.bubbleAnimation != null)
        {
            this.bubbleAnimation.release();
            this.bubbleAnimation = null;
        }
    }

    public final void render(Graphics graphics, int cameraScrollX, int cameraScrollY)
    {
        if(this.visible && this.animation != null)
        {
            this.animation.drawAt(graphics, this.posX - cameraScrollX, this.posY - cameraScrollY);

            if(this.mapEffect != null && this.kind == 1)
            {
                // Effect values start at 1, so effect 1 draws tile 0.
                this.mapEffect.drawTile(graphics, this.posX - cameraScrollX, this.posY - cameraScrollY - this.overlayOffset, this.lastMapEffect - 1);
            }

            if(this.bubbleAnimation != null && this.bubbleAnimation.visible)
            {
                this.bubbleAnimation.drawAt(graphics, this.posX - cameraScrollX, this.posY - cameraScrollY - this.overlayOffset);
            }
        }
    }

    /**
     * Determines if the actor is clear to walk to its next position
     * without running into the player.
     */
    public final boolean isClear()
    {
        if(this.typeId == 0 || this.passThrough || this.kind == 2)
            return true;

        Actor player = Midlet.canvas.levelScene.player;

        // Player is not visible
        if(!player.visible)
        {
            return true;
        }

        // Next position does not overlap the player
        if(!GameUtils.rectOverlaps(player.posX, player.posY, 16, 16, this.posX + this.stepX, this.posY + this.stepY, 16, 16))
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the map effect tile drawn above the actor; 0 removes it.
     */
    public final void setMapEffect(byte f)
    {
        // The tile set is only loaded on a change from 0 to non-zero and only released on a change
        // back to 0. Other changes only move the tile index.
        if(this.lastMapEffect != f)
        {
            this.lastMapEffect = f;
            if(this.mapEffect != null )
            {
                // Remove effect
                if(this.lastMapEffect == 0)
                {
                    this.mapEffect.release();
                    this.mapEffect = null;
                }
            }
            // No current effect and should add new
            else
            {
                if(this.lastMapEffect != 0)
                {
                    this.mapEffect = new TileSet("system/24", -3, -1);
                }
            }
        }
    }
}
