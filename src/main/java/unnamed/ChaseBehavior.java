/*
 * Drives an enemy that wanders until the player is near, then steers toward the player and, on
 * contact, queues a command picked by weight from the level's spawn table. update only chooses
 * moveDir and arms one pending step; move turns that into a step of frameSize pixels, or half of
 * it per axis diagonally, through the inherited isWalkable.
 */
package unnamed;

public final class ChaseBehavior extends Behavior {


    public ChaseBehavior(GameCanvas engine) {
        super(engine);
    }

    /**
     * Horizontally adds 4 when the actor is right of the player (go left) or 8 when left of it;
     * vertically adds 1 (go up) or 2 (go down). Equal coordinates add nothing.
     */
    private int directionBits(Actor actor, int bits, boolean horizontal) {
        Actor player = engine.levelScene.player;
        if (horizontal) {
            if (actor.posX > player.posX) bits |= 4;
            else if (actor.posX < player.posX) bits |= 8;
        } else {
            if (actor.posY > player.posY) bits |= 1;
            else if (actor.posY < player.posY) bits |= 2;
        }
        return bits;
    }

    public final void update(Actor actor) {
        if (engine.gameScene.waitTicks != 0) return;
        // While hidden the actor only counts down, becoming visible on the tick the counter
        // reaches zero.
        if (actor.hiddenTicks > 0) {
            actor.hiddenTicks--;
            if (actor.hiddenTicks == 0)
                actor.visible = true;
            return;
        }

        // Off-screen actors are skipped entirely, including the step setup at the end.
        Actor player = engine.levelScene.player;
        // Check if actor is near the visible viewport
        if (GameUtils.rectOverlaps(actor.posX, actor.posY - 16,
                16, 32,
                engine.levelScene.map.scrollX, engine.levelScene.map.scrollY,
                240, 320)) {

            // Chasing starts once the actor overlaps an 80×80 box reaching 32 pixels around the
            // player, unless the player is triggered.
            if (!player.isTriggered && GameUtils.rectOverlaps(actor.posX, actor.posY,
                    16, 16,
                    player.posX - 32, player.posY - 32,
                    80, 80)) {

                short[][] spawnTable = engine.levelScene.spawnTable;
                // Done once per chase: speed level 2 and frameSize lowered by one, which later
                // steps and the diagonal test use.
                if (!actor.chasing) {
                    actor.chasing = true;
                    actor.setSpeedLevel(2);
                    actor.frameSize--;
                }

                // Player touches enemy — trigger spawned event
                if (GameUtils.rectOverlaps(actor.posX, actor.posY,
                        16, 16,
                        player.posX + 1, player.posY + 1,
                        15, 15)) {

                    // Column 0 of each row is a chance, summed until the roll falls below the
                    // running total; with rows 30 and 70, a roll of 45 passes 30, reaches 100 and
                    // picks row 1.
                    int roll = GameUtils.randomInt(100);
                    int cumulative = 0;
                    int pick = -1;
                    for (int j = 0; j < spawnTable.length; j++) {
                        cumulative += spawnTable[j][0];
                        if (roll < cumulative) { pick = j; break; }
                    }

                    int enemyCount = spawnTable[pick].length - 1;
                    String[] header = {"`70", "1", "1000", "1"};

                    // The fixed header is followed by the row's remaining values as strings, e.g.
                    // row {30, 4, 7} adds "4" and "7".
                    String[] program = new String[enemyCount + header.length];
                    for (int k = 0; k < header.length; k++)
                        program[k] = header[k];
                    // Append pick values (skip index 0 which is the chance column)
                    for (int k = 0; k < enemyCount; k++)
                        program[k + header.length] = Integer.toString(spawnTable[pick][k + 1]);

                    engine.gameScene.queueCommands(program, true);
                    actor.hiddenTicks = 500;
                    actor.visible = false;
                } else {
                    // Close or nearly diagonal: combine both axes; otherwise follow the dominant axis
                    int dir;
                    if (GameUtils.rectOverlaps(actor.posX, actor.posY,
                            16, 16,
                            player.posX - 16, player.posY - 16,
                            32, 32)) {
                        dir = directionBits(actor, directionBits(actor, 0, true), false);
                    } else {
                        // With frameSize 3, dx 40 and dy 38 differ by 2, so both axes are used; dx
                        // 40, dy 10 follows x only.
                        int dx = Math.abs(actor.posX - player.posX);
                        int dy = Math.abs(actor.posY - player.posY);
                        if (Math.abs(dx - dy) < actor.frameSize)
                            dir = directionBits(actor, directionBits(actor, 0, true), false);
                        else
                            dir = (dx > dy)
                                ? directionBits(actor, 0, true)
                                : directionBits(actor, 0, false);
                    }

                    // Bit sums map to up 0, right 1, down 2, left 3, up-left 4, up-right 5,
                    // down-left 6, down-right 7; a zero sum leaves moveDir unchanged.
                    switch (dir) {
                        case 1:  actor.moveDir = 0; break;
                        case 2:  actor.moveDir = 2; break;
                        case 4:  actor.moveDir = 3; break;
                        case 5:  actor.moveDir = 4; break;
                        case 6:  actor.moveDir = 6; break;
                        case 8:  actor.moveDir = 1; break;
                        case 9:  actor.moveDir = 5; break;
                        case 10: actor.moveDir = 7; break;
                    }
                }
            } else {
                // Player not nearby
                boolean shouldResume = false;
                // Leaving a chase makes the current spot the new home, drops the speed level and
                // turns the actor around.
                if (actor.chasing) {
                    actor.chasing = false;
                    actor.startX = actor.posX;
                    actor.startY = actor.posY;
                    actor.setSpeedLevel(0);
                    shouldResume = true;
                }
                // Integer division by 16 makes this true only after drifting a full tile from
                // home.
                if (Math.abs((actor.posX - actor.startX) / 16) > 0 ||
                    Math.abs((actor.posY - actor.startY) / 16) > 0)
                    shouldResume = true;

                if (shouldResume) {
                    // Swaps 0 and 2, 1 and 3; a diagonal collapses to a cardinal, e.g. 5 becomes
                    // 3.
                    actor.moveDir = (byte) ((actor.moveDir + 2) % 4);
                    actor.setFacing(actor.moveDir);
                }
            }
            actor.flag = true;
            actor.pendingSteps = 1;
            actor.moveTimer = 0;
        }
    }

