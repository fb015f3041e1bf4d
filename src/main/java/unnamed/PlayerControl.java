/*
 * Turns key input into movement, interaction and hotkey events for the player, then links the
 * player to a visible actor it overlaps. update sets moveDir and pendingSteps and clears flag when
 * a step is pending; reset does its work only while flag is false, so once per step. stepBackState
 * 1 requests a one-tile retreat and 2 marks it running, with blockCount raised meanwhile.
 */
package unnamed;

import java.util.Vector;

public final class PlayerControl extends Behavior {

    public PlayerControl(GameCanvas engine) {
        super(engine);
    }

    public final void update(Actor actor) {
        if (actor.inputLocked || engine.gameScene.refreshPending ||
            engine.levelScene.blocked || engine.gameScene.waitTicks != 0)
            return;

        if (actor.stepBackState == 1) {
            actor.moveDir     = (byte) ((actor.moveDir + 2) % 4);
            actor.stepBackState     = 2;
            // Covers one 16-pixel tile, e.g. frameSize 4 gives 4 steps.
            actor.pendingSteps = (short)(16 / actor.frameSize);
            engine.gameScene.blockCount++;
        } else if (actor.stepBackState != 2) {
            if (!actor.visible) return;
            actor.pendingSteps = 1;
            engine.gameScene.frameDirty = true;

            // Keys match only as an exact value, so any combination falls to default and stops the
            // actor.
            switch (KeyState.getKeys()) {
                case 1:
                    actor.moveDir = 0;
                    break;
                case 2:
                    actor.moveDir = 2;
                    break;
                case 4:
                    actor.moveDir = 3;
                    break;
                case 8:
                    actor.moveDir = 1;
                    break;
                case 16:
                    if (actor.linkId != -1) {
                        // Turn the linked actor to face this one
                        int turnDir = (actor.moveDir + 2) % 4;
                        if (!engine.gameScene.refreshPending) {
                            Actor linked = engine.gameScene.engine.levelScene.findActorById(actor.linkId);
                            if (linked != null && linked.commandList != null && linked.commandList.length > 0) {
                                linked.queueTalk(turnDir);
                                engine.gameScene.refreshPending = true;
                            } else {
                                engine.gameScene.refreshPending = false;
                            }
                        }
                        KeyState.clearKeys();
                    }
                    actor.pendingSteps = 0;
                    break;
                case 32: case 64:
                case 256: case 512:
                case 1024: case 2048: {
                    int[] hotkeys = {256, 512, 1024, 2048, 32, 64};
                    int listLen = hotkeys.length;
                    if (!engine.gameScene.showHud) listLen -= 2; // the last two hotkeys need the HUD
                    // Index i selects hotkeyEvents[i], where -1 means none; 32 and 64 still
                    // consume the keypress when unmatched.
                    for (int i = 0; i < listLen; i++) {
                        if (KeyState.getKeys() != hotkeys[i]) continue;
                        byte slot = engine.gameScene.hotkeyEvents[i];
                        if (slot != -1) engine.gameScene.runEvent(slot);
                        break;
                    }
                    actor.pendingSteps = 0;
                    KeyState.clearKeys();
                    break;
                }
                default:
                    actor.pendingSteps = 0;
                    break;
            }
            actor.moveTimer = 0;
        }

        if (actor.pendingSteps == 0) {
            // A retreat ends on the first tick in state 2 with no steps pending.
            if (actor.stepBackState == 2) {
                engine.gameScene.blockCount--;
                actor.stepBackState = 0;
            }
        } else {
            // Only normal walking turns the actor, so a retreat keeps its facing.
            if (actor.stepBackState == 0)
                actor.setFacing(actor.moveDir);
            actor.flag = false;
        }
    }

    public final void reset(Actor actor) {
        super.reset(actor);
        if (actor.flag) return;

        // A trigger firing at the new position resets the animation to 0.
        actor.flag = true;
        if (engine.gameScene.checkTrigger(actor, actor.posX, actor.posY))
            actor.setAnimation((byte) 0);

        // Topmost visible actor overlapping this one
        Vector actors = engine.gameScene.engine.levelScene.actors;
        Actor other = null;
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor candidate = (Actor) actors.elementAt(i);
            if (candidate.visible && GameUtils.rectOverlaps(actor.posX, actor.posY, 16, 16,
                    candidate.posX, candidate.posY, 16, 16)) {
                other = candidate;
                break;
            }
        }
        short prevLinkId = -1;

        if (other != null) {
            // A newly overlapped actor takes the link and shows a bubble if collidable; no overlap
            // clears the link, and a replaced link's bubble is hidden.
            if (other.typeId != actor.linkId) {
                prevLinkId = actor.linkId;
                actor.linkId = other.typeId;
                if (other.collidable) {
                    other.showSpeechBubble(true);
                    other.bubbleAnimation.setSequence(1);
                }
            }
        } else if (actor.linkId != -1) {
            prevLinkId = actor.linkId;
            actor.linkId = -1;
        }

        if (prevLinkId != -1) {
            Actor prev = engine.levelScene.findActorById(prevLinkId);
            if (prev != null)
                prev.showSpeechBubble(false);
        }
    }
}
