/*
 * Supplies the default per-tick movement for an actor: move turns moveDir into a step, isWalkable
 * probes the map's pixel bounds and 16-pixel tile attributes, and update and reset are hooks that
 * subclasses override. Actors are treated as 16×16 boxes throughout.
 */
package unnamed;

public class Behavior {

    public GameCanvas engine;

    public Behavior(GameCanvas engine) { this.engine = engine; }

    public boolean move(Actor self) {
        // remX and remY are the offset inside the current frameSize cell, with zero replaced by a
        // full frameSize; e.g. frameSize 4 moving up from posY 37 gives remY 1 and probes y 36,
        // while from posY 36 it gives remY 4 and probes y 32.
        short remX = (short) (self.posX % self.frameSize);
        short remY = (short) (self.posY % self.frameSize);
        if (remX == 0) remX = (short) self.frameSize;
        if (remY == 0) remY = (short) self.frameSize;
        byte flags = 0;

        switch (self.moveDir) {
            case 0: case 2: {
                // Moving up (0) or down (2)
                int checkY = (self.moveDir == 0) ? self.posY - remY
                                               : self.posY + 16 - 1 + remY;
                // Bit 1 marks the first edge as walkable, bit 2 the far edge, and bit 4 that the
                // actor is off the 16-pixel grid on the other axis.
                if (isWalkable(self, self.posX, checkY))          flags |= 1;
                if (isWalkable(self, self.posX + 16 - 1, checkY)) flags |= 2;
                if (self.posX % 16 != 0)                          flags |= 4;
                break;
            }
            case 1: case 3: {
                // Moving right (1) or left (3)
                int checkX = (self.moveDir == 3) ? self.posX - remX
                                               : self.posX + 16 - 1 + remX;
                if (isWalkable(self, checkX, self.posY))          flags |= 1;
                if (isWalkable(self, checkX, self.posY + 16 - 1)) flags |= 2;
                if (self.posY % 16 != 0)                          flags |= 4;
                break;
            }
            // A line move has no probing; the step is copied from the precomputed line steps.
            case 4:
                self.stepX = self.lineStepX;
                self.stepY = self.lineStepY;
                break;
        }

        if (self.isClear()) {
            if ((flags & 3) != 0) {
                boolean both    = (flags & 3) == 3;
                boolean first   = (flags & 1) == 1;
                boolean offset  = (flags & 4) == 4;

                // With both edges open the actor advances by the remainder; with one open and the
                // actor off-grid it slides sideways toward the open edge. Nothing is set when
                // neither edge is open.
                switch (self.moveDir) {
                    case 0: case 2:
                        if (both)   self.stepY = (short)(remY * ((self.moveDir == 0) ? -1 : 1));
                        else if (offset) self.stepX = (short)(remX * (first ? -1 : 1));
                        break;
                    case 1: case 3:
                        if (both)   self.stepX = (short)(remX * ((self.moveDir == 3) ? -1 : 1));
                        else if (offset) self.stepY = (short)(remY * (first ? -1 : 1));
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Points outside the map's pixel area are never walkable, and passThrough or triggered actors
     * skip the tile test.
     */
    public final boolean isWalkable(Actor actor, int px, int py) {
        TileMap map = engine.levelScene.map;

        if (px < 0 || px >= map.pixelWidth || py < 0 || py >= map.pixelHeight)
            return false;

        if (actor.passThrough || actor.isTriggered) return true;

        short fromX = actor.posX, fromY = actor.posY;
        int toX     = px, toY = py;

        int toTX   = toX   / 16, toTY   = toY   / 16;
        int fromTX = fromX / 16, fromTY = fromY / 16;
        boolean blocked = false;
        if (toTX < 0 || toTX >= map.mapCols || toTY < 0 || toTY >= map.mapRows) {
            blocked = true;
        } else {
            // Negative attributes are shifted into 128–255, so a stored 255 always blocks;
            // otherwise a move passes only when source and target tiles differ by at most 1 (3 to
            // 4 passes, 3 to 5 does not).
            int toTile = map.attributes[toTY * map.mapCols + toTX];
            if (toTile < 0) {
                toTile += 256;
                if (toTile == 255) {
                    return false;
                }
            }
            int fromTile = map.attributes[fromTY * map.mapCols + fromTX];
            if (fromTile < 0) fromTile += 256;
            if (Math.abs(toTile - fromTile) > 1)
                blocked = true;
        }
        return !blocked;
    }

    public void update(Actor actor) {}

    public void reset(Actor actor) { actor.savedFacing = -1; }
}
