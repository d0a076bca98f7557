/*
 * AWT dialog that shows a port number, a remember checkbox, and OK and Cancel buttons whose clicks
 * go to the supplied listener. A caller shows it with showWarning and blocks in waitForAction
 * until the listener calls notifyAction. The caller then reads getDontShow to learn whether the
 * checkbox was ticked.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

public class PortWarning extends Dialog {
    Label port;
    Checkbox remember;
    /**
     * Set by notifyAction and cleared by waitForAction under the dialog's monitor, so a notify
     * that arrives before the wait is not lost.
     */
    private boolean actionDone = false;

    PortWarning(Frame frame, ActionListener listen, int portNumber) {
	super(frame, NetletUtil.getString("pwd.1"));
	remember = new Checkbox(NetletUtil.getString("pwd.6"));
	GridBagLayout grid = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(grid);
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridheight = 1;
	gbc.gridx = 0;
	gbc.gridy = 0;
	Label l = new Label(NetletUtil.getString("pwd.2"),
			    Label.CENTER);
	grid.setConstraints(l, gbc);
	add(l);
	gbc.gridx = 0;
	gbc.gridy = 1;
	port = new Label(new Integer(portNumber).toString());
	grid.setConstraints(port, gbc);
	add(port);
	gbc.gridx = 0;
	gbc.gridy = 2;
	l = new Label(NetletUtil.getString("pwd.3"),Label.CENTER);
	grid.setConstraints(l, gbc);
	add(l);
	gbc.gridx = 0;
	gbc.gridy = 3;
	Panel p = new Panel(new FlowLayout(FlowLayout.CENTER,10,10));
	p.add(remember);
	grid.setConstraints(p, gbc);
	add(p);
	gbc.gridx = 0;
	gbc.gridy = 4;
	p = new Panel(new FlowLayout(FlowLayout.CENTER,10,10));
	Button b = new Button(NetletUtil.getString("pwd.4"));
	b.setActionCommand("OK");
	b.addActionListener(listen);
	p.add(b);
	Button cancelButton = new Button(NetletUtil.getString("pwd.5"));
	// No action command is set here, so AWT reports this button's label as its command, which
	// tells it apart from the fixed "OK".
	cancelButton.addActionListener(listen);
	p.add(cancelButton);
	grid.setConstraints(p, gbc);
	add(p);
	pack();
	b.requestFocus();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Point pt = new Point();
	// Places the top-left corner one sixth of the way across and down the screen, for example at
	// 320,180 on a 1920 by 1080 display.
	pt.x = screen.width/6;
	pt.y = screen.height/6;
	setLocation(pt);
    }

    public boolean getDontShow() {
	return remember.getState();
    }

    public synchronized void notifyAction() {
	actionDone = true;
	notify();
    }

    public void showWarning() {
	setVisible(true);
	toFront();
    }

    /**
     * This returns once notifyAction has been called or on interrupt, so the caller must read the result
     * afterwards.
     */
    public synchronized void waitForAction() {
	try {
	    // The loop waits again after spurious wakeups, and clearing the flag lets the same dialog
	    // be waited on again.
	    while (!actionDone) {
		wait();
	    }
	    actionDone = false;
	} catch(InterruptedException e) {
	}
    }
}
