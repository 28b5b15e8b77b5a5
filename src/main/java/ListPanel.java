/*
 * Shared static code that lays out, paints and drives input for several panel kinds, chosen by a
 * Node's order: list, message, progress bar, timed image gauge and options text. The per-panel
 * state lives in static fields, and switchPanel swaps it into and out of each Node's payload
 * array, which is why every entry point calls switchPanel first. A show method resets the node,
 * fills in its content and calls layoutPanel to set the node's position and size. handleEvent then
 * sends later events to asset loading, input, painting and relayout. paint does nothing until
 * needsRepaint is set, except for the progress bar, which keeps it set.
 */
import javax.microedition.lcdui.Graphics;

// order: 0:List, 1:Message, 2:Progress, 3:Gauge, 4:Options
public final class ListPanel {
    /**
     * Together with itemSprites, labels, the five ints, wrappedText and values, this is saved into
     * the active Node's payload by switchPanel.
     */
    private static BitmapFont font;
    private static Sprite[] itemSprites;
    private static String[] labels;
    /**
     * Per-row enabled flags for lists. When null, all rows use the normal colours. This field is
     * not saved per panel.
     */
    public static boolean[] enabled;
    private static String title;
    private static String subtitle;
    private static int selectedIndex, rowHeight, scrollOffset, visibleCount, maxScroll, rowGap;
    /**
     * Wrapped text from BitmapFont.wrapText: [0] the characters, [1] each line's start, [2] each
     * line's length, [3] each line's width.
     */
    private static char[][] wrappedText;
    private static int[] values;

    public static final int selectedColor = TileMap.rgb(185, 5, 85);
    public static final int rowColor = TileMap.rgb(4, 40, 229);
    public static final int disabledColor = TileMap.rgb(127, 127, 127);

    public static Node activePanel = null;

    public static Sprite backgroundTile, headerTop, headerBottom, arrowUp, arrowDown;
    public static Sprite borderTop, borderLeft, borderBottom, borderRight;
    public static Sprite cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
    public static Sprite cursor;

    public static boolean needsRepaint;
    public static boolean assetsLoaded;

    /**
     * Inner margin. It stays 6 until layoutHeader first sets it to the left border width plus 4.
     */
    private static int padding = 6;

    static {
        needsRepaint = true;
        assetsLoaded = false;
    }

    /**
     * Resets the panel just made active, so it must follow switchPanel. The given index becomes
     * the node's order and decides the panel kind.
     */
    private static void init(int index) {
        activePanel.order = index;
        activePanel.reset();
        itemSprites = null;
        labels = null;
        wrappedText = null;
        rowGap = 0;
        setTitles(null, null);
    }

    private static void setTitles(String title, String subtitle) {
        ListPanel.title = title;
        ListPanel.subtitle = subtitle;
    }

    public static void showList(Node panel, String[] items, Sprite[] sprites, BitmapFont font,
                                String title, String subtitle) {
        switchPanel(panel);
        init(0);
        labels = items;
        setTitles(title, subtitle);
        selectedIndex = 0;
        itemSprites = sprites;
        ListPanel.font = font;
        enabled = null;
        layoutPanel();
    }

    public static void showMessage(Node panel, String message, BitmapFont font,
                                    String buttons, String prompt) {
        switchPanel(panel);
        init(1);
        labels = new String[]{message};
        setTitles(buttons, prompt);
        ListPanel.font = font;
        layoutPanel();
    }

    public static void showProgress(Node panel) {
        switchPanel(panel);
        init(2);
        values = new int[]{0, 1};
        layoutPanel();
    }

    /**
     * A negative maxTicks becomes Integer.MAX_VALUE, giving a gauge that in practice waits for a
     * key.
     */
    public static void showGauge(Node panel, Sprite sprite, int maxTicks) {
        switchPanel(panel);
        init(3);
        itemSprites = new Sprite[]{sprite};
        if (maxTicks < 0) {
            maxTicks = Integer.MAX_VALUE;
        }
        values = new int[]{maxTicks};
        // Keys are cleared here because handleInput ends a gauge whenever pressedKeys is nonzero.
        GameControl.resetKeys();
        GameControl.pendingKeys = 0;
        layoutPanel();
    }

