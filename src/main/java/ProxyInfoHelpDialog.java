/*
 * Shows a read-only help text in a scrolling area with a button that hides the dialog, so the same
 * instance can be shown again; the dialog sizes itself with pack and then places itself on the
 * screen.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The help text for ProxyInfoDialog, with a button that hides it.
 */
public class ProxyInfoHelpDialog extends JDialog {

    ProxyInfoHelpDialog(JFrame frame) {
	super(frame, NetletUtil.getString("pihd.1"));
	JTextArea text = new JTextArea(NetletUtil.getString("pihd.2"), 15, 50);
	text.setEditable(false);
	// Lines wrap at word boundaries, so the 50-column area never needs a horizontal scroll bar.
	text.setLineWrap(true);
	text.setWrapStyleWord(true);
	getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);

	JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
	JButton close = new JButton(NetletUtil.getString("pihd.3"));
	close.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		}
	    });
	p.add(close);
	getContentPane().add(p, BorderLayout.SOUTH);

	pack();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Point pt = new Point();
	// The top-left corner goes one sixth of the way into the screen; a 1920x1080 screen puts it at
	// 320,180.
	pt.x = screen.width/6;
	pt.y = screen.height/6;
	setLocation(pt);
    }
}
