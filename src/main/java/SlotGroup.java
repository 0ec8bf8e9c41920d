/*
 * Launches a fixed number of Projectile slots from one board cell, with the timing driven by
 * update. For most types, while the group is idle and fewer than slotCount slots count as active,
 * a countdown ends by picking a free slot (x below zero), setting the cell tile to 26 and becoming
 * active. An active group counts down again and holds the launch while a player, a board object or
 * a projectile of the groups from getEnemies is on the cell. A launch places the slot and queues
 * an owner event keyed (index << 16) | slot. Types 31 and 32 instead relaunch slot 0 whenever the
 * active count is below slotCount, and every update moves the placed slots and re-keys their
 * events by row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotGroup {

	private Board owner;
	private int index;
	
	private int column;
	private int row;
	private int type;
	
	private boolean active;
	/**
	 * Milliseconds left in the current wait; a launch is tried once it drops below zero.
	 */
	private int cooldown;
	private Projectile[] slots;
	/**
	 * Slot picked at activation and launched when the active wait ends.
	 */
	private int currentSlot;
	private int slotCount;
	/**
	 * Slots counted as launched; only decrementActive lowers it, and new activations stop once it
	 * reaches slotCount.
	 */
	private int activeCount;
	/**
	 * The wait, in ms, after a launch before the next activation.
	 */
	private int resetTime;
	private int targetColumn;
	private int targetRow;
	private int power;
	private int speed;
	
	public SlotGroup(Board owner, int index, int column, int row, int type, int slotCount, int targetColumn, int targetRow, int power, int speed, int delay, Image image) {
		this.owner = owner;
		this.index = index;
		this.column = column;
		this.row = row;
		this.type = type;
		this.slotCount = slotCount;

		active = false;		
		cooldown = 1000;
		slots = new Projectile[slotCount];
		this.targetColumn = targetColumn;
		this.targetRow = targetRow;
		this.power = power;
		this.speed = speed;
		resetTime = delay;
		activeCount = 0;
		
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Projectile(owner, this, i, this.type, -1, -1, 0, image);
		}		
	}
	
	public int getColumn() {
		return column;
	}
	
	public int getRow() {
		return row;
	}
	
	public int getTargetColumn() {
		return targetColumn;
	}
	
	public int getTargetRow() {
		return targetRow;
	}

	public int getPower() {
		return power;
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public int getType() {
		return type;
	}
	
	public Projectile[] getSlots() {
		return slots;
	}

	public void clearSlots() {
		slots = null;
	}
	
	public void decrementActive() {
		activeCount--;
	}
	
	public void notifyUpdate(int src) {
		
		// Group index in the upper 16 bits and slot in the lower; for example group 2, slot 3
		// gives 0x20003 = 131075.
		int uniqueId = (index << 16) | src;
		
		owner.removeEvent(Board.KIND_ENEMY, uniqueId);		
	}
	
	public void update(int frameTime) {
		
		// These types skip the tile and cooldown cycle: slot 0 is reset at the cell on the same
		// update whenever the count is below slotCount.
		if ((type == 31) || (type == 32)) {
			if (activeCount < slotCount) {
				activeCount++;
				slots[0].reset();
				slots[0].setCell(column, row);
				
				int uniqueId = (index << 16) | 0;

				owner.queueEvent(Board.KIND_ENEMY, uniqueId, row);				
			}
		} else if (active) {
			cooldown -= frameTime;
			
			if (cooldown < 0) {
				
				// Activation sets the tile to 26, so the first expiry only turns it to 27 and
				// waits another 1000 ms; launching starts on a later expiry, once the tile is no
				// longer 26.
				if (owner.getTile(column, row) != 26) {					
					boolean reset = true;
									
					// if there is a player at current position, he is hit
					TileCursor[] players = owner.getPlayers();
					// A player on the cell blocks launch and restarts the 1000 wait. Type 30
					// blocks without hitting the player.
					if ((column == players[0].getCellX()) && (row == players[0].getCellY())) {
						if (type != 30) {
							players[0].takeHit();						
						}
						reset = false;
						cooldown = 1000;
					}
					if ((column == players[1].getCellX()) && (row == players[1].getCellY())) {
						if (type != 30) {
							players[1].takeHit();						
						}
						reset = false;
						cooldown = 1000;
					}
					
					// A board object on the cell also holds the launch for 1000 ms.
					if (owner.hitObjectAt(column, row)) {
						reset = false;
						cooldown = 1000;		
					}
					
					// check for enemy units
					SlotGroup[] enemies = owner.getEnemies();					
					// The labelled break leaves both loops at the first projectile found on the
					// cell.
					enemyloop: for (int j = 0; j < enemies.length; j++) {
						Projectile[] eslots = enemies[j].getSlots();
						for (int i = 0; i < eslots.length; i++) {
							int x = eslots[i].getCellX();
							int y = eslots[i].getCellY();
														
							if ((column == x) && (row == y)) {
								reset = false;
								cooldown = 1000;						
								break enemyloop;
							}
						}
					}
					
					
					// Nothing blocked the cell: the group goes idle with the reset delay, the
					// chosen slot starts at the cell, and the tile is set to 25.
					if (reset) {
						active = false;
						cooldown = resetTime;
						slots[currentSlot].reset();
						slots[currentSlot].setCell(column, row);
						owner.setTile(column, row, (byte) 25);
						
						int uniqueId = (index << 16) | currentSlot;
	
						owner.queueEvent(Board.KIND_ENEMY, uniqueId, row);				
					}
				} else {
					cooldown = 1000;				
					owner.setTile(column, row, (byte) 27);
				}							
			}			
		} else {
			// If no slot has x below zero, the countdown stays negative and the search is retried
			// on each update.
			if (activeCount < slotCount) {
				cooldown -= frameTime;
				if (cooldown < 0) {
					for (int i = 0; i < slots.length; i++) {
						if (slots[i].getCellX() < 0) {
							active = true;
							cooldown = 1000;
							owner.setTile(column, row, (byte) 26);
							
							currentSlot = i;						
							activeCount++;
							break;
						}
					}
				}			
			}
		}
		
		// Only placed slots (x of zero or more) are moved; a row change replaces the slot's event
		// so it stays keyed by its current row.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].getCellX() >= 0) {
				int oldY = slots[i].getCellY();

				slots[i].update(frameTime);

				int newY = slots[i].getCellY();
								
				if (newY != oldY) {
					int uniqueId = (index << 16) | i;
									
					owner.replaceEvent(Board.KIND_ENEMY, uniqueId, newY);
				}
			}
		}					
	}
	
	/**
	 * The parameter is a slot number, not the group's index field.
	 */
	public void paintSlot(Graphics g, int index) {
		slots[index].paint(g);
	}
}
