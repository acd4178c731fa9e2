/*
 * Shows three images in turn and then switches to screen 0. run polls the clock: stages 0 and 1
 * each last one second. Key code -4 during stage 2 skips ahead, and the volatile running flag lets
 * that key handler stop the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends Canvas implements Runnable {

  Image image;

  int width, height;

  WaveGame game;

  long startTime;

  int stage = 0;

  volatile boolean running = true;

  public SplashScreen(WaveGame game) {
    this.game = game;
    image = null;
    try {
      image = Image.createImage("images/hglogo.png");
    } catch (Exception e) {}
    width = getWidth();
    height = getHeight();
    startTime = System.currentTimeMillis();
    repaint();
  }

  public void paint(Graphics g) {
    g.setColor(0x00ffffff);
    g.fillRect(0, 0, 101, 80);
    g.drawImage(image, 0, 0, Graphics.TOP + Graphics.LEFT);
    // On a white patch, draws a small downward triangle in the bottom-right corner from rows 7, 5,
    // 3 and 1 pixels wide.
    if (stage == 2) {
      g.setColor(0x00ffffff);
      g.fillRect(width - 9, height - 5, 8, 5);
      g.setColor(0x00000000);
      g.drawLine(width - 8, height - 4, width - 2, height - 4);
      g.drawLine(width - 7, height - 3, width - 3, height - 3);
      g.drawLine(width - 6, height - 2, width - 4, height - 2);
      g.drawLine(width - 5, height - 1, width - 5, height - 1);
    }
  }

  public void run() {
    while (running) {
      if (System.currentTimeMillis() - startTime >= 1000) {
        switch (stage) {
          case 0:
            try {
              image = Image.createImage("images/siemenslogo.png");
            } catch (Exception e) {}
            startTime = System.currentTimeMillis();
            stage = 1;
            repaint();
            break;
          case 1:
            try {
              image = Image.createImage("images/splash.png");
            } catch (Exception e) {}
            // Setting the start 4000 ms ahead makes the one-second check fire after five seconds,
            // so stage 2 lasts five seconds.
            startTime = System.currentTimeMillis() + 5000 - 1000;
            stage = 2;
            repaint();
            break;
          case 2:
            game.showScreen(0);
            running = false;
            return;
        }
      }
    }
  }

  public void keyPressed(int key) {
    if (stage == 2 && key == -4) {
        game.showScreen(0);
        running = false;
    }
  }

}
