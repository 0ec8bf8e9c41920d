import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Handles the level selection commands and loads the tile images.
 */
public class GameLogic implements CommandListener {

    /**
     * Several constants below share a value with another one (cellSize and cellSizeAlt, hudSize
     * and its twins). TileCursor reads them by name, so changing one leaves its twin unchanged.
     */
    public static final short cellNone = 0;
    public static final short cellMax = 29;
    public static final short typeMarker = 20;
    public static final short typeMarkerAlt = 20;
    public static final short stepOne = 1;

    public static final int timeoutMillis = 30000;

    public static final short spriteWidthSmall = 6;
    public static final short cellWidth = 17;
    /**
     * cellWidth (17) is the pixel width of a map column and cellHeight (13) the pixel height of a
     * map row; TileCursor multiplies cell coordinates by these two.
     */
    public static final short cellHeight = 13;
    public static final short trackWidth = 11;
    public static final short padSmall = 16;

    public static final short borderSize = 4;
    public static final short gapSmall = 4;
    public static final short labelWidth = 11;
    public static final short cellSize = 13;
    public static final short cellSizeAlt = 13;
    public static final short screenHeightAlt = 134;
    public static final short iconPad = 4;
    public static final short gapTiny = 4;
    public static final short barHeight = 15;
    /**
     * rowHeight has the same value as cellHeight and is used as the starting vertical offset of a
     * one-row slide.
     */
    public static final short rowHeight = 13;
    /**
     * halfColumn and halfRow convert pixel offsets of moving objects into whole cells by
     * integer division in TileCursor.
     */
    public static final short halfColumn = 9;
    public static final short moveDelay = 20;
    public static final short spriteLift = 16;
    public static final short offsetNegTwo = -2;
    public static final short offsetZero = 0;
    public static final short frameLen = 15;
    public static final short screenMargin = 25;
    public static final short stepSize = 1;
    public static final short offsetNegSixteen = -16;
    public static final short bodyPad = 15;
    public static final short itemHeight = 16;
    public static final short topMargin = 29;
    public static final short panelWidth = 32;
    public static final short boxSize = 17;
    public static final short maxSteps = 23;
    public static final short colorIndex = 24;
    public static final short fontHeight = 31;
    public static final short stepAlt = 1;
    public static final short offsetNegFour = -4;
    public static final short offsetNegSix = -6;
    public static final short offsetNegTwentyOne = -21;
    public static final short idleTicks = 0;
    public static final short offsetNegFifteen = -15;
    public static final short offsetNegThree = -3;
    public static final short offsetNegTwentyFour = -24;
    public static final short mapSpan = 59;
    public static final short indexOne = 1;
    public static final short offsetNegFourY = -4;
    public static final short pickRadius = 15;
    public static final short pickOffset = 16;
    public static final short shadeSize = 8;
    public static final short sideLength = 29;
    public static final short flagOne = 1;
    public static final short offsetNegFive = -5;
    public static final short rowSpan = 15;
    public static final short cornerSize = 17;
    public static final short scrollMax = 65;
    public static final short tileStep = 3;
    public static final short offsetNegThirteen = -13;
    public static final short widthSmall = 11;
    public static final short heightSmall = 18;
    public static final short screenWidthLarge = 162;
    public static final short thumbSize = 84;
    public static final short dotSize = 7;
    public static final short barWidth = 80;
    public static final short markerSize = 11;
    public static final short rowCount = 39;
    public static final short columnCount = 40;
    public static final short fontSize = 12;
    public static final short spacer = 7;
    public static final short lineGap = 12;
    public static final short lineGapAlt = 12;
    public static final short screenWidthLargeAlt = 162;
    public static final short spanLarge = 110;

