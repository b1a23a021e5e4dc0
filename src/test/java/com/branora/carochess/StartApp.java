/*
 * Runs a script of steps against a Screen and reports what happened, for trying the app by hand.
 * The first word of each step picks a Screen call, a GameServer delivery or a looper wait, and
 * each step is echoed with its time in milliseconds. After a final settle the run prints the
 * board, the bar, the clocks in mode 4, the move state, the messages sent and the latest toast.
 * Then it draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.branora.carochess;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import lib.online.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app and performs the input given in -Dinput (steps separated by "|"), then prints the
 * board, the bar and what went to the server, and writes the screen to -Dpng. Not a test: the
 * README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Screen screen = new Screen();
        // An unset property gives one empty step, and the empty-word check below skips empty
        // pieces between separators. A step with missing or malformed numbers throws
        // ArrayIndexOutOfBoundsException or NumberFormatException and ends the run.
        for (String step : System.getProperty("input", "").split("\\|")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            long start = System.nanoTime();
            switch (words[0]) {
                case "tap":
                    screen.tapCell(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "tap-nowait":
                    screen.touchCell(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "button":
                    screen.tapButton(Integer.parseInt(words[1]));
                    break;
                case "item":
                    screen.chooseItem(Integer.parseInt(words[1]));
                    break;
                case "text":
                    // Takes the rest of the trimmed step after "text ", so spaces inside the text
                    // survive; splitting on whitespace would lose them.
                    screen.enterText(step.trim().substring(5));
                    break;
                case "drag":
                    screen.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                            Float.parseFloat(words[4]));
                    break;
                case "pinch":
                    screen.pinch(Float.parseFloat(words[1]));
                    break;
                case "server":
                    // Splitting into at most three pieces keeps the message body whole, spaces
                    // included, as in "server mv 11;11;2;25;295". A step without a body throws.
                    GameServer.deliver(words[1], step.trim().split("\\s+", 3)[2]);
                    screen.settle();
                    break;
                case "wait":
                    // Advances the looper clock by whole seconds and runs what falls due, so the
                    // game clocks move; unlike settle, it does not wait for the AI.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    break;
                case "rotate":
                    screen.rotate();
                    break;
                case "restart":
                    screen.restart();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.printf("step: %s (%d ms)%n", step.trim(), (System.nanoTime() - start) / 1_000_000);
        }
        // Lets anything the last step queued finish before the state is read.
        screen.settle();
        System.out.print(screen.board());
        System.out.println(screen.bar());
        if (MainActivity.gameMode == 4) {
            System.out.println("clocks: " + screen.view().blackTimeText + " " + screen.view().whiteTimeText);
        }
        System.out.println("moves: " + screen.view().getMoveCount() + ", winner: " + screen.view().getWinner()
                + ", to move: " + screen.view().getCurrentPlayer() + ", game over: " + GameView.gameOver);
        System.out.println("sent to server: " + GameServer.sent());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = screen.activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the picture covers the whole window, bar
        // included.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
