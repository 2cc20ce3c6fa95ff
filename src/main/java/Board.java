import javax.microedition.lcdui.Graphics;

/**
 * Board, the game-play surface.
 *
 * Holds the 10-column playfield buffer and drives the falling piece:
 * - gravity with lock delay, soft drop and hard drop
 * - rotation with wall kick offsets
 * - corner-based spin detection
 * - scoring for line clears, spins, chained clears and perfect clears
 * - level progression, hold slot and ghost piece
 * - hooks for the board stage (mode 2) and the mine level (mode 3)
 */
public final class Board implements Directions {
  private int  previousState = -1;
  private int  state = 0;
  private int  subState = -1;
  private int  pieceStep = -1;
  private boolean blocked = false;
  private boolean waitingInput = false;
  private static  boolean startSoundPlayed    = false;
  private int  visibleBlocks     = 0;
  private int  mode              = 4;
  private boolean active        = false;
  private boolean paused        = false;
  private boolean autoMode      = false;
  private int  dropDelay;
  private int  dropCountdown;
  private int  pieceCount;
  private Grid currentPiece;
  private int  pieceX     = 0;
  private int  pieceY     = 0;
  private boolean highlight = false;
  private long elapsedTime = 0L;
  private Grid heldPiece;
  private boolean holdAvailable;
  private boolean holdEnabled;
  private boolean beginnerSpeed = true;
  private int  ghostX = -1;
  private int  ghostY = -1;
  private byte board[];
  private int  clearedRows;
  private int  linesProgress;
  private int  nextLevelAt;
  private int extraScore          = 0;
  private int baseScore        = 0;
  private int advancedScore = 0;
  private int  level        = 0;
  private int  combo       = 0;
  private long lastTime        = 0L;
  private int  pendingType        = 0;
  boolean rowsShifted    = false;
  private int  spinState         = 0;
  private boolean softDrop        = false;
  private int  dropRepeat      = 600;
  private int  moveRepeat     = 100;
  private int  idleCount     = 0;
  private boolean rotationAllowed     = true;
  private int  orientation  = 0;
  private int  rotationCount    = 0;
  private boolean lastMoveRotated  = false;
  private int  lockDelay;
  private int  lockMoves;
  private int  lowestRow;
  private int  stuckTimer;
  private int  fullRows[]       = new int[4];
  private int  displayScore       = -1;
  private boolean ended        = false;
  private int  stats[][];
  private int  animStep    = 0;
  private int  animTimer     = 0;
  private int  landingCheck     = 0;
  private int  record;
  private byte recordBoard[] = new byte[400];
  private static byte leftWasHeld        = 0;
  private static byte rightWasHeld       = 0;
  
  /** Pre-computed pixel offsets for preview cells. */
  private static int cellOffsets[][][] = new int[IndexTable.indexes.length][][];

  /**
   * Creates the board with all game data structures.
   */
  public Board() {
    currentPiece = new Grid();
    heldPiece   = new Grid();
    // 40 rows of 10 cells, index y * 10 + x, row 0 at the bottom; rows 0 to 19 are the visible
    // playfield.
    board        = new byte[400];
    // Three rows of 16 counters: row 0 is the current game, and row 2 is added to alongside it.
    stats        = new int[3][16];
  }

  /**
   * Loads the persistent statistics data.
   */
  public final void loadStats() {
    // This replaces the array reference, so arrays returned earlier by getStats no longer track
    // the live stats.
    stats = SaveStore.getStats();
  }

  /**
   * Resets the board state for a new game.
   *
   * @param newGame true for a full reset including score/level/stats
   */
  public final void reset(boolean newGame) {
    // A reset that is not a new game keeps the board, pieces, hold and scores. Level, mode and the
    // turn state are reset either way, and mode stays -1 until start().
    if(newGame) {
      currentPiece.clear();
      pieceX     = -1;
      pieceY     = -1;
      ghostX     = -1;
      ghostY     = -1;
      heldPiece.clear();
      holdAvailable    = true;
      for(int i = board.length - 1; i >= 0; i--) {
        board[i] = 0;
      }
      GameCanvas.needsRedraw = true;
      elapsedTime         = 0L;
      baseScore       = 0;
      advancedScore = 0;
      extraScore      = 0;
      lastTime        = 0L;
      linesProgress   = 0;
      nextLevelAt   = 0;
      spinState        = 0;
      combo            = 0;
      orientation   = 0;
      rotationCount = 0;
      lowestRow        = 0;
      clearStats();
    }
    active          = false;
    paused           = false;
    softDrop         = false;
    highlight       = false;
    state            = 0;
    mode             = -1;
    level            = 0;
    ended           = false;
    animStep  = 0;
    idleCount = 0;
    holdEnabled      = false;
    beginnerSpeed    = true;
    dropDelay     = 0;
    dropCountdown = 0;
    visibleBlocks    = 0;
    rowsShifted      = false;
    clearedRows      = 0;
    displayScore     = -1;
    subState         = -1;
    stuckTimer       = 0;
    blocked          = false;
    pieceStep        = -1;
    dropRepeat      = 600;
    moveRepeat     = 100;
    rotationAllowed      = true;
    lastMoveRotated  = false;
    pieceCount       = 0;
    lockDelay        = 500;
    lockMoves        = 15;
    animTimer   = 0;
  }

  /**
   * Starts a new game session.
   *
   * @param gameMode the game mode
   */
  public final void start(int gameMode) {
    if(active) {
      return;
    }
    mode            = gameMode;
    active          = true;
    startSoundPlayed      = false;
    if(isAdvanced()) {
      beginnerSpeed = false;
    }
    // resume() only acts on a paused game, so pausing first is what lets it start the countdown
    // (state 11), or state 1 in auto mode.
    pause();
    resume();
  }

  /**
   * Resumes the game from a paused state.
   */
  public final void resume() {
    if(!active || !paused) {
      return;
    }
    paused  = false;
    if(!autoMode) {
      animStep = 0;
      animTimer = 0;
      changeState(11);
      GameCanvas.playSound(10);
    } else {
      changeState(1);
    }
  }

  /**
   * Pauses the game, finishing a running line clear first.
   */
  public final void pause() {
    if(!active || paused) {
      return;
    }
    // A pending line clear is finished at once, so a resumed game never restarts halfway through
    // the clear animation. The clear sound is not played on this path.
    if(state == 7) {
      clearRows();
      awardPerfectClear();
      subState  = -1;
      changeState(1);
      // This spawns the next piece while paused is still false. If paused were set first,
      // updateGame would return without doing anything.
      updateGame(0);
    }
    paused = true;
  }

  /**
   * Stops the game and marks it as inactive.
   */
  public final void stop() {
    active   = false;
    paused  = false;
  }

  /**
   * Returns the total number of pieces spawned.
   *
   * @return the piece count
   */
  public final int getPieceCount() {
    return pieceCount;
  }

  /**
   * Returns the currently active falling piece.
   *
   * @return the current piece Grid
   */
  public final Grid getCurrentPiece() {
    return currentPiece;
  }

  /**
   * Sets the active falling piece.
   *
   * @param piece the piece Grid
   */
  public final void setCurrentPiece(Grid piece) {
    currentPiece = piece;
  }

  /**
   * Returns the rotation state index used for the wall kick lookup.
   *
   * @return the orientation index
   */
  public final int getOrientation() {
    return orientation;
  }

  /**
   * Sets the rotation state index.
   *
   * @param orient the orientation index
   */
  public final void setOrientation(int orient) {
    orientation = orient;
  }

  /**
   * Returns the net rotation count since spawn, kept modulo 4.
   *
   * @return the rotation count
   */
  public final int getRotationCount() {
    return rotationCount;
  }

  /**
   * Sets the net rotation count.
   *
   * @param count the rotation count
   */
  public final void setRotationCount(int count) {
    rotationCount = count;
  }

  /**
   * Returns the active piece X grid position.
   *
   * @return the X position (0-9)
   */
  public final int getPieceX() {
    return pieceX;
  }

  /**
   * Returns the active piece Y grid position.
   *
   * @return the Y position
   */
  public final int getPieceY() {
    return pieceY;
  }

  /**
   * Sets the active piece grid position.
   *
   * @param x the X position (0-9)
   * @param y the Y position
   */
  public final void setPiecePosition(int x, int y) {
    pieceX = x;
    pieceY = y;
  }

  /**
   * Returns the ghost piece X position.
   *
   * @return the ghost X (-1 if inactive)
   */
  public final int getGhostX() {
    return ghostX;
  }

  /**
   * Returns the ghost piece Y position.
   *
   * @return the ghost Y (-1 if inactive)
   */
  public final int getGhostY() {
    return ghostY;
  }

