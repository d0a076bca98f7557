/*
 * Canvas that draws a framed bar whose filled width reflects a position between Min and Max.
 * setPosition clamps the value, turns it into a count of bars out of totalNumOfBars and redraws at
 * once through update. update paints into an off-screen image and copies it to the screen.
 * setBounds recomputes the bar count and the image whenever the size changes.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**  Progress bar component
*/
 
public class Progress extends Canvas 
{
    public Progress(int min, int max)
    {
    	this.Max = max;
        this.Min = min;
    }
    
    public void setPosition(int pos) {
	if (pos < this.Min) {
	    this.Position = this.Min;
	    numOfBars = 0;
	}
	else if (pos > this.Max) {
	    this.Position = this.Max;
	    numOfBars = totalNumOfBars;
	}
	else {
	    this.Position = pos;
	    // The bar count is truncated: with Min 0, Max 100 and 10 bars, position 57 gives 5 bars.
	    numOfBars = totalNumOfBars*(pos - this.Min)/(this.Max - this.Min);
	}
	update();
    }
    public int getPosition() { return this.Position; }
    public void setMaximum(int max) { this.Max = max; }
    public int getMaximum() { return this.Max; }
    public void setMinimum(int min) { this.Min = min; }
    public int getMinimum() { return this.Min; }
    
    public void paint(Graphics g) {
        Dimension d = getSize();

	g.setColor(m_colBorder);
	g.drawRect(0, 0, d.width-3, d.height-3);
	g.setColor(m_colInset);
	g.drawRect(1, 1, d.width-3, d.height-3);
	
	g.setColor(m_colPanelBG);
	g.draw3DRect(xOffset,yOffset,d.width-2*xOffset-1,barHigh, false);
	g.draw3DRect(xOffset+1,yOffset+1,d.width-2*xOffset-3,barHigh-2, false);
	g.drawRect(xOffset+2,yOffset+2,d.width-2*xOffset-5,barHigh-4);
	g.setColor(m_colLine);
	g.drawLine(xOffset+2, 			yOffset+2,
				-xOffset+d.width-4,		yOffset+2);
	g.drawLine(xOffset+2, 			yOffset+2, 
				xOffset+2, 			yOffset+barHigh-3);

	updateSolidbar(g);
    }
    
    public void updateSolidbar(Graphics g)
    {
	Dimension d = getSize();
	g.setColor(getBackground());
	g.fillRect(xOffset+4,yOffset+4,(d.width-2*xOffset-6),(barHigh-7));
	g.fillRect(xOffset+4, yOffset+4, d.width-2*xOffset-6, barHigh-7); 

	g.setColor(m_colProg);
	// Update Solid bar 		
	int dx = totalNumOfBars > 0 ? (d.width-2*xOffset-6)*numOfBars/totalNumOfBars : 0;
	// The fill is scaled from the bar count: inner width 174 with 5 of 10 bars fills 87 pixels.
	g.fillRect(xOffset+4,yOffset+4,dx,(barHigh-7));
    }
    
    
    /**
     * Draws directly instead of waiting for repaint, so positions set from the worker thread show
     * at once; any exception, such as before the component has a size or graphics, is swallowed.
     */
    public void update() {
	try {
	    Dimension d = getSize();
	    if (offscreen == null && d.width > 0 && d.height > 0) 
		offscreen = createImage(d.width, d.height);
	    Graphics g1 = offscreen.getGraphics();
	    Graphics g = getGraphics();
	    g1.clipRect(0, 0, d.width, d.height);
	    g1.setFont(getFont());
	    g1.setColor(getBackground());
	    g1.fillRect(0, 0, d.width, d.height);			
	    g1.setColor(g.getColor());
	    paint(g1);
	    g.clipRect(0, 0, d.width, d.height);
	    g.drawImage(offscreen, 0, 0, this);
	    g1.dispose();
	    g.dispose();
	} catch (Exception e) {
	}
    }
    
	
    public void setBounds(int x, int y, int n1, int n2) {
    	super.setBounds(x, y, n1, n2);
	// With a width of 200 this gives (200-20-5)/17 = 10 bars. A width below 42 gives 0 bars, and
	// updateSolidbar then fills nothing.
	totalNumOfBars = (n1-2*xOffset-5)/(barWidth+delta); // Calculate number of bars in a progress	
	if (n1>0 && n2>0) {
	    offscreen = createImage(n1, n2);
	}
	update();
    }
    
    public Dimension getPreferredSize() {
    	return(getMinimumSize());
    }
    
    /**
     * With the default offsets this is 35 by 50 pixels.
     */
    public Dimension getMinimumSize() {
		return new Dimension(2*xOffset+barWidth,2*yOffset+barHigh);
	}

    public int Max = 100;
    public int Min = 0;
    
    public int Position = 0;      
    
    private int xOffset = 10;
    private int yOffset = 10;
    private int barHigh = 30;
    private int barWidth = 15;
    private int delta = 2;
    
    private int numOfBars = 0;
    /**
     * This stays 10 until the first setBounds recomputes it from the width.
     */
    private int totalNumOfBars = 10;
    
    public Color m_colProg = Color.blue;
    private Image offscreen;

	public Color m_colBG = Color.white;
	public Color m_colBorder = Color.gray;
	public Color m_colInset = Color.white;
	public Color m_colPanelBG = Color.lightGray;
	public Color m_colLine = Color.black;
    
} /* class Progress */
