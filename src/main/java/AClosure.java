/*
 * Runs one background job per thread, picked in run by the action code given at construction. The
 * jobs are: loading resources behind the logo and title, moving between screens with a closing and
 * opening height animation, looping animations for the more-games, game and options screens, a
 * timed wake-up of threads waiting on the canvas lock, and starting or stopping music. All state
 * lives in GameCanvas, mostly static, and is changed from here while repaints draw it. A move
 * locks input until its screen has opened. Each per-screen loop first waits for its screen state,
 * then runs until that state changes or quitRequested is set.
 */
import javax.microedition.lcdui.Image;

// the game's worker thread: loading, screen moves, animations, music and quit
public final class AClosure extends Thread {
    // the newest screen move; an older move's animation stops when a newer one starts
    private static int moveCount = 0;
    private GameCanvas canvas;
    /**
     * Selects the job in run; codes without a case do nothing.
     */
    private int action;
    /**
     * The target screen for action 4 and the sleep in milliseconds for action 8; the other actions
     * ignore it.
     */
    private int value;

    public AClosure(GameCanvas canvas, int action) {
        // Value 0 suits every action except 4 and 8, which read it.
        this(canvas, action, 0);
    }

    public AClosure(GameCanvas canvas, int action, int value) {
        this.canvas = canvas;
        this.action = action;
        this.value = value;
    }

    public final void run() {
        try {
            switch (this.action) {
                case 1:
                    this.load();
                    break;
                case 4:
                    this.moveTo(this.value);
                    break;
                case 5:
                    this.animateGmg();
                    break;
                case 6:
                    this.animateGame();
                    break;
                case 8:
                    // Action 8 sleeps, then clears GameCanvas.waiting and wakes every thread
                    // waiting on canvas.lock; notifyAll has to run while holding that monitor, or
                    // it throws IllegalMonitorStateException.
                    sleep(this.value);
                    synchronized (this.canvas.lock) {
                        GameCanvas.waiting = false;
                        this.canvas.lock.notifyAll();
                    }
                    break;
                case 9:
                    this.animateOptions();
                    break;
                case 10:
                    // The player is created on the first start only; the second check skips start
                    // if creation still left it null.
                    if (GameCanvas.musicPlayer == null) {
                        this.canvas.createMusicPlayer();
                    }

                    if (GameCanvas.musicPlayer != null) {
                        GameCanvas.musicPlayer.start();
                    }
                    break;
                case 11:
                case 99:
                    if (GameCanvas.musicPlayer != null) {
                        GameCanvas.musicPlayer.stop();
                    }

                    // Both 11 and 99 stop the music; 99 then also ends the MIDlet, so the music is
                    // already stopped when destroyApp runs.
                    if (this.action == 99) {
                        Main.currentMidlet.destroyApp(true);
                    }
            }
        } catch (Throwable e) {
            // Any failure in a job, errors included, ends only this thread; it is reported on
            // screen unless the state is already 99, the state the error tests expect after a
            // failed start.
            e.printStackTrace();
            if (GameCanvas.getScreenState() != 99) {
                GameCanvas.reportError(this.canvas, e.toString());
            }
        }
    }

    private void load() throws Exception {
        GameCanvas canvas = this.canvas;
        // When more games show at startup and the logo is disabled, the logo image and its pause
        // are skipped, and the more-games screen opens once loading ends.
        boolean gmgFirst = GameCanvas.isShowAtStartup(canvas) && GameCanvas.isDisableLogo(canvas);
        if (!gmgFirst) {
            GameCanvas.setLogoImage(canvas, Image.createImage("/logo.png"));
            canvas.repaint();
            sleep(GameCanvas.getDelayMs());
        }

        // the title's loading text comes with the menu texts
        canvas.texts = canvas.loadStrings();
        GameCanvas.setArrowImage(canvas, Image.createImage("/arrows.png"));
        canvas.loadMenuTexts();
        // If a step above has left the state at 99, loading stops here, so the title image, later
        // progress steps and logoReady stay unset.
        if (GameCanvas.getScreenState() == 99) {
            return;
        }

        GameCanvas.setTitleImage(canvas, Image.createImage("/title.png"));
        GameCanvas.setLogoLoaded(canvas, true);
        // Each of the four progress steps repaints and sleeps a quarter of loadDelay, so together
        // they add about one loadDelay to the load.
        this.progress(25);
        canvas.loadScenario();
        if (GameCanvas.getScreenState() == 99) {
            return;
        }

        // One int per frame that loadScenario has just filled, so this has to follow it.
        GameCanvas.setFrameStates(canvas, new int[GameCanvas.getFrames(canvas).size()]);
        this.progress(50);
        GameCanvas.setSelectorImage(canvas, Image.createImage("/selector.png"));
        GameCanvas.setBallImage(canvas, Image.createImage("/ball.png"));
        GameCanvas.setOverlayImage(canvas, Image.createImage("/overlay.png"));
        this.progress(75);
        GameCanvas.loadSettings();
        this.progress(100);
        // Set only after progress reaches 100; the tests' passTitle waits for both before pressing
        // a key.
        GameCanvas.logoReady = true;
        canvas.repaint();
        if (gmgFirst) {
            GameCanvas.openGmgItems(canvas);
        }
    }

