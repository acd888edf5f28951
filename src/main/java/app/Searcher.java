package app;

public final class Searcher
{
//--Public--
   public BoardGrid board;
   public int bestMove; //best move found at the root
   public int[]history = new int[4096];
   public int[][]killers = new int[64][2];
   public HashEntry[]entries = new HashEntry[4096];
   private int nodeCount;
   /**
    * Gaps follow h=3h+1; shellSort walks down from the largest gap below e, so e must not exceed
    * 1093.
    */
   private static int[]gaps = {0,1,4,13,40,121,364,1093};
//--Construction--
   public Searcher()
   { for (int i=0;i<4096;i++) entries[i]=new HashEntry(); }
//--Shellsort--
   public static void shellSort(int[]a,int[]k,int s,int e)
   { int h2=1;
     while (gaps[h2]<e) h2++; h2--;
     for (int h=gaps[h2];h2>0;h=gaps[--h2])
        for (int i=h;i<e;i++)
        { int x=a[i],xk=k[i],j;
          for (j=i-h;j>=0&&xk>k[j];j-=h)
          { a[j+h]=a[j]; k[j+h]=k[j]; }
          a[j+h]=x; k[j+h]=xk; } }
//--Get TT entry--
   private HashEntry entry()
   { return entries[board.hashKey & 0xFFF]; }
//--Quiescence Search--
   private int search(int alfa,int beta)
   { nodeCount++;
     int v;
     if ((v=board.matedScore())>=beta) return v;
     int ended;
     if ((ended=board.repetition())>0) return board.repetitionScore(ended);
     // Ply 64 is the cap, matching the 64 killer rows.
     if (board.ply==64) return board.staticScore();
     // -1000 marks "no legal move searched yet"; if it survives, the static evaluation is
     // returned.
     int best=-1000, maxV=alfa;
     int[]moves=new int[128];
     int n;
     if (!board.inCheck())
     { int sp=board.staticScore();
       if (sp>-1000) { if (sp>=beta) return sp; best=sp; maxV=Math.max(sp,alfa); }
       int[]mvV=new int[128];
       n=board.generateMoves(moves,mvV);
       shellSort(moves,mvV,0,n);
       for (int i=0;i<n;i++)
          if (mvV[i]<10 || (mvV[i]<20 && BoardGrid.inOwnHalf(BoardGrid.toCell(moves[i]),board.sideToMove)))
          { n=i; break; } // stop at the first low-valued move
     }
     else
     { n=board.generateMoves(moves);
       int[]mvV=new int[128];
       for (int i=0;i<n;i++) mvV[i]=history[board.moveKey(moves[i])];
       shellSort(moves,mvV,0,n); }
     for (int i=0;i<n;i++)
     { if (!board.makeMove(moves[i])) continue;
       int v2=-search(-beta,-maxV);
       board.unmakeMove();
       if (v2>best)
       { if (v2>=beta) return v2; best=v2; maxV=Math.max(v2,maxV); } }
     if (best==-1000) return board.matedScore();
     return best; }
//--3-flag Alpha-Beta--
   private int searchCut(int alfa,int beta,int depth)
   { return searchNode(alfa,beta,depth,true); }
   private int searchAll(int alfa,int beta,int depth)
   { return searchNode(alfa,beta,depth,false); }
   private int searchNode(int alfa,int beta,int depth,boolean cutNode)
   { if (depth<=0) return search(alfa,beta);
     nodeCount++;
     int v;
     if ((v=board.matedScore())>=beta) return v;
     int ended;
     if ((ended=board.repetition())>0) return board.repetitionScore(ended);
     // TT probe
     int hm=0;
     // 1001 lies outside every score, so it means no usable table value.
     int tv=1001;
     HashEntry tt=entry();
     if (tt.lock==board.stamp)
     { hm=tt.bestMove;
       // Mate score normalization down
       boolean isMate=false;
       // Scores beyond ±900 are mates. The store adds ply and the probe removes it from a copy,
       // so the value reads from this node and the entry keeps its stored score.
       int tval=tt.value;
       if (tval>900) { tval-=board.ply; isMate=true; }
       else if (tval<-900) { tval+=board.ply; isMate=true; }
       // Flag 2 is a lower bound, 1 an upper bound and 3 exact. Mate entries are used at any
       // stored depth.
       if (tt.depth>=depth||isMate)
       { if (tt.flag==2)
         { if (tval>=beta) tv=tval; }
         else if (tt.flag==1)
         { if (tval<=alfa) tv=tval; }
         else tv=tval; } }
     if (tv!=1001) return tv;
     // Null-move pruning with a verification search
     if (!cutNode&&!board.inCheck()&&board.canNullMove())
     { board.makeNullMove();
       // Null window at beta with depth cut by 3.
       int nv=-searchCut(-beta,1-beta,(depth-2)-1);
       board.unmakeNullMove();
       if (nv>=beta)
       { if (board.nullMoveOk()&&searchCut(alfa,beta,depth)>=beta) return nv; } }
     int best=-1000, maxV=alfa, flag=1;
     int bestMove=0;
     MovePicker mp=new MovePicker(this,hm);
     int move;
     while ((move=mp.next())>0)
     { if (!board.makeMove(move)) continue;
       // Depth falls only when the move leaves the other side to move.
       int newDepth = board.inCheck() ? depth : depth-1;
       int v2;
       if (best==-1000) v2=-searchAll(-beta,-maxV,newDepth);
       else
       { v2=-searchAll(-maxV-1,-maxV,newDepth);
         // Later moves get a null window and are searched again with the full window only when
         // they land inside it.
         if (v2>maxV&&v2<beta) v2=-searchAll(-beta,-maxV,newDepth); }
       board.unmakeMove();
       if (v2>best)
       { best=v2;
         if (v2>=beta){flag=2;bestMove=move;break;}
         if (v2>maxV){maxV=v2;flag=3;bestMove=move;} } }
     if (board.ply==0) this.bestMove=bestMove;
     if (best==-1000) return board.matedScore();
     // TT store with mate normalization
     if ((tt=entry()).depth<=depth)
     { tt.flag=(byte)flag;
       tt.depth=(byte)depth;
       // Mate score normalization up
       if (best>900) tt.value=(short)(best+board.ply);
       else if (best<-900) tt.value=(short)(best-board.ply);
       else tt.value=(short)best;
       tt.bestMove=bestMove;
       tt.lock=board.stamp; }
     if (bestMove>0)
     { history[board.moveKey(bestMove)] += depth*depth;
       int[]k=killers[board.ply];
       if (k[0]!=bestMove){k[1]=k[0];k[0]=bestMove;} }
     return best; }
//--Timed iterative deepening with opening book--
   public final void iterativeDeepen()
   {
     // Opening book: keep the book move unless it repeats a position
     bestMove = board.openingMove();
     if (bestMove > 0) { board.makeMove(bestMove);
       // A book move that repeats a position is dropped, and the search runs normally.
       if (board.repetition(3)==0) { board.unmakeMove(); return; }
       board.unmakeMove(); }
     // Count legal moves — if only 1, skip search
     int legalCount=0;
     int[]lmoves=new int[128];
     int ln=board.generateMoves(lmoves);
     for (int i=0;i<ln;i++)
        if (board.makeMove(lmoves[i]))
        { board.unmakeMove(); bestMove=lmoves[i]; legalCount++; }
     // bestMove already holds the single legal move.
     if (legalCount==1) return;
     // Reset tables and run a full search
     for (int i=0;i<4096;i++){HashEntry f=entries[i];
        f.flag=0;f.depth=0;f.value=0;f.lock=0;f.bestMove=0;}
     for (int i=0;i<64;i++){int[]k=killers[i];k[1]=0;k[0]=0;}
     for (int i=0;i<4096;i++) history[i]=0;
     board.ply=0; nodeCount=0;
     long start=System.currentTimeMillis();
     // Iterative
     for (int d=1;d<=64;d++)
     { int v=searchCut(-1000,1000,d);
        if (v>900||v<-900) break;
        // The 100 ms limit is checked only between depths, so one depth can run past it.
        if (System.currentTimeMillis()-start>100) break; }
   }
}
