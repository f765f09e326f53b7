import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Layout extends Canvas implements Runnable, PlayerListener {
  public static boolean exitApp = false;
  static String[] hintTexts;
  static String[] creditLabels;
  public static int scoreCount;
  public static int[][] appPropertyGroups;
  public static boolean optionFlag;
  public static int[][] choices;
  public static String pendingUrl;
  static int stateValue;
  static String[] menuTexts;
  static int currentMode;
  static int nextMode;
  private static int[] dragPos;
  private static boolean highlightOn;
  private static boolean highlightDone;
  private static int cursorPos;
  private static PageCursor activePanel;
  private static int listCursor2;
  private static int pendingAction;
  static int packCount;
  static int packPosition;
  static int[] packOffsets;
  static byte[][] packData;
  static InputStream packStream;
  private static final String[] commandNames;
  static Graphics graphics;
  public static Player[] players;
  public static boolean running;
  private static Thread gameThread;
  public static int frameCounter;
  public static PageSource smallFont;
  public static PageSource bodyFont2;
  static int keyState;
  static int heldKeys;
  static int releasedKeys;
  static int releasedHeldKeys;
  static int lastKey;
  static int delay;
  public static long startTime;
  public static int[] currentSlots;
  private static PageCursor bgPanel;
  private static PageCursor buttonB;
  public static int anchorX;
  public static int stageCount;
  public static byte[][] bracket;
  public static int columnCount;
  public static int hitCountC;
  static int currentStage;
  static int[][] characterStats;
  public static boolean needsRedraw;
  public static boolean paused;
  static boolean bonusActive;
  private static int scrollX;
  private static int scrollY;
  static byte gridRow;
  static byte gridColumn;
  static byte gridScroll;
  static int bonusBase;
  static short fadeAmount;
  static boolean extraRound;
  private static byte messageState;
  private static byte menuState;
  private static byte healthLevel;
  private static int progressPoints;
  public static int[] aiLevels;
  private static int[] aiRatings;
  private static int[] aiRatingsShown;
  private static int[][] gridItems;
  private static int[][] rewardTable;
  private static int[][] stageInfo;
  public static int[] animOffsets;
  public static int[] pointsTable;

  private static void updateMainMenu() {
    int oldAction, oldNext;

    oldNext = oldAction = -1;
    int[] row;
    // A row whose first three entries are all -1 has no items to open.
    if ((row = gridItems[gridRow])[0] == -1 && row[1] == -1 && row[2] == -1 && menuState == -1 && messageState == -1) {
      oldAction = 32;
    } else if (menuState == 1) {
      oldNext = 74;
      oldAction = 2;
    } else if (menuState == -1 && messageState == -1) {
      oldAction = 32;
      oldNext = 3;
    } else if (messageState == 2) {
      oldAction = 2;
    } else if (messageState != -1) {
      oldAction = 6;
      oldNext = 5;
    } else if (menuState == 0) {
      oldAction = 2;
      oldNext = 3;
    } else if (menuState == 2) {
      oldNext = 3;
    }

    drawScreen(getText(1, 201), oldAction, oldNext);

    drawStatsPanel(48, 198, aiLevels, null);

    drawStatusBars();

    // handle keys
    if ((keyState & 0x900) != 0 && menuState == -1 && messageState == -1) {
      if (gridRow == 51) {
        messageState = 0;
      } else {
        messageState = 1;
      }
    }

    int grid = gridItems[gridRow][gridColumn];
    // 0x14020 is soft key -21, FIRE or '5'.
    if ((keyState & 0x14020) != 0) {
      if (menuState == 1) {
        // Cells of 13 and above set delay 29 instead of entering a level. The panels are cleared
        // and the method returns before the normal redraw.
        if (grid >= 13) {
          delay = 29;
        } else {
          enterLevel(true);
        }
        resetKeyState();
        drawGrid();
        drawHeaderMenu();
        drawBottomMenus();
        activePanel = null;
        buttonB = null;
        bgPanel = null;
        return;
      }

      // remove any pending message
      byte byteAux2;
      byteAux2 = messageState;
      messageState = -1;
      // messageState is cleared before the switch, and only case 2 sets it again.
      switch (byteAux2) {
      case -1: {
        int[] aux;

        aux = gridItems[gridRow];
        if (menuState == -1 && (aux[0] != -1 || aux[1] != -1 || aux[2] != -1)) {
          menuState = 0;
          listCursor2 = 0;
          resetKeyState();
          drawHeaderMenu();
          drawGrid();
          updateGridChoices();
          drawBottomMenus();
          return;
        }
        break;
      }
      case 0: {
        gridRow = 0;
        gridColumn = 0;
        gridScroll = -2;
        break;
      }
      case 1: {
        gridRow += 1;
        // Scrolls so the row stays within three of the top, with the scroll capped at 51 - 5. Then
        // health rises by 25 and the game is saved.
        if (gridRow - gridScroll > 2) {
          if (gridScroll + 5 <= 51) {
            gridScroll += 1;
          }
        }
        reduceHealth(-250);
        saveGame(true, 2);
        break;
      }
      case 2: {
        messageState = 2;
        break;
      }
      default: {
        menuState = -1;
        break;
      }
      }

    } else if ((keyState & 0x8000) != 0) {
      if (messageState != -1 || menuState != -1) {
        if (messageState == 2) {
          messageState = -1;
          menuState = -1;
        } else if (messageState == 1 || messageState == 0) {
          messageState = -1;
        } else if (messageState == -1 && menuState == 1) {
          resetKeyState();
          menuState = 0;
        }
      } else {
        delay = 25;
      }
    }

    drawHeaderMenu();

    drawGrid();

    if (menuState == 0) {
      updateGridChoices();
    } else if (menuState == 1) {
      fillColorRect(10003877, 0, 102, 240, 76);
      fillColorRect(1613039, 0, 103, 240, 74);

      updateScoreFrame(2);

      bodyFont2.drawText(graphics, getText(1, 158 + grid), 120, 140, 3, 232);
      updateScoreFrame(1);
    }
    if (menuState == 2) {
      updateOptionsMenu();
    }

    drawDialog();

    drawBottomMenus();
  }

  private static void drawHeaderMenu() {
    if (activePanel != null) {
      drawSelectionFrame(activePanel, 42, 50);
    }
  }

  private static void drawBottomMenus() {
    if (bgPanel != null && buttonB != null) {
      bgPanel.move(175, 42);
      buttonB.move(175, 178);
    }
  }

  private static void advanceLevel() {
    if (gridRow == 51) {
      gridRow = 0;
      gridColumn = 0;
      gridScroll = -2;
    } else {
      gridRow += 1;
      if (gridRow > 2) {
        if (gridScroll + 5 <= 51) {
          gridScroll += 1;
        }
      }
    }
  }

  private static void enterLevel(boolean first) {
    if (first) {
      currentStage = gridItems[gridRow][gridColumn];

      startGame(characterStats[currentStage][3]);

      placeSlot(slotCountAt(lastRoundSize()), anchorX, -1);
      prepareLevelData();
    }

    enterBattle(first);
    needsRedraw = true;
  }

  private static void prepareLevelData() {
    int flag = ratingForProgress(progressPoints);

    int streak = bonusBase;
    if (flag < 10) {
      streak += 2;
    } else if (flag < 50) {
      streak += 1;
    }

    // extraRound is decided from the uncapped streak, so this must come before the cap to 2.
    extraRound = streak > 2 && columnCount == hitCountC - 1;
    if (streak > 2) {
      streak = 2;
    }
    currentSlots[1] = streak;

    currentSlots[2] = characterStats[currentStage][1];
    currentSlots[3] = characterStats[currentStage][2];
    currentSlots[4] = characterStats[currentStage][0];
  }

  private static void drawProgressScreen() {
    drawScreen(getText(1, 192), -1, -1);

    drawLabel(10003877, 1613039, getText(1, 111), 10, 60, 220, 60, 12, smallFont, 0, 6, false);
    drawTextBox(String.valueOf(pendingAction), 11, 74, 218, 13, 6052956, bodyFont2, 0, 6);

    fillColorRect(6052956, 11, 89, 218, 13);
    fillColorRect(10003877, 13, 91, 214, 9);

    // filled part of the bar towards the next rating
    int q1, q2;
    int gained;

    q1 = ratingForProgress(progressPoints);
    gained = 0;

    if (q1 > 1) {
      q2 = progressForRating(q1);
      gained = progressForRating(q1 - 1) - q2;
      gained = (progressPoints - q2) * 212 / gained;
    } else {
      pendingAction = 0;
    }

    fillColorRect(1613039, 14, 92, gained, 7);

    // Counts the pending points in one at a time every third frame, then adds the last two or
    // fewer at once.
    if (frameCounter % 3 == 0) {
      if (pendingAction - 1 > 1) {
        progressPoints++;
        pendingAction--;
      } else {
        progressPoints += pendingAction;
        pendingAction = 0;
      }
    }

    drawTextBox(new StringBuffer().append(getText(1, 108)).append(": ").append(ratingForProgress(progressPoints)).toString(),
      11, 104, 218, 13, 6052956, bodyFont2, 0, 6);

    boolean aux2 = drawLevelList(37, 170);

    drawTopLabels(-1, (aux2 ? 3 : -1), true);
    if (aux2 && (keyState & 0x14020) != 0) {
      initIntroScreen();

      counterFlush();
    }
  }

  private static void counterFlush() {
    progressPoints += pendingAction;
    pendingAction = 0;
  }

  static void showResult(boolean v) {
    delay = v ? 23 : 24;

    // A reward is given only after at least one column and not on cell 13. columnCount-1 picks the
    // reward column.
    if (columnCount > 0 && gridItems[gridRow][gridColumn] != 13) {
      pendingAction = rewardTable[stageInfo[currentStage][7]][columnCount - 1];
    }

    reduceHealth(fadeAmount);
    advanceLevel();

    // Records are saved after advanceLevel, so they hold the next position.
    saveRecord(3);
    saveRecord(4);

    // Sound is stopped only when v is false.
    if (!v) {
      stopSoundAt(-1);
    }

    needsRedraw = true;
  }

  /**
   * Bonus factor runs from 30% at health 0 to 100% at health 100. Example: base 200 at health 50
   * gives 200*65/100 = 130.
   */
  public static int scaleForBonus(int base, Entity2 e) {
    int acbonus = base;
    if (bonusActive && ((Entity) e).x == 0) {
      acbonus = base * (30 + healthLevel * 70 / 100) / 100;
    }

    return acbonus;
  }

  /**
   * v is scaled by 1/10 and health is clamped to 0..100. Example: -250 gives lost = -25, so health
   * rises by 25.
   */
  public static void reduceHealth(int v) {
    int lost = 100 * v / 1000;

    healthLevel -= lost;
    if (healthLevel < 0) {
      healthLevel = 0;
    } else if (healthLevel > 100) {
      healthLevel = 100;
    }
  }

  /**
   * Piecewise linear, and rating falls as progress grows: 0 gives 150, 120 gives 100, 460 gives
   * 50, 1360 gives 10, 2960 gives 3, and 5960 or more gives 1. For example, 1000 gives 50 -
   * 540*40/900 = 26.
   */
  private static int ratingForProgress(int p) {
    if (p >= 5960) {
      return 1;
    } else {
      if (p > 2960) {
        return 3 - (p - 2960) * 2 / 3000;
      } else if (p > 1360) {
        return 10 - (p - 1360) * 7 / 1600;
      } else if (p > 460) {
        return 50 - (p - 460) * 40 / 900;
      } else if (p > 120) {
        return 100 - (p - 120) * 50 / 340;
      } else {
        return 150 - p * 50 / 120;
      }
    }
  }

  /**
   * inverse operation of {@link #ratingForProgress(int)}
   */
  private static int progressForRating(int r) {
    int p;

    // Ratings below 1 count as 1. Example: 10 gives 460 + 40*900/40 = 1360, matching
    // ratingForProgress.
    if (r <= 0) {
      r = 1;
    }
    p = 0;
    if (r >= 100) {
      p = (150 - r) * 120 / 50;
    } else if (r >= 50) {
      p = 120 + (100 - r) * 340 / 50;
    } else if (r >= 10) {
      p = 460 + (50 - r) * 900 / 40;
    } else if (r >= 3) {
      p = 1360 + (10 - r) * 1600 / 7;
    } else if (r >= 1) {
      p = 2960 + (3 - r) * 3000 / 2;
    }

    return p;
  }

  /**
   * The old ratings are copied into the shown ratings before the bonus is added, so drawLevelList
   * can animate from old to new. progress is an index into animOffsets.
   */
  public static void applyStarBonus(int star, int progress) {
    int curre, currs;
    for (int i = 0; i < 5; i++) {
      aiRatingsShown[i] = aiRatings[i];
    }
    curre = currs = -1;
    switch (star) {
    case 0: {
      curre = 2;
      currs = 4;
      break;
    }
    case 1: {
      curre = 3;
      currs = 1;
      break;
    }
    case 2: {
      curre = 0;
      break;
    }
    case 3: {
      curre = 3;
      break;
    }
    case 4: {
      curre = 0;
      currs = 4;
      break;
    }
    default:
      break;
    }
    progress = animOffsets[progress];
    if (curre >= 0) {
      aiRatings[curre] += progress;
    }
    if (currs >= 0) {
      aiRatings[currs] += progress;
    }
  }

  /**
   * Each bar rises by 1/50 of its level threshold every fourth frame. On reaching the threshold
   * the level goes up and the threshold is subtracted. Levels stop at 5, the last pointsTable
   * index used. Returns true only when every bar has settled.
   */
  private static boolean drawLevelList(int x, int y) {
    int H, sx;
    boolean completed;

    H = 13 * creditLabels.length + 5;

    fillColorRect(1613039, x, y, 166, H);
    fillColorRect(10003877, x + 1, y + 1, 164, H - 2);

    // title box above the list
    fillColorRect(1613039, x, y - 12 - 3, 151, 15);
    fillColorRect(10003877, x + 1, y - 12 - 3 + 1, 149, 15);
    fillColorRect(6052956, x + 3, y - 12 - 3 + 2, 146, 15);
    bodyFont2.drawText(graphics, getText(0, 70), x + 5, y - 6, 6);

    sx = x + 2 + 166 - 4 - 50 - 2;
    completed = true;
    for (int i = 0; i < creditLabels.length; i++) {
      fillColorRect(6052956, x + 2, y + 13 * i + 5 - 1, 162, 12);

      bodyFont2.drawText(graphics, creditLabels[i], x + 3, y + 13 * i + 5 + 2, 20);

      // bar
      fillColorRect(10003877, sx, y + 13 * i + 5, 50, 10);

      int expnext;

      expnext = 1;

      if (aiLevels[i] < 5) {
        int step;

        step = (expnext = pointsTable[aiLevels[i]]) / 50;

        // still need to be redrawn
        if (aiRatingsShown[i] != aiRatings[i]) {
          completed = false;

          if (frameCounter % 4 == 0) {
            aiRatingsShown[i] += step;

            if (aiRatingsShown[i] >= aiRatings[i]) {
              aiRatingsShown[i] = aiRatings[i];
            }

            if (aiRatingsShown[i] >= expnext) {
              aiRatings[i] -= expnext;
              aiRatingsShown[i] -= expnext;

              aiLevels[i]++;
            }
          }

          fillColorRect(16773120, sx, y + 13 * i + 5, Math.min(expnext, aiRatings[i]) * 50 / expnext, 10);
        }
      }
      if (aiLevels[i] < 5) {
        fillColorRect(1613039, sx, y + 13 * i + 5, Math.min(expnext, aiRatingsShown[i]) * 50 / expnext, 10);
      }
      bodyFont2.drawText(graphics,
        new StringBuffer().append(getText(1, 112)).append(aiLevels[i]).toString(), 101, y + 13 * i + 5 + 1, 20);
    }

    return completed;
  }

  /**
   * Draws one column of the tournament bracket and recurses into the next one.
   */
  private static void drawGraph(int x, int y, int width, int height, byte[][] item, int level, int C, int E) {
    int x2 = x + width;
    int n = item[level].length - 1;
    int rowHeight = height / n;
    int half = rowHeight + 1 >> 1;
    for (int i = 0; i <= n; i += 2) {
      int topColor = C;
      int bottomColor = C;
      if (item[level][i] > item[level][i + 1]) {
        topColor = E;
      } else if (item[level][i] < item[level][i + 1]) {
        bottomColor = E;
      }

      int yTop = y + i * height / n;
      int yBottom = y + (i + 1) * height / n;
      int yMid = yTop + yBottom >> 1;

      graphics.setColor(topColor);
      graphics.drawLine(x, yTop, x2, yTop);
      graphics.drawLine(x2, yTop, x2, yMid);

      graphics.setColor(bottomColor);
      graphics.drawLine(x, yBottom, x2, yBottom);
      graphics.drawLine(x2, yBottom, x2, yMid);

      int current = currentLevel();
      int slot = slotAt(level);
      // Records the join point of the previous column's winner at the current slot.
      if (level == current - 1 && (i == slot && topColor == E || i + 1 == slot && bottomColor == E)) {
        dragPos[0] = x + width;
        dragPos[1] = yMid;
      }

      // highlight animation of the current match
      if (highlightOn && level == current && (i == slot || i + 1 == slot)) {
        graphics.setColor(16776960);
        if (cursorPos < width) {
          graphics.drawLine(x, yBottom, x + cursorPos, yBottom);
          graphics.drawLine(x, yTop, x + cursorPos, yTop);
        } else {
          int rise;
          if ((rise = cursorPos - width) >= half) {
            rise = half;
          }
          graphics.drawLine(x, yBottom, x2, yBottom);
          graphics.drawLine(x2, yBottom, x2, yBottom - rise);
          graphics.drawLine(x, yTop, x2, yTop);
          graphics.drawLine(x2, yTop, x2, yTop + rise);
          if (rise == half) {
            highlightDone = true;
          }
        }
      }
    }

    if (n == 1) {
      graphics.setColor(C);
      int yCenter = y + (height >> 1);
      graphics.drawLine(x2, yCenter, x2 + width, yCenter);
    } else {
      drawGraph(x2, y + 1 * height / (n << 1), width, height * (n - 1) / n, bracket, level + 1, C, E);
    }
    // Advances once per column drawn, so the highlight grows every frame.
    cursorPos++;
  }

  private static void drawTag(int x, int y) {
    // The 40x10 tag is centred on (x, y).
    int left = x - 20;
    int top = y - 5;
    graphics.setColor(16776960);
    graphics.drawRect(left, top, 40, 10);
    fillColorRect(7144709, left + 1, top + 1, 39, 9);
    bodyFont2.drawText(graphics, getText(1, 106), left + 20, top + 2, 17);
  }

  private static void drawStatsPanel(int x, int y, int[] option1, int[] option2) {
    fillColorRect(6052956, x, y, 120, 66);
    // The border is skipped when delay is 21.
    if (delay != 21) {
      graphics.setColor(1613039);
      graphics.drawRect(x, y, 120, 66);
    }

    bodyFont2.drawText(graphics, creditLabels[0], x + 45, y + 5, 20);
    bodyFont2.drawText(graphics, creditLabels[1], x + 2, y + 25, 20);
    bodyFont2.drawText(graphics, creditLabels[2], x + 79, y + 56, 20);
    bodyFont2.drawText(graphics, creditLabels[3], x + 2, y + 56, 20);
    bodyFont2.drawText(graphics, creditLabels[4], x + 83, y + 25, 20);

    int[] a;
    a = new int[] {
      6, 6, 6, 6, 6
    };

    // An all-6 outline is drawn first as the background, and the given values are drawn over it.
    drawStarOutline(a, 20, x + 60, y + 40, 1613039);
    drawStarOutline(option1, 20, x + 60, y + 40, 2424524);
    if (option2 != null) {
      drawStarOutline(option2, 20, x + 60, y + 40, 16646318);
    }
  }

  private static void yieldFrame() {
    Thread.yield();
  }

  public final void run() {
    while (running) {
      if (paused) {
        yieldFrame();
        continue;
      }
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      updateGame();
      long now = System.currentTimeMillis();
      // wait out the rest of the 83 ms frame
      for (long last = 0L; now - frameStart < 83L
          && (last == 0L || 83L - (now - frameStart) >= now - last); last = now, now = System.currentTimeMillis()) {
        yieldFrame();
        if (frameStart > now) {
          frameStart = now;
        }
      }
      try {
        // Sound is stopped and the loop waits 200 ms before the platform request. The URL is
        // cleared first, so it is issued only once.
        if (pendingUrl != null) {
          stopSoundAt(-1);
          Thread.sleep(200L);
          String url = pendingUrl;
          pendingUrl = null;
          ((MIDlet) GloftTO2007.instance).platformRequest(url);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (exitApp) {
      GloftTO2007.instance.destroyApp(true);
    }
  }

  protected final void keyReleased(int keyCode) {
    int mask = getKeyMask(keyCode);
    // Released-held is set only for keys that were held when released.
    if ((heldKeys & mask) != 0) {
      releasedHeldKeys |= mask;
    }
    releasedKeys |= mask;
  }

  protected final void keyPressed(int keyCode) {
    int mask = getKeyMask(keyCode);
    if ((heldKeys & mask) == 0) {
      keyState |= mask;
      heldKeys |= mask;
    }
    // the last four key codes, newest in the top byte
    if (lastKey == 706945834) {
      lastKey = keyCode;
      return;
    }
    lastKey = lastKey >>> 8 | keyCode << 24;
  }

  public static void resetKeyState() {
    keyState = 0;
    heldKeys = 0;
    releasedKeys = 0;
    releasedHeldKeys = 0;
  }

  private static void flushSoftKeys() {
    // 98304 is 0x18000, the masks of key codes -22 and -21. Both are marked released, held bits of
    // every released key are cleared, and the per-frame state is reset.
    int softKeys = 98304;
    if ((heldKeys & softKeys) != 0) {
      releasedHeldKeys |= softKeys;
    }
    releasedKeys |= softKeys;
    heldKeys &= ~releasedKeys;
    keyState = 0;
    releasedKeys = 0;
    releasedHeldKeys = 0;
  }

  /**
   * Digit keys 0-9 map to bits 0-9. Each game action sets its own bit plus the matching digit bit:
   * UP 1028 = 0x400|'2', LEFT 4112 = 0x1000|'4', RIGHT 8256 = 0x2000|'6', DOWN 2304 = 0x800|'8',
   * FIRE 16416 = 0x4000|'5'.
   */
  private int getKeyMask(int keyCode) {
    if (keyCode == -10) {
      return 0;
    }
    switch (keyCode) {
    case -22:
      return 32768;
    case -21:
      return 65536;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    default:
      switch (getGameAction(keyCode)) {
      case 1:
        return 1028;
      case 2:
        return 4112;
      case 5:
        return 8256;
      case 6:
        return 2304;
      case 8:
        return 16416;
      default:
        return 0;
      }
    }
  }

  /**
   * Opens a resource pack: an entry count, the entry offsets and then the data.
   * With preload set, all entries are read into memory and the stream is closed.
   */
  static void loadPack(String path, boolean preload) {
    closePack();
    try {
      packStream = GloftTO2007.instance.getClass().getResourceAsStream(path);
      // Count is a 2-byte little-endian value, each offset 4 bytes little-endian. The last offset
      // marks the end, so only packCount-1 entries are readable. Any exception is swallowed.
      packCount = packStream.read() & 0xff;
      packCount += (packStream.read() & 0xff) << 8;
      packOffsets = new int[packCount];
      for (int i = 0; i < packCount; i++) {
        packOffsets[i] = packStream.read() & 0xff;
        packOffsets[i] += (packStream.read() & 0xff) << 8;
        packOffsets[i] += (packStream.read() & 0xff) << 16;
        packOffsets[i] += (packStream.read() & 0xff) << 24;
      }
      if (preload) {
        packData = new byte[packCount][];
        for (int i = 0; i < packCount - 1; i++) {
          int size;
          // Zero-size entries stay null.
          if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
            packData[i] = new byte[size];
            packStream.read(packData[i]);
          }
        }
        packStream.close();
        packStream = null;
        System.gc();
      } else {
        packPosition = 0;
      }
    } catch (Exception e) {}
    System.gc();
  }

  static void closePack() {
    if (packStream != null) {
      try {
        packStream.close();
        packStream = null;
      } catch (Exception e) {}
    }
    packOffsets = null;
    packData = null;
    packCount = 0;
    System.gc();
  }

  private static void freePackEntry(int index) {
    if (index >= 0 && index < packCount - 1 && packData != null) {
      packData[index] = null;
    }
  }

  static byte[] getPackEntry(int index, byte[] buffer) {
    byte[] result = null;
    if (index >= 0 && index < packCount - 1) {
      int size;
      if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
        return null;
      }
      if (packData == null) {
        // entries are read in order from the open stream
        try {
          // Streaming reads only go forward; an entry before the current position returns null. A
          // given buffer is used instead of a new array.
          if (index < packPosition) {
            return null;
          }
          int skip;
          if ((skip = packOffsets[index] - packOffsets[packPosition]) > 0) {
            packStream.skip(skip);
          }
          if (buffer == null) {
            result = new byte[size];
          } else {
            result = buffer;
          }
          packStream.read(result);
          packPosition = index + 1;
        } catch (Exception e) {}
        System.gc();
        return result;
      }
      result = packData[index];
      return result;
    }
    return null;
  }

  /**
   * Little-endian; returns the offset after the written bytes.
   */
  private static int writeShort(byte[] bs, int offset, short value) {
    bs[offset++] = (byte) (value & 0xff);
    bs[offset++] = (byte) (value >>> 8 & 0xff);
    return offset;
  }

  private static int writeInt(byte[] bs, int offset, int value) {
    bs[offset++] = (byte) (value & 0xff);
    bs[offset++] = (byte) (value >>> 8 & 0xff);
    bs[offset++] = (byte) (value >>> 16 & 0xff);
    bs[offset++] = (byte) (value >>> 24 & 0xff);
    return offset;
  }

  /**
   * The cast to short sign-extends values of 0x8000 and above.
   */
  static short readShort(byte[] bs, int offset) {
    return (short) (bs[offset++] & 0xff | (bs[offset] & 0xff) << 8);
  }

  private static int readInt(byte[] bs, int offset) {
    return bs[offset++] & 0xff | (bs[offset++] & 0xff) << 8 | (bs[offset++] & 0xff) << 16 | (bs[offset] & 0xff) << 24;
  }
}
