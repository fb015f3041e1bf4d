package unnamed;

public final class ScriptBehavior extends Behavior {

    public ScriptBehavior(GameCanvas engine) { super(engine); }

    public final void update(Actor actor) {
        ObjectQueue seq;
        int opCode;
        while (actor.scriptNode != null && !actor.hasTarget) {
            seq = actor.scriptNode;
            String[] program = (String[]) seq.items.elementAt(seq.cursor);
            seq.cursor = ++seq.cursor % seq.items.size();

            if ((opCode = GameUtils.parseBacktickValue(program[0])) == -1)
                continue;
            boolean advance = true;

            switch (opCode) {
                case 7:
                    engine.gameScene.runEvent(Integer.parseInt(program[1]));
                    break;
                case 12:
                    actor.setAnimFrames(Integer.parseInt(program[1]));
                    break;
                case 25:
                    engine.gameScene.blockCount--;
                    break;
                case 50:
                    advance = false;
                    actor.speed = 10;
                    actor.pendingSteps = 1;
                    actor.moveTimer = (short)((Integer.parseInt(program[1]) << 4) / actor.frameSize);
                    break;
                case 51:
                case 52: {
                    int value = Integer.parseInt(program[1]);
                    if (opCode == 52) value -= actor.posX;
                    actor.speed = (value > 0) ? (byte) 1 : (byte) 3;
                    if (actor.alive) actor.setAnimFrame(actor.speed);
                    actor.pendingSteps = (short) Math.abs(value / actor.frameSize);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                case 53:
                case 54: {
                    int value = Integer.parseInt(program[1]);
                    if (opCode == 54) value -= actor.posY;
                    actor.speed = (value > 0) ? (byte) 2 : (byte) 0;
                    if (actor.alive) actor.setAnimFrame(actor.speed);
                    actor.pendingSteps = (short) Math.abs(value / actor.frameSize);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                case 55:
                    actor.setAnimFrame((byte) Integer.parseInt(program[1]));
                    break;
                case 56:
                    actor.setAnimation((byte) Integer.parseInt(program[1]));
                    break;
                case 57:
                    actor.alive = Integer.parseInt(program[1]) == 1;
                    break;
                case 58:
                    actor.enabled = Integer.parseInt(program[1]) == 1;
                    break;
                case 59:
                    engine.gameScene.blockCount++;
                    break;
                case 60:
                    actor.queueAnim(actor.speed);
                    break;
                case 61:
                    actor.speed = actor.getAnimFrame();
                    actor.hasTarget = true; // stops the queue loop
                    break;
                case 90: {
                    // params are target X and Y
                    int dx = Integer.parseInt(program[1]) - actor.posX;
                    int dy = Integer.parseInt(program[2]) - actor.posY;
                    int speed = 1;
                    boolean diagonal = false;

                    if (Math.abs(dx) == Math.abs(dy) || (Math.abs(dx) - Math.abs(dy)) > 32)
                        speed = (actor.frameSize + 1) >> 1;

                    if (Math.abs(dx) == Math.abs(dy)) {
                        actor.width  = (short)(GameUtils.sign(dx) * speed);
                        actor.height = (short)(GameUtils.sign(dy) * speed);
                        diagonal = (Integer.parseInt(program[3]) == 0);
                    } else if (Math.abs(dx) < Math.abs(dy)) {
                        actor.width  = (short)(GameUtils.sign(dx) * speed);
                        actor.height = (short)(dx == 0 ? GameUtils.sign(dy) * speed : dy / Math.abs(dx / Math.abs(actor.width)));
                    } else {
                        diagonal = true;
                        actor.height = (short)(GameUtils.sign(dy / speed) * speed);
                        actor.width  = (short)(actor.height == 0 ? GameUtils.sign(dx) * speed : dx / Math.abs(dy / Math.abs(actor.height)));
                    }

                    actor.speed = 4;
                    if (actor.alive) {
                        int animFrame = diagonal
                            ? (dx < 0 ? 3 : 1)
                            : (dy < 0 ? 0 : 2);
                        actor.setAnimFrame((byte) animFrame);
                    }

                    actor.pendingSteps = (short) (actor.width != 0 ? Math.abs(dx / actor.width) : actor.height != 0 ? Math.abs(dy / actor.height) : 0);
                    actor.moveTimer = 0;
                    advance = false;
                    break;
                }
                default:
                    advance = false;
                    break;
            }

            if (!advance) break; // movement and unknown commands end this pass
        }
    }
}