    public static void showOptions(Node panel, String[] options, int[] values,
                                    BitmapFont font, String title, String subtitle) {
        switchPanel(panel);
        init(4);
        labels = options;
        ListPanel.values = values;
        setTitles(title, subtitle);
        ListPanel.font = font;
        layoutPanel();
    }

    /**
     * Lists compute their rows. Messages and options wrap text. The progress bar keeps the size it
     * was given. A gauge takes the size of its sprite.
     */
    private static void layoutPanel() {
        String text = null;
        switch (activePanel.order) {
            case 0:
                layoutList();
                break;
            case 1:
                text = labels[0];
                break;
            case 2:
                activePanel.relayout(activePanel.width, activePanel.height);
                break;
            case 3:
                activePanel.relayout(itemSprites[0].width, itemSprites[0].height);
                break;
            case 4:
                text = buildText();
        }

        if (text != null) {
            layoutText(text);
        }
    }

    /**
     * Builds options text: an optional "< subtitle >" line padded with spaces to the text width,
     * then one value per line. A leading '\13' marks a line that paintText centres.
     */
    private static String buildText() {
        StringBuffer buffer = new StringBuffer(500);
        if (subtitle != null) {
            final int textWidth = font.stringWidth(subtitle);
            // Uses padding as the last layoutHeader left it. E.g. 240 - 24 = 216; a 60 px subtitle
            // and 6 px "<" leave 144, and with 4 px spaces that is 36 spaces, 18 on each side.
            int pad = GameControl.screenWidth - 4 * padding;
            pad = pad - textWidth - 2 * font.stringWidth("<");
            pad = pad / font.stringWidth(" ");

            buffer.append('\13').append("<");
            for (int k = 0; k < pad / 2; k++) {
                buffer.append(" ");
            }

            buffer.append(subtitle);
            for (int k = 0; k < pad / 2; k++) {
                buffer.append(" ");
            }

            buffer.append(">").append('\n').append('\n');
        }

        for (int i = 0; i < values.length; i++) {
            buffer.append('\13').append(String.valueOf(values[i])).append('\n');
        }

        return buffer.toString();
    }

    /**
     * The panel spans the full width and starts 2 px below the two header sprites. Its height
     * leaves room at the bottom for 4 px and one font line.
     */
    private static void layoutHeader() {
        activePanel.anchorX = 0;
        activePanel.anchorY = headerTop.height + headerBottom.height + 2;

        activePanel.width = GameControl.screenWidth;
        activePanel.height = GameControl.screenHeight
                            - headerTop.height - headerBottom.height - 4 - font.lineHeight;

        padding = borderLeft.width + 4;
    }

    /**
     * Sizes the panel to whole rows, each rowHeight plus a 10 px gap, and centres it vertically.
     */
    private static void layoutList() {
        final int arrowOffset = arrowUp.height;
        rowHeight = font.lineHeight + cornerTopLeft.height + 2 * 3;

        layoutHeader();
        activePanel.anchorY += arrowOffset;
        activePanel.height -= arrowOffset;

        final int itemSize = rowHeight + 10;
        final int fullItems = activePanel.height / itemSize;
        final int leftover = activePanel.height % itemSize;
        final int emptySlots = labels.length;

        // center the rows when there are fewer items than rows
        if (fullItems > emptySlots) {
            final int fillerHeight = fullItems - emptySlots;
            final int fillerSpace = fillerHeight * (itemSize / 2);
            activePanel.anchorY += fillerSpace;
            activePanel.height -= fillerHeight * itemSize;
        }

        activePanel.anchorY += leftover / 2;
        activePanel.height -= leftover;
        visibleCount = Math.min(emptySlots, fullItems);
        scrollOffset = 0;
    }

