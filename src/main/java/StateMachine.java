/*
 * Runs the menu screens as a state machine keyed by integer state ids. dispatch acts only when
 * called with a null node; its setup event creates the stacks and must come before the others. A
 * second event builds every menu string once, another attaches the two layers and enters state
 * 2000000001, and the input event runs processInput. processInput reads keys against the current
 * state held in screen.order and calls navigate, which shows the matching panel, records the state
 * and sets command bits. Two parallel stacks remember each list state and its selected index so
 * that back can return to them.
 */
import java.util.Stack;
import java.util.Vector;

public final class StateMachine {
	/**
	 * Set through setMode. The value 1 makes the startup state open the high scores, and
	 * processInput resets it to 0 once used.
	 */
	private static int mode = 0;

	private static Stack stateStack;

	private static Stack parameterStack;

	private static boolean initialized = false;

	/**
	 * Holds the boxed values 0 to 19 used by pushStates, so pushed states and indexes must stay
	 * below 20.
	 */
	private static Integer[] boxedInts;

	private static String[] menuItems;

	private static String[] itemNames;

	private static String[] difficultyNames;

	private static String creditsText;

	private static String helpText;

	private static String versionInfo;

	/**
	 * Runs parallel to itemNames, is recomputed each time the level list opens, and is also handed
	 * to ListPanel as its enabled flags.
	 */
	private static boolean[] levelUnlocked;

	public static Node screen;

	/**
	 * Only the setup event returns true; every other event returns false.
	 */
	public static boolean dispatch(Node node, int event, int param, Object payload) {
		boolean handled = false;
		if (node == null) {
			switch (event) {
			case -2000000004:
				screen = (Node) payload;
				stateStack = new Stack();
				parameterStack = new Stack();
				// The boxes are built on the first setup only and kept across later setups.
				if (boxedInts == null) {
					boxedInts = new Integer[20];
					for (int i = 0; i < boxedInts.length; ++i) {
						boxedInts[i] = new Integer(i);
					}
				}
				handled = true;
				break;
			case -2000000008:
				screen.removeChildren();
				break;
			case -2000000007:
				screen.addChild(GameControl.pauseLayer);
				screen.addChild(GameControl.stateLayer);
				navigate(2000000001);
				break;
			case -2000000009:
				processInput();
				break;
			case -2000000006:
				// The initialized flag makes this run only once. menuItems has two optional
				// entries, so its length and the position of its last item can vary.
				if (!initialized) {
					Vector vec = new Vector();
					vec.addElement(ResourceCache.getString(1629422742));
					vec.addElement(ResourceCache.getString(1629422780));
					vec.addElement(ResourceCache.getString(1629422781));
					vec.addElement(ResourceCache.getString(1629422743));
					vec.addElement(ResourceCache.getString(1629422745));
					vec.addElement(ResourceCache.getString(1629422744));
					vec.addElement(ResourceCache.getString(1629422746));
					if (GameControl.wapMenu != null) {
						vec.addElement(GameControl.wapMenu);
					}
					if (GameControl.demoUpgrade != null) {
						vec.addElement(GameControl.demoUpgrade);
					}
					vec.addElement(ResourceCache.getString(1629422747));
					menuItems = new String[vec.size()];
					for (int i = 0; i < menuItems.length; ++i) {
						menuItems[i] = (String) vec.elementAt(i);
					}
					vec.removeAllElements();
					vec.addElement(ResourceCache.getString(1629422756));
					vec.addElement(ResourceCache.getString(1629422757));
					vec.addElement(ResourceCache.getString(1629422758));
					difficultyNames = new String[vec.size()];
					for (int i = 0; i < difficultyNames.length; ++i) {
						difficultyNames[i] = (String) vec.elementAt(i);
					}
					int[] arr = ResourceCache.getIntArray(621741298);
					itemNames = new String[arr.length];
					levelUnlocked = new boolean[arr.length];
					for (int i = 0; i < arr.length; ++i) {
						itemNames[i] = ResourceCache.getString(arr[i]);
					}
					helpText = ResourceCache.getString(1629422783);
					helpText += ResourceCache.getString(1629422784);
					creditsText = ResourceCache.getString(1629422750);
					versionInfo = "Centipede\n\nv " + GameControl.version
							+ "\n" + "Example Studio" + "\n\n" + creditsText
							+ "\n\n\n$Name: " + "CENTI_20070102-1902_J"
							+ " $" + "\nDevice: " + GameControl.frameCount;
					MenuScreen.titleText = ResourceCache
							.getString(1629422761) + ":\n" + helpText + "\n\n";
					MenuScreen.titleText += ResourceCache
							.getString(1629422785);
					MenuScreen.titleText += ResourceCache
							.getString(1629422786);
					MenuScreen.titleText += ResourceCache
							.getString(1629422787);
					MenuScreen.titleText += ResourceCache
							.getString(1629422788);
					MenuScreen.titleText += ResourceCache
							.getString(1629422789);
					MenuScreen.titleText += ResourceCache
							.getString(1629422790);
					MenuScreen.titleText += ResourceCache
							.getString(1629422791);
					MenuScreen.onText = ResourceCache.getString(1629422738);
					MenuScreen.offText = ResourceCache.getString(1629422739);
					if (GameControl.noVibration) {
						MenuScreen.itemLabels = new String[1];
						MenuScreen.itemLabels[0] = ResourceCache
								.getString(1629422736);
					} else {
						MenuScreen.itemLabels = new String[2];
						MenuScreen.itemLabels[0] = ResourceCache
								.getString(1629422736);
						MenuScreen.itemLabels[1] = ResourceCache
								.getString(1629422737);
					}
					initialized = true;
				}
				break;
			}
		}
		return handled;
	}

