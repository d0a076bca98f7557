import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

/**
 * Tells the user that Netlet could not read the browser's proxy settings
 * and that the proxy may have to be set by hand. The listener hides it on
 * the OK button (command "OK").
 */
public class ProxyWarning extends Dialog
{
    public Button okButton;

    ProxyWarning(Frame parent, ActionListener lis, String browserName)
    {
        super(parent, NetletUtil.getString("prw.1"));

        setLayout(new GridBagLayout());
        GridBagLayout gbl = (GridBagLayout)getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        gbc.gridx = 0;
        gbc.gridy = 0;
        // prw.2 may name the browser as {0}
        Label l = new Label(NetletUtil.format("prw.2", browserName), Label.CENTER);
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(l, gbc);
        add(l);

        gbc.gridx = 0;
        gbc.gridy = 1;
        l = new Label(NetletUtil.getString("prw.3"), Label.CENTER);
        gbl.setConstraints(l, gbc);
        add(l);

        gbc.gridx = 0;
        gbc.gridy = 2;
        okButton = new Button(NetletUtil.getString("prw.4"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(lis);
        gbl.setConstraints(okButton, gbc);
        add(okButton);

        pack();

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Point p = new Point();
        p.x = d.width / 6;
        p.y = d.height / 6;
        setLocation(p);
    }
}
