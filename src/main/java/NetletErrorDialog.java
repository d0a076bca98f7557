/*
 * Shows an error message centered above an OK button, stacked with GridBagLayout. A null title or
 * a null or empty message falls back to localized defaults. The OK button sends action command
 * "OK" to the caller's listener and is public so callers can reach it. setErrorMessage replaces
 * the text later and repacks so the dialog fits; null is ignored.
 */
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

public class NetletErrorDialog extends Dialog
{
    public Button okButton;
    private Label l;

    NetletErrorDialog(Frame parent, ActionListener lis, String title, 
		String message)
    {
        super(parent, title == null ? NetletUtil.getString("ned.1") : title);

        setLayout(new GridBagLayout());
        GridBagLayout gbl = (GridBagLayout)getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        // This overrides REMAINDER above; rows still stack because each component sets gridy
        // explicitly.
        gbc.gridwidth = 1;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        if ((message == null) || (message.length() == 0))
	{
	    message = NetletUtil.getString("ned.2");
         }
         l = new Label(message, Label.CENTER);
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(l, gbc);
        add(l);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        okButton = new Button(NetletUtil.getString("ned.3"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(lis);
        gbl.setConstraints(okButton, gbc);
        add(okButton);
        
        pack();
        
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Point p = new Point();
        // Top-left corner sits one sixth of the screen width and height from the origin.
        p.x = d.width / 6;
        p.y = d.height / 6;
        setLocation(p);
    } 
    
    public void setErrorMessage(String userMessage)
    {
        if(userMessage != null) {
            l.setText(userMessage);
            pack();
        }
    }
    
}
