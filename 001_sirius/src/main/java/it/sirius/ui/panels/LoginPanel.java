/*
 * Collects the dealer's email and password, logs in through the REST service and, on success,
 * announces a switch to the connect panel. login checks the email format, then saves or deletes
 * the remembered email in a file under the user's home, rejects an empty password, and stores the
 * returned token in MainForm.TOKEN. showData fills in a remembered email when the file holds a
 * valid one, or deletes the file and focuses the email field. A show/hide button switches the
 * password mask, and a link-style button opens a web page in the default browser.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;
import it.sirius.utils.Utils;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class LoginPanel extends PanelInterface{
    
	private static final long serialVersionUID = 371384067767328658L;
	
	private JTextField txtEmail;
	private JPasswordField txtPassword;
	
	private JCheckBox checkEmail;
	
	/**
	 * Keeps the look-and-feel's mask character so the toggle can restore it after showing the
	 * password.
	 */
	private char echoChar;

    public LoginPanel(String name, JFrame parent) {
    	super(name, parent);
		JLabel logo = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainForm.class.getResource("/img/logo.png"))));
		logo.setBounds(30, 30, 255, 255);
		this.add(logo);
		
		JLabel lblEmail = new JLabel(Loader.messageBundle.getString("panel.login.email"));
		lblEmail.setBounds(330, 30, 250, 22);
		this.add(lblEmail);
		
		txtEmail = new JTextField();
		txtEmail.setBounds(330, 63, 250, 25);
		this.add(txtEmail);
		
		JLabel lblPassword = new JLabel(Loader.messageBundle.getString("panel.login.password"));
		lblPassword.setBounds(330, 102, 250, 22);
		this.add(lblPassword);
		
		txtPassword = new JPasswordField();
		txtPassword.setBounds(330, 135, 225, 25);
		// Pressing Enter in the password field runs the same login as the button.
		txtPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				login();
			}
		});
		this.add(txtPassword);
		
		echoChar = txtPassword.getEchoChar();
		JButton hide = new JButton();
		hide.setBounds(555, 135, 25, 25);
		hide.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/show.png"))));
		hide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An echo char of 0 means the password is shown as plain text; each click flips
				// between plain and masked and swaps the icon to match.
				if (txtPassword.getEchoChar() == 0) {
					txtPassword.setEchoChar(echoChar);
					hide.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/show.png"))));
				} else {
					txtPassword.setEchoChar((char)0);
					hide.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/hide.png"))));
				}
			}
		});
		this.add(hide);
		
		checkEmail = new JCheckBox(Loader.messageBundle.getString("panel.login.saveemail"));
		checkEmail.setBounds(328, 167, 250, 25);
		this.add(checkEmail);
		
		JButton btnForgot = new JButton();
		btnForgot.setText("<HTML><FONT color=\"#000099\"><U>" + 
		Loader.messageBundle.getString("panel.login.passwordforgot") + 
		"</U></FONT></HTML>");
		btnForgot.setBounds(330, 199, 250, 25);
		btnForgot.setHorizontalAlignment(SwingConstants.LEFT);
		btnForgot.setOpaque(false);
		btnForgot.setContentAreaFilled(false);
		btnForgot.setBorderPainted(false);
		btnForgot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens a fixed web page in the desktop's default browser; any failure is only
					// printed.
					URI uri = new URI("https://portal.example/");
					Desktop.getDesktop().browse(uri);
				} catch (URISyntaxException | IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		this.add(btnForgot);

		JButton btnLogin = new JButton(Loader.messageBundle.getString("panel.login.button.login"));
		btnLogin.setBounds(330, 385, 114, 23);
		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("premuto bottone login");
				login();
			}
		});
		this.add(btnLogin);

		JButton btnCancel = new JButton(Loader.messageBundle.getString("panel.login.button.cancel"));
		btnCancel.setBounds(466, 385, 114, 23);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the form only; the remembered-email file changes only on the next login
				// or showData.
				txtEmail.setText("");
				txtPassword.setText("");
				checkEmail.setSelected(false);
			}
		});
		this.add(btnCancel);
    }
    
    @Override
    public void showData(){
		String userHome = System.getProperty("user.home");
		// The remembered email lives in pss.cfg under the user's home directory.
		String email = Utils.readFromFile(userHome + "/Polini/pss.cfg");
       	
        // A file whose content fails the email check is deleted, so bad content is never shown in
        // the form.
        if(!validateEmail(email)) {
       		Utils.deleteFile(userHome + "/Polini/pss.cfg");
       		txtPassword.setText("");
       		txtEmail.grabFocus();
       		return;
        }
  
        txtEmail.setText(email);
        // Ticking the box keeps the email remembered on the next login unless the user unticks it.
        checkEmail.setSelected(true);
       	txtPassword.setText("");
       	txtPassword.grabFocus();
    }
    
    @Override
    public void clearData(){
    }
    
    private boolean validateEmail (String emailStr) {
        Pattern VALID_EMAIL_ADDRESS_REGEX = 
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.matches();
    }
    
    private String restLogin() {
    	String token = null;
       	String macAddress = Utils.getMacAddress();
       	System.out.println(macAddress);
       	// The login request is sent only when the welcome call returns true; otherwise the token
       	// stays null and login reports failure.
       	if (Rest.restWelcome()) {
       		token = Rest.restLogin(txtEmail.getText(), new String(txtPassword.getPassword()));
       	}
       	return token;
    }
    
    private void login() { 		
   		// The email is stored before validation, so even a rejected address is left in
   		// MainForm.CUSTOMER_EMAIL.
   		MainForm.CUSTOMER_EMAIL = txtEmail.getText();
       	if (!validateEmail(txtEmail.getText())) {
       		JOptionPane.showMessageDialog(parent, 
       			Loader.messageBundle.getString("panel.login.error.email"), 
       			"Error", JOptionPane.ERROR_MESSAGE);
       		return;
       	}
       	
       	// The remember choice is applied before the password check, so it takes effect even if
       	// this login then fails; mkdir creates only the last folder level.
       	if (checkEmail.isSelected()) {
       		String userHome = System.getProperty("user.home");
       		File directory = new File(userHome + "/Polini");
       		if (!directory.exists()) {
       			directory.mkdir();
       		}
       		Utils.writeToFile(userHome + "/Polini/pss.cfg", txtEmail.getText());
       	} else {
       		Utils.deleteFile(System.getProperty("user.home") + "/Polini/pss.cfg");
       	}
       	if (new String(txtPassword.getPassword()).isEmpty()) {
       		JOptionPane.showMessageDialog(parent, 
       			Loader.messageBundle.getString("panel.login.error.password"), 
       			"Error", JOptionPane.ERROR_MESSAGE);
       		return;
       	}
       	
   		// A null token, from a failed welcome or a rejected login, keeps the user here with the
   		// password cleared.
   		MainForm.TOKEN = restLogin();
   		if(MainForm.TOKEN == null) {
   			JOptionPane.showMessageDialog(parent, 
   				Loader.messageBundle.getString("panel.login.error.login"), 
   				"Error", JOptionPane.ERROR_MESSAGE);
   			txtPassword.setText("");
    		return;
       	}
    	// The connect panel's showData then uses MainForm.TOKEN to fetch the dealer.
    	firePropertyChange("PANEL", "PANEL_LOGIN", "PANEL_CONNECT");
    }
}