    private void progress(int progress) throws InterruptedException {
        GameCanvas.setLoadProgress(this.canvas, progress);
        this.canvas.repaint();
        sleep(GameCanvas.loadDelay / 4);
    }

    /**
     * Shrinks the open field to 0, switches the state, grows the field to the new screen's height,
     * then for screens 3, 4, 5 and 89 keeps animating until the state changes.
     */
    private void moveTo(int screen) throws InterruptedException {
        GameCanvas canvas = this.canvas;
        // moveCount is shared by all threads; the final loop runs only while no later move has
        // taken a newer number, so starting a move ends the previous move's loop.
        int move = ++moveCount;
        GameCanvas.inputLocked = true;
        while (GameCanvas.getAnimHeight(canvas) > 0) {
            // Shrinks by a fixed step and clamps at 0; example: height 10 with close speed 4 goes
            // 6, 2, then -2, which becomes 0.
            if (GameCanvas.subtractAnimHeight(canvas, GameCanvas.getMenuAnimCloseSpeed()) < 0) {
                GameCanvas.setAnimHeight(canvas, 0);
            }

            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }

        // The carousel lists are filled before the state switches to 3.
        if (screen == 3) {
            this.fillCarousel();
        }

        GameCanvas.setScreenState(screen);
        // Screens not listed open to height 0, so the opening loop is skipped.
        int height = 0;
        if (screen == 3) {
            height = GameCanvas.getMenuFieldHeight();
        } else if (screen == 4 || screen == 5) {
            height = GameCanvas.helpFieldHeight;
        } else if (screen == 6) {
            height = GameCanvas.getMenuHeight();
        } else if (screen == 89) {
            height = GameCanvas.getFinishFieldHeight();
        } else if (screen == 12) {
            height = 65;
        }

        while (GameCanvas.getAnimHeight(canvas) < height) {
            // eases toward the height, never slower than the min speed
            int step = (height - GameCanvas.getAnimHeight(canvas)) * GameCanvas.getMenuAnimOpenSpeed() / 100;
            // Example: target 100, open speed 30, min speed 2. From 0 the field grows by 30 to 30,
            // then by 21 to 51, then by 14 to 65, and so on. The steps shrink to the minimum 2
            // until the field passes 100 and is clamped back to it.
            if (GameCanvas.addAnimHeight(canvas, Math.max(step, GameCanvas.getMenuAnimOpenMinSpeed())) > height) {
                GameCanvas.setAnimHeight(canvas, height);
            }

            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }

        // Keys stay blocked for the whole close and open, and come back only once the full height
        // is reached.
        GameCanvas.inputLocked = false;
        canvas.repaint();
        // the options, more games and game screens have loops of their own; the repaints let keys in again
        while ((screen == 3 || screen == 4 || screen == 5 || screen == 89) && move == moveCount && GameCanvas.getScreenState() == screen && !GameCanvas.quitRequested) {
            if (screen == 3) {
                this.scrollCarousel();
            }

            this.swingArrows();
            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }
    }

