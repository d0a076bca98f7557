import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks the user how to reach the gateway when the proxy settings given do
 * not work: directly, through a proxy host and port (with hosts that go
 * direct), or by a proxy auto-config URL. The radio buttons go to the item
 * listener, which calls setState; OK, Cancel and Help (commands "OK",
 * "Cancel", "Help") go to the action listener. Non-modal: the caller blocks
 * in waitForAction until the listener calls notifyAction.
 */
public class ProxyInfoDialog extends JDialog {
    JRadioButton direct, manual, auto;
    JTextField proxyHost, proxyPort, noProxy, autoURL;
    JButton ok, cancel, help;
    private boolean actionDone = false;

    ProxyInfoDialog(JFrame frame, ActionListener listen, ItemListener items) {
	super(frame, NetletUtil.getString("pid.1"));
	GridBagLayout grid = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	getContentPane().setLayout(grid);
	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = new Insets(4, 8, 4, 8);
	gbc.gridheight = 1;

	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	add(new JLabel(NetletUtil.getString("pid.2")), gbc);

	ButtonGroup group = new ButtonGroup();
	direct = new JRadioButton(NetletUtil.getString("pid.3"));
	manual = new JRadioButton(NetletUtil.getString("pid.4"), true);
	auto = new JRadioButton(NetletUtil.getString("pid.8"));
	group.add(direct);
	group.add(manual);
	group.add(auto);
	direct.addItemListener(items);
	manual.addItemListener(items);
	auto.addItemListener(items);

	gbc.gridy = 1;
	add(direct, gbc);
	gbc.gridy = 2;
	add(manual, gbc);

	gbc.gridwidth = 1;
	proxyHost = new JTextField(20);
	proxyPort = new JTextField(6);
	noProxy = new JTextField(20);
	autoURL = new JTextField(20);
	gbc.gridy = 3;
	add(new JLabel(NetletUtil.getString("pid.5")), gbc);
	gbc.gridx = 1;
	add(proxyHost, gbc);
	gbc.gridx = 0;
	gbc.gridy = 4;
	add(new JLabel(NetletUtil.getString("pid.6")), gbc);
	gbc.gridx = 1;
	add(proxyPort, gbc);
	gbc.gridx = 0;
	gbc.gridy = 5;
	add(new JLabel(NetletUtil.getString("pid.7")), gbc);
	gbc.gridx = 1;
	add(noProxy, gbc);

	gbc.gridx = 0;
	gbc.gridy = 6;
	gbc.gridwidth = 2;
	add(auto, gbc);
	gbc.gridwidth = 1;
	gbc.gridy = 7;
	add(new JLabel(NetletUtil.getString("pid.9")), gbc);
	gbc.gridx = 1;
	add(autoURL, gbc);

	JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
	ok = new JButton(NetletUtil.getString("pid.10"));
	ok.setActionCommand("OK");
	ok.addActionListener(listen);
	p.add(ok);
	cancel = new JButton(NetletUtil.getString("pid.11"));
	cancel.setActionCommand("Cancel");
	cancel.addActionListener(listen);
	p.add(cancel);
	help = new JButton(NetletUtil.getString("pid.12"));
	help.setActionCommand("Help");
	help.addActionListener(listen);
	p.add(help);
	gbc.gridx = 0;
	gbc.gridy = 8;
	gbc.gridwidth = 2;
	gbc.anchor = GridBagConstraints.CENTER;
	add(p, gbc);

	setState(PluginProxyInfo.MANUAL);
	pack();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Point pt = new Point();
	pt.x = screen.width/6;
	pt.y = screen.height/6;
	setLocation(pt);
    }

    /**
     * Enables the fields that go with the choice: PluginProxyInfo.DIRECT,
     * MANUAL or AUTO.
     */
    public void setState(int state) {
	proxyHost.setEnabled(state == PluginProxyInfo.MANUAL);
	proxyPort.setEnabled(state == PluginProxyInfo.MANUAL);
	noProxy.setEnabled(state == PluginProxyInfo.MANUAL);
	autoURL.setEnabled(state == PluginProxyInfo.AUTO);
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
