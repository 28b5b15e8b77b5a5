/*
 * Keeps recent text in a fixed ring of lines sized to the screen, splits each message into pieces
 * that fit the screen width, and draws the lines oldest first on green strips. The ring is created
 * by the first addMessage, so draw returns early until then.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConsoleLog {
   private static String[] lines = null;
   private static int lineIndex = 0;
   private static Font font;
   public static String lastMessage;

   static {
      font = Font.getFont(0, 0, 8);
   }

   public static void addMessage(String msg, boolean redraw) {
      if (msg == null) {
         msg = "(null)";
      }

      if (lines == null) {
         // There is one slot per row of font height plus 2, so a 320-pixel screen with a 14-pixel
         // font holds 20 lines.
         lines = new String[GameControl.screenHeight / (font.getHeight() + 2)];
      }

      while(msg.length() > 0) {
         int chars;
         // Counts the leading characters that stay narrower than the screen width less 4 pixels of
         // margin.
         for(chars = 0; chars < msg.length() && font.stringWidth(msg.substring(0, chars + 1)) < GameControl.screenWidth - 2 - 2; ++chars) {
         }

         lines[lineIndex] = msg.substring(0, chars);
         lineIndex = (lineIndex + 1) % lines.length;
         msg = msg.substring(chars);
      }

      if (redraw) {
         GameControl.requestRepaint();
      }

   }

   public static void draw(Graphics g) {
      if (lines == null) {
         return;
      }

      Font oldFont = g.getFont();
      g.setFont(font);
      g.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);
      int row = 3 + 2;
      // lineIndex is the next slot to overwrite, which is the oldest line, so drawing from it
      // shows the lines in the order written, and empty slots leave no gap.
      int index = lineIndex;

      for(int i = 0; i < lines.length; ++i) {
         String line;
         if ((line = lines[index]) != null) {
            g.setColor(0, 128, 0);
            g.fillRect(2, row - 1, font.stringWidth(line) + 2, font.getHeight() + 2);
            g.setColor(0);
            g.drawString(line, 5, row, Graphics.TOP | Graphics.LEFT);
            row += g.getFont().getHeight();
         }

         ++index;
         if (index == lines.length) {
            index = 0;
         }
      }

      g.setFont(oldFont);
   }
}