    /**
     * Keeps one arrow height above and below the text for the scroll arrows. A null message only
     * sets that margin.
     */
    private static void layoutText(String message) {
        layoutHeader();
        int arrowOffset = arrowUp.height;

        activePanel.anchorY += arrowOffset;
        final int borderSpace = arrowOffset * 2;
        activePanel.height -= borderSpace;

        if (message == null) {
            return;
        }

        wrappedText = font.wrapText(message, textWidth());
        // wrappedText[1] holds the start index of each line
        int lineCount = wrappedText[1].length;
        final int maxLines = textHeight() / lineHeight();

        visibleCount = Math.min(lineCount, maxLines);
        scrollOffset = 0;
        // Scroll offsets run from 0 to maxScroll - 1. E.g. 12 lines with 8 visible give maxScroll
        // 5.
        maxScroll = lineCount - visibleCount + 1;


        int panelWidth = 0;
        // With flag 0x40 set, the panel shrinks to its widest wrapped line, plus 3 px and the item
        // sprite when there is one. Otherwise it takes the full width.
        if ((activePanel.alignFlags & 0x40) == 0) {
            panelWidth = activePanel.width;
        } else {
            for (int i = 0; i < wrappedText[3].length; i++) {
                panelWidth = Math.max(wrappedText[3][i], panelWidth);
            }

            if (itemSprites != null) {
                panelWidth += (3 + itemSprites[0].width);
            }
        }

        int panelHeight = visibleCount * lineHeight();
        // Padding is added on both sides around the text area.
        activePanel.relayout(panelWidth + 2 * padding, panelHeight + 2 * padding);
    }

    public static int getSelectedIndex(Node panel) {
        switchPanel(panel);
        return selectedIndex;
    }

    public static String getSelectedLabel(Node panel) {
        switchPanel(panel);
        return labels[selectedIndex];
    }

    /**
     * Only list panels (order 0) respond. The index wraps around, and scrollOffset changes only
     * when the move leaves the visible rows or jumps by more than one.
     */
    public static void select(Node panel, int index) {
        if (panel.order != 0) {
            return;
        }

        switchPanel(panel);
        boolean maxHit = false;
        if (Math.abs(selectedIndex - index) > 1) {
            maxHit = true;
        } else if (selectedIndex == visibleCount + scrollOffset - 1) {
            if (selectedIndex < index) {
                maxHit = true;
            }
        } else if (selectedIndex == scrollOffset && selectedIndex > index) {
            maxHit = true;
        }
        // E.g. index -1 with 5 labels gives 4. From the last row, index 5 gives 0: it is caught as
        // moving past the last visible row, and the scroll resets to 0.
        selectedIndex = (index + labels.length) % labels.length;
        if (maxHit) {
            if (selectedIndex >= visibleCount + scrollOffset) {
                // Scrolls so the selected row becomes the last visible row.
                scrollOffset = selectedIndex - visibleCount + 1;
            } else if (selectedIndex == 0) {
                scrollOffset = 0;
            } else {
                scrollOffset--;
                scrollOffset = Math.max(scrollOffset, 0);
            }
        }
    }

    private static void moveSelection(Node panel, int offset) {
        select(panel, selectedIndex + offset);
    }

    public static void setLabels(Node panel, String[] newLabels) {
        switchPanel(panel);
        labels = newLabels;
        layoutPanel();
    }

    /**
     * Returns true only for relayout and for a progress update sent to a progress panel.
     */
    public static boolean handleEvent(Node panel, int eventId, int delta, Object payload) {
        switchPanel(panel);
        boolean handled = false;

        switch (eventId) {
            case -2000000005:
                // Asset loading is guarded by assetsLoaded, so all panels share one set of frame
                // sprites and the font.
                if (!assetsLoaded) {
                    ResourceCache.addPending(621741299);
                }
                break;
            case -2000000006:
                if (!assetsLoaded) {
                    backgroundTile = SpriteLoader.loadSprite(1645020281);
                    headerTop = SpriteLoader.loadSprite(1645020282);
                    headerBottom = SpriteLoader.loadSprite(1645020283);
                    arrowUp = SpriteLoader.loadSprite(1645020284);
                    arrowDown = SpriteLoader.loadSprite(1645020285);
                    borderTop = SpriteLoader.loadSprite(1645020289);
                    borderLeft = SpriteLoader.loadSprite(1645020287);
                    borderBottom = SpriteLoader.loadSprite(1645020286);
                    borderRight = SpriteLoader.loadSprite(1645020288);
                    cornerTopLeft = SpriteLoader.loadSprite(1645020292);
                    cornerTopRight = SpriteLoader.loadSprite(1645020293);
                    cornerBottomLeft = SpriteLoader.loadSprite(1645020290);
                    cornerBottomRight = SpriteLoader.loadSprite(1645020291);
                    cursor = SpriteLoader.loadSprite(1645020294);
                    GameControl.font = new BitmapFont(1107297531, 1124074746);
                    assetsLoaded = true;
                }
                break;
            case -2000000007:
            case -2000000008:
                // 2000000000 matches no case in layout, input or paint, so the panel goes
                // inactive.
                init(2000000000);
                break;
            case -2000000009:
                handleInput(delta);
                break;
            case -2000000010:
                paint((Graphics) payload);
                break;
            case -2000000013:
                layoutPanel();
                handled = true;
                break;
            case -2000000003:
                if (panel.order == 2) {
                    // The payload replaces values; paint reads it as {done, total}.
                    values = (int[]) payload;
                    handled = true;
                }
                break;
        }

        return handled;
    }

