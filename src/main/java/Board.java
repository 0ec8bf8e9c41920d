/*
 * Loads a level from the /level.bin resource into a tile map, then moves and draws everything on
 * it: two players, SlotGroup enemies, pushable objects, markers, spawn points, switches and a goal
 * cell. loadLevel clears every table and refills it through readLevel. After that, update advances
 * timers, players, enemy groups and objects, and paint draws the map from a 12 by 17 cell ring
 * buffer before walking a row-sorted queue of draw events. Objects, markers, spawn points,
 * switches and events are kept in flat int arrays with fixed strides, and the object and event
 * arrays double in size when full. isBlocked is the shared collision query, and handleInput,
 * update, paint and loadLevel are synchronized on the board.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the level map and the objects on it, runs their logic and draws them.
public class Board {

    /**
     * Receives showEndScreen(1) when time runs out and showLevelResult(timeLeft) at the end of the
     * exit animation; both players are also built with it.
     */
    private GameScreen listener;
    /**
     * Tile ids, row-major, indexed as x + y * mapWidth. A negative id blocks every isBlocked
     * query.
     */
    private byte[] tiles;
    /**
     * Size in cells including the five-cell border readLevel adds on each side, so a stored 20 by
     * 16 map becomes 30 by 26.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Pixel position of the view's top-left corner; one cell is 17 by 13 pixels.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Top-left cell held in the ring buffer after the last paintTiles; -1 makes the next paint
     * refill the whole buffer.
     */
    private int viewCol;
    private int viewRow;
    /**
     * A single 204 by 221 image, exactly 12 by 17 cells, used as a ring buffer: map cell (c, r) is
     * drawn at (c % 12 * 17, r % 17 * 13), so a one-cell scroll redraws only one column or row.
     */
    private Image[] bufferImages;
    private Graphics bufferGraphics;
    private Image[] tileImages;
    private Image spriteImage;
    private Image overlayImage;
    private Image pointerImage;
    /**
     * One image per enemy kind 0 to 3, loaded on first use and kept across levels; index 0 also
     * supplies the frames of objects in states 2 to 5.
     */
    private Image[] enemyImages;
    /**
     * Six ints per object slot: state (-1 when free), pixel x, pixel y, direction code, owning
     * enemy index or -1, and remaining lifetime in ms. 60 ints give 10 slots until addObject
     * doubles the array.
     */
    private int[] objectSlots;
    /**
     * Five (x, y) cell pairs, -1 when empty; their draw events are KIND_STONE with index 6 plus
     * the pair number.
     */
    private int[] spawnPoints;
    /**
     * Six (x, y) cell pairs for placed markers, packed at the front by update; the sixth pair is
     * filled only while the oldest marker is waiting to be removed.
     */
    private int[] markers;
    private int markerCount;
    /**
     * Three ints per switch: cell x, cell y, and 1 while its sequence can still start, 0 once it
     * has played.
     */
    private int[] switches;
    /**
     * For each switch, a run of (panel mode, help line id) pairs, one pair per dialog step.
     */
    private int[][] switchSequences;
    /**
     * Draw events as (type, index, row) triples sorted by row; the first triple with type -1 ends
     * the list. 60 ints hold 20 events before queueEvent doubles the array.
     */
    private int[] eventQueue;
    private TileCursor[] players;
    /**
     * Index into players of the one that takes input and that the view follows.
     */
    private int activePlayer;
    private SlotGroup[] enemies;
    private int goalX;
    private int goalY;
    /**
     * Base id of the three floor variants floorTile, floorTile + 1 and floorTile + 2 that setTile
     * chooses between; readLevel also fills the border with it.
     */
    private int floorTile;
    /**
     * Remaining time in ms, counted down by update unless the level is ending.
     */
    private int timeLeft;
    private int startLevel;
    private int level;
    /**
     * True while players[0] (pressed0) or players[1] (pressed1) stands next to the goal;
     * updatePressed sets and clears them.
     */
    private boolean pressed0;
    private boolean pressed1;
    /**
     * Collects elapsed ms toward the next 150 ms step of animateWater.
     */
    private int frameTimer;
    /**
     * Phase from 0 to 19, counted down; animateWater and paintSwitch both use it, so tiles and
     * switches on the same diagonal change together.
     */
    private int waveOffset;
    /**
     * animTimer steps animFrame through 0 to 7, once per 100 ms, while a goal press or the ending
     * is under way.
     */
    private int animTimer;
    private int animFrame;

    private TextPanel dialog;
    /**
     * The switch whose sequence is playing and the current step within it.
     */
    private int talkingSwitch = -1;
    private int sequenceIndex = -1;
    /**
     * While talking is set, update advances only talkTimer and returns, so the board is frozen;
     * advanceDialog ignores forward input until talkTimer reaches 500.
     */
    private boolean talking;
    private int talkTimer;
    /**
     * A help message shown for 1000 ms that, unlike talking, does not pause the board.
     */
    private boolean messageShown;
    private int messageTimer;
    /**
     * cameraMoving runs for 1000 ms after a player switch and drives the blinking sprite over the
     * active player. cameraActive lasts until the pan ends, and blocks input until then.
     */
    private boolean cameraMoving;
    private int cameraTimer;
    private boolean cameraActive;
    /**
     * panX and panY are the scroll offset from the new player's view (savedX, savedY) to the old
     * one; cameraSteps counts the pan down from 20 to 0.
     */
    private int panX;
    private int panY;
    private int savedX;
    private int savedY;
    private int cameraSteps;
    /**
     * pendingX/pendingY is a marker just placed, highlighted for 300 ms. selectX/selectY with
     * selectedIndex is a marker (0 to 5) or spawn point (6 and up) picked for removal after 300
     * ms. -1 means none.
     */
    private int pendingX;
    private int pendingY;
    private int selectX;
    private int selectY;
    private int selectTimer;
    private int selectedIndex;
    /**
     * Set once both players have reached the goal; endTimer then drives the exit animation and the
     * result at 2500 ms.
     */
    private boolean ending;
    private int endTimer;
    private int elapsedTime;

    public static final int TILE_MAX_SOLID = 4;
    public static final int TILE_FLOOR_SPRITE = 8;

    /**
     * Direction codes stored in object slots and passed to tryMove: 0 is +y, 1 is -y, 2 is +x, 3
     * is -x.
     */
    public static final int DIR_DOWN = 0;
    public static final int DIR_UP = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_LEFT = 3;

    /**
     * Object record type in the level data that places a resting object.
     */
    public static final int OBJ_BLOCK = 4;

    public static final int OBJ_SWITCH_A = 5;
    public static final int OBJ_SWITCH_B = 6;

    // Kinds of things on the board: what an isBlocked query asks as, and the type of a draw
    // event. KIND_ENEMY also costs a bear it meets a life; KIND_HARMLESS only blocks.
    public static final int KIND_PLAYER = 10;

    public static final int KIND_ENEMY = 11;

    public static final int KIND_BLOCK = 12;

    public static final int KIND_STONE = 13;

    public static final int KIND_PHONE = 14;

    public static final int KIND_HARMLESS = 15;

    public static final int KIND_CRYSTAL = 16;

    public static final int KIND_SHOT = 17;

    public Board(GameLogic gameLogic, GameScreen listener, Image arrowImage, Image spriteImage, Image pointerImage, Image overlayImage, Image player0Image, Image player1Image, Image backgroundImage, Image[] tileImages) {
        this.listener = listener;
        this.spriteImage = spriteImage;
        this.pointerImage = pointerImage;
        this.overlayImage = overlayImage;
        this.tileImages = tileImages;

        bufferImages = new Image[1];
        // 12 by 17 cells of 17 by 13 pixels covers the 176 by 208 screen at any sub-cell offset:
        // (176 + 16) / 17 rounds up to 12 and (208 + 12) / 13 rounds up to 17.
        bufferImages[0] = Image.createImage(204, 221);
        bufferGraphics = bufferImages[0].getGraphics();

        level = 0;

        // These start as zeros. reset, which loadLevel calls before reading, sets them to -1 as
        // the empty mark. Sizes: 10 object slots, 5 spawn pairs, 6 marker pairs, 20 events.
        objectSlots = new int[60];
        spawnPoints = new int[10];
        markers = new int[12];
        eventQueue = new int[60];

        players = new TileCursor[2];
        // Only players[0] gets the sprite and overlay images; players[1] is built with null for
        // both.
        players[0] = new TileCursor(listener, this, TileCursor.TYPE_DAN, player0Image, this.spriteImage, this.overlayImage);
        players[1] = new TileCursor(listener, this, TileCursor.TYPE_GARY, player1Image, null, null);

        frameTimer = 0;

        waveOffset = 0;
        animFrame = 0;
        animTimer = 0;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        dialog = new TextPanel(font, 162, 84, backgroundImage, arrowImage);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public synchronized void loadLevel() {
        try {
            // startLevel keeps the requested index because readLevel overwrites level with a byte
            // from the level record; getStartLevel reports this copy.
            startLevel = level;
            TileCursor.setLives(3);

            messageShown = false;
            talking = false;

            pressed0 = false;
            pressed1 = false;

            // The tables must be cleared before readLevel, because readLevel appends objects and
            // draw events into them without clearing them itself.
            reset();
            System.gc();

            players[0].reset();
            players[1].reset();

            pendingX = -1;
            pendingY = -1;

            selectX = -1;
            selectY = -1;

            cameraMoving = false;
            cameraActive = false;

            ending = false;
            endTimer = 0;

            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/level.bin"));
            readLevel(stream, level);
            stream.close();

            // The map changed, so paintTiles has to refill the whole buffer rather than one edge.
            resetView();
            System.gc();

            // Put tile 25 under every enemy of type 30 or 33.
            for (int index = 0; index < enemies.length; index++) {

                int col = enemies[index].getColumn();
                int row = enemies[index].getRow();

                int type = enemies[index].getType();
                // Types 30 and 33 come from enemy kinds 0 and 3. Going through setTile also
                // redraws the cell in the buffer and adjusts neighbouring floor variants.
                if (type == 30 || type == 33) {
                    setTile(col, row, (byte) 25);
                }
            }
        } catch (Exception exception) {
            // A read or parse failure is printed, and loading continues below with whatever state
            // was built up to that point.
            exception.printStackTrace();
        }
        players[activePlayer].centerView();

        // When the loaded index is 0, a switch stored at (-1, -1) plays at once. readLevel leaves
        // negative switch coordinates unshifted so that they match this call.
        if (startLevel == 0) {
            startSwitchSequence(-1, -1);
        }

        elapsedTime = 0;
        // Command 6 swaps the active player and pans the camera from the old player to the new
        // one. If the opening sequence started above, handleInput returns in its talking branch,
        // so no swap happens.
        handleInput(6);
    }

    /**
     * Layout: one skipped byte, then a table of ints, one per level; entry levelIndex is the
     * distance from the end of that entry to the level record. The record holds width and height
     * shorts, the inner tiles, the counts and a list of typed object records.
     */
    private void readLevel(DataInputStream stream, int levelIndex)
            throws Exception {

        int ACTION_PUSH = 0;
        int ACTION_MOVE_UP = 1;
        int ACTION_MOVE_RIGHT = 2;
        int ACTION_MOVE_LEFT = 3;
        int ACTION_RESET = 4;
        int ACTION_JUMP = 5;

        stream.readByte();
        // For level index 2 this skips 8 bytes so that the next readInt returns the third table
        // entry.
        stream.skip(levelIndex * 4);

        stream.skip(stream.readInt());
        // The +10 adds a five-cell border on every side, which is why object records add 5 to
        // their stored coordinates.
        mapWidth = stream.readShort() + 10;
        mapHeight = stream.readShort() + 10;

        // The tile array is kept when the new level has the same number of cells.
        if (tiles == null || tiles.length != mapWidth * mapHeight) {
            tiles = null;
            System.gc();
            tiles = new byte[mapWidth * mapHeight];
        }

        // The stream holds only the inner area; the type 0 record fills the border later.
        for (int j = 5; j < mapHeight - 5; j++) {
            for (int i = 5; i < mapWidth - 5; i++) {
                tiles[j * mapWidth + i] = stream.readByte();
            }

        }

        // These counts size the enemy and switch arrays, which the type 1 and type 2 records then
        // fill in order.
        byte enemyCount = stream.readByte();
        byte switchCount = stream.readByte();

        stream.readByte();
        stream.readByte();

        enemies = new SlotGroup[enemyCount];
        if (enemyImages == null) {
            enemyImages = new Image[4];
        }

        switches = new int[switchCount * 3];
        switchSequences = new int[switchCount][];
        int enemyIndex = 0;
        int switchIndex = 0;
        int spawnIndex = 0;

        // Each object record starts with a short that is skipped and a type byte that selects the
        // layout of the rest.
        short objectCount = stream.readShort();

        for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {

            stream.readShort();
            byte objectType = stream.readByte();

            switch (objectType) {
                case 0:
                    // Stored in seconds; timeLeft is kept in ms.
                    timeLeft = stream.readShort() * 1000;
                    floorTile = stream.readByte();
                    // Floor codes 1 and 2 become tile ids 3 and 6; any other value is used as the
                    // tile id itself.
                    if (floorTile == 1) {
                        floorTile = 3;
                    } else if (floorTile == 2) {
                        floorTile = 6;
                    }

                    for (int j = 0; j < mapHeight; j++) {
                        for (int k = 0; k < mapWidth; k++) {
                            if (j < 5 || j >= mapHeight - 5 || k < 5 || k >= mapWidth - 5) {
                                tiles[j * mapWidth + k] = (byte) floorTile;
                            }
                        }
                    }

                    int startX = stream.readShort() + 5;
                    int startY = stream.readShort() + 5;

                    // players[0] is active on level index 0 and players[1] on any other; the
                    // handleInput(6) call at the end of loadLevel can swap this.
                    if (levelIndex == 0) {
                        activePlayer = 0;
                    } else {
                        activePlayer = 1;
                    }

                    players[0].setCell(startX, startY);

                    // Players are drawn through KIND_PLAYER events whose index is the player
                    // index, sorted by cell row.
                    queueEvent(KIND_PLAYER, PLAYER_INITIAL, startY);

                    int secondX = stream.readShort() + 5;
                    int secondY = stream.readShort() + 5;

                    players[1].setCell(secondX, secondY);

                    queueEvent(KIND_PLAYER, PLAYER_SECONDARY, secondY);

                    goalX = stream.readShort() + 5;
                    goalY = stream.readShort() + 5;

                    // The goal is drawn through a single KIND_CRYSTAL event.
                    queueEvent(KIND_CRYSTAL, 0, goalY);

                    // This overwrites the level field, which is why loadLevel saved the requested
                    // index in startLevel first.
                    level = stream.readByte();

                    break;

                case 1:
                    int x = stream.readShort() + 5;
                    int y = stream.readShort() + 5;

                    // kind indexes enemyImages, which has four entries.
                    byte kind = stream.readByte();
                    byte slotCount = stream.readByte();

                    int ex = stream.readShort() + 5;
                    int ey = stream.readShort() + 5;

                    short power = stream.readShort();
                    short speed = stream.readShort();
                    // Stored in seconds; SlotGroup receives ms.
                    int timer = stream.readByte() * 1000;

                    if (enemyImages[kind] == null) {
                        enemyImages[kind] = Image.createImage(new StringBuffer().append("/enemy").append(kind).append(".png").toString());
                    }

                    // Kinds 0 to 3 give types 30 to 33. isBlocked and moveObjects treat types 30
                    // and 31 differently from the others.
                    int slotType = 30;

                    // Each enemy kind gets its own type id.
                    switch (kind) {
                        case 1:
                            slotType = 31;
                            break;

                        case 2:
                            slotType = 32;
                            break;

                        case 3:
                            slotType = 33;
                            break;
                    }

                    enemies[enemyIndex] = new SlotGroup(this, enemyIndex, x, y, slotType, slotCount, ex, ey, power, speed, timer, enemyImages[kind]);

                    enemyIndex++;
                    break;

                case 2:
                    int sx = stream.readShort();
                    int sy = stream.readShort();

                    // Negative coordinates are kept as stored, so a switch at (-1, -1) stays off
                    // the map and can only be started by loadLevel's startSwitchSequence(-1, -1).
                    if (sx >= 0) {
                        sx += 5;
                    }
                    if (sy >= 0) {
                        sy += 5;
                    }

                    switches[switchIndex * 3] = sx;
                    switches[switchIndex * 3 + 1] = sy;
                    // New switches start active: they can begin their sequence, they block marker
                    // placement and they are drawn.
                    switches[switchIndex * 3 + 2] = 1;

                    byte seqLength = stream.readByte();
                    switchSequences[switchIndex] = new int[seqLength * 2];

                    for (int step = 0; step < seqLength; step++) {
                        byte mode = stream.readByte();
                        short message = stream.readShort();
                        switchSequences[switchIndex][step * 2] = mode;
                        switchSequences[switchIndex][step * 2 + 1] = message;
                    }

                    // The draw event's row is the switch's cell row; for a switch at (-1, -1) the
                    // row is -1.
                    queueEvent(KIND_PHONE, switchIndex, sy);

                    switchIndex++;
                    break;

                case 3:
                    int spawnX = stream.readShort() + 5;
                    int spawnY = stream.readShort() + 5;

                    spawnPoints[spawnIndex * 2] = spawnX;
                    spawnPoints[spawnIndex * 2 + 1] = spawnY;

                    // Spawn points share the KIND_STONE event type with markers. Indexes 0 to 5
                    // are markers and 6 and up are spawn points, and spawnPoints holds five pairs.
                    queueEvent(KIND_STONE, 6 + spawnIndex, spawnY);

                    spawnIndex++;
                    break;

                case OBJ_BLOCK:
                    // Objects are placed in pixels; a record at (3, 4) lands at (8 * 17, 9 * 13) =
                    // (136, 117).
                    int objX = (stream.readShort() + 5) * SPRITE_WIDTH;
                    int objY = (stream.readShort() + 5) * SPRITE_HEIGHT;
                    addObject(0, objX, objY, -1, -1);
                    break;

                default:
                    throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(objectType).append(" not supported").toString());
            }

        }

        // Objects in states 2 to 5 are drawn from enemyImages[0], so it is loaded even when the
        // level has no kind-0 enemy.
        if (enemyImages[0] == null) {
            enemyImages[0] = Image.createImage("/enemy0.png");
        }
    }

    private void resetView() {
        viewCol = -1;
        viewRow = -1;
    }

    /**
     * getTile and setTile need a loaded map, so loadLevel has to run again before the board is
     * used.
     */
    public void releaseTiles() {
        tiles = null;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScroll(int scrollX, int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public TileCursor[] getPlayers() {
        return players;
    }

    public int getActivePlayer() {
        return activePlayer;
    }

    public SlotGroup[] getEnemies() {
        return enemies;
    }

    /**
     * Cells outside the map read as TILE_INVISIBLE_WALL (-1), which every isBlocked query treats
     * as blocked.
     */
    public byte getTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return TILE_INVISIBLE_WALL;
        }
        return tiles[x + y * mapWidth];
    }

    /**
     * Picks a floor variant: plain floor under a tile id in 9 to 35 becomes floorTile + 1, and
     * floorTile + 1 with such a tile on its left becomes floorTile + 2.
     */
    public void setTile(int x, int y, byte tile) {
        if (tile == floorTile) {
            byte above = getTile(x, y - 1);
            if (above >= 9 && above <= 35) {
                tile = (byte) (floorTile + 1);
            }
        }
        // This check runs after the first one, so it can upgrade a tile just changed above. With
        // floorTile 3, tile 10 above and tile 25 to the left, placing 3 gives 4 and then 5.
        if (tile == floorTile + 1) {
            byte left = getTile(x - 1, y);
            if (left >= 9 && left <= 35) {
                tile = (byte) (floorTile + 2);
            }
        }
        tiles[x + y * mapWidth] = tile;
        // Inside the cached 12 by 17 window, the cell is redrawn straight into the ring buffer at
        // its wrapped position, so the change appears without a full refill.
        if (x >= viewCol && x < viewCol + 12 && y >= viewRow && y < viewRow + 17) {
            Graphics graphics = bufferGraphics;
            int px = x % 12 * 17;
            int py = y % 17 * 13;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every drawImage call in this
            // class.
            graphics.drawImage(tileImages[tile], px, py, 20);
        }
        // Placing tile 9 or 31 changes what the right and lower neighbours see, so their floor
        // variants are recomputed through setTile.
        if (tile == 9 || tile == 31) {
            if (getTile(x + 1, y) == floorTile + 1) {
                setTile(x + 1, y, (byte) (floorTile + 2));
            }
            if (getTile(x, y + 1) == floorTile) {
                setTile(x, y + 1, (byte) (floorTile + 1));
            }
        } else if (tile == floorTile || tile == floorTile + 1 || tile == floorTile + 2) {
            if (getTile(x + 1, y) == floorTile + 2) {
                setTile(x + 1, y, (byte) (floorTile + 1));
            }
            byte below = getTile(x, y + 1);
            if (below == floorTile + 1 || below == floorTile + 2) {
                setTile(x, y + 1, (byte) floorTile);
            }
        }
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public int[] getMarkers() {
        return markers;
    }

    public boolean isTalking() {
        return talking;
    }

    /**
     * Goes through setTile so that the floor variant and the neighbouring variants are recomputed.
     */
    public void fillTile(int x, int y) {
        setTile(x, y, (byte) floorTile);
    }

    /**
     * Decides whether an object of the given type may enter (x, y). It has side effects: a player
     * meeting some enemy projectiles, or the other player, calls takeHit, and meeting the other
     * player can also open the help message.
     */
    public boolean isBlocked(int objectType, int x, int y) {
        byte tile = getTile(x, y);
        // A negative id, including every cell outside the map, blocks every kind.
        if (tile < 0) {
            return true;
        }
        // Tile ids each kind may enter: players 9 to 11, 25 to 29 and 31; enemies and harmless
        // kinds 9, 25 to 29 and 31; stones 9 to 11 and 31; shots anything up to 11, plus 25 to 29
        // and 31; blocks anything but 12 to 22. Tile 10, for example, admits a player and stops an
        // enemy.
        switch (objectType) {

            case KIND_PLAYER:
                if (!(tile >= 9 && tile <= 11) && !(tile >= 25 && tile <= 29) && tile != 31) {
                    return true;
                }
                break;

            case KIND_ENEMY:
            case KIND_HARMLESS:
                if (tile != 9 && !(tile >= 25 && tile <= 29) && tile != 31) {
                    return true;
                }
                break;

            case KIND_STONE:
                if (!(tile >= 9 && tile <= 11) && tile != 31) {
                    return true;
                }
                break;

            case KIND_SHOT:
                if (tile > 11 && !(tile >= 25 && tile <= 29) && tile != 31) {
                    return true;
                }
                break;

            case KIND_BLOCK:
                if (tile >= 12 && tile <= 22) {
                    return true;
                }
                break;

        }

        // The goal cell blocks every kind; players reach it only by standing beside it, as
        // updatePressed checks.
        if (x == goalX && y == goalY) {
            return true;
        }
        // Object movement queries with KIND_BLOCK and skips this check; moveObjects handles
        // object-on-object contact itself.
        if (objectType != KIND_BLOCK) {
            // An object occupies the cell that holds its top-left pixel (floor division), so a
            // sliding object counts only in that one cell here.
            int slotCount = objectSlots.length / 6;
            for (int s = 0; s < slotCount; s++) {
                int state = objectSlots[s * 6];
                int slotX = objectSlots[s * 6 + 1];
                int slotY = objectSlots[s * 6 + 2];
                if (state >= 0) {
                    int cellX = slotX / 17;
                    int cellY = slotY / 13;
                    if (x == cellX && y == cellY) {
                        return true;
                    }
                }

            }

        }
        // Spawn points and markers block every query except KIND_STONE, which selectCell uses to
        // place markers. Active switches block only that query, so markers never land on one.
        if (objectType != KIND_STONE) {
            // Cleared pairs hold -1, and a query at x = -1 has already returned through the tile
            // check, so cleared pairs never match.
            int spawnCount = spawnPoints.length / 2;
            for (int s = 0; s < spawnCount; s++) {
                int spawnX = spawnPoints[s * 2];
                int spawnY = spawnPoints[s * 2 + 1];
                if (x == spawnX && y == spawnY) {
                    return true;
                }
            }
            int markerTotal = markers.length / 2;
            for (int m = 0; m < markerTotal; m++) {
                int markerX = markers[m * 2];
                int markerY = markers[m * 2 + 1];
                if (x == markerX && y == markerY) {
                    return true;
                }
            }

        }
        if (objectType == KIND_STONE) {
            // Once a switch has played, its flag is 0 and it no longer blocks marker placement.
            int switchCount = switches.length / 3;
            for (int s = 0; s < switchCount; s++) {
                int switchX = switches[s * 3];
                int switchY = switches[s * 3 + 1];
                if (switches[s * 3 + 2] == 1 && x == switchX && y == switchY) {
                    return true;
                }
            }

        }
        if (objectType != KIND_SHOT && objectType != KIND_BLOCK) {
            // A projectile occupies its own cell and, once it is far enough into its move, the
            // cell it is moving into.
            for (int e = 0; e < enemies.length; e++) {
                Projectile[] projectiles = enemies[e].getSlots();
                for (int pj = 0; pj < projectiles.length; pj++) {
                    int projX = projectiles[pj].getCellX();
                    int projY = projectiles[pj].getCellY();
                    int projType = projectiles[pj].getType();
                    if (x == projX && y == projY) {
                        // Projectiles of types 30 and 31 only block; the others also cost the
                        // active player a life.
                        if (objectType == KIND_PLAYER && projType != 30 && projType != 31) {
                            players[activePlayer].takeHit();
                        }
                        return true;
                    }
                    int offsetX = projectiles[pj].getOffsetX();
                    int offsetY = projectiles[pj].getOffsetY();
                    // An offset counts as the next cell once it reaches 9 px across or 7 px down,
                    // just over half of 17 and 13. An offset of 10 marks x + 1, and because Java
                    // division truncates, -10 marks x - 1.
                    int cellDx = offsetX / 9;
                    int cellDy = offsetY / 7;
                    if (x == projX + cellDx && y == projY + cellDy) {
                        if (objectType == KIND_PLAYER && projType != 30 && projType != 31) {
                            players[activePlayer].takeHit();
                        }
                        return true;
                    }
                }

            }

            // Either player blocks; only a KIND_ENEMY query also calls takeHit on the player it
            // meets.
            for (int pi = 0; pi < 2; pi++) {
                int playerX = players[pi].getCellX();
                int playerY = players[pi].getCellY();
                if (x == playerX && y == playerY) {
                    // takeHit runs whenever an enemy query meets a player. The help message opens
                    // only when takeHit returned true, the player hit is not the active one and
                    // lives remain.
                    if (objectType == KIND_ENEMY && players[pi].takeHit() && pi != activePlayer && TileCursor.getLives() > 0) {
                        startDialog(pi);
                    }
                    return true;
                }
            }

        }
        return false;
    }

    // Puts an object into a free slot, growing the slot array when every slot is taken.
    public void addObject(int type, int x, int y, int direction, int enemyIndex) {

        // Takes the first slot whose state is below 0 and queues its draw event at the row of its
        // top pixel.
        int slotCount = objectSlots.length / 6;
        boolean found = false;
        for (int slot = 0; slot < slotCount; slot++) {
            if (objectSlots[slot * 6] >= 0) {
                continue;
            }
            objectSlots[slot * 6] = type;
            objectSlots[slot * 6 + 1] = x;
            objectSlots[slot * 6 + 2] = y;
            objectSlots[slot * 6 + 3] = direction;
            objectSlots[slot * 6 + 4] = enemyIndex;
            // Every object starts with 30000 ms. At 20000 ms or more it shows sprite tier 0, from
            // 10000 to 19999 tier 1 and below 10000 tier 2, and each hit drops it one tier.
            objectSlots[slot * 6 + 5] = 30000;
            queueEvent(KIND_BLOCK, slot, y / 13);
            found = true;
            break;
        }

        if (found) {
            return;
        }
        // With all 10 slots full the array grows from 60 to 120 ints; the new object takes slot 10
        // and slots 11 to 19 are set to -1.
        int newSlot = objectSlots.length / 6;
        int[] grown = new int[objectSlots.length * 2];
        for (int c = 0; c < objectSlots.length; c++) {
            grown[c] = objectSlots[c];
        }

        for (int length = objectSlots.length; length < grown.length; length++) {
            grown[length] = -1;
        }
        objectSlots = grown;
        objectSlots[newSlot * 6] = type;
        objectSlots[newSlot * 6 + 1] = x;
        objectSlots[newSlot * 6 + 2] = y;
        objectSlots[newSlot * 6 + 3] = direction;
        objectSlots[newSlot * 6 + 4] = enemyIndex;
        objectSlots[newSlot * 6 + 5] = 30000;
        queueEvent(KIND_BLOCK, newSlot, y / 13);
    }

    /**
     * Looks for an object whose nearest cell is (x, y) and returns true if there is one. Without
     * force, a resting or sliding object is pushed one way: either it starts sliding, or it is
     * blocked and loses a tier. With force the object is only reported, not changed.
     */
    public boolean moveSlot(int x, int y, int direction, boolean force) {
        int slotCount = objectSlots.length / 6;
        for (int s = 0; s < slotCount; s++) {
            int state = objectSlots[s * 6];
            if (state >= 0) {
                // Adding 8 and 6 (about half a cell) rounds the pixel position to the nearest
                // cell, so a sliding object is found in whichever cell holds most of it.
                int cellX = (objectSlots[s * 6 + 1] + 8) / 17;
                int cellY = (objectSlots[s * 6 + 2] + 6) / 13;
                if (cellX == x && cellY == y) {
                    if (!force) {
                        boolean blocked = false;
                        // Only states 0 and 1 can be pushed; other states are reported as present
                        // and left unchanged.
                        if (state < 2) {
                            int nx = x;
                            int ny = y;
                            switch (direction) {
                                case 0:
                                    ny++;
                                    break;
                                case 1:
                                    ny--;
                                    break;
                                case 2:
                                    nx++;
                                    break;
                                case 3:
                                    nx--;
                                    break;
                            }

                            if (isBlocked(KIND_BLOCK, nx, ny)) {
                                blocked = true;
                            } else {
                                // Tiles 23 and 24 refuse horizontal and vertical entry
                                // respectively. Tiles 32 to 35 each refuse two directions: 32
                                // right and down, 33 left and down, 34 right and up, 35 left and
                                // up.
                                switch (getTile(nx, ny)) {
                                    case 23:
                                        if (direction == 3 || direction == 2) {
                                            blocked = true;
                                        }
                                        break;

                                    case 24:
                                        if (direction == 1 || direction == 0) {
                                            blocked = true;
                                        }
                                        break;

                                    case 32:
                                        if (direction == 2 || direction == 0) {
                                            blocked = true;
                                        }
                                        break;

                                    case 33:
                                        if (direction == 3 || direction == 0) {
                                            blocked = true;
                                        }
                                        break;

                                    case 34:
                                        if (direction == 2 || direction == 1) {
                                            blocked = true;
                                        }
                                        break;

                                    case 35:
                                        if (direction == 3 || direction == 1) {
                                            blocked = true;
                                        }
                                        break;
                                }
                            }
                        }

                        // A blocked push counts as a hit: below 10000 ms the object is freed and
                        // its owning enemy group is told; otherwise the lifetime drops to the top
                        // of the next tier (9999 or 19999).
                        if (blocked) {
                            int timer = objectSlots[s * 6 + 5];
                            if (timer < 10000) {
                                objectSlots[s * 6] = -1;
                                removeEvent(KIND_BLOCK, s);

                                int enemyIdx = objectSlots[s * 6 + 4];
                                if (enemyIdx >= 0) {
                                    enemies[enemyIdx].decrementActive();
                                }
                            } else if (timer < 20000) {
                                objectSlots[s * 6 + 5] = 9999;
                            } else {
                                objectSlots[s * 6 + 5] = 19999;
                            }
                        } else if (state < 2) {
                            objectSlots[s * 6] = 1;
                            objectSlots[s * 6 + 3] = direction;
                            if (direction != 1 && direction != 0) {
                                objectSlots[s * 6 + 2] = y * 13;
                            } else {
                                objectSlots[s * 6 + 1] = x * 17;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hitObjectAt(int x, int y) {
        for (int s = 0; s < objectSlots.length / 6; s++) {
            int state = objectSlots[s * 6];
            int cellX = objectSlots[s * 6 + 1] / 17;
            int cellY = objectSlots[s * 6 + 2] / 13;
            // Only a resting object (state 0) takes a hit. The cell is found by floor division,
            // which matches for resting objects because readLevel and moveObjects place them on
            // cell multiples.
            if (state == 0 && x == cellX && y == cellY) {
                int timer = objectSlots[s * 6 + 5];
                if (timer < 10000) {
                    objectSlots[s * 6] = -1;
                    removeEvent(KIND_BLOCK, s);

                    int enemyIdx = objectSlots[s * 6 + 4];
                    if (enemyIdx >= 0) {
                        enemies[enemyIdx].decrementActive();
                    }
                } else if (timer < 20000) {
                    objectSlots[s * 6] = GOAL_ACTIVE;
                    objectSlots[s * 6 + 5] = 9999;
                } else {
                    objectSlots[s * 6] = GOAL_IDLE;
                    objectSlots[s * 6 + 5] = 19999;
                }
                return true;
            }
        }
        return false;
    }

    public void selectCell(int selectX, int selectY) {
        // Only one placement or removal can be in progress; update clears both 300 ms after
        // selectCell.
        if (pendingX > 0 || this.selectX > 0) {
            return;
        }
        // Picking an existing spawn point or marker does not remove it at once; it is highlighted
        // and removed by update after 300 ms.
        int spawnCount = spawnPoints.length / 2;
        for (int s = 0; s < spawnCount; s++) {
            int spawnX = spawnPoints[s * 2];
            int spawnY = spawnPoints[s * 2 + 1];
            if (spawnX == selectX && spawnY == selectY) {
                this.selectX = selectX;
                this.selectY = selectY;
                selectedIndex = 6 + s;
                selectTimer = 0;
                return;
            }
        }

        int markerTotal = markers.length / 2;
        for (int m = 0; m < markerTotal; m++) {
            int markerX = markers[m * 2];
            int markerY = markers[m * 2 + 1];
            if (markerX == selectX && markerY == selectY) {
                this.selectX = selectX;
                this.selectY = selectY;
                selectedIndex = m;
                selectTimer = 0;
                return;
            }
        }

        // Markers cannot go on a blocked cell, an active switch or the goal; the KIND_STONE query
        // skips spawn points and markers, which were handled above.
        if (isBlocked(KIND_STONE, selectX, selectY)) {
            return;
        }
        // When five markers exist, the sixth is still placed, and marker 0 is picked for removal.
        // Once it goes, the rest shift down and the count returns to 5.
        if (markerCount == 5) {
            this.selectX = markers[0];
            this.selectY = markers[1];
            selectedIndex = 0;
        }
        markers[markerCount * 2] = selectX;
        markers[markerCount * 2 + 1] = selectY;
        // The event index is the marker's pair number; update renames it when earlier markers are
        // removed.
        queueEvent(KIND_STONE, markerCount, selectY);
        pendingX = selectX;
        pendingY = selectY;
        selectTimer = 0;
        markerCount++;
    }

    /**
     * TYPE_DAN and TYPE_GARY are the ids given to players[0] and players[1], and any key other
     * than TYPE_DAN counts as TYPE_GARY. Standing orthogonally next to the goal marks that player
     * pressed, and the level ends once the other player is already pressed. Standing anywhere
     * else clears the flag.
     */
    public void updatePressed(int key, int x, int y) {
        // Once the ending has started, later moves no longer change the press flags.
        if (ending) {
            return;
        }
        // The four orthogonal neighbours of the goal count; with the goal at (20, 10) these are
        // (19, 10), (21, 10), (20, 9) and (20, 11).
        if ((x == goalX - 1 && y == goalY) || (x == goalX + 1 && y == goalY) || (x == goalX && y == goalY - 1) || (x == goalX && y == goalY + 1)) {
            if ((key == TileCursor.TYPE_DAN && pressed1) || (key == TileCursor.TYPE_GARY && pressed0)) {
                // pressed0 and pressed1 cannot both become true: the second arrival sets ending
                // instead of its own flag.
                ending = true;
                players[0].markStanding();
                players[1].markStanding();
            } else if (key == TileCursor.TYPE_DAN) {
                pressed0 = true;
            } else {
                pressed1 = true;
            }
        } else if (key == TileCursor.TYPE_DAN) {
            pressed0 = false;
        } else {
            pressed1 = false;
        }
    }

    // Shows help line 1 in the panel mode of the given player.
    public void startDialog(int speaker) {
        // Sets messageShown rather than talking, so the board keeps running and update hides the
        // panel after 1000 ms. Speakers other than 0 and 1 keep the previous panel mode.
        talking = false;
        messageShown = true;
        messageTimer = 0;
        switch (speaker) {
            case 0:
                dialog.setMode(1);
                break;
            case 1:
                dialog.setMode(2);
                break;
        }

        dialog.wrapText(GameMIDlet.getHelpLine(1), false, false, false);
    }

    public void stopDialog() {
        talking = false;
        messageShown = false;
    }

    public boolean startSwitchSequence(int x, int y) {
        // Only an active switch at exactly (x, y) starts; it returns false when none matches, for
        // example after the switch has played.
        for (int s = 0; s < switches.length / 3; s++) {
            int switchX = switches[s * 3];
            int switchY = switches[s * 3 + 1];
            if (switches[s * 3 + 2] == 1 && switchX == x && switchY == y) {
                talking = true;
                talkTimer = 0;
                talkingSwitch = s;
                sequenceIndex = 0;
                // Step 0 supplies the panel mode and help line. The three flags passed to wrapText
                // are: an earlier step exists, a later step exists, and the step was reached by
                // going back.
                dialog.setMode(switchSequences[talkingSwitch][sequenceIndex * 2]);
                boolean hasNext = false;
                if (switchSequences[talkingSwitch].length / 2 > 1) {
                    hasNext = true;
                }
                dialog.wrapText(GameMIDlet.getHelpLine(switchSequences[talkingSwitch][sequenceIndex * 2 + 1]), false, hasNext, false);
                return true;
            }
        }
        return false;
    }

    public boolean advanceDialog() {
        // For the first 500 ms of a sequence, forward input is swallowed and reported as still
        // running.
        if (talking && talkTimer < 500) {
            return true;
        }
        // scrollDown returns false once the panel has no more text to show; only then does the
        // sequence move to its next step.
        boolean running = dialog.scrollDown();
        if (!running) {
            sequenceIndex++;
            // After the last step the switch is marked as played and its draw event is removed, so
            // each switch plays once.
            if (sequenceIndex >= switchSequences[talkingSwitch].length / 2) {
                talking = false;
                switches[talkingSwitch * 3 + 2] = 0;
                removeEvent(KIND_PHONE, talkingSwitch);
            } else {
                dialog.setMode(switchSequences[talkingSwitch][sequenceIndex * 2]);
                boolean hasNext = false;
                if (sequenceIndex < switchSequences[talkingSwitch].length / 2 - 1) {
                    hasNext = true;
                }
                dialog.wrapText(GameMIDlet.getHelpLine(switchSequences[talkingSwitch][sequenceIndex * 2 + 1]), true, hasNext, false);
                running = true;
            }
        }
        return running;
    }

    public void previousDialog() {
        // scrollUp is tried first; the sequence steps back only when the current text cannot
        // scroll further up.
        if (dialog.scrollUp()) {
            return;
        }
        if (sequenceIndex <= 0) {
            return;
        }
        sequenceIndex--;
        dialog.setMode(switchSequences[talkingSwitch][sequenceIndex * 2]);
        boolean notFirst = true;
        if (sequenceIndex == 0) {
            notFirst = false;
        }
        boolean hasNext = false;
        if (sequenceIndex < switchSequences[talkingSwitch].length / 2 - 1) {
            hasNext = true;
        }
        dialog.wrapText(GameMIDlet.getHelpLine(switchSequences[talkingSwitch][sequenceIndex * 2 + 1]), notFirst, hasNext, true);
    }

    /**
     * Handles a command for the open dialog or the active player.
     *
     * @param command the command to check
     */
    public synchronized void handleInput(int command) {
        // Checks, in order: a camera pan ignores all input; an open switch dialog takes 5 or 0 to
        // go forward and 1 to go back; an ending level ignores the rest. Otherwise 5 acts, 0 to 3
        // move in the DIR_* direction of the same number, 4 calls markStanding and 6 switches
        // players.
        if (cameraActive) {
            return;
        }
        if (talking) {
            if (command == 5 || command == 0) {
                advanceDialog();
            } else if (command == 1) {
                previousDialog();
            }
            return;
        }
        if (ending) {
            return;
        }
        int oldY;
        switch (command) {
            case 5:
                players[activePlayer].act();
                break;

            // Vertical moves can change the player's row, so the draw event is re-sorted when it
            // does.
            case 0:
                oldY = players[activePlayer].getCellY();
                players[activePlayer].tryMove(DIR_DOWN);
                int newY = players[activePlayer].getCellY();
                if (newY != oldY) {
                    replaceEvent(KIND_PLAYER, activePlayer, newY);
                }
                break;

            case 1:
                oldY = players[activePlayer].getCellY();
                players[activePlayer].tryMove(DIR_UP);
                newY = players[activePlayer].getCellY();
                if (newY != oldY) {
                    replaceEvent(KIND_PLAYER, activePlayer, newY);
                }
                break;

            // Horizontal moves keep the row, so the draw event stays in place.
            case 2:
                players[activePlayer].tryMove(DIR_RIGHT);
                break;

            case 3:
                players[activePlayer].tryMove(DIR_LEFT);
                break;

            case 4:
                players[activePlayer].markStanding();
                break;

            case 6:
                // oldY holds the previous player index here. centerView is called on both players
                // only to read their scroll positions; the camera then starts from the old view.
                oldY = activePlayer;
                activePlayer = ++activePlayer % 2;
                players[activePlayer].centerView();
                savedX = getScrollX();
                savedY = getScrollY();
                players[oldY].centerView();
                // Example: the new view at scrollX 300 and the old one at 200 gives panX = -100,
                // so stepCamera starts at 300 - 100 = 200 and moves toward 300.
                panX = getScrollX() - savedX;
                panY = getScrollY() - savedY;
                cameraSteps = 20;
                cameraActive = true;
                cameraMoving = true;
                cameraTimer = 0;
                break;
        }
    }

    /**
     * Inserts a draw event, keeping the queue sorted by row.
     *
     * @param type type of tile or event
     * @param index index in the tile queue
     * @param row row to queue at
     */
    public void queueEvent(int type, int index, int row) {
        // Walks the triples to the insertion point: the first empty triple, the first with a
        // larger row, or one on the same row that this type goes in front of. From there each step
        // swaps the carried triple in and carries the displaced one on, shifting the tail down
        // until an empty triple is displaced.
        boolean swap = false;
        for (int s = 0; s < eventQueue.length / 3; s++) {
            if (!swap) {
                if (eventQueue[s * 3] < 0) {
                    swap = true;
                } else if (eventQueue[s * 3 + 2] > row) {
                    swap = true;
                } else if (eventQueue[s * 3 + 2] == row) {
                    // On equal rows, KIND_STONE and KIND_PHONE go in front of everything on the
                    // row, then KIND_BLOCK, KIND_ENEMY, KIND_PLAYER, KIND_CRYSTAL and KIND_SHOT
                    // follow in that order. paintEvents draws in queue order, so later kinds
                    // appear on top. A player inserted at row 5 next to a block at row 5 goes
                    // after it.
                    switch (type) {

                        case KIND_PLAYER:
                            if (eventQueue[s * 3] == KIND_CRYSTAL || eventQueue[s * 3] == KIND_SHOT) {
                                swap = true;
                            }

                            break;

                        case KIND_ENEMY:
                            if (eventQueue[s * 3] == KIND_PLAYER || eventQueue[s * 3] == KIND_CRYSTAL || eventQueue[s * 3] == KIND_SHOT) {
                                swap = true;
                            }
                            break;

                        case KIND_BLOCK:
                            if (eventQueue[s * 3] == KIND_ENEMY || eventQueue[s * 3] == KIND_PLAYER || eventQueue[s * 3] == KIND_CRYSTAL || eventQueue[s * 3] == KIND_SHOT) {
                                swap = true;
                            }
                            break;

                        case KIND_PHONE:
                            swap = true;
                            break;

                        case KIND_STONE:
                            swap = true;
                            break;

                        case KIND_CRYSTAL:
                            if (eventQueue[s * 3] == KIND_SHOT) {
                                swap = true;
                            }
                            break;

                    }
                }
            }
            if (swap) {
                int oldType = eventQueue[s * 3];
                int oldIndex = eventQueue[s * 3 + 1];
                int oldRow = eventQueue[s * 3 + 2];
                eventQueue[s * 3] = type;
                eventQueue[s * 3 + 1] = index;
                eventQueue[s * 3 + 2] = row;
                type = oldType;
                index = oldIndex;
                row = oldRow;
                if (type < 0) {
                    break;
                }
            }
        }

        // If the insert filled the last triple, the array doubles and the new half is set to -1,
        // so a terminator is always left for the next insert and for paintEvents.
        if (eventQueue[eventQueue.length - 3] >= 0) {
            int[] grown = new int[eventQueue.length * 2];
            for (int s = 0; s < eventQueue.length; s++) {
                grown[s] = eventQueue[s];
            }
            for (int length = eventQueue.length; length < grown.length; length++) {
                grown[length] = -1;
            }
            eventQueue = grown;
        }
    }

    /**
     * Changes only the index of the first event that matches, leaving its row; update uses it to
     * renumber marker events after the markers shift down.
     */
    private void updateEventSlot(int type, int index, int value) {
        for (int s = 0; s < eventQueue.length / 3; s++) {
            if (eventQueue[s * 3] == type && eventQueue[s * 3 + 1] == index) {
                eventQueue[s * 3 + 1] = value;
                break;
            }
        }

    }

    /**
     * Finds the first triple matching both type and index and pulls every later triple up one
     * place, clearing the last one. It stops once the terminator has moved up. If no event
     * matches, the queue is unchanged.
     */
    public void removeEvent(int type, int index) {
        boolean found = false;
        for (int s = 0; s < eventQueue.length / 3; s++) {
            if (!found && eventQueue[s * 3] == type && eventQueue[s * 3 + 1] == index) {
                found = true;
            }
            if (found) {
                int next = s + 1;
                if (next >= eventQueue.length / 3) {
                    eventQueue[s * 3] = -1;
                    eventQueue[s * 3 + 1] = -1;
                    eventQueue[s * 3 + 2] = -1;
                } else {
                    eventQueue[s * 3] = eventQueue[next * 3];
                    eventQueue[s * 3 + 1] = eventQueue[next * 3 + 1];
                    eventQueue[s * 3 + 2] = eventQueue[next * 3 + 2];
                }
                if (eventQueue[s * 3] < 0) {
                    return;
                }
            }
        }

    }

    /**
     * queueEvent places an event only by sorted position, so a row change needs a remove and a
     * fresh insert.
     */
    public void replaceEvent(int type, int index, int row) {
        removeEvent(type, index);
        queueEvent(type, index, row);
    }

    /**
     * Fills the tables with -1 as the empty mark and drops the enemy, switch and sequence arrays,
     * which readLevel rebuilds. objectSlots and eventQueue keep whatever size they grew to.
     */
    public void reset() {
        for (int i = 0; i < eventQueue.length; i++) {
            eventQueue[i] = -1;
        }
        for (int i = 0; i < objectSlots.length; i++) {
            objectSlots[i] = -1;
        }
        for (int i = 0; i < spawnPoints.length; i++) {
            spawnPoints[i] = -1;
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i] = -1;
        }
        markerCount = 0;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].clearSlots();
            }
        }
        enemies = null;
        switches = null;
        switchSequences = null;
    }

    public void updatePlayers(int elapsed) {
        players[0].update(elapsed);
        players[1].update(elapsed);
        // While a pan runs, stepCamera owns the scroll; afterwards the view follows the active
        // player.
        if (cameraActive) {
            stepCamera();
        } else {
            players[activePlayer].centerView();
        }
    }

    // Advances timers, animations and all objects by the elapsed time.
    public synchronized void update(int elapsed) {
        if (bufferGraphics == null) {
            return;
        }

        if (elapsedTime < 4000) {
            elapsedTime += elapsed;
        }

        // A running switch dialog returns before the countdown and before every other timer, so
        // time, animations, enemies and objects stop while it is open.
        if (talking) {
            talkTimer += elapsed;
            return;
        }

        // Time runs only while the level is not ending. Below zero it is clamped to 0 and
        // listener.showEndScreen(1) is called.
        if (!ending) {
            timeLeft -= elapsed;
            if (timeLeft < 0) {
                timeLeft = 0;
                listener.showEndScreen(1);
            }
        }

        if (messageShown) {
            messageTimer += elapsed;
            if (messageTimer >= 1000) {
                messageShown = false;
            }
        }

        frameTimer += elapsed;
        // Subtracting 150 rather than resetting keeps the leftover, so a 170 ms frame runs one
        // step and carries 20 ms.
        if (frameTimer >= 150) {
            frameTimer -= 150;
            animateWater();
        }

        if (cameraMoving) {
            cameraTimer += elapsed;
            if (cameraTimer >= 1000) {
                cameraMoving = false;
            }
        }

        // endTimer drives the staggered exit in paintEvents and paintGoal; at 2500 ms both players
        // are made to stand and showLevelResult receives the time left.
        if (ending) {
            endTimer += elapsed;
            if (endTimer >= 2500) {
                players[0].markStanding();
                players[1].markStanding();
                listener.showLevelResult(timeLeft);
            }
        }

        if (pressed0 || pressed1 || ending) {
            animTimer += elapsed;
            if (animTimer >= 100) {
                animTimer -= 100;
                animFrame = ++animFrame % 8;
            }
        }

        if (pendingX > 0 || selectX > 0) {
            selectTimer += elapsed;
        }

        // 300 ms after selectCell, a newly placed marker loses its highlight, and a picked marker
        // or spawn point is removed.
        if (selectTimer >= 300) {

            if (pendingX > 0) {
                pendingX = -1;
                pendingY = -1;
            }

            if (selectX > 0) {
                removeEvent(KIND_STONE, selectedIndex);
                selectX = -1;
                selectY = -1;
                // Removing marker m shifts pairs m+1 to 5 down one place and renames their events
                // from m+1 to m. Going upward means each rename targets an index that no other
                // event holds at that moment. Example: removing marker 1 of four moves pairs 2 and
                // 3 to 1 and 2 and leaves the count at 3.
                if (selectedIndex < 6) {
                    for (int m = selectedIndex; m < 5; m++) {
                        markers[m * 2] = markers[(m + 1) * 2];
                        markers[m * 2 + 1] = markers[(m + 1) * 2 + 1];
                        updateEventSlot(KIND_STONE, m + 1, m);
                    }
                    markers[10] = -1;
                    markers[11] = -1;
                    markerCount--;
                } else {
                    // Spawn points are cleared in place rather than shifted, because their event
                    // index is fixed at 6 plus the pair number.
                    spawnPoints[(selectedIndex - 6) * 2] = -1;
                    spawnPoints[(selectedIndex - 6) * 2 + 1] = -1;
                }
            }
        }

        updatePlayers(elapsed);
        // While the level is ending, enemy groups stop, but players and objects keep updating.
        if (!ending) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].update(elapsed);
            }
        }
        updateObjects(elapsed);
    }

    /**
     * Changes only cells holding tile 28 or 29 inside the cached 12 by 17 window. They form
     * diagonal bands 10 cells wide, and the bands move as waveOffset counts down.
     */
    private void animateWater() {
        waveOffset--;
        if (waveOffset < 0) {
            waveOffset = 19;
        }
        int col = viewCol;
        int row = viewRow;

        for (int rowStep = 0; rowStep < 17; rowStep++) {
            for (int colStep = 0; colStep < 12; colStep++) {
                int tileVariant;
                // Example: cell (10, 5) with waveOffset 19 gives 34 % 20 = 14, so tile 28; with
                // waveOffset 9 it gives 4, so tile 29.
                if ((byte) ((col + waveOffset + row) % 20) < 10) {
                    tileVariant = 29;
                } else {
                    tileVariant = 28;
                }

                byte tile = getTile(col, row);
                if (tile == 28 || tile == 29) {
                    // setTile redraws the cell into the ring buffer, so no full refill is needed.
                    setTile(col, row, (byte) tileVariant);
                }

                col++;
            }

            col = viewCol;
            row++;
        }
    }

    public void updateObjects(int elapsed) {
        // Ticking first means an expired object is freed before it can move; sliding comes last,
        // so objects advance only after stops and collisions are settled.
        tickObjects(elapsed);
        moveObjects();
        slideObjects();
    }

    /**
     * States 0, 1 and 10 lose the elapsed ms and are freed below zero, so a fresh object lasts
     * 30000 ms of ticks and state 10 lasts 100 ms. States 2 to 5 do not age. 6 becomes 7, 8
     * becomes 9, and 7 and 9 are freed on their next pass.
     */
    private void tickObjects(int elapsed) {
        for (int s = 0; s < objectSlots.length / 6; s++) {
            switch (objectSlots[s * 6]) {
                case 0:
                case 1:
                case 10:
                    objectSlots[s * 6 + 5] -= elapsed;
                    if (objectSlots[s * 6 + 5] < 0) {
                        objectSlots[s * 6] = -1;
                        removeEvent(KIND_BLOCK, s);

                        int enemyIdx = objectSlots[s * 6 + 4];
                        if (enemyIdx >= 0) {
                            enemies[enemyIdx].decrementActive();
                        }
                    }
                    break;

                case 6:
                    objectSlots[s * 6] = GOAL_ACTIVE;
                    objectSlots[s * 6 + 5] = 9999;
                    break;

                case 8:
                    objectSlots[s * 6] = 9;
                    objectSlots[s * 6 + 5] = 9999;
                    break;

                case 7:
                case 9:
                    objectSlots[s * 6] = -1;
                    removeEvent(KIND_BLOCK, s);

                    int enemyIdx = objectSlots[s * 6 + 4];
                    if (enemyIdx >= 0) {
                        enemies[enemyIdx].decrementActive();
                    }
                    break;
            }
        }

    }

    private void moveObjects() {
        boolean again = false;
        for (int s = 0; s < objectSlots.length / 6; s++) {
            int state = objectSlots[s * 6];
            // Works on each moving object (states 1 to 7) in turn: projectiles, players, the tile
            // under it, the cell ahead, then other objects. The first of these that applies
            // settles the object's step.
            if (state > 0 && state < 8) {
                int cellX = objectSlots[s * 6 + 1] / 17;
                int cellY = objectSlots[s * 6 + 2] / 13;
                int dir = objectSlots[s * 6 + 3];
                // Moving up or left, the position is rounded up, so the cell is always the one the
                // step started from. Moving up with pixel y 60 gives (60 + 12) / 13 = 5 rather
                // than 60 / 13 = 4.
                if (dir == 1) {
                    cellY = (objectSlots[s * 6 + 2] + 13 - 1) / 13;
                } else if (dir == 3) {
                    cellX = (objectSlots[s * 6 + 1] + 17 - 1) / 17;
                }
                int dxStep = 0;
                int dyStep = 0;
                switch (dir) {
                    case 0:
                        dyStep = 1;
                        break;
                    case 1:
                        dyStep = -1;
                        break;
                    case 2:
                        dxStep = 1;
                        break;
                    case 3:
                        dxStep = -1;
                        break;
                }
                boolean done = false;

                for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
                    Projectile[] projectiles = enemies[enemyIndex].getSlots();
                    int enemyType = enemies[enemyIndex].getType();
                    for (int pj = 0; pj < projectiles.length; pj++) {
                        int projX = projectiles[pj].getCellX();
                        int projY = projectiles[pj].getCellY();
                        int offsetX = projectiles[pj].getOffsetX();
                        int offsetY = projectiles[pj].getOffsetY();
                        int cellDx = offsetX / 9;
                        int cellDy = offsetY / 7;
                        int targetX = projX + cellDx;
                        int targetY = projY + cellDy;
                        // A type 30 projectile in the object's cell or the cell ahead is taken
                        // out, and a new object of state 2 to 5 is spawned one cell ahead, moving
                        // the same way. The pushing object keeps sliding.
                        if (enemyType == 30 && ((cellX + dxStep == targetX && cellY + dyStep == targetY) || (cellX == targetX && cellY == targetY))) {
                            done = true;
                            projectiles[pj].setCell(-1, -1);
                            // Enemy projectile events pack the group index in the high 16 bits and
                            // the slot in the low 16 bits; group 2, slot 3 gives 2 << 16 | 3 =
                            // 131075.
                            removeEvent(KIND_ENEMY, enemyIndex << 16 | pj);
                            // The projectile's direction 0 to 3 selects object state 2 to 5, which
                            // paintObject maps to frames 0 to 3 of enemyImages[0].
                            int kind = projectiles[pj].getDirection();
                            switch (kind) {
                                case 0:
                                    kind = 2;
                                    break;
                                case 1:
                                    kind = 3;
                                    break;
                                case 2:
                                    kind = 4;
                                    break;
                                case 3:
                                    kind = 5;
                                    break;
                            }
                            addObject(kind, objectSlots[s * 6 + 1] + dxStep * 17, objectSlots[s * 6 + 2] + dyStep * 13, dir, enemyIndex);
                            break;
                        }
                        // Any other projectile in the object's own cell is deactivated, and the
                        // object turns into state 10 for 100 ms, snapped to the cell.
                        if (cellX == targetX && cellY == targetY) {
                            done = true;
                            projectiles[pj].deactivate();
                            objectSlots[s * 6] = 10;
                            objectSlots[s * 6 + 5] = 100;
                            objectSlots[s * 6 + 1] = cellX * 17;
                            objectSlots[s * 6 + 2] = cellY * 13;
                            break;
                        }

                    }
                    if (done) {
                        break;
                    }

                }

                if (!done) {
                    // A player in the object's cell, with the player's offset rounded the same way
                    // as in isBlocked, calls takeHit and stops the object as state 10.
                    for (int pi = 0; pi < 2; pi++) {
                        int playerX = players[pi].getCellX();
                        int playerY = players[pi].getCellY();
                        int playerOffX = players[pi].getOffsetX();
                        int playerOffY = players[pi].getOffsetY();
                        int offCellX = playerOffX / 9;
                        int offCellY = playerOffY / 7;
                        if (cellX != playerX + offCellX || cellY != playerY + offCellY) {
                            continue;
                        }
                        done = true;
                        if (players[pi].takeHit() && pi != activePlayer && TileCursor.getLives() > 0) {
                            startDialog(pi);
                        }
                        break;
                    }
                    if (done) {
                        objectSlots[s * 6] = 10;
                        objectSlots[s * 6 + 5] = 100;
                        objectSlots[s * 6 + 1] = cellX * 17;
                        objectSlots[s * 6 + 2] = cellY * 13;
                    }
                }
                if (!done) {
                    // The tile is read at the nearest cell to the object, using the same rounding
                    // as moveSlot.
                    int tileX = (objectSlots[s * 6 + 1] + 8) / 17;
                    int tileY = (objectSlots[s * 6 + 2] + 6) / 13;
                    byte tile = getTile(tileX, tileY);
                    // Tiles 0 to 8 away from the outermost ring stop the object as state 10. A
                    // sliding object (state 1) also turns the cell into tile 31, which players,
                    // enemies, stones and shots can enter.
                    if (tile >= 0 && tile <= 8) {
                        if (tileX > 0 && tileX < mapWidth - 1 && tileY > 0 && tileY < mapHeight - 1) {
                            done = true;
                            objectSlots[s * 6] = 10;
                            objectSlots[s * 6 + 5] = 100;
                            objectSlots[s * 6 + 1] = tileX * 17;
                            objectSlots[s * 6 + 2] = tileY * 13;
                            if (state < 2) {
                                setTile(tileX, tileY, (byte) 31);
                            }
                        }
                    } else if (tile == 11) {
                        if (state < 2) {
                            int timer = objectSlots[s * 6 + 5];
                            if (timer < 10000) {
                                done = true;
                                objectSlots[s * 6] = -1;
                                removeEvent(KIND_BLOCK, s);

                                int enemyIdx = objectSlots[s * 6 + 4];
                                if (enemyIdx >= 0) {
                                    enemies[enemyIdx].decrementActive();
                                }
                            } else if (timer < 20000) {
                                objectSlots[s * 6] = GOAL_ACTIVE;
                                state = GOAL_ACTIVE;
                                objectSlots[s * 6 + 5] = 9999;
                            } else {
                                objectSlots[s * 6] = GOAL_IDLE;
                                state = GOAL_IDLE;
                                objectSlots[s * 6 + 5] = 19999;
                            }
                        }
                    } else if (tile == 32) {
                        if (dir == 1) {
                            objectSlots[s * 6 + 3] = 2;
                            objectSlots[s * 6 + 2] = tileY * 13;
                        } else if (dir == 3) {
                            objectSlots[s * 6 + 3] = 0;
                            objectSlots[s * 6 + 1] = tileX * 17;
                        }
                    } else if (tile == 33) {
                        if (dir == 2) {
                            objectSlots[s * 6 + 3] = 0;
                            objectSlots[s * 6 + 1] = tileX * 17;
                        } else if (dir == 1) {
                            objectSlots[s * 6 + 3] = 3;
                            objectSlots[s * 6 + 2] = tileY * 13;
                        }
                    } else if (tile == 34) {
                        if (dir == 0) {
                            objectSlots[s * 6 + 3] = 2;
                            objectSlots[s * 6 + 2] = tileY * 13;
                        } else if (dir == 3) {
                            objectSlots[s * 6 + 3] = 1;
                            objectSlots[s * 6 + 1] = tileX * 17;
                        }
                    } else if (tile == 35) {
                        if (dir == 0) {
                            objectSlots[s * 6 + 3] = 3;
                            objectSlots[s * 6 + 2] = tileY * 13;
                        } else if (dir == 2) {
                            objectSlots[s * 6 + 3] = 1;
                            objectSlots[s * 6 + 1] = tileX * 17;
                        }
                    }
                }
                // The cell ahead is computed from the direction after any turn, with the same
                // rounding rules as above.
                int posX = objectSlots[s * 6 + 1] / 17;
                int posY = objectSlots[s * 6 + 2] / 13;
                int nextDir = objectSlots[s * 6 + 3];
                if (nextDir == 1) {
                    posY = (objectSlots[s * 6 + 2] + 13 - 1) / 13;
                } else if (nextDir == 3) {
                    posX = (objectSlots[s * 6 + 1] + 17 - 1) / 17;
                }

                int targetX = posX;
                int targetY = posY;
                switch (nextDir) {
                    case 0:
                        targetY++;
                        break;
                    case 1:
                        targetY--;
                        break;
                    case 2:
                        targetX++;
                        break;
                    case 3:
                        targetX--;
                        break;
                }

                // Heading off the map (a negative tile id) ends the object as state 10 in its
                // current cell.
                if (!done && getTile(targetX, targetY) < 0) {
                    done = true;
                    objectSlots[s * 6] = 10;
                    objectSlots[s * 6 + 5] = 100;
                    objectSlots[s * 6 + 1] = posX * 17;
                    objectSlots[s * 6 + 2] = posY * 13;
                }

                if (!done) {
                    // This uses the same blocking rules as moveSlot: KIND_BLOCK tiles plus the
                    // one-way tiles 23, 24 and 32 to 35.
                    if (isBlocked(KIND_BLOCK, targetX, targetY)) {
                        done = true;
                    } else {
                        switch (getTile(targetX, targetY)) {
                            case 23:
                                if (nextDir == 3 || nextDir == 2) {
                                    done = true;
                                }
                                break;

                            case 24:
                                if (nextDir == 1 || nextDir == 0) {
                                    done = true;
                                }
                                break;

                            case 32:
                                if (nextDir == 2 || nextDir == 0) {
                                    done = true;
                                }
                                break;

                            case 33:
                                if (nextDir == 3 || nextDir == 0) {
                                    done = true;
                                }
                                break;

                            case 34:
                                if (nextDir == 2 || nextDir == 1) {
                                    done = true;
                                }
                                break;

                            case 35:
                                if (nextDir == 3 || nextDir == 1) {
                                    done = true;
                                }
                                break;
                        }
                    }
                    // A blocked object stops on its current cell: state 1 rests as 0, states 2 to
                    // 5 become 10, 6 becomes 8 and 7 becomes 9. Setting again makes the pass run
                    // once more with the new state.
                    if (done) {
                        if (state == 1) {
                            objectSlots[s * 6] = 0;
                            again = true;
                            objectSlots[s * 6 + 1] = posX * 17;
                            objectSlots[s * 6 + 2] = posY * 13;
                        } else if (state < 6) {
                            objectSlots[s * 6] = 10;
                            objectSlots[s * 6 + 5] = 100;
                            objectSlots[s * 6 + 1] = posX * 17;
                            objectSlots[s * 6 + 2] = posY * 13;
                        } else if (state == 6) {
                            objectSlots[s * 6] = 8;
                            again = true;
                            objectSlots[s * 6 + 1] = posX * 17;
                            objectSlots[s * 6 + 2] = posY * 13;
                        } else {
                            objectSlots[s * 6] = 9;
                            again = true;
                            objectSlots[s * 6 + 1] = posX * 17;
                            objectSlots[s * 6 + 2] = posY * 13;
                        }
                    }
                }

                // Object-on-object contact is handled here because moving objects query isBlocked
                // with KIND_BLOCK, which skips object slots.
                if (!done) {
                    for (int other = 0; other < objectSlots.length / 6; other++) {
                        int otherState = objectSlots[other * 6];
                        int otherCellX = (objectSlots[other * 6 + 1] + 8) / 17;
                        int otherCellY = (objectSlots[other * 6 + 2] + 6) / 13;
                        int otherDir = objectSlots[other * 6 + 3];
                        byte otherTile = getTile(otherCellX, otherCellY);

                        // Contact happens when the cell ahead holds a stopped object (state 0, 8
                        // or 9), or a moving one going another way that is not on a turn tile 32
                        // to 35.
                        if (((otherState == 0 || otherState == 8 || otherState == 9) && targetX == otherCellX && targetY == otherCellY) || (otherState > 0 && otherState < 8 && targetX == otherCellX && targetY == otherCellY && otherDir != nextDir && (otherTile < 32 || otherTile > 35))) {

                            boolean shouldBounce = true;
                            // Objects in states 2 to 5 end as state 10 on contact instead of
                            // passing their motion on.
                            if (state > 1 && state < 6) {
                                objectSlots[s * 6] = 10;
                                objectSlots[s * 6 + 5] = 100;
                                objectSlots[s * 6 + 1] = posX * 17;
                                objectSlots[s * 6 + 2] = posY * 13;
                            } else {
                                // Otherwise the mover stops in its cell, and the object it meets
                                // is snapped to the cell ahead and takes on the mover's direction.
                                // States 0 and 1 become 1, 6 and 8 become 6, 7 and 9 become 7, and
                                // 2 to 5 keep their state.
                                again = true;
                                objectSlots[s * 6 + 1] = posX * 17;
                                objectSlots[s * 6 + 2] = posY * 13;
                                objectSlots[other * 6 + 1] = targetX * 17;
                                objectSlots[other * 6 + 2] = targetY * 13;
                                objectSlots[other * 6 + 3] = nextDir;

                                if (state == 1) {
                                    objectSlots[s * 6] = 0;
                                } else if (state == 6) {
                                    objectSlots[s * 6] = 8;
                                } else if (state == 7) {
                                    objectSlots[s * 6] = 9;
                                }
                                if (otherState != 0 && otherState != 1) {
                                    if (otherState == 6 || otherState == 8) {
                                        objectSlots[other * 6] = 6;
                                    } else if (otherState == 7 || otherState == 9) {
                                        objectSlots[other * 6] = 7;
                                    }
                                } else {
                                    objectSlots[other * 6] = 1;
                                }
                            }
                        }
                    }

                }
            }
        }
        // The pass repeats whenever an object stopped or handed on its motion, so chains of
        // contacts settle within one update.
        if (again) {
            moveObjects();
        }
    }

    /**
     * Moving objects (states 1 to 7) advance 8 px per update. With cells 17 by 13 px they rarely
     * sit on cell multiples mid-slide, which is why the code above rounds positions. Only vertical
     * moves can change the draw row.
     */
    private void slideObjects() {
        for (int s = 0; s < objectSlots.length / 6; s++) {
            int state = objectSlots[s * 6];
            int dir = objectSlots[s * 6 + 3];
            if (state <= 0 || state >= 8) {
                continue;
            }
            int cellY = objectSlots[s * 6 + 2] / 13;
            int newCellY;
            switch (dir) {
                case 0:
                    objectSlots[s * 6 + 2] += 8;
                    newCellY = objectSlots[s * 6 + 2] / 13;
                    if (cellY != newCellY) {
                        replaceEvent(KIND_BLOCK, s, newCellY);
                    }
                    break;

                case 1:
                    objectSlots[s * 6 + 2] -= 8;
                    newCellY = objectSlots[s * 6 + 2] / 13;
                    if (cellY != newCellY) {
                        replaceEvent(KIND_BLOCK, s, newCellY);
                    }
                    break;

                case 2:
                    objectSlots[s * 6 + 1] += 8;
                    break;

                case 3:
                    objectSlots[s * 6 + 1] -= 8;
                    break;
            }
        }

    }

    private void stepCamera() {
        // Scroll sits at savedX + panX * cameraSteps / 20, computed in 16.16 fixed point. With
        // panX -40, step 20 gives -40 and step 10 gives -20.
        int stepX = ((panX << 16) / 20) * cameraSteps >> 16;
        int stepY = ((panY << 16) / 20) * cameraSteps >> 16;
        setScroll(savedX + stepX, savedY + stepY);
        int absX = Math.abs(panX);
        int absY = Math.abs(panY);
        // A pan of 100 px or more across, or 120 px or more down, jumps from step 20 to 7 and then
        // counts down by one, and paint shows white for steps 5 to 7. Shorter pans count down by
        // two, taking 10 updates.
        if (absX >= 100 || absY >= 120) {
            cameraSteps--;
            if (cameraSteps > 7) {
                cameraSteps = 7;
            }
        } else {
            cameraSteps -= 2;
        }
        // The last step lands 1/20 or 2/20 short of the new view, and once cameraActive clears,
        // updatePlayers centres on the new player.
        if (cameraSteps <= 0) {
            cameraActive = false;
        }
    }

    public synchronized void paint(Graphics graphics) {
        if (bufferGraphics == null) {
            return;
        }
        // During steps 5 to 7 of a long pan, the whole 176 by 208 screen is filled white instead
        // of drawing the map.
        if (cameraSteps >= 5 && cameraSteps <= 7) {
            int absX = Math.abs(panX);
            int absY = Math.abs(panY);
            if (absX < 100 && absY < 120) {
            } else {
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, 0, 176, 208);
                return;
            }
        }
        paintTiles(graphics, 0, 0, 176, 208);
        paintEvents(graphics);
    }

    public synchronized void paintDialog(Graphics graphics) {
        if (talking || messageShown) {
            dialog.paintPanel(graphics);
        }
    }

    /**
     * Keeps the ring buffer in step with the scroll, then blits it to the screen. A jump of more
     * than one cell, or viewCol -1, refills the whole buffer; a one-cell move redraws only the
     * column and/or row that came into view.
     */
    private void paintTiles(Graphics graphics, int screenX, int screenY, int width, int height) {
        int tileX = scrollX / 17;
        int tileY = scrollY / 13;
        int offX = scrollX % 17;
        int offY = scrollY % 13;
        int dxTile = tileX - viewCol;
        int dyTile = tileY - viewRow;

        // A full refill is split into four blocks because the view wraps around the buffer's right
        // and bottom edges.
        if (viewCol == -1 || dxTile > 1 || dxTile < -1 || dyTile > 1 || dyTile < -1) {
            Graphics gfx = bufferGraphics;
            int shiftX = scrollX - offX;
            int shiftY = scrollY - offY;
            int srcX = shiftX % bufferImages[0].getWidth();
            int srcY = shiftY % bufferImages[0].getHeight();
            int cellOffCol = tileX % 12;
            int cellOffRow = tileY % 17;
            // Example: tileX 14 gives cellOffCol 2 and cols1 10. Map columns 14 to 23 go to buffer
            // x 34 onward, and columns 24 and 25 wrap to buffer x 0 and 17, as 24 % 12 is 0.
            int cols1 = 12 - cellOffCol;
            int rows1 = 17 - cellOffRow;
            paintTileBlock(gfx, srcX, srcY, tileX, tileY, cols1, rows1);
            paintTileBlock(gfx, srcX, srcY - cellOffRow * 13, tileX, tileY + rows1, cols1, cellOffRow);
            paintTileBlock(gfx, srcX - cellOffCol * 17, srcY, tileX + cols1, tileY, cellOffCol, rows1);
            paintTileBlock(gfx, srcX - cellOffCol * 17, srcY - cellOffRow * 13, tileX + cols1, tileY + rows1, cellOffCol, cellOffRow);
        } else {
            if (dxTile != 0 || dyTile != 0) {
                Graphics gfx = bufferGraphics;
                int rowDir = -1;
                int colDir = -1;

                // Scrolling left redraws buffer column 0 of the new view, and scrolling right
                // redraws column 11; rows work the same way with 0 and 16.
                if (tileX < viewCol) {
                    colDir = 0;
                } else if (tileX > viewCol) {
                    colDir = 12 - 1;
                }

                if (tileY < viewRow) {
                    rowDir = 0;
                } else if (tileY > viewRow) {
                    rowDir = 17 - 1;
                }

                if (colDir != -1) {
                    int tileCol = (tileX + colDir) % mapWidth;
                    int px = scrollX - offX + colDir * 17;
                    int py = scrollY - offY;
                    int srcX = px % bufferImages[0].getWidth();
                    int srcY = py % bufferImages[0].getHeight();
                    int index = tileCol + tileY * mapWidth;
                    int rowsToDraw = 17;

                    // When the 17 rows would pass the map bottom, index wraps to row 0 after the
                    // last real row, so the loop stays inside the tiles array.
                    if (tileY + rowsToDraw > mapHeight) {
                        rowsToDraw = mapHeight - tileY;
                    }

                    for (int k = 0; k < 17; k++) {
                        byte tile = tiles[index];
                        gfx.drawImage(tileImages[tile], srcX, srcY, 20);
                        index += mapWidth;
                        srcY += 13;

                        if (srcY >= bufferImages[0].getHeight()) {
                            srcY = 0;
                        }

                        // index has already advanced to row mapHeight here, and the modulo brings
                        // it back to the same column in row 0.
                        if (k == rowsToDraw - 1) {
                            index %= mapWidth;
                        }
                    }
                }

                if (rowDir != -1) {
                    int tileRow = (tileY + rowDir) % mapHeight;
                    int px = scrollX - offX;
                    int py = scrollY - offY + rowDir * 13;
                    int srcX = px % bufferImages[0].getWidth();
                    int srcY = py % bufferImages[0].getHeight();
                    int index = tileX + tileRow * mapWidth;
                    int colsToDraw = 12;

                    if (tileX + colsToDraw > mapWidth) {
                        colsToDraw = mapWidth - tileX;
                    }

                    for (int k = 0; k < 12; k++) {
                        byte tile = tiles[index];
                        gfx.drawImage(tileImages[tile], srcX, srcY, 20);
                        index++;
                        srcX += 17;

                        if (srcX >= bufferImages[0].getWidth()) {
                            srcX = 0;
                        }

                        // Reaching the right map edge moves index to column 0 of the next row;
                        // subtracting mapWidth keeps it in the same row.
                        if (k == colsToDraw - 1) {
                            index -= mapWidth;
                        }
                    }
                }
            }
        }

        // These record the window now held in the buffer; setTile and animateWater rely on them to
        // draw into the right cells.
        viewCol = tileX;
        viewRow = tileY;
        int shiftX = scrollX - offX;
        int shiftY = scrollY - offY;
        int srcX = shiftX % bufferImages[0].getWidth();
        int srcY = shiftY % bufferImages[0].getHeight();

        // Four copies of the buffer, offset by its width and height, make the wrapped ring look
        // seamless. With scrollX 245 (tileX 14, offX 7, srcX 34), copies land at x -41 and 163, so
        // column 14 starts at screen x -7.
        graphics.drawImage(bufferImages[0], screenX - offX - srcX, screenY - offY - srcY, 20);
        graphics.drawImage(bufferImages[0], screenX - offX - srcX, screenY - offY - srcY + bufferImages[0].getHeight(), 20);
        graphics.drawImage(bufferImages[0], screenX - offX - srcX + bufferImages[0].getWidth(), screenY - offY - srcY, 20);
        graphics.drawImage(bufferImages[0], screenX - offX - srcX + bufferImages[0].getWidth(), screenY - offY - srcY + bufferImages[0].getHeight(), 20);
    }

    /**
     * Draws a block of cells starting at map cell (col, row) to buffer pixel (startX, startY). A
     * block that runs one cell past the right or bottom map edge is cut by one, and a tile whose
     * read or draw throws is skipped.
     */
    private void paintTileBlock(Graphics graphics, int startX, int startY, int col, int row, int columns, int rows) {
        if (col + columns > mapWidth) {
            columns--;
        }
        if (row + rows > mapHeight) {
            rows--;
        }
        int drawY = startY;
        int index = col + row * mapWidth;
        for (int j = 0; j < rows; j++) {
            int drawX = startX;
            int tileIdx = index;
            for (int k = 0; k < columns; tileIdx++, k++) {
                try {
                    byte tile = tiles[tileIdx];
                    graphics.drawImage(tileImages[tile], drawX, drawY, 20);
                    drawX += 17;
                } catch (Exception e) {
                }
            }
            drawY += 13;
            index += mapWidth;
        }
    }

    private void paintEvents(Graphics graphics) {
        // Events are drawn in queue order, so higher rows are drawn first and later events overlap
        // earlier ones.
        for (int i = 0; i < eventQueue.length / 3; i++) {
            if (eventQueue[i * 3] < 0) {
                break;
            }
            int type = eventQueue[i * 3];
            int index = eventQueue[i * 3 + 1];
            int row = eventQueue[i * 3 + 2];
            int viewX = getScrollX();
            int viewY = getScrollY();
            // Events outside the visible rows, from scrollY / 13 to 17 rows below it, are skipped.
            if (row < viewY / 13 || row > viewY / 13 + 16 + 1) {
                continue;
            }
            switch (type) {
                case KIND_PLAYER:
                    // The exit is staggered: players[0] shows the overlay burst from 1500 ms,
                    // loses its sprite at 1600 ms and is skipped from 1700 ms; players[1] does the
                    // same 500 ms later.
                    if ((endTimer > 1700 && index == 0) || (endTimer > 2200 && index == 1)) {
                        break;
                    }
                    // For 1000 ms after a switch, a sprite is drawn under the active player; it
                    // shows up to 500 ms and from 800 ms on, so it blinks once.
                    if (cameraMoving && index == activePlayer && (cameraTimer <= 500 || cameraTimer >= 800)) {
                        int x = players[index].getCellX() * 17 + players[index].getOffsetX() - viewX - 2;
                        int y = players[index].getCellY() * 13 + players[index].getOffsetY() - viewY + 0;
                        setClip(graphics, x, y, 20, 16);
                        graphics.drawImage(spriteImage, x - 9, y, 20);
                    }
                    if (!ending || (endTimer < 1600 && index == 0) || (endTimer < 2100 && index == 1)) {
                        players[index].paint(graphics);
                    }
                    if (ending && ((endTimer > 1500 && index == 0) || (endTimer > 2000 && index == 1))) {
                        int x = players[index].getCellX() * 17 + players[index].getOffsetX() - viewX;
                        int y = players[index].getCellY() * 13 + players[index].getOffsetY() - viewY;
                        int bx = x - 4;
                        int by = y - 16;
                        setClip(graphics, bx, by, 25, 25);
                        graphics.drawImage(overlayImage, bx - 25, by, 20);
                        x++;
                        y -= 11;
                        setClip(graphics, x, y, 15, 15);
                        graphics.drawImage(overlayImage, x - 50, y, 20);
                    }
                    break;

                case KIND_ENEMY:
                    // Unpacks the group and slot index packed by moveObjects and the enemy groups.
                    enemies[index >> 16].paintSlot(graphics, index & '\uFFFF');
                    break;

                case KIND_BLOCK:
                    paintObject(graphics, index);
                    break;

                case KIND_STONE:
                    paintSpawn(graphics, index);
                    break;

                case KIND_PHONE:
                    paintSwitch(graphics, index);
                    break;

                case KIND_CRYSTAL:
                    paintGoal(graphics);
                    break;

                case KIND_SHOT:
                    players[0].paintShot(graphics);
                    break;
            }
        }

    }

    private void paintGoal(Graphics graphics) {
        // The goal disappears 1200 ms into the exit animation.
        if (endTimer > 1200) {
            return;
        }
        int gx = goalX * 17 + 0;
        int gy = goalY * 13 - 11;
        int dx = gx - scrollX;
        int dy = gy - scrollY;

        // The pointer image has three 17 px frames. It shows frame 0 at rest, frame 2 while
        // players[0] waits, frame 1 while players[1] waits, and alternates frames 1 and 2 every
        // 200 ms during the ending.
        if (dx > -17 && dx < 176 && dy > -21 && dy < 208) {
            setClip(graphics, dx, dy, 17, 21);

            if (ending) {
                if (animFrame % 4 < 2) {
                    dx -= 17;
                } else {
                    dx -= 34;
                }
            } else if (pressed0) {
                dx -= 34;
            } else if (pressed1) {
                dx -= 17;
            }
            graphics.drawImage(pointerImage, dx, dy, 20);
        }

        if (pressed0 || pressed1 || ending) {
            int ox = goalX * 17 - scrollX;
            int oy = goalY * 13 - scrollY;

            // During the ending the large overlay blinks with animFrame until 1000 ms and then
            // stays on, and the small overlay is added after 1000 ms.
            if (ending) {
                if (animFrame % 2 == 0 || endTimer > 1000) {
                    int bx = ox - 4;
                    int by = oy - 13;
                    setClip(graphics, bx, by, 25, 25);
                    graphics.drawImage(overlayImage, bx - 25, by, 20);
                }
                if (endTimer > 1000) {
                    ox++;
                    oy -= 8;
                    setClip(graphics, ox, oy, 15, 15);
                    graphics.drawImage(overlayImage, ox - 50, oy, 20);
                }
                return;
            }
            // Otherwise a small sparkle moves through five positions as animFrame cycles, and it
            // is hidden on frames 1, 3 and 6.
            switch (animFrame) {
                case 0:
                    ox += 3;
                    oy -= 4;
                    break;

                case 1:
                    return;

                case 2:
                    ox -= 5;
                    oy -= 9;
                    break;

                case 3:
                    return;

                case 4:
                    ox -= 3;
                    oy -= 7;
                    break;

                case 5:
                    ox++;
                    oy -= 13;
                    break;

                case 6:
                    return;

                case 7:
                    ox--;
                    oy -= 12;
                    break;
            }

            if (ox > -15 && ox < 176 && oy > -15 && oy < 208) {
                setClip(graphics, ox, oy, 15, 15);
                graphics.drawImage(overlayImage, ox - 50, oy, 20);
            }
        }
    }

    private void paintObject(Graphics graphics, int index) {
        int slot = index;
        int state = objectSlots[slot * 6];
        if (state < 0) {
            return;
        }
        int px = objectSlots[slot * 6 + 1];
        int py = objectSlots[slot * 6 + 2];
        int dx = px - scrollX;
        int dy = py - scrollY;
        // State 10 draws a 25 by 25 overlay frame, shifted 4 px left and 6 px up from the object's
        // cell.
        if (state == 10) {
            dx -= 4;
            dy -= 6;
            if (dx > -25 && dx < 176 && dy > -25 && dy < 208) {
                setClip(graphics, dx, dy, 25, 25);
                graphics.drawImage(overlayImage, dx - 25, dy, 20);
            }
        } else if (state >= 2 && state <= 5) {
            dx++;
            dy -= 4;
            int frame = 0;
            switch (state) {
                case 2:
                    frame = 0;
                    break;
                case 3:
                    frame = 1;
                    break;
                case 4:
                    frame = 2;
                    break;
                case 5:
                    frame = 3;
                    break;
            }
            if (dx > -15 && dx < 176 && dy > -16 && dy < 208) {
                setClip(graphics, dx, dy, 15, 16);
                dx -= 15;
                graphics.drawImage(enemyImages[0], dx, dy - frame * 16, 20);
            }
        } else {
            // Other states show the tier by lifetime. Columns start at x 59 of spriteImage and are
            // 15 px apart; 15000 ms is tier 1, so x 74.
            int tier;
            int timerVal = objectSlots[slot * 6 + 5];
            if (timerVal < 10000) {
                tier = 2;
            } else if (timerVal < 20000) {
                tier = 1;
            } else {
                tier = 0;
            }
            dx++;
            dy -= 4;
            if (dx > -15 && dx < 176 && dy > -16 && dy < 208) {
                setClip(graphics, dx, dy, 15, 16);
                graphics.drawImage(spriteImage, dx - tier * 15 - 59, dy, 20);
            }
        }
        // States 6 to 9 also get a 15 by 15 overlay on top.
        if (state >= 6 && state <= 9) {
            int objX = objectSlots[slot * 6 + 1];
            int objY = objectSlots[slot * 6 + 2];
            int dx2 = objX - scrollX;
            int dy2 = objY - scrollY;
            dx2++;
            dy2 -= 3;
            if (dx2 > -15 && dx2 < 176 && dy2 > -15 && dy2 < 208) {
                setClip(graphics, dx2, dy2, 15, 15);
                graphics.drawImage(overlayImage, dx2 - 50, dy2, 20);
            }
        }
    }

    private void paintSpawn(Graphics graphics, int index) {
        int spawnX;
        int spawnY;
        // Indexes below 6 are markers and 6 and up are spawn points, as set by selectCell and
        // readLevel.
        if (index < 6) {
            spawnX = markers[index * 2];
            spawnY = markers[index * 2 + 1];
        } else {
            index -= 6;
            spawnX = spawnPoints[index * 2];
            spawnY = spawnPoints[index * 2 + 1];
        }
        boolean selected = false;
        if ((spawnX == pendingX && spawnY == pendingY) || (spawnX == selectX && spawnY == selectY)) {
            selected = true;
        }
        int px = spawnX * 17 + 1;
        int py = spawnY * 13 - 5;
        int dx = px - scrollX;
        int dy = py - scrollY;
        if (dx <= -15 || dx >= 176 || dy <= -17 || dy >= 208) {
            return;
        }
        setClip(graphics, dx, dy, 15, 17);
        // A selected marker or spawn point uses the frame at x 29 of spriteImage; others use the
        // one 15 px further, at x 44.
        if (selected) {
        } else {
            dx -= 15;
        }
        graphics.drawImage(spriteImage, dx - 29, dy, 20);
    }

    private void paintSwitch(Graphics graphics, int index) {
        int switchIndex = index;
        int px = switches[switchIndex * 3] * 17 + 3;
        int py = switches[switchIndex * 3 + 1] * 13 - 13;
        int dx = px - scrollX;
        int dy = py - scrollY;
        int bob;
        // Uses the same diagonal phase as animateWater, so a switch bobs 2 px in step with tiles
        // 28 and 29 on its diagonal.
        if ((switches[switchIndex * 3] + waveOffset + switches[switchIndex * 3 + 1]) % 20 < 10) {
            bob = 0;
        } else {
            bob = 2;
        }

        int drawY = dy - bob;
        if (dx > -11 && dx < 176 && drawY > -18 && drawY < 208) {
            setClip(graphics, dx, drawY, 11, 18);
            graphics.drawImage(overlayImage, dx - 65, drawY, 20);
        }
    }

    private void setClip(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Returned by getTile outside the map; negative tiles block every isBlocked query.
     */
    private static final int TILE_INVISIBLE_WALL = -1;

    /**
     * Cell size in pixels, used to place block records; the rest of the class uses the literals 17
     * and 13.
     */
    private static final int SPRITE_WIDTH = 17;

    private static final int SPRITE_HEIGHT = 13;

    /**
     * Object slot states 6 and 7, set when a hit object starts moving. tickObjects turns 6 into 7
     * and frees 7 on its next pass.
     */
    private static final int GOAL_IDLE = 6;

    private static final int GOAL_ACTIVE = 7;

    /**
     * Draw event indexes for players[0] and players[1].
     */
    private static final int PLAYER_INITIAL = 0;

    private static final int PLAYER_SECONDARY = 1;

}
