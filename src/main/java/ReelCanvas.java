import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reel canvas.
 */
public final class ReelCanvas extends FullCanvas implements Runnable {

    /**
     * Reference to the UI.
     */
    SlotMachine machine;

    /**
     * Fruit images.
     */
    private Image[] fruits = new Image[7];

    /**
     * Multiplier images.
     */
    private Image[] multipliers = new Image[4];

    /**
     * Blur image.
     */
    private Image blur;

    /**
     * Background image.
     */
    private Image background;

    /**
     * Hold button on image.
     */
    private Image holdOn;

    /**
     * Hold button off image.
     */
    private Image holdOff;

    /**
     * Hold button disabled image.
     */
    private Image holdDisabled;

    /**
     * Nudge button active image.
     */
    private Image nudgeOn;

    /**
     * Nudge button disabled image.
     */
    private Image nudgeDisabled;

    /**
     * Odometer font image.
     */
    private Image font;

    /**
     * Handle image.
     */
    private Image handle;

    /** 
     * Whether the full background has been drawn since the last state change.
     */
    private boolean backgroundDrawn = false;

    /**
     * Reel 3 symbol map.
     */
    private static final int[] reel3Symbols = {2, 6, 3, 1, 2, 0, 3, 1, 4, 0, 3,
                                               1, 5, 0, 4, 3, 1, 6, 0, 3, 1};

    /**
     * Reel 2 symbol map.
     */
    private static final int[] reel2Symbols = {1, 6, 1, 3, 4, 0, 4, 1, 3, 5, 2,
                                               1, 2, 3, 0, 5, 1, 3, 2, 3, 0};

    /**
     * Reel 1 symbol map.
     */
    private static final int[] reel1Symbols = {3, 6, 2, 5, 1, 3, 4, 3, 1, 0, 1,
                                               0, 5, 2, 0, 1, 3, 0, 6, 0, 1};

    /**
     * Random index generator.
     */
    private Random random = new Random();

    /**
     * Stopped Indexes.
     */
    private int[] positions = new int[3];

    /**
     * Held reels.
     */
    private boolean[] held = new boolean[3];

    /**
     * Spinning reels.
     */
    private boolean[] spinning = new boolean[3];

    /**
     * Whether the reels may currently be held.
     */
    private boolean holdEnabled = true;

    /**
     * Number of nudges available.
     */
    private int nudges = 2;

    /**
     * Spin animation thread.
     */
    private Thread spinThread;

    /**
     * Frame delay.
     */
    private int frameDelay = 30;

    /**
     * Tick of animation.
     */
    private int tick = 0;

    /**
     * Handle animation index.
     */
    private int handleStep = 0;

    /**
     * Is the handle being animated?
     */
    private boolean handleAnimating = false;

    /**
     * Number of credits.
     */
    private int credits = 100;
    
    /**
     * Current winnings.
     */
    private int winnings = 0;

    /**
     * Amount staked on previous spin.
     */
    private int stake = 0;
    
    /**
     * Number of credits bet.
     */
    private int betAmount = 0;

    /**
     * Is the reel blinking.
     */
    private boolean winBlink = false;

    /**
     * Win on reel 1 visual indicator flag.
     */
    private boolean win1 = false;

    /**
     * Win on reel 2 visual indicator flag.
     */
    private boolean win2 = false;

    /**
     * Win on reel 3 visual indicator flag.
     */
    private boolean win3 = false;

    /**
     * Blink countdown.
     */
    private int blinkCounter = 500;

    /**
     * Blur index.
     */
    private int blurFrame = 0;

    /**
     * Create a new instance of this canvas.
     * 
     * @param manager a reference to the UI.
     */
    public ReelCanvas(final SlotMachine manager) {
        machine = manager;
        loadImages();
        reset();
    }

