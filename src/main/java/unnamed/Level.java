package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map scene: the tile map, the player and the map actors, the camera
 * and the scene data that RpgGame.teleport fills in.
 */
public final class Level extends Scene {

    public final TileMap map = new TileMap();

    /** The controlled actor; it is not kept in actors */
    public Actor player;
    /** The actor the camera follows; null means a fixed camera */
    public Actor cameraTarget;

    public Vector actors = new Vector();
    public Vector autoActors = new Vector();
    public Vector spawns = new Vector();
    public Vector mapEvents = new Vector();

    /** Encounter rows {chance %, enemy ids...} */
    public short[][] spawnTable;

    public int sceneId = -1;
    public byte saveAllowed;
    /** The player has control and triggers are on */
    public boolean eventsActive;
    /** Player input is off */
    public boolean blocked;
    /** RGB colour while actors are frozen (command 113), otherwise -1 */
    public int freezeColor = -1;

    // camera pan (command 34)
    public boolean panning;
    public short panX;
    public short panY;
    public short panSpeed;

    private int[] tintBuffer;

    /**
     * (Re)creates the player with the given sprite. A replaced player hands
     * over its place, facing, speed and vehicle state.
     */
    public final void createPlayer(String spriteName) {
        Actor old = this.player;
        // The player always gets the "manual" behaviour and the default speed.
        Actor actor = new Actor(0, 0, (byte) 0, GameUtils.defaultActorSpeed, spriteName, ImageLoader.getBehavior("manual"), null, (byte) 0, null);
        this.player = actor;
        // Place, facing and state are copied before old is disposed.
        if (old != null) {
            actor.frameSize = old.frameSize;
            actor.visible = old.visible;
            actor.active = old.active;
            actor.lastSpawnId = old.lastSpawnId;
            actor.reset(old.posX, old.posY, old.facing);
            actor.setHidden(old.isTriggered);
            old.dispose();
        } else {
            // A first player starts at 0,0 with facing 2.
            actor.reset(0, 0, (byte) 2);
        }
        // A camera that was on another actor, or fixed, is left alone.
        if (this.cameraTarget == old) {
            this.cameraTarget = actor;
        }
    }

    /** Id 0 is the player; otherwise the first actor with that typeId, or null */
    public final Actor findActorById(int id) {
        // The player is not in actors, so id 0 is answered separately.
        if (id == 0) {
            return this.player;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            if (actor.typeId == id) {
                return actor;
            }
        }
        return null;
    }

    /** Re-applies the quest rows [actor, scene, state] of one actor */
    public final void refreshActor(int id) {
        this.applyQuestStates(id);
    }

    /** Drops disposed actors from autoActors and re-applies every quest row of this scene */
    public final void refresh() {
        // Walked backwards so a removal does not skip the next element.
        for (int i = this.autoActors.size() - 1; i >= 0; i--) {
            if (!this.actors.contains(this.autoActors.elementAt(i))) {
                this.autoActors.removeElementAt(i);
            }
        }
        this.applyQuestStates(-1);
    }

