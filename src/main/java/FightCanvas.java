/*
 * Runs a small fighting game on one canvas. A worker thread (run) loads assets and then ticks
 * updateGame about every 83 ms under the canvas lock. keyPressed, which is also synchronized,
 * feeds input into the same static state, and paint draws whichever screen screenId selects.
 * setScreen is the one place that switches screens, and it also resets per-screen counters,
 * soft-key labels and music, so writing screenId directly would skip those effects. Sprites are
 * sliced from one packed resource by an offset table, and prepareRound swaps the per-opponent ones
 * between fights; text comes in 43-string blocks, and three settings persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Passing false to super keeps keyPressed events flowing, and Runnable lets the same object serve
 * as the game-loop thread body.
 */
public final class FightCanvas extends GameCanvas implements Runnable {
    /**
     * Key sequence matched on the title screen (screenId 1); completing it toggles cheatEnabled,
     * and any non-matching key restarts matching from the first entry.
     */
    private static final int[] cheatCode = { KEY_POUND, KEY_NUM7, KEY_NUM2, KEY_NUM7, KEY_NUM4, KEY_NUM3 };
    /**
     * Indexed by opponentIndex, 0 to 7, for the name drawn on the versus screen (screen 2).
     */
    private static final String[] characterNames = { "Ken", "Blanka", "Guile", "Dhalsim", "Chun Li", "Zangief", "Sagat", "Bison" };

    /**
     * Successful strikes in a row plus one, so the bonus 100 * (hitStreak - 1) is zero for the
     * first strike; a correct block or a wrong key on the player's own strike window sets it back
     * to 1.
     */
    private static int hitStreak = 0;
    /**
     * Volatile so the busy loop in hideNotify sees changes made by the game thread; setScreen is
     * the only writer.
     */
    private static volatile int screenId = 0;
    /**
     * Frames left on the ending screen 12; set to 45 when the last opponent is beaten.
     */
    private static int endingTimer;
    private static int score;
    /**
     * Frames of the game-over screen 11: paint shows the game-over text only below 30, and
     * updateGame moves to screen 16 at zero.
     */
    private static int gameOverTimer;
    /**
     * Round clock in frames, from 999 down to 0; it is drawn divided by 10, so 999 reads as 99.
     */
    private static int timeLeft;
    /**
     * Health runs from 100 down and is clamped at 0 every fight frame.
     */
    private static int playerHealth;
    private static int opponentHealth;
    /**
     * Frames left to answer the current prompt; keys count only while it is positive, and after
     * passing zero it keeps falling until -6 triggers the next prompt.
     */
    private static int attackTimer;
    /**
     * Frames during which fight keys are ignored: 5 after any accepted key, 7 after a timed-out
     * attack lands.
     */
    private static int cooldown;
    /**
     * Round intro length in frames (35); nothing else in the fight advances while it is nonzero.
     */
    private static int introTimer;
    private static int koTimer;
    /**
     * Round number against the current opponent, starting at 1; it selects the round image in the
     * intro, adds 5 to attackDamage in round 2 for indexes 6 and 7, and signals a new opponent
     * when it is 1 at the end of a result screen.
     */
    private static int roundCount;
    private static int opponentIndex;
    /**
     * 0 until screen 10 has done its one-time bookkeeping for the finished round.
     */
    private static int roundEndHandled;
    private static int endTimer;
    /**
     * Digit of the key pressed in the current window (1 to 9), -1 for other accepted keys, 0 when
     * nothing is pending; updateGame consumes it and sets it back to 0.
     */
    private static int playerMove;
    /**
     * Zones 1 to 3 pick the attack pose and the effect position for each fighter; 0 means none.
     */
    private static int playerHitZone;
    private static int opponentHitZone;
    /**
     * Digit 1 to 9 the player must press once randomizeAttack has run; the prompt icon stays
     * hidden while it is below 1.
     */
    private static int promptKey;
    /**
     * Values 0 to 2 are an opponent attack in zone 1 to 3 that the player must block; 3 to 5 are a
     * player strike in zone 1 to 3.
     */
    private static int opponentMove;
    /**
     * 1 once paint has blanked the whole fight screen; setting it to 0 forces another full clear.
     */
    private static int screenCleared;
    /**
     * Damage to the opponent per successful strike; screen 6 sets it to 10 and randomizeAttack
     * lowers it for later opponents.
     */
    private static int damageAmount;
    /**
     * Damage to the player per landed attack; screen 6 sets it to 35 and randomizeAttack raises it
     * for indexes 6 and 7.
     */
    private static int attackDamage;
    /**
     * Rounds won and lost against the current opponent; two wins move to the next opponent and two
     * losses end the game.
     */
    private static int roundsWon;
    private static int koCount;
    /**
     * 0 while the round is on, 1 when the player won it, 2 when the player lost it.
     */
    private static int roundResult;
    public static int highScore;
    /**
     * Per-screen secondary state: the cursor on screens 1 and 3, a load count on screen 2, and on
     * screen 7 zero for a fresh round versus nonzero for a resume.
     */
    public static int subState;
    /**
     * 1 mutes music and 0 plays it; each toggle increments it and wraps past 1 back to 0.
     */
    public static int soundOff;
    private static long lastFrameTime;
    /**
     * Slots 0 to 7 and 23 to 70 hold only the current opponent's images after prepareRound, and
     * the others there are nulled; every other slot stays loaded from loadResources.
     */
    private static Image[] images = null;
    public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Scratch string shared by the paint code.
     */
    public static String text;
    public static Random random = new Random();
    
    /**
     * Number of cheatCode entries matched so far.
     */
    private int cheatIndex = 0;
    /**
     * defaultMode becomes false for good once the sequence is entered, which sends screen 3's
     * confirm key to screen 5 with another message.
     */
    private boolean cheatEnabled = false, defaultMode = true;
    /**
     * [0][i] is x and [1][i] is y; entries 0 to 5 are the six poses, 6 to 8 the hit-effect spots
     * per zone and 9 to 11 the block-effect spots per zone, all filled by prepareRound.
     */
    private int[][] playerSpritePos = new int[2][12];
    private int[][] opponentSpritePos = new int[2][12];
    /**
     * Holds the 5 menu strings until a menu choice loads a 43-string block in their place.
     */
    private String[] messages;
    /**
     * 95 entries: 94 read from the resource plus an end marker, so every image's length is the gap
     * to the next entry.
     */
    private int[] imageOffsets;
    /**
     * 0 is idle, 1 while a player strike is shown and 2 while an opponent attack is shown; it
     * picks which fighter gets the hit or block pose, which is shaken and which is drawn
     * underneath.
     */
    private int playerState;
    /**
     * Flips between -1 and 1 each frame while hitTimer runs, nudging the struck sprite by a pixel;
     * it is 0 when no hit plays, which the block branches in updateGame require.
     */
    private int shakeOffset;
    /**
     * Frames left in the current hit or block animation, started at 7.
     */
    private int hitTimer;
    /**
     * True when the animation shows a block (image 72) rather than a hit (image 71).
     */
    private boolean blocked;
    private Main midlet;
    private byte[] imageData;
    private String[] menuItems = null;
    /**
     * [0] is drawn at the bottom-left corner and [1] at the bottom-right.
     */
    private String[] softKeyLabels = { " ", " " };
    private Player musicPlayer;
    /**
     * Indexed by track 0 to 2 in playTrack; track 3 means stop.
     */
    private String[] songFiles = { "stage.mid", "gameover.mid", "clear.mid" };
    private Image logo = null;
    /**
     * Makes the one-second hold in the first menu paint happen only once.
     */
    private boolean introShown = false;
    /**
     * Cursor on the text-block menu (screen 15); it is also saved and restored with the records.
     */
    private int menuIndex = 0;
    public boolean running = true;
    public volatile boolean paused = false;

    /**
     * Row 0 belongs to the player and row opponentIndex + 1 to each of the eight opponents, with
     * one column per zone; these values are subtracted from a baseline to get the y of effects and
     * prompts.
     */
    private static final int[][] spriteSizes = {
        { 42, 25, 9 }, { 54, 43, 7 }, { 44, 38, 3 }, { 44, 20, 12 },
        { 53, 28, 12 }, { 55, 42, 38 }, { 59, 40, 5 }, { 59, 46, 4 }, { 54, 41, 36 }
    };
    /**
     * Same layout as spriteSizes, giving the horizontal distances prepareRound uses to place hit
     * and block effects.
     */
    private static final int[][] spriteOffsets = {
        { 36, 38, 44 }, { 61, 47, 56 }, { 58, 64, 67 }, { 50, 61, 68 },
        { 53, 56, 80 }, { 60, 50, 68 }, { 73, 63, 70 }, { 74, 69, 64 }, { 70, 73, 75 }
    };

