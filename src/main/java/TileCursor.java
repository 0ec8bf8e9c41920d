import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controls a player character
 */
public class TileCursor {

    public static final int TYPE_DAN = 20;
    public static final int TYPE_GARY = 21;

    /**
     * The lives left on the loaded island, shared by both bears.
     */
    private static int lives = 0;

    /** The game screen */
    private GameScreen screen;

    /** The board (level) representation */
    private Board level;

    /** The player character type */
    private int type;

    /** The cell column */
    private int cellX;

    /** The cell row */
    private int cellY;

    /** The horizontal offset in pixels */
    private int offsetX;

    /** The vertical offset in pixels */
    private int offsetY;

    /** The direction */
    private int direction;

    /** The character sprite sheet */
    private Image spriteSheet;

    /** The shot image */
    private Image shotImage;

    /** The effects image */
    private Image effectsImage;

    /** The sprite frame width */
    private int frameWidth;

    /** The sprite frame height */
    private int frameHeight;

    /** Shot state: x, y, direction and remaining steps */
    private int[] shot;

    /** If currently moving */
    private boolean moving;

    /** If a forced move is in progress */
    private boolean pendingMove;

    /** If the standing frame should be shown */
    private boolean standing;

    /** The direction of the forced move */
    private int pendingDirection;

    /** The system time of the last direction change or push */
    private long lastMoveTime;

    /** The animation frame */
    private int frame;

    /** Keeps track of frame changes */
    private int frameTick;

    /** If the cursor should be flashing */
    private boolean flashing;

    /** The time since flashing started */
    private int flashTime;

    /** The current flash frame */
    private int flashFrame;

    /** If the muzzle flash is shown */
    private boolean muzzleShown;

    /** Timer for the muzzle flash */
    private int muzzleTime;

    /** If the shot impact is shown */
    private boolean impactShown;

    /** Timer for the shot impact */
    private int impactTime;

    /** If the explosion is shown */
    private boolean explosionShown;

    /** Timer for the explosion */
    private int explosionTime;

    /** Column of the explosion */
    private int explosionX;

    /** Row of the explosion */
    private int explosionY;

    /**
     * Gets the lives left on the loaded island.
     * @return The lives left
     */
    public static int getLives() {
        return TileCursor.lives;
    }

    /**
     * Sets the lives left on the loaded island.
     * @param value The lives left
     */
    public static void setLives(int value) {
        TileCursor.lives = value;
    }

    /**
     * Constructs a tile character.
     * 
     * @param c The game screen
     * @param l The board representation
     * @param type Character type
     * @param bImg The character sprite sheet
     * @param mImg The shot image
     * @param hImg The effects image
     */
    public TileCursor(GameScreen c, Board l, int type, Image bImg, Image mImg, Image hImg) {
        screen = c;
        level = l;
        this.type = type;
        spriteSheet = bImg;
        // Size of one sprite frame. The sheet is laid out with one column per animation frame and
        // one row per direction.
        frameWidth = 15;
        frameHeight = 25;

        // Only Dan gets the shot and effect images and the shot array, so any code that touches
        // shot must make sure the cursor is Dan.
        if (type == TYPE_DAN) {
            shotImage = mImg;
            effectsImage = hImg;
            shot = new int[4];
        }
    }

    /**
     * Resets all counters and statuses.
     */
    public void reset() {
        // -1 marks a cursor that is not on the map; moveShot skips the second player while its
        // column is negative.
        this.cellX = -1;
        this.cellY = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.direction = 0;

        // reset the shot
        if (this.type == TYPE_DAN) {
            // A negative step count means no shot is in flight.
            shot[3] = -1;
        }

        this.moving = false;
        this.standing = true;
        this.pendingMove = false;
        // Starting the clock here makes the first push or move wait the same 100 ms as after a
        // turn.
        this.lastMoveTime = System.currentTimeMillis();

        frame = 0;
        frameTick = 0;

        this.flashing = false;
        this.flashTime = 0;
        this.flashFrame = 0;
        this.muzzleShown = false;
        this.muzzleTime = 0;
        this.impactShown = false;
        this.impactTime = 0;
        this.explosionShown = false;
        this.explosionTime = 0;
    }

    /**
     * Gets the current map column of the tile.
     * 
     * @return The column
     */
    public int getCellX() {
        return cellX;
    }

    /**
     * Gets the current map row of the tile.
     * 
     * @return The row
     */
    public int getCellY() {
        return cellY;
    }

