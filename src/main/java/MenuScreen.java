/**
 * Drives a sound and vibration settings menu through event callbacks: event -2000000004 adds a
 * list node under the screen, -2000000006 fills the two option labels once, and -2000000009
 * handles a selection key. applyState shows one of three panels chosen by the screen's order
 * value: 0 a message, 1 the toggle list and 2 the options list. handleSelect flips toggles while
 * order is 1, or writes -1 or -2 into order while it is 2. The screen, list node and label arrays
 * are static, so every call shares them.
 */
public final class MenuScreen {

    private static Node screen;
    public static Node currentMenu;
    public static String[] itemLabels;
    public static String[] optionLabels;
    public static String titleText;
    public static String onText;
    public static String offText;
    private static boolean optionsLoaded = false;

    public static void applyState(Node screen, int state) {
        screen.order = state;
        switch (screen.order) {
            case 1:
                ListPanel.showList(currentMenu, buildLabels(), null, GameControl.font,
                        ResourceCache.getString(1629422745), null);
                break;
            case 2:
                ListPanel.showList(currentMenu, optionLabels, null, GameControl.font,
                        ResourceCache.getString(1629422753), null);
                break;
            case 0:
                ListPanel.showMessage(currentMenu, titleText, GameControl.font,
                        ResourceCache.getString(1629422744), null);
                break;
        }
    }

    public static boolean onEvent(Node screen, int event, int arg) {
        // Kept in a static field because handleSelect takes no arguments and reads the screen's
        // order from here.
        MenuScreen.screen = screen;
        switch (event) {
            case -2000000006:
                // The option labels come from GameControl's soft-key labels and are built only on
                // the first -2000000006 event, then reused.
                if (!optionsLoaded) {
                    optionLabels = new String[]{
                            GameControl.labelRightSoft,
                            GameControl.labelConfirm
                    };
                    optionsLoaded = true;
                }
                break;
            case -2000000004:
                currentMenu = new Node(4);
                screen.addChild(currentMenu);
                break;
            case -2000000009:
                handleSelect();
                break;
        }
        return false;
    }

    private static void handleSelect() {
        boolean handleKey = false;
        // Order 0 only shows a message, so no key is consumed there; in the other states a
        // LEFT_KEY press or key code 16 selects the highlighted item.
        if (screen.order != 0) {
            handleKey = GameControl.consumeKey(GameControl.LEFT_KEY) || GameControl.consumeKey(16);
        }
        if (handleKey) {
            int selectedIndex = ListPanel.getSelectedIndex(currentMenu);
            switch (screen.order) {
                case 1:
                    if (selectedIndex == 0) {
                        // Sound and vibration exclude each other: turning sound on forces
                        // vibration off and plays a cue, and turning it off stops playback.
                        SoundPlayer.setSoundEnabled(!SoundPlayer.soundEnabled);
                        if (SoundPlayer.soundEnabled) {
                            SoundPlayer.setVibrationEnabled(false);
                            GameState2.pulse(184550626);
                        } else {
                            SoundPlayer.stop();
                        }
                    } else if (selectedIndex == 1) {
                        // Enabling vibration turns sound off, stops playback and vibrates for 800
                        // as a preview; disabling it does nothing more.
                        SoundPlayer.setVibrationEnabled(!SoundPlayer.vibrationEnabled);
                        if (SoundPlayer.vibrationEnabled) {
                            SoundPlayer.setSoundEnabled(false);
                            SoundPlayer.stop();
                            SoundPlayer.vibrate(800);
                        }
                    }
                    // Labels are rebuilt after every toggle so their on/off suffixes match the new
                    // flags.
                    ListPanel.needsRepaint = true;
                    ListPanel.setLabels(currentMenu, buildLabels());
                    break;
                case 2:
                    // Item 0 writes -1 and any other item writes -2, values outside the 0 to 2
                    // range that applyState draws.
                    screen.order = (selectedIndex == 0) ? -1 : -2;
                    break;
            }
        }
    }

    private static String[] buildLabels() {
        // With noVibration set only the sound row is listed, so index 1 is never selected; each
        // label is the item text, a space, then onText or offText.
        if (GameControl.noVibration) {
            return new String[]{
                    itemLabels[0] + " " + (SoundPlayer.soundEnabled ? onText : offText),
            };
        } else {
            return new String[]{
                    itemLabels[0] + " " + (SoundPlayer.soundEnabled ? onText : offText),
                    itemLabels[1] + " " + (SoundPlayer.vibrationEnabled ? onText : offText),
            };
        }
    }
}