    /**
     * Switches to full-screen mode and makes this canvas the current displayable at once.
     */
    public FightCanvas( Main midlet ) {
        super( false );
        this.midlet = midlet;
        setFullScreenMode( true );
        Display.getDisplay( midlet ).setCurrent( this );
    }

    /**
     * Shows screen 2 while it frees every opponent-specific image not belonging to opponent, then
     * loads that opponent's six sprites and the image at index opponent and fills both position
     * tables. It then waits for the jingle and restores the caller's screen and subState.
     */
    private void prepareRound( int opponent ) {
        // Saved because setScreen(2, 0) below overwrites both, and callers expect to get their
        // screen back at the end.
        int savedScreen = screenId;
        int savedSub = subState;
        setScreen( 2, 0 );
        
        // Opponent sprites take six slots from 23 + opponent * 6; for example opponent 2 keeps 35
        // to 40 and frees the rest of 23 to 70.
        for ( int i = 23; i <= 70; i++ ) {
            if ( images[i] != null && ( i < 23 + opponent * 6 || i > 28 + opponent * 6 ) ) {
                images[i] = null;
            }
        }
        
        for ( int i = 0; i <= 7; i++ ) {
            if ( images[i] != null && i != opponent ) {
                images[i] = null;
            }
        }
        
        // Runs after nulling, so the memory of the freed images can be reclaimed before the new
        // ones are decoded.
        System.gc();
        
        try {
            int slot = 23 + 6 * opponent;
            for ( int i = 0; i < 6; i++ ) {
                if ( images[slot] == null ) {
                    images[slot] = createSprite( slot );
                }
                slot++;
                // Counts each loaded image in subState while screen 2 is up.
                subState++;
                repaint();
            }
            
            int stage = opponent;
            if ( images[stage] == null ) {
                images[stage] = createSprite( stage );
            }
            subState++;
            repaint();
        } catch ( Exception e ) {}
        
        // Each pose stands on the ground line y = 108 - height. The player sits at x 23, and the
        // opponent is right-aligned with a 19-pixel margin plus 8, 6 or 4 more for poses 0-3, 4
        // and 5; a 40-pixel-wide pose 0 lands at 128 - 40 - 19 - 8 = 61.
        for ( int j = 0; j < 6; j++ ) {
            playerSpritePos[0][j] = 23;
            playerSpritePos[1][j] = 108 - images[17 + j].getHeight();
            opponentSpritePos[0][j] = 128 - images[opponent * 6 + 23 + j].getWidth() - 19 - ( ( j < 4 ) ? 8 : ( ( j == 4 ) ? 6 : 4 ) );
            // Per-opponent x tweaks: pose 1 of index 6 moves 23 pixels left, and every pose but 4
            // of index 7 moves 13 pixels right.
            if ( opponent == 6 && j == 1 ) {
                opponentSpritePos[0][j] -= 23;
            }
            if ( opponent == 7 && j != 4 ) {
                opponentSpritePos[0][j] += 13;
            }
            opponentSpritePos[1][j] = 108 - images[opponent * 6 + 23 + j].getHeight();
        }
        
        // Hit-effect spots, index 6 + zone - 1: the player side takes x and y from the opponent's
        // row of the tables and the opponent side from row 0. For opponent 0, zone 1, the player
        // spot is x = 109 - 61 - 10 = 38 and y = 99 - 54 = 45.
        for ( int j = 0; j < 3; j++ ) {
            playerSpritePos[0][6 + j] = 109 - spriteOffsets[opponent + 1][j] - 10;
            playerSpritePos[1][6 + j] = 99 - spriteSizes[opponent + 1][j];
            opponentSpritePos[0][6 + j] = spriteOffsets[0][j] + 24 + 10;
            opponentSpritePos[1][6 + j] = 99 - spriteSizes[0][j];
        }
        
        // Block-effect spots, index 9 + zone - 1, use the same x but sit one pixel higher (98
        // instead of 99).
        for ( int j = 0; j < 3; j++ ) {
            playerSpritePos[0][9 + j] = 109 - spriteOffsets[opponent + 1][j] - 10;
            playerSpritePos[1][9 + j] = 98 - spriteSizes[opponent + 1][j];
            opponentSpritePos[0][9 + j] = spriteOffsets[0][j] + 24 + 10;
            opponentSpritePos[1][9 + j] = 98 - spriteSizes[0][j];
        }
        
        subState++;
        repaint();
        
        // Wait until the stage jingle has finished, or a fixed delay when sound is off
        while ( true ) {
            // hideNotify sets paused, which ends this wait at once so its own loop can see the
            // screen change back.
            if ( !paused ) {
                if ( soundOff == 0 ) {
                    // The jingle started by setScreen(2, 0) plays once, so its player leaving
                    // STARTED marks the end of the wait.
                    if ( musicPlayer.getState() != Player.STARTED ) {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep( 2000L );
                        break;
                    } catch ( Exception e ) {}
                }
            } else {
                break;
            }
        }
        
        setScreen( savedScreen, savedSub );
    }

    /**
     * Reads count big-endian ints from the resource "img" as absolute offsets, then the image
     * bytes from offsets[0] up to a fixed end position into imageData. Subtracting offsets[0] from
     * any offset therefore indexes imageData directly.
     */
    private void loadImageData( int[] offsets, int count ) throws Exception {
        DataInputStream dataIn = null;
        
        try {
            dataIn = new DataInputStream( getClass().getResourceAsStream( "img" ) );
            
            for ( int i = 0; i < count; i++ ) {
                offsets[i] = dataIn.readInt();
            }
            
            // Entry 94 is the end marker, so createSprite(93) computes its length like any other
            // slot.
            offsets[94] = 89544;
            int size = 89544 - offsets[0];
            imageData = new byte[size];
            
            for ( int i = 0; i < size; i++ ) {
                imageData[i] = dataIn.readByte();
            }
        } catch ( Exception e ) {}
        
        try {
            dataIn.close();
        } catch ( Exception e ) {}
    }

    /**
     * Decodes one slot from imageData and returns null if decoding throws. If imageOffsets[0] is
     * 376, [5] is 1000 and [6] is 1300, slot 5 starts at byte 624 of imageData and is 300 bytes
     * long.
     */
    private Image createSprite( int index ) {
        Image img = null;
        try {
            int start = imageOffsets[index] - imageOffsets[0];
            int length = imageOffsets[index + 1] - imageOffsets[index];
            img = Image.createImage( imageData, start, length );
        } catch ( Exception e ) {
            img = null;
        } finally {
            // In finally, so a collection runs after failed decodes too.
            System.gc();
        }
        return img;
    }

    /**
     * loadMessages must come first because it fills messages and menuItems; menuIndex is zeroed
     * and then overwritten by loadRecords when a record exists.
     */
    private void loadResources() {
        try {
            menuItems = loadMessages();
            menuIndex = 0;
            loadRecords();
            
            imageOffsets = new int[95];
            loadImageData( imageOffsets, 94 );
            
            images = new Image[94];
            
            for ( int i = 0; i < 94; i++ ) {
                // Decodes slot 0, the shared images 8 to 22 and 71 to 93 now; the other opponent
                // slots wait for prepareRound.
                if ( i == 0 || ( i >= 8 && i <= 22 ) || i >= 71 ) {
                    images[i] = createSprite( i );
                }
            }
        } catch ( Exception e ) {
            System.out.println( e );
        }
    }

    /**
     * Tracks 0 to 2 index songFiles and 3 means silence. Track 0 loops without end (-1) and tracks
     * 1 and 2 play once; with soundOff set, any request just stops the current music.
     */
    private void playTrack( int track ) {
        if ( soundOff == 1 ) {
            try {
                stopMusic();
            } catch ( Exception e ) {}
        } else {
            if ( track == 3 ) {
                stopMusic();
                return;
            }
            try {
                loadSong( songFiles[track] );
                if ( track == 0 ) {
                    playMusic( -1 );
                } else {
                    playMusic( 1 );
                }
            } catch ( Exception e ) {}
        }
    }