    /**
     * Gets the current tile horizontal offset.
     * 
     * @return The horizontal offset in pixels
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Gets the current tile vertical offset.
     * 
     * @return The vertical offset in pixels
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Sets the map position of the tile.
     * 
     * @param x Column
     * @param y Row
     */
    public void setCell(int x, int y) {
        cellX = x;
        cellY = y;
    }

    /**
     * The bear is hit and loses a life.
     * @return true if a life was taken, otherwise false.
     */
    public boolean takeHit() {
        // While flashing, the hit is refused and no life is taken.
        if (flashing) {
            return false;
        }

        // decrease lives by 1
        lives--;

        // check for game over condition
        if (lives < 1) {
            // The end screen is requested when the lives fall below 1, but the hit still counts
            // and flashing still starts.
            screen.showEndScreen(0);
        }

        // start flashing
        flashing = true;

        return true;
    }

    /**
     * Turns the tile to the given direction; the same direction again
     * pushes or moves the tile.
     * 
     * @param dir The direction to move to (0 to 3)
     */
    public void tryMove(int dir) {
        // A move or slide in progress is finished before any new input is taken.
        if (moving || pendingMove) {
            return;
        }

        // The first press in a new direction only turns the cursor. A press in the same direction
        // acts only after 100 ms have passed since that turn or the last push.
        if (this.direction != dir) {
            lastMoveTime = System.currentTimeMillis();
            this.direction = dir;
            return;
        }

        if ((System.currentTimeMillis() - lastMoveTime) < 100L) {
            return;
        }

        int x = cellX;
        int y = cellY;
        int offX = 0;
        int offY = 0;

        switch (dir) {
            case 0:
                y++;
                // The cursor moves into the next cell at once and starts drawn one row back;
                // advanceAnimation slides it 4 pixels per update, so a vertical move of 13 takes 4
                // updates (-9, -5, -1, then 3 and done).
                offY = -GameLogic.rowHeight;

                // If the slot ahead can be pushed, the pushes continue down the line until one
                // fails, and the cursor itself stays in place.
                if (level.moveSlot(x, y, dir, false)) {
                    while (level.moveSlot(x, ++y, dir, false));
                    lastMoveTime = System.currentTimeMillis();
                    this.standing = true;
                    return;
                }
                break;

            case 1:
                y--;
                offY = GameLogic.rowHeight;

                if (level.moveSlot(x, y, dir, false)) {
                    while (level.moveSlot(x, --y, dir, false));
                    lastMoveTime = System.currentTimeMillis();
                    this.standing = true;
                    return;
                }
                break;

            case 2:
                x++;
                offX = -GameLogic.cellWidth;

                if (level.moveSlot(x, y, dir, false)) {
                    while (level.moveSlot(++x, y, dir, false));
                    lastMoveTime = System.currentTimeMillis();
                    this.standing = true;
                    return;
                }
                break;

            case 3:
                x--;
                offX = GameLogic.cellWidth;

                if (level.moveSlot(x, y, dir, false)) {
                    while (level.moveSlot(--x, y, dir, false));
                    lastMoveTime = System.currentTimeMillis();
                    this.standing = true;
                    return;
                }
                break;

            default:
                break;
        }

        // A blocked target cancels the move and only shows the standing frame.
        if (level.isBlocked(Board.KIND_PLAYER, x, y)) {
            this.standing = true;
            return;
        }

        this.cellX = x;
        this.cellY = y;
        this.offsetX = offX;
        this.offsetY = offY;
        // Clearing standing makes advanceAnimation cycle the walking frames while moving is set.
        this.standing = false;
        this.moving = true;

        byte tile = level.getTile(x, y);

        // tiles 28 and 29 are collected on entry
        if ((tile == 28) || (tile == 29)) {
            level.setTile(x, y, (byte) 9);
            screen.addCoin();
        }

    }