  /**
   * Sets the ghost piece grid position.
   *
   * @param x the ghost X (-1 to hide)
   * @param y the ghost Y (-1 to hide)
   */
  public final void setGhostPosition(int x, int y) {
    ghostX = x;
    ghostY = y;
  }

  /**
   * Returns the piece in the hold slot.
   *
   * @return the held piece Grid
   */
  public final Grid getHeldPiece() {
    return heldPiece;
  }

  /**
   * Returns whether the hold slot swap is available.
   *
   * @return true if the hold slot can be swapped this turn
   */
  public final boolean isHoldAvailable() {
    return holdAvailable;
  }

  /**
   * Sets whether the hold slot swap is available.
   *
   * @param avail true if the hold slot can be used
   */
  public final void setHoldAvailable(boolean avail) {
    holdAvailable = avail;
  }

  /**
   * Enables the hold action when hold is on in the options.
   */
  public final void enableHold() {
    holdEnabled = SaveStore.isHoldOn();
  }

  /**
   * Disables rotation for the current piece; the argument is ignored.
   */
  public final void disableRotation(boolean enable) {
    rotationAllowed = false;
  }

  /**
   * Returns the chain state (0, 1 or 2) used for the chained-clear bonus.
   *
   * @return the spin state
   */
  public final int getSpinState() {
    return spinState;
  }

  /**
   * Sets the chain state.
   *
   * @param state the spin state
   */
  public final void setSpinState(int state) {
    spinState = state;
  }

  /**
   * Returns the raw 40x10 board buffer.
   *
   * @return the playfield byte array
   */
  public final byte[] getBoard() {
    return board;
  }

  /**
   * Copies a saved board layout into the current board buffer.
   *
   * @param newBoard the board layout from a restored snapshot
   */
  public final void copyBoard(byte[] newBoard) {
    // The saved layout must not be longer than the 400-cell buffer.
    System.arraycopy(newBoard, 0, board, 0, newBoard.length);
  }

  /**
   * Returns the cumulative cleared-line progress toward the next level gate.
   *
   * @return the lines progress count
   */
  public final int getLinesProgress() {
    return linesProgress;
  }

  /**
   * Sets the cumulative cleared-line progress toward the next level gate.
   *
   * @param lines the lines progress count
   */
  public final void setLinesProgress(int lines) {
    linesProgress = lines;
  }

  /**
   * Sets the cumulative lines threshold that triggers the next level-up.
   *
   * @param lines the next level gate threshold
   */
  public final void setNextLevelAt(int lines) {
    nextLevelAt = lines;
  }

  /**
   * Returns the number of pieces placed in mode 0 since the last line clear.
   *
   * @return the idle count
   */
  public final int getIdle() {
    return idleCount;
  }

  /**
   * Resets the idle counter to zero.
   */
  public final void resetIdle() {
    idleCount = 0;
  }

  /**
   * Returns the game statistics array.
   *
   * @return the stats array [3][16]
   */
  public final int[][] getStats() {
    return stats;
  }

  /**
   * Copies saved statistics into the live stats array.
   *
   * @param newStats the statistics array from a restored snapshot
   */
  public final void copyStats(int[][] newStats) {
    ByteUtil.copyGrid(newStats, stats);
  }

  /**
   * Clears the current game statistics to zero.
   */
  public final void clearStats() {
    // Only the current-game row is cleared; the other stats rows are kept.
    for(int i = 0; i < 16; i++) {
      stats[0][i] = 0;
    }
  }

  /**
   * Transitions to a new game state, preserving the previous state.
   *
   * @param newState the new state ID
   */
  public final void changeState(int newState) {
    previousState = state;
    state         = newState;
  }

  /**
   * Returns true if no line-clear sub-step is running.
   *
   * @return true if the sub-state is unset
   */
  public final boolean isIdle() {
    if(subState == -1) return true;
    else return false;
  }

  /**
   * Returns true unless the board is idle (state 0) or counting down (state 11).
   *
   * @return true during active gameplay
   */
  private boolean isPlaying() {
    if(state != 0 && state != 11) return true;
    else return false;
  }

  /**
   * Returns true during the start countdown.
   *
   * @return true if the countdown is running
   */
  public final boolean isCountingDown() {
    if(state == 11) return true;
    else return false;
  }

  /**
   * Renders the current board layout to the graphics context.
   *
   * @param g the Graphics context for drawing
   */
  public final void render(Graphics g) {
    if(GameCanvas.needsRedraw) {
      if(state != 11) {
        // Rows 20 down to 0 are drawn top to bottom, with row r at y = 27 + (19 - r) * 14, so row
        // 20 sits one cell above the playfield top. Only cell values 1 to 7 are drawn here.
        for(int y = 0; y < 21; y++) {
          int gy = 21 - y - 1;
          for(int x = 0; x < 10; x++) {
            byte cell = getCell(x, gy);
            if(cell > 0 && cell <= 7) {
              drawCell(g, 50 + x * 14,
                       27 + (y * 14) - 14, cell);
            }
          }
        }
      }
      return;
    }
    if(state == 11) {
      if(animStep <= 3) {
        int credits = GameCanvas.sprites[22].getCount(mode);
        GameCanvas.setTint(0xAF000000);
        if(credits > 0) {
          GameCanvas.sprites[22].setValue(mode, 0);
          if(credits > 1) {
            GameCanvas.sprites[22].setValue(mode, 1);
          }
          GameCanvas.sprites[22].setCount(mode, credits - 1);
          if(credits - 2 >= 0) {
            GameCanvas.sprites[22].setCount(mode, credits - 2);
          }
        }
        GameCanvas.sprites[22].drawFrame(g,
                                    117 + animStep, 120, 170, 0);
      }
    } else if(state != 1 && state != 0) {
      if(GameCanvas.isGhostOn() && beginnerSpeed && !autoMode && state == 3) {
        if(!currentPiece.isEmpty()) {
          // The ghost is only computed while the piece is falling in state 3, before level 15 and
          // outside auto mode. It slides down until the row below would collide.
          int gx = pieceX;
          int gy = pieceY;
          ghostX = gx;
          while(gy >= -1) {
            ghostY = gy;
            if(collides(currentPiece, gx, gy - 1) != 0) {
              break;
            }
            gy--;
          }
        }
        for(int i = 0, g2 = currentPiece.getBlocks().length;
                i < g2; i++) {
          // Ghost tiles use frame 16 + type.
          drawCell(g, 50 + (ghostX +
                      currentPiece.getOffsetX(i)) * 14,
                      27 + (20 - (ghostY +
                      currentPiece.getOffsetY(i)) - 1) * 14, 17 +
                      currentPiece.getType() - 1);
        }
      }

      byte type = currentPiece.getType();
      int p = currentPiece.getBlocks().length;
      for(int i = 0; i < 4; i++) {
        int x = pieceX + currentPiece.getOffsetX(i);
        int y = pieceY + currentPiece.getOffsetY(i);
        int px = 50 + x * 14;
        int py = 27 + (19 - y) * 14;
        int frame = type;
        // Tile frame offsets: +8 while a hard drop is animating, 16 while locking (state 10), 24
        // when highlighted.
        if(pieceStep == 1) {
          frame += 8;
        } else if(state == 10) {
          frame = 16;
        } else if(highlight) {
          frame = 24;
        }
        drawCell(g, px, py, frame);
      }
      // A fifth block, when present, is drawn from sprite 27 instead of the block tiles.
      if(p == 5) {
        int x = pieceX + currentPiece.getOffsetX(4);
        int y = pieceY + currentPiece.getOffsetY(4);
        GameCanvas.sprites[27].drawFrame(g, 33, 50 + x * 14, 27 + (19 - y) * 14, 0);
      }
    }
  }

