/*
 * Plays the game by calling keyPressed on the test thread and reads or sets the canvas's private
 * fields by reflection. Between presses it polls those fields until the game loop reaches the
 * expected screen id. Helpers build on each other: chooseLanguage leads to startFight,
 * answerPrompt drives loseRound, and loseRound drives reachContinueScreen, so each test strings
 * together whole runs of play. The canvas reference is static and kept across tests. Before each
 * test, startFresh ends the previous run loop, deletes the saved records and starts the game
 * again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host, one fresh start a test, and plays it through keyPressed.
public class FightCanvasTest {
    /**
     * Negative codes go straight to keyPressed, while digit and '#' keys are passed as their char
     * values, as in the cheat sequence and in answerPrompt.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Typing it on the main menu sets cheatEnabled, and typing it again clears it, as the cheat
     * test checks.
     */
    private static final int[] CHEAT_CODE = { '#', '7', '2', '7', '4', '3' };

    /**
     * Kept static so the next start can stop this run loop; startGame replaces it with the new
     * MIDlet's canvas.
     */
    private static FightCanvas screen;

    @Before
    public void startFresh() throws Exception {
        // The old FightCanvas.run thread must be gone before a new start, so that only one run
        // loop is alive while the next test awaits its screens.
        stopGame();
        try {
            // Removing the store gives each test default settings and no high score; the exception
            // thrown when the store does not exist yet is ignored.
            RecordStore.deleteRecordStore( "RB" );
        } catch ( Exception e ) {}
        startGame();
    }

    private static void startGame() throws Exception {
        // The first test in the JVM launches the headless host with Main as the MIDlet class;
        // later tests restart through the host's singleton.
        if ( screen == null ) {
            Headless.main( new String[] { "--usesystemclassloader", "Main" } );
        } else {
            // the game's statics outlive a MIDlet in this one process; then what the launcher's Start does
            set( "screenId", 0 );
            // getInstance is not accessible from here, so it is reached by reflection.
            Method instance = Common.class.getDeclaredMethod( "getInstance" );
            instance.setAccessible( true );
            ( (Common) instance.invoke( null ) ).initMIDlet( true );
        }
        // The canvas comes from the new MIDlet's public field, so every reflective helper below
        // works on the current instance.
        Main midlet = (Main) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        await( "language menu", () -> get( "screenId" ) == 15 );
        // the start's show and hide notices queue behind the first paint: let them pass, as a player's first look does
        for ( int i = 0; i < 2; i++ ) {
            CountDownLatch done = new CountDownLatch( 1 );
            midlet.display.callSerially( done::countDown );
            // Each latch is counted down on the display thread; waiting twice lets the queued
            // notices run before the test presses anything.
            assertTrue( done.await( 20, TimeUnit.SECONDS ) );
        }
    }

    private static void stopGame() {
        if ( screen != null ) {
            // The run loop sees the cleared flag on its next pass; await fails the test if the
            // thread is still alive after 20 s.
            screen.running = false;
            await( "game thread ended", () -> !gameThreadAlive() );
        }
    }

    private static boolean gameThreadAlive() {
        // The test holds no reference to the game thread, so it finds the thread by looking for a
        // FightCanvas.run frame on any live stack.
        for ( StackTraceElement[] stack : Thread.getAllStackTraces().values() ) {
            for ( StackTraceElement frame : stack ) {
                if ( frame.getClassName().equals( "FightCanvas" ) && frame.getMethodName().equals( "run" ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await( String what, BooleanSupplier condition ) {
        // Polls every 5 ms for up to 20 s; the failure message includes the current screenId so a
        // hang shows which screen the game stopped on.
        long deadline = System.currentTimeMillis() + 20000;
        while ( !condition.getAsBoolean() ) {
            if ( System.currentTimeMillis() > deadline ) {
                fail( "timed out waiting for " + what + " (screen " + get( "screenId" ) + ")" );
            }
            try {
                Thread.sleep( 5 );
            } catch ( InterruptedException e ) {}
        }
    }

    /**
     * A missing field becomes an AssertionError, so callers need not handle reflection's checked
     * exceptions.
     */
    private static Field field( String name ) {
        try {
            Field f = FightCanvas.class.getDeclaredField( name );
            f.setAccessible( true );
            return f;
        } catch ( NoSuchFieldException e ) {
            throw new AssertionError( e );
        }
    }

    private static Object read( String name ) {
        try {
            return field( name ).get( screen );
        } catch ( IllegalAccessException e ) {
            throw new AssertionError( e );
        }
    }

    private static int get( String name ) {
        Object value = read( name );
        // Boolean flags read as 1 or 0, so one int getter covers both kinds; any other field type
        // throws ClassCastException.
        return ( value instanceof Boolean ) ? ( ( (Boolean) value ) ? 1 : 0 ) : ( (Integer) value ).intValue();
    }

    private static void set( String name, int value ) {
        try {
            field( name ).setInt( screen, value );
        } catch ( IllegalAccessException e ) {
            throw new AssertionError( e );
        }
    }

    private static String message( int index ) {
        // Indexes the messages array as it stands after the language is chosen; the first test
        // expects entry 13 to be the Spanish start text.
        return ( (String[]) read( "messages" ) )[index];
    }

    private static boolean musicPlaying() {
        Player player = (Player) read( "musicPlayer" );
        // A null player counts as silent, and so does any state other than STARTED.
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Keys are delivered in order on the calling thread with no keyReleased, so assertions right
     * after press see what keyPressed changed.
     */
    private static void press( int... keys ) {
        for ( int key : keys ) {
            screen.keyPressed( key );
        }
    }

    private static void chooseLanguage() {
        // FIRE picks the highlighted language; screen 1 is what the tests treat as the main menu.
        press( FIRE );
        await( "main menu", () -> get( "screenId" ) == 1 );
    }

    private static void startFight() {
        press( FIRE );
        awaitRound();
    }

    private static void awaitRound() {
        // The first wait needs a positive timer on screen 7, so the zero left over from a previous
        // round's intro cannot end the second wait early.
        await( "round intro", () -> get( "screenId" ) == 7 && get( "introTimer" ) > 0 );
        await( "round intro over", () -> get( "introTimer" ) == 0 );
    }

    private static boolean promptShown() {
        // A prompt counts as open only when nothing else runs: no pending move, intro, cooldown or
        // hit, and more than two ticks on attackTimer.
        return get( "screenId" ) == 7 && get( "playerMove" ) == 0 && get( "introTimer" ) == 0 && get( "promptKey" ) >= 1
            && get( "cooldown" ) == 0 && get( "hitTimer" ) == 0 && get( "attackTimer" ) > 2;
    }

    // Answers key prompts until one on the player's chance (or on the opponent's attack) is answered;
    // a prompt of the other kind is let go harmlessly: an attack blocked, a chance missed
    private static void answerPrompt( boolean playersChance, boolean rightKey ) {
        boolean wanted;
        do {
            await( "key prompt", () -> promptShown() );
            // A move of 3 or more is a chance for the player; below 3 it is an opponent attack, as
            // the attack-prompt wait in the fight test also assumes.
            boolean chance = get( "opponentMove" ) >= 3;
            int key = get( "promptKey" );
            wanted = chance == playersChance;
            // The wrong key is key % 9 + 1, which is always another digit from 1 to 9, e.g. 4
            // gives 5 and 9 gives 1; an unwanted chance gets the wrong key and an unwanted attack
            // gets the right one.
            press( '0' + ( ( wanted ? rightKey : !chance ) ? key : key % 9 + 1 ) );
            // playerMove returning to 0 shows the press was consumed before the next prompt is
            // awaited.
            await( "key taken", () -> get( "playerMove" ) == 0 );
        } while ( !wanted );
    }

    private static void loseRound() {
        int round = get( "roundCount" );
        // Each missed attack costs 35 here, so health goes 100 to 65 to 30 and then runs out; the
        // loop stops early if health already reached 0.
        for ( int i = 0; i < 3 && get( "playerHealth" ) > 0; i++ ) {
            answerPrompt( false, false );
        }
        // Screen 9 with roundResult 2 is the lost round; waiting for roundCount to rise keeps the
        // next awaitRound from matching the old round.
        await( "round lost", () -> get( "screenId" ) == 9 && get( "roundResult" ) == 2 );
        await( "round over", () -> get( "roundCount" ) == round + 1 );
    }

    private static void reachContinueScreen() {
        loseRound();
        awaitRound();
        loseRound();
        // After the second loss the game passes through screen 11 with music before it reaches the
        // continue prompt on screen 16.
        await( "round over", () -> get( "screenId" ) != 9 );
        assertEquals( "game over", 11, get( "screenId" ) );
        await( "game over music", () -> musicPlaying() );
        await( "continue?", () -> get( "screenId" ) == 16 );
        assertArrayEquals( new String[] { "No", "Yes" }, (String[]) read( "softKeyLabels" ) );
    }

    private static void knockOutInOneHit() {
        // For the eighth opponent the health drop is made only once attackTimer is positive, i.e.
        // after the round is under way, so one right answer ends the round.
        if ( get( "opponentIndex" ) == 7 ) {
            await( "opponent's turn", () -> get( "attackTimer" ) > 0 );
            set( "opponentHealth", 5 );
        }
        answerPrompt( true, true );
        await( "round won", () -> get( "screenId" ) == 10 );
    }

    @Test
    public void splashThenLanguageMenuThenMenuInTheChosenLanguage() {
        assertNotNull( "splash logo", read( "logo" ) );
        assertArrayEquals( new String[] { "English", "Deutsch", "Français", "Italiano", "Español" },
            (String[]) read( "menuItems" ) );
        // From index 0, two downs reach 2, two ups return to 0, and the last up wraps to 4,
        // Español.
        press( DOWN, DOWN, UP, UP, UP );
        assertEquals( 4, get( "menuIndex" ) );
        chooseLanguage();
        assertEquals( "Empezar", message( 13 ) );
        assertEquals( "Salir", ( (String[]) read( "softKeyLabels" ) )[1] );
    }

    @Test
    public void mainMenuSwitchesItemsAndTogglesSound() {
        chooseLanguage();
        // RIGHT moves to the second main-menu item (subState 1), where FIRE toggles sound.
        press( RIGHT );
        assertEquals( 1, get( "subState" ) );
        press( FIRE );
        assertEquals( 1, get( "soundOff" ) );
        press( FIRE );
        assertEquals( 0, get( "soundOff" ) );
        press( LEFT );
        assertEquals( 0, get( "subState" ) );
        assertEquals( 1, get( "screenId" ) );
    }

    @Test
    public void exitSavesRecordsAndTheNextStartReadsThemBack() throws Exception {
        // Two downs choose index 2, Français; RIGHT then FIRE turns sound off; the exit soft key
        // saves the records.
        press( DOWN, DOWN );
        chooseLanguage();
        press( RIGHT, FIRE );
        set( "highScore", 1234 );
        press( RIGHT_SOFT );
        assertFalse( screen.running );
        await( "MIDlet ended", () -> !gameThreadAlive() );

        RecordStore rs = RecordStore.openRecordStore( "RB", false );
        // Record 1 holds three ints in order: high score, sound flag and language index.
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
        rs.closeRecordStore();
        assertEquals( 1234, in.readInt() );
        assertEquals( 1, in.readInt() );
        assertEquals( 2, in.readInt() );

        set( "highScore", 0 );
        set( "soundOff", 0 );
        startGame();
        assertEquals( 2, get( "menuIndex" ) );
        assertEquals( 1, get( "soundOff" ) );
        assertEquals( 1234, get( "highScore" ) );
    }

    @Test
    public void startGameShowsVersusWithJingleThenFirstFight() {
        chooseLanguage();
        press( FIRE );
        await( "versus screen", () -> get( "screenId" ) == 2 );
        // The screen check stops a silent versus screen from hanging the wait, and the assert that
        // follows then fails clearly.
        await( "jingle", () -> musicPlaying() || get( "screenId" ) != 2 );
        assertEquals( 2, get( "screenId" ) );
        await( "fight", () -> get( "screenId" ) == 7 && get( "introTimer" ) > 0 );
        assertEquals( 0, get( "opponentIndex" ) );
        assertEquals( 100, get( "playerHealth" ) );
        assertEquals( 100, get( "opponentHealth" ) );
        assertEquals( 1, get( "roundCount" ) );
        assertNotNull( "opponent's poses", ( (Object[]) read( "images" ) )[23] );
        await( "stage music", () -> musicPlaying() );
    }

    @Test
    public void rightKeyHitsWrongOrNoKeyCostsHealthAndKnockOutOrClockEndsTheRound() {
        chooseLanguage();
        startFight();
        answerPrompt( true, true );
        // One hit takes 10 from the first opponent, giving 100 to 90, matching damage[0] in the
        // attack test.
        assertEquals( 90, get( "opponentHealth" ) );
        assertTrue( get( "score" ) > 0 );

        answerPrompt( false, false );
        // One wrongly answered attack costs 35: 100 to 65.
        assertEquals( 65, get( "playerHealth" ) );

        await( "attack prompt", () -> promptShown() && get( "opponentMove" ) < 3 );
        // The attack is left unanswered and still lands for 35: 65 to 30.
        await( "attack lands", () -> get( "playerHealth" ) == 30 );

        loseRound();
        awaitRound();
        assertEquals( 1, get( "koCount" ) );
        assertEquals( 100, get( "playerHealth" ) );
        answerPrompt( true, true );
        set( "timeLeft", 1 );
        await( "time up", () -> get( "screenId" ) != 7 );
        assertEquals( 9, get( "screenId" ) );
        assertEquals( 1, get( "roundResult" ) );
    }

    @Test
    public void attacksGrowFasterAndHarderWithTheOpponent() throws Exception {
        // randomizeAttack is static, hence invoke on null; 50 calls per case cover the random key
        // and move.
        Method randomizeAttack = FightCanvas.class.getDeclaredMethod( "randomizeAttack" );
        randomizeAttack.setAccessible( true );
        int[] timers = { 40, 40, 25, 25, 20, 20, 19, 16 };
        int[] damage = { 10, 10, 8, 8, 6, 6, 6, 5 };
        int[][] attack = { { 35, 35 }, { 35, 35 }, { 35, 35 }, { 35, 35 }, { 35, 35 }, { 35, 35 }, { 40, 45 }, { 55, 60 } };
        for ( int opponent = 0; opponent < 8; opponent++ ) {
            for ( int round = 1; round <= 2; round++ ) {
                set( "opponentIndex", opponent );
                set( "roundCount", round );
                set( "damageAmount", 10 );
                set( "attackDamage", 35 );
                for ( int i = 0; i < 50; i++ ) {
                    randomizeAttack.invoke( null );
                    int key = get( "promptKey" );
                    assertTrue( key >= 1 && key <= 9 && get( "opponentMove" ) >= 0 && get( "opponentMove" ) <= 5 );
                    // key % 3 == 2 picks exactly the keys 2, 5 and 8.
                    assertFalse( "no key 2, 5 or 8 for the first three", opponent <= 2 && key % 3 == 2 );
                }
                assertEquals( timers[opponent], get( "attackTimer" ) );
                assertEquals( damage[opponent], get( "damageAmount" ) );
                assertEquals( attack[opponent][round - 1], get( "attackDamage" ) );
            }
        }
    }

    @Test
    public void twoWonRoundsShowResultAndNextOpponentAndTheEighthEndsTheGame() {
        chooseLanguage();
        press( CHEAT_CODE );
        press( RIGHT );
        startFight();
        answerPrompt( true, true );
        await( "knock-out", () -> get( "screenId" ) == 9 );
        // For example, score 500 with 87 left gives 500 + 80 + 2000 + 1000 = 3580.
        int won = get( "score" ) + get( "timeLeft" ) / 10 * 10 + 2000 + 1000;
        await( "round won", () -> get( "screenId" ) == 10 );
        // a busy display thread that paints none of the frames in which the win bonus shows
        ( (Main) MIDletBridge.getCurrentMIDlet() ).display.callSerially( () -> await( "bonus shown", () -> get( "endTimer" ) < 55 ) );
        assertEquals( 1, get( "roundsWon" ) );
        awaitRound();
        assertEquals( "time, health, perfect and win bonus, each once", won, get( "score" ) );
        knockOutInOneHit();
        await( "next opponent", () -> get( "opponentIndex" ) == 1 );
        assertEquals( 1, get( "roundCount" ) );
        set( "opponentIndex", 7 );
        await( "versus screen", () -> get( "screenId" ) == 2 );
        awaitRound();
        assertEquals( 0, get( "roundsWon" ) );
        answerPrompt( false, false );
        assertTrue( "cheat does not shield against the eighth", get( "playerHealth" ) < 100 );
        knockOutInOneHit();
        awaitRound();
        knockOutInOneHit();
        // Screen 12 is the ending, which then returns to the main menu and stores the final score
        // as the high score.
        await( "ending", () -> get( "screenId" ) == 12 );
        int score = get( "score" );
        assertTrue( "ending bonus", score > 10000 );
        await( "main menu", () -> get( "screenId" ) == 1 );
        assertEquals( score, get( "highScore" ) );
    }

    @Test
    public void twoLostRoundsShowGameOverThenContinueOrMenu() {
        chooseLanguage();
        startFight();
        reachContinueScreen();
        // The right soft key on the continue screen restarts at the first fight with score,
        // opponent, round, knock-outs and health reset.
        press( RIGHT_SOFT );
        assertEquals( 7, get( "screenId" ) );
        assertEquals( 0, get( "score" ) );
        assertEquals( 0, get( "opponentIndex" ) );
        assertEquals( 1, get( "roundCount" ) );
        assertEquals( 0, get( "koCount" ) );
        assertEquals( 100, get( "playerHealth" ) );
        awaitRound();
        answerPrompt( true, true );
        reachContinueScreen();
        int score = get( "score" );
        assertTrue( score > 0 );
        // The left soft key leaves to the main menu and keeps the run's score as the high score.
        press( LEFT_SOFT );
        assertEquals( 1, get( "screenId" ) );
        assertEquals( score, get( "highScore" ) );
    }

    @Test
    public void softKeysPauseResumeLeaveAndToggleMusicInAFight() throws Exception {
        chooseLanguage();
        startFight();
        press( LEFT_SOFT );
        assertEquals( 8, get( "screenId" ) );
        assertFalse( "music stopped", musicPlaying() );
        int time = get( "timeLeft" );
        // The clock must not move while screen 8 shows, even after 300 ms.
        Thread.sleep( 300 );
        assertEquals( "clock stopped", time, get( "timeLeft" ) );
        press( LEFT_SOFT );
        assertEquals( 7, get( "screenId" ) );
        assertTrue( "music again", musicPlaying() );
        await( "clock runs", () -> get( "timeLeft" ) < time );

        press( RIGHT_SOFT );
        assertEquals( 1, get( "soundOff" ) );
        assertFalse( musicPlaying() );
        press( RIGHT_SOFT );
        assertEquals( 0, get( "soundOff" ) );
        assertTrue( musicPlaying() );

        // From the pause screen the right soft key leaves to the main menu.
        press( LEFT_SOFT, RIGHT_SOFT );
        assertEquals( 1, get( "screenId" ) );
    }

    @Test
    public void hidingTheGameInAFightOrWhileARoundLoadsLeavesItPaused() throws Exception {
        chooseLanguage();
        startFight();
        // Called on the test thread; showNotify clears paused, but the fight stays on the pause
        // screen until the left soft key, as the end of the test shows.
        screen.hideNotify();
        assertEquals( 8, get( "screenId" ) );
        screen.showNotify();
        assertFalse( screen.paused );

        // The right soft key leaves the pause screen, and FIRE starts a new game from the menu.
        press( RIGHT_SOFT, FIRE );
        await( "versus screen", () -> get( "screenId" ) == 2 );
        // hideNotify runs on its own thread so a call that blocks while the round loads shows up
        // as a failed join instead of a hung test.
        Thread display = new Thread( screen::hideNotify );
        display.start();
        display.join( 20000 );
        assertFalse( "hideNotify returned", display.isAlive() );
        assertEquals( 8, get( "screenId" ) );
        assertEquals( 100, get( "opponentHealth" ) );
        assertTrue( screen.paused );
        screen.showNotify();
        assertFalse( screen.paused );
        press( LEFT_SOFT );
        assertEquals( 7, get( "screenId" ) );
    }

    @Test
    public void cheatCodeShieldsThePlayerAndKnocksOutInOneHitUntilTypedAgain() {
        chooseLanguage();
        press( CHEAT_CODE );
        assertEquals( 1, get( "cheatEnabled" ) );
        press( CHEAT_CODE );
        assertEquals( 0, get( "cheatEnabled" ) );
        press( CHEAT_CODE );
        press( RIGHT );
        startFight();
        // The attack is answered wrongly, yet health stays at 100 under the cheat; the chance
        // answered rightly then ends the round as a knock-out.
        answerPrompt( false, false );
        answerPrompt( true, true );
        assertEquals( 100, get( "playerHealth" ) );
        await( "knock-out", () -> get( "screenId" ) == 9 && get( "roundResult" ) == 1 );
    }
}