    /**
     * Moves the tile in the given direction without turning it.
     * 
     * @param dir The direction to move to (0 to 3)
     */
    public void queueMove(int dir) {
        // Unlike tryMove this keeps the facing direction, waits for no delay and pushes nothing.
        if (this.moving || this.pendingMove) {
            return;
        }

        int x = cellX;
        int y = cellY;
        int offX = 0;
        int offY = 0;

        switch (dir) {
            case 0:
                y++;
                offY = -GameLogic.rowHeight;
                break;

            case 1:
                y--;
                offY = GameLogic.rowHeight;
                break;

            case 2:
                x++;
                offX = -GameLogic.cellWidth;
                break;

            case 3:
                x--;
                offX = GameLogic.cellWidth;
                break;

            default:
                break;
        }

        if (level.isBlocked(Board.KIND_PLAYER, x, y)) {
            return;
        }

        this.cellX = x;
        this.cellY = y;
        this.offsetX = offX;
        this.offsetY = offY;
        // advanceAnimation slides along pendingDirection rather than direction, so the sprite
        // keeps facing the way it did.
        this.pendingDirection = dir;
        this.pendingMove = true;
        // With pendingMove set but moving clear, standing true keeps the standing frame for the
        // whole slide.
        this.standing = true;

        byte tile = level.getTile(x, y);

        if ((tile == 28) || (tile == 29)) {
            level.setTile(x, y, (byte) 9);
            screen.addCoin();
        }

    }

    /**
     * Sets the standing flag.
     */
    public void markStanding() {
        this.standing = true;
    }

    /**
     * Acts in the facing direction: pushes slots if possible, otherwise
     * fires a shot (Dan) or selects the cell ahead (Gary).
     */
    public void act() {
        int x = cellX;
        int y = cellY;

        switch (direction) {

            case 0:
                // The coordinates are advanced before each call, so the first push tries the
                // adjacent cell. Gary's case therefore rebuilds the target cell from cellX and
                // cellY.
                if (level.moveSlot(x, ++y, 0, false)) {
                    while (level.moveSlot(x, ++y, 0, false));
                    return;
                }
                break;

            case 1:
                if (level.moveSlot(x, --y, 1, false)) {
                    while (level.moveSlot(x, --y, 1, false));
                    return;
                }
                break;

            case 2:
                if (level.moveSlot(++x, y, 2, false)) {
                    while (level.moveSlot(++x, y, 2, false));
                    return;
                }
                break;

            case 3:
                if (level.moveSlot(--x, y, 3, false)) {
                    while (level.moveSlot(--x, y, 3, false));
                    return;
                }
                break;

            default:
                break;
        }

        switch (type) {
            case TYPE_DAN:
                // Only one shot at a time: no new shot while one is in flight or its impact or
                // explosion is still shown.
                if (shot[3] >= 0 || impactShown || explosionShown) {
                    break;
                }

                shot[2] = direction;
                // Seven remaining steps; moveShot moves 9 pixels per update before counting
                // down, so a shot travels at most 8 steps, 72 pixels.
                shot[3] = 7;

                switch (direction) {
                    case 0:
                        // These offsets from the cell's pixel position are the same muzzle points
                        // paint uses for the flash.
                        shot[0] = (cellX * GameLogic.cellWidth) + offsetX + 5;
                        shot[1] = (cellY * GameLogic.cellHeight) + offsetY + 2;
                        break;

                    case 1:
                        shot[0] = (cellX * GameLogic.cellWidth) + offsetX + 10;
                        shot[1] = (cellY * GameLogic.cellHeight) + offsetY - 3;
                        break;

                    case 2:
                        shot[0] = (cellX * GameLogic.cellWidth) + offsetX + 13;
                        shot[1] = (cellY * GameLogic.cellHeight) + offsetY + 0;
                        break;

                    case 3:
                        shot[0] = (cellX * GameLogic.cellWidth) + offsetX + 0;
                        shot[1] = (cellY * GameLogic.cellHeight) + offsetY + 0;
                        break;
                }

                muzzleShown = true;
                // The event is keyed by the shot's current map row; moveShot moves it when the
                // row changes and the timers remove it.
                level.queueEvent(Board.KIND_SHOT, 0, shot[1] / GameLogic.cellHeight);
                break;

            case TYPE_GARY:
                switch (direction) {
                    case 0:
                        x = cellX;
                        y = cellY + 1;
                        break;

                    case 1:
                        x = cellX;
                        y = cellY - 1;
                        break;

                    case 2:
                        x = cellX + 1;
                        y = cellY;
                        break;

                    case 3:
                        x = cellX - 1;
                        y = cellY;
                        break;
                }

                level.selectCell(x, y);
                break;
        }
    }

