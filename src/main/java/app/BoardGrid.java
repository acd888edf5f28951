package app;

import java.util.Random;

/**
 * Xiangqi rules engine. Cells are sq = x + 16*y with files x 3..11 and ranks y 3..12 (rank 3 is
 * black's back rank, drawn at the top). A piece is a side tag (8 red, 16 black) plus a type (1 king,
 * 2 advisor, 3 elephant, 4 horse, 5 rook, 6 cannon, 7 pawn). A move is from | to << 8.
 */
public final class BoardGrid
{
//--Data--
   /**
    * Positions, rank 9 (top, black's side) first: upper case red, lower case black (K king,
    * A advisor, B elephant, N horse, R rook, C cannon, P pawn), digits count empty points.
    */
   private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
   /** The nine endgame stages, red (the player) to move. */
   private static final String[] STAGES = {
      "9/4k4/9/4P4/9/9/2p3p2/1R7/R8/5K3",
      "3aka3/9/9/9/9/9/9/9/9/R2K4R",
      "3aka3/9/9/9/9/9/9/9/4N4/3K4R",
      "2bk2b2/9/9/9/9/9/9/4C4/9/4K2R1",
      "4ka3/9/9/9/9/9/9/9/9/3K1R3",
      "4k4/9/9/9/6N2/9/2p6/9/4C4/3K5",
      "3ak4/4a4/4b4/9/2P6/9/9/9/9/R4K3",
      "3k5/4a4/9/2P3P2/9/9/9/9/9/4K1N2",
      "3akab2/9/4b4/9/2P6/6N2/9/9/4A4/3AK1R2" };
   /**
    * Row 0: the player's (red's) moves of a main line from the start position (h2e2 h0g2 i0h0),
    * low byte first, then high byte.
    */
   public static int[][] replayData = { { 0xAA, 0xA7, 0xCA, 0xA9, 0xCB, 0xCA } };
   /** Opening lines from the start position, files a..i from red's left, ranks 0..9 from red's side. */
   private static final String[] BOOK = {
      "h2e2 h9g7 h0g2 b9c7 i0h0 i9h9",
      "h2e2 h9g7 h0g2 i9h9 i0h0 b9c7",
      "h2e2 h7e7 h0g2 h9g7 i0h0 i9h9",
      "h2e2 b7e7 h0g2 b9c7 i0h0 a9b9",
      "c0e2 h9g7 b0c2 i9h9",
      "c0e2 c9e7 b0c2 b9c7",
      "c3c4 b7c7 h0g2 h9g7",
      "c3c4 h9g7 b0c2 i9h9",
      "h0g2 h9g7 i0h0 i9h9",
      "b2e2 b9c7 b0c2 a9b9" };
   /**
    * Offsets on the 16-wide grid: a rank is 16 and a file is 1, so a diagonal step is 15 or 17.
    */
   private static final int[] ORTH = { -16, -1, 1, 16 };
   private static final int[] DIAG = { -17, -15, 15, 17 };
   private static final int[] ELEPHANT = { -34, -30, 30, 34 };
   /**
    * 33 and 31 are two ranks and one file; 18 and 14 are one rank and two files.
    */
   private static final int[] HORSE = { -33, -31, -18, -14, 14, 18, 31, 33 };
   /** Piece worth by type for capture ordering. */
   private static final int[] WORTH = { 0, 0, 2, 2, 4, 9, 4, 1 };
   /**
    * Records 0..1199, so at most 1199 moves and null moves can be on the stack.
    */
   private static final int STACK = 1200;
//--Public state--
   public byte[] cells = new byte[256];
   public int sideToMove;
   public int moveCount;
   public int ply;
   /**
    * hashKey and stamp come from separate tables, and repetition needs both to match.
    */
   public int hashKey;
   public int stamp;
//--Private state--
   // Record i (1..top): move (0 = null move), captured piece, keys before the move, and whether
   // the side to move after it is in check. Record 0 holds the check flag of the set-up position.
   private final int[] stackMove = new int[STACK], stackCap = new int[STACK];
   private final int[] stackKey = new int[STACK], stackLock = new int[STACK];
   private final boolean[] stackCheck = new boolean[STACK];
   private int top;
   private int base; // repetition look-back stops here (set by passTurn)
   private final int[] score = new int[2], majors = new int[2];
   private int[][] keyTab, lockTab;
   private int sideKey, sideLock;
   private final Random random = new Random();

