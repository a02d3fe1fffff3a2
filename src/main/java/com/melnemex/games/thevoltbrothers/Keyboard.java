/*
 * Draws an on-screen keyboard and edits a text line from touches on it. Positions use a top-down y
 * axis, turned into the batch's bottom-up axis as 480 minus y. init must run after the state's
 * atlases are loaded, since it looks up the key sheets and glyph font there. Each frame the caller
 * resets touch marks with touchReset, marks keys with touchCheck for every touch point, then calls
 * touchFinish, which edits text, cursorPos and the done flags that render and the caller read.
 */
package com.melnemex.games.thevoltbrothers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;

public class Keyboard {
	
	/**
	 * One key's hit rectangle and highlight; a is the highlight opacity from 0 to 1, pressed stays
	 * set while the key is held so a held key fires once, and touched is the mark for the current
	 * frame.
	 */
	public class Key {
		public String key = "";
		public int x = 0;
		public int y = 0;
		public int w = 0;
		public int h = 0;
		public float a = 0;
		public Boolean pressed = false;
		public Boolean touched = false;
	}
	
	public Array<Key> keyArray = new Array<Key>();
	/**
	 * Maps each key label to its index in keyArray; a repeated label would keep only the last
	 * index.
	 */
	public HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
	public GameState state;
	public TextureAtlas.AtlasRegion keysOn = null;
	public TextureAtlas.AtlasRegion keysOff = null;
	public TextureAtlas.AtlasRegion keyField = null;
	public TextureAtlas.AtlasRegion keyFont = null;
	public TextureAtlas.AtlasRegion keyCursor = null;
	/**
	 * Glyph regions indexed by character code; entries stay null for characters the font lacks,
	 * and the drawing methods treat those as gaps.
	 */
	public TextureRegion Font2Chars[] = new TextureRegion[128];
	public static final String Font2CharStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!";
	/**
	 * Entry i gives the x offset and width of the glyph for character i of Font2CharStr inside the
	 * font strip.
	 */
	static final int Font2XPosArray[] = { 0, 17, 34, 50, 67, 83, 99, 116, 133, 138, 155, 173, 190, 207, 223, 240, 257, 275, 292, 309, 326, 343, 360, 377, 394, 411, 426, 443, 449, 466, 483, 500, 517, 534, 551, 568, 595, 601, 607, 624, 630 };
	static final int Font2XWidthArray[]= { 15, 15, 13, 14, 13, 13, 14, 14, 3, 15, 15, 14, 14, 14, 15, 15, 15, 14, 14, 14, 14, 14, 14, 14, 14, 14, 15, 4, 15, 15, 15, 15, 15, 15, 15, 15, 3, 3, 14, 3, 3 };
	/**
	 * Phase from 0 up to 1 of the cursor blink, advanced in render.
	 */
	public float cursorTime = 0;
	public int cursorPos = 0;
	
	public String text = "";
	public int limit = 32;
	/**
	 * done turns true only after enter was pressed and every key has been released and faded out;
	 * doDone records the enter press until then.
	 */
	public boolean done = true;
	public boolean doDone = false;
	