    /**
     * Updates internal values.
     * 
     * @param delta Milliseconds passed from last update
     */
    public void update(int delta) {

        // process flashing
        if (flashing) {
            // flashFrame alternates 0 and 1 each update, and paint hides the sprite on 0, giving a
            // blink until more than 3500 ms have built up.
            flashFrame = ++flashFrame % 2;
            flashTime += delta;

            if (flashTime > 3500) {
                flashing = false;
                flashTime = 0;
                flashFrame = 0;
            }
        }

        // muzzle flash
        if (muzzleShown) {
            muzzleTime += delta;

            // The muzzle flash and the impact last just over 150 ms and the explosion just over
            // 200 ms; the last two also remove the shot's row event.
            if (muzzleTime > 150) {
                muzzleShown = false;
                muzzleTime = 0;
            }
        }

        // shot impact
        if (impactShown) {
            impactTime += delta;

            if (impactTime > 150) {
                impactShown = false;
                impactTime = 0;
                level.removeEvent(Board.KIND_SHOT, 0);
            }
        }

        // explosion
        if (explosionShown) {
            explosionTime += delta;

            if (explosionTime > 200) {
                explosionShown = false;
                explosionTime = 0;
                level.removeEvent(Board.KIND_SHOT, 0);
            }
        }
        // Animation runs before the shot moves, so a shot is tested against this update's
        // positions.
        advanceAnimation();

        if ((type == TYPE_DAN) && (shot[3] >= 0)) {
            moveShot();
        }
    }

    /**
     * Updates the tile state and animation.
     */
    private void advanceAnimation() {
        boolean cancelMotion = false;

        if (moving || pendingMove) {
            int dir = direction;

            if (pendingMove) {
                dir = pendingDirection;
            }

            switch (dir) {
                case 0:
                    // Each update slides 4 pixels toward offset 0; overshooting by up to 3 pixels
                    // is fixed by resetting the offsets to 0 on arrival.
                    offsetY += 4;

                    if (offsetY >= 0) {
                        cancelMotion = true;
                    }
                    break;

                case 1:
                    offsetY -= 4;

                    if (offsetY <= 0) {
                        cancelMotion = true;
                    }
                    break;

                case 2:
                    offsetX += 4;

                    if (offsetX >= 0) {
                        cancelMotion = true;
                    }
                    break;

                case 3:
                    offsetX -= 4;

                    if (offsetX <= 0) {
                        cancelMotion = true;
                    }
                    break;

                default:
                    break;
            }
        }

        if (cancelMotion) {
            this.moving = false;
            this.pendingMove = false;
            this.offsetX = 0;
            this.offsetY = 0;
            // The board is told of the arrival only once the slide has ended, with the offsets
            // already zero.
            level.updatePressed(type, cellX, cellY);
            if (level.startSwitchSequence(cellX, cellY)) {
                this.standing = true;
            }
        }

        if (this.moving || !standing) {
            // frameTick counts 0 to 3, so the walk frames run 1, 1, 2, 2.
            frameTick = ++frameTick % 4;

            if (frameTick < 2) {
                frame = 1;
            } else {
                frame = 2;
            }
        } else {
            frame = 0;
            frameTick = 0;
        }
    }

