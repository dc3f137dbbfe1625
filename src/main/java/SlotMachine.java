/*
 * Builds the menus and screens, restores saved progress and routes the player between the menu,
 * the reel canvas, the alerts and the forms. The constructor shows a loading screen and starts a
 * thread whose run builds every command, form, alert and the ReelCanvas. That run then reads saved
 * credits, winnings and highest winnings from Preferences and chooses the first screen: a
 * trial-expired form, a trial-info form or the splash screen. From then on, commandAction drives
 * navigation, and the canvas calls back into saveProgress, updateHighest and returnToMenu. The
 * main menu's entry at index 0 is shared state: "Resume Game" sits there whenever progress exists,
 * and both commandAction and the New Game choice test that label.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Slot Machine.
 *
 */
public class SlotMachine extends MIDlet implements CommandListener, Runnable {
    /**
     * Reference to the display.
     */
    public Display display;

    /**
     * Reference to the reel canvas.
     */
    private ReelCanvas reelCanvas = null;

    /**
     * For displaying a loading screen.
     */
    private SplashScreen loadingScreen;

    /**
     * For displaying a splash screen.
     */
    private SplashScreen splashScreen;

    /**
     * Highest winnings to date.
     */
    private int highestWinnings = 0;

    /**
     * Flag for trial version.
     */
    private boolean isTrial = false;

    /**
     * Length of trial if applicable.
     */
    private long trialLength = 86400000L;

    /**
     * Main menu list.
     */
    private List mainMenu;

    /**
     * Instructions form.
     */
    private Form instructionsForm;

    /**
     * The new game form.
     */
    private Form newGameForm;

    /**
     * Alert for credit info.
     */
    private Alert aboutAlert;

    /**
     * Alert for highest winnings.
     */
    private Alert highestAlert;

    /**
     * Exit command.
     */
    private Command exitCommand;

    /**
     * Menu command.
     */
    private Command menuCommand;

    /**
     * Back command.
     */
    private Command backCommand;

    /**
     * Continue command.
     */
    private Command continueCommand;

    /**
     * Yes command.
     */
    private Command yesCommand;

    /**
     * No command.
     */
    private Command noCommand;

    /**
     * Trial information display form.
     */
    private Form trialForm;
    
    
    
    /**
     * Test if trial time period has expired.
     * 
     * @return true if the grace peroid has expired, false otherwise.
     */
    public final boolean isTrialExpired() {        
        // With isTrial false, this returns false at once and never reads or writes Preferences.
        if (!isTrial) {
            return false;
        }
        // The stored flag is checked before the clock, so once a trial has timed out it stays
        // expired whatever the current time reads.
        if (Preferences.has("timedout")) {
            return true;
        }
        // The first call stores the start time and reports not expired. Later calls compare the
        // elapsed milliseconds with trialLength, which is 86,400,000 ms, or 24 hours.
        if (Preferences.has("starttime")) {
            long now;
            // For example, with a start of 1,000 and a now of 86,401,001, the elapsed time is
            // 86,400,001, which exceeds trialLength, so the timeout flag is written.
            if ((now = System.currentTimeMillis()
                - Preferences.decodeLong(Preferences.get("starttime")))
                > trialLength) {
                Preferences.put(1, "timedout");
                return true;
            }
        } else {
            Preferences.put(System.currentTimeMillis(), "starttime");
        }
        return false;
    }

    /**
     * Create a new instance of this midlet class.
     *
     */
    public SlotMachine() {
        // The loading screen is set before the loader thread starts, so it is visible while run
        // builds the UI off the constructor's thread.
        display = Display.getDisplay(this);
        loadingScreen = new SplashScreen("/loading.png");
        display.setCurrent(loadingScreen);
        Thread loader = new Thread(this);
        loader.start();
    }

    /**
     * Start the app
     */
    public void startApp() {
        // Unused
    }

    /**
     * Pause the app
     */
    public void pauseApp() {
        // Unused
    }

    /**
     * Destroy the app.
     *
     * @param unconditional unused
     */
    public void destroyApp(final boolean unconditional) {
        // Unused
    }

