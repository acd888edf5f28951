/*
 * Tests BoardGrid's move rules, check and mate detection, repetition scoring, make and unmake
 * bookkeeping, opening book and stages, and Searcher's move choice, all without the UI. setUp
 * gives each test a new board from initBoard and links it to a Searcher through the Searcher's
 * board field. Positions are written as piece letters and points. sq and mv turn them into
 * BoardGrid indices and moves, place rebuilds the cells, and can requires isLegal to agree with
 * generateMoves.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BoardGridTest
{
   private Searcher s;
   private BoardGrid b;

   /**
    * Every test starts from this board, so a test that calls place or loadStage changes only its
    * own copy.
    */
   @Before public void setUp()
   { s = new Searcher(); s.board = b = new BoardGrid(); b.initBoard(1, 2, 3, 4); }

   /** Point like "e0": file a..i from red's left, rank 0..9 from red's side. */
   private static int sq(String p) { return BoardGrid.index(p.charAt(0) - 'a' + 3, 12 - (p.charAt(1) - '0')); }
   /**
    * Takes a four-character move such as "h2e2": the first two characters are the from point and
    * the last two are the to point.
    */
   private static int mv(String m) { return BoardGrid.moveOf(sq(m.substring(0, 2)), sq(m.substring(2))); }

   /** Clears cells as the UI does and places "Ke0 ke9 ..." (upper case red), red to move. */
   private void place(String pieces)
   { if (b.sideToMove != 0) b.passTurn();
     // All 256 cells are cleared, so the layout outside the 9x10 points depends only on what sq
     // addresses.
     for (int i = 0; i < 256; i++) b.cells[i] = 0;
     String[] p = pieces.split(" ");
     for (int i = 0; i < p.length; i++)
     { char c = p[i].charAt(0);
       // Code is the letter's position in "KABNRCP" plus one, plus 8 for red (upper case) or 16
       // for black. For example, red C gives 5+1+8=14 and black r gives 4+1+16=21.
       b.cells[sq(p[i].substring(1))] = (byte) ("KABNRCP".indexOf(Character.toUpperCase(c)) + 1 + (c < 'a' ? 8 : 16)); }
     b.isGameOver(); // a public entry resyncs from cells
   }

   /** isLegal, cross-checked against the generated move list. */
   private boolean can(String m)
   { int[] moves = new int[128];
     // generateMoves may list moves that leave the own king in check; that check is done only when
     // a move is made.
     int n = b.generateMoves(moves);
     boolean listed = false;
     for (int i = 0; i < n; i++) listed |= moves[i] == mv(m);
     // The move string is the assertion message, so a failure names the move on which isLegal and
     // the list disagree.
     assertEquals(m, b.isLegal(mv(m)), listed);
     return listed; }

   private int legalCount()
   { int[] moves = new int[128];
     int n = b.generateMoves(moves), c = 0;
     // makeMove returns false and leaves the board unchanged for a self-check. Only moves it
     // accepts are counted, and each is undone before the next is tried.
     for (int i = 0; i < n; i++) if (b.makeMove(moves[i])) { c++; b.unmakeMove(); }
     return c; }

   @Test public void horseLegAndElephantEyeAndRiver()
   { place("Ke0 kd9 Ne4 Pe5 Bc4 Pd3 Pc3");
     assertFalse(can("e4d6")); // leg e5 blocked
     assertFalse(can("e4f6"));
     // The leg for e4 to c5 is d4, which is empty.
     assertTrue(can("e4c5"));
     // The leg for e4 to d2 is e3, which is empty.
     assertTrue(can("e4d2"));
     assertFalse(can("e4c3")); // own piece
     assertFalse(can("c4e6")); // would cross the river
     assertFalse(can("c4e2")); // eye d3 blocked
     // The eye b3 is empty and a2 stays on red's side.
     assertTrue(can("c4a2")); }

   @Test public void cannonScreenRookAndPawns()
   { place("Ke0 kd9 Ca0 Pa3 pa6 ra8 Ri0 pi6 Pc6");
     // A plain slide to an empty point needs no screen.
     assertTrue(can("a0a2"));
     assertFalse(can("a0a4")); // no jump without capture
     assertTrue(can("a0a6")); // one screen
     assertFalse(can("a0a8")); // two screens
     // The rook slides to i6 and captures the black pawn there, but the pawn blocks i7 beyond it.
     assertTrue(can("i0i6"));
     assertFalse(can("i0i7"));
     // A red pawn that has not crossed the river may move only forward.
     assertTrue(can("a3a4"));
     assertFalse(can("a3b3")); // sideways only after the river
     assertFalse(can("a3a2"));
     // Once over the river the pawn may also move sideways, but still not backward.
     assertTrue(can("c6b6"));
     assertTrue(can("c6c7"));
     assertFalse(can("c6c5")); }

   @Test public void palaceFlyingGeneralsAndSelfCheck()
   { place("Kd0 Af2 Rd5 ke9 rd8");
     assertTrue(can("d0d1"));
     assertFalse(can("d0c0")); // outside the palace
     assertTrue(can("f2e1"));
     assertFalse(can("f2g3"));
     assertFalse(can("f2f1"));
     // A destination index of 0 is off the board and must be refused.
     assertFalse(b.isLegal(BoardGrid.moveOf(sq("d0"), 0)));
     assertFalse(b.isLegal(mv("d0d0")));
     byte[] before = (byte[]) b.cells.clone();
     int key = b.hashKey;
     // isLegal accepts the king step because it checks only the piece's movement rules; the
     // facing-kings rule is enforced by makeMove.
     assertTrue(b.isLegal(mv("d0e0")));
     assertFalse(b.makeMove(mv("d0e0"))); // kings would face each other
     // Moving the rook off the d file would open the line from rd8 to Kd0.
     assertFalse(b.makeMove(mv("d5c5"))); // the rook is pinned
     // Refused moves must leave the cells, hash key and side to move exactly as they were.
     assertArrayEquals(before, b.cells);
     assertEquals(key, b.hashKey);
     assertEquals(0, b.sideToMove); }

   @Test public void checkAndMate()
   { place("Kd0 Ne7 Ca1 ke9 af9");
     // Ca1 to e1 checks ke9 over the horse on e7, which acts as the screen.
     assertTrue(b.makeMove(mv("a1e1")));
     assertTrue(b.inCheck());
     // Blocking on e8 puts a second piece between the cannon and the king, which lifts the check.
     assertFalse(b.isGameOver()); // the advisor can block on e8
     place("Kd0 Ne7 Ca1 ke9");
     assertTrue(b.makeMove(mv("a1e1")));
     assertTrue(b.inCheck());
     assertTrue(b.isGameOver()); }

   @Test public void repetitionAndPerpetualCheck()
   { String[] line = { "h0g2", "h9g7", "g2h0", "g7h9" };
     // The two horses move out and back, so after four moves the starting position recurs.
     for (int i = 0; i < 4; i++) { assertEquals(0, b.repetition()); b.makeMove(mv(line[i])); }
     int rep = b.repetition();
     assertTrue(rep > 0);
     // Neither side gave check during the cycle, so the repetition scores as a draw.
     assertEquals(0, b.repetitionScore(rep));
     b.passTurn(); b.passTurn();
     assertEquals(0, b.repetition()); // no look-back across a hand-over
     place("Kd0 Ra1 ke9");
     // Red checks on a9 and a8 in turn while the black king steps between e9 and e8.
     String[] checks = { "a1a9", "e9e8", "a9a8", "e8e9", "a8a9" };
     for (int i = 0; i < 5; i++) assertTrue(b.makeMove(mv(checks[i])));
     rep = b.repetition();
     assertTrue(rep > 0);
     assertTrue(b.repetitionScore(rep) > 900); // black to move, red checked every time
   }

   @Test public void makeUnmakeRestoresEverything()
   { byte[] cells = (byte[]) b.cells.clone();
     // The hash key, the stamp (lock) and the move count are the values unmakeMove must restore
     // along with the cells.
     int key = b.hashKey, lock = b.stamp, count = b.moveCount;
     // The red cannon on h2 captures the horse on h9, using the black cannon on h7 as the screen.
     assertTrue(b.makeMove(mv("h2h9"))); // cannon takes the horse
     assertEquals(1, b.sideToMove);
     assertEquals(count + 1, b.moveCount);
     int key2 = b.hashKey, lock2 = b.stamp;
     // Both the key and the lock change, so each of them distinguishes the new position from the
     // old one.
     assertTrue(key2 != key && lock2 != lock);
     b.isGameOver(); // rebuilding from cells gives the incremental keys
     assertEquals(key2, b.hashKey);
     assertEquals(lock2, b.stamp);
     b.unmakeMove();
     assertArrayEquals(cells, b.cells);
     assertEquals(0, b.sideToMove);
     assertEquals(count, b.moveCount);
     assertEquals(key, b.hashKey);
     assertEquals(lock, b.stamp);
     b.takeBack(); // nothing left to take back
     assertArrayEquals(cells, b.cells);
     assertEquals(count, b.moveCount); }

   @Test public void undoIsItsOwnInverse()
   { b.makeMove(mv("h2e2"));
     byte[] cells = (byte[]) b.cells.clone();
     int key = b.hashKey, lock = b.stamp, count = b.moveCount;
     // passTurn switches the side to move and the keys but leaves the cells and the move count
     // alone.
     b.passTurn();
     assertEquals(0, b.sideToMove);
     assertTrue(b.hashKey != key && b.stamp != lock);
     assertEquals(count, b.moveCount);
     assertArrayEquals(cells, b.cells);
     b.passTurn();
     assertEquals(1, b.sideToMove);
     assertEquals(key, b.hashKey);
     assertEquals(lock, b.stamp); }

   @Test public void openingBook()
   { int m = b.openingMove();
     // A book move must be positive and legal in the start position.
     assertTrue(m > 0 && b.isLegal(m));
     assertTrue(b.makeMove(m));
     int reply = b.openingMove();
     assertTrue(reply > 0 && b.makeMove(reply));
     b.initBoard(1, 2, 3, 4);
     b.makeMove(mv("a0a1"));
     // After a rook move that the book does not list, openingMove returns 0 instead of a move.
     assertEquals(0, b.openingMove()); // out of book
     b.loadStage(3);
     assertEquals(0, b.openingMove()); }

   @Test public void stagesAreLegalAndStageZeroMatesInTwo()
   { for (int k = 0; k < 9; k++)
     { b.loadStage(k);
       assertEquals(0, b.sideToMove);
       assertTrue(legalCount() > 0);
       // Passing the turn lets inCheck test black's king in the stage as loaded.
       b.passTurn();
       b.isGameOver();
       assertFalse("stage " + k, b.inCheck()); } // black not in check, kings not facing
     b.loadStage(0);
     assertTrue(b.makeMove(mv("a1a8")));
     assertTrue(b.inCheck());
     assertEquals(1, legalCount()); // black's reply is forced
     // The search must find red's single reply to black's forced move, which the next line plays.
     s.iterativeDeepen();
     assertTrue(b.makeMove(s.bestMove));
     assertTrue(b.makeMove(mv("b2b9")));
     assertTrue(b.isGameOver()); }

   @Test public void replayLineIsPlayableFromTheStart()
   { int[] r = BoardGrid.replayData[0];
     for (int i = 0; i < r.length; i += 2)
     { assertTrue(b.makeMove((r[i + 1] << 8) + r[i]));
       s.iterativeDeepen();
       assertTrue(b.makeMove(s.bestMove)); } }

   /** A mate score is read back relative to the probing node; the table entry keeps its value. */
   @Test public void mateEntryKeepsItsScoreWhenProbed() throws Exception
   { java.lang.reflect.Method node = Searcher.class.getDeclaredMethod("searchNode", int.class, int.class, int.class, boolean.class);
     node.setAccessible(true);
     // The entry slot is chosen by the low 12 bits of hashKey; the lock (stamp) marks it as
     // belonging to this position.
     HashEntry e = s.entries[b.hashKey & 0xFFF];
     e.lock = b.stamp; e.value = 995; e.flag = 3; e.depth = 1;
     b.ply = 2;
     // Read back at ply 2, the stored 995 comes out as 993. Probing twice shows the read does not
     // change the stored value.
     for (int i = 0; i < 2; i++) assertEquals(993, node.invoke(s, -1000, 1000, 1, true));
     assertEquals(995, e.value); }

   @Test public void searchTakesHangingRookAndMatesInOne()
   { place("Ke0 Ra0 Nh0 ra5 kd9 pe6");
     s.iterativeDeepen();
     // The best move captures the undefended rook on a5.
     assertEquals(mv("a0a5"), s.bestMove);
     place("Kd0 Ra8 Rb1 ke9 rh1");
     s.iterativeDeepen();
     // Rb1 to b9 mates, with Ra8 covering the rank.
     assertEquals(mv("b1b9"), s.bestMove);
     assertTrue(b.makeMove(s.bestMove));
     assertTrue(b.isGameOver()); }
}
