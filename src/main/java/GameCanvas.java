import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable {

    private int screenWidth;
    private int screenHeight;
    private Image backBuffer;
    private Image background;
    private Graphics bufferGraphics;
    private Font font;
    private static int gameWidth;
    private static int gameHeight;
    private static int boardOffsetX;
    public int score;
    public int state;
    private boolean needsRepaint;

    public static boolean sfxEnabled;
    public static boolean vibrateEnabled;
    public static boolean lowPowerDevice;

    private boolean leftHeld;
    private boolean rightHeld;
    private boolean rotateHeld;
    private boolean fastDropHeld;
    private boolean swapHeld;
    private boolean paused;
    private int stateBeforePause;

    private Form highScoreForm;
    private TextField nameField;

    private HighScores highScores;
    private int scrollY;
    private Image highScoreImage;
    private int explodeRow;
    private static int cellWidth;
    private static int cellHeight;
    private static int spriteSize;
    public byte[][] grid;
    private byte[][] visited;
    private int matchColor;
    public static int requiredLoads = 5;
    public static int loadedCount = 0;
    public static int columns;
    public static int rows;
    private boolean spawnPending;
    private Piece[] activePieces;
    private static int colorCount;
    private int fallSpeed;
    private int speedStep;
    private int bottomLimit;
    private Thread gameThread;
    private long elapsedTime;
    private FallingPiece[] fallingPieces;
    private static Random random;
    public int level;
    public int rowsThisLevel;
    private static int[] levelRows = {2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
    private Cell[] cellPool = new Cell[50];
    private CellStack cellStack = new CellStack(cellPool);
    private Cell currentCell;
    private Image ballsImage;
    private Image splashImage;
    private Image explodeImage;
    private int explodeFrame;
    private int explodeStep;
    public boolean gameOver;
    private int fallOffset;
    private int targetCol;
    private int targetRow;
    private int tick;
    private long lastTick;
    private int cellCol;
    private int cellRow;
    private BubblesII midlet;
    private int animFrame = 0;
    public boolean debugOverlay = false;
    private int visibleRows;
    public static int pieceShape;
    private boolean pendingClear;
    private int dropCounter;
    public static int riseMode;
    private int chainCount;
    private int floorY;
    private boolean fallStarted;
    public int pieceCount;
    private int pieceLeft;
    private int rotateIndex;

    public GameCanvas(BubblesII midlet) {

        this.midlet = midlet;
        System.gc();

        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        cellWidth = 16;
        cellHeight = 16;
        spriteSize = 16;
        gameWidth = this.screenWidth;
        gameHeight = this.screenHeight;
        
        try {
            splashImage = Image.createImage("/7650/splash.png");
        } catch(Exception e) {
            System.out.println("error in loading splash image:" + e);
        }
        // The splash state runs until the loop has started the midlet's initialisation.
        state = 19;
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Nearest-neighbour scaling in 16.16 fixed point, done in two passes: columns first, then
     * rows. An image that already covers the target in both directions is returned unscaled.
     */
    private static Image scaleTile(Image source, int targetWidth, int targetHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        try {
            if(sourceWidth >= targetWidth && sourceHeight >= targetHeight) {
                return source;
            }
            Image widened = Image.createImage(targetWidth, sourceHeight);
            Graphics widenedGraphics = widened.getGraphics();
            // Example: source width 100 and target 176 give stepX = 6553600 / 176 = 37236, about
            // 0.568 source pixels per target pixel. Starting at half a step samples each target
            // column at its centre.
            int stepX = (sourceWidth << 16) / targetWidth;
            int accumulatedX = stepX / 2;
            for(int column = 0; column < targetWidth; column++) {
                widenedGraphics.setClip(column, 0, 1, sourceHeight);
                // Clipping to one column and offsetting the whole image by the source index places
                // source column (accumulatedX >> 16) at target column.
                widenedGraphics.drawImage(source, column - (accumulatedX >> 16), 0, Graphics.TOP | Graphics.LEFT);
                accumulatedX += stepX;
            }
            source = null;
            Image scaled = Image.createImage(targetWidth, targetHeight);
            Graphics scaledGraphics = scaled.getGraphics();
            int stepY = (sourceHeight << 16) / targetHeight;
            int accumulatedY = stepY / 2;
            for(int row = 0; row < targetHeight; row++) {
                scaledGraphics.setClip(0, row, targetWidth, 1);
                scaledGraphics.drawImage(widened, 0, row - (accumulatedY >> 16), Graphics.TOP | Graphics.LEFT);
                accumulatedY += stepY;
            }
            return scaled;
        } catch(Exception exception) {
            return source;
        }
    }

    public final void initScreen() {
        try {
            long freeMemory = Runtime.getRuntime().freeMemory();
            // Scaling is attempted only if free memory exceeds four bytes per game pixel. Example:
            // 176x208 needs more than 146432 bytes. Otherwise the background stays at its own
            // size, anchored at 0,0.
            if(freeMemory > (gameWidth * gameHeight) << 2) {
                this.background = scaleTile(Image.createImage("/7650/background.png"), gameWidth, gameHeight);
            } else {
                this.background = Image.createImage("/7650/background.png");
            }
            // Each counted load advances the splash progress bar toward requiredLoads.
            loadedCount++;
            requestRepaint();
        } catch(Exception exception) {
        }

        gameWidth = this.screenWidth;
        gameHeight = this.screenHeight;
        backBuffer = Image.createImage(gameWidth, gameHeight);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        bufferGraphics.setFont(font);
        floorY = gameHeight - cellHeight;
        // Board geometry is set by 16-pixel cells. Example: 176x208 gives 11 columns and 13
        // visible rows. One extra row (index 13) lies just below the screen and serves as the
        // game-over row.
        columns = gameWidth / cellWidth;
        visibleRows = gameHeight / cellHeight;
        rows = visibleRows + 1;
        highScoreForm = new Form("New High Score");
        // At most 3 characters, any input allowed.
        nameField = new TextField("Your name (max. 3 char):", null, 3, TextField.ANY);
        highScoreForm.append(nameField);
        highScoreForm.setCommandListener(midlet);
    }

    public final void loadImages() {
        random = new Random();
        new Startup();
        GameCanvas canvas = this;
        try {
            System.gc();
            canvas.ballsImage = Image.createImage("/7650/balls.png");
            loadedCount++;
            canvas.requestRepaint();
            canvas.explodeImage = Image.createImage("/7650/bexplode.png");
            loadedCount++;
            canvas.requestRepaint();
        } catch(Exception exception) {
        }

        // Centres the board. Example: width 180 with 11 columns gives (180 - 176) / 2 = 2.
        boardOffsetX = (gameWidth - (columns * cellWidth)) / 2;
        tick = 0;
        // Both arrays get one spare column and row beyond the playable area. inBounds excludes
        // them, but collapseGaps reads the spare row.
        grid = new byte[columns + 1][rows + 1];
        visited = new byte[columns + 1][rows + 1];
    }

    public final void resetGame() {
        try {
            // -15 pixels. State 3 uses it to compute the game-over row.
            fallOffset = -(spriteSize - 1);
            fallSpeed = 3;
            bottomLimit = gameHeight - 9;
            leftHeld = false;
            rightHeld = false;
            rotateHeld = false;
            fallStarted = false;
            fastDropHeld = false;
            debugOverlay = false;
            gameOver = false;
            score = 0;
            chainCount = 0;
            // A far-negative sentinel, so no real cell matches before the first landing.
            targetCol = targetRow = -(gameWidth * gameHeight);
            paused = false;
            pendingClear = false;
            dropCounter = 0;
            spawnPending = false;
            fallingPieces = null;
            // Includes the spare column and row, which must read -1.
            for(int column = 0; column <= columns; column++) {
                for(int row = 0; row <= rows; row++) {
                    grid[column][row] = -1;
                }
            }
            level = 0;
            fallStarted = false;
            clearScreen();
            activePieces = new Piece[4];
            spawnPieces();
            drawActivePieces();
            drawLevelNumber();
            // Set sizes match startLevel: pairs 2, trios 3, squares 4.
            if(pieceShape == 0) {
                pieceLeft = pieceCount = pieceShape + 2;
            } else if(pieceShape == 1) {
                pieceLeft = 3;
                pieceCount = 3;
            } else if(pieceShape == 2) {
                pieceLeft = 4;
                pieceCount = 4;
            }
            rotateIndex = 0;
            elapsedTime = System.currentTimeMillis();
        } catch(Exception exception) {
        }
    }

    /**
     * Game loop driven by state. 19 is splash and loading, 0 is idle, 1 waits for a launch, 2
     * moves pieces, 3 animates explosions, 5 is game over, 7 and 8 pause and resume, 9 to 12
     * handle level changes, 14 spawns a set, 16 restarts a level, 18 scrolls high scores.
     */
    public final void run() {
        System.gc();
        long lastTime = System.currentTimeMillis();
        try {
            while(true) {
                tick = tick + 1;

                switch(state) {
                case 19:
                    if(!midlet.started) {
                        midlet.initialize();
                    }
                    sleep(200L);
                    requestRepaint();
                    break;

                case 0:
                    sleep(500L);
                    break;

                case 1:
                    if(!gameOver) {
                        // Busy-wait frame pacing: 60 ms on low-power devices, 80 ms otherwise.
                        if(lowPowerDevice) {
                            while(System.currentTimeMillis() - lastTime < 60L);
                        } else {
                            while(System.currentTimeMillis() - lastTime < 80L);
                        }
                        lastTime = System.currentTimeMillis();
                        applyInput();
                        // In rise mode 1 the set launches at once without waiting for input.
                        if(riseMode == 1 && !fallStarted) {
                            fallStarted = true;
                            startFalling();
                        }
                        requestRepaint();
                    } else {
                        state = 17;
                    }
                    break;

                case 2:
                    applyInput();
                    if(lowPowerDevice) {
                        while(System.currentTimeMillis() - lastTime < 10L);
                    } else {
                        while(System.currentTimeMillis() - lastTime < 20L);
                    }
                    lastTime = System.currentTimeMillis();

                    // While no set is in flight, state 2 only paces and reads input.
                    if(fallingPieces == null) {
                        break;
                    }

                    boolean landed;
                    GameCanvas canvas = this;
                    int pieceIndex = 0;
                    while(true) {
                        if(pieceIndex < canvas.pieceCount) {
                            if(canvas.fallingPieces[pieceIndex].color == -1) {
                                pieceIndex++;
                                continue;
                            }
                            int pieceX = canvas.fallingPieces[pieceIndex].x;
                            // Pieces travel upward (y falls), so the landing probe looks 3 pixels
                            // ahead of the piece in the direction it moves.
                            int pieceFeetY = canvas.fallingPieces[pieceIndex].y - 3;
                            canvas.locateCell(pieceX, pieceFeetY);
                            //  check top: this piece reached the ceiling
                            if(pieceFeetY < 0) {
                                // occupy row 0 or row 1
                                if(canvas.grid[canvas.cellCol][0] != -1) {
                                    canvas.targetCol = canvas.cellCol;
                                    canvas.targetRow = 1;
                                } else {
                                    canvas.targetCol = canvas.cellCol;
                                    canvas.targetRow = 0;
                                }
                                canvas.grid[canvas.targetCol][canvas.targetRow] = (byte)canvas.fallingPieces[pieceIndex].color;
                                canvas.fallingPieces[pieceIndex].color = -1;
                                canvas.fallingPieces[pieceIndex].landed = true;
                                landed = true;
                                break;
                            }
                            // A probe outside the board counts as landed without settling any
                            // cell.
                            if(!inBounds(canvas.cellCol, canvas.cellRow)) {
                                landed = true;
                                break;
                            }
                            //  check collision with existing grid cell
                            if(canvas.grid[canvas.cellCol][canvas.cellRow] == -1) {
                                pieceIndex++;
                                continue;
                            }
                            // landed on top of a piece
                            int currentRow;
                            // The probe cell is occupied, so the piece settles in its own row. It
                            // goes one row lower if that row is taken, or two lower if the next
                            // one is taken as well. Example: y = 50 gives currentRow 3, and with
                            // rows 3 and 4 both full it lands in row 5.
                            currentRow = canvas.fallingPieces[pieceIndex].y / cellHeight;
                            if(canvas.grid[canvas.cellCol][currentRow] != -1) {
                                if(inBounds(canvas.cellCol, currentRow + 1)) {
                                    if(canvas.grid[canvas.cellCol][currentRow + 1] != -1) {
                                        canvas.targetCol = canvas.cellCol;
                                        canvas.targetRow = currentRow + 2;
                                    } else {
                                        canvas.targetCol = canvas.cellCol;
                                        canvas.targetRow = currentRow + 1;
                                    }
                                } else {
                                    canvas.targetCol = canvas.cellCol;
                                    canvas.targetRow = currentRow + 1;
                                }
                            } else {
                                canvas.targetCol = canvas.cellCol;
                                canvas.targetRow = currentRow;
                            }
                            canvas.grid[canvas.targetCol][canvas.targetRow] = (byte)canvas.fallingPieces[pieceIndex].color;
                            canvas.fallingPieces[pieceIndex].color = -1;
                            canvas.fallingPieces[pieceIndex].landed = true;
                            canvas.pieceLeft--;
                            landed = true;
                            break;
                        }
                        landed = false;
                        break;
                    }

                    if(!landed) {
                        canvas = this;
                        for(int index = 0; index < canvas.pieceCount; index++) {
                            FallingPiece piece = canvas.fallingPieces[index];
                            // Positions are kept in 1/256-pixel units. With speedStep 128 a piece
                            // rises half a pixel per frame, and with fast drop (640) 2.5 pixels.
                            piece.fixedY -= piece.speed;
                            piece.y = piece.fixedY / 256;
                            piece.x = piece.fixedX / 256;
                        }

                        // The ball animation advances every 14 ticks through frames 0 to 3.
                        if(tick % 14 == 0) {
                            animFrame++;
                            if(animFrame >= 4) {
                                animFrame = 0;
                            }
                            requestRepaint();
                        }
                    } else {
                        if(targetRow < 0) {
                            targetRow = 0;
                        }
                        // A settled cell past the last visible row means the column is full, so
                        // the game ends.
                        if(targetRow > visibleRows) {
                            state = 5;
                            break;
                        }
                        elapsedTime += System.currentTimeMillis() - lastTick;
                        redrawBoard();
                        requestRepaint();
                        cellStack.size = 0;
                        canvas = this;
                        cellStack.size = 0;
                        for(int col = 0; col < columns; col++) {
                            for(int row = 0; row < rows; row++) {
                                canvas.visited[col][row] = -1;
                            }
                        }
                        // find matching color cluster
                        canvas.matchColor = canvas.grid[canvas.targetCol][canvas.targetRow];
                        // Every still-flying piece of the landed colour is written into the grid
                        // at its current cell before the flood fill. This lets pieces that are
                        // side by side count toward the same cluster.
                        for(int index = 0; index < canvas.pieceCount; index++) {
                            if(canvas.fallingPieces[index].color == canvas.grid[canvas.targetCol][canvas.targetRow]) {
                                canvas.locateCell(canvas.fallingPieces[index].x, canvas.fallingPieces[index].y);
                                canvas.grid[canvas.cellCol][canvas.cellRow] = (byte)canvas.fallingPieces[index].color;
                            }
                        }

                        // A cluster needs at least 3 connected cells. Below that, the provisional
                        // cells written just above are removed again, except the landed one.
                        // cellStack is emptied, so state 3 skips the animation.
                        if(canvas.countConnected(canvas.targetCol, canvas.targetRow) < 3) {
                            canvas.cellStack.size = 0;
                            for(int index = 0; index < canvas.pieceCount; index++) {
                                canvas.locateCell(canvas.fallingPieces[index].x, canvas.fallingPieces[index].y);
                                if(!canvas.fallingPieces[index].landed && inBounds(canvas.cellCol, canvas.cellRow) && (canvas.cellCol != canvas.targetCol || canvas.cellRow != canvas.targetRow) && canvas.grid[canvas.cellCol][canvas.cellRow] == canvas.grid[canvas.targetCol][canvas.targetRow]) {
                                    canvas.fallingPieces[index].landed = false;
                                    canvas.grid[canvas.cellCol][canvas.cellRow] = -1;
                                }
                            }

                        } else {
                            // The colour index doubles as the sprite row in the explosion sheet. A
                            // flying piece whose cell is in the recorded cluster is used up with
                            // it; otherwise its provisional grid entry is removed.
                            canvas.explodeRow = canvas.grid[canvas.targetCol][canvas.targetRow];
                            for(int index = 0; index < canvas.pieceCount; index++) {
                                canvas.locateCell(canvas.fallingPieces[index].x, canvas.fallingPieces[index].y);
                                if(canvas.fallingPieces[index].landed || canvas.fallingPieces[index].color != canvas.grid[canvas.targetCol][canvas.targetRow] || !inBounds(canvas.cellCol, canvas.cellRow)) {
                                    continue;
                                }
                                boolean inActive = false;
                                canvas.cellStack.rewind();
                                if((canvas.currentCell = canvas.cellStack.pop()) != null) {
                                    do {
                                        if(inBounds(canvas.currentCell.col, canvas.currentCell.row)) {
                                            if(canvas.currentCell.col == canvas.cellCol && canvas.currentCell.row == canvas.cellRow) {
                                                inActive = true;
                                            }
                                        }
                                    } while((canvas.currentCell = canvas.cellStack.pop()) != null);
                                }
                                if(inActive) {
                                    canvas.fallingPieces[index].landed = true;
                                    canvas.fallingPieces[index].color = -1;
                                } else {
                                    canvas.fallingPieces[index].landed = false;
                                    canvas.grid[canvas.cellCol][canvas.cellRow] = -1;
                                }
                            }
                        }
                        explodeFrame = 0;
                        explodeStep = 1;
                        state = 3;
                    }
                    break;

                case 3:
                    if(cellStack.size > 0) {
                        pendingClear = true;
                        cellStack.rewind();

                        if((currentCell = cellStack.pop()) != null) {
                            do {
                                int col;
                                int row;
                                if(inBounds(currentCell.col, currentCell.row)) {
                                    grid[currentCell.col][currentCell.row] = -1;
                                }
                                col = currentCell.col;
                                row = currentCell.row;

                                if(explodeFrame >= 0) {
                                    int px = boardOffsetX + col * cellWidth;
                                    int py = row * cellHeight;
                                    fillBackdrop(px, py, cellWidth, cellHeight);
                                    bufferGraphics.setClip(px, py, cellWidth, cellHeight);
                                    // Explosion sheet layout: the frame selects the column and the
                                    // colour selects the row. Each cell is cellWidth+1 by
                                    // cellHeight+1 to allow a 1-pixel gutter, and the clip exposes
                                    // exactly one cell.
                                    bufferGraphics.drawImage(explodeImage, px - explodeFrame * (cellWidth + 1), py - explodeRow * (cellHeight + 1), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    int px = boardOffsetX + col * cellWidth;
                                    int py = row * cellHeight;
                                    fillBackdrop(px, py, cellWidth, cellHeight);
                                }
                            } while((currentCell = cellStack.pop()) != null);
                        }

                        // explodeFrame runs 0,1,2,3,4, turns at 5, and runs 4,3,2,1,0 before
                        // reaching -1. At -1 the cells are only wiped, then scored and collapsed.
                        // Score per cell is 5 + level - 1; for example level 2 with 4 cells gives
                        // 6 * 4 = 24.
                        if(explodeFrame == -1) {
                            // The score reads cellStack.size after the walk above, so the walk
                            // must leave size intact until it is cleared on the next line.
                            score += (5 + level - 1) * cellStack.size;
                            chainCount = 0;
                            cellStack.size = 0;
                            drawLevelNumber();
                            requestRepaint();
                            collapseGaps();
                            canvas = this;
                            canvas.fillBackdrop(0, 0, boardOffsetX + (columns * cellWidth), rows * cellHeight);
                            canvas.redrawBoard();
                            requestRepaint();
                        } else {
                            canvas = this;
                            canvas.explodeFrame = canvas.explodeFrame + canvas.explodeStep;
                            if(canvas.explodeFrame >= 5) {
                                canvas.explodeStep = -canvas.explodeStep;
                                canvas.explodeFrame = canvas.explodeFrame + canvas.explodeStep;
                            }
                            requestRepaint();
                        }
                    } else {
                        // explosion finished, check for more falling pieces
                        boolean anyFalling = false;
                        // Any piece still coloured is still flying, so play returns to state 2
                        // before the next set spawns.
                        for(int index = 0; index < pieceCount; index++) {
                            if(fallingPieces[index].color != -1) {
                                anyFalling = true;
                            }
                        }
                        if(anyFalling) {
                            state = 2;
                        } else {
                            fallStarted = false;
                            // An empty board completes the level; otherwise a new set spawns.
                            if(isBoardEmpty()) {
                                state = 9;
                            } else {
                                state = 14;
                            }

                            // In rise mode 0, after every second set of pieces that caused no
                            // explosion, the whole board moves one row away from row 0 and row 0
                            // gets new colours. pendingClear marks that an explosion happened
                            // since the last check.
                            if(riseMode == 0 && state == 14) {
                                if(!pendingClear) {
                                    dropCounter++;
                                    if(dropCounter >= 2) {
                                        dropCounter = 0;
                                        canvas = this;
                                        // The game-over row is computed from floorY and
                                        // fallOffset. Example: height 208, floorY 192, fallOffset
                                        // -15 gives (192 + 15) / 16 + 1 = 13, which equals
                                        // visibleRows. Any cell there ends the game before the
                                        // shift.
                                        int bottomRow = (floorY - canvas.fallOffset) / cellHeight + 1;
                                        for(int column = 0; column < columns; column++) {
                                            if(canvas.grid[column][bottomRow] != -1) {
                                                canvas.state = 5;
                                            }
                                        }
                                        if(canvas.state != 5) {
                                            // Copying from row rows-2 downward moves each row one
                                            // step without overwriting a row before it is copied.
                                            for(int row = rows - 2; row >= 0; row--) {
                                                for(int column = 0; column < columns; column++) {
                                                    canvas.grid[column][row + 1] = canvas.grid[column][row];
                                                }
                                            }
                                            // Example: width 176 gives 176 / 16 = 11 new cells in
                                            // row 0, one a column.
                                            int count = gameWidth / cellHeight;
                                            for(int i = 0; i < count; i++) {
                                                canvas.grid[i][0] = (byte)canvas.pickColor();
                                            }
                                            canvas.redrawBoard();
                                        }
                                        requestRepaint();
                                        pendingClear = false;
                                    }
                                } else {
                                    dropCounter = 0;
                                    pendingClear = false;
                                }
                            }
                            fallingPieces = null;
                        }
                        drawLevelNumber();
                    }
                    break;

                case 4:
                    if(cellStack.size != 0) {
                        cellStack.rewind();
                        // Clears the recorded cells at once, with no animation, at 7 + level - 1
                        // points per cell.
                        score += (7 + level - 1) * cellStack.size;
                        if((currentCell = cellStack.pop()) != null) {
                            do {
                                if(inBounds(currentCell.col, currentCell.row)) {
                                    grid[currentCell.col][currentCell.row] = -1;
                                }
                            } while((currentCell = cellStack.pop()) != null);
                        }
                        cellStack.size = 0;
                        drawLevelNumber();
                        drawScore();
                        requestRepaint();
                        collapseGaps();
                    } else {
                        drawScore();
                        if(isBoardEmpty()) {
                            state = 9;
                        } else {
                            state = 14;
                        }
                    }
                    break;

                case 5:
                    bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
                    int boxWidth = (gameWidth * 3) / 4;
                    int boxHeight = font.getHeight() * 5;
                    int boxX = (gameWidth - boxWidth) / 2;
                    int boxY = (gameHeight - boxHeight) / 2;
                    bufferGraphics.drawRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
                    bufferGraphics.setColor(16579836);
                    bufferGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                    bufferGraphics.setColor(0);
                    bufferGraphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    bufferGraphics.setColor(0);
                    String gameOverText = "Game Over";
                    bufferGraphics.drawString(gameOverText, (gameWidth - font.stringWidth(gameOverText)) / 2, boxY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    String scoreText = "score:" + String.valueOf(score);
                    bufferGraphics.drawString(scoreText, (gameWidth - font.stringWidth(scoreText)) / 2, boxY + 3 + 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    removeCommand(midlet.saveCommand);
                    // State 0 is set before the pause, so the loop idles and keys are ignored
                    // while the box shows.
                    state = 0;
                    requestRepaint();
                    sleep(3000L);
                    midlet.resetMainMenu();

                    if(highScores == null) {
                        highScores = new HighScores();
                    }
                    if(highScores.qualifies(score)) {
                        removeCommand(midlet.saveCommand);
                        midlet.display.setCurrent(highScoreForm);
                        highScoreForm.addCommand(midlet.resumeCommand);
                    } else {
                        state = 0;
                    }
                    break;

                case 6:
                case 13:
                case 15:
                default:
                    break;

                case 7:
                    bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
                    // The image is drawn once and state goes to 0, so the overlay stays until
                    // resume.
                    Image pausedImage = Image.createImage("/7650/paused.png");
                    bufferGraphics.drawImage(pausedImage, (gameWidth - pausedImage.getWidth()) / 2, (gameHeight - pausedImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    requestRepaint();
                    state = 0;
                    break;

                case 8:
                    clearScreen();
                    redrawBoard();
                    drawLevelNumber();
                    requestRepaint();
                    // Resume redraws the whole buffer, then continues in the state saved at pause.
                    state = stateBeforePause;
                    break;

                case 9:
                    clearScreen();
                    int levelBoxWidth = (gameWidth * 3) / 4;
                    int levelBoxHeight = font.getHeight() * 7;
                    int levelBoxX = (gameWidth - levelBoxWidth) / 2;
                    int levelBoxY = (gameHeight - levelBoxHeight) / 2;
                    bufferGraphics.drawRect(levelBoxX + 1, levelBoxY + 1, levelBoxWidth, levelBoxHeight);
                    bufferGraphics.setColor(16579836);
                    bufferGraphics.fillRect(levelBoxX, levelBoxY, levelBoxWidth, levelBoxHeight);
                    bufferGraphics.setColor(0);
                    bufferGraphics.drawRect(levelBoxX, levelBoxY, levelBoxWidth, levelBoxHeight);
                    bufferGraphics.setColor(0);
                    String levelText = "Level:" + String.valueOf(level);
                    bufferGraphics.drawString(levelText, (gameWidth - font.stringWidth(levelText)) / 2, levelBoxY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    String completedText = "Completed";
                    bufferGraphics.drawString(completedText, (gameWidth - font.stringWidth(completedText)) / 2, levelBoxY + 3 + 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    String levelScoreText = "Score:" + String.valueOf(score);
                    bufferGraphics.drawString(levelScoreText, (gameWidth - font.stringWidth(levelScoreText)) / 2, levelBoxY + 3 + 5 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.setColor(16579836);
                    requestRepaint();
                    sleep(3000L);
                    clearScreen();
                    requestRepaint();
                    // A pause or End Game during the box has set another state, which stays.
                    if(state == 9) {
                        state = 10;
                    }
                    break;

                // The level number rises before startLevel, because startLevel reads
                // levelRows[level].
                case 10:
                    level++;
                    startLevel();
                    midlet.gameStore.onLevelComplete();
                    fallOffset = -(spriteSize - 1);
                    state = 11;
                    break;

                case 11:
                    clearScreen();
                    bufferGraphics.setColor(0);
                    int levelStartBoxWidth = (gameWidth * 3) / 4;
                    int levelStartBoxHeight = font.getHeight() * 5;
                    int levelStartBoxX = (gameWidth - levelStartBoxWidth) / 2;
                    int levelStartBoxY = (gameHeight - levelStartBoxHeight) / 2;
                    bufferGraphics.drawRect(levelStartBoxX + 1, levelStartBoxY + 1, levelStartBoxWidth, levelStartBoxHeight);
                    bufferGraphics.setColor(16579836);
                    bufferGraphics.fillRect(levelStartBoxX, levelStartBoxY, levelStartBoxWidth, levelStartBoxHeight);
                    bufferGraphics.setColor(0);
                    bufferGraphics.drawRect(levelStartBoxX, levelStartBoxY, levelStartBoxWidth, levelStartBoxHeight);
                    bufferGraphics.setColor(0);
                    String levelStartText = "Level:" + String.valueOf(level);
                    bufferGraphics.drawString(levelStartText, (gameWidth - font.stringWidth(levelStartText)) / 2, levelStartBoxY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    String rowsText = "rows: " + String.valueOf(levelRows[level % levelRows.length]);
                    bufferGraphics.drawString(rowsText, (gameWidth - font.stringWidth(rowsText)) / 2, levelStartBoxY + 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);

                    bufferGraphics.setColor(16579836);
                    requestRepaint();
                    sleep(3000L);
                    clearScreen();
                    drawLevelNumber();
                    spawnPieces();
                    drawActivePieces();
                    redrawBoard();
                    requestRepaint();
                    if(state == 11) {
                        state = 1;
                    }
                    break;

                case 12:
                    level++;
                    startLevel();
                    clearScreen();
                    drawLevelNumber();
                    redrawBoard();
                    spawnPieces();
                    drawActivePieces();
                    requestRepaint();
                    state = 1;
                    break;

                case 14:
                    spawnPieces();
                    drawActivePieces();
                    lastTick = System.currentTimeMillis();
                    state = 1;
                    requestRepaint();
                    break;

                case 16:
                    startLevel();
                    clearScreen();
                    drawLevelNumber();
                    redrawBoard();
                    spawnPieces();
                    drawActivePieces();
                    requestRepaint();
                    state = 1;
                    break;

                case 18:
                    if(scrollY > 0) {
                        bufferGraphics.drawImage(highScoreImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
                        // The high-score image slides in from below, 3 pixels every 30 ms.
                        scrollY -= 3;
                        requestRepaint();
                        if(scrollY <= 0) {
                            state = 0;
                            midlet.resetMainMenu();
                        }
                    }
                    sleep(30L);
                    break;
                }
            }
        } catch(Exception exception) {
        }
    }

    private void drawLevelNumber() {
        drawScore();
        // The level is drawn as two zero-padded digits in the bottom-right corner.
        String levelText = padLeft(String.valueOf(level), 2);
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
        bufferGraphics.setColor(255);
        int levelLabelWidth = font.stringWidth(levelText);
        int levelLabelX = gameWidth - levelLabelWidth;
        int levelLabelY = gameHeight - font.getHeight();
        bufferGraphics.drawString(levelText, levelLabelX, levelLabelY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The piece shape cycles with level % 3: 1 gives pairs, 2 gives trios, 0 gives 2x2 squares.
     * Past its 24 entries, levelRows starts again from its first, here and in state 11.
     */
    private void startLevel() {
        rowsThisLevel = levelRows[level % levelRows.length];
        pieceShape = 1;
        pieceCount = 3;

        if(level % 3 == 1) {
            pieceShape = 0;
            pieceCount = 2;
            pieceLeft = 2;
        }
        if(level % 3 == 2) {
            pieceShape = 1;
            pieceCount = 3;
            pieceLeft = 3;
        }
        if(level % 3 == 0) {
            pieceShape = 2;
            pieceCount = 4;
            pieceLeft = 4;
        }
        rotateIndex = 0;
        // Example: level 7 gives 5 + 2 = 7 colours, or 8 in rise mode 0, never more than 9.
        if(!gameOver) {
            colorCount = 5 + level / 3;
        } else {
            colorCount = 2 + level / 3;
        }

        if(riseMode == 0) {
            colorCount++;
        }
        if(colorCount > 9) {
            colorCount = 9;
        }

        // 32 << 2 gives 128, the base speed in 1/256 pixels per frame.
        speedStep = 32;
        speedStep <<= 2;
        fallSpeed = speedStep;

        // State 16 keeps the current board. Other starts fill the first levelRows[level] rows with
        // random colours.
        if(state != 16) {
            int filledRows = rowsThisLevel;
            for(int row = 0; row < filledRows; row++) {
                for(int column = 0; column < columns; column++) {
                    int color = randomInt(0, colorCount);
                    grid[column][row] = (byte)color;
                }
            }
            rowsThisLevel -= filledRows;
        }
        fallStarted = false;
        fallingPieces = null;
    }

    private boolean isBoardEmpty() {
        for(int column = 0; column < columns; column++) {
            for(int row = 0; row < rows; row++) {
                if(grid[column][row] != -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The column rounds to the nearest cell by adding half a cell, and the row truncates. Example:
     * x 23 gives column 1, x 24 gives column 2; y 30 gives row 1.
     */
    private void locateCell(int pixelX, int pixelY) {
        cellRow = pixelY / cellHeight;
        cellCol = (pixelX + cellWidth / 2) / cellWidth;
    }

    /**
     * Recursive four-neighbour flood fill from (col,row) over cells equal to matchColor. It
     * returns the cluster size and records each cell in cellStack. Preconditions: visited reset to
     * -1 and matchColor set. Recursion depth can reach the cluster size.
     */
    private int countConnected(int col, int row) {
        if(inBounds(col, row) && visited[col][row] != 1) {
            if(grid[col][row] == matchColor) {
                visited[col][row] = 1;

                Cell cell = new Cell(col, row);

                // The pool holds 50 cells. Cells beyond that are still counted but not recorded,
                // so they are neither cleared nor scored.
                if(cellStack.size < cellStack.items.length) {
                    cellStack.items[cellStack.size++] = cell;
                }

                return 1 + countConnected(col - 1, row) + countConnected(col + 1, row) + countConnected(col, row - 1) + countConnected(col, row + 1);
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * The spare column and row are outside these bounds.
     */
    private static boolean inBounds(int col, int row) {
        if(col >= 0 && col < columns && row >= 0 && row < rows) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The board hangs from row 0, so gaps close toward row 0. Each empty cell pulls every cell
     * below it up one row, and passes repeat until a pass moves no occupied cell.
     */
    private void collapseGaps() {
        boolean changed = false;
        cellStack.size = 0;

        do {
            changed = false;
            for(int column = 0; column < columns; column++) {
                for(int row = rows - 1; row >= 0; row--) {
                    if(grid[column][row] == -1) {
                        // The read at writeIndex + 1 reaches index rows. That is the spare row
                        // sized in loadImages and set to -1 by resetGame, and it feeds empty cells
                        // into the last row.
                        for(int writeIndex = row; writeIndex < rows; writeIndex++) {
                            if(grid[column][writeIndex + 1] != -1) {
                                changed = true;
                            }
                            grid[column][writeIndex] = grid[column][writeIndex + 1];
                        }
                    }
                }
            }
        } while(changed);
    }

    public final void paint(Graphics graphics) {
        int splashX = 0;
        int splashY = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16579836);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int horizontalOffset = (screenWidth - gameWidth) / 2;
        int verticalOffset = (screenHeight - gameHeight) / 2;
        graphics.translate(horizontalOffset, verticalOffset);
        if(state == 19) {
            splashX = (gameWidth - splashImage.getWidth()) / 2;
            splashY = (gameHeight - splashImage.getHeight()) / 2;
            graphics.drawImage(splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);
            int progressX = getWidth() / 4;
            int progressY = getHeight() / 4;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImage, (gameWidth - splashImage.getWidth()) / 2, (gameHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

            if(requiredLoads > loadedCount) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(progressX, progressY * 3, progressX * 2, 6);
                graphics.setColor(0, 255, 0);
                // Example: a 176-wide screen gives progressX 44 and an 88-pixel bar; 2 of 5 loads
                // fill 35 pixels.
                graphics.fillRect(progressX, progressY * 3, (progressX * 2 * loadedCount) / requiredLoads, 6);
                graphics.setColor(252, 255, 0);
                graphics.drawRect(progressX, progressY * 3, progressX * 2, 6);
            }

            if(requiredLoads <= loadedCount) {
                graphics.setColor(16579836);
                Font promptFont;
                if(font != null) {
                    promptFont = font;
                } else {
                    promptFont = Font.getDefaultFont();
                }
                graphics.setFont(promptFont);
                graphics.setColor(0);
                String prompt = "Press any key";
                // The prompt blinks because it is drawn only on even ticks.
                if(tick % 2 == 0) {
                    graphics.drawString(prompt, (gameWidth - promptFont.stringWidth(prompt)) / 2, gameHeight / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            needsRepaint = false;
        } else {
            // The back buffer holds board, score and waiting pieces. Flying pieces are drawn over
            // it each paint and never enter the buffer.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(state == 1 || state == 2 || state == 4 || state == 3 || state == 17) {
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.setColor(0);
                graphics.drawLine(0, gameHeight, gameWidth, gameHeight);
            }

            if(state == 2 || state == 3) {
                // Ball sheet: animFrame picks the column and colour picks the row, each cell with
                // a 1-pixel gutter.
                for(int index = 0; index < pieceCount; index++) {
                    if(fallingPieces[index].color != -1) {
                        graphics.setClip(boardOffsetX + fallingPieces[index].x, fallingPieces[index].y, cellWidth, cellHeight);
                        graphics.drawImage(ballsImage, boardOffsetX + fallingPieces[index].x - animFrame * (cellWidth + 1), fallingPieces[index].y - fallingPieces[index].color * (cellHeight + 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            needsRepaint = false;
        }
    }

    /**
     * Out-of-board cells are never free.
     */
    private boolean isCellFree(int pixelX, int pixelY) {
        locateCell(pixelX, pixelY);
        if(inBounds(cellCol, cellRow) && grid[cellCol][cellRow] == -1) {
            return true;
        } else {
            return false;
        }
    }

    private void applyInput() {
        // Horizontal moves happen only on every 17th tick (cellWidth + 1), which limits the speed
        // while a key is held. A move also launches the set.
        if(tick % (cellWidth + 1) == 0) {
            if(leftHeld) {
                if(!fallStarted) {
                    fallStarted = true;
                    startFalling();
                }
                // 256 * cellWidth is one cell in fixed-point units.
                shiftPieces(-256 * cellWidth);
                for(int index = pieceCount - 1; index > 0; index--) {
                    if(fallingPieces[index].color != -1 && !fallingPieces[index].landed && !isCellFree(fallingPieces[index].x + cellWidth / 2, fallingPieces[index].y)) {
                        shiftPieces(256 * cellWidth);
                        index = 0;
                    }
                }
                return;
            }
            if(rightHeld) {
                if(!fallStarted) {
                    fallStarted = true;
                    startFalling();
                }
                shiftPieces(256 * cellWidth);
                for(int index = pieceCount - 1; index > 0; index--) {
                    if(fallingPieces[index].color != -1 && !isCellFree(fallingPieces[index].x - cellWidth / 2, fallingPieces[index].y)) {
                        shiftPieces(-256 * cellWidth);
                        index = 0;
                    }
                }
                return;
            }
        }
        if(fastDropHeld) {
            if(fallStarted) {
                for(int index = 0; index < pieceCount; index++) {
                    if(fallingPieces[index].color != -1) {
                        // Fast drop sets five times the base speed; if the set has not launched
                        // yet, the first press launches it.
                        fallingPieces[index].speed = 5 * speedStep;
                    }
                }
            } else {
                fallStarted = true;
                startFalling();
            }
        }
        if(rotateHeld) {
            GameCanvas canvas = this;
            // Rotation is allowed only while every piece of the set is still flying.
            if(fallingPieces != null && canvas.pieceLeft == canvas.pieceCount) {
                int rotateXPrimary = 0;
                int rotateYPrimary = 0;
                int rotateXSecondary = 0;
                int rotateYSecondary = 0;

                if(pieceShape == 0) { //pairs
                    if(canvas.fallingPieces != null) {
                        // Pairs: piece 0 steps diagonally around piece 1 through four offsets,
                        // advancing rotateIndex 0,1,2,3,0. If any piece then sits on an occupied
                        // or out-of-board cell, the move is undone and rotateIndex stepped back.
                        if(canvas.rotateIndex == 0) {
                            rotateXPrimary = 256 * cellWidth;
                            rotateYPrimary = -256 * cellHeight;
                            canvas.rotateIndex = 1;
                        } else if(canvas.rotateIndex == 1) {
                            rotateXPrimary = 256 * cellWidth;
                            rotateYPrimary = 256 * cellHeight;
                            canvas.rotateIndex = 2;
                        } else if(canvas.rotateIndex == 2) {
                            rotateXPrimary = -256 * cellWidth;
                            rotateYPrimary = 256 * cellHeight;
                            canvas.rotateIndex = 3;
                        } else if(canvas.rotateIndex == 3) {
                            rotateXPrimary = -256 * cellWidth;
                            rotateYPrimary = -256 * cellHeight;
                            canvas.rotateIndex = 0;
                        }
                        canvas.fallingPieces[0].move(rotateXPrimary, rotateYPrimary);
                        for(int index = 0; index < canvas.pieceCount; index++) {
                            if(!canvas.isCellFree(canvas.fallingPieces[index].x, canvas.fallingPieces[index].y)) {
                                canvas.fallingPieces[0].move(-rotateXPrimary, -rotateYPrimary);
                                canvas.fallingPieces[1].move(0, 0);
                                index = canvas.pieceCount;
                                canvas.rotateIndex--;
                                if(canvas.rotateIndex < 0) {
                                    canvas.rotateIndex = 3;
                                }
                            }
                        }
                    }
                } else if(pieceShape == 1) { //trios
                    if(canvas.fallingPieces != null) {
                        // Trios: pieces 0 and 2 move in opposite diagonals around piece 1, with
                        // rotateIndex going 0,3,2,1,0. A blocked rotation is undone, and the
                        // switch below moves the index one step forward to cancel it.
                        if(canvas.rotateIndex == 0) {
                            rotateXPrimary = 256 * cellWidth;
                            rotateYPrimary = -256 * cellHeight;
                            rotateXSecondary = -256 * cellWidth;
                            rotateYSecondary = 256 * cellHeight;
                            canvas.rotateIndex = 3;
                        } else if(canvas.rotateIndex == 3) {
                            rotateXPrimary = 256 * cellWidth;
                            rotateYPrimary = 256 * cellHeight;
                            rotateXSecondary = -256 * cellWidth;
                            rotateYSecondary = -256 * cellHeight;
                            canvas.rotateIndex = 2;
                        } else if(canvas.rotateIndex == 2) {
                            rotateXPrimary = -256 * cellWidth;
                            rotateYPrimary = 256 * cellHeight;
                            rotateXSecondary = 256 * cellWidth;
                            rotateYSecondary = -256 * cellHeight;
                            canvas.rotateIndex = 1;
                        } else if(canvas.rotateIndex == 1) {
                            rotateXPrimary = -256 * cellWidth;
                            rotateYPrimary = -256 * cellHeight;
                            rotateXSecondary = 256 * cellWidth;
                            rotateYSecondary = 256 * cellHeight;
                            canvas.rotateIndex = 0;
                        }
                        canvas.fallingPieces[0].move(rotateXPrimary, rotateYPrimary);
                        canvas.fallingPieces[2].move(rotateXSecondary, rotateYSecondary);
                        for(int index = 0; index < canvas.pieceCount; index++) {
                            if(!canvas.isCellFree(canvas.fallingPieces[index].x, canvas.fallingPieces[index].y)) {
                                canvas.fallingPieces[0].move(-rotateXPrimary, -rotateYPrimary);
                                canvas.fallingPieces[2].move(-rotateXSecondary, -rotateYSecondary);
                                index = canvas.pieceCount;
                                switch(canvas.rotateIndex) {
                                case 0:
                                    canvas.rotateIndex = 1;
                                    break;
                                case 1:
                                    canvas.rotateIndex = 2;
                                    break;
                                case 2:
                                    canvas.rotateIndex = 3;
                                    break;
                                case 3:
                                    canvas.rotateIndex = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Cleared here so that one key press gives one rotation.
            rotateHeld = false;
            return;
        }
        if(swapHeld) {
            GameCanvas canvas = this;
            if(!fallStarted) {
                // Colours shift one place toward index 0, and the first colour wraps to the last
                // piece. Before launch this changes the waiting set and redraws it; in flight it
                // happens only if no piece has landed.
                int color = canvas.activePieces[0].color;
                for(int index = 0; index < canvas.pieceCount - 1; index++) {
                    canvas.activePieces[index].color = canvas.activePieces[index + 1].color;
                }
                canvas.activePieces[canvas.pieceCount - 1].color = color;
                canvas.drawActivePieces();
            } else if(canvas.pieceCount > 0) {
                boolean allActive = true;
                for(int index = 0; index < canvas.pieceCount; index++) {
                    if(canvas.fallingPieces[index].color == -1) {
                        allActive = false;
                    }
                }
                if(allActive) {
                    int color = canvas.fallingPieces[0].color;
                    for(int index = 0; index < canvas.pieceCount - 1; index++) {
                        canvas.fallingPieces[index].color = canvas.fallingPieces[index + 1].color;
                    }
                    canvas.fallingPieces[canvas.pieceCount - 1].color = color;
                }
            }
            swapHeld = false;
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        // During the splash, any key continues only after all requiredLoads resources are counted.
        // The splash image is released afterwards.
        if(state == 19) {
            if(requiredLoads <= loadedCount) {
                midlet.display.setCurrent(midlet.mainMenu);
                state = 0;
                splashImage = null;
                System.gc();
            }
            return;
        }
        if(state == 5) {
            return;
        }
        if(state == 18 && scrollY > 0) {
            return;
        }
        if(keyCode == -6) {
            midlet.showMainMenu();
            return;
        }
        // Keys act while a state other than 0 is running, or while paused so that '0' can resume.
        if((state != 0 || paused) && state != 5) {
            switch(keyCode) {
            // Digit, '#' and '*' codes match their own cases. Any other code lands here and is
            // mapped through getGameAction.
            default:
                switch(getGameAction(keyCode)) {
                default:
                    return;

                case LEFT:
                    leftHeld = true;
                    return;

                case RIGHT:
                    rightHeld = true;
                    return;

                case UP:
                    fastDropHeld = true;
                    return;

                case FIRE:
                    swapHeld = true;
                    return;

                case DOWN:
                    rotateHeld = true;
                    return;
                }

            // '0' toggles pause and saves the running state for state 8 to restore.
            case KEY_NUM0:
                if(paused) {
                    state = 8;
                    paused = false;
                } else {
                    stateBeforePause = state;
                    state = 7;
                    paused = true;
                }
                return;

            case KEY_NUM1:
                redrawBoard();
                return;

            case KEY_NUM4:
                leftHeld = true;
                return;

            case KEY_NUM7:
                return;

            case KEY_NUM5:
                swapHeld = true;
                return;

            case KEY_NUM6:
                rightHeld = true;
                return;

            case KEY_NUM8:
                rotateHeld = true;
                return;

            case KEY_NUM9:
                return;

            case KEY_NUM2:
                fastDropHeld = true;
                return;

            case KEY_NUM3:
                return;

            case KEY_POUND:
                return;

            case KEY_STAR:
                debugOverlay = !debugOverlay;
                return;
            }
        } else {
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        switch(keyCode) {
        case KEY_NUM4:
            leftHeld = false;
            return;

        case KEY_NUM7:
            return;

        case KEY_NUM5:
            swapHeld = false;
            return;

        case KEY_NUM6:
            rightHeld = false;
            return;

        case KEY_NUM8:
            rotateHeld = false;
            return;

        case KEY_NUM9:
            return;

        case KEY_NUM2:
            fastDropHeld = false;
            return;

        // Keys without a digit case are released through their game action.
        default:
            switch(getGameAction(keyCode)) {
            default:
                break;

            case UP:
                fastDropHeld = false;
                break;

            case RIGHT:
                rightHeld = false;
                return;

            case DOWN:
                rotateHeld = false;
                return;

            case LEFT:
                leftHeld = false;
                return;

            case FIRE:
                swapHeld = false;
                break;
            }
            return;
        }
    }

    /**
     * Turns the waiting pieces into flying ones. Does nothing if a flight already exists. The
     * array always has 4 slots; only the first pieceCount are filled.
     */
    private void startFalling() {
        if(fallingPieces == null) {
            fallingPieces = new FallingPiece[4];
            for(int index = 0; index < pieceCount; index++) {
                fallingPieces[index] = new FallingPiece(activePieces[index].x, activePieces[index].y, fallSpeed, activePieces[index].color);
            }
            rotateIndex = 0;
            int blocked = 0;
            for(int index = 0; index < pieceCount; index++) {
                int col = fallingPieces[index].x / cellWidth;
                int row = fallingPieces[index].y / cellHeight;
                // The start cell uses x / cellWidth without the half-cell rounding of locateCell.
                // Any occupied start cell ends the game.
                if(grid[col][row] != -1) {
                    blocked = 1;
                }
            }
            if(blocked != 0) {
                state = 5;
            } else {
                state = 2;
                // Flying pieces are drawn straight onto the screen in paint, so their waiting
                // sprites are erased from the back buffer here.
                bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
                for(int index = 0; index < pieceCount; index++) {
                    fillBackdrop(fallingPieces[index].x, fallingPieces[index].y, cellWidth, cellHeight);
                }
            }
        }
    }

    private static int randomInt(int min, int max) {
        if(0 != max) {
            // The unsigned shift clears the sign bit, so the result lies in 0..max-1. A max of 0
            // gives 0.
            return (random.nextInt() >>> 1) % max;
        } else {
            return 0;
        }
    }

    /**
     * Example: ("7", 2) gives "07". Values already long enough are returned unchanged.
     */
    private static String padLeft(String value, int width) {
        if(value.length() < width) {
            while(value.length() < width) {
                value = "0" + value;
            }
            return value;
        } else {
            return value;
        }
    }

    private void drawScore() {
        String scoreText = padLeft(String.valueOf(score), 6);
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
        fillBackdrop(5, gameHeight - font.getHeight(), font.stringWidth(scoreText), font.getHeight());
        bufferGraphics.setColor(16711680);
        bufferGraphics.drawString(scoreText, 5, gameHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The clip is left at bottomLimit height for later drawing.
        bufferGraphics.setClip(0, 0, gameWidth, bottomLimit);
    }

    private void redrawBoard() {
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
        for(int row = 0; row < rows; row++) {
            for(int column = 0; column < columns; column++) {
                if(grid[column][row] != -1) {
                    if(pieceShape == 0 || pieceShape == 1 || pieceShape == 2) {
                        fillBackdrop(boardOffsetX + column * cellWidth, row * cellHeight, cellWidth, cellHeight);
                        bufferGraphics.setClip(boardOffsetX + column * cellWidth, row * cellHeight, cellWidth, cellHeight);
                        bufferGraphics.drawImage(ballsImage, boardOffsetX + column * cellWidth, row * cellHeight - grid[column][row] * (cellHeight + 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
    }

    private void clearScreen() {
        fillBackdrop(0, 0, gameWidth, gameHeight);
    }

    public final void requestRepaint() {
        needsRepaint = true;
        repaint();
    }

    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch(InterruptedException interruptedException) {
        }
    }

    /**
     * Example with 11 columns: columns / 2 = 5, so pairs start at x 80 and 96, trios at 64, 80 and
     * 96, and squares fill a 2x2 block in the last two visible rows.
     */
    private void spawnPieces() {
        pieceLeft = pieceCount;
        if(pieceShape == 0) {
            activePieces[0] = new Piece(cellWidth * (columns / 2), (visibleRows - 1) * cellHeight, pickColor());
            activePieces[1] = new Piece(cellWidth * (columns / 2) + cellWidth, (visibleRows - 1) * cellHeight, pickColor());
            return;
        }
        if(pieceShape == 1) {
            activePieces[0] = new Piece(cellWidth * (columns / 2) - cellWidth, (visibleRows - 1) * cellHeight, pickColor());
            activePieces[1] = new Piece(cellWidth * (columns / 2), (visibleRows - 1) * cellHeight, pickColor());
            activePieces[2] = new Piece(cellWidth * (columns / 2) + cellWidth, (visibleRows - 1) * cellHeight, pickColor());
            return;
        }
        if(pieceShape == 2) {
            activePieces[3] = new Piece(cellWidth * (columns / 2), (visibleRows - 2) * cellHeight, pickColor());
            activePieces[2] = new Piece(cellWidth * (columns / 2) + cellWidth, (visibleRows - 2) * cellHeight, pickColor());
            activePieces[1] = new Piece(cellWidth * (columns / 2) + cellWidth, (visibleRows - 1) * cellHeight, pickColor());
            activePieces[0] = new Piece(cellWidth * (columns / 2), (visibleRows - 1) * cellHeight, pickColor());
        }
    }

    /**
     * If row 0 is empty, any colour may come. Otherwise draws repeat until they hit a colour
     * present somewhere on the board.
     */
    private int pickColor() {
        int rowEmpty = 1;
        int column = 0;
        do {
            if(grid[column][0] != -1) {
                rowEmpty = 0;
            }
            column++;
        } while(column < columns && rowEmpty != 0);
        if(rowEmpty != 0) {
            return randomInt(0, colorCount);
        }
        // pick only colors that are still on the board
        int found = 0;
        int color;
        do {
            color = randomInt(0, colorCount);
            for(int scanCol = 0; scanCol < columns; scanCol++) {
                for(int scanRow = 0; scanRow < rows; scanRow++) {
                    if(color == grid[scanCol][scanRow]) {
                        found = 1;
                    }
                }
            }
        } while(found == 0);
        return color;
    }

    private void drawActivePieces() {
        bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
        for(int index = 0; index < pieceCount; index++) {
            fillBackdrop(activePieces[index].x, activePieces[index].y, cellWidth, cellHeight);
            bufferGraphics.setClip(activePieces[index].x, activePieces[index].y, cellWidth, cellHeight);
            bufferGraphics.drawImage(ballsImage, activePieces[index].x, activePieces[index].y - (cellHeight + 1) * activePieces[index].color, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the whole set and undoes the move if any coloured piece would leave
     * 0..gameWidth-cellWidth or enter an occupied cell. Settled pieces (colour -1) are not
     * checked.
     */
    private void shiftPieces(int delta) {
        for(int index = 0; index < pieceCount; index++) {
            fallingPieces[index].move(delta, 0);
        }
        boolean ok = true;
        for(int index = 0; index < pieceCount; index++) {
            if(fallingPieces[index].color != -1) {
                if(fallingPieces[index].x >= 0 && fallingPieces[index].x <= gameWidth - cellWidth) {
                    if(!isCellFree(fallingPieces[index].x, fallingPieces[index].y)) {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            }
        }
        if(!ok) {
            for(int index = 0; index < pieceCount; index++) {
                fallingPieces[index].move(-delta, 0);
            }
        }
    }

    /**
     * Restores a rectangle of the back buffer from the background image. It leaves the clip set to
     * that rectangle, so callers reset the clip before drawing elsewhere.
     */
    private void fillBackdrop(int x, int y, int width, int height) {
        bufferGraphics.setColor(16579836);
        bufferGraphics.setClip(x, y, width, height);
        bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void showHighScore() {
        try {
            System.gc();
            scrollY = 0;
            if(highScores != null) {
                // An empty name adds no entry, and longer text is cut to 3 characters.
                if(!nameField.getString().equals("")) {
                    if(nameField.getString().length() > 3) {
                        highScores.add(score, nameField.getString().substring(0, 3));
                    } else {
                        highScores.add(score, nameField.getString());
                    }
                    nameField.setString("");
                }
            } else {
                highScores = new HighScores();
            }

            bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
            bufferGraphics.setColor(16579836);
            bufferGraphics.fillRect(0, 0, gameWidth, gameHeight);
            highScoreImage = Image.createImage(gameWidth, gameHeight);
            Image titleImage = Image.createImage("/7650/highscore.png");
            Graphics offscreen = highScoreImage.getGraphics();
            Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            offscreen.setFont(font2);
            offscreen.drawImage(titleImage, (gameWidth - titleImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
            offscreen.setColor(0);
            for(int index = 0; index < highScores.names.length; index++) {
                // Rows are spaced 1.2 font heights apart. Example: a 15-pixel font gives 18 pixels
                // per row.
                offscreen.drawString(String.valueOf(index + 1) + "." + highScores.names[index], 10, (index * 6 * font2.getHeight()) / 5 + titleImage.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                offscreen.drawString(String.valueOf(highScores.scores[index]), 70, (index * 6 * font2.getHeight()) / 5 + titleImage.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
            }
            offscreen.drawString(Messages.highScoreFooter, 5, gameHeight - font2.getHeight(), Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setColor(16579836);
            bufferGraphics.setClip(0, 0, gameWidth, gameHeight);
            bufferGraphics.fillRect(0, 0, gameWidth, gameHeight);
            // Starting one screen height down makes state 18 scroll the table up into view.
            scrollY = screenHeight;
            bufferGraphics.drawImage(highScoreImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
            state = 18;
        } catch(Exception exception) {
        }
    }
}