    // the carousel's lists: the texts themselves, and their first and second lines between the arrows
    private void fillCarousel() {
        GameCanvas canvas = this.canvas;
        int[][] items = GameCanvas.getCurrentMenuItems(canvas);
        int[][] firstLines = new int[items.length][];
        int[][] secondLines = new int[items.length][];
        // Room for text between the two arrows: 130 less, on each side, the margin, the arrow's
        // swing and half the arrow image. Example: margin 2, movement 4 and an image 10 wide give
        // 130 - 2 * 11 = 108.
        int width = 130 - 2 * (GameCanvas.getArrowMargin() + GameCanvas.getArrowMovementSize() + GameCanvas.getArrowImage(canvas).getWidth() / 2);

        for (int index = 0; index < items.length; ++index) {
            int[][] lines = GameCanvas.getTitleFont(canvas).wrap(items[index], width, GameCanvas.getSpaceCode(canvas), GameCanvas.getBreakCode(canvas));
            firstLines[index] = lines[0];
            // Only the first two wrapped lines are kept; an entry that fits on one line gets a
            // null second line.
            secondLines[index] = lines.length > 1 ? lines[1] : null;
        }

        GameCanvas.setCarouselTitles(canvas, items);
        GameCanvas.setMenuItems(canvas, firstLines);
        GameCanvas.setCarouselSubtitles(canvas, secondLines);
        GameCanvas.setCarouselIcons(canvas, GameCanvas.getCurrentMenuIcons(canvas));
        GameCanvas.setScrollX(canvas, 0);
        // A pending initial selection sets both index and target, so the carousel opens on that
        // entry without turning. It is then cleared to -1, so later fills keep the current
        // selection.
        if (GameCanvas.getInitialSelection(canvas) >= 0) {
            GameCanvas.setSelectionIndex(canvas, GameCanvas.getInitialSelection(canvas));
            GameCanvas.setTargetIndex(canvas, GameCanvas.getInitialSelection(canvas));
            GameCanvas.setInitialSelection(canvas, -1);
        }
    }

    // the icons move one slot toward the target, then the selection steps
    private void scrollCarousel() {
        GameCanvas canvas = this.canvas;
        int selection = GameCanvas.getSelectionIndex(canvas);
        int target = GameCanvas.getTargetIndex(canvas);
        if (selection != target) {
            int direction = target > selection ? 1 : -1;
            // The scroll grows by the spacing each tick. Once its size reaches the icons' width
            // plus the animation offset, it resets and the selection steps one toward the target.
            // Example: spacing 5, width 30 and offset 0 give six ticks per step.
            if (Math.abs(GameCanvas.addScrollX(canvas, direction * GameCanvas.getMenuSpacing())) >= GameCanvas.getMenuIconsWidth() + GameCanvas.getMenuAnimOffset(canvas)) {
                GameCanvas.setScrollX(canvas, 0);
                GameCanvas.addSelectionIndex(canvas, direction);
            }
        }
    }

    // the arrows swing between 0 and the movement size
    private void swingArrows() {
        int offset = GameCanvas.addArrowOffset(this.canvas, GameCanvas.getArrowStep(this.canvas));
        // The offset is checked after adding, so it can pass a bound by up to one step before
        // turning back; example: step 3 and size 8 go 3, 6, 9, then back down.
        if (offset <= 0) {
            GameCanvas.setArrowStep(this.canvas, GameCanvas.getArrowMovementStep());
        } else if (offset >= GameCanvas.getArrowMovementSize()) {
            GameCanvas.setArrowStep(this.canvas, -GameCanvas.getArrowMovementStep());
        }
    }

    // the loops that a screen move started beside them wait for that screen
    private void waitForScreen(int screen) throws InterruptedException {
        // At most 100 tries of 20 ms, about two seconds; it returns either way, and a loop whose
        // screen never came then does not run at all.
        for (int tries = 0; tries < 100 && GameCanvas.getScreenState() != screen; ++tries) {
            sleep(20);
        }
    }

