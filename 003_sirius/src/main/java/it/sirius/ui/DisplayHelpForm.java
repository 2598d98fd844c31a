/*
 * A side window that shows a help image for one display family, loaded from the remote base
 * address. The constructor places an empty label beside the parent. showContent downloads the
 * image for a family number. On any failure it disposes the window instead of showing it;
 * otherwise it sets the image on the label and shows the window.
 */
package it.sirius.ui;

import it.sirius.Constants;
import it.sirius.Loader;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class DisplayHelpForm extends JFrame
{
	private static final long serialVersionUID = 8624999322584228037L;
	JFrame parent;
	private JLabel label;
	private Image image = null;
	public DisplayHelpForm(JFrame parent)
	{
		this.parent = parent;
		// The window sits 10 px right of the parent and is aligned to the parent's top edge.
		setBounds(parent.getX() + parent.getWidth() + 10, parent.getY(), 350, parent.getHeight());
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/logo.png")));
		setTitle(Loader.messageBundle.getString("display.title"));
		getContentPane().setLayout(new BorderLayout());
		label = new JLabel("");
		getContentPane().add(label, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);	
	}
	public void showContent(int family)
	{
		setTitle("Display " + Loader.messageBundle.getString("loader.display.family." + family));
		try
		{
	    	// ImageIO.read returns null when no installed reader can decode the data. A bad
	    	// address or I/O error throws instead. Both cases close the window below.
	    	image = ImageIO.read(new URL(Constants.BASE_URL+"/bin/" + "Media/" + family + "_Display_Help.jpeg"));
	    	if (image == null)
	    	{
	    		dispose();
	    		return;
	    	}
		}
		catch (Exception e)
		{
    		dispose();
    		return;
		}
        setBounds(parent.getX() + parent.getWidth() + 10, parent.getY(), image.getWidth(null) + 30, image.getHeight(null));
		label.setIcon(new ImageIcon(image));
		// pack sets the final size from the label's preferred size, which is the image size.
		pack();
		setVisible(true);
	}
}