    /**
     * Closes any previous player, then creates a MIDI player from the named resource, realizes it,
     * sets full volume and prefetches it so start() can begin quickly.
     */
    private void loadSong( String file ) {
        if ( musicPlayer != null ) {
            releaseMusic();
        }
        
        try {
            musicPlayer = Manager.createPlayer( getClass().getResourceAsStream( file ), "audio/midi" );
            musicPlayer.realize();
            // Comes after realize(), since MMAPI players hand out controls only from the REALIZED
            // state on.
            setVolume( 100 );
            musicPlayer.prefetch();
            musicPlayer.getControl( "MIDIControl" );
        } catch ( Exception e ) {
            System.out.println( "playSong " + e );
        }
    }

    /**
     * A loop count of -1 repeats forever and 1 plays once; nothing happens when no player exists.
     */
    private void playMusic( int times ) {
        if ( musicPlayer == null ) {
            return;
        }
        try {
            musicPlayer.setLoopCount( times );
            musicPlayer.start();
        } catch ( Exception e ) {
            System.out.println( "play " + e );
        }
    }

    /**
     * Stops only a player in the STARTED state; the player stays open for a later start.
     */
    private void stopMusic() {
        if ( musicPlayer == null ) {
            return;
        }
        if ( musicPlayer.getState() == Player.STARTED ) {
            try {
                musicPlayer.stop();
            } catch ( Exception e ) {
                System.out.println( "stopSound " + e );
            }
        }
    }