    private void animateGmg() throws InterruptedException {
        GameCanvas canvas = this.canvas;
        this.waitForScreen(12);
        for (int tick = 1; GameCanvas.getScreenState() == 12 && !GameCanvas.quitRequested; ++tick) {
            this.swingArrows();
            // Scrolls only every GmgScrollInterval ticks, counting from 1, and only when the
            // scroll range is above 0.
            if (tick % GameCanvas.getGmgScrollInterval(canvas) == 0 && GameCanvas.getScrollRange(canvas) > 0) {
                // Past the limit the text jumps back to -limit and scrolls through again. Example:
                // range 200 and line height 10 give limit 140, so the offset runs from -140 to 140
                // and wraps.
                int limit = GameCanvas.getScrollRange(canvas) / 2 + GameCanvas.getAltFont(canvas).lineHeight * 4;
                if (GameCanvas.addScrollOffset(canvas, GameCanvas.getGmgScrollStep(canvas)) > limit) {
                    GameCanvas.setScrollOffset(canvas, -limit);
                }
            }

            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }

        // Drops the more-games images once the screen is left; GmgTest waits for this.
        GameCanvas.setGmgImages(canvas, null);
        GameCanvas.setGmgiImage(canvas, null);
    }

    private void animateGame() throws InterruptedException {
        GameCanvas canvas = this.canvas;
        // step is this thread's own and starts positive.
        int step = GameCanvas.getArcadeArrowMovementStep();
        this.waitForScreen(10);
        while (GameCanvas.getScreenState() == 10 && !GameCanvas.quitRequested) {
            int phase = GameCanvas.getPhase(canvas);
            // In phases 2 and 3 the marker moves; while isSwiping reports true it is held, but
            // repaints go on.
            if (phase == 2 || phase == 3) {
                // the aiming marker goes to and fro
                if (!GameCanvas.isSwiping(canvas)) {
                    int offset = GameCanvas.setDragOffset(canvas, GameCanvas.getDragOffset(canvas) + step);
                    // The marker runs between minus and plus the movement size, turning when it
                    // reaches either; example: step 2 and size 8 go 2, 4, 6, 8, then back down to
                    // -8.
                    if (offset >= GameCanvas.getArcadeArrowMovementSize()) {
                        step = -GameCanvas.getArcadeArrowMovementStep();
                    } else if (offset <= -GameCanvas.getArcadeArrowMovementSize()) {
                        step = GameCanvas.getArcadeArrowMovementStep();
                    }
                }

                canvas.repaint();
                // Aiming runs at the arcade speed, and continue skips the option-box animation
                // below.
                sleep(GameCanvas.getArcadeArrowMovementSpeed());
                continue;
            }

            // the option box's arrows swing and its colour pulses
            int speed = GameCanvas.getBoxArrowDelta(canvas);
            int change = GameCanvas.addBoxArrowOffset(canvas, speed);
            // The box arrow offset is compared with the movement size times 100; example: size 4
            // makes it swing between 0 and 400.
            if (speed > 0 && change >= GameCanvas.getArrowMovementSize() * 100 || speed < 0 && change <= 0) {
                GameCanvas.setBoxArrowDelta(canvas, -speed);
            }

            int colorStep = GameCanvas.getBoxColorDelta(canvas);
            // The colour moves by minus colorStep each tick, turning back at unselectedColor going
            // down and at backgroundColor going up.
            int color = GameCanvas.addBoxColor(canvas, -colorStep);
            if (colorStep > 0 && color <= GameCanvas.unselectedColor || colorStep < 0 && color >= GameCanvas.backgroundColor) {
                GameCanvas.setBoxColorDelta(canvas, -colorStep);
            }

            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }
    }

    private void animateOptions() throws InterruptedException {
        GameCanvas canvas = this.canvas;
        this.waitForScreen(6);
        while (GameCanvas.getScreenState() == 6 && !GameCanvas.quitRequested) {
            // the cursor frame's colour pulses between cursorBaseColor and ten cursorColorSteps above it
            int colorStep = GameCanvas.getCursorColorDelta(canvas);
            int color = GameCanvas.addCursorColor(canvas, colorStep);
            // Example: base 100 and step 5 make the colour climb to 150, fall back to 100 and turn
            // again.
            if (colorStep > 0 && color >= canvas.cursorBaseColor + 10 * canvas.cursorColorStep || colorStep < 0 && color <= canvas.cursorBaseColor) {
                GameCanvas.setCursorColorDelta(canvas, -colorStep);
            }

            this.swingArrows();
            canvas.repaint();
            sleep(GameCanvas.getMenuAnimBaseInterval());
        }
    }
}
