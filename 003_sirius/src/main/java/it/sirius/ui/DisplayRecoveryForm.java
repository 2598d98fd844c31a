/*
 * A modal yes/no dialog that asks the user to confirm a recovery and first choose a display
 * family. The constructor builds the whole dialog with absolute positions and ends by showing it.
 * Because the dialog is document-modal, the constructor returns only once the dialog is closed, so
 * the caller reads getModalResult and getDisplayType right afterwards. Choosing a family opens a
 * help image window for it. Every exit path also disposes that window.
 */
package it.sirius.ui;

import it.sirius.Loader;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class DisplayRecoveryForm extends JDialog
{
	private static final long serialVersionUID = 8275662455352097136L;
	/**
	 * When the dialog has closed, this is true only if Yes completed with a family chosen; No and
	 * closing the window set it to false.
	 */
	private boolean modalResult;
	private DisplayHelpForm displayHelpForm;
	private JComboBox<String> displayCombo;
	/**
	 * The combo index chosen on Yes, with 3 mapped to 4. It is 0 after No or after closing the
	 * window.
	 */
	private int displayType;
	public DisplayRecoveryForm(JFrame parent)
	{
		super(parent, "", Dialog.ModalityType.DOCUMENT_MODAL);
		setTitle("Update status");
		setIconImage(null);		
		setResizable(false);
		setSize(490, 210);
		setLocationRelativeTo(parent);
		getContentPane().setLayout(null);
		displayHelpForm = new DisplayHelpForm(parent);

		displayCombo = new JComboBox<String>();
		displayCombo.setBounds(111, 137, 150, 23);
		displayCombo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		displayCombo.setBackground(Color.WHITE);
		// The blank item at index 0 means no choice. Indexes 1 and 2 match the family numbers used
		// in the message keys and the help image names.
		displayCombo.addItem("");
		displayCombo.addItem(Loader.messageBundle.getString("loader.display.family.1"));
		displayCombo.addItem(Loader.messageBundle.getString("loader.display.family.2"));
		displayCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The selected index is used directly as the family number.
				int family = displayCombo.getSelectedIndex();
				// Choosing the blank entry closes any help window that is open.
				if (family == 0)
					displayHelpForm.dispose();
				if (family == 3)
					family = 4;
				displayHelpForm.showContent(family);
			}
		});
		getContentPane().add(displayCombo);

		JLabel lblNewLabel = new JLabel("<html>" + Loader.messageBundle.getString("loader.recovery.warning_check.display") + "<br/><br/>" + Loader.messageBundle.getString("loader.recovery.warning") + "</html>");
		lblNewLabel.setBounds(91, 11, 373, 115);
		getContentPane().add(lblNewLabel);
		
		JButton btnYes = new JButton(Loader.messageBundle.getString("loader.yes"));
		btnYes.setBounds(304, 137, 75, 23);
		getContentPane().add(btnYes);
		btnYes.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				modalResult = true;
				displayType = displayCombo.getSelectedIndex();
				// With no family chosen, the warning is shown and the dialog stays open so the
				// user can choose.
				if (displayType == 0)
				{
					JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.display.family.select"), "Warning", JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (displayType == 3)
					displayType = 4;
				modalResult = true;
				displayHelpForm.dispose();
				dispose();
			}
		});
		JButton btnNo = new JButton(Loader.messageBundle.getString("loader.no"));
		btnNo.setBounds(389, 137, 75, 23);
		getContentPane().add(btnNo);
		ImageIcon icon = new ImageIcon(DisplayRecoveryForm.class.getResource("/img/info.png"));
		JLabel lblNewLabel_1 = new JLabel(icon, SwingConstants.CENTER);
		lblNewLabel_1.setBounds(10, 11, 52, 50);
		getContentPane().add(lblNewLabel_1);
		JLabel lblDate = new JLabel(Loader.messageBundle.getString("loader.production_date"));
		lblDate.setBounds(10, 137, 91, 23);
		getContentPane().add(lblDate);
		// No reports a refusal. It resets the type to 0, so a family picked earlier is not
		// returned.
		btnNo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				modalResult = false;
				displayType = 0;
				displayHelpForm.dispose();
				dispose();
			}
		});

		// Closing the window behaves exactly like No.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				modalResult = false;
				displayType = 0;
				displayHelpForm.dispose();
				dispose();
			}
		});
		// This call blocks until the dialog is disposed, because the dialog is modal.
		setVisible(true);
	}
	public int getDisplayType()
	{
		return(displayType);
	}
	public boolean getModalResult()
	{
		return(modalResult);
	}
}
