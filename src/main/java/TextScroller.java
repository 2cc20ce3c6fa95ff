/*
 * Scrolls word-wrapped text upward through a fixed 222 by 250 window. It keeps only a ring of line
 * slots, about one window height plus one line, rather than the whole text. load decodes the text
 * through the shared Renderer and sizes the ring. scroll moves a pixel offset, wraps or clamps it,
 * and redraws at most one slot per call, while paint draws the ring so that the newest line rises
 * from the bottom edge. Text line n always lives in slot n modulo the ring size, either as its own
 * image or as a band of one shared buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScroller
{
    private Image buffer;
    private Image[] lineImages;
    private String text;
    private int x;
    private int y;
    private int lineHeight;
    private int width;
    private int height;
    private int visibleLines;
    private int totalLines;
    private int bufferHeight;
    private int currentLine;
    private int background;
    private boolean scrollable;
    private boolean cached;
    private short[] encodedText;
    /**
     * Static, so every scroller draws with the renderer from the most recent load.
     */
    private static Renderer renderer = null;
    private int lastLine;
    private int scrollOffset;
    /**
     * Number of text lines to scroll through: encodedText[0] from decodeText, plus five on some
     * screens.
     */
    private int lineCount = 0;
    private Graphics bufferGraphics;

    public final void load(String text, int lineHeight, Renderer r)
    {
        this.text = text;
        x = 5;
        y = 100;
        this.lineHeight = lineHeight;
        width = 222;
        height = 250;
        renderer = r;
        background = 0xf8c0c8;
        scrollable = true;
        cached = true;

        encodedText = renderer.decodeText(text, width);

        // some screens get five extra blank lines at the end
        if (GameCanvas.screenId == 11 || GameCanvas.screenId == 2 || GameCanvas.screenId == 3 || GameCanvas.screenId == 7 || GameCanvas.screenId == 9 || GameCanvas.screenId == 8)
        {
            lineCount = encodedText[0] + 5;
        }
        else
        {
            lineCount = encodedText[0];
        }
        String[] lines = new String[lineCount];
        int lineIdx = 0;
        char[] chars = text.toCharArray();
        for (int ci = 0; ci < chars.length; ci++)
        {
            if (lines[lineIdx] == null)
            {
                lines[lineIdx] = "";
            }
            if (chars[ci] == 10)
            {
                lineIdx++;
                continue;
            }
            lines[lineIdx] = new StringBuffer().append(lines[lineIdx]).append(chars[ci]).toString();
        }
        // Enough slots to cover the window rounded to the nearest line, plus one; e.g. a line
        // height of 20 gives (250 + 10) / 20 + 1 = 14 slots and a 280-pixel buffer.
        visibleLines = (height + this.lineHeight / 2) / this.lineHeight + 1;
        totalLines = visibleLines;
        bufferHeight = totalLines * this.lineHeight;
        reset();

        // Uncached mode draws into one buffer bufferHeight tall; cached mode keeps one image per
        // slot, each null until it is rendered.
        if (!cached)
        {
            buffer = Image.createImage(width, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(background);
            bufferGraphics.fillRect(0, 0, width, bufferHeight);
        }
        else
        {
            lineImages = new Image[totalLines];
            for (int ci = 0; ci < totalLines; ci++)
            {
                clearLine(ci);
            }
        }
    }

    public final void scroll(int delta)
    {
        // The offset runs from 0 to (lineCount + visibleLines) * lineHeight. Past either end it
        // wraps when scrollable and clamps otherwise.
        scrollOffset += delta;
        if (scrollOffset < 0)
        {
            if (scrollable)
            {
                if (!cached)
                {
                    bufferGraphics.setColor(background);
                    bufferGraphics.fillRect(0, 0, width, this.bufferHeight);
                }
                else
                {
                    for (int ci = 0; ci < totalLines; ci++)
                    {
                        clearLine(ci);
                    }
                }
                // Wrapping below zero jumps to one pixel short of the end, where every shown slot
                // lies beyond the text, so all slots are blanked first.
                scrollOffset = (lineCount + visibleLines) * lineHeight - 1;
            }
            else
            {
                scrollOffset = 0;
            }
        }
        else if (scrollOffset > (lineCount + visibleLines) * lineHeight)
        {
            if (scrollable)
            {
                if (!cached)
                {
                    bufferGraphics.setColor(background);
                    bufferGraphics.fillRect(0, 0, width, this.bufferHeight);
                }
                // Wrapping past the end restarts at offset 0.
                reset();
            }
            else
            {
                scrollOffset = (lineCount + visibleLines) * lineHeight;
            }
        }
        int line = scrollOffset / lineHeight;
        currentLine = line % totalLines;
        // Moving forward fills the newest slot, or blanks it for a line outside 0 to lineCount -
        // 1. Only one slot changes per call, so a step larger than one line leaves the skipped
        // slots unchanged.
        if (line > lastLine)
        {
            if (line >= lineCount || line < 0)
            {
                clearLine(currentLine);
            }
            else
            {
                renderLine(line, currentLine);
            }
        }
        else if (line < lastLine)
        {
            if (line < totalLines - 1 || line >= lineCount + totalLines - 1)
            {
                clearLine((currentLine + 1) % totalLines);
            }
            else
            {
                renderLine(line - totalLines + 1, (currentLine + 1) % totalLines);
            }
        }
        lastLine = line;
    }

    public final void paint(Graphics graphics)
    {
        // sub is the pixel offset within the current line, and every slot is shifted up by that
        // much.
        int sub = scrollOffset % lineHeight;
        graphics.setClip(x, y, width, height);
        if (!cached)
        {
            // The buffer is drawn twice, one buffer height apart, so the bands after currentLine
            // appear above band 0.
            graphics.drawImage(buffer, x, y + height - currentLine * lineHeight - sub, 0);
            graphics.drawImage(buffer, x, y + height - bufferHeight - currentLine * lineHeight - sub, 0);
            return;
        }
        // Slots up to currentLine are stacked above the bottom edge, with the top of slot
        // currentLine at y + height - sub, so it rises into view as the offset grows. Later slots
        // hold lines from the previous turn of the ring and are drawn one buffer height higher.
        for (int idx = 0; idx <= currentLine; idx++)
        {
            if (lineImages[idx] != null)
            {
                graphics.drawImage(lineImages[idx], x, y + height + (idx - currentLine) * lineHeight - sub, 0);
            }
        }
        for (int idx = currentLine + 1; idx < totalLines; idx++)
        {
            if (lineImages[idx] != null)
            {
                graphics.drawImage(lineImages[idx], x, y + height - bufferHeight + (idx - currentLine) * lineHeight - sub, 0);
            }
        }
    }

    private void renderLine(int line, int slot)
    {
        clearLine(slot);
        if (cached)
        {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(width, lineHeight)).getGraphics()).setColor(background);
            graphics.fillRect(0, 0, width, lineHeight);
            renderer.drawLine(graphics, text, encodedText, width / 2, lineHeight / 2, line, 1);
            int[] pixels = new int[width * lineHeight];
            image.getRGB(pixels, 0, width, 0, 0, width, lineHeight);
            // background-coloured pixels become transparent
            for (int px = 0; px < pixels.length; px++)
            {
                // Alpha bits are masked off before comparing, so only the RGB part has to match
                // the background.
                if ((pixels[px] & 0xffffff) == background)
                {
                    pixels[px] = 0;
                }
            }
            lineImages[slot] = Image.createRGBImage(pixels, width, lineHeight, true);
        }
    }

    private void clearLine(int slot)
    {
        if (!cached)
        {
            bufferGraphics.setColor(background);
            bufferGraphics.fillRect(0, slot * lineHeight, width, lineHeight);
            return;
        }
        // paint skips a null slot.
        lineImages[slot] = null;
    }

    private void reset()
    {
        currentLine = 0;
        lastLine = -1;
        scrollOffset = 0;
    }
}
