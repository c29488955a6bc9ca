/*
 * Runs one round of a sliding-tile merge game on a square or hexagonal board whose playable cells
 * come from a Mode layout, and draws each frame into a bitmap. Touches and the on-screen buttons
 * lead to swipe, which copies each board line, merges it through mergeLine and mergeSegment,
 * records TileMove paths for the animations, pushes the prior grid onto the undo history, spawns
 * new tiles and recomputes the auto-move hint. Scores, milestones and achievements go to a
 * GameListener, which also receives goal and game-over tasks that unlock input again. start must
 * run before any other method. drawFrame caches the static board and the settled overlay as
 * snapshots, and drawEndFrame freezes the last frame for the end screens.
 */
package com.torderen.plus2048free.state;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.AbGActivity;
import com.torderen.GRendererView.EventsHandler.TouchEvent;
import com.torderen.GRendererView.EventsHandler.TouchType;
import com.torderen.GameHost.Callback;
import com.torderen.GameHost.Task;
import com.torderen.plus2048free.GameResources;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppUtils;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.CanvasHelper.BitmapSnapshot;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TimedCallbackQueue;
import com.torderen.tool.drawable.AnimationLayer;
import com.torderen.tool.drawable.AnimationLayer.AnimationCallback;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.MessageBanner;
import com.torderen.tool.geometry.Cell;
import com.torderen.tool.geometry.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameMechanics
{
   /**
    * Each constant fixes the goal tile, whether cells are hexagonal, the preference and
    * leaderboard keys, and a square layout whose true cells are playable; start turns the false
    * cells into -1 blockers.
    */
   public enum Mode
   {
      GRID_RECT_3(256, false, "prefBestScoreRect3", "prefSavedBoardRect3", "leaderboard_rect3", new boolean[][] { 
      { true, true, true },
      { true, true, true }, 
      { true, true, true }, }),

      GRID_RECT_4(2048, false, "prefBestScoreRect4", "prefSavedBoardRect4", "leaderboard_rect4", new boolean[][] { 
      { true, true, true, true },
      { true, true, true, true }, 
      { true, true, true, true },
      { true, true, true, true } }),
      
      /**
       * The same 4x4 square with two opposite corners blocked.
       */
      GRID_RECT_4_CORNERS(2048, false, "prefBestScoreRect4Corners", "prefSavedBoardRect4Corners", "leaderboard_rect4corners", new boolean[][] { 
      { false, true, true, true },
      { true, true, true, true }, 
      { true, true, true, true },
      { true, true, true, false } }),
      
      GRID_RECT_5(8192, false, "prefBestScoreRect5", "prefSavedBoardRect5", "leaderboard_rect5", new boolean[][] { 
      { true, true, true, true, true },
      { true, true, true, true, true }, 
      { true, true, true, true, true },
      { true, true, true, true, true },
      { true, true, true, true, true }, }),
      
      /**
       * The centre cell of the 5x5 square is blocked, so every line through it splits into two
       * segments in mergeLine.
       */
      GRID_RECT_5_MIDDLE(2048, false, "prefBestScoreRect5Middle", "prefSavedBoardRect5Middle", "leaderboard_rect5middle", new boolean[][] { 
      { true, true, true, true, true },
      { true, true, true, true, true }, 
      { true, true, false, true, true },
      { true, true, true, true, true },
      { true, true, true, true, true }, }),
      
      /**
       * Rows of 3, 4, 5, 4 and 3 playable cells, 19 in all, form the hexagon; the false corners
       * lie outside it.
       */
      GRID_HEX_5(4096, true, "prefBestScoreHex5", "prefSavedBoardHex5", "leaderboard_hex5", new boolean[][] { 
      { true, true, true, false, false }, 
      { true, true, true, true, false },
      { true, true, true, true, true }, 
      { false, true, true, true, true },
      { false, false, true, true, true } }),
      
      /**
       * Seven playable cells in rows of 2, 3 and 2.
       */
      GRID_HEX_3(256, true, "prefBestScoreHex3", "ldsafoperinogelkjdf", "leaderboard_hex3", new boolean[][] { 
      { true, true, false }, 
      { true, true, true },
      { false, true, true } }),
      
      GRID_RECT_6(8192, false, "prefBestScoreRect6", "prefSavedBoardRect6", "leaderboard_rect6", new boolean[][] { 
      { true, true, true, true, true, true },
      { true, true, true, true, true, true }, 
      { true, true, true, true, true, true },
      { true, true, true, true, true, true },
      { true, true, true, true, true, true },
      { true, true, true, true, true, true } }),

      ;

      /**
       * Once maxTile reaches at least this value, a swipe locks input for the goal screen unless
       * play has already continued past the goal.
       */
      public final int goalTile;
      /**
       * Indexed layout[i][j] like the grid; its length becomes gridSize, so each layout is square.
       */
      public final boolean[][] layout;
      public final boolean hexagonal;

      public final String bestScoreKey, savedBoardKey, savedBoardHashKey, leaderboardId;

      Mode(int goalTile, boolean hexGrid, String bestScoreKey, String savedBoardKey, String leaderboardId, boolean[][] layout)
      {
         this.goalTile = goalTile;
         this.hexagonal = hexGrid;
         this.bestScoreKey = bestScoreKey;
         this.savedBoardKey = savedBoardKey;
         this.savedBoardHashKey = savedBoardKey + "_";
         this.leaderboardId = leaderboardId;
         this.layout = layout;
      }

      public String getLeaderboardId()
      {
         return leaderboardId;
      }
   }

   // callback interface from host activity
   public static interface GameListener
   {
      /**
       * When true, start raises the music button by the bottom bar height.
       */
      public boolean isBannerShown();

      public int getBestScore(Mode mode);

      public void saveBestScore(int bestScore, Mode mode);

      void playClickSound();

      void confirmReset();

      void setMusic(boolean turnOn);

      /**
       * Called from addScore each time the score climbs from below 52 to 52 or more; its result is
       * not used here.
       */
      boolean countRoundPlayed();

      /**
       * Receives a task from drawEndFrame that sets continueAfterGoalAchieved and unlocks input,
       * so play goes on past the goal.
       */
      void onGoalReached(Task task);

      /**
       * Receives two tasks from drawEndFrame: the first undoes the last move, and the second
       * undoes it and then offers a rewarded ad whose reward undoes four more.
       */
      void onGameOver(Task firstTask, Task secondTask);

      /**
       * Each check method that returns true makes the game show the "Achievement won!" banner.
       */
      public boolean checkWinAchievement(int winCount);

      public boolean checkModeAchievement(Mode mode);

      public boolean checkTileAchievement(int tile);

      public boolean checkScoreAchievement(int score);

      public boolean checkHighScoreAchievement(int score);

      /**
       * Given the new largest tile first and the previous largest tile second, from addScore.
       */
      public boolean checkMilestone(int score, int tile);
   }

   // font scale per tile value magnitude (indexed by log2 of the value)
   private static final float[] TEXT_SCALES = { 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.8f, 0.8f, 0.8f, 0.8f, 0.65f, 0.65f,
      0.65f, 0.5f, 0.5f, 0.5f, 0.45f, 0.45f };

   private GameListener listener;
   // our game mode, represents everything we need for logic based on mode
   private Mode mode;
   /**
    * True once the score has been below the stored best during this round. addScore checks the
    * high-score achievement only when the score then overtakes the best, so a round that starts
    * with a best of 0 never triggers that check.
    */
   private boolean bestScoreLost;
   // parsed mode values
   private int gridSize;
   private int goalValue;
   /**
    * Cell values are -1 for blocked, 0 for empty, and otherwise the tile value. The first index is
    * the horizontal position and the second the vertical one, as cellRects and hexCells use them.
    */
   private int[][] grid;
   /**
    * Successful swipes per SwipeDirection ordinal. Square modes have four entries and only use
    * RIGHT, LEFT, UP and DOWN; hex modes have six.
    */
   private int[] swipeCounts;
   // enabled based on preferences
   private boolean undoEnabled;
   private boolean autoMoveEnabled;
   private boolean soundEnabled;
   /**
    * undoCount and autoMoveCount are divided by moveCount in getUndoRatio and getAutoMoveRatio.
    */
   private int undoCount;
   private int autoMoveCount;
   /**
    * The largest tile produced by a merge or read back in restoreState; spawned tiles do not raise
    * it.
    */
   private int maxTile;

   /**
    * Set when a swipe reaches the goal; drawEndFrame then hands the goal task to the listener. A
    * game-over spawn clears it again.
    */
   private boolean pendingGoalScreen;
   /**
    * Set by addScore when a merge yields exactly the goal tile. While it is set, swipe refuses
    * every move, including trial moves, until drawFrame clears it once the move and spawn
    * animations end.
    */
   private boolean goalJustReached;
   /**
    * Set by the goal task; after that, goal tiles no longer lock input or set goalJustReached.
    */
   private boolean continueAfterGoalAchieved;

   // last direction shown on the auto move button
   private int suggestedDirectionIndex;
 
   /**
    * Created from the first bitmap given to drawFrame and reused afterwards, so all drawing,
    * including inside the animations, lands on that bitmap.
    */
   private Canvas bufferCanvas;

   private float gameScale;
   private float topMargin;
   private float boardSize;
   private float cellSize;
   private float gap;
   
   // hex special
   private float hexCellSize;
   private float cornerRadius;
   private float boxCornerRadius;
   private RectF boardRect; 
   private Path hexBoardPath;
   // cell centers for hex modes
   private Point[][] hexCells;
   
   private float headerHeight;
   private float boxWidth;
   private RectF scoreRect;
   private RectF bestRect;
   private BitmapButton restartButton;

   private Paint titlePaint;
   private Paint textPaint;

   private float labelTextSize;
   private Paint labelPaint;
   private float numberTextSize;
   private Paint numberPaint;
   private Paint largeTextPaint;
   // tile backgrounds
   private Paint tilePaint;
   private float[] textSizes;
   private Paint[] tilePaints;
   private Paint messagePaint;
   private float[] tileTextOffsets;
   
   private boolean musicOn;
   // once set, only 4s are spawned
   private boolean fourSpawnEnabled;

   /**
    * onTouchEvents checks this first and drops every touch while it is set. It is set by game-over
    * spawns and goal moves, and cleared only by the listener tasks from drawEndFrame.
    */
   private volatile boolean inputLocked;
   // set once no animation is running while input is locked
   private boolean boardIdle;
   /**
    * False until drawEndFrame takes its snapshot; the resume tasks clear it, so the next end
    * screen takes a fresh snapshot.
    */
   private boolean endScreenShown;

   /**
    * Set at start and after each undo, and cleared by each successful swipe, so undo can run once
    * per move when undo is enabled.
    */
   private boolean undoLocked;

   /**
    * True when suggestAutoMoveDirection finds no hinted direction that would change the board; the
    * auto move button then does nothing.
    */
   private boolean autoMoveDisabled;

   // last added tiles
   private int previousSpawnIndex;
   /**
    * Cell index i * gridSize + j of the most recent spawn. drawFrame skips this cell, and the one
    * before it, while spawn animations draw them.
    */
   private int lastSpawnIndex;
   private int score;
   private int bestScore;
   // score gained by the last move, taken back on undo
   private int lastMoveScore;
   /**
    * Counts successful swipes, auto moves included; undo does not lower it.
    */
   private int moveCount;

   private Paint timerPaint;

   private MessageBanner messageBanner;

   private float titleTextHeight;
   private float goalLabelHeight;
   private float labelHeight;
   private float numberHeight;

   private float timerHeight;

   private boolean showTimer;
   /**
    * Seconds summed from frame deltas. It is shown by the timer and saved by toJson.
    */
   private double elapsedTime;

   private double endElapsed;

   private float swipeThresholdSq;

   private RectF tmpRect;

   /**
    * Spawn and move layers are updated inside drawFrame's overlay pass. The effect layer holds the
    * message banner and is drawn on top on every frame, including end frames.
    */
   private AnimationLayer spawnAnimation;
   private AnimationLayer moveAnimation;
   private AnimationLayer effectAnimation;
   
   private GameResources resources;
   // move cache set true in move animation, false when completed or at start of next
   private boolean[][] movedMarks;

   /**
    * Grids from before each successful move, newest last, capped at 100. moveScores holds the
    * matching move score at the same position.
    */
   private LinkedList<int[][]> history;
   // the score of each move in history, taken off again when it is undone
   private LinkedList<Integer> moveScores;

   
   /**
    * Pairs a SwipeDirection ordinal with its swipe count. compareTo sorts higher counts first, and
    * because Arrays.sort on objects is stable, equal counts keep ordinal order.
    */
   private static class DirectionCount implements Comparable
   {
      int direction;
      int count;

      @Override
      public int compareTo(Object another)
      {
         DirectionCount other = (DirectionCount) another;
         // reverse so that higher goes first
         return compareCounts(other);
      }

      public DirectionCount(int direction, int count)
      {
         super();
         this.direction = direction;
         this.count = count;
      }

      /**
       * Negative when this count is larger. For example, counts 6 and 2 give 2 − 6 = −4, which
       * places the 6 first.
       */
      public int compareCounts(DirectionCount another)
      {
         return another.count - count;
      }
      
      @Override
      public String toString()
      {
         return "{" + direction + ", " + count + "}";
      }
   };

   /**
    * One tile's path for the move animation: source and target cells, the value before merging,
    * and whether it is the second tile of a merge, which is the one that gets the pulse.
    */
   private class TileMove
   {
      public final Cell from;
      public final Cell to;
      public final boolean merged;
      public final int value;

      private TileMove(Cell from, Cell to, int value, boolean merged)
      {
         this.from = from;
         this.to = to;
         this.merged = merged;
         this.value = value;
      }
   }

   // tile colour per tile value magnitude (indexed by log2 of the value), light up to 4 under dark text, dark above
   public static final int[] TILE_COLORS = { 0xffCDC1B4, 0xffEEE4DA, 0xffEDE0C8, 0xffD2712A, 0xffC85A22, 0xffC24A22, 0xffB83A24, 0xffAB7A0A, 0xffA06E05,
      0xff966400, 0xff8E5C00, 0xff805500, 0xff6C4F9E, 0xff5B3F8C, 0xff4A2F7A, 0xff2E6DA4, 0xff255C8C, 0xff1C4A73, 0xff3C3A32, 0xff333029, 0xff2A2721, 0xff201E19 };

   private Interpolator overshootInterpolator;
   private Interpolator accelerateInterpolator;
   private Interpolator decelerateInterpolator;
   private Interpolator accelerateDecelerateInterpolator;

   private float swipeThreshold;

   /**
    * Pointer id of the touch being tracked for a swipe, or -1 when none is tracked; other pointers
    * are ignored while one is tracked.
    */
   private int pendingTouchId;

   /**
    * Where the tracked touch went down; MOVE events measure their drag distance from here.
    */
   private Point touchStart;

   /**
    * Indexed by the 60° sector of a hex swipe, counting counter-clockwise from the sector centred
    * on 0°, which is RIGHT.
    */
   private final SwipeDirection[] hexDirections = { SwipeDirection.RIGHT, SwipeDirection.UP, SwipeDirection.UP_LEFT, SwipeDirection.LEFT, SwipeDirection.DOWN, SwipeDirection.DOWN_RIGHT };; 

   /**
    * Used only by drawUndoButton to apply its alpha.
    */
   Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

   private BitmapButton undoButton, autoMoveButton, musicButton;

   // cache of the static board
   private BitmapSnapshot boardCache = new BitmapSnapshot();
   // cache of the board with tiles, header and buttons
   private BitmapSnapshot overlayCache = new BitmapSnapshot();
   
   /**
    * The frame frozen by the first drawEndFrame call after each reset of endScreenShown.
    */
   private BitmapSnapshot endBoardCache;

   /**
    * Resets all round state, reads preferences, lays out the board, header and buttons from the
    * screen size, builds paints and spawns the first two tiles. Calling it again starts a new
    * round with fresh layers and history.
    */
   public synchronized void start(GameListener listener, Mode mode)
   {
      this.listener = listener;
      this.inputLocked = false;
      pendingGoalScreen = false;
      continueAfterGoalAchieved = false;
      goalJustReached = false;
      boardIdle = false;
      endScreenShown = false;
      
      this.resources = GameResources.getInstance();
      this.gameScale = resources.scale;
      this.elapsedTime = 0.0;
      this.spawnAnimation = new AnimationLayer();
      this.moveAnimation = new AnimationLayer();
      // drawn over everything
      this.effectAnimation = new AnimationLayer();
      
      // -1 means no pointer is being tracked.
      this.pendingTouchId = -1;
      
      this.overshootInterpolator = new OvershootInterpolator(1.0f);
      this.accelerateInterpolator = new AccelerateInterpolator(1.0f);
      this.decelerateInterpolator = new DecelerateInterpolator(1.0f);
      this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
      
      // Preferences are read once per round, so changes take effect at the next start.
      this.undoEnabled = AppState.getInstance().getBoolean("prefUndoEnabled", true);
      this.autoMoveEnabled = AppState.getInstance().getBoolean("prefAutoMoveEnabled", true);
      this.showTimer = AppState.getInstance().getBoolean("prefShowTimer", false);
      this.soundEnabled = AppState.getInstance().isSoundEnabled();
      
      this.scoreBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      scoreBoxPaint.setColor(0xffBBADA0);
      scoreBoxPaint.setStyle(Paint.Style.FILL);
      
      this.boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      boardPaint.setColor(mode.hexagonal ? 0xffC7B8AA : 0xffBBADA0);
      boardPaint.setStyle(Paint.Style.FILL);
      
      this.emptyCellColor = mode.hexagonal ? 0xffE0D7CE : 0xffD6CDC4;
      
      this.tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      tilePaint.setStyle(Paint.Style.FILL);

      this.gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      gridLinePaint.setColor(0xffE6DBD3);
      gridLinePaint.setStyle(Paint.Style.STROKE);
      gridLineWidth = gameScale * 5;
      gridLinePaint.setStrokeWidth(gridLineWidth);
      
      // Both caches are invalidated, so the first frame redraws the board with this mode's
      // geometry.
      boardCache.invalidate();
      overlayCache.invalidate();
      
      this.mode = mode;
      // all the board is indexed then by this val
      this.gridSize = mode.layout.length;
      this.goalValue = mode.goalTile;
      // blocked cells are -1, empty cells 0
      this.grid = new int[gridSize][gridSize];
      for (int i = 0; i < grid.length; i++)
         for (int j = 0; j < grid[i].length; j++)
            grid[i][j] = mode.layout[i][j] ? 0 : -1;

      this.history = new LinkedList<int[][]>();
      this.moveScores = new LinkedList<Integer>();
      
      // Undo and auto move start locked, since there is nothing to undo and no hint before the
      // first swipe.
      this.undoLocked = true;
      this.undoCount = 0;
      this.autoMoveDisabled = true;
      this.autoMoveCount = 0;
      
      this.musicOn = AppState.getInstance().getBoolean("PrefBgMusicEnabled", false);
      
      this.fourSpawnEnabled = false;

      // game state and restoration
      this.score = 0;
      this.maxTile = 0;
      // The best score is kept per mode by the listener.
      this.bestScore = listener.getBestScore(mode);
      this.bestScoreLost = false;
      this.movedMarks = new boolean[gridSize][gridSize];
      this.moveCount = 0;
      this.suggestedDirection = null;
      this.suggestedDirectionIndex = 0;
      // stats for determining auto move
      this.swipeCounts = new int[mode.hexagonal ? 6 : 4];
      for (int i = 0; i < swipeCounts.length; i++)
         swipeCounts[i] = 0;

      // The board spans 90% of the screen width, or 85% for hex. On screens less than 1.4 times as
      // tall as wide, the height sets it instead. For example, on 1080x1920 the ratio is about
      // 1.78, so boardSize = 972.
      this.boardSize = mode.hexagonal ? ScreenTools.screenWidth * 0.85f : ScreenTools.screenWidth * 0.9f; 
      if ((float) ScreenTools.screenHeight / ScreenTools.screenWidth < 1.4f)
         boardSize = mode.hexagonal ? ScreenTools.screenHeight / 1.4f * 0.85f : ScreenTools.screenHeight / 1.4f * 0.9f;
      
      // The board centre sits 5% of the screen height below the screen centre.
      topMargin = ScreenTools.screenHeight * 0.05f;
      
      // 1/10 of board will be gaps between cells and the sides
      cellSize = (boardSize / gridSize) * 0.9f;
      // For a 4x4 board with boardSize 972: cellSize = 243 × 0.9 = 218.7 and gap = (972 − 874.8) /
      // 5 = 19.44, so five gaps and four cells fill the width.
      gap = (boardSize - cellSize * gridSize) / (gridSize + 1);
      // Score boxes are boardSize / 7 tall and 1.7 times that wide.
      headerHeight = boardSize / 7;
      boxWidth = headerHeight * 1.7f;
      cornerRadius = 4 * gameScale;
      boxCornerRadius = 6 * gameScale;
      
      float boardLeft = (ScreenTools.screenWidth / 2 - this.boardSize / 2f);
      float boardTop = (ScreenTools.screenHeight / 2 + topMargin - this.boardSize / 2f);
      float boardRight = (ScreenTools.screenWidth / 2 + this.boardSize / 2f);
      float boardBottom = (ScreenTools.screenHeight / 2 + topMargin + this.boardSize / 2f);
      
      this.boardRect = new RectF(boardLeft, boardTop, boardRight, boardBottom);

      // This simplifies to 0.04 × boardSize whatever the grid size, for example 38.88 on a 972
      // board.
      float buttonMargin = 2 * (this.boardSize - this.boardSize / 4 * 0.9f * 4) / 5;
      // The score boxes sit above the button row, which takes one icon height plus two margins
      // above the board.
      float boxTop = boardRect.top - (2 * buttonMargin + resources.resetIcon.getHeight());
      
      // The high score box is flush with the board's right edge; the score box sits one box width
      // plus a gap further left.
      this.bestRect = new RectF(boardRect.right - boxWidth, boxTop - headerHeight, boardRect.right, boxTop);
      this.scoreRect = new RectF(boardRect.right - 2 * boxWidth - gap, bestRect.top, boardRect.right - boxWidth - gap, bestRect.bottom);

      // Icons are placed right to left along one row. Restart is centred half an icon in from the
      // board's right edge, and undo three half-icons plus one margin in.
      this.restartButton = new BitmapButton(new Point(boardRect.right - resources.resetIcon.getWidth() / 2, boardRect.top - buttonMargin - resources.resetIcon.getWidth()  / 2), resources.resetIcon,
          resources.resetIconPressed, false, new Callback()
          {
             @Override
             public void run()
             {
                listener.playClickSound();
                listener.confirmReset();
             }
          }, 
          (gap + resources.resetIcon.getWidth()  / 2) / (resources.resetIcon.getWidth() / 2), 2);
      
      this.undoButton = new BitmapButton(new Point(boardRect.right - 3 * (resources.resetIcon.getWidth() / 2) - buttonMargin, 
          boardRect.top - buttonMargin - resources.resetIcon.getWidth()  / 2), resources.undoIcon,
          resources.undoIconPressed, false, new Callback()
          {
             @Override
             public void run()
             {
                // The click plays only when the undo will actually run; otherwise undo itself
                // shows a banner.
                if (!undoLocked)
                   listener.playClickSound();
                // Stops any running move animation, so its marks do not hide cells of the restored
                // grid.
                clearMoveMarks();
                undo(1);
             }
          }, 
          (gap + resources.resetIcon.getWidth()  / 2) / (resources.resetIcon.getWidth() / 2), 2);

      // the auto move button sits left of the undo button, or in its place when undo is disabled
      float autoMoveButtonOffsetFromRight = undoEnabled ? 5 * (resources.resetIcon.getWidth() / 2) + 2 * buttonMargin : 3 * (resources.resetIcon.getWidth() / 2) + buttonMargin;
      this.autoMoveButton = new BitmapButton(new Point(boardRect.right - autoMoveButtonOffsetFromRight, 
          boardRect.top - buttonMargin - resources.resetIcon.getWidth()  / 2), resources.autoMoveIconsDisabled[0],
          resources.autoMoveIconsDisabled[0], false, new Callback()
          {
             @Override
             public void run()
             {
                // suggestedDirection is null exactly when autoMoveDisabled is true, so this guard
                // keeps null out of swipe, which would throw on it.
                if (!autoMoveDisabled)
                {
                   listener.playClickSound();
                   swipe(suggestedDirection);
                   // do this AFTER
                   autoMoveCount++;
                }
             }
          }, 
          (gap + resources.resetIcon.getWidth()  / 2) / (resources.resetIcon.getWidth() / 2), 2);

      // the bottom margin mirrors the left margin
      this.musicButton = new BitmapButton(new Point(boardRect.left + resources.musicOnIcon.getWidth() / 2, ScreenTools.screenHeight - (boardRect.left + resources.musicOnIcon.getWidth() / 2) - (listener.isBannerShown() ? ScreenTools.getBottomBarHeight() : 0)), resources.musicOnIcon,
          resources.musicOnIcon, false, new Callback()
          {
             @Override
             public void run()
             {
                listener.playClickSound();
                // The toggle is saved under the same preference key that start reads.
                musicOn = !musicOn;
                listener.setMusic(musicOn);
                AppState.getInstance().putBoolean("PrefBgMusicEnabled", musicOn);
             }
          }, 
          1.4f, 1.4f);

      // make number grid
      cellRects = new RectF[gridSize][gridSize];
      // cellRects[i][j] steps right with i and down with j. Each cell is offset from the board's
      // left edge by i + 1 gaps and i cells.
      for (int i = 0; i < cellRects.length; i++)
         for (int j = 0; j < cellRects[i].length; j++)
            cellRects[i][j] = new RectF(boardRect.left + gap * (i + 1) + cellSize * i, boardRect.top + gap * (j + 1) + cellSize * j, boardRect.left
               + gap * (i + 1) + cellSize * (i + 1), boardRect.top + gap * (j + 1) + cellSize * (j + 1));

      this.hexCells = null;

      // hexCellSize × sin 60° equals cellSize, so the width computed below is the same as
      // cellSize.
      this.hexCellSize = cellSize / (float) Math.sin(Math.PI / 3);
      if (mode.hexagonal)
      {
         // Hex modes place tiles only by the hexCells centres, so cellRects is dropped.
         this.cellRects = null;

         float width = hexCellSize * (float) Math.sin(Math.PI / 3);
         // The row pitch is width × sin 60°, which lets neighbouring rows interlock.
         float height = width * (float) Math.sin(Math.PI / 3);
         
         this.hexCells = new Point[gridSize][gridSize];
         // hexGap works out the same as gap, since width equals cellSize.
         float hexGap = (boardSize - width * gridSize) / (gridSize + 1);
         float hexGapHeight = hexGap * (float) Math.sin(Math.PI / 3);

         float startLeft = boardRect.centerX();
         float startTop = boardRect.centerY();
         Point boardCenter = new Point(startLeft, startTop); 

         // create shape for hex board
         float radius = gridSize > 3 ? ((boardSize / 2) * 1.07f) : ((boardSize / 2) * 1.1f);
         float corners = boxCornerRadius * 4;
         // The outline radius is 7% larger than half the board on boards wider than 3 cells, and
         // 10% larger on the 3-wide board.
         this.hexBoardPath = CanvasHelper.createPolygonPath(boardCenter.x, boardCenter.y, radius, corners / radius, false);
         
         // rows are shifted by half a cell per step away from the middle row
         int midpoint = (gridSize /2);
         // Take a 5-wide board with s = width + hexGap. The top row j = 0 puts i = 0, 1, 2 at
         // centreX − s, centreX and centreX + s. The middle row j = 2 runs from centreX − 2s to
         // centreX + 2s. This matches the 3 and 5 playable cells of GRID_HEX_5.
         for (int i = 0; i < hexCells.length; i++)
            for (int j = 0; j < hexCells[i].length; j++)
               hexCells[i][j] = new Point(boardCenter.x - midpoint * (width + hexGap) + i * (width + hexGap) + (midpoint - j) * 0.5f * (width + hexGap), boardCenter.y - midpoint * (height + hexGapHeight) + j * (height + hexGapHeight));
      }

      // for touching swipe
      this.swipeThreshold = boardSize / 6;
      // Squared so that onTouchEvents can compare the squared drag length without a square root.
      this.swipeThresholdSq = swipeThreshold * swipeThreshold;
      
      this.titlePaint = BitmapTools.createScaledPaint(45, gameScale, Align.LEFT, 0xff766D64, resources.defaultFont);
      this.titleTextHeight = BitmapTools.getTextHeight(titlePaint);
      
      this.textPaint = BitmapTools.createScaledPaint(14, gameScale, Align.CENTER, 0xffD6CDC4, resources.defaultFont); 
      this.goalLabelHeight = BitmapTools.getTextHeight(textPaint);
      
      this.timerPaint = BitmapTools.createScaledPaint(14, gameScale, Align.LEFT, 0xffD6CDC4, resources.defaultFont); 
      this.timerHeight = BitmapTools.getTextHeight(timerPaint);
      
      this.labelTextSize = headerHeight * 0.225f;
      this.labelPaint = BitmapTools.createPaint(labelTextSize, Align.CENTER, 0xffD6CDC4, resources.boldBodyFont);
      this.labelHeight = BitmapTools.getTextHeight(labelPaint);
      this.numberTextSize = headerHeight * 0.45f;
      this.numberPaint = BitmapTools.createPaint(numberTextSize, Align.CENTER, 0xffF9F7F3, resources.defaultFont);
      this.numberHeight = BitmapTools.getTextHeight(numberPaint);
      
      this.largeTextPaint = BitmapTools.createScaledPaint(30, gameScale, Align.CENTER, 0xff766D64, resources.defaultFont);
      
      // create text size paints and positions for each scale
      this.textSizes = new float[TEXT_SCALES.length];
      this.tilePaints = new Paint[TEXT_SCALES.length];
      this.tileTextOffsets = new float[TEXT_SCALES.length];
      for (int i = 0; i < TEXT_SCALES.length; i++)
      {
         // There are 22 scales, as many as TILE_COLORS, covering log2 indices 0 to 21. For
         // example, 1024 has index 10 and scale 0.8.
         textSizes[i] = cellSize * 0.48f * TEXT_SCALES[i];
         tilePaints[i] = BitmapTools.createPaint(textSizes[i], Align.CENTER, 0xff766D64, resources.defaultFont);
         tileTextOffsets[i] = BitmapTools.getTextHeight(tilePaints[i]);
      }

      messagePaint = BitmapTools.createScaledPaint(16, gameScale, Align.CENTER, 0xff766D64, resources.defaultFont);

      
      // The banner sits just below the board on the effect layer, so it draws above the tiles.
      messageBanner = new MessageBanner(effectAnimation, messagePaint, new Point(ScreenTools.screenWidth / 2, boardRect.bottom + boardSize / 10),
         20 * gameScale);

      // draw two new tiles
      spawnTile(true);
      spawnTile(true);
   }

   /**
    * Places a 2 or a 4 on a random empty cell, animates it growing in, and locks input when the
    * board then has no move left. Does nothing when no cell is empty.
    */
   private void spawnTile(boolean animate)
   {
      // count spaces
      int emptySpaces = 0;

      for (int i = 0; i < gridSize; i++)
         for (int j = 0; j < gridSize; j++)
            if (grid[i][j] == 0)
               ++emptySpaces;

      if (emptySpaces == 0)
         return;

      int empty = 0;
      // holds an entry for each empty space, indexed by i * gridSize + j
      final int[] emptyIndices = new int[emptySpaces];

      for (int i = 0; i < gridSize; i++)
         for (int j = 0; j < gridSize; j++)
            if (grid[i][j] == 0)
               emptyIndices[empty++] = i * gridSize + j;

      // Uniform over the empty cells: Math.random() is below 1, so pick lies in 0 to emptySpaces −
      // 1.
      final int pick = (int) (emptySpaces * Math.random());

      // Only in GRID_HEX_3: once the largest tile is at least 128 and no 2 is on the board,
      // fourSpawnEnabled stays on for the rest of the round.
      if (!fourSpawnEnabled && mode.equals(Mode.GRID_HEX_3))
      {
         boolean noTwos = true;
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
               noTwos = grid[i][j] == 2 ? false : noTwos;
         
         if (maxTile >= 128 && noTwos)
            fourSpawnEnabled = true;
      }
         
      // Random values above the fixed threshold spawn a 2; the rest spawn a 4.
      final int spawnValue = Math.random() > 0.09090909361839294 ? 2 : 4;
      final int value = fourSpawnEnabled ? 4 : spawnValue;

      grid[emptyIndices[pick] / gridSize][emptyIndices[pick] % gridSize] = value;
      // Shifts the spawn history so drawFrame can hide both cells of a double spawn.
      previousSpawnIndex = lastSpawnIndex;
      lastSpawnIndex = emptyIndices[pick];
      
      // trigger spawn animation
      if (animate)
      {
         spawnAnimation.add(new AnimationCallback()
         {
            // The tile stays hidden for the first 0.33 − 0.15 = 0.18 s and grows over the last
            // 0.15 s.
            private final float spawnScale = 0.15f;
            private final float duration = 0.33f;
            private float remaining = duration;
            final Interpolator interpolator = new DecelerateInterpolator();

            @Override
            public void update(double delta, Canvas canvas)
            {
               remaining -= delta;
               // goes from 0 to 1
               float fullAnim = 1 - remaining / duration;

               // Clamped so the last frame draws the tile at full size even when the delta
               // overshoots.
               if (isFinished())
                  fullAnim = 1;

               // the tile grows during the last spawnScale seconds
               if (fullAnim > (1 - this.spawnScale / duration))
               {
                  // Maps the growth window to 0..1. For example, with 0.075 s remaining, fullAnim
                  // = 1 − 0.075 / 0.33 ≈ 0.773 and the window starts at ≈ 0.545, giving ≈ 0.5.
                  // DecelerateInterpolator turns that into 1 − 0.5² = 0.75 of full size, with
                  // alpha ≈ 191.
                  float anim = interpolator.getInterpolation((fullAnim - (1 - this.spawnScale / duration)) / (1 - (1 - spawnScale / duration)));
                  drawCellBackground(emptyIndices[pick] / gridSize, emptyIndices[pick] % gridSize, 
                     mode.hexagonal ? hexCellSize * anim : cellSize * anim);
                  drawTileValue(emptyIndices[pick] / gridSize, emptyIndices[pick] % gridSize, (int) (anim * 255));
               }
            }

            @Override
            public boolean isFinished()
            {
               return remaining <= 0;
            }

            @Override
            public Callback getCallback()
            {
               return null;
            }
         });
      }

      // A game over overrides a pending goal screen; drawEndFrame then offers only the game-over
      // tasks.
      if (this.isGameOver())
      {
         this.inputLocked = true;
         this.pendingGoalScreen = false;

      }
   }

   /**
    * A real move, which updates score, history, spawns and the hint.
    */
   private synchronized boolean swipe(SwipeDirection direction)
   {
      return swipe(direction, false);
   }

   // tryOnly restores the grid afterwards and only reports whether the move changes anything
   private synchronized boolean swipe(SwipeDirection direction, boolean tryOnly)
   {
      // Each direction is turned into lines ordered so that index 0 is the cell tiles slide
      // towards; mergeLine works on these copies, which are written back in the same order.
      // suggestAutoMoveDirection calls back into this method during a swipe, which works because
      // the synchronized lock is reentrant.
      if (direction == null)
         throw new IllegalArgumentException();
      // No move, real or trial, is made until drawFrame clears the flag.
      if (goalJustReached)
         return false;

      final int startScore = score;
      // flag for a change occurring
      boolean change = false;
      final int[] line = new int[gridSize];
      final Cell[] cellLine = new Cell[gridSize];
      ArrayList<TileMove> moves = new ArrayList<TileMove>();
      // A copy of the grid from before the move, used both to restore trial moves and as the undo
      // snapshot.
      int[][] startGrid = new int[gridSize][gridSize];

      for (int i = 0; i < gridSize; i++)
         for (int j = 0; j < gridSize; j++)
            startGrid[i][j] = grid[i][j];
      
      // This loop also runs for hex modes, covering the four directions that follow the grid axes;
      // the two diagonals are handled after it.
      for (int i = 0; i < gridSize; i++)
      {
         // UP keeps line index k at vertical position k, so tiles move towards j = 0.
         if (direction == SwipeDirection.UP)
         {
            for (int k = 0; k < gridSize; k++)
            {
               line[k] = grid[i][k];
               // remember coords for each cell
               cellLine[k] = new Cell(i, k);
            }
            
            if (mergeLine(moves, tryOnly, line, cellLine) || change)
               change = true;
            
            for (int k = 0; k < gridSize; k++)
               grid[i][k] = line[k];
         }
         else if (direction == SwipeDirection.DOWN)
         {
            // DOWN reverses the column, so index 0 is the bottom cell, j = gridSize − 1.
            for (int k = gridSize - 1; k >= 0; k--)
            {
               line[gridSize - k - 1] = grid[i][k];
               cellLine[gridSize - k - 1] = new Cell(i, k);
            }

            if (mergeLine(moves, tryOnly, line, cellLine) || change)
            	change = true;

            for (int k = gridSize - 1; k >= 0; k--)
               grid[i][k] = line[gridSize - k - 1];
         }
         else if (direction == SwipeDirection.RIGHT)
         {
            // RIGHT puts the right edge, i = gridSize − 1, at index 0.
            for (int k = gridSize - 1; k >= 0; k--)
            {
               // transposed loop (build right to left)
               line[gridSize - k - 1] = grid[k][i];
               cellLine[gridSize - k - 1] = new Cell(k, i);
            }

            if (mergeLine(moves, tryOnly, line, cellLine) || change)
               change = true;

            for (int k = gridSize - 1; k >= 0; k--)
               grid[k][i] = line[gridSize - k - 1];
         }
         else if (direction == SwipeDirection.LEFT)
         {
            // LEFT slides towards i = 0.
            for (int k = 0; k < gridSize; k++)
            {
               line[k] = grid[k][i];
               cellLine[k] = new Cell(k, i);
            }

            if (mergeLine(moves, tryOnly, line, cellLine) || change)
               change = true;
            
            for (int k = 0; k < gridSize; k++)
            	grid[k][i] = line[k];
         }
      }
   
      if (direction == SwipeDirection.UP_LEFT || direction == SwipeDirection.DOWN_RIGHT)
      {
         // walk every diagonal of the hex grid
         for (int i = 0; i < gridSize; i++)
         {
            int targetRow;
            int targetCol;
            int length;

            boolean incKeys = direction == SwipeDirection.DOWN_RIGHT;
            // For a 5-wide board, i = 0..4 start at (0,0), (1,0), (2,0), (0,1) and (0,2), with
            // lengths 5, 4, 3, 4 and 3.
            if (i <= gridSize / 2)
            {
               targetRow = i;
               targetCol = 0;
               length = gridSize - i;
            }
            else
            {
               targetRow = 0;
               targetCol = i - gridSize / 2;
               length = gridSize - targetCol;
            }

            // Positions past the diagonal's length become -1, so mergeLine treats them as blockers
            // and never touches them.
            for (int k = 0; k < mode.layout.length; k++)
               line[k] = -1;

            for (int k = 0; k < length; k++)
            {
               // reversed for DOWN_RIGHT
               line[incKeys ? length - 1 - k : k] = grid[targetRow + k][targetCol + k];
               cellLine[incKeys ? length - 1 - k : k] = new Cell(targetRow + k, targetCol + k);
            }

            if (mergeLine(moves, tryOnly, line, cellLine) || change)
               change = true;

            for (int k = 0; k < length; k++)
               grid[targetRow + k][targetCol + k] = line[incKeys ? length - 1 - k : k];
         }
      }
      
      // trying to see if moves available for hint algorithm
      if (tryOnly)
      {
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
               grid[i][j] = startGrid[i][j];
      }
      // only do this part if move successful
      else if (change)
      {
         // This includes every merge of this swipe, since addScore already raised score during
         // mergeSegment.
         lastMoveScore = score - startScore;
         moveCount++;
         
         int[][] oldGrid = new int[gridSize][gridSize];
         for (int i = 0; i < grid.length; i++)
            for (int j = 0; j < grid[i].length; j++)
               oldGrid[i][j] = startGrid[i][j];
         
         history.addLast(oldGrid);
         moveScores.addLast(lastMoveScore);

         // The oldest snapshots and their scores drop out together, which keeps the two lists
         // aligned.
         final int MAX_UNDO_COUNT = 100;
         while (history.size() > MAX_UNDO_COUNT)
         {
            history.removeFirst();
            moveScores.removeFirst();
         }

         // Any successful move re-enables a single undo.
         undoLocked = false;
         
         // count 256 tiles
         int count256 = 0;
         
         // Three or more 256 tiles on the board lead to checkWinAchievement with their count.
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
               if (grid[i][j] == 256)
                  ++count256;

         // check win achievements
         if (count256 > 2 && listener.checkWinAchievement(count256))
            messageBanner.show("Achievement won!", 1.5);
         
         // Drops an animation still running from the previous move before starting this one.
         clearMoveMarks();
         animateMoves(moves);

         // Locks input for the goal screen. The spawns below still happen, and a spawn that ends
         // the game clears pendingGoalScreen again.
         if (maxTile >= goalValue && !continueAfterGoalAchieved)
         {
            this.inputLocked = true;
            pendingGoalScreen = true;
         }

         spawnTile(true);
         
         // bigger hex boards get a second tile per move
         if (gridSize > 4)
            if (mode.hexagonal)
               spawnTile(true);

         // In square modes the ordinal is at most 3, which fits the four-entry array.
         swipeCounts[direction.ordinal()]++;
         
         // Recomputed from the new grid; the trial swipes inside restore the grid after each try.
         suggestedDirection = suggestAutoMoveDirection();
      }

      // False for a move that changes nothing, which records no history, spawns nothing and leaves
      // the counts alone.
      return change;
   }
  
   /**
    * Splits a line at -1 blockers and runs mergeSegment on each run of cells between them. For
    * example, [2, -1, 2, 2] gives the segments [2] and [2, 2]; the second becomes [4, 0], so the
    * line ends as [2, -1, 4, 0].
    */
   private synchronized boolean mergeLine(ArrayList<TileMove> moves, boolean tryOnly, int[] line, Cell[] cellLine)
   {
      // line may have filled parts sandwiched between blockers (-1), each part is merged on its own
      boolean change = false;
      
      int lastBlockerIndex = -1;

      // Runs one step past the end, so the final segment is closed the same way as one ending at a
      // blocker.
      for (int i = 0; i <= line.length; i++)
      {
         boolean processMerge = i == line.length || line[i] == -1;

         // work in sandwiched regions
         if (processMerge)
         {
            if (i > 0 && line[i - 1] != -1)
            {
               // With no blocker seen, the whole line is merged in place without copying.
               if (i == line.length && lastBlockerIndex == -1)
               {
                  boolean mergeResult = mergeSegment(moves, tryOnly, line, cellLine);
                  change = change || mergeResult;
               }
               else
               {
                  // copy the segment between blockers
                  int spaceBetween = i - (lastBlockerIndex + 1);
                  int[] lineSegment = new int[spaceBetween];
                  Cell[] segmentCells = new Cell[spaceBetween];

                  for (int j = lastBlockerIndex + 1; j < i; j++)
                  {
                     lineSegment[j - (lastBlockerIndex + 1)] = line[j];
                     segmentCells[j - (lastBlockerIndex + 1)] = cellLine[j];
                  }
                  boolean mergeResult = mergeSegment(moves, tryOnly, lineSegment, segmentCells);
                  change = change || mergeResult;
                  // copy result back
                  for (int j = lastBlockerIndex + 1; j < i; j++)
                  {
                     line[j] = lineSegment[j - (lastBlockerIndex + 1)];
                  }
               }
            }
         }

         // Each blocker position, and the end, becomes the start of the next segment.
         lastBlockerIndex = processMerge ? i : lastBlockerIndex;
      }
      return change;
   }

   // shift tiles towards index 0 and merge equal neighbours
   private synchronized boolean mergeSegment(ArrayList<TileMove> moves, boolean tryOnly, int[] line, Cell[] cells)
   {
      // Walks once from index 0, keeping the first free slot in lastIndex. Each tile either merges
      // with the tile just before that slot, if that tile has not merged yet in this pass, or
      // slides into the slot. For example, [2, 0, 2, 4] becomes [4, 4, 0, 0]: the 2 at index 2
      // merges into index 0, and the 4 cannot join the freshly merged 4, so it slides to index 1.
      boolean change = false;
      // first blank index
      int lastIndex = -1;
      // The original index of the last tile that slid. When a later tile merges with that slid
      // tile, the merge animation starts from this index rather than from where the tile now sits.
      int lastMoveIndex = -1;
      // last index that already received a merge
      int lastConsumedInByIndex = -1;
      for (int i = 0; i < line.length; i++)
      {
         // find first blank encountered
         if (line[i] == 0)
         {
            lastIndex = lastIndex == -1 ? i : lastIndex;
         }
         // if we found a value with a blank to the left, slide it
         else if (lastIndex != -1)
         {
            // Merging needs equal values and a neighbour that has not already received a merge. So
            // [2, 2, 4] ends as [4, 4, 0], not [8, 0, 0].
            if (lastIndex > 0 && line[i] == line[lastIndex - 1] && lastConsumedInByIndex != lastIndex - 1)
            {
               // mark where we slid from, previous one if moved, this one if NOT moved (no prev loc)
               int moveFrom = lastMoveIndex != -1 ? lastMoveIndex : lastIndex - 1;
               recordMerge(moves, tryOnly, line, cells, moveFrom, i, lastIndex - 1, line[i]);
               change = true;
               lastConsumedInByIndex = lastIndex - 1;
            }
            else
            {
               moves.add(new TileMove(cells[i], cells[lastIndex], line[i], false));

               line[lastIndex] = line[i];
               line[i] = 0;
               change = true;
               // make sure index moved up now that we swapped
               lastIndex++;
               lastMoveIndex = i;
            }
         }
         // no blank yet
         else
         {
            // if two consecutive values
            if (i > 0 && line[i] == line[i - 1] && lastConsumedInByIndex != i - 1)
            {
               // Adjacent equal tiles with no gap before them: the earlier one stays and the later
               // one moves into it.
               recordMerge(moves, tryOnly, line, cells, i - 1, i, i - 1, line[i]);
               change = true;
               lastConsumedInByIndex = i - 1;
               // merged into i - 1, leaving a blank at i
               lastIndex = i;
            }
         }
      }
      return change;
   }

   /**
    * Records both tiles of a merge as moves into the destination and marks only the second as
    * merged, so the animation pulses it once. It then clears the source cells and doubles the
    * value at the destination. Score is added only for real moves, so trial swipes change nothing
    * but the line copies.
    */
   private synchronized void recordMerge(ArrayList<TileMove> moves, boolean tryOnly, int[] line,
            Cell[] cells, int firstFrom, int secondFrom, int destinationIdx, int value)
   {
      Cell fromTile = cells[firstFrom];
      Cell fromCombine = cells[secondFrom];
      Cell joinTo = cells[destinationIdx];
      
      moves.add(new TileMove(fromTile, joinTo, value, false));
      moves.add(new TileMove(fromCombine, joinTo, value, true));
      
      // "from" cells now empty
      if (firstFrom != destinationIdx)
         line[firstFrom] = 0;
      if (secondFrom != destinationIdx)
         line[secondFrom] = 0;
      // value is the value before merging, so the destination receives twice it.
      line[destinationIdx] = value * 2;
      
      if (!tryOnly)
      {
         addScore(line[destinationIdx]);
      }
   }

   /**
    * Receives the newly merged tile value. It updates the largest tile and its milestones, adds
    * the value to the score, and keeps the best score and its achievements current.
    */
   private synchronized void addScore(int squareValue)
   {
      if (squareValue > maxTile)
      {
         // checkMilestone sees the old largest tile before it is replaced.
         if (listener.checkMilestone(squareValue, maxTile))
            messageBanner.show("Achievement won!", 1.5);
         
         maxTile = squareValue;
         
         // check tile award! (target tile is max tile)
         if (maxTile >= goalValue)
            if (listener.checkModeAchievement(mode))
               messageBanner.show("Achievement won!", 1.5);
      }
      
      int currScore = score;
      score += squareValue;
      // Fires on each call that takes the score from below 52 to 52 or more; restoreState uses the
      // same 52 as its minimum.
      if (score >= 52 && currScore < 52)
         listener.countRoundPlayed();

      // remember that the score fell behind the high score
      if (score < bestScore)
         bestScoreLost = true;

      if (score > bestScore)
      {
         bestScore = score;
         // Saved through the listener immediately, on every merge that raises the best score.
         listener.saveBestScore(bestScore, mode);
         
         // check achievement only when high score has been lost       
         if (bestScoreLost)
         {
            if (listener.checkHighScoreAchievement(bestScore))
               messageBanner.show("Achievement won!", 1.5);
        
            bestScoreLost = false;
         }
         
         if (listener.checkScoreAchievement(score))
            messageBanner.show("Achievement won!", 1.5);
      }

      // Only an exact match sets goalJustReached; a larger tile does not, though swipe still locks
      // input once maxTile reaches the goal.
      if (squareValue == goalValue && !continueAfterGoalAchieved)
         goalJustReached = true;
   }

   /**
    * Queues one animation. It slides every recorded tile from source to target over the first 60%
    * of 0.3 s, then pulses merged tiles larger and back while the other tiles sit at their
    * targets. Target cells are flagged in movedMarks, so drawFrame leaves them to this animation.
    */
   private synchronized void animateMoves(final ArrayList<TileMove> moves)
   {
      moveAnimation.add(new AnimationCallback()
      {
         private final float moveDuration = 0.3f;
         private float remaining = moveDuration;
         private final float mergeDelay = 0.33f;
         private final float mergeGrowth = 0.1f;
         private final float mergeShrink = 0.1f;
         private final float mergeEnd = 0.2f;

         private RectF tmp = new RectF();
         
         private final AccelerateDecelerateInterpolator moveInterpolator = new AccelerateDecelerateInterpolator();
         private final AccelerateInterpolator scaleInterpolator = new AccelerateInterpolator(1.0f);
         // number paint
         private Paint tempPaint;

         {
            // Runs when the animation object is created inside animateMoves, so the target cells
            // are marked before the next frame draws.
            for (int i = 0; i < moves.size(); i++)
            {
               TileMove tileMove = moves.get(i);
               movedMarks[tileMove.to.row][tileMove.to.col] = true;
            }

            // A separate copy of the tile text paint, so resizing it for the pulse leaves
            // tilePaints unchanged.
            tempPaint = new Paint(tilePaints[0]);
         }

         @Override
         public void update(double delta, Canvas canvas)
         {
            remaining -= delta;
            // calculate progress
            float progress = 1 - remaining / moveDuration;

            // Clamped so the final frame shows every tile exactly at its target.
            if (isFinished())
               progress = 1;

            // tiles slide during the first 60%, merged tiles pulse afterwards
            if (progress < 0.6f)
            {
               // The slide phase: for example, progress 0.3 is 0.5 of the slide before easing.
               float ease = moveInterpolator.getInterpolation(progress / 0.6f);
               
               for (int i = 0; i < moves.size(); i++)
                  drawMove(canvas, moves.get(i), ease);
            }
            else
            {
               // draw finished moves once at their target
               for (int i = 0; i < moves.size(); i++)
                  if (!moves.get(i).merged)
                  {
                     TileMove tileMove = moves.get(i);
                     if (movedMarks[tileMove.to.row][tileMove.to.col])
                     {
                        // Clearing the mark hands the cell back to drawFrame's static loop from
                        // the next frame on, so each settled tile is drawn here only once.
                        movedMarks[tileMove.to.row][tileMove.to.col] = false;
                        drawMove(canvas, tileMove, 1f);
                     }
                  }
               
               // For example, progress 0.8 gives mergeProgress 0.5.
               float mergeProgress = (progress - 0.6f) / (1 - 0.6f);
               
               for (int i = 0; i < moves.size(); i++)
               {
                  TileMove tileMove = moves.get(i);
                  
                  if (tileMove.merged)
                  {
                     // Reads the merged value from the grid, which already holds the result of the
                     // move.
                     int tileValue = grid[tileMove.to.row][tileMove.to.col];
                     int value = log2(tileValue);
                     
                     // grows until mergeDelay, then shrinks back
                     float cellDelta = mergeProgress <= mergeDelay ? mergeProgress / mergeDelay : (1 - mergeProgress) / (1 - mergeDelay);
                     
                     tilePaint.setColor(TILE_COLORS[log2(tileValue)]);
                     
                     float centerX, centerY;
                     if (!mode.hexagonal)
                     {
                        RectF rect2 = cellRects[tileMove.to.row][tileMove.to.col];
                        // For example, mergeProgress 0.165 gives cellDelta 0.5, which enlarges the
                        // rect by 5% of cellSize on each side and makes sizeBoost 1.1.
                        float lengthen = cellSize * 0.1f * cellDelta;
                        tmp.set(rect2.left - lengthen, rect2.top - lengthen, rect2.right + lengthen, rect2.bottom + lengthen);
                        canvas.drawRoundRect(tmp, cornerRadius, cornerRadius, tilePaint);
                        
                        centerX = tmp.centerX();
                        centerY = tmp.centerY();
                     }
                     else
                     {
                        float lengthen = hexCellSize * 0.1f * cellDelta;
                        
                        centerX = hexCells[tileMove.to.row][tileMove.to.col].x;
                        centerY = hexCells[tileMove.to.row][tileMove.to.col].y;

                        Path path = CanvasHelper.createPolygonPath(centerX, centerY, hexCellSize / 2 + lengthen, true);
                        
                        bufferCanvas.drawPath(path, tilePaint);
                     }
                     final float sizeBoost = 1 + cellDelta * mergeEnd;
                     
                     tempPaint.setTextSize(sizeBoost * textSizes[value]);
                     tempPaint.setColor(tileValue <= 4 ? 0xff766D64 : 0xffF9F7F3);
                     canvas.drawText("" + tileValue, centerX, centerY + tileTextOffsets[value], tempPaint);
                  }
               }
            }
         }

         // Draws one tile interpolated between source and target by ease, where 0 is the source
         // and 1 the target, showing the value it had before merging.
         private void drawMove(Canvas canvas, TileMove move, float ease)
         {
            int value = log2(move.value);
            
            tilePaint.setColor(TILE_COLORS[value]);
            float centerX, centerY;

            if (!mode.hexagonal)
            {
               RectF rect = cellRects[move.from.row][move.from.col];
               
               RectF to = cellRects[move.to.row][move.to.col];
               tmp
                  .set((1 - ease) * rect.left + to.left * ease, (1 - ease) * rect.top + to.top * ease, (1 - ease) * rect.right + to.right * ease,
                     (1 - ease) * rect.bottom + to.bottom * ease);
               canvas.drawRoundRect(tmp, cornerRadius, cornerRadius, tilePaint);
               
               centerX = tmp.centerX();
               centerY = tmp.centerY();
            }
            else
            {
               float startX = hexCells[move.from.row][move.from.col].x;
               float startY = hexCells[move.from.row][move.from.col].y;
               
               float endX = hexCells[move.to.row][move.to.col].x;
               float endY = hexCells[move.to.row][move.to.col].y;
               
               centerX = startX * (1 - ease) + endX * ease;
               centerY = startY * (1 - ease) + endY * ease;

               Path path = CanvasHelper.createPolygonPath(centerX, centerY, hexCellSize / 2, true);
               bufferCanvas.drawPath(path, tilePaint);
            }
            
            tilePaints[value].setColor(move.value <= 4 ? 0xff766D64 : 0xffF9F7F3);
            canvas.drawText("" + move.value, centerX, centerY + tileTextOffsets[value], tilePaints[value]);
         }

         @Override
         public boolean isFinished()
         {
            return remaining <= 0;
         }

         // and cleanup
         @Override
         public Callback getCallback()
         {
            // Used for its side effect of clearing movedMarks and the move layer; no callback is
            // returned.
            clearMoveMarks();
            
            return null;
         }
      });
   }

   /**
    * Cancels running move animations and clears movedMarks, so drawFrame draws every cell from the
    * grid again. Called before each new move animation and before a button undo.
    */
   private void clearMoveMarks()
   {
      moveAnimation.clear();
      // unmark all possible positions
      for (int i = 0; i < movedMarks.length; i++)
         for (int j = 0; j < movedMarks[i].length; j++)
            movedMarks[i][j] = false;
   }

   /**
    * Drops all three animation layers, including any banner on the effect layer.
    */
   public void stopAnimations()
   {
      this.spawnAnimation.clear();
      this.moveAnimation.clear();
      this.effectAnimation.clear();
   }

   /**
    * The direction the auto move button performs; it is null exactly when autoMoveDisabled is
    * true.
    */
   private SwipeDirection suggestedDirection;


   // picks the auto move direction from the swipe counts and updates the auto move button
   private SwipeDirection suggestAutoMoveDirection()
   {
      // A hint needs more than 8 swipes. Square modes also need the top count above 1.5 times
      // bronze and above 35% of all swipes; hex modes need only above 30%. The most used direction
      // is tried first, then the second or its opposite depending on isDirectionUseful. The first
      // direction that would change the board goes on the button.
      boolean hintFound = false;
      SwipeDirection tryDirection1 = null;
      SwipeDirection tryDirection2 = null;
      
      DirectionCount[] directionCounts = new DirectionCount[swipeCounts.length];
      
      int totalMoves = 0;
      
      // track direction counts
      for (int i = 0; i < swipeCounts.length; i++)
      {
         totalMoves += swipeCounts[i];
         directionCounts[i] = new DirectionCount(i, swipeCounts[i]);
      }
      
      Arrays.sort(directionCounts);
      final int gold = directionCounts[0].count;
      final int silver = directionCounts[1].count;
      // bronze averages the second and third counts using integer division. For example, RIGHT 6,
      // LEFT 1, UP 2, DOWN 1 sort to 6, 2, 1, 1, so bronze = 3 / 2 = 1. Then 6 / 1 = 6 > 1.5 and 6
      // / 10 = 0.6 > 0.35, so RIGHT is tried first, then UP or DOWN.
      final int bronze = (directionCounts[1].count + directionCounts[2].count) / 2;
      

      SwipeDirection[] directions = SwipeDirection.values();
      if (!mode.hexagonal && totalMoves > 8 && (float) gold / bronze > 1.5f && ((float) gold / totalMoves > 0.35f))
      {
         hintFound = true;
         tryDirection1 = directions[directionCounts[0].direction];
         tryDirection2 = isDirectionUseful(directions[directionCounts[1].direction]) ? directions[directionCounts[1].direction] : directions[directionCounts[1].direction].opposite();
      }
      if (mode.hexagonal && totalMoves > 8 && ((float) gold / totalMoves > 0.3f))
      {
         hintFound = true;
         tryDirection1 = directions[directionCounts[0].direction];
         tryDirection2 = isDirectionUseful(directions[directionCounts[1].direction]) ? directions[directionCounts[1].direction] : directions[directionCounts[1].direction].opposite();
      }
         
      if (hintFound)
      {
         // A trial move restores the grid and adds no score.
         if (swipe(tryDirection1, true))
         {
            this.autoMoveDisabled = false;
            this.autoMoveButton.setNormalBitmap(mode.hexagonal ? resources.autoMove6Icons[tryDirection1.ordinal()] : resources.autoMoveIcons[tryDirection1.ordinal()]);
            this.autoMoveButton.setPressedBitmap(mode.hexagonal ? resources.autoMove6IconsPressed[tryDirection1.ordinal()] : resources.autoMoveIconsPressed[tryDirection1.ordinal()]);
            // store last auto move suggest direction
            this.suggestedDirectionIndex = tryDirection1.ordinal();
            return tryDirection1;
         }
         else if (swipe(tryDirection2, true))
         {
            this.autoMoveDisabled = false;
            this.autoMoveButton.setNormalBitmap(mode.hexagonal ? resources.autoMove6Icons[tryDirection2.ordinal()] : resources.autoMoveIcons[tryDirection2.ordinal()]);
            this.autoMoveButton.setPressedBitmap(mode.hexagonal ? resources.autoMove6IconsPressed[tryDirection2.ordinal()] : resources.autoMoveIconsPressed[tryDirection2.ordinal()]);
            // store last auto move suggest direction
            this.suggestedDirectionIndex = tryDirection2.ordinal();
            return tryDirection2;
         }
      }
      
      // no luck, show the disabled button
      this.autoMoveDisabled = true;
      // The disabled icon shows the top direction when a hint was formed, and otherwise the last
      // suggested one.
      int index = tryDirection1 != null ? tryDirection1.ordinal() : this.suggestedDirectionIndex;
      this.autoMoveButton.setNormalBitmap(mode.hexagonal ? resources.autoMove6IconsDisabled[index] : resources.autoMoveIconsDisabled[index]);
      this.autoMoveButton.setPressedBitmap(mode.hexagonal ? resources.autoMove6IconsDisabled[index] : resources.autoMoveIconsDisabled[index]);
      // leave last suggested direction in place
      return null;
   }

   // whether the max tile lies on the side of the board the direction moves towards
   private boolean isDirectionUseful(SwipeDirection direction)
   {
      // Finds the first cell holding maxTile, scanning i then j, and tests whether it lies on the
      // half of the board the direction moves towards. On a 4x4 square board, UP needs j < 2 and
      // DOWN needs j ≥ 2; on odd sizes the middle line counts for both. On a 5-wide hex board the
      // centre cell (2, 2) passes all six tests.
      boolean effectiveSlide = false;

      // stay at gridSize when the max tile is not on the board
      int maxRow = gridSize; 
      int maxCol = gridSize;
      
      topsearch:
         for (int i = 0; i < gridSize; i++)
         {
            for (int j = 0; j < gridSize; j++)
               if (grid[i][j] == maxTile)
               {
                  maxRow = i;
                  maxCol = j;
                  break topsearch;
               }
         }

      switch (direction)
      {
         case UP:
            if (!mode.hexagonal)
               effectiveSlide = maxCol < (gridSize + 1) / 2;
            else
               effectiveSlide = 2 * maxCol + (gridSize / 2 - maxRow) <= gridSize - 1;
            break;
            
         case DOWN:
            if (!mode.hexagonal)
               effectiveSlide = maxCol >= (gridSize / 2);
            else
               effectiveSlide = 2 * maxCol + (gridSize / 2 - maxRow) >= gridSize - 1;
            break;
            
         case LEFT:
            if (!mode.hexagonal)
               effectiveSlide = maxRow < (gridSize + 1) / 2;
            else
               effectiveSlide = (gridSize / 2 - maxCol) + 2 * maxRow <= gridSize - 1; 
            break;
            
         case RIGHT:
            if (!mode.hexagonal)
               effectiveSlide = maxRow >= (gridSize / 2);
            else
               effectiveSlide = (gridSize / 2 - maxCol) + 2 * maxRow >= gridSize - 1;
            break;
            
         case UP_LEFT:
            effectiveSlide = maxCol + maxRow <= gridSize - 1;
            break;
            
         case DOWN_RIGHT:
            effectiveSlide = maxCol + maxRow >= gridSize - 1;
            break;
      }
      
      return effectiveSlide;
   }

   // restores the grid from the given number of steps back in history
   private void undo(int steps)
   {
      // When undo is enabled and locked, this only shows a banner. Otherwise steps is clamped to
      // the history size, steps − 1 snapshots are discarded with their scores taken off, and the
      // next snapshot is restored. For example, undo(4) with 6 entries restores the grid from
      // before the fourth-latest move and subtracts four move scores. Each undo relocks undo.
      if (undoLocked && undoEnabled)
      {
         messageBanner.show("Undo was already used.", 1.5);
      }
      else
      {
         steps = steps > history.size() ? history.size() : steps;
         for (int i = 0; i < steps - 1; i++)
         {
            history.removeLast();
            score -= moveScores.removeLast();
         }

         int[][] previousGrid = history.pollLast();

         // copy the data
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
               grid[i][j] = previousGrid[i][j];
         
         undoLocked = true;
         score -= moveScores.pollLast();
         undoCount++;
      }
      
      // Makes drawFrame redraw the tiles and score from the grid.
      overlayCache.invalidate();
   }

   public int getHistorySize()
   {
      return history.size();
   }

   /**
    * True when no cell is empty and no pair of equal neighbours exists. Right and down neighbours
    * are checked in all modes, plus the (i + 1, j + 1) diagonal in hex modes. Blocked -1 cells
    * never form a pair. Reporting a game over also runs the tile achievement check.
    */
   private boolean isGameOver()
   {
      boolean result = false;

      for (int i = 0; i < gridSize; i++)
      {
         for (int j = 0; j < gridSize; j++)
            // see if we got an empty space or a possible merge
            if (grid[i][j] == 0 || j < gridSize - 1 && grid[i][j] > -1 && grid[i][j] == grid[i][j + 1] || i < gridSize - 1 && grid[i][j] > -1 && grid[i][j] == grid[i + 1][j] || mode.hexagonal
               && grid[i][j] > -1 && j < gridSize - 1 && i < gridSize - 1 && grid[i][j] == grid[i + 1][j + 1])
               return result;
      }

      result = true;
      
     if (listener.checkTileAchievement(maxTile))
        messageBanner.show("Achievement won!", 1.5); 

      return result;
   }

   // input locked and no animation running
   public boolean isGoalScreenReady()
   {
      return this.inputLocked && this.boardIdle;
   }

   /**
    * Buttons get each event first, and any event they do not take feeds a single-pointer swipe
    * tracker. A swipe fires once the drag passes boardSize / 6 from the DOWN point. The pointer is
    * then released, and its further moves are ignored until a new DOWN.
    */
   public synchronized void onTouchEvents(double timeDelta,
      ArrayList<TouchEvent> events)
   {
      if (inputLocked || events.isEmpty())
         return;

      for (TouchEvent event : events)
      {
         // Only enabled buttons take touches; an event a button consumes invalidates the overlay
         // cache, so the buttons are redrawn.
         if (restartButton.onTouch(event) || (undoEnabled && undoButton.onTouch(event)) || (autoMoveEnabled && autoMoveButton.onTouch(event)) || (soundEnabled && musicButton.onTouch(event)))
            overlayCache.invalidate();
         else if (pendingTouchId == -1 || pendingTouchId == event.pointerId)
         {
            // With no tracked pointer, only a DOWN starts tracking.
            if (pendingTouchId == -1 && event.type != TouchType.DOWN)
               continue;

            pendingTouchId = event.pointerId;

            if (event.type == TouchType.DOWN)
            {
               // ignore touches in the top strip
               if (event.y < ScreenTools.screenHeight * 0.1)
                  pendingTouchId = -1;
               else
                  touchStart = event.toPoint();
            }
            else if (event.type == TouchType.MOVE && touchStart != null)
            {
               float deltaX = event.x - touchStart.x;
               float deltaY = event.y - touchStart.y;

               // For example, on a 972 board the threshold is 162, squared 26244. A drag of (130,
               // 110) gives 16900 + 12100 = 29000, which passes it, and since |130| > |110| the
               // swipe goes RIGHT.
               if ((deltaX * deltaX + deltaY * deltaY) > swipeThresholdSq)
               {
                  if (!mode.hexagonal)
                  {
                     if (Math.abs(deltaX) > Math.abs(deltaY))
                     {
                        if (deltaX > 0)
                           swipe(SwipeDirection.RIGHT);
                        else
                           swipe(SwipeDirection.LEFT);
                     }
                     else
                     {
                        if (deltaY > 0)
                           swipe(SwipeDirection.DOWN);
                        else
                           swipe(SwipeDirection.UP);
                     }
                  }
                  else
                  {
                     // rotate by +30 degrees (half section) so each 60 degree sector maps to one direction
                     double angle = Math.atan2(-deltaY, deltaX) + Math.PI / 6;
                     // atan2 takes −deltaY because screen y grows downward. After the shift and
                     // the wrap, the angle lies in [0, 2π), so area is 0 to 5.
                     if (angle < 0.0)
                        angle += Math.PI * 2;

                     // For example, a drag towards 120° becomes 150°, and 150 / 360 × 6 = 2.5
                     // gives area 2, UP_LEFT.
                     int area = (int) ((angle / (Math.PI * 2)) * 6);
                     swipe(hexDirections[area]);
                  }

                  pendingTouchId = -1;
               }
            }
            // Lifting the finger always releases the tracked pointer.
            if (event.type == TouchType.UP)
               pendingTouchId = -1;
         }
      }
   }

   private Paint scoreBoxPaint;
   private Paint gridLinePaint;
   private float gridLineWidth;
   private int emptyCellColor;
   private RectF[][] cellRects;
   private Paint boardPaint;

   /**
    * Builds the frame in layers. When nothing changed it reuses the overlay snapshot. Otherwise it
    * draws the board snapshot, or fully redraws the header and empty cells and refills that
    * snapshot, then adds scores, buttons, settled tiles and the running spawn and move animations.
    * It snapshots the result once both animation layers are empty. The effect layer and timer go
    * on top every frame and are never cached.
    */
   public synchronized void drawFrame(double timeDelta, Bitmap bufferBitmap)
   {
      if (bufferCanvas == null)
         bufferCanvas = new Canvas(bufferBitmap);

      elapsedTime += timeDelta;

      // Running animations change every frame, so the overlay cannot be reused while they run.
      if (!spawnAnimation.isEmpty() || !moveAnimation.isEmpty())
         overlayCache.invalidate();
      
      // no changes? copy over overlay
      if (overlayCache.isValid())
         overlayCache.drawClone(bufferCanvas);
      else
      {
         if (boardCache.isValid())
         {
            // static board from cache
            boardCache.drawClone(bufferCanvas);
         }
         else
         {
            CanvasHelper.fillCanvas(bufferCanvas, resources.bgTexturePaint);

            // The goal value is drawn as the title at the header's left, with the GOAL label
            // centred under it.
            bufferCanvas.drawText("" + this.goalValue, boardRect.left, (scoreRect.top + scoreRect.bottom) / 2 + titleTextHeight, titlePaint);
            bufferCanvas.drawText("GOAL", boardRect.left + titlePaint.measureText("" + this.goalValue) / 2, scoreRect.bottom + gap + goalLabelHeight, textPaint);

            float ending = headerHeight / 4;
            bufferCanvas.drawRoundRect(bestRect, boxCornerRadius, boxCornerRadius, scoreBoxPaint);

            bufferCanvas.drawText("HIGH SCORE", (bestRect.left + bestRect.right) / 2, (bestRect.top + bestRect.bottom) / 2 - ending + labelHeight, labelPaint);

            bufferCanvas.drawRoundRect(scoreRect, boxCornerRadius, boxCornerRadius, scoreBoxPaint);
            bufferCanvas.drawText("SCORE", (scoreRect.left + scoreRect.right) / 2, (scoreRect.top + scoreRect.bottom) / 2 - ending + labelHeight,
               labelPaint);

            if (!mode.hexagonal)
               bufferCanvas.drawRoundRect(boardRect, boxCornerRadius, boxCornerRadius, boardPaint);
            else
               bufferCanvas.drawPath(hexBoardPath, boardPaint);

            for (int i = 0; i < gridSize; i++)
               for (int j = 0; j < gridSize; j++)
               {
                  if (!mode.hexagonal)
                  {
                     // Blocked square cells get a darker fill in the board cache; blocked hex
                     // cells are left out.
                     tilePaint.setColor(this.grid[i][j] == -1 ? 0xffC5B9AE : emptyCellColor);
                     bufferCanvas.drawRoundRect(cellRects[i][j], cornerRadius, cornerRadius, tilePaint);
                  }
                  else
                  {
                     tilePaint.setColor(emptyCellColor);

                     if (this.grid[i][j] != -1)
                     {
                        Point center = hexCells[i][j];
                        Path path = CanvasHelper.createPolygonPath(center.x, center.y, hexCellSize / 2, true);
                        
                        bufferCanvas.drawPath(path, tilePaint);
                     }
                  }
               }
            // The board snapshot holds only the parts that stay the same for the whole round.
            boardCache.cloneBitmap(bufferBitmap);
         }

         float ending = headerHeight / 6;
         // shrink the number font until the high score fits its box
         while (numberPaint.measureText("" + bestScore) > bestRect.width() * 0.9)
         {
            // Shrinks by one unit per pass and never grows back, so the score text keeps the
            // reduced size too.
            numberPaint.setTextSize(numberPaint.getTextSize() - 1);
            numberHeight = BitmapTools.getTextHeight(numberPaint);
         }
         
         bufferCanvas.drawText("" + bestScore, (bestRect.left + bestRect.right) / 2, (bestRect.top + bestRect.bottom) / 2 + ending + numberHeight, numberPaint);
         bufferCanvas.drawText("" + score, (scoreRect.left + scoreRect.right) / 2, ending + (scoreRect.top + scoreRect.bottom) / 2 + numberHeight, numberPaint);
         
         restartButton.draw(bufferCanvas);

         if (undoEnabled)
         {
            undoButton.setNormalBitmap(undoLocked ? resources.undoIconDisabled : resources.undoIcon);
            undoButton.setPressedBitmap(undoLocked ? resources.undoIconDisabled : resources.undoIconPressed);
            undoButton.draw(bufferCanvas);
         }
         if (autoMoveEnabled)
            autoMoveButton.draw(bufferCanvas);
         if (soundEnabled)
         {
            this.musicButton.setNormalBitmap(this.musicOn ? resources.musicOnIcon : resources.musicOffIcon);
            musicButton.draw(bufferCanvas);
         }

         float size = mode.hexagonal ? hexCellSize : cellSize;
         
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
            {
               // cells that are still animating are drawn by the animations
               if (movedMarks[i][j])
                  continue;
               
               // Spawned cells are drawn by their animations: the latest one while one animation
               // runs, the two latest while two run.
               if (spawnAnimation.size() >= 1 && gridSize * i + j == lastSpawnIndex)
                  continue;
               if (spawnAnimation.size() >= 2 && gridSize * i + j == previousSpawnIndex)
                  continue;

               drawCellBackground(i, j, size);
               drawTileValue(i, j, 255);
            }

         if (!spawnAnimation.isEmpty())
            this.spawnAnimation.update(timeDelta, bufferCanvas);

         this.moveAnimation.update(timeDelta, bufferCanvas);
         
         // Only settled frames are snapshotted, so a later reuse of the overlay never replays a
         // half-finished animation.
         if (spawnAnimation.isEmpty() && moveAnimation.isEmpty())
            overlayCache.cloneBitmap(bufferBitmap);

      }

      // Moves are accepted again once a frame is drawn with the goal move's animations finished.
      if (goalJustReached && moveAnimation.isEmpty() && spawnAnimation.isEmpty())
         goalJustReached = false;
      
      this.effectAnimation.update(timeDelta, bufferCanvas);
      
      // draw last
      if (showTimer)
         bufferCanvas.drawText(formatTime((long) this.elapsedTime), boardRect.left, boardRect.top - gap - timerHeight, timerPaint);
      
      // after anims are stopped and we could require screen shown
      if (inputLocked && moveAnimation.isEmpty() && spawnAnimation.isEmpty())
         boardIdle = true;
   }
   
   /**
    * Draws the tile fill for cell (i, j) at the given size, centred on the cell, so spawn
    * animations can draw it smaller. Empty cells are skipped. Blocked square cells get a cross and
    * an outline in the grid line paint, inset by half its stroke width; blocked hex cells draw
    * nothing.
    */
   private synchronized void drawCellBackground(int i, int j, float cellSize)
   {
         if (tmpRect == null)
            tmpRect = new RectF(0, 0, 0, 0);
         // empty cells are not drawn
         if (grid[i][j] != 0)
         {
            // log2 gives 0 for -1, so blocked cells read the first colour, though their outline
            // uses gridLinePaint instead.
            this.tilePaint.setColor(TILE_COLORS[log2(grid[i][j])]);
            if (!mode.hexagonal)
            {
               RectF rect = cellRects[i][j];
               float p = 0;
               
               // blocked cells get a cross and an outline
               if (grid[i][j] == -1)
               {
                  p = gridLineWidth / 2;
                  bufferCanvas.drawLine(rect.left + p, rect.top + p, rect.right - p, rect.bottom - p, this.gridLinePaint);
                  bufferCanvas.drawLine(rect.right - p, rect.top + p, rect.left + p, rect.bottom - p, this.gridLinePaint);
               }
               
               tmpRect.set(rect.centerX() - cellSize / 2 + p, rect.centerY() - cellSize / 2 + p,
                  rect.centerX() + cellSize / 2 - p, rect.centerY() + cellSize / 2 - p);

               bufferCanvas.drawRoundRect(tmpRect, cornerRadius - p, cornerRadius - p, grid[i][j] == -1 ? gridLinePaint : tilePaint);   
            }
            else
            {
               if (grid[i][j] > -1)
               {
                  Point center = hexCells[i][j];

                  Path path = CanvasHelper.createPolygonPath(center.x, center.y, cellSize / 2, true);
                  
                  bufferCanvas.drawPath(path, tilePaint);
               }
            }
         }
      }
      
   /**
    * Draws the number of a positive tile centred in its cell at the given alpha, then restores
    * full alpha, since each paint is shared by every tile of that text size. The text is dark for
    * 2 and 4 and light above.
    */
   private synchronized void drawTileValue(int i, int j, int alpha)
   {
      int value = grid[i][j];
      int scaleIndex = log2(value);
      
      float centerX, centerY;
      
      if (mode.hexagonal)
      {
         centerX = hexCells[i][j].x;
         centerY = hexCells[i][j].y;
      }
      else
      {
         centerX = cellRects[i][j].centerX();
         centerY = cellRects[i][j].centerY();
      }

      if (value > 0)
      {
         tilePaints[scaleIndex].setColor(grid[i][j] <= 4 ? 0xff766D64 : 0xffF9F7F3);
         tilePaints[scaleIndex].setAlpha(alpha);
         bufferCanvas.drawText("" + value, centerX, centerY + tileTextOffsets[scaleIndex],tilePaints[scaleIndex]);
         tilePaints[scaleIndex].setAlpha(255);
      }
   }
   
   /**
    * Draws only the undo button, at the given alpha, onto another canvas when undo is enabled.
    */
   public synchronized void drawUndoButton(Canvas canvas, int alpha)
   {
      if (undoEnabled)
      {
         alphaPaint.setAlpha(alpha);
         undoButton.draw(canvas, 0, 0, alphaPaint);
      }
   }
   
   /**
    * On the first call after endScreenShown is cleared, this only snapshots the current frame.
    * Later calls redraw that snapshot plus the effect layer, then hand goal or game-over tasks to
    * the listener once the board is idle. Each task unlocks input and clears endScreenShown, so
    * the next end screen takes a new snapshot.
    */
   public synchronized void drawEndFrame(double timeDelta, Bitmap bufferBitmap)
   {
      if (!endScreenShown)
      {
         endScreenShown = true;
         endElapsed = 0;

         this.endBoardCache = new BitmapSnapshot();
         endBoardCache.cloneBitmap(bufferBitmap);
      }
      else
      {
         endBoardCache.drawCloneTo(bufferBitmap);
         endElapsed += timeDelta;

         effectAnimation.update(timeDelta, bufferCanvas);

         // The goal screen is offered only while pendingGoalScreen is set and play has not
         // continued past the goal.
         if (pendingGoalScreen && boardIdle)
            if (!continueAfterGoalAchieved)
               listener.onGoalReached(new Task()
               {
                  public void run()
                  {
                     continueAfterGoalAchieved = true;
                     inputLocked = false;
                     boardIdle = false;
                     endScreenShown = false;
                  }
               });
            
         if (this.isGameOver() && this.boardIdle)
         {
            // The first task undoes the last move and tells the player so.
            listener.onGameOver(new TimedCallbackQueue.TimedCallback()
            {
               public void run()
               {
                  overlayCache.invalidate();
                  undo(1);
                  messageBanner.show("Last move has been undone.", 1.5);
                  inputLocked = false;
                  boardIdle = false;
                  endScreenShown = false;
               }
            }, new TimedCallbackQueue.TimedCallback()
            {
               public void run()
               {
                  // The second task undoes the last move, then requests a rewarded ad on the UI
                  // thread; the reward undoes four more moves, five in all.
                  overlayCache.invalidate();
                  undo(1);
                  inputLocked = false;
                  boardIdle = false;
                  endScreenShown = false;
                  
                  AbGActivity.getInstance().getActivity().runOnUiThread(new Runnable()
                  {
                     public void run()
                     {
                        AbGActivity.getInstance().showRewardedAd(new Callback()
                        {
                           public void run()
                           {
                              // With undo enabled, undo would otherwise just show its banner,
                              // since the undo just made relocked it.
                              undoLocked = false;
                              undo(4);
                              messageBanner.show("Last 5 moves have been undone.", 3.5);
                           }
                        }); 
                     }
                  });
               }
            });
         }
      }
   }
   
   // integer log2, 0 for values up to 1
   private int log2(int value)
   {
      int i = 0;

      // For example, 2048 shifts eleven times down to 1, giving 11; 0 and -1 give 0.
      while (value > 1)
      {
         value >>= 1;
         i++;
      }

      return i;
   }

   /**
    * Formats whole seconds as m:ss, or as h:mm:ss from one hour on, with hours wrapping at 24. For
    * example, 125 gives 2:05 and 3725 gives 1:02:05.
    */
   private String formatTime(long secondsTotal)
   {
      long seconds = secondsTotal % 60;
      long minutes = (secondsTotal / 60) % 60;
      long hours = (secondsTotal / 60 / 60) % 24;

      return hours == 0 ? String.format("%d:%02d", minutes, seconds) : String.format("%d:%02d:%02d", hours, minutes, seconds);
   }

   public synchronized boolean isPaused()
   {
      return false;
   }

   public int getScore()
   {
      return score;
   }
   
   /**
    * Zero before the first move; for example, 2 undos over 40 moves gives 0.05.
    */
   public float getUndoRatio()
   {
      return moveCount == 0 ? 0.0f : undoCount / (float) moveCount;
   }

   public float getAutoMoveRatio()
   {
      return moveCount == 0 ? 0.0f : autoMoveCount / (float) moveCount;
   }
   
   // database saving stuff
   public String toJson()
   {
      // Saves the mode name, score, continue flag, current wall-clock time in milliseconds,
      // elapsed play time, and the grid flattened in i * gridSize + j order, which restoreState
      // reads back. On a JSONException the error is reported and whatever was put so far is
      // returned.
      JSONObject object = new JSONObject();

      try
      {
         object.put("playMode", mode.name());
         object.put("score", score);
         object.put("continueAfterGoalAchieved", continueAfterGoalAchieved);
         object.put("time", System.currentTimeMillis());
         object.put("timeSinceStarted", elapsedTime);

         JSONArray jsonArray = new JSONArray();
         for (int i = 0; i < gridSize; i++)
            for (int j = 0; j < gridSize; j++)
            {
               jsonArray.put(grid[i][j]);
            }

         object.put("arrayValues", jsonArray);
      }
      catch (JSONException e)
      {
         AnalyticsTools.reportExceptionSafely(AbGActivity.getInstance(), e, false);
      }

      return object.toString();
   }

   // returns true if we parsed it and stored it all
   public boolean restoreState(final String json, String hash)
   {
      // verify the hash before parsing
      if (json != null && !json.isEmpty() && hash.equals(AppUtils.hashToString(json)))
      {
         // Accepts the JSON only if the hash argument equals AppUtils.hashToString of it, the mode
         // matches, the save is at most 10 × 24 × 3600 × 1000 = 864,000,000 ms old, which fits in
         // an int, and the score is at least 52. It then overwrites score, the continue flag,
         // elapsed time and the whole grid, raising maxTile to the largest value read. On a
         // JSONException it returns false, and values assigned before the failing read keep their
         // new values.
         JSONObject object;
         try
         {
            object = new JSONObject(json);

            // if we're playing but different game size
            if (!mode.name().equals(object.getString("playMode")))
               return false;

            // or current time is stamp plus 10 days
            if (System.currentTimeMillis() > object.getLong("time") + 10 * 24 * 3600 * 1000)
               return false;

            final int MINIMUM_RESTORATION_SCORE = 52;
            if (object.getInt("score") < MINIMUM_RESTORATION_SCORE)
               return false;
            else
               score = object.getInt("score");
            
            continueAfterGoalAchieved = object.getBoolean("continueAfterGoalAchieved");
            elapsedTime = object.getDouble("timeSinceStarted");

            final JSONArray jsonArray = object.getJSONArray("arrayValues");
            for (int i = 0; i < gridSize; i++)
               for (int j = 0; j < gridSize; j++)
               {
                  // Same flattened order as toJson.
                  grid[i][j] = jsonArray.getInt(i * gridSize + j);
                  // restore the max tile value
                  if (grid[i][j] > maxTile)
                     maxTile = grid[i][j];
               }
         }
         catch (JSONException e)
         {
            return false;
         }
      }
      else
         return false;
      
      overlayCache.invalidate();
      return true;
   }

   /**
    * Ordinals index swipeCounts and the auto move icon arrays; square modes use only the first
    * four.
    */
   private enum SwipeDirection
   {
      RIGHT,
      LEFT,
      UP,
      DOWN,
      UP_LEFT,
      DOWN_RIGHT;

      /**
       * Pairs each direction with its reverse; UP_LEFT reaches the default branch and maps to
       * DOWN_RIGHT.
       */
      public SwipeDirection opposite()
      {
         SwipeDirection direction;
         switch (this)
         {
            case DOWN:
               direction = UP;
               break;
            case UP:
               direction = DOWN;
               break;
            case LEFT:
               direction = RIGHT;
               break;
            case RIGHT:
               direction = LEFT;
               break;
            case DOWN_RIGHT:
               direction = UP_LEFT;
               break;
            default:
               direction = DOWN_RIGHT;
               break;
         }
         return direction;
      }
   }
}