    /**
     * Load image resources.
     * 
     */
    private void loadImages() {
        // A single try covers every load. If one file fails, every image after it stays null.
        try {
            // File fruitN.png is image N. It must line up with the symbol values 0 to 6 used in
            // the reel maps.
            for (int i = 0; i < 7; i++) {
                fruits[i] = Image.createImage("/fruit" + i + ".png");
            }
            blur = Image.createImage("/blur.png");            
            background = Image.createImage("/bg.png");
            holdOn = Image.createImage("/hold_on.png");
            holdOff = Image.createImage("/hold_off.png");
            holdDisabled = Image.createImage("/hold_disabled.png");
            nudgeOn = Image.createImage("/nudge_on.png");
            nudgeDisabled = Image.createImage("/nudge_disabled.png");            
            // These are indexed by the nudge count, which spin() keeps between 0 and 3.
            multipliers[0] = Image.createImage("/x0.png");
            multipliers[1] = Image.createImage("/x1.png");
            multipliers[2] = Image.createImage("/x2.png");
            multipliers[3] = Image.createImage("/x3.png");
            font = Image.createImage("/tiny_font2.png");
            handle = Image.createImage("/handle.png");
        } catch (Exception e) {
            System.out.println("Unable to load images");
        }
    }

    /**
     * Reset the game.
     *
     */
    public final void reset() {
        for (int i = 0; i < 3; i++) {
            // All three reels use reel1Symbols.length, so the three maps must keep the same length
            // (21).
            positions[i] = randomIndex(reel1Symbols.length);
            held[i] = false;
            spinning[i] = false;
        }
        tick = 0;
        blurFrame = 0;
        betAmount = 1;
        stake = 0;
        nudges = 0;
        winnings = 0;
        credits = 100;
        // After a reset, holds stay disabled until the first spin attempt sets holdEnabled.
        holdEnabled = false;
        backgroundDrawn = false;
    }

    /**
     * Set credits.
     * 
     * @param value the credit value.
     */
    public final void setCredits(final int value) {
        credits = value;
    }

    /**
     * Get credits.
     * 
     * @return the credit value.
     */
    public final int getCredits() {
        return credits;
    }
    
    /**
     * Set winnings.
     * 
     * @param value the winning value.
     */
    public final void setWinnings(final int value) {
        winnings = value;
    }

    /**
     * Get winnings.
     * 
     * @return the winning value.
     */
    public final int getWinnings() {
        return winnings;
    }

    /**
     * Spin the reels if the bet amount aquired is available.
     * Setup random number of nudges.
     * Choose stopping positions, unless the reels are in a held state.
     */
    private void spin() {
        // Holding becomes possible on every spin attempt, even one refused for lack of credits.
        holdEnabled = true;
        if (credits < betAmount) {
            return;
        }

        // stake is the multiplier for this spin's payout. The bet returns to 1 after every spin.
        stake = betAmount;
        betAmount = 1;
        credits -= stake;
        backgroundDrawn = false;

        // Random nudges selection.
        nudges = 0;
        // randomIndex(101) gives 0 to 100, so roughly half of spins get nudges. The split is then
        // about f 0 to 50: 1 nudge, 51 to 80: 2, 81 to 99: 3. The maximum of 3 must match the
        // multipliers image array.
        if (randomIndex(101) > 50) {
            int f = randomIndex(100);
            nudges = 1;
            if (f > 80) {
                nudges = 3;
            } else if (f > 50) {
                nudges = 2;
            }
        }

        // A held reel keeps its position and does not spin. Clearing held afterwards makes a hold
        // last only one spin.
        for (int i = 0; i < 3; i++) {
            if (!held[i]) {
                positions[i] = randomIndex(reel1Symbols.length);
                spinning[i] = true;
            } else {
                // Holding is not allowed on the spin after a held spin.
                holdEnabled = false;
                spinning[i] = false;                
            }
            held[i] = false;
        }

        System.out.println("\nSpin -----------------------------------");
        System.out.println("Position: " + positions[0] + " - " + positions[1]
            + " - " + positions[2]);
        System.out.println("Result: " + reel1Symbols[positions[0]] + " - "
            + reel2Symbols[positions[1]] + " - " + reel3Symbols[positions[2]]);
        tick = 0;
        // The handle animation counts handleStep down from 8 to 0, one step per paint. See
        // drawHandle.
        handleStep = 8;
        blinkCounter = 0;
        winBlink = false;
        handleAnimating = true;

        // A non-null spinThread also serves as the busy flag. FIRE and nudges are ignored until
        // run() clears it.
        spinThread = new Thread(this);
        spinThread.start();
    }