    public static final short halfRow = 7;
    public static final short panelSpan = 48;
    public static final short zeroOffset = 0;
    public static final short offsetNegEleven = -11;
    public static final short stepAlt2 = 17;
    public static final short viewLimit = 21;
    public static final short effectWidth = 25;
    public static final short effectHeight = 25;
    public static final short frameSize = 9;
    public static final short framePad = 9;
    public static final short selectIndex = 5;
    public static final short levelIndex = 2;
    public static final short levelCount = 10;
    public static final short offsetNegThreeAlt = -3;
    public static final short pageIndex = 13;
    public static final short zeroIndex = 0;
    public static final short zeroFlag = 0;
    public static final short zeroAlt = 0;
    public static final short gridSmall = 9;
    public static final short gridMid = 7;
    public static final short itemCap = 100;
    public static final short itemLimit = 120;
    public static final short hudSize = 25;
    public static final short hudSizeAlt = 25;
    public static final short hudSizeTwo = 25;
    public static final short offsetNegFourZ = -4;
    public static final short offsetNegSixteenZ = -16;
    public static final short offsetNegFourW = -4;
    public static final short offsetNegThirteenW = -13;
    public static final short offsetNegFourV = -4;
    public static final short offsetNegSixU = -6;
    public static final short offsetNegFourU = -4;
    public static final short offsetNegTen = -10;
    public static final short scoreLimit = 50;
    public static final short hintSize = 15;
    public static final short hintSizeAlt = 15;
    public static final short flagTwo = 1;
    public static final short offsetNegElevenAlt = -11;
    public static final short flagThree = 1;
    public static final short offsetNegEight = -8;
    public static final short flagFour = 1;
    public static final short offsetNegThreeAlt2 = -3;
    public static final short gridLarge = 16;
    public static final short gridLargest = 80;
    public static final short labelHeight = 13;
    public static final short titleSize = 28;
    public static final short padLarge = 4;

    public static final short lineCount = 2;
    public static final short speedLimit = 70;
    public static final short maxLength = 35;
    public static final short maxLengthAlt = 35;
    public static final short maxLengthTwo = 35;

    private GameScreen game;  // The game screen

    /**
     * Sets the game screen.
     * 
     * @param g The game screen
     */
    public void setGame(GameScreen g) {
        // commandAction dereferences game without a check, so this must be called before any
        // command can arrive.
        game = g;
    }

    /**
     * Creates an array of tile images.
     * 
     * @param game The game screen
     * @return An array of images
     * @throws java.lang.Exception
     */
    public Image[] loadTiles(GameScreen game) throws Exception {
        Image im = Image.createImage("/tiles.png");
        // The strip holds 36 tiles, each 17 by 13 pixels, the same cell size TileCursor uses
        // through cellWidth and cellHeight. Image.createImage throws if the resource is missing,
        // and the exception goes to the caller.
        return splitImage(im, 0, 36, 17, 13);
    }

    /**
     * Splits a tile strip and creates an array of images.
     * 
     * @param im Image to split
     * @param start The pixel offset of the first tile
     * @param quantity Number of tiles to split
     * @param w Tile image width
     * @param h Tile image height
     * @return An array of images
     */
    public Image[] splitImage(Image im, int start, int quantity, int w, int h) {
        // start is a pixel position counted backwards: each tile is drawn with the strip shifted
        // left and up so only the wanted tile falls inside the w by h image.
        Image[] imgs = new Image[quantity];
        int x, y;

        for (int i = 0; i < quantity; i++) {
            imgs[i] = Image.createImage(w, h);
            // With start already negative, % and / both round toward zero and give negative
            // offsets. For example, if the strip were 68 pixels wide and w were 17, the fifth tile
            // has start -85, giving x = -17 and y = -1 * 13 = -13, the second tile of the second
            // row.
            x = start % im.getWidth();
            y = (start / im.getWidth() * h);
            imgs[i].getGraphics().drawImage(im, x, y, Graphics.LEFT | Graphics.TOP);
            // Stepping backwards by one tile width moves the source window one tile to the right.
            start -= w;
        }

        return imgs;
    }

    /**
     * Called by the system to respond to actions on commands.
     * 
     * @param c The command to respond to
     * @param d The Displayable object on which the command occurred
     */
    public void commandAction(Command c, Displayable d) {
        // Commands for the level select screen
        if ((d == game.getLevelList() && c == List.SELECT_COMMAND)
                || c == game.getLevelCommand()) {
            // The level command takes priority: it finishes the game even when it is fired on the
            // level list; any other select on the list starts the highlighted level.
            if (c != game.getLevelCommand()) {
                game.startLevel(game.getLevelList().getSelectedIndex());
            } else {
                game.markFinished();
            }
        }
    }
}
