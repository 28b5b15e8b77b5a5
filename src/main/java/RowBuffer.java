import javax.microedition.lcdui.Graphics;

public final class RowBuffer
{

    public final void setup(int startPos[], int type, int panelIdx)
    {
        tint = panelIdx;
        speed = GameConfig.bounceSpeed;
        active = true;
        rowCount = GameConfig.bounceCount;
        for(int row = 0; row < rowCount; row++)
        {
            // first row gets kind 0, last row kind 2, the rest kind 1
            int kind = row != 0 ? row != rowCount - 1 ? 1 : 2 : 0;
            WalkController.initState(cells[row], tint, row, kind, startPos, 3);
        }

    }

    public final void clear()
    {
        active = false;
        for(int i = 0; i < rowCount; i++)
            if(cells[i][20] != 3)
            {
                ActorState.refreshBounds(cells[i]);
                cells[i][20] = 3;
            }

        rowCount = 0;
    }

    public final void advance(int dt)
    {
        if(!active)
        {
            return;
        }
        // advance in steps no larger than one speed-dependent slice
        int slice = (4096 << 10) / speed;
        if(dt < slice)
        {
            slice = dt;
        }
        for(int left = dt; left > 0;)
        {
            int before = left;
            left -= slice;
            int done = 0;
            for(int row = 0; row < rowCount; row++)
            {
                // A step that would overshoot uses the leftover instead. For example, dt = 2500
                // with slice 1024 runs 1024, 1024, 452.
                WalkController.update(cells[row], left >= 0 ? slice : before);
                if(cells[row][20] == 3)
                {
                    done++;
                }
            }

            // Once every row reports state 3, the buffer is cleared and the remaining time is
            // dropped.
            if(done == rowCount)
            {
                clear();
                return;
            }
        }

    }

    public final void draw(Graphics graphics)
    {
        if(!active)
        {
            return;
        }
        // Drawn from the last row down, so row 0 is painted on top.
        for(int i = rowCount - 1; i >= 0; i--)
        {
            WalkController.render(cells[i], graphics);
        }

    }

    public int speed;
    public boolean active;
    public int tint;
    public int rowCount;
    /**
     * Holds at most 10 rows of 41 ints, so GameConfig.bounceCount must not exceed 10.
     */
    public int cells[][] = new int[10][41];
}