	/**
	 * Rows start at x 107 and step 50 pixels per key; lower rows shift right by 38 and 63 pixels,
	 * so "A" sits at 145 and "Z" at 170. The arrow cluster sits right of the 300-wide space bar:
	 * left at 470, right at 570, and up and down stacked at 520.
	 */
	public Keyboard(GameState aState) {
		super();
		state = aState;
		int i = 0;
		int y1 = 96;
		addKey("1", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("2", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("3", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("4", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("5", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("6", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("7", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("8", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("9", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("0", 107 + 50 * i, y1, 50, 50);
		i++;
		addKey("del", 607, y1, 80, 50);
		int y2 = y1 + 50;
		i = 0;
		addKey("Q", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("W", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("E", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("R", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("T", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("Y", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("U", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("I", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("O", 107 + 50 * i, y2, 50, 50);
		i++;
		addKey("P", 107 + 50 * i, y2, 50, 50);
		int y3 = y2 + 49;
		i = 0;
		addKey("A", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("S", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("D", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("F", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("G", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("H", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("J", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("K", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("L", 107 + 38 + 50 * i, y3, 50, 50);
		i++;
		addKey("enter", 107 + 38 + 50 * i, y3, 60, 50);
		int y4 = y3 + 50;
		i = 0;
		addKey("Z", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("X", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("C", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("V", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("B", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("N", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey("M", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey(",", 107 + 63 + 50 * i, y4, 50, 50);
		i++;
		addKey(".", 107 + 63 + 50 * i, y4, 50, 50);
		int y5 = y4 + 49;
		i = 0;
		addKey(" ", 107 + 63 + 50 * i, y5, 300, 57);
		i += 6;
		addKey("left", 107 + 63 + 50 * i, y5 + 21, 50, 40);
		i += 2;
		addKey("right", 107 + 63 + 50 * i, y5 + 21, 50, 40);
		i -= 1;
		addKey("up", 107 + 63 + 50 * i, y5 + 1, 50, 28);
		addKey("down", 107 + 63 + 50 * i, y5 + 21 + 7, 50, 28);
    }
	
	private void addKey(String aKey, int aX, int aY, int aW, int aH) {
		Key key = new Key();
		key.key = aKey;
		key.x = aX;
		key.y = aY;
		key.w = aW;
		key.h = aH;
		keyArray.add(key);
		// The key was just appended, so this identity lookup yields the last index, keyArray.size
		// minus 1.
		keyMap.put(aKey, keyArray.indexOf(key, true));
    }
	
	public void init() {
		keysOff = state.findAtlasRegion("keyboard_all_off");
		keysOn = state.findAtlasRegion("keyboard_all_on");
    	keyField = state.findAtlasRegion("keyboard_field");
    	keyFont = state.findAtlasRegion("keyboard_font");
    	keyCursor = state.findAtlasRegion("keyboard_cursor");
		// Clears the table so a second init call keeps no glyph from an earlier font region.
		for (int c = 0; c < Font2Chars.length; c++) {
			Font2Chars[c] = null;
		}
		for (int i = 0, j = Font2CharStr.length(); i < j; i++) {
			int c = Font2CharStr.codePointAt(i);
			if (c >= 0 && c < Font2Chars.length) {
				Font2Chars[c] = new TextureRegion(keyFont, Font2XPosArray[i], 0, Font2XWidthArray[i], keyFont.getRegionHeight());
			}
		}
	}
	
	public void dispose() {
		
	}
	
	public void drawFontText(SpriteBatch batch, float x, float y, String str, float a, float ca, int c) {
		batch.setColor(1f, 1f, 1f, a);
		int h = 0;
        // Lowercase letters are drawn as uppercase; a character without a glyph leaves an 8-pixel
        // gap.
        for (int i = 0, j = str.length(), k = Font2Chars.length; i < j; i++) {
        	// The cursor is drawn before character c and pushes the following glyphs right by its
        	// width plus 2.
        	if (c == i) {
        		if (a * ca > 0) {
					batch.setColor(1f, 1f, 1f, a * ca);
					batch.draw(keyCursor, x + h, 480 - (25 + y));
					batch.setColor(1f, 1f, 1f, a);
        		}
				h += keyCursor.getRegionWidth() + 2;
        	}
        	int m = str.codePointAt(i);
        	if (m >= 'a' && m <= 'z') {
        		m += 'A' - 'a';
        	}
            if (m < 0 || m >= k || Font2Chars[m] == null) {
            	h += 8;
            } else {
				batch.draw(Font2Chars[m], x + h, 480 - (29 + y));
				h += Font2Chars[m].getRegionWidth() + 2;
            }
		}
		// A cursor at or past the end is drawn after the last glyph.
		if (c >= str.length()) {
			batch.setColor(1f, 1f, 1f, a * ca);
			batch.draw(keyCursor, x + h, 480 - (25 + y));
		}
	}
	
	/**
	 * Adds the same advances as drawFontText without a cursor; for "HI" it gives (14 + 2) + (3 +
	 * 2) = 21.
	 */
	public int getFontTextWidth(String str) {
		int h = 0;
        for (int i = 0, j = str.length(), k = Font2Chars.length; i < j; i++) {
        	int m = str.codePointAt(i);
        	if (m >= 'a' && m <= 'z') {
        		m += 'A' - 'a';
        	}
            if (m < 0 || m >= k || Font2Chars[m] == null) {
            	h += 8;
            } else {
				h += Font2Chars[m].getRegionWidth() + 2;
            }
		}
        return h;
	}
	
	/**
	 * Draws glyphs at half size with half the spacing and a 4-pixel gap for unknown characters; a
	 * null string draws nothing.
	 */
	public void drawFontSmallText(SpriteBatch batch, float x, float y, String str, float a) {
		batch.setColor(1f, 1f, 1f, a);
		if (str != null) {
			int h = 0;
	        for (int i = 0, j = str.length(), k = Font2Chars.length; i < j; i++) {
	        	int m = str.codePointAt(i);
	        	if (m >= 'a' && m <= 'z') {
	        		m += 'A' - 'a';
	        	}
	            if (m < 0 || m >= k || Font2Chars[m] == null) {
	            	h += 4;
	            } else {
	            	batch.draw(Font2Chars[m], x + h, 480 - (29 + y), Font2Chars[m].getRegionWidth() / 2, Font2Chars[m].getRegionHeight() / 2);
					h += Font2Chars[m].getRegionWidth() / 2 + 1;
	            }
			}
		}
	}
	
	public void render(SpriteBatch batch, float a, float delta) {
		batch.setColor(1f, 1f, 1f, a);
		// The whole unlit sheet is drawn once; lit keys are then overlaid from the lit sheet.
		batch.draw(keysOff, keysOff.offsetX, 480 - (keysOff.offsetY + keysOff.getRegionHeight()));
		for (int i = 0; i < keyArray.size; i++) {
			Key m = keyArray.get(i);
			// A held key lights up in an eighth of a second, and a released one fades in a
			// quarter.
			if (m.pressed) {
				if (m.a < 0) {
					m.a = 0;
				}
				m.a += 8 * delta;
				if (m.a > 1) {
					m.a = 1;
				}
			} else {
				if (m.a > 0) {
					m.a -= 4 * delta;
				} else {
					m.a = 0;
				}
			}
			if (m.a > 0) {
				batch.setColor(1f, 1f, 1f, m.a * a);
				// Converts the key's screen rectangle into the lit sheet's texture coordinates by
				// removing the region's trim offset and adding its origin in the texture.
				int x = (int) (m.x - keysOn.offsetX);
				int y = (int) (m.y - keysOn.offsetY);
				int w = m.w;
				int h = m.h;
				batch.draw(keysOn.getTexture(), m.x, 480 - (m.y + h),
						x + keysOn.getRegionX(), y + keysOn.getRegionY(), w, h);
			}
		}
		batch.setColor(1f, 1f, 1f, a);
		batch.draw(keyField, keyField.offsetX - 4, 480 - (keyField.offsetY + keyField.getRegionHeight() - 4));
		// Cursor opacity swings between 0 and 1 with the cosine of the blink phase.
		drawFontText(batch, keyField.offsetX + 14 + 4, 56, text, a, 0.5f + (float) (Math.cos(cursorTime * 2f * Math.PI) * 0.5), cursorPos);
		// The phase rises 2 / 0.7 per second, so one blink lasts 0.35 seconds.
		cursorTime = (cursorTime + delta * 2f / 0.7f) % 1f;
		batch.setColor(1f, 1f, 1f, 1f);
	}
	
	public void open() {
		done = false;
		doDone = false;
		// Places the cursor after the existing text.
		cursorPos = text.length();
	}
	
	public void touchReset() {
		for (int i = 0; i < keyArray.size; i++) {
			Key m = keyArray.get(i);
			m.touched = false;
		}
	}
	
	/**
	 * Fires each key on the frame it is first touched and releases keys no longer touched. Returns
	 * true when any key fired.
	 */
	public Boolean touchFinish() {
		Boolean res = false;
		Boolean touched = false;
		for (int i = 0; i < keyArray.size; i++) {
			Key m = keyArray.get(i);
			// Keys still fading count as touched, which holds off done until the highlights are
			// gone.
			if (m.touched || m.a > 0) {
				touched = true;
			}
			if (m.touched) {
				if (!m.pressed) {
					m.pressed = true;
					res = true;
					if (m.key.contains("del")) {
						if (text.length() > 0) {
							// With the cursor at the end the last character goes; otherwise the
							// one before the cursor goes, and at position 0 nothing is deleted.
							if (cursorPos >= text.length()) {
								text = text.substring(0, text.length() - 1);
								cursorPos = text.length();
							} else if (cursorPos > 0) {
								text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
								cursorPos -= 1;
							}
						}
						if (text == null) {
							text = "";
						}
					} else if (m.key.contains("enter")) {
						doDone = true;
					} else if (m.key.contains("left")) {
						if (cursorPos > 0) {
							cursorPos -= 1;
						}
					} else if (m.key.contains("right")) {
						if (cursorPos < text.length()) {
							cursorPos += 1;
						}
					} else if (m.key.contains("up")) {
						
					} else if (m.key.contains("down")) {
						
					} else {
						// Typed characters are dropped once text reaches limit; otherwise they go
						// in at the cursor, which moves past them.
						if (text.length() < limit) {
							if (cursorPos >= text.length()) {
								text += m.key;
								cursorPos = text.length();
							} else {
								text = text.substring(0, cursorPos) + m.key + text.substring(cursorPos);
								cursorPos += 1;
							}
						}
					}
				}
			} else {
				m.pressed = false;
			}
		}
		if (res) {
			Gdx.input.vibrate(100);
		} else if (doDone && !touched) {
			done = true;
		}
		return res;
	}

	/**
	 * Uses the same top-down coordinates as the key rectangles; the right and bottom edges are
	 * outside, and several keys can be marked in one frame.
	 */
	public void touchCheck(float x, float y) {
		for (int i = 0; i < keyArray.size; i++) {
			Key m = keyArray.get(i);
			if (x >= m.x && x < (m.x + m.w)
				&& y >= m.y && y < (m.y + m.h)) {
				m.touched = true;
			}
		}
	}
	
}