    private static void handleInput(int delta) {
        // Keys are read before consumeKey removes the scroll keys, so the gauge also ends on those
        // keys.
        final int keys = GameControl.pressedKeys;
        final boolean selectDown = GameControl.consumeKey(256);
        final boolean selectUp = GameControl.consumeKey(128);
        if (selectUp || selectDown) {
            needsRepaint = true;
        }

        switch (activePanel.order) {
            case 0:
                if (selectDown) {
                    moveSelection(activePanel, -1);
                } else if (selectUp) {
                    moveSelection(activePanel, 1);
                }
                break;
            case 1:
                // intentionally falls through
            case 4:
                if (selectDown) {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                } else if (selectUp) {
                    // Clamped so the last scroll position still fills every visible line.
                    scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                }
                break;
            case 3:
                // The first tick starts timer 0 with the gauge length. Later ticks end the gauge
                // on expiry or any key by setting order -2000000000, which GameFlow watches for.
                if (!CountdownTimers.isActive(0)) {
                    CountdownTimers.start(0, values[0]);
                } else if (CountdownTimers.tick(0, delta) || keys != 0) {
                    activePanel.order = -2000000000;
                }
                break;
        }
    }

    private static void paint(Graphics g) {
        // When nothing changed, this sleeps 85 ms instead of drawing, which slows the loop.
        if (!needsRepaint) {
            Util.sleep(85L);
            return;
        }
        needsRepaint = false;

        final int x = activePanel.anchorX;
        final int y = activePanel.anchorY;
        final int w = activePanel.width;
        final int h = activePanel.height;
        
        g.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);

