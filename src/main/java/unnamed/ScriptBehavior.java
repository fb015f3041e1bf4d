/*
 * Runs an actor's scripted route: each update reads entries from scriptNode, running instant
 * commands back to back until one starts movement or a wait. The cursor wraps, so a route repeats
 * until command 61 sets routeStopped. Movement commands only set moveDir, pendingSteps and line
 * steps; the inherited move carries them out.
 */
package unnamed;

public final class ScriptBehavior extends Behavior {

    public ScriptBehavior(GameCanvas engine) { super(engine); }

    public final void update(Actor actor) {
        ObjectQueue seq;
        int opCode;
        while (actor.scriptNode != null && !actor.routeStopped) {
            seq = actor.scriptNode;
            String[] program = (String[]) seq.items.elementAt(seq.cursor);
            // The cursor advances before the entry runs, so the next pass starts after a movement
            // command rather than repeating it.
            seq.cursor = ++seq.cursor % seq.items.size();

            if ((opCode = GameUtils.parseBacktickValue(program[0])) == -1)
                continue;
            boolean advance = true;

            switch (opCode) {
                case 7:
                    engine.gameScene.runEvent(Integer.parseInt(program[1]));
                    break;
                case 12:
                    actor.setSpeedLevel(Integer.parseInt(program[1]));
                    break;
                case 25:
                    engine.gameScene.blockCount--;
                    break;
                case 50:
                    advance = false;
                    actor.moveDir = 10;
                    actor.pendingSteps = 1;
                    // moveDir 10 has no movement case, so this only waits; e.g. parameter 3 with
                    // frameSize 4 gives 12.
                    actor.moveTimer = (short)((Integer.parseInt(program[1]) << 4) / actor.frameSize);
                    break;
                case 51:
                case 52: {
                    int value = Integer.parseInt(program[1]);
                    // 51 takes a relative x offset, 52 an absolute x made relative; e.g. -32 with
                    // frameSize 4 moves left 8 steps, and 0 gives left with no steps.
                    if (opCode == 52) value -= actor.posX;
                    actor.moveDir = (value > 0) ? (byte) 1 : (byte) 3;
                    if (actor.turnsWhenMoving) actor.setFacing(actor.moveDir);
                    actor.pendingSteps = (short) Math.abs(value / actor.frameSize);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                case 53:
                case 54: {
                    int value = Integer.parseInt(program[1]);
                    // As 51/52 on y: positive moves down, otherwise up.
                    if (opCode == 54) value -= actor.posY;
                    actor.moveDir = (value > 0) ? (byte) 2 : (byte) 0;
                    if (actor.turnsWhenMoving) actor.setFacing(actor.moveDir);
                    actor.pendingSteps = (short) Math.abs(value / actor.frameSize);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                case 55:
                    actor.setFacing((byte) Integer.parseInt(program[1]));
                    break;
                case 56:
                    actor.setAnimation((byte) Integer.parseInt(program[1]));
                    break;
                case 57:
                    actor.turnsWhenMoving = Integer.parseInt(program[1]) == 1;
                    break;
                case 58:
                    actor.passThrough = Integer.parseInt(program[1]) == 1;
                    break;
                case 59:
                    engine.gameScene.blockCount++;
                    break;
                case 60:
                    actor.queueTalk(actor.moveDir);
                    break;
                case 61:
                    actor.moveDir = actor.getFacing();
                    actor.routeStopped = true; // stops the queue loop
                    break;
                case 90: {
                    // params are target X and Y
                    int dx = Integer.parseInt(program[1]) - actor.posX;
                    int dy = Integer.parseInt(program[2]) - actor.posY;
                    int speed = 1;
                    boolean faceHorizontal = false;

                    // speed is 1 unless the path is an exact diagonal or x exceeds y by over 32,
                    // then half frameSize rounded up.
                    if (Math.abs(dx) == Math.abs(dy) || (Math.abs(dx) - Math.abs(dy)) > 32)
                        speed = (actor.frameSize + 1) >> 1;

                    if (Math.abs(dx) == Math.abs(dy)) {
                        actor.lineStepX  = (short)(GameUtils.sign(dx) * speed);
                        actor.lineStepY = (short)(GameUtils.sign(dy) * speed);
                        faceHorizontal = (Integer.parseInt(program[3]) == 0);
                    } else if (Math.abs(dx) < Math.abs(dy)) {
                        actor.lineStepX  = (short)(GameUtils.sign(dx) * speed);
                        // x moves by speed and y covers dy in as many steps; e.g. dx 8, dy 24
                        // gives steps 1 and 3, taken 8 times.
                        actor.lineStepY = (short)(dx == 0 ? GameUtils.sign(dy) * speed : dy / Math.abs(dx / Math.abs(actor.lineStepX)));
                    } else {
                        faceHorizontal = true;
                        // Mirrors the above: e.g. dx 40, dy 4, frameSize 3 gives speed 2, steps 20
                        // and 2, taken twice; if |dy| is below speed, y stays 0 and x moves by
                        // speed.
                        actor.lineStepY = (short)(GameUtils.sign(dy / speed) * speed);
                        actor.lineStepX  = (short)(actor.lineStepY == 0 ? GameUtils.sign(dx) * speed : dx / Math.abs(dy / Math.abs(actor.lineStepY)));
                    }

                    // moveDir 4 makes move copy lineStepX and lineStepY each step.
                    actor.moveDir = 4;
                    if (actor.turnsWhenMoving) {
                        int animFrame = faceHorizontal
                            ? (dx < 0 ? 3 : 1)
                            : (dy < 0 ? 0 : 2);
                        actor.setFacing((byte) animFrame);
                    }

                    actor.pendingSteps = (short) (actor.lineStepX != 0 ? Math.abs(dx / actor.lineStepX) : actor.lineStepY != 0 ? Math.abs(dy / actor.lineStepY) : 0);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                default:
                    // An unknown opcode ends the pass, with the cursor already past it.
                    advance = false;
                    break;
            }

            if (!advance) break; // movement and unknown commands end this pass
        }
    }
}