    /**
     * Spins until the player has left STARTED before closing it, then drops the reference so
     * loadSong and stopMusic see no player.
     */
    private void releaseMusic() {
        if ( musicPlayer != null ) {
            stopMusic();
            while ( musicPlayer.getState() == Player.STARTED ) {}
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    private void setVolume( int volume ) {
        VolumeControl volCtrl = (VolumeControl) musicPlayer.getControl( "VolumeControl" );
        volCtrl.setLevel( volume );
    }

    /**
     * Sets screenId and subState, then applies that screen's entry effects: soft-key labels, music
     * and counter resets. Screens without a case, such as 14 and 15, only change the two ids.
     */
    private void setScreen( int screen, int state ) {
        screenId = screen;
        subState = state;

        switch ( screen ) {
            case 1:
                // Track 3 stops any music on the title screen.
                playTrack( 3 );
                setLabel( 0, "" );
                setLabel( 1, messages[39] );
                break;

            case 2:
                setLabel( 0, "" );
                setLabel( 1, "" );
                playTrack( 2 );
                break;

            case 3:
                setLabel( 0, "" );
                setLabel( 1, messages[41] );
                break;

            case 4:
            case 5:
                setLabel( 0, "" );
                // The right label shows only when subState is nonzero, the same condition
                // keyPressed uses to let screen 5 be dismissed.
                if ( subState != 0 ) {
                    setLabel( 1, messages[40] );
                } else {
                    setLabel( 1, "" );
                }
                break;

            case 6:
                // New-game reset of score, difficulty values and match counters; opponentIndex
                // returns to 0, so a caller that wants to keep it must save and restore it, as
                // screen 16 does.
                score = 0;
                gameOverTimer = 0;
                koTimer = 0;
                damageAmount = 10;
                attackDamage = 35;
                promptKey = -1;
                opponentMove = -1;
                koCount = 0;
                roundsWon = 0;
                opponentIndex = 0;
                roundCount = 1;
                playerHitZone = 0;
                opponentHitZone = 0;
                break;

            case 7:
                // subState 0 starts a fresh round with full health, a 35-frame intro and a
                // 999-frame clock; other values resume the round in progress after a pause or a
                // sound toggle.
                if ( subState == 0 ) {
                    screenCleared = 0;
                    playerState = 0;
                    shakeOffset = 0;
                    hitTimer = 0;
                    roundEndHandled = 0;
                    promptKey = 0;
                    roundResult = 0;
                    playerHealth = 100;
                    opponentHealth = 100;
                    introTimer = 35;
                    hitStreak = 1;
                    timeLeft = 999;
                }
                
                setLabel( 0, messages[42] );
                
                if ( soundOff == 0 ) {
                    setLabel( 1, messages[14] );
                } else {
                    setLabel( 1, messages[15] );
                }
                
                // The stage track restarts from the beginning on every entry, except while the
                // canvas is hidden.
                if ( !paused ) {
                    playTrack( 0 );
                }
                break;

            case 8:
                playTrack( 3 );
                setLabel( 0, messages[41] );
                setLabel( 1, messages[40] );
                break;

            case 9:
                setLabel( 0, "" );
                setLabel( 1, "" );
                // The KO image shows for 20 frames before updateGame scores the round.
                koTimer = 20;
                break;

            case 10:
                // subState 1 records that the music has been stopped; endTimer restarts at 65 on
                // every entry, and updateGame passes this subState on to screen 12.
                if ( subState == 0 ) {
                    playTrack( 3 );
                    subState = 1;
                }
                endTimer = 65;
                setLabel( 0, "" );
                setLabel( 1, "" );
                break;

            case 11:
                // 40 frames of game over; playerHitZone is cleared so no attack pose lingers.
                gameOverTimer = 40;
                playerHitZone = 0;
                setLabel( 0, "" );
                setLabel( 1, "" );
                playTrack( 1 );
                break;

            case 12:
                setLabel( 0, "" );
                setLabel( 1, "" );
                break;

            case 16:
                setLabel( 0, messages[20] );
                setLabel( 1, messages[19] );
        }
    }

    /**
     * Runs on the UI thread but is synchronized with the frame update in run, so input never lands
     * halfway through updateGame. Fight input only records a pending move; updateGame judges it on
     * the next frame.
     */
    public final synchronized void keyPressed( int keyCode ) {
        if ( screenId == 1 ) {
            if ( cheatCode[cheatIndex] == keyCode ) {
                cheatIndex++;
                if ( cheatIndex == cheatCode.length ) {
                    cheatEnabled = !cheatEnabled;
                    defaultMode = false;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }
        
        // Key code -7 on the title screen, or before any screen is set, saves the records and
        // exits.
        if ( keyCode == -7 && ( screenId == 1 || screenId == 0 ) ) {
            saveRecords();
            running = false;
            midlet.shutdown();
        }

        switch ( screenId ) {
            case 1:
                // The two title entries (0 start, 1 sound) wrap in either direction.
                if ( keyCode == KEY_NUM4 || keyCode == -3 ) {
                    subState++;
                    if ( subState > 1 ) {
                        subState = 0;
                    }
                }
                
                if ( keyCode == KEY_NUM6 || keyCode == -4 ) {
                    subState--;
                    if ( subState < 0 ) {
                        subState = 1;
                    }
                }
                
                if ( keyCode != -5 && keyCode != KEY_NUM5 ) {
                    return;
                }
                
                // Entry 1 toggles soundOff and entry 0 starts a new game through screen 6.
                switch ( subState ) {
                    case 1:
                        soundOff++;
                        if ( soundOff > 1 ) {
                            soundOff = 0;
                        }
                        return;

                    case 0:
                        setScreen( 6, subState );
                        return;
                }
                return;

            case 3:
                // Screen 3 has two entries, so up or down flips subState between 0 and 1.
                if ( keyCode == -1 || keyCode == -2 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8 ) {
                    subState++;
                    if ( subState > 1 ) {
                        subState = 0;
                        return;
                    }
                    return;
                }
                
                // Key -7, or -5 on entry 1, returns to the title with subState 2; -5 on entry 0
                // goes to screen 4 normally, or straight to screen 5 with subState 1 once the
                // sequence has been entered.
                if ( keyCode != -7 && ( keyCode != -5 || subState != 1 ) ) {
                    if ( keyCode == -5 && subState == 0 ) {
                        if ( defaultMode ) {
                            setScreen( 4, 0 );
                        } else {
                            setScreen( 5, 1 );
                        }
                    }
                    return;
                }
                
                setScreen( 1, 2 );
                return;

            case 5:
                if ( subState != 1 ) {
                    return;
                }
                
                if ( keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 ) {
                    setScreen( 1, 2 );
                    return;
                }
                return;

            case 7:
                // -6 opens screen 8, passing subState along; -7 toggles sound and re-enters screen
                // 7 with subState 1 so the round is not reset.
                if ( keyCode == -6 ) {
                    setScreen( 8, subState );
                    return;
                }
                
                if ( keyCode == -7 ) {
                    soundOff++;
                    if ( soundOff > 1 ) {
                        soundOff = 0;
                    }
                    setScreen( 7, 1 );
                    return;
                }
                
                // A move counts only when no cooldown runs, both fighters are alive, the intro is
                // over and the prompt window is open.
                if ( cooldown != 0 || playerHealth <= 0 || opponentHealth <= 0 ||
                     introTimer != 0 || attackTimer <= 0 ) {
                    return;
                }
                
                // The 5-frame cooldown starts before the key is identified, so unlisted keys (left
                // with playerMove 0) and wrong keys throttle input too.
                playerMove = 0;
                playerHitZone = 0;
                cooldown = 5;
                
                // Digits 1 to 9 become playerMove with the same value; the zones set here are
                // replaced in updateGame by the zone of the current prompt whenever a hit or block
                // is shown.
                if ( keyCode == KEY_NUM1 ) {
                    playerMove = 1;
                    opponentHitZone = 1;
                }
                if ( keyCode == KEY_NUM4 ) {
                    playerMove = 4;
                    opponentHitZone = 2;
                }
                if ( keyCode == KEY_NUM7 ) {
                    playerMove = 7;
                    opponentHitZone = 3;
                }
                if ( keyCode == KEY_NUM3 ) {
                    playerMove = 3;
                    opponentHitZone = 0;
                }
                if ( keyCode == KEY_NUM6 ) {
                    playerMove = 6;
                    opponentHitZone = 0;
                }
                if ( keyCode == KEY_NUM9 ) {
                    playerMove = 9;
                    opponentHitZone = 0;
                }
                if ( keyCode == KEY_NUM5 ) {
                    playerMove = 5;
                    opponentHitZone = 1;
                }
                if ( keyCode == KEY_NUM2 ) {
                    playerMove = 2;
                    opponentHitZone = 1;
                }
                if ( keyCode == KEY_NUM8 ) {
                    playerMove = 8;
                    opponentHitZone = 1;
                }
                // These keys are still taken as a move of -1, which can never equal a prompt of 1
                // to 9, so they always count as a wrong answer.
                if ( keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == -1 ||
                     keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == -5 ) {
                    playerMove = -1;
                    opponentHitZone = 1;
                    return;
                }
                return;

            case 8:
                if ( keyCode == -6 ) {
                    // Resumes the round with subState 1, keeping health and clock.
                    setScreen( 7, 1 );
                    return;
                }
                if ( keyCode == -7 ) {
                    setScreen( 1, 0 );
                    return;
                }
                return;

            case 15:
                if ( keyCode == KEY_NUM2 || keyCode == -1 ) {
                    // Five entries, wrapping at both ends.
                    menuIndex = ( menuIndex == 0 ) ? 4 : menuIndex - 1;
                }
                if ( keyCode == KEY_NUM8 || keyCode == -2 ) {
                    menuIndex = ( menuIndex == 4 ) ? 0 : menuIndex + 1;
                }
                if ( keyCode == KEY_NUM5 || keyCode == -5 ) {
                    // Loads the chosen 43-string block before the title screen, whose labels come
                    // from messages.
                    loadTextBlock( menuIndex );
                    setScreen( 1, 0 );
                }
                return;

            case 16:
                // -6 gives up and returns to the title, recording the score as the high score if
                // it is higher.
                if ( keyCode == -6 ) {
                    setScreen( 1, 0 );
                    if ( highScore < score ) {
                        highScore = score;
                        return;
                    }
                    return;
                }
                
                if ( keyCode == -7 ) {
                    // -7 continues against the same opponent with the score zeroed; opponentIndex
                    // is saved because setScreen(6, ...) resets it to 0.
                    int savedOpp = opponentIndex;
                    score = 0;
                    setScreen( 6, 0 );
                    opponentIndex = savedOpp;
                    setScreen( 7, 0 );
                }
                return;

            default:
                return;
        }
    }

    /**
     * Thread body: shows the logo splash (screen 14) while resources load, then the text-block
     * menu (screen 15), then runs frames until running is cleared.
     */
    public final void run() {
        try {
            logo = Image.createImage( "/logo.png" );
        } catch ( Exception e ) {}
        
        setScreen( 14, 0 );
        repaint();
        
        try {
            loadResources();
            setScreen( 15, 0 );
        } catch ( Exception e ) {
            System.out.println( "run " + e );
            running = false;
            midlet.shutdown();
        }
        
        lastFrameTime = System.currentTimeMillis();

        // Fixed frame step of about 83 ms
        while ( running ) {
            // delay is the elapsed time minus the 83 ms budget: a 30 ms frame gives -53 and the
            // thread sleeps 53 ms, while a frame slower than 83 ms skips the sleep.
            long delay = System.currentTimeMillis() - lastFrameTime - 83L;
            if ( delay < 0L ) {
                try {
                    Thread.sleep( -delay );
                } catch ( Exception e ) {}
            }
            lastFrameTime = System.currentTimeMillis();
            // Same lock as keyPressed; repaint stays outside it and only requests a paint.
            synchronized ( this ) {
                updateGame();
            }
            repaint();
        }

        if ( running ) {
            Display.getDisplay( midlet ).callSerially( this );
        }
        midlet.shutdown();
    }

    /**
     * Picks the next prompt and sets timing and damage by opponentIndex. Java's % keeps the
     * dividend's sign, so nextInt() % 6 is -5 to 5 and becomes 0 to 5 after the sign flip, and
     * nextInt() % 5 is -4 to 4 and becomes 1 to 9 after adding 5; a remainder of -3 gives key 2.
     */
    private static void randomizeAttack() {
        opponentMove = random.nextInt() % 6;
        promptKey = random.nextInt() % 5;
        
        if ( opponentMove < 0 ) {
            opponentMove = -opponentMove;
        }
        
        promptKey += 5;
        
        // Opponents 0 to 2 never ask for keys 2, 5 or 8; those become 1, 3 and 7.
        if ( opponentIndex <= 2 ) {
            if ( promptKey == 2 ) {
                promptKey = 1;
            } else if ( promptKey == 8 ) {
                promptKey = 7;
            } else if ( promptKey == 5 ) {
                promptKey = 3;
            }
        }
        
        // The window shrinks with the opponent (40, 25, 20, 19, 16 frames) and damageAmount falls
        // (10 unchanged, then 8, 6, 6, 5), so later opponents take more strikes; indexes 6 and 7
        // also raise attackDamage, by 5 more in round 2.
        if ( opponentIndex < 2 ) {
            attackTimer = 40;
        } else if ( opponentIndex < 4 ) {
            attackTimer = 25;
            damageAmount = 8;
        } else if ( opponentIndex < 6 ) {
            attackTimer = 20;
            damageAmount = 6;
        } else if ( opponentIndex < 7 ) {
            attackTimer = 19;
            damageAmount = 6;
            attackDamage = 40;
            if ( roundCount != 2 ) {
                return;
            }
            attackDamage += 5;
        } else {
            attackTimer = 16;
            damageAmount = 5;
            attackDamage = 55;
            if ( roundCount != 2 ) {
                return;
            }
            attackDamage += 5;
        }
    }

    /**
     * One frame of game logic for the current screen, called under the canvas lock; timed screens
     * count down here and call setScreen when their timer runs out.
     */
    private void updateGame() {
        switch ( screenId ) {
            // Screen 4 lasts one frame before becoming screen 5 with subState 0.
            case 4:
                setScreen( 5, 0 );
                break;

            case 5:
                return;

            case 6:
                // A new game loads opponent 0, then starts round 1.
                prepareRound( 0 );
                setScreen( 7, 0 );
                break;

            case 7:
                // When the intro ends, attackTimer is set to -5 so the next frame's decrement
                // reaches -6 and draws the first prompt.
                if ( introTimer != 0 ) {
                    introTimer--;
                    if ( introTimer == 0 ) {
                        screenCleared = 0;
                        attackTimer = -5;
                        return;
                    }
                    return;
                }
                
                timeLeft--;
                if ( timeLeft < 0 ) {
                    timeLeft = 0;
                }
                
                if ( cooldown != 0 ) {
                    cooldown--;
                }
                
                // Reaching 0 with no key pressed: an attack prompt (0-2) lands on the player for
                // attackDamage (skipped with the cheat) and adds a 7-frame cooldown; a strike
                // prompt (3-5) just expires and a new prompt is drawn at once.
                attackTimer--;
                if ( attackTimer == 0 ) {
                    if ( opponentMove == 0 || opponentMove == 1 || opponentMove == 2 ) {
                        if ( !cheatEnabled ) {
                            playerHealth -= attackDamage;
                        }
                        playerState = 2;
                        blocked = false;
                        hitTimer = 7;
                        shakeOffset = -1;
                        cooldown = 7;
                        
                        if ( opponentMove == 0 ) {
                            opponentHitZone = 1;
                        } else if ( opponentMove == 1 ) {
                            opponentHitZone = 2;
                        } else {
                            opponentHitZone = 3;
                        }
                    } else {
                        randomizeAttack();
                    }
                } else if ( attackTimer == -6 ) {
                    randomizeAttack();
                }
                
                // On an attack prompt the right key blocks and scores and any other key takes the
                // hit; on a strike prompt the right key damages the opponent and scores with the
                // streak bonus, and any other key is shown as blocked. The shakeOffset == 0 checks
                // keep a block from starting while a hit is still shaking.
                if ( playerMove != 0 ) {
                    if ( opponentMove == 0 || opponentMove == 1 || opponentMove == 2 ) {
                        playerState = 2;
                        if ( promptKey != playerMove ) {
                            // A wrong key costs health even with the cheat when facing index 7.
                            if ( !cheatEnabled || opponentIndex == 7 ) {
                                playerHealth -= attackDamage;
                            }
                            hitTimer = 7;
                            shakeOffset = -1;
                            blocked = false;
                            
                            if ( opponentMove == 0 ) {
                                opponentHitZone = 1;
                            } else if ( opponentMove == 1 ) {
                                opponentHitZone = 2;
                            } else {
                                opponentHitZone = 3;
                            }
                        } else if ( shakeOffset == 0 ) {
                            // Points shrink as more time remains: answering with 30 frames left
                            // gives 70, with 10 left gives 90.
                            score += 100 - attackTimer;
                            hitStreak = 1;
                            hitTimer = 7;
                            blocked = true;
                            
                            if ( opponentMove == 0 ) {
                                opponentHitZone = 1;
                            } else if ( opponentMove == 1 ) {
                                opponentHitZone = 2;
                            } else {
                                opponentHitZone = 3;
                            }
                        }
                    } else if ( opponentMove == 3 || opponentMove == 4 || opponentMove == 5 ) {
                        playerState = 1;
                        if ( promptKey == playerMove ) {
                            // With the cheat, any opponent but index 7 drops to 0 health at once.
                            if ( cheatEnabled && opponentIndex < 7 ) {
                                opponentHealth = 0;
                            } else {
                                opponentHealth -= damageAmount;
                            }
                            hitTimer = 7;
                            shakeOffset = -1;
                            blocked = false;
                            // With hitStreak 3 and 15 frames left, this strike adds 85 + 200 = 285
                            // and hitStreak becomes 4.
                            score += 100 - attackTimer;
                            score += 100 * ( hitStreak - 1 );
                            hitStreak++;
                            
                            if ( opponentMove == 3 ) {
                                playerHitZone = 1;
                            } else if ( opponentMove == 4 ) {
                                playerHitZone = 2;
                            } else {
                                playerHitZone = 3;
                            }
                        } else if ( shakeOffset == 0 ) {
                            hitStreak = 1;
                            hitTimer = 7;
                            blocked = true;
                            
                            if ( opponentMove == 3 ) {
                                playerHitZone = 1;
                            } else if ( opponentMove == 4 ) {
                                playerHitZone = 2;
                            } else {
                                playerHitZone = 3;
                            }
                        }
                    }
                    
                    // Clearing the move and setting attackTimer to 0 closes the window; the next
                    // prompt follows at -6.
                    playerMove = 0;
                    attackTimer = 0;
                }
                
                if ( playerHealth < 0 ) {
                    playerHealth = 0;
                }
                if ( opponentHealth < 0 ) {
                    opponentHealth = 0;
                }
                
                // The opponent at 0 gives the player the round even if both are down; otherwise
                // the player loses at 0 health, and when the clock runs out the player loses only
                // with strictly less health, so a tie goes to the player.
                if ( opponentHealth > 0 ) {
                    if ( playerHealth <= 0 ) {
                        roundResult = 2;
                    } else if ( timeLeft == 0 ) {
                        if ( playerHealth < opponentHealth ) {
                            roundResult = 2;
                        } else {
                            roundResult = 1;
                        }
                    }
                } else {
                    roundResult = 1;
                }
                
                if ( roundResult != 0 ) {
                    setScreen( 9, 0 );
                    return;
                }
                
                // While a hit plays shakeOffset flips sign each frame; when hitTimer reaches 0
                // both fighters return to idle.
                if ( hitTimer != 0 ) {
                    hitTimer--;
                    if ( hitTimer == 0 ) {
                        shakeOffset = 0;
                        playerState = 0;
                        return;
                    }
                    shakeOffset = -shakeOffset;
                    return;
                }
                return;

            case 9:
                // After the 20 KO frames the round number advances. A win adds the time left
                // rounded down to tens, 10 per health point, 1000 for full health and a flat 1000:
                // 537 frames and 60 health give 530 + 600 + 1000 = 2130. A loss counts toward the
                // two that end the game.
                if ( koTimer == 0 ) {
                    roundCount++;
                    cooldown = 0;
                    roundEndHandled = 0;
                    
                    if ( roundResult == 1 ) {
                        roundsWon++;
                        score += timeLeft / 10 * 10;
                        score += playerHealth * 10;
                        if ( playerHealth == 100 ) {
                            score += 1000;
                        }
                        score += 1000;
                        setScreen( 10, 0 );
                    } else {
                        koCount++;
                        if ( koCount >= 2 ) {
                            setScreen( 11, 0 );
                        } else {
                            setScreen( 7, 0 );
                        }
                    }
                } else {
                    koTimer--;
                }
                return;

            case 10:
                // On the first frame only, two wins move to the next opponent with roundCount back
                // to 1, and beating index 7 starts the ending timer and adds 10000.
                if ( roundEndHandled == 0 ) {
                    roundEndHandled = 1;
                    if ( roundsWon >= 2 ) {
                        opponentIndex++;
                        roundCount = 1;
                        if ( opponentIndex >= 8 ) {
                            endingTimer = 45;
                            score += 10000;
                        }
                    }
                } else if ( endTimer == 0 ) {
                    // opponentIndex reaches 8 only after the last opponent is beaten; roundsWon
                    // still holds 2 here because it is cleared later in this branch.
                    if ( opponentIndex >= 8 && roundsWon == 2 ) {
                        setScreen( 12, subState );
                    } else {
                        // roundCount is 1 here only just after moving to a new opponent, since
                        // every scored round increments it, so sprites are reloaded only then.
                        if ( roundCount == 1 ) {
                            prepareRound( opponentIndex );
                        }
                        // Wins and losses are cleared only for a new opponent, so within one match
                        // losses add up across rounds.
                        if ( roundsWon >= 2 ) {
                            roundsWon = 0;
                            koCount = 0;
                        }
                        setScreen( 7, 0 );
                    }
                } else {
                    endTimer--;
                }
                return;

            case 11:
                if ( gameOverTimer == 0 ) {
                    setScreen( 16, 0 );
                } else {
                    gameOverTimer--;
                }
                return;

            case 12:
                // highScore is written only here, on screen 16's give-up key and in loadRecords.
                endingTimer--;
                if ( endingTimer <= 0 ) {
                    if ( highScore < score ) {
                        highScore = score;
                    }
                    setScreen( 1, 0 );
                }
                return;

            default:
                return;
        }
    }

    /**
     * Pose 4 or 5 (block or hit) while the opponent attacks; otherwise the attack pose for
     * playerHitZone while hitTimer is above 2, else pose 0. Only this side is shaken when
     * playerState is 2.
     */
    private void drawPlayerSprite( Graphics g ) {
        int state = 0;
        if ( playerState == 2 ) {
            state = blocked ? 4 : 5;
        } else if ( hitTimer - 2 > 0 ) {
            switch ( playerHitZone ) {
                case 1:
                    state = 1;
                    break;
                case 2:
                    state = 2;
                    break;
                case 3:
                    state = 3;
                    break;
                default:
                    state = 0;
            }
        } else {
            state = 0;
        }
        g.drawImage( images[17 + state], playerSpritePos[0][state] + 
            ( ( playerState == 2 ) ? shakeOffset : 0 ), playerSpritePos[1][state], 0 );
    }

    /**
     * Mirror of drawPlayerSprite for the opponent, keyed on playerState 1 and opponentHitZone,
     * with the shake subtracted instead of added.
     */
    private void drawOpponentSprite( Graphics g ) {
        int state = 0;
        if ( playerState == 1 ) {
            state = blocked ? 4 : 5;
        } else if ( hitTimer - 2 > 0 ) {
            switch ( opponentHitZone ) {
                case 1:
                    state = 1;
                    break;
                case 2:
                    state = 2;
                    break;
                case 3:
                    state = 3;
                    break;
                default:
                    state = 0;
            }
        } else {
            state = 0;
        }
        g.drawImage( images[23 + opponentIndex * 6 + state], 
            opponentSpritePos[0][state] - 
            ( ( playerState == 1 ) ? shakeOffset : 0 ), opponentSpritePos[1][state], 0 );
    }

    /**
     * Draws the current screen in a 128-pixel-wide layout whose rows 118 to 128 form the soft-key
     * bar, drawn last for every screen but 14 and 15. Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    public final void paint( Graphics g ) {
        g.setFont( font );
        
        switch ( screenId ) {
            case 1:
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 118 );
                
                g.drawImage( images[93], 0, 0, 0 );
                
                g.setColor( 255, 255, 255 );
                g.drawString( messages[17], ( 128 - font.stringWidth( messages[17] ) ) / 2, 71, 20 );
                
                text = String.valueOf( highScore );
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, 71 + font.getHeight(), 20 );
                
                switch ( subState ) {
                    case 0:
                        text = messages[13];
                        break;
                    case 1:
                        if ( soundOff == 0 ) {
                            text = messages[14];
                        } else {
                            text = messages[15];
                        }
                        break;
                }
                
                // h is one text row plus 4 pixels; the arrow images are offset by (h - 9) / 2,
                // which centers a 9-pixel-high image in that row.
                int h = font.getHeight() + 4;
                int y = ( 71 + font.getHeight() + font.getHeight() );
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y, 128, h / 3 );
                g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + h / 3, 128, h / 3 );
                
                g.drawImage( images[91], 5, y + ( h - 9 ) / 2, 20 );
                g.drawImage( images[92], 111, y + ( h - 9 ) / 2, 20 );
                
                g.setColor( 255, 255, 255 );
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y + 3, 20 );
                break;

            case 2:
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 128 );
                
                // Versus layout: portrait 16 on the left and 8 + opponentIndex on the right, with
                // the names centered under them at x 22 and 106.
                h = 2 + ( font.getHeight() + 2 );
                y = 61 - font.getHeight();
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y, 128, h / 3 );
                g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + h / 3, 128, h / 3 );
                
                g.setColor( 255, 255, 255 );
                text = "Ryu";
                g.drawImage( images[90], 44, y + 4, 20 );
                g.drawImage( images[16], 10, y - 12 + 4, 20 );
                g.drawImage( images[8 + opponentIndex], 94, y - 12 + 4, 20 );
                g.drawString( text, 22 - font.stringWidth( text ) / 2, y - 12 + 31 + 4, 20 );
                g.drawString( characterNames[opponentIndex], 
                    106 - font.stringWidth( characterNames[opponentIndex] ) / 2, 
                    y - 12 + 31 + 4, 20 );
                
                int w;
                break;

            case 3:
                // Wrapped message, high score in orange, then a two-entry choice.
                String[] lines = wrapText( messages[18], 118 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 118 );
                
                g.setColor( 255, 255, 255 );
                y = 8;
                for ( int i = 0; i < lines.length; i++ ) {
                    y += font.getHeight() + 2;
                    g.drawString( lines[i], ( 128 - font.stringWidth( lines[i] ) ) / 2, y, 20 );
                }
                
                y += font.getHeight() + 4;
                text = String.valueOf( highScore );
                g.setColor( 249, 108, 61 );
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                
                // Entry 1 pushes the highlight bar one row lower, then y is moved back so the text
                // of both entries stays in place.
                y += font.getHeight() + 2 + ( ( subState == 0 ) ? 0 : font.getHeight() + 2 );
                
                h = font.getHeight() + 4;
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y, 128, h / 3 );
                g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + h / 3, 128, h / 3 );
                
                g.drawImage( images[92], 10, y + ( h - 9 ) / 2, 20 );
                
                if ( subState == 1 ) {
                    y -= font.getHeight() + 2;
                }
                
                g.setColor( 255, 255, 255 );
                g.drawString( messages[19], ( 128 - font.stringWidth( messages[19] ) ) / 2, y + 2, 20 );
                g.drawString( messages[20], ( 128 - font.stringWidth( messages[20] ) ) / 2, y + font.getHeight() + 4, 20 );
                break;

            case 4:
            case 5:
                String screenText;
                // Text depends on defaultMode and, in the default path, on subState.
                if ( defaultMode ) {
                    if ( subState == 0 ) {
                        screenText = messages[10];
                    } else {
                        screenText = messages[11];
                    }
                } else {
                    screenText = messages[12];
                }
                
                lines = wrapText( screenText, 118 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 118 );
                
                // h is the height of the wrapped block, centered in the 118-pixel area above the
                // soft-key bar.
                h = 2 + lines.length * ( font.getHeight() + 2 );
                y = ( 118 - h ) / 2;
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y, 128, h / 3 );
                g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + h / 3, 128, h / 3 );
                
                y += font.getHeight();
                g.setColor( 255, 255, 255 );
                
                for ( int i = 0; i < lines.length; i++ ) {
                    g.drawString( lines[i], ( 128 - font.stringWidth( lines[i] ) ) / 2, 
                        y + i * ( font.getHeight() + 2 ), 20 );
                }
                break;

            case 7:
            case 8:
            case 9:
            case 11:
                // The whole screen is blanked only when screenCleared is 0, at a fresh round or
                // after hideNotify.
                if ( screenCleared == 0 ) {
                    g.setColor( 0 );
                    g.fillRect( 0, 0, 128, 118 );
                    screenCleared = 1;
                }
                
                // The image at opponentIndex is drawn under the HUD band, which is fontHeight + 14
                // pixels high.
                g.drawImage( images[opponentIndex], 0, font.getHeight() + 6 + 8, 0 );
                
                // When playerState is 2 the player is drawn underneath the opponent; otherwise the
                // opponent is drawn underneath.
                if ( playerState == 2 ) {
                    drawPlayerSprite( g );
                    drawOpponentSprite( g );
                } else {
                    drawOpponentSprite( g );
                    drawPlayerSprite( g );
                }
                
                // Repainted after the sprites so anything drawn into the HUD band is covered.
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, font.getHeight() + 6 + 8 );
                
                // Block flash (image 72) while hitTimer is above 3 and hit spark (image 71) while
                // it is above 2, at the zone's effect spot; opponentHitZone indexes the player's
                // spots and playerHitZone the opponent's.
                if ( hitTimer != 0 ) {
                    if ( blocked && hitTimer - 3 > 0 ) {
                        if ( playerState == 2 ) {
                            g.drawImage( images[72], playerSpritePos[0][9 + opponentHitZone - 1], 
                                playerSpritePos[1][9 + opponentHitZone - 1], 0 );
                        } else {
                            g.drawImage( images[72], opponentSpritePos[0][9 + playerHitZone - 1], 
                                opponentSpritePos[1][9 + playerHitZone - 1], 0 );
                        }
                    }
                    
                    if ( !blocked && hitTimer - 2 > 0 ) {
                        if ( playerState == 2 ) {
                            g.drawImage( images[71], playerSpritePos[0][6 + opponentHitZone - 1], 
                                playerSpritePos[1][6 + opponentHitZone - 1], 0 );
                        } else {
                            g.drawImage( images[71], opponentSpritePos[0][6 + playerHitZone - 1], 
                                opponentSpritePos[1][6 + playerHitZone - 1], 0 );
                        }
                    }
                }
                
                // Key prompt shown next to the attacker while waiting for input
                if ( playerMove == 0 && introTimer == 0 && promptKey >= 1 && 
                     cooldown == 0 && hitTimer == 0 && attackTimer > 0 ) {
                    // Prompt image 73 + promptKey - 1 (73 to 81 for keys 1 to 9): at x 2 using the
                    // opponent's row for attack prompts 0-2, and at x 108 using row 0 for strike
                    // prompts 3-5.
                    switch ( opponentMove ) {
                        case 0:
                            g.drawImage( images[promptKey + 73 - 1], 2, 
                                108 - spriteSizes[opponentIndex + 1][0] - 9 + 2, 0 );
                            break;
                        case 1:
                            g.drawImage( images[promptKey + 73 - 1], 2, 
                                108 - spriteSizes[opponentIndex + 1][1] - 9, 0 );
                            break;
                        case 2:
                            g.drawImage( images[promptKey + 73 - 1], 2, 
                                108 - spriteSizes[opponentIndex + 1][2] - 9, 0 );
                            break;
                        case 3:
                            g.drawImage( images[promptKey + 73 - 1], 108, 
                                108 - spriteSizes[0][0] - 9, 0 );
                            break;
                        case 4:
                            g.drawImage( images[promptKey + 73 - 1], 108, 
                                108 - spriteSizes[0][1] - 9, 0 );
                            break;
                        case 5:
                            g.drawImage( images[promptKey + 73 - 1], 108, 
                                108 - spriteSizes[0][2] - 9, 0 );
                            break;
                    }
                }
                
                h = font.getHeight() + 4;
                
                g.setColor( 255, 255, 255 );
                g.fillRect( 4, h, 47, 8 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 5, h + 1, 45, 6 );
                
                g.setColor( 255, 255, 255 );
                g.fillRect( 77, h, 46, 8 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 78, h + 1, 44, 6 );
                
                // Both bars are 45 pixels inside. The player's fills from its right end toward the
                // center, so health 60 gives w = 27 starting at x 5 + 18 = 23, while the
                // opponent's fills rightward from x 78; both turn red at 15 or less.
                w = playerHealth * 45 / 100;
                if ( playerHealth <= 15 ) {
                    g.setColor( 255, 0, 0 );
                } else {
                    g.setColor( 255, 255, 0 );
                }
                g.fillRect( 5 + ( 45 - w ), h + 1, w, 6 );
                
                w = opponentHealth * 45 / 100;
                if ( opponentHealth <= 15 ) {
                    g.setColor( 255, 0, 0 );
                } else {
                    g.setColor( 255, 255, 0 );
                }
                g.fillRect( 78, h + 1, w, 6 );
                
                g.setColor( 0, 0, 0 );
                // Outlined text: four black copies offset by a pixel, then the colored copy on
                // top.
                text = messages[28] + ": ";
                y = 12;
                g.drawString( text, y, 3, 20 );
                g.drawString( text, y, 1, 20 );
                g.drawString( text, y - 1, 1, 20 );
                g.drawString( text, y + 1, 2, 20 );
                g.setColor( 249, 108, 61 );
                g.drawString( text, y, 2, 20 );
                
                y += font.stringWidth( text );
                text = String.valueOf( timeLeft / 10 );
                g.setColor( 0, 0, 0 );
                g.drawString( text, y, 3, 20 );
                g.drawString( text, y, 1, 20 );
                g.drawString( text, y - 1, 2, 20 );
                g.drawString( text, y + 1, 2, 20 );
                g.setColor( 249, 108, 61 );
                g.drawString( text, y, 2, 20 );
                
                // Image 89 marks a won round at x 52 and a lost round at x 69.
                if ( roundsWon >= 1 ) {
                    g.drawImage( images[89], 52, font.getHeight() + 4, 20 );
                }
                if ( koCount >= 1 ) {
                    g.drawImage( images[89], 69, font.getHeight() + 4, 20 );
                }
                
                // From 35 down to 15 the intro shows image 85 and the round image 86 + roundCount
                // - 1; below 15 it shows image 84.
                if ( introTimer != 0 ) {
                    if ( introTimer < 15 ) {
                        g.drawImage( images[84], 41, 51, 0 );
                        text = messages[24];
                    } else {
                        g.drawImage( images[85], 40, 51, 0 );
                        g.drawImage( images[86 + roundCount - 1], 83, 51, 0 );
                    }
                }
                
                // Shown only during the last 29 frames of the 40-frame game-over timer.
                if ( gameOverTimer != 0 && gameOverTimer < 30 ) {
                    y = ( 118 - font.getHeight() ) / 2;
                    g.setColor( 0, 0, 0 );
                    text = messages[23];
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y + 1, 20 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y - 1, 20 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2 - 1, y, 20 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2 + 1, y, 20 );
                    
                    g.setColor( 249, 108, 61 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                }
                
                // Image 82 when the player won the round, image 83 when the player lost it.
                if ( koTimer != 0 ) {
                    if ( roundResult != 2 ) {
                        g.drawImage( images[82], 39, 51, 0 );
                    } else {
                        g.drawImage( images[83], 35, 51, 0 );
                    }
                }
                
                // The score is clamped here, while painting, to 9999999.
                if ( score >= 9999999 ) {
                    score = 9999999;
                }
                
                text = String.valueOf( score );
                g.setColor( 0, 0, 0 );
                g.drawString( text, 123 - font.stringWidth( text ), 3, 20 );
                g.drawString( text, 123 - font.stringWidth( text ), 1, 20 );
                g.drawString( text, 123 - font.stringWidth( text ) - 1, 2, 20 );
                g.drawString( text, 123 - font.stringWidth( text ) + 1, 2, 20 );
                
                // The score turns orange once it meets or passes the high score.
                if ( highScore <= score ) {
                    g.setColor( 249, 108, 61 );
                }
                g.drawString( text, 123 - font.stringWidth( text ), 2, 20 );
                
                // The pause screen adds a centered banner with messages[27] over the frozen fight.
                if ( screenId == 8 ) {
                    text = messages[27];
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, ( 128 - font.getHeight() ) / 2 - 1, 128, font.getHeight() + 2 );
                    
                    g.setColor( 255, 119, 0 );
                    g.fillRect( 0, ( 128 - font.getHeight() ) / 2, 128, font.getHeight() );
                    
                    g.setColor( 255, 255, 255 );
                    g.drawString( messages[27], 
                        ( 128 - font.stringWidth( messages[27] ) ) / 2 + 1, 
                        ( 132 - font.getHeight() ) / 2, 20 );
                    
                    g.setColor( 0, 0, 0 );
                    g.drawString( messages[27], 
                        ( 128 - font.stringWidth( messages[27] ) ) / 2, 
                        ( 132 - font.getHeight() ) / 2, 20 );
                }
                break;

            case 10:
                // Screen 10 draws one panel per endTimer value as it counts down from 65: the
                // heading at 60, the health bonus at 55 and the time bonus at 50.
                if ( endTimer == 60 ) {
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, 128, 118 );
                    
                    h = 2 + font.getHeight();
                    y = font.getHeight();
                    
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, y, 128, h / 3 );
                    g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, y + h / 3, 128, h / 3 );
                    
                    // messages[21] while the match is still open, messages[22] once two rounds are
                    // won.
                    if ( roundsWon < 2 ) {
                        g.setColor( 249, 108, 61 );
                        text = messages[21];
                    } else {
                        g.setColor( 249, 108, 61 );
                        text = messages[22];
                    }
                    
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                    g.setColor( 255, 255, 255 );
                    
                    y += font.getHeight() + 2;
                    text = messages[31];
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                }
                
                y = ( 118 - ( font.getHeight() + 2 ) ) / 2;
                if ( endTimer == 55 ) {
                    g.setColor( 249, 108, 61 );
                    text = ( playerHealth == 100 ) ? messages[35] : messages[36];
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                    g.setColor( 255, 255, 255 );
                    
                    y += font.getHeight() + 2;
                    // 2000 for full health equals playerHealth * 10 plus the 1000 full-health
                    // bonus; the flat 1000 win bonus is not in this figure.
                    text = String.valueOf( ( playerHealth == 100 ) ? 2000 : playerHealth * 10 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                }
                
                y = 118 - 3 * font.getHeight();
                if ( endTimer == 50 ) {
                    g.setColor( 249, 108, 61 );
                    text = messages[37];
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                    g.setColor( 255, 255, 255 );
                    
                    // Same rounding down to tens as the time bonus added in updateGame.
                    text = String.valueOf( timeLeft / 10 * 10 );
                    g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2 + 1, 
                        y + font.getHeight() + 2, 20 );
                }
                break;

            case 12:
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 118 );
                
                h = 2 + font.getHeight();
                y = 0;
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + 2, 128, h / 3 );
                g.fillRect( 0, y + 2 + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + 2 + h / 3, 128, h / 3 );
                
                y += 2 + font.getHeight();
                g.setColor( 255, 255, 255 );
                
                text = messages[33];
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                
                y += font.getHeight() + 2;
                text = messages[32];
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                
                y += font.getHeight() + 2 + 10;
                text = messages[34];
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                
                y += font.getHeight() + 2;
                text = String.valueOf( score );
                g.drawString( text, ( 128 - font.stringWidth( text ) ) / 2, y, 20 );
                
                // The logo loaded in run sits centered at the bottom of the ending screen.
                g.drawImage( logo, ( 128 - logo.getWidth() ) / 2, 118 - logo.getHeight(), 0 );
                break;

            case 14:
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.drawImage( logo, ( 128 - logo.getWidth() ) / 2, 
                    ( 128 - logo.getHeight() ) / 2, 0 );
                break;

            case 15:
                // The first paint of the menu sleeps one second on the painting thread before
                // drawing.
                if ( !introShown ) {
                    try {
                        Thread.sleep( 1000L );
                    } catch ( Exception e ) {}
                    introShown = true;
                }
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 128 );
                
                // Five entries 23 pixels apart, the selected one in yellow.
                for ( int i = 0; i < 5; i++ ) {
                    g.setColor( 255, 255, 255 );
                    if ( menuIndex == i ) {
                        g.setColor( 255, 255, 0 );
                    }
                    g.drawString( menuItems[i], ( 128 - font.stringWidth( menuItems[i] ) ) / 2, 
                        6 + i * 23, 20 );
                }
                break;

            case 16:
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, 0, 128, 118 );
                
                h = 2 + ( font.getHeight() + 2 );
                y = 56 - font.getHeight();
                
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y, 128, h / 3 );
                g.fillRect( 0, y + h * 2 / 3, 128, h / 3 );
                g.setColor( 0, 0, 0 );
                g.fillRect( 0, y + h / 3, 128, h / 3 );
                
                g.setColor( 255, 255, 255 );
                g.drawString( messages[38], 
                    ( 128 - font.stringWidth( messages[38] ) ) / 2, y + 4, 20 );
                break;
        }
        
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the labels to the bottom corners; on
        // fight screens they are orange.
        if ( screenId != 14 && screenId != 15 ) {
            g.setColor( 0, 0, 0 );
            g.fillRect( 0, 118, 128, 10 );
            
            g.setColor( 255, 255, 255 );
            
            if ( screenId == 8 || screenId == 11 || screenId == 9 || screenId == 7 ) {
                g.setColor( 249, 108, 61 );
            }
            
            g.drawString( softKeyLabels[0], 0, 128, 36 );
            g.drawString( softKeyLabels[1], 128, 128, 40 );
        }
    }

    /**
     * Greedy wrap at spaces and newlines: when the text from lineStart to the current break
     * reaches maxWidth, the line is cut at the previous break, and a newline also forces a cut.
     * The text must wrap to at most 10 lines, the size of the scratch array.
     */
    private static String[] wrapText( String text, int maxWidth ) {
        int lastSpace = 0;
        int lineStart = 0;
        int lineCount = 0;
        String[] lines = new String[10];
        
        for ( int i = 0; i < text.length(); i++ ) {
            if ( text.charAt( i ) == ' ' || text.charAt( i ) == '\n' ) {
                if ( font.stringWidth( text.substring( lineStart, i ) ) >= maxWidth ) {
                    lines[lineCount++] = text.substring( lineStart, lastSpace );
                    lineStart = lastSpace + 1;
                } else if ( text.charAt( i ) == '\n' ) {
                    lines[lineCount++] = text.substring( lineStart, i );
                    lineStart = i + 1;
                }
                // lastSpace always holds the most recent break, the cut point for the next
                // overlong line.
                lastSpace = i;
            }
        }
        
        // The tail after the last break gets the same width check before being added as the final
        // line.
        if ( font.stringWidth( text.substring( lineStart ) ) >= maxWidth ) {
            lines[lineCount++] = text.substring( lineStart, lastSpace );
            lineStart = lastSpace;
        }
        
        lines[lineCount++] = text.substring( lineStart );
        String[] result = new String[lineCount];
        System.arraycopy( lines, 0, result, 0, result.length );
        return result;
    }

    /**
     * Reads the first 5 UTF strings of all.txt, the menu entries, into a new messages array and
     * returns that same array; if reading fails, the entries not yet read stay null.
     */
    private final String[] loadMessages() {
        DataInputStream dataIn = null;
        int count = 5;
        messages = new String[count];
        
        try {
            dataIn = new DataInputStream( getClass().getResourceAsStream( "all.txt" ) );
            for ( int i = 0; i < count; i++ ) {
                messages[i] = dataIn.readUTF();
            }
        } catch ( Throwable e ) {
        } finally {
            try {
                dataIn.close();
            } catch ( Exception e ) {}
        }
        
        return messages;
    }
    
    // Reads one 43-string language block; the loop ends on end of file or a full block
    private final void loadTextBlock( int language ) {
        String msg = null;
        DataInputStream dataIn = null;
        int count = 0;
        messages = new String[43];
        
        try {
            dataIn = new DataInputStream( getClass().getResourceAsStream( "all.txt" ) );
            // Skips the 5 menu strings and the earlier blocks: block 2 skips 5 + 86 = 91 strings.
            int offset = 5 + language * 43;
            for ( int i = 0; i < offset; i++ ) {
                dataIn.readUTF();
            }
            while ( ( msg = dataIn.readUTF() ) != null ) {
                messages[count++] = msg;
            }
        } catch ( Throwable e ) {
        } finally {
            try {
                dataIn.close();
            } catch ( Exception e ) {}
        }
    }

    private void setLabel( int index, String text ) {
        softKeyLabels[index] = text;
    }

    /**
     * Record 1 holds three big-endian ints, high score, sound flag and menu index, in the 12 bytes
     * saveRecords writes. An empty store gives defaults, and any failure resets the high score and
     * sound but keeps menuIndex.
     */
    private void loadRecords() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore( "RB", true );
                if ( rs.getNumRecords() == 0 ) {
                    highScore = 0;
                    soundOff = 0;
                    menuIndex = 0;
                } else {
                    byte[] data = rs.getRecord( 1 );
                    DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data, 0, 4 ) );
                    highScore = dis.readInt();
                    dis = new DataInputStream( new ByteArrayInputStream( data, 4, 4 ) );
                    soundOff = dis.readInt();
                    dis = new DataInputStream( new ByteArrayInputStream( data, 8, 4 ) );
                    menuIndex = dis.readInt();
                    dis.close();
                }
            } finally {
                if ( rs != null ) {
                    rs.closeRecordStore();
                }
            }
        } catch ( Exception e ) {
            System.out.println( e );
            highScore = 0;
            soundOff = 0;
        }
    }

    /**
     * Deletes and recreates the store so the one record written becomes record 1, the record
     * loadRecords reads; all errors are ignored.
     */
    public final void saveRecords() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore( "RB" );
                rs = RecordStore.openRecordStore( "RB", true );
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( baos );
                dos.writeInt( highScore );
                dos.writeInt( soundOff );
                dos.writeInt( menuIndex );
                byte[] data = baos.toByteArray();
                rs.addRecord( data, 0, data.length );
            } finally {
                if ( rs != null ) {
                    rs.closeRecordStore();
                }
            }
        } catch ( Exception e ) {
        }
    }

    // While a round is being loaded, stop the music and wait until the fight screen is up, then pause it
    public final void hideNotify() {
        int screen;
        // Fight screens 7, 8, 9 and 11 go straight to the pause screen. On screens 2 and 6 it
        // stops music and sets paused, which ends prepareRound's wait, and spins until the game
        // thread reaches a fight screen; any other screen returns without pausing.
        while ( ( screen = screenId ) != 8 && screen != 7 && screen != 9 && screen != 11 ) {
            if ( screen != 2 && screen != 6 ) {
                return;
            }
            playTrack( 3 );
            paused = true;
        }
        // screenCleared 0 makes the next fight paint blank the whole screen first.
        screenCleared = 0;
        setScreen( 8, 0 );
    }

    /**
     * Clearing paused only lets a later setScreen(7, ...) restart the music; the game stays on the
     * pause screen until a key resumes it.
     */
    public final void showNotify() {
        paused = false;
    }
}
