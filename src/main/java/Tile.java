/*
 * Holds one slot's bottom-centre position, its face image, its pair type, and whether it is
 * covered (active 1) or uncovered (0).
 */
import javax.microedition.lcdui.Image;

public final class Tile {
	public int active;
	public Image faceImage;
	public int type;
	public int posX;
	public int posY;

	public Tile(MemoryGame game, int x, int y, Image cup, Image face, final int type) {
		active = 1;
		this.type = 0;
		posX = x;
		posY = y;
		faceImage = face;
		this.type = type;
	}
}