   public BoardGrid() { }
//--Geometry--
   public static int index(int x, int y) { return x + 16 * y; }
   public static int columnOf(int sq) { return sq & 15; }
   public static int rowOf(int sq) { return sq >> 4; }
   /**
    * This is point symmetry: 254 = 14 + 16*15, so 0x33 (file 3, rank 3) maps to 0xCB (file 11,
    * rank 12).
    */
   public static int mirror(int sq) { return 254 - sq; }
   public static boolean isPlayable(int sq)
   { int x = sq & 15, y = sq >> 4;
     return sq >= 0 && sq < 256 && x >= 3 && x <= 11 && y >= 3 && y <= 12; }
   public static int fromCell(int mv) { return mv & 255; }
   public static int toCell(int mv) { return (mv >> 8) & 255; }
   public static int moveOf(int from, int to) { return from | (to << 8); }
   public static int maskFor(int side) { return 8 << side; }
   /** True when sq lies in side's own half (red: ranks 8..12). */
   public static boolean inOwnHalf(int sq, int side) { return ((sq & 0x80) != 0) == (side == 0); }
   private static boolean inPalace(int sq)
   { int x = sq & 15, y = sq >> 4;
     // This covers either palace; one king or advisor step never leaves its own for the other.
     return x >= 6 && x <= 8 && (y >= 3 && y <= 5 || y >= 10 && y <= 12); }
//--Set-up--
   public void initBoard(int a, int b, int c, int d)
   { seed(a, b, c, d);
     setUp(START); }
   /** Stage k keeps the keys of the last initBoard, or uses a fixed seed. */
   public void loadStage(int k) { setUp(STAGES[k]); }
   private void seed(int a, int b, int c, int d)
   { Rc4Random r = new Rc4Random(new byte[] { (byte) a, (byte) b, (byte) c, (byte) d });
     // The row is pc - 8: red codes 9..15 use rows 1..7 and black 17..23 use rows 9..15.
     keyTab = new int[16][256]; lockTab = new int[16][256];
     for (int p = 0; p < 16; p++)
        for (int s = 0; s < 256; s++) { keyTab[p][s] = r.nextInt(); lockTab[p][s] = r.nextInt(); }
     sideKey = r.nextInt(); sideLock = r.nextInt(); }
   private void setUp(String fen)
   { cells = parse(fen);
     sideToMove = 0; moveCount = 1; ply = 0; top = 0; base = 0;
     resync(); }
   private static byte[] parse(String fen)
   { byte[] b = new byte[256];
     int sq = 0x33;
     for (int i = 0; i < fen.length(); i++)
     { char c = fen.charAt(i);
       // This moves to file 3 of the next rank: after a full rank sq is 0x3C, and 0x30 + 0x13 =
       // 0x43.
       if (c == '/') sq = (sq & 0xF0) + 0x13;
       else if (c >= '1' && c <= '9') sq += c - '0';
       else b[sq++] = (byte) ("KABNRCP".indexOf(Character.toUpperCase(c)) + 1 + (c < 'a' ? 8 : 16)); }
     return b; }
   /** Rebuilds keys, material and the check flag from cells (the UI writes cells directly). */
   private void resync()
   { if (keyTab == null) seed(0, 0, 0, 0);
     hashKey = stamp = 0;
     score[0] = score[1] = majors[0] = majors[1] = 0;
     for (int sq = 0; sq < 256; sq++)
        if (isPlayable(sq)) toggle(sq, cells[sq], 1);
     // Only black to move carries the side key, so equal cells with different sides to move
     // differ.
     if (sideToMove == 1) { hashKey ^= sideKey; stamp ^= sideLock; }
     // This also overwrites the top record's flag, since isGameOver and openingMove resync
     // mid-game.
     stackCheck[top] = inCheck(sideToMove); }
//--Piece bookkeeping--
   private void put(int sq, int pc) { cells[sq] = (byte) pc; toggle(sq, pc, 1); }
   private void remove(int sq, int pc) { cells[sq] = 0; toggle(sq, pc, -1); }
   private void toggle(int sq, int pc, int sign)
   { if (pc == 0) return;
     hashKey ^= keyTab[pc - 8][sq]; stamp ^= lockTab[pc - 8][sq];
     score[pc >> 4] += sign * value(pc, sq);
     // Horses, rooks and cannons count as majors, which gate null moves.
     if ((pc & 7) >= 4 && (pc & 7) <= 6) majors[pc >> 4] += sign; }
   private void flipSide() { sideToMove ^= 1; hashKey ^= sideKey; stamp ^= sideLock; }
   /** Material plus placement: advanced pawns, central horses and cannons count more. */
   private static int value(int pc, int sq)
   { int x = sq & 15, y = sq >> 4, dx = x < 7 ? 7 - x : x - 7;
     int fwd = (pc & 16) == 0 ? 12 - y : y - 3; // ranks advanced from the own back rank
     switch (pc & 7)
     { case 2: case 3: return 20;
       // A central horse five ranks out scores 36 + 8 + 4 = 48.
       case 4: return 36 + 2 * (4 - dx) + (fwd >= 4 && fwd <= 7 ? 4 : 0);
       case 5: return 90;
       case 6: return 44 + (dx == 0 ? 4 : 0);
       // A pawn scores 10 before crossing (fwd < 5) and 14 on the far back rank; otherwise 20,
       // plus 4 within two files of file 7.
       case 7: return fwd < 5 ? 10 : fwd == 9 ? 14 : 20 + (dx < 3 ? 4 : 0);
       default: return 0; } }
//--Move rules--
   /** Geometry of pc moving from to (both on the board, to not holding an own piece). */
   private boolean canReach(int pc, int from, int to)
   { int dx = (to & 15) - (from & 15), dy = (to >> 4) - (from >> 4);
     int ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy, side = pc >> 4;
     switch (pc & 7)
     { case 1: return inPalace(to) && ax + ay == 1;
       case 2: return inPalace(to) && ax == 1 && ay == 1;
       // (from + to) >> 1 is the elephant's eye; the offsets are even, so it is exact.
       case 3: return ax == 2 && ay == 2 && inOwnHalf(to, side) && cells[(from + to) >> 1] == 0;
       // The leg is one step toward the long side: dy * 8 is one rank when dy is +-2, and dx / 2
       // is one file.
       case 4: return ax + ay == 3 && ax != 0 && ay != 0 && cells[ay == 2 ? from + dy * 8 : from + dx / 2] == 0;
       // Red advances toward rank 3 and black toward rank 12; a sideways step needs the pawn
       // across the river.
       case 7: return dx == 0 && dy == (side == 0 ? -1 : 1) || ay == 0 && ax == 1 && !inOwnHalf(from, side);
       default:
         // This rejects diagonal moves and a move to the same point.
         if ((dx == 0) == (dy == 0)) return false;
         int step = dx == 0 ? (dy > 0 ? 16 : -16) : (dx > 0 ? 1 : -1), n = 0;
         for (int s = from + step; s != to; s += step) if (cells[s] != 0) n++;
         // A rook, and a cannon's quiet move, need a clear path; a cannon capture needs exactly
         // one piece between.
         return (pc & 7) == 5 || cells[to] == 0 ? n == 0 : n == 1; } }
   /**
    * This checks geometry and ownership only; makeMove rejects leaving the own king attacked.
    */
   public boolean isLegal(int mv)
   { int from = fromCell(mv), to = toCell(mv), self = maskFor(sideToMove);
     return isPlayable(from) && isPlayable(to) && (cells[from] & self) != 0 && (cells[to] & self) == 0
         && canReach(cells[from], from, to); }
   private int kingSquare(int side)
   { int king = maskFor(side) + 1;
     for (int y = side == 0 ? 10 : 3, e = y + 3; y < e; y++)
        for (int sq = index(6, y); sq <= index(8, y); sq++) if (cells[sq] == king) return sq;
     return -1; }
   /** side's king is attacked, or faces the other king on an open file. */
   private boolean inCheck(int side)
   { int k = kingSquare(side), opp = 16 - 8 * side;
     if (k < 0) return false;
     for (int i = 0; i < 8; i++)
     { int h = k + HORSE[i];
       // The horse offsets are symmetric, so this visits every checking point; canReach tests the
       // leg beside the horse.
       if (isPlayable(h) && cells[h] == opp + 4 && canReach(opp + 4, h, k)) return true; }
     for (int i = 0; i < 4; i++)
     { int d = ORTH[i], s = k + d;
       if (isPlayable(s) && cells[s] == opp + 7 && canReach(opp + 7, s, k)) return true;
       while (isPlayable(s) && cells[s] == 0) s += d;
       if (!isPlayable(s)) continue;
       // A rook, or the other king on an open line (the facing rule), checks as the first piece.
       if (cells[s] == opp + 5 || cells[s] == opp + 1) return true;
       for (s += d; isPlayable(s) && cells[s] == 0; s += d) ;
       if (isPlayable(s) && cells[s] == opp + 6) return true; }
     return false; }
//--Move generation--
   public int generateMoves(int[] moves) { return generate(moves, null); }
   /** Captures only; values: >= 20 clearly winning, 10..19 about even, < 10 bigger takes smaller. */
   public int generateMoves(int[] moves, int[] values) { return generate(moves, values); }
   private int generate(int[] mvs, int[] vals)
   { int self = maskFor(sideToMove), n = 0;
     for (int from = 0x33; from <= 0xCB; from++)
     { int pc = cells[from], type = pc & 7;
       if ((pc & self) == 0 || !isPlayable(from)) continue;
       if (type == 5 || type == 6)
          for (int k = 0; k < 4; k++)
          { int d = ORTH[k], to = from + d;
            for (; isPlayable(to) && cells[to] == 0; to += d)
               if (vals == null) mvs[n++] = moveOf(from, to);
            // A cannon skips its screen and captures the next piece; a rook captures the first
            // blocker.
            if (type == 6) for (to += d; isPlayable(to) && cells[to] == 0; to += d) ;
            if (isPlayable(to) && (cells[to] & self) == 0) n = add(mvs, vals, n, from, to); }
       else
       { int[] ds = type == 4 ? HORSE : type == 3 ? ELEPHANT : type == 2 ? DIAG : ORTH;
         for (int k = 0; k < ds.length; k++)
         { int to = from + ds[k];
           if (isPlayable(to) && (cells[to] & self) == 0 && canReach(pc, from, to)) n = add(mvs, vals, n, from, to); } } }
     return n; }
   private int add(int[] mvs, int[] vals, int n, int from, int to)
   { if (vals != null)
     { if (cells[to] == 0) return n;
       // For example, pawn takes rook scores 14 + 2*(9-1) = 30, and rook takes pawn scores -2.
       vals[n] = 14 + 2 * (WORTH[cells[to] & 7] - WORTH[cells[from] & 7]); }
     mvs[n] = moveOf(from, to);
     return n + 1; }
//--Make / unmake--
   public boolean makeMove(int mv)
   { if (!isLegal(mv)) return false;
     int from = fromCell(mv), to = toCell(mv), pc = cells[from], cap = cells[to];
     int key = hashKey, lock = stamp;
     remove(from, pc); remove(to, cap); put(to, pc);
     // sideToMove is still the mover, so this rejects moves that leave the own king in check,
     // facing kings included.
     if (inCheck(sideToMove))
     { remove(to, pc); put(to, cap); put(from, pc); return false; }
     push(mv, cap, key, lock);
     moveCount++;
     stackCheck[top] = inCheck(sideToMove);
     return true; }
   public void unmakeMove()
   { int mv = stackMove[top], from = fromCell(mv), to = toCell(mv), pc = cells[to];
     remove(to, pc); put(to, stackCap[top]); put(from, pc);
     moveCount--;
     pop(); }
   public void takeBack() { if (top > 0) unmakeMove(); }
   /** Hands the turn over without moving; its own inverse. */
   public void passTurn() { flipSide(); base = top; }
   public void makeNullMove() { push(0, 0, hashKey, stamp); stackCheck[top] = false; }
   public void unmakeNullMove() { pop(); }
   private void push(int mv, int cap, int key, int lock)
   { top++;
     stackMove[top] = mv; stackCap[top] = cap; stackKey[top] = key; stackLock[top] = lock;
     ply++; flipSide(); }
   private void pop() { top--; if (base > top) base = top; ply--; flipSide(); }
   public boolean canNullMove() { return majors[sideToMove] >= 1; }
   public boolean nullMoveOk() { return majors[sideToMove] >= 2; }
//--Game state--
   public boolean inCheck() { return stackCheck[top]; }
   public boolean isGameOver()
   { resync();
     int[] mvs = new int[128];
     int n = generateMoves(mvs);
     for (int i = 0; i < n; i++) if (makeMove(mvs[i])) { unmakeMove(); return false; }
     return true; }
   public int repetition() { return repetition(1); }
   /**
    * Repetition of the current position at least n times in the reversible history. Result 0, or
    * 1 | 2 (side to move checked on each own move of the cycle) | 4 (the opponent did).
    */
   public int repetition(int n)
   { boolean mine = false;
     int flags = 6, count = 0;
     for (int i = top; i > base && stackMove[i] != 0 && stackCap[i] == 0; i--)
     { if (!stackCheck[i]) flags &= mine ? ~2 : ~4;
       if (mine && stackKey[i] == hashKey && stackLock[i] == stamp && ++count >= n) return 1 | flags;
       mine = !mine; }
     return 0; }
   public int repetitionScore(int status)
   { boolean us = (status & 2) != 0, them = (status & 4) != 0;
     int p = ply < 0 ? 0 : ply > 64 ? 64 : ply;
     // Only we checked gives p - 980 and only they did gives 980 - p; at ply 10 these are -970 and
     // 970.
     return us == them ? 0 : us ? p - 980 : 980 - p; }
   public int matedScore() { return ply - 1000; }
   public int staticScore()
   { int v = score[sideToMove] - score[sideToMove ^ 1];
     // The clamp keeps the evaluation below 916, the smallest repetition magnitude.
     return v > 899 ? 899 : v < -899 ? -899 : v; }
   /**
    * For example, a red rook (13) to 0x37 gives 0x537; every result is below 4096.
    */
   public int moveKey(int mv) { return ((cells[fromCell(mv)] - 8) & 15) << 8 | toCell(mv); }
//--Opening book--
   public int openingMove()
   { resync();
     int[] found = new int[BOOK.length];
     int n = 0;
     for (int i = 0; i < BOOK.length; i++)
     { String line = BOOK[i];
       // Move j occupies characters 5j..5j+3, and the line must hold the move after the played
       // ones.
       if (line.length() < 5 * top + 4) continue;
       int j = 0;
       while (j < top && bookMove(line, j) == stackMove[j + 1]) j++;
       if (j == top) found[n++] = bookMove(line, top); }
     // The book applies only with no pass and with red to move after an even number of moves.
     if (n == 0 || base != 0 || sideToMove != (top & 1)) return 0;
     // The game must be the start position plus the moves on the stack.
     byte[] b = new byte[256], s = parse(START);
     System.arraycopy(cells, 0, b, 0, 256);
     // Undoing the stack on a copy must give the start position; a loaded stage or edited cells
     // fail here.
     for (int i = top; i > 0; i--)
     { int mv = stackMove[i];
       b[fromCell(mv)] = b[toCell(mv)]; b[toCell(mv)] = (byte) stackCap[i]; }
     for (int i = 0; i < 256; i++) if (b[i] != s[i]) return 0;
     while (n > 0)
     { int k = (random.nextInt() >>> 1) % n, mv = found[k];
       if (makeMove(mv)) { unmakeMove(); return mv; }
       found[k] = found[--n]; }
     return 0; }
   private static int bookMove(String line, int j)
   { return moveOf(point(line, 5 * j), point(line, 5 * j + 2)); }
   private static int point(String s, int i)
   { return index(s.charAt(i) - 'a' + 3, 12 - (s.charAt(i + 1) - '0')); }
}