  /**
   * Main game update called every frame, dispatches logic based on the current state.
   *
   * @param elapsed delta time in milliseconds since the last frame
   */
  public final void updateGame(int elapsed) {
        if(paused || !active) {
          return;
        }
        if(state == 1) {
          if(GameCanvas.isRoundRunning()) {
            GameCanvas.redrawGarbage();
          }
        } else if(state == 3) {
          landingCheck = collides(currentPiece, pieceX, pieceY - 1);
          if(landingCheck == 1) {
            changeState(4);
          }
        }

        switch(state) {
          case 0:   
            if(GameCanvas.isRoundOver()) {
              return;
            }
            break;
          case 1:   
        
            currentPiece.takeNext();
            // In auto mode every spawned piece is type 4.
            if(autoMode) {
              currentPiece.setType((byte) 4);
            }
         
            // In mode 3, a lock that shifted rows resets the mine level's combo. Otherwise, from
            // the second piece on, cells are revealed.
            if(mode == 3) {
              MineLevel mines   = (MineLevel) GameMode.getCurrent();
              if(rowsShifted) {
                mines.resetCombo();
              } else if(pieceCount > 0) {
                mines.revealCells();
              }
            }
            // Chain state 2 lasts only until the next spawn. The piece that earned it keeps the
            // bonus through awardLines and awardPerfectClear, then it drops back to 1.
            if(spinState == 2) {
              spinState = 1;
            }
            pieceCount++;
            spawnPiece();
            break;

          case 2:
            ended = true;
            return;

          case 3:   
            // Gravity moves the piece one row each time dropCountdown goes negative; the countdown
            // is lowered after the switch.
            if(dropCountdown < 0) {
              if(landingCheck == 0) {
                pieceY--;
                // The lock delay and the move budget are only refreshed when the piece reaches a
                // new lowest row. Moving sideways on the same row cannot stall the lock forever.
                if(lowestRow > pieceY) {
                  lockMoves = 15;
                  lockDelay = 500;
                  lowestRow = pieceY;
                }
                // A soft drop earns one point per row it falls.
                if(softDrop) {
                  if(isAdvanced()) {
                    advancedScore++;
                  } else {
                    baseScore++;
                  }
                }
                lastMoveRotated = false;
              } else if(landingCheck == 1) {
                changeState(4);
              }
              updateDropDelay();
            }
            break;

          case 4:
            boolean onGround = collides(currentPiece, pieceX, pieceY - 1) == 1;
            // Lock delay (in milliseconds) only runs while the piece rests on something. Lifting
            // off, for example after a kick, returns it to falling.
            if(onGround) {
              lockDelay -= elapsed;
            }
            else {
              changeState(3);
            }
            break;

          case 5:   
            // A piece that locks after a hard drop (state 9) already played the drop sound, so the
            // lock sound is skipped.
            if(previousState != 9) {
              GameCanvas.playSound(6);
            }
            // Only a piece whose last successful action was a rotation is checked for a spin.
            if(lastMoveRotated) {
              pendingType = checkTSpin(pieceX, pieceY, rotationCount);
            }
            // Hold becomes usable again only after a piece locks.
            holdAvailable      = true;
            changeState(6);
            break;

          case 6:   
            clearedRows = findFullRows();
            int attackType;
            // With a spin result of 1 or 2 the attack type is never -1, even when no rows were
            // cleared, so spins without lines still score.
            if((attackType = getAttackType(pendingType, clearedRows)) >= 0) {
              int newSpinState = spinState;
              // The chain-keeping clears are the four-line clear (3) and the spin clears that
              // remove lines (5, 7, 8, 9). One of these raises the state to 1 from 0 and to 2 from
              // 1 or 2. A spin with no qualifying lines (4, 6) keeps it at 1. A plain 1 to 3 line
              // clear (0, 1, 2) drops it to 0.
              boolean isBasic      = attackType == 3 || attackType == 7 || attackType == 8 ||
                                      attackType == 9 || attackType == 5;
              if(newSpinState == 0) {
                if(isBasic) {
                  newSpinState = 1;
                }
              } else if(isBasic) {
                newSpinState = 2;
              } else if(attackType == 6 || attackType == 4) {
                newSpinState = 1;
              } else if(attackType == 0 || attackType == 1 ||
                        attackType == 2) {
                newSpinState = 0;
              }
              spinState = newSpinState;
              if(spinState == 2) {
                GameCanvas.showAward(10);
              }
              if(attackType >= 3 && attackType <= 9) {
                GameCanvas.showAward(attackType);
              }
              awardLines(attackType);
            }
         
            if(mode == 4) {
              if(spinState == 2) {
                // stats[0] holds the current game and stats[2] the running totals. Index 15 counts
                // chained clears, 5 to 14 count attack types 0 to 9, and 3 counts cleared lines.
                stats[0][15]++;
                stats[2][15]++;
              }
              if(attackType >= 0 && attackType < 10) {
                stats[0][5 + attackType]++;
                stats[2][5 + attackType]++;
              }
              stats[0][3] += clearedRows;
              stats[2][3] += clearedRows;
            }
            if(clearedRows > 0) {
              linesProgress += clearedRows;
              if(mode == 4) {
                // The level rises by at most one per clear, even if the progress passes several
                // gates. The new gate is (level + 1) * 10 cumulative lines; reaching level 3, for
                // example, sets it to 40.
                if(linesProgress >= nextLevelAt) {
                  level++;
                  // From level 15 on, the ghost is no longer shown and isAdvanced() sends points
                  // to the advanced score.
                  if(beginnerSpeed && level >= 15) {
                    beginnerSpeed = false;
                  }
                  nextLevelAt = (level + 1) * 10;
                  GameCanvas.playSound(3);
                  GameCanvas.showLevelUp();
                }
              }
              if(mode == 0) {
                idleCount = 0;
              }
              changeState(7);
              subState = 0;
            } else if(pieceY + currentPiece.getHeight() < 20) {
              changeState(1);
              if(mode == 0) {
                // In mode 0 idleCount counts the pieces placed since the last line clear.
                idleCount++;
                if(GameMode.getCurrent().isWarning()) {
                  GameCanvas.playSound(26);
                }
              }
            } else {
              changeState(2);
            }
            currentPiece.setType((byte) 0);
            break;

          case 7:   
            switch(subState) {
              case 0:   
                // The value starts at 1 for three or more rows and at 0 otherwise, then adds each
                // cleared row's distance below the topmost one. For full rows 10 and 8 it is 0 + 0
                // + 2 = 2.
                displayScore = clearedRows < 3 ? 0 : 1;
                for(int r = 0; r < clearedRows; r++) {
                  displayScore += fullRows[0] - fullRows[r];
                }
                // This is the pixel offset of the topmost cleared row. 27 is added when shown,
                // matching the board's top edge.
                int displayY = (19 - fullRows[0]) * 14 + 6;
                GameCanvas.showScore(displayScore, displayY + 27);
                // Sub-state 1 is skipped; the score popup waits in sub-state 2 until GameCanvas
                // reports it settled.
                subState = 2;
                break;
              case 2:   
                if(GameCanvas.isSettled()) {
                  GameCanvas.resetSettle();
                  subState = -1;
                  changeState(8);
                }
                break;
            }
            break;

          case 8:   
            clearRows();
            playClearSound(clearedRows);
            awardPerfectClear();
            changeState(1);
            break;

          case 9:   
            stepPlacement();
            break;

          case 10:   
            // When stuckTimer has run out, the piece locks unless GameCanvas allows both locking
            // and a downward move. In that case only the landing marker is shown, and the piece
            // stays in state 10.
            if(stuckTimer < 0) {
              if(GameCanvas.canLock() && GameCanvas.canMoveDown()) {
                if(GameCanvas.isFastDrop()) {
                  GameCanvas.setLandingMarker(pieceX, pieceY + currentPiece.getHeight());
                  GameCanvas.flashLanding();
                }
              } else {
                lockPiece(currentPiece);
              }
            }
            break;

          case 11:   
            // The countdown advances one step per second. Steps 1 and 2 tick, step 3 plays the
            // start sound, and step 4 ends the countdown.
            animTimer += elapsed;
            if(animTimer >= 1000) {
              animTimer = 0;
              animStep++;
              if(animStep < 3) {
                GameCanvas.stepCountdown();
                GameCanvas.playSound(10);
              } else if(animStep == 3) {
                GameCanvas.playSound(11);
              }
              if(animStep > 3) {
                GameCanvas.needsRedraw = true;
                // startSoundPlayed is static and is cleared only by start(), so sound 0 plays once
                // per started game and not after later pauses.
                if(!startSoundPlayed) {
                  GameCanvas.playSound(0);
                  startSoundPlayed = true;
                }
                animStep = 0;
                if(GameCanvas.isRoundRunning()) {
                  // If no piece is out yet, one is spawned. Otherwise the interrupted piece keeps
                  // falling, with lowestRow reset so it gets a fresh lock budget from its current
                  // row.
                  if(currentPiece.isEmpty()) {
                    changeState(1);
                  } else {
                    lowestRow = pieceY;
                    changeState(3);
                  }
                } else if(GameCanvas.isRoundOver()) {
                  changeState(0);
                  return;
                } else {
                  changeState(3);
                }
                updateDropDelay();
              }
            }
            break;

          case 12:   
            // Full rows go on to state 6, which scores them with the last spin result.
            clearedRows = findFullRows();
            if(clearedRows > 0) {
              changeState(6);
            } else {
              changeState(1);
            }
            break;
        }
        if(state == 3) {
          dropCountdown -= elapsed;
        }
        l3:
        if(state == 3 || state == 4) {
          if(autoMode) {
            boolean autoRotated         = false;
            // In auto mode only rotation, moving right and soft drop are offered, each tied to one
            // input mode. There is no left move.
            if(isLeftInput() && (!isAtSpawn() || (isAtSpawn() && GameCanvas.touchCount == 0))) {
              GameCanvas.clearPending();
            } else {
              boolean rotateRegion          = GameCanvas.isInRegion(123, 340, 60, 60);
              boolean moveRightRegion         = GameCanvas.isInRegion(185, 340, 60, 60);
              boolean moveDownRegion        = GameCanvas.isInRegion(-5, 280, 60, 60);
              if(rotateRegion && GameCanvas.isTapped() && isLeftInput()) {
                autoRotated  = rotate(true);
              }
              if(moveRightRegion && GameCanvas.isHeld() && isDownInput()) {
                tryMoveSide(currentPiece, pieceX + 1, pieceY);
              }
              if(moveDownRegion && GameCanvas.isHeld() && isRightInput()) {
                beginSoftDrop();
              } else {
                softDrop = false;
              }
              if(GameCanvas.isKeyPressed(8256) && isDownInput()) {
                tryMoveSide(currentPiece, pieceX + 1, pieceY);
              } else if(GameCanvas.isKeyPressed(540840) && isLeftInput()) {
                autoRotated  = rotate(true);
              } else if(GameCanvas.isKeyPressed(2304) || (GameCanvas.isKeyDown(2304) && isRightInput())) {
                beginSoftDrop();
              }
              if(autoRotated) {
                GameCanvas.playSound(5);
              }
              if(lockDelay <= 0 || lockMoves <= 0) {
                boolean landed = collides(currentPiece, pieceX, pieceY - 1) == 1;
                if(landed) {
                  stuckTimer = 100;
                  changeState(10);
                } else {
                  dropCountdown = -1;
                  changeState(3);
                }
              }
            }
          } else {
            boolean repeating            = false;
            boolean inputProcessed           = false;
            boolean rotated         = false;
            boolean rotateCWRegion         = GameCanvas.isInRegion(123, 340, 60, 60);
            boolean rotateCCWRegion         = GameCanvas.isInRegion(57, 340, 60, 60);
            if(rotateCWRegion && GameCanvas.isTapped()) {
              rotated = rotate(true);
            }
            if(rotateCCWRegion && GameCanvas.isTapped()) {
              rotated = rotate(false);
            }
            boolean moveLeftRegion        = GameCanvas.isInRegion(-5, 340, 60, 60);
            boolean moveRightRegion         = GameCanvas.isInRegion(185, 340, 60, 60);
            if(moveLeftRegion) {
              if(GameCanvas.isHeld()) {
                // While held, the auto-repeat timer runs down by dragDelta. Once it reaches zero
                // it stays there, so the piece moves again every frame until release. Release
                // restores 300 above level 10 and 600 otherwise.
                moveRepeat = moveRepeat - GameCanvas.dragDelta;
              } else if(GameCanvas.isReleasedNow()) {
                if(level > 10) {
                  moveRepeat = 300;
                } else {
                  moveRepeat = 600;
                }
              }
              if(GameCanvas.isTapped() || moveRepeat <= 0) {
                inputProcessed = tryMoveSide(currentPiece, pieceX - 1, pieceY);
              }
            }
            if(moveRightRegion) {
              if(GameCanvas.isHeld()) {
                moveRepeat = moveRepeat - GameCanvas.dragDelta;
              } else if(GameCanvas.isReleasedNow()) {
                if(level > 10) {
                  moveRepeat = 300;
                } else {
                  moveRepeat = 600;
                }
              }
              if(GameCanvas.isTapped() || moveRepeat <= 0) {
                inputProcessed = tryMoveSide(currentPiece, pieceX + 1, pieceY);
              }
            }
            boolean moveDownRegion      = GameCanvas.isInRegion(-5, 280, 60, 60);
            if(GameCanvas.isInRegion(55, 27, 130, 275) && GameCanvas.isTapped()) {
              changeState(9);
              pieceStep = 0;
              GameCanvas.playSound(23);
            } else {
              if(moveDownRegion) {
                if(GameCanvas.isHeldDown()) {
                  dropRepeat = dropRepeat - GameCanvas.dragDelta;
                } else if(GameCanvas.isReleasedNow()) {
                  softDrop  = false;
                  dropRepeat = 600;
                }
                // Unlike sideways repeat, the soft-drop timer is reset to 600 after each trigger.
                if(GameCanvas.isTapped() || dropRepeat < 0) {
                  beginSoftDrop();
                  if(GameCanvas.isTapped()) {
                    GameCanvas.playSound(7);
                  }
                  softDrop  = true;
                  // A negative countdown makes the piece fall on the very next gravity step.
                  dropCountdown = -1;
                  dropRepeat = 600;
                }
              } else {
                softDrop  = false;
                dropRepeat = 600;
              }
              if(GameCanvas.isInRegion(0, 0, 60, 260) && GameCanvas.isTapped() && holdEnabled && !highlight) {
                holdPiece();
              }
              if(GameCanvas.isKeyDown(4112)) {
                if(GameCanvas.isKeyUp(8256)) {
                  if(leftWasHeld == 0) {
                    repeating = resetRepeat(false);
                    leftWasHeld    = 1;
                  }
                } else if(leftWasHeld == 1) {
                  repeating = resetRepeat(true);
                  leftWasHeld    = 0;
                }
              }
              if(GameCanvas.isKeyDown(8256)) {
                if(GameCanvas.isKeyUp(4112)) {
                  if(rightWasHeld == 0) {
                    repeating = resetRepeat(false);
                    rightWasHeld   = 1;
                  }
                } else if(rightWasHeld == 1) {
                  repeating = resetRepeat(true);
                  rightWasHeld   = 0;
                }
              }
              if(GameCanvas.isKeyUp(4112)) {
                if(GameCanvas.isKeyPressed(4112) || (repeating && GameCanvas.isKeyDown(4112))) {
                  inputProcessed = tryMoveSide(currentPiece, pieceX - 1, pieceY);
                } else if(GameCanvas.isKeyPressed(8256) || (repeating && GameCanvas.isKeyDown(8256))) {
                  inputProcessed = tryMoveSide(currentPiece, pieceX + 1, pieceY);
                }
              } else if(GameCanvas.isKeyPressed(8256) || (repeating && GameCanvas.isKeyDown(8256))) {
                inputProcessed = tryMoveSide(currentPiece, pieceX + 1, pieceY);
              } else if(GameCanvas.isKeyPressed(4112) || (repeating && GameCanvas.isKeyDown(4112))) {
                inputProcessed = tryMoveSide(currentPiece, pieceX - 1, pieceY);
              }
              if(GameCanvas.isKeyPressed(540840)) {
                rotated      = rotate(true);
              } else if(GameCanvas.isKeyPressed(262658)) {
                rotated      = rotate(false);
              } else if(GameCanvas.isKeyPressed(2304) || GameCanvas.isKeyDown(2304)) {
                beginSoftDrop();
              } 
                else if(GameCanvas.isKeyPressed(1028)) {
                changeState(9);
                pieceStep = 0;
                GameCanvas.playSound(23);
                // Leaving the input block stops the lock checks below from running in the frame
                // the hard drop starts.
                break l3;
              }
                else if(holdEnabled && GameCanvas.isKeyPressed(1)) {
                holdPiece();
              }
              if(rotated) {
                GameCanvas.playSound(5);
              }
              if(inputProcessed || rotated) {
                boolean landed    = collides(currentPiece, pieceX, pieceY - 1) == 1;
                // Moving or rotating on the ground resets the lock delay to 500 ms but uses up one
                // of the 15 allowed moves.
                if(landed) {
                  lockDelay = 500;
                  lockMoves--;
                } else if(rotated && pieceY >= lowestRow) {
                  lockMoves--;
                } else if(inputProcessed && pieceY < lowestRow) {
                  lockMoves = 15;
                } else if(rotated && pieceY < lowestRow) {
                  lowestRow = pieceY;
                }
                lastMoveRotated = false;
                if(rotated) {
                  // lastMoveRotated is true only when the last successful action was a rotation;
                  // any move clears it, and the spin check depends on that.
                  lastMoveRotated = true;
                }
              }
              if(lockDelay <= 0 || lockMoves <= 0) {
                boolean landed = collides(currentPiece, pieceX, pieceY - 1) == 1;
                if(landed) {
                  // After the lock condition is met, the piece waits 100 ms in state 10 before it
                  // is written to the board.
                  stuckTimer = 100;
                  changeState(10);
                  softDrop  = false;
                  dropRepeat = 600;
                  if(level > 10) {
                    moveRepeat = 300;
                  } else {
                    moveRepeat = 600;
                  }
                } else {
                  // The lock limits were hit while the piece is airborne, so it is made to fall at
                  // once instead of locking.
                  dropCountdown = -1;
                  changeState(3);
                }
              }
            }
          }
        }
        if(state == 10) {
          stuckTimer -= elapsed;
        }
        if(state != 11) {
          elapsedTime += elapsed;
        }
      }