    /**
     * Choose nudge stopping positions.
     * 
     * @param i the reel position index.
     */
    private void nudge(final int i) {
        // Nudging is possible only after the animation has finished and while nudges remain.
        if (nudges <= 0 || spinThread != null) {
            return;
        }

        // This steps the reel back one stop, wrapping from 0 to the last stop (20).
        positions[i] = (positions[i] > 0
            ? positions[i] : reel1Symbols.length) - 1;

        // Starting at 550 skips the reel-stop phases. The first frame is past 540, so the win is
        // evaluated at once; that requires winBlink to be false.
        tick = 550;
        winBlink = false;
        backgroundDrawn = false;
        System.out.println("Nudge Reel " + i);
        nudges--;

        spinThread = new Thread(this);
        spinThread.start();
    }

    /**
     * Evaluate whether or not a win occured.
     *  
     * @return boolean indicating if the user has won.
     */
    private boolean evaluateWin() {

        // Only the middle row pays. Every amount is multiplied by stake, so with a stake of 3,
        // three lemons (symbol 4) pays 30.
        int s1 = reel1Symbols[positions[0]];
        int s2 = reel2Symbols[positions[1]];
        int s3 = reel3Symbols[positions[2]];
        int c = 0;

        win1 = false;
        win2 = false;
        win3 = false;

        // The amounts paid for each symbol are set only by this switch.
        if (s1 == s2 && s1 == s3) {
            switch (s1) {
            case 1:
                c = 4 * stake;
               System.out.println("Line of bells wins " + c);
               break;
           case 3:
               c = 6 * stake;
               System.out.println("Line of grapes wins " + c);
               break;
           case 0:
               c = 7 * stake;
               System.out.println("Line of grapefruits wins " + c);
               break;
           case 2:
               c = 8 * stake;
               System.out.println("Line of cherries wins " + c);
               break;
           case 4: 
               c = 10 * stake;
               System.out.println("Line of lemons wins " + c);
               break;
           case 5:
               c = 15 * stake;
               System.out.println("Line of Sevens(1) wins " + c);
               break;
           case 6:
               c = 20 * stake;
               System.out.println("Line of Sevens(2) wins " + c);
               break;
           default:
              break;
            }
            win1 = true;
            win2 = true;
            win3 = true;
        } else if (s1 == 1 && s2 == 1) {
            c = 2 * stake;
            win1 = true;
            win2 = true;
            System.out.println("Two bells wins " + c);
        } else if (s1 == 1) {
            c = 1 * stake;
            win1 = true;
            System.out.println("One bell wins " + c);
        }

        // Credits and winnings rise by the same amount. A losing spin adds 0.
        credits += c;
        winnings += c;
        
        if (c > 0) {
            return true;
        }
        return false;
    }