	public static void setMode(int m) {
		mode = m;
	}

	private static void navigate(int state) {
		int font = 0;
		int cmd = 0;
		ListPanel.needsRepaint = true;
		// States -1 and 0 start from an empty history. State 8 means back: it pops the state to
		// return to and the index that ListPanel.select then restores.
		if ((state == -1) || (state == 0))
			clearStacks();
		if (state == 8) {
			state = popState();
			font = popValue();
		}
		switch (state) {
		case 0:
			ListPanel.showList(GameControl.stateLayer, menuItems, null,
					GameControl.font, ResourceCache.getString(1629422749),
					null);
			GameControl.pauseLayer.setActive(screen, false);
			GameControl.stateLayer.setActive(screen, true);
			cmd |= 3;
			break;
		case 2: {
			// HighScores.difficulty spans 0 to 5. For 4, dif is 1, which picks the second title,
			// and 4 % 3 = 1 picks the second difficulty name.
			int dif = HighScores.difficulty / 3;
			String title = (dif == 0) ? ResourceCache.getString(1629422764)
					: ResourceCache.getString(1629422782);
			title = title + " " + ResourceCache.getString(1629422760);
			String details = "" + difficultyNames[HighScores.difficulty % 3]
					+ "";
			ListPanel.showOptions(GameControl.stateLayer, null,
					HighScores.getRow(HighScores.difficulty),
					GameControl.font, title, details);
			break;
		}
		case 5:
			MenuScreen.applyState(GameControl.pauseLayer, 1);
			GameControl.pauseLayer.setActive(screen, true);
			GameControl.stateLayer.setActive(screen, false);
			cmd |= 16;
			break;
		case 6:
			MenuScreen.applyState(GameControl.pauseLayer, 0);
			GameControl.pauseLayer.setActive(screen, true);
			GameControl.stateLayer.setActive(screen, false);
			break;
		case 7:
			ListPanel.showMessage(GameControl.stateLayer, versionInfo,
					GameControl.font, ResourceCache.getString(1629422746), null);
			break;
		case 9: {
			ListPanel.showList(GameControl.stateLayer, itemNames, null,
					GameControl.font, ResourceCache.getString(1629422755),
					null);
			// A level is unlocked once any top-5 score in its scenes reaches the threshold
			for (int level = 0; level < levelUnlocked.length; ++level) {
				int scene = GameState2.thresholdTable[level][0];
				int threshold = GameState2.thresholdTable[level][1];
				levelUnlocked[level] = false;
				// High score rows are numbered scene*3 + difficulty, so scene 2 on difficulty 1
				// reads row 7. Only the first five ranks are compared, and the search stops at the
				// first hit.
				for (int difficulty = 0; (difficulty < 3)
						&& !levelUnlocked[level]; ++difficulty) {
					int[] scores = HighScores.getRow(scene * 3 + difficulty);
					for (int rank = 0; rank < 5; ++rank) {
						if (scores[rank] >= threshold) {
							levelUnlocked[level] = true;
							break;
						}
					}
				}
			}
			ListPanel.enabled = levelUnlocked;
			cmd |= 1;
			break;
		}
		case 10:
			ListPanel.showList(GameControl.stateLayer, difficultyNames, null,
					GameControl.font, ResourceCache.getString(1629422759),
					null);
			cmd |= 1;
			break;
		case 11: {
			int[] arr = ResourceCache.getIntArray(621741300);
			// Picks one id from the array with Util.nextBounded and appends its text below the
			// help text.
			String hint = ResourceCache.getString(arr[Util.nextBounded(arr.length)]);
			String sub = helpText + "\n\n" + hint;
			ListPanel.showMessage(GameControl.stateLayer, sub,
					GameControl.font, ResourceCache.getString(1629422761),
					null);
			cmd |= 1;
			break;
		}
		case 12:
			ListPanel.showMessage(GameControl.stateLayer, GameControl.wapText,
					GameControl.font, GameControl.wapMenu, null);
			break;
		case 13:
			ListPanel.showMessage(GameControl.stateLayer,
					GameControl.wapConfirm, GameControl.font, null, null);
			cmd |= 1;
			break;
		case 18:
			ListPanel.showMessage(GameControl.stateLayer, GameControl.demoText,
					GameControl.font, ResourceCache.getString(0), null);
			cmd |= 1;
			break;
		case 19:
			ListPanel.showMessage(GameControl.stateLayer,
					GameControl.demoConfirm, GameControl.font,
					GameControl.demoUpgrade, null);
			cmd |= 1;
			break;
		default:
			break;
		}
		ListPanel.select(GameControl.stateLayer, font);
		// The state is recorded here so the next processInput branches on it, including states
		// with no panel such as -1 or -2000000000.
		screen.order = state;
		if (hasPendingStates()) {
			// Bit 2 is set whenever there is history to go back to.
			cmd |= 2;
		}
		GameControl.updateCommands(cmd);
		// Keys are cleared so that the press that caused this change is not read again by the new
		// screen.
		GameControl.resetKeys();
		GameControl.pendingKeys = 0;
	}