  /**
   * Spawns the next piece at the top of the playfield with collision detection.
   */
  private void spawnPiece() {
    byte type = currentPiece.getType();
    pieceX = spawnPos[type][0];
    pieceY = spawnPos[type][1];
    // Rows 18 and 19 are tested with a mask that depends on the piece type. Each blocked row lifts
    // the spawn by one, at most two rows.
    for(int y = 18; y < 20; y++) {
      int baseY = y * 10;
      int typeIdx = type == 3 ? 0 : type == 5 ? 2 : 1;
      boolean overlap = false;
      for(int i = 0; i < stackOffsets[typeIdx].length; i++) {
        int idx = baseY + stackOffsets[typeIdx][i];
        if(board[idx] != 0) {
          overlap = true;
          break;
        }
      }
      if(overlap) {
        pieceY++;
      } else {
        break;
      }
    }
    lowestRow = pieceY;
    boolean blocked = false;
    for(int i = 0; i < 4; i++) {
      if(getCell(pieceX + currentPiece.getOffsetX(i), pieceY + currentPiece.getOffsetY(i)) != 0) {
        blocked = true;
        break;
      }
    }
    // If the spawn cells are still occupied, the game ends (state 2) before the piece becomes
    // active.
    if(blocked) {
      changeState(2);
      return;
    }
    // Pending input is dropped on spawn unless the key mask 12368 is down or a soft drop is
    // running, so a held key carries over to the next piece.
    if(!GameCanvas.isKeyDown(12368) && !softDrop) {
      GameCanvas.clearPending();
    }
    updateDropDelay();
    lockDelay       = 500;
    lockMoves      = 15;
    pendingType        = 0;
    lastMoveRotated = false;
    orientation  = 0;
    rotationCount  = 0;
    rotationAllowed     = true;
    clearedRows      = 0;
    rowsShifted    = false;
    changeState(3);
  }

