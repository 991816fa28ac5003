package app.milerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public final class TiledPainter extends Painter
{
   private Painter _painter;
   private int _tileWidth;
   private int _tileHeight;


   /***
    * Default constructor. The painter, the tile width,
    * and the tile height will be undefined.
    */
   public TiledPainter()
   {
      // With no painter, paint draws nothing, so the -1 sizes never drive the tile loop.
      _painter = null;
      _tileWidth = -1;
      _tileHeight = -1;
   }


   /***
    * Constructor specifying the pattern painter and the dimension of the tile.
    *
    * @param painter the painter painting the tile.
    * @param tw the tile width.
    * @param th the tile height.
    */
   public TiledPainter(Painter painter, int tw, int th)
   {
      _painter = painter;
      _tileWidth = tw;
      _tileHeight = th;
   }

   /***
    * Paints the pattern.
    *
    * @param component The component.
    * @param g The graphics on which to paint.
    * @param r The rectangle in which to paint the pattern.
    */
   @Override
   public final void paint(Component component, Graphics g, Rectangle r)
   {
      // Save some variables as local variables
      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;
      // Tiles start at the area's origin, relative to g2, and the clip cuts the last row and
      // column. For example, w=100 and tw=30 paint at x=0, 30, 60 and 90, and the last tile shows
      // only 10 pixels.
      int tw = _tileWidth;
      int th = _tileHeight;

      // Only if the painter is set
      if (_painter != null)
      {
         // Create a g for the paintable area (for the tiles to be
         // clipped by the bounds of the r)
         Graphics g2 = g.create(x, y, w, h);
         // Create a temporary rectangle for tiling. The position is relative
         // to the area. Simpler numbers makes things simpler.
         Rectangle tile = new Rectangle(tw, th);

         // Tiling horizontally
         for (tile.x = 0; tile.x < w; tile.x += tw)
         {
            // Tiling vertically
            for (tile.y = 0; tile.y < h; tile.y += th)
            {
               // Tile the tile by invoking the painter's painting method on
               // the newly create tile.
               _painter.paint(component, g2, tile);
            }
         }

         // Free unused resources.
         g2.dispose();
      }
   }
}