    /**
     * Probes one point at the left or top edge: frameSize ahead for up and left, 16 pixels for
     * right and down; other directions pass.
     */
    private boolean canStep(Actor actor, int dir) {
        switch (dir) {
            case 0:  return isWalkable(actor, actor.posX,                actor.posY - actor.frameSize);
            case 1:  return isWalkable(actor, actor.posX + 16,           actor.posY);
            case 2:  return isWalkable(actor, actor.posX,                actor.posY + 16);
            case 3:  return isWalkable(actor, actor.posX - actor.frameSize, actor.posY);
            default: return true;
        }
    }

    public final boolean move(Actor actor) {
        actor.flag = true;
        // Rounds half of frameSize up, e.g. 3 gives 2.
        int half = (actor.frameSize + 1) >> 1;
        switch (actor.moveDir) {
            case 0:
                if (canStep(actor, actor.moveDir)) actor.stepY = (short) -actor.frameSize;
                break;
            case 1:
                if (canStep(actor, actor.moveDir)) actor.stepX = (short)  actor.frameSize;
                break;
            case 2:
                if (canStep(actor, actor.moveDir)) actor.stepY = (short)  actor.frameSize;
                break;
            case 3:
                if (canStep(actor, actor.moveDir)) actor.stepX = (short) -actor.frameSize;
                break;
            case 4:
                // A diagonal needs its corner point and both neighbouring cardinal probes clear,
                // so no blocked corner is cut.
                if (isWalkable(actor, actor.posX - half, actor.posY - half) &&
                    canStep(actor, 3) && canStep(actor, 0)) {
                    actor.stepX = (short) -half;
                    actor.stepY = (short) -half;
                }
                break;
            case 5:
                if (isWalkable(actor, actor.posX + 16, actor.posY - half) &&
                    canStep(actor, 1) && canStep(actor, 0)) {
                    actor.stepX = (short)  half;
                    actor.stepY = (short) -half;
                }
                break;
            case 6:
                if (isWalkable(actor, actor.posX - half, actor.posY + 16) &&
                    canStep(actor, 3) && canStep(actor, 2)) {
                    actor.stepX = (short) -half;
                    actor.stepY = (short)  half;
                }
                break;
            case 7:
                if (isWalkable(actor, actor.posX + 16, actor.posY + 16) &&
                    canStep(actor, 1) && canStep(actor, 2)) {
                    actor.stepX = (short)  half;
                    actor.stepY = (short)  half;
                }
                break;
        }
        return actor.isClear();
    }

}