  /**
   * Swaps the active piece with the held piece slot. If the hold slot is empty,
   * stores the current piece and spawns a new one. Only works once per drop
   * unless holdAvailable is restored.
   */
  private void holdPiece() {
    if(!holdAvailable || currentPiece.isEmpty()) {
      return;
    }
    GameCanvas.playSound(4);
    // With an empty slot, the piece is stored and the next piece comes from the queue through
    // state 1, which also counts it. A swap instead re-spawns the held type directly, without
    // counting a new piece.
    if(heldPiece.isEmpty()) {
      heldPiece.setType(currentPiece.getType());
      changeState(1);
    } else {
      byte holdType      = heldPiece.getType();
      heldPiece.setType(currentPiece.getType());
      currentPiece.setType(holdType);
      spawnPiece();
    }
    // Hold stays unavailable until the next piece locks (state 5).
    holdAvailable    = false;
  }

  /**
   * Locks the given piece into the board and moves on to the line check.
   *
   * @param lockedPiece the piece to lock
   */
  private void lockPiece(Grid lockedPiece) {
    byte type     = lockedPiece.getType();
    int cells     = lockedPiece.getBlocks().length;
    for(int i = 0; i < cells; i++) {
      int cx      = pieceX + lockedPiece.getOffsetX(i);
      int cy      = pieceY + lockedPiece.getOffsetY(i);
      int idx      = cy * 10 + cx;
      board[idx] = type;
    }
    GameCanvas.needsRedraw = true;
    changeState(5);
  }

  /**
   * Recalculates the drop delay based on the current level and soft drop setting.
   */
  private void updateDropDelay() {
    int speed = 0;
    if(mode == 4) {
      // The gravity index is the level clamped to 14 in mode 4, and 0 in every other mode.
      speed = level < 15 ? level : 14;
    }
    dropDelay      = gravityTable[speed];
    // A rescue level with three or fewer moves left uses gravity index 7 regardless of level.
    // This is skipped while a landing is waiting for input.
    if(GameCanvas.isRescueMode() && GameCanvas.movesLeft <= 3 && !waitingInput) {
      dropDelay      = gravityTable[7];
      if(softDrop) {
        dropDelay      = softGravityTable[7];
      }
    } else if(softDrop) {
      dropDelay      = softGravityTable[speed];
    }
    dropCountdown = dropDelay;
    // In auto mode the countdown always uses index 0, whatever the delay above.
    if(autoMode) {
      dropCountdown = softDrop ? softGravityTable[0] :
               gravityTable[0];
    }
  }

  /**
   * Removes all detected full rows from the board, shifts surviving rows downward.
   */
  private void clearRows() {
    // fullRows is filled topmost first, so each removal only shifts rows above the next index
    // still to be removed. Removing the lowest row first would move the remaining full rows down
    // one and leave the stored indices pointing at the wrong rows.
    for(int i = 0; i < clearedRows; i++) {
      removeRow(fullRows[i]);
    }
  }

  /**
   * Converts the spin type and cleared-row count into a numeric attack type index. Returns -1 if no attack qualifies.
   *
   * @param type the spin result from checkTSpin (0 none, 1 or 2)
   * @param rows number of cleared rows
   */
  private static int getAttackType(int type, int rows) {
    int attackType = -1;
    switch(type) {
      case 0:
        // With no spin, 1 to 4 rows map to types 0 to 3. A spin result of 1 maps 1 to 3 rows to 7
        // to 9, and any other count to 6. A result of 2 maps one row to 5 and anything else to 4.
        if(rows == 4) {
          attackType = 3;
        } else if(rows > 0) {
          attackType = rows - 1;
        }
        break;
      case 1:
        if(rows == 1) {
          attackType = 7;
        } else if(rows == 2) {
          attackType = 8;
        } else if(rows == 3) {
          attackType = 9;
        } else {
          attackType = 6;
        }
        break;
      case 2:
        if(rows == 1) {
          attackType = 5;
        } else {
          attackType = 4;
        }
        break;
    }
    return attackType;
  }

  /**
   * Calculates the score for the current attack type, applies level multiplier,
   * and adds the correct amount to basic or advanced score.
   *
   * @param attackType the attack index (0-9)
   */
  private void awardLines(int attackType) {
    int level = mode == 4 ? this.level : 0;
    // The level multiplier applies only in mode 4. For example, at level 2 a clear earns
    // attackScores[type] * 3.
    int score = attackScores[attackType] * (level + 1);
    if(isAdvanced()) {
      advancedScore = advancedScore + score;
    } else {
      baseScore = baseScore + score;
    }
    // A chained clear adds half the award again, rounded down by the shift.
    if(spinState == 2) {
      if(isAdvanced()) {
        advancedScore += score >> 1;
      } else {
        baseScore += score >> 1;
      }
    }
  }

  /**
   * Checks if the visible board is empty (perfect clear) and awards the bonus score.
   */
  private void awardPerfectClear() {
    boolean allEmpty = true;
    // Only the 200 visible cells (rows 0 to 19) are checked for a perfect clear.
    for(int i = 0; i < 200; i++) {
      if(board[i] != 0) {
        allEmpty = false;
        break;
      }
    }
    if(!allEmpty) {
      return;
    }
    int level = mode == 4 ? this.level : 0;
    int lines        = clearedRows;
    // The bonus index is the cleared row count minus one; for a chained clear it is fixed at 4. A
    // two-line perfect clear at level 1 earns lineScores[1] * 2.
    if(spinState == 2) {
      lines = 4;
    } else {
      lines--;
    }
    int score = lineScores[lines] * (level + 1);
    if(isAdvanced()) {
      advancedScore += score;
    } else {
      baseScore += score;
    }
    GameCanvas.showAward(11);
  }