    /**
     * Advances the shot and checks what it hits.
     */
    private void moveShot() {
        // The cell before and the cell after this step are both tested against targets. A step of
        // 9 pixels is smaller than either cell side, so it never crosses more than one cell.
        int cellX1 = shot[0] / GameLogic.cellWidth;
        int cellY1 = shot[1] / GameLogic.cellHeight;

        switch (shot[2]) {
            case 0:
                shot[1] += 9;
                break;
            case 1:
                shot[1] -= 9;
                break;
            case 2:
                shot[0] += 9;
                break;
            case 3:
                shot[0] -= 9;
                break;
        }

        int cellX2 = shot[0] / GameLogic.cellWidth;
        int cellY2 = shot[1] / GameLogic.cellHeight;

        if (cellY2 != cellY1) {
            level.replaceEvent(Board.KIND_SHOT, 0, cellY2);
        }

        // The wall test uses the cell the shot was in before this step.
        if (level.isBlocked(Board.KIND_SHOT, cellX1, cellY1)) {
            shot[3] = -1;

            if ((shot[2] == 2) || (shot[2] == 3)) {
                // The impact is placed 8 pixels into the column or 6 pixels into the row of the
                // blocking cell.
                shot[0] = (cellX1 * GameLogic.cellWidth) + 8;
            } else {
                shot[1] = (cellY1 * GameLogic.cellHeight) + 6;
            }

            impactShown = true;
            return;
        }

        SlotGroup[] enemies = level.getEnemies();

        int enemyType;
        Projectile[] projectiles;

        int cursorX, cursorY;
        int offX, offY;
        int intOffX, intOffY;

        for (int i = 0; i < enemies.length; i++) {
            enemyType = enemies[i].getType();
            projectiles = enemies[i].getSlots();

            for (int j = 0; j < projectiles.length; j++) {

                // calculate cursor position
                cursorX = projectiles[j].getCellX();
                cursorY = projectiles[j].getCellY();
                offX = projectiles[j].getOffsetX();
                offY = projectiles[j].getOffsetY();
                // Division truncates toward zero, so a slot sliding in from the next column counts
                // as the column it left until it is within 8 pixels; an offset of -13 gives -1, an
                // offset of -8 gives 0.
                intOffX = offX / GameLogic.halfColumn;
                intOffY = offY / GameLogic.halfRow;
                cursorX += intOffX;
                cursorY += intOffY;

                if (((cursorX == cellX1) && (cursorY == cellY1))
                        || ((cursorX == cellX2) && (cursorY == cellY2))) {
                    shot[3] = -1;

                    // Type 30 slots are destroyed and replaced by an explosion; any other slot is
                    // only reset and shows an impact.
                    if (enemyType == 30) {
                        projectiles[j].setCell(-1, -1);
                        // The event key packs the enemy index in the high 16 bits and the slot
                        // index in the low 16 bits.
                        level.removeEvent(Board.KIND_ENEMY, (i << 16) | j);
                        level.addObject(0, cursorX * GameLogic.cellWidth,
                                cursorY * GameLogic.cellHeight, -1, i);
                        explosionX = cursorX;
                        explosionY = cursorY;
                        explosionShown = true;
                    } else {
                        projectiles[j].reset();

                        if ((shot[2] == 2) || (shot[2] == 3)) {
                            shot[0] = (projectiles[j].getCellX() * GameLogic.cellWidth)
                                    + projectiles[j].getOffsetX() + 8;
                        } else {
                            shot[1] = (projectiles[j].getCellY() * GameLogic.cellHeight)
                                    + projectiles[j].getOffsetY();
                        }

                        impactShown = true;
                    }

                    return;
                }
            }
        }

        // Index 1 is the second player; getPlayers must return at least two cursors.
        TileCursor[] tiles = level.getPlayers();

        cursorX = tiles[1].getCellX();
        cursorY = tiles[1].getCellY();

        if (cursorX >= 0) {
            offX = tiles[1].getOffsetX();
            offY = tiles[1].getOffsetY();
            intOffX = offX / GameLogic.halfColumn;
            intOffY = offY / GameLogic.halfRow;
            cursorX += intOffX;
            cursorY += intOffY;

            if (((cursorX == cellX1) && (cursorY == cellY1))
                    || ((cursorX == cellX2) && (cursorY == cellY2))) {
                shot[3] = -1;

                if ((shot[2] == 2) || (shot[2] == 3)) {
                    shot[0] = (tiles[1].getCellX() * GameLogic.cellWidth)
                            + tiles[1].getOffsetX() + 8;
                } else {
                    shot[1] = (tiles[1].getCellY() * GameLogic.cellHeight)
                            + tiles[1].getOffsetY();
                }

                impactShown = true;
                return;
            }
        }

        // The count goes down after moving, and running out shows an impact where the shot
        // stopped.
        shot[3]--;

        if (shot[3] < 0) {
            impactShown = true;
            return;
        }

        // A shot that leaves the map ends with no impact shown, and its row event goes with it.
        if ((shot[0] < 0) || (shot[0] >= (level.getMapWidth() * GameLogic.cellWidth))
                || (shot[1] < 0) || (shot[1] >= (level.getMapHeight() * GameLogic.cellHeight))) {
            shot[3] = -1;
            level.removeEvent(Board.KIND_SHOT, 0);
        }
    }

    /**
     * Sets the map offsets so that the tile would be centered on the screen.
     */
    public void centerView() {
        // The screen is taken as 176 by 208 pixels. The sprite is drawn 1 pixel right of and 16
        // pixels above its cell position, and the view centers that sprite; for cellX 10 and no
        // offset, x = 170 + 1 - 80 = 91.
        int x = (cellX * GameLogic.cellWidth) + offsetX + 1 - ((176 - frameWidth) / 2);
        int y = (cellY * GameLogic.cellHeight) + offsetY - GameLogic.spriteLift - ((208 - frameHeight) / 2);

        // The scroll is clamped so the view does not run past the map edges.
        if (x < 0) {
            x = 0;
        } else if (x > ((level.getMapWidth() * GameLogic.cellWidth) - 176)) {
            x = (level.getMapWidth() * GameLogic.cellWidth) - 176;
        }

        if (y < 0) {
            y = 0;
        } else if (y > ((level.getMapHeight() * GameLogic.cellHeight) - 208)) {
            y = (level.getMapHeight() * GameLogic.cellHeight) - 208;
        }

        level.setScroll(x, y);
    }

