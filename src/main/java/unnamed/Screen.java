package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that CanvasHost runs: it loads and starts it, calls handleKeys, update and paintScreen
 * once per frame, and tells it when the canvas is shown or hidden.
 */
public abstract class Screen {

    public abstract void update();

    public abstract void paintScreen(Graphics g);

    public abstract void handleKeys();

    public abstract void onShow(boolean vis);

    public abstract boolean startScreen();

    public void loadScreen() {
    }

    public void unloadScreen() {
    }

    // The host paused the program: the screen pauses as it does when hidden.
    public void suspend() {
        onShow(false);
    }
}
