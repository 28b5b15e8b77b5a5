import javax.microedition.lcdui.Graphics;

public final class RowBuffer
{

    public final void setup(int ai[], int i, int j)
    {
        tint = j;
        speed = GameConfig.bounceSpeed;
        active = true;
        rowCount = GameConfig.bounceCount;
        for(int k = 0; k < rowCount; k++)
        {
            // first row gets kind 0, last row kind 2, the rest kind 1
            int l = k != 0 ? k != rowCount - 1 ? 1 : 2 : 0;
            WalkController.initState(cells[k], tint, k, l, ai, 3);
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

    public final void advance(int i)
    {
        if(!active)
        {
            return;
        }
        // advance in steps no larger than one speed-dependent slice
        int j = (4096 << 10) / speed;
        if(i < j)
        {
            j = i;
        }
        if(i < j)
        {
            j = i;
        }
        for(int k = i; k > 0;)
        {
            int k1 = k;
            k -= j;
            int l = 0;
            for(int i1 = 0; i1 < rowCount; i1++)
            {
                // A step that would overshoot uses the leftover instead. For example, i = 2500
                // with slice 1024 runs 1024, 1024, 452.
                WalkController.update(cells[i1], k >= 0 ? j : k1);
                if(cells[i1][20] == 3)
                {
                    l++;
                }
            }

            // Once every row reports state 3, the buffer is cleared and the remaining time is
            // dropped.
            if(l == rowCount)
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
