/*
 * Runs one board-game screen on top of ChessGame. handleInput turns key flags into cursor moves,
 * piece selection, move attempts and a stack of modal prompts. renderScreen draws the board,
 * legal-target marks, cursor, result banner, overlays and an opening animation. Input is handled
 * by priority, so the first open prompt takes the keys. The two methods share state: handleInput
 * fills visitedGrid and selectCount for drawing, while renderScreen holds showBubble false during
 * frameDelay, counts menuOffset up to open the result menu, and clears isLoadingAnim to release
 * handleInput's repaint wait.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ChessGame {
  /**
   * Vertical nudge reused by several draws in renderScreen; each use sets it first, so no value
   * carries over from one draw to the next.
   */
  private int markerYOffset;

  /**
   * Passes every argument to ChessGame unchanged; this class adds no setup of its own.
   */
  public GameScreen(GameMain gameMain, int mode, boolean twoPlayer, byte[] replayMoves) {
      super(gameMain, mode, twoPlayer, replayMoves);
  }
   /**
    * Called once per input tick. Outside the result phase the checks run from the exit prompt down
    * to the board, and most open states end with a return so lower handlers never see the same
    * press. Each recordResult call passes recordSlot % 9, or recordIndex % 9 when recordSlot is
    * -1, with a flag that is true only when resultCode is 1.
    */
   protected final void handleInput() {

      // Tone table indexed by gameCanvas.menuIndex, so menuIndex must lie in 0..13 whenever it is
      // read.
      int[] positions = null;
      // Phase 3 is the result state. A pause request is turned into a pending action so the same
      // teardown path handles both. Once the result menu shows, it takes the keys.
      if(phase == 3 && menuOffset < 0){
         if(GameMain.pauseRequested) {
            GameMain.pendingAction = true;
         }
         if (GameMain.pendingAction) {
            GameMain.pendingAction = false;
            // A finished stage or duel counts in the battle record, as the other ways out of a game do.
            if (recordSlot != -1) {
               // For example, recordSlot 12 stores into slot 3; recordIndex is used only when
               // recordSlot is -1.
               GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
            } else if (recordIndex != -1) {
               GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
            }
            positions = new int[]{7, 114, 28, 137, 45, 156, 54, 176, 76, 198, 91, 219, 99, 227};
            // Campaign route: switches to the main music, stops the canvas, returns to the
            // campaign screen and plays the tone picked from positions.
            if (GameMain.campaignNewGame) {
               ChessGame.gameCanvas.playMusic("musicM", true, 1);
               ChessGame.gameCanvas.stop();
               ChessGame.gameCanvas.setScreen(GameMain.SCREEN_CAMPAIGN);
               gameCanvas.isPlaying = false;
               gameCanvas.playTone(positions[ChessGame.gameCanvas.menuIndex]);
               if (positions[ChessGame.gameCanvas.menuIndex] == 14) {
                  ChessGame.gameCanvas.setScreen((byte)28);
               }
            }

            // With resultCode 2 in a campaign game both blocks run, so SCREEN_MENU is set after
            // SCREEN_CAMPAIGN. The board, its entries and every piece image reference are dropped
            // here.
            if (this.resultCode == 2 || !GameMain.campaignNewGame) {
               ChessGame.gameCanvas.release();
               ChessGame.gameCanvas.clear();
               gameCanvas.stopAll();
               this.gameState.entries = null;
               this.gameState.board = null;
               this.gameState = null;

               for(int i = 0; i < ChessGame.pieceImages.length; ++i) {
                  if (ChessGame.pieceImages[i] != null) {
                     ChessGame.pieceImages[i] = null;
                  }
               }

               ChessGame.gameCanvas.setScreen(GameMain.SCREEN_MENU);
               ChessGame.gameCanvas.playMusic("musicM", true, 1);
            }
         }
      }
      else{
         // Any OK or cancel closes the exit prompt; both flags are cleared and the method returns,
         // so the same press cannot act on a lower layer.
         if (confirmExit && (ResourceLoader.cancelPressed || ResourceLoader.okPressed)) {
            ResourceLoader.cancelPressed = false;
            ResourceLoader.okPressed = false;
            confirmExit = false;
            return;
         }
         // There is no return in this block: after OK or back, the same call goes on to the
         // take-back prompt and the checks below.
         if(isGameLost){
            if (ResourceLoader.okPressed) {
               ResourceLoader.okPressed = false;
               slideOffset = 0;
               // The game is reset before the result is recorded, so recordResult sees resultCode
               // as resetGame leaves it.
               resetGame();
               if(recordSlot != -1){
                  GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
               }else if (recordSlot == -1 && recordIndex != -1){
                  GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
               }
               this.isGameLost = false;
            }
            else if(ChessGame.gameCanvas.wasPressed(GameMain.KEY_BACK)){
               showHint = false;
               this.isGameLost = false;
            }
         }
         // The undo prompt takes all input while open. OK undoes and cancel closes, and both reset
         // slideOffset.
         if (takeBackPrompt) {
            if (ResourceLoader.okPressed) {
               slideOffset = 0;
               ResourceLoader.okPressed = false;
               boolean back = true;
               // This runs twice, but the back flag lets at most one triple be restored and
               // popped. Every other pass calls takeBack instead.
               for(int i = 0; i < 2; ++i) {
                  if (moveHistory.size() > 0) {
                     // moveHistory is read as triples of strings, newest last: a move count
                     // compared with moveCount - 1, a cells index, and the byte to put back
                     // there. A non-empty history must hold at least three entries, or these reads
                     // go out of range.
                     if (back && Integer.parseInt((String)moveHistory.elementAt(moveHistory.size() - 3)) == gameState.board.moveCount - 1) {
                        this.gameState.board.cells[Integer.parseInt((String)moveHistory.elementAt(moveHistory.size() - 2))] = (byte)Integer.parseInt((String)moveHistory.elementAt(moveHistory.size() - 1));

                        // Pops exactly the triple just read, so the next undo finds the previous
                        // triple on top.
                        for(int j = 0; j < 3; ++j) {
                           moveHistory.removeElementAt(moveHistory.size() - 1);
                        }

                        back = false;
                        // Trace: with moveCount 10 and a top triple of "9", "52", "17", the code
                        // puts 17 back into cells[52], pops the triple and passes the turn. The
                        // second pass then sees back false and calls takeBack once.
                        this.gameState.board.passTurn();
                     } else {
                        this.gameState.board.takeBack();
                     }
                  } else {
                     // With an empty history both passes call takeBack, so two takeBacks run.
                     this.gameState.board.takeBack();
                  }
               }

               takeBackPrompt = false;
               showHint = false;
               return;
            }

            if (ResourceLoader.cancelPressed) {
               slideOffset = 0;
               ResourceLoader.cancelPressed = false;
               takeBackPrompt = false;
               showHint = false;
            }
            return;
         }
         // showBubble stays false while renderScreen counts frameDelay down, so none of the checks
         // below run until that delay ends.
         if (showBubble) {
            int x;
            // result screen: restart or leave
            if (menuOffset >= 0) {
               // The UP|DOWN mask accepts either key; with two entries the ++ and % 2 just flip
               // menuOffset between 0 and 1.
               if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_UP | GameMain.KEY_DOWN)) {
                  menuOffset = ++menuOffset % 2;
               }

               if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_OK)) {
                  // Recorded on any confirm on the result menu, before a new game clears resultCode.
                  if (this.recordSlot != -1) {
                     GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
                  } else if (this.recordSlot == -1 && this.recordIndex != -1) {
                     GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
                  }

                  // Entry 1 replays. Entry 0 leaves, going to the main menu when neither
                  // recordSlot nor recordIndex is set and to the stages screen otherwise.
                  if (menuOffset == 1) {
                     this.resetGame();
                  } else if (this.recordSlot == -1 && this.recordIndex == -1) {
                     if (ChessGame.gameCanvas.musicOption == 1) {
                        ChessGame.gameCanvas.restartMusic();
                     }

                     ChessGame.gameCanvas.setScreen(GameMain.SCREEN_MENU);
                  } else {
                     ChessGame.gameCanvas.setScreen(GameMain.SCREEN_STAGES);
                  }
               }
               return;

            }
            int row;
            // Save screen with two slots: OK saves to slot menuSelection + 1 (1 or 2) and reloads.
            // Back or the okPressed flag returns to the in-game menu with entry 1 highlighted.
            if (gameStarted) {
               if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_DOWN)) {
                  menuSelection = (menuSelection + 1) % 2;
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_UP)) {
                  // Adding 2 after the decrement keeps the result non-negative: 0 becomes (-1 + 2)
                  // % 2 = 1.
                  menuSelection = ((--menuSelection) + 2) % 2;
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_OK)) {
                  gameCanvas.playTone(ChessGame.gameCanvas.clickNote);
                  recordManager.saveGame(menuSelection + 1, ChessGame.gameCanvas.selectedId, opponentSide);
                  recordManager.loadGame();
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_BACK) || ResourceLoader.okPressed) {
                  ResourceLoader.okPressed = false;
                  this.showMenu = true;
                  gameStarted = false;
                  menuSelection = 1;
               }
               return;
            }
            if (showMenu) {
               if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_DOWN)) {
                  // Seven entries with wraparound; UP from 0 gives (-1 + 7) % 7 = 6.
                  this.menuSelection = ++this.menuSelection % 7;
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_UP)) {
                  this.menuSelection = (--this.menuSelection + 7) % 7;
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_OK)) {
                  switch (this.menuSelection) {
                     case 0:
                        this.showMenu = false;
                        break;
                     case 1:
                        // If loadGame throws, the exception is dropped and the menu stays open
                        // with its flags unchanged.
                        try {
                           recordManager.loadGame();
                           gameStarted = true;
                           showMenu = false;
                           menuSelection = 0;
                           break;
                        }
                        catch(Exception e){
                        }
                        break;
                     case 5:
                        if (this.recordSlot != -1) {
                           GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
                        } else if (this.recordSlot == -1 && this.recordIndex != -1) {
                           GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
                        }

                        if (ChessGame.gameCanvas.musicOption == 1) {
                           ChessGame.gameCanvas.restartMusic();
                        }

                        ChessGame.gameCanvas.setScreen(GameMain.SCREEN_MENU);
                        break;
                     case 2:
                        // The setting flag is flipped before toggleMusic runs.
                        ChessGame.gameCanvas.settings.soundOn = !ChessGame.gameCanvas.settings.soundOn;

                        ChessGame.gameCanvas.toggleMusic();
                        break;
                     case 3:
                        ChessGame.gameCanvas.isEffectOn = !ChessGame.gameCanvas.isEffectOn;
                        break;
                     case 4:
                        // Entry 4 resets the board and records the result after the reset, whereas
                        // entries 5 and 6 record before leaving the screen.
                        this.resetGame();

                        if (this.recordSlot != -1) {
                           GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
                        } else if (this.recordSlot == -1 && this.recordIndex != -1) {
                           GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
                        }
                        break;
                     case 6:
                        if (this.recordSlot != -1) {
                           GameSaveStore.recordResult(recordSlot % 9, this.resultCode == 1);
                        } else if (this.recordSlot == -1 && this.recordIndex != -1) {
                           GameSaveStore.recordResult(recordIndex % 9, this.resultCode == 1);
                        }

                        ChessGame.gameCanvas.setScreen(GameMain.SCREEN_EXIT);
                  }
               }
               return;
            }
            if (showHint) {
               if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_UP)) {
                  if (this.recordSlot != -1) {
                     // With recordSlot set, the level cycles only between 1 and 2: UP from 1 goes
                     // to 2, and DOWN from 2 goes to 1.
                     if (this.aiLevel > 1) {
                        --this.aiLevel;
                     } else {
                        this.aiLevel = 2;
                     }
                  } else {
                     // Otherwise all three levels wrap: UP from 0 gives (-1 + 3) % 3 = 2, and DOWN
                     // from 2 gives 3 % 3 = 0.
                     this.aiLevel = (byte)(((--this.aiLevel) + 3) % 3);
                  }
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_DOWN)) {
                  if (this.recordSlot != -1) {
                     if (this.aiLevel < 2) {
                        ++this.aiLevel;
                     } else {
                        this.aiLevel = 1;
                     }
                  } else {
                     this.aiLevel = (byte)(++this.aiLevel % 3);
                  }
               } else if (ChessGame.gameCanvas.wasPressed(8208)) {
                  // The full handler of the prompt: it also spends the counters and replays a stage's main line.
                  this.handleOptionAction(this.aiLevel);
               } else if (ChessGame.gameCanvas.wasPressed(GameMain.KEY_BACK)) {
                  this.showHint = false;
               }
               return;

            }
            // Cancel on the board opens the option prompt. While removePending is set it only
            // clears that flag and the menu request.
            if (ResourceLoader.cancelPressed && phase != 3 && isGameLost == false) {
               this.hintVisible = true;
               if (this.removePending) {
                  this.removePending = false;
                  this.hintVisible = false;
               } else {
                  // Matches the 1..2 range the prompt keeps when recordSlot is set.
                  if (this.recordSlot != -1) {
                     this.aiLevel = 1;
                  }
                  this.showHint = true;
               }
            }
            // Blocks this call, repainting every 80 ms, until renderScreen clears isLoadingAnim,
            // which it does on frames where isMoveBusy is set.
            while (this.isLoadingAnim) {
               try {
                  ChessGame.gameCanvas.repaint();
                  Thread.sleep(80L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
            int rowStep = 0;
            x = 0;
            // Unless key mask 8208 or pendingAction arrived, only cursor movement happens here;
            // phase 2 always returns with no movement.
            if ((!ChessGame.gameCanvas.wasPressed(8208) && !GameMain.pendingAction) || this.phase == 2) {
               if (this.phase != 2 && this.showBubble && !this.isMoveBusy) {
                  // keyState is matched by exact value, with two values per direction; any value
                  // not listed leaves both steps at 0.
                  switch (ChessGame.gameCanvas.keyState) {
                     case 1:
                     case 1024:
                        x = -1;
                        break;
                     case 2:
                     case 65536:
                        x = 1;
                        break;
                     case 4:
                     case 4096:
                        rowStep = -1;
                        break;
                     case 8:
                     case 16384:
                        rowStep = 1;
                        break;
                  }
                  // In this state okPressed opens the in-game menu.
                  if (ResourceLoader.okPressed) {
                     ResourceLoader.okPressed = false;
                     this.showMenu = true;
                  }

                  // Both axes wrap, the first in 0..8 and the second in 0..9; cursorRow 0 with
                  // rowStep -1 gives (0 - 1 + 9) % 9 = 8.
                  this.cursorRow = ((this.cursorRow + rowStep) + 9) % 9;
                  this.cursorCol = ((this.cursorCol + x) + 10) % 10;
                  this.startCol = this.cursorRow;
                  this.startRow = this.cursorCol;
               }
               return;

            }
            // While removePending is set, the confirm key removes a piece instead of selecting.
            if (this.removePending) {
               this.removePiece();
               return;
            }
            // Clears the previous move marks and every legal-target flag before a new selection or
            // move is worked out.
            this.lastMove = 0;
            this.selectedIndex = 0;

            for(row = 0; row < 9; ++row) {
               for(x = 0; x < 10; ++x) {
                  this.visitedGrid[row][x] = 0;
               }
            }

            // Cursor coordinates are shifted by 3 into BoardGrid's index space. When the board is
            // flipped, the index is mirrored so it names the same square in cells.
            x = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
            if (ChessGame.flipBoard) {
               x = BoardGrid.mirror(x);
            }

            byte selectedValue;
            // A cell with none of the bits from maskFor(sideToMove) tries a move from the stored
            // selection. Otherwise the cell becomes the new selection and its targets are marked.
            if (((selectedValue = this.gameState.board.cells[x])
                    & BoardGrid.maskFor(this.gameState.board.sideToMove)) == 0) {
               // A move is committed only with a live selection (selectCount > 0), a legal
               // move from it, and no pending computer turn. It then enters phase 3 and
               // returns at once.
               if (this.selectCount > 0 && this.onTouch(BoardGrid.moveOf(this.selectCount, x))
                       && !this.computerMove()) {
                  this.moveState = 0;

                  this.phase = 3;
                  this.repaintNeeded = true;
                  return;
               }

               // Every other outcome clears the selection, so the next press must pick a cell
               // again.
               this.selectCount = 0;
            } else {
               // selectCount keeps the chosen cell index. The next press passes it to moveOf as
               // the origin, and renderScreen compares the cursor cell against it.
               this.selectCount = x;

               // Probes moves to all 256 cells and marks each legal target in visitedGrid for
               // drawing.
               for(row = 0; row < 256 ; ++row) {
                  if (this.gameState.board.isLegal(BoardGrid.moveOf(this.selectCount, row))) {
                     // Targets become grid coordinates by removing the offset of 3. With flipBoard
                     // they are mirrored: column 5 and row 4 become 8 - 2 = 6 and 9 - 1 = 8.
                     if (!ChessGame.flipBoard) {
                        this.lastMove = x;
                        this.fromIndex = BoardGrid.columnOf(row) - 3;
                        this.toIndex = BoardGrid.rowOf(row) - 3;
                     } else {
                        this.lastMove = x;
                        this.fromIndex = 8 - (BoardGrid.columnOf(row) - 3);
                        this.toIndex = 9 - (BoardGrid.rowOf(row) - 3);
                     }

                     // Drops targets outside the 9 by 10 grid; a column of 2, for example, gives
                     // -1.
                     if (this.fromIndex >= 0 && this.fromIndex <= 8 && this.toIndex >= 0 && this.toIndex <= 9) {
                        this.visitedGrid[this.fromIndex][this.toIndex] = 1;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Draws one frame. Until frameDelay ends, only the board, the pieces and possibly the kaizhan
    * image are drawn. In phase 0 with flipBoard and one player, the frame calls computerMove
    * instead of drawing pieces. Later draws cover earlier ones, so the loss prompt covers the undo
    * prompt, which covers the exit prompt.
    */
   public final void renderScreen(Graphics g) {
      if (this.menuOffset >= 0) {
         this.drawResultMenu(g);
      } else {
         this.drawBoard(g);
         // Everything drawn after this is shifted 10 right and 50 up.
         g.setClip(0, 0, 320, 240);
         g.translate(10, -50);
         if (this.frameDelay != 0) {
            this.showBubble = false;
            this.drawPieces(g);
            // Shown only in the last 29 frames of the delay, and only when screenShake equals
            // -240. Centering uses (320 - width) >> 1 because minus binds tighter than shift, so a
            // 200-pixel image starts at x 60. Arguments are evaluated left to right, so loadImage
            // runs before imageWidth and imageHeight are read.
            if (this.frameDelay < 30 && ChessGame.gameCanvas.screenShake == -240) {
               GameMain.delay(30);
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), 320 - ResourceLoader.imageWidth >> 1, 240 - (ResourceLoader.imageHeight >> 2) >> 1, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, 0);
            }

            // Once this reaches 0, the next frame sets showBubble and board input resumes.
            --this.frameDelay;
            return;
         }

         this.showBubble = true;
         if (this.phase == 0 && !ChessGame.gameCanvas.paused) {
            this.moveState = 0;
            if (ChessGame.flipBoard && !GameMain.isTwoPlayer) {
               this.computerMove();
               return;
            }
         }

         this.drawPieces(g);

         // Marks each legal target left in visitedGrid. The first index sets x and the second sets
         // y, and rows after 4 are drawn 13 pixels down instead of 7. Anchor 20 is Graphics.TOP |
         // Graphics.LEFT.
         for(int i = 0; i < 9; ++i) {
            for(int j = 0; j < 10; ++j) {

               if (this.visitedGrid[i][j] == 1){
                  if (j > 4) {
                     this.markerYOffset = 13;
                  } else {
                     this.markerYOffset = 7;
                  }
                  g.drawImage(ResourceLoader.loadImage("tishi"), (i + 1) * ResourceLoader.cellWidth + 70 - (ResourceLoader.loadImage("tishi").getWidth() >> 1) - 2, this.boardOffsetY + j * ResourceLoader.cellHeight + this.markerYOffset, 20);
               }
            }
         }

         int fromCell = 0;
         int toCell = 0;
         // lastSelected is copied only while selectionChanged is set, and that flag is cleared on
         // every frame that shows a move.
         if (this.selectedIndex > 0) {
            fromCell = BoardGrid.fromCell(this.selectedIndex);
            toCell = BoardGrid.toCell(this.selectedIndex);
            if (GameMain.selectionChanged) {
               GameMain.lastSelected = this.selectedIndex;
            }
            GameMain.selectionChanged = false;

            // Both ends of the move get the selected2 mark only while isMoveRequested is set.
            if (this.isMoveRequested) {
               this.drawEffect(g, ResourceLoader.loadImage("selected2"), fromCell, ResourceLoader.imageWidth, ResourceLoader.imageHeight, 0, 0, 0, 0, 0);
               this.drawEffect(g, ResourceLoader.loadImage("selected2"), toCell, ResourceLoader.imageWidth, ResourceLoader.imageHeight, 0, 0, 0, 0, 0);
            }
         }
         int cell;
         int piece;

         // Uses the same cursor-to-cell mapping as handleInput, so the comparisons with
         // selectCount and the move ends share one index space.
         cell = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
         if (ChessGame.flipBoard) {
            cell = BoardGrid.mirror(cell);
         }
         int x;
         // Away from the move ends and the selection, removePending shows the animated biao
         // marker; otherwise the shou hand is drawn.
         if (cell != fromCell && cell != toCell && cell != selectCount ) {
            if (this.removePending) {
               // cursorFrame runs 0..9. Frames 0-4 use strip frame 0 and frames 5-9 use frame 1,
               // so the marker alternates every five frames.
               this.cursorFrame = (byte)(++this.cursorFrame % 10);
               if (this.cursorFrame < 5) {
                  this.dialogHeight = 0;
               } else if (this.cursorFrame < 10) {
                  this.dialogHeight = 1;
               }

               x = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
               if (ChessGame.flipBoard) {
                  x = BoardGrid.mirror(x);
               }

               // A piece value in 10..15 with flipBoard, or in 18..23 without it, switches to
               // strip frame 2 instead.
               piece = this.gameState.board.cells[x];
               if (ChessGame.flipBoard) {
                  if ((piece != 0) && (piece > 9) && (piece <= 15)){
                     this.dialogHeight = 2;
                  }
               } else if ((piece != 0) && (piece > 17) && (piece <= 23)) {
                  this.dialogHeight = 2;
               }
               x = ChessGame.flipBoard ? BoardGrid.mirror(cell) : cell;
               // The strip holds three frames side by side, so width / 3 is one frame, and (width
               // / 3) >> 1 adds half of one: 10 for a 60-pixel strip.
               int iconX = (BoardGrid.columnOf(x) - 3) * ResourceLoader.cellWidth + (ResourceLoader.loadImage("biao").getWidth() / 3 >> 1) + 70;
               int iconY = this.boardOffsetY + (BoardGrid.rowOf(x) - 3) * ResourceLoader.cellHeight + 4;
               this.markerYOffset = 0;
               // Because the draw uses iconY - markerYOffset, cells at iconY 140 or more are drawn
               // 10 pixels down and the others 1 pixel up.
               if (iconY >= 140) {
                  this.markerYOffset = -10;
               } else {
                  this.markerYOffset = 1;
               }
               // Saved for drawRemoveAnim, which draws 20 pixels left of and 15 above this point.
               effectX = iconX;
               effectY = iconY;
               // The source x, dialogHeight * width / 3, picks the frame: 0, 20 or 40 for a
               // 60-pixel strip.
               ResourceLoader.drawFrame(g, ResourceLoader.loadImage("biao"), this.dialogHeight * ResourceLoader.loadImage("biao").getWidth() / 3, 0, ResourceLoader.loadImage("biao").getWidth() / 3, ResourceLoader.loadImage("biao").getHeight(), 0, iconX, iconY - this.markerYOffset);
            }
            else {
               piece = this.gameState.board.cells[cell] & 8;
               drawEffect(g, ResourceLoader.loadImage("shou"), cell, 21, 25, 0, 0, 16, 17, 2);
            }
         } else if (removePending) {
            // Draws the same marker over a move end or the selected cell, but placed with fixed
            // offsets: 74 and 2 here, plus 7 at draw time.
            cursorFrame = (byte)(++ cursorFrame % 10);
            if (cursorFrame < 5) {
               dialogHeight = 0;
            } else if (cursorFrame < 10) {
               dialogHeight = 1;
            }

            x = BoardGrid.index(cursorRow + 3, cursorCol + 3);
            if (ChessGame.flipBoard) {
               x = BoardGrid.mirror(x);
            }

            piece = gameState.board.cells[x];
            if (ChessGame.flipBoard) {
               if ((piece != 0) && (piece > 9) && (piece <= 15)) {
                  dialogHeight = 2;
               }
            } else if ((piece != 0) && (piece > 17) && (piece <= 23)) {
               dialogHeight = 2;
            }

            x = ChessGame.flipBoard ? BoardGrid.mirror(cell) : cell;
            int iconX = (BoardGrid.columnOf(x) - 3) * ResourceLoader.cellWidth + 74;
            int iconY = boardOffsetY + (BoardGrid.rowOf(x) - 3) * ResourceLoader.cellHeight + 2;
            effectX = iconX;
            effectY = iconY;
            markerYOffset = 0;
            // Upper cells are lifted by half the strip height less 8; lower cells are drawn at
            // iconY.
            if (iconY <= 140) {
               markerYOffset = (ResourceLoader.loadImage("biao").getHeight() >> 1) - 8;
            } else {
               markerYOffset = 0;
            }
            ResourceLoader.drawFrame(g, ResourceLoader.loadImage("biao"), dialogHeight * ResourceLoader.loadImage("biao").getWidth() / 3, 0, ResourceLoader.loadImage("biao").getWidth() / 3, ResourceLoader.loadImage("biao").getHeight(), 0, iconX + 7, iconY - markerYOffset);
         } else {
            piece = gameState.board.cells[cell] & 8;
            drawEffect(g, ResourceLoader.loadImage("shou"), cell, 21, 25, 0, 0, 16, 17, 2);
         }

         if (this.phase != 2 && this.phase == 3 && !this.isMoveBusy) {
            // The source y, 33 * (resultCode - 1), picks a banner row: resultCode 1 reads from y
            // 0, and 2 reads from y 33.
            ResourceLoader.drawFrame(g, ResourceLoader.loadImage(GameMain.isTwoPlayer ? "RRover" : "over"), 0, 33 * (this.resultCode - 1), ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 1, 0, 320 - ResourceLoader.imageWidth >> 1, 120);
            // Counts menuOffset up toward 0 once per frame. When it reaches 0, the result menu
            // takes over the screen.
            if (this.menuOffset < 0) {
               ++this.menuOffset;
            }
         }

         if (this.showMenu) {
            this.drawGameMenu(g);
         }

         if (gameStarted) {
            this.drawSaveScreen(g);
         }

         // isMoveBusy runs a 24-frame banner from the second quarter of kaizhan. Frames 1 to 5 sit
         // at y 140 and later frames at y 120, with jitter when effects are on. The 25th call
         // clears the flags and stops it.
         if (this.isMoveBusy) {
            // Clearing this releases the repaint loop waiting in handleInput.
            this.isLoadingAnim = false;
            ++this.introFrame;
            if (this.introFrame < 6) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), 320 - ResourceLoader.imageWidth >> 1, 140, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
            } else if (this.introFrame < 9) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), 320 - ResourceLoader.imageWidth >> 1, 120, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
            } else if (this.introFrame < 12) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), 320 - ResourceLoader.imageWidth >> 1, 120, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
            } else if (this.introFrame < 15) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), 320 - ResourceLoader.imageWidth >> 1, 120, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
               if (ChessGame.gameCanvas.isEffectOn) {
                  // nextInt() % 3 keeps the sign of nextInt, so each offset lies in -2..2; values
                  // picked in frames 12 to 14 are first used from frame 15.
                  this.jitterX = this.shuffler.nextInt() % 3;
                  this.jitterY = this.shuffler.nextInt() % 3;
               }
            } else if (this.introFrame < 18) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), (320 - ResourceLoader.imageWidth >> 1) + this.jitterX, 120 + this.jitterY, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
               if (ChessGame.gameCanvas.isEffectOn) {
                  this.jitterX = this.shuffler.nextInt() % 3;
                  this.jitterY = this.shuffler.nextInt() % 3;
               }
            } else if (this.introFrame < 21) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), (320 - ResourceLoader.imageWidth >> 1) + this.jitterX, 120 + this.jitterY, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
               if (ChessGame.gameCanvas.isEffectOn) {
                  this.jitterX = this.shuffler.nextInt() % 3;
                  this.jitterY = this.shuffler.nextInt() % 3;
               }
            } else if (this.introFrame < 25) {
               GameMain.drawImage(g, ResourceLoader.loadImage("kaizhan"), (320 - ResourceLoader.imageWidth >> 1) + this.jitterX, 120 + this.jitterY, ResourceLoader.imageWidth, ResourceLoader.imageHeight >> 2, 0, ResourceLoader.imageHeight >> 2);
               if (ChessGame.gameCanvas.isEffectOn) {
                  this.jitterX = this.shuffler.nextInt() % 3;
                  this.jitterY = this.shuffler.nextInt() % 3;
               }
            } else {
               // Resets jitter and introFrame so the next run starts again from frame 1.
               this.jitterX = this.jitterY = 0;
               this.introFrame = 0;
               this.isMoveBusy = false;
            }
         }

         this.drawOptionPrompt(g);
         if (this.isAnimatingMove) {
            this.drawRemoveAnim(g,  effectX- 20,  effectY - 15);
         }

         // Overlay: bg covers the screen and the message is centered on (160, 120), with x at 160
         // minus half the string width and y at 120 minus half the font height. exitCode picks the
         // message here, the undo prompt uses entry 1 and the loss prompt entry 2.
         if (ChessGame.confirmExit) {
            g.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);
            drawText(g, this.messages[this.exitCode], 160 - ResourceLoader.textFont.stringWidth(this.messages[this.exitCode]) / 2, 120 - ResourceLoader.textFont.getHeight() / 2);
            ResourceLoader.drawSoftKeys(g, 6, 6);
         }

         if (this.takeBackPrompt) {
            g.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);
            drawText(g, this.messages[1], 160 - ResourceLoader.textFont.stringWidth(this.messages[1]) / 2, 120 - ResourceLoader.textFont.getHeight() / 2);
            ResourceLoader.drawSoftKeys(g, 6, 6);
         }

         if (this.isGameLost) {
            g.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);
            drawText(g, this.messages[2], 160 - ResourceLoader.textFont.stringWidth(this.messages[2]) / 2, 120 - ResourceLoader.textFont.getHeight() / 2);
            ResourceLoader.drawSoftKeys(g, 6, 6);
         }

         drawLoadAnim(g);
         // Undoes the translate(10, -50) from above.
         g.translate(-10, 50);
      }
   }

}
