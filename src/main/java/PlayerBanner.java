/*
 * Shows a message bar along the bottom of a 480×360 screen that slides open and closed, and can
 * act as a modal confirmation prompt. Text is wrapped by the shared TextLayout into '|'-separated
 * lines. update() animates the panel by moving two edges, slideOffset and slideTarget, and paint()
 * draws only the span between them. showMessage() puts the banner in state 1 and replaces the
 * canvas soft keys until hide() restores them; in that state a confirm key runs the action chosen
 * by the message type, while showText() only displays text. A picture is drawn to the left of the
 * text unless the banner is compact.
 */
import javax.microedition.lcdui.Graphics;

class PlayerBanner
implements Difficulty {
    GameCanvas2 canvas;
    TextLayout text;
    Sprite defaultSprite;
    Sprite playerSprite;
    boolean visible;
    boolean compact;
    int barHeight;
    int arrowWidth;
    /**
     * 0 for plain text; 1 for a modal prompt that has saved the soft keys and waits for confirm or
     * dismiss.
     */
    int state;
    /**
     * Selects which branch of runAction() runs when a state 1 prompt is confirmed.
     */
    int type;
    int frame;
    /**
     * Wrapped text with '|' at each line break, as returned by TextLayout.wrapText().
     */
    char[] lines;
    /**
     * Soft key values written back by restoreMode(); resetMode() sets both to 7, the value paint()
     * compares against to decide whether to lift the bar by 17 pixels.
     */
    byte savedLeftKey;
    byte savedRightKey;
    /**
     * Left and right edges of the visible part of the panel, in pixels. Both at 479 means nothing
     * is drawn. The panel opens by raising slideTarget and closes by raising slideOffset, 30
     * pixels per update.
     */
    int slideOffset;
    private final int slideStep = 30;
    int slideTarget;
    public int textId;

    /**
     * Starts hidden with both edges at 479, so paint() draws nothing until show() is called;
     * arrowWidth comes from the default sprite so text can be laid out to its right.
     */
    PlayerBanner(GameCanvas2 game) {
        this.canvas = game;
        this.defaultSprite = new ImageSprite("sir_alex_strip");
        this.arrowWidth = this.defaultSprite.width;
        this.barHeight = 52;
        this.text = game.labelFont;
        this.visible = false;
        this.slideOffset = 479;
        this.slideTarget = 479;
        this.resetMode();
        this.frame = 0;
        this.compact = false;
    }

    /**
     * Saves the current soft keys before replacing them with 1 and 5; reversing the order would
     * save 1 and 5 instead. update() returns true while this prompt stays open.
     */
    void showMessage(String message, int messageType) {
        this.layoutText(message);
        this.type = messageType;
        this.state = 1;
        this.savedLeftKey = this.canvas.leftSoftKey;
        this.savedRightKey = this.canvas.rightSoftKey;
        this.canvas.leftSoftKey = 1;
        this.canvas.rightSoftKey = 5;
        this.show();
    }

    /**
     * Sets state 0, which has no soft key handling; an already open banner is not reopened, so the
     * text changes in place without sliding again.
     */
    void showText(String message) {
        this.layoutText(message);
        this.state = 0;
        if (!this.visible) {
            this.show();
        }
    }

    /**
     * Same as showText() but also records the string id in textId.
     */
    void showTextWithType(String message, int stringId) {
        this.layoutText(message);
        this.state = 0;
        this.textId = stringId;
        if (!this.visible) {
            this.show();
        }
    }

    /**
     * Wrap width is 470 pixels, narrowed by the picture width unless compact; a 60-pixel sprite
     * leaves 410.
     */
    void layoutText(String message) {
        int maxWidth = 470;
        if (!this.compact) {
            maxWidth -= this.arrowWidth;
        }
        this.lines = this.text.wrapText(message, maxWidth);
    }

    /**
     * Wraps the text and records its id like showTextWithType(), but leaves state and visibility
     * alone, so an open banner shows it at the next paint.
     */
    void setHint(String hint, int stringId) {
        int maxWidth = 470;
        this.textId = stringId;
        if (!this.compact) {
            maxWidth -= this.arrowWidth;
        }
        this.lines = this.text.wrapText(hint, maxWidth);
    }

    /**
     * Both edges jump to 1, a zero-width panel; update() then widens it through slideTarget 31,
     * 61, … and reaches 479 on the sixteenth call after clamping 481.
     */
    void show() {
        this.visible = true;
        this.slideTarget = 1;
        this.slideOffset = 1;
    }

    /**
     * Only clears visible and leaves the edges in place, so update() slides the panel closed. Soft
     * keys are restored only for state 1, since only showMessage() saved them.
     */
    void hide() {
        this.visible = false;
        if (this.state == 1) {
            this.restoreMode();
        }
    }

    /**
     * Unlike hide(), both edges go to 479 at once, so the banner vanishes without a closing slide.
     */
    void reset() {
        this.hide();
        this.slideTarget = 479;
        this.slideOffset = 479;
    }

    void restoreMode() {
        this.canvas.leftSoftKey = this.savedLeftKey;
        this.canvas.rightSoftKey = this.savedRightKey;
        this.resetMode();
    }

    /**
     * Sets both saved keys to 7, so a later restore without a fresh save writes 7.
     */
    void resetMode() {
        this.savedLeftKey = 7;
        this.savedRightKey = 7;
    }

    /**
     * Categories 0 to 4 each append a fixed name to the file prefix; any other value loads the
     * bare prefix. The sprite is painted only while the canvas is in state 3.
     */
    void loadPlayerSprite(int category) {
        String fileName = "player_strip_";
        switch (category) {
            case 0: {
                fileName = fileName + "ronaldo";
                break;
            }
            case 1: {
                fileName = fileName + "vandersar";
                break;
            }
            case 2: {
                fileName = fileName + "neville";
                break;
            }
            case 3: {
                fileName = fileName + "rooney";
                break;
            }
            case 4: {
                fileName = fileName + "vidic";
            }
        }
        this.playerSprite = new ImageSprite(fileName);
    }

    void clearPlayerSprite() {
        this.playerSprite = null;
    }

    /**
     * Only while visible are keys handled. After hide(), slideTarget first finishes opening, and
     * only then does slideOffset move right, so the panel shrinks from its left edge. Returns true
     * only for a visible state 1 prompt.
     */
    boolean update(int keysPressed, int keysHeld, long frameStart) {
        if (this.visible) {
            if (this.slideTarget < 479) {
                this.slideTarget += slideStep;
                this.slideTarget = Math.min(this.slideTarget, 479);
            }
            // A key bit in mask 0x1020 or the exact value 131072 confirms; the exact value 262144
            // dismisses without an action; other keys are ignored.
            if ((keysPressed & 0x1020) != 0 || keysPressed == 131072) {
                this.runAction(keysPressed);
            } else if (keysPressed == 262144) {
                this.dismiss();
            }
            if (this.state == 1) {
                return true;
            }
        } else if (this.slideTarget < 479) {
            this.slideTarget += slideStep;
            this.slideTarget = Math.min(this.slideTarget, 479);
        } else if (this.slideOffset < 479) {
            this.slideOffset += slideStep;
            this.slideOffset = Math.min(this.slideOffset, 479);
        }
        return false;
    }

    void paint(Graphics g) {
        // The slide is a moving clip over a fixed panel; a zero or negative width draws nothing.
        int visibleWidth = this.slideTarget - this.slideOffset;
        if (visibleWidth > 0) {
            g.setClip(this.slideOffset, 0, visibleWidth, 360);
            int bottom = 360;
            // When either canvas soft key is not 7, the bar sits 17 pixels higher; with a 52-pixel
            // bar its top moves from 308 to 291.
            if (this.canvas.leftSoftKey != 7 || this.canvas.rightSoftKey != 7) {
                bottom -= 17;
            }
            this.canvas.drawRoundedPanel(g, this.slideOffset, bottom - this.barHeight, visibleWidth, this.barHeight);
            if (!this.compact) {
                // The picture slot shows, in priority order, the drawn figure, the loaded sprite
                // in canvas state 3, or the default strip at the current frame; 36 equals
                // Graphics.BOTTOM|Graphics.LEFT.
                if (this.canvas.isCheatUnlocked()) {
                    this.drawArrow(g);
                } else if (this.playerSprite != null && this.canvas.state == 3) {
                    this.playerSprite.drawAt(g, 0, bottom, 36);
                } else {
                    this.defaultSprite.drawAtWithArg(g, 0, bottom, this.frame, 36);
                }
                // Anchor 3 centres the text both ways. Addition binds before the shift, so x is
                // the middle of the area right of the picture: with arrowWidth 60, 542 >> 1 = 271.
                this.text.drawChars(g, this.lines, 482 + this.arrowWidth >> 1, bottom - (this.barHeight >> 1), 3);
            } else {
                this.text.drawChars(g, this.lines, 240, bottom - (this.barHeight >> 1), 3);
            }
            // Puts the clip back to the full screen so later drawing is not cut to the banner.
            g.setClip(0, 0, 480, 360);
        }
    }

    void drawArrow(Graphics g) {
        int radius = this.barHeight / 3;
        int cx = 1 + (this.defaultSprite.width >> 1);
        int cy = 343 - (this.barHeight >> 1);
        g.setColor(0xAAAAAA);
        GameCanvas2.fillCircle(g, cx, cy, radius);
        int shaftLen = radius * 4 / 3;
        g.drawLine(cx, cy, cx + shaftLen, cy - shaftLen);
        g.drawLine(cx + 1, cy, cx + shaftLen + 1, cy - shaftLen);
        g.drawLine(cx, cy, cx - shaftLen, cy - shaftLen);
        g.drawLine(cx - 1, cy, cx - shaftLen - 1, cy - shaftLen);
        int armLen = radius * 3 / 4;
        int armH = armLen * 3 / 2;
        int strokeWidth = 2;
        g.setColor(0xAA1308);
        g.fillRect(cx - (armLen >> 1) - 1, cy - (armH >> 1), 2, armH);
        g.fillRect(cx + (armLen >> 1) - 1, cy - (armH >> 1), 2, armH);
        g.fillRect(cx - (armLen >> 1) - 1, cy - 1, armLen, 2);
        g.setColor(0xAAAAAA);
        int headRadius = radius >> 1;
        int dividerY = cy - (radius + (headRadius * 3) / 4);
        GameCanvas2.fillCircle(g, cx, dividerY, headRadius);
        int capTop = dividerY - (headRadius - 2);
        int capW = headRadius * 2 * 4 / 5;
        int capH = headRadius * 2;
        strokeWidth = 2;
        g.fillRect(cx - (headRadius * 2), capTop - 2, headRadius * 2 * 2, 2);
        g.fillRect(cx - (capW >> 1), capTop - capH, capW, capH - 2);
    }

    /**
     * In a state 1 prompt, a confirm that comes while the banner is still opening only snaps it
     * fully open. The next confirm hides the banner, which restores the soft keys, and then runs
     * the branch chosen by type.
     */
    void runAction(int keysPressed) {
        if (this.state == 1) {
            if (this.slideTarget < 479) {
                this.slideTarget = 479;
            } else {
                this.hide();
                switch (this.type) {
                    case 0: {
                        this.canvas.stop();
                        this.canvas.running = false;
                        ScreenManager.destroy();
                        this.canvas.handleEvent(3);
                        return;
                    }
                    // Two goBack() calls leave the current screens first. On the home side, screen
                    // 12 opens if hasEnoughPoints(), otherwise screen 2 with the cursor reset; the
                    // other side opens screen 2 and also restores the column from targetIndex.
                    case 1: {
                        this.canvas.unloadPlayers();
                        this.clearPlayerSprite();
                        this.canvas.screenManager.goBack();
                        this.canvas.screenManager.goBack();
                        if (this.canvas.gameScreen.isHomeSide) {
                            if (this.canvas.hasEnoughPoints()) {
                                this.canvas.screenManager.showScreenIndex(12);
                            } else {
                                this.canvas.screenManager.showScreenIndex(2);
                                this.canvas.screenManager.currentScreen.cursor = 0;
                            }
                        } else {
                            this.canvas.screenManager.showScreenIndex(2);
                            this.canvas.screenManager.currentScreen.cursor = 0;
                            this.canvas.screenManager.currentScreen.columnIndex = this.canvas.gameScreen.targetIndex;
                        }
                        this.canvas.prevState = -1;
                        if (this.canvas.prefs.soundEnabled) {
                            this.canvas.startSound(0, true);
                        }
                        return;
                    }
                    case 2: {
                        this.canvas.screenManager.goBack();
                        // The mode code passed is 65 plus the current mode, cast to short.
                        this.canvas.startMode((short)(65 + this.canvas.mode), this.canvas.gameScreen.isHomeSide, this.canvas.gameScreen.targetIndex);
                        return;
                    }
                    case 3: {
                        this.canvas.stop();
                        this.canvas.prefs.reset();
                        this.canvas.resourcesLoaded = true;
                        this.canvas.prefs.savePrefs();
                        this.canvas.resourcesLoaded = true;
                        ScreenManager.getExisting().resetToScreen(2);
                        this.canvas.startSound(0, true);
                        return;
                    }
                    case 4: {
                        // Stores the threshold for the current level from the Difficulty table,
                        // saves, then starts the match.
                        this.canvas.prefs.pickIndex = Difficulty.pickThresholds[this.canvas.getLevel()];
                        this.canvas.prefs.savePrefs();
                        this.canvas.startMatch(this.canvas.playerTeam, this.canvas.opponentTeam);
                        return;
                    }
                    case 5: {
                        // Clears the score row for the item under the current screen's cursor,
                        // then saves.
                        this.canvas.prefs.clearScoreRow(this.canvas.itemToIndex(this.canvas.screenManager.currentScreen.itemIds[this.canvas.screenManager.currentScreen.cursor]));
                        this.canvas.prefs.savePrefs();
                        return;
                    }
                    case 6: {
                        this.canvas.prefs.resetPicks();
                        this.canvas.prefs.clearPendingMarks();
                        this.canvas.prefs.savePrefs();
                        this.canvas.screenManager.goBack();
                        this.canvas.screenManager.showScreenIndex(15);
                        return;
                    }
                    case 7: {
                        this.canvas.startMode(this.canvas.screenManager.currentScreen.itemIds[this.canvas.screenManager.currentScreen.cursor], true, this.canvas.getLevel());
                        return;
                    }
                    case 8: {
                        return;
                    }
                    case 9: {
                        // Moves the left edge to 175 before starting a thread that runs a
                        // PlatformRequestTask for this banner; the banner is already hidden, so
                        // the closing slide continues from 175.
                        this.slideOffset = 175;
                        new Thread(new PlatformRequestTask(this)).start();
                    }
                }
            }
        }
    }

    /**
     * Like runAction() but never runs an action, and does nothing for state 0 text.
     */
    void dismiss() {
        if (this.state == 1) {
            if (this.slideTarget < 479) {
                this.slideTarget = 479;
            } else {
                this.hide();
            }
        }
    }
}
