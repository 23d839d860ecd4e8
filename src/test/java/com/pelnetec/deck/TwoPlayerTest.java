/*
 * Runs DeckMain in two-player mode against a plain socket on loopback port 8988, which plays the
 * other phone by exchanging writeUTF strings. In client tests the test listens and DeckMain
 * connects. In host tests DeckMain listens and the test connects, retrying until the port opens. A
 * daemon reader thread pushes every incoming string onto received, and "closed" when the stream
 * ends. next() and await() poll that queue while idling the main looper, so DeckMain's main-thread
 * work can run. Private fields of the activity, the board and the views are read through
 * DeckMainTest.field.
 */
package com.pelnetec.deck;

import static com.pelnetec.deck.DeckMainTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two-player games: one DeckMain started with MP=true on the loopback, a plain socket playing the
 * other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {
    /**
     * The same loopback address is used as the hostaddress extra and for binding and connecting
     * the test socket.
     */
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * These are thirteen pipe-separated card codes. The test sends them after "20" and expects the
     * client's hand to hold them in this order.
     */
    static final String DECK = "rah|b2s|r3d|b4c|r5h|b6s|r7d|b8c|r9h|b10s|rjd|bqc|rkh";

    ActivityController<DeckMain> controller;
    DeckMain activity;
    GameBoard board;
    Socket peer;
    ServerSocket hostSocket;
    DataOutputStream out;
    /**
     * The queue is shared between the reader thread and the test thread, which is why it is a
     * blocking queue.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void freshGame() throws Exception {
        GameState.reset();
        // UiScale is initialised from the application's display metrics before any DeckMain is
        // built.
        UiScale.init(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @After
    public void closeSockets() throws IOException {
        // Closing the sockets ends the reader thread's blocked readUTF with an IOException.
        if (peer != null) peer.close();
        if (hostSocket != null) hostSocket.close();
    }

    void open(boolean host) {
        // The name is set before the activity starts, and its outgoing "24" message carries it:
        // "24Hana" from the host and "24Carl" from the client.
        GameState.getInstance().name = host ? "Hana" : "Carl";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeckMain.class)
                .putExtra("MP", true).putExtra("OpenJoker", true).putExtra("GO", host)
                .putExtra("hostaddress", LOOPBACK);
        controller = Robolectric.buildActivity(DeckMain.class, intent).setup();
        activity = controller.get();
        // The board is taken from DeckMain's private field game.
        board = field(activity, "game");
    }

    void link(Socket socket) throws IOException {
        peer = socket;
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) received.add(in.readUTF());
            } catch (IOException e) {
                received.add("closed");
            }
        });
        // The thread is a daemon, so a reader blocked on a socket cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void send(String... messages) throws IOException {
        // The flush happens once after all the writes, so several messages can arrive together.
        for (String m : messages) out.writeUTF(m);
        out.flush();
    }

    /** The next message from the phone under test, letting its main thread run meanwhile. */
    String next() throws InterruptedException {
        // This waits at most 200 × 25 ms, about 5 s, and idles before each poll so DeckMain's main
        // thread can send.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String msg = received.poll(25, TimeUnit.MILLISECONDS);
            if (msg != null) return msg;
        }
        throw new AssertionError("nothing arrived");
    }

    void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // This uses the same 5 s bound. The final assert reports the condition by name if it never
        // became true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static List<String> names(List<Item> cards) {
        List<String> result = new ArrayList<>();
        // A card's code is label + value + subtitle, so label "r", value "9" and subtitle "d" give
        // "r9d", the form used in DECK.
        for (Item c : cards) result.add(c.label + c.value + c.subtitle);
        return result;
    }

    /** The client's side, with the host's deal arrived. */
    void clientWithDeal() throws Exception {
        // The socket listens with backlog 1 on loopback before the activity opens, so DeckMain's
        // connection attempt finds it.
        hostSocket = new ServerSocket(8988, 1, InetAddress.getByName(LOOPBACK));
        open(false);
        // The client's board is waiting until the deal arrives.
        assertTrue((Boolean) field(board, "waiting"));
        link(hostSocket.accept());
        // The client's first message is "16".
        assertEquals("16", next());
        // A short, an unknown and a cardless message are ignored, and the game goes on.
        send("1", "99x", "13", "24Hana", "13r9d", "14b5s|r10h", "20" + DECK, "11r2h|b3c|r4d");
        await("the deal ends the wait", () -> !(Boolean) field(board, "waiting"));
        // Once the deal ends the wait, the client sends its own name.
        assertEquals("24Carl", next());
    }

    /** The host's side, with the other phone linked and its 16 sent. */
    void hostLinked() throws Exception {
        open(true);
        assertTrue((Boolean) field(board, "waiting"));
        Socket client = null;
        // The connection attempt repeats every 50 ms until DeckMain's server socket accepts.
        while (client == null) {
            try {
                client = new Socket(LOOPBACK, 8988);
            } catch (IOException notYetListening) {
                Thread.sleep(50);
            }
        }
        link(client);
        send("16");
    }

    @Test
    public void hostDealsTheClientItsTable() throws Exception {
        hostLinked();
        assertEquals("24Hana", next());
        // After its name the host sends messages starting "13" and "14", then "20" with 13 card
        // codes.
        assertTrue(next().startsWith("13"));
        assertTrue(next().startsWith("14"));
        String hand = next();
        assertTrue(hand.startsWith("20"));
        assertEquals(13, hand.substring(2).split("\\|").length);
        String deck = next();
        assertTrue(deck.startsWith("11"));
        // The "11" message holds 108 − 1 − 13 − 1 − 13 = 80 codes.
        assertEquals(108 - 1 - 13 - 1 - 13, deck.substring(2).split("\\|").length);
        await("the host stops waiting", () -> !(Boolean) field(board, "waiting"));
    }

    /** The host's board takes over the client that a closed single-player game left running. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hostAfterASinglePlayerGameInTheSameRun() throws Exception {
        // DeckMainTest's single-player flow runs in this same process; its game is then quit and
        // its activity destroyed before the host opens.
        DeckMainTest single = new DeckMainTest();
        single.resetSharedState();
        single.open(true);
        single.playRoundWithoutMelds();
        // round is static, and it reads 1 after one played round.
        assertEquals(1, GameState.round);
        single.activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        single.controller.pause().stop().destroy();

        hostLinked();
        assertEquals("24Hana", next());
        await("the host stops waiting", () -> !(Boolean) field(board, "waiting"));
    }

    @Test
    public void clientBuildsItsTableFromTheHostsDeal() throws Exception {
        clientWithDeal();
        PlayHandView hand = field(board, "playerHand");
        assertEquals(names(hand.getHand()), List.of(DECK.split("\\|")));
        // The joker card comes from the "13r9d" message.
        assertEquals("r9d", names(List.of(((CardView) field(board, "jokerCard")).getCard())).get(0));
        // The discard pile holds the cards from "14b5s|r10h", in the order sent.
        assertEquals(List.of("b5s", "r10h"), names(field(field(board, "discardPile"), "cards")));
        // The draw pile holds the three codes from the "11" message.
        assertEquals(3, ((DrawDeck) field(board, "drawPile")).cardCount());
        // The other player's name comes from "24Hana".
        assertEquals("Hana", GameState.getInstance().other.name);
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        clientWithDeal();
        // A pipe inside chat text reaches the message box unchanged.
        send("19Hello, how | are you?");
        MessageBox box = field(board, "messageBox");
        await("the chat is shown", () -> "Hello, how | are you?".equals(field(box, "message")));
        // A chat that comes while the last one's hide timer runs stays shown when that timer stops.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        box.draw(canvas);
        send("19Fine?");
        await("the second chat is shown", () -> "Fine?".equals(field(box, "message")));
        Thread.sleep(1500);
        assertTrue((Boolean) field(box, "visible"));

        // The chat icon's position is read from the controls sprite and touched through the
        // activity as its touch listener.
        Point chat = DeckMainTest.sprite(field(board, "controls"), "chatIcon");
        StartupTest.touch(activity, MotionEvent.ACTION_DOWN, chat.x, chat.y);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.chatet)).setText("Fine | thanks");
        dialog.findViewById(R.id.chatsend).performClick();
        // The typed text goes out after "19", with its pipe intact.
        assertEquals("19Fine | thanks", next());
    }

    @Test
    public void leavingTellsTheOtherPlayerWhoGoesOffline() throws Exception {
        clientWithDeal();
        // The current client instance is kept so that awaitEnd can tell when it is replaced.
        GameClient client = GameClient.getInstance(null);
        // On "18" the game goes offline, shows the quit message and gives the turn to this player.
        send("18");
        MessageBox box = field(board, "messageBox");
        await("the game goes offline", () -> !GameState.getInstance().isMultiplayer());
        assertEquals("Player quit the game, you are offline now", field(box, "message"));
        assertTrue(GameState.getInstance().myTurn);
        awaitEnd(client);
    }

    /**
     * The ended client's receiver stops within 100 ms, long before a player can start the next
     * game; the next test's board must not take it over sooner.
     */
    void awaitEnd(GameClient client) throws InterruptedException {
        // This polls until getInstance returns a different object from the one that was captured.
        await("the client ends", () -> GameClient.getInstance(null) != client);
    }

    @Test
    public void backInATwoPlayerGameTellsTheOtherPlayer() throws Exception {
        clientWithDeal();
        GameClient client = GameClient.getInstance(null);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the quit sends "18" to the other phone.
        assertEquals("18", next());
        assertTrue(activity.isFinishing());
        awaitEnd(client);
        // Closing the table closes its link.
        controller.pause().stop().destroy();
        // Destroying the activity closes the socket, so the reader reaches end of stream and posts
        // "closed".
        assertEquals("closed", next());
    }
}
