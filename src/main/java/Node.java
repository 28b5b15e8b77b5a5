/**
 * Builds a tree of screen nodes, each with a layout box and a type that picks its event handler.
 * Children form a singly linked list from firstChild through nextSibling, appended by addChild and
 * cut by removeChildren. dispatch delivers an event to the node it targets, or to every node when
 * the target is null. It routes the event by type to one of six handlers, then walks the children
 * depth first until one reports it handled. layout and relayout resolve alignment flags against
 * the screen or parent size through the shared layoutOut pair.
 */
public final class Node {
	public int order = 2000000000;
	public int type;
	private boolean visible;
	public int anchorX;
	public int anchorY;
	public int width;
	public int height;
	public int alignFlags;
	private Node firstChild;
	private Node nextSibling;
	private boolean skipEvent;
	public Integer nodeId;
	public Object[] payload;
	/**
	 * Scratch pair that alignAxis and alignAxisSimple fill with position then size; each caller
	 * copies it out before the next axis overwrites it.
	 */
	private int[] layoutOut = new int[2];
	/**
	 * Shared counter that gives each node a distinct nodeId in creation order.
	 */
	private static int nextId = 0;

	public Node(int type) {
		this.type = type;
		this.visible = true;
		this.firstChild = null;
		this.nextSibling = null;
		this.nodeId = new Integer(nextId++);
		// Sends -2000000004 to this node alone, so its type handler sees it once at creation;
		// dispatch reports it handled whatever the handler returns.
		this.dispatch(null, null, -2000000004, 0, this);
	}

	public final String toString() {
		// stateNames is indexed by type, so a type outside 0 to 5 makes this throw
		// ArrayIndexOutOfBoundsException.
		return (new StringBuffer()).append("N:[").append(this.nodeId).append(":")
				.append(stateNames[this.type]).append(":").append(this.order).append("]").toString();
	}

	public final void reset() {
		this.anchorX = 0;
		this.anchorY = 0;
		this.width = GameControl.screenWidth;
		this.height = GameControl.screenHeight;
		this.alignFlags = 0;
		// Set so that the next -2000000009 event aimed at this node is swallowed once instead of
		// reaching its handler.
		this.skipEvent = true;
		this.visible = true;
	}

	public final void layout(int x, int y, int w, int h, int align) {
		this.anchorX = x;
		this.anchorY = y;
		this.width = w;
		this.height = h;
		this.alignFlags = align;
		// For x, 16 centers, 2 anchors the trailing edge, 256 stretches and 64 fits; y uses 32, 8,
		// 512 and 128 in the same roles, all measured against the screen size.
		alignAxis(this.anchorX, this.width, GameControl.screenWidth,
				(this.alignFlags & 16) != 0,
				(this.alignFlags & 2) != 0,
				(this.alignFlags & 256) != 0,
				(this.alignFlags & 64) != 0);
		this.anchorX = layoutOut[0];
		this.width = layoutOut[1];
		alignAxis(this.anchorY, this.height, GameControl.screenHeight,
				(this.alignFlags & 32) != 0,
				(this.alignFlags & 8) != 0,
				(this.alignFlags & 512) != 0,
				(this.alignFlags & 128) != 0);
		this.anchorY = layoutOut[0];
		this.height = layoutOut[1];
		// Tells this node its box changed, with itself as both source and target.
		this.dispatch(this, this, -2000000013, 0, null);
	}

	public final void relayout(int parentW, int parentH) {
		alignAxisSimple(this.anchorX, this.width, parentW,
				(this.alignFlags & 16) != 0,
				(this.alignFlags & 2) != 0,
				(this.alignFlags & 64) != 0);
		this.anchorX = layoutOut[0];
		this.width = layoutOut[1];
		alignAxisSimple(this.anchorY, this.height, parentH,
				(this.alignFlags & 32) != 0,
				(this.alignFlags & 8) != 0,
				(this.alignFlags & 128) != 0);
		this.anchorY = layoutOut[0];
		this.height = layoutOut[1];
		// With the flags cleared, another relayout keeps the box as it is.
		this.alignFlags = 0;
	}