    /**
     * Draws the tile.
     * 
     * @param g The Graphics object to draw to
     */
    public void paint(Graphics g) {
        int x = (cellX * GameLogic.cellWidth) + offsetX - level.getScrollX();
        int y = (cellY * GameLogic.cellHeight) + offsetY - level.getScrollY();
        int spriteX = x + 1;
        int spriteY = y - GameLogic.spriteLift;
        boolean visible = true;

        // check if the sprite is inside the visible area
        if ((spriteX <= -frameWidth) || (spriteX >= 176) || (spriteY <= -frameHeight)
                || (spriteY >= 208)) {
            visible = false;
        }

        if (flashing && (flashFrame == 0)) {
            visible = false;
        }

        // facing direction 1 the sprite is drawn over the muzzle flash
        if (visible && (direction != 1)) {
            setClipRect(g, spriteX, spriteY, frameWidth, frameHeight);
            // Clipping to one frame and shifting the whole sheet selects the frame; frame 2 facing
            // 3 draws the sheet 30 pixels left and 75 pixels up.
            g.drawImage(spriteSheet, spriteX - (frame * frameWidth), spriteY - (direction
                    * frameHeight), Graphics.LEFT | Graphics.TOP);
        }

        if (muzzleShown) {
            switch (direction) {
                case 0:
                    x += 5;
                    y += 2;
                    break;

                case 1:
                    x += 10;
                    y -= 3;
                    break;

                case 2:
                    x += 13;
                    y += 0;
                    break;

                case 3:
                    x += 0;
                    y += 0;
                    break;
            }
            // Moves the 25 by 25 flash so it is centered on the muzzle point.
            x -= 12;
            y -= 12;

            setClipRect(g, x, y, GameLogic.effectWidth, GameLogic.effectHeight);
            g.drawImage(effectsImage, x, y, Graphics.LEFT | Graphics.TOP);
        }

        // Facing direction 1 the sprite is drawn last so it covers the flash.
        if (visible && (direction == 1)) {
            setClipRect(g, spriteX, spriteY, frameWidth, frameHeight);
            g.drawImage(spriteSheet, spriteX - (frame * frameWidth), spriteY - (direction
                    * frameHeight), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the shot, its impact or the explosion.
     * 
     * @param g The Graphics object to draw to
     */
    public void paintShot(Graphics g) {

        int x, y;

        if (impactShown) {
            // The effects image holds the flash at x 0, the explosion at x 25 and the 15 by 15
            // impact at x 50. Subtracting 7 centers the impact on the shot point.
            x = (shot[0] - level.getScrollX()) - 7;
            y = (shot[1] - level.getScrollY()) - 7;
            setClipRect(g, x, y, 15, 15);
            g.drawImage(effectsImage, x - 50, y, Graphics.LEFT | Graphics.TOP);
        } else if (explosionShown) {
            x = (explosionX * GameLogic.cellWidth) - level.getScrollX() - 4;
            y = (explosionY * GameLogic.cellHeight) - level.getScrollY() - 10;
            setClipRect(g, x, y, GameLogic.effectWidth, GameLogic.effectHeight);
            g.drawImage(effectsImage, x - 25, y, Graphics.LEFT | Graphics.TOP);
        } else {
            if ((type == TYPE_DAN) && (shot[3] >= 0)) {
                // Subtracting 4 centers the 9 by 9 shot on its point.
                x = shot[0] - level.getScrollX() - 4;
                y = shot[1] - level.getScrollY() - 4;
                setClipRect(g, x, y, GameLogic.halfColumn, GameLogic.halfColumn);
                g.drawImage(shotImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /*
     * Sizes area of graphics drawing 
     * param g = graphics, x = horizontal position, y = vertical position, w = width, h = height
     */
    private void setClipRect(Graphics g, int x, int y, int w, int h) {
        // The clip stays set after drawing, so later drawing on g must set its own clip.
        g.setClip(x, y, w, h);
    }
}
