/*
 * Scales ARGB pixel arrays by nearest neighbour. The instance method scale keeps tempY, tempX and
 * scaled between calls, so the array it returns is overwritten by the next call and can be longer
 * than ow*oh. ensureBuffers presizes these buffers for 176x144 output. The static path goes
 * loadScaled, then zoom, then rectScale, which allocates fresh arrays on each call to resize
 * Images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler
{
	/**
	 * Grows when too small but never shrinks, and is shared by every caller of scale.
	 */
	public int scaled[] = null;
	/**
	 * tempY[r] is the source row for output row r, and tempX[c] the source column for output
	 * column c.
	 */
	private int tempY[] = null;
	private int tempX[] = null;

	// preallocate buffers for a 176x144 frame
	public final void ensureBuffers()
	{
		if(tempY == null || tempY.length < 144)
		{
			tempY = new int[144];
		}
		if(tempX == null || tempX.length < 176)
		{
			tempX = new int[176];
		}
		// 输出预充值
		if(this.scaled == null || this.scaled.length < 25344)
		{
			// 25344 is 176*144, one full output frame.
			this.scaled = new int[25344];
		}
	}
    
    /**
     * iw is also the row stride of pixels, so pixels must hold at least ih*iw entries.
     */
    public final int[] scale(int pixels[], int iw, int ih, int ow, int oh)
    {
		if(tempY == null || tempY.length < oh)
		{
			tempY = new int[oh];
		}
		if(tempX == null || tempX.length < ow)
		{
			tempX = new int[ow];
		}
        int x, y, i=0, j=0, k, l=0;
        int t = 0, t2 = 0;
        int sy, sx;
        int segw = iw, segh = ih, numw = ow, numh = oh;
        // map each output row to a source row
        int count = numh > segh ? numh : segh;
        // Runs count+1 steps. t advances the source index l and t2 the output slot i, and each
        // slot keeps the last l written into it. Tracing ih=4, oh=2 gives tempY = [1, 3]; ih=2,
        // oh=4 gives [0, 0, 1, 1].
        for (k=0;k <= count;k++)
        {
            tempY[i] = l;
            t += segh;
            t2 += numh;
            if (t > count)
            {
                t -= count;
                l++;
            }
            if (t2 > count)
            {
                t2 -= count;
                i++;
            }
        }
        // map each output column to a source column
        t = 0;
        t2 = 0;
        l = 0;
        j = 0;
        count = numw > segw ? numw : segw;
        // Same stepping as the row loop, applied to widths.
        for (k=0;k <= count;k++)
        {
            tempX[j] = l;
            t += segw;
            t2 += numw;
            if (t > count)
            {
                t -= count;
                l++;
            }
            if (t2 > count)
            {
                t2 -= count;
                j++;
            }
        }

        // create the scaled pixel array
        if(scaled == null || scaled.length < numw * numh)
        {
        	scaled = new int[numw * numh];
        }

        i = 0;
        k = 0;
        l = -1;
        for (y=0;y < numh;y++)
        {
            // l starts at -1 and tempY holds no negatives, so the first row is always sampled.
            // When upscaling repeats a source row, the previous output row is copied instead of
            // resampled.
            if (l != tempY[i])
            {
                // sy is the start of the source row that tempY maps this row to.
                sy = tempY[i] * iw;
                for (x=0;x < numw;x++)
                {
                    sx = tempX[x];
                    this.scaled[k+x] = pixels[sy+sx];
                }
            }
            else
            {
                System.arraycopy(this.scaled, k-numw, this.scaled, k, numw);
            }
            l = tempY[i];
            i++;
            k += numw;
        }
		return this.scaled;
    }

    /**
     * Uses the same index mapping as scale but with local arrays. It keeps no state and returns
     * exactly ow*oh pixels.
     */
    private static int[] rectScale(int pixels[], int iw, int ih, int ow, int oh)
    {       
        int tempY[] = new int[oh];
        int tempX[] = new int[ow];
        
        int x, y;
        int t = 0, t2 = 0;
        int sy, sx;
        int segw = iw, segh = ih, numw = ow, numh = oh;
        // map each output row to a source row
        int count = segh > numh ? segh : numh;
        for (int k=0, i=0, src=0;k <= count;k++)
        {
            tempY[i] = src;
            t += segh;
            t2 += numh;
            if (t > count)
            {
                t -= count;
                src++;
            }
            if (t2 > count)
            {
                t2 -= count;
                i++;
            }
        }

        // map each output column to a source column
        t = 0;
        t2 = 0;
        count = segw > numw ? segw : numw;
        for (int k=0, j=0, src=0;k <= count;k++)
        {
            tempX[j] = src;
            t += segw;
            t2 += numw;
            if (t > count)
            {
                t -= count;
                src++;
            }
            if (t2 > count)
            {
                t2 -= count;
                j++;
            }
        }

        // create the scaled pixel array
        int scaled[] = new int[numw * numh];

        int i = 0;
        int k = 0;
        int l = -1;
        for (y=0;y < numh;y++)
        {
           if (l != tempY[i])
           {
                sy = tempY[i] * iw;
                for (x=0;x < numw;x++)
                {
                    sx = tempX[x];
                    scaled[k+x] = pixels[sy+sx];
                }
            }
            else
            {
                System.arraycopy(scaled, k-numw, scaled, k, numw);
            }
            l = tempY[i];
            i++;
            k += numw;
        }
        return scaled;
    }

    // 小于0错误
    public static Image zoom(Image image, int width, int height)
    {
        // Reads every pixel with getRGB and scales it. drawRGB with processAlpha false then paints
        // the result as fully opaque into a new mutable Image, so transparency is lost.
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

		int pixels[] = new int[imgWidth*imgHeight];
	    image.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        pixels = rectScale(pixels, imgWidth, imgHeight, width, height);
		Image s_image = Image.createImage(width, height);
		Graphics g = s_image.getGraphics();
		g.drawRGB(pixels,0,width, 0,0, width,height, false);
		
		return s_image;    
    }

    // 错误返回Null
    public static Image loadScaled(String imageUrl, int _width, int _height)
    {
    	Image retImage = null;
    	// do/while(false) lets break skip the size checks. A 0 target width or height returns the
    	// loaded image at its own size.
    	do{
    		try {
    			Image srcImage = Image.createImage(imageUrl);
    			if(_width == 0 || _height == 0)
    			{
    				retImage = srcImage;
    				break;
    			}
    	        if ((srcImage.getWidth() == _width) && srcImage.getHeight() == _height) 
    	        {
    	        	retImage = srcImage;
    	        }
    	        else
    	        {
    	        	retImage = zoom(srcImage, _width, _height);
    	        }
    			
    		} catch (Exception e) {
                System.out.println("load image fail when ZoomImage ");
                e.printStackTrace();
    		}
    	}while(false);

    	return retImage;
	}
}