	// Writes the aligned position and size into layoutOut
	private void alignAxis(int pos, int size, int total, boolean centered, boolean trailing, boolean stretch, boolean fit) {
		if (stretch || fit) {
			// Stretch and fit act alike here. For pos 100 in a total of 240, the new size is 240
			// when centered, 100 when trailing (back to 0), or 140 otherwise (on to the far edge).
			size = centered ? total : (trailing ? pos : total - pos);
		}

		if (centered) {
			// Turns the anchor into a leading edge: centered pos 100 with size 240 starts at -20,
			// and trailing pos 100 with size 100 starts at 0.
			pos -= size / 2;
		} else if (trailing) {
			pos -= size;
		}

		layoutOut[0] = pos;
		layoutOut[1] = size;
	}

	private void alignAxisSimple(int pos, int size, int total, boolean centered, boolean trailing, boolean stretch) {
		if (stretch) {
			if (centered) {
				// Keeps the center fixed while widening to the parent: x 10, width 100 and parent
				// 240 give x -60 and width 240.
				pos += (size - total) / 2;
			} else if (trailing) {
				pos = size - total;
			}
			size = total;
		}

		layoutOut[0] = pos;
		layoutOut[1] = size;
	}

	public final void setActive(Node source, boolean active) {
		this.dispatch(source, this,
				active ? -2000000012 : -2000000011,
				0, null);
	}

	// Handles the event here when it targets this node, then passes it on to the children until one handles it
	public final boolean dispatch(Node source, Node target, int event, int arg, Object data) {
		boolean result = false;
		// A node that is not the target skips its own handler but still forwards the event to its
		// children.
		if (target == null || target == this) {
			boolean handled = false;
			switch (event) {
				case -2000000012:
					this.visible = true;
					break;
				case -2000000011:
					this.visible = false;
					break;
				case -2000000004:
					handled = true;
			}

			if (event == -2000000009 && this.skipEvent) {
				this.skipEvent = false;
			} else if (event != -2000000009 && event != -2000000010 || this.visible) {
				if (event == -2000000007) {
					// The replaced data also goes on to the children.
					data = this;
				}

				switch (this.type) {
					case 0:
						// Types 0 to 3 receive the target, which is null for broadcast events;
						// types 4 and 5 receive this node.
						handled = GameFlow.handleEvent(target, event, arg, data);
						break;
					case 1:
						handled = StateMachine.dispatch(target, event, arg, data);
						break;
					case 2:
						handled = GameController.handleEvent(target, event, arg, data);
						break;
					case 3:
						handled = MessageHandler.dispatch(target, event, arg, data);
						break;
					case 4:
						handled = ListPanel.handleEvent(this, event, arg, data);
						break;
					case 5:
						handled = MenuScreen.onEvent(this, event, arg);
						break;
					default:
						handled = defaultHandler();
				}
			}

			if (event == -2000000004) {
				// -2000000004 counts as handled even if the handler returned false, so it never
				// reaches the children.
				result = true;
			} else {
				result = handled;
			}
		}

		// The first child that handles the event ends the walk and makes it handled here. A hidden
		// node passes nothing down.
		if (this.visible && !result) {
			for (Node child = this.firstChild; child != null && !result; child = child.nextSibling) {
				result = child.dispatch(source, target, event, arg, data);
			}

		}

		return result;
	}

	private static boolean defaultHandler() {
		return false;
	}

	public final void addChild(Node child) {
		if (this.firstChild == null) {
			this.firstChild = child;
		} else {
			Node last = this.firstChild;

			// Appending walks every existing child. The child keeps its own nextSibling link, so
			// any nodes chained after it come along.
			while (last.nextSibling != null) {
				last = last.nextSibling;
			}

			last.nextSibling = child;
		}
	}

	public final void removeChildren() {
		Node next;
		for (Node child = this.firstChild; child != null;
				child = next) {
			next = child.nextSibling;
			// Each link is cut so detached children no longer point at one another; their own
			// children stay attached.
			child.nextSibling = null;
		}

		this.firstChild = null;
	}

	private static String[] stateNames = new String[] {"s-init", "s-shell", "s-play", "s-destroy",
			"v-form", "v-util"};
}