  /**
   * Returns the index just past the given row of ten cells.
   *
   * @param row the row index
   * @return (row + 1) * 10
   */
  public static int rowStartIndex(int row) {
    // This is the first index of the row above: row 2 gives 30.
    return (row + 1) * 10;
  }
  /**
   * Multi-step hard drop: drops the piece as far as it goes,
   * spawns visual effects, and waits for them to complete before
   * committing the piece to the board.
   */
  private void stepPlacement() {
    switch(pieceStep) {
      case 0: {   
        blocked      = false;
        waitingInput      = false;
        int originY  = pieceY;
        int targetY  = pieceY;
        // tryMove updates pieceY on each successful step, so the loop leaves the piece at its
        // lowest reachable row.
        while(targetY > -1) {
          int collision = tryMove(currentPiece, pieceX, targetY - 1);
          if(collision == 0) {
            --targetY;
          } else {
            // A position blocked by GameCanvas (result 2) stops the drop without locking. The
            // piece goes back to falling once the effects end.
            if(collision == 2) {
              blocked = true;
            }
            break;
          }
        }
        // A hard drop that moved the piece cancels spin credit from an earlier rotation.
        if(lastMoveRotated && pieceY != originY) {
          lastMoveRotated = false;
        }
        if(isAdvanced()) {
          // A hard drop earns two points per row: falling 7 rows gives 14.
          advancedScore += (originY - pieceY) << 1;
        } else {
          baseScore += (originY - pieceY) << 1;
        }
        visibleBlocks = 0;
        for(int i = 0; i < 4; i++) {
          // A cell whose X is -5 gets no drop effect and is not counted in visibleBlocks.
          if(currentPiece.getCellX(i) != -5) {
            GameCanvas.spawnEffect(i, 50 + (pieceX + currentPiece.getCellX(i)) * 14 + 7,
                           27 + (20 - (pieceY + currentPiece.getCellY(i))) * 14,
                           currentPiece.getType());
            visibleBlocks++;
          }
        }
        pieceStep  = 1;
        break;
      }
      case 1:   
        for(int i = 0; i < 4; i++) {
          if(currentPiece.getCellX(i) != -5) {
            GameCanvas.selectEffect(i);
            // The first finished effect completes the placement for the whole piece; the rest are
            // not waited for.
            if(GameCanvas.isEffectDone(i)) {
              if(!blocked) {
                for(int i2 = 0; i2 < 4; i2++) {
                  int x = pieceX + currentPiece.getOffsetX(i2);
                  int y = pieceY + currentPiece.getOffsetY(i2);
                  board[y * 10 + x] = currentPiece.getType();
                }
                GameCanvas.needsRedraw = true;
                // lockPiece writes the same cells again and moves on to the lock state (5).
                lockPiece(currentPiece);
              }
              if(blocked) {
                changeState(3);
              }
              pieceStep = -1;
              visibleBlocks = 0;
              if(GameCanvas.canLock() && GameCanvas.canMoveDown() && GameCanvas.isFastDrop()) {
                GameCanvas.setLandingMarker(pieceX, pieceY + currentPiece.getHeight());
                GameCanvas.flashLanding();
                waitingInput = true;
                return;
              }
              break;
            }
          }
        }
        break;
    }
  }

  /**
   * Collects the indices of the full visible rows, topmost first.
   *
   * @return the number of full rows
   */
  private int findFullRows() {
    int count = 0;
    // Rows are scanned from 19 down to 0, which stores the full rows topmost first; clearRows
    // depends on that order. At most four indices fit in fullRows.
    for(int y = 19; y >= 0; y--) {
      boolean full = true;
      for(int x = 0; x < 10; x++) {
        byte cell = getCell(x, y);
        // A row holding a cell of value 33 never counts as full, even when every column is filled.
        if(cell == 0 || cell == 33) {
          full = false;
          break;
        }
      }
      if(full) {
        fullRows[count++] = y;
      }
    }
    return count;
  }
  /**
   * Removes a single row from the board buffer, shifting all rows above down by one.
   * In mode 2 the board stage is told about moved cells of value 33;
   * in mode 3 the mine level is told about moved cells of value 44.
   *
   * @param index the row to remove
   */
  public final void removeRow(int index) {
    boolean scanCol[] = null;
    if(mode == 2) {
      BoardStage stage = (BoardStage) GameMode.getCurrent();
      stage.clearFlags();
      scanCol = stage.getFlags();
    }
    // Each row from index up to 38 takes the contents of the row above it, so rows shift down by
    // one. Row 39 is the source for row 38 and is not itself rewritten here.
    for(int r = index; r < 39; r++) {
      int srcBase      = r * 10;
      for(int c = 0; c < 10; c++) {
        int cell      = srcBase + c;
        int upCell     = (r + 1) * 10 + c;
        if(mode == 2) {
          // In mode 2 a column stops shifting once its cell in the removed row was 33. The flag
          // stays set for the rest of the rows, so everything above that cell stays put.
          if(scanCol[c]) {
            continue;
          }
          if(r == index && board[cell] == 33) {
            scanCol[c] = true;
            continue;
          }
          // A moved 33 cell is reported with its old and new index before the copy below
          // overwrites the destination.
          if(board[upCell] == 33) {
            ((BoardStage) GameMode.getCurrent()).movePiece(upCell, cell);
          }
        } else if(mode == 3) {
          MineLevel mines = (MineLevel) GameMode.getCurrent();
          // Mine bookkeeping must follow the cell copy: a mine being overwritten is removed, and a
          // mine arriving from the row above is added at its new index.
          if(board[cell] == 44) {
            mines.removeMine(cell);
          }
          if(board[upCell] == 44) {
            mines.addMine(cell);
          }
        }
        // The board is a flat 40x10 buffer with index y * 10 + x and row 0 at the bottom.
        board[cell] = board[upCell];
      }
    }
    GameCanvas.needsRedraw = true;
    rowsShifted   = true;
  }

  /**
   * Checks whether the last rotation qualifies as a spin by testing the
   * occupied cells around the piece against the spin mask tables.
   *
   * @param pieceX the X position of the rotated piece
   * @param pieceY the Y position of the rotated piece
   * @param direction the net rotation count
   * @return the spin type (0 = none, 1 or 2 from the two mask tables)
   */
  private int checkTSpin(int pieceX, int pieceY, int direction) {
    int type        = 0;
    if(!currentPiece.isSpinPiece()) {
      return type;
    }
    // The sign of the net rotation count selects the corner table and its absolute value the row.
    // Java's remainder keeps the sign, so the count stays in -3..3.
    int table          = direction >= 0 ? 0 : 1;
    direction          = Math.abs(direction);
    int kicks[]        = kickSets[table][direction];
    int cornerBits      = 0;
    for(int i = 0; i < kicks.length; i++) {
      byte occupied = 0;
      int corner = cellDeltas[kicks[i]][0] + pieceX;
      int y      = cellDeltas[kicks[i]][1] + pieceY;
      // Corners beyond the side walls or below the floor count as occupied.
      if(corner < 0 || corner >= 10) {
        occupied = 1;
      } else if(y < 0) {
        occupied = 1;
      } else {
        occupied = getCell(corner, y);
      }
      if(occupied != 0) {
        // Bit i is set for the i-th tested corner, so corners 0 and 2 occupied give cornerBits 5.
        // Only an exact match with a mask counts.
        cornerBits |= 1 << i;
      }
    }
    for(int i = 0; i < tSpinMask.length; i++) {
      if(cornerBits == tSpinMask[i]) {
        type = 1;
        return type;
      }
    }
    for(int i = 0; i < tSpinMiniMask.length; i++) {
      if(cornerBits == tSpinMiniMask[i]) {
        type = 2;
        return type;
      }
    }
    return type;
  }

  /**
   * Rotates the current piece in the specified direction.
   * Tries up to 5 kick offsets from WallKick.
   *
   * @param clockwise true for clockwise, false for counter-clockwise
   * @return true if rotation succeeded
   */
  private boolean rotate(boolean clockwise) {
    if(!rotationAllowed) {
      return false;
    }
    Grid rotated = clockwise ? currentPiece.rotateRight() : currentPiece.rotateLeft();
    // Orientation is updated only when one of the five kick tests fits, so a failed rotation
    // leaves it unchanged.
    int turnIndex   = WallKick.kickIndex(orientation, clockwise ? 1 : 0);
    for(int test = 0; test < 5; test++) {
      int kicks[] = WallKick.kickOffsets(rotated.getType(), orientation, turnIndex, test);
            if((pieceY >= spawnPos[6][1] && currentPiece.getType() == 6) ||
               (pieceY >= spawnPos[7][1] && currentPiece.getType() == 7)) {
              if(GameCanvas.currentScreen != null && GameCanvas.currentScreen.state == 6) {
                pieceY--;
              }
            }
      // The first kick offset that fits wins; tryMove then makes the rotated Grid the current
      // piece.
      int moveResult = tryMove(rotated, pieceX + kicks[0], pieceY + kicks[1]);
      if(moveResult == 0) {
        orientation = turnIndex;
        if(clockwise) {
          rotationCount++;
        } else {
          rotationCount--;
        }
        // The remainder keeps the sign, so counter-clockwise turns give -1 to -3 instead of
        // wrapping to positive values.
        rotationCount %= 4;
        return true;
      }
    }
    GameCanvas.playSound(18);
    return false;
  }

