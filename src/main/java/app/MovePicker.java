/*
 * Hands out one node's moves one at a time, in stage order: the table move, the two killers stored
 * for the current ply, then every generated move sorted by history score. Moves already returned
 * in an earlier stage are skipped later. A return of 0 means the moves are used up.
 */
package app;

final class MovePicker
{
   private int killer1;
   private int killer2;
   private int[]moves;
   private int[]scores;
   private int stage; //0=hash move 1=killer1 2=killer2 3=generate 4=remaining moves
   private int index;
   private int count;
   private int hashMove;
   private final Searcher searcher;
   public MovePicker(Searcher s,int tt)
   { this.searcher=s; this.hashMove=tt;
     // Killers are copied here, so updates made by deeper nodes at this ply do not change this
     // picker.
     this.killer1=s.killers[s.board.ply][0];
     this.killer2=s.killers[s.board.ply][1]; }
   public final int next()
   { if (stage==0){stage=1; if(hashMove>0) return hashMove;}
     if (stage==1){stage=2; if(killer1!=hashMove&&killer1>0&&searcher.board.isLegal(killer1)) return killer1;}
     if (stage==2){stage=3; if(killer2!=hashMove&&killer2>0&&searcher.board.isLegal(killer2)) return killer2;}
     if (stage==3){stage=4; // init: generate + history sort
       moves=new int[128];
       scores=new int[128];
       count=searcher.board.generateMoves(moves);
       for(int i=0;i<count;i++) scores[i]=searcher.history[searcher.board.moveKey(moves[i])];
       // shellSort orders highest history score first.
       Searcher.shellSort(moves,scores,0,count); index=0;}
     while(index<count)
     { int m=moves[index]; index++;
       if(m!=hashMove&&m!=killer1&&m!=killer2) return m; }
     // Zero ends the caller's loop.
     return 0; }
}