	private static void processInput() {
		// Back is handled first. On the root menu with empty history it leads to -2000000000, the
		// same state the last menu item picks.
		boolean back = GameControl.consumeKey(2097152);
		int pos = ListPanel.getSelectedIndex(GameControl.stateLayer);
		boolean left = GameControl.consumeKey(64);
		boolean right = GameControl.consumeKey(32);
		if (back) {
			if (screen.order == 5) {
				GameControl.saveSettings();
			}
			if (screen.order == 18) {
				// Back from demo screen 18 goes straight to the main menu and clears the history.
				StateMachine.navigate(0);
			}
			else if (!stateStack.empty())
				navigate(8);
			else if (screen.order == 0)
				navigate(-2000000000);
		} else {
			switch (screen.order) {
			case 0:
			case 1:
			case 9:
			case 10:
				boolean select = GameControl.consumeKey(16)
						|| GameControl.consumeKey(GameControl.LEFT_KEY);
				if (select) {
					String item = ListPanel.getSelectedLabel(GameControl.stateLayer);
					// The list state and chosen index are pushed before moving on, so back shows
					// this list again with the same entry selected.
					pushStates(screen.order, pos);
					switch (screen.order) {
					case 0: {
						int nextState = 0;
						if (item.equals(ResourceCache.getString(1629422742))) {
							// In an activation-count demo each start costs one life, and with none
							// left screen 18 is shown instead. A game start goes to -1, which
							// clears the history.
							if (GameControl.demoMode) {
								if (GameControl.demoType
										.equals("Activation-Count")) {
									if (MainMidlet.lives > 0) {
										nextState = -1;
										MainMidlet.loseLife();
									} else {
										nextState = 18;
									}
								} else {
									nextState = -1;
								}
							} else {
								nextState = -1;
							}
						} else if (item
								.equals(ResourceCache.getString(1629422780))) {
							// Both game-mode items lead to difficulty list 10 and differ only in
							// the gameMode they set.
							int p = 10;
							if (GameControl.demoMode) {
								if (GameControl.demoType
										.equals("Activation-Count")) {
									if (MainMidlet.lives > 0) {
										nextState = 10;
										MainMidlet.loseLife();
									} else {
										p = 18;
										nextState = p;
									}
								} else {
									p = 10;
									nextState = p;
								}
							} else {
								p = 10;
								nextState = p;
							}
							GameState2.gameMode = 0;
						} else if (item.equals(ResourceCache
								.getString(1629422781))) {
							int p = 10;
							if (GameControl.demoMode) {
								if (GameControl.demoType
										.equals("Activation-Count")) {
									if (MainMidlet.lives > 0) {
										nextState = 10;
										MainMidlet.loseLife();
									} else {
										p = 18;
										nextState = p;
									}
								} else {
									p = 10;
									nextState = p;
								}
							} else {
								p = 10;
								nextState = p;
							}
							GameState2.gameMode = 1;
						} else if (item
								.equals(ResourceCache.getString(1629422743))) {
							nextState = 2;
							HighScores.difficulty = 0;
						} else if (item.equals(ResourceCache
								.getString(1629422745))) {
							nextState = 5;
						} else if (item
								.equals(ResourceCache.getString(1629422744))) {
							nextState = 6;
						} else if (item.equals(ResourceCache.getString(1629422746))) {
							nextState = 7;
						} else if (item.equals(GameControl.wapMenu)) {
							nextState = (GameControl.wapUrl == null) ? 12
									: 13;
						} else if (item.equals(GameControl.demoUpgrade)) {
							nextState = 19;
						} else if (item.equals(ResourceCache.getString(1629422747))) {
							nextState = -2000000000;
						}
						navigate(nextState);
						break;
					}
					case 9: {
						int save = GameState2.levelIndex;
						if (item.equals(ResourceCache.getString(1629422764)))
							GameState2.levelIndex = 0;
						else if (item.equals(ResourceCache.getString(1629422765)))
							GameState2.levelIndex = 1;
						else if (item.equals(ResourceCache.getString(1629422766)))
							GameState2.levelIndex = 2;
						else if (item
								.equals(ResourceCache.getString(1629422767)))
							GameState2.levelIndex = 3;
						else if (item
								.equals(ResourceCache.getString(1629422768)))
							GameState2.levelIndex = 4;
						else if (item.equals(ResourceCache.getString(1629422769)))
							GameState2.levelIndex = 5;
						// A locked level undoes the label lookup and the push just made, leaving
						// the list open. A label that matches none of these keeps the old
						// levelIndex, and settings are saved in every case.
						if (!levelUnlocked[GameState2.levelIndex]) {
							GameState2.levelIndex = save;
							popState();
							popValue();
						} else {
							navigate(11);
						}
						GameControl.saveSettings();

						break;
					}
					case 10:
						// The order of the difficulty list gives the difficulty value directly.
						GameState2.difficulty = pos;
						navigate(9);
						break;
					}
				}
				break;
			case 2:
				if ((left) || (right)) {
					if (left) {
						HighScores.difficulty--;
					} else if (right) {
						HighScores.difficulty++;
					}
					// Adding 6 before the modulo wraps negative values, so stepping left from 0
					// gives 5.
					HighScores.difficulty = (HighScores.difficulty + 6)
							% 6;
					navigate(2);
				}
				break;
			case 3:
				break;
			// This is reached on the first input pass after the layers are attached, even with no
			// key pressed. Mode 1 first pushes the main menu, so back from the high scores returns
			// there.
			case 2000000001:
				int nextState = 0;
				switch (mode) {
				case 1:
					pushStates(0, 0);
					nextState = 2;
					break;
				}
				navigate(nextState);
				mode = 0;
				break;
			case 11:
				select = GameControl.consumeKey(16)
						|| GameControl.consumeKey(GameControl.LEFT_KEY);
				if (select) {
					// -1 clears the history and leaves a state with no panel.
					navigate(-1);
				}
				break;
			case 13:
				select = GameControl.consumeKey(16)
						|| GameControl.consumeKey(GameControl.LEFT_KEY);
				if (select) {
					navigate(-2);
				}
				break;
			case 18: {
				select = GameControl.consumeKey(16)
						|| GameControl.consumeKey(GameControl.LEFT_KEY);
				if (select) {
					// Both demo screens open the same demoUrl on select.
					GameCanvas.openUrl(GameControl.midlet,
							GameControl.demoUrl);
				}
				break;
			}
			case 19: {
				select = GameControl.consumeKey(16)
						|| GameControl.consumeKey(GameControl.LEFT_KEY);
				if (select) {
					GameCanvas.openUrl(GameControl.midlet,
							GameControl.demoUrl);
				}
				break;
			}
			}
		}
	}

	private static void pushStates(int state, int param) {
		// Either value at 20 or above makes the array index throw.
		stateStack.push(boxedInts[state]);
		parameterStack.push(boxedInts[param]);
	}

	private static int popState() {
		// An empty stack throws here, so navigate(8) is reached only from back after the stack was
		// found non-empty.
		return ((Integer) stateStack.pop()).intValue();
	}

	private static int popValue() {
		return ((Integer) parameterStack.pop()).intValue();
	}

	private static void clearStacks() {
		while (!stateStack.empty()) {
			stateStack.pop();
		}
		while (!parameterStack.empty()) {
			parameterStack.pop();
		}
	}

	private static boolean hasPendingStates() {
		if (!stateStack.empty()) {
			return true;
		} else {
			return false;
		}
	}
}