        switch (activePanel.order) {
            case 1:
                // intentionally falls through
            case 4:
                paintHeader(g);
                paintText(g);
                break;
            case 0:
                paintHeader(g);
                paintList(g);
                break;
            case 2:
                // progress bar
                g.setColor(0xf2b700);
                g.drawRect(x, y, w - 1, h - 1);
                // The fill is proportional to done / total; e.g. width 100 at 3 of 4 gives 96 · 3
                // / 4 = 72 px.
                g.fillRect(x + 2, y + 2, (w - 4) * values[0] / values[1], h - 4);
                // Kept true so the bar redraws every frame as values change.
                needsRepaint = true;
                return;
            case 3:
                // full-screen image
                if (GameFlow.frameIndex == 0) {
                    ScreenUtil.fillScreen(g, 0xffffff);
                } else if (GameFlow.frameIndex == 1) {
                    ScreenUtil.fillScreen(g, GameFlow.accentColor);
                }
                itemSprites[0].drawAnchored(g, x, y, Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    private static void paintHeader(Graphics g) {
        headerTop.drawAnchored(g, GameControl.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        headerBottom.drawAnchored(g, GameControl.screenWidth >> 1, headerTop.height, Graphics.HCENTER | Graphics.TOP);

        if (title != null) {
            // Centres the title vertically inside the lower header sprite.
            int y = headerTop.height + (headerBottom.height >> 1) - (font.lineHeight >> 1);
            font.drawString(g, title, GameControl.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }

        if (backgroundTile == null) {
            return;
        }

        final int y = headerTop.height + headerBottom.height;
        final int w = backgroundTile.width;

        // Tiles the background sprite across the full width, just below the header.
        for (int x = 0; x < GameControl.screenWidth; x += w) {
            backgroundTile.drawAnchored(g, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fills the inside, inset by half a corner, then tiles each edge between the corners. The
     * corners are drawn last so they cover the edge tiles that overrun.
     */
    private static void paintFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);

        g.fillRect(
               x + cornerTopLeft.width / 2,
               y + cornerTopLeft.height / 2,
               w - cornerTopLeft.width,
               h - cornerTopLeft.height
          );

        int end = x + cornerTopLeft.width;
        for (int haxor = x + w - cornerTopLeft.width;
             end < haxor; end += borderTop.width) {
            borderTop.draw(g, end, y);
        }

        end = x + cornerTopLeft.width;
        final int yBottom = y + h - borderBottom.height;
        for (int haxor = x + w - cornerBottomRight.width;
             end < haxor; end += borderBottom.width) {
            borderBottom.draw(g, end, yBottom);
        }

        end = y + cornerTopLeft.height;
        for (int haxor = y + h - cornerTopLeft.height;
             end < haxor; end += borderLeft.height) {
            borderLeft.draw(g, x, end);
        }

        final int xRight = x + w - borderRight.width;
        end = y + cornerTopRight.height;
        for (int haxor = y + h - cornerBottomRight.height;
             end < haxor; end += borderRight.height) {
            borderRight.draw(g, xRight, end);
        }
        cornerTopLeft.draw(g, x, y);
        cornerTopRight.draw(g, x + w - cornerTopRight.width, y);
        cornerBottomRight.draw(g, x + w - cornerBottomRight.width, y + h - cornerBottomRight.height);
        cornerBottomLeft.draw(g, x, y + h - cornerBottomLeft.height);
    }

    private static void paintList(Graphics g) {
        final int x = activePanel.anchorX;
        int y = activePanel.anchorY;

        final int w = activePanel.width;
        // Arrows appear only when there are more labels than visible rows.
        boolean scrolled = labels.length > visibleCount;

        if (scrolled) {
            final int arrowY = y - arrowDown.height - 2;
            arrowUp.drawAnchored(g, w >> 1, arrowY, Graphics.HCENTER | Graphics.TOP);
        }

        int drawWidth;
        // Panels 132 px wide or narrower leave room for the cursor on both sides plus 2 px. Wider
        // panels use three quarters of the width; e.g. 240 gives 180 with a 30 px margin on each
        // side.
        if (w <= 132) {
            drawWidth = w - (cursor.width << 1) - 2;
        } else {
            drawWidth = w * 3 / 4;
        }
        final int gap2 = (w - drawWidth) / 2;

        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            int color = rowColor;
            Graphics damage = g;
            int xHealth = x + gap2;
            int yHealth = y;
            int width = drawWidth;
            int height = rowHeight;

            // The selected row gets the cursor to its left and the highlight colour, unless its
            // enabled flag is false.
            if (i == selectedIndex) {
                int cursorX = x + gap2 - 1 - cursor.width;
                int spriteY = y + (rowHeight - cursor.height >> 1);
                cursor.draw(g, cursorX, spriteY);
                color = selectedColor;
                if (enabled != null) {
                    if (!enabled[i]) {
                        color = disabledColor;
                    }
                }
            } else if (enabled != null && !enabled[i]) {
                color = disabledColor;
            }

            paintFrame(damage, xHealth, yHealth, width, height, color);
            g.setColor(0xffffff);
            font.drawString(g,
                            labels[i],
                            w >> 1,
                            y + (rowHeight - font.lineHeight) / 2,
                            Graphics.HCENTER | Graphics.TOP);
            // The step matches layoutList's itemSize, so the rows fill the panel's height exactly.
            y += rowHeight + 10;
        }

        if (scrolled) {
            // After the loop, y is 10 px past the last row, so the arrow sits 2 px below that row.
            final int arrowY = y + 2 - 10;
            arrowDown.drawAnchored(g, w >> 1, arrowY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void paintText(Graphics g) {
        int x = activePanel.anchorX;
        int y = activePanel.anchorY;
        final int w = activePanel.width;
        final int h = activePanel.height;

        if (wrappedText == null) {
            return;
        }

        final int borderHeight = arrowUp.height;
        // The frame reaches one arrow height above and below the text area, into the margin that
        // layoutText kept free.
        paintFrame(g, x + 2, y - borderHeight, w - 4, h + 2 * borderHeight, rowColor);
        // The up arrow shows when lines are hidden above, and the down arrow when scrolling can
        // still go further.
        if (scrollOffset > 0) {
            int arrowY = y - borderHeight + borderTop.height;
            arrowUp.drawAnchored(g, w >> 1, arrowY, Graphics.HCENTER | Graphics.TOP);
        }
        if (scrollOffset < maxScroll - 1) {
            int arrowY = y + h - borderBottom.height;
            arrowDown.drawAnchored(g, w >> 1, arrowY, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0xffffff);

        final int lineHeight = lineHeight();
        int lineY = y + padding;
        for (int id = scrollOffset; id < scrollOffset + visibleCount; id++) {
            // The first character of each line is checked: '\13' centres the line and '\f'
            // right-aligns it. In both cases flexSize skips that character when drawing.
            final int kind = wrappedText[0][wrappedText[1][id]];
            int textX = x + padding;
            int align = 4 | 16; // top left
            // skips a leading alignment control character
            int flexSize = 0;

            switch (kind) {
                case '\13':
                    align = 1 | 16; // top, horizontally centered
                    textX = x + w / 2 - 2 * (w % 2);
                    flexSize = 1;
                    break;
                case '\f':
                    align = 8 | 16; // top right
                    textX += textWidth();
                    flexSize = 1;
                    break;
            }

            font.drawChars(g, wrappedText[0], wrappedText[1][id] + flexSize,
                    wrappedText[2][id] - flexSize, textX, lineY + rowGap / 2, x, y, w, h, align);
            lineY += lineHeight;
        }
    }

    private static int textWidth() {
        return activePanel.width - 2 * padding;
    }

    private static int textHeight() {
        return activePanel.height - 2 * padding;
    }

    /**
     * Line step used for wrapping capacity and painting: the font height plus rowGap.
     */
    private static int lineHeight() {
        return font.lineHeight + rowGap;
    }

    /**
     * Saves the outgoing panel's state into its payload and loads the incoming one's. A node
     * without a payload gets a zeroed one. title, subtitle, enabled and padding stay shared and
     * are not swapped.
     */
    private static void switchPanel(Node newPanel) {
        if (newPanel == activePanel) {
            return;
        }
        // save current state
        if (activePanel != null) {
            // Payload layout: [0] int[5] holding selectedIndex, visibleCount, maxScroll,
            // scrollOffset and rowGap, then [1] itemSprites, [2] font, [3] labels, [4] values and
            // [5] wrappedText.
            Object[] data = activePanel.payload;
            ((int[]) data[0])[0] = selectedIndex;
            ((int[]) data[0])[1] = visibleCount;
            ((int[]) data[0])[2] = maxScroll;
            ((int[]) data[0])[3] = scrollOffset;
            ((int[]) data[0])[4] = rowGap;
            data[1] = itemSprites;
            data[2] = font;
            data[3] = labels;
            data[4] = values;
            data[5] = wrappedText;
        }
        // load new state
        Object[] payload;
        if ((payload = newPanel.payload) == null) {
            payload = new Object[6];
            payload[0] = new int[5];
            newPanel.payload = payload;
        }
        selectedIndex = ((int[]) payload[0])[0];
        visibleCount = ((int[]) payload[0])[1];
        maxScroll = ((int[]) payload[0])[2];
        scrollOffset = ((int[]) payload[0])[3];
        rowGap = ((int[]) payload[0])[4];
        itemSprites = (Sprite[]) payload[1];
        font = (BitmapFont) payload[2];
        labels = (String[]) payload[3];
        values = (int[]) payload[4];
        wrappedText = (char[][]) payload[5];
        activePanel = newPanel;
    }
}
