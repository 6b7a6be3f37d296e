import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EditorCanvas extends Canvas
implements Runnable
{

    // ----------------------------------------------------------------
    // Static data.
    // ----------------------------------------------------------------

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // The background image.  We lay out a little screen of whatever
    // size the phone has which shows a little dot for every
    // manipulable point, and lets the user move the cursor around and
    // then come back.
    static Image background;
    static {

        // Try to load the background from a few reasonable file names.
        background = loadImage("screen.png");
        // Candidates are tried in this order and the first that loads wins; loadImage returns null
        // when a file is absent or cannot be decoded.
        if (background == null) {
            background = loadImage("screen.jpg");
        }
        if (background == null) {
            background = loadImage("screen.bmp");
        }

        if (background == null) {

            // The fallback is to just load grid.png from our own resources.

            try {
                // This runs only when no patch-directory image loaded. If it also fails,
                // background stays null.
                background = Image.createImage("/images/grid.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * These are static, so every constructor overwrites them with its own canvas size and
     * moveCursor clamps against the latest values.
     */
    static int width;
    static int height;


    // ----------------------------------------------------------------
    // Instance data.
    // ----------------------------------------------------------------

    Displayable previous;

    Image buffer;
    Graphics graphics;

    Cell cursor;

    boolean fixedCursor;

    int dx;
    int dy;

    int idleTicks;
    boolean finished;


    // ----------------------------------------------------------------
    // Constructor.
    // ----------------------------------------------------------------

    public EditorCanvas(Project project, Cell cursorCell) {

        // Captured before setCurrent(this) below, so the exit keys can return to the screen that
        // opened the editor.
        previous = Master.display.getCurrent();

        cursor = cursorCell;

        // Make our offscreen buffer the same size as our screen.
        width = getWidth();
        height = getHeight();
        // Type 16 cursors mark "unset" with the 0x8000 bit of x. Other cursors use 0xFF in x and y
        // for that.
        fixedCursor = cursor.type == 16;
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();

        // Fill in the screen with the background image.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        int w = background.getWidth();
        int h = background.getHeight();
        // Tiles the image from the top-left corner. Tiles that cross the right or bottom edge are
        // clipped.
        for (int y = 0; y < height; y += h) {
            for (int x = 0; x < width; x += w) {
                graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    	graphics.setColor(0xA5D3DE);
        Cell[] cells = project.cells;
        for (int i = 0; i < project.count; i++) {
            // Only type 15 cells are drawn into the buffer, and the cursor cell is skipped because
            // paint draws it separately on top.
            if (cells[i].type != 15 || cells[i] == cursor) continue;
            if (cells[i].w > 0 && cells[i].h > 0) {
                graphics.fillRect(cells[i].x, cells[i].y, cells[i].w, cells[i].h);
            } else {
                graphics.drawLine(cells[i].x, cells[i].y - 3, cells[i].x, cells[i].y + 3);
                graphics.drawLine(cells[i].x - 3, cells[i].y, cells[i].x + 3, cells[i].y);
            }
        }

        // Example: an unset fixed cursor with x = 0x8064 opens at x = 100.
        if (fixedCursor) {

            // Clear the high bit that marks the position as unset.

            cursor.x &= 0x7FFF;

        } else {

            // Prefer the saved defaults for unset coordinates.
            if (cursor.x == 0xFF) cursor.x = cursor.defaultX;
            // An unset coordinate takes the value saved by the last confirm, and stays 0xFF if
            // that default was also 0xFF.
            if (cursor.y == 0xFF) cursor.y = cursor.defaultY;

            // If either is still unknown, use the center of the screen.
            if (cursor.x == 0xFF) cursor.x = width / 2;
            if (cursor.y == 0xFF) cursor.y = height / 2;
        }

        // We start out still.
        dy = dx = 0;

        // Until we're told otherwise, we'll keep running.
        finished = false;

        // Start up a thread to animate the cursor.
        new Thread(this).start();

        // The drift thread is already running before the canvas is shown; it loops until an exit
        // key sets finished.
        Master.display.setCurrent(this);
    }


    // ----------------------------------------------------------------
    // Methods.
    // ----------------------------------------------------------------

    /**
     * Repaints the screen.
     */

    protected void paint(Graphics g) {

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0);
        if (cursor.w > 0 && cursor.h > 0) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(cursor.x, cursor.y, cursor.w, cursor.h);
        } else {
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(cursor.x, cursor.y - 3, cursor.x, cursor.y + 3);
            g.drawLine(cursor.x - 3, cursor.y, cursor.x + 3, cursor.y);
        }

        // Print the current x,y position.
        g.setColor(0x800000);
        g.setFont(font);
        // Anchored at the bottom-right pixel so the coordinates stay in the corner on any screen
        // size.
        g.drawString("" + cursor.x + "," + cursor.y, width-1, height-1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Handles keystrokes.
     */

    protected synchronized void keyPressed(int keyCode) {
        switch (keyCode) {

          // Each direction accepts the keypad digit and also a negative device key code.
          case KEY_NUM2: case -59:
            // This delays auto-repeat: the thread counts idleTicks down every 75 ms, so holding a
            // key starts drifting after about 7 * 75 = 525 ms.
            idleTicks = 7;
            dx = 0;
            dy = -1;
            moveCursor();
            break;

          case KEY_NUM4: case -61:
            idleTicks = 7;
            dx = -1;
            dy = 0;
            moveCursor();
            break;

          case KEY_NUM6: case -62:
            idleTicks = 7;
            dx = 1;
            dy = 0;
            moveCursor();
            break;

          case KEY_NUM8: case -60:
            idleTicks = 7;
            dx = 0;
            dy = 1;
            moveCursor();
            break;

          // Cancel: stops the thread, returns to the previous screen, and marks the position unset
          // again.
          case KEY_NUM0: case -12: {
            finished = true;
            Master.display.setCurrent(previous);
            if (fixedCursor) {
                // Sets the same bit the constructor clears with & 0x7FFF. Example: x = 100 becomes
                // 0x8064.
                cursor.x |= 0x8000;
            } else {
                // 0xFF is the unset marker the constructor checks for.
                cursor.x = cursor.y = 0xFF;
            }
            ((ChoiceGroup) cursor.choice).setSelectedIndex(0, false);
          } break;

          // Confirm: the chosen position becomes the default that the constructor uses the next
          // time this cell opens unset.
          case KEY_NUM5: case -26: case -4: {
            finished = true;

            // set default x and y positions to be the current one.
            cursor.defaultX = cursor.x;
            cursor.defaultY = cursor.y;

            Master.display.setCurrent(previous);
          } break;
        }
    }

    /**
     * Stops drift on key releases.
     */

    protected void keyReleased(int keyCode) {
        // Any key release stops the drift, and moveCursor then does nothing until a direction key
        // is pressed again.
        dy = dx = 0;
    }

    /**
     * Thread to visually animate the cursor drift.
     */

    public void run() {
        while (!finished) {
            try {
                Thread.sleep(75);
            } catch (Exception e) {
            }
            // idleTicks keeps going down after it reaches zero, so every later tick moves one
            // pixel while dx or dy is nonzero. The lock keeps a key press from changing idleTicks
            // or the cursor halfway through a tick.
            synchronized (this) {
                if (--idleTicks <= 0) moveCursor();
            }
        }
    }

    private void moveCursor() {
        // A still cursor triggers no repaint.
        if (dx == 0 && dy == 0) return;
        cursor.x += dx;
        // A rectangle may slide off the left edge until only its right edge is at 0. Example: w =
        // 20 allows x down to -20, and x never exceeds width - 1.
        if (cursor.x + cursor.w < 0) cursor.x = -cursor.w;
        if (cursor.x >= width) cursor.x = width-1;
        cursor.y += dy;
        if (cursor.y + cursor.h < 0) cursor.y = -cursor.h;
        if (cursor.y >= height) cursor.y = height-1;
        repaint();
    }

    // ----------------------------------------------------------------
    // Static utilities.
    // ----------------------------------------------------------------

    // Loads an image from the patch directory, or returns null.
    public static Image loadImage(String baseName) {
        try {
            // Looks only in the patch directory on the phone's drive 0.
            String path = "0:\\Misc\\Patches\\ptc\\" + baseName;
            if (!FileHandle.exists(path)) return null;
            FileHandle file = FileHandle.openFile(path);
            // The whole file is read into memory before decoding.
            int size = file.length();
            byte[] bytes = new byte[size];
            file.read(bytes, 0, size);
            file.close();
            return Image.createImage(bytes, 0, size);
        } catch (Exception e) {
        }
        return null;
    }
}
