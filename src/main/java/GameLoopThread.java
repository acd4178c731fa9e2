/**
 * Calls WaveScreen.renderFrame once per 125 ms period while unpaused and sleeps for the rest of
 * that period; while paused it sleeps the full period. A frame taking 40 ms leaves an 85 ms sleep,
 * and one taking 125 ms or more leaves no sleep at all. The thread starts paused.
 */
class GameLoopThread extends Thread {

    private WaveScreen game;
    public volatile boolean paused = true;
    public volatile boolean running = true;

    public GameLoopThread(WaveScreen game) {
        this.game = game;
    }

    public void pause() {
        this.paused = true;
    }

    public void unpause() {
        this.paused = false;
    }

    public void run() {
	long dt;

        // Clearing running ends the loop; removePlayerSprite and showScreen(0) then run on this thread.
        while(this.running) {
            dt = 125;
            if (!this.paused) {
                long t = System.currentTimeMillis();

                this.game.renderFrame();
                dt = t - System.currentTimeMillis() + 125L;
            }
            if (dt > 0L) {
                try {
                    Thread.sleep(dt);
                } catch (Exception e) {
                }
            }
        }
        this.game.removePlayerSprite();
        this.game.game.showScreen(0);
    }
}
