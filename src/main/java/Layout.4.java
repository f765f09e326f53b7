import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Layout extends Canvas implements Runnable, PlayerListener {
  public static boolean enabled = false;
  static String[] textTable;
  static String[] labelTable;
  static int[] valueTable;
  static int[][] gridTable;
  static int[] statTable;
  public static int[][] levelTable;
  private static int[] offsetTable;
  private static byte[][] previewData;
  private static Image previewImage;
  private static PageSource spriteSheet;
  private static PageCursor leftArrow;
  private static PageCursor rightArrow;
  static String[] entryNames;
  public static int[][] pages;
  public static int pageIndex;
  public static int entryIndex;
  public static int pageCount;
  public static String selectedName;
  private static int slideIndex;
  private static int slideCount;
  private static int[] scratch;
  private static boolean ready;
  private static int waitTicks;
  static byte[][] rawData;
  static Graphics graphics;
  private static int areaX;
  private static int areaY;
  private static int areaWidth;
  private static int areaHeight;
  private static boolean refreshPending;
  public static int frameCounter;
  static int dialogPage;
  private static Image backgroundImage;
  public static PageSource mainFont;
  public static PageSource titleFont;
  public static PageSource textFont;
  public static PageSource backgroundSprite;
  public static PageSource frameSprite;
  public static PageSource keySprite;
  static PageSource itemIcons;
  static int keyState;
  static int keyCode;
  static int savedKey;
  static int state;
  public static int pickMode;
  public static long startTime;
  private static int stateTicks;
  public static GameProfile profile;
  public static int[] selection;
  public static int[] options;
  static GameFlow flow;
  public static int offset;
  public static int cursor;
  private static int[] menuFlags;
  private static String[] menuItems;
  public static String menuTitle;
  private static int decKeys;
  private static int incKeys;
  private static int stackSize;
  private static int[] cursorStack;
  private static int[] offsetStack;
  private static PageCursor leftButton;
  private static PageCursor rightButton;
  private static Image[] portraits;
  public static int firstValue;
  public static int secondValue;
  public static int thirdValue;
  public static int fourthValue;
  public static int fifthValue;
  public static int sixthValue;
  public static int seventhValue;
  static int characterId;
  static int[][] characterTable;
  public static boolean needsRedraw;
  static int queued;
  private static int holdTicks;
  static boolean menuActive;
  static int result;
  static short shortFlags;
  static String[] pickLabels;
  static String[][] pickOptions;
  static int[] pickValues;
  static int[] pickLimits;
  static int[] pickLocked;

  private static boolean isSelectable(String str) {
    // "del", "no", the empty string and null mark entries that cannot be chosen.
    return str != null && str.compareTo("del") != 0 && str.compareTo("no") != 0 && str.compareTo("") != 0;
  }

  private static void updateGallery() {
    if ((keyState & 0x1010) != 0) {
      freeBackground();
      entryIndex = 0;
      pageIndex--;
      if (pageIndex < 0) {
        pageIndex = pageCount - 1;
      }
    } else if ((keyState & 0x2040) != 0) {
      freeBackground();
      entryIndex = 0;
      pageIndex++;
      if (pageIndex == pageCount) {
        pageIndex = 0;
      }
    } else if ((keyState & 0x8000) != 0) {
      freeBackground();
      showMainMenu(false);
      pageIndex = 0;
      entryIndex = 0;
      return;
    } else if ((keyState & 0x900) != 0) {
      entryIndex++;
      // Entries within a page stop at the last one instead of wrapping, unlike pages.
      if (entryIndex >= pages[pageIndex].length) {
        entryIndex--;
      }
    } else if ((keyState & 0x404) != 0) {
      entryIndex--;
      if (entryIndex < 0) {
        entryIndex = 0;
      }
    }
    // Changing page resets entryIndex to 0 first, so this lookup stays in range as long as the
    // page is not empty.
    String name = entryNames[pages[pageIndex][entryIndex]];
    int entry = pages[pageIndex][entryIndex];
    if ((keyState & 0x14020) != 0 && isSelectable(name)) {
      try {
        selectedName = name;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    // vertical blue gradient
    for (int row = 0; row < 22; row++) {
      if (row < 11) {
        // The blue channel peaks at 0xfe on row 10 and falls 22 per row on both sides. Row 0 gets
        // 34 and row 21 gets 12. The 22 rows of 15 px cover 330 px.
        graphics.setColor(0, 0, 0xfe + (row - 10) * 22);
      } else {
        graphics.setColor(0, 0, 0xfe - (row - 10) * 22);
      }
      graphics.fillRect(0, row * 15, 240, 15);
    }

    if (entry == 11) {
      for (int row = 0; row < 22; row++) {
        if (row < 11) {
          // The same peak-at-row-10 shape in green and blue. Row 0 gets 17/16 and row 21 gets 5/2,
          // so no channel goes negative.
          graphics.setColor(0, 0x89 + (row - 10) * 12, 0x9c + (row - 10) * 14);
        } else {
          graphics.setColor(0, 0x89 - (row - 10) * 12, 0x9c - (row - 10) * 14);
        }
        graphics.fillRect(0, row * 15, 240, 15);
      }

    }
    if (entry <= 2) {
      // The preview is decoded from previewData only while previewImage is null, and is then
      // reused.
      if (previewImage == null) {
        previewImage = createImage(previewData[entry], 0, previewData[entry].length);
      }
      graphics.drawImage(previewImage, 120, 134, Graphics.HCENTER | Graphics.VCENTER);
      previewImage.getHeight();
      textFont.drawWrapped(graphics, getText(4, 16 + entry), 120, 274, Graphics.BOTTOM | Graphics.HCENTER, 230);
    } else if (entry <= 6) {
      spriteSheet.drawSprite(graphics, 18, 120, 50, 0, 0, 0);
    } else if (entry <= 10) {
      spriteSheet.drawSprite(graphics, 19, 120, 50, 0, 0, 0);
    } else if (entry == 12) {
      spriteSheet.drawSprite(graphics, 20, 120, 50, 0, 0, 0);

      mainFont.drawShadowText(graphics, getText(4, 16 + entry), 120, 126, Graphics.TOP | Graphics.HCENTER);
    } else if (entry == 11) {
      spriteSheet.drawSprite(graphics, 17, 109, 55, 0, 0, 0);

      mainFont.drawShadowText(graphics, getText(4, 16 + entry), 120, 150, Graphics.VCENTER | Graphics.HCENTER);
    }
    if (entry > 2 && entry <= 10) {
      graphics.setColor(0xff0000);
      // The box sits 1 px above each row's 22 px pitch so it frames the label drawn at 116 + row *
      // 22.
      graphics.drawRect(35, 116 + entryIndex * 22 - 1, 188, 22);

      for (int row = 0; row < pages[pageIndex].length; row++) {
        String label = getText(4, 16 + pages[pageIndex][row]);
        textFont.prepare(label, -1);
        int textOffset = PageSource.mode == 1 ? 5 : 2;
        // Entries 3 to 10 map to sprites 21 to 28.
        spriteSheet.drawSprite(graphics, 21 + pages[pageIndex][row] - 3, 19, 119 + row * 22, 0, 0, 0);
        textFont.drawShadowText(graphics, label, 37, 116 + textOffset + row * 22, Graphics.TOP | Graphics.LEFT);
      }
    }
    // blinking hint for a selectable entry
    if ((frameCounter % 10) < 5 && isSelectable(name)) {
      if (entry >= 11) {
        graphics.setColor(0xff0000);
        graphics.fillRect(15, 204, 210, 12);
        textFont.drawShadowText(graphics, getText(4, 2), 120, 210, Graphics.VCENTER | Graphics.HCENTER);
      } else if (entry <= 2) {
        graphics.setColor(0xff0000);
        graphics.fillRect(40, 135, 160, 30);
        textFont.drawShadowText(graphics, getText(4, 1), 120, 159, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    leftArrow.moveAndPaint(graphics, 0, 150);
    rightArrow.moveAndPaint(graphics, 240, 150);

    // The right label 3 is offered only for a selectable entry.
    if (isSelectable(name)) {
      drawTopLabels(2, 3, false);
      return;
    }
    drawTopLabels(2, -1, false);
  }

  private static void updateState() {
    switch (state) {
    case 1:
      itemIcons = loadScreenData("/it", true, 0, false);
      startMatch(-1);
      startTime = System.currentTimeMillis();
      needsRedraw = true;
      state = 2;
      break;

    case 2:
      break;

    case 3:
      handleIntro();
      return;

    case 4:
      renderScreen();
      return;

    case 5:
      startMatch(6);
      return;

    case 6:
      showMainMenu(true);
      menuActive = false;
      resumeMenu();
      return;

    case 7:
      menuActive = false;
      resumeMenu();
      return;

    case 8:
      showHelp();
      return;

    case 9:
      if (updateDialog() == -1) {
        showMainMenu(false);
        return;
      }
      return;

    case 10:
      // Moving on one tick later lets one frame pass before loading.
      state = 11;
      return;

    case 11:
      updateLoading();
      return;

    case 12:
      drawCharacterPick();
      return;

    case 13:
      updateStage();
      return;

    case 14:
      runScreen(5);
      return;

    case 15:
      updateSelection();
      return;

    case 16:
      startMatch(17);
      return;

    case 17:
      // Falls through so the battle is entered and drawn in the same tick.
      enterBattle(true);
      // fall through

    case 18:
      drawAndHandleInput();
      return;

    case 19:
      runScreen(2);
      return;

    case 20:
      drawNameEntry();
      return;

    case 21:
      updateRecords();
      return;

    case 22:
      updateMainMenu();
      return;

    case 23:
      startMatch(24);
      return;

    case 24:
      drawProgressScreen();
      return;

    case 25:
      drawHintScreen();
      return;

    case 26:
      updateSoundMenu();
      return;

    case 29:
      // Falls through so the freshly shown menu also handles input this tick.
      showOptionsMenu();
      // fall through

    case 30:
      handleOptionsMenu();
      return;

    case 31:
      // Falls through so the freshly shown menu also handles input this tick.
      showLevelSelect();
      // fall through

    case 32:
      // 49 is Canvas.KEY_NUM1. It sends the flow back to state 31, so the level select is rebuilt
      // next tick.
      if (keyCode == 49) {
        savedKey = keyCode;
        GameFlow.sceneId = 4;
        state = 31;
      }

      handleMainMenu();
      return;

    case 33:
      state = 35;
      return;

    case 35:
      // Resources and the profile are released only when no GameFlow work is pending.
      if (GameFlow.pendingCount == 0) {
        releaseResources();
        profile = null;
        collectGarbage();
      }
      stopSoundAt(-1);
      startMatch(36);
      // The flow is created once and reused by later visits.
      if (flow == null) {
        flow = new GameFlow();
        return;
      }
      return;

    case 36:
      // flow.advance() chooses the next state. Leaving for a state below 29 collects garbage and
      // restarts the tick count.
      state = flow.advance();
      if (state < 29) {
        collectGarbage();
        stateTicks = 0;
      }
      return;

    case 37:
      scrollText();
      return;

    case 38:
      updateGallery();
      return;

    default:
      return;
    }
    // Only states 1 and 2 reach this call, because every other case returns.
    updateSplash();
  }

  private static int updateInfoPage() {
    if (needsRedraw) {
      drawGradientBackground();
      drawMessage(getText(0, 70), 2, -1, null);
      // Spacing is raised for this page and lowered again below; the two calls must stay paired.
      mainFont.setSpacing(mainFont.getSpacing() + 1);
      mainFont.setStyle(0);
      mainFont.drawWrapped(graphics, getText(0, 71), 120, 61, 17, 214);
      mainFont.setStyle(1);
      mainFont.drawShadowText(graphics, getText(0, 72), 13, 114, 0);
      mainFont.setSpacing(mainFont.getSpacing() - 1);
    }

    if ((keyState & 0x8000) != 0) {
      // Style is left at 1 after drawing, so it is reset before returning to the menu.
      mainFont.setStyle(0);
      return -1;
    }
    needsRedraw = false;
    return 0;
  }

  public static void openMainMenu() {
    setMenuData(new String[] {
      getText(0, 26), getText(0, 70)
    }, new String[][] {
      null, null
    }, new int[] {
      0, 0
    }, new int[] {
      0, 0
    }, 0, null);
    dialogPage = 0;
    // From state 7 the dialog is shown as its own full screen (state 9).
    if (state == 7) {
      state = 9;
    }
    needsRedraw = true;
  }

  public static int updateDialog() {
    int choice = 0;
    if (dialogPage == 0) {
      if (needsRedraw) {
        if (state == 9) {
          drawScreen(getText(0, 73), 2, 3);
        } else {
          drawMessage(getText(0, 73), 2, 3, null);
        }
      }
      // -2 closes the dialog. The menu spans the full 240 px only in state 9.
      if ((choice = updateMenu(-1, 140, 20, state == 9 ? 240 : 176, needsRedraw)) == -2) {
        dialogPage = 0;
        closeMenu();
        return -1;
      }
      if (choice >= 0) {
        // Menu item 0 opens the slides (page 1) and item 1 opens the info page (page 2).
        dialogPage = choice + 1;
        needsRedraw = true;
        return 0;
      }
      if (state == 9) {
        needsRedraw = false;
      }
    } else {
      int pageResult;
      if (dialogPage == 1) {
        pageResult = updateSlides();
      } else {
        pageResult = updateInfoPage();
      }
      if (pageResult == -1) {
        dialogPage = 0;
        needsRedraw = true;
      }
    }
    return 0;
  }

  private static void updateSoundMenu() {
    if (needsRedraw) {
      drawScreen(getText(1, 10), 2, -1);
    }
    int choice = updateMenu(4, 56, 27, 240, false);
    needsRedraw = false;
    if (choice == -2) {
      closeMenu();
      showMainMenu(false);
      transferRecord(true, 1);
      return;
    }
    // A change on row 0: value 0 restarts sound 5, and any other value leaves sound stopped.
    if (choice == -4 && cursor == 0) {
      if (options[cursor] == 0) {
        stopSoundAt(-1);
        playSound(5, 1);
        return;
      }
      stopSoundAt(-1);
    }
  }

  private static int updateSlides() {
    if ((keyState & 0x8000) != 0) {
      slideIndex = 0;
      return -1;
    }
    // 0x3050 is the union of the decrease mask 0x1010 and the increase mask 0x2040.
    if ((keyState & 0x3050) != 0) {
      needsRedraw = true;
      if ((keyState & 0x1010) != 0) {
        slideIndex--;
      } else {
        slideIndex++;
      }
      // Adding slideCount before the modulo keeps a step below zero in range: with 4 slides, index
      // -1 becomes 3 and index 4 becomes 0. slideCount must be above zero.
      slideIndex = (slideCount + slideIndex) % slideCount;
    }
    if (needsRedraw) {
      clear(2);
      fillColorRect(0x272e3e, 0, 0, 240, 300);
      drawMessage(getText(0, 26), 2, -1, null);
      fillColorRect(0x189cef, 15, 38, 210, 88);
      textFont.drawWrapped(graphics, getText(0, 36 + slideIndex), 120, 82, 3, 202);
      // Slides 0 and 1 use keypad layouts 0 and 1. Later slides use slideIndex - 1, so slide 2
      // uses layout 1 and slide 3 uses layout 2.
      drawPanel(140, slideIndex >= 2 ? slideIndex - 1 : slideIndex);
      mainFont.drawText(graphics, (new StringBuffer()).append(slideIndex + 1).append("/").append(slideCount).toString(), 204, 231, 0);
      clear(1);
      needsRedraw = false;
    }
    fillColorRect(0x272e3e, 27, 176, 10, 10);
    leftButton.move(27, 176 + 5);
    fillColorRect(0x272e3e, 205, 176, 10, 10);
    rightButton.move(213, 176 + 5);
    return 0;
  }

  public static void drawPanel(int top, int layout) {
    drawFrame(69, top, 102, 128);
    int keypadX = 0;
    int keypadY = 0;
    int labelX = 0;
    int labelY = 0;

    switch (layout) {
    case 0:
      keypadX = 120;
      keypadY = (top + 96) - 2;
      labelX = 121;
      labelY = keypadY;
      break;

    case 1:
      keypadX = 120;
      keypadY = (top + 33) + 2;
      labelX = 120;
      labelY = (top + 128) - 12;
      break;

    case 2:
      keypadX = 107;
      keypadY = top + 58;
      labelX = 149;
      labelY = (top + 128) - 12;
      break;
    // Any other layout leaves every position at 0.
    default:
        break;


    }
    drawKeypad(keypadX, keypadY, layout, -1, 0, 0, 0, true);

    graphics.setColor(0xffad15);
    graphics.fillArc(labelX - 14, labelY - 13, 26, 26, 0, 360);
    mainFont.drawText(graphics, getText(0, 12), labelX, labelY, 3);
  }

  private static void drawFrame(int x, int y, int width, int height) {
    graphics.setColor(0xffffff);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.drawRect(x + 17, y, width - 34 - 1, height - 1);
    graphics.drawRect(x + 18, y, width - 36 - 1, height - 1);
    // With the 128 px height used by drawPanel, the middle box starts 41 px down and is 46 px
    // tall.
    graphics.drawRect(x + 17, y + 41, width - 34 - 1, height - 82);
    graphics.drawRect(x + 18, y + 41 + 1, width - 36 - 1, height - 84);
    graphics.drawRect((x + width / 2) - 1, y + 42, 1, (height - 84) - 1);
    graphics.drawRect(x, (y + (height / 2)) - 1, width - 1, 1);
  }

  /**
   * Ve ban phim
   */
  public static void drawKeypad(int x, int y, int style,
      int highlight, int topShift, int middleShift, int bottomShift, boolean showCenter) {
    // Style 2 draws a smaller pad with textFont, 16 px spacing and 7 px discs.
    PageSource pageSource = style == 2 ? textFont : mainFont;
    int spacing = style == 2 ? 16 : 24;
    int radius = style == 2 ? 7 : 11;
    int columns[] = {
      (x - spacing) + 0, x, x + spacing + 0
    };
    int rows[] = {
      ((y - spacing) + 2) + topShift, (y + 0) + middleShift, ((y + spacing) - 2) + bottomShift
    };
    graphics.setColor(0xffad15);
    for (int key = 0; key < 9; key++) {
      if (style == 0) {
        if (key < 8) {
          // highlight is compared with a sprite index from 22 to 29, not a key number. -1
          // highlights nothing.
          if (highlight != -1 && 22 + key == highlight) {
            keySprite.setStyle(1);
          }
          // the sprite layout skips the centre cell
          int column = key >= 4 ? key + 1 : key;
          int row = column / 3;
          column %= 3;
          keySprite.drawPart(graphics, 22 + key, 0, columns[column], rows[row]);
          // The style is reset after every key so a highlight lights only one key.
          keySprite.setStyle(0);
        }
      } else {
        graphics.fillArc(columns[key % 3] - radius, rows[key / 3] - radius, radius * 2, radius * 2, 0, 360);
      }
      // showCenter false hides the "5".
      if (key + 1 != 5 || showCenter) {
        pageSource.drawText(graphics, String.valueOf(key + 1), columns[key % 3], rows[key / 3], 3);
      }
    }
  }

  private static void drawCharacterPick() {
    if (needsRedraw) {
      drawScreen(getText(1, 82), 2, 1);
    }
    int choice;
    if ((choice = updateMenu(4, 48, 23, 240, true)) == -4) {
      if (pickMode == 5) {
        // Mode 5 copies all five picked values. Mode 6 skips slot 0, which holds the character id.
        System.arraycopy(pickValues, 0, selection, 0, 5);
      } else if (pickMode == 6) {
        if (cursor == 0) {
          characterId = pickValues[0];
          // Slots 3, 4 and 5 take columns 1, 2 and 0 of the character row. Only character 13
          // leaves them editable.
          pickValues[3] = characterTable[characterId][1];
          pickValues[4] = characterTable[characterId][2];
          pickValues[5] = characterTable[characterId][0];
          if (characterId == 13) {
            pickLocked = null;
          } else {
            pickLocked = new int[] {
              3, 4, 5
            };
          }
          setMenuData(pickLabels, pickOptions, pickValues, pickLimits, 0, pickLocked);
        }
        System.arraycopy(pickValues, 1, selection, 0, 5);
      }
      needsRedraw = true;
    }
    if (needsRedraw) {
      int width = portraits[selection[4]].getWidth();
      int height = portraits[selection[4]].getHeight();
      // Centres the portrait plus 10 px of bars in a 131 px band starting at 153. A 60 px portrait
      // gives top 183.
      int top = (131 - (10 + height)) / 2 + 110 + 43;
      int left = (240 - width) / 2;
      if (pickMode == 5) {
        fillColorRect(0, left, top, width, 5);
        top += 5;
        graphics.drawImage(portraits[selection[4]], left, top, 0);
        fillColorRect(0, left, top + portraits[selection[4]].getHeight(), width, 5);
      } else if (pickMode == 6) {
        int lineHeight = mainFont.getLineHeight(0) + 2;
        int frameTop = (108 - height - lineHeight) / 2 + 110 + 43 + 23;
        fillColorRect(0, left - 1, frameTop - 12, width + 2, height + 2);
        int count;
        // Text 198 is used for counts above 1 and text 197 otherwise. The column read depends on
        // isDoubleMode().
        int unitText = (count = characterTable[characterId][isDoubleMode() ? 4 : 3]) > 1 ? 198 : 197;
        drawLabel((new StringBuffer()).append(count).append(" ").append(getText(1, unitText)).toString(), 0, frameTop + 60, 240, lineHeight, 0x5c5c5c, mainFont, 0, 3);
        graphics.drawImage(portraits[selection[4]], left, frameTop - 11, 0);
      }
      needsRedraw = false;
    }
    if (choice == -3) {
      if (pickMode == 5) {
        closeMenu();
        initLevelMenu();
        return;
      }
      if (pickMode == 6) {
        closeMenu();
        initStageScreen();
        return;
      }
    } else if (choice == -2) {
      closeMenu();
      showMainMenu(true);
    }
  }

  private static void drawButtonPair(PageCursor left, PageCursor right,
      int x, int y, int gap, boolean useMove) {
    if (useMove) {
      left.move(x, y);
      right.move(x + gap + 0, y);
    } else {
      left.source.drawPart(graphics, left.groupIndex, 0, x, y);
      right.source.drawPart(graphics, right.groupIndex, 0, x + gap + 0, y);
    }
  }

  private static void drawOptionRow(
      String label,
      String options[],
      int labelAnchorX,
      int y,
      int width,
      int buttonWidth,
      int selected,
      boolean highlighted,
      boolean useMove) {
    int gap = 2;
    // Rows redraw on a full redraw, or every tick while a highlighted row has options.
    if (needsRedraw || options != null && highlighted) {
      fillColorRect(
          highlighted ? 0x189cef : 0x5c5c5c,
          (240 - width) >> 1,
          y - 5,
          width,
          5 + 13);
      mainFont.setStyle(0);
      if (label != null) {
        mainFont.setStyle(0);
        int x = labelAnchorX;
        int anchor = Graphics.LEFT | 4;
        if (labelAnchorX == -1) {
          x = 120;
          anchor = 17;
          // A centred label pushes the option pair into the right half. With buttonWidth 40 the
          // gap becomes 75.
          gap = (120 - buttonWidth) - 5;
        }
        mainFont.drawText(graphics, label, x, y + 1, anchor);
      }
      if (options != null) {
        if (!useMove) {
          drawButtonPair(leftButton, rightButton, (240 - gap) - buttonWidth, y + 4, buttonWidth, highlighted);
        }
        mainFont.setStyle(1);
        // Centres the option text between the two buttons.
        int x = 240 - gap - buttonWidth / 2;
        mainFont.drawText(graphics, options[selected], x, y - -1, 17);
      }
    }
  }

  private static void setMenu(int keyMode, String menuItems[], String menuTitle, int menuFlags[]) {
    Layout.menuItems = menuItems;
    Layout.menuTitle = menuTitle;
    Layout.menuFlags = menuFlags;
    cursor = 0;
    decKeys = 0;
    incKeys = 0;
    offset = 0;
    // Bit 1 binds the 0x404/0x900 keys and bit 2 the 0x1010/0x2040 keys. The two can combine.
    if ((keyMode & 1) != 0) {
      decKeys |= 0x404;
      incKeys |= 0x900;
    }
    if ((keyMode & 2) != 0) {
      decKeys |= 0x1010;
      incKeys |= 0x2040;
    }
  }

  private static void clearMenu() {
    menuItems = null;
    menuTitle = null;
    menuFlags = null;
  }

  private static void resetStack() {
    stackSize = 0;
    cursorStack[0] = 0;
    offsetStack[0] = 0;
  }

  public static void pushCursor() {
    cursorStack[stackSize] = cursor;
    offsetStack[stackSize] = offset;
    stackSize++;
  }

  /**
   * Must follow a matching pushCursor; stackSize is never bounds-checked.
   */
  public static void popCursor() {
    stackSize--;
    cursor = cursorStack[stackSize];
    offset = offsetStack[stackSize];
  }

  static void drawMessage(String title, int leftLabel, int rightLabel, String message) {
    if (frameSprite != null) {
      frameSprite.drawPart(graphics, 0, 0, 0, 0);
    }
    if (title != null) {
      // Centres the title by its measured width on the 240 px screen.
      int x = (240 - titleFont.measureText(title)) / 2;
      titleFont.drawText(graphics, title, x, 4, 0);
    }
    drawTopLabels(leftLabel, rightLabel, true);
    if (message != null) {
      fillColorRect(0x189cef, 0, 134, 240, 40);
      mainFont.setSpacing(mainFont.getSpacing() + 1);
      mainFont.drawWrapped(graphics, message, 120, 154, 3, 240);
      mainFont.setSpacing(mainFont.getSpacing() - 1);
    }
  }

  static void drawScreen(String title, int leftLabel, int rightLabel) {
    // Background priority: flow asset in phase 3 of state 36, then backgroundImage, then
    // backgroundSprite, then a flat fill.
    if (state == 36 && GameFlow.phase == 3) {
      graphics.drawImage(GameProfile.hAssets, -GameProfile.destX, -GameProfile.destY, 0);
    } else if (backgroundImage != null) {
      graphics.drawImage(backgroundImage, 0, 22, 0);
    } else if (backgroundSprite != null) {
      backgroundSprite.drawSprite(graphics, 0, 0, 22, 0, 0, 0);
    } else {
      fillColorRect(0xdfd1cf, 0, 0, 240, 300);
    }
    drawMessage(title, leftLabel, rightLabel, null);
  }
}
