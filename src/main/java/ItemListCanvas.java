/*
 * Shows up to 20 menu items as a scrolling list in a 108-pixel-wide centred box and passes the
 * chosen item to the application. The up and down keys move the selection, and a cancel key sends
 * null. The paint state picks what is drawn: the list in state 0; in state 1 the item's detail
 * text, after which the item is handled on a new thread; in state 2 nothing. Call reset() before
 * showing the list again, because it clears the selection and returns to state 0.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListCanvas extends FullCanvas {

    private int count = 0;
    private int selected = 0;
    private ClassicGames1 app;
    private Font font;
    private MenuItem[] items;
    private int visibleRows = 0;
    private int rowHeight;
    public Image arrowDownImage = null;
    public Image arrowUpImage = null;

    // State is zero when we are drawing the list, one when we
    // are drawing details and two after the details were drawn.
    private int state;

    // cancelX is the x pixel location of the cancel text
    private int cancelX;

    public ItemListCanvas(ClassicGames1 app) {
        // Remember the application object
        this.app = app;

        int i;

        items = new MenuItem[20];
        for (i = 0; i < 20; i++)
            items[i] = null;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        rowHeight = font.getHeight();
        // Twenty pixels are kept for the soft-key labels and arrows; for example a height of 128
        // and a row height of 15 give 108 / 15 = 7 rows.
        visibleRows = (this.getHeight() - 20) / rowHeight;

        cancelX = this.getWidth() - 4;

        try {
            arrowDownImage = Image.createImage("/arrowdown.png");
            arrowUpImage = Image.createImage("/arrowup.png");
        } catch (IOException ex) {
        }
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // An item with detail text is not handled here; state 1 makes the next paint show
                // its detail first.
                if (items[selected].getDetail() == null)
                    app.handleItem(items[selected]);
                else {
                    state = 1;
                    this.repaint();
                }
                break;

            // Null tells handleItem that the list was cancelled, so only the current canvas is
            // shown again.
            case -7:
                app.handleItem(null);
                break;

            case -2:
                // Keeps the selection within 0..count-1; serviceRepaints finishes the redraw
                // before the next key is processed.
                if (selected < (count - 1)) {
                    ++selected;
                    repaint();
                    serviceRepaints();
                }
                break;

            case -1:
                if (selected > 0) {
                    --selected;
                    repaint();
                    serviceRepaints();
                }
                break;

            default:
                break;
        }
    }

    public void addItem(MenuItem a) {
        // Don't add more than 20 items.
        if (count < 20) {
            items[count] = a;
            ++count;
        }
    }

    /**
     * Matches by reference, not equals(), and the last match wins; an item not in the list leaves
     * it unchanged.
     */
    public void removeItem(MenuItem a) {
        // Obtener el índice del ítem.
        int counter, loc = -1;
        for (counter = 0; counter < count; counter++) {
            if (items[counter] == a)
                loc = counter;
        }
        if (loc != -1) {
            --count;
            // Moves each later item down one slot to close the gap.
            for (counter = loc; counter < count; counter++)
                items[counter] = items[counter + 1];
        }
    }

    public void showNotify() {
        repaint();
    }

    public void paint(Graphics g) {
        int i;
        int from = 0;
        int xL, yH;

        g.setFont(font);

        switch (state) {
            case 0: // Un menú
                // Centres the 108-pixel box; a 128-pixel-wide screen gives xL = 10.
                xL = ((getWidth() - 108) >> 1);
                // A short list shrinks the box to its own rows.
                if (count < visibleRows)
                    yH = (rowHeight * count);
                else
                    yH = (rowHeight * visibleRows);

                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0, 0, 0);
                g.drawRect(xL, 12, 108, yH);

                // Desplazar la lista para que el ítem seleccionado sea visible
                if (count > visibleRows && selected > (visibleRows - 1))
                    from = ((selected - visibleRows) + 1);
                // With 7 visible rows and selection 9, from = 9 - 7 + 1 = 3, so items 3..9 are
                // shown with the selection in the bottom row.
                for (i = from; i < (from + visibleRows) && i < count; i++) {
                    if (i == selected) {
                        g.setColor(0, 0, 0);
                        // Row i is drawn at 13 + rowHeight * (i - from), one pixel below the box
                        // top at 12.
                        g.fillRect((xL + 1), (13 + rowHeight * (i - from)), 108, rowHeight);
                        g.setColor(255, 255, 255);
                        g.drawString(items[i].toString(), getWidth() >> 1, 13 + rowHeight * (i - from),
                                Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.setColor(0, 0, 0);
                        g.drawString(items[i].toString(), getWidth() >> 1, 13 + rowHeight * (i - from),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
                g.setColor(0, 0, 0);
                g.setFont(font);
                g.drawString("ok", 4, getHeight() - 3, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("cancel", cancelX, getHeight() - 3, Graphics.BASELINE | Graphics.RIGHT);

                // Flechas de desplazamiento
                if (from > 0)
                    g.drawImage(arrowUpImage, this.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
                // The down arrow, drawn just under the box, appears only while items remain below
                // the last visible row.
                if ((from + visibleRows) < count)
                    g.drawImage(arrowDownImage, this.getWidth() >> 1, yH + 14, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1: // Detalles
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0, 0, 0);
                if (items[selected].getDetail() != null)
                    g.drawString(items[selected].getDetail(), this.getWidth() >> 1, this.getHeight() >> 1,
                            Graphics.HCENTER | Graphics.TOP);

                // Tratar el ítem seleccionado en un hilo aparte
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            app.handleItem(items[selected]);
                        } catch (Exception e) {
                        }
                    }
                });
                t.start();

                // State 2 matches no case, so later repaints draw nothing and do not handle the
                // item again.
                state = 2;
                break;
        }
    }

    public void reset() {
        selected = 0;
        state = 0;
    }
}
