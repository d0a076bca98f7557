/*
 * AWT dialog that asks for a proxy user name and a password masked with asterisks. Its two buttons
 * and the password field all report to the supplied listener. Keys move focus between the two
 * fields, and Enter in the password field sends an OK action event to the dialog itself. A caller
 * shows it with showWarning and blocks in waitForAction until the listener calls notifyAction; it
 * then reads getUsername and getPassword.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ProxyAuthDialog extends Dialog 
{
    Label port;
    TextField namefield, passfield;
    /**
     * Handshake flag for notifyAction and waitForAction, guarded by the dialog's monitor so that
     * an early notify is remembered.
     */
    private boolean actionDone = false;

    ProxyAuthDialog(Frame frame, ActionListener listen)
    {
        super(frame, NetletUtil.getString("pad.1"));

          GridBagLayout grid = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(grid);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        Label l = new Label(NetletUtil.getString("pad.2"), Label.CENTER);
        grid.setConstraints(l, gbc);
        add(l);

        gbc.gridx = 0;
        gbc.gridy = 1;
        l = new Label(NetletUtil.getString("pad.3"));
        grid.setConstraints(l, gbc);
        add(l);

        gbc.gridx = 0;
        gbc.gridy = 2;
                
        Panel p = new Panel(new GridLayout(2,2));
        l = new Label(NetletUtil.getString("pad.4"));
        gbc.anchor = GridBagConstraints.EAST;
        p.add(l);
        namefield = new TextField(20);
        gbc.anchor = GridBagConstraints.CENTER;
        p.add(namefield);
        l = new Label(NetletUtil.getString("pad.5"));
        gbc.anchor = GridBagConstraints.EAST;
        p.add(l);
        passfield = new TextField(20);
	// The password field's own action events also reach the listener, alongside the two buttons.
	passfield.addActionListener(listen);
        passfield.setEchoChar('*');
        gbc.anchor = GridBagConstraints.CENTER;
        p.add(passfield);
        grid.setConstraints(p, gbc);
        add(p);

        // Tab or Enter in the name field moves focus to the password field.
        namefield.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent evt) {
                    if(evt.getKeyCode() == KeyEvent.VK_TAB || evt.getKeyCode() == KeyEvent.VK_ENTER)
                        passfield.requestFocus();
                }

                public void keyReleased(KeyEvent evt) {

                }

                public void keyTyped(KeyEvent evt) {

                }
            });

        passfield.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent evt) {
                    // Enter dispatches an ActionEvent with command OK to this dialog, with the key
                    // listener as its source; Tab returns focus to the name field.
                    if(evt.getKeyCode() == KeyEvent.VK_ENTER)
                        dispatchEvent(new ActionEvent(this, ActionEvent.ACTION_FIRST, "OK"));
                    else if(evt.getKeyCode() == KeyEvent.VK_TAB)
                        namefield.requestFocus();
                }

                public void keyReleased(KeyEvent evt) {

                }

                public void keyTyped(KeyEvent evt) {

                }
            });

        gbc.gridx = 0;
        gbc.gridy = 3;
        p = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        // This button keeps its label as its action command, while the second one is given the
        // lowercase command cancel; listeners must match those strings.
        Button b = new Button(NetletUtil.getString("pad.6"));
        b.addActionListener(listen);
        p.add(b);
        b = new Button(NetletUtil.getString("pad.7"));
        b.addActionListener(listen);
	b.setActionCommand("cancel");
        p.add(b);
        grid.setConstraints(p, gbc);
        add(p);

        pack();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Point pt = new Point();
        pt.x = screen.width/6;
        pt.y = screen.height/6;
        setLocation(pt);
    }

    public String getPassword() 
    {
        return passfield.getText();
    }

    public String getUsername() 
    {
        return namefield.getText();
    }
    
    public synchronized void notifyAction() 
    {
        actionDone = true;
        notify();
    }

    public void showWarning() 
    {
        setVisible(true);
        // Focus goes to the name field so typing can start at once.
        namefield.requestFocus();
        toFront();
    }

    /**
     * This returns once notifyAction has been called or on interrupt. The entered text is read
     * afterwards through getUsername and getPassword.
     */
    public synchronized void waitForAction() 
    {
        try {
            // The loop waits again after spurious wakeups, and clearing the flag lets the dialog
            // be reused for another wait.
            while (!actionDone) {
                wait();
            }
            actionDone = false;
        } catch(InterruptedException e) {
        }
    }
}
