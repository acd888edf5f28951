package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a string into lines that fit 200 pixels in the current font and keeps a scroll index over
 * those lines. setText rebuilds the line list. The scroll methods move the index one step, keeping
 * it between 0 and lineTotal-1.
 */
public final class TextScroller
{
/**字体*/
  private Font font;
  private String text;
  private Vector lines;
  private int lineTotal;
  private int maxWidth;
  int lineIndex;
public TextScroller()
  {font=Font.getFont(Font.FACE_MONOSPACE,0,8); lineIndex = 0;}

public final void setText(String username, int c, int music_index, int key, int recent, int record)
{    username = username + ".";
     text = username;
     maxWidth = 200;
     int start = 0;
     int fontHeight = font.getHeight();
     lineTotal = 0;
     lines = new Vector(5, 2);
     for(int i = 0; i < text.length(); i++)
     {
        char chr = text.charAt(i);
       // A line is cut when the text from start through i reaches maxWidth, at a newline, or at
       // the last character.
       if(font.stringWidth(text.substring(start, i+1))>= maxWidth || i== text.length()-1|| chr == '\n')
        {
             //一个字符宽度大于最大宽度或最后一个字符，那么截取这段
            lines.addElement(text.substring(start, i));
            // A newline is skipped, while on a width cut character i begins the next line.
            if(chr == '\n'){start = i + 1;}
            else{    start = i;}
            lineTotal++;
        }
    }
}
/**向下滚动*/
 public final void scrollDown()
    {
      // With lineTotal 0 or 1 the index stays at 0.
      if (lineIndex < lineTotal - 1) { lineIndex += 1;}
    }
/**向上滚动*/
 public final void scrollUp()
    {if (lineIndex > 0) {lineIndex -= 1;}}
 /**重置滚动位置*/
 public final void resetScroll(){ lineIndex = 0;}
 /**设置字体*/
 public final void setFont(Font val){ font = val;}
}
