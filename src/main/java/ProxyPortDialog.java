import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

/**
 * Asks the user for the proxy's port when the browser gives the proxy host
 * only. Non-modal: the caller blocks in waitForAction until the listener,
 * on the OK button (command "OK"), reads getPortText and calls notifyAction.
 */
public class ProxyPortDialog extends Dialog {
    Button ok;
    TextField port;
    private boolean actionDone = false;

    ProxyPortDialog(Frame frame, ActionListener listen) {
	super(frame, NetletUtil.getString("ppd.1"));
	GridBagLayout grid = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(grid);
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridheight = 1;
	gbc.gridx = 0;
	gbc.gridy = 0;
	Label l = new Label(NetletUtil.getString("ppd.2"), Label.CENTER);
	grid.setConstraints(l, gbc);
	add(l);
	gbc.gridx = 0;
	gbc.gridy = 1;
	Panel p = new Panel(new FlowLayout(FlowLayout.CENTER,10,10));
	p.add(new Label(NetletUtil.getString("ppd.3")));
	port = new TextField(6);
	p.add(port);
	grid.setConstraints(p, gbc);
	add(p);
	gbc.gridx = 0;
	gbc.gridy = 2;
	p = new Panel(new FlowLayout(FlowLayout.CENTER,10,10));
	ok = new Button(NetletUtil.getString("ppd.4"));
	ok.setActionCommand("OK");
	ok.addActionListener(listen);
	p.add(ok);
	grid.setConstraints(p, gbc);
	add(p);
	pack();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Point pt = new Point();
	pt.x = screen.width/6;
	pt.y = screen.height/6;
	setLocation(pt);
    }

    public String getPortText() {
	return port.getText().trim();
    }

    public synchronized void notifyAction() {
	actionDone = true;
	notify();
    }

    public void showWarning() {
	setVisible(true);
	port.requestFocus();
	toFront();
    }

    /**
     * This returns once notifyAction has been called or on interrupt.
     */
    public synchronized void waitForAction() {
	try {
	    while (!actionDone) {
		wait();
	    }
	    actionDone = false;
	} catch(InterruptedException e) {
	}
    }
}