  /**
   * Tests if a piece can move to the specified position without collisions.
   * If valid, updates the current piece and position.
   *
   * @param testPiece the piece Grid to test
   * @param x the target X position
   * @param y the target Y position
   * @return 0 if valid, 1 if blocked, 2 if the position is marked blocked by GameCanvas
   */
  private int tryMove(Grid testPiece, int x, int y) {
    int collision = 0;
    if((collision = collides(testPiece, x, y)) == 0) {
      // On success the tested Grid becomes the current piece; callers pass a rotated copy for
      // rotations.
      currentPiece = testPiece;
      pieceX        = x;
      pieceY        = y;
    }
    return collision;
  }

  /**
   * Tests if a piece at the given position collides with walls, floor,
   * or existing board cells. The cell count is taken from the current piece.
   *
   * @param pieceRef the piece whose cell offsets are tested
   * @param x the X position to test
   * @param y the Y position to test
   * @return 0 if no collision, 1 if wall/floor/cell collision, 2 if the position is marked blocked by GameCanvas
   */
  private int collides(Grid pieceRef, int x, int y) {
    int collision = 0;
    // The cell count comes from the current piece, not pieceRef.
    int blocks      = currentPiece.getBlocks().length;
    for(int i = 0; i < blocks; i++) {
      int cx = x + pieceRef.getOffsetX(i);
      int cy = y + pieceRef.getOffsetY(i);
      // Wall and floor checks come before getCell, so the board is never read with a negative
      // column or row. There is no ceiling check.
      if(cx < 0 || cx >= 10 || cy < 0) {
        return 1;
      }
      if(getCell(cx, cy) != 0) {
        return 1;
      }
      // Result 2 is returned only for a cell that is in bounds and empty on the board.
      if(GameCanvas.isBlocked(cx, cy)) {
        return 2;
      }
    }
    return collision;
  }

  /**
   * Resets the drop and move repeat timers.
   *
   * @param keyHeld the value to return
   * @return keyHeld unchanged
   */
  private boolean resetRepeat(boolean keyHeld) {
    dropRepeat      = 600;
    moveRepeat     = 100;
    // Returning the argument lets a caller reset the timers and set its repeat flag in one
    // statement.
    return keyHeld;
  }

  /**
   * Attempts to move the current piece horizontally and plays a sound
   * when it is pushed against a wall or a cell.
   *
   * @param piece the piece to move
   * @param x the target X position
   * @param y the target Y position
   * @return true if the movement was valid
   */
  private boolean tryMoveSide(Grid piece, int x, int y) {
    boolean success     = false;
    if(tryMove(piece, x, y) == 0) {
      success  = true;
      GameCanvas.playSound(17);
    }

    int blocks = currentPiece.getBlocks().length;
    // After clamping into the walls, sound 18 plays once for each occupied target cell, so a
    // single push can play it several times.
    for(int i = 0; i < blocks; i++) {
      int cx = x + piece.getOffsetX(i);
      int cy = y + piece.getOffsetY(i);
      if(cx < 0) {
        cx = 0;
      } else if(cx >= 10) {
        cx = 9;
      } else if(cy < 0) {
        cy = 0;
      }
      if(getCell(cx, cy) != 0) {
        GameCanvas.playSound(18);
      }
    }
    return success;
  }

  /**
   * Begins a soft drop (player holds down to accelerate piece descent).
   */
  private void beginSoftDrop() {
    if(softDrop) {
      return;
    }
    GameCanvas.playSound(7);
    softDrop  = true;
    dropCountdown = -1;
  }

  /**
   * Returns the total elapsed playtime in milliseconds.
   *
   * @return the elapsed time
   */
  public final long getElapsedTime() {
    return elapsedTime;
  }

  /**
   * Sets the elapsed playtime.
   *
   * @param time the elapsed time in milliseconds
   */
  public final void setElapsedTime(long time) {
    elapsedTime = time;
  }

  /**
   * Returns the current level.
   *
   * @return the level
   */
  public final int getLevel() {
    return level;
  }

  /**
   * Sets the current level.
   *
   * @param newLevel the level
   */
  public final void setLevel(int newLevel) {
    level = newLevel;
  }

  /**
   * Returns the current combo count.
   *
   * @return the combo
   */
  public final int getCombo() {
    return combo;
  }

  /**
   * Sets the current combo count.
   *
   * @param newCombo the combo value
   */
  public final void setCombo(int newCombo) {
    combo = newCombo;
  }

  /**
   * Returns the base (non-advanced) score.
   *
   * @return the base score
   */
  public final int getBaseScore() {
    return baseScore;
  }

  /**
   * Sets the base score.
   *
   * @param newScore the base score value
   */
  public final void setBaseScore(int newScore) {
    baseScore = newScore;
  }

  /**
   * Returns the total score (base + advanced), or 0 while the advanced
   * score is not positive and the level is below 15.
   *
   * @return the total score
   */
  public final int getTotalScore() {
    // The total stays 0 until advanced scoring has earned points or level 15 is reached.
    if(advancedScore <= 0 && level < 15) {
      return 0;
    }
    return baseScore + advancedScore;
  }

  /**
   * Returns the advanced score component.
   *
   * @return the advanced score
   */
  public final int getAdvancedScore() {
    return advancedScore;
  }

  /**
   * Sets the advanced score.
   *
   * @param newScore the advanced score value
   */
  public final void setAdvancedScore(int newScore) {
    advancedScore = newScore;
  }

  /**
   * Returns the extra score component.
   *
   * @return the extra score
   */
  public final int getExtraScore() {
    return extraScore;
  }

  /**
   * Sets the extra score.
   *
   * @param newScore the extra score value
   */
  public final void setExtraScore(int newScore) {
    extraScore = newScore;
  }

  /**
   * Sets the last recorded game time.
   *
   * @param time the time in milliseconds
   */
  public final void setLastTime(long time) {
    lastTime = time;
  }

  /**
   * Returns the last recorded game time.
   *
   * @return the time in milliseconds
   */
  public final long getLastTime() {
    return lastTime;
  }

  /**
   * Always returns false.
   *
   * @return false
   */
  public static boolean isSoundMuted() {
    return false;
  }

  /**
   * Returns whether the game has ended.
   *
   * @return true if the game is over
   */
  public final boolean isOver() {
    return ended;
  }

  /**
   * Returns the game pause state.
   *
   * @return true if paused
   */
  public final boolean isPaused() {
    return paused;
  }

  /**
   * Returns the byte value at the specified board coordinates.
   *
   * @param x the X position (0-9)
   * @param y the Y grid position (0-39)
   * @return the cell value (0=empty)
   */
  public final byte getCell(int x, int y) {
    return board[y * 10 + x];
  }

  /**
   * Sets the byte value at the specified board buffer index.
   *
   * @param index the 1D board array index
   * @param value the new cell value
   */
  public final void setCell(int index, byte value) {
    board[index] = value;
    GameCanvas.needsRedraw = true;
  }

  /**
   * Sets the byte value at the specified board coordinates.
   *
   * @param x the X position (0-9)
   * @param y the Y grid position (0-39)
   * @param value the new cell value
   */
  public final void setCellAt(int x, int y, byte value) {
    board[y * 10 + x] = value;
    GameCanvas.needsRedraw = true;
  }

  /**
   * Enables or disables highlighted rendering of the current piece.
   *
   * @param state true to highlight blocks
   */
  public final void setHighlight(boolean state) {
    highlight = state;
  }

  /**
   * Draws a single block cell at the specified pixel coordinates using
   * the block tiles.
   *
   * @param g the Graphics context for drawing
   * @param x the pixel X position (left edge)
   * @param y the pixel Y position (top edge)
   * @param frame the tile frame to display
   */
  private static void drawCell(Graphics g, int x, int y, int frame) {
    GameCanvas.sprites[23].drawFrame(g, frame, x, y, 0);
  }

  /**
   * Renders a compact preview of the next 3 pieces in the queue.
   * Only draws during gameplay or when the hint display is on.
   *
   * @param g the Graphics context for drawing
   */
  public final void renderNext(Graphics g) {
    if(isPlaying() || (!isCountingDown() && GameCanvas.isHintOn())) {
      // The three queue previews are drawn 30 pixels apart, at y 75, 105 and 135.
      for(int previewIndex = 0, slot = 75; previewIndex < 3; slot += 30) {
        int indicesPos = Grid.getPreviewSet().peek(previewIndex++);
        drawPiecePreview(g, Grid.previewIndices[indicesPos], 215, slot);
      }
    }
  }

