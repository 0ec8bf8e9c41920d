import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy unit of a SlotGroup. It walks, one cell at a time, between its group's cell and the
 * far end the level gives, and turns back at either end or where its way is blocked; a drill (33)
 * is done at its far end instead.
 */
public class Projectile {

	private Board board;
	private SlotGroup group;
	private int index;
	private int type;

	/** The cell it stands on or last left; -1 when it is off the map */
	private int cellX;
	private int cellY;

	/** Pixels moved from the cell toward the next one, signed by direction */
	private int offsetX;
	private int offsetY;

	/** The direction, Board.DIR_* */
	private int direction;

	/** Heading toward the far end rather than back to the group's cell */
	private boolean outward;

	private int frameTime;
	private Image image;

	public Projectile(Board board, SlotGroup group, int index, int type, int x, int y, int direction, Image image) {
		this.board = board;
		this.group = group;
		this.index = index;
		this.type = type;
		this.cellX = x;
		this.cellY = y;
		this.direction = direction;
		this.image = image;
		this.outward = true;
	}

	public void setCell(int x, int y) {
		cellX = x;
		cellY = y;
	}

	public int getCellX() {
		return cellX;
	}

	public int getCellY() {
		return cellY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getType() {
		return type;
	}

	public int getDirection() {
		return direction;
	}

	public void reset() {
		offsetX = 0;
		offsetY = 0;
		outward = true;
	}

	/**
	 * Off the map, its draw event dropped, and its group free to launch again.
	 */
	public void deactivate() {
		setCell(-1, -1);
		offsetX = 0;
		offsetY = 0;
		group.notifyUpdate(index);
		group.decrementActive();
	}

	public void update(int frameTime) {
		this.frameTime += frameTime;

		if (offsetX == 0 && offsetY == 0 && !startStep()) {
			return;
		}

		offsetX += stepX() * group.getSpeed();
		offsetY += stepY() * group.getSpeed();

		// A whole cell walked: it now stands on the next one.
		if (Math.abs(offsetX) >= GameLogic.cellWidth || Math.abs(offsetY) >= GameLogic.cellHeight) {
			cellX += stepX();
			cellY += stepY();
			offsetX = 0;
			offsetY = 0;
		}
	}

	/** The column step of the direction: 1 right, -1 left. */
	private int stepX() {
		return direction == Board.DIR_RIGHT ? 1 : (direction == Board.DIR_LEFT ? -1 : 0);
	}

	/** The row step of the direction: 1 down, -1 up. */
	private int stepY() {
		return direction == Board.DIR_DOWN ? 1 : (direction == Board.DIR_UP ? -1 : 0);
	}

	/**
	 * Picks the direction of the next step, turning back at an end or before a blocked cell.
	 * Returns whether it may step this update.
	 */
	private boolean startStep() {
		int targetX = outward ? group.getTargetColumn() : group.getColumn();
		int targetY = outward ? group.getTargetRow() : group.getRow();

		if (cellX == targetX && cellY == targetY) {
			if (outward && type == 33) {
				deactivate();
				return false;
			}
			outward = !outward;
			return false;
		}

		if (cellX < targetX) {
			direction = Board.DIR_RIGHT;
		} else if (cellX > targetX) {
			direction = Board.DIR_LEFT;
		} else if (cellY < targetY) {
			direction = Board.DIR_DOWN;
		} else {
			direction = Board.DIR_UP;
		}

		// Robots and drills ask as a harmful enemy, so walking into a bear costs it a life.
		int asking = (type == 30 || type == 31) ? Board.KIND_HARMLESS : Board.KIND_ENEMY;
		if (board.isBlocked(asking, cellX + stepX(), cellY + stepY())) {
			outward = !outward;
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		int x = cellX * GameLogic.cellWidth + offsetX - board.getScrollX() + 1;
		int y = cellY * GameLogic.cellHeight + offsetY - board.getScrollY() - 4;
		if (x <= -15 || x >= 176 || y <= -16 || y >= 208) {
			return;
		}
		// Two walk frames side by side, one row per direction.
		int frame = (frameTime / 200) % 2;
		g.setClip(x, y, 15, 16);
		g.drawImage(image, x - frame * 15, y - direction * 16, Graphics.LEFT | Graphics.TOP);
	}
}