    /**
     * Spin long running loop.
     *
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        // The loop ends once run() sets spinThread to null. Timeline at 30 ms per frame: reel 1
        // stops at tick 330, reel 2 at 420, reel 3 at 510, and the win is evaluated at 570. A win
        // then blinks until tick 1320.
        while (currentThread == spinThread) {
            // The lock is needed for wait(). wait() also releases the lock between frames.
            synchronized (this) {
                try {
                    if (tick > 1300) {
                        System.out.println("Animation complete");
                        spinThread = null;
                        winBlink = false;
                        machine.saveProgress();
                    } else if (tick > 540 && !winBlink) {
                        // A win stops all reels, disables holds and removes any remaining nudges.
                        if (evaluateWin()) {
                            holdEnabled = false;
                            spinning[0] = false;
                            spinning[1] = false;
                            spinning[2] = false;
                            nudges = 0;
                            winBlink = true;
                            blinkCounter = 4;
                            machine.updateHighest();
                        } else {
                            // Without a win the thread ends here, which re-enables spin and nudge
                            // input.
                            spinThread = null;
                            machine.saveProgress();
                        }
                        System.out.println("Spin complete.");
                    } else if (tick > 500) {
                        spinning[2] = false;
                    } else if (tick > 400) {
                        spinning[1] = false;
                    } else if (tick > 300) {
                        spinning[0] = false;
                    }
                    repaint();
                    // Waiting for the pending paint keeps each frame on screen before tick
                    // advances.
                    serviceRepaints();
                    tick += frameDelay;
                    wait(frameDelay);
                } catch (InterruptedException e) {
                    // Ignore this
                }
            }
        }
    }

    /**
     * Paint this canvas.
     * 
     * @param graphics a reference to the graphics object
     */
    public final void paint(final Graphics graphics) {

        // Redraw the full background only after a state change.
        if (background != null && !backgroundDrawn) {
            // The handle is drawn at its rest frame, since the clip shows only the 22 px window at
            // x 106.
            graphics.drawImage(background, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            graphics.setClip(106, 0, 22, getHeight());
            graphics.drawImage(handle, 106, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
            backgroundDrawn = true;
        }

        drawReels(graphics);
        drawButtons(graphics);
        // credits, stake and bet numbers
        graphics.setClip(0, 3, 80, 10);
        // Repainting this background strip first erases old digits. Without it, 100 going to 99
        // would leave a stale third digit.
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, getWidth(), getHeight());
        drawNumber(graphics, 26, 3, credits);
        drawNumber(graphics, 27, 15, stake);
        drawNumber(graphics, 69, 15, betAmount);
        
        if (handleAnimating) {
            drawHandle(graphics);
        }
    }

    /**
     * Animate the players handle.
     * 
     * @param graphics a reference to the graphics object.
     */
    private void drawHandle(final Graphics graphics) {
        // Steps 8 down to 0 give drawIndex 4,3,3,2,2,1,1,0,0. After remapping, the frames shown
        // are 0,1,1,2,2,1,1,0,0: the handle goes down and comes back.
        int drawIndex = handleStep >> 1;
        if (drawIndex == 4) {
            drawIndex = 0;
        }
        if (drawIndex == 3) {
            drawIndex = 1;
        }
        graphics.setClip(106, 0, 22, getHeight());
        
        // The handle image is a strip of 22 px frames. Shifting it left by drawIndex * 22 puts
        // that frame in the window.
        graphics.drawImage(handle, 106 - drawIndex * 22, 0, Graphics.TOP
                | Graphics.LEFT);
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (handleStep == 0) {
            handleAnimating = false;
        } else {
            handleStep--;
        }
    }

    /**
     * Redraw areas of the canvas that might have changed since the previous 
     * draw call.
     * 
     * @param graphics a reference the graphics object
     */
    private void drawReels(final Graphics graphics) {
        // The blur image has 4 frames, each 26 px wide, so blurFrame cycles 0 to 3.
        blurFrame = blurFrame == 3 ? 0 : blurFrame + 1;
        // The counter runs 4,3,2,1,0,-1 and repeats. The blink offset (below 2) applies in 3 of
        // every 6 frames.
        blinkCounter = blinkCounter < 0 ? 4 : blinkCounter - 1;

        // The rows above and below the payline wrap around the ends of the 21-stop map.
        int s11 = positions[0] - 1;
        int s12 = positions[0];
        int s13 = positions[0] + 1;

        int s21 = positions[1] - 1;
        int s22 = positions[1];
        int s23 = positions[1] + 1;

        int s31 = positions[2] - 1;
        int s32 = positions[2];
        int s33 = positions[2] + 1;

        s11 = s11 < 0 ? reel1Symbols.length - 1 : s11;
        s13 = s13 >= reel1Symbols.length ? 0 : s13;

        s21 = s21 < 0 ? reel1Symbols.length - 1 : s21;
        s23 = s23 >= reel1Symbols.length ? 0 : s23;

        s31 = s31 < 0 ? reel1Symbols.length - 1 : s31;
        s33 = s33 >= reel1Symbols.length ? 0 : s33;

        if (!spinning[0]) {
            // Each symbol is drawn at y 37 with a different clip. The window shows the top 7 px of
            // the previous symbol, rows 7 to 28 of the payline symbol, and the bottom 5 px of the
            // next.
            graphics.setClip(15, 37, 26, 7);
            graphics.drawImage(fruits[reel1Symbols[s11]], 15, 37, Graphics.TOP
                    | Graphics.LEFT);
            graphics.setClip(15, 44, 26, 21);
            // Drawing 26 px further left shows the image's second 26 px frame.
            if (winBlink && win1 && blinkCounter < 2) {
                graphics.drawImage(fruits[reel1Symbols[s12]], 15 - 26,
                        37, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(fruits[reel1Symbols[s12]], 15, 37,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(15, 65, 26, 5);
            graphics.drawImage(fruits[reel1Symbols[s13]], 15, 37, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            graphics.setClip(15, 37, 26, 33);
            graphics.drawImage(blur, 15 - 26 * blurFrame, 37, Graphics.TOP
                    | Graphics.LEFT);
        }

        if (!spinning[1]) {
            graphics.setClip(43, 37, 26, 7);
            graphics.drawImage(fruits[reel2Symbols[s21]], 43, 37, Graphics.TOP
                    | Graphics.LEFT);
            graphics.setClip(43, 44, 26, 21);
            if (winBlink && win2 && blinkCounter < 2) {
                graphics.drawImage(fruits[reel2Symbols[s22]], 43 - 26, 37,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(fruits[reel2Symbols[s22]], 43, 37,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(43, 65, 26, 5);
            graphics.drawImage(fruits[reel2Symbols[s23]], 43, 37, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            graphics.setClip(43, 37, 26, 33);
            graphics.drawImage(blur, 43 - 26 * blurFrame, 37, Graphics.TOP
                    | Graphics.LEFT);
        }

        if (!spinning[2]) {
            graphics.setClip(70, 37, 26, 7);
            graphics.drawImage(fruits[reel3Symbols[s31]], 70, 37, Graphics.TOP
                    | Graphics.LEFT);
            graphics.setClip(70, 44, 26, 21);
            if (winBlink && win3 && blinkCounter < 2) {
                graphics.drawImage(fruits[reel3Symbols[s32]], 70 - 26,
                        37, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(fruits[reel3Symbols[s32]], 70, 37,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(70, 65, 26, 5);
            graphics.drawImage(fruits[reel3Symbols[s33]], 70, 37, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            graphics.setClip(70, 37, 26, 33);
            graphics.drawImage(blur, 70 - 26 * blurFrame, 37, Graphics.TOP
                    | Graphics.LEFT);
        }
        // The full clip is restored for the drawing that follows in paint().
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /** 
     * Draw the hold and nudge buttons and the nudge count.
     * 
     * @param graphics a reference to the graphics object
     */
    private void drawButtons(final Graphics graphics) {
        // A held reel shows "on". Otherwise holdEnabled selects "off" or "disabled".
        graphics.drawImage((held[0] ? holdOn : holdEnabled ? holdOff : holdDisabled),
                10, 82, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((held[1] ? holdOn : holdEnabled ? holdOff : holdDisabled),
                41, 82, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage((held[2] ? holdOn : holdEnabled ? holdOff : holdDisabled),
                72, 82, Graphics.TOP | Graphics.LEFT);
        
        if (nudges > 0) {
            graphics.drawImage(nudgeOn, 10, 96, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(nudgeOn, 41, 96, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(nudgeOn, 72, 96, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(nudgeDisabled, 10, 96, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawImage(nudgeDisabled, 41, 96, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawImage(nudgeDisabled, 72, 96, Graphics.TOP
                    | Graphics.LEFT);
        }
        // This requires nudges to be between 0 and 3.
        graphics.drawImage(multipliers[nudges], 69, 113, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Display a number using the odometer font.
     * 
     * @param graphics reference to the graphics object.
     * @param x position of number display.
     * @param y position of number display.
     * @param val the value to be display.
     */
    private void drawNumber(final Graphics graphics, final int x, final int y, 
            final int val) {
        // val must not be negative, since parseInt cannot read "-". Digits are 6 px apart, and
        // digit d sits at 5 * d in the font strip. For 42: '4' is drawn at x - 20, and '2' at x +
        // 6 - 10.
        String value = Integer.toString(val);
        for (int i = 0; i < value.length(); i++) {
            int d = Integer.parseInt(value.substring(i, i + 1));
            graphics.setClip(x + 6 * i, y, 5, 8);
            graphics.drawImage(font, x + 6 * i - 5 * d, y, Graphics.TOP 
                | Graphics.LEFT);                        
        }
    }

    /**
     * Show notify.
     * 
     */
    protected final void showNotify() {
        // Coming back from another screen forces a full background redraw.
        backgroundDrawn = false;
    }
    

    /**
     * Handle key presses.
     *
     * @param keyCode the code
     */
    public final void keyPressed(final int keyCode) {

        // Either soft key returns to the menu.
        if (keyCode == -7 || keyCode == -6) {
            // There is no return here, so the key code is still checked for game actions below.
            machine.returnToMenu();
        }

        int action = getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            if (spinThread == null) {
                spin();
            }
        } else if (keyCode == Canvas.KEY_NUM1) {
            // Holds toggle only while holdEnabled is set. The log and repaint happen either way.
            if (holdEnabled) {
                held[0] = !held[0];
            }
            System.out.println("Hold Reel 1: " + held[0]);
            repaint();
        } else if (keyCode == Canvas.KEY_NUM2) {
            if (holdEnabled) {
                held[1] = !held[1];
            }
            System.out.println("Hold Reel 2: " + held[1]);
            repaint();
        } else if (keyCode == Canvas.KEY_NUM3) {
            if (holdEnabled) {
                held[2] = !held[2];
            }
            System.out.println("Hold Reel 3: " + held[2]);
            repaint();
        } else if (keyCode == Canvas.KEY_NUM7) {
            nudge(0);            
        } else if (keyCode == Canvas.KEY_NUM8) {
            nudge(1);                        
        } else if (keyCode == Canvas.KEY_NUM9) {
            nudge(2);
        } else if (action == Canvas.UP) {
            System.out.println("Increase bet");
            // The bet stays between 1 and 10. A bet above the available credits makes spin() do
            // nothing.
            if (betAmount < 10) {
                betAmount++;
            }
            repaint();
        } else if (action == Canvas.DOWN) {
            System.out.println("Decrease bet");
            if (betAmount > 1) {
                betAmount--;
            }            
            repaint();
        }
    }

    /**
     * Generate a random index value.
     * 
     * @param modBase the upper limit of the range of indexes.
     * @return an index in the range 0 <= i < modBase
     */
    private int randomIndex(final int modBase) {
        // The remainder lies between -(modBase-1) and modBase-1, so the result is between 0 and
        // modBase-1. modBase must be positive.
        return Math.abs(random.nextInt() % modBase);
    }

}