  /**
   * Renders a preview of the currently held piece in the hold slot.
   * Only draws during gameplay or when the hint display is on.
   *
   * @param g the Graphics context for drawing
   */
  public final void renderHold(Graphics g) {
    if(isPlaying() || (!isCountingDown() && GameCanvas.isHintOn())) {
      drawPiecePreview(g, heldPiece, 25, 35);
    }
  }

  /**
   * Draws a preview of a specific piece Grid at the given pixel coordinates.
   * Uses cached pixel offsets for efficient rendering.
   *
   * @param g the Graphics context for drawing
   * @param piece the piece Grid to preview
   * @param x the pixel X reference point (center)
   * @param y the pixel Y reference point (baseline)
   */
  private static void drawPiecePreview(Graphics g, Grid piece, int x, int y) {
    byte type;
    if((type = piece.getType()) == 0) {
      return;
    }
    if(cellOffsets[type] == null) {
      cellOffsets[type] = new int[4][2];
      piece = new Grid(type);
      // Offsets are computed once per type from a fresh Grid and cached in the static table. The
      // rotation of the piece passed in never affects the preview.
      int tx = piece.getLeft();
      piece.translate(-tx, -piece.getHeight());
      tx = piece.getRight();
      int ty     = piece.getTop();
      // The shape is centred on x in 9-pixel cells. A piece three columns wide (right edge 2) gets
      // -(3 * 9 >> 1) = -13.
      tx     = -((1 + Math.abs(tx)) * 9 >> 1);
      ty    = Math.abs(ty) == 0 ? -4 : 0;
      for(int i = 0; i < 4; i++) {
        cellOffsets[type][i][0] = tx + piece.getOffsetX(i) * 9;
        cellOffsets[type][i][1] = ty + piece.getOffsetY(i) * 9;
      }
    }

    for(int i = 0; i < 4; i++) {
      int drawX = x + cellOffsets[type][i][0];
      // Y is subtracted because piece rows grow upward while screen rows grow downward.
      int drawY = y - cellOffsets[type][i][1];
      GameCanvas.sprites[24].drawFrame(g, type, drawX, drawY, 0);
    }
  }

  /**
   * Returns the hard drop step (-1 idle, 0 start, 1 waiting for effects).
   *
   * @return the piece step
   */
  public final int getPieceStep() {
    return pieceStep;
  }

  /**
   * Returns the number of visible blocks in the placement animation.
   *
   * @return the visible block count
   */
  public final int getVisibleBlocks() {
    return visibleBlocks;
  }

  /**
   * Hands the statistics to SaveStore.setStats when saveToRMS is true,
   * otherwise to SaveStore.copyStats.
   *
   * @param saveToRMS selects which SaveStore call is made
   */
  public final void storeStats(boolean saveToRMS) {
    if(saveToRMS) {
      SaveStore.setStats(stats);
    } else {
      SaveStore.copyStats(stats);
    }
  }

  /**
   * Resets the piece step animation.
   */
  public final void resetPieceStep() {
    pieceStep = -1;
  }

  /**
   * Replaces the current piece's type through the randomizer, shifts it back
   * inside the walls and tries to move it one row down.
   */
  public final void rerollPiece() {
    currentPiece.setType(PieceQueue.randomPiece(currentPiece.getType()));
    int rightOff, leftOff;
    if((rightOff = pieceX + currentPiece.getRight()) >= 10) {
      // Both shifts pull the piece fully inside the walls. For example, pieceX 8 with right edge 2
      // reaches 10 and is moved back by one to 7.
      pieceX -= rightOff - 10 + 1;
    } else if((leftOff = pieceX + currentPiece.getLeft()) < 0) {
      pieceX += Math.abs(leftOff);
    }
    // The one-row drop is only an attempt; if blocked, the piece keeps its row.
    tryMove(currentPiece, pieceX, pieceY - 1);
  }

  /**
   * Walks up a column from the given board index and returns how many
   * rows were passed before the first empty cell.
   *
   * @param x the board index of the start cell
   * @param maxRow the last row step to check (inclusive)
   * @return the row step, or -1 if no empty cell was found
   */
  public final int findFreeRow(int x, int maxRow) {
    for(int r = 0; r <= maxRow; r++) {
      // x is a board index; each step moves it up one row. Starting at index 3 with cells 3 and 13
      // filled and 23 empty, the result is 2.
      if(board[x] == 0) {
        return r;
      }
      x += 10;
    }
    return -1;
  }

  /**
   * Checks neighbouring cells for a non-zero, non-special block value.
   *
   * @param x the column index
   * @param y the row index
   * @return the first adjacent block value, or -1 if none found or a cell of value 33 or 44 comes first
   */
  public final byte getAdjacentColor(int x, int y) {
    for(int i = 0; i < adjacentOffsets.length; i++) {
      int cx = adjacentOffsets[i][0] + x;
      int cy = adjacentOffsets[i][1] + y;
      if(cx >= 0 && cx < 10 && cy >= 0 && cy < 20) {
        byte value = getCell(cx, cy);
        // An in-bounds neighbour of value 33 or 44 ends the search with -1, even if a later
        // neighbour holds a colour. Neighbours outside the visible 10x20 area are skipped.
        if(value != 33 && value != 44) {
          if(value != 0) {
            return value;
          }
        } else {
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * Plays a sound effect based on the number of cleared lines.
   * Handles special sounds for perfect clear and normal line clears.
   *
   * @param rows the number of cleared rows
   */
  private void playClearSound(int rows) {
    int i;
    for(i = 0; i < 200 && board[i] == 0; i++) {
    }
    // An empty visible board plays sound 12. Otherwise the sound is 13 + rows - 1, so a three-row
    // clear plays 15.
    GameCanvas.playSound(i == 200 ? 12 : 13 + rows - 1);
  }

  /**
   * Checks if any cell in the specified row is non-empty.
   *
   * @param row the row index (0-39)
   * @return true if the row has any filled cells
   */
  public final boolean isRowFilled(int row) {
    row *= 10;
    // row * 10 is the first index of the row; the ten cells from there are checked.
    for(int k = row, len = row + 10; k < len; k++) {
      if(board[k] != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets whether the board is in auto-play mode.
   *
   * @param enabled true to enable auto-mode
   */
  public final void setAutoMode(boolean enabled) {
    autoMode = enabled;
  }

  /**
   * Returns true if the game is in mode 4 at level 15 or above.
   *
   * @return true if advanced scoring is active
   */
  public final boolean isAdvanced() {
    if(mode == 4 && level >= 15) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if input mode 2 is selected.
   *
   * @return true if input mode 2 is active
   */
  private static boolean isRightInput() {
    if(GameCanvas.inputMode == 2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true if input mode 0 is selected.
   *
   * @return true if input mode 0 is active
   */
  private static boolean isLeftInput() {
    if(GameCanvas.inputMode == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true if input mode 1 is selected.
   *
   * @return true if input mode 1 is active
   */
  private static boolean isDownInput() {
    if(GameCanvas.inputMode == 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true if the piece is at column 4, row 17.
   *
   * @return true if at starting position
   */
  public final boolean isAtSpawn() {
    if(pieceX == 4 && pieceY == 17) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns where a block dropped in a column settles.
   *
   * @param x the column
   * @param y the row to start from
   * @return -1 when y is below the floor or the cell is filled, else the lowest free row at or below y
   */
  public final int pieceAt(int x, int y) {
    if(y < 0 || getCell(x, y) != 0) {
      return -1;
    }
    while(y > 0 && getCell(x, y - 1) == 0) {
      y--;
    }
    return y;
  }

  /**
   * Empties every cell of the board.
   */
  public final void clearBoard() {
    for(int i = board.length - 1; i >= 0; i--) {
      board[i] = 0;
    }
    GameCanvas.needsRedraw = true;
  }

  public final int getRecord() {
    return record;
  }

  public final void setRecord(int value) {
    record = value;
  }

  /**
   * Returns a copy of the board that reached the record.
   */
  public final byte[] getRecordBoard() {
    return ByteUtil.copyBytes(recordBoard, 0, 400);
  }

  public final void setRecordBoard(byte[] cells) {
    System.arraycopy(cells, 0, recordBoard, 0, 400);
  }

  /**
   * The best value is kept in SaveStore's best-score slot.
   */
  public final int getBest() {
    return SaveStore.getBestScore();
  }

  public final void setBest(int value) {
    SaveStore.setBestScore(value);
  }

  public final void setEnded(boolean value) {
    ended = value;
  }

  public final void setPieceCount(int count) {
    pieceCount = count;
  }
}
