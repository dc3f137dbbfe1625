import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen.
 */
public final class SplashScreen extends FullCanvas {

    /**
     * The image shown.
     */
    private Image image;

    /**
     * Reference to the UI, told when a key is pressed.
     */
    private SlotMachine listener = null;

    /**
     * Create a new splash screen.
     *
     * @param path the resource path of the image shown.
     */
    public SplashScreen(final String path) {
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Unable to load image " + path);
        }
    }

    /**
     * Set the listener that shows the menu when a key is pressed.
     *
     * @param manager a reference to the UI.
     */
    public final void setListener(final SlotMachine manager) {
        listener = manager;
    }

    /**
     * Paint this canvas.
     *
     * @param graphics a reference to the graphics object
     */
    public final void paint(final Graphics graphics) {
        if (image != null) {
            graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Handle key presses.
     *
     * @param keyCode the code
     */
    public final void keyPressed(final int keyCode) {
        // Without a listener (the loading screen) a key does nothing.
        if (listener != null) {
            listener.showMenu();
        }
    }
}