    /**
     * Run.
     */
    public void run() {
        // Commands are created first because the forms built below attach them with addCommand.
        exitCommand = new Command("Exit", Command.EXIT, 1);
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        continueCommand = new Command("Continue", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 1);
        noCommand = new Command("No", Command.SCREEN, 1);
        splashScreen = new SplashScreen("/splash.png");
        splashScreen.setListener(this);
        // The order of these entries matters: commandAction matches selections by their exact
        // label text, and "Resume Game" is later inserted in front of them at index 0.
        mainMenu = new List("Main Menu", List.IMPLICIT);
        mainMenu.append("New Game", null);
        mainMenu.append("Instructions", null);
        mainMenu.append("Highest Winnings", null);
        mainMenu.append("About", null);
        mainMenu.append("Exit", null);
        mainMenu.setCommandListener(this);
        instructionsForm = new Form("Instructions");
        instructionsForm.append("To spin the reels press the joystick or press"
            + " 5 on the keypad.\n\nIf the HOLD buttons are lit you can hold"
            + " a reel by pressing 1,2 or 3 on the keypad to hold the first,"
            + " second or third reel.\n\nIf you have any nudges the NUDGE"
            + " buttons will be lit. To nudge a reel press 7,8 or 9 on the"
            + " keypad.\n\nTo increase/decrease the credits you bet on the"
            + " next spin press up and down on the joystick. If you bet more"
            + " than 1 credit then the winnings you receive will be multiplied"
            + " by the number of credits you bet.\n\nWinnings:\n1 Bell - 1 cr."
            + "\n2 Bells - 2 cr.\n3 Bells - 4 cr.\n3 Grapes - 6 cr.\n3 Melons"
            + " - 7 cr.\n3 Cherries - 8 cr.\n3 Lemons - 10 cr.\n3 Blue Sevens"
            + " - 15 cr.\n3 Red Sevens - 20 cr.\n");
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);
        aboutAlert = new Alert("About", "This game is brought to you by Acme"
            + " Games Ltd.\n\nFor more information visit www.acmegames.example"
            + " or contact us on mobile@acmegames.example", null, AlertType.INFO);
        aboutAlert.setTimeout(Alert.FOREVER);
        highestAlert = new Alert("Highest Winnings", "You have not yet"
            + " registered any highest winnings.", null, AlertType.INFO);
        highestAlert.setTimeout(Alert.FOREVER);
        newGameForm = new Form("New Game");
        newGameForm.append("Are you sure you want to start a new game?"
            + " This will reset your current winnings.");
        newGameForm.addCommand(yesCommand);
        newGameForm.addCommand(noCommand);
        newGameForm.setCommandListener(this);
        // The ReelCanvas constructor loads its images and calls reset, which sets credits to 100,
        // so any saved values must be applied after this line.
        reelCanvas = new ReelCanvas(this);

        // See if we have made any progress, and if so then add a resume menu item.
        if (Preferences.has("slotmachine_credits")
                && Preferences.has("slotmachine_winnings")) {
            // Progress is restored only when both keys exist. The Resume entry at index 0 then
            // makes a later New Game ask for confirmation before resetting.
            reelCanvas.setCredits(Preferences.decodeInt(
                    Preferences.get("slotmachine_credits")));
            reelCanvas
                    .setWinnings(Preferences.decodeInt(Preferences
                            .get("slotmachine_winnings")));
            mainMenu.insert(0, "Resume Game", null);
            System.out.println("Previous session credits: "
                    + reelCanvas.getCredits());
            System.out.println("Previous session winnings: "
                    + reelCanvas.getWinnings());
        }

        // Check highest winnings.
        if (Preferences.has("slotmachine_highest")) {
            // The alert text is updated here so that Highest Winnings shows the stored value
            // before any new win.
            highestWinnings = Preferences.decodeInt(
                    Preferences.get("slotmachine_highest"));
            System.out.println("Highest score: " + highestWinnings);
            highestAlert.setString("Your highest "
                    + "winnings are " + highestWinnings + " credits.");
        }