    /**
     * actorId -1 applies the rows of every actor in this scene; rows for other scenes are always
     * skipped. The state is narrowed to a byte.
     */
    private void applyQuestStates(int actorId) {
        ItemData[] quests = ImageLoader.itemData;
        if (quests == null) {
            return;
        }
        for (int q = 0; q < quests.length; q++) {
            if (quests[q] == null || quests[q].entries == null) {
                continue;
            }
            short[][] rows = quests[q].entries;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][1] != this.sceneId || (actorId != -1 && rows[i][0] != actorId)) {
                    continue;
                }
                Actor actor = this.findActorById(rows[i][0]);
                if (actor != null) {
                    actor.setMapEffect((byte) rows[i][2]);
                }
            }
        }
    }

    /** Command 36: any mode other than 0 takes player input away */
    public final void setMode(byte mode) {
        this.blocked = mode != 0;
    }

    /** Centres the camera on cameraTarget (the map clamps it) */
    public final void updateCamera() {
        if (this.cameraTarget != null) {
            this.map.setScroll(this.cameraTarget.posX, this.cameraTarget.posY);
            this.renderView();
        }
    }

    /** Redraws the tile buffer when the scroll has moved to another tile origin */
    private void renderView() {
        TileMap map = this.map;
        if (map.layer1 == null || map.tileset == null || map.graphics == null) {
            return;
        }
        // Tiles are 16 pixels: scrollX 40 is tile 2. The buffer is redrawn only when the tile
        // origin changes, not on every pixel of scroll.
        int tileX = map.centeredX ? 0 : map.scrollX / 16;
        int tileY = map.centeredY ? 0 : map.scrollY / 16;
        if (tileX != map.firstTileX || tileY != map.firstTileY) {
            map.render();
        }
    }

    public final void tick() {
        Actor player = this.player;
        // The player steps before the map actors every tick.
        if (player != null && player.active) {
            player.step();
        }
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            if (actor.active) {
                actor.step();
            }
        }

        // keep actors ordered by y for drawing (insertion sort, nearly sorted)
        Vector list = this.actors;
        // The sort is stable, so actors with equal y keep their order; it is cheap when only a few
        // have moved.
        for (int i = 1; i < list.size(); i++) {
            Actor actor = (Actor) list.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Actor) list.elementAt(j)).posY > actor.posY) {
                list.setElementAt(list.elementAt(j), j + 1);
                j--;
            }
            list.setElementAt(actor, j + 1);
        }

        if (this.panning) {
            TileMap map = this.map;
            // A speed of 0 or less still moves 1 pixel per tick. Each axis moves at most speed: a
            // gap of 37 with speed 8 moves 8.
            int speed = this.panSpeed > 0 ? this.panSpeed : 1;
            int dx = this.panX - map.scrollX;
            int dy = this.panY - map.scrollY;
            if (dx > speed) {
                dx = speed;
            } else if (dx < -speed) {
                dx = -speed;
            }
            if (dy > speed) {
                dy = speed;
            } else if (dy < -speed) {
                dy = -speed;
            }
            map.scrollX += dx;
            map.scrollY += dy;
            this.renderView();
            // While panning, the camera does not follow cameraTarget. Both counters drop by one
            // when the pan ends, so a pan start must raise each by one.
            if (map.scrollX == this.panX && map.scrollY == this.panY) {
                this.panning = false;
                this.engine.gameScene.activeCount--;
                this.engine.gameScene.blockCount--;
            }
        } else {
            this.updateCamera();
        }
    }

    public final void paint(Graphics g) {
        // The screen is 240 x 320.
        g.setClip(0, 0, 240, 320);
        TileMap map = this.map;
        if (map.image == null || map.layer1 == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            // the buffer starts at the tile of the scroll; centred maps are already placed
            int x = map.centeredX ? 0 : -(map.scrollX & 15);
            int y = map.centeredY ? 0 : -(map.scrollY & 15);
            g.drawImage(map.image, x, y, Graphics.LEFT | Graphics.TOP);
        }

        int scrollX = map.scrollX;
        int scrollY = map.scrollY;
        Actor player = this.player;
        boolean playerDrawn = player == null;
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            // The player is drawn just before the first actor lower on screen; actors at the same
            // y are drawn under the player.
            if (!playerDrawn && actor.posY > player.posY) {
                player.render(g, scrollX, scrollY);
                playerDrawn = true;
            }
            actor.render(g, scrollX, scrollY);
        }
        if (!playerDrawn) {
            player.render(g, scrollX, scrollY);
        }

        // frozen time is shown as a tint of the key colour
        if (this.freezeColor != -1) {
            // The buffer is kept and passed back so it can be reused on later frames.
            this.tintBuffer = Effect.fillScreen(g, this.tintBuffer, this.freezeColor, 96);
        }
        // The clip is reset so later drawing is not limited by what the actors or tint set.
        g.setClip(0, 0, 240, 320);
    }
}
