/*
 * Drives a wandering actor in legs that alternate between waiting and walking in a random
 * direction, kept within wanderRadius tiles of its start. update() plans the next leg, and move()
 * tries one step of it.
 */
package unnamed;

public final class PatrolBehavior extends Behavior {

    public PatrolBehavior(GameCanvas owner) {
        super(owner);
    }

    public final void update(Actor actor) {
        // A walking leg is always followed by a wait (direction 4), and a wait by randomInt(4).
        actor.moveDir = (byte) ((actor.moveDir == 4) ? GameUtils.randomInt(4) : 4);
        actor.flag = true;
        actor.pendingSteps = (short) (GameUtils.randomInt(4) + 1);
        
        if (actor.moveDir == 4) {
            // Waits last twice as long: 3 steps become 6.
            actor.pendingSteps <<= 1;
            actor.setAnimation((byte) 0);
        } else {
            actor.setFacing(actor.moveDir);
            int maxAllowed;
            int dir;
            int allowed;
            if ((actor.moveDir == 1) || (actor.moveDir == 3)) {
                // horizontal
                dir = (actor.moveDir == 1) ? 1 : -1;
                // Tiles of 16 pixels between the start and where the leg would end. With start 0,
                // posX 32, 3 steps right and wanderRadius 3, the end is at 80, 5 tiles out, so
                // maxAllowed is -2 and the leg is cut to 1 step.
                allowed = Math.abs(actor.posX
                        + ((dir * (actor.pendingSteps << 4)) - actor.startX)) / 16;
                maxAllowed = actor.wanderRadius - allowed;
            } else {
                // vertical
                dir = (actor.moveDir == 2) ? 1 : -1;
                allowed = Math.abs(actor.posY
                        + ((dir * (actor.pendingSteps << 4)) - actor.startY)) / 16;
                maxAllowed = actor.wanderRadius - allowed;
            }
            if (maxAllowed < 0) {
                actor.pendingSteps += maxAllowed;
            }
        }
        // With frameSize 4 this gives 3.
        actor.moveTimer = (short) ((16 / actor.frameSize) - 1);
    }

    public final boolean move(Actor actor) {
        actor.flag = true;
        switch (actor.moveDir) {
            case 0:
                // Up and left test the position one frameSize away, while right and down test 16
                // pixels away; a blocked tile leaves the step unset.
                if (isWalkable(actor, actor.posX, actor.posY - actor.frameSize)) {
                    actor.stepY = (short) (-actor.frameSize);
                }
                break;
            case 1:
                if (isWalkable(actor, actor.posX + 16, actor.posY)) {
                    actor.stepX = (short) (+actor.frameSize);
                }
                break;
            case 2:
                if (isWalkable(actor, actor.posX, actor.posY + 16)) {
                    actor.stepY = (short) (+actor.frameSize);
                }
                break;
            case 3:
                if (isWalkable(actor, actor.posX - actor.frameSize, actor.posY)) {
                    actor.stepX = (short) (-actor.frameSize);
                }
                break;
        }
        return actor.isClear();
    }
}