        // isTrialExpired also records the start time on its first call, so running this check at
        // startup begins the trial clock.
        if (isTrialExpired()) {
            trialForm = new Form("Trial Expired");
            trialForm.append("Thank You for playing Pub Fun Jackpot.\n\n"
                + "Your 24 hour trial has expired.\nTo download a full"
                + " version either wap to http://wap.distributor.example/jackp"
                + " or text 'Go PubFunJack' to 12345, this download"
                + " will cost you \u00A33.");
            trialForm.addCommand(exitCommand);
            trialForm.setCommandListener(this);
            display.setCurrent(trialForm);
        } else {
            if (isTrial) {
                trialForm = new Form("Trial Info");
                trialForm.append("Thank You for downloading the trial version"
                    + " of Pub Fun Jackpot.\n\nThis game will expire after 24"
                    + " hours.\n\nTo download a full version either wap to"
                    + " http://wap.distributor.example/jackp or text 'Go PubFunJack'"
                    + " to 12345, this download will cost you \u00A33.");
                trialForm.addCommand(continueCommand);
                trialForm.setCommandListener(this);
                display.setCurrent(trialForm);
            } else {
                display.setCurrent(splashScreen);
            }
        }
    }

    /**
     * Save progress to record store.
     */
    public final void saveProgress() {
        // Save credits and winnings.
        Preferences.put(reelCanvas.getCredits(), "slotmachine_credits");
        // ReelCanvas calls this when a spin animation finishes, after a losing spin or once a
        // win's blinking ends, so the stored credits match the last completed spin.
        Preferences.put(reelCanvas.getWinnings(), "slotmachine_winnings");
    }

    /**
     * Update highest winnings if criteria is met.
     */
    public final void updateHighest() {
        // Save highest winnings.
        if (reelCanvas.getWinnings() > highestWinnings) {
            // Only a strictly larger total replaces the record, so an equal total causes no write
            // to Preferences.
            highestWinnings = reelCanvas.getWinnings();            
            highestAlert.setString("Your highest "
                    + "winnings are " + highestWinnings + " credits.");
            Preferences.put(highestWinnings, "slotmachine_highest");
        }
    }

    /**
     * Respond to menu selections.
     *
     * @param c the command
     * @param d the displayable object
     */
    public void commandAction(final Command c, final Displayable d) {
        // Yes comes only from the new-game confirmation form. It wipes the current game with reset
        // and goes straight to the reels.
        if (c == yesCommand) {
            reelCanvas.reset();
            display.setCurrent(reelCanvas);
            return;
        }
        if (c == noCommand) {
            display.setCurrent(mainMenu);
            return;
        }
        // Exit is attached only to the trial-expired form in this code; the menu's Exit entry is
        // handled further down.
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == continueCommand) {
            // Continue on the trial-info form leads to the splash screen. On any other screen it
            // returns to the main menu.
            if (d == trialForm) {
                display.setCurrent(splashScreen);
            } else {
                display.setCurrent(mainMenu);
            }
        } else if (c == menuCommand || c == backCommand) {
            // Only Menu leaves a game, so only it offers "Resume Game". Checking the label at
            // index 0 stops the entry from being inserted twice when the menu is reached
            // repeatedly.
            if (c == menuCommand && mainMenu.getString(0).equals("New Game")) {
                mainMenu.insert(0, "Resume Game", null);
            }
            display.setCurrent(mainMenu);
        } else if (c == List.SELECT_COMMAND && d == mainMenu) {
            // The choice is resolved by label text rather than by index, because index 0 shifts
            // when "Resume Game" is inserted.
            String selected = mainMenu.getString(mainMenu.getSelectedIndex());
            if (selected.equals("New Game")) {
                // A Resume entry means there is progress that reset would discard, so the player
                // confirms first. Otherwise the game resets and starts at once.
                if (mainMenu.getString(0).equals("Resume Game")) {
                    display.setCurrent(newGameForm);                    
                } else {
                    reelCanvas.reset();
                    display.setCurrent(reelCanvas);
                }
            } else if (selected.equals("Resume Game")) {
                // Resume shows the canvas without resetting, so credits, stake and reel positions
                // carry on as they were.
                display.setCurrent(reelCanvas);
            } else if (selected.equals("Highest Winnings")) {
                display.setCurrent(highestAlert);
            } else if (selected.equals("About")) {
                display.setCurrent(aboutAlert);
            } else if (selected.equals("Instructions")) {
                display.setCurrent(instructionsForm);
            } else if (selected.equals("Exit")) {
                destroyApp(false);
                notifyDestroyed();
            }
        }
    }
    
    /**
     * Show the menu.
     */
    public final void showMenu() {
        display.setCurrent(mainMenu);        
    }

    /**
     * Return to the main menu after a game.
     */
    public final void returnToMenu() {
        // This goes through commandAction with menuCommand so that "Resume Game" is added if
        // missing. The canvas argument is not used by that branch.
        commandAction(menuCommand, reelCanvas);
    }
}
