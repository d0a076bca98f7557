/*
 * Builds a dialog that shows the localized localhost warning in a 20-by-80 text area above an OK
 * button, stacked with GridBagLayout. The caller's listener receives the OK click; the dialog adds
 * no handler of its own and does not show itself. It is packed and placed one sixth of the screen
 * in from the top-left corner.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

public class LocalhostWarning extends Dialog
{
    /**
     * Read during construction, so NetletUtil resources must already be loaded; otherwise the text
     * is empty.
     */
    private String ntMsg = NetletUtil.getString("local.1");

    LocalhostWarning(Frame parent, ActionListener cl)
    {
        super(parent, NetletUtil.getString("local.2"));
        setLayout(new GridBagLayout());
        GridBagLayout gbl = (GridBagLayout)getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        TextArea l = new TextArea(ntMsg, 20, 80, TextArea.
            SCROLLBARS_NONE);
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(l, gbc);
        add(l);

        gbc.gridx = 0;
        gbc.gridy = 1;
	Button okButton = new Button("OK");
        okButton.addActionListener(cl);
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
